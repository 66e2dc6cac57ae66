/*
 * Builds the sentences spoken for trip events from a speech-pattern ResourceBundle. Place, line
 * and direction names are wrapped in a delimiter so TextToSpeechEngine can speak them in the map
 * language. When the device language equals the configured map locale, the delimiter is empty and
 * the whole sentence stays in one language. Both trip-event methods choose a pattern by the
 * event's action and fill its $LINENAME, $TOWARDS or $LOCATION placeholders, or assemble a turn
 * instruction from pieces, then turn hyphens into spaces.
 */
package com.ixvatro.common.speech.textToSpeech;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.TripEvent;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TextToSpeechHelper {
	private final ResourceBundle speechPatterns;
	private final String defaultLanguage;
	/**
	 * The default '$' matches the split in TextToSpeechEngine.speakLocalizedText.
	 */
	private String delimiter = "$";
	
	public TextToSpeechHelper(ResourceBundle speechPatterns) {
		this.speechPatterns = speechPatterns;

		// Read once, so a later change of the device locale does not affect this helper.
		this.defaultLanguage = Locale.getDefault().getLanguage();

		String layoutLanguage = AppConfig.getInstance().Map_Locale;
		// With matching languages no voice switch is needed, so names are left unmarked.
		if(defaultLanguage.equals(layoutLanguage)) {
			delimiter = "";
		}
	}
	
	/**
	 * Splits metres into kilometres and a remainder: 2500 gives " <in> 2 <kms> <and> 500
	 * <meters>", 1000 gives only the kilometre part, and 0 gives just " <in>".
	 */
	protected String distanceSpeech(final int distance) {
		final int km = distance / 1000;
		final int Meters = distance % 1000;
		String Speech;
		Speech = " " + this.getPattern("speech.in");
		if (km > 0) {
			if (km == 1) {
				Speech += " " + km + " " + this.getPattern("speech.km");
			} else {
				Speech += " " + km + " " + this.getPattern("speech.kms");
			}
		}
		if (Meters > 0) {
			if (km > 0) {
				Speech += " " + this.getPattern("speech.and");
			}
			if (Meters == 1) {
				Speech += " " + Meters + " " + this.getPattern("speech.meter");
			} else {
				Speech += " " + Meters + " " + this.getPattern("speech.meters");
			}
		}
		return Speech;
	}

	/**
	 * Motor types 1, 2 and 4 take the "die" article pattern and all others "den"; unlike
	 * getPattern, a missing key throws MissingResourceException here.
	 */
	private String getArticle(int mot) {
		String article;
        switch (mot) {
            case 1:
            case 2:
            case 4:
                article = this.speechPatterns.getString("speech.articleDie");
                break;
            default:
                article = this.speechPatterns.getString("speech.articleDen");
        }
		return article;
	}

	/**
	 * English uses the "at" pattern, and German picks "die" for names ending in gasse or straße
	 * and "den" otherwise; any other language gets a single space.
	 */
	private CharSequence getArticle(String location) {
		String article = " ";

		if(defaultLanguage.equalsIgnoreCase("EN")) {
			article = this.speechPatterns.getString("speech.at");
		}
		else if (defaultLanguage.equalsIgnoreCase("DE")) {
			if (location.toLowerCase().endsWith("gasse") || location.toLowerCase().endsWith("stra\u00dfe")) {
				article = this.speechPatterns.getString("speech.articleDie");
			}
			else {
				article = this.speechPatterns.getString("speech.articleDen");
			}
		}

		return article;
	}

	private String getLineName(int MOT, String name) {
		String text = this.speechPatterns.getString("speech.mot" + MOT)
				+ " " + name;
		// Collapses the double space that appears when the mode pattern ends with a space or the
		// name starts with one.
		text = text.replaceAll("  ", " ");
		return text;
	}

	private String getMinutes(long seconds) {
		long minutes = seconds / 60;
		String MinutesText;
		// Minutes are truncated: 119 s gives 1 and the "shortly" pattern, while 120 s gives "in 2
		// <minutes>".
		if (minutes < 2) {
			MinutesText = this.speechPatterns.getString("speech.shortly");
		} else {
			MinutesText = "in " + minutes + " "
					+ this.speechPatterns.getString("speech.minutes");
		}
		return MinutesText;
	}

	/**
	 * A missing key gives an empty string, so a sentence is still assembled around it.
	 */
	protected String getPattern(final String key) {
		String s = "";
		try {
			s = this.speechPatterns.getString(key);
		} catch (MissingResourceException mre) {

		}
		return s;
	}
	
	public String speakTripEventDistance(final TripEvent te, final int distance) {
		String patternText = "";
		// With delimiter '$', a pattern "Take $LINENAME towards $TOWARDS" becomes "Take $S1$
		// towards $Airport$"; the placeholders are replaced literally, not as regexes.
		if (te.getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			patternText = this.getPattern("speech." + te.getActionName().toLowerCase());
			String replacement = delimiter + te.getDisplayLineName() + delimiter;
			patternText = patternText.replace("$LINENAME", replacement);
			replacement = delimiter + te.getTowardsText() + delimiter;
			patternText = patternText.replace("$TOWARDS", replacement);
		} else if (te.getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			patternText = this.getPattern("speech." + te.getActionName().toLowerCase());
			String replacement = delimiter + te.getLocationText() + delimiter;
			patternText = patternText.replace("$LOCATION", replacement);
		} else if (te.getAction().equals(TripEvent.Action.WALK_ARRIVE) || te.getAction().equals(TripEvent.Action.WALK_PT)) {
			patternText = this.getPattern("speech.walk_arrive");
			String replacement = delimiter + te.getLocationText() + delimiter;
			patternText = patternText.replace("$LOCATION", replacement);
		} else {
			// Any other action is built as "<please> <in distance> <action> [<at> $location$]",
			// with the action key formed from "speech." and the lowercased action name.
			patternText = this.getPattern("speech.please");
			patternText += this.distanceSpeech(distance);
			patternText += " " + this.getPattern("speech." + te.getActionName().toLowerCase());
			if (te.getLocationText() != null && te.getLocationText().length() > 0) {
				patternText += " " + this.getPattern("speech.at");
				patternText += " " + delimiter + te.getLocationText() + delimiter;
			}
		}
		// Hyphens inside names become spaces as well, so hyphenated names are spoken as separate
		// words.
		patternText = patternText.replaceAll("-", " ");
		return patternText;
	}
	
	/**
	 * The vehicle and walk patterns are read with getString, so a missing key throws here instead
	 * of giving "". Only WALK_ARRIVE is matched among the walk actions, and actions that are
	 * neither these nor turn instructions give an empty string.
	 */
	public String speakTripEventTime(final TripEvent te, final long Minutes) {
		String patternText = "";
		if (te.getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			patternText = this.speechPatterns.getString("speech.enter_vehicle");
			String replacement = delimiter + te.getDisplayLineName() + delimiter;
			patternText = patternText.replace("$LINENAME", replacement);
			replacement = delimiter + te.getTowardsText() + delimiter;
			patternText = patternText.replace("$TOWARDS", replacement);
		} else if (te.getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			patternText = this.speechPatterns.getString("speech.exit_vehicle");
			String replacement = delimiter + te.getLocationText() + delimiter;
			patternText = patternText.replace("$LOCATION", replacement);
		} else if (te.getAction().equals(TripEvent.Action.WALK_ARRIVE)) {
			patternText = this.speechPatterns.getString("speech.walk_arrive");
			String replacement = delimiter + te.getLocationText() + delimiter;
			patternText = patternText.replace("$LOCATION", replacement);
		} else if (te.isTurnInstruction()) { 
			patternText = this.getPattern("speech.please");
			patternText += " " + this.getPattern("speech." + te.getActionName().toLowerCase());
			if (te.getLocationText() != null && te.getLocationText().length() > 0) {
				patternText += " " + this.getPattern("speech.at");
				patternText += " " + delimiter + te.getLocationText() + delimiter;
			}
		}
		// Unlike the distance variant, this one also collapses double spaces.
		patternText = patternText.replaceAll("-", " ").replaceAll("  ", " ");
		return patternText;
	}

}
