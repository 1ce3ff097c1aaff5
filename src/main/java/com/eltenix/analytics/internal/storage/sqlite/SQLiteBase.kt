/*
 * Opens eltenix.db via SQLiteOpenHelper at version 9. It builds the schema from SQLiteContracts
 * statements in a fixed order: createTables first, then update steps V3 through V9.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.eltenix.analytics.internal.logger.Logger

internal class SQLiteBase(context: Context, private val sqlContract: SQLiteContracts) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        Logger.debug("[Database Module] It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)

        sqlContract.createTables().forEach { db.execSQL(it) }
        sqlContract.updateV3(db).forEach { db.execSQL(it) }
        sqlContract.updateV4().forEach { db.execSQL(it) }
        // updateV5 is called only for its effects on db, and nothing it returns is passed to
        // execSQL as its neighbours' results are.
        sqlContract.updateV5(db)
        sqlContract.updateV6(db).forEach { db.execSQL(it) }
        sqlContract.updateV7().forEach { db.execSQL(it) }
        sqlContract.updateV8().forEach { db.execSQL(it) }
        sqlContract.updateV9(db).forEach { db.execSQL(it) }
    }

    // Re-applies table creation and every migration step.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // oldVersion is ignored, so going from 8 to 9 reruns createTables and every step. Each
        // statement must succeed against an existing schema, or execSQL throws.
        onCreate(db)
    }

    // Downgrades are ignored.
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val DATABASE_NAME = "eltenix.db"
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases.
         */
        const val DATABASE_VERSION = 9
    }
}
