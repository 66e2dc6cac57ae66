/*
 * Confirmation listener for synced tickets that only logs each reply.
 */
package unnamed;

import android.util.Log;

class TicketConfirmCallback implements DataListener {
	@Override
	public void onDataAvailable( String data) {
		Log.i("ProcessDataHandler", "Ticket confirmed");
	}
}
