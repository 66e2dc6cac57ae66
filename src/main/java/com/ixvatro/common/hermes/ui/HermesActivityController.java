/*
 * Drives the on-screen trip guidance. initViewsWithTrip builds one HermesBasicView per visible
 * trip event, in reverse order, inside the scroll container. It then starts a HermesControl with
 * this object as its listener, a position-name resolver and, for trips that are not individual
 * transport, a pseudo-realtime notifier. HermesControl reports through onSomethingHappened, which
 * hands each message header to a private handler that posts its UI work to the activity's UI
 * thread or to the affected view. expandedViewIndex marks the expanded entry of views; newCurrent
 * moves it toward index 0 with an animation, and onDestroy stops every helper and can ask the
 * activity to replan.
 */
package com.ixvatro.common.hermes.ui;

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

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.TripEventStorage;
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
import java.util.List;

/**
 * Implements HermesListener so HermesControl can push messages into onSomethingHappened.
 * setHermesSettings must run before initViewsWithTrip, because turnOn reads that field there.
 * setTTSEngine may also run later, since it re-initialises the sound system on an existing
 * control.
 */
public class HermesActivityController implements HermesListener {
		private static final String CLAZZ = "HermesActivityController";

		/**
		 * Views in the order they were added, which is the reverse of the trip-event order. The
		 * last visible event's view is at index 0, and the first visible event's view is at the
		 * last index. The wrapper makes single add, get and remove calls atomic.
		 */
		List<HermesBasicView> views = Collections.synchronizedList(new ArrayList<HermesBasicView>());
		LinearLayout root;
		HermesControl hermesControl;
		HermesActivity hermesActivity;
		CurrentPositionNameResolver positionNameResolver;
		private Odv currentOdv;

		/**
		 * Index into views of the expanded view. initViewsWithTrip sets it to the last entry, and
		 * newCurrent lowers it or moves it to a matching view, so it counts down toward index 0.
		 */
		int expandedViewIndex;
		/**
		 * Set while the current event is ENTER_VEHICLE or PASS_THROUGH_STOP. While set, position
		 * updates and the no-GPS text are ignored, so the label keeps the stop names.
		 */
		private boolean insideVehicle;
		PseudoRealtimeNotifier realtimeNotifier;
		/**
		 * Kept as float so getProgress divides without integer truncation.
		 */
		float tripEventsDone = 0;
		float tripEventsTotal = 0;
		private TextToSpeechEngine ttsEngine;
		private HermesSettings hermesSettings;
		/**
		 * The event just before the first REACHED_DESTINATION event. Its location and time fill
		 * the destination labels and give the replan target in onDestroy.
		 */
		HermesTripEvent destinationTripEvent;
		/**
		 * When true, the only value set here, newCurrent removes the views past the newly expanded
		 * one once its animation ends.
		 */
		boolean removeMarkedViews;

		/**
		 * Only stores references; no views or helpers exist until initViewsWithTrip runs.
		 */
		public HermesActivityController(HermesActivity hermesActiviy, LinearLayout root) {
			this.hermesActivity = hermesActiviy;
			this.root = root;
			expandedViewIndex = 0;
			removeMarkedViews = true;
		}

		/**
		 * Linear search that compares identifiers case-insensitively. It returns null and logs
		 * when nothing matches, so callers that may hold a child event can retry with its parent.
		 */
		private HermesBasicView findViewWithTripEvent(HermesTripEvent tripEvent) {
			for (HermesBasicView view : views) {
				if (view.getHermesTripEvent().getIdentifier().equalsIgnoreCase(tripEvent.getIdentifier()))
					return view;
			}
			Log.d(CLAZZ, "WARNING: No view found for " + tripEvent);

			return null;
		}

		/**
		 * returns progress on percentage base [0, 100] in half 10% steps
		 */
		public int getProgress() {
			// Returns 0 while no total is known: before initViewsWithTrip, or for a trip with only
			// two events, where the total is 0.
			if (tripEventsTotal == 0)
				return 0;

			int progress = (int)((tripEventsDone / tripEventsTotal) * 100);
			// Every CURRENT_CALCULATED message increments the done count, including repeats, so
			// the ratio can pass 100 and is clamped.
			if (progress < 0)
				progress = 0;

			if (progress > 100)
				progress = 100;
			// Rounds up to a multiple of 5. Example: 3 done of 8 total gives 37, then ceil(37 / 5)
			// * 5 = 40.
			return (int)(Math.ceil((double)progress/5.0) * 5.0);
		}

		private void hermesApproachingTripEvent(final HermesTripEvent tripEvent) {
			hermesActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					//only use top-view for trip-events, subviews are approaching by themselves
					if (tripEvent.getParent() != null) {
						HermesBasicView view = findViewWithTripEvent(tripEvent.getParent());
						view.approachingTripEvent(tripEvent);
					}
				}
			});

			// For passed or exited stops, the position label shows the event's location. The
			// update is posted to the label's own queue, so this part does not wait for the
			// UI-thread runnable above.
			if (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)
					|| tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
				StickyTextView currentPositionLabel = (StickyTextView)root.findViewById(R.id.current_position_label);
				currentPositionLabel.post(new Runnable() {

					@Override
					public void run() {
						currentPositionLabel.setText(tripEvent.getTripEvent().getLocationText(), true);
					}
				});
			}
		}

		/**
		 * Does nothing while inside a vehicle. Otherwise it stores odv.copy() in currentOdv, which
		 * onDestroy later uses as the replan origin, and asks the resolver for a name; the
		 * resolver's onResult writes the label.
		 */
		private void hermesCurrentPositionUpdate(final Odv odv) {
			hermesActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!insideVehicle) {
						currentOdv = odv.copy();
						positionNameResolver.resolveName(currentOdv);

					}
				}
			});

		}

		/**
		 * Shows the reached-destination text, then stops the name resolver and the realtime
		 * checks. hermesControl is not turned off here; that happens in onDestroy.
		 */
		private void hermesDestinationReached() {
			hermesActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TextView destinationLabel = (TextView)root.findViewById(R.id.destination_label);
					destinationLabel.setText(hermesActivity.getString(R.string.destination_reached) + " " +
							destinationTripEvent.getTripEvent().getLocationText());

				}
			});
			if (positionNameResolver != null)
				positionNameResolver.stop();

			if (realtimeNotifier != null)
				realtimeNotifier.stopChecking();
		}

		/**
		 * Passes the new position to each walking view; other view types receive nothing. Each
		 * call is posted to that view's own queue.
		 */
		private void hermesDistancesToCurrentLocationCalculated(final Odv currentOdv) {
			for (HermesBasicView basicView : views) {
				if (basicView instanceof HermesWalkITView) {
					final HermesWalkITView walkView = (HermesWalkITView)basicView;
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
		 * A child event updates its parent's view, while a top-level event expands a new view
		 * through newCurrent.
		 */
		private void hermesNewCurrent(final HermesTripEvent tripEvent) {
			hermesActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (tripEvent.getParent() != null) {
						HermesBasicView view = findViewWithTripEvent(tripEvent.getParent());
						view.currentTripEvent(tripEvent);
					} else {
						newCurrent(tripEvent);
					}

				}
			});
			// Sets the vehicle flag from the action: ENTER_VEHICLE and PASS_THROUGH_STOP count as
			// inside, and every other action as outside.
			if (!tripEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)
					&& !tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)) {
				outsideVehicle();
			} else {
				insideVehicle();
			}

			if (tripEvent.getTripEvent().getAction().equals(TripEvent.Action.PASS_THROUGH_STOP)
					|| tripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
				// An already approached stop keeps the label text set by
				// hermesApproachingTripEvent. The early return also skips the progress increment
				// at the end.
				if (tripEvent.isApproached()) //TODO why?
					return;
				final StickyTextView currentPositionLabel = (StickyTextView)root.findViewById(R.id.current_position_label);
				currentPositionLabel.post(new Runnable() {

					@Override
					public void run() {
						currentPositionLabel.setText("CUR: " + tripEvent.getTripEvent().getLocationText(), true);
					}
				});
			}
			// Counted once per handled current event; getProgress clamps the result.
			tripEventsDone++;
		}

		/**
		 * Shown only outside a vehicle, so stop names displayed during a ride are not overwritten.
		 */
		private void hermesNoGPS() {
			if (!insideVehicle) {
				final TextView textView = (TextView)root.findViewById(R.id.current_position_label);
				textView.post(new Runnable() {

					@Override
					public void run() {
						textView.setText(R.string.no_gps);
					}
				});
			}
		}

		/**
		 * A null event does nothing. The event's own view is used if it has one; otherwise a child
		 * event falls back to its parent's view. If neither is found, no warning is shown.
		 */
		private void hermesOffTrack(final HermesTripEvent tripEvent) {
			if (tripEvent != null) {
				HermesBasicView view = findViewWithTripEvent(tripEvent);
				if (view == null) {
					if (tripEvent.getParent() != null) {
						view = findViewWithTripEvent(tripEvent.getParent());
					}
				}
				if (view != null) {
					final HermesBasicView hermesView = view;
					hermesView.post(new Runnable() {
						@Override
						public void run() {
							hermesView.showWarning(MessageHeaders.STATUS_OFF_TRACK);
						}
					});
				}
			}
		}

		/**
		 * Uses the same view lookup as hermesOffTrack, but hides the off-track warning instead of
		 * showing it.
		 */
		private void hermesOnTrackAgain(final HermesTripEvent tripEvent) {
			if (tripEvent != null) {

				HermesBasicView view = findViewWithTripEvent(tripEvent);
				if (view == null) {
					if (tripEvent.getParent() != null) {
						view = findViewWithTripEvent(tripEvent.getParent());
					}
				}
				if (view != null) {
					final HermesBasicView hermesView = view;
					hermesView.post(new Runnable() {

						@Override
						public void run() {
							hermesView.hideWarning(MessageHeaders.STATUS_OFF_TRACK);
						}
					});

				}
			}
		}

		/**
		 * Offers to replan the trip, with an ignore button so the user can keep guidance running.
		 */
		private void hermesOriginOfTripTooFar() {
			hermesActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showRescheduleTripDialog(hermesActivity.getString(R.string.warning),
							hermesActivity.getString(R.string.hermes_origin_too_far), true);

				}
			});

		}

		/**
		 * Tears down without replanning, via onDestroy(false). The activity is then told it was
		 * switched off and shows the past-trip dialog.
		 */
		private void hermesPastTrip() {
			//TODO call callback
			//finish Hermes-View
			onDestroy(false);
			hermesActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					hermesActivity.onTurnedOffAutomatically();
					hermesActivity.showDialog(HermesActivity.DIALOG_PAST_TRIP);

				}
			});

		}

		/**
		 * Writes the power-save state into the position label. The update is posted to the label,
		 * so callers may be on any thread.
		 */
		private void hermesPowerSaveMode(final boolean active) {
			final StickyTextView currentPositionLabel = (StickyTextView)root.findViewById(R.id.current_position_label);
			currentPositionLabel.post(new Runnable() {

				@Override
				public void run() {
					if (active)
						currentPositionLabel.setText(R.string.hermes_powersave_mode_on, false);
					else
						currentPositionLabel.setText(R.string.hermes_powersave_mode_off, false);

				}
			});

		}

		/**
		 * Reruns minuteChanged on the UI thread, so every view and the destination labels pick up
		 * the updated times.
		 */
		private void hermesRealtimeUpdate() {
			hermesActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					minuteChanged();

				}
			});

		}

		/**
		 * Uses the event-then-parent lookup of hermesOffTrack and shows the delayed warning on the
		 * view it finds. Nothing happens if neither lookup finds a view.
		 */
		private void hermesSpeedUp(HermesTripEvent tripEvent) {

			//TODO what if delay is caused not from the current trip but due to the bad long-term planning??
			HermesBasicView view = findViewWithTripEvent(tripEvent);
			if (view == null) {
				if (tripEvent.getParent() != null) {
					view = findViewWithTripEvent(tripEvent.getParent());
				}
			}
			if (view != null) {
				final HermesBasicView hermesView = view;
				hermesView.post(new Runnable() {
					@Override
					public void run() {
						hermesView.showWarning(MessageHeaders.STATUS_DELAYED, false);
					}
				});

			}
		}

		/**
		 * Replaces the $LINE placeholder in the localized text with the event's long line name.
		 */
		private void hermesStatusHasMissedVehicle(HermesTripEvent tripEvent) {
			String msg = hermesActivity.getString(R.string.hermes_has_missed_vehicle);
			msg = msg.replace("$LINE", tripEvent.getTripEvent().getLongLineName());
			showRescheduleTripDialog(hermesActivity.getString(R.string.warning), msg, true);

		}

		private void hermesStatusNotReachable(HermesTripEvent tripEvent) {
			String message = hermesActivity.getString(R.string.hermes_next_connection_unreachable);
			if (tripEvent == null) {
				// STATUS_DELAYED passes null: the message names no line.
				message = message.replace("$LINE", "");
			} else {
				message = message.replace("$LINE", tripEvent.getTripEvent().getLongLineName());
			}
			showRescheduleTripDialog(hermesActivity.getString(R.string.warning), message, true);

		}

		/**
		 * Shows the replan dialog with the unfeasible-trip text.
		 */
		private void hermesTripNotFeasibleAnymore() {
			showRescheduleTripDialog(hermesActivity.getString(R.string.warning),
					hermesActivity.getString(R.string.hermes_unfeasible_trip), true);

		}

		/**
		 * Debug marker logged before each handler call in onSomethingHappened; out logs the
		 * matching exit.
		 */
		private void in(String method) {
			Log.d(CLAZZ, "DEBUGGING in: " + method + " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

		}

		/**
		 * Builds the views for one trip, sets the header labels, then starts HermesControl, the
		 * name resolver and the realtime notifier. origin, destination, isArrival and dateTime are
		 * used only to build the realtime notifier.
		 */
		public void initViewsWithTrip(Trip trip, Odv origin, Odv destination, boolean isArrival, Long dateTime) {
			//TODO handle too-short trips
			TwoViewsWhereBottomViewHasMinDoubleHeightLayout scrollviewContainer = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout)root.findViewById(R.id.scrollview_content);
			//TODO adapt preferedHeight to width of display
			scrollviewContainer.
			setPreferredViewHeight(UIHelper.convertDpToPixelAsInt(111,
					hermesActivity.getApplicationContext()));

			scrollviewContainer.setBackgroundResource(R.drawable.hermes_activity_background);
			if (HermesBasicView.HERMES_DEBUGGING_ENABLED)
				scrollviewContainer.setBackgroundColor(Color.GREEN);

			List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, true, false);
			List<HermesTripEvent> hermesTripEvents = HermesTripEvent.generateFromTripEvents(tripEvents);
			// The storage wraps the same list. It is used below to find the next ENTER_VEHICLE
			// after a walk and the first REACHED_DESTINATION.
			TripEventStorage tripEventStorage = new TripEventStorage(hermesTripEvents);
			//Note: use events in inverse order
			for (int i = hermesTripEvents.size() - 1; i >= 0; i--) {
				// Going from the last event down puts the final event's view at index 0 and at the
				// top of the container. The first event's view is added last, at the bottom.
				HermesTripEvent hermesTripEvent = hermesTripEvents.get(i);
				if (!hermesTripEvent.isVisible())
					continue; //skip the modified & grouped events
				HermesBasicView view;
				// The view type follows the action. A walk leg also gets the next ENTER_VEHICLE
				// event after it and the route of its own partial trip; any other action gets a
				// public transport view.
				if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.REACHED_DESTINATION)) {
					view = new HermesDestinationView(hermesActivity.getApplicationContext(), hermesTripEvent);
				} else if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.STARTING_AT)) {
					view = new HermesWelcomeView(hermesActivity.getApplicationContext(), hermesTripEvent);
				} else if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
					view = new HermesExitVehicleView(hermesActivity.getApplicationContext(), hermesTripEvent);
				} else if (TripEvent.Action.WALK_ARRIVE.equals(hermesTripEvent.getTripEvent().getAction())) {
					HermesWalkITView walkView = new HermesWalkITView(hermesActivity.getApplicationContext(), hermesTripEvent);
					HermesTripEvent enterVehicle = tripEventStorage.findNextWithAction(TripEvent.Action.ENTER_VEHICLE, hermesTripEvent);
					int partialTripIndex = hermesTripEvent.getTripEvent().getPartialTripIndex();
					Route route = trip.getPartialTrip(partialTripIndex).getRoute();
					walkView.setDisplayedPartialTrip(enterVehicle, route);
					view = walkView;
				} else {
					view = new HermesPublicTransportView(hermesActivity.getApplicationContext(), hermesTripEvent);

				}
				views.add(view);
				scrollviewContainer.addView(view);
				// Event 0 is added last and starts expanded. Every other view gets zero side
				// margins and a 30dp bottom margin, keeping its top margin.
				if (i == 0) {
					view.setExpanded(true);
				} else {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
					params.setMargins(0, params.topMargin, 0, UIHelper.convertDpToPixelAsInt(30,
							hermesActivity.getApplicationContext()));
					view.setLayoutParams(params);

				}
			}
			// The last view added, at the bottom of the container, is the one newCurrent moves
			// away from first.
			expandedViewIndex = views.size() - 1;

			//Set title
			TextView currentPosition = (TextView)root.findViewById(R.id.current_position_label);
			currentPosition.setText(trip.getOrigin().getName());
			// Example: if the first REACHED_DESTINATION event is at position 6, the event at
			// position 5 becomes destinationTripEvent. updateDestinationInfo reads this field, so
			// it has to be set before that call.
			int index = hermesTripEvents.indexOf(tripEventStorage.findFirstWithAction(TripEvent.Action.REACHED_DESTINATION)) - 1;
			destinationTripEvent = hermesTripEvents.get(index);
			updateDestinationInfo();

			// Scrolls to the bottom, where the first event's view sits, 1000 ms later.
			final ScrollView scroller = (ScrollView)root.findViewById(R.id.scrollView1);
			scroller.postDelayed(new Runnable() {

				@Override
				public void run() {
					scroller.fullScroll(View.FOCUS_DOWN);
				}
			}, 1000);
			// After 10000 ms the runnable moves on to the next view, but only if the welcome view
			// is still the expanded one.
			welcomeMessageScroller.postDelayed(welcomeMessageScrollerRunnable, 10000);
			// Resolved names replace the position label text; aborted requests are ignored.
			positionNameResolver = new CurrentPositionNameResolver(1800000, new ICurrentPositionNameResolverListener() {

				@Override
				public void onResult(final Odv odv) {
					final StickyTextView currentPositionLabel = (StickyTextView)root.findViewById(R.id.current_position_label);
					currentPositionLabel.post(new Runnable() {

						@Override
						public void run() {
							currentPositionLabel.setText(odv.getName(), false);
						}
					});

				}

				@Override
				public void onAborted(HttpRequest request) {

				}
			});
			// The log-file setting from AppConfig is passed to turnOn as its debugging flag.
			boolean debuggingModeEnabled = AppConfig.getInstance().HERMES_LogFileIsEnabled;
			hermesControl = new HermesControl(GlobalDataManager.getInstance(), MainLoop.getInstance());
			// Registered before turnOn, so any message HermesControl sends from then on reaches
			// onSomethingHappened.
			hermesControl.addListener(this);

			hermesControl.turnOn(hermesSettings, hermesActivity.getApplicationContext(), ttsEngine, trip, hermesTripEvents,
					debuggingModeEnabled);
			if (!trip.isIndividualTransportTrip()) {
				realtimeNotifier = new PseudoRealtimeNotifier(hermesActivity.getApplicationContext(), origin, destination, dateTime,
						isArrival, trip, hermesControl);

				// Started only here; hermesDestinationReached and onDestroy stop it.
				realtimeNotifier.startChecking(30, true);
			}

			// Example: 10 generated events give a total of 8.
			tripEventsTotal = hermesTripEvents.size() - 2; //ignore arrival and destination

		}

		/**
		 * Stops name resolution during a ride; hermesCurrentPositionUpdate also skips its work
		 * while the flag is set.
		 */
		private void insideVehicle() {
			insideVehicle = true;
			positionNameResolver.stop();
		}

		/**
		 * Created along with the controller, so it is bound to the Looper of the thread that
		 * constructs it.
		 */
		Handler welcomeMessageScroller = new Handler();
		/**
		 * Runs once, 10000 ms after initViewsWithTrip. It calls newCurrent(null) only if the
		 * expanded view's class is exactly HermesWelcomeView, not a subclass, so a display that
		 * has already moved on is left alone.
		 */
		Runnable welcomeMessageScrollerRunnable = new Runnable() {

			@Override
			public void run() {
				Class welcomeViewClass = HermesWelcomeView.class;
				final HermesBasicView expandedView = views.get(expandedViewIndex);
				if (welcomeViewClass.equals(expandedView.getClass())) {

					hermesActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							newCurrent(null);

						}
					});

				}
			}
		};

		/**
		 * Passes the wall-clock time to each view's timerUpdate and refreshes the destination
		 * labels. It sets TextViews, so it belongs on the UI thread, which hermesRealtimeUpdate
		 * ensures. The elapsed time is measured with the monotonic clock.
		 */
		public void minuteChanged() {
			long begin = SystemClock.elapsedRealtime();
			for (HermesBasicView view : views) {
				view.timerUpdate(System.currentTimeMillis());
			}

			updateDestinationInfo();
			Log.d(CLAZZ, "BENCHMARK minuteChanged took: " + (SystemClock.elapsedRealtime() - begin));

		}

		/**
		 * Moves the expansion to another view and animates the change. With an event, the view
		 * just before the matching one in views is expanded; with null, it is the next view toward
		 * index 0. It returns early when the destination view is already expanded or the target is
		 * the current view.
		 */
		public synchronized void newCurrent(final HermesTripEvent tripEvent) {
			if (tripEvent != null)
				Log.d(CLAZZ, "new current: " + tripEvent.toString());
			else
				Log.d(CLAZZ, "new current: null");

			int animDuration = 200;
			if (HermesBasicView.HERMES_DEBUGGING_ENABLED)
				animDuration = 1000;

			final HermesBasicView expandedView = views.get(expandedViewIndex);
			if (expandedView instanceof HermesDestinationView) {
				//do not alter anything
				return;
			}

			if (tripEvent != null) {
				//scroll down to display stop
				for (int i = 0; i < views.size(); i++) {
					HermesBasicView basicView = views.get(i);
					if (basicView.getHermesTripEvent().getIdentifier().equalsIgnoreCase(tripEvent.getIdentifier())) {
						// Example: a match at index 4 expands index 3, which is the next event in
						// trip order because views runs backwards. If nothing matches, the index
						// stays unchanged and the equality check below returns.
						expandedViewIndex = i - 1; //expand the view before ENTER_VEHICLE
						break;
					}
				}
			} else {
				expandedViewIndex--;
			}

			final HermesBasicView view = views.get(expandedViewIndex);
			if (view.equals(expandedView)) {
				Log.d(CLAZZ, "views are equal, nothing to do");
				return;
			}

			// The parent is the scroll container filled in initViewsWithTrip, and it reports the
			// height an expanded view should have.
			final TwoViewsWhereBottomViewHasMinDoubleHeightLayout parent = (TwoViewsWhereBottomViewHasMinDoubleHeightLayout)view.getParent();

			// expand the top's view
			int expandedHeight = parent.getExpandedHeight();

			// Grows the view from its current height to the expanded height, keeping its width.
			ResizeAnimation anim = new ResizeAnimation(view, view.getWidth(), view.getHeight(),
					view.getWidth(), expandedHeight);

			anim.setDuration(animDuration);
			// Background thread that posts a 10-pixel upward scroll every 30 ms until it is
			// flagged. It is started when the resize animation starts and flagged when it ends.
			class MyThread extends Thread {
				boolean isInterupted = false;

				ScrollView scroller = (ScrollView)root.findViewById(R.id.scrollView1);

				@Override
				public void run() {
					while (!isInterupted)
						try {
							Thread.sleep(30);
							scroller.post(new Runnable() {

								@Override
								public void run() {
									// maybe should instead use scrollTo()
									scroller.scrollBy(0, -10);

								}
							});
						} catch (InterruptedException e) {

						}

				}

				public void setInterupted(boolean isInterupted) {
					this.isInterupted = isInterupted;
				}
			};

			final MyThread thread = new MyThread();

			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(animDuration);
			alphaAnimation.setFillAfter(true);

			Animation.AnimationListener myListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					thread.start();

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					thread.setInterupted(true);
					final ScrollView scroller = (ScrollView)root.findViewById(R.id.scrollView1);

					// Views past the new index are collected first and removed with removeAll
					// after the loop, so the indexes stay valid while the loop runs. The new
					// view's bottom margin is then cleared. Because the work is posted, it runs
					// after the rest of this callback.
					if (removeMarkedViews) {
						scroller.post(new Runnable() {

							@Override
							public void run() {
								LinearLayout scrollViewContent = (LinearLayout)root.findViewById(R.id.scrollview_content);

								List<HermesBasicView> viewsToRemove = new ArrayList<HermesBasicView>();
								for (int i = expandedViewIndex + 1; i < views.size(); i++) {
									Log.d(CLAZZ, "removing view: " + views.get(i));
									scrollViewContent.removeView(views.get(i));
									viewsToRemove.add(views.get(i));

								}
								views.removeAll(viewsToRemove);
								//Also remove and resize the current view!
								scrollViewContent.removeView(expandedView);
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
								params.bottomMargin = 0;
								view.setLayoutParams(params);
								scroller.requestLayout();
							}
						});

					}

					// Setting the layout height directly keeps the expanded size after the
					// animation ends.
					view.setExpanded(true);

					view.getLayoutParams().height = parent.getExpandedHeight();

					int y = 0;

					// Sums the height and bottom margin of views 0 through expandedViewIndex - 2
					// to get the scroll target. Example: with index 3 and two 200 px views with 30
					// px margins, dy = 460, which puts view 2 at the top.
					for (int i = 0; i < expandedViewIndex - 1; i++) {
						HermesBasicView v = views.get(i);
						y += v.getHeight();
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
						y += params.bottomMargin;
					}

					final int dy = y;
					scroller.post(new Runnable() {
						@Override
						public void run() {
							scroller.smoothScrollTo(0, dy);
						}
					});
				}
			};

			anim.setAnimationListener(myListener);
			view.startAnimation(anim);

		}

		/**
		 * Tells HermesControl that the event of the view expanded when the user acted is now
		 * current, then moves the display one view toward index 0.
		 */
		public void newCurrentByUser() {
			HermesBasicView expanded = views.get(expandedViewIndex);
			hermesControl.setNewCurrent(expanded.getHermesTripEvent());
			newCurrent(null);

		}

		/**
		 * Stops and clears each helper, checking for null first, so a second call stops nothing
		 * twice. With notifyActivity, the activity replans from currentOdv to the destination
		 * event's location. currentOdv stays null until a position update arrives while outside a
		 * vehicle.
		 */
		public void onDestroy(boolean notifyActivity) {
			if (welcomeMessageScroller != null) {
				welcomeMessageScroller.removeCallbacks(welcomeMessageScrollerRunnable);
				welcomeMessageScroller = null;
			}
			if (hermesControl != null) {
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
			if (notifyActivity) {
				//end hermes and replan-trip
				hermesActivity.replanTrip(currentOdv, destinationTripEvent.getTripEvent().getLocation());
			}
		}
		/**
		 * Dispatches on the message header. Each branch reads its payload from data by position:
		 * index 0 in most cases, index 1 for the distances message. Exceptions from casts, missing
		 * elements or handlers are caught and logged, and unknown headers are ignored.
		 */
		@Override
		public void onSomethingHappened(final MessageHeaders msg, Object... data) {
			try {
				Log.d(CLAZZ, "#onSomethingHappened: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> msg " + msg);
				//TODO encapsulate/factor-out the real work from this method
				if (MessageHeaders.NO_CURRENT_POSITION.equals(msg)) {
					in("hermesNoGPS");
					hermesNoGPS();
					out("hermesNoGPS");

				} else if (MessageHeaders.CURRENT_CALCULATED.equals(msg)) {
					in("hermesNewCurrent");

					final HermesTripEvent current = (HermesTripEvent)data[0];
					hermesNewCurrent(current);
					out("hermesNewCurrent");

				} else if (MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE.equals(msg) ||
						MessageHeaders.APPROACHING_TRIP_EVENT_TIME.equals(msg)) {
					in("hermesApproachingTripEvent");

					final HermesTripEvent tripEvent = (HermesTripEvent)data[0];
					hermesApproachingTripEvent(tripEvent);
					out("hermesApproachingTripEvent");

				} else if (MessageHeaders.DISTANCES_OF_TRIPEVENTS_TO_CURRENT_LOCATION_CALCULATED.equals(msg)) {
					in("hermesDistnacesToCurrentLocationCalculated");
					final Odv currentOdv = (Odv)data[1];
					hermesDistancesToCurrentLocationCalculated(currentOdv);
					out("hermesDistnacesToCurrentLocationCalculated");

				} else if (MessageHeaders.SPEED_UP.equals(msg)) {
					in("hermesSpeedUp");

					HermesTripEvent tripEvent = (HermesTripEvent)data[0];
					hermesSpeedUp(tripEvent);
					out("hermesSpeedUp");

				} else if (MessageHeaders.STATUS_OFF_TRACK.equals(msg)) {
					in("hermesOffTrack");
					// The payload is optional for the off-track and on-track messages; an empty
					// array or a null first element makes the handler do nothing.
					HermesTripEvent tripEvent = null;
					if (data.length > 0)
						if (data[0] != null)
							tripEvent = (HermesTripEvent)data[0];

					hermesOffTrack(tripEvent);
					out("hermesOffTrack");

				} else if (MessageHeaders.STATUS_ON_TRACK_AGAIN.equals(msg)) {
					in("hermesOnTrackAgain");
					HermesTripEvent tripEvent = null;
					if (data.length > 0)
						if (data[0] != null)
							tripEvent = (HermesTripEvent)data[0];

					hermesOnTrackAgain(tripEvent);
					out("hermesOnTrackAgain");

				} else if (MessageHeaders.DESTINATION_REACHED.equals(msg)) {
					in("hermesDestinationReached");
					hermesDestinationReached();
					out("hermesDestinationReached");

				} else if (MessageHeaders.CURRENT_POSITION_UPDATE.equals(msg)) {
					in("hermesCurrentPositionUpdate");
					Odv odv = (Odv)data[0];
					hermesCurrentPositionUpdate(odv);
					out("hermesCurrentPositionUpdate");

				} else if (MessageHeaders.STATUS_NOT_REACHABLE.equals(msg)) {
					in("hermesStatusNotReachable");
					HermesTripEvent tripEvent = (HermesTripEvent)data[0];
					hermesStatusNotReachable(tripEvent);
					out("hermesStatusNotReachable");

				} else if (MessageHeaders.STATUS_HAS_MISSED_VEHICLE.equals(msg)) {
					in("hermesStatusHasMissedVehicle");
					HermesTripEvent tripEvent = (HermesTripEvent)data[0];
					hermesStatusHasMissedVehicle(tripEvent);
					out("hermesStatusHasMissedVehicle");

				} else if (MessageHeaders.STATUS_DELAYED.equals(msg)) {
					// Logged under the not-reachable name because it reuses that handler with no
					// event.
					in("hermesStatusNotReachable");
					hermesStatusNotReachable(null);
					out("hermesStatusNotReachable");

				} else if (MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE.equals(msg)) {
					in("hermesTripNotFeasibleAnymore");
					hermesTripNotFeasibleAnymore();
					out("hermesTripNotFeasibleAnymore");

				} else if (MessageHeaders.REALTIME_UPDATE.equals(msg)) {
					in("hermesRealtimeUpdate");
					hermesRealtimeUpdate();
					out("hermesRealtimeUpdate");

				} else if (MessageHeaders.POWER_SAVE_MODE_ON.equals(msg)) {
					in("hermesPowerSaveMode");
					hermesPowerSaveMode(true);
					out("hermesPowerSaveMode");

				} else if (MessageHeaders.POWER_SAVE_MODE_OFF.equals(msg)) {
					in("hermesPowerSaveMode");
					hermesPowerSaveMode(false);
					out("hermesPowerSaveMode");

				} else if (MessageHeaders.PAST_TRIP.equals(msg)) {
					in("hermesPastTrip");
					hermesPastTrip();
					out("hermesPastTrip");

				} else if (MessageHeaders.ORIGIN_OF_TRIP_TOO_FAR_AWAY.equals(msg)) {
					in("originTooFar");
					hermesOriginOfTripTooFar();
					out("originTooFar");
				}

			} catch (Exception e) {
				if (e.getLocalizedMessage() != null)
					Log.e(CLAZZ, e.getLocalizedMessage());
				else
					Log.e(CLAZZ, e.getClass().toString());
			}
			Log.d(CLAZZ, "#onSomethingHappened: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

		}
		private void out(String method) {
			Log.d(CLAZZ, "DEBUGGING out: " + method + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

		}

		/**
		 * Only clears the flag; later position updates are handled again by
		 * hermesCurrentPositionUpdate.
		 */
		private void outsideVehicle() {
			insideVehicle = false;

		}

		public void setHermesSettings(HermesSettings hermesSettings) {
			this.hermesSettings = hermesSettings;

		}

		/**
		 * Before initViewsWithTrip, the engine is only stored for turnOn. Afterwards, the running
		 * control's sound system is re-initialised with this engine and the current settings.
		 */
		public void setTTSEngine(TextToSpeechEngine ttsEngine) {
			this.ttsEngine = ttsEngine;
			if (hermesControl != null)
				hermesControl.initSoundSystem(hermesSettings, hermesActivity.getApplicationContext(), ttsEngine);

		}

		/**
		 * Builds the dialog on the UI thread, so handlers may call it from any thread. The
		 * plan-another-trip button calls onDestroy(true), which stops everything and asks the
		 * activity to replan; the optional ignore button only closes the dialog.
		 */
		private void showRescheduleTripDialog(final String title, final String message, final boolean showIgnoreButton) {
			this.hermesActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder(hermesActivity);
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setPositiveButton(R.string.hermes_plan_another_trip, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onDestroy(true);
						}
					});
					if (showIgnoreButton) {
						builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});
					}
					builder.create().show();

				}
			});

		}

		/**
		 * Fills the three destination labels from destinationTripEvent, so initViewsWithTrip must
		 * have set that field. The remaining duration runs from now to the event time, which is
		 * why minuteChanged calls this again.
		 */
		protected void updateDestinationInfo() {
			TextView destinationLabel = (TextView)root.findViewById(R.id.destination_label);
			destinationLabel.setText(I18n.get("HERMES.Destination") + " " + destinationTripEvent.getTripEvent().getLocationText());
			TextView arrivalTimeLabel = (TextView)root.findViewById(R.id.destination_arrival_time);
			arrivalTimeLabel.setText(I18n.get("HERMES.Arrival") + DateTimeHelper.getTimeString(destinationTripEvent.getTripEvent().getTime(), null));
			String duration = DateTimeHelper.getDurationStringLong(System.currentTimeMillis(), destinationTripEvent.getTripEvent().getTime(), false);
			TextView arrivalDurationLabel = (TextView)root.findViewById(R.id.destination_arrival_duration);
			arrivalDurationLabel.setText(I18n.get("HERMES.DurationIn") + duration);

		}

		/**
		 * Sends an AddInfoRequest, and when a response arrives tells the activity whether the
		 * device clock matches the server. Content updates and aborts report nothing.
		 */
		public void updatedTime() {
			AddInfoRequest request = new AddInfoRequest(new IHttpListener() {

				@Override
				public void onResponseReceived(HttpRequest request) {
					// The time difference is read from global data that is expected to be updated
					// by the request (a Long, or an Integer 0 after a parse error). The clock counts
					// as matching when the difference is under 3 minutes (180000 ms) either way.
					long dt = ((Number)GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference")).longValue();
					// Example: a difference of -200000 ms does not match, while 120000 ms does.
					boolean timeMatches = Math.abs(dt) < 3 * 60 * 1000;
					hermesActivity.localTimeMatchesServerTime(timeMatches);

				}

				@Override
				public void onContentUpdate(HttpRequest request) {
				}

				@Override
				public void onAborted(HttpRequest request) {

				}
			});
			request.start();

		}

	}
