/*
 * Holds one Room database per process for crash report entities. getDatabase uses double-checked
 * locking on a volatile field, so concurrent first callers still build only one instance.
 */
package com.moloco.sdk.internal.error.crash.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CrashReportEntity::class], version = 1)
internal abstract class CrashReportDb : RoomDatabase() {
    abstract fun crashReportDao(): CrashReportDao

    companion object {
        private const val DATABASE_NAME = "moloco-crash-reports-db"

        @Volatile
        private var INSTANCE: CrashReportDb? = null

        fun getDatabase(context: Context): CrashReportDb {
            val existing = INSTANCE
            if (existing != null) return existing
            return synchronized(this) {
                val again = INSTANCE
                if (again != null) return again
                // Building from the application context keeps the singleton from holding on to
                // whatever shorter-lived context the caller passed.
                val applicationContext = context.applicationContext
                val instance = Room
                    .databaseBuilder(applicationContext, CrashReportDb::class.java, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
