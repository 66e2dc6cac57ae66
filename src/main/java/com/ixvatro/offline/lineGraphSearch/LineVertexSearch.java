package com.ixvatro.offline.lineGraphSearch;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.POI;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.StopConnection;
import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.pathRanking.PathEvaluator;
import com.ixvatro.offline.util.ReusablePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class LineVertexSearch {
	/**
	 * Static counters shared by all instances, counting cache hits and misses of the
	 * three-argument isTripPossible; nothing here resets them, so the printed figures add up over
	 * every search.
	 */
	public static int TRIP_POSSIBLE_HIT = 0;
	public static int TRIP_POSSIBLE_MISS = 0; 

	/**
	 * Milliseconds taken by the latest searchPaths call, measured from its start to the end of its
	 * expansion loop.
	 */
	public long executionTime; 
	/**
	 * Number of depth levels searched beyond the first level that produced results; searchPaths
	 * stops once depth reaches resultDepth plus this value, and 0 ends a search whose seed lines
	 * already serve the destination.
	 */
	private int maxPathAlternativeDepth = 1;
	/**
	 * Set true by a resetting search and cleared by cancelCalculation; searchPaths reads it only
	 * after finishing a level, so a cancel takes effect at the next level boundary.
	 */
	private boolean isRunning;

	/**
	 * Assigned stops of the destination stop, or null when it has none, in which case
	 * getFirstStopServedByLine simply uses the destination's own id.
	 */
	private AssignedStop destinationAssignedStops;
	/**
	 * Boxed Short ids of the lines serving the destination or its assigned stops, without
	 * duplicates; it selects result elements and serves as the whitelist on the last permitted
	 * level.
	 */
	private ArrayList destinationServingLines;
	private Stop[] destinationStops;

	/**
	 * Loop flag of searchPaths, reset at the start of every call.
	 */
	private boolean done;
	private int maxSearchDepth = 4;
	/**
	 * Index of the next element of origOpen to expand; everything before it has been expanded, and
	 * it is kept between calls so a non-resetting search resumes where the last one stopped.
	 */
	private int origIndex = 0;
	private AssignedStop originAssignedStops;

	private ArrayList originServingLines;
	private Stop[] originStops; 

	private int today;

	private int tomorrow;

	/**
	 * Depth at which results first appeared; searchPaths sets the sentinel Integer.MAX_VALUE-100
	 * while none are found, and -1 means no search has run.
	 */
	private int resultDepth = -1;

	private PathEvaluator pathEval = null;
	private final DataManager dataMgr = DataManager.getInstance();
	/**
	 * Per-line memo of pathEval's first-departure lists for today, keyed by boxed line id and
	 * cleared on every resetting search.
	 */
	private final HashMap firstDeparturesForTodayCache = new HashMap();
	private final HashMap firstDeparturesForTomorrowCache = new HashMap();
	
	/**
	 * Upper bound both on the number of open path elements and on the size of the fixed element
	 * pool.
	 */
	public static final int MAX_PATHS = 25000;
	/**
	 * Every path element generated by the current pair search, in breadth-first order because
	 * successors are appended at the end; elements are never removed during a search, so
	 * generateResults rescans all levels each time.
	 */
	private final Vector origOpen = new Vector();
	private boolean useFixedPoolSize = false;

	private ReusablePool pathElementPool = null;

	/**
	 * Memo of isConnectionPossible keyed by the string "origin:line:destination"; it is not
	 * cleared anywhere here because its answer does not depend on the time window.
	 */
	private final LastAccessRestrictedHashtable connectionPossibleCache = new LastAccessRestrictedHashtable(500);


	/**
	 * Memo of trip feasibility under the same key format; setTimeWindow clears it because each
	 * stored answer depends on calculationTime and latestTime.
	 */
	private final LastAccessRestrictedHashtable tripPossibleCache = new LastAccessRestrictedHashtable(1000);
	/**
	 * Start time of the window used for today's trip lookups; tomorrow's lookups start at midnight
	 * instead.
	 */
	private long calculationTime = 0;
	/**
	 * Latest departure time a trip may have to count as possible, applied to both today's and
	 * tomorrow's trips.
	 */
	private long latestTime;
	
	/**
	 * Memo from boxed service restriction id to a Boolean validity for the current calculation,
	 * cleared on each resetting search.
	 */
	private final HashMap srValidForThisCalculation = new HashMap();

	/**
	 * Statistics on how getSuccessors treated interchanges; they are reset by a resetting search
	 * and printed at its end.
	 */
	private int interchangesUsedCount = 0;

	private int interchangesDiscardedDueToNotServingDestination = 0;

	private int interchangesDiscardedDueToLineOrStopAlreadyUsed = 0;

	private int interchangesDiscardedDueToSR = 0;

	private int interchangesDiscardedDueToTripNotPossible = 0;
	
	/**
	 * Accumulated milliseconds spent in each filter stage of getSuccessors, printed next to the
	 * matching discard counts.
	 */
	private long calcTimeWhitelist = 0;
	private long calcTimeAlreadyUsedCheck;
	private long calcTimeSRCheck = 0;
	private long calcTimeTripPossibleCheck;

	private int interchangesConsideredCount;
	
	/**
	 * With useFixedPools, a pool of MAX_PATHS PathElement slots is allocated up front; if the pool
	 * cannot be built the exception is printed and pathElementPool stays null.
	 */
	public LineVertexSearch(PathEvaluator pathEval, boolean useFixedPools) { 
		super();
		this.pathEval = pathEval;
		this.useFixedPoolSize = useFixedPools;

		if (useFixedPools) {
			// allocate the path element pool
			try {
				PathElement[] pathElementArray = new PathElement[MAX_PATHS];
				pathElementPool = new ReusablePool(pathElementArray, "org.mdv.mobile.offline.lineGraphSearch.PathElement");
			}
			catch (ReusablePool.ReusablePoolException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends each serving line of the stop as a boxed Short, skipping ids already present by
	 * value, and prints the stop's raw line list; for example lines {3, 5} added to [5] give [5,
	 * 3].
	 */
	protected void addServingLinesToList(Stop point, ArrayList servingLines) {
		String servingLinesText = "";
		for (int i = 0; i < point.servingLines.length; ++i) {
			Short key = new Short(point.servingLines[i]);
			if (!servingLines.contains(key)) {
				servingLines.add(key);
			}
			servingLinesText += " ";
			servingLinesText += point.servingLines[i];
		}
		System.out.println(point.name + " has serving lines: " + servingLinesText);
	}
	
	public boolean addStopConnectionsFromPaths(ArrayList paths, HashMap h) {
		boolean hasNewConnection = false;

		for (int i = 0; i < paths.size(); ++i) {
			PathElement next = (PathElement)paths.get(i);
			PathElement current = next.predecessor;
			
			while (current != null)	{
				if (insertConnection(h, current.interchangeStops, current.lineID, next.interchangeStops)) {
					hasNewConnection = true;
				}
				next = current;
				current = next.predecessor;
			}
		}
		
		return hasNewConnection;
	}

	/**
	 * Fetches or creates the StopConnection of the source stop and appends the (lineID, toStopID)
	 * interchange unless that exact pair exists; the array grows by copying into one longer by
	 * one, and the return value tells whether anything was appended.
	 */
	protected boolean addToStopConnection(HashMap stopConnections, int fromStopID, short lineID, int toStopID) {
		boolean added = false;

		StopConnection sc;
		Integer key = new Integer(fromStopID);
		if (stopConnections.containsKey(key)) {
			sc = (StopConnection)stopConnections.get(key);
		}
		else {
			sc = new StopConnection();
			sc.sourceStopID = fromStopID;
	        sc.interchanges = new StopConnection.Interchange[0];
			stopConnections.put(key, sc);
		}

		boolean needsToBeAdded = true; 
		for (int i = 0; i < sc.interchanges.length; ++i) {
			if (sc.interchanges[i].stopID == toStopID && sc.interchanges[i].lineID == lineID) {
				needsToBeAdded = false;
				break;
			}
		}
        
		if (needsToBeAdded) {
	        StopConnection.Interchange[] sci = new StopConnection.Interchange[sc.interchanges.length+1];
		    System.arraycopy(sc.interchanges, 0, sci, 0, sc.interchanges.length);
		    sc.interchanges = sci;
		    sc.interchanges[sc.interchanges.length-1] = sc.new Interchange();
		    sc.interchanges[sc.interchanges.length-1].lineID = lineID;
			sc.interchanges[sc.interchanges.length-1].stopID = toStopID;
			added = true;
		}
		
		return added;
	}

	/**
	 * An element counts as already listed only when it shares the very same interchangeStops list
	 * object (reference comparison) and the same line, so elements with equal but separate stop
	 * lists are both added.
	 */
	protected void addToSuccessorList(PathElement successor, ArrayList successorList) {
		boolean isElementInList = false;
		for (int i = 0; i < successorList.size(); ++i) {
			PathElement pe = (PathElement)successorList.get(i);
			if (pe.interchangeStops == successor.interchangeStops && pe.lineID == successor.lineID) {
				isElementInList = true;
				break;
			}
		}
		if (!isElementInList) {
			successorList.add(successor);
		}		
	}
	
	/**
	 * Only clears the running flag; the search loop notices it after the current level is
	 * expanded.
	 */
	public void cancelCalculation() {
		System.out.println("LineVertexSearch::cancelCalculation");
		isRunning = false;
	}

	/**
	 * In pooled mode the element comes from the pool as acquired, with whatever state the pool
	 * gives it; search resets the pool before each new calculation.
	 */
	protected PathElement createPathElement() throws ReusablePool.ReusablePoolException  {
		return (useFixedPoolSize ? (PathElement) pathElementPool.acquireReusable() : new PathElement());
	}
	
	/**
	 * Both branches yield an element with the given line and the stop id added to its interchange
	 * stops; the pooled branch sets these fields on the acquired element itself.
	 */
	protected PathElement createPathElement(short lineID, int stopID) throws ReusablePool.ReusablePoolException {
		PathElement element;
		
		if (useFixedPoolSize) {
			element = (PathElement)pathElementPool.acquireReusable();
			element.lineID = lineID;
			element.interchangeStops.add(new Integer(stopID));
		}
		else {
			element = new PathElement(lineID, stopID);
		}
		return element;
	}

	/**
	 * When the interchange changes stop, a footpath element at fromStopID carrying the interchange
	 * time is placed between path and the new line element, so the chain is path → footpath →
	 * successor and two elements are used; a same-stop interchange links the successor straight to
	 * path. It never returns null.
	 */
	protected PathElement createPathFromInterchange(PathElement path, LineConnection.Interchange interchange) throws ReusablePool.ReusablePoolException {
		PathElement successor;

		if (interchange.fromStopID != interchange.toStopID) {
			PathElement footwalk = createPathElement();
			footwalk.lineID = Line.LINE_ID_FOOTPATH;
			footwalk.interchangeStops.add(new Integer(interchange.fromStopID));
			footwalk.interchangeTime = interchange.interchangeTime;
			footwalk.predecessor = path;

			successor = createPathElement();
			successor.lineID = interchange.targetLineID;
			successor.interchangeStops.add(new Integer(interchange.toStopID));
			successor.predecessor = footwalk;
		}
		else {
			successor = createPathElement();
			successor.lineID = interchange.targetLineID;
			successor.interchangeStops.add(new Integer(interchange.toStopID));
			successor.predecessor = path;
		}

		return successor;
	}

	/**
	 * Expands exactly one breadth-first level: every element from origIndex onward whose depth
	 * equals that of the element at origIndex. Successors are appended behind them with another
	 * depth, so the loop ends on reaching the first of those, and the continue leaves origIndex
	 * pointing at it for the next call. It needs origIndex < origOpen.size(), which searchPaths
	 * checks before looping. It returns the level that was expanded.
	 */
	protected int expandFromOrigin(Odv origin, Odv destination, ArrayList lineWhitelist, ArrayList lineBlacklist) {
		int currentDepth = ((PathElement)origOpen.elementAt(origIndex)).getDepth();

		int depth = currentDepth;
		while ((depth == currentDepth) && (origIndex < origOpen.size())) {
			PathElement last = (PathElement)origOpen.elementAt(origIndex);
			depth = last.getDepth();  
			if (depth != currentDepth) {
				continue;
			}
			getSuccessors(last, origOpen, lineWhitelist, lineBlacklist);
			++origIndex;
			if (origOpen.size() > MAX_PATHS) {
				System.out.println("Warning: Too many possible paths have been found! Search for paths is aborted now - it might be some valid paths are missed.");
				break;
			}
		}
		return currentDepth;
	}
	
	/**
	 * Rebuilds results from scratch on every call by scanning all of origOpen: an element whose
	 * line serves the destination gets the destination-side stop of that line, and if a trip from
	 * any of its stops to that stop is possible, a tail element holding only that stop is linked
	 * after it. Duplicates as judged by PathElement.equals are skipped.
	 */
	protected void generateResults(ArrayList results, ArrayList destinationServingLines, AssignedStop destinationAssignedStops, Stop destination) {
		results.clear(); 
		for (int i = 0; i < origOpen.size(); ++i) {
			PathElement finalOriginElement = (PathElement)origOpen.elementAt(i);
			Short lineKey = new Short(finalOriginElement.lineID);
			if (destinationServingLines.contains(lineKey)) {
				int servedDestinationStopID = getFirstStopServedByLine(destinationAssignedStops, finalOriginElement.lineID, destination);
				if (isTripPossible(finalOriginElement.interchangeStops, finalOriginElement.lineID, servedDestinationStopID)) {
					PathElement finalElem = new PathElement();
					finalElem.interchangeStops.add(new Integer(servedDestinationStopID));
					finalElem.predecessor = finalOriginElement;
					if (!results.contains(finalElem)) {
						results.add(finalElem);
					}
				}
			}
		}		
	}

	/**
	 * A Stop yields a one-element array with just that stop, because the flag that would add its
	 * assigned stops is fixed to false; a POI yields the stop of each of its assigned stops in
	 * order; any other kind returns null.
	 */
	protected Stop[] getAllStops(Odv odv) {
        Stop[] assignedStops = null;
        if (odv instanceof Stop) {
            int count = 1;
            
            // assigned stops of a stop are not included
            boolean includeAssignedStops = false;
            AssignedStop as = null;
            if (includeAssignedStops) {
                count += as.assignedStops.length;
            }
            assignedStops = new Stop[count];
            assignedStops[0] = (Stop)odv;
            
            if (includeAssignedStops) {
                for (int i = 0; i < as.assignedStops.length; ++i) {
                    assignedStops[i+1] = dataMgr.getStop(as.assignedStops[i]);
                }
            }
        }
        else {
            if (odv instanceof POI) {
                POI poi = (POI)odv;
                assignedStops = new Stop[poi.assignedStops.size()];

                for (int i = 0; i < poi.assignedStops.size(); ++i) {
                    POI.AssignedStop as = (POI.AssignedStop)poi.assignedStops.elementAt(i); 
                    assignedStops[i] = DataManager.getInstance().getStop(as.stopID);
                }
            }
       }
        
        return assignedStops;
    }

	/**
	 * Memoizes pathEval's list per line; containsKey rather than a null test is used, so a null
	 * list from pathEval is cached as well.
	 */
	protected ArrayList getFirstDeparturesForToday(short lineID) {
		ArrayList fds;
		
		Short lineKey = new Short(lineID);
		if (!firstDeparturesForTodayCache.containsKey(lineKey)) {
			fds = pathEval.getFirstDeparturesForToday(lineID);
			firstDeparturesForTodayCache.put(lineKey, fds);		
		}
		else {
			fds = (ArrayList)firstDeparturesForTodayCache.get(lineKey);
		}
		return fds;
	}

	protected ArrayList getFirstDeparturesForTomorrow(short lineID) {
		ArrayList fds;
		
		Short lineKey = new Short(lineID);
		if (!firstDeparturesForTomorrowCache.containsKey(lineKey)) {
			fds = pathEval.getFirstDeparturesForTomorrow(lineID);
			firstDeparturesForTomorrowCache.put(lineKey, fds);		
		}
		else {
			fds = (ArrayList)firstDeparturesForTomorrowCache.get(lineKey);
		}
		return fds;
	}
	
	protected int getFirstStopServedByLine(AssignedStop as, short lineID, Stop destination) {
		Stop stop;
		if (as != null) {
			stop = dataMgr.getStop(as.stopID);
			for (int j = 0; j < stop.servingLines.length; ++j) {
				if (stop.servingLines[j] == lineID) {
					return stop.id;
				}
			}
			for (int i = 0; i < as.assignedStops.length; ++i) {
				stop = dataMgr.getStop(as.assignedStops[i]);
				for (int j = 0; j < stop.servingLines.length; ++j) {
					if (stop.servingLines[j] == lineID) {
						return stop.id;
					}
				}
			}
			return -1;
		}
		return destination.id;
	}

	public int getMaxPathAlternativeDepth() {
		return maxPathAlternativeDepth;
	}

	public int getMaxSearchDepth() {
		return maxSearchDepth;
	}

	/**
	 * Considers every interchange leaving elem's line and drops those whose target line is
	 * blacklisted or, when a whitelist is given, not on it; those that reuse a line or stop; those
	 * whose service restriction is invalid today and tomorrow; and those with no possible trip
	 * from elem's stops to the interchange stop. Survivors are grouped per target line, so each
	 * line appears once per expansion with all its boarding stops. Exceptions are printed and the
	 * elements gathered so far are still appended.
	 */
	public boolean getSuccessors(PathElement elem, Vector pathList, ArrayList lineWhitelist, ArrayList lineBlacklist) {
		boolean successorFound = false;

		HashMap newPathElements = new HashMap();

		try {
			LineConnection.Interchange[] possibleInterchanges  = dataMgr.getLineConnections(elem.lineID);
			for (int i = 0; i < possibleInterchanges.length; ++i) {
				LineConnection.Interchange interchange = possibleInterchanges[i];
				if (interchange != null) {
					++interchangesConsideredCount;

					Short key = new Short(interchange.targetLineID);
					
					// if there is a blacklist check if the target line is in this list
					if (lineBlacklist != null && lineBlacklist.contains(key)) {
						continue;
					}
	
					long begin = System.currentTimeMillis();
					
					if (lineWhitelist != null) {
						if (!lineWhitelist.contains(key)) { // not serving this line
							++interchangesDiscardedDueToNotServingDestination;
							calcTimeWhitelist += (System.currentTimeMillis() - begin);
							continue;
						}
					}
					calcTimeWhitelist += (System.currentTimeMillis() - begin);
					
					// check if line or stop are already used in path 
					boolean stopAlreadyUsedInPath = false;
					boolean lineAlreadyUsedInPath = false;
					// Clearing the lowest bit makes ids that differ only in that bit compare
					// equal, so 14 and 15 both become 14 for the reuse check.
					short interTargetLineID = (short)(interchange.targetLineID & ~1);
					begin = System.currentTimeMillis();
					// The walk starts at the predecessor, so elem's own line and stops are never
					// compared with the interchange.
					PathElement curElem = elem.predecessor;

					while (curElem != null) {
						if (curElem != elem.predecessor && ((curElem.lineID & ~1) == interTargetLineID )) { // last line always logically must be the same so exclude this level
							lineAlreadyUsedInPath = true;
							break;
						}
						Integer fromStopKey = new Integer(interchange.fromStopID);
						Integer toStopKey = new Integer(interchange.toStopID);
						if (curElem.interchangeStops.contains(toStopKey) || curElem.interchangeStops.contains(fromStopKey)) {
							stopAlreadyUsedInPath = true;
							break;
						}
						curElem = curElem.predecessor;
					}
					calcTimeAlreadyUsedCheck += (System.currentTimeMillis() - begin);

					if (stopAlreadyUsedInPath || lineAlreadyUsedInPath) {
					    ++interchangesDiscardedDueToLineOrStopAlreadyUsed;
						continue;
					}
					
					if (!isInterchangeValidForNow(interchange)) {
						++interchangesDiscardedDueToSR;
						continue;
					}

					begin = System.currentTimeMillis();
					if (!isTripPossible(elem.interchangeStops, elem.lineID, interchange.fromStopID)) {
						++interchangesDiscardedDueToTripNotPossible;
						calcTimeTripPossibleCheck += (System.currentTimeMillis() - begin);
						continue;
					}
					calcTimeTripPossibleCheck += (System.currentTimeMillis() - begin);
					
					// Returns before the collected elements are appended, so successors gathered
					// in this call are not added to pathList.
					if (pathList.size() > MAX_PATHS) {
						System.out.println("Warning: Too many possible paths have been found! Search for paths is aborted now - it might be some valid paths are missed.");
						return successorFound;
					}
					
					Short lineKey = new Short(interchange.targetLineID);
					// A second interchange onto a line already reached in this expansion only adds
					// its arrival stop to the existing element instead of creating a new one.
					if (newPathElements.containsKey(lineKey)) {
						PathElement p = (PathElement)newPathElements.get(lineKey);
						p.interchangeStops.add(new Integer(interchange.toStopID));
                        ++interchangesUsedCount;
					}
					else {
						PathElement p = createPathFromInterchange(elem, interchange);
						if (p != null) {
                            ++interchangesUsedCount;
                            newPathElements.put(lineKey, p);
							successorFound = true;
						}
					}
				}
 			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Elements are appended only after all interchanges are processed, in the HashMap's
		// iteration order, which is unspecified.
		Object[] values = newPathElements.values().toArray();
		for (int i = 0; i < values.length; ++i) {
			PathElement p = (PathElement)values[i];
			pathList.addElement(p);
		}
		return successorFound;
	}

	/**
	 * Records a connection for each pair in the cross product of fromStops and toStops, so 2
	 * source and 2 target stops give up to 4 interchanges. A new StopConnection goes into the map
	 * only when an interchange is actually added to it, and the return value tells whether any was
	 * added.
	 */
	protected boolean insertConnection(HashMap stopConnections, ArrayList fromStops, short lineID, ArrayList toStops) {
		boolean isAdded = false;
		
		for (int i = 0; i < fromStops.size(); ++i) {
			Integer fromKey = (Integer)fromStops.get(i);
			int fromStopID = fromKey.intValue();
			
			for (int j = 0; j < toStops.size(); ++j) {			
				Integer toKey = (Integer)toStops.get(j);
				int toStopID = toKey.intValue();
				
				StopConnection sc;

				if (!stopConnections.containsKey(fromKey)) {
					sc = new StopConnection();
			        sc.interchanges = new StopConnection.Interchange[0];
					sc.sourceStopID = fromStopID;
				}
				else {
					sc = (StopConnection)stopConnections.get(fromKey);
				}

				boolean needsToBeAdded = true; 
				for (int k = 0; k < sc.interchanges.length; ++k) {
					if (sc.interchanges[k].lineID == lineID && sc.interchanges[k].stopID == toStopID) {
						needsToBeAdded = false;
						break;
					}
				}
		        
				if (needsToBeAdded) {
					if (!stopConnections.containsKey(fromKey) ) {
						stopConnections.put(fromKey, sc);
					}
					
			        StopConnection.Interchange[] sci = new StopConnection.Interchange[sc.interchanges.length+1];
				    System.arraycopy(sc.interchanges, 0, sci, 0, sc.interchanges.length);
				    sc.interchanges = sci;
				    sc.interchanges[sc.interchanges.length-1] = sc.new Interchange();
				    sc.interchanges[sc.interchanges.length-1].lineID = lineID;
					sc.interchanges[sc.interchanges.length-1].stopID = toStopID;
					isAdded = true;
				}
			}
		}
		return isAdded;
	}

	/**
	 * True when any first-departure entry of the line runs from origin toward destination
	 * according to pathEval.isRightDirection; it uses the line's general departure list, not the
	 * day-specific ones, so time plays no part, and both outcomes are memoized.
	 */
	protected boolean isConnectionPossible(int originStopID, short lineID, int destinationStopID)	{
		boolean possible = true;
		String cacheKey = originStopID + ":" + lineID + ":" + destinationStopID;
		if (!connectionPossibleCache.containsKey(cacheKey)) {
			ArrayList fds = dataMgr.getFirstDepartureForLine(lineID);

			for (int i = 0; i < fds.size(); ++i) {
				FirstDepartures fd = (FirstDepartures)fds.get(i);
				if (pathEval.isRightDirection(fd, originStopID, destinationStopID)) {
					connectionPossibleCache.put(cacheKey, new Boolean(true));				
					return possible;
				}
			}
			possible = false;
			connectionPossibleCache.put(cacheKey, new Boolean(false));				
		}
		else {
			Boolean cached = (Boolean)connectionPossibleCache.get(cacheKey);
			possible = cached.booleanValue();
		}
		return possible;
	}

	/**
	 * A restriction is valid when its id appears in today's or tomorrow's list from pathEval. An
	 * id found in today's list returns true without being stored, so later calls look it up again,
	 * while ids settled by tomorrow's list are memoized.
	 */
	protected boolean isInterchangeValidForNow(LineConnection.Interchange interchange) {
		// 255 marks an interchange without service restriction
		if (interchange.serviceRestrictionID == 255) {
			return true;
		}
		long begin = System.currentTimeMillis();			
		Short srKey = new Short(interchange.serviceRestrictionID);
		if (!srValidForThisCalculation.containsKey(srKey)) {
			boolean isValidToday = false;
			short[] srToday = pathEval.getServRestrictIdsToday();
			for (int j = 0; j < srToday.length; ++j) {
				if (srToday[j] == interchange.serviceRestrictionID) {
					isValidToday = true;
					break;
				}
			}
			if (!isValidToday) {
				boolean isValidTomorrow = false;
				short[] srTomorrow = pathEval.getServRestrictIdsTomorrow();
				for (int j = 0; j < srTomorrow.length; ++j) {
					if (srTomorrow[j] == interchange.serviceRestrictionID) {
						isValidTomorrow = true;
						break;
					}
				}
				if (!isValidTomorrow) {
					srValidForThisCalculation.put(srKey, new Boolean(false));
					calcTimeSRCheck += (System.currentTimeMillis() - begin);
					return false;
				}
				else {
					srValidForThisCalculation.put(srKey, new Boolean(true));
				}
			}
			calcTimeSRCheck += (System.currentTimeMillis() - begin);
			return true;
		}
		Boolean isValid = (Boolean)srValidForThisCalculation.get(srKey);
		calcTimeSRCheck += (System.currentTimeMillis() - begin);
		return isValid.booleanValue();
	}
		
	/**
	 * True as soon as any first-departure entry of any line serving the stop carries one of the
	 * given restriction ids; a stop with no serving lines gives false.
	 */
	protected boolean isStopServed(Stop point, short[] serviceRestrictionIDs)	{
		for (int i = 0; i < point.servingLines.length; ++i) {
		    ArrayList fds = dataMgr.getFirstDepartureForLine(point.servingLines[i]);
			for (int j = 0; j < fds.size(); ++j) {
				FirstDepartures fd = (FirstDepartures)fds.get(j);
				for (int k = 0; k < serviceRestrictionIDs.length; ++k) {
				    if (serviceRestrictionIDs[k] == fd.serviceRestrictionID) {
						return true;
					}
				}
			}
			
		}
		return false;
	}

	/**
	 * The list holds Integer ids of first-departure records, resolved through DataManager; a trip
	 * counts only if pathEval finds one for the given time and it departs no later than
	 * latestTime. Either outcome is written under cacheKey, so a false from today's pass is
	 * overwritten by tomorrow's pass.
	 */
	protected boolean isTripPossible(ArrayList fds, int originStopID, int destinationStopID, String cacheKey, long time) {
		for (int i = 0; i < fds.size(); ++i) {
			FirstDepartures fd = DataManager.getInstance().getFirstDeparture((Integer)fds.get(i));
			FirstDepartures.Trip t = pathEval.getNextTrip(fd, originStopID, time, destinationStopID);
			if (t != null) {
				if (t.departureTime <= latestTime) {
					tripPossibleCache.put(cacheKey, new Boolean(true));
					return true;
				}
			}				
		}
		tripPossibleCache.put(cacheKey, new Boolean(false));
		return false;
	}
	
	/**
	 * True as soon as any of the boarding stops can reach the target stop on the line; each stop
	 * is checked and cached separately.
	 */
	protected boolean isTripPossible(ArrayList originStops, short lineID, int destinationStopID) {
		for (int i = 0; i < originStops.size(); ++i) {
			Integer stopKey = (Integer)originStops.get(i);
			if (isTripPossible(stopKey.intValue(), lineID, destinationStopID)) {
				return true;
			}
		}
		return false;
	}

		/**
		 * On a cache miss, today's departures are tried from calculationTime, then tomorrow's from
		 * its start; both passes use the same latestTime limit, so when latestTime falls before
		 * tomorrow's midnight no trip of tomorrow can pass.
		 */
		protected boolean isTripPossible(int originStopID, short lineID, int destinationStopID) {
		boolean result = true;
		String cacheKey = originStopID + ":" + lineID + ":" + destinationStopID;

		if (tripPossibleCache.containsKey(cacheKey)) {
			++TRIP_POSSIBLE_HIT;
			Boolean cached = (Boolean)tripPossibleCache.get(cacheKey);
			result = cached.booleanValue();
		}
		else {
			++TRIP_POSSIBLE_MISS;
			ArrayList fds = getFirstDeparturesForToday(lineID);		
			if (!isTripPossible(fds, originStopID, destinationStopID, cacheKey, calculationTime)) {
				fds = getFirstDeparturesForTomorrow(lineID);		
				// tomorrow's trips are looked for from 0:00 of tomorrow
				if (!isTripPossible(fds, originStopID, destinationStopID, cacheKey, dataMgr.getMillis(tomorrow, 0))) {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * With resetCalculation, results, per-calculation caches, statistics and the pool are cleared,
	 * the stop lists are rebuilt, and each origin×destination pair gets a fresh searchPaths whose
	 * results are appended. Without it, the stored stop lists are reused and every pair iteration
	 * keeps expanding the open list left by the last pair, writing into paths, which
	 * generateResults clears and refills.
	 */
	public void search(Odv origin, Odv destination, ArrayList paths, boolean resetCalculation) throws MobileOfflineJPException {
		if (resetCalculation) {
			paths.clear();
			this.firstDeparturesForTodayCache.clear();
			this.firstDeparturesForTomorrowCache.clear();
			this.srValidForThisCalculation.clear();
			interchangesConsideredCount = 0;
			interchangesDiscardedDueToNotServingDestination = 0;;
			interchangesUsedCount = 0;;
			interchangesDiscardedDueToLineOrStopAlreadyUsed = 0;
			interchangesDiscardedDueToSR = 0;
			interchangesDiscardedDueToTripNotPossible = 0;
			interchangesUsedCount = 0;
			calcTimeWhitelist = 0;
			calcTimeAlreadyUsedCheck = 0;
			calcTimeSRCheck = 0;
			calcTimeTripPossibleCheck = 0;
			
			isRunning = true;
			
	        // reset all path construction elements in case they are pooled
	        if (useFixedPoolSize) {
	            pathElementPool.reset();
	        }

			originStops = getAllStops(origin);
			destinationStops = getAllStops(destination);
		}
		
		System.out.println("originStops.length: " + originStops.length + " destinationStops.length " + destinationStops.length + " paths.length" + paths.size());
		
		for (int i = 0; i < originStops.length; ++i) {
			for (int j = 0; j < destinationStops.length; ++j) {
				// A fresh list per pair is needed on reset, because generateResults clears the
				// list it fills and would otherwise wipe the results of earlier pairs.
				ArrayList pairPaths = resetCalculation ? new ArrayList() : paths;
				searchPaths(originStops[i], destinationStops[j], pairPaths, resetCalculation);
				if (pairPaths != paths) {
					paths.addAll(pairPaths);
				}
			}
		}

		System.out.println("Trip possible cache hit/miss: " + TRIP_POSSIBLE_HIT + "/" + TRIP_POSSIBLE_MISS);		
		System.out.println("Interchanges considered: " + interchangesConsideredCount);
		System.out.println("Interchanges discarded because not serving destination stop: " + interchangesDiscardedDueToNotServingDestination + " in " + calcTimeWhitelist + "ms");
		System.out.println("Interchanges discarded due to line/stop already used: " + interchangesDiscardedDueToLineOrStopAlreadyUsed + " in " + calcTimeAlreadyUsedCheck + "ms");
		System.out.println("Interchanges discarded due to SR: " + interchangesDiscardedDueToSR + " in " + calcTimeSRCheck + "ms");
		System.out.println("Interchanges discarded due to trip not possible: " + interchangesDiscardedDueToTripNotPossible + " in " + calcTimeTripPossibleCheck + "ms");
		System.out.println("Interchanges actually used: " + interchangesUsedCount);
		
		isRunning = false;
	}
	
	/**
	 * A resetting call validates its stops, collects lines serving origin and destination
	 * including assigned stops, seeds one element per origin line and checks for direct results; a
	 * continuing call resumes from resultDepth. The loop then expands one level at a time and
	 * regenerates results until the alternative-depth limit, cancellation, exhaustion of open
	 * elements or MAX_PATHS stops it.
	 */
	protected void searchPaths(Stop origin, Stop destination, ArrayList pathList, boolean resetCalculation) throws MobileOfflineJPException {		
		long begin = System.currentTimeMillis();
		int depth = -1;
		done = false;
		
		if (resetCalculation) {
			origOpen.removeAllElements();
			origIndex = 0;

			if (origin == null) {
				throw new MobileOfflineJPException("Origin not given");
			}
			if (destination == null) {
				throw new MobileOfflineJPException("Destination not given");
			}

			originServingLines = new ArrayList();
			addServingLinesToList(origin, originServingLines);
			
			destinationServingLines = new ArrayList();
			addServingLinesToList(destination, destinationServingLines);
			
			originAssignedStops = dataMgr.getAssignedStops(origin.id);
			if (originAssignedStops != null) {
				for (int i = 0; i < originAssignedStops.assignedStops.length; ++i) {
					Stop stop = dataMgr.getStop(originAssignedStops.assignedStops[i]);
					addServingLinesToList(stop, originServingLines);
				}
			}		

			destinationAssignedStops = dataMgr.getAssignedStops(destination.id);
			if (destinationAssignedStops != null) {
				for (int i = 0; i < destinationAssignedStops.assignedStops.length; ++i) {
					Stop stop = dataMgr.getStop(destinationAssignedStops.assignedStops[i]);
					addServingLinesToList(stop, destinationServingLines);
				}		
			}

			// A stop served today or tomorrow passes, as the trip checks look at both days.
			if (originServingLines.size() == 0 || (!isStopServed(origin, pathEval.getServRestrictIdsToday()) && !isStopServed(origin, pathEval.getServRestrictIdsTomorrow()))) {
				throw new MobileOfflineJPException("Kernel.Error.OriginNotServed");
			}
			
			if (destinationServingLines.size() == 0 || (!isStopServed(destination, pathEval.getServRestrictIdsToday()) && !isStopServed(destination, pathEval.getServRestrictIdsTomorrow()))) {
				throw new MobileOfflineJPException("Kernel.Error.DestinationNotServed");
			}
		
			// Each seed element boards at the first origin-side stop served by its line, the
			// origin itself when it has no assigned stops.
			for (int lineIndex = 0; lineIndex < originServingLines.size(); ++lineIndex) {
				short lineID = ((Short)originServingLines.get(lineIndex)).shortValue();
				PathElement pathElem;
				try {
					pathElem = createPathElement();
				}
				catch (ReusablePool.ReusablePoolException e) {
					throw new MobileOfflineJPException("Could not acquire new path element - out of memory?"); 
				}
				pathElem.lineID = lineID;
				pathElem.interchangeStops.add(new Integer(getFirstStopServedByLine(originAssignedStops, pathElem.lineID, origin)));
				origOpen.addElement(pathElem);						
			}

			// The sentinel stays 100 below the maximum so that adding a small
			// maxPathAlternativeDepth in the depth tests cannot overflow; for example
			// (Integer.MAX_VALUE-100) + 1 is still a valid int.
			resultDepth = Integer.MAX_VALUE-100;
			generateResults(pathList, destinationServingLines, destinationAssignedStops, destination);
			
			// Results found among the seeds mean a single line suffices, so resultDepth becomes 1
			// and, with no alternative levels allowed, no expansion happens.
			if (pathList.size() > 0 && resultDepth == (Integer.MAX_VALUE-100)) { 
				resultDepth = 1;
				if (maxPathAlternativeDepth == 0) {
					done = true;
				}
			}
		}
		else {
			// A continuing call starts from resultDepth, and it is finished at once when every
			// open element has already been expanded.
			depth = resultDepth; 
			if (origIndex >= origOpen.size()) {
				done = true;
			}
		}
	
		int maxOpenSize = 0; 
		while (!done) {
			long iterationStart = System.currentTimeMillis();
			
			// On the last level allowed by resultDepth + maxPathAlternativeDepth, only
			// interchanges onto lines serving the destination are kept, as no other successor
			// could become a result within the limit; while no result exists the sentinel keeps
			// this test false.
			if (depth >= resultDepth + maxPathAlternativeDepth - 1) {
				// search some more levels but limit the whitelist to lines serving the destination only
				depth = expandFromOrigin(origin, destination, destinationServingLines, null) + 1;
			}
			else {
				depth = expandFromOrigin(origin, destination, null, null) + 1;
			}
			                                                            		
			generateResults(pathList, destinationServingLines, destinationAssignedStops, destination);
			
			// Records the first depth that produced results; later levels leave it unchanged.
			if (pathList.size() > 0 && resultDepth == (Integer.MAX_VALUE-100)) { 
				resultDepth = depth;
			}

			System.out.println("LineVertex.openSize: " + origOpen.size() + " at depth " + depth + " took " + (System.currentTimeMillis() - iterationStart) + " msec");
			if (origOpen.size() > maxOpenSize) {
				maxOpenSize = origOpen.size();
			}

			if (origOpen.size() > MAX_PATHS) {
				System.out.println("Warning: Too many possible paths have been found! Search for paths is aborted now - it might be some valid paths are missed.");
				done = true;
			}

			// Example: results first at depth 2 with maxPathAlternativeDepth 1 end the loop once
			// depth reaches 3.
			if (depth >= resultDepth + maxPathAlternativeDepth || !isRunning || origIndex >= origOpen.size()) {
			    done = true;
			}
		}

		executionTime = (System.currentTimeMillis() - begin);
		System.out.println("LineVertex: maxOpenSize: " + maxOpenSize + " resultSize: " + pathList.size() + " in " + executionTime + " msec");
	}
	
	public void setMaxPathAlternativeDepth(int maxPathAlternativeDepth) {
		this.maxPathAlternativeDepth = maxPathAlternativeDepth;
	}

	public void setMaxSearchDepth(int maxSearchDepth) {
		this.maxSearchDepth = maxSearchDepth;
	}

	/**
	 * tomorrow is derived from today's date by DataManager, and the trip cache is cleared because
	 * its entries were computed for the previous window.
	 */
	public void setTimeWindow(long time, long latest) {
		this.calculationTime = time;
		this.latestTime = latest;

		this.today = DataManager.getInstance().getDate(time);
		this.tomorrow = DataManager.getInstance().addDaysToDate(this.today, 1);
		this.tripPossibleCache.clear();
	} 	

	/**
	 * Builds a chain from consecutive stop ids: each hop from stop i to stop i+1 uses lineIDs[i]
	 * when isConnectionPossible allows it, otherwise lineIDs[i]+1, and the whole trace returns
	 * null when neither fits. It needs at least two stop ids and one line id per hop. Example:
	 * stops [A, B, C] and lines [8, 12] give root → (8, A) → (12 or 13, B) → (-1, C).
	 */
	public PathElement trace(ArrayList stopIDs, ArrayList lineIDs) {
		PathElement p = new PathElement();
		int ix = 0;
		
		Stop last	 = DataManager.getInstance().getStop(((Integer)stopIDs.get(0)).intValue());
		Stop current = DataManager.getInstance().getStop(((Integer)stopIDs.get(1)).intValue());
		
		while (current != null) {
			short lineID = ((Short)lineIDs.get(ix)).shortValue();
			if (isConnectionPossible(last.id, lineID, current.id)) {
				System.out.println("Adding connection between stops '" + last.name +   "' <" + last.id    + "> -> '" + current.name  + "' <" + current.id    + "> with line " + lineID + ".");
				PathElement pe = new PathElement(lineID, last.id);
				pe.predecessor = p;
				p = pe;
			}
			else if (isConnectionPossible(last.id, (short)(lineID+1), current.id)) {
				System.out.println("Adding connection between stops '" + last.name +   "' <" + last.id    + "> -> '" + current.name  + "' <" + current.id    + "> with line " + (lineID+1) + ".");
				PathElement pe = new PathElement((short)(lineID+1), last.id);
				pe.predecessor = p;
				p = pe;
			} 
			else {
				System.out.println("There is no connection possible between stops '" + last.name + "' <" + last.id + "> -> '" + current.name + "' <" + current.id + "> with lines " + lineID + " or " + (lineID+1) + ".");
				return null;
			}
			++ix;
			last = current;
			if (ix < stopIDs.size()-1) {
				current = DataManager.getInstance().getStop(((Integer)stopIDs.get(ix+1)).intValue());
			}
			else {
				current = null;
			}
		}
		// The tail element at the last stop carries line -1, after an empty PathElement that roots
		// the chain.
		PathElement pe = new PathElement((short)-1, last.id);
		pe.predecessor = p;
		p = pe;
		return p;
	}    	
}
