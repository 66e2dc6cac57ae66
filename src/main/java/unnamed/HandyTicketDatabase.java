/*
 * Keeps the app's local SQLite data in one helper, covering tarif data, favourites, stops and
 * places, ticket rows, messages, config pairs, stored requests, cached documents and service
 * messages. The helper is a lazily built singleton, and most public methods first reassign the
 * shared database field from getReadableDatabase or getWritableDatabase and then build SQL, mostly
 * by string concatenation with some bound arguments. onCreate builds the base schema and onUpgrade
 * applies one step per version number. The abschnitte and style tables, and the per-tarif
 * word-list tables, are created only on demand. Most SQL failures are logged and swallowed, so
 * callers see an empty, null or false result instead of an exception.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class HandyTicketDatabase extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper as the schema version, so raising it runs onUpgrade once for each
	 * new step number. A number with no case in onUpgrade falls into its default branch, which
	 * drops the base tables and recreates them empty.
	 */
	private static int databaseVersion = 7;

	/**
	 * Shared by all methods and overwritten at the start of nearly each one, so it only refers to
	 * the connection that the last method fetched. deleteAuskunftanfrage and storeAuskunftanfrage
	 * close it, and the next get*Database call on the helper opens it again.
	 */
	private SQLiteDatabase database;
	/**
	 * Holds the single helper that getInstance returns. resetDatabase sets it to null so that the
	 * next getInstance call builds a fresh helper.
	 */
	private static HandyTicketDatabase instance = null;
	/**
	 * Provides string resources in getPoints, FareConfig in storeTarif, and files and preferences
	 * in resetDatabase and resetPreferences. resetDatabase sets it to null, so those methods need
	 * a new getInstance(context) call first.
	 */
	private static Context appContext = null;

	/**
	 * Only records the name, the version and the context. SQLiteOpenHelper opens or creates the
	 * file, and runs onCreate or onUpgrade, on the first get*Database call.
	 */
	private HandyTicketDatabase(Context context) {
		super(context, "HandyTicket_Deutschland", null, databaseVersion);
		appContext = context;
		database = null;
	}

	/**
	 * The context from the first call is kept. Later calls return the same helper and ignore their
	 * context until resetDatabase clears the instance.
	 */
	public static HandyTicketDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new HandyTicketDatabase(context);
		}
		return instance;
	}

	/**
	 * Rebuilds tarife through a temporary table and a rename, keeping the rows and fixing the
	 * six-column layout. It then drops topseller. It runs as upgrade step 7.
	 */
	private void migrateTarifeTable(SQLiteDatabase sqlitedatabase) {
		String create = "CREATE TABLE IF NOT EXISTS tarife_temp"
				+ "(id_kvp integer primary key"
				+ ",name varchar(100)"
				+ ",ver varchar(10)"
				+ ",reg_url varchar(100)"
				+ ",xml_data text"
				+ ",lists varchar(1000))";
		sqlitedatabase.execSQL(create);
		// SELECT * copies by position, so the old tarife must already have six columns in this
		// order. Step 4 adds lists with ALTER TABLE ADD COLUMN, which appends it as the last
		// column, matching the order here.
		sqlitedatabase.execSQL("INSERT INTO tarife_temp SELECT * FROM tarife");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS tarife");
		sqlitedatabase.execSQL("ALTER TABLE tarife_temp RENAME TO tarife");
		sqlitedatabase.execSQL("DROP TABLE IF EXISTS topseller");
	}

	/**
	 * Exchanges every field except the id between the two records, then writes both back. Because
	 * the ids stay the same, storeFavorit finds each row by id and updates it in place. Example:
	 * rows 3 "A" and 5 "B" become row 3 "B" and row 5 "A".
	 */
	private void swapFavorits(ProfileRecord first,
			ProfileRecord second) {
		String s = first.getDescription();
		first.setDescription(second.getDescription());
		second.setDescription(s);
		String s1 = first.getDispName();
		first.setDispName(second.getDispName());
		second.setDispName(s1);
		int i = first.getKvpId();
		first.setKvpId(second.getKvpId());
		second.setKvpId(i);
		i = first.getType();
		first.setType(second.getType());
		second.setType(i);
		String s2 = first.getVersion();
		first.setVersion(second.getVersion());
		second.setVersion(s2);
		String s3 = first.getXmlData();
		first.setXmlData(second.getXmlData());
		second.setXmlData(s3);
		storeFavorit(first);
		storeFavorit(second);
	}

	/**
	 * Counts tarif rows whose xml_data differs from the empty string. A row with NULL xml_data is
	 * not counted either, because NULL != '' yields NULL in SQL.
	 */
	public int countTarife() {
		int n = 0;
		database = getReadableDatabase();
		Cursor cursor = database.query("tarife", new String[] { "id_kvp" },
				"xml_data!=?", new String[] { "" }, null, null, null);
		n = cursor.getCount();
		cursor.close();
		return n;
	}

	/**
	 * Returns 1 after an insert or update, -1 after a delete, and 0 when nothing ran or the
	 * statement failed. Example: with current 5 and validFrom 3 and no stored row, the record is
	 * inserted and 1 is returned. If a stored row exists and current equals validFrom, the row is
	 * deleted and -1 is returned.
	 */
	public int updateAbschnitte(SectionRecord sectionrecord) {
		SectionRecord sectionrecord1 = null;
		String s;
		Cursor cursor;
		int i;
		s = "";
		i = 0;
		// A validFrom of 1 skips all database work, and the method returns the initial 0.
		if (sectionrecord.getValidFrom() != 1) {
			database = getWritableDatabase();
			cursor = null;
			s = sectionrecord.toSelectSql();
			try {
				cursor = database.rawQuery(s, null);
				int j = cursor.getCount();
				// Two or more matching rows are turned into an exception so that control reaches
				// the catch block below, which rebuilds the table.
				if (j > 1)
					throw new Exception((new StringBuilder()).append(
							"mehr als ein gleiche Abschnittsz\344hler")
							.toString());
				else {
					// With at most one row left after the count check, the loop builds at most one
					// stored record.
					while (cursor.moveToNext()) {
						sectionrecord1 = new SectionRecord(cursor);
					}
				}
			} catch (Exception e) {
				// Any failure in the lookup, a missing table or duplicate rows, empties abschnitte
				// for every id_kvp by dropping and recreating it. sectionrecord1 stays null, so
				// the record is then inserted into the fresh table.
				database.execSQL("DROP TABLE IF EXISTS " + "abschnitte");
				String query = "CREATE TABLE IF NOT EXISTS " + "abschnitte"
						+ "(id integer " + "primary key" + " AUTOINCREMENT"
						+ ",id_kvp integer" + ",title varchar(50)"
						+ ",xml varchar(10000)" + ",aktuell integer"
						+ ",von integer)";
				database.execSQL(query);
			} finally {
				if (cursor != null)
					cursor.close();
			}
			if (sectionrecord1 == null) {
				// Nothing stored yet: insert unless current equals the start value
				if (sectionrecord.getCurrent() == sectionrecord.getValidFrom()) {
					s = "";
					i = 0;
				} else {
					s = sectionrecord.toInsertSql();
					i = 1;

				}
			} else if (sectionrecord.getCurrent() == sectionrecord.getValidFrom()) {
				// Already stored and current equals the start value: delete
				s = sectionrecord.toDeleteSql();
				i = -1;
			} else {
				s = sectionrecord.toUpdateSql();
				i = 1;
			}
			try {
				// s holds the "" literal only in the branch that needs no statement, so that case
				// executes nothing.
				if (s != "") {
					database.execSQL(s);
				}
			} catch (SQLException sqlexception) {
				Log.e("DBHandler", "SQLException in updateAbschnitte");
				// A failed statement reports 0, the same as no change, so callers cannot tell the
				// two apart.
				i = 0;
			}
		}

		return i;

	}

	/**
	 * Replaces the stored messages for kvp: it deletes the old rows, then inserts each item,
	 * without a transaction. The kvp column of each new row comes from the item's getTrack(), not
	 * from the parameter, so only rows whose track equals kvp are removed by the next call with
	 * the same kvp.
	 */
	public void storeStoerungen(int kvp, Collection<ServiceMessage> storungen) {

		Iterator<ServiceMessage> e;
		try {
			String query = "DELETE FROM " + "stoer" + " WHERE kvp=" + kvp;
			database = getReadableDatabase();
			try {
				// A failed delete is only logged, and the inserts still run, so old and new rows
				// can coexist.
				database.execSQL(query);
			} catch (Exception ex) {
				Log.e("DBHandler", "Problem beim löschen der Störungsmeldungen für KVP: "
						+ kvp);
			}
			e = storungen.iterator();
			while (e.hasNext()) {
				ServiceMessage servicemessage = e.next();
				ContentValues contentvalues = new ContentValues();
				contentvalues.put("kvp", Integer.valueOf(servicemessage.getTrack()));
				contentvalues.put("dt", Long.valueOf(servicemessage.getTime().getTimeInMillis()));
				contentvalues.put("msg", servicemessage.getName());
				contentvalues.put("url", servicemessage.getOperator());
				// TextUtils.isEmpty is true for null and for "", and both cases store SQL NULL in
				// html_content.
				if (TextUtils.isEmpty(servicemessage.getDestination())) {
					contentvalues.putNull("html_content");
				} else {
					contentvalues.put("html_content", servicemessage.getDestination());
				}
				// SQLiteDatabase.insert reports errors by returning -1 instead of throwing, so a
				// rejected row is skipped without a log entry.
				database.insert("stoer", null, contentvalues);
			}

		} catch (SQLException ex) {
			Log.e("DBHandler", "SQLException in updateStoerungen");
		}

	}

	/**
	 * Returns the first row with that id_kvp, or null when there is none.
	 */
	public KvpRecord getTarif(int i) {
		KvpRecord kvprecord = null;
		database = getReadableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"tarife").append(" WHERE ").append("id_kvp").append(" = ")
				.append(i).toString();
		Cursor cursor = database.rawQuery(s, null);
		if (cursor.moveToFirst())
			kvprecord = new KvpRecord(cursor);
		cursor.close();
		return kvprecord;

	}

	/**
	 * The table name is the number followed by the suffix. For example, 12 and "_x" give the table
	 * "12_x", quoted because it starts with a digit. The match ignores case through UPPER, which
	 * in SQLite folds only ASCII letters. It returns the stored spelling of the name, or "" when
	 * the table or the entry is missing.
	 */
	public String findEntryInList(int i, String s, String s1) {
		String s2 = "";
		database = getReadableDatabase();
		String s3 = (new StringBuilder()).append(i).append(s).toString();
		String s4 = "";
		if (tableExists(database, s3)) {
			String s5 = "";
			s4 = "SELECT * FROM  \"";
			s5 = (new StringBuilder()).append(s4).append(s3).append(
					"\" WHERE UPPER(").append("name").append(") = UPPER(?)")
					.toString();
			Cursor cursor = database.rawQuery(s5, new String[] { String.valueOf(s1) });
			if (cursor.moveToFirst())
				s2 = cursor.getString(cursor.getColumnIndex("name"));
			cursor.close();
		}
		return s2;

	}

	/**
	 * Returns the value of the last matching row, or "" when the name is absent. setConfigItem
	 * normally keeps one row per name.
	 */
	public String getConfigValue(String s) {
		String s1 = "";
		database = getReadableDatabase();
		String s2 = (new StringBuilder()).append("SELECT * FROM ").append(
				"config").append(" WHERE ").append("name").append("=?")
				.toString();
		Cursor cursor = database.rawQuery(s2, new String[] { String.valueOf(s) });
		if (cursor.moveToFirst()) {
			do
				s1 = cursor.getString(cursor.getColumnIndex("value"));
			while (cursor.moveToNext());
		}
		cursor.close();
		return s1;

	}

	/**
	 * Returns the stored requests for one id_kvp and type, newest id first, or an empty Vector.
	 */
	public Collection<RouteRecord> getAuskunftanfragen(int i, int j) {
		Vector<RouteRecord> vector = new Vector<RouteRecord>();
		database = getReadableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"auskunftanfrage").append(" WHERE ").append("id_kvp").append(
				"=").append(i).append(" AND ").append("typ").append("=")
				.append(j).append(" ORDER BY ").append("id").append(" desc")
				.toString();
		Cursor cursor = database.rawQuery(s, null);
		while (cursor.moveToNext())
			vector.add(new RouteRecord(cursor));
		cursor.close();
		return vector;

	}

	/**
	 * When flag is true, only rows with gelesen = 0 are returned. Rows are ordered by mdate,
	 * newest first.
	 */
	public Collection<Message> getMitteilungen(boolean flag) {
		Vector<Message> vector = new Vector<Message>();
		database = getReadableDatabase();

		String s = "";
		if (flag)
			s = (new StringBuilder()).append(s).append(" WHERE ").append(
					"gelesen").append(" =0").toString();

		String query = (new StringBuilder()).append("SELECT * FROM ").append("mitteilung").append(s).append(" ORDER BY ").append("mdate").append(" DESC").toString();
		Cursor cursor = database.rawQuery(query, null);
		while (cursor.moveToNext()) {
			vector.add(new Message(cursor));
		}
		cursor.close();
		return vector;

	}

	public Collection getAllMitteilungen() {
		return getMitteilungen(false);
	}

	/**
	 * Builds a filter on id_pv = i and an ort prefix, adds a point prefix unless s1 equals the
	 * localized current-location string, and adds ptyp = j unless j is 0 or 6, plus usage = k.
	 * Example: i=3, s="Ber", s1="Ha", j=2, k=1 gives id_pv = 3 AND ort LIKE 'Ber%' AND point like
	 * 'Ha%' AND ptyp=2 AND usage = 1. LIKE treats % and _ inside s as wildcards.
	 */
	public Vector getPoints(int i, String s, String s1, int j, int k) {
		String s2 = "";
		Vector vector = new Vector();
		if (j != 6 && j != 0)
			s2 = (new StringBuilder()).append(" AND ").append("ptyp").append(
					"=").append(j).toString();
		String s3 = " AND " + "point" + " like ?";

		String s4 = " AND " + "usage" + " = " + k;
		boolean currentLocation = s1.compareTo(appContext.getString(R.string.aktueller_Ort)) == 0;
		String query = "SELECT * FROM " + "points" + " WHERE id_pv = " + i + " AND " + "ort" + " LIKE ?" + (currentLocation ? "" : s3) + s2 + s4;
		// The argument array must follow the placeholder order: the ort prefix first, then the
		// point prefix, which is left out when the point clause is dropped.
		String[] args = currentLocation ? new String[] { s + "%" } : new String[] { s + "%", s1 + "%" };
		database = getReadableDatabase();
		Cursor cursor = database.rawQuery(query, args);
		if (cursor.moveToFirst()) {
			do {
				vector.add(new Waypoint(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return vector;

	}

	/**
	 * First empties the style rows for i, or creates the table when it is missing. If that step
	 * throws, the whole table is rebuilt, which loses the styling of every id. It then takes the
	 * first key of the template map as one SQL template and runs it once per String[] pair.
	 */
	public void saveStyling(int i, StylingInfo stylinginfo) {
		Log.i("DBHandler", (new StringBuilder()).append(
				"saveStylingInfo (").append(i).append(") - start")
				.toString());
		database = getWritableDatabase();
		String s2 = "";
		try {
			if (tableExists(database, "style")) {
				s2 = stylinginfo.buildDeleteSql(i);
				database.execSQL(s2);
			} else {
				s2 = "CREATE TABLE IF NOT EXISTS " + "style"
						+ "(id_kvp integer"
						+ ",name varchar(50)" + ",value varchar(50000))";
				database.execSQL(s2);
			}
		} catch (SQLException sqlexception) {
			s2 = "DROP TABLE IF EXISTS " + "style";
			database.execSQL(s2);
			s2 = "CREATE TABLE IF NOT EXISTS " + "style" + "(id_kvp integer"
					+ ",name varchar(50)" + ",value varchar(50000))";
			database.execSQL(s2);
		}
		HashMap hashmap = stylinginfo.getStatementTemplates(i);
		// Only one template is used. The map's first key is the statement, and its value holds the
		// name/value pairs.
		String s3 = (String) hashmap.keySet().iterator().next();
		Vector vector = (Vector) hashmap.get(s3);
		for (int j = 0; j < vector.size(); j++) {
			String[] as = (String[]) vector.get(j);
			// The placeholders are replaced as plain text. Example: i=7 and the pair {"bg","x"}
			// turn ##kvp## into 7, ##name## into bg and ##value## into x.
			s2 = s3.replace("##kvp##", (new StringBuilder()).append(i)
					.toString());
			s2 = s2.replace("##name##", as[0]);
			s2 = s2.replace("##value##", as[1]);
			Log.i("DBHandler", (new StringBuilder()).append(
					"saveStylingInfo (").append(i).append("): ").append(s2)
					.toString());
			database.execSQL(s2);
		}

		Log.i("DBHandler", (new StringBuilder()).append(
				"saveStylingInfo (").append(i).append(") - finished")
				.toString());
	}

	/**
	 * Inserts or updates the xml data of tarif i. The name and version come from the FareConfig
	 * singleton and are bound as arguments, while the xml is escaped with sqlEscapeString and
	 * placed in the SQL text. Existence is checked by the row count of a select on id_kvp.
	 */
	public void storeTarif(int i, String s) {
		database = getWritableDatabase();
		FareConfig fareconfig = FareConfig.getInstance(appContext);
		String s1 = (new StringBuilder()).append(
				"SELECT id_kvp FROM ").append("tarife").append(" WHERE ")
				.append("id_kvp").append(" = ").append(i).toString();
		Cursor cursor = database.rawQuery(s1, null);
		String insquery = "";
		if (cursor.getCount() < 1)
			insquery = (new StringBuilder()).append("INSERT INTO ").append(
					"tarife").append("(").append("id_kvp").append(", ").append(
					"name").append(", ").append("ver").append(", ").append(
					"xml_data").append(") ").append("VALUES (").append(i)
					.append(", ?, ?, ").append(
							DatabaseUtils.sqlEscapeString(s)).append(")")
					.toString();
		else
			insquery = (new StringBuilder()).append("UPDATE ").append(
					"tarife").append(" SET ").append("name").append(" =")
					.append("?,").append(" ").append("ver").append(" =")
					.append("?,")
					.append(" ").append("xml_data").append(" = ").append(
							DatabaseUtils.sqlEscapeString(s)).append(
							" WHERE ").append("id_kvp").append(" = ").append(i)
					.toString();
		// Both statements list name before ver, so one argument array serves the insert and the
		// update.
		Object[] insargs = new Object[] {
				String.valueOf(fareconfig.getConfigName()),
				String.valueOf(fareconfig.getConfigVersion()) };
		try {
			database.execSQL(insquery, insargs);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in storeTarif: ", sqlexception);
			return;
		} finally {
			// The finally block closes the lookup cursor on success and also after the logged
			// failure, where the return in the catch runs first.
			cursor.close();
		}
	}

	/**
	 * Deletes every row that matches id_kvp, type and the exact xml text, then closes the
	 * connection. The next get*Database call reopens it.
	 */
	public void deleteAuskunftanfrage(RouteRecord routerecord) {
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("DELETE FROM ").append(
				"auskunftanfrage").append(" WHERE ").append("id_kvp").append(
				"=").append(routerecord.getKvpId()).append(" AND ").append(
				"typ").append("=").append(routerecord.getType()).append(" AND ")
				.append("xml_data").append("=").append(
						DatabaseUtils.sqlEscapeString(routerecord.getXmlData()))
				.toString();
		database.execSQL(s);
		database.close();

	}

	/**
	 * New messages are stored unread, with gelesen 0, and with mdate as epoch milliseconds from
	 * getDate().getTime().
	 */
	public void insertMitteilung(Message message) {
		database = getWritableDatabase();
		String s = (new StringBuilder()).append(
				"INSERT INTO ").append("mitteilung").append("(").append(
				"title").append(", ").append("msg").append(", ").append(
				"mdate").append(", ").append("gelesen").append(") ").append(
				"VALUES (").append(
				DatabaseUtils.sqlEscapeString(message.getTitle())).append(
				",").append(
				DatabaseUtils.sqlEscapeString(message.getMessage()))
				.append(",").append(message.getDate().getTime()).append(", 0)")
				.toString();
		try {
			database.execSQL(s);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in insertMitteilung");
		}

	}

	/**
	 * Removes only the docs row by its id. Any file of the document stays on disk.
	 */
	public void deletePlan(CachedDocument cacheddocument) {
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("DELETE FROM ").append("docs")
				.append(" WHERE ").append("id").append(" = ").append(
						cacheddocument.getId()).toString();
		try {
			database.execSQL(s);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in deletePlan");
		}

	}

	/**
	 * Looks up the document by kvp, name and type. A missing row is inserted with docdate set to
	 * the ISO text from DateUtil.formatIsoDateTime. An existing row gets the new docdate only when
	 * flag is true, and is otherwise left unchanged. getDate() must be non-null for the Calendar
	 * step.
	 */
	public void insertPlan(CachedDocument cacheddocument, boolean flag) {
		database = getWritableDatabase();
		String s2 = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(cacheddocument.getDate());
		String s = DateUtil.formatIsoDateTime(calendar);
		database = getWritableDatabase();
		String s1 = (new StringBuilder()).append("SELECT * FROM ").append(
				"docs").append(" WHERE ").append("kvp").append(" = ").append(
				cacheddocument.getKvp()).append(" AND ").append("docname")
				.append(" =?")
				.append(" AND ").append("doctype").append(" =?").toString();
		Object[] s2args = new Object[0];
		if (database.rawQuery(s1, new String[] {
				String.valueOf(cacheddocument.getName()),
				String.valueOf(cacheddocument.getType()) }).getCount() < 1)
			s2 = (new StringBuilder()).append("INSERT INTO ").append("docs")
					.append("(").append("kvp").append(", ").append("docname")
					.append(", ").append("doctype").append(", ").append(
							"docdate").append(") ").append("VALUES (").append(
							cacheddocument.getKvp()).append(",").append(
							DatabaseUtils.sqlEscapeString(cacheddocument
									.getName())).append(",").append(
							DatabaseUtils.sqlEscapeString(cacheddocument
									.getType())).append(",").append(
							DatabaseUtils.sqlEscapeString(s)).append(")")
					.toString();
		else if (flag) {
			s2 = (new StringBuilder()).append("UPDATE ").append("docs").append(
					" SET ").append("docdate").append(" = ").append("?")
					.append(" WHERE ").append("kvp")
					.append(" = ").append(cacheddocument.getKvp()).append(" AND ")
					.append("docname").append(" =").append("?").append(
							" AND ").append("doctype").append(" =").append(
							"?")
					.toString();
			s2args = new Object[] { String.valueOf(s),
					String.valueOf(cacheddocument.getName()),
					String.valueOf(cacheddocument.getType()) };
		} else
			s2 = "";
		try {
			// An empty s2 marks the case where the row exists and flag is false, so nothing runs.
			if (s2.length() > 0)
				database.execSQL(s2, s2args);
			return;
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in insertPlan");
		}

	}

	/**
	 * Inserts a point only if no row has the same ort, point, id_pv, ptyp and usage. nr and extid
	 * are not part of that check, so a duplicate keeps the nr and extid already stored. getOrt()
	 * and getPoint() must be non-null because toString() is called on them.
	 */
	public void storePoint(Waypoint waypoint) {
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("SELECT ").append(
				"id").append(" FROM ").append("points")
				.append(" WHERE ").append("ort").append(" = ").append(
						"?")
				.append(" AND ").append("point").append(" = ").append("?")
				.append(
						" AND ").append("id_pv").append(" = ").append(
						waypoint.getPv()).append(" AND ").append("ptyp")
				.append(" =").append("?").append(" AND ").append("usage").append(" = ").append(
						waypoint.getUsage()).toString();
		Cursor cursor = database.rawQuery(s, new String[] {
				waypoint.getOrt().toString(),
				waypoint.getPoint().toString(),
				String.valueOf(waypoint.getTyp()) });
		if (cursor.getCount() < 1) {
			String s1 = (new StringBuilder()).append("INSERT INTO ").append(
					"points").append("(").append("id_pv").append(", ").append(
					"ort").append(", ").append("point").append(", ").append(
					"ptyp").append(", ").append("nr").append(", ").append(
					"extid").append(", ").append("usage").append(") ").append("VALUES (")
					.append(waypoint.getPv()).append(", ").append(
							DatabaseUtils.sqlEscapeString(waypoint.getOrt()))
					.append(", ").append(
							DatabaseUtils.sqlEscapeString(waypoint.getPoint()))
					.append(", ").append(waypoint.getTyp()).append(", ")
					.append(
							DatabaseUtils.sqlEscapeString(waypoint.getNr()))
					.append(", ").append(
							DatabaseUtils.sqlEscapeString(waypoint.getExtId()))
					.append(", ")
					.append(waypoint.getUsage()).append(")").toString();
			try {
				database.execSQL(s1);
			} catch (SQLException sqlexception) {
				Log.e("DBHandler", "SQLException in storePoint");
			}
		}
		cursor.close();

	}

	/**
	 * Inserts or updates a config row keyed by name, with both values bound as text.
	 * String.valueOf turns a null argument into the text "null".
	 */
	public void setConfigItem(String s, String s1) {
		database = getWritableDatabase();
		String s2 = (new StringBuilder()).append("SELECT * FROM ").append(
				"config").append(" WHERE ").append("name").append("=?")
				.toString();
		Cursor cursor = database.rawQuery(s2, new String[] { String.valueOf(s) });
		String s3 = "";
		Object[] s3args;
		if (cursor.getCount() < 1) {
			s3 = (new StringBuilder()).append("INSERT INTO ").append("config")
					.append("(").append("name").append(", ").append("value")
					.append(") ").append("VALUES (?, ?)").toString();
			s3args = new Object[] { String.valueOf(s), String.valueOf(s1) };
		} else {
			s3 = (new StringBuilder()).append("UPDATE ").append("config")
					.append(" SET ").append("value").append(" =").append(
							"?").append(" WHERE ")
					.append("name").append(" = ").append("?").toString();
			// The value comes before the name here because SET appears before WHERE in the UPDATE.
			s3args = new Object[] { String.valueOf(s1), String.valueOf(s) };
		}
		try {
			database.execSQL(s3, s3args);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in setConfigItem");
		}
		cursor.close();

	}

	/**
	 * s is the full table name, unlike findEntryInList, which builds it from a number and a
	 * suffix. The table must already exist, for example through createWortlistTable. All inserts
	 * share one transaction, which is marked successful even when some inserts fail.
	 */
	public void storeWortlistEntries(String s, Vector vector) {
		database = getWritableDatabase();
		Iterator iterator = vector.iterator();
		database.beginTransaction();
		while (iterator.hasNext()) {
			String s1 = (String) iterator.next();

			String s2 = (new StringBuilder()).append("INSERT INTO  \"")
					.append(s).append("\" (").append("name")
					.append(") ").append("VALUES (?)").toString();
			// A name already stored fails alone; the names after it are still inserted.
			try {
				database.execSQL(s2, new Object[] { String.valueOf(s1) });
			} catch (SQLException sqlexception) {
				Log.e("DBHandler", "SQLException in storeWortlistEntry");
			}
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Clears the barcode of ticket rows whose gueltigEnde lies before the cutoff, and keeps the
	 * rows themselves. The ticket ids are collected first, and clearBarcode runs only after the
	 * cursor is closed, so no updates happen while rows are being read.
	 */
	public void deleteExpiredTickets(Calendar calendar) {
		Log.d("DBHandler", (new StringBuilder()).append(
				"Systemzeit: ").append(
				DateUtil.formatDateTime(calendar)).toString());
		Vector vector = new Vector();
		// Tickets that expired more than three hours ago lose their barcode
		long l = calendar.getTimeInMillis() - 60000L * 180L;
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTimeInMillis(l);
		Log.d("DBHandler", (new StringBuilder()).append(
				"Stichzeitpunkt: ").append(
				DateUtil.formatDateTime(calendar1)).toString());
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"berechtigung").append(" WHERE ").append("barcode").append(" != \"\"").append(" ORDER BY ")
				.append("gueltigEnde").append(" DESC").toString();
		Cursor cursor = database.rawQuery(s, null);
		if (cursor.moveToFirst()) {
			do {
				String s1 = cursor.getString(cursor
						.getColumnIndex("gueltigEnde"));
				// gueltigEnde is stored as text and compared only after DateUtil.parseXmlDate
				// converts it to a Calendar.
				Calendar calendar2 = DateUtil.parseXmlDate(s1);
				Log.d("DBHandler", (new StringBuilder()).append(
						"Ablaufdatum Ticket: ").append(
						DateUtil.formatDateTime(calendar2)).toString());
				if (calendar2.getTimeInMillis() < l) {
					Log.d("DBHandler", "Ticket sollte gelöscht werden.");
					vector.add(cursor.getString(cursor.getColumnIndex("ticketId")));
				} else {
					Log.d("DBHandler", "Ticket darf NICHT gelöscht werden.");
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		Iterator iterator = vector.iterator();
		while (iterator.hasNext()) {
			String s2 = (String) iterator.next();
			clearBarcode(s2);
		}
	}

	/**
	 * For each Organisation it updates or inserts the tarif row keyed by getIdKvp, with one cursor
	 * per item.
	 */
	public void updateTarifSummaries(Vector vector) {

		database = getWritableDatabase();

		for (int v = 0; v < vector.size(); v++) {

			String s = (new StringBuilder()).append("SELECT * FROM ").append(
					"tarife").append(" WHERE ").append("id_kvp").append(" = ")
					.append(((Organisation) vector.get(v)).getIdKvp()).toString();

			String s1 = "";
			Object[] s1args;

			Cursor cursor = database.rawQuery(s, null);
			if (cursor.moveToFirst()) {
				String s2 = cursor.getString(cursor.getColumnIndex("ver"));
				// A changed version, other than "0", replaces name, ver, reg_url and lists, and
				// sets xml_data to the same "" that deleteNotLoadedTarife matches. The tarif then
				// counts as not loaded until storeTarif stores new data. Example: stored "12" with
				// incoming "13" clears the data, while incoming "0" or "12" only refreshes reg_url
				// and lists.
				if (((Organisation) vector.get(v)).getVersion().compareTo(s2) != 0
						&& ((Organisation) vector.get(v)).getVersion()
						.compareTo("0") != 0) {
					s1 = (new StringBuilder())
							.append("UPDATE ")
							.append("tarife")
							.append(" SET ")
							.append("name")
							.append(" = ")
							.append("?")
							.append(", ")
							.append("ver")
							.append(" = ")
							.append("?")
							.append(", ")
							.append("reg_url")
							.append(" = ")
							.append("?")
							.append(", ")
							.append("xml_data")
							.append(" = ")
							.append("\"")
							.append("\"")
							.append(", ")
							.append("lists")
							.append(" = ")
							.append("?")
							.append(" WHERE ")
							.append("id_kvp")
							.append(" = ")
							.append(((Organisation) vector.get(v)).getIdKvp())
							.toString();
					s1args = new Object[] {
							String.valueOf(((Organisation) vector.get(v)).getName()),
							String.valueOf(((Organisation) vector.get(v)).getVersion()),
							String.valueOf(((Organisation) vector.get(v)).getRegUrl()),
							String.valueOf(((Organisation) vector.get(v)).getLists()) };
				} else {
					s1 = (new StringBuilder())
							.append("UPDATE ")
							.append("tarife")
							.append(" SET ")
							.append("reg_url")
							.append(" = ")
							.append("?")
							.append(", ")
							.append("lists")
							.append(" = ")
							.append("?")
							.append(" WHERE ")
							.append("id_kvp")
							.append(" = ")
							.append(((Organisation) vector.get(v)).getIdKvp())
							.toString();
					s1args = new Object[] {
							String.valueOf(((Organisation) vector.get(v)).getRegUrl()),
							String.valueOf(((Organisation) vector.get(v)).getLists()) };
				}
			} else {
				// A new tarif row starts with "" in xml_data, like the rows cleared in the update
				// branch.
				s1 = (new StringBuilder())
						.append("INSERT INTO ")
						.append("tarife")
						.append("(")
						.append("id_kvp")
						.append(", ")
						.append("name")
						.append(", ")
						.append("ver")
						.append(", ")
						.append("reg_url")
						.append(", ")
						.append("xml_data")
						.append(", ")
						.append("lists")
						.append(") VALUES (")
						.append(((Organisation) vector.get(v)).getIdKvp())
						.append(", ?, ?, ?, \"\", ?)").toString();
				s1args = new Object[] {
						String.valueOf(((Organisation) vector.get(v)).getName()),
						String.valueOf(((Organisation) vector.get(v)).getVersion()),
						String.valueOf(((Organisation) vector.get(v)).getRegUrl()),
						String.valueOf(((Organisation) vector.get(v)).getLists()) };

			}
			// s1 is set in every branch, so this test only guards the execSQL call.
			if (s1.length() > 0) {
				try {
					database.execSQL(s1, s1args);
				} catch (SQLException sqlexception) {
					Log.e("DBHandler", "SQLException in updateTMs");
				}
			}
			cursor.close();
		}
	}


	/**
	 * Inserts or updates a ticket row keyed by ticketId. It returns false only when the statement
	 * throws, so true covers both the insert and the update. The kvp and pv ids are bound as they
	 * are, while the other fields pass through String.valueOf, which stores a null as "null".
	 */
	public boolean storeBerechtigung(Authorization authorization) {
		Log.i("DBHandler", (new StringBuilder()).append(
				"Store Berechtigung: ").append(authorization.toString())
				.toString());
		boolean flag = true;
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("SELECT ").append("ticketId")
				.append(" FROM ").append(
						"berechtigung").append(" WHERE ").append("ticketId")
				.append(" = ?").toString();
		Cursor cursor = database.rawQuery(s, new String[] { String.valueOf(authorization.getTicketId()) });
		String s1 = "";
		Object[] s1args;
		if (cursor.moveToFirst()) {
			s1 = (new StringBuilder())
					.append(" UPDATE ")
					.append("berechtigung")
					.append(" SET ")
					.append("id_kvp")
					.append(" = ?, ")
					.append("id_pv")
					.append(" = ?, ")
					.append("sicherheitsMerkmal")
					.append(" = ?, ")
					.append("preis")
					.append(" = ?, ")
					.append("beschreibung")
					.append(" = ?, ")
					.append("barcode")
					.append(" = ?, ")
					.append("gueltigBeginn")
					.append(" = ?, ")
					.append("gueltigEnde")
					.append(" = ?, ")
					.append("stornoEnde")
					.append(" = ?, ")
					.append("favorit")
					.append(" = ?, ")
					.append("tarifinfo")
					.append(" = ?, ")
					.append("kaufZeitpunkt")
					.append(" = ?")
					.append(" WHERE ")
					.append("ticketId")
					.append(" = ?").toString();
			// The UPDATE lists preis before beschreibung, and the INSERT lists them the other way
			// round. Each argument array is ordered to match its own statement, so edits must keep
			// them aligned.
			s1args = new Object[] {
					authorization.getKvpId(),
					authorization.getPvId(),
					String.valueOf(authorization.getSecurityFeature()),
					String.valueOf(authorization.getPrice()),
					String.valueOf(authorization.getDescription()),
					String.valueOf(authorization.getBarcode()),
					String.valueOf(authorization.getValidFrom()),
					String.valueOf(authorization.getValidUntil()),
					String.valueOf(authorization.getCancelDeadline()),
					String.valueOf(authorization.getFavorite()),
					String.valueOf(authorization.getTariffInfo()),
					String.valueOf(authorization.getPurchaseTime()),
					String.valueOf(authorization.getTicketId()) };
		} else {
			s1 = (new StringBuilder())
					.append("INSERT INTO ")
					.append("berechtigung")
					.append("(")
					.append("id_kvp")
					.append(", ")
					.append("id_pv")
					.append(", ")
					.append("ticketId")
					.append(", ")
					.append("sicherheitsMerkmal")
					.append(", ")
					.append("beschreibung")
					.append(", ")
					.append("preis")
					.append(", ")
					.append("barcode")
					.append(", ")
					.append("gueltigBeginn")
					.append(", ")
					.append("gueltigEnde")
					.append(", ")
					.append("stornoEnde")
					.append(", ")
					.append("favorit")
					.append(", ")
					.append("tarifinfo")
					.append(", ")
					.append("kaufZeitpunkt")
					.append(") ")
					.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
					.toString();
			s1args = new Object[] {
					authorization.getKvpId(),
					authorization.getPvId(),
					String.valueOf(authorization.getTicketId()),
					String.valueOf(authorization.getSecurityFeature()),
					String.valueOf(authorization.getDescription()),
					String.valueOf(authorization.getPrice()),
					String.valueOf(authorization.getBarcode()),
					String.valueOf(authorization.getValidFrom()),
					String.valueOf(authorization.getValidUntil()),
					String.valueOf(authorization.getCancelDeadline()),
					String.valueOf(authorization.getFavorite()),
					String.valueOf(authorization.getTariffInfo()),
					String.valueOf(authorization.getPurchaseTime()) };

		}
		try {
			database.execSQL(s1, s1args);
		} catch (SQLException sqlexception) {
			flag = false;
			Log.e("DBHandler", "SQLException in storeBerechtigung");
		}
		cursor.close();
		return flag;

	}

	/**
	 * Uses the same lookup as storeFavorit, and the two must be changed together. A real id is
	 * matched directly. With id -1, type 1 matches disp_name, id_kvp, typ and xml_data, types 2
	 * and 4 match without xml_data, and any other type keeps the id = -1 query, which finds a row
	 * only if one has id -1.
	 */
	public boolean existsFavorit(ProfileRecord profilerecord) {
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("SELECT ").append("id")
				.append(" FROM ").append(
						"favoriten").append(" WHERE ").append("id").append(
						" = ").append(profilerecord.getId()).toString();
		String[] args = null;
		if (profilerecord.getId() == -1)
			switch (profilerecord.getType()) {
			default:
				break;

			case 1:
				s = (new StringBuilder()).append("SELECT ").append("id")
						.append(" FROM ").append("favoriten").append(
								" WHERE ").append("disp_name").append(
								" = ?")
						.append(" AND ").append("id_kvp").append(" = ")
						.append(profilerecord.getKvpId()).append(" AND ")
						.append("typ").append(" = ").append(
								profilerecord.getType()).append(" AND ")
						.append("xml_data").append(" = ?")
						.toString();
				args = new String[] { String.valueOf(profilerecord.getDispName()),
						String.valueOf(profilerecord.getXmlData()) };
				break;

			case 2:
			case 4:
				s = (new StringBuilder()).append("SELECT ").append("id")
						.append(" FROM ").append("favoriten").append(
								" WHERE ").append("disp_name").append(
								" = ?")
						.append(" AND ").append("id_kvp").append(" = ")
						.append(profilerecord.getKvpId()).append(" AND ")
						.append("typ").append(" = ").append(
								profilerecord.getType()).toString();
				args = new String[] { String.valueOf(profilerecord.getDispName()) };
				break;

			}
		Cursor cursor = database.rawQuery(s, args);
		boolean flag = cursor.moveToFirst();
		cursor.close();
		return flag;

	}

	/**
	 * Returns the rows for one id_kvp. Any exception yields an empty collection, and only an
	 * IllegalStateException also drops and recreates abschnitte, which loses the rows of every
	 * id_kvp.
	 */
	public Collection<SectionRecord> getAbschnitte(int i) {
		Cursor cursor = null;
		Vector vector = new Vector();
		database = getReadableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"abschnitte").append(" WHERE ").append("id_kvp").append(" = ")
				.append(i).toString();
		try {
			cursor = database.rawQuery(s, null);
			while (cursor.moveToNext())
				vector.add(new SectionRecord(cursor));
		} catch (Exception exception) {
			if (exception instanceof IllegalStateException) {
				database.execSQL((new StringBuilder()).append("DROP TABLE IF EXISTS ").append("abschnitte").toString());
				String s1 = "CREATE TABLE IF NOT EXISTS " + "abschnitte" + "(id integer " + "primary key" + " AUTOINCREMENT" + ",id_kvp integer" + ",title varchar(50)"
						+ ",xml varchar(10000)" + ",aktuell integer" + ",von integer)";
				database.execSQL(s1);
			}
			vector = new Vector();
		} finally {
			// If rawQuery threw, cursor is still null, and the inner catch absorbs the resulting
			// NullPointerException from close().
			try {
				cursor.close();
			} catch (Exception exception2) {
			}
		}
		return vector;

	}

	/**
	 * Returns null when the table named by the number and suffix is missing, and an empty Vector
	 * when it exists without rows. With no ORDER BY, the order is whatever SQLite returns.
	 */
	public List getWortlist(int i, String s) {
		database = getReadableDatabase();
		String s2 = (new StringBuilder()).append(i).append(s).toString();
		boolean flag = tableExists(database, s2);
		Vector vector = null;
		if (flag) {
			vector = new Vector();
			String s1 = (new StringBuilder()).append("SELECT * FROM  \"")
					.append(s2).append("\"").toString();
			Cursor cursor = database.rawQuery(s1, null);
			if (cursor.moveToFirst()) {
				do
					vector.add(cursor.getString(cursor.getColumnIndex("name")));
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		return vector;

	}

	/**
	 * Deletes the database file and recreates it empty through openOrCreateDatabase. The empty
	 * file has user_version 0, so the next helper that opens it runs onCreate. Because instance
	 * and appContext are cleared, the next use must go through getInstance(context) rather than
	 * this object.
	 */
	public void resetDatabase() {
		appContext.deleteDatabase("HandyTicket_Deutschland");
		appContext.openOrCreateDatabase("HandyTicket_Deutschland",
				Context.MODE_PRIVATE, null).close();
		instance = null;
		appContext = null;
	}

	/**
	 * Synchronises the stored documents of kvp i with the incoming collection. getDocuments skips
	 * names starting with "00", so such rows do not count as stored here. With nothing stored,
	 * every incoming document is saved and the method returns.
	 */
	public void updatePlans(int i, Collection<CachedDocument> collection) {
		Vector vector = getDocuments(i);
		if (vector.size() == 0) {
			CachedDocument cacheddocument1;
			// The update clause of the loop calls save() on the element the body has just read, so
			// each incoming document is saved once.
			for (Iterator iterator1 = collection.iterator(); iterator1
					.hasNext(); cacheddocument1.save())
				cacheddocument1 = (CachedDocument) iterator1.next();

			return;
		}
		for (Iterator iterator = vector.iterator(); iterator.hasNext();) {
			CachedDocument cacheddocument = (CachedDocument) iterator.next();
			boolean found = false;

			CachedDocument cacheddocument2;
			for (Iterator iterator2 = collection.iterator();
				 iterator2.hasNext();
					) {
				cacheddocument2 = (CachedDocument) iterator2.next();

				// A stored document matches an incoming one when the name and type are equal.
				// Example: stored time 1000 and incoming time 2000 call deleteFile(false). Stored
				// documents with no match get deleteFile(true).
				if (cacheddocument.getName().compareTo(cacheddocument2.getName()) == 0 &&
						cacheddocument.getType()
								.compareTo(
										cacheddocument2.getType()) == 0) {
					found = true;
					if (cacheddocument.getDate().getTime() < cacheddocument2
							.getDate().getTime()) {
						cacheddocument.deleteFile(false);
					}
					break;
				}

			}
			if (!found) {
				cacheddocument.deleteFile(true);
			}

		}
		// Each incoming document then goes through insertPlan with flag false, which adds missing
		// rows and leaves the docdate of rows already present unchanged.
		if (collection.size() > 0) {
			CachedDocument cacheddocument3;
			for (Iterator iterator3 = collection.iterator(); iterator3
					.hasNext(); insertPlan(cacheddocument3, false))
				cacheddocument3 = (CachedDocument) iterator3.next();

		}
	}

	public void deleteAbschnitt(SectionRecord sectionrecord) {
		database = getWritableDatabase();
		// The statement text comes entirely from SectionRecord.toDeleteSql.
		String s = sectionrecord.toDeleteSql();
		try {
			database.execSQL(s);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in deleteAbschnitt");
		}

	}

	public void storeAuskunftanfrage(RouteRecord routerecord) {
		// Deleting an identical row first avoids duplicates and gives the re-stored request a new,
		// higher id, so getAuskunftanfragen lists it first. That call closes the connection, which
		// is why it is fetched again here.
		deleteAuskunftanfrage(routerecord);
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("INSERT INTO ").append(
				"auskunftanfrage").append("(").append("id_kvp")
				.append(", ").append("typ").append(", ").append("xml_data")
				.append(") ").append("VALUES (").append(
				routerecord.getKvpId()).append(",").append(
				routerecord.getType()).append(",").append(
				DatabaseUtils.sqlEscapeString(routerecord.getXmlData())).append(")")
				.toString();
		try {
			database.execSQL(s);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in storeAuskunftAnfrage");
		}
		database.close();

	}

	public void updateMitteilung(Message message) {
		database = getWritableDatabase();
		// isRead() is stored as 1 or 0, the form that getMitteilungen(true) filters on with
		// gelesen = 0.
		String s = (new StringBuilder()).append("UPDATE ").append(
				"mitteilung").append(" SET ").append("gelesen").append(
				" = ").append(message.isRead() ? 1 : 0).append(" WHERE ")
				.append("id").append(" = ").append(message.getId()).toString();
		try {
			database.execSQL(s);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in updateMitteilung");
		}

	}

	public void createWortlistTable(String s) {
		database = getWritableDatabase();
		// IF NOT EXISTS makes repeated calls harmless. The UNIQUE constraint on name makes an
		// insert of a name that is already stored fail with an SQLException, which
		// storeWortlistEntries relies on.
		String s1 = (new StringBuilder()).append("CREATE TABLE IF NOT EXISTS \"")
				.append(s).append(
						"\" ("
								+ "id"
								+ " INTEGER "
								+ "PRIMARY KEY AUTOINCREMENT, "
								+ "name" + " varchar(100) UNIQUE)")
				.toString();
		database.execSQL(s1);
	}

	/**
	 * s is the full table name, and the table is created here when missing. The lookup by name
	 * decides whether the INSERT is built.
	 */
	public void storeWortlistEntry(String s, String s1) {
		database = getReadableDatabase();
		if (!tableExists(database, s))
			createWortlistTable(s);
		database = getWritableDatabase();
		String s2 = (new StringBuilder()).append(
				"SELECT * FROM ").append("\"").append(s).append(
				"\"").append(" WHERE ").append("name").append(" = ?").toString();
		Cursor cursor = database.rawQuery(s2, new String[] { String.valueOf(s1) });
		String s3 = "";
		if (cursor.getCount() < 1)
			s3 = (new StringBuilder()).append("INSERT INTO  \"").append(s)
					.append("\" (").append("name").append(") ").append(
							"VALUES (?)").toString();
		else
			s3 = s2;
		try {
			database.execSQL(s3, new Object[] { String.valueOf(s1) });
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in storeWortlistEntry");
		}
		cursor.close();
	}

	/**
	 * Finds the existing row with the same lookup as existsFavorit. A hit updates every field of
	 * that row, using the row id from the cursor, and returns false. A miss inserts through
	 * toInsertSql and returns true. A failure returns false, so true means only that a new row was
	 * added. Example: id -1, type 2 and name "Home" matching row 9 update row 9 and return false.
	 */
	public boolean storeFavorit(ProfileRecord profilerecord) {
		database = getWritableDatabase();
		String s = (new StringBuilder()).append(
				"SELECT ").append("id").append(" FROM ").append(
				"favoriten").append(" WHERE ").append("id").append(" = ")
				.append(profilerecord.getId()).toString();
		String[] args = null;
		if (profilerecord.getId() == -1)
			switch (profilerecord.getType()) {
			default:
				break;

			case 1:
				s = (new StringBuilder()).append("SELECT ").append("id")
						.append(" FROM ").append("favoriten").append(
								" WHERE ").append("disp_name").append(
								" = ?")
						.append(" AND ").append("id_kvp").append(" = ")
						.append(profilerecord.getKvpId()).append(" AND ")
						.append("typ").append(" = ").append(
								profilerecord.getType()).append(" AND ")
						.append("xml_data").append(" = ?")
						.toString();
				args = new String[] { String.valueOf(profilerecord.getDispName()),
						String.valueOf(profilerecord.getXmlData()) };
				break;

			case 2:
			case 4:
				s = (new StringBuilder()).append("SELECT ").append("id")
						.append(" FROM ").append("favoriten").append(
								" WHERE ").append("disp_name").append(
								" = ?")
						.append(" AND ").append("id_kvp").append(" = ")
						.append(profilerecord.getKvpId()).append(" AND ")
						.append("typ").append(" = ").append(
								profilerecord.getType()).toString();
				args = new String[] { String.valueOf(profilerecord.getDispName()) };
				break;

			}
		Cursor cursor = database.rawQuery(s, args);
		String s1 = "";
		boolean flag;
		if (cursor.moveToFirst()) {
			s1 = (new StringBuilder())
					.append("UPDATE ")
					.append("favoriten")
					.append(" SET ")
					.append("xml_data")
					.append(" = ")
					.append(DatabaseUtils.sqlEscapeString(profilerecord
							.getXmlData()))
					.append(", ")
					.append("beschreibung")
					.append(" = ")
					.append(DatabaseUtils.sqlEscapeString(profilerecord
							.getDescription()))
					.append(", ")
					.append("ver")
					.append(" = ")
					.append(DatabaseUtils.sqlEscapeString(profilerecord
							.getVersion()))
					.append(", ")
					.append("id_kvp")
					.append(" = ")
					.append(profilerecord.getKvpId())
					.append(", ")
					.append("typ")
					.append(" = ")
					.append(profilerecord.getType())
					.append(", ")
					.append("disp_name")
					.append(" = ")
					.append(DatabaseUtils.sqlEscapeString(profilerecord
							.getDispName()))
					.append(" WHERE ")
					.append("id")
					.append(" = ")
					.append(cursor.getInt(cursor.getColumnIndex("id")))
					.toString();
			flag = false;
		} else {
			s1 = profilerecord.toInsertSql("favoriten");
			flag = true;
		}
		try {
			database.execSQL(s1);
		} catch (SQLException sqlexception) {
			flag = false;
			Log.e("DBHandler", "SQLException in storeFavorit");
		}
		cursor.close();
		return flag;

	}

	/**
	 * Looks up by the row id, not by ticketId, and returns null when the row is missing.
	 */
	public Authorization getBerechtigung(int i) {
		database = getReadableDatabase();
		String s = (new StringBuilder())
				.append("SELECT * FROM ")
				.append("berechtigung")
				.append(" WHERE ")
				.append("id")
				.append(" = ")
				.append(i).toString();
		Cursor cursor = database.rawQuery(s, null);
		Authorization authorization = null;
		if (cursor.moveToFirst())
			authorization = new Authorization(cursor);
		cursor.close();

		return authorization;
	}

	/**
	 * Returns every tarif sorted by name. A row whose KvpRecord or Organisation construction
	 * throws is logged and left out. cursor.move(1) advances one row, like moveToNext.
	 */
	public Vector getTarife() {

		database = getReadableDatabase();
		String s = "SELECT * FROM " + "tarife" + " ORDER BY " + "name";
		Cursor cursor = database.rawQuery(s, null);
		Vector vector = new Vector(cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				try {
					KvpRecord kvprecord = new KvpRecord(cursor);
					vector.add(new Organisation(kvprecord));
				} catch (Exception exception) {
					Log.e("DBHandler", exception.getMessage());
				}
			} while (cursor.move(1));
		}
		cursor.close();
		return vector;
	}

	public void removeFavorit(ProfileRecord profilerecord) {
		deleteFavorit(profilerecord.getId());
	}

	/**
	 * Returns true whenever the statement ran, even if no row had that id.
	 */
	public boolean deleteFavorit(int i) {
		boolean flag = false;
		database = getWritableDatabase();
		String s = "DELETE FROM " + "favoriten" + " WHERE " + "id" + "=" + i;
		try {
			database.execSQL(s);
			flag = true;
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in deleteFavorit");
		}
		return flag;
	}

	public void deleteMitteilung(Message message) {
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("DELETE FROM ").append(
				"mitteilung").append(" WHERE ").append("id").append("=")
				.append(message.getId()).toString();
		try {
			database.execSQL(s);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in deleteMitteilung");
		}
	}

	/**
	 * Keeps the row and sets barcode to "". getBerechtigungIdsWithoutBarcode then reports it,
	 * which makes it a deletion candidate in trimBerechtigungen.
	 */
	public void clearBarcode(String ticketId) {
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("UPDATE ").append(
				"berechtigung").append(" SET ").append("barcode")
				.append(" = ").append("\"").append("\"").append(
						" WHERE ").append("ticketId").append(" = ?")
				.toString();

		try {
			database.execSQL(s, new Object[] { String.valueOf(ticketId) });
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in storePoint");
		}
	}

	/**
	 * Returns all ticket rows, newest id first.
	 */
	public Collection getBerechtigungen() {
		Vector vector = new Vector();
		database = getReadableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"berechtigung").append(" ORDER BY ").append("id").append(
				" DESC").toString();
		Cursor cursor = database.rawQuery(s, null);
		while (cursor.moveToNext()) {
			vector.add(new Authorization(cursor));
		}
		cursor.close();
		return vector;
	}

	// Keeps the number of stored tickets at 15 by removing tickets without barcode
	public void trimBerechtigungen() {
		// The loop count size - withBarcode - (15 - withBarcode) reduces to size - 15. Example: 20
		// rows with 10 barcodes delete the 5 barcodeless rows with the earliest gueltigBeginn
		// text, leaving 15. With 15 or more barcodes, every barcodeless row is deleted, so 18 rows
		// with 16 barcodes leave 16.
		Collection collection = getBerechtigungen();
		int size = collection.size();
		if (size > 15) {
			int withBarcode = getBerechtigungIdsWithBarcode().size();
			if (withBarcode >= 15) {
				for (Authorization authorization : (Collection<Authorization>) collection) {
					if (authorization.getBarcode().length() == 0) {
						deleteBerechtigung(authorization.getTicketId());
					}
				}
				return;
			}
			Iterator iterator = getBerechtigungIdsWithoutBarcode().iterator();
			for (int i = size - withBarcode - (15 - withBarcode); i > 0 && iterator.hasNext(); i--) {
				// The id list holds row ids, so each one is read back through getBerechtigung to
				// get the ticketId that deleteBerechtigung matches on.
				deleteBerechtigung(String.valueOf(getBerechtigung(((Integer) iterator.next()).intValue()).getTicketId()));
			}
		}
	}

	/**
	 * Returns the row ids of tickets whose barcode compares above "", ordered by the gueltigBeginn
	 * text ascending.
	 */
	public Vector getBerechtigungIdsWithBarcode() {
		Vector vector = new Vector();
		database = getReadableDatabase();
		String s = "SELECT * FROM " + "berechtigung" + " WHERE " + "barcode" + " > \"\"" + " ORDER BY " + "gueltigBeginn" + " ASC";
		Cursor cursor = database.rawQuery(s, null);
		if (cursor.moveToFirst()) {
			do {
				vector.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("id"))));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return vector;
	}

	/**
	 * Returns the row ids of tickets with barcode = "", ordered by the gueltigBeginn text
	 * ascending. trimBerechtigungen deletes from the front of this list.
	 */
	public Vector getBerechtigungIdsWithoutBarcode() {
		Vector vector = new Vector();
		database = getReadableDatabase();
		String s = "SELECT * FROM " + "berechtigung" + " WHERE " + "barcode" + " = \"\"" + " ORDER BY " + "gueltigBeginn" + " ASC";
		Cursor cursor = database.rawQuery(s, null);
		if (cursor.moveToFirst()) {
			do {
				vector.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("id"))));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return vector;
	}

	/**
	 * Removes everything stored for tarif i in a fixed order. It clears its xml_data and keeps the
	 * row, drops its numbered tables, deletes the files named by its docs rows, template files and
	 * the logo, and then deletes its favoriten, auskunftanfrage and docs rows. The files go before
	 * the docs rows because the names come from those rows.
	 */
	@SuppressLint("DefaultLocale")
	public void deleteTarif(int i) {
		database = getWritableDatabase();
		String s = "";
		clearTarifXmlData("tarife", i);
		s = (new StringBuilder()).append(
				"SELECT name FROM sqlite_master WHERE type='table' AND name GLOB '")
				.append(i).append("[^0-9]*'").toString();
		try {
			Cursor cursor = database.rawQuery(s, null);
			if (cursor.getCount() > 0) {
				String s2 = null;
				while (cursor.moveToNext()) {
					try {
						s2 = (new StringBuilder()).append(
								"DROP TABLE IF EXISTS '").append(
								cursor.getString(cursor.getColumnIndex("name")))
								.append("'").toString();
						database.execSQL(s2);
					} catch (SQLException sqlexception) {
						Log.e("DBHandler", "SQLException in deleteTarifData (2). ",
								sqlexception);
					}
				}
			}
			cursor.close();
		} catch (SQLException sqlexception1) {
			Log.e("DBHandler", "SQLException in deleteTarif");
		}
		s = (new StringBuilder()).append("SELECT * FROM ").append("docs")
				.append(" WHERE ").append("kvp").append(" = ").append(i)
				.toString();
		try {
			Cursor cursor1 = database.rawQuery(s, null);
			if (cursor1.getCount() > 0) {
				// The cursor starts before the first row, so testing moveToNext at the top makes
				// this loop visit each row once.
				do {
					if (!cursor1.moveToNext())
						break;
					CachedDocument cacheddocument = new CachedDocument(
							cursor1);
					// Files come from FragmentRouter's context, not appContext. The trailing
					// generic catch ignores any failure while deleting these files.
					File file = FragmentRouter.getContext().getFilesDir();
					File file1 = new File((new StringBuilder()).append(
							file.getAbsolutePath()).append("/").append(
							cacheddocument.fileName()).toString());
					if (file1.exists())
						file1.delete();
				} while (true);
			}
			cursor1.close();
		} catch (SQLException sqlexception2) {
			Log.e("DBHandler", "SQLException in deleteDocuments");
		} catch (Exception exception) {
		}
		try {
			File file2 = FragmentRouter.getContext().getFilesDir();
			File afile[] = file2.listFiles();
			for (int j = 0; j < afile.length; j++) {
				File file4 = afile[j];
				// File names are lowercased before the prefix test, so the case of a file name
				// does not matter. The prefix itself is used as it is built.
				if (file4.getName().toLowerCase().startsWith(
						(new StringBuilder()).append("template_").append(
								GlobalUtils.padNumber(i, 5)).append("_")
								.toString()))
					file4.delete();
			}

		} catch (Exception exception1) {
		}
		try {
			File file3 = FragmentRouter.getContext().getFilesDir();
			file3 = new File((new StringBuilder()).append(
					file3.getAbsolutePath()).append("/logo_").append(
					GlobalUtils.padNumber(i, 5)).append(".png").toString());
			if (file3.exists())
				file3.delete();
		} catch (Exception exception2) {
		}
		String as[] = new String[3];
		as[0] = (new StringBuilder()).append("DELETE FROM ").append(
				"favoriten").append(" WHERE ").append("id_kvp").append(" = ")
				.append(i).toString();
		as[1] = (new StringBuilder()).append("DELETE FROM ").append(
				"auskunftanfrage").append(" WHERE ").append("id_kvp").append(
				" = ").append(i).toString();
		as[2] = (new StringBuilder()).append("DELETE FROM ").append(
				"docs").append(" WHERE ").append("kvp").append(" = ").append(
				i).toString();
		// Each of the three deletes runs on its own. A failure is logged with its SQL, and the
		// remaining deletes still run.
		int k = 0;
		while (k < 3) {
			String s1;
			s1 = as[k];
			try {
				database.execSQL(s1);
			} catch (SQLException sqlexception3) {
				Log.e("DBHandler", (new StringBuilder()).append(
						"SQLException when executing '").append(s1).append(
						"' in deleteTarifData").toString());
			}
			k++;
		}

	}

	public void swapWithPrevious(ProfileRecord profilerecord) {
		ProfileRecord previous = null;
		ProfileRecord candidate;
		// previous starts as the first favorit returned. It then moves to any candidate whose id
		// lies above it and below profilerecord's id, ending at the largest smaller id. Example:
		// ids 2, 5 and 8 with profilerecord 8 give previous 5, so rows 5 and 8 swap their
		// contents.
		for (Iterator iterator = getFavorits().iterator(); iterator.hasNext();) {
			candidate = (ProfileRecord) iterator.next();
			if (previous == null)
				previous = candidate;
			if (candidate.getId() > previous.getId()
					&& candidate.getId() < profilerecord.getId())
				previous = candidate;
		}
		swapFavorits(previous, profilerecord);
	}

	/**
	 * Deletes every row carrying this ticketId.
	 */
	public void deleteBerechtigung(String ticketId) {
		database = getWritableDatabase();
		String s = (new StringBuilder()).append("DELETE FROM ").append(
				"berechtigung").append(" WHERE ").append("ticketId").append(
				" = ?").toString();
		try {
			database.execSQL(s, new Object[] { String.valueOf(ticketId) });
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in deleteBerechtigung");
		}
	}

	/**
	 * Loads the styling for i through StylingInfo. Any exception while reading rebuilds an empty
	 * style table, which loses the styling of every id, and returns a fresh StylingInfo. The
	 * writable connection is needed for that recovery.
	 */
	public StylingInfo getStyling(int i) {
		Cursor cursor = null;
		StylingInfo styling = new StylingInfo();
		database = getWritableDatabase();
		String s = styling.selectSql(i);
		try {
			cursor = database.rawQuery(s, null);
			styling.load(cursor);
		} catch (Exception exception) {
			String s1 = null;
			if (tableExists(database, "style")) {
				s1 = (new StringBuilder()).append("DROP TABLE IF EXISTS ").append("style").toString();
				database.execSQL(s1);
			}
			s1 = (new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append(
					"style").append("(id_kvp integer").append(",name varchar(50)").append(",value varchar(50000))").toString();
			database.execSQL(s1);
			styling = new StylingInfo();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return styling;
	}

	/**
	 * Has no ORDER BY, so swapWithPrevious and swapWithNext see the rows in whatever order SQLite
	 * returns.
	 */
	public Collection getFavorits() {

		Vector vector = new Vector();
		database = getReadableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"favoriten").toString();
		Cursor cursor = database.rawQuery(s, null);
		while (cursor.moveToNext()) {
			vector.add(new ProfileRecord(cursor));
		}
		cursor.close();

		return vector;

	}

	public void swapWithNext(ProfileRecord profilerecord) {
		ProfileRecord next = null;
		ProfileRecord candidate;
		// Takes the first favorit, in the order getFavorits returns them, whose id exceeds
		// profilerecord's. When none does, nothing is swapped.
		for (Iterator iterator = getFavorits().iterator(); iterator.hasNext();) {
			candidate = (ProfileRecord) iterator.next();
			if (candidate.getId() > profilerecord.getId()) {
				next = candidate;
				break;
			}
		}

		if (next != null)
			swapFavorits(next, profilerecord);
	}

	/**
	 * Returns the favorit with that id, or null.
	 */
	public ProfileRecord getFavorit(int i) {
		database = getReadableDatabase();
		String s = (new StringBuilder())
				.append("SELECT * FROM ")
				.append("favoriten")
				.append(" WHERE ")
				.append("id")
				.append(" = ")
				.append(i).toString();
		Cursor cursor = database.rawQuery(s, null);
		ProfileRecord profilerecord = null;
		if (cursor.moveToFirst())
			profilerecord = new ProfileRecord(cursor);
		cursor.close();

		return profilerecord;
	}

	/**
	 * Removes all favourites of one kvp, regardless of type.
	 */
	public void deleteFavorits(int kvp) {
		database = getWritableDatabase();
		String s = "DELETE FROM " + "favoriten" + " WHERE " + "id_kvp" + " = " + kvp;
		try {
			database.execSQL(s);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in deleteFavorits");
		}
	}

	/**
	 * Creates the base tables, each with IF NOT EXISTS. abschnitte and style are not created here.
	 * They appear through upgrade step 6 or the recovery paths in updateAbschnitte, getAbschnitte,
	 * saveStyling and getStyling.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqlitedatabase) {
		Log.d("DBHandler", "onCreate");
		sqlitedatabase.execSQL((new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append("tarife").append("(id_kvp integer ").append(
				"primary key").append(",name varchar(100)").append(",ver varchar(10)").append(",reg_url varchar(100)").append(",xml_data text")
				.append(",lists varchar(1000))").toString());

		sqlitedatabase.execSQL((new StringBuilder())
				.append("CREATE TABLE IF NOT EXISTS ")
				.append("favoriten")
				.append("(")
				.append("id")
				.append(" integer ")
				.append("primary key")
				.append(" AUTOINCREMENT")
				.append(",")
				.append("id_kvp")
				.append(" integer")
				.append(",")
				.append("typ")
				.append(" integer")
				.append(",")
				.append("disp_name")
				.append(" varchar(50)")
				.append(",")
				.append("beschreibung")
				.append(" varchar(255)")
				.append(",")
				.append("ver")
				.append(" varchar(10)")
				.append(",").append("xml_data").append(" varchar(10000))")
				.toString());

		sqlitedatabase
				.execSQL((new StringBuilder())
						.append("CREATE TABLE IF NOT EXISTS ")
						.append("points")
						.append("(")
						.append("id")
						.append(" integer ")
						.append("primary key")
						.append(" AUTOINCREMENT")
						.append(",")
						.append("id_pv")
						.append(" integer")
						.append(",")
						.append("ort")
						.append(" varchar(100)")
						.append(",")
						.append("point")
						.append(" varchar(100)")
						.append(",")
						.append("ptyp")
						.append(" integer")
						.append(",")
						.append("extid")
						.append(" varchar(100)")
						.append(", ")
						.append("nr")
						.append(" varchar(100)").append(", ").append("usage").append(
								" integer").append(")").toString());

		sqlitedatabase.execSQL((new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append("berechtigung").append("(").append("id").append(" integer ").append(
				"primary key").append(" AUTOINCREMENT").append(",").append("id_kvp").append(" integer").append(
				",").append("id_pv").append(" integer").append(",").append("ticketId").append(" varchar(100)").append(
				",").append("sicherheitsMerkmal").append(" varchar(100)").append(",").append("beschreibung").append(
				" varchar(1000)").append(",").append("preis").append(" varchar(15)").append(",").append("barcode").append(
				" varchar(1000)").append(",").append("gueltigBeginn").append(" varchar(20)").append(",").append(
				"gueltigEnde").append(" varchar(20)").append(",").append("stornoEnde").append(" varchar(20)").append(
				",").append("favorit").append(" varchar(10000)").append(",").append("tarifinfo").append(
				" varchar(10000)").append(",").append("kaufZeitpunkt").append(" varchar(20))").toString());

		sqlitedatabase.execSQL((new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append("mitteilung").append("(").append("id").append(" integer ").append(
				"primary key").append(" AUTOINCREMENT").append(",").append("title")
				.append(" varchar(100)").append(",").append("msg").append(
						" varchar(256)").append(",").append("mdate")
				.append(" long").append(",").append("gelesen")
				.append(" integer)").toString());
		sqlitedatabase.execSQL((new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append("config").append("(").append("id").append(" integer ").append(
				"primary key").append(" AUTOINCREMENT").append(",").append("name").append(
				" varchar(100)").append(",").append("value").append(" varchar(100))").toString());
		sqlitedatabase.execSQL((new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append("auskunftanfrage").append("(").append("id").append(" integer ").append(
				"primary key").append(" AUTOINCREMENT").append(",").append("id_kvp").append(
				" integer").append(",").append("typ").append(" integer").append(",").append("xml_data").append(
				" varchar(10000))").toString());
		sqlitedatabase.execSQL((new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append("docs").append("(").append("id").append(" integer ").append(
				"primary key").append(" AUTOINCREMENT").append(",").append("kvp").append(
				" integer").append(",").append("docname").append(" varchar(80)").append(
				",").append("doctype").append(" varchar(4)").append(",").append("docdate").append(
				" varchar(20))").toString());
		// The same stoer definition appears in upgrade step 5 and in getStoerungen's recovery
		// path, so the three must match.
		sqlitedatabase.execSQL("CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),url varchar(10000))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DBHandler", "onUpgrade: " + oldVersion + " -> " + newVersion);
		// Each version after oldVersion up to newVersion runs its own case. Example: from 1 to 7
		// the loop runs case 2, where i++ plus the loop's own increment move straight to 4, so
		// case 3 is skipped, and then cases 4, 5, 6 and 7 run.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			switch (i) {
			case 2:
				Log.d("DBHandler", "creating table: auskunftanfrage");
				String query = "CREATE TABLE IF NOT EXISTS " + "auskunftanfrage"
						+ "("
						+ "id" + " integer " + "primary key"
						+ " AUTOINCREMENT" + "," + "id_kvp" + " integer"
						+ "," + "typ" + " integer" + "," + "xml_data"
						+ " varchar(10000))";
				db.execSQL(query);
				Log.d("DBHandler", "creating table: docs");
				query = "CREATE TABLE IF NOT EXISTS " + "docs" + "("
						+ "id" + " integer " + "primary key"
						+ " AUTOINCREMENT" + "," + "kvp" + " integer" + ","
						+ "docname" + " varchar(80)" + "," + "doctype"
						+ " varchar(4)" + "," + "docdate" + " varchar(20))";
				db.execSQL(query);
				// points is dropped and recreated, so stored points do not survive this step.
				db.execSQL("DROP TABLE IF EXISTS " + "points");
				query = "CREATE TABLE IF NOT EXISTS " + "points"
						+ "(" + "id" + " integer " + "primary key"
						+ " AUTOINCREMENT" + "," + "id_pv"
						+ " integer" + "," + "ort" + " varchar(100)"
						+ "," + "point" + " varchar(100)"
						+ "," + "ptyp" + " integer" + ","
						+ "extid" + " varchar(100)"
						+ ", " + "nr" + " varchar(100)" + ", " + "usage" + " integer" + ")";
				db.execSQL(query);
				Log.d("DBHandler", "new column to table berechtigung");
				db.execSQL("ALTER TABLE " + "berechtigung" + " ADD COLUMN " + "tarifinfo" + " varchar(10000)");
				db.execSQL("ALTER TABLE " + "berechtigung" + " ADD COLUMN " + "id_pv" + " integer");
				db.execSQL("ALTER TABLE " + "berechtigung" + " ADD COLUMN " + "kaufZeitpunkt" + " varchar(20)");
				i++;
				continue;

			case 3:
				boolean drop = false;
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("SELECT * FROM " + "points", null);
					if (cursor.moveToFirst()) {
						do {
							// Reading every row checks the table layout; an empty or unreadable table is rebuilt
							new Waypoint(cursor);
						} while (cursor.moveToNext());
					} else {
						drop = true;
					}
					cursor.close();
				} catch (Exception exception) {
					if (cursor != null) {
						cursor.close();
					}
					drop = true;
				}
				if (drop) {
					db.execSQL("DROP TABLE IF EXISTS " + "points");
					String pointsQuery = "CREATE TABLE IF NOT EXISTS " + "points" + "("
							+ "id" + " integer " + "primary key" + " AUTOINCREMENT" + "," + "id_pv" + " integer"
							+ "," + "ort" + " varchar(100)" + "," + "point" + " varchar(100)" + ","
							+ "ptyp" + " integer" + "," + "extid" + " varchar(100)" + ", "
							+ "nr" + " varchar(100)" + ", " + "usage" + " integer" + ")";
					db.execSQL(pointsQuery);
				}

				// Step 3 adds each column only when ColumnExistsInTable reports it missing, so
				// running it after step 2's columns already exist adds nothing.
				if (!ColumnExistsInTable(db, "berechtigung", "tarifinfo")) {
					db.execSQL("ALTER TABLE " + "berechtigung" + " ADD COLUMN " + "tarifinfo" + " varchar(10000)");
				}
				if (!ColumnExistsInTable(db, "berechtigung", "id_pv")) {
					db.execSQL("ALTER TABLE " + "berechtigung" + " ADD COLUMN " + "id_pv" + " integer");
				}
				if (!ColumnExistsInTable(db, "berechtigung", "kaufZeitpunkt")) {
					db.execSQL("ALTER TABLE " + "berechtigung" + " ADD COLUMN " + "kaufZeitpunkt" + " varchar(20)");
				}
				continue;

			case 4:
				if (!ColumnExistsInTable(db, "tarife", "lists")) {
					db.execSQL("ALTER TABLE " + "tarife" + " ADD COLUMN " + "lists" + " varchar(1000)");
				}

				continue;

			case 5:
				// Stored service messages are discarded so that the table gets the current column
				// set.
				db.execSQL("DROP TABLE IF EXISTS stoer");
				db.execSQL("CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),url varchar(10000))");
				continue;

			case 6:
				db.execSQL("DROP TABLE IF EXISTS " + "abschnitte");
				String s2 = "CREATE TABLE IF NOT EXISTS " + "abschnitte"
						+ "(id integer " + "primary key" + " AUTOINCREMENT"
						+ ",id_kvp integer" + ",title varchar(50)"
						+ ",xml varchar(10000)" + ",aktuell integer" + ",von integer)";
				db.execSQL(s2);
				// Step 6 rebuilds abschnitte empty and then empties points through
				// deleteOldPoints.
				deleteOldPoints(db);
				continue;

			case 7:
				migrateTarifeTable(db);
				continue;

			default:
				// Reached for any step number without its own case. It drops the base tables, but
				// not abschnitte or style, rebuilds them with onCreate, and sets i to newVersion
				// so the loop ends.
				db.execSQL("DROP TABLE IF EXISTS " + "tarife");
				db.execSQL("DROP TABLE IF EXISTS " + "topseller");
				db.execSQL("DROP TABLE IF EXISTS " + "favoriten");
				db.execSQL("DROP TABLE IF EXISTS " + "points");
				db.execSQL("DROP TABLE IF EXISTS " + "berechtigung");
				db.execSQL("DROP TABLE IF EXISTS " + "mitteilung");
				db.execSQL("DROP TABLE IF EXISTS " + "config");
				db.execSQL("DROP TABLE IF EXISTS " + "auskunftanfrage");
				db.execSQL("DROP TABLE IF EXISTS " + "docs");
				db.execSQL("DROP TABLE IF EXISTS stoer");
				onCreate(db);
				i = newVersion;
				break;
			}

		}

	}

	/**
	 * Returns false for a null name or connection, a closed connection, or no sqlite_master entry
	 * of type table with that exact name. COUNT(*) always yields one row, so the cursor is closed
	 * on the path that reads it.
	 */
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		boolean exists = false;
		if (tableName != null && db != null) {
			if (db.isOpen()) {
				String[] args = new String[] { "table", tableName };
				Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", args);
				if (cursor.moveToFirst()) {
					int count = cursor.getInt(0);
					cursor.close();

					if (count > 0) {
						exists = true;
					}
				}
			}
		}
		return exists;
	}

	private boolean ColumnExistsInTable(SQLiteDatabase db, String table,
									   String column) {
		boolean exists = false;
		try {
			// LIMIT 0 returns no rows, but the cursor still reports the column names.
			// getColumnIndex returns -1 for an absent column, and a missing table ends up in the
			// catch, giving false.
			Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
			if (c.getColumnIndex(column) != -1) {
				exists = true;
			}
		} catch (Exception e) {
			Log.d("DBHandler - existsColumnInTable",
					"When checking whether a column exists in the table, an error occurred: "
							+ e.getMessage());
		}

		return exists;
	}

	private void deleteOldPoints(SQLiteDatabase sqlitedatabase) {
		String s = "";

		s = (new StringBuilder()).append("DELETE FROM ").append("points")
				.toString();
		try {
			sqlitedatabase.execSQL(s);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in deleteOldPointsForKvb");
		}

	}

	/**
	 * Uses the shared database field, so the caller must have set it first, as deleteTarif does
	 * just before calling this. The row stays and only its xml_data becomes "".
	 */
	private void clearTarifXmlData(String s, int i) {

		String s1 = "";
		s1 = (new StringBuilder()).append("UPDATE ").append(s).append(" SET ")
				.append("xml_data").append("=").append("\"").append("\"")
				.append(" WHERE ").append("id_kvp").append(" = ").append(i)
				.toString();
		try {
			database.execSQL(s1);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler",
					(new StringBuilder())
							.append("SQLException in deleteTarifData (table=")
							.append(s).append("). ").toString(), sqlexception);
		}
	}

	/**
	 * The parameter is not used. All tarif rows are returned in no set order.
	 */
	public Vector getTarifSummaries(int i) {
		Vector vector = new Vector();
		database = getReadableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"tarife").toString();
		Cursor cursor = database.rawQuery(s, null);
		while (cursor.moveToNext()) {
			vector.add(new Organisation(new KvpRecord(cursor)));
		}

		cursor.close();

		return vector;

	}

	/**
	 * Returns the messages of one kvp, newest dt first. If reading fails, stoer is dropped and
	 * recreated empty, and any rows read before the failure are still returned.
	 */
	public Collection getStoerungen(int i) {
		Vector vector = new Vector();
		database = getReadableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"stoer").append(" WHERE ").append("kvp").append("=").append(i).append(" ORDER BY ").append("dt").append(" desc").toString();
		try {
			Cursor cursor = database.rawQuery(s, null);
			while (cursor.moveToNext())
				vector.add(new ServiceMessage(cursor));
			cursor.close();
			return vector;
		} catch (Exception exception) {
			database.execSQL((new StringBuilder()).append("DROP TABLE IF EXISTS ")
					.append("stoer").toString());
			database.execSQL("CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),url varchar(10000))");
		}
		return vector;

	}

	/**
	 * Resets the config entries uid, key and pkvp to "" and agbs to "0", then blanks REG_MOB and
	 * STORED_PIN in the "HTD" preferences. commit() writes synchronously. appContext must be set.
	 */
	public void resetPreferences() {
		HandyTicketDatabase.getInstance(appContext).setConfigItem("uid", "");
		HandyTicketDatabase.getInstance(appContext).setConfigItem("key", "");
		HandyTicketDatabase.getInstance(appContext).setConfigItem("pkvp", "");
		HandyTicketDatabase.getInstance(appContext).setConfigItem("agbs", "0");
		SharedPreferences.Editor editor = appContext.getSharedPreferences("HTD", Context.MODE_PRIVATE).edit();
		editor.putString("REG_MOB", "");
		editor.putString("STORED_PIN", "");
		editor.commit();

	}

	/**
	 * Returns the docs rows of kvp i sorted by docname. Names starting with "00" are left out,
	 * which also hides them from updatePlans.
	 */
	public Vector getDocuments(int i) {
		Vector vector = new Vector();
		database = getReadableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"docs").append(" WHERE ").append("kvp").append("=").append(i)
				.append(" ORDER BY ").append("docname").append(" asc")
				.toString();
		Cursor cursor = database.rawQuery(s, null);
		while (cursor.moveToNext()) {
			CachedDocument cacheddocument = new CachedDocument(cursor);
			if (!cacheddocument.getName().startsWith("00"))
				vector.add(cacheddocument);
		}

		cursor.close();

		return vector;

	}

	/**
	 * Deletes tarif rows whose xml_data is "", the state left by updateTarifSummaries and
	 * clearTarifXmlData until storeTarif fills it.
	 */
	public void deleteNotLoadedTarife() {
		database = getWritableDatabase();
		String s = "";
		s = (new StringBuilder()).append("DELETE FROM ").append("tarife")
				.append(" WHERE ").append("xml_data").append("=").append(
						"\"\"").toString();
		try {
			database.execSQL(s);
		} catch (SQLException sqlexception) {
			Log.e("DBHandler", "SQLException in deleteNotLoadedRegions");
		}
	}

	/**
	 * Returns the first tarif row with that id as an Organisation, or null when there is none.
	 */
	public Organisation getTarifSummary(int i) {
		Organisation organisation = null;
		database = getReadableDatabase();
		String s = (new StringBuilder()).append("SELECT * FROM ").append(
				"tarife").append(" WHERE ").append("id_kvp").append(" = ")
				.append(i).toString();
		Cursor cursor = database.rawQuery(s, null);
		if (cursor.moveToFirst())
			organisation = new Organisation(new KvpRecord(cursor));
		cursor.close();


		return organisation;
	}
}
