/*
 * Opens ticketing.db and keeps a registry table, TicketingSystems, that maps each storage
 * backend's class name to the schema version it has reached. registerStorageBackend reads or
 * creates that backend's row, lets the backend update from the stored version, and writes back the
 * version it returns, all in one transaction. The same open database is handed to backends through
 * getDatabase until teardown closes it. The dump methods log every table's rows for debugging.
 */
package com.ixvatro.efa.ticketing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.HashMap;
import java.util.Map;

public class TicketingStorageManager {
	
	public static final String DB_NAME = "ticketing.db";
	/**
	 * Covers only the registry table; backend schemas are versioned per row instead, and onUpgrade
	 * does nothing.
	 */
	private static final int DB_VERSION = 1;
	 
	private static final String LOG_TAG = "StorageManager";
	private final String TABLE_NAME = "TicketingSystems";
	String scheme = "create table TicketingSystems(_id integer primary key autoincrement, name text unique not null, version integer not null)";
	
	SQLiteOpenHelper openHelper;
	SQLiteDatabase database;
	Context context;
	
	public TicketingStorageManager(Context context) {
		openHelper = new TicketingOpenHelper(context, DB_NAME, null, DB_VERSION);
		// The database is opened writable at construction and stays open until teardown.
		database = openHelper.getWritableDatabase();
		this.context = context;
	}

	public void dumpDatabase() {
		// Walks each table listed in sqlite_master in name order and logs it.
		Cursor c = database.query("sqlite_master", new String[] {"name"}
		                    , "type = ?", new String[] {"table"}, null, null, "name");
		while(c.moveToNext()) {
			String table = c.getString(0);
			dumpTable(table);
		}
		c.close();
	}

	public void dumpTable(String tableName) {
		String sql = "select * from " + tableName;
		Cursor c = database.rawQuery(sql, null);
		StringBuffer sb = new StringBuffer();
		MDVLogger.d(LOG_TAG, "------------------------ " + tableName + " ------------------");
		for (int i = 0; i < c.getColumnCount(); i++) {
			sb.append(c.getColumnName(i)).append(" ");
		}
		MDVLogger.d(LOG_TAG, sb.toString());
		while (c.moveToNext()) {
			MDVLogger.d(LOG_TAG, rowToString(c));
		}
		c.close();
	}

	public Context getContext() {
		return context;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public Map<String, Integer> getRegisteredStorageBackends() {
		Map<String, Integer> retVal = new HashMap<String, Integer>();
		database.beginTransaction();
		Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
		while (c.moveToNext()) {
			// Columns are read by position, following the scheme order: 0 is _id, 1 is name, 2 is
			// version.
			String name = c.getString(1);
			Integer version = c.getInt(2);
			retVal.put(name, version);
		}
		c.close();
		database.setTransactionSuccessful();
		database.endTransaction();
		return retVal;
	}

	public void registerStorageBackend(TicketingStorage backend) throws TicketingStorageException {
		database.beginTransaction();
		// The fully qualified class name is the key, so a renamed or moved backend class registers
		// as new with version 0.
		String name = backend.getClass().getName();
		Cursor c = database.rawQuery("select * from " + TABLE_NAME + " where name = ?", new String[] {name});
		int count = c.getCount();
		c.close();
		int version = 0;
		// A new backend starts at version 0, so update receives 0 for it.
		if (count == 0) {
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("version", 0);
			database.insert(TABLE_NAME, null, cv);
		}
		else {
			c = database.query(TABLE_NAME, new String[] {"version"}, "name = ?", new String[] {name}, null, null, null);
			c.moveToFirst();
			version = c.getInt(c.getColumnIndex("version"));
			c.close();
		}
		
		int newVersion = 0;
		try {
			// On failure the transaction ends without being marked successful, which also rolls
			// back a freshly inserted registry row, and the exception is rethrown.
			newVersion = backend.update(version);
		} catch (TicketingStorageException e) {
			if (database.inTransaction()) { 
				database.endTransaction();
				throw e;
			}
		}
		// The row is written only when the version changed; for example, a backend going from
		// stored 0 to a returned 2 gets 2 saved.
		if (version != newVersion) {
			ContentValues values = new ContentValues();
			values.put("version", newVersion);
			database.update(TABLE_NAME, values, "name = ?", new String[] {name});
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	/**
	 * Values longer than 40 characters are cut to their first 39, so a 45-character value logs 39
	 * characters and a 40-character one stays whole. Null cells are appended as "null".
	 */
	private String rowToString(Cursor c) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.getColumnCount(); i++) {
			String data = c.getString(i);
			if (data != null && data.length() > 40) {
				data = data.substring(0,39);
			}
			sb.append(data).append("|\t|");
		}
		return sb.toString();
	}
	
	public void teardown() {
		database.close();
	}
	
	class TicketingOpenHelper extends SQLiteOpenHelper {

		public TicketingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created, so it builds the registry table
			// once.
			db.execSQL(scheme);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// nothing to do
		}
	}
}
