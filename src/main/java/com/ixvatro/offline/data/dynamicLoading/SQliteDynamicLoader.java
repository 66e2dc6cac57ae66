/*
 * Stores an offline timetable in an SQLite database and reads it back one record at a time.
 * importData parses a directory of binary files, each a run of serialized records, and writes
 * every record into its tables, splitting nested arrays into child tables. The day values from the
 * service-restriction header go to shared preferences instead. Afterwards the load methods rebuild
 * single Direction, Line, Stop, Note, Place, FirstDepartures, LineConnection and
 * JourneyPatternTime objects by ID and put them into a Hashtable the caller passes in.
 * initFromPermanentStorage rebuilds all service restrictions at once, and loadParameters returns
 * the stored day values.
 */
package com.ixvatro.offline.data.dynamicLoading;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.common.sqlite.SQLiteHelper;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.NoteIndex;
import com.ixvatro.offline.data.POI;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.ServiceRestrictions;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every query and insert goes through the single db handle, which the constructor opens and which
 * stays in use for the life of the object.
 */
public class SQliteDynamicLoader implements IDynamicLoader
{
    private final int currentVersion = 1;
    private final String databaseName = "offline_data";
    /**
     * importData sets this to the failing section's name plus the exception text, and
     * initFromPermanentStorage resets it to an empty string; it is null until either runs.
     */
    private String lastError;
    private final SQLiteDatabase db;
    private final Context context;

    /**
     * The count getters report the sizes of these caches, but the load methods in this class put
     * their results into their Hashtable argument and never into these fields.
     */
    LastAccessRestrictedHashtable<Short, Direction> directions = new LastAccessRestrictedHashtable<Short, Direction>();
    LastAccessRestrictedHashtable<Integer, FirstDepartures> firstDepartures = new LastAccessRestrictedHashtable<Integer, FirstDepartures>();
    LastAccessRestrictedHashtable<Short, JourneyPatternTime> journeyPatterns = new LastAccessRestrictedHashtable<Short, JourneyPatternTime>();
    LastAccessRestrictedHashtable<Short, LineConnection> lineConnections = new LastAccessRestrictedHashtable<Short, LineConnection>();
    /**
     * Only getFirstDeparturesForServiceRestrictions writes here, one list per line ID, replacing
     * any earlier list for that line.
     */
    HashMap<Short, ArrayList<Integer>> lineIDToFirstDepartures = new HashMap<Short, ArrayList<Integer>>();
    LastAccessRestrictedHashtable<Short, Line> lines = new LastAccessRestrictedHashtable<Short, Line>();
    LastAccessRestrictedHashtable<Short, NoteIndex> noteIndex = new LastAccessRestrictedHashtable<Short, NoteIndex>();
    LastAccessRestrictedHashtable<Short, Note> notes = new LastAccessRestrictedHashtable<Short, Note>();
    /**
     * loadParameters reuses this one raw map, clearing and refilling the same instance on each
     * call.
     */
    private final HashMap params = new HashMap();
    LastAccessRestrictedHashtable<Short, Place> places = new LastAccessRestrictedHashtable<Short, Place>();
    LastAccessRestrictedHashtable<Short, POI> pois = new LastAccessRestrictedHashtable<Short, POI>();
    /**
     * Private preferences file that holds the three day values from the service-restriction
     * header; the constructor assigns it once.
     */
    private SharedPreferences prefs = null;
    LastAccessRestrictedHashtable<Integer, Stop> stops = new LastAccessRestrictedHashtable<Integer, Stop>();
    

    private static final String DIRECTION_TABLE = "Direction";
    private static final String LINE_TABLE = "Line";
    private static final String PLACE_TABLE = "Place";
    private static final String STOP_TABLE = "Stop";
    
    /**
     * Child table of FirstDepartures with one row per launch, linked back by firstDeparturesID.
     */
    private static final String FIRSTDEPARTURES_TABLE = "FirstDepartures";
    private static final String FIRSTDEPARTURESLAUNCH_TABLE = "FirstDeparturesLaunch";
    /**
     * One row per interchange, flattened out of LineConnection records and keyed by sourceLineID.
     */
    private static final String LINECONNECTION_TABLE = "LineConnectionInterchange";

    /**
     * Journey patterns are stored on two levels: one row per partial route, and one row per stop
     * step within it, each row carrying the pattern ID and its sequence indexes.
     */
    private static final String JOURNEYPATTERN_PARTIALROUTE_TABLE = "JourneyPatternPartialRoute";
    private static final String JOURNEYPATTERN_PARTIALROUTESTEP_TABLE = "JourneyPatternPartialRouteStep";

    private static final String NOTE_TABLE = "Note";
    private static final String SERVICERESTRICTION_TABLE = "ServiceRestriction";

    /**
     * Link table pairing each stop ID with the ID of a line that serves it.
     */
    private static final String SERVINGLINES_TABLE = "ServingLine";
    private static final String PREFERENCES_KEY = "SQliteDynamicLoaderPReferences";

    public int getAssignedStopsCount()
    {
        return assignedStops.size();

    }

    public int getConnectionInfoCount()
    {
        return connectionInfos.size();
    }

    public int getDirectionsCount()
    {
        return directions.size();
    }


    /**
     * Returns the list cached by the last getFirstDeparturesForServiceRestrictions call for this
     * line, or null if that method has not yet run for it.
     */
    public ArrayList<Integer> getFirstDepartureIDSForLine(short lineID)
    {
        return lineIDToFirstDepartures.get(lineID);
    }

    public int getFirstDeparturesCount()
    {
        return firstDepartures.size();
    }


    LastAccessRestrictedHashtable<Integer, AssignedStop>  assignedStops = new  LastAccessRestrictedHashtable<Integer, AssignedStop>();

    LastAccessRestrictedHashtable<Integer, ConnectionInfo> connectionInfos = new  LastAccessRestrictedHashtable<Integer, ConnectionInfo>();


   public SQliteDynamicLoader(Context context)
   {
       this.context = context;
       prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
       db = SQLiteHelper.openAndUpdateDatabase(context,databaseName,currentVersion );
   }

    @Override
     public ArrayList<Integer> getFirstDeparturesForServiceRestrictions(short[] serviceRestrictionIDs, short lineID) {

        ArrayList<Integer> fds = new ArrayList<Integer>();
        Cursor c= null;
        try
        {

            for (int i=0; i<serviceRestrictionIDs.length; i++)
            {
                String[] args = new String[2];
                args[0] = serviceRestrictionIDs[i] + "";
                args[1] = lineID + "";
                // Column 0 of each matching row is taken as the first-departure ID.
                c = db.rawQuery("SELECT * FROM " + FIRSTDEPARTURES_TABLE + " WHERE serviceRestrictionID=? AND lineID=?", args);
                while (c.moveToNext())
                {
                    int id = c.getInt(0);
                    fds.add(id);
                }
                // Each cursor is closed before c is reassigned on the next pass; the close in
                // finally covers a cursor left open when an exception interrupts the loop.
                c.close();
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        }
        lineIDToFirstDepartures.put(lineID, fds);
       return fds;
     }


    public int getJourneyPatternCount()
    {

        return journeyPatterns.size();
    }


    public String getLastError()
    {

        return this.lastError;
    }


    public int getLineConnectionCount()
    {

        return lineConnections.size();
    }


    public int getLineCount()
    {

        return lines.size();
    }


    public int getNoteCount()
    {

        return notes.size();
    }


    public int getNoteIndexCount()
    {

        return noteIndex.size();
    }


    public int getPlaceCount()
    {

        return places.size();
    }


    public int getServiceRestrictionCount()
    {
        return 0;
    }


    public int getStopConnectionCount()
    {

        return 0;
    }


    /**
     * Counts the rows of the Stop table directly rather than the stops cache, so the result
     * reflects what importData stored.
     */
    public int getStopCount()
    {

        return getTableCount(STOP_TABLE);
    }

    /**
     * Runs SELECT COUNT(*) on the given table. The table name is concatenated into the SQL, so it
     * has to be one of the table constants. Any query error is printed and yields 0, the same
     * result as an empty table.
     */
    protected int getTableCount(String table) {
        String query = "SELECT COUNT(*) FROM " + table;
        Cursor c= null;
        int count = 0;
        try
        {
            c= db.rawQuery(query, null);
         // COUNT(*) yields exactly one row, so the loop reads a single value.
         while (c.moveToNext())
         {
             count = c.getInt(0);
         }


        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        }
        return count;
    }


    /**
     * Imports the binary files under directory. Each file name is appended to directory as given,
     * so directory must end with its own separator. Sections run in a fixed order: directions,
     * first departures, journey patterns, lines, line connections, notes, places, stops, then
     * service restrictions, each in its own transaction. If a section throws, it is rolled back,
     * lastError names it, and false is returned at once. Sections already finished stay committed,
     * and later files are not read. On success the indexes are created and true is returned.
     */
    public boolean importData(String directory, Hashtable serviceRestrictionToFirstDepartures)
    {

        byte[] b = DataConverter.getInstance().readBinaryFileAndroid(context,directory + "directions.efaoffline");
        int ix = 0;
        db.beginTransaction();
        try
        {
            Direction dir = new Direction();
            // Each deserialize call parses one record starting at ix into the reused object and
            // returns the offset just past it; the loop ends once that offset reaches the end of
            // the buffer. Reusing one object works because its fields are copied into fresh
            // ContentValues before the next call.
            while (ix < b.length)
            {
                ix = dir.deserialize(b, ix);
                ContentValues  values = new ContentValues();
                values.put("ID", dir.id);
                values.put("description", dir.description);
                // The second argument of insert is SQLite's null-column hack, used only when
                // values is empty. insert returns -1 rather than throwing when a row fails, so
                // such a row is skipped without ending the section.
                db.insert(DIRECTION_TABLE, "name", values);
            }
            // Without setTransactionSuccessful, the endTransaction call in finally rolls the
            // section back; this is what happens when an exception skips this line.
            db.setTransactionSuccessful();
            }
        catch (Exception e)
        {
            e.printStackTrace();
            lastError = "Directions: " + e.toString();
            return false;
        }
        finally
        {
            db.endTransaction();
        }

        b = DataConverter.getInstance().readBinaryFileAndroid(context,directory + "firstDepartures.efaoffline");
        ix = 0;
        db.beginTransaction();
        try
        {
            FirstDepartures fd = new FirstDepartures();
            while (ix < b.length)
            {
                ix = fd.deserialize(b, ix);
                ContentValues  values = new ContentValues();
                values.put("ID", fd.id);
                values.put("lineID", fd.lineID);
                values.put("serviceRestrictionID", fd.serviceRestrictionID);
                db.insert(FIRSTDEPARTURES_TABLE, "lineID", values);
                // Writes one launch row per entry, linked by the parent ID. No launch position is
                // stored, and loadFirstDepartures restores the order by sorting on depTime.
                for (int i=0; i<fd.launches.length; i++)
                {
                    ContentValues  values2 = new ContentValues();
                    values2.put("firstDeparturesID", fd.id);
                    values2.put("depTime", fd.launches[i].depTime);
                    values2.put("journeyPatternID", fd.launches[i].journeyPatternID);
                    db.insert(FIRSTDEPARTURESLAUNCH_TABLE, "depTime", values2);
                }

            }
            db.setTransactionSuccessful();
            }
        catch (Exception e)
        {
            e.printStackTrace();
            lastError = "FirstDepartures: " + e.toString();
            return false;
        }
        finally
        {
            db.endTransaction();
        }




        b = DataConverter.getInstance().readBinaryFileAndroid(this.context,directory + "journeyPatternTimes.efaoffline");
        ix = 0;
        db.beginTransaction();
        try
        {
            JourneyPatternTime jp = new JourneyPatternTime();
            while (ix < b.length)
            {
                ix = jp.deserialize(b, ix);
                // Partial route j becomes one row with sequenceIndex j. Its steps get
                // partialTripSequenceIndex j plus their own index i, so loadJourneyPatternTimes
                // can restore both orders.
                for (int j=0; j<jp.partialRoutes.length; j++)
                {

                    ContentValues values = new ContentValues();
                    values.put("journeyPatternID", jp.id);
                    values.put("sequenceIndex", j);
                    values.put("directionID", jp.partialRoutes[j].directionId);
                    values.put("noteIndexID", jp.partialRoutes[j].noteIndexID);
                    db.insert(JOURNEYPATTERN_PARTIALROUTE_TABLE, "journeyPatternID", values);
                   for (int i=0; i<jp.partialRoutes[j].stops.length; i++)
                   {
                       ContentValues values2= new ContentValues();
                       values2.put("journeyPatternID", jp.id);
                       values2.put("partialTripSequenceIndex", j);
                       values2.put("sequenceIndex", i);
                       // duration and waitDuration are read with the same index i as stops, so
                       // each must be at least as long as stops.
                       values2.put("duration", jp.partialRoutes[j].duration[i]);
                       values2.put("waitDuration", jp.partialRoutes[j].waitDuration[i]);
                       values2.put("stop", jp.partialRoutes[j].stops[i]);
                       db.insert(JOURNEYPATTERN_PARTIALROUTESTEP_TABLE, "journeyPatternID", values2);

                   }
                }
            }
            db.setTransactionSuccessful();
            }
        catch (Exception e)
        {
            e.printStackTrace();
            lastError = "JourneyPatterns: " + e.toString();
            return false;
        }
        finally
        {
            db.endTransaction();
        }




        b = DataConverter.getInstance().readBinaryFileAndroid(this.context,directory + "lines.efaoffline");
        ix = 0;
        db.beginTransaction();
        try
        {
            Line line = new Line();
            while (ix < b.length)
            {
                ix = line.deserialize(b, ix);
                ContentValues values = new ContentValues();
                values.put("ID",line.id);
                values.put("name", line.name);
                values.put("motType", line.motType);
                values.put("vmIndex", line.vmIndex);
                values.put("overallSRID", line.overallServiceRestrictionID);
                db.insert(LINE_TABLE, "name", values);

            }
            db.setTransactionSuccessful();
            }
        catch (Exception e)
        {
            e.printStackTrace();
            lastError = "Lines: " + e.toString();
            return false;
        }
        finally
        {
            db.endTransaction();
        }



        b = DataConverter.getInstance().readBinaryFileAndroid(this.context,directory + "lineConnections.efaoffline");
        ix = 0;
        db.beginTransaction();
        try
        {
            LineConnection lc = new LineConnection();
            while (ix < b.length)
            {
                ix = lc.deserialize(b, ix);
                // A LineConnection with no interchanges writes no rows, so loadLineConnections
                // later finds nothing for that source line.
                for (int i=0; i<lc.interchanges.length; i++)
                {
                    ContentValues values = new ContentValues();
                    values.put("sourceLineID", lc.sourceLineID);
                    values.put("fromStopID", lc.interchanges[i].fromStopID);
                    values.put("toStopID", lc.interchanges[i].toStopID);
                    values.put("targetLineID", lc.interchanges[i].targetLineID);
                    values.put("intercahngeTime", lc.interchanges[i].interchangeTime);
                    values.put("serviceRestrictionID", lc.interchanges[i].serviceRestrictionID);
                    db.insert(LINECONNECTION_TABLE, "sourceLineID", values);
                }
            }
            db.setTransactionSuccessful();
            }
        catch (Exception e)
        {
            e.printStackTrace();
            lastError = "LineConnections: " + e.toString();
            return false;
        }
        finally
        {
            db.endTransaction();
        }



        b = DataConverter.getInstance().readBinaryFileAndroid(this.context,directory + "notes.efaoffline");
        ix = 0;
        db.beginTransaction();
        try
        {
            Note note = new Note();
            while (ix < b.length)
            {
                ix = note.deserialize(b, ix);
                ContentValues values= new ContentValues();
                values.put("ID",note.id);
                values.put("content", note.text);
                values.put("contentType", note.contentType);
                db.insert(NOTE_TABLE,"content",values);
            }
            db.setTransactionSuccessful();
            }
        catch (Exception e)
        {
            e.printStackTrace();
            lastError = "Notes: " + e.toString();
            return false;
        }
        finally
        {
            db.endTransaction();
        }



        b = DataConverter.getInstance().readBinaryFileAndroid(this.context,directory + "places.efaoffline");
        ix = 0;
        db.beginTransaction();
        try
        {
            Place p = new Place();
            while (ix < b.length)
            {
                ix = p.deserialize(b, ix);
                ContentValues values = new ContentValues();
                values.put("ID",p.id);
                values.put("name", p.name);
                db.insert(PLACE_TABLE,"name",values);
            }
            db.setTransactionSuccessful();
            }
        catch (Exception e)
        {
            e.printStackTrace();
            lastError = "Places: " + e.toString();
            return false;
        }
        finally
        {
            db.endTransaction();
        }



        b = DataConverter.getInstance().readBinaryFileAndroid(this.context,directory + "stops.efaoffline");
        ix = 0;
        db.beginTransaction();
        try
        {
            Stop s = new Stop();
            while (ix < b.length)
            {
                ix = s.deserialize(b, ix);
                ContentValues values = new ContentValues();
                values.put("ID",s.id);
                values.put("name",s.name);
                values.put("placeID", s.placeId);
                values.put("coord_X",s.realX);
                values.put("coord_Y", s.realY);
                db.insert(STOP_TABLE, "name",values);
                // Serving lines go to the link table, one row per line, and loadStops reads them
                // back.
                for(int i=0; i<s.servingLines.length; i++)
                {
                    ContentValues  values2 =new ContentValues();
                    values2.put("stopID", s.id);
                    values2.put("lineID", s.servingLines[i]);
                    db.insert(SERVINGLINES_TABLE, "stopID", values2);
                }
            }
            db.setTransactionSuccessful();
            }
        catch (Exception e)
        {
            e.printStackTrace();
            lastError = "Stops: " + e.toString();
            return false;
        }
        finally
        {
            db.endTransaction();
        }


        b = DataConverter.getInstance().readBinaryFileAndroid(this.context,directory + "serviceRestrictions.efaoffline");
        ix = 0;


        // A null buffer from the reader is treated as an empty file.
        if (b == null)
            b = new byte[0];
        // The first 12 bytes hold three 4-byte values, saved as firstDay, firstValidDay and
        // lastValidDay for loadParameters. Each value is committed with its own edit.
        if (b.length >= 12)
        {
        int firstDay =(int) DataConverter.getInstance().getDWORD(b, ix);
        prefs.edit().putInt("firstDay", firstDay).commit();
        ix += 4;
        int firstValidDay = (int)DataConverter.getInstance().getDWORD(b, ix);
        prefs.edit().putInt("firstValidDay", firstValidDay).commit();
        ix += 4;
        int lastValidDay = (int)DataConverter.getInstance().getDWORD(b, ix);
        prefs.edit().putInt("lastValidDay", lastValidDay).commit();
        ix += 4;
        }
        else
        {
            // With fewer than 12 bytes the header is skipped and ix is set to 12, which is beyond
            // b.length, so the record loop below does not run and the preferences keep their
            // earlier values. Example: a 5-byte buffer gives ix 12 > 5, and no restriction rows
            // are written.
            ix = 12;
        }

        db.beginTransaction();
        try
        {
            ServiceRestrictions sr = new ServiceRestrictions();
            while (ix < b.length)
            {
                ix = sr.deserialize(b, ix);
                // Each validity element becomes one row keyed by ID and sequenceNumber i;
                // initFromPermanentStorage rebuilds the array in that order.
                for(int i=0; i<sr.validity.length; i++)
                {
                    ContentValues values = new ContentValues();
                    values.put("ID",sr.id);
                    values.put("sequenceNumber",i);
                    values.put("validity", (int)sr.validity[i]);
                    db.insert(SERVICERESTRICTION_TABLE, "ID", values);
                }
            }
            db.setTransactionSuccessful();
            }
        catch (Exception e)
        {
            e.printStackTrace();
            lastError = "ServiceRestrictions: " + e.toString();
            return false;
        }
        finally
        {
            db.endTransaction();
        }


// create indices on all IDs
        String tmp =  
            "CREATE UNIQUE INDEX idx_Direction_ID ON Direction (ID);" +
            "CREATE UNIQUE INDEX idx_FirstDepartures_ID ON FirstDepartures (ID);" +
            "CREATE INDEX idx_FirstDeparturesLaunch_fdID ON FirstDeparturesLaunch (firstDeparturesID);" +
            "CREATE INDEX idx_JourneyPatternPartialRoute_jpID ON JourneyPatternPartialRoute (journeyPatternID);" +
            "CREATE INDEX idx_JourneyPatternPartialRouteStep_jp ON JourneyPatternPartialRouteStep (journeyPatternID,partialTripSequenceIndex,sequenceIndex);" +
            "CREATE UNIQUE INDEX idx_Line_ID ON Line (ID);" +
            "CREATE UNIQUE INDEX idx_Note_ID ON Note (ID);" +
            "CREATE UNIQUE INDEX idx_NoteIndex_ID ON NoteIndex (ID);" +
            "CREATE UNIQUE INDEX idx_Place_ID ON Place (ID);" +
            "CREATE UNIQUE INDEX idx_Stop_ID ON Stop (ID);" +
            "CREATE INDEX idx_ServiceRestriction_ID ON ServiceRestriction (ID);";




        // The indexes are created only after all inserts, so rows are added without index upkeep.
        // Every CREATE statement is passed in one semicolon-joined string.
        SQLiteHelper.executeStatements(db, tmp);

        return true;
    }



    /**
     * Rebuilds every stored service restriction from the database and appends each one to
     * serviceRestrictions. Returns true when the Stop table has at least one row, that is, when
     * stops have been imported. A query error is printed, and the vector then holds only the
     * restrictions added before it.
     */
    public boolean initFromPermanentStorage(Hashtable serviceRestrictionToFirstDepartures,

            Hashtable lineToFirstDepartures,

            Vector serviceRestrictions,

            Hashtable noteIndex)
    {
        this.lastError = "";
        Cursor c= null;
        try
        {
         // Sorting by ID and then by sequenceNumber keeps each restriction's rows together and in
         // array order, which the grouping loop depends on.
         c =  db.rawQuery("SELECT * FROM " + SERVICERESTRICTION_TABLE+" ORDER BY ID, sequenceNumber ASC", null);
        
         short lastID = -1;
         ServiceRestrictions sr = null;
         ArrayList<Integer> validity = new ArrayList<Integer>();
         while (c.moveToNext())
         {
             
             short id = c.getShort(0);
             // A change of ID closes the previous restriction: the gathered values are copied into
             // its validity array before a new one starts. Example: rows (3,0,a), (3,1,b), (5,0,c)
             // give restriction 3 with validity [a,b] and then restriction 5 with [c].
             if (lastID!=id)
             {
                if (sr != null)
                 {
                     sr.validity = new int[validity.size()];
                     for( int i=0; i<sr.validity.length; i++)
                     {
                         sr.validity[i] = validity.get(i);
                     }
                     serviceRestrictions.add(sr);
                     validity.clear();
                 }
                
                 sr = new ServiceRestrictions();
                 sr.id = id;
             }
             lastID = id;
           
             // Column 2 of the current row is read as its validity value.
             int val = c.getInt(2);
             validity.add(val);
         }
         
         // The last restriction has no ID change after it, so it is closed here. With no rows, sr
         // stays null and nothing is added.
         if (sr != null)
         {
             sr.validity = new int[validity.size()];
             for( int i=0; i<sr.validity.length; i++)
             {
                 sr.validity[i] = validity.get(i);
             }
             serviceRestrictions.add(sr);
             validity.clear();
         }
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        }

        return getStopCount()>0;
    }




    public void loadAssignedStops(Integer id, Hashtable assignedStops)
    {


    }


    public void loadConnectionInfos(Integer id, Hashtable table)
    {



    }



    /**
     * Reads the Direction with this ID, stores it in table under that ID and returns it. It
     * returns null and leaves table unchanged when no row matches or the query fails. Only the
     * first matching row is used, because the method returns inside the loop.
     */
    public Direction loadDirections(short id, Hashtable table)
    {
        Cursor c= null;
        try
        {
         String[] args = new String[1];
         args[0] = id + "";
         c =  db.rawQuery("SELECT * FROM " + DIRECTION_TABLE+" WHERE ID=?", args);
        
         while (c.moveToNext())
         {
             Direction dir =new Direction();
             dir.id = c.getShort(0);
             dir.description = c.getString(1);
             // id is a primitive short, so the key is boxed to Short.
             table.put(id, dir);
             return dir;
         }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();

        }
        return null;
        
    }


    public void loadFirstDepartures(Integer id, Hashtable serviceRestrictionToFirstDepartures, Hashtable table)
    {
        Cursor c= null;
        try
        {
         String[] args = new String[1];
         args[0] = id + "";
         c =  db.rawQuery("SELECT * FROM " + FIRSTDEPARTURES_TABLE+" WHERE ID=?", args);
        
         while (c.moveToNext())
         {
             FirstDepartures fd =new FirstDepartures();
             fd.id = c.getInt(0);
             fd.lineID = c.getShort(1);
             fd.serviceRestrictionID = c.getShort(2);
             Short srKey = new Short(fd.serviceRestrictionID);
             if (serviceRestrictionToFirstDepartures.containsKey(srKey))
             {
                 HashMap lineIdToFdId = (HashMap)serviceRestrictionToFirstDepartures.get(srKey);
                 lineIdToFdId.put(new Short(fd.lineID), new Integer(fd.id));
             }
             else 
             {
                 HashMap lineIdToFdId = new HashMap();
                 lineIdToFdId.put(new Short(fd.lineID), new Integer(fd.id));
                 serviceRestrictionToFirstDepartures.put(srKey, lineIdToFdId);
         
             }
             // load launches
             ArrayList<FirstDepartures.TripLaunch> launches = new ArrayList<FirstDepartures.TripLaunch>();
             args = new String[1];
             args[0] = fd.id + "";
             // Launches are read ordered by depTime, so they come back sorted by departure time
             // whatever their insert order.
             Cursor c2 =  db.rawQuery("SELECT * FROM " + FIRSTDEPARTURESLAUNCH_TABLE+" WHERE firstDeparturesID=? ORDER BY depTime ASC", args);
             while (c2.moveToNext())
             {
                FirstDepartures.TripLaunch launch = fd.new TripLaunch();
                launch.depTime = c2.getShort(1);
                launch.journeyPatternID = c2.getShort(2);
                launches.add(launch);
             }
             c2.close();
           // The list is copied with fd.launches passed to toArray, which fills that array when it
           // is large enough and otherwise allocates a new one of the same type.
           fd.launches = launches.toArray(fd.launches);
          
             // The object is stored only after its launches are attached, so callers receive it
             // complete.
             table.put(id, fd);
             return;
         }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        }
    }

    /**
     * Rebuilds one journey pattern. One query fetches its partial routes in sequenceIndex order,
     * then one query per route fetches that route's steps in sequenceIndex order. The pattern is
     * stored in table under id after the loop, whether or not any route row was found.
     */
    public void loadJourneyPatternTimes(Short id, Hashtable table)
    {
        Cursor c= null;
        try
        {
         String[] args = new String[1];
         args[0] = id + "";
         // load all partial routes
         c =  db.rawQuery("SELECT * FROM " + JOURNEYPATTERN_PARTIALROUTE_TABLE +" WHERE journeyPatternID=? ORDER BY sequenceIndex ASC", args);
        
         JourneyPatternTime jp = new JourneyPatternTime();
         ArrayList<JourneyPatternTime.PartialRoute> partialRoutes = new ArrayList<JourneyPatternTime.PartialRoute>();
         while (c.moveToNext())
         {

             jp.id = c.getShort(0);
             JourneyPatternTime.PartialRoute pr= jp.new PartialRoute();

            // Column 1, the route's own sequence index, selects its steps in the step table.
            int partialRouteSequenceIndex = c.getInt(1);

             pr.directionId = c.getShort(2);
             pr.noteIndexID = c.getShort(3);

             // load all steps
             args = new String[2];
             args[0] = jp.id + "";
             args[1] = partialRouteSequenceIndex + "";
             Cursor c2 = db.rawQuery("SELECT * FROM " + JOURNEYPATTERN_PARTIALROUTESTEP_TABLE +" WHERE journeyPatternID=? AND partialTripSequenceIndex=? ORDER BY sequenceIndex ASC", args);
            ArrayList<Byte> duration = new ArrayList<Byte>();
            ArrayList<Byte> waitDuration = new ArrayList<Byte>();
            ArrayList<Integer> stops = new ArrayList<Integer>();
            while (c2.moveToNext())
            {
                // Columns 3 to 5 hold duration, waitDuration and stop. The two durations are
                // narrowed to bytes, so stored values outside -128..127 wrap; for example, 200
                // becomes -56.
                duration.add((byte)c2.getShort(3));
                waitDuration.add((byte)c2.getShort(4));
               stops.add(c2.getInt(5));
            }
            c2.close();

            // The lists of boxed values are copied element by element because toArray cannot
            // produce primitive arrays.
            pr.duration = new byte[duration.size()];
            for (int i=0; i<duration.size(); i++)
            {
                pr.duration[i] = duration.get(i);
            }
            pr.waitDuration = new byte[waitDuration.size()];
            for (int i=0; i<waitDuration.size(); i++)
            {
                pr.waitDuration[i] = waitDuration.get(i);
            }
            pr.stops = new int[stops.size()];
            for (int i=0; i<stops.size(); i++)
            {
                pr.stops[i] = stops.get(i);
            }

            partialRoutes.add(pr);
         }
         jp.partialRoutes = partialRoutes.toArray(jp.partialRoutes);
         table.put(id, jp);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        }
    }

    /**
     * Gathers every interchange row for this source line into one LineConnection and stores it
     * under id. The first row starts the object, and the do-while then consumes that row and all
     * the rest, so the outer loop runs at most once. Nothing is stored when the line has no rows.
     */
    public void loadLineConnections(Short id, Hashtable table)
    {
        Cursor c= null;
        try
        {
         String[] args = new String[1];
         args[0] = id + "";
         c =  db.rawQuery("SELECT * FROM " + LINECONNECTION_TABLE +" WHERE sourceLineID=?", args);
        
         while (c.moveToNext())
         {
             short fromLineID = c.getShort(0);
             LineConnection lc = new LineConnection();
             lc.sourceLineID = fromLineID;
             ArrayList<LineConnection.Interchange> interchanges = new ArrayList<LineConnection.Interchange>();
             do
             {
                 LineConnection.Interchange inter = lc.new Interchange();
                inter.fromStopID = c.getInt(1);
                 inter.toStopID = c.getInt(2);
                 inter.targetLineID = c.getShort(3);
                // interchangeTime is narrowed to byte and serviceRestrictionID to short to match
                // the field types.
                inter.interchangeTime= (byte)c.getInt(4);
                 inter.serviceRestrictionID = (short)c.getInt(5);
                 interchanges.add(inter);

             } while (c.moveToNext());
             // The array is sized exactly, so toArray fills it in place.
             lc.interchanges = new LineConnection.Interchange[interchanges.size()];
             interchanges.toArray(lc.interchanges);

             table.put(id, lc);
             return;
         }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        }
    }

    /**
     * Loads one Line by ID into table, narrowing motType and vmIndex to bytes. Nothing is stored
     * when no row matches or the query fails.
     */
    public void loadLines(Short id, Hashtable table)
    {
     Cursor c= null;
        try
        {
         String[] args = new String[1];
         args[0] = id + "";
         c =  db.rawQuery("SELECT * FROM " + LINE_TABLE+" WHERE ID=?", args);
        
         while (c.moveToNext())
         {
             Line line = new Line();
             line.id = c.getShort(0);
             line.name = c.getString(1);
             line.motType = (byte)c.getInt(2);
             line.vmIndex= (byte)c.getInt(3);
             line.overallServiceRestrictionID = c.getShort(4);
             table.put(id, line);
             return;
         }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        } 
    }

    public void loadNoteIndices(Short id, Hashtable table)
    {


    }

    /**
     * Loads one Note by ID into table and returns it; returns null when it is absent or the query
     * fails.
     */
    public Note loadNotes(Short id, Hashtable table)
    {
     Cursor c= null;
        try
        {
         String[] args = new String[1];
         args[0] = id + "";
         c =  db.rawQuery("SELECT * FROM " + NOTE_TABLE+" WHERE ID=?", args);
        
         while (c.moveToNext())
         {
             Note note = new Note();
             note.id = c.getShort(0);
             note.text = c.getString(1);
             note.contentType= (byte)c.getInt(2);

             table.put(id, note);
             return note;
         }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        }
        return null;
    }

    /**
     * Reads the three day values saved by importData, using 0 for any that are missing, and
     * returns them as decimal strings. The returned map is the shared params field, so a later
     * call clears and refills the same object that an earlier caller may still hold.
     */
    public HashMap loadParameters()
    {
        int firstDay = prefs.getInt("firstDay", 0);
        int firstValidDay = prefs.getInt("firstValidDay", 0);
        int lastValidDay = prefs.getInt("lastValidDay", 0); 

        params.clear();
        params.put("firstDay", firstDay + "");
        params.put("firstValidDay", firstValidDay + "");
        params.put("lastValidDay", lastValidDay + "");

        return params;
        
    }

    /**
     * Loads one Place by ID into table and returns it; returns null when no row matches or the
     * query fails.
     */
    public Place loadPlaces(Short id, Hashtable table)
    {
        Cursor c= null;
        try
        {
         String[] args = new String[1];
         args[0] = id + "";
         c =  db.rawQuery("SELECT * FROM " + PLACE_TABLE+" WHERE ID=?", args);

         while (c.moveToNext())
         {
             Place p = new Place();
             p.id = c.getShort(0);
             p.name = c.getString(1);


             table.put(id, p);
             return p;
         }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        }
        return null;

        
        
    }

    public void loadPOIs(Short id, Hashtable table)
    {
    }


    public void loadStopConnections(Integer id, Hashtable table)
    {


    }

    /**
     * Loads one Stop by ID together with its serving lines and stores it under id. The stop is put
     * into table before its servingLines array is filled, so an exception in the second query
     * leaves a stop in table without that array.
     */
    public void loadStops(Integer id, Hashtable table)
    {
        Cursor c= null;
        try
        {
         String[] args = new String[1];
         args[0] = id + "";
         // Created once, its single element is overwritten for each stop row.
         String[] argsServingLines = new String[1];
         c =  db.rawQuery("SELECT * FROM " + STOP_TABLE+" WHERE ID=?", args);

         while (c.moveToNext())
         {
             Stop stop = new Stop();
              stop.id= c.getInt(0);
              stop.name = c.getString(1);
              stop.placeId = c.getShort(2);
              stop.realX = c.getInt(3);
              stop.realY = c.getInt(4);
              table.put(id, stop);
              
              
              
              ArrayList<Short> servingLines = new ArrayList<Short>();
              argsServingLines[0] = stop.id + "";
              Cursor c2 =  db.rawQuery("SELECT * FROM " + SERVINGLINES_TABLE +" WHERE stopID=?", argsServingLines);
              while (c2.moveToNext())
              {
                 // Column 1 of each ServingLine row is the ID of a line serving this stop. Rows
                 // come back in the order SQLite returns them, because the query has no ORDER BY.
                 servingLines.add(c2.getShort(1));
              }
              c2.close();
              stop.servingLines = new short[servingLines.size()];
            for (int i=0; i<servingLines.size(); i++)
            {
               stop.servingLines[i] = servingLines.get(i);
            }
         }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
             if (c!=null)
                c.close();
        }
    }

    public void saveParameters(Hashtable parameters)
    {
       


    }

   


}
