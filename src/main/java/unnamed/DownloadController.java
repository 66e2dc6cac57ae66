/*
 * Provides tariff data for an organisation, either from the local database or by download, and
 * calls a NavigationListener when it is ready. switchToOrg tries the database first, while
 * downloadTariffs always downloads. Each download request reports back through onDataAvailable,
 * which counts responses against expectedDownloads.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Starts the tariff, logo, template and optional style downloads, then reports completion once
 * every started DownloadProzess request has responded.
 */
public class DownloadController implements DataListener {
	private static final String TAG = DownloadController.class.getName();

	/**
	 * Static, so all instances share one counter; each startDownloads call resets it to zero.
	 */
	private static int downloadCount = 0;
	private int expectedDownloads = 3;
	private Activity activity = null;
	private Context context = null;

	private NavigationListener listener = null;
	private boolean silent = false;

    public DownloadController(Activity activity, Context context, NavigationListener listener) {
		this.activity = activity;
		this.context = context;
		this.listener = listener;
	}
	
	private void startDownloads(int kvpId, String verkehrsverbundId) {
		downloadCount = 0;
		// The manifest flag downloadStyling adds a fourth request, which raises the expected
		// response count from 3 to 4.
		boolean downloadStilInfo = new MetaDataReader(context).getBooleanMeta("downloadStyling");
		expectedDownloads = downloadStilInfo ? 4 : 3;

		// Tarif
		String dwanfrage = "<downloadTarife kvpId=\"" + kvpId + "\"";
		// With a non-empty id, pvId follows kvpId, separated by a space.
		if (verkehrsverbundId.length() > 0) dwanfrage += " pvId=\"" + verkehrsverbundId + "\"";
		dwanfrage += "/>";
		
		AsyncRequestLauncher.startRequest(this, activity, "generic.DownloadProzess", dwanfrage, 
				null, null, null, silent, false, true, false);

		// Logo
		int logoSizeX = 0;
		int logoSizeY = 0;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Picks the logo pixel size from the screen density: high gives 180x48, medium 120x32, low
		// 90x24, and any other density gets 240x64.
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH: {
			logoSizeX = 180;
			logoSizeY = 48;
			break;
		}
		case DisplayMetrics.DENSITY_MEDIUM: {
			logoSizeX = 120;
			logoSizeY = 32;
			break;
		}
		case DisplayMetrics.DENSITY_LOW: {
			logoSizeX = 90;
			logoSizeY = 24;
			break;
		}
		default: {
			logoSizeX = 240;
			logoSizeY = 64;
		}
		}

		dwanfrage = "<downloadLogo width=\"" + logoSizeX + "\" height=\"" + logoSizeY + 
			"\" color=\"32\" kvpId=\"" + kvpId + "\"/>";
		// Stores the organisation id in the shared DownloadSettings before the logo request is
		// sent.
		DownloadSettings.kvpId = kvpId;
		
		AsyncRequestLauncher.startRequest(this, activity, "generic.DownloadProzess", dwanfrage, 
				null, null, null, silent, false, true, false);

		// Template
		dwanfrage = "<downloadTemplate width=\"" + logoSizeX + "\" height=\"" + logoSizeY + 
			"\" color=\"32\" kvpId=\"" + kvpId + "\"/>";

		// The three counted responses are tariff, logo and template (and style when styling is
		// enabled).
		AsyncRequestLauncher.startRequest(this, activity, "generic.DownloadProzess", dwanfrage, 
				null, null, null, silent, false, true, false);

		// Style
		if (downloadStilInfo) {
			// The same kvpId is sent as both kvpId and orgId.
			dwanfrage = "<downloadStyleInfo kvpId=\"" + kvpId + "\" orgId=\"" + kvpId + "\"/>";
			AsyncRequestLauncher.startRequest(this, activity, "generic.DownloadProzess", dwanfrage, 
					null, null, null, silent, false, true, false);
		}
	}	
	
	public void switchToOrg(int kvpId) {
		Log.i(TAG, "switchToOrg: " + kvpId);

		KvpRecord kvpRecord = HandyTicketDatabase.getInstance(context).getTarif(kvpId);

		// A stored record with non-empty data needs no network request. Its data is loaded as
		// JSON, the kvp is marked active, and the listener is called straight away.
		if (kvpRecord != null && kvpRecord.getXmlData().length() > 0) {

			FragmentRouter.setDataManager(FareConfig.getInstance(context));
			FragmentRouter.getDataManager(context).loadFromJson(kvpRecord.getXmlData());
			GlobalUtils.saveActiveKvp(activity, kvpRecord.getIdKvp());

			if (listener != null) listener.onComplete();

		} else {
			startDownloads(kvpId, "");
		}
	}

	public void downloadTariffs(int kvpId, String verkehrsverbundId) {
		startDownloads(kvpId, verkehrsverbundId);
	}


	@Override
	public void onDataAvailable(String responseType) {
		Log.i(TAG, "onDataAvailable: " + responseType);

		if (responseType.compareTo("generic.DownloadProzess") == 0) {

			// Only the response type is checked, so every DownloadProzess response counts toward
			// completion.
			downloadCount++;
			// Completes once, when the last started download has responded.
			if (downloadCount == expectedDownloads) {
				Log.i(TAG, "downloadstate >= 3");
				if (listener != null) listener.onComplete();
			}
			
		}
	}

	/**
	 * Applies to requests started after this call, so set it before switchToOrg or
	 * downloadTariffs.
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}
}
