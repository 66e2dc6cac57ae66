/*
 * Common interface through which the app checks NFC support, sets up NFC for an activity and hands
 * it incoming intents.
 */
package com.ixvatro.efa.nfc;

import android.app.Activity;
import android.content.Intent;

public abstract class AbstractNfcManager {
	public abstract boolean isNfcSupported();
	public abstract void init(Activity activity);
	public abstract boolean processIncoming(Intent intent);
}
