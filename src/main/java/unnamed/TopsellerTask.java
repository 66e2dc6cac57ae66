/*
 * Returns top-seller titles for the connector's initial kvp, optionally filtered by the areas
 * around a geo coordinate. switchToOrg starts an organisation switch. If onComplete then runs
 * without a usable coordinate, every top seller is returned at once. With a coordinate, a GIS
 * top-seller query is posted, and onDataAvailable matches the returned areas against each top
 * seller's filter. Results go into the connector as a map from id plus one to title, and the
 * activity is finished in every branch.
 */
package unnamed;

import android.app.Dialog;
import android.util.Log;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.util.HashMap;
import java.util.List;

public class TopsellerTask implements DataListener, NavigationListener {

    private static final String TAG = TopsellerTask.class.getSimpleName();

    private int kvp = 0;
    private HTDHiddenActivity activity = null;
    private ExternalConnector connector = null;
    private double[] geoCoordinate = null;

    public TopsellerTask(HTDHiddenActivity activity, ExternalConnector connector) {
        this.kvp = connector.getInitialKvp();
        this.geoCoordinate = connector.getGeoCoordinate();
        this.activity = activity;
        this.connector = connector;
    }

    public void switchToOrg() {
        Log.v(TAG, "Switch to Org: " + kvp);
        DownloadController controller = new DownloadController(activity, activity, this);
        controller.switchToOrg(this.kvp);
    }

    @Override
    public void onDataAvailable(String arg0) {
        Log.v(TAG, "finishForResult!");

        // A leftover message here means the request failed, so the result is RESULT_ERROR and no
        // top sellers are set.
        String message = ProcessDataHandler.takePendingMessage();
        if (StringUtils.isNotEmpty(message)) {
            connector.setResult(ExternalConnector.RESULT_ERROR);
        } else {
            List<GisObject> areas = ProcessDataHandler.getAreas();
            FareConfig dataManager = FragmentRouter.getDataManager(activity);

            HashMap<Integer, String> tPNameList = new HashMap<Integer, String>();
            for (TopSellerEntry entry : (List<TopSellerEntry>) dataManager.getTopSellers()) {
                // Only filter byte 1 is compared with the area bit and byte 5 with the quality
                // bit; byteArrPos never changes.
                int byteArrPos = 1;
                long actBit = 1L;
                for (GisObject gisObject : areas) {
                    // A match needs both bytes to hold exactly the single bit for the value. Area
                    // 3 requires filter[1] == 4, and quality 1 requires filter[5] == 1.
                    if (entry.getFilter()[byteArrPos] == (actBit << (int) (gisObject.getArea() - 1L)) && entry.getFilter()[5] == (actBit << (int) (gisObject.getQual() - 1L))) {
                        Log.i(TAG, "addTopseller: " + entry.getTitle());
                        // Keys are id plus one, so id 0 is stored under 1. An entry that matches
                        // several areas rewrites the same key with the same title.
                        tPNameList.put(entry.getId() + 1, entry.getTitle());
                    }
                }
            }
            connector.setResult(ExternalConnector.RESULT_OK);
            connector.setTopsellers(tPNameList);
        }

        activity.finishForResult(connector);
    }

    @Override
    public void onComplete() {
        // A coordinate is usable only with two or three values, and the first two are read as
        // latitude and longitude.
        if (geoCoordinate == null || geoCoordinate.length < 2 || geoCoordinate.length > 3) {
            connector.setResult(ExternalConnector.RESULT_OK);
            FareConfig dataManager = FragmentRouter.getDataManager(activity);

            HashMap<Integer, String> tPNameList = new HashMap<Integer, String>();
            for (TopSellerEntry entry : (List<TopSellerEntry>) dataManager.getTopSellers()) {
                tPNameList.put(entry.getId() + 1, entry.getTitle());
            }
            connector.setTopsellers(tPNameList);
            activity.finishForResult(connector);
            return;

        }

        Dialog dialog = HtdDialog.createWorkingDialog(activity);

        // discards any message left over from an earlier request
        ProcessDataHandler.takePendingMessage();

        // The placeholders are replaced one by one below with the kvp, the pv id and the
        // coordinate.
        String postData = "<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" " + "lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>";
        postData = postData.replace("$KVP$", String.valueOf(kvp));
        postData = postData.replace("$PV$", String.valueOf(JourneySearch.getPvId()));
        postData = postData.replace("$LATITUDE$", String.valueOf(geoCoordinate[0]));
        postData = postData.replace("$LONGITUDE$", String.valueOf(geoCoordinate[1]));

        AsyncRequestTask task = new AsyncRequestTask(this, dialog, "generic.GisServiceProcess");
        // The response comes back through onDataAvailable.
        task.execute(new String[] { postData, null, null });
    }
}
