/*
 * Switches the external caller to the organisation given by the connector's initial kvp and
 * reports the outcome through the connector. execute shows a working dialog and then either
 * switches organisation or downloads tariffs, depending on whether the stored tariff structure
 * version matches the one in the activity's metadata. onComplete stores any pending version and
 * starts an update. Successive onFinished calls then walk through ticket store sync, news download
 * and organisation listing, and finish with RESULT_OK. onMessage ends the flow at any point with
 * RESULT_ERROR.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Display;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

public class OrgSwitchTask implements UpdateListener, NavigationListener {

    private static final String TAG = OrgSwitchTask.class.getSimpleName();

    private HTDHiddenActivity activity = null;
    private ExternalConnector connector = null;
    private int kvp = 0;
    private Dialog dialog = null;
    /**
     * Counts onFinished calls. It is advanced before each follow-up request, so the next callback
     * runs the next stage.
     */
    private int step = 0;
    /**
     * Remote tariff structure version to store once the tariff download has completed.
     */
    private String pendingVersion = null;

    public OrgSwitchTask(HTDHiddenActivity activity, ExternalConnector connector) {
        this.activity = activity;
        this.connector = connector;
        this.kvp = connector.getInitialKvp();
    }

    private void dismissDialog() {
        // Exceptions from dismiss are swallowed so that finishing the activity still goes ahead.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onFinished() {
        Log.i(TAG, "onDataUpdateDone: " + step);

        UpdateManager updateManager = new UpdateManager(activity, this);

        // Step 0 syncs the ticket store, step 1 downloads news and step 2 lists organisations.
        // From step 3 on, the dialog closes and the activity finishes.
        switch (step) {
        case 0:
            step++;
            updateManager.syncTicketStore(false);
            break;
        case 1:
            step++;
            updateManager.downloadNews(false);
            break;
        case 2:
            step++;
            updateManager.listOrganisations(false);
            break;
        default:
            dismissDialog();
            connector.setResult(ExternalConnector.RESULT_OK);
            activity.finishForResult(connector);
        }
    }

    @Override
    public void onMessage(String message) {
        dismissDialog();
        // Any message is treated as a failure of the whole switch.
        connector.setResult(ExternalConnector.RESULT_ERROR);
        activity.finishForResult(connector);
    }

    @Override
    public void onComplete() {
        Log.e(TAG, "onHtdRegionChanged");

        if (pendingVersion != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("HTD", Context.MODE_PRIVATE).edit();
            editor.putString("TARIF_STRUKTUR_VERSION", pendingVersion);
            // The version is stored only after the download has completed.
            editor.commit();
            // Cleared so that a later onComplete does not write it again.
            pendingVersion = null;
        }

        UpdateManager updateManager = new UpdateManager(activity, this);
        Display display = activity.getWindowManager().getDefaultDisplay();
        // This update reports back through onFinished on this object.
        updateManager.startUpdate(activity, display, kvp, 0, false);
    }

    public void execute() {
        Log.e(TAG, "execute");
        dialog = HtdDialog.createWorkingDialog(activity);

        Log.v(TAG, "Switch to Org: " + kvp);
        DownloadController controller = new DownloadController(activity, activity, this);
        controller.setSilent(false);

        SharedPreferences prefs = activity.getSharedPreferences("HTD", Context.MODE_PRIVATE);

        // An empty default means no version has been stored yet, which sends execute to the
        // download branch.
        String localVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");

        String remoteVersion = activity.getMetaData().getString("tmsv");

        Log.e(TAG, "compare: " + remoteVersion + " - " + localVersion);

        // The same non-empty stored version only switches organisation. Any other value downloads
        // tariffs again and stores the remote version once that has completed.
        if (localVersion.length() != 0 && remoteVersion.compareTo(localVersion) == 0) {
            Log.e(TAG, "alte Struktur");
            controller.switchToOrg(kvp);
        } else {
            Log.e(TAG, "neue Struktur");

            pendingVersion = remoteVersion;

            controller.downloadTariffs(kvp, "");
        }
    }
}
