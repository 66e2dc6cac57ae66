/*
 * Serves offline timetable records on demand from classpath resource files, most of them split
 * into numbered part files. At start-up initFromPermanentStorage reads index files into registries
 * that map each record ID to the number of the part file holding it. It also fully reads the
 * service restrictions, first departures and note index files into tables the caller supplies.
 * Each load method then looks up the part number, opens that one file and scans it record by
 * record until the ID matches, storing the result in the caller's table. All record reading goes
 * through readNext, which shares one byte buffer and its cursor fields, so resetStreamReader must
 * run before a different stream is read.
 */
package com.ixvatro.offline.data.dynamicLoading;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.IJPDataSerializable;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.NoteIndex;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.ServiceRestrictions;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads offline data entries on demand from resource files. The registries map
 * the ID of an entry to the index of the data file it is stored in.
 */
public class FileDynamicLoader implements IDynamicLoader {

	/**
	 * Prefix joined directly to file names such as "lines.index", so it must end with a path
	 * separator. Files are opened as resources through String's class, so a prefix without a
	 * leading slash would resolve relative to the java.lang package.
	 */
	private final String dataDir;

	/**
	 * Maps an Integer entry ID to the Short number of its part file. The HashMap registries hold
	 * IDs read as 4-byte values; the ShortRegistry ones hold IDs read as 2-byte values.
	 */
	HashMap assignedStopsRegistry = new HashMap();

	HashMap connectionInfosRegistry = new HashMap();

	ShortRegistry directionRegistry = new ShortRegistry();

	/**
	 * Filled from the same 6-byte record layout as the HashMap registries, so its IDs are read as
	 * 4-byte values.
	 */
	IntegerRegistry firstDeparturesRegistry = new IntegerRegistry();

	/**
	 * True after resetStreamReader; it tells the next readNext call to fill readBuffer from its
	 * stream before deserializing.
	 */
	private boolean isReaderReset = true;

	ShortRegistry journeyPatternRegistry = new ShortRegistry();

	/**
	 * Offset of the last byte of readBuffer that holds stream data. A read of N bytes sets it to
	 * N-1, so an empty stream gives -2 and readNext returns false at once.
	 */
	private int lastValidDataIndex = 0;

	ShortRegistry lineConnectionsRegistry = new ShortRegistry();

	ShortRegistry lineRegistry = new ShortRegistry();

	ShortRegistry noteIndexRegistry = new ShortRegistry();

	ShortRegistry noteRegistry = new ShortRegistry();

	ShortRegistry placeRegistry = new ShortRegistry();

	ShortRegistry poiRegistry = new ShortRegistry();

	/**
	 * Start offset of the record that readNext is currently deserializing.
	 */
	private int previousReadIndex = 0;

	/**
	 * Shared by all reads. Any single record must fit in these 20000 bytes, or readNext throws
	 * when a record starting at offset 0 still cannot be deserialized.
	 */
	private final byte readBuffer[] = new byte[20000];

	/**
	 * Offset in readBuffer where the next record starts; deserialize returns the offset just after
	 * the record it consumed.
	 */
	private int readIndex = 0;

	/**
	 * Filled by fillServiceRestrictions rather than from an index file, and maps a Short ID to the
	 * record itself rather than to a file number.
	 */
	HashMap serviceRestrictionsRegistry = new HashMap();

	HashMap stopsRegistry = new HashMap();

	public FileDynamicLoader(String dataDir) {
		this.dataDir = dataDir;
	}

	/**
	 * Nothing is imported by this loader.
	 * 
	 * @return Always returns 'true'.
	 */
	@Override
	public boolean importData(String directory, Hashtable serviceRestrictionToFirstDepartures) {
		return true;
	}

	/**
	 * Fills the registries and helper tables from the index and data files.
	 * 
	 * @return Always returns 'true'.
	 */
	@Override
	public boolean initFromPermanentStorage(
			Hashtable serviceRestrictionToFirstDepartures,
			Hashtable lineToFirstDepartures, Vector serviceRestrictions,
			Hashtable noteIndex) {

		// Any exception stops the remaining steps and is swallowed, so the tables may be only
		// partly filled while true is still returned.
		try {
			fillRegistry(assignedStopsRegistry, dataDir + "assignedStops.index");
			fillRegistry(connectionInfosRegistry, dataDir
					+ "connectionInfos.index");
			fillRegistry(directionRegistry, dataDir + "directions.index");
			fillRegistry(firstDeparturesRegistry, dataDir
					+ "firstDepartures.index");
			fillRegistry(journeyPatternRegistry, dataDir
					+ "journeyPatternTimes.index");
			fillRegistry(lineConnectionsRegistry, dataDir
					+ "lineConnections.index");
			fillRegistry(lineRegistry, dataDir + "lines.index");
			fillRegistry(noteIndexRegistry, dataDir + "noteIndex.index");
			fillRegistry(noteRegistry, dataDir + "notes.index");
			fillRegistry(placeRegistry, dataDir + "places.index");
			fillRegistry(poiRegistry, dataDir + "pois.index");
			fillRegistry(stopsRegistry, dataDir + "stops.index");

			// Each following step reads a new file through readNext, so the shared buffer is reset
			// before each one. Without this, leftover bytes of the previous file would be
			// deserialized as records of the next.
			resetStreamReader();

			fillServiceRestrictions(serviceRestrictions);

			resetStreamReader();

			fillHelperTables(serviceRestrictionToFirstDepartures,
					lineToFirstDepartures);

			resetStreamReader();

			fillNoteIndex(noteIndex);
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * Reads every firstDepartures_N file in turn, N = 0, 1, 2 ..., stopping at the first number
	 * with no resource. Each record's ID is appended to the list kept under its line ID. In the
	 * map kept under its service-restriction ID, the line ID is mapped to that first-departure ID,
	 * and a later record with the same service restriction and line replaces the earlier one.
	 */
	public void fillHelperTables(Hashtable serviceRestrictionToFirstDepartures,
			Hashtable lineToFirstDepartures) {

		int index = 0;
		InputStream in = "".getClass().getResourceAsStream(
				dataDir + "firstDepartures_" + index + ".efaoffline");
		// One object is reused for every record because only its id, lineID and
		// serviceRestrictionID go into the tables, each as a new boxed value.
		FirstDepartures fd = new FirstDepartures();
		long begin = System.currentTimeMillis();

		int count = 0;

		while (in != null) {
			try {
				while (readNext(in, fd)) {
					count++;
					Short lineKey = new Short(fd.lineID);
					if (!lineToFirstDepartures.containsKey(lineKey)) {
						lineToFirstDepartures.put(lineKey, new ArrayList());
					}
					ArrayList fds = (ArrayList) lineToFirstDepartures
							.get(lineKey);
					fds.add(new Integer(fd.id));

					Short key = new Short(fd.serviceRestrictionID);
					if (serviceRestrictionToFirstDepartures.containsKey(key)) {
						HashMap lineIdToFdId = (HashMap) serviceRestrictionToFirstDepartures
								.get(key);
						lineIdToFdId.put(new Short(fd.lineID), new Integer(
								fd.id));
					} else {
						HashMap lineIdToFdId = new HashMap();
						lineIdToFdId.put(new Short(fd.lineID), new Integer(
								fd.id));
						serviceRestrictionToFirstDepartures.put(key,
								lineIdToFdId);
					}

				}
			} catch (MobileOfflineJPException e) {
				// A record that cannot be read ends only this file; the loop still closes it and
				// moves on to the next part number.
				e.printStackTrace();
			}
			closeStream(in);
			index++;
			in = "".getClass().getResourceAsStream(
					dataDir + "firstDepartures_" + index + ".efaoffline");
			// Reset after the next stream is opened and before it is read, so that readNext
			// refills the buffer from that file.
			resetStreamReader();
		}
		System.out.println("Reading " + count + " first departures took "
				+ (System.currentTimeMillis() - begin) + "ms.");
	}

	/**
	 * Reads noteIndex_N files from N = 0 upward and stores each record under its own key. The loop
	 * ends at the first missing file or at the first read error, which also skips all later files.
	 */
	protected void fillNoteIndex(Hashtable noteIndex) {
		int index = 0;
		boolean done, fileFound = true;
		NoteIndex template = new NoteIndex();
		InputStream in;

		while (fileFound) {
			resetStreamReader();
			String filename = dataDir + "noteIndex_" + index + ".efaoffline";
			in = "".getClass().getResourceAsStream(filename);

			if (in == null) {
				break;
			}

			done = false;
			while (!done) {
				try {
					if (readNext(in, template)) {
						noteIndex.put(template.getKey(), template);
						// A fresh object is needed after each stored one because the table keeps
						// the object itself; reusing it would overwrite entries already stored.
						template = new NoteIndex();
					} else {
						done = true;
					}
				} catch (Exception e) {
					fileFound = false;
					break;
				}
			}
			closeStream(in);
			index++;
		}
	}

	/**
	 * Fills the given registry with data from the given file. Each registry
	 * entry consists of the itemID (a 4 byte integer) and the index of the
	 * record file this item is saved in (a 2 byte integer).
	 */
	protected void fillRegistry(HashMap registry, String filename) {
		int bytesRead = 0;
		byte header[] = new byte[6];

		InputStream in = "".getClass().getResourceAsStream(filename);

		// The loop ends when read returns -1 at end of stream, and a read shorter than 6 bytes
		// stores nothing. A missing file makes the first read throw, which is reported and returns
		// with the registry unchanged.
		while (bytesRead > -1) {
			try {
				bytesRead = in.read(header);
				if (bytesRead == 6) {
					int id = (int) DataConverter.getInstance().getDWORD(header,
							0);

					short fileIndex = (short) DataConverter.getInstance()
							.getWORD(header, 4);
					// Example: a record holding ID 70001 and file number 3 maps 70001 to 3, so a
					// later load opens the part file ending in "_3.efaoffline".
					registry.put(new Integer(id), new Short(fileIndex));
				}
			} catch (Exception e) {
				System.out.println("Error filling registry for from '"
						+ filename + "'!");
				closeStream(in);
				return;
			}
		}
		closeStream(in);

		System.out.println("'" + filename + "' has " + registry.size()
				+ " entries.");
	}

	/**
	 * Uses the same 6-byte layout as the HashMap version but stores into an array registry indexed
	 * by ID. On an error it stops reading, yet still closes the stream and prints the count.
	 */
	protected void fillRegistry(IntegerRegistry registry, String filename) {
		int bytesRead = 0;
		byte header[] = new byte[6];

		InputStream in = "".getClass().getResourceAsStream(filename);

		while (bytesRead > -1) {
			try {
				bytesRead = in.read(header);
				if (bytesRead == 6) {
					int id = (int) DataConverter.getInstance().getDWORD(header,
							0);

					short fileIndex = (short) DataConverter.getInstance()
							.getWORD(header, 4);
					// The file number is the stored value and the ID is the array position,
					// matching the add(recordID, key) parameter order.
					registry.add(fileIndex, id);
				}
			} catch (Exception e) {
				System.out.println("Error filling registry for from '"
						+ filename + "'!");
				break;
			}
		}
		closeStream(in);

		System.out.println("'" + filename + "' has " + registry.size()
				+ " entries.");
	}

	/**
	 * Reads 4-byte records: a 2-byte ID at offset 0 and a 2-byte file number at offset 2. A
	 * missing file leaves the registry empty and only prints a message.
	 */
	protected void fillRegistry(ShortRegistry registry, String filename) {
		int bytesRead = 0;
		byte header[] = new byte[4];

		InputStream in = "".getClass().getResourceAsStream(filename);
		if (in != null) {
			while (bytesRead > -1) {
				try {
					bytesRead = in.read(header);
					if (bytesRead == 4) {
						short id = (short) DataConverter.getInstance().getWORD(
								header, 0);

						short fileIndex = (short) DataConverter
								.getInstance().getWORD(header, 2);
						registry.add(fileIndex, id);
					}
				} catch (Exception e) {
					System.out.println("Error filling registry for from '"
							+ filename + "'!");
					break;
				}
			}
			closeStream(in);

			System.out.println("'" + filename + "' has " + registry.size()
					+ " entries.");
		} else {
			System.out.println("File '" + filename + "' not given.");
		}

	}

	/**
	 * Reads the single serviceRestrictions file, which has no part number, and adds each record
	 * both to the caller's vector and to serviceRestrictionsRegistry. The caller must reset the
	 * reader first.
	 */
	protected void fillServiceRestrictions(Vector serviceRestrictions) {
		InputStream in = "".getClass().getResourceAsStream(
				dataDir + "serviceRestrictions.efaoffline");
		try {
			// skip the three day values at the start of the file
			in.read(readBuffer, 0, 12);

			ServiceRestrictions sr = new ServiceRestrictions();
			// The skipped 12 bytes were read into readBuffer, but because the reader was reset,
			// this first readNext overwrites them by refilling the buffer from the stream position
			// after them.
			while (readNext(in, sr)) {
				serviceRestrictions.addElement(sr);
				// They have no index file, so the registry holds each one under its ID.
				serviceRestrictionsRegistry.put(new Short(sr.id), sr);
				// A new object is needed per record, since the vector and the registry keep
				// references to the one just added.
				sr = new ServiceRestrictions();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public int getAssignedStopsCount() {
		return assignedStopsRegistry.size();
	}

	@Override
	public int getConnectionInfoCount() {
		return connectionInfosRegistry.size();
	}

	@Override
	public int getDirectionsCount() {
		return directionRegistry.size();
	}

	@Override
	public ArrayList<Integer> getFirstDepartureIDSForLine(short lineID) {
		return null;
	}

	@Override
	public int getFirstDeparturesCount() {
		return firstDeparturesRegistry.size();
	}

	@Override
	public ArrayList<Integer> getFirstDeparturesForServiceRestrictions(
			short[] serviceRestrictionIDs, short lineID) {
		return null;
	}

	@Override
	public int getJourneyPatternCount() {
		return journeyPatternRegistry.size();
	}

	@Override
	public String getLastError() {
		return null;
	}

	@Override
	public int getLineConnectionCount() {
		return lineConnectionsRegistry.size();
	}

	@Override
	public int getLineCount() {
		return lineRegistry.size();
	}

	@Override
	public int getNoteCount() {
		return noteRegistry.size();
	}

	@Override
	public int getNoteIndexCount() {
		return noteIndexRegistry.size();
	}

	@Override
	public int getPlaceCount() {
		return placeRegistry.size();
	}

	@Override
	public int getServiceRestrictionCount() {
		return serviceRestrictionsRegistry.size();
	}

	@Override
	public int getStopConnectionCount() {
		return 0;
	}

	@Override
	public int getStopCount() {
		return stopsRegistry.size();
	}

	@Override
	public void loadAssignedStops(Integer key, Hashtable assignedStops) {
		if (key != null) {
			// An ID absent from the index leaves the table untouched.
			Short index = (Short) assignedStopsRegistry.get(key);

			if (index != null) {
				AssignedStop assignedStop = new AssignedStop();
				resetStreamReader();

				// The Short file number is concatenated as decimal text; for example, 2 gives
				// "assignedStops_2.efaoffline".
				loadEntry(dataDir + "assignedStops_" + index + ".efaoffline",
						key, assignedStop, assignedStops);
			}
		}
	}

	/**
	 * A key can have several connection-info records, so this scans the whole part file and
	 * collects every match into a list stored under the key. The list is created and stored even
	 * if no record matches, and matches are appended to any list already in the table.
	 */
	@Override
	public void loadConnectionInfos(Integer key, Hashtable table) {
		if (key != null) {
			Short index = (Short) connectionInfosRegistry.get(key);

			if (index != null) {
				ConnectionInfo ci = new ConnectionInfo();

				resetStreamReader();
				InputStream in = "".getClass().getResourceAsStream(
						dataDir + "connectionInfos_" + index + ".efaoffline");

				ArrayList listOfConnectionsInfos;
				if (table.containsKey(key)) {
					listOfConnectionsInfos = (ArrayList) table.get(key);
				} else {
					listOfConnectionsInfos = new ArrayList();
					table.put(key, listOfConnectionsInfos);
				}
				boolean done = false;
				while (!done) {
					try {
						if (readNext(in, ci)) {
							if (ci.getKey().equals(key)) {
								listOfConnectionsInfos.add(ci);
								// A new object is created only after a match; records that do not
								// match are read into the same object again.
								ci = new ConnectionInfo();
							}
						} else {
							done = true;
						}
					} catch (Exception e) {
						System.out
								.println("[FileDynamicLoader] Error loading entry '"
										+ key
										+ "' in file '"
										+ dataDir
										+ "connectionInfos_"
										+ index + ".efaoffline':");
						e.printStackTrace();
						done = true;
					}
				}
				closeStream(in);
			}
		}
	}

	/**
	 * Returns null for a key with no registry entry. Otherwise it returns the Direction object
	 * whether or not the part file held the key, so only the table shows whether it was filled.
	 */
	@Override
	public Direction loadDirections(short key, Hashtable table) {
		// getRecordID gives -1 for an unknown or out-of-range key, and the short cast keeps that
		// value as -1.
		short index = (short) directionRegistry.getRecordID(key);
		Direction dir;

		if (index < 0) {
			dir = null;
		} else {
			dir = new Direction();

			resetStreamReader();
			loadEntry(dataDir + "directions_" + index + ".efaoffline", key,
					dir, table);
		}

		return dir;
	}

	/**
	 * Scans the file, reusing template for each record, until one whose getKey equals key is
	 * stored in the table. Since boxed values compare equal only within the same wrapper type, key
	 * must match the type of getKey's result. End of file or any exception ends the scan, and
	 * callers reset the reader before calling.
	 */
	protected void loadEntry(String filename, Object key,
			IJPDataSerializable template, Hashtable table) {

		InputStream in = "".getClass().getResourceAsStream(filename);
		boolean done = false;

		while (!done) {
			try {
				if (readNext(in, template)) {
					if (template.getKey().equals(key)) {
						table.put(key, template);
						done = true;
					}
				} else {
					done = true;
				}
			} catch (Exception e) {
				System.out.println("[FileDynamicLoader] Error loading entry '"
						+ key + "' in file '" + filename + "':");
				e.printStackTrace();
				done = true;
			}
		}
		closeStream(in);
	}

	/**
	 * Accepts null so a stream whose resource was missing can be passed in; errors on close are
	 * ignored.
	 */
	private void closeStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Scans the part file for the record whose id equals the key. If end of file comes first, the
	 * early return still closes the stream through the finally block.
	 */
	@Override
	public void loadFirstDepartures(Integer key,
			Hashtable serviceRestrictionToFirstDepartures, Hashtable firstDepartures) {
		if (key != null) {
			// IntegerRegistry returns -1 for IDs never added or beyond the end of its array.
			int index = firstDeparturesRegistry.getRecordID(key);

			if (index >= 0) {
				FirstDepartures fd = new FirstDepartures();

				resetStreamReader();
				InputStream in = "".getClass().getResourceAsStream(
						dataDir + "firstDepartures_" + index + ".efaoffline");
				int fdId = key.intValue();

				try {
					do {
						if (!readNext(in, fd)) {
							return;
						}
					} while (fd.id != fdId);

					// Reached only when the loop stopped on a matching id, so fd holds that
					// record.
					firstDepartures.put(key, fd);
				} catch (Exception e) {
					System.out
							.println("[FileDynamicLoader] Error loading entry '"
									+ key
									+ "' in file '"
									+ dataDir
									+ "firstDepartures_"
									+ index
									+ ".efaoffline':");
					e.printStackTrace();
				} finally {
					closeStream(in);
				}
			}

		}
	}

	/**
	 * Uses the same scan as loadFirstDepartures, comparing each record's short id with the key.
	 */
	@Override
	public void loadJourneyPatternTimes(Short key, Hashtable table) {
		if (key != null) {
			int index = journeyPatternRegistry.getRecordID(key.shortValue());

			if (index >= 0) {
				JourneyPatternTime jp = new JourneyPatternTime();

				resetStreamReader();
				short jpId = key.shortValue();
				InputStream in = "".getClass().getResourceAsStream(
						dataDir + "journeyPatternTimes_" + index
								+ ".efaoffline");

				try {
					do {
						if (!readNext(in, jp)) {
							return;
						}
					} while (jp.id != jpId);

					table.put(key, jp);
				} catch (Exception e) {
					System.out
							.println("[FileDynamicLoader] Error loading entry '"
									+ key
									+ "' in file '"
									+ dataDir
									+ "journeyPatternTimes_"
									+ index
									+ ".efaoffline':");
					e.printStackTrace();
				} finally {
					closeStream(in);
				}

			}
		}
	}

	@Override
	public void loadLineConnections(Short key, Hashtable table) {
		if (key != null) {
			short index = (short) lineConnectionsRegistry
					.getRecordID(key.shortValue());

			if (index >= 0) {
				LineConnection lc = new LineConnection();

				resetStreamReader();
				loadEntry(dataDir + "lineConnections_" + index + ".efaoffline",
						key, lc, table);
			}
		}
	}

	/**
	 * Uses the same scan as loadFirstDepartures over the lines part file named by lineRegistry.
	 */
	@Override
	public void loadLines(Short key, Hashtable table) {
		if (key != null) {
			short index = (short) lineRegistry.getRecordID(key.shortValue());

			if (index >= 0) {
				Line line = new Line();

				resetStreamReader();
				InputStream in = "".getClass().getResourceAsStream(
						dataDir + "lines_" + index + ".efaoffline");
				short lineId = key.shortValue();

				try {
					do {
						if (!readNext(in, line)) {
							return;
						}
					} while (line.id != lineId);

					table.put(key, line);
				} catch (Exception e) {
					System.out
							.println("[FileDynamicLoader] Error loading entry '"
									+ key
									+ "' in file '"
									+ dataDir
									+ "lines_" + index + ".efaoffline':");
					e.printStackTrace();
				} finally {
					closeStream(in);
				}
			}
		}
	}

	@Override
	public void loadNoteIndices(Short key, Hashtable table) {
		if (key != null) {
			short index = (short) noteIndexRegistry
					.getRecordID(key.shortValue());

			if (index >= 0) {
				NoteIndex ni = new NoteIndex();

				resetStreamReader();
				loadEntry(dataDir + "noteIndex_" + index + ".efaoffline", key,
						ni, table);
			}
		}
	}

	/**
	 * Returns null when the key has no registry entry. Otherwise it returns the Note object, which
	 * the table holds only if the file contained the key.
	 */
	@Override
	public Note loadNotes(Short key, Hashtable table) {
		Note note = null;

		if (key != null) {
			short index = (short) noteRegistry.getRecordID(key.shortValue());

			if (index >= 0) {
				note = new Note();

				resetStreamReader();
				loadEntry(dataDir + "notes_" + index + ".efaoffline", key,
						note, table);
			}
		}

		return note;
	}

	/**
	 * Reads the first three 4-byte values of the serviceRestrictions file, the same 12 bytes that
	 * fillServiceRestrictions skips, and returns them as decimal strings under firstDay,
	 * firstValidDay and lastValidDay. These reads bypass readNext, so the shared buffer is not
	 * touched.
	 */
	@Override
	public HashMap loadParameters() {
		HashMap params = new HashMap();
		byte[] header = new byte[4];

		InputStream in = "".getClass().getResourceAsStream(
				dataDir + "serviceRestrictions.efaoffline");

		try {
			in.read(header);
			int firstDay = (int) DataConverter.getInstance().getDWORD(header,
					0);

			in.read(header);
			int firstValidDay = (int) DataConverter.getInstance().getDWORD(
					header, 0);

			in.read(header);
			int lastValidDay = (int) DataConverter.getInstance().getDWORD(
					header, 0);

			params.put("firstDay", new StringBuilder(String.valueOf(firstDay))
					.toString());
			params.put("firstValidDay", new StringBuilder(
					String.valueOf(firstValidDay)).toString());
			params.put("lastValidDay", new StringBuilder(String
					.valueOf(lastValidDay)).toString());

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(in);
		}

		return params;
	}

	/**
	 * Behaves like loadNotes: null without a registry entry, otherwise the Place object, whether
	 * filled or not.
	 */
	@Override
	public Place loadPlaces(Short key, Hashtable places) {
		Place place = null;

		if (key != null) {
			int index = placeRegistry.getRecordID(key.shortValue());

			if (index >= 0) {
				place = new Place();

				resetStreamReader();
				loadEntry(dataDir + "places_" + index + ".efaoffline", key,
						place, places);
			}
		}

		return place;
	}

	@Override
	public void loadPOIs(Short key, Hashtable table) {
	}

	@Override
	public void loadStopConnections(Integer key, Hashtable table) {
	}

	/**
	 * Uses the HashMap registry because stop IDs are read as 4-byte values, then scans like
	 * loadFirstDepartures for a record whose id equals the key.
	 */
	@Override
	public void loadStops(Integer key, Hashtable table) {
		if (key != null) {
			Short index = (Short) stopsRegistry.get(key);

			if (index != null) {
				Stop s = new Stop();

				resetStreamReader();
				int stopId = key.intValue();

				InputStream in = "".getClass().getResourceAsStream(
						dataDir + "stops_" + index + ".efaoffline");

				try {
					do {
						if (!readNext(in, s)) {
							return;
						}
					} while (s.id != stopId);

					table.put(key, s);
				} catch (MobileOfflineJPException e) {
					e.printStackTrace();
				} finally {
					closeStream(in);
				}
			}
		}
	}

	/**
	 * Reads the next entry from the given file.
	 * 
	 * @param in
	 *            The input stream to be read from.
	 * @return Returns true if reading was successful.
	 * @throws MobileOfflineJPException
	 */
	protected synchronized boolean readNext(InputStream in,
			IJPDataSerializable object) throws MobileOfflineJPException {

		boolean found = false;

		// After a reset, the first call fills the buffer from the stream's current position; later
		// calls continue from readIndex in the bytes already buffered.
		if (isReaderReset) {
			try {
				// Subtracting 1 turns the byte count into the offset of the last byte, so 20000
				// bytes read gives 19999, and an empty stream gives -1 - 1 = -2.
				lastValidDataIndex = in.read(readBuffer, 0, readBuffer.length)-1;
			} catch (IOException e) {
				e.printStackTrace();
			}
			isReaderReset = false;

		}

		if (readIndex <= lastValidDataIndex) {

			do {
				previousReadIndex = readIndex;

				try {
					readIndex = object.deserialize(readBuffer, readIndex);
					found = true;
					break;
				}

				catch (MobileOfflineJPException e) {
					// A failure at offset 0 means a full buffer starting with this record still
					// cannot be deserialized, so shifting and refilling could not help.
					if (readIndex == 0) {
						// buffer not read at all but cannot be deserialized
						throw new MobileOfflineJPException(
								"Reading from stream failed: The buffer is not yet read at all but the data cannot be deserialized!");
					}

					// move unread data to the beginning of the buffer
					int tail = lastValidDataIndex + 1 - readIndex;
					// Example: lastValidDataIndex 19999 and readIndex 19950 give a tail of 50, so
					// bytes 19950..19999 move to 0..49 and up to 19950 new bytes are read in after
					// them.
					for (int i = readIndex; i <= lastValidDataIndex; i++) {
						readBuffer[i - readIndex] = readBuffer[i];
					}

					try {
						int bytesRead=in.read(readBuffer,tail,readBuffer.length-tail);
						if (bytesRead>0) {
							// With 19950 new bytes after a tail of 50, the last valid offset
							// becomes 50 + 19950 - 1 = 19999; fewer bytes near the end of the
							// stream give a smaller value.
							lastValidDataIndex = tail + bytesRead-1;
							
						} else {
							// The stream has no more bytes, so the search ends with found still
							// false and the incomplete bytes at the end yield no record.
							break; // no more data in the stream
								
						}

					} catch (IOException ioe) {

						throw new MobileOfflineJPException(ioe.getMessage());

					}

					// The retry starts at the shifted record, which is now at offset 0.
					readIndex = 0;

				}

			} while (readIndex <= lastValidDataIndex);
		}

		return found;
	}

	/**
	 * Resets the internal stream reader. This should be done in between two
	 * files since the stream reader contains data from the previous file.
	 */
	protected synchronized void resetStreamReader() {
		// readIndex must be 0 so the first record of the next stream is read from the start of the
		// refilled buffer. lastValidDataIndex is overwritten by that refill.
		readIndex = 0;
		previousReadIndex = 0;
		lastValidDataIndex = readBuffer.length-1;
		isReaderReset = true;

	}

	@Override
	public void saveParameters(Hashtable parameters) {

	}

	/**
	 * Maps a non-negative integer ID to a file number through a plain array indexed by the ID,
	 * with -1 marking IDs never added. Memory grows with the largest ID, not with the number of
	 * entries.
	 */
	public class IntegerRegistry {
		private int[] keys = new int[1024];

		private int size = 0;

		public IntegerRegistry() {
			Arrays.fill(keys, -1);
		}

		/**
		 * Gives every ID in the list the same file number; the list must hold Integer values.
		 */
		public void add(int recordID, ArrayList ids) {
			for (int i = 0; i < ids.size(); i++) {
				Integer key = (Integer) ids.get(i);
				add(recordID, key.intValue());
			}
		}

		public void add(int recordID, int key) {
			// Keys must be non-negative, because the key is used directly as the array index.
			if (key >= keys.length) {
				enlargeTo(key + 1);
			}

			keys[key] = recordID;
			// size counts calls, so adding the same key twice counts it twice while the array
			// keeps only the later file number.
			size++;
		}

		public void clear() {
			keys = new int[1024];
			Arrays.fill(keys, -1);
			size = 0;
		}

		/**
		 * Grows by at least 1024 slots: from length 1024, a request for 1501 becomes 2048, while a
		 * request for 5001 stays 5001. New slots are set to -1 so they read as absent.
		 */
		private void enlargeTo(int newSize) {
			if ((newSize - keys.length) < 1024) {
				// grow by at least 1024 places for the future...
				newSize = keys.length + 1024;
			}

			int[] newKeys = new int[newSize];
			System.arraycopy(keys, 0, newKeys, 0, keys.length);

			for (int i = keys.length; i < newSize; i++) {
				newKeys[i] = -1;
			}

			// let the garbage collector collect the old table
			keys = null;
			keys = newKeys;
		}

		/**
		 * Percentage of slots counted by size; for example, 512 entries in 1024 slots give 50.0.
		 */
		public float getFilledPercentage() {
			return (100f * size / (float) keys.length);
		}

		/**
		 * IDs below 0 or past the end of the array return -1, the same value as an ID never added.
		 */
		public int getRecordID(int key) {
			if (key >= 0 && key < keys.length) {
				return keys[key];
			} else {
				return -1;
			}
		}

		public int size() {
			return size;
		}
	}

	/**
	 * Uses the same array layout as IntegerRegistry with short slots, so keys and file numbers
	 * must fit in a short.
	 */
	public class ShortRegistry {
		private short[] keys = new short[1024];

		private int size = 0;

		public ShortRegistry() {
			Arrays.fill(keys, (short) -1);
		}

		public void add(int recordID, ArrayList ids) {
			for (int i = 0; i < ids.size(); i++) {
				Short key = (Short) ids.get(i);
				add(recordID, key.shortValue());
			}
		}

		public void add(int recordID, short key) {
			if (key >= keys.length) {
				enlargeTo(key + 1);
			}

			// recordID is narrowed to short here, so only file numbers up to 32767 are kept
			// unchanged.
			keys[key] = (short) recordID;
			size++;
		}

		public void clear() {
			keys = new short[1024];
			Arrays.fill(keys, (short) -1);
			size = 0;
		}

		private void enlargeTo(int newSize) {
			if ((newSize - keys.length) < 1024) {
				// grow by at least 1024 places for the future...
				newSize = keys.length + 1024;
			}

			short[] newKeys = new short[newSize];
			System.arraycopy(keys, 0, newKeys, 0, keys.length);

			for (int i = keys.length; i < newSize; i++) {
				newKeys[i] = -1;
			}

			// let the garbage collector collect the old table
			keys = null;
			keys = newKeys;
		}

		public float getFilledPercentage() {
			return (100f * size / (float) keys.length);
		}

		public int getRecordID(int key) {
			if (key >= 0 && key < keys.length) {
				return (int) keys[key];
			} else {
				return -1;
			}
		}

		public int size() {
			return size;
		}
	}
}
