package com.ixvatro.common.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preferences that lock until someone clicks several times in a special
 * rhythm.
 * 
 * Offers a possibility to set a {@link com.ixvatro.common.util.SecretLockPreference.UnlockListener}
 * that is informed on success or failure.
 * 
 */
public class SecretLockPreference extends Preference {

	/**
	 * The secret that has to be clicked until this
	 * preference is unlocked: pairs of minimum and maximum
	 * milliseconds between clicks.
	 */
	private final long[] secret = new long[] {
			0,
			0,
			500,
			2000,
			0,
			500,
			500,
			2000
	};
	
	/**
	 * Index of the min/max pair the next click is checked against. It advances by 2 on each match.
	 */
	private int step = 0;
	
	private long lastClick = 0;
	
	private UnlockListener listener = null;
	
	public SecretLockPreference(Context context) {
		super(context);
	}

	public SecretLockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecretLockPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public UnlockListener getListener() {
		return listener;
	}

	@Override
	protected void onClick()
	{
		// restart everytime if the last one is older then 10 seconds.
		long jetzt = System.currentTimeMillis();
		
		// A first click, or one more than 10 s after the previous, restarts the sequence. It is
		// measured against itself, so the difference is 0 and it matches the opening 0..0 pair.
		if(lastClick == 0 || jetzt - lastClick > 10000)
		{
			lastClick = jetzt;
			step = 0;
		}
		
		// Success if the difference is bigger then secret[step]
		// and smaller then secret[step+1].
		long dur = jetzt - lastClick;
		lastClick = jetzt;
		// Both bounds are inclusive. With the table shown, the clicks must be spaced 0.5–2 s, then
		// 0–0.5 s, then 0.5–2 s.
		if(secret[step] <= dur && dur <= secret[step+1])
		{
			step += 2;
			
			// Special case: finished
			if(step >= secret.length)
			{
				// finish.
				lastClick = 0;
				// Resetting after success means the next click starts a fresh sequence.
				step = 0;
				
				if(listener != null)
				{
					listener.onUnlocked();
				}
			}
		}
		else
		{
			// reset the whole fiasco.
			lastClick = 0;
			// Any click outside its window resets the sequence and reports an error.
			step = 0;
			
			if(listener != null)
			{
				listener.onError();
			}
		}
		
		
		
	}
	
	/**
	 * Allows to listen for the successful unlocking as well as for error events.
	 * 
	 * @param listener The listener to set for this view.
	 */
	public void setListener(UnlockListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Listener class for unlocking events.
	 */
	public interface UnlockListener {
		/**
		 * Called on unlocking.
		 */
		void onUnlocked();
		
		/**
		 * Called on error.
		 */
		void onError();
	}
}
