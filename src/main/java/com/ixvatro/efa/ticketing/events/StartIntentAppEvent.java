package com.ixvatro.efa.ticketing.events;

import android.content.Intent;

/**
 * Asks the screen in front to start the given intent (e.g. an external ticket app).
 */
public class StartIntentAppEvent {
    Intent intent;

    public StartIntentAppEvent(Intent intent) {
        // The intent is held as given. Null is not checked.
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
