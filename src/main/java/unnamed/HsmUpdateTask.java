/*
 * A one-shot timer task that moves the search time in JourneySearch forward by 30 seconds and
 * reruns the stop-monitor search on its screen without a working dialog.
 */
package unnamed;

import android.util.Log;

import java.util.Calendar;
import java.util.TimerTask;

public class HsmUpdateTask extends TimerTask {

    private HsmResultFragment screen = null;

    /**
     * Must be set before the task runs, because run calls the screen directly.
     */
    public void setScreen(HsmResultFragment s) {
        screen = s;
    }

    @Override
    public void run() {
        Log.i("HSMUpdateTimerTask", "run()");
        Calendar c = JourneySearch.getDateTime();
        c.setTimeInMillis(c.getTimeInMillis() + 30000L);
        JourneySearch.setDateTime(c);
        screen.runSearch(JourneySearch.getStartPoint(), JourneySearch.isArrival(), JourneySearch.getDateTime(), false);
    }
}
