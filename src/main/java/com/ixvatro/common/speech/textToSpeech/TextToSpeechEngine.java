/*
 * Wraps an Android TextToSpeech engine that speaks navigation and departure announcements built
 * from localized patterns. The constructor starts the engine, whose setup finishes later, and
 * loads a speaker class by reflection according to the API level. onInit then sets the native
 * language, loads the speech_patterns bundle and a TextToSpeechHelper on it, and marks the engine
 * ready. Until then, speak only logs a warning. Text with '$'-delimited segments is spoken piece
 * by piece, and the engine switches to the map language for the enclosed place names.
 */
package com.ixvatro.common.speech.textToSpeech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.TripEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TextToSpeechEngine implements TextToSpeech.OnInitListener {
	private static final String CLASS_TAG = "TextToSpeechEngine"; 

	private TextToSpeech engine = null;
	/**
	 * Set only at the end of onInit, whatever the status was, so it means the init callback has
	 * run, not that it succeeded.
	 */
	private boolean isReady = false;

	/**
	 * Language used for place names found between '$' delimiters; it is "de" when no map language
	 * is given.
	 */
	private Locale mapLocale = null;
	private Locale nativeLocale;

	/**
	 * One map reused for every utterance; the speaker clears and refills it on each call.
	 */
	private final HashMap<String, String> speechParams = new HashMap<String, String>();
	private TextToSpeechHelper ttsHelper = null;

	private ResourceBundle speechPatterns;

	private ITextToSpeechSpeaker speaker = null;

	AudioManager audioManager = null;

	public TextToSpeechEngine() {
	}

	public TextToSpeechEngine(Context context, String nativeLanguage, String mapLanguage) {
		// Checked before the engine is created, so a null native language fails without starting
		// it.
		if (nativeLanguage == null) {
			throw new IllegalArgumentException("Need a language to work with. You have given nulls");
		}
		// Setup completes later through onInit on this object; until then isReady stays false.
		engine = new TextToSpeech(context, this);
		nativeLocale = new Locale(nativeLanguage);

		if (mapLanguage == null) {
			mapLanguage = "de";
			Log.d(CLASS_TAG, "No map locale given, using 'de' as default one.");
		}
		
		this.mapLocale = new Locale(mapLanguage);
		Log.d(CLASS_TAG, "Generate locale: " + mapLocale.getLanguage() + " from config value: " + mapLanguage);

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The speaker implementation is chosen by class name for the running API level; if loading
		// fails, the error is logged and speaker stays null.
		if (Build.VERSION.SDK_INT < 8) {
			//TODO add alternative speaker
			try {
				ITextToSpeechSpeaker speaker = (ITextToSpeechSpeaker) Class.forName("com.ixvatro.common.speech.textToSpeech.TextToSpeechSpeakerUpToApiLevel8").newInstance();
				this.speaker = speaker;
			} catch (Exception x) {
				Log.e(CLASS_TAG, x.getLocalizedMessage(), x);
			}
		}
		else {
			try {
				ITextToSpeechSpeaker speaker = (ITextToSpeechSpeaker) Class.forName("com.ixvatro.common.speech.textToSpeech.TextToSpeechSpeakerApiLevel8AndGreater").newInstance();
				this.speaker = speaker;
			} catch (Exception x) {
				Log.e(CLASS_TAG, x.getLocalizedMessage(), x);
			}
		}	
	}

	/**
	 * A missing key, or a bundle that never loaded, gives "" instead of an exception. A null
	 * bundle is checked before the lookup.
	 */
	protected String getPattern(final String key) {
		String s = "";
		if (this.speechPatterns == null) {
			return s;
		}
		try {
			s = this.speechPatterns.getString(key);
		} catch (MissingResourceException mre) {
		}
		return s;
	}

	public boolean isReady() {
		return isReady;
	}

	@Override
	public void onInit(int status) {
		android.util.Log.d("TextToSpeech", System.currentTimeMillis() + " on init called");
		if (status == TextToSpeech.SUCCESS) {
			android.util.Log.d("TextToSpeech", "SUCCESS");
			if (engine.isLanguageAvailable(this.nativeLocale) == TextToSpeech.LANG_AVAILABLE) {
				engine.setLanguage(this.nativeLocale);
				Log.i(CLASS_TAG, "Setting language '" + this.nativeLocale.getLanguage() + "'.");
			}
			else {
				Log.e(CLASS_TAG, "Language '" + this.nativeLocale.getLanguage() + "' is not available!");
			}
			
			try {
				// The helper is created only if the bundle loads; without it, the trip-event
				// methods speak nothing.
				this.speechPatterns = ResourceBundle.getBundle("res.raw.speech_patterns", this.nativeLocale);
				this.ttsHelper = new TextToSpeechHelper(this.speechPatterns);
				Log.d(CLASS_TAG, "Susccessfully loaded speech patterns for '" + this.nativeLocale.toString() + "'.");
			}
			catch (Exception x) {
				Log.e(CLASS_TAG, "Failed to load speech patterns for '" + this.nativeLocale.toString() + "'.");
			}
		} else {
			Log.d(CLASS_TAG, "ERROR");
		}
		
		// The completion listener is installed, and the engine marked ready, even when init
		// reported an error.
		engine.setOnUtteranceCompletedListener(speaker);
		isReady = true;
	}

	public void shutdown() {
		// Shuts the engine down only after onInit has run.
		if ((engine != null) && isReady) {
			engine.shutdown();
		}
	}

	public void speak(final String text) {
		// Queue mode 1 (QUEUE_ADD) appends to what is already being spoken; speakNow passes 0
		// (QUEUE_FLUSH) to drop the queue.
		speak(text, 1);
	}
	
	protected void speak(final String text, int addToQueue) {
		if (isReady) {
			Log.d(CLASS_TAG, "speaker: " + this.speaker.getClass() + " text: " + text);
			this.speaker.speak(this.audioManager, this.engine, this.speechParams, text, addToQueue);
		} else {
			Log.w(CLASS_TAG, "I'm not ready!");
		}
	}
	
	public void speakDeparture(final Departure departure, final int nowInMinutes) {
		// The pattern's %mot, %line, %time and %stop placeholders are replaced in turn; with
		// nowInMinutes 5, %time becomes "<in> 5 <minutes>" built from the pattern texts.
		String text = this.getPattern("speech.notifyAboutDeparture");
		String MotName = this.getPattern("speech.mot" + departure.getMot());
		text = text.replaceAll("%mot", MotName);
		text = text.replaceAll("%line", departure.getLineName());
		String timeText;
		// 0 minutes says "now", 1 uses the singular patterns, and any other value, negatives
		// included, uses the number with the plural pattern.
		if (nowInMinutes == 0) {
			timeText = this.getPattern("speech.now");
		} else if (nowInMinutes == 1) {
			timeText = this.getPattern("speech.in") + " " + this.getPattern("speech.1minute") + " " + this.getPattern("speech.minute");
		} else {
			timeText = this.getPattern("speech.in") + " " + nowInMinutes + " " + this.getPattern("speech.minutes");
		}
		text = text.replaceAll("%time", timeText);
		text = text.replaceAll("%stop", departure.getDeparturePoint().getName());
		speak(text);
	}
	
	public void speakDestinationReached() {
		String text = this.getPattern("speech.destination_reached");
		speak(text);
	}

	/**
	 * Switches the engine to the map language around the place name and back again; no switch is
	 * made when both locales are equal.
	 */
	private void speakLocalizedLocation(String location) {
		if (location != null) {
			if ((mapLocale != null) && (mapLocale.equals(nativeLocale) == false)) {
				engine.setLanguage(mapLocale);
			}
			
			speak(location);

			if ((mapLocale != null) && (mapLocale.equals(nativeLocale) == false)) {
				engine.setLanguage(nativeLocale);
			}
		}
	}
	
	protected void speakLocalizedText(String localizedText) {
		// Splitting on '$' puts plain text at even indexes and place names at odd ones: "Exit at
		// $Main St$ now" gives "Exit at ", "Main St" and " now", spoken in the native, map and
		// native languages; empty pieces are skipped.
		String[] texts = localizedText.split("\\$");
		for (int i=0; i<texts.length; i++) {
			if (((i%2) == 0) && (texts[i].length() > 0)) {
				speak(texts[i]);
			}
			else {
				if (((i%2) == 1) && (texts[i].length() > 0)) {
					speakLocalizedLocation(texts[i]);
				}
			}
		}
	}
	
	public void speakNoCurrentLocation() {
		String text = this.getPattern("speech.no_current_position");
		speak(text);
	}
	
	public void speakNow(final String text) {
		speak(text, 0);
	}

	public void speakPattern(final String patternName) {
		String text = this.getPattern(patternName);
		speak(text);
	}

	public void speakPatternNow(final String patternName) {
		String text = this.getPattern(patternName);
		speakNow(text);
	}

	/**
	 * Generiert eine Audio-Datei mit dem Text
	 * 
	 * @param text
	 * @param DestinationPath
	 */
	public void speakToFile(final String text, final String DestinationPath) {
		if (isReady) {
			// No extra parameters are passed; the engine's result code is only logged.
			int l = engine.synthesizeToFile(text, null, DestinationPath);
			Log.v("TextToSpeechEngine", "SpeakToFile() returned " + l);
		}
	}
	
	public void speakTripEventDistance(final TripEvent te, final int distance) {
		// Nothing is spoken until onInit has loaded the patterns and created the helper.
		if (ttsHelper != null) {
			//TODO check if pattern is good enough
			String patternText = this.ttsHelper.speakTripEventDistance(te, distance);
			speakLocalizedText(patternText);
		}
	}

	public void speakTripEventTime(final TripEvent te, final long seconds, boolean isNow) {
		if (ttsHelper != null) {
			//TODO check if pattern is good enough
			String patternText = this.ttsHelper.speakTripEventTime(te, seconds);
			speakLocalizedText(patternText);
		}
	}

	public void speakTurnOff() {
		String text = this.getPattern("speech.hermes_off");
		speak(text);
	}

	public void speakTurnOn() {
		String text = this.getPattern("speech.hermes_on");
		speak(text);
	}

	public void stopAll() {
		// Interrupts the current utterance and discards everything still queued.
		engine.stop();
	}
}
