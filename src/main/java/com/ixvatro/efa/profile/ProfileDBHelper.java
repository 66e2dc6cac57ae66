/*
 * Keeps a profile's recent and favorite locations (ODVs) and trips in SQLite, with every location
 * held once in the Odvs table and referenced by ROWID from LastOdvs, FavoriteOdvs, LastTrips and
 * FavoriteTrips. Insert methods first resolve or create the Odvs row through getOdvRowId and
 * insertOdv, then add a row keyed by that ROWID or update the one that exists. Remove, clear and
 * trim methods delete the referencing rows and then call cleanUpUnusedOdvs, which drops Odvs rows
 * no other table points at. Read methods turn rows back into Odv, FavoriteOdv or connection
 * objects, and recent trips take their via points from shared preferences keyed by the LastTrips
 * ROWID. Errors are caught inside each method, which then returns -1, false, null or the list
 * gathered so far.
 */
package com.ixvatro.efa.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores the last used and favorite ODVs and trips of the profile.
 *
 */
public class ProfileDBHelper extends MDVDBHelper {

	/**
	 * Table names; most queries below spell the names literally, so renaming a table means editing
	 * those SQL strings as well as these constants.
	 */
	private static final String LAST_ODV_TABLE = "LastOdvs";
	private static final String LAST_TRIP_TABLE = "LastTrips";
    private static final String FAVORITE_ODV_TABLE = "FavoriteOdvs";
	private static final String FAVORITE_TRIP_TABLE = "FavoriteTrips";
    private static final String ODV_TABLE = "Odvs";

	/**
	 * The anonymous TypeToken subclass keeps the generic element type, so Gson builds Odv objects
	 * for the list instead of untyped maps.
	 */
	private static final Type VIA_LIST_TYPE = new TypeToken<List<Odv>>() {
	}.getType();
	
	/**
	 * Zero-padded, largest-unit-first fields make these timestamps sort as text in time order,
	 * which the ORDER BY last_used_timestamp queries depend on.
	 */
	private final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public ProfileDBHelper(Context context, String dbName, int dbVersion) {
		super(context, dbName, dbVersion);
	}

	/**
	 * If an ODV exists in the Odvs table but not in any of the Last or Fav tables,
	 * we delete it from the Odvs table.
	 */
	protected void cleanUpUnusedOdvs() {
		Cursor odvCursor = null;
		Cursor testCursor = null;
		try {
			// Walks every stored location and deletes it only if all four checks below find no
			// reference; each check that finds a row closes its cursor and skips to the next
			// location.
			odvCursor = database.rawQuery("SELECT ROWID FROM Odvs", null);
			while (odvCursor.moveToNext()) {
				long odvRowId = odvCursor.getLong(0);

				String testLastOdvs = "SELECT ROWID FROM LastOdvs WHERE odv=" + odvRowId;
				testCursor = database.rawQuery(testLastOdvs, null);
				if (testCursor.moveToFirst()) {
					testCursor.close();
					continue;
				}
				testCursor.close();
				
				String testFavOdvs = "SELECT ROWID FROM FavoriteOdvs WHERE odv=" + odvRowId;
				testCursor = database.rawQuery(testFavOdvs, null);
				if (testCursor.moveToFirst()) {
					testCursor.close();
					continue;
				}
				testCursor.close();
				
				// Trips reference a location from either end, so both columns are checked; a
				// location used only as a destination still counts as used.
				String lastTrips = "SELECT ROWID FROM LastTrips WHERE origin=" + odvRowId + " OR destination=" + odvRowId;
				testCursor = database.rawQuery(lastTrips, null);
				if (testCursor.moveToFirst()) {
					testCursor.close();
					continue;
				}
				testCursor.close();

				String favTrips = "SELECT ROWID FROM FavoriteTrips WHERE origin=" + odvRowId + " OR destination=" + odvRowId;
				testCursor = database.rawQuery(favTrips, null);
				if (testCursor.moveToFirst()) {
					testCursor.close();
					continue;
				}
				testCursor.close();
				
				// Reaching here means no table refers to this ROWID; errors are swallowed by the
				// empty catch, so a failed cleanup leaves extra Odvs rows but changes no other
				// table.
				String odvTableAndRow[] = {"" + odvRowId};
				database.delete("Odvs", "ROWID=?", odvTableAndRow);
			}
		} catch (Exception ex) {
		} finally {
			if (odvCursor != null)
				odvCursor.close();
			if (testCursor != null)
				testCursor.close();
		}
	}

    /**
     * Empties the table, then removes Odvs rows that only these favorites referenced; a failed
     * delete is printed and cleanup still runs. The three clear methods below follow the same
     * steps for their own tables.
     */
    public void clearFavoriteOdvs() {
        try {
            database.execSQL("DELETE FROM FavoriteOdvs");
        } catch(Exception ex) {
            System.out.println(ex.toString());
        }
        cleanUpUnusedOdvs();
    }

	public void clearFavoriteTrips() {
		try {
			database.execSQL("DELETE FROM FavoriteTrips");
		} catch(Exception ex) {
			System.out.println(ex.toString());
		}
		cleanUpUnusedOdvs();
	}

	public void clearLastOdvs() {
		try {
			database.execSQL("DELETE FROM LastOdvs");
		} catch(Exception ex) {
			System.out.println(ex.toString());
		}
		cleanUpUnusedOdvs();
	}

	public void clearLastTrips() {
		try {
			database.execSQL("DELETE FROM LastTrips");
		} catch(Exception ex) {
			System.out.println(ex.toString());
		}
		cleanUpUnusedOdvs();
	}
	
	/**
	 * Looks the location up without inserting it; an unknown location gives -1, so the query
	 * searches for odv=-1.
	 */
	public boolean containsFavoriteOdv(Odv odv) {
		long originRowID = getOdvRowId(odv);
		boolean result = false;

		Cursor c = null;
		try {
			String sql = "SELECT ROWID FROM FavoriteOdvs WHERE odv=" + originRowID;
			c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
				result = true;
			}
		} catch (Exception ex) {
		} finally {
			if (c != null)
				c.close();
		}
		
		return result;
	}

    /**
     * Origin and destination must match in that order, so a trip from A to B does not count as
     * containing B to A.
     */
    public boolean containsFavoriteTrip(Connection connection) {
        long originRowID = getOdvRowId(connection.getOrigin());
        long destinationRowID = getOdvRowId(connection.getDestination());
        boolean result = false;

        Cursor c = null;
        try {
            String sql = "SELECT ROWID FROM FavoriteTrips WHERE origin=" + originRowID + " AND destination=" + destinationRowID;
            c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
                result = true;
            }
        } catch (Exception ex) {
		} finally {
            if (c != null)
                c.close();
        }

        return result;
    }
	
	/**
	 * Reads one Odvs row into a FavoriteOdv and returns null when no row has that ROWID; the label
	 * is not stored in Odvs, so callers set it from FavoriteOdvs.name.
	 */
	protected FavoriteOdv getFavoriteOdv(long rowID) {
		FavoriteOdv fav = null;
		Cursor odvCursor = null;
		try {
			String[] rowIDParam = { "" + rowID };
			odvCursor = database.rawQuery("SELECT odv_type, name, id, place_name, stateless, coord_X, coord_Y, omc, placeID" +
                    "  from Odvs WHERE ROWID=?", rowIDParam);
            if (odvCursor.moveToFirst()) {
                int nODVType = odvCursor.getColumnIndex("odv_type");
                int nODVName = odvCursor.getColumnIndex("name");
                int nODVID = odvCursor.getColumnIndex("id");
                int nODVPlaceName = odvCursor.getColumnIndex("place_name");
                int nODVStateless = odvCursor.getColumnIndex("stateless");
                int nODVCoordX = odvCursor.getColumnIndex("coord_X");
                int nODVCoordY = odvCursor.getColumnIndex("coord_Y");
				int nODVOmc = odvCursor.getColumnIndex("omc");
				int nODVPlaceID = odvCursor.getColumnIndex("placeID");
				fav = new FavoriteOdv();
				fav.setType(odvCursor.getString(nODVType));
				fav.setName(odvCursor.getString(nODVName));
				fav.setID(odvCursor.getString(nODVID));
				fav.setPlaceName(odvCursor.getString(nODVPlaceName));
				// insertOdv stores a missing stateless id as "", which must not make places equal
				fav.setStatelessID("".equals(odvCursor.getString(nODVStateless)) ? null : odvCursor.getString(nODVStateless));
                fav.setCoordX(odvCursor.getDouble(nODVCoordX));
                fav.setCoordY(odvCursor.getDouble(nODVCoordY));
				fav.setOmc(odvCursor.getInt(nODVOmc));
				fav.setPlaceID(odvCursor.getInt(nODVPlaceID));
            } else {
				return null;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if (odvCursor != null)
				odvCursor.close();
		}
		
		return fav;
	}

    public ArrayList<FavoriteOdv> getFavoriteOdvs() {
        int i = 0;
        Cursor c = null;
        Cursor odvCursor = null;
        ArrayList<FavoriteOdv> favoriteOdvs = new ArrayList<FavoriteOdv>();
        try {
            c = database.rawQuery("SELECT odv, name FROM FavoriteOdvs", null);
            while (c.moveToNext()) {
                long odvRowID = c.getLong(0);
                String label = c.getString(1);

                // The label comes from the favorite's own name column, so two names can exist for
                // one stored location only through separate Odvs rows.
                FavoriteOdv fav = getFavoriteOdv(odvRowID);
                fav.setLabel(label);
                favoriteOdvs.add(fav);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (i != 0)
                odvCursor.close();
            if (c != null)
                c.close();
        }

        return favoriteOdvs;
    }

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
        int i = 0;
        Cursor c = null;
        Cursor odvCursor = null;
        ArrayList<FavoriteConnection> favoriteTrips = new ArrayList<FavoriteConnection>();
        try {
            c = database.rawQuery("SELECT origin, destination, name FROM FavoriteTrips", null);
            while (c.moveToNext()) {
                long originRowID = c.getLong(0);
                long destRowID = c.getLong(1);
                String label = c.getString(2);
	            // Both ends are resolved by ROWID from Odvs, and the row's name column becomes the
	            // connection's label.
	            Odv origin = getOdv(originRowID);
	            Odv destination = getOdv(destRowID);
				FavoriteConnection conn = new FavoriteConnection(origin, destination,  null,  label);

				favoriteTrips.add(conn);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (i != 0)
                odvCursor.close();
            if (c != null)
                c.close();
        }

		return favoriteTrips;
	}

	public ArrayList<Odv> getLastOdvs() {
        int i = 0;
        Cursor c = null;
        Cursor odvCursor = null;
        ArrayList<Odv> lastOdvs = new ArrayList<Odv>();
        try {
            // Newest first, because the stored timestamps compare as text in time order.
            c = database.rawQuery("SELECT odv, last_used_timestamp FROM LastOdvs ORDER BY last_used_timestamp DESC", null);
            while (c.moveToNext()) {
                long odvRowID = c.getLong(0);

                Odv odv = getOdv(odvRowID);
				// Current-position entries stay in the table and are only filtered from the
				// returned list when the configuration flag is set.
				if(AppConfig.getInstance().OdvSuggest_SuppressCurrentLocationInLastOdvs &&
						odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
				{
					continue;
				}
                lastOdvs.add(odv);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (i != 0)
                odvCursor.close();
            if (c != null)
                c.close();
        }

		return lastOdvs;
	}

    public ArrayList<Connection> getLastTrips() {
		int i = 0;
		Cursor c = null;
		Cursor odvCursor = null;
		ArrayList<Connection> lastTrips = new ArrayList<Connection>();
		try {
			// ROWID is selected as column 3 because it is the key under which this trip's via list
			// is stored in shared preferences.
			c = database.rawQuery("SELECT origin, destination, last_used_timestamp, ROWID FROM LastTrips ORDER BY last_used_timestamp DESC", null);
			while (c.moveToNext()) {
                long originRowID = c.getLong(0);
                long destRowID = c.getLong(1);
				Odv origin = getOdv(originRowID);
				Odv destination = getOdv(destRowID);
				long ld = c.getLong(3);
				// The preference key is the ROWID as a decimal string, e.g. row 42 is looked up as
				// "42"; the value is a JSON array of Odv objects.
				String val = context.getSharedPreferences(ProfileManager.HISTORY_LIST_VIA_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(String.valueOf(ld), null);
				List<Odv> viaOdvs = (new Gson()).fromJson(val, VIA_LIST_TYPE);
				List<ViaPoint> vias = new ArrayList<ViaPoint>();
				// When no preference entry exists for the row, Gson yields null: the trip has no vias.
				if (viaOdvs != null) {
					for (Odv odv : viaOdvs) {
						// Every via point is created with 0 as its second argument, whatever was
						// used when the trip was saved.
						vias.add(new ViaPoint(odv, 0));
					}
				}
				Connection conn = new Connection(origin, destination, vias);
				lastTrips.add(conn);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (i != 0)
				odvCursor.close();
			if (c != null)
				c.close();
		}

		return lastTrips;
	}

	/**
	 * Same column mapping as getFavoriteOdv but builds a plain Odv; returns null when no row has
	 * the ROWID, and coordinates may be -1.0 as written by insertOdv.
	 */
	protected Odv getOdv(long rowID) {
		Odv odv = null;
		Cursor odvCursor = null;
		try {
			String[] rowIDParam = { "" + rowID };
			odvCursor = database.rawQuery("SELECT odv_type, name, id, place_name, stateless, coord_X, coord_Y, omc, placeID from Odvs " +
                    "WHERE ROWID=?", rowIDParam);
            if (odvCursor.moveToFirst()) {
                int nODVType = odvCursor.getColumnIndex("odv_type");
                int nODVName = odvCursor.getColumnIndex("name");
                int nODVID = odvCursor.getColumnIndex("id");
                int nODVPlaceName = odvCursor.getColumnIndex("place_name");
                int nODVStateless = odvCursor.getColumnIndex("stateless");
				int nODVCoordX = odvCursor.getColumnIndex("coord_X");
				int nODVCoordY = odvCursor.getColumnIndex("coord_Y");
				int nODVOmc = odvCursor.getColumnIndex("omc");
				int nODVPlaceID = odvCursor.getColumnIndex("placeID");
                odv = new Odv();
                odv.setType(odvCursor.getString(nODVType));
                odv.setName(odvCursor.getString(nODVName));
                odv.setID(odvCursor.getString(nODVID));
                odv.setPlaceName(odvCursor.getString(nODVPlaceName));
				odv.setStatelessID("".equals(odvCursor.getString(nODVStateless)) ? null : odvCursor.getString(nODVStateless));
				odv.setCoordX(odvCursor.getDouble(nODVCoordX));
				odv.setCoordY(odvCursor.getDouble(nODVCoordY));
				odv.setOmc(odvCursor.getInt(nODVOmc));
				odv.setPlaceID(odvCursor.getInt(nODVPlaceID));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (odvCursor != null)
                odvCursor.close();
        }
		return odv;
	}

    /**
     * Returns the first matching Odvs ROWID, or -1 when none matches; the stateless ID and
     * coordinates take no part in the match, so two locations that differ only there share one
     * row.
     */
    public long getOdvRowId(Odv odv) {
		// is there any entry with same odv type, ID, name, place name, omc and place ID?
		String odvNameType[] =  {odv.getType(),
								("" + odv.getID()),
								odv.getName(),
								(odv.getPlaceName() == null) ? "" : odv.getPlaceName(),
								("" + odv.getOmc()),
								("" + odv.getPlaceID())};
		Cursor c = null;
		long rowID = -1;

		try {
			c = database.rawQuery("SELECT ROWID FROM Odvs WHERE odv_type=? AND id=? AND name=? AND place_name=? AND omc=? AND placeID=?", odvNameType);
			if (c.moveToFirst()) {
				rowID = c.getLong(0);
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return rowID;
    }

	/**
	 * Returns the ROWID of an equal stored location if there is one, otherwise inserts a new row;
	 * the ROWID from insert is -1 when the insert fails.
	 */
	protected long insertOdv(Odv odv) {
		long rowID = getOdvRowId(odv);
		if (rowID == -1) {
			double coordX = odv.getCoordX();
			double coordY = odv.getCoordY();
			String odvMapName = AppConfig.getInstance().Map_Name;
			// Coordinates saved under another map than the configured Map_Name are stored as -1.0
			// for both axes instead of the object's values.
			if(!odv.getMapName().equals(odvMapName)) {
				coordX = -1.0;
				coordY = -1.0;
			}
			ContentValues rowValues = new ContentValues();
			rowValues.put("odv_type", odv.getType());
			rowValues.put("id", odv.getID());
			rowValues.put("name", odv.getName());
			rowValues.put("place_name", (odv.getPlaceName() == null) ? "" : odv.getPlaceName());
			// A null stateless ID is saved as "", which getOdv and getFavoriteOdv turn back into
			// null.
			rowValues.put("stateless", (odv.getStatelessID() == null) ? "" : odv.getStatelessID());
			rowValues.put("coord_X", coordX);
			rowValues.put("coord_Y", coordY);
			rowValues.put("omc", odv.getOmc());
			rowValues.put("placeID", odv.getPlaceID());
			rowID = database.insert("Odvs", /* nullColumnHack */"place_name", rowValues);
			Log.d("ProfileDBHelper", "insert odv: " + odv.getFullName() + " id: " + rowID);
		}
		return rowID;
	}

    /**
     * Upserts keyed by the location's Odvs ROWID, so each location has at most one favorite; an
     * existing one is renamed and keeps its ROWID, which is returned either way, or -1 on failure.
     */
    public long insertOrUpdateFavoriteOdv(Odv odv, String name) {
        long rowID = -1;
        Cursor c = null;

        try {
			long odvRowID = insertOdv(odv);

            String[] rowIDParam = {"" + odvRowID};
            c = database.rawQuery("SELECT ROWID from FavoriteOdvs WHERE odv=?", rowIDParam);
            if (c.moveToFirst()) {
                rowID = c.getLong(0);
                ContentValues rowValues = new ContentValues();
                rowValues.put("name", name);
                database.update("FavoriteOdvs", rowValues, "ROWID = " + rowID, null);
            } else {
                ContentValues rowValues = new ContentValues();
                rowValues.put("odv", odvRowID);
                rowValues.put("name", name);
                rowID = database.insert("FavoriteOdvs", /* nullColumnHack */"name", rowValues);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return rowID;
    }

    /**
     * Upserts one favorite per ordered origin and destination pair, inserting both ends into Odvs
     * first; an existing pair is only renamed.
     */
    public long insertOrUpdateFavoriteTrip(Odv origin, Odv destination, String name) {
        long rowID = -1;
        Cursor c = null;

        try {
            long originRowID = insertOdv(origin);
            long destinationRowID = insertOdv(destination);

            String[] rowIDParam = {"" + originRowID, "" + destinationRowID};
            c = database.rawQuery("SELECT ROWID from FavoriteTrips WHERE origin=? AND destination=?", rowIDParam);
            if (c.moveToFirst()) {
                rowID = c.getLong(0);
                ContentValues rowValues = new ContentValues();
                rowValues.put("name", name);
                database.update("FavoriteTrips", rowValues, "ROWID = " + rowID, null);
            } else {
                ContentValues rowValues = new ContentValues();
                rowValues.put("origin", originRowID);
                rowValues.put("destination", destinationRowID);
                rowValues.put("name", name);
                rowID = database.insert("FavoriteTrips", /* nullColumnHack */"name", rowValues);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return rowID;
    }

	/**
	 * Refreshing the timestamp of an existing entry moves it to the top of getLastOdvs instead of
	 * adding a duplicate row.
	 */
	public long insertOrUpdateLastOdv(Odv odv) {
		long rowID = -1;
		Cursor c = null;

		try {
			long odvRowID = insertOdv(odv);
			
			String[] rowIDParam = {"" + odvRowID};
			c = database.rawQuery("SELECT ROWID from LastOdvs WHERE odv=?", rowIDParam);
			if (c.moveToFirst()) {
				rowID = c.getLong(0);
				ContentValues rowValues = new ContentValues();
				rowValues.put("last_used_timestamp", dateFormatter.format(new Date(System.currentTimeMillis())));
				database.update("LastOdvs", rowValues, "ROWID = " + rowID, null);
			} else {
				ContentValues rowValues = new ContentValues();
				rowValues.put("odv", odvRowID);
				rowValues.put("last_used_timestamp", dateFormatter.format(new Date(System.currentTimeMillis())));
				rowID = database.insert("LastOdvs", /* nullColumnHack */
						"last_used_timestamp", rowValues);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return rowID;
	}

    /**
     * Inserts both ends and adds or refreshes the trip inside one transaction, so a failure part
     * way rolls back the new Odvs rows along with the trip.
     */
    public long insertOrUpdateLastTrip(Odv origin, Odv destination) {
        long rowID = -1;
        Cursor c = null;

        try {
			database.beginTransaction();

            long originRowID = insertOdv(origin);
            long destinationRowID = insertOdv(destination);

            String[] rowIDParam = {"" + originRowID, "" + destinationRowID};
            c = database.rawQuery("SELECT ROWID from LastTrips WHERE origin=? AND destination=?", rowIDParam);
            if (c.moveToFirst()) {
                rowID = c.getLong(0);
                ContentValues rowValues = new ContentValues();
                rowValues.put("last_used_timestamp", dateFormatter.format(new Date(System.currentTimeMillis())));
                database.update("LastTrips", rowValues, "ROWID = " + rowID, null);
            } else {
                ContentValues rowValues = new ContentValues();
                rowValues.put("origin", originRowID);
				rowValues.put("destination", destinationRowID);
				rowValues.put("last_used_timestamp", dateFormatter.format(new Date(System.currentTimeMillis())));

                rowID = database.insert("LastTrips", /* nullColumnHack */"last_used_timestamp", rowValues);
                Log.d("ProfileDBHelper", "inserting last trip: " + rowID + " originID " + originRowID + " destinationID " + destinationRowID);
            }
			// The transaction is marked successful and ended here; the inTransaction check in
			// finally then only runs on the error path, where ending without success rolls
			// everything back.
			database.setTransactionSuccessful();
			database.endTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
			if (c != null) {
				c.close();
			}
			if (database.inTransaction()) {
				database.endTransaction();
			}
		}

        return rowID;
    }

	/**
	 * Resolves both ends through insertOdv, so asking about an unknown location adds it to Odvs;
	 * that row stays until a later cleanUpUnusedOdvs finds it unreferenced.
	 */
	public boolean isLastTrip(Odv origin, Odv destination) {
		Cursor c = null;

		try {
			long originRowID = insertOdv(origin);
			long destinationRowID = insertOdv(destination);

			String[] rowIDParam = {"" + originRowID, "" + destinationRowID};
			c = database.rawQuery("SELECT ROWID from LastTrips WHERE origin=? AND destination=?", rowIDParam);
			if (c.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return false;
	}

	/**
	 * Keeps the howManyToKeep most recent locations; e.g. with 7 rows and 5 kept, positions 5 and
	 * 6 of the newest-first cursor are deleted.
	 */
	public void removeExcessiveLastOdvs(int howManyToKeep) {
		Cursor c = null;
		try {
			c = database.rawQuery("SELECT odv, last_used_timestamp FROM LastOdvs ORDER BY last_used_timestamp DESC", null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			c.moveToFirst();
			if (c.getCount() > howManyToKeep)
			{
				database.beginTransaction();

				// The loop bound is read from the cursor opened before any deletes, so deleting
				// rows does not shift the positions still to be read.
				for (int i = howManyToKeep; i < c.getCount(); i ++)
				{
					c.moveToPosition(i);
					long odvRowID = c.getLong(0);
					// Deletes by location rather than by ROWID, which removes every LastOdvs row
					// for that location.
					database.execSQL("DELETE FROM LastOdvs WHERE odv=" + odvRowID);
				}
				// All deletes commit together; cleanup runs only after the transaction has been
				// ended in finally.
				database.setTransactionSuccessful();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (database.inTransaction())
				database.endTransaction();
			if (c != null)
				c.close();
		}
		cleanUpUnusedOdvs();
	}

	/**
	 * Keeps the howManyToKeep newest trips by deleting the oldest count minus howManyToKeep rows;
	 * nothing is deleted when the count does not exceed the limit.
	 */
	public void removeExcessiveLastTrips(int howManyToKeep) {
		Cursor c = null;
		try {
			c = database.rawQuery("SELECT ROWID, last_used_timestamp FROM LastTrips ORDER BY last_used_timestamp ASC", null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			c.moveToFirst();
			if (c.getCount() > howManyToKeep)
			{
				database.beginTransaction();

				// The loop runs count minus howManyToKeep times and reads positions from 0 upward;
				// e.g. 12 rows with 10 kept visits i=10 and 11, so positions 0 and 1, the two
				// oldest, are deleted.
				for (int i = howManyToKeep; i < c.getCount(); i ++)
				{
					// oldest entries come first
					c.moveToPosition(i - howManyToKeep);
					long rowID = c.getLong(0);

					database.execSQL("DELETE FROM LastTrips WHERE ROWID=" + rowID);
				}
				database.setTransactionSuccessful();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (database != null && database.inTransaction())
				database.endTransaction();
			if (c != null)
				c.close();
		}
		cleanUpUnusedOdvs();
	}

	/**
	 * Looks the location up without inserting it, deletes the first matching favorite row, then
	 * clears Odvs rows left unreferenced; errors are swallowed. The three remove methods below
	 * follow the same steps.
	 */
	public void removeFavoriteOdv(Odv odv) {
		long odvRowID = getOdvRowId(odv);
		Cursor c = null;

		try {
			String sql = "SELECT ROWID FROM FavoriteOdvs WHERE odv=" + odvRowID;
			c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
				long rowID = c.getLong(0);
				database.execSQL("DELETE FROM FavoriteOdvs WHERE ROWID=" + rowID);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null)
				c.close();
		}

		cleanUpUnusedOdvs();
	}
	
	/**
	 * The trip must match origin and destination in that order; the reversed trip is left in
	 * place.
	 */
	public void removeFavoriteTrip(Connection connection) {
		long originRowID = getOdvRowId(connection.getOrigin());
		long destinationRowID = getOdvRowId(connection.getDestination());
		Cursor c = null;
		
		try {
			String sql = "SELECT ROWID FROM FavoriteTrips WHERE origin=" + originRowID + " AND destination=" + destinationRowID;
			c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
				long rowID = c.getLong(0);
				database.execSQL("DELETE FROM FavoriteTrips WHERE ROWID=" + rowID);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null)
				c.close();
		}
		
		cleanUpUnusedOdvs();
	}

	public void removeLastOdv(Odv odv) {
		long odvRowID = getOdvRowId(odv);
		Cursor c = null;

		try {
			String sql = "SELECT ROWID FROM LastOdvs WHERE odv=" + odvRowID;
			c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
				long rowID = c.getLong(0);
				database.execSQL("DELETE FROM LastOdvs WHERE ROWID=" + rowID);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null)
				c.close();
		}

		cleanUpUnusedOdvs();
	}
	
	public void removeLastTrip(Connection connection) {
		long originRowID = getOdvRowId(connection.getOrigin());
		long destinationRowID = getOdvRowId(connection.getDestination());
		Cursor c = null;
		
		try {
			String sql = "SELECT ROWID FROM LastTrips WHERE origin=" + originRowID + " AND destination=" + destinationRowID;
			c = database.rawQuery(sql, null);
			if (c.moveToFirst()) {
				long rowID = c.getLong(0);
				database.execSQL("DELETE FROM LastTrips WHERE ROWID=" + rowID);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null)
				c.close();
		}
		
		cleanUpUnusedOdvs();
	}
	
	/**
	 * After the table is emptied each entry is inserted anew; if the list holds one location
	 * twice, the later label wins because the second call updates the first row.
	 */
	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> favoriteOdvs) {
		// delete the old entries, afterwards, insert the new entries
		try {
			// Unlike the remove and clear methods, no cleanUpUnusedOdvs runs here, so Odvs rows
			// used only by the replaced favorites remain until a later cleanup.
			database.delete(FAVORITE_ODV_TABLE, null, null);
			
			for (FavoriteOdv fav : favoriteOdvs)
				insertOrUpdateFavoriteOdv(fav, fav.getLabel());
		} catch (Exception ex) {
			// we simply don't care if deleting fails - then the old entries remain
		}
	}

    /**
     * Same steps as replaceFavoriteOdvs for trips; a repeated origin and destination pair in the
     * list ends up as one row carrying the later label.
     */
    public void replaceFavoriteTrips(ArrayList<FavoriteConnection> favoriteTrips) {
		// delete the old entries, afterwards, insert the new entries
		try {
			database.delete(FAVORITE_TRIP_TABLE, null, null);

            for (FavoriteConnection fav : favoriteTrips)
                insertOrUpdateFavoriteTrip(fav.getOrigin(), fav.getDestination(), fav.getLabel());
        } catch (Exception ex) {
            // we simply don't care if deleting fails - then the old entries remain
        }
    }
}
