package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * Timer task that hands each run to its listener on the main thread, so the listener may touch
 * views.
 */
public class CountDownTask extends TimerTask {

	private CountDownListener listener = null;

	public void setListener(CountDownListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Read once into a local, so the posted runnable calls the listener set at this run, even
		// if setListener replaces it before the runnable runs.
		final CountDownListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.tick();
				}
			});
		}
	}
}
