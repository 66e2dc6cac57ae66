package com.ixvatro.common.hermes;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HermesTripEvent {

	/**
	 * Returns the first space-separated word shared by all names, or "" when they differ or fewer
	 * than two names are given. For example, "Bonn Hbf" and "Bonn Markt" give "Bonn".
	 */
	protected static String commonPrefix(List<String> names) {
		String result = "";

		if (names != null && names.size() >= 2) {

			String[] commonPartsOfAllNames = null;
			// Only the first name is trimmed. A later name with a leading space splits to an empty
			// first part and gives "".
			commonPartsOfAllNames = names.get(0).trim().split(" ");

			if (commonPartsOfAllNames.length >= 1) {
				result = commonPartsOfAllNames[0];
			} else
				return "";

			for (String name : names) {
				String[] parts = name.split(" ");
				if (parts.length < 1)
					return "";

				if (!parts[0].trim().equals(result.trim()))
					return "";
			}
		}
		return result;
	}

	/**
	 * Generates a corresponding list of {@code HermesTripEvent} for a given List
	 * of {@code TripEvent}.
	 * 
	 * @param tripEvents
	 *            the underlying trip events
	 * @return a list of {@code HermesTripEvent}s
	 */
	public static List<HermesTripEvent> generateFromTripEvents(
			List<TripEvent> tripEvents) {
		// Identifiers are 1-based and count parents and children in the order they are added, so
		// "1", "2", ... follow list order before any removal.
		int identifier = 0;
		List<HermesTripEvent> retVal = new ArrayList<HermesTripEvent>();
		// Each top-level event is followed directly by its own child events, all hidden. WALK
		// parents are hidden as well.
		for (TripEvent tripEvent : tripEvents) {
			identifier += 1;
			HermesTripEvent hermesTripEvent = new HermesTripEvent(tripEvent);
			hermesTripEvent.setVisible(true);
			if (hermesTripEvent.getTripEvent().getAction()
					.equals(Action.WALK)) {
				hermesTripEvent.setVisible(false);
			}
			hermesTripEvent.setIdentifier(String.valueOf(identifier));
			retVal.add(hermesTripEvent);

			// now add the child events, hidden
			for (TripEvent childEvent : tripEvent.getChildEvents()) {
				identifier += 1;
				HermesTripEvent hermesChildEvent = new HermesTripEvent(
						childEvent);
				hermesChildEvent.setVisible(false);
				hermesChildEvent.setIdentifier(String.valueOf(identifier));
				retVal.add(hermesChildEvent);
			}
		}

		// attach preceding pass-through stops and turn instructions as
		// children of the following exit or arrival event
		for (int i = 0; i < retVal.size(); i++) {
			HermesTripEvent tripEvent = retVal.get(i);

			if (tripEvent.getTripEvent().getAction()
					.equals(Action.EXIT_VEHICLE)) {

				// This scans backwards from an exit and adopts the PASS_THROUGH_STOP entries just
				// before it, inserting each one at the front so they keep trip order. If the scan
				// reaches the start of the list, index -1 throws.
				int j = i - 1;
				HermesTripEvent child = retVal.get(j);

				while (child.getTripEvent().getAction()
						.equals(Action.PASS_THROUGH_STOP)) {
					child.parent = tripEvent;
					tripEvent.addChild(child, true);
					j--;
					child = retVal.get(j);
				}

			} else if (tripEvent.getTripEvent().getAction()
					.equals(Action.WALK_ARRIVE)) {

				// Same as for exits, but this collects turn instructions in front of a walking
				// arrival.
				int j = i - 1;
				HermesTripEvent child = retVal.get(j);

				while (child.getTripEvent().isTurnInstruction()) {
					child.parent = tripEvent;
					tripEvent.addChild(child, true);
					j--;
					child = retVal.get(j);
				}

			}

		}

		// remove common prefix from name of stops
		List<String> odvNames = new ArrayList<String>();

		// Turn instructions are left out, so their text does not affect the common prefix.
		for (HermesTripEvent hermes : retVal) {
			if (hermes.getTripEvent().getLocation() != null
					&& hermes.getTripEvent().getLocation().getName() != null
					&& !hermes.getTripEvent().isTurnInstruction())
				odvNames.add(hermes.getTripEvent().getLocation().getName());
		}

		String prefixToRemove = "";
		try {
			prefixToRemove = commonPrefix(odvNames);
		} catch (Exception e1) {
			e1.printStackTrace();
			android.util.Log.e("HermesTripEvent", e1.getLocalizedMessage());
		}

		// The shared first word is removed from stop names and from direction texts that start
		// with it, and the rest is trimmed. Each event is handled in its own try, so one failure
		// does not stop the others.
		if (prefixToRemove != null && prefixToRemove.length() > 0) {

			for (HermesTripEvent hermes : retVal) {
				try {
					if (hermes.getTripEvent().getLocation() != null
							&& hermes.getTripEvent().getLocation().getName() != null
							&& hermes.getTripEvent().getLocation().getName()
									.startsWith(prefixToRemove)) {
						String newName = hermes.getTripEvent().getLocation()
								.getName()
								.substring(prefixToRemove.length()).trim();
						hermes.getTripEvent().getLocation().setName(newName);
					}
					if (hermes.getTripEvent().getTowardsText() != null
							&& hermes.getTripEvent().getTowardsText()
									.startsWith(prefixToRemove)) {
						String newTowardsText = hermes.getTripEvent()
								.getTowardsText()
								.substring(prefixToRemove.length()).trim();
						hermes.getTripEvent().setTowardsText(newTowardsText);

					}

				} catch (Exception ex) {
					ex.printStackTrace();
					android.util.Log.e("HermesTripEvent",
							ex.getLocalizedMessage());
				}

			}
		}

		// identify non-audible actions
		List<Action> nonAudibleAction = new ArrayList<Action>();
		nonAudibleAction.add(Action.PASS_THROUGH_STOP);
		nonAudibleAction.add(Action.STARTING_AT);
		nonAudibleAction.add(Action.REACHED_DESTINATION);
		nonAudibleAction.add(Action.WALK);
		for (HermesTripEvent hermes : retVal) {
			if (nonAudibleAction.contains(hermes.getTripEvent().getAction()))
				hermes.setAudible(false);
			else
				hermes.setAudible(true);
		}
		
		// eliminate events with unused actions
		List<Action> unusedActions = new ArrayList<Action>();
		unusedActions.add(Action.CONNECTION_INFO_97);
		unusedActions.add(Action.CONNECTION_INFO_98);
		unusedActions.add(Action.NO_ACTION);
		unusedActions.add(Action.PLAIN_TEXT);
		// Removal runs last, so identifiers and parent links were already set with these events
		// present. Gaps in the numbering and children adopted from removed entries can remain.
		Iterator<HermesTripEvent> iter = retVal.iterator();
		while (iter.hasNext()) {
			HermesTripEvent evt = iter.next();
			if (unusedActions.contains(evt.getTripEvent().getAction()))
				iter.remove();
		}

		

		return retVal;
	}

	/**
	 * Child events.
	 */
	private List<HermesTripEvent> childs;

	/**
	 * The parent. Can be null.
	 */
	private HermesTripEvent parent;

	/**
	 * Underlying trip event.
	 */
	private TripEvent tripEvent;

	/**
	 * An identifier.
	 */
	private String identifier;

	/**
	 * Distance from current position.
	 */
	private double distanceFromCurrentPosition;

	/**
	 * Backing attribute: Is the event considered to be the current one?
	 */
	boolean current;

	/**
	 * Backing attribute: Is the current event the approached one?
	 */
	boolean approached;

	/**
	 * Has the user been informed about an delay?
	 */
	boolean informedAboutDelay;

	/**
	 * Has the user been informed about too early?
	 */
	boolean informedAboutTooEarly;

	/**
	 * Has the user been informed about missed vehicle?
	 */
	boolean informedAboutMissedVehicle;

	/**
	 * Has the user been informed about speed up?
	 */
	boolean informedAboutSpeedUp;

	/**
	 * Has the user been informed about not reachable?
	 */
	boolean informedAboutNotReachable;

	/**
	 * Has the user been informed about not feasible?
	 */
	boolean informedAboutNotFeasibleTrip;

	/**
	 * Has the route been checked?
	 */
	private boolean routeChecked;

	/**
	 * Is it visible?
	 * */
	private boolean visible;

	/**
	 * Is it audible?
	 * */
	private boolean audible;

	/**
	 * Constructor.
	 * 
	 * @param tripEvent
	 *            the underlying event
	 */
	public HermesTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
		// Each event starts with its own empty, modifiable child list, so addChild never needs a
		// null check.
		setChilds(new ArrayList<HermesTripEvent>(0));

	}

	/**
	 * Adds a child, either at the front or at the end.
	 * 
	 * @param atFront
	 */
	private void addChild(HermesTripEvent child, boolean atFront) {
		// Inserting at the front lets a backward scan still build children in forward order.
		if (atFront) {
			getChilds().add(0, child);
		} else {
			getChilds().add(child);
		}
	}

	public String getActionText() {
		// Exits use a text of their own, looked up under the action name plus "_HERMES". All other
		// actions use the trip event's own text.
		if (tripEvent.getAction().equals(Action.EXIT_VEHICLE))
			return I18n
					.get("TripAction." + getTripEvent().getActionName() + "_HERMES");
		else

			return tripEvent.getActionText();
	}

	/**
	 * @return the childs
	 */
	public List<HermesTripEvent> getChilds() {
		return childs;
	}

	/**
	 * @return the distanceFromCurrentPosition
	 */
	public double getDistanceFromCurrentPosition() {
		return distanceFromCurrentPosition;
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @return the parent
	 */
	public HermesTripEvent getParent() {
		return parent;
	}

	/**
	 * @return the tripEvent
	 */
	public TripEvent getTripEvent() {
		return tripEvent;
	}

	/**
	 * @return the approached
	 */
	public boolean isApproached() {
		return approached;
	}

	/**
	 * @return the audible
	 */
	public boolean isAudible() {
		return audible;
	}

	/**
	 * @return the current
	 */
	public boolean isCurrent() {
		return current;
	}

	/**
	 * @return the informedAboutDelay
	 */
	public boolean isInformedAboutDelay() {
		return informedAboutDelay;
	}

	/**
	 * @return the informedAboutMissedVehicle
	 */
	public boolean isInformedAboutMissedVehicle() {
		return informedAboutMissedVehicle;
	}

	/**
	 * @return the informedAboutNotFeasibleTrip
	 */
	public boolean isInformedAboutNotFeasibleTrip() {
		return informedAboutNotFeasibleTrip;
	}

	/**
	 * @return the informedAboutNotReachable
	 */
	public boolean isInformedAboutNotReachable() {
		return informedAboutNotReachable;
	}

	/**
	 * @return the informedAboutSpeedUp
	 */
	public boolean isInformedAboutSpeedUp() {
		return informedAboutSpeedUp;
	}

	/**
	 * @return the informedAboutTooEarly
	 */
	public boolean isInformedAboutTooEarly() {
		return informedAboutTooEarly;
	}

	/**
	 * @return the routeChecked
	 */
	public boolean isRouteChecked() {
		return routeChecked;
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param approached
	 *            the approached to set
	 */
	public void setApproached(boolean approached) {
		this.approached = approached;
	}

	/**
	 * @param audible
	 *            the audible to set
	 */
	public void setAudible(boolean audible) {
		this.audible = audible;
	}

	/**
	 * @param childs
	 *            the childs to set
	 */
	public void setChilds(List<HermesTripEvent> childs) {
		this.childs = childs;
	}

	/**
	 * @param current
	 *            the current to set
	 */
	public void setCurrent(boolean current) {
		this.current = current;
	}

	/**
	 * @param distanceFromCurrentPosition
	 *            the distanceFromCurrentPosition to set
	 */
	public void setDistanceFromCurrentPosition(
			double distanceFromCurrentPosition) {
		this.distanceFromCurrentPosition = distanceFromCurrentPosition;
	}

	/**
	 * @param identifier
	 *            the identifier to set
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @param informedAboutDelay
	 *            the informedAboutDelay to set
	 */
	public void setInformedAboutDelay(boolean informedAboutDelay) {
		this.informedAboutDelay = informedAboutDelay;
	}

	/**
	 * @param informedAboutMissedVehicle
	 *            the informedAboutMissedVehicle to set
	 */
	public void setInformedAboutMissedVehicle(boolean informedAboutMissedVehicle) {
		this.informedAboutMissedVehicle = informedAboutMissedVehicle;
	}

	/**
	 * @param informedAboutNotFeasibleTrip
	 *            the informedAboutNotFeasibleTrip to set
	 */
	public void setInformedAboutNotFeasibleTrip(
			boolean informedAboutNotFeasibleTrip) {
		this.informedAboutNotFeasibleTrip = informedAboutNotFeasibleTrip;
	}

	/**
	 * @param informedAboutNotReachable
	 *            the informedAboutNotReachable to set
	 */
	public void setInformedAboutNotReachable(boolean informedAboutNotReachable) {
		this.informedAboutNotReachable = informedAboutNotReachable;
	}

	/**
	 * @param informedAboutSpeedUp
	 *            the informedAboutSpeedUp to set
	 */
	public void setInformedAboutSpeedUp(boolean informedAboutSpeedUp) {
		this.informedAboutSpeedUp = informedAboutSpeedUp;
	}

	/**
	 * @param informedAboutTooEarly
	 *            the informedAboutTooEarly to set
	 */
	public void setInformedAboutTooEarly(boolean informedAboutTooEarly) {
		this.informedAboutTooEarly = informedAboutTooEarly;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(HermesTripEvent parent) {
		this.parent = parent;
	}

	/**
	 * @param routeChecked
	 *            the routeChecked to set
	 */
	public void setRouteChecked(boolean routeChecked) {
		this.routeChecked = routeChecked;
	}

	/**
	 * @param tripEvent
	 *            the tripEvent to set
	 */
	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
	}

	/**
	 * @param visible
	 *            the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return identifier + " " + tripEvent.toShortString();
	}
}
