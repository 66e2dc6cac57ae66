/*
 * Uploads log files off the UI thread behind a progress dialog. onPreExecute shows the dialog,
 * doInBackground calls Log.uploadLogFiles with the application context, and onPostExecute
 * dismisses the dialog.
 */
package com.ixvatro.common.hermes.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.Log;

class UploadLogTask extends AsyncTask<Void, Void, Void> {
    final HermesActivity hermesActivity;
    ProgressDialog dlg;

    UploadLogTask(HermesActivity activity) {
        super();
        this.hermesActivity = activity;
        // Built with the activity as its context, because a dialog needs a window-bearing context.
        dlg = new ProgressDialog(activity);
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.uploadLogFiles(hermesActivity.getApplicationContext());
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        dlg.dismiss();
    }

    @Override
    protected void onPreExecute() {
        dlg.setTitle(R.string.please_wait_text);
        dlg.setMessage(hermesActivity.getString(R.string.uploading_log));
        dlg.show();
    }
}
