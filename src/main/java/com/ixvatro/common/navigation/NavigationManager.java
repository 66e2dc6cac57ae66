package com.ixvatro.common.navigation;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.util.MathHelper;

import java.util.ArrayList;

/**
 * This class calculates and manages navigational data like the current action, current destination and remaining time and the like. It listens
 * to the main loop for updates. 
 * 
 *
 */
public class NavigationManager implements MainLoop.HeartbeatListener {

	private static final String ACTION_LEFT = "TURN_LEFT";
	private static final String ACTION_RIGHT = "TURN_RIGHT";
	private static final String ACTION_STRAIGHT = "GO_STRAIGHT";
	
	/**
	 * The tolerance for which the user is expected to go straight (difference between the current device rotation and the direction towards the next intermediate target).
	 * If the difference is bigger (in both directions), the user will be advised to take a turn.
	 */
	public static final float ROTATION_TOLERANCE_FOR_STRAIGHT = 10.0f;

	private String currentAction = "";
	private float rotation;

	private Odv currentOdv = null;

	private final ArrayList<NavigationUpdateListener> listeners = new ArrayList<NavigationUpdateListener>();

	/**
	 * How many meters the user can be off the route before a recalculation is required
	 */
	private final int maxDeviationFromRoute = 100;
	
	private final Odv nextTarget = new Odv();

	/**
	 * Only the first partial trip (index 0) is ever followed.
	 */
	private int partialTripIndex = -1;
	
	/**
	 * Whether the trip has to be recalculated
	 */
	private boolean recalculationRequired = false;

	/**
	 * The current route we are following
	 */
	private Trip trip;
	
	/**
	 * The turn instruction we are currently heading
	 */
	private TurnInstruction currentTurnInstruction;

	/**
	 * Points to the next turn instruction. -1 means we haven't started yet.
	 */
	private int turnInstructionIndex = -1;
	
	
	public NavigationManager() {		
		super();
	}

	/**
	 * Adds a listener
	 * 
	 * @param listener
	 */
	public void addListener (NavigationUpdateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public String getCurrentAction() {
		return currentAction;
	}

	public Odv getNextTarget() {
		return nextTarget;
	}
	
	/**
	 * @return Remaining distance to the next destination
	 */
	public int getRemainingDistance() {

		int dist = 0;
		if (currentOdv!=null && currentTurnInstruction!=null) {		
			
			// TODO correct the current position to the route line?
			
			dist = currentOdv.distanceTo(currentTurnInstruction.getX(), currentTurnInstruction.getY());
		}
		
		return dist;
	}
	
	/**
	 * @return Remaining time to the next intermediate target
	 */
	public int getRemainingDuration() {
		
		int dist = getRemainingDistance();
		
		// rough estimate based on a fixed average speed
		return dist / 48;
	}
	
	public float getRotationToTarget() {
		return rotation;
	}

	/**
	 * The corridor check is not implemented yet, every position counts as inside the route corridor.
	 * 
	 * @param currentOdv
	 * @param route
	 * @return always true
	 */
	private boolean isInsideRouteCorridor (Odv currentOdv, Route route) {
		
		return true;
	}
	
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		
		// A single Odv is reused and overwritten on each heartbeat rather than replaced, so there
		// is no allocation per tick.
		if (currentOdv==null) {
			currentOdv = new Odv();	
		}
		
		currentOdv.setCoordX(GlobalDataManager.getInstance().getCurrentOdv().getCoordX());
		currentOdv.setCoordY(GlobalDataManager.getInstance().getCurrentOdv().getCoordY());
		currentOdv.setMapName(GlobalDataManager.getInstance().getCurrentOdv().getMapName());
		
		updateTripStatus();
	}

	/**
	 * Removes a listener
	 * 
	 * @param listener
	 */
	public void removeListener (NavigationUpdateListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Set the given trip as current trip to follow
	 * 
	 * @param trip
	 */
	public void startTrip (Trip trip) {
		
		stopTrip();
		
		this.trip = trip;
		
		partialTripIndex = 0;
		
		recalculationRequired = false;
		
		currentAction = "";
		
		// getPartialTrip throws if trip is null.
		PartialTrip pt = this.trip.getPartialTrip(partialTripIndex);

		if (pt.getTurnInstructions().size()==0) {
			throw new IllegalArgumentException("The trip does not have a partial trip with turn instructions!");
		}
		
		// Index 1 skips the first instruction when there are at least two; with
		// exactly one, that instruction is used.
		turnInstructionIndex = pt.getTurnInstructions().size() > 1 ? 1 : 0;			
		currentTurnInstruction = pt.getTurnInstructions().get(turnInstructionIndex);
		
		nextTarget.setCoords(currentTurnInstruction.getX(), currentTurnInstruction.getY());
		nextTarget.setName(currentTurnInstruction.getLocationName());
	}

	public void stopTrip () {
		trip  = null;
	}
	
	/**
	 * the current trip will be updated with the new currentOdv
	 */
	private void updateTripStatus () {
		
		if (trip != null && recalculationRequired==false) {
			
			PartialTrip pt = trip.getPartialTrip(partialTripIndex);
			
			if (!isInsideRouteCorridor(currentOdv, pt.getRoute())) {
				
				// Both branches leave recalculationRequired false, so listeners are told on every
				// heartbeat while outside the corridor.
				recalculationRequired = false;
				
				for (NavigationUpdateListener listener : listeners) {
					listener.onRecalculationRequired(this);
				}
			} else {
				recalculationRequired = false;
							
				// Within 20 m the next instruction is taken, unless the last one is already
				// the current one.
				if (turnInstructionIndex < pt.getTurnInstructions().size() - 1
						&& currentOdv.distanceTo(currentTurnInstruction.getX(), currentTurnInstruction.getY())<20) {
					turnInstructionIndex++;
					currentTurnInstruction = pt.getTurnInstructions().get(turnInstructionIndex);

					nextTarget.setCoords(currentTurnInstruction.getX(), currentTurnInstruction.getY());
					nextTarget.setName(currentTurnInstruction.getLocationName());
				}
				
				// 0 = straight ahead; values below -180 move up by 360.
				rotation = MathHelper.getRotation(GlobalDataManager.getInstance().getBearing(), currentOdv, nextTarget);
				
				if (rotation < -1*180) {
					rotation += 360; 
				}
												
				String newAction;
				
				newAction = ACTION_STRAIGHT;
				
				if (rotation>ROTATION_TOLERANCE_FOR_STRAIGHT) {
					newAction = ACTION_RIGHT;
				}

				if (rotation<-1*ROTATION_TOLERANCE_FOR_STRAIGHT) {
					newAction = ACTION_LEFT;
				}
				
				// Listeners are notified only when the action changes, not when the target
				// advances.
				if (currentAction.equals("") || !currentAction.equals(newAction)) {
					currentAction = newAction;

					for (NavigationUpdateListener listener : listeners) {
						listener.onNewIntermediateTarget(this);
					}
				}					
			}
		}
	}	
}
