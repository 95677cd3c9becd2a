/*
 * Declares the statement and transaction calls DatabaseManager passes to blocks; its transaction
 * helper calls begin, then commit or rollback.
 */
package com.ralnotra.sdk.common.storage

interface SqlDatabase {
    fun execSql(sql: String, vararg params: Any?)
    fun queryRows(sql: String, vararg params: Any?): List<Map<String, Any?>>
    fun queryRow(sql: String, vararg params: Any?): Map<String, Any?>
    fun updateCount(sql: String, vararg params: Any?): Long
    fun insertId(sql: String, vararg params: Any?): Long

    fun commit()
    fun begin()
    fun rollback()
}
