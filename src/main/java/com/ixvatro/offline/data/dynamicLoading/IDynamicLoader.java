/*
 * Declares the operations of a loader for transit data. It offers a count query for each kind of
 * record, per-ID load methods that write records into a Hashtable the caller passes in, and
 * lookups of first departures by line or by service restrictions. It also has an import step and
 * an init from permanent storage, each reporting only a boolean, plus a load and a save of a
 * parameter table.
 */
package com.ixvatro.offline.data.dynamicLoading;

import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public interface IDynamicLoader {

    public int getAssignedStopsCount();

    public int getConnectionInfoCount();

    public int getDirectionsCount();

    public ArrayList<Integer> getFirstDepartureIDSForLine(short lineID);

    public int getFirstDeparturesCount();

    /**
     * Takes an array of service restriction ids together with one line id and returns a list of
     * Integer ids, the same element type getFirstDepartureIDSForLine returns.
     */
    public ArrayList<Integer> getFirstDeparturesForServiceRestrictions(short[] SR, short lineId);

    public int getJourneyPatternCount();

    public String getLastError();

    public int getLineConnectionCount();

    public int getLineCount();

    public int getNoteCount();

    public int getNoteIndexCount();

    public int getPlaceCount();

    public int getServiceRestrictionCount();

    public int getStopConnectionCount();

    /**
     * @return stop count
     */
    public int getStopCount();

    /**
     * The boolean result is the only outcome this signature reports back to the caller.
     */
    public boolean importData(String connection, Hashtable connectionInfos);

    public boolean initFromPermanentStorage(Hashtable connections, Hashtable connectionInfos, Vector assignedStops,
            Hashtable connectionStops);

    /**
     * The void load methods return nothing, so whatever they load reaches the caller only through
     * the table argument.
     */
    public void loadAssignedStops(Integer id, Hashtable assignedStopsTable);

    public void loadConnectionInfos(Integer id, Hashtable connectionInfoTable);

    /**
     * Unlike most load methods, this one and loadNotes and loadPlaces also return the loaded
     * object.
     */
    public Direction loadDirections(short line, Hashtable directions);

    /**
     * Takes two destination tables for a single id.
     */
    public void loadFirstDepartures(Integer id, Hashtable serviceRestrictionToFirstDepartures, Hashtable firstDeparturesTable);

    public void loadJourneyPatternTimes(Short id, Hashtable journeyPatternTable);

    public void loadLineConnections(Short id, Hashtable connectionTable);

    public void loadLines(Short id, Hashtable linesTable);

    public void loadNoteIndices(Short id, Hashtable table);

    public Note loadNotes(Short id, Hashtable notesTable);

    public void loadPOIs(Short id,  Hashtable poiTable);

    public HashMap loadParameters();

    public Place loadPlaces(Short id, Hashtable placeTable);

    public void loadStopConnections(Integer id, Hashtable connectionTable);

    public void loadStops(Integer id, Hashtable stopsTable);

    public void saveParameters(Hashtable params);

}
