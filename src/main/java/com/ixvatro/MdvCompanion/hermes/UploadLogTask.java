package com.ixvatro.MdvCompanion.hermes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.hermes.Log;

/**
 * Holds the fragment during the upload and uses its activity both for the progress dialog and for
 * the application context.
 */
class UploadLogTask extends AsyncTask<Void, Void, Void> {

	final HermesFragment fragment;
	ProgressDialog dlg;
	private final Context appContext;

	UploadLogTask(HermesFragment fragment) {
		this.fragment = fragment;
		dlg = new ProgressDialog(fragment.getActivity());
		appContext = fragment.getActivity().getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs off the UI thread; uses the application context taken at construction, since
		// getActivity() returns null if the fragment has been detached by then.
		Log.uploadLogFiles(appContext);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		dlg.dismiss();
	}

	@Override
	protected void onPreExecute() {
		dlg.setTitle(R.string.please_wait_text);
		dlg.setMessage(fragment.getActivity().getString(R.string.uploading_log));
		dlg.show();
	}
}
