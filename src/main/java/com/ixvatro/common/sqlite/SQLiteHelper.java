package com.ixvatro.common.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;

/**
 * The Class SQLiteHelper.
 */
public class SQLiteHelper {

    /**
     * Creates the database schema.
     *
     * @param db the db
     * @param appContext the application context
     * @param profileName the profile name
     * @param databaseVersion the database version
     */
    public static void createDatabaseSchema(SQLiteDatabase db, Context appContext, String profileName, int databaseVersion) {
        // Stays false on any exception or failed statement, which triggers deleting the database
        // below.
        boolean isCreated = false;
        try {
            String createTables = TextHelper.readAssetTextFile(appContext, "create_" + profileName + ".sql");
            if (executeStatements(db, createTables)) {
                // The version is set only after every create statement has committed; a version of
                // 0 makes the next open retry the creation.
                db.setVersion(databaseVersion);
                isCreated = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!isCreated) {
            Log.e("SQLiteHelper", "Could not create database '" + profileName + "'!");
            // Opening already created the file, so a failed creation removes it; the handle db
            // still points at the deleted database.
            appContext.deleteDatabase(profileName);
        }
    }

    /**
     * Execute statements.
     *
     * @param db the db
     * @param script the SQL statements, separated by semicolons
     * @return true, if successful
     */
    public static boolean executeStatements(SQLiteDatabase db, String script) {
        boolean successful = false;
        try {
            db.beginTransaction();
            // Splits on every semicolon, so a semicolon inside a string literal or trigger body
            // breaks the statement apart; a trailing semicolon leaves nothing empty after trim.
            String[] statements = script.trim().split(";");
            for (String statement : statements) {
                db.execSQL(statement);
            }
            // Set before the commit is marked, so the return value reflects only that every
            // statement ran without throwing.
            successful = true;
            db.setTransactionSuccessful();
            Log.i("ProfileDBHelper", "Statements successfully executed!");
        } catch (Exception ex) {
            Log.e("ProfileDBHelper", "Statements could not be executed and will be rolled back: " + ex.toString());
        }
        // Runs on both paths; without setTransactionSuccessful this rolls back every statement of
        // the script.
        db.endTransaction();

        return successful;
    }

    /**
     * Opens the database and updates it if necessary
     *
     * @param appContext the app context
     * @param databaseName the profile name
     * @param currentVersion the current version
     * @return the sQLite database . Returns null on failure
     */
    public static SQLiteDatabase openAndUpdateDatabase(Context appContext, String databaseName, int currentVersion) {
        SQLiteDatabase db = null;
        try {
            // The ".db" suffix is added here, while createDatabaseSchema deletes the name without
            // it.
            db = appContext.openOrCreateDatabase(databaseName + ".db", Context.MODE_PRIVATE, null);
        } catch (SQLiteException ex) {
            MDVLogger.e("ProfileDBHelper", ex.getMessage(), ex);
            Log.i("ProfileDBHelper", "Could not access or create database '" + databaseName + "'!");
            // Returns null, so callers must check the result before use.
            return db;
        }

        // create the database unless it already exists
        if (db.getVersion() == 0) {
            // create database... (careful: opening the database also when it cannot be created creates the empty database file!)
            createDatabaseSchema(db, appContext, databaseName, currentVersion);
        } else {
            // database exists, update
            updateToNewestDatabaseVersion(db, appContext, databaseName, currentVersion);
        }

        return db;
    }

    /**
     * Update database.
     *
     * @param db the db
     * @param appContext the application context
     * @param profileName the profile name
     * @param currentVersion the current version
     */
    public static void updateToNewestDatabaseVersion(SQLiteDatabase db, Context appContext, String profileName, int currentVersion) {

        // pay attention to the given upgrade path from one version of the DB
        //      to the next version (direct upgrade path from old numbers to next must exist)

        int installedVersion = db.getVersion();
        // A database newer than currentVersion is left untouched and no downgrade is attempted.
        if (installedVersion < currentVersion) {
            // start with smallest version that has to be updated and iterate through all
            for (int updatedVersion = installedVersion; updatedVersion < currentVersion; updatedVersion++) {
                try {
                    // Each step needs its own asset, for example versions 2 to 4 read
                    // update_name_2_3.sql, then update_name_3_4.sql.
                    String updateTablesBlock = TextHelper.readAssetTextFile(appContext, "update_" + profileName + "_" + updatedVersion + "_" + (updatedVersion+1) + ".sql");
                    // A failed script stops the update; each committed step raises the db version.
                    if (!executeStatements(db, updateTablesBlock)) {
                        Log.e("ProfileDBHelper", "Update of database '" + profileName + "' failed!");
                        return;
                    }
                    db.setVersion(updatedVersion + 1);
                } catch (Exception e) {
                    // abort update, the remaining versions are not applied in this case
                    Log.e("ProfileDBHelper", "Update of database '" + profileName + "' failed!");
                    return;
                }
            }
        }
    }
}
