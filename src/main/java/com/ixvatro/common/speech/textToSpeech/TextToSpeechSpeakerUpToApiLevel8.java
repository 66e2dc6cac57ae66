package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Implements the speaker for Android API <= level 8.
 */
public class TextToSpeechSpeakerUpToApiLevel8 implements ITextToSpeechSpeaker {
    /* (non-Javadoc)
     * @see com.ixvatro.common.speech.textToSpeech.ITextToSpeechSpeaker#onUtteranceCompleted(java.lang.String)
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {};

    /* (non-Javadoc)
     * @see com.ixvatro.common.speech.textToSpeech.ITextToSpeechSpeaker#speak(android.media.AudioManager, android.speech.tts.TextToSpeech, java.util.HashMap, java.lang.String, int)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void speak(AudioManager am, TextToSpeech tts, HashMap<String, String> params, String text, int utterenceNumber) {
        /* speak the text on the notification stream, then a blank on the music stream with the given queue mode */
        params.clear();
        // The caller's map is reused for both calls, so it is cleared first and each call
        // overwrites the stream key before speaking.
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION)); //STREAM_NOTIFICATION
        tts.speak(text, TextToSpeech.QUEUE_ADD, params);
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC)); //STREAM_MUSIC
        // The blank utterance is queued with the caller's mode passed in utterenceNumber, so the
        // value must be a valid TextToSpeech queue mode, not an id.
        tts.speak(" ", utterenceNumber, params);
    }

}
