/*
 * Downloads tariff data for the active organisation and reports the outcome to an UpdateListener.
 * startUpdate either reloads everything after a structure version change or first asks the server
 * for the tariff version. Every server reply comes back through onDataAvailable, which dispatches
 * on the process name. After a full reload, the tariff, optional style info, template and logo are
 * requested one after another, and then informListener consumes the pending message. downloadNews,
 * syncTicketStore and listOrganisations start separate requests whose replies also end in
 * informListener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.util.Vector;

/**
 * Runs tariff updates as a chain of server requests. Each reply arrives through onDataAvailable, and the
 * pendingSteps count decides the next download.
 */
public class UpdateManager implements DataListener {

	/**
	 * Used for the preferences, the database and every request started here.
	 */
	private Context context = null;

	/**
	 * May be null, as for the helper instance in startUpdate; informListener then skips both
	 * callbacks and leaves the pending message in place.
	 */
	private UpdateListener listener = null;

	/**
	 * Only startUpdate sets this, and downloadTemplate and downloadLogo dereference it, so the
	 * download chain must begin from startUpdate.
	 */
	private Display display = null;

	/**
	 * Stored by startUpdate and reused for each chained download.
	 */
	private boolean forceUpdate = false;

	// Anzahl noch ausstehender Download-Schritte
	private int pendingSteps = 0;

	public UpdateManager(Context context, UpdateListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Tarif erneut herunterladen
	 */
	private void downloadNewTariff() {
		Log.i("UpdateManager", "download new...");

		ApplicationInfo ai;
		try {
			ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;

			// Four steps when the manifest flag downloadStyling is set, otherwise three. With
			// four, successive replies count down to 3 (style info), 2 (template), 1 (logo) and 0
			// (informListener); with three, style info is skipped.
			pendingSteps = (aBundle.getBoolean("downloadStyling")) ? 4 : 3;

		} catch (PackageManager.NameNotFoundException e) {
			// If the package name is not found, it falls back to three steps, with no style info.
			pendingSteps = 3;
		}

		// Tarif neu laden
		downloadTarif(DownloadSettings.kvpId, DownloadSettings.lastValue,
				forceUpdate);

		// updatePlans runs with an empty Vector right after the tariff request starts, before any
		// reply arrives.
		Vector tvs = new Vector<>();

		HandyTicketDatabase.getInstance(context).updatePlans(DownloadSettings.kvpId, tvs);
	}

	private void downloadTarif(int kvpId, int lastVersion, boolean force) {
		// pvId is added only for a non-zero last version: kvpId 5 and version 0 give
		// <downloadTarife kvpId="5"/>, and version 7 adds pvId="7".
		String params = "<downloadTarife kvpId=\"" + kvpId + "\"";

		if (lastVersion != 0)
			params += " pvId=\"" + lastVersion + "\"";

		params += "/>";

		// The reply arrives as generic.DownloadProzess and so counts as the first chained step.
		AsyncRequestLauncher.startRequest(this, context,
				"generic.DownloadProzess", params, null, null, null, force,
				false, true, true);
	}

	/**
	 * kvpId Template downloaden
	 * 
	 */
	private void downloadTemplate(Display display, int kvpId, boolean force) {
		// Requests a template sized to the display's current width and height.
		String params = "<downloadTemplate width=\"" + display.getWidth() + "\" height=\""
				+ display.getHeight() + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>"; // 32 =
																	// bits
		AsyncRequestLauncher.startRequest(this, context,
				"generic.DownloadProzess", params, null, null, null, force,
				false, true, true);
	}

	private void informListener() {
		Log.i("UpdateManager", "informListener()");

		if (listener != null) {
			// Taking the message consumes it, so it reaches the listener only once; null and empty
			// both count as finished.
			String msg = ProcessDataHandler.takePendingMessage();

			if (msg == null || msg.length() == 0) {
				listener.onFinished();
			} else {
				listener.onMessage(msg);
			}
		}
	}

	/**
	 * Version des aktiven Tarifs auf dem Server prüfen
	 * 
	 */
	private void checkTariffVersion(int kvpId, boolean force) {
		String params = "<getVersion kvpId=\"" + kvpId + "\"/>";

		// The reply arrives as generic.TarifVersionProzess, where the stored and configured
		// versions are compared.
		AsyncRequestLauncher.startRequest(this, context,
				"generic.TarifVersionProzess", params, null, null, null, force,
				false, true, true);
	}

	/**
	 * Lade Logo
	 */
	private void downloadLogo(Display display, int kvpId, boolean force) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int x = 0;
		int y = 0;

		// The logo size follows screen density: low gives 90x24, medium 120x32, high 180x48, and
		// any other density 240x64.
		switch (metrics.densityDpi) {
		// LDPI
		case DisplayMetrics.DENSITY_LOW:
			x = 90;
			y = 24;
			break;
		// MDPI
		case DisplayMetrics.DENSITY_MEDIUM:
			x = 120;
			y = 32;
			break;
		// HDPI
		case DisplayMetrics.DENSITY_HIGH:
			x = 180;
			y = 48;
			break;
		default:
			x = 240;
			y = 64;
			break;
		}

		// Neues Logo herunterladen
		String params = "<downloadLogo width=\"" + x + "\" height=\"" + y
				+ "\" color=\"32\" kvpId=\""
				+ kvpId + "\"/>"; // 32 =
		// bits
		AsyncRequestLauncher.startRequest(this, context,
				"generic.DownloadProzess", params, null, null, null, force,
				false, true, true);
	}

	/**
	 * DownloadStyleInfo
	 * 
	 */
	public void downloadStyleInfo(int kvpId, boolean force) {

		// kvpId -1, the default for ACTIVE_KVP, sends no request and informs the listener at once.
		if (kvpId != -1) {

			// The same kvpId is also sent as orgId.
			String params = "<downloadStyleInfo kvpId=\"" + kvpId + "\" orgId=\"" + kvpId + "\"/>";

			AsyncRequestLauncher.startRequest(this, context,
					"generic.DownloadProzess", params, null, null, null, force,
					false, true, true);

		} else {
			Log.i("UpdateManager", "dont update / kein Tarif aktiv");

			// Nachricht anzeigen...
			informListener();
		}

	}

	/**
	 * Tarifdaten erneut vom Server laden. Dazu muss der existierende DS gelöscht
	 * werden...
	 */
	public void refreshTariffs(Activity act, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"HTD", Activity.MODE_PRIVATE);
		// Without an active kvp nothing is deleted or reloaded.
		int kvpId = prefs.getInt("ACTIVE_KVP", -1);
		if (kvpId != -1) {
			// Tarife laden...
			HandyTicketDatabase db = HandyTicketDatabase.getInstance(context);
			Vector<Organisation> tarife = db.getTarife();

			Vector<Organisation> toBeDelete = new Vector<Organisation>();

			// ausgewählte Tarife löschen...
			for (int i = 0; i < tarife.size(); i++) {
				Organisation tarif = tarife.get(i);

				if (tarif.isSelected()) {
					toBeDelete.add(tarif);
				}
			}

			// Markierte Tarife löschen...
			for (int i = 0; i < toBeDelete.size(); i++) {
				// Selected tariffs are collected in a first pass and deleted by kvp id in this
				// second pass.
				Organisation tarif = toBeDelete.elementAt(i);

				HandyTicketDatabase.getInstance(context)
						.deleteTarif(tarif.getKvpId());
			}

			// Tarif neu laden...
			DownloadController holder = new DownloadController(act, context,
					null); // kein Update Objekt...
			// A DownloadController with no update object reloads the active organisation.
			holder.switchToOrg(kvpId);
		}
	}

	/**
	 * Tarifdaten-Update starten
	 */
	public void startUpdate(Activity act, Display disp, int kvpId, int lastVersion,
			boolean force) {
		display = disp;
		this.forceUpdate = force;

		// save prameters
		DownloadSettings.kvpId = kvpId;
		DownloadSettings.lastValue = lastVersion;

		// A -1 argument loads the stored ACTIVE_KVP into DownloadSettings.kvpId, the value the
		// request methods read.
		if(kvpId == -1)
			DownloadSettings.kvpId = GlobalUtils.getPrefs(context).getInt("ACTIVE_KVP",-1);

		if (kvpId != -1) {
			// Tarifstruktur hat sich geändert, Tarif komplett neu laden
			UpdateManager dm = new UpdateManager(context, null);

			// A changed structure version triggers a full reload: the new version is saved first,
			// selected tariffs are deleted and reloaded, and then the download chain starts.
			// Otherwise only the server version is checked.
			if (dm.isTariffStructureChanged(context)) {
				dm.saveTariffStructureVersion(context);
				dm.refreshTariffs(act, context);
				downloadNewTariff();
			} else { // alles auf Standard
				checkTariffVersion(DownloadSettings.kvpId, force);
			}
		} else {
			Log.i("UpdateManager", "dont update / kein Tarif aktiv");

			// Nachricht anzeigen...
			informListener();
		}

	}

	/**
	 * Zurückmeldung vom Server bekommen
	 */
	@Override
	public void onDataAvailable(String process) {
		// Dispatches on the process name of the finished request.
		if (process.compareTo("generic.TarifVersionProzess") == 0) {
			SharedPreferences prefs = GlobalUtils.getPrefs(context);

			prefs.getInt("ACTIVE_KVP", -1);
			// currVer is the stored ACTIVE_TM_VERSION and newVersion is the version FareConfig
			// reports; any text difference triggers a download.
			String currVer = prefs.getString(
					"ACTIVE_TM_VERSION", "");

			String newVersion = FareConfig.getInstance(context)
					.getConfigVersion();

			Log.i("UpdateManager", "currVer (Server):" + currVer);
			Log.i("UpdateManager", "currVer (App):"
					+ FareConfig.getInstance(context).getConfigVersion());

			// Update wenn neue Version vorhanden ist
			if (newVersion.compareTo(currVer) != 0) {
				// Version in Major, Minor, Patch aufbrechen
				int partsCurr[] = StringUtils.parseVersion(currVer);
				// Only the first two parsed parts decide deletion. If either differs, the active
				// tariff is removed before reloading; otherwise it is kept and downloadNewTariff
				// still runs.
				int partsNew[] = StringUtils.parseVersion(newVersion);

				// Neuladen des Tarifs
				if (!(partsCurr[0] == partsNew[0] && partsCurr[1] == partsNew[1])) {
					HandyTicketDatabase.getInstance(context).deleteTarif(prefs.getInt("ACTIVE_KVP",-1));
				}



				// otherwise downloaden Tarif
				downloadNewTariff();
			} else {
				Log.i("UpdateManager", "dont update...");

				informListener();
			}
		} else if (process.compareTo("generic.DownloadProzess") == 0) {
			// Each download reply uses up one step, and the new count chooses the next request;
			// any count outside 1 to 3 ends the chain.
			pendingSteps--;

			switch (pendingSteps) {
			case 1:
				downloadLogo(display, DownloadSettings.kvpId, forceUpdate);
				break;
			case 2:
				downloadTemplate(display, DownloadSettings.kvpId, forceUpdate);
				break;
			case 3:
				downloadStyleInfo(DownloadSettings.kvpId, forceUpdate);
				break;
			default:
				informListener();
			}

		} else if (process.compareTo("generic.ListOrganisationProzess") == 0) {
			// The organisation list reply is stored as tariff summaries before the listener is
			// informed.
			HandyTicketDatabase db = HandyTicketDatabase
					.getInstance(context);

			db.updateTarifSummaries(ProcessDataHandler.getOrganisations());

			// Nachricht anzeigen...
			informListener();
		} else if (process
				.equals("generic.RegisterNotificationIdProzess")) {
			// nichts tun...
		} else {
			// Nachricht anzeigen...
			informListener();
		}

	}

	/**
	 * Aktuelle Mitteilungen vom Server laden
	 */
	public void downloadNews(boolean force) {
		// Handy-Nr. holen
		SharedPreferences prefs = context.getSharedPreferences(
				"HTD", Activity.MODE_PRIVATE);
		// News is requested only when both a registered number and a uid exist; otherwise
		// informListener runs at once instead.
		String regMob = prefs.getString("REG_MOB", "");
		String userId = HandyTicketDatabase.getInstance(context)
				.getConfigValue("uid");

		if ((regMob.length() > 0) && (userId.length() > 0)) {
			// This reply reaches the final branch of onDataAvailable and ends in informListener.
			AsyncRequestLauncher.startRequest(this, context,
					"web.ManageNewsProcess", regMob, "alias", null, null,
					force, false, true, true);
		} else {
			informListener();
		}
	}

	/**
	 * Wird die Strukturversion des Tariffs verändert, so muss eine komplettes
	 * Update durchgeführt werden
	 * 
	 * @param context
	 */
	public boolean isTariffStructureChanged(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"HTD", Activity.MODE_PRIVATE);
		String currentVersion = prefs.getString(
				"TARIF_STRUKTUR_VERSION", "");

		// Version aus dem Manifest
		MetaDataReader rdr = new MetaDataReader(context);

		// An empty stored version, or any text difference from the manifest's tmsv value, counts
		// as changed, not only a newer version.
		String appVersion = rdr.getStringMeta("tmsv");

		// Beim ersten Starten ist Version leer
		return (currentVersion.length() == 0)
				|| (appVersion.compareTo(currentVersion) != 0);
	}

	/**
	 * Tarifversion merken
	 * 
	 * @param context
	 */
	public void saveTariffStructureVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"HTD", Activity.MODE_PRIVATE);

		// Version aus dem Manifest
		MetaDataReader rdr = new MetaDataReader(context);
		String appVersion = rdr.getStringMeta("tmsv");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TARIF_STRUKTUR_VERSION", appVersion);
		// commit writes synchronously, so the next isTariffStructureChanged call already reads the
		// saved value.
		editor.commit();
	}

	public void syncTicketStore(boolean forceUpdate) {
		// Handy-Nr. holen
		SharedPreferences prefs = context.getSharedPreferences(
				"HTD", Activity.MODE_PRIVATE);
		String regMob = prefs.getString("REG_MOB", "");
		String userId = HandyTicketDatabase.getInstance(context)
				.getConfigValue("uid");

		// Like downloadNews, this needs both a registered number and a uid; otherwise
		// informListener runs at once.
		if ((regMob.length() > 0) && (userId.length() > 0)) {
			AsyncRequestLauncher.startRequest(this, context,
					"generic.SyncTicketStoreProzess", null, "syncStore", null,
					null, forceUpdate, false, true, true);
		} else {
			informListener();
		}

	}

	public void listOrganisations(boolean force) {
		// Tariffs not yet loaded are removed before the list request, and the reply is stored by
		// updateTarifSummaries in onDataAvailable.
		HandyTicketDatabase.getInstance(context).deleteNotLoadedTarife();

		AsyncRequestLauncher.startRequest(this, context,
				"generic.ListOrganisationProzess", null, "listOrganisations",
				null, null, force, false, true, true);
	}
}
