/*
 * Holds transient audio focus while utterances are in flight. The first speak call with nothing
 * playing requests focus. Each speak adds one to a counter, and each completion callback subtracts
 * one, abandoning focus when the counter drops below one. Every utterance goes to the music stream
 * with the same utterance id.
 */
package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

public class TextToSpeechSpeakerApiLevel8AndGreater implements ITextToSpeechSpeaker {

	private int utterancesPlaying = 0;
	
	/**
	 * Kept from the first speak call, because onUtteranceCompleted needs it to abandon focus.
	 */
	private AudioManager audioManager = null;

	private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};
	
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		this.utterancesPlaying --;
		if (this.utterancesPlaying < 1) {
			// Clamped, so extra completions never leave the counter negative.
			this.utterancesPlaying = 0;
			Log.d("ITextToSpeechSpeaker", "abandon focus: " + utterancesPlaying);
			this.audioManager.abandonAudioFocus(audioFocusChangeListener);
		}
	}

	@Override
	public void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> speechParams, String text, int addToQueue) {
		if (this.audioManager == null) {
			this.audioManager = audioManager;
		}
		// The shared map is cleared so keys from an earlier request are not sent with this one.
		speechParams.clear();
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
		Log.d("ITextToSpeechSpeaker", "speaking text: " + text);
		if (this.utterancesPlaying < 1) {
			Log.d("ITextToSpeechSpeaker", "requesting focus: " + utterancesPlaying);
			// Request audio focus for playback
			audioManager.requestAudioFocus(audioFocusChangeListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		engine.speak(text, addToQueue, speechParams);		
		// Counted once the request is issued, whatever the engine's result.
		this.utterancesPlaying ++;
	}
}
