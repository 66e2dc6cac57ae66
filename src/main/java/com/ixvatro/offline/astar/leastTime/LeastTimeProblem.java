package com.ixvatro.offline.astar.leastTime;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.astar.INode;
import com.ixvatro.offline.astar.IProblem;
import com.ixvatro.offline.calculation.KernelPartialRoute;
import com.ixvatro.offline.calculation.KernelRoute;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.POI;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.StopConnection;
import com.ixvatro.offline.pathRanking.PathEvaluator;

import java.util.ArrayList;
import java.util.HashMap;

public class LeastTimeProblem implements IProblem {

	public static int costCalls;
	public static int gCalls;
	public static int generateRouteCalls;
	public static int getConnectionInfoCalls;
	public static int getInitialNodesCalls;
	public static int getInterchangesCalls;
	public static int getSuccessorsCalls;
	public static int hCalls;
	public static int instanceCount;
	public static int isGoalCalls;
	public static int processGoalCalls;

	static {
		costCalls = 0;
		gCalls = 0;
		generateRouteCalls = 0;
		getConnectionInfoCalls = 0;
		getInitialNodesCalls = 0;
		getInterchangesCalls = 0;
		getSuccessorsCalls = 0;
		hCalls = 0;
		instanceCount = 0;
		isGoalCalls = 0;
		processGoalCalls = 0;
	}

	public static void DumpCallStatistics() {
		System.out.println("***MEM: #LeastTimeProblem instances=" + instanceCount);
		System.out.println("***CALLS: #LeastTimeProblem.costCalls()=" + costCalls);
		System.out.println("***CALLS: #LeastTimeProblem.gCalls()=" + gCalls);
		System.out.println("***CALLS: #LeastTimeProblem.hCalls()=" + hCalls);
		System.out.println("***CALLS: #LeastTimeProblem.generateRouteCalls()=" + generateRouteCalls);
		System.out.println("***CALLS: #LeastTimeProblem.getInterchangesCalls()=" + getInterchangesCalls);
		System.out.println("***CALLS: #LeastTimeProblem.getSuccessorsCalls()=" + getSuccessorsCalls);
		System.out.println("***CALLS: #LeastTimeProblem.getConnectionInfoCalls()=" + getConnectionInfoCalls);
		System.out.println("***CALLS: #LeastTimeProblem.isGoalCalls()=" + isGoalCalls);
		System.out.println("***CALLS: #LeastTimeProblem.processGoalCalls()=" + processGoalCalls);
	}

	
	/** The instance of the data manager driver. */
	private final DataManager dataMgr = DataManager.getInstance();
	
	/** Returned for stops that are missing from the preloaded stop connections. */
	private final StopConnection.Interchange emptyInterchanges[] = new StopConnection.Interchange[0];

	private final Odv origin;
	private final Odv destination;
	private final AssignedStop originAssignedStops;
	private final AssignedStop destinationAssignedStops;

	
	/**
	 * The amount of meters which can be covered at most in a minute.
	 * It is used by the heuristic to estimate the time to reach the destination from the x/y coordinates of a stop.
	 */
	private int maxMetersPerMinute = 1800;
	
	/** The time since 1970 in milliseconds when the search was started. */
	private long nextSearchTime = -1L;

	/** The path evaluator used to determine the next possible trip in order to calculate the edge path costs. */
	private PathEvaluator pathEval = null;

	/** Optional preloaded stop connections; if null, connections are loaded per stop. */
	private HashMap stopConnections = null;

	private final ArrayList temporarySuccessorList = new ArrayList();
	private long lastDepartureStamp;
	private long lastArrivalStamp;
	
	/**
	 * Creates a new tree problem for the given origin and destination.
	 * 
	 * @param origin	Used as starting node (root node).
	 * @param destination	
	 * @param stopConnections	Optional, you may put here a preloaded hash with loaded stop connections. (Leave null if you want loading single stop connections).
	 * @param pathEval
	 */
	public LeastTimeProblem(Odv origin, Odv destination, HashMap stopConnections, PathEvaluator pathEval) {
		super();
		LeastTimeProblem.instanceCount++;
		this.origin = origin;
		this.destination = destination;

		this.originAssignedStops = this.dataMgr.getAssignedStops(this.origin.id);
		this.destinationAssignedStops = this.dataMgr.getAssignedStops(this.destination.id);

		this.stopConnections = stopConnections;
		this.pathEval = pathEval;
		
		this.nextSearchTime = System.currentTimeMillis();
	}
	
	/**
	 * Creates a transition from u to v, where u and v are KernelNodes. It assumes that u already contains all former time information.
	 * Hence, you shouldn't call this method directly during some search, use updateCostInternal for this.
	 */
	@Override
	public int cost(INode u, INode v) {
		costCalls++;
		LeastTimeNode vv = (LeastTimeNode)v;
		long earliestDepartureTime = vv.pr.departureStamp;
		if (vv.pr.line == null) {
			// walking path
			return (int)((vv.pr.arrivalStamp - vv.pr.departureStamp) / 60000);
		} else {
			// public transport: determine next trip
			try {
				// The search is bounded by the evaluator's latest departure time; a trip departing
				// at or after it, or no trip at all, makes the edge unusable and costs
				// Integer.MAX_VALUE.
				FirstDepartures.Trip nextTrip = this.pathEval.determineNextPossibleTrip(vv.pr.origin, vv.pr.line, vv.pr.destination, earliestDepartureTime);
				if (nextTrip == null || nextTrip.departureTime >= this.pathEval.getLatestDepartureTime()) {
					return Integer.MAX_VALUE;
				} else {
					vv.pr.setInternalIndices(nextTrip.firstDepartureID, nextTrip.sequenceNumber, nextTrip.journeyPatternID);

					// Saved for updateCostInternal(INode v), which sets the departure/arrival stamps.
					this.lastDepartureStamp = nextTrip.departureTime;
					this.lastArrivalStamp = nextTrip.arrivalTime;
					
					vv.pr.lastStopID = nextTrip.lastStopID;
					vv.pr.directionID = nextTrip.directionID;
					LeastTimeNode uu = (LeastTimeNode)u;
					
					// return the duration in full minutes
					return (int)((nextTrip.arrivalTime - uu.pr.arrivalStamp) / 60000);
				}
			} catch (MobileOfflineJPException ex) {
				System.out.println(ex.toString());
				return Integer.MAX_VALUE;
			}
		}
	}

	/**
	 * Returns the cost from the start node to the given node n, in full minutes.
	 * The start node is found by following the predecessors until there is none.
	 */
	@Override
	public int g(INode n) {
		gCalls++;
		// Walks back to the root on every call, so the cost grows with the path length rather than
		// being cached.
		INode q = n;
		while (q.getPredecessor() != null) {
			q = q.getPredecessor();
		}
		LeastTimeNode kn = (LeastTimeNode)q;
		LeastTimeNode curr = (LeastTimeNode)n;
		int dur = 0;
		// Long.MAX_VALUE marks an unset stamp; in that case the cost is reported as 0 instead of
		// overflowing the subtraction.
		if (kn.pr.departureStamp != Long.MAX_VALUE && curr.pr.arrivalStamp != Long.MAX_VALUE) {
			dur = (int)((curr.pr.arrivalStamp - kn.pr.departureStamp) / 60000); 	// calculate duration in full minutes
		}
		return dur;
	}

	/**
	 * generates a KernelRoute from a KernelNode following the predecessor pointers
	 * @param n
	 */
	@Override
	public KernelRoute generateRoute(INode n) {
		generateRouteCalls++;
		KernelRoute route = null;
		LeastTimeNode current = (LeastTimeNode)n;		// cast to tree node
		route = new KernelRoute();
		while (current != null) {
			// The root node carries only the starting location, not a real leg, so it is left out
			// of the route.
			if (current.getPredecessor() != null)		// if KernelNode is root, no partial route exists
				route.addPartialRoute(current.pr, 0);
			current = (LeastTimeNode)current.getPredecessor();
		}
		return route;
	}

	protected ConnectionInfo getConnectionInfo(ArrayList connInfos, int fromStopID, int toStopID, long millis) {
		getConnectionInfoCalls++;
		ConnectionInfo result = null;
		if (connInfos != null && connInfos.size() > 0) {
			// Reduces the epoch stamp to seconds within a UTC day, e.g. 37800 for 10:30, to
			// compare with arrivalTime stored as HHMM (1030 becomes (10*60+30)*60 = 37800). Only
			// an exact match to the second is accepted, so stamps with leftover seconds never
			// match.
			long remainder = millis/1000 % DataManager.secsPerDay;		// seconds within the day
			for (int i = 0; i < connInfos.size(); i++) {
				ConnectionInfo ci = (ConnectionInfo)connInfos.get(i);
				// Check if the stops are equal and the minutes within the day are equal.
				if (ci.sourceStopID == fromStopID && ci.destinationStopID == toStopID) {
					int hours = ci.arrivalTime / 100;
					int mins = ci.arrivalTime % 100;
					if (((hours*60 + mins)*60) == remainder) {
						result = ci; break;
					}
				}	
			}
		}

		return result;
	}

	protected Odv getDestination() {
		return this.destination;
	}

	/**
	 * Initializes the nodes of the graph from which the search might start.
	 * For a POI origin, one walking node per assigned stop is created, each with a root node as predecessor.
	 * Otherwise the origin itself and each of its assigned stops become initial nodes.
	 */
	@Override
	public INode[] getInitialNodes() {
		getInitialNodesCalls++;
		INode[] initialNodes = null;
		if (this.origin instanceof POI) {
			POI poi = (POI)this.origin;
			// One initial node per assigned stop; a POI with no assigned stops yields an empty
			// array and the search has nowhere to start.
			initialNodes = new LeastTimeNode[poi.assignedStops.size()];
			for (int i=0; i<poi.assignedStops.size(); i++) {
				KernelPartialRoute rootRoute = new KernelPartialRoute();
				rootRoute.origin = null;
				rootRoute.destination = this.origin;
				rootRoute.line = null;
				rootRoute.arrivalStamp = this.nextSearchTime;
				rootRoute.departureStamp = this.nextSearchTime;
				LeastTimeNode itNode = new LeastTimeNode();
				itNode.pr = rootRoute;
				
				KernelPartialRoute walkRoute = new KernelPartialRoute();
				walkRoute.origin = this.origin;
				POI.AssignedStop as = (POI.AssignedStop)poi.assignedStops.elementAt(i);
				walkRoute.destination = DataManager.getInstance().getStop(as.stopID);
				walkRoute.line = null;
				// The walk to the stop starts at the search time and lasts walkTime minutes, and
				// the same minutes are set as f so the node is ranked by that walk.
				walkRoute.arrivalStamp = 	this.nextSearchTime+as.walkTime*60000;
				walkRoute.departureStamp = this.nextSearchTime;

				initialNodes[i] = new LeastTimeNode();
				initialNodes[i].setPredecessor(itNode);
				initialNodes[i].setF(as.walkTime);					
				((LeastTimeNode)initialNodes[i]).pr = walkRoute;
			}
		} else {
			// additional special routes for multiprovider stop search
			int noOfInitStops = 1;
			if (this.originAssignedStops != null) {
				// Slot 0 is the origin itself; assigned stops occupy slots 1..n, so the array is
				// sized n+1.
				noOfInitStops += this.originAssignedStops.assignedStops.length;
			}
			LeastTimeNode nodes[] = new LeastTimeNode[noOfInitStops];

			KernelPartialRoute pr = new KernelPartialRoute();
			pr.origin = null;
			pr.destination = this.origin;
			pr.line = null;
			pr.arrivalStamp = this.nextSearchTime;
			pr.departureStamp = this.nextSearchTime;
			nodes[0] = new LeastTimeNode();
			initialNodes = nodes;
			((LeastTimeNode)initialNodes[0]).pr = pr;

			// additional special routes for multiprovider stop search
			if (this.originAssignedStops != null) {
				if (this.originAssignedStops != null && this.originAssignedStops.assignedStops.length > 0) {
					for (int i=0; i<originAssignedStops.assignedStops.length; i++) {
						Stop stop = dataMgr.getStop(originAssignedStops.assignedStops[i]);

						KernelPartialRoute prStop = new KernelPartialRoute();
						prStop.origin = null;
						prStop.destination = stop;
						prStop.line = null;
						prStop.arrivalStamp = this.nextSearchTime;
						prStop.departureStamp = this.nextSearchTime;

						initialNodes[i+1] = new LeastTimeNode();
						((LeastTimeNode)initialNodes[i+1]).pr = prStop;
					}
				}
			}
		}
		
		return initialNodes;
	}
	
	protected StopConnection.Interchange[] getInterchanges(int stopID) {
		getInterchangesCalls++;
		final StopConnection.Interchange[] result;
		if (this.stopConnections == null) {
			// load the connections of a single stop
			result = DataManager.getInstance().getStopConnections(stopID);
		} else {
			// get connection from preloaded stop connection hash
			final Integer key = new Integer(stopID);
			// A stop absent from the preloaded map gets the shared empty array, never null, so
			// getSuccessors can test length without a null check.
			if (stopConnections.containsKey(key)) {
				final StopConnection sc = (StopConnection)stopConnections.get(key);
				result = sc.interchanges;
			} else {
				result = this.emptyInterchanges;
			}
		}
		return result;
	}

	public int getMaxMetersPerMinute() {
		return this.maxMetersPerMinute;
	}

	protected long getNextSearchTime() {
		return this.nextSearchTime;
	}

	protected Odv getOrigin() {
		return this.origin;
	}
	
	protected PathEvaluator getPathEval() {
		return this.pathEval;
	}

	/**
	 * Calculates successors for a given node. The returned list is reused between calls.
	 * Returns null if the stop of the node has no connections.
	 */
	@Override
	public ArrayList getSuccessors(INode node) throws MobileOfflineJPException {
		getSuccessorsCalls++;
		LeastTimeNode ltn = (LeastTimeNode)node;
		DataManager dataMgr = DataManager.getInstance();
		StopConnection.Interchange[] directSuccessors = this.getInterchanges(ltn.pr.destination.id);

		if (directSuccessors.length != 0) {
				// The same list instance is cleared and returned on every call, so a caller must
				// consume or copy it before the next getSuccessors call.
				this.temporarySuccessorList.clear();

			// cycle through stop connections
			for (int i=0; i<directSuccessors.length; i++) {
				StopConnection.Interchange conn = directSuccessors[i];
				
				// check if a stop was already used and don't insert it in this case, it indicates a round trip
				boolean isStopAlreadyUsed = false;
				LeastTimeNode currentLtn = ltn;
				while (currentLtn != null) {
					// Any earlier leg whose origin or destination is the target stop rules it out,
					// which keeps the path free of loops; the root and connection-info nodes have
					// no origin and are skipped.
					if (!(currentLtn.pr == null || currentLtn.pr.origin == null) && (currentLtn.pr.origin.id == conn.stopID || currentLtn.pr.destination.id == conn.stopID)) {
						isStopAlreadyUsed = true;
						break;
					}
					currentLtn = (LeastTimeNode)currentLtn.getPredecessor();
				}
				if (isStopAlreadyUsed) {
					continue;
				}
				
				// walk from here to another stop
				if (conn.lineID == Line.LINE_ID_FOOTPATH) {
					// A footpath is only created after riding a line, since the walk duration is
					// taken from the line-to-line interchange table; a walk straight after another
					// walk or at the start yields nothing.
					if (ltn.pr.line != null)		// could also be walk only trip
					{
						LineConnection.Interchange inter[] = dataMgr.getLineConnections(ltn.pr.line.id);
						for (int j=0; j<inter.length; j++) {
							if (inter[j].fromStopID == ltn.pr.destination.id && inter[j].toStopID == conn.stopID) {
								// interchange time between last line and walk line
								int timeToLine = dataMgr.getInterchangeTime(ltn.pr.line.id, inter[j].targetLineID, ltn.pr.destination.id, conn.stopID);
								// a negative value means the interchange is not possible
								if (timeToLine < 0)
									continue;
								KernelPartialRoute footwalk = new KernelPartialRoute();
								footwalk.origin = ltn.pr.destination;
								footwalk.destination = dataMgr.getStop(conn.stopID);
								footwalk.line = null;
								footwalk.departureStamp = ltn.pr.arrivalStamp;
								// The walk lasts exactly the interchange time in minutes, e.g. 3
								// gives an arrival 180000 ms after the previous arrival.
								footwalk.arrivalStamp = ltn.pr.arrivalStamp + 60000 * timeToLine;
								LeastTimeNode succNode = new LeastTimeNode();
								succNode.pr = footwalk;

								this.temporarySuccessorList.add(succNode);
							}
						}
					}
				} 
				else
				{
					int interchangeTime = 0;
					// determine interchange time if the lines are different
					if (ltn.pr.line != null && ltn.pr.line.id != Line.LINE_ID_FOOTPATH && ltn.pr.line.id != conn.lineID) {
						interchangeTime = dataMgr.getInterchangeTime(ltn.pr.line.id, conn.lineID, ltn.pr.destination.id, ltn.pr.destination.id);
						// a negative value means the interchange between the two lines is not possible
						if (interchangeTime < 0)
							continue;

						// Convert the interchange time by using the walk speed:
						interchangeTime = this.pathEval.getWalkTimeBySpeed(interchangeTime*60000);
					}
					
					Line line = dataMgr.getLine(conn.lineID);

					// check if line is allowed
					if (!this.pathEval.isAllowedLine(line)) {
						continue;
					}

					LeastTimeNode predecessor = null;
					KernelPartialRoute pr;
					if (ltn.pr.line != null) {
						// Check if there is connection info between the current line and the new line
						ArrayList connInfos = dataMgr.getConnectionInfo(ltn.pr.line.id, conn.lineID);
						if (connInfos != null) {
							// Both stop IDs are the current stop because the connection info
							// describes a change at one stop, matched on the arrival stamp.
							ConnectionInfo connInfo = getConnectionInfo(connInfos, ltn.pr.destination.id, ltn.pr.destination.id, ltn.pr.arrivalStamp);
							if (connInfo != null) {
								pr = new KernelPartialRoute();
								pr.origin = ltn.pr.destination;
								pr.arrivalStamp = ltn.pr.arrivalStamp;
								pr.destination = ltn.pr.destination;
								pr.departureStamp = ltn.pr.arrivalStamp;
								
								// Add dummy line to get special strings
								pr.line = new Line();
								pr.line.name = ConnectionInfo.USUALLY_WAITS_KEY;
								pr.line.vmIndex = 98;
								pr.line.motType = pr.line.vmIndex;
								
								if (connInfo.isKeepSitting()) {
									pr.line.name = ConnectionInfo.KEEP_SITTING_KEY;
									pr.line.vmIndex = 97;
									pr.line.motType = pr.line.vmIndex;
								} else if (connInfo.isGuaranteedConnection()) {
									pr.line.name = ConnectionInfo.GUARANTEED_CONNECTION_KEY;
									pr.line.vmIndex = 98;
									pr.line.motType = pr.line.vmIndex;
								} else if (connInfo.isEnoughTimeEvenWithoutGuarantee()) {
									pr.line.name = ConnectionInfo.INTERCHANGE_TIME_SUFFICIENT_KEY;
								} else if (connInfo.isInvisibleInterchangeWithDestination()) {
									pr.line.vmIndex = 80;
									pr.line.motType = pr.line.vmIndex;

									pr.line.name = ConnectionInfo.INVISIBLE_DESTINATION_KEY;
								} else if (connInfo.isInvisibleInterchangeWithVia()) {
									pr.line.vmIndex = 81;
									pr.line.motType = pr.line.vmIndex;

									pr.line.name = ConnectionInfo.INVISIBLE_VIA_KEY;
								}
								// A documented connection replaces the computed interchange time,
								// so the next trip may depart right at the arrival.
								interchangeTime = 0;
								predecessor = new LeastTimeNode();
								predecessor.pr = pr;
							}
						}
					}
					
					// add the successor
					pr = new KernelPartialRoute();
					pr.origin = ltn.pr.destination;
					pr.destination = dataMgr.getStop(conn.stopID);
					pr.line = line;
					// No arrival stamp is set here; cost() finds the actual trip and
					// updateCostInternal fills both stamps afterwards.
					pr.departureStamp = ltn.pr.arrivalStamp+interchangeTime;

					LeastTimeNode succNode = new LeastTimeNode();
					succNode.pr = pr;
					if (predecessor != null) {
						// Add connection info node as predecessor to current successor node
						succNode.setPredecessor(predecessor);
					}
					this.temporarySuccessorList.add(succNode);
				}
			}
			return this.temporarySuccessorList;
		} else {
			System.out.println("The stop '" + ltn.pr.destination.name + "' (ID " + ltn.pr.destination.id + ") has no connections to another stop.");
		}
		return null;
	}
	
	protected ArrayList getTemporarySuccessorList() {
		return this.temporarySuccessorList;
	}

	
	/**
	 * Returns the estimated minutes from the current node to the destination,
	 * calculated by simple x/y comparison and the maximum meters per minute.
	 */
	@Override
	public int h(INode node) {
		hCalls++;
		LeastTimeNode kn = (LeastTimeNode)node;
		
		int diffX = Math.abs(kn.pr.destination.realX-this.destination.realX);
		int diffY = Math.abs(kn.pr.destination.realY-this.destination.realY);
		// calculate meters to walk from x/y coordinates
		int diff = (diffX+diffY)/2;
		// A value of zero or less would divide by zero; larger speeds give smaller estimates.
		int mins = diff/this.maxMetersPerMinute;
		return mins;
	}

	/**
	 * Check whether the goal node is reached: the destination itself or one of its assigned stops.
	 */
	@Override
	public boolean isGoal(INode node) {
		isGoalCalls++;
		LeastTimeNode n = (LeastTimeNode)node;
		if (this.destination instanceof POI) {
			POI poi = (POI)this.destination;
			for (int i=0; i<poi.assignedStops.size(); i++) {
				POI.AssignedStop as = (POI.AssignedStop)poi.assignedStops.elementAt(i);
				if (as.stopID == n.pr.destination.id) {
					return true;
				}
			}
			return false;
		} else {
			if (n.pr.destination.id == this.destination.id) {
				return true;
			} else if (this.destinationAssignedStops != null) {
				for (int i=0; i<destinationAssignedStops.assignedStops.length; i++) {
					if (n.pr.destination.id == destinationAssignedStops.assignedStops[i]) {
						return true;
					}
				}
				
				return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * This method is called at goal nodes.
	 * If the destination is a POI, a walk from the goal stop to the POI is appended.
	 */
	@Override
	public INode processGoalNode(INode goalNode) {
		processGoalCalls++;
		INode result;
		if (this.destination instanceof POI) {
			POI dest = (POI)this.destination;
			LeastTimeNode n = (LeastTimeNode)goalNode;
			// Only the first assigned stop matching the goal stop is used for the final walk.
			for (int i=0; i<dest.assignedStops.size(); i++) {
				POI.AssignedStop as = (POI.AssignedStop)dest.assignedStops.elementAt(i);
				if (as.stopID == n.pr.destination.id) {
					KernelPartialRoute pr = new KernelPartialRoute();
					pr.origin = n.pr.destination;
					pr.destination = this.destination;
					pr.line = null;
					pr.departureStamp = n.pr.arrivalStamp;
					pr.arrivalStamp = pr.departureStamp + as.walkTime*60000;
					LeastTimeNode walkNode = new LeastTimeNode();
					result = walkNode;		// this shall be returned
					walkNode.setPredecessor(n);
					walkNode.pr = pr;
					return result;
				}
			}
		}
		// return nodes, that are no POI destinations
		result = goalNode;
		return result;
	}
	
	/**
	 * Canceling is not supported by this problem.
	 */
	@Override
	public void setCanceled(boolean value) {
	}

	/**
	 * Sets the maximum meters per minute used by the heuristic.
	 */
	public void setMaxMetersPerMinute(int minuteMeters) {
		this.maxMetersPerMinute = minuteMeters;
	}
	
	/**
	 * Sets the new search time.
	 */
	public void setSearchTime(long searchTime) {
		this.nextSearchTime = searchTime;
	}
	
	/**
	 * Helper method to update the internal timestamp of a KernelPartialRoute
	 * with the trip times saved by the last call of cost().
	 */
	@Override
	public void updateCostInternal(INode node) {
		LeastTimeNode kn = (LeastTimeNode)node;
		// Walking legs keep the stamps set when they were created; only line legs take the trip
		// times from the last cost() call.
		if (kn.pr.line != null) {
			kn.pr.departureStamp = this.lastDepartureStamp;
			kn.pr.arrivalStamp = this.lastArrivalStamp;
		}
	}
}
