/*
 * Builds a flat, sectioned row list for a ListView from departures grouped by departure point.
 * Each point becomes a header row, followed by its time-ordered departures unless the point is
 * collapsed, and each expanded departure is followed by one row per next stop. add files a
 * departure under its point and re-sorts the points by distance to the origin. getCount and
 * getItem walk this nested structure to map a flat position to a header Odv, a Departure or a
 * next-stop Odv, and getView builds or reuses the matching row view by its tag. Header clicks
 * toggle collapsed points, and show/hideNextDepartures toggle expanded departures.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DepartureSegmentedListAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Maps each departure point to its departures, which add keeps sorted by time.
	 */
	private final HashMap<Odv,ArrayList<Departure>> segements = new HashMap<Odv, ArrayList<Departure>>();
	private final Context context;
	private final ListView list;
    /**
     * Returned by getView for any position that getItem cannot resolve to an item.
     */
    private final TextView dummyView;

	/**
	 * Departure points in display order; refreshSegmentOrder replaces this list rather than
	 * sorting it in place.
	 */
	private ArrayList<Odv> orderedDeparturePoints = new ArrayList<Odv>();
	private OnClickListener departureClickListener = null;
	
	/**
	 * Reference point for the distance sort, the header distance and, optionally, the header
	 * direction arrow.
	 */
	private Odv origin = null;
	/**
	 * Collapsed points: their departures and next stops are neither counted nor returned as rows.
	 */
	private final ArrayList<Odv> hiddenSegments = new ArrayList<Odv>();
	/**
	 * Departures whose next stops are shown as extra rows beneath them.
	 */
	private final ArrayList<Departure> maximizedDepartures = new ArrayList<Departure>();
	
	
	public DepartureSegmentedListAdapter(Context context, ListView list) {
		super();
		this.context = context;
		this.list = list;
		dummyView = new TextView(this.context);

		dummyView.setText("");
		// getView calls getTag().equals on recycled views, so every view handed out carries a tag;
		// "NA" matches no row type, so a recycled dummy is never reused.
		dummyView.setTag("NA");
	}

	public synchronized void add(Departure dep) {
		Odv depPoint = null;
		// Reuses an already known point with the same name and ID so that departures from equal
		// stops share one segment.
		for (int i=0;i<orderedDeparturePoints.size(); i++) {
			Odv odv = orderedDeparturePoints.get(i);
			if (odv.getName().equals(dep.getDeparturePoint().getName()) && odv.getID().equals(dep.getDeparturePoint().getID())) {
				depPoint=odv;
			}
		}
		if (depPoint == null) {
			depPoint = dep.getDeparturePoint();
		}
		
		ArrayList<Departure> deps;
		if (segements.containsKey(depPoint)) {
			deps = segements.get(depPoint);
		} else {
			deps = new ArrayList<Departure>();
			segements.put(dep.getDeparturePoint(), deps);
			orderedDeparturePoints.add(dep.getDeparturePoint());
		}
	       boolean useRealtime;
		// Sorting uses planned times only when the display type is set, starts with "DelayOnly"
		// and real-time sorting is not forced; otherwise it uses real-time times.
		if (AppConfig.getInstance().Departures_DisplayType != null && (AppConfig.getInstance().Departures_DisplayType == null || AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly")) && !AppConfig.getInstance().Departures_ForceSortingAfterRealTime) {
		    useRealtime = false;
		} else {
		    useRealtime = true;
		}

		long timeNew;
		if (useRealtime) {
            timeNew = dep.getRealtimeDepartureTime();
        } else {
            timeNew = dep.getPlannedDepartureTime();
        }

		boolean added = false;
		// Inserts before the first departure that is strictly later, so equal times go after
		// existing ones; with times [10, 20], a new 15 lands at index 1 and a new 20 is appended.
		for (int i=0; i<deps.size(); i++) {
			Departure d = deps.get(i);
			long timeOld;
			if (useRealtime) {
                timeOld = d.getRealtimeDepartureTime();
            } else {
                timeOld = d.getPlannedDepartureTime();
            }
			
			if (timeNew < timeOld) {
				deps.add(i, dep);
				added = true;
				break;
			}
		}
		if (!added) {
			deps.add(dep);			
		}
		// Every add re-sorts all points and notifies the list.
		refreshSegmentOrder();
	}
	
	public synchronized boolean areNextStopsShown(Departure dep) {
		return maximizedDepartures.contains(dep);
	}
	
    private synchronized void checkForInvalidDepartures() {
        if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes) {
            List<Departure> depList = new ArrayList<Departure>();
            Iterator<ArrayList<Departure>> iter = segements.values().iterator();

           while (iter.hasNext()) {
                List<Departure> list = iter.next();
    
                Iterator<Departure> iter2 = list.iterator();
                while (iter2.hasNext()) {
                    Departure dep = iter2.next();
                    // Integer division truncates toward zero, so a departure 59999 ms in the past
                    // yields 0 and stays, while 60000 ms yields -1 and is removed.
                    int departureInMins = (int)((dep.getRealtimeDepartureTime()-DateTimeHelper.now())/60000);                    
                    if (departureInMins < 0) {
                        depList.add(dep);
                    }
                }
                // Removal happens after the scan so the list is not modified while iter2 walks it;
                // segments left empty keep their header.
                Iterator<Departure> iter3 = depList.iterator();
                while (iter3.hasNext()) {
                    Departure dep = iter3.next();
                    list.remove(dep);
                }
                depList.clear();
            }
        }
    }
	
	/**
	 * Does not notify the list; origin and click listener are kept.
	 */
	public synchronized void clear() {
		orderedDeparturePoints.clear();
		maximizedDepartures.clear();
		segements.clear();
		hiddenSegments.clear();
	}

	private DepartureHeaderView createDepartureHeaderView(Odv odv) {
		DepartureHeaderView dhv = new DepartureHeaderView(context);
		fillDepartureHeaderView(odv, dhv);
	
		return dhv;
	}

	private DepartureView createDepartureView(Departure dep) {
		DepartureView dv = new DepartureView(context);
		dv.setDeparture(dep);
		dv.setOnClickListener(departureClickListener);
		
		return dv;
	}
	
	private View createNextStopsView(Odv stop) {
		
		DepartureView child = new DepartureView(context, R.layout.departure_view_plain);
		fillNextStopView(child, stop);
		
		
		return child;		
	}

	protected Departure determineDepartureFromNextStop(Odv stop) {
		Departure dep=null;
		// Matches by object identity, so the stop must be the very instance held in a departure's
		// next-stop list, as getItem returns it; the first expanded departure containing it wins.
		for (Iterator<Departure> iterator = maximizedDepartures.iterator(); iterator.hasNext();) {
			dep = iterator.next();
			for (Iterator<Odv> iterator2 = dep.getNextStops().iterator(); iterator2.hasNext();) {
				Odv next = iterator2.next();
				if (next == stop) {
					return dep;
				}
			}
		}
		return null;
	}

	private void fillDepartureHeaderView(Odv odv, DepartureHeaderView dhv) {
		// Used for both new and recycled headers, so every field is reset here.
		dhv.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		dhv.setHeader(odv.getName());
		if (AppConfig.getInstance().DepartureHeaderView_ShowDirectionArrow) {
            dhv.setOrigin(getOrigin());
        } else {
            dhv.setOrigin(odv);
        }
		dhv.setTarget(odv);
		dhv.setDistance(getDistance(odv));
		// Header clicks come back to onClick, which toggles the collapsed state.
		dhv.setListener(this);
		if (hiddenSegments.contains(odv)) {
			dhv.setState(true);
		} else {
			dhv.setState(false);
		}
		final Bitmap compassIcon = ImageHelper.getBitmap(context, "compass");
		dhv.getMapButton().initImages(compassIcon, null);
	}

	private void fillNextStopView(DepartureView dv, Odv stop) {
		Departure dep = determineDepartureFromNextStop(stop);
		// A stop with no expanded owner leaves the view unchanged.
		if (dep == null) {
			return;
		}
		// Delay of the owning departure, e.g. planned 12:00 and real-time 12:03 give 180000 ms, so
		// a stop planned at 12:10 with no real time (-1) gets 12:13; the stop object itself is
		// changed.
		long parentDelay = dep.getRealtimeDepartureTime() - dep.getPlannedDepartureTime();
		// Stays 0 when no stop matches, which marks the row as the first trip event.
		int index = 0;
		for (int i=0; i<dep.getNextStops().size(); i++) {
			if (dep.getNextStops().get(i).equalsIgnoreName(stop)) {
				index = i;
				break;
			}
		}
		
		if (stop.getRealTime() == -1 && dep.isRealtimeMonitored()) {
			stop.setRealTime(stop.getPlannedTime() + parentDelay);
		}

		boolean hasRealTime = dep.isRealtimeMonitored();

		// Synthetic departure that places the line at this stop, linked to its parent departure.
		Departure comingDep = new Departure();
		comingDep.setParentDeparture(dep);
		comingDep.setRealtimeMonitored(hasRealTime);
		comingDep.setLine(dep.getLine());
		comingDep.getDeparturePoint().setCoords(stop.getCoordX(), stop.getCoordY());
		comingDep.getDeparturePoint().setName(stop.getName());
		comingDep.getDeparturePoint().setPlannedTime(stop.getPlannedTime());
		// Without real-time monitoring, the real-time field is set to the planned time, so the row
		// shows no delay.
		comingDep.getDeparturePoint().setRealTime(hasRealTime ? stop.getRealTime() : stop.getPlannedTime());
		
		dv.setFirstTripEvent(index == 0);
		dv.setLastTripEvent(index == dep.getNextStops().size()-1);
		dv.setShowSeparator(index == dep.getNextStops().size()-1);
		dv.setOnClickListener(departureClickListener);
		dv.setDeparture(comingDep);
		dv.setChildEventsShown(true);
		
		// Reset first so a recycled row does not keep an earlier 100.
		dv.setProgressOfTripEvent(-1);

        final long now = DateTimeHelper.now();
		if (dv.getDeparture().getRealtimeDepartureTime() > 0) {
			if (now > dv.getDeparture().getRealtimeDepartureTime()) {
				dv.setProgressOfTripEvent(100);
			}
		}

	}
	
	/**
	 * Order follows the HashMap's iteration, not the display order.
	 */
	public synchronized ArrayList<Departure> getAllDepartures() {
		ArrayList<Departure> all = new ArrayList<Departure>();
		for (Iterator<Odv> iterator = segements.keySet().iterator(); iterator.hasNext();) {
			Odv key = iterator.next();
			ArrayList<Departure> deps = segements.get(key);
			all.addAll(deps);
		}
		return all;
	}
	
	@Override
	public synchronized int getCount() {
		int count=0;
		for (Iterator<Odv> iterator = segements.keySet().iterator(); iterator.hasNext();) {
			Odv key = iterator.next();
			count++;
			if (! hiddenSegments.contains(key)) {
				ArrayList<Departure> deps = segements.get(key);
				count += deps.size();
				for (Iterator<Departure> iterator2 = deps.iterator(); iterator2.hasNext();) {
					Departure departure = iterator2.next();
					if (maximizedDepartures.contains(departure)) {
						count += departure.getNextStops().size();
					}
				}
			}
		
		}
		return count;
	}

	public OnClickListener getDepartureClickListener() {
		return departureClickListener;
	}

	protected int getDistance(Odv point) {
		int dist = -1;
		// Yields -1 without an origin, when the origin lacks coordinates (-1) or its map name is
		// "NETWORK"; a stop origin with the same ID as the point counts as 0.
		if (origin != null && origin.getCoordX() != -1 && origin.getCoordY() != -1 && ! origin.getMapName().equals("NETWORK")) {
			dist = origin.distanceTo(point);
			if (origin.getType().equals(Odv.TYPE_ODV_STOP)) {
				if (point.getID().equals(origin.getID())) {
					dist=0;
				}
			}
		}
		return dist;
	}
	
	@Override
	public synchronized Object getItem(int position) {
		// ix is the row index being visited. For A with d1 (expanded, stops s1, s2) and d2: 0 A, 1
		// d1, 2 s1, 3 s2, 4 d2, and ix++ below makes 5 the next header.
		int ix=0;
		for (int i=0;i<orderedDeparturePoints.size(); i++) {
			Odv odv = orderedDeparturePoints.get(i);
			if (ix == position) {
				return odv;
			}
			if (! hiddenSegments.contains(odv)) {
				ArrayList<Departure> deps = segements.get(odv);
				for (int j=0;j<deps.size(); j++) {
					ix++;
					Departure dep = deps.get(j);
					if (ix == position) {
						return dep;
					} else if (maximizedDepartures.contains(dep)) {
						if (dep.getNextStops().size() > 0) {
							for (Iterator<Odv> iterator = dep.getNextStops().iterator(); iterator.hasNext();) {
								Odv next = iterator.next();
								ix++;
								if (ix == position) {
									return next;
								} 
							}
						}
					}
				}
			}
			ix++;
		}
		// Positions past the last row yield null, which getView turns into the dummy view.
		return null;
	}

	@Override
	public synchronized long getItemId(int position) {
		// Ids are positions, so they change whenever rows are added, collapsed or expanded.
		return position;
	}
	
	public Odv getOrigin() {
		return origin;
	}
	
	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		View view;

		final Object item = getItem(position);
		
		// A header is an Odv that is also a segment key; any other Odv is a next-stop row.
		if (item instanceof Odv && segements.containsKey(item)) {
			Odv odv = (Odv) item;

			if (convertView != null && convertView.getTag().equals("DepartureHeader")) {
				DepartureHeaderView dhv = (DepartureHeaderView)convertView;
				fillDepartureHeaderView(odv, dhv);
				view = dhv;
			} else {
				view = createDepartureHeaderView(odv);
				view.setTag("DepartureHeader");
			}
			
		} else if (item instanceof Odv) {
			final Odv odv = (Odv)item;
			if (convertView != null && convertView.getTag().equals("NextStop")) {
				DepartureView dv = (DepartureView)convertView;
				fillNextStopView(dv, odv);
				view = dv;
			} else {
				view = createNextStopsView(odv);
				view.setTag("NextStop");
			}
		} else if (item instanceof Departure) {
			final Departure dep = (Departure)item;
			if (convertView != null && convertView.getTag().equals("Departure")) {
				DepartureView dv = (DepartureView)convertView;
				dv.setDeparture(dep);
				view = dv;
			} else {
				view = createDepartureView(dep);
				view.setTag("Departure");
			}
		} else {
			view = dummyView;
		}
		return view;
	}

	public synchronized void hideNextDepartures(Departure dep) {
		maximizedDepartures.remove(dep);
		notifyDataSetChanged();
	}

	
	@Override
	public void onClick(View view) {
		if (view instanceof DepartureHeaderView) {
			DepartureHeaderView dhv = (DepartureHeaderView) view;
			Odv odv = dhv.getTarget();
			if (odv != null) {
				if (! hiddenSegments.contains(odv)) {
					hiddenSegments.add(odv);
					dhv.setState(true);
				} else {
					hiddenSegments.remove(odv);
					dhv.setState(false);
				}
				notifyDataSetChanged();
			}
		}		
	}

	/**
	 * Stable insertion sort by distance to origin, so equal distances keep their earlier order;
	 * distances 300, 100, 300 give [100, first 300, second 300].
	 */
	private void refreshSegmentOrder() {
		ArrayList<Odv> sortedList = new ArrayList<Odv>();
		
		for (Iterator<Odv> iterator = orderedDeparturePoints.iterator(); iterator.hasNext();) {
			Odv odvNew = iterator.next();

			if (sortedList.size() == 0) {
				sortedList.add(odvNew);
			} else {
				boolean set=false;
				for (int i=0;i<sortedList.size(); i++) {
					Odv odvOld = sortedList.get(i);
					if (odvOld.distanceTo(origin) > odvNew.distanceTo(origin)) {
						sortedList.add(i, odvNew);
						set = true;
						break;
					}
				}
				if (!set) {
					sortedList.add(odvNew);
				}
			}
		}
		orderedDeparturePoints = sortedList;
		notifyDataSetChanged();
	}

	public void setDepartureClickListener(OnClickListener departureClickListener) {
		this.departureClickListener = departureClickListener;
	}
	
	/**
	 * A null origin falls back to the global current Odv; existing points are not re-sorted until
	 * the next add.
	 */
	public void setOrigin(Odv origin) {
		this.origin = origin;
        if (origin == null) {
            this.origin = GlobalDataManager.getInstance().getCurrentOdv();
        }
	}

	public synchronized void showNextDepartures(Departure dep) {
		maximizedDepartures.add(dep);
		notifyDataSetChanged();
	}

	public void updateBearing(float bearing) {
		if (list != null) {
			for (int i=0; i<list.getCount(); i++) {
				// getChildAt yields null past the visible children, and the instanceof test skips
				// those.
				View v = list.getChildAt(i);
				if (v instanceof DepartureHeaderView) {
					DepartureHeaderView dhv = (DepartureHeaderView)v;
					dhv.setBearing(bearing);
				}				
			}
		}
	}
	
	public void updateDepartureProgress() {
	    // Prunes past departures, then redraws so times and progress refresh.
	    checkForInvalidDepartures();
		notifyDataSetChanged();
	}
}
