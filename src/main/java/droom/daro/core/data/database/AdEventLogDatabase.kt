/*
 * Keeps ad events in a local SQLite table until they are uploaded. One database instance is
 * created lazily from the application context. Its DAO inserts rows, reads every pending row in id
 * order as a map from column name to string value, and deletes all rows up to a given id.
 */
package droom.daro.core.data.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class AdEventLogDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "daro_events.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE ad_event_log (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, platform TEXT, package TEXT, time INTEGER)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun adEventLogDao() = AdEventLogDao(writableDatabase)

    companion object {
        private var instance: AdEventLogDatabase? = null

        // Uses the application context so that the singleton does not keep an Activity alive.
        @Synchronized fun getInstance(context: Context) = instance ?: AdEventLogDatabase(context.applicationContext).also { instance = it }
    }
}

class AdEventLogDao(private val db: SQLiteDatabase) {
    fun insert(event: ContentValues) = db.insert("ad_event_log", null, event)

    fun pending() = db.rawQuery("SELECT * FROM ad_event_log ORDER BY id", null).use { c ->
        List(c.count) { c.moveToNext(); (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } }
    }

    /**
     * Rows added after pending() read a batch get larger AUTOINCREMENT ids, so deleting up to the
     * batch's last id keeps them: with batch ids 1 to 5 and a new row 6, deleteUpTo("5") leaves
     * row 6.
     */
    fun deleteUpTo(lastId: String?) = db.delete("ad_event_log", "id <= ?", arrayOf(lastId))
}
