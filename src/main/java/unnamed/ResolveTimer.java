package unnamed;

import android.os.Handler;
import android.util.Log;

/**
* This Runnable periodically checks whether the text typed by the user shall be resolved for auto completion.
*/
class ResolveTimer implements Runnable {

    final LocationInputFragment lif;

    ResolveTimer(LocationInputFragment locationInputFragment) {
        this.lif = locationInputFragment;
    }

    @Override
    public void run() {
        Log.d(LocationInputFragment.TAG, "run");
        lif.resolvePoint();
        if (lif.handler == null) {
            lif.handler = new Handler();
        }
        // Reschedules itself every 300 ms, whether or not a resolve ran. onPause breaks the loop.
        lif.handler.postDelayed(this, 300);
    }
}
