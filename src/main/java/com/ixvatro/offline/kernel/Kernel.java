/*
 * Single entry point for offline trip and departure searches over DataManager timetable data.
 * Departure searches ask each serving line of one or more stops for its next departure, stepping a
 * minute at a time, and merge the answers into a bounded list ordered by departure time. Trip
 * searches use one of three strategies: A* with no precomputed stop connections, a line-vertex
 * path search that collects stop connections and then runs A* over them, or an iterative form that
 * widens path alternatives pass by pass. Each A* strategy searches either forward from a departure
 * time, one minute after each trip found, or backward by bisecting search times until routes meet
 * an arrival time, and checks found routes against wait limits that depend on trip length. The
 * cancel and running flags, the calculation counter, the summary text and the cached stop
 * connections live on the one instance, so the search entry points are synchronized while
 * cancelCalculation is not.
 */
package com.ixvatro.offline.kernel;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.astar.AStar;
import com.ixvatro.offline.astar.INode;
import com.ixvatro.offline.astar.leastTime.LeastTimeProblem;
import com.ixvatro.offline.calculation.KernelPartialRoute;
import com.ixvatro.offline.calculation.KernelRoute;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.FirstDepartures.Departure;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.POI;
import com.ixvatro.offline.data.POI.AssignedStop;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.StopConnection;
import com.ixvatro.offline.lineGraphSearch.LineVertexSearch;
import com.ixvatro.offline.lineGraphSearch.PathElement;
import com.ixvatro.offline.pathRanking.ComputedRoutesCollection;
import com.ixvatro.offline.pathRanking.PathEvaluator;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

public class Kernel
{
    /**
     * Values for setSearchAlgorithm; searchTrips dispatches on them and throws for any other
     * value, and the iterative line-vertex search is the default.
     */
    public static final int SEARCH_ALGORITHM_A_STAR = 0;
    public static final int SEARCH_ALGORITHM_ITERATIVE_LINE_VERTEX = 2;
    public static final int SEARCH_ALGORITHM_LINE_VERTEX = 1;

    /**
     * The only criterion defined; it is stored and returned by its setter and getter, while the
     * trip searches here always build a LeastTimeProblem.
     */
    public static final int SEARCH_CRITERION_LEAST_TIME = 1;

    public static final String VERSION = "0.3.6.3";

    /**
     * Created lazily by getInstance; the constructor is private and is only called from there.
     */
    private static Kernel instance = null;
    /**
     * Read only when getInstance first builds the LineVertexSearch, so it must be set before the
     * first getInstance call to have any effect.
     */
    public static boolean USE_STATIC_MEMORY = false;

    /**
     * Set by cancelCalculation and polled between the phases of the multi-stop departure search
     * and of the iterative trip search; those searches and searchTrips clear it when they start.
     */
    private boolean isCanceled;
    /**
     * Cleared by cancelCalculation; the forward A* loop checks it before each search and gives up
     * with null when it is false, which is why searchTripsWithAStar sets it to true first.
     */
    private boolean isRunning;
    /**
     * Milliseconds summed over line-vertex trip searches for the life of the instance; nothing
     * resets it.
     */
    private long accumulatedCalcTime = 0;

    /**
     * Creates the instance on first use and only then attaches the LineVertexSearch, which needs
     * the instance's own PathEvaluator and so cannot be built before the constructor has run. The
     * method itself is not synchronized.
     */
    public static Kernel getInstance()
    {
        if (instance==null)
        {
            instance = new Kernel();
            instance.lineVertexSearch = new LineVertexSearch(instance.pathEval, USE_STATIC_MEMORY);
        }
        return instance;
    }

    
    
    /**
     * Stop connection map kept between calls of the iterative search: a fresh map replaces it
     * unless previous results are reused, in which case the last map is searched again.
     */
    private HashMap stopConnections;

    /**
     * Reused by every trip search; each search installs its own LeastTimeProblem and maximum depth
     * on it before searching.
     */
    private final AStar aStar;

    /**
     * Incremented by each trip search and each single-stop departure search, and passed to
     * listener callbacks so results can be matched to the request that produced them.
     */
    private int calculationID;
    
    private String dumpDirectory;
    private boolean dumpLineVertex;
    private boolean dumpStopConnections;
    
    /**
     * Built up during a search with counts of paths, stop connections, trips or departures and any
     * error text; trip searches and single-stop departure searches reset it at the start.
     */
    private String lastCalculationSummary;
    
    /**
     * Built in getInstance, not in the constructor.
     */
    private LineVertexSearch lineVertexSearch;
    
    /**
     * Receives intermediate results; it may be null and every call site checks for that.
     */
    private KernelCalculationListener listener;
    /**
     * Highest path alternative depth for line-vertex searches; the iterative search runs one pass
     * more than this value, from depth 0 up to it.
     */
    private int maxAlternativeDepth;

    /**
     * Width of the time window after the requested departure, or before the requested arrival, in
     * which trips are still sought.
     */
    private int maxOverrunMinutes;
    private int maxSearchDepth;
    /**
     * Maps a trip length in minutes to the longest allowed wait between two partial routes, in
     * minutes; getMaxWaitMins chooses the key.
     */
    private final HashMap maxWaitMins;

    /**
     * Shared by A*, the line-vertex search and the departure search; it holds the service
     * restrictions, excluded modes, walk speed and result ordering that all of them use.
     */
    private final PathEvaluator pathEval;

    private int searchAlgorithm;
    private int searchCriterion;

    private Kernel()
    {
        super();
        calculationID = 0;
        // Dump file names are appended to this directory with a backslash separator.
        dumpDirectory = "C:\\appdata\\log\\MobileOfflineJP";
        dumpLineVertex = false;
        dumpStopConnections = false;
        lastCalculationSummary = "";
        lineVertexSearch = null;
        listener = null;
        maxAlternativeDepth = 1;
        // Six hours.
        maxOverrunMinutes = 6*60;
        // Depth limit handed to both the A* engine and the line-vertex search.
        maxSearchDepth = 4;
        maxWaitMins = new HashMap();
        pathEval = new PathEvaluator();
        searchAlgorithm = SEARCH_ALGORITHM_ITERATIVE_LINE_VERTEX;
        searchCriterion = SEARCH_CRITERION_LEAST_TIME;
        aStar = new AStar();

		System.out.println("Welcome to the MobileOfflineJP kernel v"+VERSION);
        
        // Fallback entry keyed by Integer.MAX_VALUE with 1440 minutes, so a lookup finds at least
        // one limit, a whole day, even when no limit was configured.
        maxWaitMins.put(new Integer(Integer.MAX_VALUE), new Integer(24*60));
    }

    /**
     * Keeps list ordered by departure time and no longer than maxNumber. Returns false for a line
     * PathEvaluator does not allow, true when an equal departure is already listed (without adding
     * it again), and otherwise whether dep was put into the list. At the same time as an existing
     * entry, dep is inserted before it only when its origin stop or line differ; with stop, line
     * and time all matching, the scan stops without inserting there.
     */
    protected boolean addDeparture(ArrayList list, Departure dep, int maxNumber)
    {
        boolean isAdded = false;
        Line line = DataManager.getInstance().getLine(dep.lineID);

        if(pathEval.isAllowedLine(line))
        {
            for (int i = 0; i < list.size(); i++)
            {
                Departure aDep = (Departure)list.get(i);
                if (aDep.equals(dep))
                {
                    return true;
                }
            }

            for (int i = 0; i < list.size(); i++)
            {
                Departure aDep = (Departure)list.get(i);
                if (aDep.departureTime > dep.departureTime)
                {
                    list.add(i, dep);
                    isAdded = true;
                    break;
                }
                else if (aDep.departureTime==dep.departureTime)
                {
                    if (aDep.originStopID!=dep.originStopID || aDep.lineID!=dep.lineID)
                    {
                        list.add(i, dep);
                        isAdded = true;
                    }
                    break;
                }
            }

            // A departure later than every entry is appended only while the list still has room.
            if (!isAdded && list.size()<maxNumber)
            {
                list.add(dep);
                isAdded = true;
            }

            // A middle insertion into a full list pushes it one past maxNumber; with maxNumber 3
            // and times 8:05, 8:10, 8:20, inserting 8:07 drops 8:20 here.
            while (list.size()>maxNumber)
            {
                list.remove(list.size()-1);
            }
        }

        return isAdded;
    }

    /**
     * Not synchronized, so another thread can call it while a synchronized search holds the lock;
     * the running search notices the flags at its next check rather than stopping at once.
     */
    public void cancelCalculation()
    {
		System.out.println("Kernel::cancelCalculation >>>>>>>>");
        isCanceled = true;
        isRunning = false;
        if (lineVertexSearch != null) lineVertexSearch.cancelCalculation();
		System.out.println("Kernel::cancelCalculation <<<<<<<<");
    }

    /**
     * Runs one A* search from searchTime on the problem already set on aStar, which must be a
     * LeastTimeProblem, and compresses the generated route. Any exception is printed and becomes
     * null, which findSingleBestTripForArrival treats as the end of its bisection.
     */
    protected KernelRoute computeRouteWithAStar(long searchTime)
	{
		KernelRoute res = null;
		System.out.println("is running: " + isRunning);

		try
		{
			((LeastTimeProblem)aStar.getProblem()).setSearchTime(searchTime);

			INode[] initial = aStar.getProblem().getInitialNodes();
			INode last = aStar.search(initial);

			res = aStar.getProblem().generateRoute(last);

			pathEval.compress(res);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			res = null;
		}

        return res;
    }

    /**
     * Writes the line-vertex paths as a Graphviz digraph text file in dumpDirectory, named after
     * origin, destination and the current time in milliseconds. Each path is followed back through
     * its predecessors; every stop appears once as a node, and edges run from a predecessor's
     * interchange stops to the current stop, labelled with the predecessor's line name, id and
     * interchange time, or Walk for a negative line id. Write errors are printed and the writer is
     * closed in every case.
     */
    protected void dumpLineVertex(ArrayList paths, Odv origin, Odv destination)
    {
        if (paths != null)
        {
            FileWriter writer = null;
            
            try
            {
                DataManager dataMgr = DataManager.getInstance();
                
                writer = new FileWriter(dumpDirectory+"\\MobJP_LV_"+"s"+origin.id+"-s"+destination.id+"_"+System.currentTimeMillis()+".txt");
                
                writer.write("digraph G {\n");
                writer.write("\trankdir=LR;nodesep=.5;fontsize=20;\n");
    
                HashMap stopMap = new HashMap();
                HashMap lineMap = new HashMap();
                
                for (int i = 0; i < paths.size(); i++)
                {
                    PathElement curElem = (PathElement)paths.get(i);
                    
                    // Each pass of the inner loop moves curElem one predecessor back, so this loop
                    // ends once the start of the path has been passed.
                    while(curElem!=null)
                    {
                        String lineLabel = "";
                        
                        for(int j=0;j<curElem.interchangeStops.size();j++)
                        {
                            Integer stopId = (Integer)curElem.interchangeStops.get(j);
                            Stop stop = dataMgr.getStop(stopId);
                            
                            if (!stopMap.containsKey(stopId))
                            {
                                writer.write("\t"+stop.id+" [label=\""+stop.name+"("+stop.id+")\"]\n");
                                stopMap.put(stopId, stop);
                            }
                            
                            curElem = curElem.predecessor;
                            if (curElem==null) break;
                            
                            lineLabel = "";
                            if (curElem.lineID<0)
                            {
                                lineLabel += "Walk ";
                            }
                            else
                            {
                                Line line = dataMgr.getLine(curElem.lineID);
                                lineLabel += line.name + "("+line.id+")" + " " + curElem.interchangeTime;
                            }
                            
                            for (int k=0;k<curElem.interchangeStops.size();k++)
                            {
                                Integer stop2Id = (Integer)curElem.interchangeStops.get(k);
                                Stop stop2 = dataMgr.getStop(stop2Id);
                                
                                if (!stopMap.containsKey(stop2Id))
                                {
                                    writer.write("\t"+stop2.id+" [label=\""+stop2.name+"("+stop2.id+")\"]\n");
                                    stopMap.put(stop2Id, stop2);
                                }
                                
                                // The whole edge text including its label is the dedup key, so one
                                // stop pair reached by different lines gives separate edges.
                                Object lineEdge = stop2.id+" -> "+stop.id+" [label=\""+lineLabel+"\"];";
                                
                                if (!lineMap.containsKey(lineEdge))
                                {
                                    writer.write("\t"+lineEdge+"\n");
                                    lineMap.put(lineEdge, lineLabel);
                                }
                            }
                        }
                    }
                }
                
                writer.write("}\n");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (writer != null) try { writer.close(); } catch(IOException e) { }
            }
        }
    }
    
    /**
     * Writes the stop connection map as a Graphviz digraph file, after printing PathEvaluator's
     * hash map statistics, with the iteration depth in the file name. Each source stop becomes a
     * node and each distinct target stop gets one edge whose label lists every line joining the
     * two, Walk for negative line ids.
     */
    protected void dumpStopConnections(HashMap stopConnections, Odv origin, Odv destination, int iterDepth)
    {
        pathEval.DumpHashMapStat();
        
        FileWriter writer = null;
        
        try
        {
            DataManager dataMgr = DataManager.getInstance();
            
            writer = new FileWriter(dumpDirectory+"\\MobJP_SC_"+"s"+origin.id+"-s"+destination.id+"_i"+iterDepth+"_"+System.currentTimeMillis()+".txt");
            
            writer.write("digraph G {\n");
            writer.write("\trankdir=LR;nodesep=.5;fontsize=20;\n");
            
            Iterator enumer = stopConnections.keySet().iterator();

            while(enumer.hasNext())
            {
                Integer stopKey = (Integer)enumer.next();

                Stop stop = dataMgr.getStop(stopKey.intValue());

                writer.write("\t"+stop.id+" [label=\""+stop.name+"("+stop.id+")\"]\n");

                StopConnection sc = (StopConnection)stopConnections.get(stopKey);

                // Lines to the same interchange stop might be used more than once (mostly walking)-> transform into hashmap
                HashMap toStopWithLines = new HashMap();

                for (int i = 0; i < sc.interchanges.length; i++)
                {
                    Integer destStopKey = new Integer(sc.interchanges[i].stopID);
                    if (!toStopWithLines.containsKey(destStopKey)) toStopWithLines.put(destStopKey, new ArrayList());

                    ArrayList lineKeys = (ArrayList)toStopWithLines.get(destStopKey);
                    lineKeys.add(new Short(sc.interchanges[i].lineID));
                }

                Iterator enumer2 = toStopWithLines.keySet().iterator();

                while(enumer2.hasNext())
                {
                    Integer destStop = (Integer)enumer2.next();

                    String label = "";

                    ArrayList lineKeys = (ArrayList)toStopWithLines.get(destStop);

                    for(int i=0;i<lineKeys.size();i++)
                    {
                        Short lineKey = (Short)lineKeys.get(i);
                        if (lineKey.shortValue()<0)
                        {
                            label += "Walk ";
                        }
                        else
                        {
                            Line line = dataMgr.getLine(lineKey.shortValue());

                            label += line.name + "("+line.id+") ";
                        }
                    }

                    writer.write("\t"+ stopKey.intValue() +" -> "+ destStop.intValue() +" [label=\""+ label +"\"]\n");
                }

                // The destination node statement is repeated once per source stop; Graphviz treats
                // repeated statements for one node id as the same node.
                writer.write("\t"+ destination.id + " [label=\"" + destination.name + " (" + destination.id+")\"]\n");
            }
            
            writer.write("}\n");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (writer != null) try { writer.close(); } catch(IOException e) { }
        }
    }

    /**
     * Guesses a departure time for arriving at arrivalTime: a quarter of the Manhattan distance
     * between the two realX/realY positions, read as seconds, plus a fixed 15 minutes. For a
     * distance of 12000 units that gives 3000 + 900 = 3900 seconds, so the estimate is 65 minutes
     * before arrivalTime; integer division drops any remainder.
     */
    protected long estimatedDepTime(long arrivalTime, Odv origin, Odv destination)
    {
        int manhattanDistance = Math.abs(origin.realX-destination.realX) + Math.abs(origin.realY-destination.realY);

        int estimatedDurationSec = manhattanDistance/4 + 15*60;

        // Multiplying by 1000L is done in long, turning seconds into milliseconds without int
        // overflow.
        return arrivalTime-estimatedDurationSec*1000L;
    }

    /**
     * Bisects search times between minDepartureTime and one minute before arrivalTime to find the
     * latest departure whose route still arrives in time. latestFoundDeparture is the lower bound
     * and moves to a fitting route's departure; earleastFailedDeparture is the upper bound and
     * moves to a search time whose route arrives late or breaks the wait limits. Routes are cached
     * in routesCollection by search time, so later rounds of the arrival loop do not search the
     * same time twice. Returns null when nothing fitting was found.
     */
    protected KernelRoute findSingleBestTripForArrival(Odv origin, Odv destination, long minDepartureTime, long arrivalTime, ComputedRoutesCollection routesCollection) throws MobileOfflineJPException
    {
        long earleastFailedDeparture = arrivalTime - 60000;
        long latestFoundDeparture = minDepartureTime;

        KernelRoute bestFoundRoute = null;

        // Runs while the window is at least a minute wide. With 8:00 and 9:00 the upper bound is
        // 8:59 and the first probe 8:29:30; a route leaving 8:35 and arriving 8:55 lifts the lower
        // bound to 8:35, so the next probe is 8:47; if that route arrives 9:05, the upper bound
        // drops to 8:47 and the next probe is 8:41.
        while(latestFoundDeparture <= earleastFailedDeparture - 60000)
        {
            System.out.println("the range: " + DataManager.getInstance().getTime(latestFoundDeparture)+ " - " + DataManager.getInstance().getTime(earleastFailedDeparture));

            long nextSearchTime = (latestFoundDeparture+earleastFailedDeparture)/2;

            KernelRoute alreadyComputedRoute = routesCollection.getBySearchTime(nextSearchTime);

            // a route already computed for this search time
            if (alreadyComputedRoute != null)
            {
                System.out.println("route for searchTime:" + DataManager.getInstance().getTime(nextSearchTime) + ", arrivalTime:" + DataManager.getInstance().getTime(arrivalTime) + " already computed");

                // A cached route is judged by its arrival alone; the wait-time check of
                // isRouteValidForArrival is applied only when a route is first computed.
                if (alreadyComputedRoute.getArrivalStamp()<=arrivalTime)
                {
                    latestFoundDeparture = alreadyComputedRoute.getDepartureStamp();
                    bestFoundRoute = alreadyComputedRoute;
                }
                else
                {
                    earleastFailedDeparture = nextSearchTime;
                }
            }
            // a not yet searched route
            else
            {
                KernelRoute kr = computeRouteWithAStar(nextSearchTime);

                // A failed or empty search ends the bisection and returns the best route found so
                // far, which may be null.
                if(kr==null || kr.getPartialRouteCount()==0) break;

                // Cached whether or not it fits, so a later round with an earlier arrival target
                // can reuse it.
                routesCollection.add(nextSearchTime, kr);

                if (isRouteValidForArrival(kr, arrivalTime))
                {
                    latestFoundDeparture = kr.getDepartureStamp();
                    bestFoundRoute = kr;
                }
                else
                {
                    earleastFailedDeparture=nextSearchTime;
                }
            }
        }

        return bestFoundRoute;
    }

    public String getDumpDirectory()
    {
        return dumpDirectory;
    }

    public String getLastCalculationSummary()
    {
        return lastCalculationSummary;
    }

    public int getMaxAlternativeDepth()
    {
        return maxAlternativeDepth;
    }

    public int getMaxOverrunMinutes()
    {
        return maxOverrunMinutes;
    }

    public int getMaxSearchDepth()
    {
        return maxSearchDepth;
    }

    /**
     * Picks one entry of maxWaitMins for a trip of tripMins minutes. The first key the iterator
     * yields is taken as the start; a later key replaces the current one only if it is at least
     * tripMins and its distance above tripMins is smaller than the gap from it up to the current
     * key. With keys MAX_VALUE (1440) and 60 (20), a 30-minute trip reached with MAX_VALUE first
     * gives diff 30 < MAX_VALUE-60, so the answer is 20 minutes.
     */
    public int getMaxWaitMins(int tripMins)
    {
        Integer bestTripKey = null;
        int maxWaitTime = Integer.MAX_VALUE;
        Iterator enumer = maxWaitMins.keySet().iterator();
        while(enumer.hasNext())
        {
            Integer tripKey = (Integer)enumer.next();

            if(bestTripKey==null)
            {
                bestTripKey = tripKey;
                maxWaitTime = ((Integer)maxWaitMins.get(bestTripKey)).intValue();
            }
            else
            {
                int diff = tripKey.intValue()-tripMins;

                if (diff>=0 && diff<bestTripKey.intValue()-tripKey.intValue())
                {
                    bestTripKey = tripKey;
                    maxWaitTime = ((Integer)maxWaitMins.get(bestTripKey)).intValue();
                }
            }
        }

        return maxWaitTime;
    }

    /**
     * Returns the ID that the next trip search or single-stop departure search will use, since
     * both increment calculationID before working; the counter itself is left unchanged.
     */
    public int getNextCalculationID()
    {
        return calculationID + 1;
    }
    
    public int getSearchAlgorithm()
    {
        return searchAlgorithm;
    }

    public int getSearchCriterion()
    {
        return searchCriterion;
    }

    /**
     * Looks up the wait limit for the route's duration, then compares every gap between one
     * partial route's arrival and the next one's departure against it. A 95-minute route with only
     * the default limit allows waits up to 1440 minutes; a route with fewer than two partial
     * routes has no gap and passes.
     */
    protected boolean hasValidWaitTimes(KernelRoute kr)
    {
        // The duration is truncated to whole minutes before the lookup, so 5754000 ms counts as 95
        // minutes.
        long maxWaitMillis = 60000L*getMaxWaitMins((int)(kr.getDuration()/60000));

        for(int i=0;i<kr.getPartialRouteCount()-1;i++)
        {
            KernelPartialRoute pr1 = kr.getPartialRoute(i);
            KernelPartialRoute pr2 = kr.getPartialRoute(i+1);

            long waitMillis = pr2.departureStamp-pr1.arrivalStamp;

            if (waitMillis>maxWaitMillis)
            {
                return false;
            }
        }

        return true;
    }

    public boolean isDumpStopConnections()
    {
        return dumpStopConnections;
    }

    /**
     * A route fits an arrival query when it arrives no later than arrivalTime and keeps every wait
     * within the limit.
     */
    protected boolean isRouteValidForArrival(KernelRoute kr, long arrivalTime)
    {
        return kr.getArrivalStamp()<=arrivalTime && hasValidWaitTimes(kr);
    }

    public boolean isRunning()
    {
        return isRunning;
    }

	/**
	 * Resolves origin to stops: a Stop stands for itself and a POI for its assigned stops, looked
	 * up in DataManager. Any other Odv leaves the array null, which the Stop[] overload answers
	 * with an empty list. Synchronized methods are reentrant, so calling the other synchronized
	 * overload on the same instance does not block.
	 */
	public synchronized ArrayList searchDepartures(Odv origin, long time, int numberOfResults) throws MobileOfflineJPException
    {
        isRunning = true;

        Stop[] assignedStops = null;
        if (origin instanceof Stop)
        {
            assignedStops = new Stop[]{ (Stop)origin };
        }
        else if (origin instanceof POI)
        {
            POI poi = (POI)origin;
            assignedStops = new Stop[poi.assignedStops.size()];
            for (int i=0;i<poi.assignedStops.size();i++)
            {
                AssignedStop as = (AssignedStop)poi.assignedStops.elementAt(i);
                assignedStops[i] = DataManager.getInstance().getStop(as.stopID);
            }
        }
        
        ArrayList results = searchDepartures(assignedStops, time, numberOfResults);

        isRunning = false;

        return results;
    }
    
    /**
     * Collects up to numberOfResults departures from one stop by asking each serving line for its
     * next departure at currentTime, advancing currentTime one minute after each pass over the
     * lines. The loop repeats while addDeparture returned true for some line in a pass. Per-line
     * MobileOfflineJPExceptions are only appended to the summary; any other exception is wrapped
     * in a MobileOfflineJPException.
     */
    public synchronized ArrayList searchDepartures(Stop departureStop, long time, int numberOfResults) throws MobileOfflineJPException
    {
        isRunning = true;

        calculationID++;
        
        lastCalculationSummary = "Departures from "+departureStop.id+" @"+time;

        lastCalculationSummary += ", "+departureStop.servingLines.length+" serving lines";

        System.out.println("Calculating departures: '"+departureStop.name+"' ("+departureStop.id+") at "+DataManager.getInstance().getDate(time) + " " + DataManager.getInstance().getTime(time)+" (" + time + ")");

        long begin = System.currentTimeMillis();
        
        try
        {
            ArrayList result = new ArrayList();

            long currentTime = time;

            // Restrictions must match the day being searched before determineNextDeparture is
            // first called.
            pathEval.setServiceRestrictionsForTime(time);

            boolean departureListWasUpdated = true;

            DataManager jp = DataManager.getInstance();

            int currentDate = jp.getDate(time);

            int debugCount = 0;

            while (departureListWasUpdated)
            {
                departureListWasUpdated = false;

                Departure bestDepartureThisIteration = null;

                for (int i = 0; i < departureStop.servingLines.length; i++)
                {
                    // Counts calls to determineNextDeparture; after the loop it is printed next to
                    // lines times results for comparison.
                    debugCount++;
                    Line line = jp.getLine(departureStop.servingLines[i]);

                    try
                    {
                        Departure dep = pathEval.determineNextDeparture(departureStop, line, currentTime);

                        // addDeparture also returns true for a departure already in the list, so
                        // the loop keeps stepping forward while lines keep returning listed
                        // departures.
                        if (dep!=null && addDeparture(result, dep, numberOfResults))
                        {
                            departureListWasUpdated = true;

                            if (bestDepartureThisIteration==null || bestDepartureThisIteration.departureTime>dep.departureTime)
                            {
                                bestDepartureThisIteration = dep;
                            }
                        }
                    }
                    catch (MobileOfflineJPException ex)
                    {
                        lastCalculationSummary += ex.getMessage();
                    }
                } 

                currentTime += 60000;

                // Each day of the search takes the service restrictions of that day.
                if (jp.getDate(currentTime) != currentDate)
                {
                    currentDate = jp.getDate(currentTime);
                    pathEval.setServiceRestrictionsForTime(currentTime);
                }
            }
            System.out.println("Inner loops: " + debugCount + " instead of " + (departureStop.servingLines.length*numberOfResults) + ".");
            // Notes and direction texts are filled in only once the list is final.
            updateDirectionsInDepartures(DataManager.getInstance(), result);

            lastCalculationSummary += ", " + result.size() + " departures found";
            
            System.out.println("Found "+result.size()+" departures in "+(System.currentTimeMillis()-begin)+"ms.");
            
            isRunning = false;

            return result;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            lastCalculationSummary += ", internal error: " + ex.toString();
            throw new MobileOfflineJPException("Internal kernel error: " + ex.toString());
        }
    }
    
    /**
     * Runs the single-stop search for each stop and merges the results with addDeparture, so the
     * combined list keeps the earliest numberOfResults departures overall in time order. The
     * listener gets the merged list after each stop, tagged with the ID of the latest single-stop
     * search. Returns null if cancelled between stops, and throws when the query day lies outside
     * the period the data covers.
     */
    public synchronized ArrayList searchDepartures(Stop[] departureStops, long time, int numberOfResults) throws MobileOfflineJPException
    {
        ArrayList result;

        if(departureStops==null)
        {
            result = new ArrayList();
        }
        else
        {
            isRunning = true;
            isCanceled = false;

            int day = DataManager.getInstance().getDate(time);

            if (!DataManager.getInstance().isValidInData(day))
            {
                throw new MobileOfflineJPException("Kernel.Error.DateOutsideValidPeriod");
            }

            result = new ArrayList();
            for (int i = 0; i < departureStops.length; i++)
            {
                // Cancellation is checked only between stops; a single-stop search already under
                // way runs to its end.
                if (isCanceled) return null;

                ArrayList arr = searchDepartures(departureStops[i], time, numberOfResults);

                for (int j = 0; j < arr.size(); j++)
                {
                    Departure dep = (Departure)arr.get(j);

                    // The merged items are the same Departure objects as in the per-stop lists, so
                    // the direction text already set on them carries over.
                    addDeparture(result, dep, numberOfResults);
                }

                if (listener!=null)
                {
                    listener.onResultUpdated(calculationID, result);
                }
            }

            isRunning = false;
        }

        return result;
    }

    /**
     * Departure-time query: an arrivalTime of -1 marks that no arrival time is given.
     */
    public synchronized ArrayList searchTrips(Odv origin, Odv destination, long departureTime, int numberOfResults, boolean usePreviousResultsIfPossible) throws MobileOfflineJPException
    {
        return searchTrips(origin, destination, departureTime, -1, numberOfResults, usePreviousResultsIfPossible);
    }

    /**
     * Validates inputs, sets service restrictions for the departure or arrival day and dispatches
     * to the configured algorithm. A departureTime of -1 means an arrival query and an arrivalTime
     * of -1 a departure query. A missing origin or destination is only logged and gives null,
     * though the calculation ID has already been used. MobileOfflineJPExceptions pass through
     * unchanged and other exceptions are wrapped.
     */
    public synchronized ArrayList searchTrips(Odv origin, Odv destination, long departureTime, long arrivalTime, int numberOfResults, boolean usePreviousResultsIfPossible) throws MobileOfflineJPException
    {
        isCanceled = false;

        ArrayList results;

        calculationID++;

        if (origin==null)
        {
            System.out.println("Origin not given!");
        }
        else if (destination==null)
        {
            System.out.println("Destination not given!");
        }
        else
        {
            int day = DataManager.getInstance().getDate(departureTime);
            
            // For an arrival query the day above came from -1, so it is taken from arrivalTime
            // instead.
            if (departureTime==-1)  // arrival time was given
            {
                day = DataManager.getInstance().getDate(arrivalTime);
            }
            
            if (!DataManager.getInstance().isValidInData(day))
            {
                throw new MobileOfflineJPException("Kernel.Error.DateOutsideValidPeriod");
            }
            
            isRunning = true;
    
            lastCalculationSummary = origin.id + "->" + destination.id + " @"+departureTime;
    
            System.out.println("Calculating trips: '" + origin.name + "' ("+origin.id+") -> '" + destination.name + "' ("+destination.id+") at " + DataManager.getInstance().getDate(departureTime) + " " + DataManager.getInstance().getTime(departureTime) + " (" + departureTime + ")");
    
            long begin = System.currentTimeMillis();
            
            if (arrivalTime==-1) // departure time was given
            {
                pathEval.setServiceRestrictionsForTime(departureTime);
            }
            else // arrival time was given
            {
                pathEval.setServiceRestrictionsForTime(arrivalTime);
            }
            
            try
            {
                if (searchAlgorithm == SEARCH_ALGORITHM_A_STAR)
                {
                    results = new ArrayList();

                    searchTripsWithAStar(origin, destination, departureTime, arrivalTime, numberOfResults, results);
                    
                    System.out.println("Found "+results.size()+" trips in "+(System.currentTimeMillis()-begin)+"ms.");
                    
                    isRunning = false;
    
                    return results;
                }
                else if (searchAlgorithm == SEARCH_ALGORITHM_LINE_VERTEX)
                {
                    results = searchTripsWithLineVertex(origin, destination, departureTime, arrivalTime, numberOfResults);
                    
                    System.out.println("Found "+results.size()+" trips in "+(System.currentTimeMillis()-begin)+"ms.");
                    
                    isRunning = false;
    
                    return results;
                }
                else if (searchAlgorithm == SEARCH_ALGORITHM_ITERATIVE_LINE_VERTEX)
                {
                    results = searchTripsWithIterativeLineVertex(origin, destination, departureTime, arrivalTime, numberOfResults, usePreviousResultsIfPossible);
                    
                    System.out.println("Found "+results.size()+" trips in "+(System.currentTimeMillis()-begin)+"ms.");
                    
                    isRunning = false;
    
                    return results;
                }
            }
            catch(MobileOfflineJPException ex)
            {
                throw ex;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                
                throw new MobileOfflineJPException("Internal kernel error: "+ex.getMessage());
            }

            // Reached only when searchAlgorithm matches none of the three constants, since each
            // branch returns.
            throw new MobileOfflineJPException("Kernel error: An unknown search algorithm is set.");
        }

        return null;
    }

    /**
     * Finds trips arriving by arrivalTime, latest departure first. Each round bisects a window
     * ending at arrivalTime through findSingleBestTripForArrival; a found trip goes into results
     * and the next round targets one minute before its arrival, so each round looks for an earlier
     * trip. The route cache is shared across rounds. The loop ends when insertOrdered reports no
     * change or no trip exists within maxOverrunMinutes before the target.
     */
    protected ArrayList searchTripsForArrivalWithAStar(Odv origin, Odv destination, long arrivalTime, int numberOfResults, HashMap stopConnections, ArrayList results) throws MobileOfflineJPException
    {
        LeastTimeProblem problem = new LeastTimeProblem(origin, destination, stopConnections, pathEval);

        aStar.setProblem(problem);
        aStar.setMaxDepth(maxSearchDepth);

        long minDepartureTime = estimatedDepTime(arrivalTime, origin, destination);

        ComputedRoutesCollection routesCollection = new ComputedRoutesCollection();

        while(true)
        {
            KernelRoute kr = findSingleBestTripForArrival(origin, destination, minDepartureTime, arrivalTime, routesCollection);

            if(kr == null)
            {
                // With no trip, the window is doubled until it reaches back past
                // maxOverrunMinutes. With arrival 9:00, an estimate of 65 minutes and 360 overrun
                // minutes, the window start goes 7:55, 6:50, 4:40, 0:20; only 0:20 is earlier than
                // 3:00, so an empty result there ends the search.
                if(minDepartureTime < arrivalTime- maxOverrunMinutes*60*1000)
                    break;
                else
                {
                    long diff = arrivalTime - minDepartureTime;
                    System.out.println("the estimate of " + (diff/60000) + " minutes unsuficient. Doubling it.");
                    minDepartureTime = arrivalTime -2*diff;
                }
            }
            else
            {
                if (!pathEval.insertOrdered(results, kr, numberOfResults, false))
                {
                    break;
                }

                System.out.println("new trip found, departure:" + DataManager.getInstance().getTime(kr.getDepartureStamp()) + ", arrival:" + DataManager.getInstance().getTime(kr.getArrivalStamp()));

                if (listener!=null)
                {
                    // Notes are gathered before each listener update; routes already marked ready
                    // are skipped later, so this work happens once per route.
                    updateNotesInRoutes(DataManager.getInstance(), results);
                    listener.onResultUpdated(calculationID, results);
                }

                // The next round asks for a trip arriving at least one minute earlier than the one
                // just found.
                arrivalTime = kr.getArrivalStamp()-60000;
                minDepartureTime = estimatedDepTime(arrivalTime, origin, destination);
            }
        }
        
        return results;
    }

    /**
     * Finds trips from departureTime onward by repeated A* searches, each starting one minute
     * after the previous trip's departure. Each compressed route that keeps the wait limits is
     * offered to insertOrdered; the search stops when that list no longer changes, when A* finds
     * nothing, after an exception, or once a route arrives later than the cutoff set below. A
     * cancellation seen at the top of the loop gives null.
     */
    protected ArrayList searchTripsForDepartureWithAStar(Odv origin, Odv destination, long departureTime, int numberOfResults, HashMap stopConnections, ArrayList results) throws MobileOfflineJPException
    {
        LeastTimeProblem problem = new LeastTimeProblem(origin, destination, stopConnections, pathEval);
        aStar.setProblem(problem);
        aStar.setMaxDepth(maxSearchDepth);

        boolean isRelevant = true;

        long nextSearchTime = departureTime;

        long lastRelevantArrivalTime=Long.MAX_VALUE;

        while (isRelevant)
        {
            // cancelCalculation clears isRunning, so a cancel ends the loop here before the next
            // search starts.
            if (!isRunning)
            {
                results = null;
                break;
            }

            problem.setSearchTime(nextSearchTime);

            KernelRoute kr;

            INode[] initial = problem.getInitialNodes();
            try
            {
                System.out.println("AStar::search is running: " + isRunning);
				long nowintime = System.currentTimeMillis();
                INode last = aStar.search(initial);
                System.out.println("AStar::search took: " + (System.currentTimeMillis() - nowintime));

                // A* reached no end node, so the results gathered so far are returned.
                if (last == null)
                {
                    return results;
                }

                kr = problem.generateRoute(last);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                kr = null;
                isRelevant = false;
            }

            // continue jumps to the loop test; after an exception isRelevant is already false, so
            // the loop ends there.
            if (kr == null)
            {
                // no route was generated
                continue;
            }

            pathEval.compress(kr);

            if (kr.getArrivalStamp()>lastRelevantArrivalTime)
            {
                // the absolute breaking condition with the following trip being
                // slower than the latest maybe not overrunning.
                break;
            }

            if (hasValidWaitTimes(kr))
            {
               	// if the addition of the route has not changed the route list
    		    // the search is broken
                if (!pathEval.insertOrdered(results, kr, numberOfResults, true))
                {
                    // no better trip can be found
                    isRelevant = false;
                }
                else if (listener!=null)
                {
                    updateNotesInRoutes(DataManager.getInstance(), results);
                    listener.onResultUpdated(calculationID, results);
                }
            }

            // The first route leaving more than maxOverrunMinutes after departureTime fixes the
            // cutoff to its arrival. With departure 8:00 and 360 minutes the bound is 14:00; a
            // route leaving 14:05 and arriving 15:10 sets the cutoff to 15:10, and any later route
            // arriving after that stops the search. The product is computed in int and stays exact
            // only up to 35791 minutes.
            if(kr.getDepartureStamp()>maxOverrunMinutes*60*1000+departureTime && lastRelevantArrivalTime==Long.MAX_VALUE)
            {
                // the breaking condition for 'derbe' routes.
                lastRelevantArrivalTime = kr.getArrivalStamp();
            }

            // Starting one minute past this trip's departure forces the next search beyond it.
            nextSearchTime = kr.getDepartureStamp()+60*1000;
        }
        
        return results;
    }
    
    /**
     * Entry for the pure A* algorithm: marks the search as running, which the forward loop
     * requires, searches without precomputed stop connections, and returns the list that
     * sortByDepartureTime gives back, with notes gathered.
     */
    protected ArrayList searchTripsWithAStar(Odv origin, Odv destination, long departureTime, long arrivalTime, int numberOfResults, ArrayList results) throws MobileOfflineJPException
    {
        isRunning = true;

        searchTripsWithAStar(origin, destination, departureTime, arrivalTime, numberOfResults, null, results);

        ArrayList sortedResults = pathEval.sortByDepartureTime(results);

        updateNotesInRoutes(DataManager.getInstance(), sortedResults);

        isRunning = false;

        return sortedResults;
    }
    
    /**
     * Shared by all trip algorithms: a negative departureTime selects the arrival search. Origin
     * and destination are compared by reference, so distinct objects for the same place are not
     * rejected here.
     */
    protected ArrayList searchTripsWithAStar(Odv origin, Odv destination, long departureTime, long arrivalTime, int numberOfResults, HashMap stopConnections, ArrayList results) throws MobileOfflineJPException
    {
        if (origin == destination)
        {
            throw new MobileOfflineJPException("Origin and destination are identical");
        }
        
        boolean searchForArrival;
        
        if (departureTime<0)
            searchForArrival = true;
        else
            searchForArrival = false;
        
        if (searchForArrival)
        {
            return searchTripsForArrivalWithAStar(origin, destination, arrivalTime, numberOfResults, stopConnections, results);
        }
        else
        {
            return searchTripsForDepartureWithAStar(origin, destination, departureTime, numberOfResults, stopConnections, results);
        }
    }
    
    /**
     * Alternates line-vertex path search and A*: pass i searches paths with alternative depth i,
     * adds their stop connections to the shared map and reruns A* only if the map grew. Every pass
     * writes into the same results, which are re-sorted and annotated after each A* run; the
     * listener gets intermediate results for every pass but the last. With
     * usePreviousStopConnections the last call's map is reused, the path phases are skipped and A*
     * runs on it in two passes. A cancel returns the results so far.
     */
    protected ArrayList searchTripsWithIterativeLineVertex(Odv origin, Odv destination, long departureTime, long arrivalTime, int numberOfResults, boolean usePreviousStopConnections) throws MobileOfflineJPException
    {
        if (origin == destination)
        {
            throw new MobileOfflineJPException("Origin and destination are identical");
        }
        
        int maxIterationDepth = getMaxAlternativeDepth();
        
        boolean hasNewStopConnections;
        ArrayList paths, results;
        
        lineVertexSearch.setMaxSearchDepth(maxSearchDepth);
        // The window runs maxOverrunMinutes forward from a departure, or from maxOverrunMinutes
        // before an arrival onward with no upper end.
        if (departureTime>0)
        {
            lineVertexSearch.setTimeWindow(departureTime, departureTime + maxOverrunMinutes*60*1000);
        }
        else
        {
            lineVertexSearch.setTimeWindow(arrivalTime - maxOverrunMinutes*60*1000, Long.MAX_VALUE);
        }
        
        results = new ArrayList();
        paths = new ArrayList();
        
        if (!usePreviousStopConnections)
        {
            // Assigns the field, so a later call with usePreviousStopConnections true searches
            // this map again.
            stopConnections = new HashMap();
        }
        else
        {
            maxIterationDepth = 1;
        }

        long begin = System.currentTimeMillis();
        long t;
        
        // Inclusive bound: the default maxAlternativeDepth of 1 gives two passes, at depths 0 and
        // 1.
        for (int i = 0; i <= maxIterationDepth; i++)
        {
            if (isCanceled) return results;
            
            hasNewStopConnections = false;
            
            {
                if (! usePreviousStopConnections)
                {
                    lineVertexSearch.setMaxPathAlternativeDepth(i);
        
                    System.out.println((i + 1)+ ": part 1 --------------------------------------------" + isCanceled);
                    if (isCanceled) return results;
                    t = System.currentTimeMillis();
                    // paths is not cleared between passes; the last argument is true only on the
                    // first pass.
                    lineVertexSearch.search(origin, destination, paths, (i == 0));
                    lastCalculationSummary += ", "+paths.size()+" paths";
                    System.out.println(paths.size() + " paths found.");
                    System.out.println((i + 1)+ ": part 1 took "+(System.currentTimeMillis()-t)+" ms");

                    if (dumpLineVertex)
                    {
                        dumpLineVertex(paths, origin, destination);
                    }
        
                    System.out.println((i + 1)+ ": part 2 --------------------------------------------" + isCanceled);
                    if (isCanceled) return results;
                    t = System.currentTimeMillis();
                    hasNewStopConnections = lineVertexSearch.addStopConnectionsFromPaths(paths, stopConnections);
                    lastCalculationSummary += ", "+stopConnections.size()+" stopConnections";
                    System.out.println("Using " + stopConnections.size() + " stop connections...");
        
                    if (dumpStopConnections)
                    {
                        dumpStopConnections(stopConnections, origin, destination, i);
                    }
                    System.out.println((i + 1)+ ": part 2 took "+(System.currentTimeMillis()-t)+" ms");
                }
                else
                {
                    System.out.println("Skipping parts 1 and 2.");
                }
            }

            System.out.println((i + 1)+ ": part 3 --------------------------------------------"+ isCanceled);
            if (isCanceled) return results;
            t = System.currentTimeMillis();
            // Without new stop connections the map is the same as at the last A* run, so that pass
            // skips A*.
            if (hasNewStopConnections || usePreviousStopConnections)
            {
                searchTripsWithAStar(origin, destination, departureTime, arrivalTime, numberOfResults, stopConnections, results);
                lastCalculationSummary += ", "+results.size()+" trips found";
                results = pathEval.sortByDepartureTime(results);
                updateNotesInRoutes(DataManager.getInstance(), results);
                System.out.println((i + 1)+ ": part 3 took "+(System.currentTimeMillis()-t)+" ms");
                if (listener!=null && i<maxIterationDepth)
                {
                    listener.onIterationResult(calculationID, results);
                }
            }
        }

        // Time is added only when every pass completes; a cancelled run returns earlier and is not
        // counted.
        accumulatedCalcTime += (System.currentTimeMillis()-begin);
        System.out.println("AccumulatedCalcTime=" + accumulatedCalcTime);
        return results;
    }

    /**
     * Single-pass variant: one line-vertex search at the full maxAlternativeDepth, one local stop
     * connection map, then A* over it. The map is not stored in the stopConnections field, so a
     * later iterative call cannot reuse it.
     */
    protected ArrayList searchTripsWithLineVertex(Odv origin, Odv destination, long departureTime, long arrivalTime, int numberOfResults) throws MobileOfflineJPException
    {
        if (origin == destination)
        {
            throw new MobileOfflineJPException("Origin and destination are identical");
        }

        lineVertexSearch.setMaxSearchDepth(maxSearchDepth);
        lineVertexSearch.setMaxPathAlternativeDepth(getMaxAlternativeDepth());
        
        ArrayList paths, results;

        paths = new ArrayList();
        results = new ArrayList();

        long begin = System.currentTimeMillis();
        long t;

        if (departureTime>=0)
        {
            lineVertexSearch.setTimeWindow(departureTime, departureTime + maxOverrunMinutes*60*1000);
        }
        else
        {
            // the time window starts at the arrival time with hour, minutes and seconds cleared
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTime(new Date(arrivalTime));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date queryDate = cal.getTime();

            // An arrival at 14:30 thus gives a window from 00:00 GMT of that day with no upper
            // end.
            lineVertexSearch.setTimeWindow(queryDate.getTime(), Long.MAX_VALUE);
        }
        
        System.out.println("Part 1 --------------------------------");
        t = System.currentTimeMillis();
        lineVertexSearch.search(origin, destination, paths, true);
        lastCalculationSummary += ", "+paths.size()+" paths";
        System.out.println(paths.size() + " paths found.");
        System.out.println("Part 1 took "+(System.currentTimeMillis()-t)+" msec --------------------------------");

        System.out.println("Part 2 --------------------------------");
        t = System.currentTimeMillis();
        HashMap stopConnections = new HashMap();
        lineVertexSearch.addStopConnectionsFromPaths(paths, stopConnections);
        lastCalculationSummary += ", "+stopConnections.size()+" stopConnections";
        System.out.println(stopConnections.size() + " stop connections used.");

        if (dumpStopConnections)
        {
            // 99 only labels the dump file name, since this search has no iterations.
            dumpStopConnections(stopConnections, origin, destination, 99);
        }

        System.out.println("Part 2 took "+(System.currentTimeMillis()-t)+" msec --------------------------------");

        System.out.println("Part 3 --------------------------------");
        t = System.currentTimeMillis();
        searchTripsWithAStar( origin, destination, departureTime, arrivalTime, numberOfResults, stopConnections, results );
        lastCalculationSummary += ", "+results.size()+" trips found";
        results = pathEval.sortByDepartureTime(results);

        updateNotesInRoutes(DataManager.getInstance(), results);
        System.out.println("Part 3 took "+(System.currentTimeMillis()-t)+" msec --------------------------------");

        accumulatedCalcTime += (System.currentTimeMillis() - begin);
        
        return results;
    }
    
    public synchronized void setDumpDirectory(String dumpDirectory)
	{
		this.dumpDirectory = dumpDirectory;
	}

    public synchronized void setDumpLineVertex(boolean dumpLineVertex)
    {
        this.dumpLineVertex = dumpLineVertex;
    }

    public synchronized void setDumpStopConnections(boolean dumpStopConnections)
    {
        this.dumpStopConnections = dumpStopConnections;
    }
    
    /**
     * Forwarded to PathEvaluator, whose settings apply to every later search; synchronized, so it
     * waits for a running search to finish.
     */
    public synchronized void setExcludedMots(ArrayList excludedMots)
    {
        pathEval.setExcludedMots(excludedMots);
    }

    /**
     * Not synchronized, unlike the setters that change search settings, so it can be called while
     * a search holds the lock.
     */
    public void setListener(KernelCalculationListener listener)
    {
        this.listener = listener;
    }

    public void setMaxAlternativeDepth(int maxAlternativeDepth)
    {
        this.maxAlternativeDepth = maxAlternativeDepth;
    }

    public synchronized void setMaxJourneyRunTime(int minutes)
    {
        pathEval.setMaxJourneyRunTime(minutes);
    }

    public void setMaxOverrunMinutes(int maxOverrunMinutes)
    {
        this.maxOverrunMinutes = maxOverrunMinutes;
    }

    public synchronized void setMaxSearchDepth(int maxSearchDepth)
    {
        this.maxSearchDepth = maxSearchDepth;
    }

    /**
     * The wait limit is the first argument and the trip length is the key; a second call with the
     * same trip length replaces the earlier limit.
     */
    public void setMaxWaitMins(int maxWaitMins, int tripMins)
    {
        this.maxWaitMins.put(new Integer(tripMins), new Integer(maxWaitMins));
    }
    
    public void setSearchAlgorithm(int searchAlgorithm)
    {
        this.searchAlgorithm = searchAlgorithm;
    }

    public synchronized void setSearchCriterion(int searchCriterion)
    {
        this.searchCriterion = searchCriterion;
    }

    public synchronized void setWalkSpeed(int walkSpeed)
    {
        pathEval.setWalkSpeed(walkSpeed);
    }

    /**
     * Gathers notes for each departure and sets its direction text from the direction's
     * description, falling back to the name of the departure's last stop when no description is
     * present; a last stop id of -1 means none is known.
     */
    protected void updateDirectionsInDepartures(DataManager dataMgr, ArrayList departures)
    {
        for (int i=0;i<departures.size();i++)
        {
            Departure dep = (Departure)departures.get(i);

            dep.gatherNotes(dataMgr);
            
            Direction dir = dataMgr.getDirection(dep.directionID);

            dep.directionTowardsText = (dir!=null) ? dir.description : null;
            
            if (dep.directionTowardsText==null || dep.directionTowardsText.length()==0)
            {
                // the last stop
                if (dep.lastStopID!=-1)
                {
                    Stop last = dataMgr.getStop(dep.lastStopID);
                    if (last!=null) dep.directionTowardsText = last.name;
                }
            }
       }
    }
    
    /**
     * Prepares routes for display once: gathers extra information for every partial route, then
     * folds partial routes of mot type 80 or 81 into the one before. The previous partial route
     * takes over the destination and arrival of the one after, for type 80 also its direction
     * text, and the marked route and its successor are removed, so bus A, type 80, bus C becomes A
     * running to C's destination at C's arrival. Routes already marked ready are skipped.
     */
    protected void updateNotesInRoutes(DataManager dataMgr, ArrayList routes)
    {
        for (int i=0;i<routes.size();i++)
        {
            KernelRoute kr = (KernelRoute)routes.get(i);

            if (kr.isReadyForPresentation()) continue;

            for (int j=0;j<kr.getPartialRouteCount(); j++)
            {
                KernelPartialRoute pr = kr.getPartialRoute(j);

                pr.gatherAdditionalInformation(dataMgr);
            }

            // partial routes of mot type 80 and 81 are removed and merged into their neighbours
            for (int j=1; j<kr.getPartialRouteCount(); j++)
            {
                KernelPartialRoute pr = kr.getPartialRoute(j);

                if (pr.line!=null && pr.line.motType==80)
                {
                    KernelPartialRoute prev = kr.getPartialRoute(j-1);
                    KernelPartialRoute next = kr.getPartialRoute(j+1);

                    prev.setDirectionTowardsText(next.getDirectionTowardsText());
                    prev.destination = next.destination;
                    prev.arrivalStamp = next.arrivalStamp;

                    // The higher index is removed first so the lower one still points at the
                    // marked partial route.
                    kr.removePartialRoute(j+1);
                    kr.removePartialRoute(j);
                }

                if (pr.line!=null && pr.line.motType==81)
                {
                    KernelPartialRoute prev = kr.getPartialRoute(j-1);
                    KernelPartialRoute next = kr.getPartialRoute(j+1);

                    prev.destination = next.destination;
                    prev.arrivalStamp = next.arrivalStamp;

                    kr.removePartialRoute(j+1);
                    kr.removePartialRoute(j);
                }
            }

            // Marking the route ready means later calls during and after the search leave it as it
            // is.
            kr.setReadyForPresentation(true);
        }
    }
}
