package com.ixvatro.MdvCompanion.hermes;

import android.app.ProgressDialog;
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

	UploadLogTask(HermesFragment fragment) {
		this.fragment = fragment;
		dlg = new ProgressDialog(fragment.getActivity());
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs off the UI thread; getActivity() returns null if the fragment has been detached by
		// then.
		Log.uploadLogFiles(this.fragment.getActivity().getApplicationContext());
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
