/*
 * An SqlDatabase over SQLiteOpenHelper. Reads turn cursor rows into column-name maps. Writes
 * return SQLite's changes() or last_insert_rowid() by querying right after the statement. begin,
 * commit and rollback map to Android's transaction calls. Every failure is rethrown as an
 * Exception naming the database, a reason tag and the SQL, with the original as cause.
 */
package com.ralnotra.sdk.common.storage

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper

class AndroidSqlDatabase(private val helper: SQLiteOpenHelper, private val dbName: String) : SqlDatabase {

    /**
     * Every argument is passed as text: 5 becomes "5", and null becomes "".
     */
    private fun toStringArgs(args: Array<out Any?>): Array<String> {
        return Array(args.size) {
            args[it]?.toString() ?: ""
        }
    }

    /**
     * Returns every row in cursor order, or an empty list when none match.
     */
    override fun queryRows(sql: String, vararg params: Any?): List<Map<String, Any?>> {
        var cursor: Cursor? = null
        try {
            // Query parameters are bound as text by toStringArgs, so a null argument compares as
            // "" rather than as SQL NULL.
            cursor = helper.readableDatabase.rawQuery(sql, toStringArgs(params))

            val ls = ArrayList<Map<String, Any?>>()
            // rawQuery has just been assigned to cursor, so the non-null assertion holds here.
            while (cursor!!.moveToNext()) {
                ls.add(readRow(cursor))
            }
            return ls
        } catch (e: Throwable) {
            throw newError(e, "query_fail", "sql=$sql")
        } finally {
            cursor?.close()
        }
    }

    /**
     * Only the first row is read, and any further rows are ignored.
     */
    override fun queryRow(sql: String, vararg params: Any?): Map<String, Any?> {
        var cursor: Cursor? = null
        try {
            cursor = helper.readableDatabase.rawQuery(sql, toStringArgs(params))
            if (cursor!!.moveToNext()) {
                return readRow(cursor)
            }
            // No matching row gives an empty map, never null.
            return mapOf()
        } catch (e: Throwable) {
            throw newError(e, "find_fail", "sql=$sql")
        } finally {
            cursor?.close()
        }
    }

    /**
     * Unlike the queries, execSQL binds params as the objects given, not as text.
     */
    override fun updateCount(sql: String, vararg params: Any?): Long {
        val db = helper.writableDatabase
        try {
            // Holding the db lock keeps the statement and its changes() read together against
            // other locked writers. changes() counts rows touched by the last statement, e.g. 3
            // for an UPDATE hitting three rows.
            synchronized(db) {
                db.execSQL(sql, params)
                // queryRow opens readableDatabase, which from the same helper is normally the same
                // connection, so changes() refers to the statement just run.
                val v = this.queryRow("select changes() as a")["a"]
                // readRow returns SQLite integers as Long, so the cast holds; a missing value
                // gives 0.
                return if (v != null) v as Long else 0L
            }
        } catch (e: Throwable) {
            throw newError(e, "execChanges_fail", "sql=$sql")
        }
    }

    /**
     * After an UPDATE or a failed insert the value reflects the last successful insert, not this
     * statement.
     */
    override fun insertId(sql: String, vararg params: Any?): Long {
        val db = helper.writableDatabase
        try {
            synchronized(db) {
                db.execSQL(sql, params)
                // last_insert_rowid() is the rowid of the newest successful insert on this
                // connection.
                val v = this.queryRow("select last_insert_rowid() as a")["a"]
                return if (v != null) v as Long else 0L
            }
        } catch (e: Throwable) {
            throw newError(e, "insert_fail", "sql=$sql")
        }
    }

    /**
     * No count or id is read back, so no lock is taken.
     */
    override fun execSql(sql: String, vararg params: Any?) {
        try {
            helper.writableDatabase.execSQL(sql, params)
        } catch (e: Throwable) {
            throw newError(e, "exec_fail", "sql=$sql")
        }
    }

    /**
     * Each begin must be closed by exactly one commit or rollback on the same thread, since
     * Android pairs beginTransaction with endTransaction.
     */
    override fun begin() {
        try {
            helper.writableDatabase.beginTransaction()
        } catch (e: Throwable) {
            throw newError(e, "begin_fail")
        }
    }

    override fun commit() {
        val db = helper.writableDatabase
        try {
            synchronized(db) {
                // The success mark must come before endTransaction, or the work is discarded, as
                // in rollback.
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        } catch (e: Throwable) {
            throw newError(e, "commit_fail")
        }
    }

    override fun rollback() {
        try {
            // Ending without setTransactionSuccessful discards the transaction's changes.
            helper.writableDatabase.endTransaction()
        } catch (e: Throwable) {
            throw newError(e, "rollback_fail")
        }
    }

    private fun newError(e: Throwable, reason: String, extra: String? = null): Exception {
        // The message carries the db name, reason and SQL; the original error is kept as the
        // cause.
        return Exception("[DBHelperInternalAndroid]db=${dbName},$reason,$extra", e)
    }

    /**
     * Column values are read by index, in the cursor's column order.
     */
    private fun readRow(cursor: Cursor): Map<String, Any?> {
        val row = mutableMapOf<String, Any?>()
        val columnNames = cursor.columnNames
        for (idx in columnNames.indices) {
            val columnName = columnNames[idx]
            // Storage classes map to null, Long, Double, ByteArray or String; any other type is
            // read as String.
            val v = when (cursor.getType(idx)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(idx)
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(idx)
                Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(idx)
                Cursor.FIELD_TYPE_STRING -> cursor.getString(idx)
                else -> cursor.getString(idx)
            }
            // With duplicate column names, only the last value is kept.
            row[columnName] = v
        }
        return row
    }
}
