/*
 * Turns Hermes listener events into spoken announcements through a TextToSpeechEngine and into
 * vibration patterns. Each output runs only if an engine was given or vibration is enabled.
 * onSomethingHappened is the single entry point and keeps state across calls. One flag makes the
 * missing-position message speak once until a route point is calculated again. A timestamp keeps
 * vibrations at least five seconds apart.
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;

public class NoiseMaker implements HermesListener {
		
	private AudioManager audioManager = null;
	/**
	 * Vibrator pattern of a 1 ms delay, then on/off pairs of 300 ms, giving three 300 ms pulses.
	 */
	private final long [] patternApproaching = new long[] {1, 300,300,300,300,300,300};
	
	private TextToSpeechEngine ttsEngine = null;
	private Vibrator vibrator = null;
	
	private boolean speakWelcomeMessage = false;
	private boolean noCurrentLocationSpoken = false; 
	
	private boolean vibrateEnabled = false;

	private long lastVibrationTimestamp = -1;
	
	
	/**
	 * Static helper outside the instance throttle: two 50 ms pulses, played once.
	 */
	public static void warnVibrate(Context ctx) {
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(new long [] {1, 50,50,50}, -1);
	}
	
	public NoiseMaker (Context context, TextToSpeechEngine ttsEngine) {
		super();
		Log.d("NoiseMaker", "C'tor NoiseMaker");
		this.ttsEngine = ttsEngine;
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean isVibrateEnabled() {
		return vibrateEnabled;
	}
	
	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		// Any exception here, including a failed cast of data, is logged and swallowed, so the
		// caller continues.
		try {
			Log.d("NoiseMaker", "#onSomehtingHappened >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			switch (msg) {
				case APPROACHING_TRIP_EVENT_DISTANCE:
					// data[0] must be a HermesTripEvent and data[1] a Double; events not marked
					// audible end the call before any speech or vibration.
					HermesTripEvent tripEvent = (HermesTripEvent) data[0];
					if (!tripEvent.isAudible()) {
						Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
						return;
					}
					Double distance = (Double) data[1];
					
					if (this.ttsEngine != null ) {
						// Truncated, so a distance of 149.8 is spoken as 149.
						int meters = distance.intValue();
						ttsEngine.speakTripEventDistance(tripEvent.getTripEvent(), meters);
					}
					
					if (this.vibrateEnabled == true) {
						vibrate(this.patternApproaching, -1);						
					}
					break;
				case APPROACHING_TRIP_EVENT_TIME:
					tripEvent = (HermesTripEvent) data[0];
					if (!tripEvent.isAudible()) {
						Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
						return;
					}
					Long time = (Long) data[1];

					if (this.ttsEngine != null ) {
						// data[1] is divided by 1000 before speaking, so 120000 becomes 120.
						ttsEngine.speakTripEventTime(tripEvent.getTripEvent(), time / 1000, false);
					}

					if (this.vibrateEnabled == true) {
						vibrate(this.patternApproaching, -1);						
					}
					break;
				case DESTINATION_REACHED:
					if (this.ttsEngine != null ) {
						ttsEngine.speakDestinationReached();
					}
					break;				
				case NO_CURRENT_POSITION:
					if (this.ttsEngine != null ) {
						// Spoken once; CLOSEST_POINT_ON_ROUTE_CALCULATED clears the flag so the
						// message can be spoken again later.
						if (!noCurrentLocationSpoken) {
							ttsEngine.speakNoCurrentLocation();
							noCurrentLocationSpoken = true;
						}
					}
					break;
				case TURNED_ON:
					if (this.ttsEngine != null && speakWelcomeMessage) {
						ttsEngine.speakTurnOn();
					}
					break;
				case CLOSEST_POINT_ON_ROUTE_CALCULATED:
					noCurrentLocationSpoken = false;
					break;
				case SPEED_UP:
				case STATUS_DELAYED:
				case STATUS_HAS_MISSED_VEHICLE:
				case STATUS_NOT_REACHABLE:
				case STATUS_OFF_TRACK :
					if (this.vibrateEnabled == true) {
						// Two groups of three 100 ms pulses, split by a 500 ms pause.
						long [] vibrationPattern = new long [] {0, 100, 100, 100, 100, 100, 500, 100, 100, 100, 100, 100};
						vibrate(vibrationPattern, -1);
					}
					if (this.ttsEngine != null ) {
						// The text key is built from the header's string form, e.g.
						// RecalculationReason.STATUS_OFF_TRACK.
						String speech = I18n.get("RecalculationReason." + msg);
						ttsEngine.speak(speech);
					}
					break;
					
			}
		}
		catch (Exception e) {
			Log.e("NoiseMaker", e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		Log.d("NoiseMaker", "#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	/**
	 * Der WelcomeText wird eingesprochen wenn Hermes aktiviert wird
	 * @param speakWelcomeMessage
	 */
	public void setSpeakWelcomeMessage(boolean speakWelcomeMessage) {
		this.speakWelcomeMessage = speakWelcomeMessage;
	}
	
	public void setVibrateEnabled(boolean vibrateEnabled) {
		this.vibrateEnabled = vibrateEnabled;
	}
	
	/**
	 * Skips any request within 5000 ms of the last one played, whatever its pattern; the initial
	 * -1 lets the first one through.
	 */
	protected void vibrate (long[] pattern, int repeat) {
		// TODO ueberpruefen ob vibrator null ist
		if (System.currentTimeMillis() - lastVibrationTimestamp >= 5000) {
			lastVibrationTimestamp = System.currentTimeMillis();
			this.vibrator.vibrate(pattern, repeat);
		}
	}
}
