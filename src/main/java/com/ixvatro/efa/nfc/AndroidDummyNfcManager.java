/*
 * No-op manager: reports NFC as unsupported, needs no setup and claims no intent, so callers can
 * use it where NFC is absent.
 */
package com.ixvatro.efa.nfc;

import android.app.Activity;
import android.content.Intent;

public class AndroidDummyNfcManager extends AbstractNfcManager {
	@Override
	public boolean isNfcSupported() {
		return false;
	}

	@Override
	public void init(Activity activity) {
		// nothing to do here
	}

	@Override
	public boolean processIncoming(Intent intent) {
		return false;
	}
}
