/*
 * Holds the SQL that builds and migrates the analytics SQLite schema as string constants, plus
 * functions that hand those statements out. createTables returns the base CREATE statements, while
 * the updateV3 to updateV9 functions supply later tables and columns. Most functions return
 * statement lists for the caller to execute. updateV5 is the exception: it runs its statements
 * directly on the given database. The column-adding steps first read the current column names of
 * their table, so each ALTER is returned only while the column is absent.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

/**
 * BaseColumns contributes the _ID and _COUNT column-name constants, and every table defined below
 * uses _id as its INTEGER PRIMARY KEY AUTOINCREMENT row key.
 */
@Suppress("MemberVisibilityCanBePrivate", "RemoveRedundantQualifierName")
object SQLiteContracts: BaseColumns {

    /**
     * The table name is a parameter so updateV5 can build a usersTemp copy with exactly the same
     * columns in the same order. That order matters there because the copy uses INSERT ... SELECT
     * *, which matches columns by position. No index is declared, and INTEGER PRIMARY KEY does not
     * create one.
     */
    private fun createUserTable(table: String) : String =
        "CREATE TABLE IF NOT EXISTS $table " +
            "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
            "level INTEGER DEFAULT 1 NOT NULL,\n" +
            "sessionId INTEGER,\n" +
            "userId TEXT,\n" +
            "previousUserId TEXT,\n" +
            "lastForegroundTime INTEGER,\n" +
            "lastBackgroundTime INTEGER,\n" +
            "isDefaultUser INTEGER,\n" +
            "isResourceAggregationEnable INTEGER \n);"

    /**
     * SQLite rejects ADD COLUMN for a column that already exists, so this is only handed out by
     * updateV9 after it confirms the column is missing. Existing rows get 0.
     */
    private const val addIsInvalidatedFieldToRemoteConfigParameters =
        "ALTER TABLE remoteConfigParameters ADD COLUMN isInvalidated INTEGER DEFAULT 0"
    /**
     * Rows already in deviceIdentifiers receive the default 1 when the column is added. updateV6
     * guards against adding it twice.
     */
    private const val updateIdentifiersTableAddIsValidField =
        "ALTER TABLE deviceIdentifiers ADD COLUMN isValid INTEGER DEFAULT 1"
    /**
     * Added without a default, so existing rows hold NULL in the new column. Only updateV3 returns
     * it, and only when the column is absent.
     */
    private const val updateIdentifiersTable =
        "ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER"

    /**
     * The UNIQUE constraint on applicationKey makes SQLite keep an automatic index on it, and
     * inserting a second row with the same key fails. configuration is never NULL and starts as
     * '{}'.
     */
    private const val createTableProjects =
        "CREATE TABLE IF NOT EXISTS projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "applicationKey TEXT NOT NULL UNIQUE,\n" +
            "activeUserId INTEGER,\n" +
            "trackingAvailable INTEGER,\n" +
            "applicationBundle TEXT,\n" +
            "applicationVersion TEXT,\n" +
            "applicationBuildVersion TEXT,\n" +
            "configuration TEXT DEFAULT '{}' NOT NULL,\n" +
            "isReferralSent TEXT,\n" +
            "savedTime INTEGER,\n" +
            "categoriesVersion INTEGER,\n" +
            "isMigrated INTEGER DEFAULT 0 NOT NULL\n" +
            ");"

    private const val createTableEvents =
        "CREATE TABLE IF NOT EXISTS events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),\n" +
            "code TEXT,\n" +
            "eventJson TEXT\n" +
            ");"

    /**
     * uuid is NOT NULL with the literal default '{}', so a row inserted without a uuid still
     * satisfies the constraint.
     */
    private const val createTableReports =
        "CREATE TABLE IF NOT EXISTS reports (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),\n" +
            "packagesJson TEXT,\n" +
            "uuid TEXT DEFAULT '{}' NOT NULL\n" +
            ");"

    private const val createTableLevelResources =
        "CREATE TABLE IF NOT EXISTS levelResource (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),\n" +
            "type INTEGER NOT NULL,\n" +
            "name TEXT,\n" +
            "amount INTEGER NOT NULL\n" +
            ");"

    private const val createTableCurrencyAccrualResources =
        "CREATE TABLE IF NOT EXISTS currencyAccrualResources (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\n" +
            "type INTEGER NOT NULL,\n" +
            "name TEXT,\n" +
            "amount INTEGER NOT NULL,\n" +
            "source TEXT,\n" +
            "timestamp INTEGER NOT NULL\n" +
            ");"

    /**
     * This base definition lacks eltenixIdTimestamp and isValid; those columns only appear after
     * updateV3 and updateV6 run their ALTER statements.
     */
    private const val createTableDeviceIdentifiers =
        "CREATE TABLE IF NOT EXISTS deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
            "deviceIdentifier TEXT,\n" +
            "previousDeviceIdentifier TEXT,\n" +
            "eltenixId INTEGER,\n" +
            "crossPlatformEltenixId INTEGER,\n" +
            "uuid TEXT\n" +
            ");"

    private const val createElteNixUuidEntry =
        "CREATE TABLE IF NOT EXISTS elteNixUuid (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "uuid TEXT\n" +
            ");"

    private const val createTablePaymentMarks =
        "CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\n" +
            "orderId TEXT\n" +
            ");"

    private const val createTableTutorialMarks =
        "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\n" +
            "step INTEGER\n" +
            ");"

    private const val createPeopleCardEntry =
        "CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\n" +
            "json TEXT DEFAULT '[]',\n" +
            "updated INTEGER DEFAULT 0 NOT NULL,\n" +
            "cleared INTEGER DEFAULT 0 NOT NULL,\n" +
            "changedKeys TEXT\n" +
            ");"

    private const val createTableMessagingCategory =
        "CREATE TABLE IF NOT EXISTS messagingCategory (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "identifier TEXT,\n" +
            "buttons TEXT" +
            ");"

    private const val createSdkToolsTable =
        "CREATE TABLE IF NOT EXISTS sdkTools (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "metadata TEXT DEFAULT '[]'" +
            ");"

    private const val createSubscriptionTable =
        "CREATE TABLE IF NOT EXISTS subscriptions (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
            "alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n" +
            ");"

    private const val createTableAbTestsProject =
        "CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),\n" +
            "version INTEGER NOT NULL,\n" +
            "userProperties TEXT\n" +
            ");"

    private const val createTableAbTestExperiments =
        "CREATE TABLE IF NOT EXISTS abTestExperiments (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\n" +
            "experimentId INTEGER,\n" +
            "creationDate INTEGER, \n" +
            "updateDate INTEGER, \n" +
            "completionDate INTEGER, \n" +
            "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
            "parameters TEXT, \n" +
            "conditions TEXT \n" +
            ");"

    /**
     * experimentId points at the _id row key of abTestExperiments, not at that table's own
     * experimentId column.
     */
    private const val createTableAbTestExperimentsState =
        "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\n" +
            "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\n" +
            "runAbility TEXT, \n" +
            "involvement TEXT \n" +
            ");"

    private const val createTableAutoPurchasesMarks =
        "CREATE TABLE IF NOT EXISTS autoPurchasesMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "projectId INTEGER CONSTRAINT autoPurchasesMarks_projects_id_fk REFERENCES projects(_id),\n" +
            "orderId TEXT\n" +
            ");"

    private const val createTableRemoteConfigParameters =
        "CREATE TABLE IF NOT EXISTS remoteConfigParameters (\n" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT remoteConfigParameters_projects_id_fk REFERENCES projects (_id),\n" +
            "userId INTEGER CONSTRAINT RemoteConfigParameters_users_id_fk REFERENCES users(_id) ,\n" +
            "remoteVersion INTEGER DEFAULT 0 NOT NULL,\n" +
            "defaults TEXT, \n" +
            "parameters TEXT \n" +
            ");"

    /**
     * The statements run in list order. Every one uses IF NOT EXISTS, so executing the list again
     * on an existing database changes nothing. The AB-test tables, autoPurchasesMarks and
     * remoteConfigParameters are not in this list; they come only from updateV4, updateV7 and
     * updateV8.
     */
    internal fun createTables(): List<String> = listOf(
        createTableProjects,
        createUserTable("users"),
        createTableEvents,
        createTableReports,
        createTableLevelResources,
        createTableCurrencyAccrualResources,
        createTableDeviceIdentifiers,
        createElteNixUuidEntry,
        createTablePaymentMarks,
        createTableTutorialMarks,
        createPeopleCardEntry,
        createTableMessagingCategory,
        createSdkToolsTable,
        createSubscriptionTable
    )

    /**
     * Returns the ALTER that adds eltenixIdTimestamp, or nothing if the column exists. Running it
     * twice in a row therefore yields one statement, then an empty list.
     */
    internal fun updateV3(db: SQLiteDatabase) : List<String> {
        // A SELECT * cursor reports the table's column names even when the table has no rows, so
        // this works on an empty table too. The names are read before the cursor is closed.
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columnsList = cursor.columnNames.asSequence()
        cursor.close()
        // Example: if deviceIdentifiers has only its seven base columns, the check fails and a
        // one-element list is returned; once the ALTER has run, the column is found and the list
        // is empty.
        return if(!columnsList.contains("eltenixIdTimestamp"))
            listOf(updateIdentifiersTable)
        else emptyList()
    }

    /**
     * Create-only step; IF NOT EXISTS makes it harmless if the tables already exist.
     */
    internal fun updateV4(): List<String> = listOf(
        createTableAbTestsProject,
        createTableAbTestExperiments,
        createTableAbTestExperimentsState
    )

    // Rebuilds the users table when it has any index.
    internal fun updateV5(db: SQLiteDatabase) {
        var indexKey = ""
        val usersIndexInfoCursor: Cursor = db.rawQuery(
            "PRAGMA INDEX_LIST('users')",
            null
        )
        if (usersIndexInfoCursor.moveToFirst()) {
            do {
                indexKey = usersIndexInfoCursor.getString(usersIndexInfoCursor.getColumnIndex("name"))
            } while (usersIndexInfoCursor.moveToNext())
        }

        usersIndexInfoCursor.close()
        if (indexKey.isNotEmpty()) {
            // The temporary table is built from the same column list as the base users table, so
            // the rebuilt table carries no indexes.
            db.execSQL(createUserTable("usersTemp"))
            // SELECT * copies columns by position, so this needs users to have the same number and
            // order of columns as createUserTable defines.
            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
            // Dropping the table also drops every index attached to it, which is what removes
            // them.
            db.execSQL("DROP TABLE IF EXISTS users")
            // After the rename the rebuilt table takes the users name, so later statements that
            // refer to users reach the copied rows.
            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    /**
     * Same column probe as updateV3, applied to the isValid column of deviceIdentifiers.
     */
    internal fun updateV6(db: SQLiteDatabase) : List<String> {
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers",null)
        val columnsSet = cursor.columnNames.asSequence()
        cursor.close()
        return if(!columnsSet.contains("isValid"))
            listOf(updateIdentifiersTableAddIsValidField)
        else emptyList()
    }

    /**
     * Adds the autoPurchasesMarks table, which createTables does not include.
     */
    internal fun updateV7(): List<String> = listOf(
        createTableAutoPurchasesMarks
    )

    /**
     * Adds the remoteConfigParameters table. Its isInvalidated column comes later, from updateV9.
     */
    internal fun updateV8(): List<String> = listOf(
        createTableRemoteConfigParameters
    )

    /**
     * Probes remoteConfigParameters, so that table must already exist (as created by updateV8);
     * otherwise the query fails before any check is made.
     */
    internal fun updateV9(db: SQLiteDatabase) : List<String> {
        val cursor = db.rawQuery("SELECT * FROM remoteConfigParameters",null)
        val columnsSet = cursor.columnNames.asSequence()
        cursor.close()
        return if(!columnsSet.contains("isInvalidated"))
            listOf(addIsInvalidatedFieldToRemoteConfigParameters)
        else emptyList()
    }
}
