/*
 * Wraps one SQLite database file behind helpers that all run through execute. execute builds an
 * AndroidSqlDatabase on the shared, lazily made OpenHelper and runs the caller's block. Any
 * throwable is logged and reported, and execute then returns null. The count and id helpers turn
 * that null into -1, and the query helpers pass it on. transaction runs begin, the caller's block
 * and commit, and on error rolls back and rethrows into execute.
 */
package com.ralnotra.sdk.common.storage

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.Logger

/**
 * db manager
 */
class DatabaseManager(val dbName: String, val initSqls: List<String>) {
    /**
     * Created on the first execute call and shared by every later one; close() releases it.
     */
    val helper: OpenHelper by lazy { OpenHelper() }

    fun <T> execute(block: (AndroidSqlDatabase) -> T): T? {
        // A main-thread call is only reported; the block still runs.
        if (TaskExecutor.isMainThread()) {
            ErrorReporter.report(Exception("db::exec in main thread"))
        }

        return try {
            block(AndroidSqlDatabase(helper, dbName))
        } catch (e: Throwable) {
            logger.error(e) { "throwable,name=$dbName" }
            ErrorReporter.report(e, false)
            // Callers cannot tell this null from a block that itself returned null.
            null
        }
    }

    fun queryList(sql: String, vararg params: Any?): List<Map<String, Any?>>? {
        return execute { it.queryRows(sql, *params) }
    }

    // returns: -1: exception, >= 0 : effect_rows
    fun updateCount(sql: String, vararg params: Any?): Long {
        // Any throwable makes execute return null, which becomes -1 here.
        return execute { it.updateCount(sql, *params) } ?: -1L
    }

    fun queryRow(sql: String, vararg params: Any?): Map<String, Any?>? {
        return execute { it.queryRow(sql, *params) }
    }

    // returns: -1: exception, else inserted_id
    fun insertId(sql: String, vararg params: Any?): Long {
        return execute { it.insertId(sql, *params) } ?: -1L
    }

    /**
     * fn's writes are committed together; if fn throws, they are rolled back and the error is
     * handled as in execute.
     */
    fun transaction(fn: (SqlDatabase) -> Unit) {
        execute {
            it.begin()
            try {
                fn(it)
                it.commit()
            } catch (e: Throwable) {
                it.rollback()
                // Rethrowing hands the error to execute for logging and reporting; transaction
                // itself then returns normally.
                throw e
            }
        }
    }

    fun execSql(sql: String, vararg params: Any?) {
        execute { it.execSql(sql, *params) }
    }

    fun close() {
        helper.close()
    }

    /**
     * The file on disk is named gg_os_ plus dbName plus .db, and the schema version stays at 1.
     */
    inner class OpenHelper : SQLiteOpenHelper(ActivityHolder.context, "gg_os_${dbName}.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase?) {
            // Runs only when the file is first created, in list order; a failing statement throws
            // out of onCreate.
            for (s in initSqls) {
                db!!.execSQL(s)
            }
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            // No migration is done; a version change is only reported.
            ErrorReporter.report(ErrorInfo("db_onUpgrade", "name=$dbName,oldVersion=$oldVersion,newVersion=$newVersion"))
        }

        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            ErrorReporter.report(ErrorInfo("db_onDowngrade", "name=$dbName,oldVersion=$oldVersion,newVersion=$newVersion"))
        }

        /**
         * enable WAL
         */
        override fun onOpen(db: SQLiteDatabase?) {
            super.onOpen(db)
            setWriteAheadLoggingEnabled(true)
        }
    }

    companion object {
        private val logger = Logger(DatabaseManager::class)
    }
}
