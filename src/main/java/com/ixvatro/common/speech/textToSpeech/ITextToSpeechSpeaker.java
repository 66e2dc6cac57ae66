/*
 * Hands text to an Android TextToSpeech engine and is also told when each utterance completes, so
 * it can track playback across calls.
 */
package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public interface ITextToSpeechSpeaker extends TextToSpeech.OnUtteranceCompletedListener {
	void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> speechParams, String text, int mode);
}
