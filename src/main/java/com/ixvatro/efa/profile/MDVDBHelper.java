package com.ixvatro.efa.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's SQLite helpers: opens the database file "&lt;name&gt;.db" of the app on
 * prepare() and keeps it in {@link #database}.
 */
public class MDVDBHelper {
	protected final Context context;
	protected SQLiteDatabase database;
	private final String name;
	private final int version;

	public MDVDBHelper(Context context, String name, int version) {
		this.context = context;
		this.name = name;
		this.version = version;
	}

	/**
	 * @return the database name without the ".db" ending
	 */
	public String getDatabaseName() {
		return name;
	}

	/**
	 * Opens (or creates) the database; must run before any query.
	 */
	public void prepare() {
		// Opens only when there is no database yet or it was closed, so calling this repeatedly is
		// cheap.
		if (database == null || !database.isOpen()) {
			// onCreate and onUpgrade leave the schema untouched. A higher version only changes the
			// stored version number.
			database = new SQLiteOpenHelper(context, name + ".db", null, version) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			}.getWritableDatabase();
		}
	}
}
