/*
 * Drives a trip-guidance screen: it builds one view per visible trip event, turns on the guidance
 * engine, and turns the engine's messages into view and label updates. initViewsWithTrip fills the
 * shared views list (last event first) and the root layout, starts HermesControl with this object
 * as its listener and, for trips that are not individual transport, starts a realtime notifier.
 * onSomethingHappened routes each message header to a private handler, which moves UI work onto
 * the main thread through runOnUiThread or View.post. newCurrent moves the expansion to the next
 * view with a resize animation and then removes the views of events already passed. onDestroy
 * stops the engine, the name resolver and the notifier, and can pass the last position and the
 * destination to the fragment for replanning; setHermesSettings and setTTSEngine must run before
 * initViewsWithTrip for their values to reach turnOn.
 */
package com.ixvatro.MdvCompanion.hermes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.TripEventStorage;
import com.ixvatro.common.hermes.ui.HermesBasicView;
import com.ixvatro.common.hermes.ui.HermesDestinationView;
import com.ixvatro.common.hermes.ui.HermesExitVehicleView;
import com.ixvatro.common.hermes.ui.HermesPublicTransportView;
import com.ixvatro.common.hermes.ui.HermesWalkITView;
import com.ixvatro.common.hermes.ui.HermesWelcomeView;
import com.ixvatro.common.hermes.ui.ResizeAnimation;
import com.ixvatro.common.hermes.ui.TwoViewsWhereBottomViewHasMinDoubleHeightLayout;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.ui.views.StickyTextView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HermesActivityController implements HermesListener {

	/**
	 * Set through setHermesSettings and handed to HermesControl.turnOn and initSoundSystem, so it
	 * must be set before initViewsWithTrip runs.
	 */
	private HermesSettings hermesSettings;

	/**
	 * Stored by setTTSEngine and passed to turnOn; if it is set after the engine is on,
	 * setTTSEngine reinitialises the engine's sound system instead.
	 */
	private TextToSpeechEngine ttsEngine;

	private static final String CLAZZ = "HermesActivityController";

	/**
	 * Taken from the fragment in the constructor, so the fragment must already be attached when
	 * the controller is created.
	 */
	Activity activity;

	HermesFragment hermesFragment;

	HermesControl hermesControl;

	/**
	 * Created only for trips that are not individual transport, so it stays null otherwise; every
	 * use checks for null.
	 */
	PseudoRealtimeNotifier realtimeNotifier;

	// root layout where all content is rendered in
	LinearLayout root;

	/**
	 * Created in initViewsWithTrip. insideVehicle stops it, and hermesDestinationReached and
	 * onDestroy stop it as well; onDestroy then sets it to null.
	 */
	CurrentPositionNameResolver positionNameResolver;

	/**
	 * Index into views of the expanded view. Views are stored last event first, so this starts at
	 * the last index (the first trip event) and counts down as the trip goes on.
	 */
	int expandedViewIndex;

	/**
	 * Synchronized because it is read from the listener's thread (in findViewWithTripEvent and the
	 * walk-view loop) and changed on the UI thread.
	 */
	List<HermesBasicView> views = Collections
			.synchronizedList(new ArrayList<HermesBasicView>());

	/**
	 * Both counters are floats so getProgress divides in floating point rather than truncating to
	 * zero.
	 */
	float tripEventsDone = 0.0f;

	float tripEventsTotal = 0.0f;

	/**
	 * A copy of the last position reported while outside a vehicle; onDestroy(true) passes it to
	 * replanTrip and it stays null if no such update arrived.
	 */
	private Odv currentOdv;

	/**
	 * Set to true on ENTER_VEHICLE or PASS_THROUGH_STOP and to false on any other current event;
	 * while true, position updates and the no-GPS label are ignored.
	 */
	private boolean insideVehicle;

	/**
	 * The event just before REACHED_DESTINATION, set in initViewsWithTrip; updateDestinationInfo,
	 * hermesDestinationReached and onDestroy(true) dereference it, so they need that method to
	 * have run first.
	 */
	HermesTripEvent destinationTripEvent;

	/**
	 * Set to true here and never changed in this class; it decides whether newCurrent removes
	 * passed views after its animation.
	 */
	boolean removeMarkedViews;

	public HermesActivityController(final HermesFragment hermesFragment,
			LinearLayout root) {

		this.activity = hermesFragment.getActivity();
		this.hermesFragment = hermesFragment;
		this.root = root;

		// initViewsWithTrip overwrites this with the index of the first event's view.
		this.expandedViewIndex = 0;

		this.removeMarkedViews = true;
	}

	/**
	 * Returns the first view whose event identifier equals the given one, ignoring case, or null
	 * with a logged warning when no view matches.
	 */
	private HermesBasicView findViewWithTripEvent(HermesTripEvent tripEvent) {

		HermesBasicView view = null;

		Iterator<HermesBasicView> i = views.iterator();

		while (i.hasNext()) {

			view = i.next();
			if (view.getHermesTripEvent().getIdentifier()
					.equalsIgnoreCase(tripEvent.getIdentifier())) {
				break;
			}

			else
				view = null;
		}

		if (view == null) {
			Log.d(CLAZZ, "WARNING: No view found for " + tripEvent);
		}

		return view;
	}

	/**
	 * Returns the share of counted events done, as a percentage clamped to 0..100 and rounded up
	 * to a multiple of 5. Example: 1 done of 7 gives 14.28, truncated to 14, and ceil(14 / 5) * 5
	 * = 15; with no total yet it returns 0.
	 */
	public int getProgress() {

		int progressNormalized = 0;

		// Guards the division while initViewsWithTrip has not yet set the total.
		if (tripEventsTotal == 0)
			progressNormalized = 0;
		else

			progressNormalized = (int) ((tripEventsDone / tripEventsTotal) * 100);

		//makes sure progress is not lower than 0
		if (progressNormalized < 0)
			progressNormalized = 0;
		
		//makes sure progress is not bigger than 100
		if (progressNormalized > 100)
			progressNormalized = 100;

		//round to a 5 step
		progressNormalized = (int) (Math.ceil(progressNormalized / 5d) * 5);

		return progressNormalized;
	}

	/**
	 * A Handler created without a Looper argument posts to the looper of the thread that builds
	 * this controller.
	 */
	Handler welcomeMessageScroller = new Handler();

	/**
	 * Fires 10 seconds after initViewsWithTrip; if the welcome view is still the expanded one, it
	 * moves on by one view through newCurrent(null), otherwise it does nothing.
	 */
	Runnable welcomeMessageScrollerRunnable = new Runnable() {

		@Override
		public void run() {

			if (HermesWelcomeView.class.equals(views.get(expandedViewIndex)
					.getClass()))
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						newCurrent(null);
					}
				});

		}
	};

	/**
	 * Informs the view of the parent event that the given event is being
	 * approached.
	 *
	 * @param tripEvent
	 */
	private void hermesApproachingTripEvent(final HermesTripEvent tripEvent) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Child events have no view of their own, so only the parent's view is told; an
				// event without a parent gets no view call here.
				if (tripEvent.getParent() != null) {

					HermesBasicView view = findViewWithTripEvent(tripEvent
							.getParent());
					view.approachingTripEvent(tripEvent);
				}

			}
		});

		// show the approached stop as current position
		if (tripEvent.getTripEvent().getAction()
				.equals(TripEvent.Action.PASS_THROUGH_STOP)
				|| tripEvent.getTripEvent().getAction()
						.equals(TripEvent.Action.EXIT_VEHICLE)) {

			final StickyTextView currentPositionLabel = (StickyTextView) root
					.findViewById(R.id.current_position_label);

			currentPositionLabel.post(new Runnable() {

				@Override
				public void run() {
					currentPositionLabel.setText(tripEvent.getTripEvent()
							.getLocationText(), true);

				}
			});
		}

	}

	/**
	 * Resolves the name of the new current position while outside a vehicle.
	 *
	 * @param odv
	 */
	private void hermesCurrentPositionUpdate(final Odv odv) {

		// The check and the copy run on the UI thread, so they read insideVehicle in the order set
		// by hermesNewCurrent's earlier calls.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!insideVehicle) {

					// Keeps a private copy so that later changes to the engine's Odv object do not
					// change the position that is resolved or later used for replanning.
					currentOdv = odv.copy();

					positionNameResolver.resolveName(currentOdv);
				}
			}
		});

	}

	/**
	 * Shows that the destination is reached and stops position and realtime
	 * updates.
	 */
	private void hermesDestinationReached() {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				TextView destinationLabel = (TextView) root
						.findViewById(R.id.destination_label);

				// Shows the reached text followed by the location of destinationTripEvent.
				destinationLabel.setText(activity
						.getString(R.string.destination_reached)
						+ " "
						+ destinationTripEvent.getTripEvent().getLocationText());

			}
		});

		// stop current position name resolver

		if (positionNameResolver != null)
			positionNameResolver.stop();

		if (realtimeNotifier != null)
			realtimeNotifier.stopChecking();

	}

	/**
	 * Passes the current position to all walk views.
	 *
	 * @param currentOdv
	 */
	private void hermesDistancesToCurrentLocationCalculated(
			final Odv currentOdv) {

		for (HermesBasicView view : views) {

			if (view instanceof HermesWalkITView) {

				final HermesWalkITView walkView = (HermesWalkITView) view;

				walkView.post(new Runnable() {

					@Override
					public void run() {

						walkView.newCurrentPosition(currentOdv);

					}
				});
			}
		}
	}

	/**
	 * Routes a new current event to its parent's view or to newCurrent, then updates the vehicle
	 * state, the current-position label and the progress counter.
	 */
	private void hermesNewCurrent(final HermesTripEvent tripEvent) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// child events are handled by the view of their parent
				if (tripEvent.getParent() != null) {

					HermesBasicView view = findViewWithTripEvent(tripEvent
							.getParent());
					view.currentTripEvent(tripEvent);

				}

				else {

					newCurrent(tripEvent);

				}

			}
		});

		// ENTER_VEHICLE and PASS_THROUGH_STOP count as inside a vehicle; every other action,
		// EXIT_VEHICLE included, counts as outside.
		if (tripEvent.getTripEvent().getAction()
				.equals(TripEvent.Action.ENTER_VEHICLE)
				|| tripEvent.getTripEvent().getAction()
						.equals(TripEvent.Action.PASS_THROUGH_STOP)) {
			insideVehicle();
		} else {
			outsideVehicle();
		}

		if (tripEvent.getTripEvent().getAction()
				.equals(TripEvent.Action.PASS_THROUGH_STOP)
				|| tripEvent.getTripEvent().getAction()
						.equals(TripEvent.Action.EXIT_VEHICLE)) {

			// An approached event already had its location shown by hermesApproachingTripEvent;
			// returning here also skips the progress increment, so such events do not count
			// towards getProgress.
			if (tripEvent.isApproached())
				return;

			final StickyTextView currentPositionLabel = (StickyTextView) root
					.findViewById(R.id.current_position_label);

			currentPositionLabel.post(new Runnable() {

				@Override
				public void run() {

					currentPositionLabel.setText("CUR: "
							+ tripEvent.getTripEvent().getLocationText(),
							true);

				}
			});

		}

		// Counted against tripEventsTotal in getProgress.
		tripEventsDone++;

	}

	/**
	 * Shows that no GPS position is available, unless inside a vehicle.
	 */
	private void hermesNoGPS() {

		// Inside a vehicle the label shows stop names, so a missing GPS fix is not reported there.
		if (!insideVehicle) {

			final TextView textView = (TextView) root
					.findViewById(R.id.current_position_label);

			textView.post(new Runnable() {

				@Override
				public void run() {

					textView.setText(R.string.no_gps);
				}
			});

		}

	}

	/**
	 * Shows the off track warning on the view of the event or of its parent.
	 *
	 * @param tripEvent
	 */
	private void hermesOffTrack(HermesTripEvent tripEvent) {

		// The message may carry no event, in which case nothing is shown; a child event without
		// its own view falls back to its parent's view.
		if (tripEvent != null) {

			HermesBasicView view = findViewWithTripEvent(tripEvent);
			if (view == null && tripEvent.getParent() != null)
				view = findViewWithTripEvent(tripEvent.getParent());

			if (view != null) {

				final HermesBasicView hermesView = view;

				hermesView.post(new Runnable() {

					@Override
					public void run() {

						hermesView
								.showWarning(HermesListener.MessageHeaders.STATUS_OFF_TRACK);

					}
				});

			}
		}

	}

	/**
	 * Hides the off track warning on the view of the event or of its parent.
	 *
	 * @param tripEvent
	 */
	private void hermesOnTrackAgain(HermesTripEvent tripEvent) {

		// Mirrors hermesOffTrack: it looks up the same view, own first and then the parent's, and
		// hides the warning shown there.
		if (tripEvent != null) {

			HermesBasicView view = findViewWithTripEvent(tripEvent);
			if (view == null && tripEvent.getParent() != null)
				view = findViewWithTripEvent(tripEvent.getParent());

			if (view != null) {

				final HermesBasicView hermesView = view;

				hermesView.post(new Runnable() {

					@Override
					public void run() {

					hermesView
								.hideWarning(HermesListener.MessageHeaders.STATUS_OFF_TRACK);

					}
				});

			}
		}
	}

	/**
	 * Offers to plan another trip because the origin is too far away.
	 */
	private void hermesOriginOfTripTooFar() {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				showRescheduleTripDialog(
						activity.getString(R.string.warning),
						activity.getString(R.string.hermes_origin_too_far),
						true);
			}
		});

	}

	/**
	 * Turns Hermes off as the journey is already in the past.
	 */
	private void hermesPastTrip() {

		// Turn hermes off
		onDestroy(false);

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				hermesFragment.onTurnedOffAutomatically();
				// Opens the activity's managed dialog with the id 5.
				activity.showDialog(5);

			}
		});

	}

	/**
	 * Shows whether the power save mode is on or off.
	 *
	 * @param isActive
	 */
	private void hermesPowerSaveMode(final boolean isActive) {

		final StickyTextView currentPositionLabel = (StickyTextView) root
				.findViewById(R.id.current_position_label);

		currentPositionLabel.post(new Runnable() {

			@Override
			public void run() {

				// The false argument is used for both state texts, unlike the true used for stop
				// names.
				if (isActive) {
					currentPositionLabel.setText(
							R.string.hermes_powersave_mode_on, false);
				} else {
					currentPositionLabel.setText(
							R.string.hermes_powersave_mode_off, false);
				}
			}
		});
	}

	/**
	 * Updates all views after new realtime data.
	 */
	private void hermesRealtimeUpdate() {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Posted to the UI thread because minuteChanged updates views and the fragment.
				minuteChanged();

			}
		});
	}

	/**
	 * Shows the delay warning on the view of the event or of its parent.
	 *
	 * @param tripEvent
	 */
	private void hermesSpeedUp(HermesTripEvent tripEvent) {

		HermesBasicView view = findViewWithTripEvent(tripEvent);
		if (view == null && tripEvent.getParent() != null)
			view = findViewWithTripEvent(tripEvent.getParent());

		if (view != null) {

			final HermesBasicView hermesView = view;

			hermesView.post(new Runnable() {
				@Override
				public void run() {

					hermesView.showWarning(
							HermesListener.MessageHeaders.STATUS_DELAYED,
							false);

				}
			});

		}

	}

	/**
	 * Offers to plan another trip because a vehicle was missed.
	 *
	 * @param tripEvent
	 */
	private void hermesStatusHasMissedVehicle(HermesTripEvent tripEvent) {

		// Puts the long line name of the missed vehicle in place of the $LINE placeholder in the
		// localized text.
		String msg = activity.getString(R.string.hermes_has_missed_vehicle);
		msg = msg.replace("$LINE", tripEvent.getTripEvent().getLongLineName());
		showRescheduleTripDialog(activity.getString(R.string.warning), msg,
				true);
	}

	/**
	 * Offers to plan another trip because the next connection can't be
	 * reached.
	 */
	private void hermesStatusNotReachable(HermesTripEvent tripEvent) {

		String message = activity
				.getString(R.string.hermes_next_connection_unreachable);

		// A null event comes from STATUS_DELAYED, which reuses this dialog with the placeholder
		// removed.
		if (tripEvent == null)
			message = message.replace("$LINE", "");
		else {
			message = message.replace("$LINE", tripEvent.getTripEvent()
					.getLongLineName());
		}
		showRescheduleTripDialog(activity.getString(R.string.warning),
				message, true);

	}

	/**
	 * Offers to plan another trip because the trip is not feasible anymore.
	 */
	private void hermesTripNotFeasibleAnymore() {

		showRescheduleTripDialog(activity.getString(R.string.warning),
				activity.getString(R.string.hermes_unfeasible_trip), true);

	}

	/**
	 * Logs the start of a handler in onSomethingHappened; out logs the end.
	 */
	private void in(String method) {

		Log.d(CLAZZ, "DEBUGGING in: " + method
				+ " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

	}

	/**
	 * Builds the event views, fills the destination and position labels, schedules the initial
	 * scrolls, and starts the engine and, for public transport trips, the realtime notifier. It
	 * must run once before any engine message, newCurrent or updateDestinationInfo.
	 */
	public void initViewsWithTrip(Trip trip, Odv origin, Odv destination,
			boolean destinationIsDepartureTime, Long timestamp) {

		TwoViewsWhereBottomViewHasMinDoubleHeightLayout scrollviewContainer = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout) root
				.findViewById(R.id.scrollview_content);

		// Sets a preferred view height of 111 dp on the container.
		scrollviewContainer.setPreferredViewHeight(UIHelper
				.convertDpToPixelAsInt(111, activity.getApplicationContext()));

		scrollviewContainer
				.setBackgroundResource(R.drawable.hermes_activity_background);

		if (HermesBasicView.HERMES_DEBUGGING_ENABLED)
			scrollviewContainer.setBackgroundColor(Color.GREEN);

		List<TripEvent> tripEvents = TripEvent
				.generateFromTrip(trip, true, false);

		List<HermesTripEvent> hermesTripEvents = HermesTripEvent
				.generateFromTripEvents(tripEvents);

		// Used for lookups by action: the next ENTER_VEHICLE for walk views and the first
		// REACHED_DESTINATION below.
		TripEventStorage tripEventStorage = new TripEventStorage(
				hermesTripEvents);

		// build a view for each visible event, last event first
		for (int i = hermesTripEvents.size() - 1; i >= 0; i--) {

			HermesTripEvent tripEvent = hermesTripEvents.get(i);

			// Invisible events get no view; findViewWithTripEvent then finds nothing for them, so
			// the handlers fall back to the parent's view where they check for one.
			if (tripEvent.isVisible()) {

				HermesBasicView view = null;

				if (tripEvent.getTripEvent().getAction()
						.equals(TripEvent.Action.REACHED_DESTINATION)) {

					// destination view
					view = new HermesDestinationView(
							activity.getApplicationContext(), tripEvent);

				}

				else if (tripEvent.getTripEvent().getAction()
						.equals(TripEvent.Action.STARTING_AT)) {

					// welcome view
					view = new HermesWelcomeView(
							activity.getApplicationContext(), tripEvent);

				}

				else if (tripEvent.getTripEvent().getAction()
						.equals(TripEvent.Action.EXIT_VEHICLE)) {

					// exit vehicle view
					view = new HermesExitVehicleView(
							activity.getApplicationContext(), tripEvent);

				}

				else if (TripEvent.Action.WALK_ARRIVE
						.equals(tripEvent.getTripEvent().getAction())) {

					// walk view
					HermesWalkITView walkView = new HermesWalkITView(
							activity.getApplicationContext(), tripEvent);

					// A walk view shows the walk towards the next ENTER_VEHICLE event after this
					// one, together with the route of this event's own partial trip.
					HermesTripEvent nextTripEvent = tripEventStorage
							.findNextWithAction(TripEvent.Action.ENTER_VEHICLE,
									tripEvent);

					int indexPartialTripInList = tripEvent.getTripEvent()
							.getPartialTripIndex();
					Route route = trip.getPartialTrip(indexPartialTripInList)
							.getRoute();

					walkView.setDisplayedPartialTrip(nextTripEvent, route);
					view = walkView;

				}

				// Public transportation view
				else
					
					{
					view = new HermesPublicTransportView(
							activity.getApplicationContext(), tripEvent);
					
					}
				
				views.add(view);

				// this adds the new view to the layout

				scrollviewContainer.addView(view);

				// the first event starts expanded, all others get a bottom margin
				if (i == 0) {
					view.setExpanded(true);

				}

				else {

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
							.getLayoutParams();
					params.setMargins(0, params.topMargin, 0,
							UIHelper.convertDpToPixelAsInt(30,
									activity.getApplicationContext()));
					view.setLayoutParams(params);

				}

			}

		}

		// The view added last belongs to the earliest visible event, so it becomes the expanded
		// one.
		expandedViewIndex = views.size() - 1;

		TextView currentPosition = (TextView) root
				.findViewById(R.id.current_position_label);
		currentPosition.setText(trip.getOrigin().getName());

		int indexOfReachedDestination = hermesTripEvents
				.indexOf(tripEventStorage
						.findFirstWithAction(TripEvent.Action.REACHED_DESTINATION));

		// the destination is the event before the reached destination event
		this.destinationTripEvent = hermesTripEvents.get(indexOfReachedDestination - 1);

		// this is the destination info update
		updateDestinationInfo();

		final ScrollView scroller = (ScrollView) root
				.findViewById(R.id.scrollView1);
		// Scrolls to the bottom, where the first event sits, after 1 second, once layout has given
		// the views their heights.
		scroller.postDelayed(new Runnable() {

			@Override
			public void run() {
				scroller.fullScroll(View.FOCUS_DOWN);
			}
		}, 1000);

		// schedule welcome message scroll
		welcomeMessageScroller.postDelayed(welcomeMessageScrollerRunnable,
				10000);

		positionNameResolver = new CurrentPositionNameResolver(1800000L,
				new ICurrentPositionNameResolverListener() {

					@Override
					public void onResult(final Odv odv) {

						final StickyTextView currentPositionLabel = (StickyTextView) root
								.findViewById(R.id.current_position_label);
						currentPositionLabel.post(new Runnable() {
							@Override
							public void run() {

								currentPositionLabel
										.setText(odv.getName(), false);
							}
						});

					}

					@Override
					public void onAborted(HttpRequest requestWrapper) {

					}
				});

		// start Hermes
		boolean debuggingModeEnabled = AppConfig.getInstance().HERMES_LogFileIsEnabled;

		hermesControl = new HermesControl(
				GlobalDataManager.getInstance(), MainLoop
						.getInstance());
		// The listener is added before turnOn so no message sent during start-up is missed.
		hermesControl.addListener(this);
		hermesControl.turnOn(hermesSettings,
				activity.getApplicationContext(), ttsEngine, trip,
				hermesTripEvents, debuggingModeEnabled);

		if (!trip.isIndividualTransportTrip()) {
			realtimeNotifier = new PseudoRealtimeNotifier(
					activity.getApplicationContext(), origin, destination,
					timestamp, destinationIsDepartureTime, trip,
					hermesControl);
			// The notifier checks every 30 seconds.
			int intervalCheckInSeconds = 30;
			realtimeNotifier.startChecking(intervalCheckInSeconds, true);
		}
		// Set only after turnOn; for example 12 generated events give a total of 10, and any
		// CURRENT_CALCULATED message that arrives before this line is still counted in
		// tripEventsDone.
		tripEventsTotal = hermesTripEvents.size() - 2;
	}

	/**
	 * Called from hermesNewCurrent on the listener's thread; it stops the name resolver and is
	 * never paired with a restart in this class.
	 */
	private void insideVehicle() {

		this.insideVehicle = true;

		positionNameResolver.stop();

	}

	/**
	 * Passes the wall-clock time to every view's timerUpdate, refreshes the destination info, and
	 * logs the duration measured with the monotonic elapsedRealtime clock.
	 */
	public void minuteChanged() {

		long beforeMs = SystemClock.elapsedRealtime();

		for (HermesBasicView view : views) {
			view.timerUpdate(System.currentTimeMillis());
		}

		updateDestinationInfo();

		long afterMs = SystemClock.elapsedRealtime();
		Log.d(CLAZZ, "BENCHMARK minuteChanged took: "
				+ (afterMs - beforeMs));

	}

	/**
	 * Expands the view of the next event and removes the views of the events
	 * already done.
	 *
	 * @param tripEvent the new current event, or null to move on by one view
	 */
	public synchronized void newCurrent(HermesTripEvent tripEvent) {

		if (tripEvent != null)
			Log.d(CLAZZ, "new current: " + tripEvent.toString());
		else
			Log.d(CLAZZ, "new current: null");

		// 200 ms normally and 1000 ms with debugging enabled, so the animation can be watched.
		int ANIMATION_DURATION = 200;

		if (HermesBasicView.HERMES_DEBUGGING_ENABLED)
			ANIMATION_DURATION = 1000;

		final HermesBasicView expandedView = views.get(expandedViewIndex);

		// Once the destination view (index 0) is expanded there is no earlier index to move to.
		if (expandedView instanceof HermesDestinationView)
			return;

		if (tripEvent != null)

		{
			// The view above the matched event's view is the next one to expand, so the new index
			// is i - 1. If nothing matches, the index is unchanged and the equality check below
			// returns early.
			for (int i = 0; i < views.size(); i++) {

				HermesBasicView hbv = views.get(i);
				if (hbv.getHermesTripEvent().getIdentifier()
						.equalsIgnoreCase(tripEvent.getIdentifier())) {

					expandedViewIndex = i - 1;
					break;
				}

			}
		} else
			expandedViewIndex--;

		final HermesBasicView view = views.get(expandedViewIndex);

		// Covers an unmatched event and a match whose previous view is the one already expanded.
		if (view.equals(expandedView)) {
			Log.d(CLAZZ, "views are equal, nothing to do");
			return;

		}

		final TwoViewsWhereBottomViewHasMinDoubleHeightLayout parent = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout) view
				.getParent();

		int height = parent.getExpandedHeight();

		// Grows the new view from its current size to the container's expanded height, keeping its
		// width.
		ResizeAnimation anim = new ResizeAnimation(view, view.getWidth(),
				view.getHeight(), view.getWidth(), height);

		anim.setDuration(ANIMATION_DURATION);

		// scrolls up step by step while the animation runs
		class MyThread extends Thread {

			boolean isInterupted = false;

			ScrollView scroller = (ScrollView) root
					.findViewById(R.id.scrollView1);

			@Override
			public void run() {

				while (!isInterupted) {
					try {
						Thread.sleep(30);
						scroller.post(new Runnable() {

							@Override
							public void run() {

								scroller.scrollBy(0, -10);

							}
						});
					} catch (InterruptedException e) {

					}
				}

			}

			public void setInterupted(boolean isInterupted) {

				this.isInterupted = isInterupted;
			}
		}

		final MyThread thread = new MyThread();

		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(ANIMATION_DURATION);

		alphaAnimation.setFillAfter(true);

		Animation.AnimationListener myListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				// Started only from here, so the thread runs once per animation.
				thread.start();

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				thread.setInterupted(true);

				final ScrollView scroller = (ScrollView) root
						.findViewById(R.id.scrollView1);
				if (removeMarkedViews)
					scroller.post(new Runnable() {

						@Override
						public void run() {

							LinearLayout scrollViewContent = (LinearLayout) root
									.findViewById(R.id.scrollview_content);

							List<HermesBasicView> viewsToRemove = new ArrayList<HermesBasicView>();

							// Every view after the new index belongs to an event already passed,
							// the previously expanded one included; they are collected first and
							// then removed from the list in one call, so the loop's indices do not
							// shift while it runs.
							for (int i = expandedViewIndex + 1; i < views
									.size(); i++) {

								Log.d(CLAZZ, "removing view: "
										+ views.get(i));
								scrollViewContent.removeView(views.get(i));
								viewsToRemove.add(views.get(i));
							}

							views.removeAll(viewsToRemove);
							scrollViewContent.removeView(expandedView);
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
									.getLayoutParams();

							// The expanded view sits lowest in the layout after the removal, so it
							// loses the separating margin.
							params.bottomMargin = 0;
							view.setLayoutParams(params);
							scroller.requestLayout();

						}
					});

				view.setExpanded(true);

				// Fixes the height at the value the animation ended on, so the next layout pass
				// does not resize the view.
				view.getLayoutParams().height = parent.getExpandedHeight();

				// scroll to the top of the newly expanded view
				int y = 0;

				// Adds the heights and bottom margins of the views from index 0 up to
				// expandedViewIndex - 2; this list read happens before the posted removal above
				// runs, so its indices are still those of the full list.
				for (int i = 0; i < expandedViewIndex - 1; i++) {

					HermesBasicView v = views.get(i);
					y += v.getHeight();

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
					y += params.bottomMargin;
				}

				final int finalY = y;

				scroller.post(new Runnable() {

					@Override
					public void run() {

						scroller.smoothScrollTo(0, finalY);
					}
				});

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		};

		anim.setAnimationListener(myListener);
		view.startAnimation(anim);

	}

	/**
	 * Tells the engine that the event of the currently expanded view is now current, then moves
	 * the screen on by one view without waiting for a message.
	 */
	public void newCurrentByUser() {

		HermesBasicView expanded = views.get(expandedViewIndex);
		this.hermesControl.setNewCurrent(expanded.getHermesTripEvent());

		newCurrent(null);
	}

	/**
	 * Stops the welcome timer, the engine, the name resolver and the notifier, clearing each field
	 * so a second call skips them. With notifyParent it asks the fragment to replan from
	 * currentOdv to the destination, which needs initViewsWithTrip to have run.
	 */
	public void onDestroy(boolean notifyParent) {

		if (welcomeMessageScroller != null) {
			welcomeMessageScroller
					.removeCallbacks(welcomeMessageScrollerRunnable);
			welcomeMessageScroller = null;
		}

		if (hermesControl != null) {
			// The listener is removed before turnOff so the shutdown sends no message back into
			// this object.
			hermesControl.removeListener(this);
			hermesControl.turnOff();
			hermesControl = null;

		}

		if (positionNameResolver != null) {
			positionNameResolver.stop();
			positionNameResolver = null;

		}

		if (realtimeNotifier != null) {
			realtimeNotifier.stopChecking();
			realtimeNotifier = null;

		}

		if (notifyParent)
			hermesFragment.replanTrip(currentOdv,
					this.destinationTripEvent.getTripEvent().getLocation());

	}

	/**
	 * Routes each engine message to its handler by header. The expected argument is args[0],
	 * except for the distances message, which reads the position from args[1]. A wrong type or a
	 * missing argument throws inside the try block and is only logged, so a bad message cannot end
	 * the listener call with an exception.
	 */
	@Override
	public void onSomethingHappened(HermesListener.MessageHeaders msg,
			Object... args) {
		try {

			Log.d(CLAZZ,
					"#onSomethingHappened: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> msg "
							+ msg);

			if (HermesListener.MessageHeaders.NO_CURRENT_POSITION.equals(msg)) {
				in("hermesNoGPS");
				hermesNoGPS();
				out("hermesNoGPS");

			} else

			if (HermesListener.MessageHeaders.CURRENT_CALCULATED.equals(msg)) {

				in("hermesNewCurrent");

				final HermesTripEvent current = (HermesTripEvent) args[0];
				hermesNewCurrent(current);

				out("hermesNewCurrent");

			}

			else

			if (HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE
					.equals(msg)
					|| HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_TIME
							.equals(msg)) {

				in("hermesApproachingTripEvent");
				final HermesTripEvent tripEvent = (HermesTripEvent) args[0];
				hermesApproachingTripEvent(tripEvent);
				out("hermesApproachingTripEvent");

			}

			else

			if (HermesListener.MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED
					.equals(msg)) {

				in("hermesDistnacesToCurrentLocationCalculated");

				final Odv currentOdv = (Odv) args[1];

				hermesDistancesToCurrentLocationCalculated(currentOdv);

				out("hermesDistnacesToCurrentLocationCalculated");

			}

			else

			if (HermesListener.MessageHeaders.SPEED_UP.equals(msg)) {

				in("hermesSpeedUp");
				final HermesTripEvent tripEvent = (HermesTripEvent) args[0];
				hermesSpeedUp(tripEvent);
				out("hermesSpeedUp");

			}

			else

			if (HermesListener.MessageHeaders.STATUS_OFF_TRACK.equals(msg)) {

				in("hermesOffTrack");

				HermesTripEvent tripEvent = null;

				// The off-track messages are the only ones whose event may be absent, so the array
				// length and null are checked before the cast.
				if (args.length > 0 && args[0] != null)
					tripEvent = (HermesTripEvent) args[0];

				hermesOffTrack(tripEvent);

				out("hermesOffTrack");

			}

			else

			if (HermesListener.MessageHeaders.STATUS_ON_TRACK_AGAIN.equals(msg)) {

				in("hermesOnTrackAgain");

				HermesTripEvent tripEvent = null;

				if (args.length > 0 && args[0] != null)
					tripEvent = (HermesTripEvent) args[0];

				hermesOnTrackAgain(tripEvent);

				out("hermesOnTrackAgain");

			}

			else

			if (HermesListener.MessageHeaders.DESTINATION_REACHED.equals(msg)) {

				in("hermesDestinationReached");

				hermesDestinationReached();

				out("hermesDestinationReached");

			}

			else

			if (HermesListener.MessageHeaders.CURRENT_POSITION_UPDATE
					.equals(msg)) {

				in("hermesCurrentPositionUpdate");

				Odv odv = (Odv) args[0];

				hermesCurrentPositionUpdate(odv);

				out("hermesCurrentPositionUpdate");

			}

			else

			if (HermesListener.MessageHeaders.STATUS_NOT_REACHABLE.equals(msg)) {

				in("hermesStatusNotReachable");
				HermesTripEvent tripEvent = (HermesTripEvent) args[0];
				hermesStatusNotReachable(tripEvent);
				out("hermesStatusNotReachable");

			}

			else

			if (HermesListener.MessageHeaders.STATUS_HAS_MISSED_VEHICLE
					.equals(msg)) {

				in("hermesStatusHasMissedVehicle");
				HermesTripEvent tripEvent = (HermesTripEvent) args[0];
				hermesStatusHasMissedVehicle(tripEvent);
				out("hermesStatusHasMissedVehicle");

			}

			else

			if (HermesListener.MessageHeaders.STATUS_DELAYED.equals(msg)) {

				// A delay raises the same dialog as an unreachable connection, but without a line
				// name.
				in("hermesStatusNotReachable");
				hermesStatusNotReachable(null);
				out("hermesStatusNotReachable");

			} else

			if (HermesListener.MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE
					.equals(msg)) {

				in("hermesTripNotFeasibleAnymore");
				hermesTripNotFeasibleAnymore();
				out("hermesTripNotFeasibleAnymore");

			}

			else

			if (HermesListener.MessageHeaders.REALTIME_UPDATE.equals(msg)) {

				in("hermesRealtimeUpdate");
				hermesRealtimeUpdate();
				out("hermesRealtimeUpdate");

			}

			else

			if (HermesListener.MessageHeaders.POWER_SAVE_MODE_ON.equals(msg)) {

				in("hermesPowerSaveMode");
				hermesPowerSaveMode(true);
				out("hermesPowerSaveMode");

			}

			else if (HermesListener.MessageHeaders.POWER_SAVE_MODE_OFF
					.equals(msg)) {

				in("hermesPowerSaveMode");
				hermesPowerSaveMode(false);
				out("hermesPowerSaveMode");

			}

			else

			if (HermesListener.MessageHeaders.PAST_TRIP.equals(msg)) {
				in("hermesPastTrip");
				hermesPastTrip();
				out("hermesPastTrip");
			}

			else

			if (HermesListener.MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY
					.equals(msg)) {

				in("originTooFar");
				hermesOriginOfTripTooFar();
				out("originTooFar");
			}

		} catch (Exception e) {

			// Some exceptions carry no message, so the class name is logged instead of null.
			if (e.getLocalizedMessage() != null)
				Log.e(CLAZZ, e.getLocalizedMessage());

			else
				Log.e(CLAZZ, e.getClass().toString());

		}

		Log.d(CLAZZ,
				"#onSomethingHappened: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

	}

	private void out(String method) {

		Log.d(CLAZZ, "DEBUGGING out: " + method
				+ " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

	}

	/**
	 * Only clears the flag; the name resolver stopped by insideVehicle is not restarted here.
	 */
	private void outsideVehicle() {

		this.insideVehicle = false;
	}

	public void setHermesSettings(HermesSettings hermesSettings) {

		this.hermesSettings = hermesSettings;
	}

	/**
	 * If the engine is already on, the sound system is rebuilt with the new engine and the current
	 * settings; otherwise the engine only reaches HermesControl when turnOn runs.
	 */
	public void setTTSEngine(TextToSpeechEngine ttsEngine) {

		this.ttsEngine = ttsEngine;

		if (hermesControl != null)
			hermesControl.initSoundSystem(hermesSettings,
					activity.getApplicationContext(), ttsEngine);

	}

	/**
	 * Shows a dialog that offers to plan another trip.
	 *
	 * @param title
	 * @param message
	 * @param showIgnoreButton
	 */
	private void showRescheduleTripDialog(final String title,
			final String message, final boolean showIgnoreButton) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.hermes_plan_another_trip,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								onDestroy(true);

							}
						});

				if (showIgnoreButton) {
					builder.setNegativeButton(R.string.ignore,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
				}

				AlertDialog alertDialog = builder.create();
				alertDialog.show();

			}
		});

	}

	/**
	 * Builds the destination name, the arrival time and the remaining duration from
	 * destinationTripEvent and hands them to the fragment. The duration runs from the current
	 * wall-clock time to the event time and is refreshed by each minuteChanged.
	 */
	protected void updateDestinationInfo() {

		String destinationLabel = destinationTripEvent.getTripEvent()
				.getLocationText();

		String arrivalTimeLabel = I18n.get("HERMES.Arrival")
				+ DateTimeHelper.getTimeString(destinationTripEvent
						.getTripEvent().getTime(), null);

		String duration = DateTimeHelper.getDurationStringLong(
				System.currentTimeMillis(), destinationTripEvent
						.getTripEvent().getTime(), false);
		String durationTimeLabel = I18n.get("HERMES.DurationIn") + duration;

		hermesFragment.updateDestinationInfo(destinationLabel, arrivalTimeLabel,
				durationTimeLabel);
	}

	/**
	 * Checks whether the local time differs from the server time by less than
	 * three minutes.
	 */
	public void updatedTime() {

		AddInfoRequest request = new AddInfoRequest(new IHttpListener() {

			@Override
			public void onContentUpdate(HttpRequest requestWrapper) {

			}

			@Override
			public void onResponseReceived(HttpRequest requestWrapper) {

				long diff = ((Number) GlobalDataManager.getInstance()
						.getGlobalValue("ServerTimeDifference")).longValue();

				final boolean localTimeMatchesServerTime = Math.abs(diff) < 3 * 60 * 1000 ? true
						: false;

				hermesFragment
						.localTimeMatchesServerTime(localTimeMatchesServerTime);
			}

			@Override
			public void onAborted(HttpRequest requestWrapper) {

			}
		});

		// The result reaches the fragment only from the callback; an aborted request reports
		// nothing.
		request.start();

	}

}
