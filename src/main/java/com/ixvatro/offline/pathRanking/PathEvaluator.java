package com.ixvatro.offline.pathRanking;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.calculation.KernelPartialRoute;
import com.ixvatro.offline.calculation.KernelRoute;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;
import com.ixvatro.offline.kernel.Kernel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utility class for evaluation of different modes of transportation,
 * restrictions and trip times.
 */
public class PathEvaluator {

	private ArrayList excludedMots = new ArrayList(); // (byte)
	private final HashMap<Short,ArrayList<Integer>> firstDeparturesForLineTodayCache = new HashMap<Short,ArrayList<Integer>>();// (short) -> (ArrayList of Integer)
	private final HashMap firstDeparturesForLineTomorrowCache = new HashMap();// (short) -> (ArrayList of Integer)
	private final LastAccessRestrictedHashtable latestPossibleTripCache = new LastAccessRestrictedHashtable<>(100); // (string->Trip)
	private int maxJourneyRunTime = Integer.MAX_VALUE;
	private final LastAccessRestrictedHashtable nextPossibleTripCache = new LastAccessRestrictedHashtable<>(250);

	private final DataManager dataMgr = DataManager.getInstance();

	private int date;
	private boolean needConsiderNextDay;
	private long calcTime;
		
	private short[] servRestrictIdsToday = null;
	private short[] servRestrictIdsTomorrow = null;
	
	private long latestDepartureTime;
		
	private int walkSpeed = WALK_SPEED_NORMAL;
	
	public static final int WALK_SPEED_SLOW = 1;
	public static final int WALK_SPEED_NORMAL = 0;
	public static final int WALK_SPEED_FAST = 2;


    /**
     * Walks the partial routes from the second-to-last back to the first, so each one is fitted
     * against a successor that has already been moved. Routes with fewer than two partial routes
     * are left unchanged.
     */
    public void compress(KernelRoute route) {
        if (route.getPartialRouteCount() > 1) {
            final int lastIndex = route.getPartialRouteCount() - 1;
            for (int i = lastIndex - 1; i >= 0; i--) {
                KernelPartialRoute currentPR = route.getPartialRoute(i);
                KernelPartialRoute nextPR = route.getPartialRoute(i + 1);
                if (nextPR.line != null) {

                    // A footpath (no line) is moved to end exactly at the next departure. Its
                    // duration is kept, so only its position in time changes.
                    if (currentPR.line == null) {
                        // shift the footpath so it ends at the next departure
                        long itDuration = currentPR.arrivalStamp - currentPR.departureStamp;
                        currentPR.arrivalStamp = nextPR.departureStamp;
                        currentPR.departureStamp = currentPR.arrivalStamp - itDuration;
                    } else {
                        if (currentPR.line.vmIndex != 97 && currentPR.line.vmIndex != 98) {

                            // interchange time (minutes) converted to millis
                            int interchangeTime = dataMgr.getInterchangeTime(currentPR.line.id, nextPR.line.id, currentPR.destination.id, nextPR.origin.id) * 60 * 1000;

                            // The interchange time from the data is in minutes at normal walk
                            // speed. Here it is scaled to the selected walk speed, e.g. 3 min =
                            // 180000 ms becomes 90000 ms when fast.
                            interchangeTime = getWalkTimeBySpeed(interchangeTime);

                            long latestPossibleArrival = nextPR.departureStamp - interchangeTime;
                            // The search starts one minute before the latest allowed arrival. The
                            // result is still checked against latestPossibleArrival below before
                            // it is used.
                            long time = latestPossibleArrival - 1 * 60 * 1000;
                            try {
                                FirstDepartures.Trip trip = determineLatestPossibleTrip(currentPR.origin, currentPR.line, currentPR.destination, time);
                                // The partial route keeps its old stamps when no trip is found or
                                // the trip arrives too late. A MobileOfflineJPException is printed
                                // and also leaves the stamps unchanged.
                                if (trip != null && trip.arrivalTime <= latestPossibleArrival) {
                                    // fill route with trip information
                                    currentPR.departureStamp = trip.departureTime;
                                    currentPR.arrivalStamp = trip.arrivalTime;
                                    currentPR.directionID = trip.directionID;
                                    currentPR.lastStopID = trip.lastStopID;
                                }
                            } catch (MobileOfflineJPException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
	 * Finds the latest possible trip of the given line from the given origin
	 * to the given destination, arriving not later than the given time.
	 * 
	 * @return The trip, or null if none was found.
	 */
	public FirstDepartures.Trip determineLatestPossibleTrip(final Odv orig, final Line line, final Odv dest, final long millis) throws MobileOfflineJPException {

		if (orig == null) {
			throw new IllegalArgumentException("Origin may not be null");
		}
		if (line == null) {
			throw new IllegalArgumentException("Line may not be null");
		}
		if (dest == null) {
			throw new IllegalArgumentException("Destination may not be null");
		}

		// The key combines origin, line, destination and the exact target millis, so different
		// target times are cached as separate entries.
		String cacheKey = orig.id + ":" + line.id + ":" + dest.id + ":" + millis;

		// determine date
		int date = dataMgr.getDate(millis);
		
		// determine ID of FDs for this line
		ArrayList fds = getFirstDeparturesForToday(line.id);
		// A line with no first departures for today's service restrictions yields null. The
		// previous-day fallback below is then not tried.
		if (fds == null || fds.size() == 0) {
			return null;
		}

		// Loop through all FDs that are valid at the given date to get an absolute latest possible trip
		FirstDepartures.Trip bestTrip = null;
		for (int i = 0; i < fds.size(); i++) {
			Integer fdID = (Integer) fds.get(i);
			//Get FD with ID from memory or SD
			FirstDepartures fd = dataMgr.getFirstDeparture(fdID);
			FirstDepartures.Trip trip = getLatestTrip(fd, orig, millis, dest);
			if (trip != null) {
				// Of the per-FD results, the one with the latest departure wins.
				if (bestTrip == null || trip.departureTime > bestTrip.departureTime) {
					bestTrip = trip;
				}
			}
		}
		// When nothing fits today, this retries with the FDs of the tomorrow list, using 23:59 of
		// the day before the target date as the new arrival limit.
		if (bestTrip == null) {
			// get best trip from FDs running tomorrow
			date = dataMgr.addDaysToDate(date, -1);

			// 23:59 of the previous day
			long newMillis = dataMgr.getMillis(date, 2359);
			
			fds = getFirstDeparturesForTomorrow(line.id);
			for (int i = 0; fds != null && i < fds.size(); i++) {
				Integer fdID = (Integer) fds.get(i);
				FirstDepartures fd = dataMgr.getFirstDeparture(fdID);
				FirstDepartures.Trip trip = getLatestTrip(fd, orig, newMillis, dest);
				if (trip != null) {
					if (bestTrip == null || trip.departureTime > bestTrip.departureTime) {
						bestTrip = trip;
					}
				}
			}
		}

		if (bestTrip != null) {
			latestPossibleTripCache.put(cacheKey, bestTrip);
		}
		
		return bestTrip;
	}
	
	public FirstDepartures.Departure determineNextDeparture(final Odv orig, final Line line, final long millis) throws MobileOfflineJPException {

		if (orig == null) {
			throw new IllegalArgumentException("Origin may not be null");
		}
		if (line == null) {
			throw new IllegalArgumentException("Line may not be null");
		}
		
		// determine date
		int date = dataMgr.getDate(millis);
		
		// determine ID of FDs for this line
		ArrayList<Integer> fds = getFirstDeparturesForToday(line.id);
		if (fds == null || fds.size() == 0) {
			return null;
		}

		// Loop through all FDs that are valid today
		FirstDepartures.Departure bestDep = null;
		for (int i = 0; i < fds.size(); i++) {
			final Integer fdID = fds.get(i);
			// Get FD with ID from memory or SD
			final FirstDepartures fd = dataMgr.getFirstDeparture(fdID);
			if (fd == null) {
				continue;
			}
			FirstDepartures.Departure dep = getNextDepartureForLine(fd, orig, millis);
			if (dep != null) {
				if (bestDep == null || dep.departureTime < bestDep.departureTime) {
					bestDep = dep;
				}
			}
		}
		if (bestDep == null) {
			// get best trip from FDs running tomorrow
			date = dataMgr.addDaysToDate(date, 1);

			// 0:00 of the next day
			long newMillis = dataMgr.getMillis(date, 0);
			
			fds = getFirstDeparturesForTomorrow(line.id);
			for (int i = 0; fds != null && i < fds.size(); i++) {
				final Integer fdID = fds.get(i);
				final FirstDepartures fd = dataMgr.getFirstDeparture(fdID);
				if (fd == null) {
					continue;
				}
				FirstDepartures.Departure dep = getNextDepartureForLine(fd, orig, newMillis);
				if (dep != null) {
					if (bestDep == null || dep.departureTime < bestDep.departureTime) {
						bestDep = dep;
					}
				}
			}
		}
		return bestDep;
	}

	public FirstDepartures.Trip determineNextPossibleTrip(final Odv orig, final Line line, final Odv dest, final long millis) throws MobileOfflineJPException {

		if (orig == null) {
			throw new IllegalArgumentException("Origin may not be null");
		}
		if (line == null) {
			throw new IllegalArgumentException("Line may not be null");
		}
		if (dest == null) {
			throw new IllegalArgumentException("Destination may not be null");
		}

		// check cache
		String cacheKey = orig.id + ":" + line.id + ":" + dest.id + ":" + millis;

		// A cached trip is returned directly. Null results are never stored, so a miss is always
		// recomputed.
		if (nextPossibleTripCache.containsKey(cacheKey)) {
			return (FirstDepartures.Trip) nextPossibleTripCache.get(cacheKey);
		}

		// determine ID of FDs for this line
		ArrayList fds = getFirstDeparturesForToday(line.id);
		if (fds == null || fds.size() == 0) {
			return null;
		}

		// Loop through all FDs that are valid today
		FirstDepartures.Trip bestTrip = null;

		for (int i = 0; i < fds.size(); i++) {
			Integer fdID = (Integer) fds.get(i);
			//Get FD with ID from memory or SD
			FirstDepartures fd = dataMgr.getFirstDeparture(fdID);
			FirstDepartures.Trip trip = getNextTrip(fd, orig.id, millis, dest.id);
			if (trip != null) {
				if (bestTrip == null || trip.departureTime < bestTrip.departureTime) {
					bestTrip = trip;
				}
			}
		}
		// Tomorrow's FDs are tried only when the latest allowed departure falls on the next day
		// (see setServiceRestrictionsForTime). The search then starts at 0:00 of that day.
		if (bestTrip == null && needConsiderNextDay) {
		
			// get best trip from FDs valid tomorrow
			int newDate = dataMgr.addDaysToDate(date, 1);
			long newMillis = dataMgr.getMillis(newDate, 0);

			fds = getFirstDeparturesForTomorrow(line.id);
			for (int i = 0; fds != null && i < fds.size(); i++) {
				Integer fdID = (Integer) fds.get(i);
				FirstDepartures fd = dataMgr.getFirstDeparture(fdID);
				FirstDepartures.Trip trip = getNextTrip(fd, orig.id, newMillis, dest.id);
				if (trip != null) {
					if (bestTrip == null || trip.departureTime < bestTrip.departureTime) {
						bestTrip = trip;
					}
				}
			}
		}

		if (bestTrip != null) {
			nextPossibleTripCache.put(cacheKey, bestTrip);
		}

		return bestTrip;
	}

	public void DumpHashMapStat() {
		System.out.println("HashMap    firstDeparturesForLineTodayCache has " + this.firstDeparturesForLineTodayCache.size() + " elements");
		System.out.println("HashMap firstDeparturesForLineTomorrowCache has " + this.firstDeparturesForLineTomorrowCache.size() + " elements");
		System.out.println("HashMap             latestPossibleTripCache has " + this.latestPossibleTripCache.size() + " elements");
		System.out.println("HashMap               nextPossibleTripCache has " + this.nextPossibleTripCache.size() + " elements");
	}

	public ArrayList<Integer> getFirstDeparturesForToday(short lineID) {
		ArrayList<Integer> fds;
		// The map is keyed by line only. It stays valid only while servRestrictIdsToday is
		// unchanged, which is why setServiceRestrictionsForTime clears it. A null result is cached
		// too.
		if (firstDeparturesForLineTodayCache.containsKey(lineID)) {
			//fetch from hash map
			fds = firstDeparturesForLineTodayCache.get(lineID);
		}
		else {
			//fetch from SD if we can't find it in the cache
			fds = dataMgr.getFirstDeparturesIDs(servRestrictIdsToday, lineID);
			firstDeparturesForLineTodayCache.put(lineID, fds);
		}
		return fds;
	}
	
	
	
	/**
	 * This is the same per-line caching as for today, but based on servRestrictIdsTomorrow.
	 */
	public ArrayList getFirstDeparturesForTomorrow(short lineID) {

        final Short lineKey = new Short(lineID);
        final ArrayList fds;

		if (firstDeparturesForLineTomorrowCache.containsKey(lineKey)) {
			//fetch from hash map
			fds = (ArrayList) firstDeparturesForLineTomorrowCache.get(lineKey);
        } else {
            //fetch from SD if we can't find it in the cache
            fds = dataMgr.getFirstDeparturesIDs(servRestrictIdsTomorrow, lineID);
            firstDeparturesForLineTomorrowCache.put(lineKey, fds);
        }
		return fds;
	}

    public long getLatestDepartureTime() {
        return latestDepartureTime;
    }

    /*
	 * Latest Trip: meaning best possible ARRIVAL time
	 */
	public FirstDepartures.Trip getLatestTrip(FirstDepartures fd, Odv firstStop, long arrMillis, Odv secondStop) {

		// start of the day containing arrMillis
		long remainder = (arrMillis / 1000) % (24 * 60 * 60);
		long dateStamp = arrMillis - (remainder * 1000);

		// Get the TripLaunches from this FD
		FirstDepartures.TripLaunch[] launches = fd.launches;
		JourneyPatternTime jpt = null;
		short depDur = 0;
		short arrDur = 0;
		boolean arrivalDurationRecalculationRequired = true;

		// Loop through the TripLaunches and determine best trip
		FirstDepartures.Trip bestTrip = fd.new Trip();
		bestTrip.arrivalTime = Long.MIN_VALUE;
		bestTrip.departureTime = Long.MAX_VALUE;
		boolean foundTrip = false;

		// We loop back-to-front since we want to target the largest possible
		// departure time (latest trip)
		for (int i = launches.length - 1; i >= 0; i--) {
			FirstDepartures.TripLaunch launch = launches[i];

			// get departure stamp at first stop
			long timeMillis = (launch.depTime / 100) * 60 + (launch.depTime % 100);
			timeMillis *= 60 * 1000;
			long launchTimeMillis = dateStamp + timeMillis;

			if (launchTimeMillis > arrMillis) {
				// departure time should have already been before the target
				// arrival time
				continue;
			}

			// get duration to first stop
			if (jpt == null || jpt.id != launch.journeyPatternID) {
				jpt = dataMgr.getJourneyPatternTime(launch.journeyPatternID);
				if (jpt == null) {
					continue;
				}
				depDur = jpt.getDurationTo(firstStop.id, secondStop.id, false);
				arrivalDurationRecalculationRequired = true;
			}
			// A negative duration means the stop, or the stop order, is not on this journey
			// pattern.
			if (depDur < 0) {
				// no duration to first stop on JourneyPattern -> next
				// JourneyPattern
				continue;
			}

			// get departure stamp at first stop
			long departureStamp = launchTimeMillis + depDur * 60 * 1000;
			if (departureStamp > arrMillis) {
				// ignore trip that departs too late 
				continue;
			}

			// get arrival stamp at second stop
			if (arrivalDurationRecalculationRequired) {
				arrDur = jpt.getDurationTo(firstStop.id, secondStop.id, true);
				arrivalDurationRecalculationRequired = false;
			}
			if (arrDur < 0) {
				// no duration to second stop on JourneyPattern -> next
				// JourneyPattern
				continue;
			}
			long arrivalStamp = launchTimeMillis + arrDur * 60 * 1000;
			if (arrivalStamp > arrMillis) {
				// ignore trip that arrives too late
				continue;
			}

			// If the new trip arrives later, we use it
			if (bestTrip.arrivalTime < arrivalStamp) {
				bestTrip.arrivalTime = arrivalStamp;
				bestTrip.departureTime = departureStamp;

				bestTrip.originStopID = firstStop.id;
				bestTrip.destinationStopID = secondStop.id;
				bestTrip.directionID = jpt.getDirectionAtStop(firstStop.id);
				bestTrip.lastStopID = jpt.getLastStopID();
				bestTrip.firstDepartureID = fd.id;
				bestTrip.sequenceNumber = (short) i;
				bestTrip.journeyPatternID = launch.journeyPatternID;

				foundTrip = true;
			}
		}
		if (!foundTrip) {
			bestTrip = null;
		}
		return bestTrip;
	}

    public int getMaxJourneyRunTime() {
        return maxJourneyRunTime;
    }

    /**
	 * Returns the next departure (scheduled for this line, in the given time
	 * frame) from the given location. Returns null if there is no departure
	 * at this stop for that line in the given time frame.
	 */
	public FirstDepartures.Departure getNextDepartureForLine(FirstDepartures fd, Odv departurePoint, long depMillis) {
		// next holds the earliest stop time found so far. Long.MAX_VALUE means none has been found
		// yet.
		long next = Long.MAX_VALUE;

		// start of the day containing depMillis
		long remainder = (depMillis / 1000) % (24 * 60 * 60);
		long dateStamp = depMillis - (remainder * 1000);

		// Get the TripLaunches from this FD
		FirstDepartures.TripLaunch[] launches = fd.launches;
		long durDep = -1;

		// loop through the trips and find the next possible trip
		FirstDepartures.Departure bestDeparture = null;
		
		JourneyPatternTime jpt = null;

		for (int i = 0; i < launches.length; i++) {
			final FirstDepartures.TripLaunch launch = launches[i];

			// get departure stamp at first stop
			final long timeMillis = (launch.depTime / 100) * 60 + (launch.depTime % 100);
			final long launchTimeMillis = dateStamp + timeMillis * 60 * 1000;

			// workaround because of the 24:00:00 problem:
			// check if departure time doesn't exceed of maxJourneyRun-Time
			// that would be plausible as there shuld be no routes exceeding 24
			// hours of route time

			if (depMillis - launchTimeMillis > 60000L * maxJourneyRunTime) {
				continue;
			}

			// The break relies on launches being ordered by ascending depTime. Once a launch
			// starts after the best stop time, no later launch can beat it.
			if (launchTimeMillis > next) {
				//This departs later than the one we have, drop it
				break;
			}

			// check if the next trip is actually earlier than the next
			// already found
			long atStopMillis = Long.MAX_VALUE;
            if (jpt == null || jpt.id != launch.journeyPatternID) {
                jpt = dataMgr.getJourneyPatternTime(launch.journeyPatternID);
                if (jpt == null) {
                    continue;
                }
                durDep = jpt.getDurationTo(departurePoint.id, -1, false);
                if (durDep != -1) {
                    // The cached durDep is converted to millis once here. The else branch below
                    // adds it already in millis.
                    durDep = durDep * 60 * 1000;
                    atStopMillis = launchTimeMillis + durDep;
                }
            } else {
                //fetch duration to given stop
                if (durDep != -1) {
                    atStopMillis = launchTimeMillis + durDep;
                }
            }

            // Departures before the requested time are ignored.
            if (atStopMillis < depMillis) {
                continue;
            }
            if (atStopMillis < next) {
                next = atStopMillis;

                bestDeparture = fd.new Departure();
                bestDeparture.departureTime = atStopMillis;
                bestDeparture.originStopID = departurePoint.id;
                bestDeparture.lineID = fd.lineID;
                bestDeparture.directionID = jpt.getDirectionAtStop(departurePoint.id);
                bestDeparture.lastStopID = jpt.getLastStopID();
                bestDeparture.firstDeparturesID = fd.id;
                bestDeparture.journeyPatternID = launch.journeyPatternID;
                bestDeparture.sequenceNumber = (short) i;
            }
		}
		return bestDeparture;
	}

    /*
	 * Returns the next trip that arrives at the second stop
	 */
	public FirstDepartures.Trip getNextTrip(FirstDepartures fd, int firstStopID, long depMillis, int secondStopID) {

		// start of the day containing depMillis
		long remainder = (depMillis / 1000) % (24 * 60 * 60);
		long dateStamp = depMillis - (remainder * 1000);

		// Get the TripLaunches from this FD
		FirstDepartures.TripLaunch[] launches = fd.launches;
		JourneyPatternTime jpt = null;
		short depDur = 0;
		short arrDur = 0;
		boolean arrivalDurationRecalculationRequired = true;

		// Loop through the TripLaunches and determine best trip
		FirstDepartures.Trip bestTrip = fd.new Trip();
		bestTrip.arrivalTime = Long.MAX_VALUE;
		bestTrip.departureTime = Long.MAX_VALUE;
		boolean foundTrip = false;

		for (int i = 0; i < launches.length; i++) {
			final FirstDepartures.TripLaunch launch = launches[i];

			// get departure stamp at first stop
			final long timeMillis = (launch.depTime / 100) * 60 + (launch.depTime % 100);
			final long launchTimeMillis = dateStamp + timeMillis * 60 * 1000;

            // workaround because of the 24:00:00 problem:
            // check if departure time doesn't exceed of maxJourneyRun-Time
            // that would be plausible as there shuld be no routes exceeding 24
            // hours of route time
            if (depMillis - launchTimeMillis > 60000L * maxJourneyRunTime) {
                System.out.println("departure time exceeds max limit: [fdID] " + fd.id + " lineID: " + fd.lineID + " journeyPatID: " + launch.journeyPatternID + " " + secondStopID);

                continue;
            }

			// get duration to first stop
			if (jpt == null || jpt.id != launch.journeyPatternID) {
				jpt = dataMgr.getJourneyPatternTime(launch.journeyPatternID);
				if (jpt == null) {
					continue;
				}

				depDur = jpt.getDurationTo(firstStopID, secondStopID, false);
				arrivalDurationRecalculationRequired = true;
			}
			if (depDur < 0) {
				// no duration to first stop on JourneyPattern -> next
				// JourneyPattern
				continue;
			}
			
			// get departure stamp at first stop
			long departureStamp = launchTimeMillis + depDur * 60 * 1000;
			// This skips trips that leave the first stop before the requested time.
			if (departureStamp < depMillis) {
				continue;
			}
			
			// get arrival stamp at second stop
			if (arrivalDurationRecalculationRequired) {
				arrDur = jpt.getDurationTo(firstStopID, secondStopID, true);
				arrivalDurationRecalculationRequired = false;
			}
			if (arrDur < 0) {
				// no duration to second stop on JourneyPattern -> next
				// JourneyPattern
				continue;
			}
			long arrivalStamp = launchTimeMillis + arrDur * 60 * 1000;
			
			// If the new trip arrives earlier, we use it
			if (bestTrip.arrivalTime > arrivalStamp) {
				bestTrip.arrivalTime = arrivalStamp;
				bestTrip.departureTime = departureStamp;
				bestTrip.originStopID = firstStopID;
				bestTrip.destinationStopID = secondStopID;
				bestTrip.directionID = jpt.getDirectionAtStop(firstStopID);
				bestTrip.lastStopID = jpt.getLastStopID();
				bestTrip.firstDepartureID = fd.id;
				bestTrip.sequenceNumber = (short) i;
				bestTrip.journeyPatternID = launch.journeyPatternID;

				foundTrip = true;
			}
			// Launches are assumed to be ordered by start time. A launch that starts after the
			// best departure cannot depart from the first stop earlier, so the scan stops.
			if (launchTimeMillis > bestTrip.departureTime) {
				// remaining launches start after the best departure found
				break;
			}
		}
		if (!foundTrip) {
			bestTrip = null;
		}
		return bestTrip;
	}
	
	public ArrayList getProhibitedMots() {
		return excludedMots;
	}

	public short[] getServRestrictIdsToday() {
		return servRestrictIdsToday;
	}

	public short[] getServRestrictIdsTomorrow() {
		return servRestrictIdsTomorrow;
	}


    /**
     * Adjusts the given walk time to the selected walk speed, using the given
     * time for normal speed as base value.
     *
     * @param normalSpeed walk time at normal speed in milliseconds
     * @return walk time for the selected speed in milliseconds
     */
    public int getWalkTimeBySpeed(int normalSpeed) {

        if (walkSpeed == WALK_SPEED_FAST) {
            normalSpeed /= 2;
        } else if (walkSpeed == WALK_SPEED_SLOW) {
            normalSpeed *= 2;
        }
        return normalSpeed;
    }

    /**
	 * Inserts the given route into the given list at its sorted position,
	 * unless the list already contains an equal route.<br>
	 * 
	 * If the list contains a route with an equal arrival stamp (search by
	 * departure) or equal departure stamp (search by arrival) at the
	 * insertion position, it is replaced by the given one.<br>
	 * 
	 * The list is trimmed to at most numberOfResults entries.<br>
	 * 
	 * @param results
	 *            The list to insert the route into.
	 * @param route
	 *            The new route.
	 * @param numberOfResults
	 *            The maximum number of entries kept in the list.
	 * @param searchByDeparture
	 *            true to order by departure search, false to order by arrival
	 *            search.
	 * @return true if the route was inserted, was already contained, matched
	 *         an entry's stamps, or the list was not yet full.
	 */
	public boolean insertOrdered(ArrayList results, KernelRoute route, int numberOfResults, boolean searchByDeparture) {

		// A route equal to an existing entry counts as handled. The list is left as it is and true
		// is returned.
		if (resultContains(results, route)) {
			return true;
		}

		if (results.size() == 0) {
			results.add(route);
			return true;
		}

		boolean isInserted = false;
		boolean reachedEndpoint = false;
		//Iterate all new routes
		for (int i = 0; i < results.size(); i++) {
			KernelRoute r = (KernelRoute) results.get(i);
			final boolean sameArrivalTime = route.getArrivalStamp() == r.getArrivalStamp();
			final boolean sameDepartureTime = route.getDepartureStamp() == r.getDepartureStamp();
			// The new route goes before the first entry it compares greater to. If that entry
			// shares the relevant stamp (arrival for departure search, departure for arrival
			// search), the entry is replaced instead.
			if (searchByDeparture && route.compareForSearchByDeparture(r) > 0 || !searchByDeparture
					&& route.compareForSearchByArrival(r) > 0) {
				if (searchByDeparture && sameArrivalTime || !searchByDeparture && sameDepartureTime) {
					// Discard r and insert new route instead:
					results.set(i, route);
				} else {
					results.add(i, route);
				}
				isInserted = true;
			}
			// The scan also stops at the first entry with the same arrival or departure stamp,
			// even when nothing was inserted there.
			if (isInserted || sameArrivalTime || sameDepartureTime) {
				reachedEndpoint = true;
				break;
			}
		}

		// While the list is short of numberOfResults, an uninserted route is appended at the end,
		// and the result counts as reaching the endpoint.
		if (results.size() < numberOfResults) {//If just very few results are returned

			if (!resultContains(results, route)) {
				// avoid duplicates caused by trips arriving at the same time or
				// departing at the same time
				results.add(route);
			}
			if (results.size() <= numberOfResults) {
				reachedEndpoint = true;
			}
		}

		// Trimming drops entries from the tail, so the lowest-ranked routes are the ones removed.
		while (results.size() > numberOfResults) {
			results.remove(numberOfResults);
		}

		return reachedEndpoint;
	}
	
	public boolean isAllowedLine(Line line) {
		if (excludedMots != null && excludedMots.size() > 0) {
			// The MOT is boxed as a Byte, because the list holds Byte values and a different boxed
			// type would never match in contains.
			Byte motKey = new Byte(line.getMot());
			if (excludedMots.contains(motKey)) {
				return false;
			}
		}
		return true;
	}

	/*
	 * returns true if this first departure points into the right direction
	 */
	public boolean isRightDirection(FirstDepartures fd, int firstStopID, int secondStopID)  {

		FirstDepartures.TripLaunch[] launches = fd.launches;
		// Journey patterns already found to be in the wrong order are remembered, so each pattern
		// is checked at most once.
		HashMap closedJourneyPatterns = new HashMap();// (Short -> Short)

		for (int i = 0; i < launches.length; i++) {
			final FirstDepartures.TripLaunch launch = launches[i];
			final Short jpID = new Short(launch.journeyPatternID);
			if (closedJourneyPatterns.containsKey(jpID)) {
				// route can't be right cause we already know a route with
				// this jpID is wrong
				continue;
			}
			JourneyPatternTime jp = dataMgr.getJourneyPatternTime(jpID);
			// The first journey pattern in which firstStopID comes before secondStopID decides the
			// result as true.
			if (jp.isRightSequence(firstStopID, secondStopID)) {
				return true;
			}
			closedJourneyPatterns.put(jpID, jpID);
		}
		return false;
	}
	
	/*
	 * returns true if it is in there
	 */
	protected boolean resultContains(ArrayList results, KernelRoute route) {

		if (results.size() == 0) {
			return false;
		}

		for (int i = 0; i < results.size(); i++) {
			KernelRoute r = (KernelRoute) results.get(i);
			boolean equals = true;
			if (r.getPartialRouteCount() != route.getPartialRouteCount()) {
				equals = false;
			} else {
				for (int j = 0; j < r.getPartialRouteCount(); j++) {
					KernelPartialRoute pr1 = r.getPartialRoute(j);
					KernelPartialRoute pr2 = route.getPartialRoute(j);
					// origin, destination and line are compared by reference. Stamps must match
					// exactly for every partial route.
					if (pr1.arrivalStamp != pr2.arrivalStamp || pr1.departureStamp != pr2.departureStamp || pr1.destination != pr2.destination
							|| pr1.origin != pr2.origin || pr1.line != pr2.line) {
						equals = false;
					}
				}
			}
			if (equals) {
				return true;
			}
		}

		return false;
	}

    public void setExcludedMots(ArrayList excludedMots) {
        this.excludedMots = excludedMots;
    }

    public void setMaxJourneyRunTime(int maxJourneyRunTime) {
        this.maxJourneyRunTime = maxJourneyRunTime;
    }

    public void setServiceRestrictionsForTime(long millis) {

        calcTime = millis;
        this.date = dataMgr.getDate(millis);

        // determine latest departure stamp possible
        latestDepartureTime = millis + Kernel.getInstance().getMaxOverrunMinutes() * 60 * 1000;

        // check if latest possible time stamp is on the same day.  This makes
        // a difference because in that case, we have to ask for service restrictions of
        // the next day which may be different
        int endDate = dataMgr.getDate(latestDepartureTime);
        // When the overrun window crosses midnight, the next-day searches in
        // determineNextPossibleTrip are enabled.
        if (endDate == this.date) {
            needConsiderNextDay = false;
        } else {
            needConsiderNextDay = true;
        }


        // Fetch the ID of the new service restrictions and check if they're valid
        try {
            // Fetch and check today's service restricts

            servRestrictIdsToday = dataMgr.getServiceRestrictionIdsForDate(date);
            // The today cache is cleared right after the new restriction IDs are set. Cached FD
            // lists depend on those IDs.
            firstDeparturesForLineTodayCache.clear();
            if (servRestrictIdsToday == null || servRestrictIdsToday.length == 0) {
                throw new MobileOfflineJPException("Date is not valid for the JP data: " + date);
            }

            // Fetch and check tomorrow's service restricts

            int nextDay = dataMgr.addDaysToDate(date, 1);
            servRestrictIdsTomorrow = dataMgr.getServiceRestrictionIdsForDate(nextDay);
            firstDeparturesForLineTomorrowCache.clear();

            // An invalid next day is reported only through the caught exception.
            if (servRestrictIdsTomorrow == null || servRestrictIdsTomorrow.length == 0) {
                throw new MobileOfflineJPException("Date is not valid for the JP data: " + nextDay);
            }
        } catch (MobileOfflineJPException ex) {
            ex.printStackTrace();
        }
    }

    public void setWalkSpeed(final int speed) {
        // Values other than the three WALK_SPEED constants are ignored, and the previous speed
        // stays.
        if (speed == WALK_SPEED_FAST || speed == WALK_SPEED_NORMAL || speed == WALK_SPEED_SLOW) {
            walkSpeed = speed;
        }
    }

    /**
     * Builds a new list ordered by ascending departure stamp, using insertion. Equal stamps keep
     * their input order, and the input list is not modified.
     */
    public ArrayList sortByDepartureTime(ArrayList resultRanking) {

        ArrayList results = new ArrayList();
        for (int i = 0; i < resultRanking.size(); i++) {

            KernelRoute kernelRoute = (KernelRoute) resultRanking.get(i);

            long departureTime = kernelRoute.getDepartureStamp();
            boolean added = false;
            for (int j = 0; j < results.size(); j++) {
                KernelRoute r = (KernelRoute) results.get(j);
                long depTime = r.getDepartureStamp();

                // Strict less-than places a route after existing routes with the same departure,
                // which keeps the order stable.
                if (departureTime < depTime) {
                    results.add(j, kernelRoute);
                    added = true;
                    break;
                }
            }
            if (!added) {
                results.add(kernelRoute);
            }
        }
        return results;
    }
}
