package com.ixvatro.common.ui.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ixvatro.efa.content.MdvTabActivity;

/**
 * A screen that runs either as an activity of its own or as the controller of one tab of a
 * MdvTabActivity. As a tab it is never attached to a context: the tab activity calls the
 * lifecycle, key, touch and menu methods itself, and these skip Activity's own handling then.
 */
public abstract class TabableActivity extends Activity {

	/**
	 * Only setCreated changes this flag.
	 */
	private boolean created = false;

	/**
	 * Builds the tab's content inside root, the view the tab activity inflated for it.
	 */
	public abstract void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState);

	public boolean isCreated() {
		return created;
	}

	public void setCreated(boolean created) {
		this.created = created;
	}

	/**
	 * True when the system runs this screen as an activity of its own.
	 */
	private boolean isAttached() {
		// Only the system attaches a base context; an instance the tab activity creates itself has
		// none.
		return getBaseContext() != null;
	}

	@Override
	public void onResume() {
		if (isAttached()) {
			super.onResume();
		}
	}

	@Override
	public void onPause() {
		if (isAttached()) {
			super.onPause();
		}
	}

	@Override
	public void onDestroy() {
		if (isAttached()) {
			super.onDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unattached it returns false, so the event counts as not consumed and the caller may
		// handle it.
		return isAttached() && super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return isAttached() && super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return isAttached() && super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isAttached() && super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// As a tab it returns true, so the menu the tab activity passes in is still shown.
		return isAttached() ? super.onCreateOptionsMenu(menu) : true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return isAttached() ? super.onPrepareOptionsMenu(menu) : true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unattached, no item is handled here.
		return isAttached() && super.onOptionsItemSelected(item);
	}
}
