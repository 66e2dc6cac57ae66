package unnamed;

import android.os.AsyncTask;

/**
 * Starts the uptime counter of a shown ticket once its template is on screen.
 */
class TicketTemplateTask extends AsyncTask<Void, Void, Void> {

	private final TicketDetailFragment fragment;

	TicketTemplateTask(TicketDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// No background work is done; the task only defers tick to the UI thread.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// getActivity is null once the fragment is detached; tick is skipped then.
		if (fragment.getActivity() != null) {
			fragment.tick();
		}
	}
}
