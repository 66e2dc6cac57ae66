/*
 * Holds every offline timetable table (stops, lines, first departures, journey pattern times,
 * connections, notes, places, POIs and service restrictions) in one shared process-wide instance,
 * and converts between epoch milliseconds and packed yyyymmdd dates and hhmm times. Tables get
 * their data in one of two ways: loadData parses every binary table file into memory at once, or a
 * dynamic loader is set and each getter asks it to fill the table on a cache miss. With a loader
 * set, the count methods report the loader's counts instead of the table sizes. clearData empties
 * the tables and resets readyForUse, and loadData, importIntoPersistentStorage and
 * initFromPersistentStorage each call it first. Only loadData and a successful
 * initFromPersistentStorage set readyForUse.
 */
package com.ixvatro.offline.data;

import android.content.Context;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.dynamicLoading.IDynamicLoader;
import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.data.enumeration.DataEnumerator;
import com.ixvatro.offline.data.enumeration.IDataEnumerationListener;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Singleton: the private constructor leaves getInstance as the only way to obtain an instance, so
 * every caller shares these tables.
 */
public class DataManager
{
	// Base data constants
	public static final int secsPerMinute = 60;
	/**
	 * Used to turn day counts and packed hhmm times into seconds, e.g. 1 day plus 01:30 is 86400 +
	 * 3600 + 1800 = 91800 seconds.
	 */
	public static final int secsPerHour = 3600;
	public static final int secsPerDay = 86400;
	
	/**
	 * Created lazily by getInstance on the first call.
	 */
	private static DataManager instance = null;
	
	/**
	 * Encoding used for the data in this DataManager. Default: UTF-8
	 */
	public static String DATA_ENCODING = "UTF-8";
	
	/**
	 * Version of the data tables to read.
	 */
	public static String DATA_VERSION = "8";
	/**
	 * Static counter that getDirection increments once per call, whether or not a direction is
	 * found.
	 */
	public static int CallsGetDirection = 0;	
	/**
	 * Read from the service restriction file header or the persisted parameters, and passed as the
	 * base day to ServiceRestrictions.isValidOnDate.
	 */
	private int firstDay;
	/**
	 * Inclusive lower bound checked by isValidInData against packed yyyymmdd values.
	 */
	private int firstValidDay;
	/**
	 * Inclusive upper bound checked by isValidInData; clearData does not reset it or the two
	 * fields above.
	 */
	private int lastValidDay;
	
	// Data tables
	private final Hashtable<Integer, AssignedStop> assignedStops = new Hashtable<Integer, AssignedStop>();
	
	/**
	 * Keyed by the pair of line IDs packed into one int, as built in getConnectionInfo.
	 */
	public Hashtable<Integer, ArrayList<ConnectionInfo>> connectionInfos = new Hashtable<Integer, ArrayList<ConnectionInfo>>(); 
	/**
	 * Maps each enumeration listener to its DataEnumerator; only stopStopEnumeration reads or
	 * removes entries here.
	 */
	private final Hashtable dataEnumerationListeners = new Hashtable();
	

	/**
	 * Keyed by direction ID; autoboxing turns the short passed to getDirection into a Short key.
	 */
	public final Hashtable<Short, Direction> directions = new Hashtable<Short, Direction>();
	/**
	 * When non-null, getters use it to fill their table on a miss and count methods return its
	 * counts; when null, only the in-memory tables are used.
	 */
	private IDynamicLoader dynamicLoader = null;
	/**
	 * loadData raises this table's element limit to Integer.MAX_VALUE; with a dynamic loader,
	 * entries may be missing and getFirstDeparture reloads them.
	 */
	public final LastAccessRestrictedHashtable<Integer, FirstDepartures> firstDepartures = new LastAccessRestrictedHashtable<Integer, FirstDepartures>(5000);
	/**
	 * Keyed by journey pattern ID; loadData also raises this limit to Integer.MAX_VALUE.
	 */
	public final LastAccessRestrictedHashtable<Short, JourneyPatternTime> journeyPatternTimes = new LastAccessRestrictedHashtable<Short, JourneyPatternTime>(5000);
	
	/**
	 * Raw table from a Short line ID to a LineConnection, whose interchanges list the transfers to
	 * other lines.
	 */
	public final LastAccessRestrictedHashtable lineConnections = new LastAccessRestrictedHashtable(750);
	/**
	 * Raw table from a Short line ID to a Line.
	 */
	public final Hashtable lines = new Hashtable();
	
	// Stores for each line all first departure IDs for this line
	private final Hashtable lineToFirstDepartures = new Hashtable();
	
	/**
	 * Note indices by their ID
	 */
	public final Hashtable noteIndex = new Hashtable();
	
	/**
	 * Raw table from a Short note ID to a Note, created with the default limit.
	 */
	private final LastAccessRestrictedHashtable notes = new LastAccessRestrictedHashtable();
	/**
	 * Raw table from a Short place ID to a Place.
	 */
	public final LastAccessRestrictedHashtable places = new LastAccessRestrictedHashtable(10);
	/**
	 * Raw table from a Short POI ID to a POI.
	 */
	private final LastAccessRestrictedHashtable pois = new LastAccessRestrictedHashtable(20);
	/**
	 * Set only by loadData or a successful initFromPersistentStorage, and reset by clearData.
	 */
	private boolean readyForUse = false;
	/**
	 * Searched linearly by getServiceRestrictions and getServiceRestrictionIdsForDate; in loader
	 * mode it is filled by initFromPermanentStorage.
	 */
	public final Vector serviceRestrictions = new Vector();
	/**
	 * Two-level lookup: service restriction ID, then line ID, to one first departure ID.
	 */
	private final Hashtable<Short, Hashtable<Short, Integer>> serviceRestrictionToFirstDepartures = new Hashtable();
	/**
	 * Raw table from an Integer stop ID to a StopConnection.
	 */
	private final Hashtable stopConnections = new Hashtable();
	/**
	 * Raw table from an Integer stop ID to a Stop; getStop(String) scans it linearly.
	 */
	public final Hashtable stops = new Hashtable();
	
	/**
	 * Maps every ID in ids to the same boxed recordId; an ID already present in the registry is
	 * overwritten, so the last call wins.
	 */
	public static void addToDataRegistry(HashMap registry, ArrayList ids, int recordId) {
		Integer recId = new Integer(recordId);
		for (int i = 0; i < ids.size(); i++) {
			registry.put(ids.get(i), recId);
		}
	}
	
	/**
	 * Returns how many days of the year come before the first day of the given month, e.g. month 3
	 * gives 59, or 60 when year % 4 == 0; a month outside 1..12 matches no case and starts from 0.
	 */
	private static int daysBeforeMonth(int month, int year) {
		int days = 0;
		switch (month) {
		case 1:
			days = 0;
			break;
		case 2:
			days = 31;
			break;
		case 3:
			days = 59;
			break;
		case 4:
			days = 90;
			break;
		case 5:
			days = 120;
			break;
		case 6:
			days = 151;
			break;
		case 7:
			days = 181;
			break;
		case 8:
			days = 212;
			break;
		case 9:
			days = 243;
			break;
		case 10:
			days = 273;
			break;
		case 11:
			days = 304;
			break;
		case 12:
			days = 334;
			break;
		}

		// Check for leap year
		if ((year % 4 == 0) && (month > 2)) {
			// Only months after February move past the leap day, so March 1972 gives 59 + 1 = 60.
			days++;
		}

		return days;
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static DataManager getInstance()
	{
		if (instance == null)
		{
			instance = new DataManager();
		}
		
		return instance;
	}
	
	private DataManager()
	{
	}
	
	/**
	 * Converts through midnight milliseconds and back, e.g. 19701231 plus 1 day gives 365 *
	 * 86400000 ms, which getDate turns into 19710101; a negative days value moves backwards.
	 */
	public int addDaysToDate(int date, int days)
	{
		long millis = getMillis(date, 0);
		// The 1000L literal makes the product a long, so large day counts do not overflow int
		// arithmetic.
		millis = millis + DataManager.secsPerDay * 1000L * days;
		return this.getDate(millis);
	}

	/**
	 * Prints statistics for the stops table only.
	 */
	public void CheckDataDistribution()
	{
		CheckHashMap(this.stops, "stops");
	}

	/**
	 * Prints the record count and a collision counter; every key is cast to Integer, so a table
	 * with other key types throws ClassCastException.
	 */
	public void CheckHashMap(Hashtable dataHashMap, String name)
	{
		System.out.println(name + " HashMap: ");
		
		System.out.println(dataHashMap.size() + " records");
		
		int collision = 0;
		
		Hashtable ht = new Hashtable();
		
		Iterator e = dataHashMap.keySet().iterator();
		while (e.hasNext())
		{
			// The collision counter is incremented only when ht already holds this key's hash
			// code.
			Integer curKey = (Integer) e.next();
			Integer curHash = new Integer(curKey.hashCode());
			
			if (ht.containsKey(curHash))
			{
				collision++;
				
				ht.put(curHash, ht.get(new Integer(curHash.intValue() + 1)));
			}
			
		}
		
		System.out.println(collision + " collisions");
	}

	
	/**
	 * Clears all internal data variables and returns to the initial state.
	 * 
	 * @param clearDataVersionSensitiveData if true, the line-first departure,
	 * service restriction and service restriction-first departure data are
	 * cleared as well.
	 */
	public void clearData(boolean clearDataVersionSensitiveData)
	{		
		// Tables marked version-sensitive below are kept unless requested, and
		// dataEnumerationListeners is never cleared here.
		System.out.println("Clearing data...");
		
		this.directions.clear();
		this.firstDepartures.clear();
		this.journeyPatternTimes.clear();
		this.notes.clear();
		this.noteIndex.clear();
		this.lineConnections.clear();
		this.lines.clear();
		this.places.clear();
		this.pois.clear();
		this.stops.clear();
		this.stopConnections.clear();
		this.connectionInfos.clear();
		this.assignedStops.clear();
		
		if (clearDataVersionSensitiveData)
		{
			lineToFirstDepartures.clear();
			serviceRestrictions.removeAllElements();
			serviceRestrictionToFirstDepartures.clear();
		}
		// Any getter still works afterwards, but without a dynamic loader it finds nothing until
		// data is loaded again.
		this.readyForUse = false;
	}

	/**
	 * Writes one text line per interchange of every cached line connection; in loader mode only
	 * the entries currently in the table are written.
	 */
	public void DumpLineConnections(String network, String dumpDirectory)
	{
		FileWriter out = null;

		// The directory and file name are joined with a backslash, and the file is named after the
		// network.
		String filename = dumpDirectory + "\\LineConnections."+network+".txt";
		try
		{
			out = new FileWriter(filename);
			Iterator e = lineConnections.keySet().iterator();
			while (e.hasNext())
			{
				Short curLineID = (Short) e.next();
				LineConnection curLineConn = (LineConnection) lineConnections.get(curLineID);
				
				LineConnection.Interchange[] curInterArray = curLineConn.interchanges;
				for (int i = 0; i < curInterArray.length; i++)
				{ 
					LineConnection.Interchange curInter = curInterArray[i];
					if (curInter.fromStopID == curInter.toStopID)
					{ 
						// For a transfer at the same stop the target stop is left out, giving e.g.
						// 12:4711->15(3min).
						out.write(curLineID + ":" + curInter.fromStopID + "->" + curInter.targetLineID + "(" + curInter.interchangeTime + "min)\n");
					}
					else
					{ 
						out.write(curLineID + ":" + curInter.fromStopID + "->" + curInter.targetLineID + "(" + curInter.interchangeTime + "min)" + curInter.toStopID + "\n");
					}
				}
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{	
			// The file is closed in any case; the "written" message is printed only if close
			// succeeds, and a close failure is ignored.
			if (out != null)
			{
				try 
				{
					out.close();
					System.out.println("Dump " + filename + " written");
				} 
				catch (IOException e) 
				{
				}
			}
		}
	}

	/**
	 * Writes the ID, name, motType and vmIndex of every cached line, one per text line.
	 */
	public void DumpLines(String network, String dumpDirectory)
	{
		FileWriter out = null;

		String filename = dumpDirectory + "\\Lines."+network+".txt";
		try
		{
			out = new FileWriter(filename);
			Iterator e = lines.keySet().iterator();
			while (e.hasNext())
			{
				Short curKey = (Short) e.next();
				// Goes through getLine, so in loader mode a key found during iteration is read
				// straight from the table.
				Line curLine = this.getLine(curKey.shortValue());
				
				out.write(curLine.id + " " + curLine.name + " " + curLine.motType + " " + curLine.vmIndex + "\n");
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{	
			if (out != null)
			{
				try 
				{
					out.close();
					System.out.println("Dump " + filename + " written");
				} 
				catch (IOException e) 
				{
				}
			}
		}
	}

	/**
	 * Writes one text line per stop interchange in the form stopID:lineID->targetStopID.
	 */
	public void DumpStopConnections(String network, String dumpDirectory)
	{
		FileWriter out = null;

		String filename = dumpDirectory + "\\StopConnections."+network+".txt";
		try
		{
			out = new FileWriter(filename);
			Iterator e = stopConnections.keySet().iterator();
			while (e.hasNext())
			{
				Integer curStopID = (Integer) e.next();
				StopConnection curStopConn = (StopConnection) stopConnections.get(curStopID);
				
				StopConnection.Interchange[] curInterArray = curStopConn.interchanges;
				for (int i = 0; i < curInterArray.length; i++)
				{ 
					StopConnection.Interchange curInter = curInterArray[i];
					out.write(curStopID + ":" + curInter.lineID + "->" + curInter.stopID + "\n");
				}
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{	
			if (out != null)
			{
				try 
				{
					out.close();
					System.out.println("Dump " + filename + " written");
				} 
				catch (IOException e) 
				{
				}
			}
		}
	}

	/**
	 * Writes each cached stop with its place name, coordinates and serving lines; only IOException
	 * is caught, so every place and line ID must resolve.
	 */
	public void DumpStops(String network, String dumpDirectory)
	{
		FileWriter out = null;

		String filename = dumpDirectory + "\\Stops."+network+".txt";
		try
		{
			out = new FileWriter(filename);
			Iterator e = stops.keySet().iterator();
			while (e.hasNext())
			{
				Integer curKey = (Integer) e.next();
				Stop curStop = (Stop) stops.get(curKey);
				short curPlaceID = curStop.placeId;
				// getPlace may consult the dynamic loader if the place is not cached.
				Place curPlace = this.getPlace(curPlaceID);
				
				String lineStr = "";
				// Builds a comma-separated list; every entry, including the last, ends with ", ".
				for (int i = 0; i < curStop.servingLines.length; i++)
				{
					short lineID = curStop.servingLines[i];
					Line curLine = this.getLine(lineID);
					
					lineStr += curLine.name + "(" + curLine.id + ")" + ", ";
				}
				
				// Each stop is written in the form: id [stop name][place name] xy=(x,y) lines=...
				out.write(curStop.id + " [" + curStop.name + "][" + curPlace.name + "] xy=(" + curStop.realX + "," + curStop.realY + ") lines=" + lineStr + "\n");
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{	
			if (out != null)
			{
				try 
				{
					out.close();
					System.out.println("Dump " + filename + " written");
				} 
				catch (IOException e) 
				{
				}
			}
		}
	}

	/**
	 * Tries the table first; on a miss asks the loader to add the entry to assignedStops and reads
	 * it again, returning null if it is still absent.
	 */
	public AssignedStop getAssignedStops(int stopID) {
		AssignedStop stop = null;
		Integer key = new Integer(stopID);
		if (assignedStops.containsKey(key)) {
			stop = assignedStops.get(key);
		} else {
			if (dynamicLoader != null) {
				dynamicLoader.loadAssignedStops(key, assignedStops);
				if (assignedStops.containsKey(key)) {
					stop = assignedStops.get(key);
				}
			}
		}

		return stop;
	}

	public int getAssignedStopsCount() {
		// Count methods like this one report the loader's total when a loader is set, because the
		// table then holds only what has been loaded so far.
		return (dynamicLoader != null) ? dynamicLoader.getAssignedStopsCount() : assignedStops.size();
	}

	/**
	 * Returns the list of ConnectionInfo objects for a line-to-line transfer, or null if neither
	 * the table nor the loader has one.
	 */
	public ArrayList getConnectionInfo(short fromLineID, short toLineID) {
		ArrayList<ConnectionInfo> list = null;

		int base = fromLineID << 16;
		Integer key = new Integer((base + toLineID));

		// On a miss the loader is asked to put the entry into connectionInfos under the same
		// packed key.
		if (connectionInfos.containsKey(key)) {
			list = connectionInfos.get(key);
		} else {
			if (dynamicLoader != null) {
				dynamicLoader.loadConnectionInfos(key, connectionInfos);
				if (connectionInfos.containsKey(key)) {
					list = connectionInfos.get(key);
				}
			}
		}

		return list;
	}

	public int getConnectionInfoCount() {
		return (dynamicLoader != null) ? dynamicLoader.getConnectionInfoCount()
				: connectionInfos.size();
	}

	/**
	 * Converts epoch milliseconds to a packed yyyymmdd int using whole UTC days, e.g. 91800000 ms
	 * is day 0 and gives 19700101.
	 */
	public int getDate(long millis) {
		// Calculate number of days
		long days = millis / 1000 / secsPerDay;
		// Starts from 1970 and subtracts whole years until fewer days remain than the current year
		// holds.
		int year = 1970;

		// First compute year
		boolean foundYear = false;
		// Holds the length of the year being tested; it starts at 365 for 1970.
		int daysInNextYear = 365;
		int i = 1970;
		while (!foundYear) {
			if (days >= daysInNextYear) {
				days -= daysInNextYear;

				// Leap year
				if ((i + 1) % 4 == 0) {
					// i + 1 is the next year to be tested, so after 1971 is consumed the length
					// becomes 366 for 1972.
					daysInNextYear = 366;
				} else {
					daysInNextYear = 365;
				}

				year++;
			} else {
				// Year found
				foundYear = true;
			}

			i++;
		}

		// Now compute month
		days++;
		// The month loop counts days from 1, so the first day of the year is day 1; if no later
		// month start is reached the date falls in December.
		int month = 12;
		for (int k = 1; k <= 12; k++) {
			// Stops at the first month that begins on or after the current day; the date lies in
			// the month before, e.g. day 60 of 1972 stops at March (60 - 60 = 0), so the month is
			// February.
			if ((days - daysBeforeMonth(k, year)) <= 0) {
				month = k - 1;
				break;
			}
		}

		// Compute day
		int day = (int) (days - daysBeforeMonth(month, year));

		// Continuing the example, day = 60 - 31 = 29, giving 1972 * 10000 + 2 * 100 + 29 =
		// 19720229.
		int date = (year * 10000) + (month * 100) + day;

		return date;
	}

	/**
	 * Returns the cached direction or, on a miss, what the loader returns after filling the table;
	 * without a loader a miss yields null.
	 */
	public Direction getDirection(short id) {
		Direction dir;
		// Counted before the lookup, so cache hits and misses both count.
		CallsGetDirection++;
		if (directions.containsKey(id)) {
			dir = directions.get(id);
		} else {
			if (dynamicLoader != null) {
				// Unlike most getters here, the loader's return value is used directly rather than
				// read back from the table.
				dir = dynamicLoader.loadDirections(id, directions);
			} else {
				dir = null;
			}
		}

		return dir;
	}

	public int getDirectionsCount() {
		return (dynamicLoader != null) ? dynamicLoader.getDirectionsCount() : directions.size();
	}

	public int getFirstDay() {
		return firstDay;
	}

	/**
	 * Boxes the ID and uses the Integer overload.
	 */
	public FirstDepartures getFirstDeparture(int id) {
		Integer key = new Integer(id);
		return getFirstDeparture(key);
	}

	/**
	 * Returns the cached first departures or loads them through the loader; null if neither has
	 * them.
	 */
	public FirstDepartures getFirstDeparture(Integer key) {
		FirstDepartures departures = null;

		// Uses get and a null check rather than containsKey, so a single lookup decides hit or
		// miss.
		FirstDepartures fd = firstDepartures.get(key);
		if (fd != null) {
			departures = fd;
		} else {
			if (dynamicLoader != null) {
				// The loader also receives serviceRestrictionToFirstDepartures along with the
				// target table, and may add to both.
				dynamicLoader
						.loadFirstDepartures(key, serviceRestrictionToFirstDepartures, firstDepartures);
				FirstDepartures fd1 = firstDepartures.get(key);
				if (fd1 == null) {
					System.out.println("First departure " + key.intValue()
							+ " not found in dynamic loader!");
				} else {
					departures = fd1;
				}
			}
		}

		return departures;
	}

	/**
	 * Collects the FirstDepartures of a line, preferring the loader's ID list and falling back to
	 * lineToFirstDepartures.
	 */
	public ArrayList getFirstDepartureForLine(short lineID) {
		ArrayList fds = new ArrayList();

		Short lineKey = new Short(lineID);

		ArrayList fdIDs = null;
		// A null result from the loader means it has no list, not an empty one, and triggers the
		// fallback below.
		if (dynamicLoader != null) {
			fdIDs = dynamicLoader.getFirstDepartureIDSForLine(lineID);
		}

		// Without a loader, and when the line is not in lineToFirstDepartures either, fdIDs stays
		// null and the loop below throws a NullPointerException.
		if (fdIDs == null) {
			// No IDs from dynamic loader, get from memory
			fdIDs = (ArrayList) lineToFirstDepartures.get(lineKey);
		}

		// Get actual first departure for ID
		for (int i = 0; i < fdIDs.size(); i++) {
			// Each ID is resolved through getFirstDeparture, which may load it on demand.
			Integer fdID = (Integer) fdIDs.get(i);

			FirstDepartures fd = this.getFirstDeparture(fdID);

			// IDs that resolve to nothing are skipped, so the result may be shorter than the ID
			// list.
			if (fd != null) {
				fds.add(fd);
			}
		}

		return fds;
	}

	public int getFirstDeparturesCount() {
		return (dynamicLoader != null) ? dynamicLoader.getFirstDeparturesCount() : firstDepartures
				.size();
	}

	/**
	 * Returns the first departure IDs of one line for the given service restrictions, from the
	 * loader if it answers, else from the in-memory two-level table.
	 */
	public ArrayList<Integer> getFirstDeparturesIDs(short[] serviceRestrictionIDs, short lineID) {
		ArrayList<Integer> fds;
		// A null result from the loader falls through to the in-memory assembly; a non-null list,
		// even an empty one, is returned as is.
		if (dynamicLoader != null) {
			fds = dynamicLoader.getFirstDeparturesForServiceRestrictions(serviceRestrictionIDs,
					lineID);
			if (fds != null) {
				return fds;
			}
		}

		// no IDs from a dynamic loader -> assemble via service restrictions
		fds = new ArrayList<Integer>();
		// Gives at most one ID per restriction, in the order of serviceRestrictionIDs;
		// restrictions or lines with no entry are skipped, and an empty array gives an empty list.
		for (int j = 0; j < serviceRestrictionIDs.length; j++) {
			Hashtable<Short, Integer> lineDepartures = serviceRestrictionToFirstDepartures
					.get(serviceRestrictionIDs[j]);
			if (lineDepartures != null) {
				Integer fdId = lineDepartures.get(lineID);
				if (fdId != null) {
					fds.add(fdId);
				}
			}
		}

		return fds;
	}

	public int getFirstValidDay() {
		return firstValidDay;
	}

	// 0 = no time
	// -1 = not possible
	public int getInterchangeTime(short fromLineID, short toLineID, int fromStopID, int toStopID) {
		// Stays -1 when no interchange matches all three of fromStopID, toStopID and targetLineID.
		int result = -1;
		// A negative line ID on either side skips the lookup and gives 0.
		if ((fromLineID >= 0) && (toLineID >= 0)) {
			LineConnection.Interchange[] interchanges = this.getLineConnections(fromLineID);
			if (interchanges != null) {
				for (int i = 0; i < interchanges.length; i++) {
					LineConnection.Interchange inter = interchanges[i];
					if ((inter.fromStopID == fromStopID) && (inter.toStopID == toStopID)
							&& (inter.targetLineID == toLineID)) {
						result = inter.interchangeTime;
						break;
					}
				}
			}
		} else {
			// E.g. fromLineID -1 and any toLineID returns 0 without looking up connections.
			result = 0;
		}

		return result;
	}

	public int getJourneyPatternCount() {
		return (dynamicLoader != null) ? dynamicLoader.getJourneyPatternCount()
				: journeyPatternTimes.size();
	}

	/**
	 * Same pattern as getFirstDeparture: a get with a null check, then one loader attempt, else
	 * null.
	 */
	public JourneyPatternTime getJourneyPatternTime(short id) {
		JourneyPatternTime time = null;

		JourneyPatternTime jpt = journeyPatternTimes.get(id);
		if (jpt != null) {
			time = jpt;
		} else {
			if (dynamicLoader != null) {
				dynamicLoader.loadJourneyPatternTimes(id, journeyPatternTimes);
				JourneyPatternTime jpt1 = journeyPatternTimes.get(id);
				if (jpt1 != null) {
					time = jpt1;
				}
			}
		}

		return time;
	}

	public int getLastValidDay() {
		return lastValidDay;
	}

	/**
	 * Boxes the ID and uses the Short overload, which holds the lookup logic.
	 */
	public Line getLine(short id) {
		Short key = new Short(id);
		return getLine(key);
	}

	/**
	 * Looks in the lines table and, on a miss, lets the loader add the line to it; null if it is
	 * still absent.
	 */
	public Line getLine(Short key) {
		Line line = null;

		if (lines.containsKey(key)) {
			line = (Line) lines.get(key);
		} else {
			if (dynamicLoader != null) {
				dynamicLoader.loadLines(key, lines);
				if (lines.containsKey(key)) {
					line = (Line) lines.get(key);
				}
			}
		}

		return line;
	}

	public int getLineConnectionCount() {
		return (dynamicLoader != null) ? dynamicLoader.getLineConnectionCount() : lineConnections
				.size();
	}

	/**
	 * Never returns null for a miss: an unknown line, or no loader, gives an empty array.
	 */
	public LineConnection.Interchange[] getLineConnections(short id) {
		Short key = new Short(id);
		LineConnection.Interchange[] interchanges;

		if (lineConnections.containsKey(key)) {
			LineConnection lc = (LineConnection) lineConnections.get(key);
			interchanges = lc.interchanges;
		} else {
			if (dynamicLoader != null) {
				dynamicLoader.loadLineConnections(key, lineConnections);
				// The loader may add nothing for this key, in which case the result is empty.
				if (!lineConnections.containsKey(key)) {
					interchanges = new LineConnection.Interchange[0];
				} else {
					LineConnection lc = (LineConnection) lineConnections.get(key);
					interchanges = lc.interchanges;
				}
			} else {
				interchanges = new LineConnection.Interchange[0];
			}
		}

		return interchanges;
	}

	public int getLineCount() {
		return (dynamicLoader != null) ? dynamicLoader.getLineCount() : lines.size();
	}

	/**
	 * Inverse of getDate plus getTime: packed yyyymmdd and hhmm to UTC epoch milliseconds, e.g.
	 * 19700102 at 130 gives (86400 + 3600 + 1800) * 1000 = 91800000.
	 */
	public long getMillis(int date, int time) {
		// Unpack date
		int year = date / 10000;
		// Takes the middle two digits, e.g. 19720229 % 10000 = 229, and 229 / 100 = 2.
		int month = (date % 10000) / 100;
		int day = date % 100;

		// Unpack time
		int hour = time / 100;
		int minute = time % 100;

		// Counts 365 days per full year before the target year; the leap days are added below.
		long days = (year - 1970) * 365;

		// Count leap years
		for (int i = 1972; i < year; i += 4) {
			// Adds one day for each of 1972, 1976, ... before the target year; the target year's
			// own leap day comes from daysBeforeMonth.
			days += 1;
		}

		// Add days to beginning of this month (includes the leap day of this year)
		days += daysBeforeMonth(month, year);

		// Days are counted from 1 within the month, so the 1st adds nothing.
		days += (day - 1);

		// Hours and minutes come from the hhmm value, e.g. 130 gives 1 hour and 30 minutes.
		long secs = days * secsPerDay + hour * secsPerHour + minute * secsPerMinute;

		long millis = secs * 1000;

		return millis;
	}

	/**
	 * Like getDirection, a miss uses the loader's return value directly and gives null without a
	 * loader.
	 */
	public Note getNote(short id) {
		Note note;

		Short key = new Short(id);

		if (notes.containsKey(key)) {
			note = (Note) notes.get(key);
		} else {
			if (dynamicLoader != null) {
				note = dynamicLoader.loadNotes(key, notes);
			} else {
				note = null;
			}
		}

		return note;
	}

	public int getNoteCount() {
		return (dynamicLoader != null) ? dynamicLoader.getNoteCount() : notes.size();
	}

	/**
	 * Linear scan of the in-memory noteIndex only; it never calls the loader and returns the first
	 * match found, or null.
	 */
	public NoteIndex getNoteIndex(int firstDepartureID, short sequenceNumber) {
		// Hashtable iteration order is unspecified, so with several matching entries any one may
		// be returned.
		Iterator enumer = noteIndex.keySet().iterator();
		while (enumer.hasNext()) {
			Short key = (Short) enumer.next();
			NoteIndex ni = (NoteIndex) noteIndex.get(key);

			if ((ni.firstDepartureID == firstDepartureID)
					&& (ni.sequenceNumber == sequenceNumber)) {
				return ni;
			}
		}

		return null;
	}

	/**
	 * Lookup by ID, with a loader fallback that adds the index to noteIndex on a miss.
	 */
	public NoteIndex getNoteIndex(short noteIndexID) {
		NoteIndex index = null;

		Short key = new Short(noteIndexID);
		if (noteIndex.containsKey(key)) {
			index = (NoteIndex) noteIndex.get(key);
		} else {
			if (dynamicLoader != null) {
				dynamicLoader.loadNoteIndices(key, noteIndex);
				if (noteIndex.containsKey(key)) {
					index = (NoteIndex) noteIndex.get(key);
				}
			}
		}

		return index;
	}

	public int getNoteIndexCount() {
		return (dynamicLoader != null) ? dynamicLoader.getNoteIndexCount() : noteIndex.size();
	}

	/**
	 * Returns the cached place, or the loader's return value on a miss, or null without a loader.
	 */
	public Place getPlace(short id) {
		Place place;

		Short key = new Short(id);

		if (places.containsKey(key)) {
			place = (Place) places.get(key);
		} else {
			if (dynamicLoader != null) {
				place = dynamicLoader.loadPlaces(key, places);
			} else {
				place = null;
			}
		}

		return place;
	}

	public int getPlaceCount() {
		return (dynamicLoader != null) ? dynamicLoader.getPlaceCount() : places.size();
	}

	public POI getPOI(short id) {
		POI poi = null;

		Short key = new Short(id);
		if (pois.containsKey(key)) {
			poi = (POI) pois.get(key);
		} else {
			if (dynamicLoader != null) {
				dynamicLoader.loadPOIs(key, pois);
				if (pois.containsKey(key)) {
					poi = (POI) pois.get(key);
				}
			}
		}
		return poi;
	}

	public int getServiceRestrictionCount() {
		return (dynamicLoader != null) ? dynamicLoader.getServiceRestrictionCount()
				: serviceRestrictions.size();
	}

	/**
	 * Returns the IDs of every loaded service restriction valid on the date, in vector order; an
	 * empty vector gives an empty array.
	 */
	public short[] getServiceRestrictionIdsForDate(int date) throws MobileOfflineJPException {
		ArrayList validIds = new ArrayList();

		for (int i = 0; i < serviceRestrictions.size(); i++) {
			ServiceRestrictions sr = (ServiceRestrictions) serviceRestrictions.elementAt(i);

			// Validity is judged relative to firstDay, so firstDay must be set first by loadData
			// or initFromPersistentStorage.
			if (sr.isValidOnDate(date, firstDay)) {
				validIds.add(new Short(sr.id));
			}
		}

		// Copies the boxed Shorts into a primitive array by unboxing.
		short[] ids = new short[validIds.size()];
		for (int i = 0; i < validIds.size(); i++) {
			ids[i] = (Short) validIds.get(i);
		}

		return ids;
	}

	/**
	 * Returns the first restriction with the ID, or null; the loader is never consulted.
	 */
	public ServiceRestrictions getServiceRestrictions(short id) {
		for (int i = 0; i < serviceRestrictions.size(); i++) {
			ServiceRestrictions sr = (ServiceRestrictions) serviceRestrictions.elementAt(i);

			if (sr.id == id) {
				return sr;
			}
		}

		return null;
	}

	/**
	 * Boxes the ID and uses the Integer overload.
	 */
	public Stop getStop(int id) {
		Integer key = new Integer(id);
		return getStop(key);
	}

	/**
	 * Same table-then-loader pattern as getLine, keyed by Integer stop ID.
	 */
	public Stop getStop(Integer key) {
		Stop stop = null;
		if (stops.containsKey(key)) {
			stop = (Stop) stops.get(key);
		} else {
			if (dynamicLoader != null) {
				dynamicLoader.loadStops(key, stops);
				if (stops.containsKey(key)) {
					stop = (Stop) stops.get(key);
				}
			}
		}
		return stop;
	}

	/**
	 * Case-insensitive exact name match over the cached stops, returning the first match in
	 * iteration order.
	 */
	public Stop getStop(String name) throws Exception {
		Stop stop;

		Iterator e = stops.keySet().iterator();
		while (e.hasNext()) {
			Integer stopKey = (Integer) e.next();

			stop = (Stop) stops.get(stopKey);

			// Both sides are upper-cased, so e.g. "main st" matches "Main St"; a null name throws
			// NullPointerException.
			if (stop.name.toUpperCase().equals(name.toUpperCase())) {
				return stop;
			}
		}

		// With a loader the cache may hold only part of the stops, so a miss throws instead of
		// reporting that no such stop exists.
		if (dynamicLoader != null) {
			throw new Exception("Suche \u00ef\u00bf\u00bdber Haltestellennamen nicht mit dynamic loader m\u00ef\u00bf\u00bdglich");
		}

		return null;
	}

	public int getStopConnectionCount() {
		return (dynamicLoader != null) ? dynamicLoader.getStopConnectionCount() : stopConnections
				.size();
	}

	/**
	 * Like getLineConnections, returns an empty array rather than null when nothing is found.
	 */
	public StopConnection.Interchange[] getStopConnections(int id) {
		Integer key = new Integer(id);
		StopConnection.Interchange[] interchanges;

		if (stopConnections.containsKey(key)) {
			StopConnection sc = (StopConnection) stopConnections.get(key);
			interchanges = sc.interchanges;
		} else {
			if (dynamicLoader != null) {
				dynamicLoader.loadStopConnections(key, stopConnections);
				if (!stopConnections.containsKey(key)) {
					interchanges = new StopConnection.Interchange[0];
				} else {
					StopConnection sc = (StopConnection) stopConnections.get(key);
					interchanges = sc.interchanges;
				}
			} else {
				interchanges = new StopConnection.Interchange[0];
			}
		}

		return interchanges;
	}

	public int getStopCount() {
		return (dynamicLoader != null) ? dynamicLoader.getStopCount() : stops.size();
	}

	/**
	 * Returns the UTC time of day as hhmm, e.g. 91800000 ms is 01:30, giving 130.
	 */
	public int getTime(long millis) {
		// GMT matches getMillis and getDate, which work in whole UTC days.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(millis));

		// Hours times 100 plus minutes gives the packed hhmm form, e.g. 1 * 100 + 30 = 130.
		return (cal.get(Calendar.HOUR_OF_DAY) * 100) + (cal.get(Calendar.MINUTE));
	}

	/**
	 * Lets the dynamic loader import the data from a directory into its own storage; readyForUse
	 * is not set here.
	 */
	public void importIntoPersistentStorage(String directory) throws MobileOfflineJPException {
		// Clearing happens before the loader check, so the tables are emptied even when the method
		// then throws.
		clearData(true);

		if (dynamicLoader == null) {
			throw new MobileOfflineJPException(
					"Cannot import: No dynamic loading method set!");
		}

		// The loader fills serviceRestrictionToFirstDepartures during import; a false result
		// becomes an exception carrying the loader's last error.
		boolean successfullyFinished = dynamicLoader.importData(directory,
				serviceRestrictionToFirstDepartures);
		if (!successfullyFinished) {
			throw new MobileOfflineJPException("Cannot import: "
					+ dynamicLoader.getLastError());
		}
	}

	/**
	 * Prepares loader mode: the loader fills the tables that are always kept in memory, then the
	 * day bounds come from its parameters.
	 */
	public void initFromPersistentStorage() throws MobileOfflineJPException {
		// Leaves readyForUse false, so any exception below keeps the manager marked not ready.
		clearData(true);

		if (dynamicLoader == null) {
			throw new MobileOfflineJPException(
					"Cannot init: No dynamic loading method set!");
		}

		// These four tables are filled in full, while all other tables are filled on demand by the
		// getters.
		boolean loadedSuccessfully = dynamicLoader.initFromPermanentStorage(
				serviceRestrictionToFirstDepartures, lineToFirstDepartures,
				serviceRestrictions, noteIndex);
		if (!loadedSuccessfully) {
			throw new MobileOfflineJPException(
					"Cannot init: No data found or data format invalid: "
							+ dynamicLoader.getLastError());
		}

		// Load parameters
		HashMap params = dynamicLoader.loadParameters();

		// firstDay
		if (params.containsKey("firstDay")) {
			// Values are expected as numeric strings; a missing key leaves the previous value,
			// since clearData does not reset it.
			firstDay = Integer.parseInt((String) params.get("firstDay"));

			System.out.println("Setting firstDay to " + firstDay);
		}

		// firstValidDay
		if (params.containsKey("firstValidDay")) {
			firstValidDay = Integer.parseInt((String) params.get("firstValidDay"));

			System.out.println("Setting firstValidDay to " + firstValidDay);
		}

		// lastValidDay
		if (params.containsKey("lastValidDay")) {
			lastValidDay = Integer.parseInt((String) params.get("lastValidDay"));

			System.out.println("Setting lastValidDay to " + lastValidDay);
		}

		// Reached only when every earlier step succeeded.
		readyForUse = true;
	}

	public boolean isReadyForUse() {
		return readyForUse;
	}

	/**
	 * Uses the current time as a UTC date, e.g. 19720229.
	 */
	public boolean isStillValidData() {
		// Check whether timetable is still valid
		int today = this.getDate(System.currentTimeMillis());
		return isValidInData(today);
	}

	/**
	 * Inclusive range check on packed yyyymmdd values, whose numeric order matches calendar order,
	 * e.g. 20240131 < 20240201.
	 */
	public boolean isValidInData(int day) {
		// With both bounds at 0, as before any load, no real date is valid.
		return (firstValidDay <= day) && (lastValidDay >= day);
	}

	/**
	 * Loads every table file from dir into memory in a fixed order; dir is joined directly to each
	 * file name, so it must end with a separator.
	 */
	public void loadData(Context context, String dir) throws Exception {
		clearData(true);

		// Make sure that no caching is done
		firstDepartures.setMaximalNumberOfElements(Integer.MAX_VALUE);
		// These limits are not restored afterwards, so they stay at Integer.MAX_VALUE if a dynamic
		// loader is used later.
		this.journeyPatternTimes.setMaximalNumberOfElements(Integer.MAX_VALUE);
		this.pois.setMaximalNumberOfElements(Integer.MAX_VALUE);
		this.lineConnections.setMaximalNumberOfElements(Integer.MAX_VALUE);
		this.notes.setMaximalNumberOfElements(Integer.MAX_VALUE);
		this.places.setMaximalNumberOfElements(Integer.MAX_VALUE);

		byte[] data;

		// Each table has its own try block so the log names the failing table; the exception is
		// rethrown, tables loaded before it stay filled and readyForUse stays false.
		try {
			// Only this table is read with readBinaryFileAndroid; the others use readBinaryFile.
			data = DataConverter.getInstance().readBinaryFileAndroid(context,
					dir + "firstDepartures.efaoffline");
			FirstDepartures.loadFirstDepartures(serviceRestrictionToFirstDepartures,
					lineToFirstDepartures, firstDepartures, data, null);
			System.out.println("Successfully loaded " + firstDepartures.size()
					+ " first departures.");

		} catch (Exception ex) {
			System.err.println("Error reading first departures table.");
			ex.printStackTrace();
			// Rethrowing stops the load here, so later tables are not read.
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context,
					dir + "directions.efaoffline");
			Direction.loadDirections(directions, data, null);
			System.out.println("Successfully loaded " + directions.size() + " directions.");

		} catch (Exception ex) {
			System.err.println("Error reading direction table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context, dir + "notes.efaoffline");
			Note.loadNotes(notes, data, null);
			System.out.println("Successfully loaded " + notes.size() + " notes.");

		} catch (Exception ex) {
			System.err.println("Error reading note table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context,
					dir + "noteIndex.efaoffline");
			NoteIndex.loadNoteIndices(noteIndex, data);
			System.out.println("Successfully loaded " + noteIndex.size() + " note indices.");

		} catch (Exception ex) {
			System.err.println("Error reading note index table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context,
					dir + "journeyPatternTimes.efaoffline");
			JourneyPatternTime.loadJourneyPatternTimes(journeyPatternTimes, data, null);
			System.out.println("Successfully loaded " + journeyPatternTimes.size()
					+ " journey patterns.");

		} catch (Exception ex) {
			System.err.println("Error reading journey pattern time table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context, dir + "lines.efaoffline");
			Line.loadLines(lines, data);
			System.out.println("Successfully loaded " + lines.size() + " lines.");

		} catch (Exception ex) {
			System.err.println("Error reading line table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context, dir + "places.efaoffline");
			Place.loadPlaces(places, data, null);
			System.out.println("Successfully loaded " + places.size() + " places.");

		} catch (Exception ex) {
			System.err.println("Error reading place table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context, dir + "pois.efaoffline");
			POI.loadPOIs(pois, data);
			System.out.println("Successfully loaded " + pois.size() + " POIs.");

		} catch (Exception ex) {
			System.err.println("Error reading poi table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context,
					dir + "serviceRestrictions.efaoffline");

			// The file starts with three 4-byte values, firstDay, firstValidDay and lastValidDay,
			// and the restriction records follow at offset 12.
			int offset = 0;
			// getDWORD returns a long that is narrowed to int.
			firstDay = (int) DataConverter.getInstance().getDWORD(data, offset);
			offset += 4;
			firstValidDay = (int) DataConverter.getInstance().getDWORD(data, offset);
			offset += 4;
			lastValidDay = (int) DataConverter.getInstance().getDWORD(data, offset);
			offset += 4;

			// Records are appended to serviceRestrictions from the given offset onwards.
			ServiceRestrictions.loadServiceRestrictions(data, offset, serviceRestrictions);
			System.out.println("Successfully loaded " + serviceRestrictions.size()
					+ " service restrictions.");

		} catch (Exception ex) {
			System.err.println("Error reading service restriction table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context, dir + "stops.efaoffline");
			Stop.loadStops(stops, data);
			System.out.println("Successfully loaded " + stops.size() + " stops.");

		} catch (Exception ex) {
			System.err.println("Error reading stop table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context,
					dir + "lineConnections.efaoffline");
			LineConnection.loadLineConnections(lineConnections, data, null);
			System.out.println("Successfully loaded " + lineConnections.size()
					+ " line connections.");

		} catch (Exception ex) {
			System.err.println("Error reading line connection table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context,
					dir + "stopConnections.efaoffline");
			StopConnection.loadStopConnections(stopConnections, data);
			System.out.println("Successfully loaded " + stopConnections.size()
					+ " stop connections.");

		} catch (Exception ex) {
			System.err.println("Error reading stop connection table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context,
					dir + "connectionInfos.efaoffline");
			// clearData also clears connectionInfos, assignedStops and stopConnections.
			ConnectionInfo.loadConnectionInfo(connectionInfos, data);
			System.out.println("Successfully loaded " + connectionInfos.size()
					+ " connection infos.");

		} catch (Exception ex) {
			System.err.println("Error reading connection info table.");
			ex.printStackTrace();
			throw ex;
		}

		try {
			data = DataConverter.getInstance().readBinaryFile(context,
					dir + "assignedStops.efaoffline");
			AssignedStop.loadAssignedStops(assignedStops, data);
			System.out.println("Successfully loaded " + assignedStops.size()
					+ " assigned stops.");

		} catch (Exception ex) {
			System.err.println("Error reading assigned stops table.");
			ex.printStackTrace();
			throw ex;
		}

		// Reached only when all table files were read and parsed without an exception.
		this.readyForUse = true;

		return;
	}

	/**
	 * Empty: has no effect on any data.
	 */
	protected void loadParameters() {
	}

	public void saveParameters() {
	}

	/**
	 * Does not clear the tables, so entries loaded before the switch stay cached and are served
	 * first.
	 */
	public void setDynamicLoader(IDynamicLoader dynamicLoader) {
		this.dynamicLoader = dynamicLoader;
	}

	/**
	 * Stops the enumeration registered for the listener; an unregistered listener is ignored.
	 */
	public void stopStopEnumeration(IDataEnumerationListener listener) {
		if (dataEnumerationListeners.containsKey(listener)) {
			DataEnumerator enumer = (DataEnumerator) dataEnumerationListeners.get(listener);

			if (enumer != null) {
				enumer.stopEnumeration();
			}

			// The registration is removed only if there is no enumerator or it is no longer active
			// after stopping; an enumerator still active stays registered.
			if ((enumer == null) || (!enumer.isActive())) {
				dataEnumerationListeners.remove(listener);
			}
		}
	}
}
