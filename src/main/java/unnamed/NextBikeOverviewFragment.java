/*
 * Menu screen listing the service actions: bike map, price list, service-area plan, registration
 * page, hotline call, FAQ and terms. onResume rebuilds the seven-entry menu and binds it to the
 * list, and onItemClick matches the tapped entry's title text to pick the action. Document entries
 * go through fetchDocument, which either opens a cached file at once or starts a download. When
 * the download completes, onDataAvailable opens the file from the app's files directory through a
 * FileProvider URI.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NextBikeOverviewFragment extends BaseFragment implements AdapterView.OnItemClickListener, DataListener {

	/**
	 * Selects what onDataAvailable does after a request completes. Only 2, which opens the
	 * downloaded file, has an effect; it is also the initial value, and startDownload sets it
	 * again.
	 */
	private int pendingAction = 2;
	private ArrayList menuItems = new ArrayList();
	private ListView listView = null;
	/**
	 * Set by fetchDocument before it either opens or downloads the document; openDownloadedFile
	 * reads it to build both the MIME type and the file path.
	 */
	private String fileName;

	/**
	 * Picks the MIME type from the end of the file name and checks that some activity can view
	 * that type. It then opens the file from the files directory with read permission granted. A
	 * missing file does nothing, and exceptions are only printed.
	 */
	private void openDownloadedFile() {
		String contentType = null;
		// Matching is on the lowercased name, so "plan.PNG" yields image/png; any name not ending
		// in pdf or png is treated as text/html.
		if (fileName.toLowerCase(locale).endsWith("pdf")) {
			contentType = "application/pdf";
		} else if (fileName.toLowerCase(locale).endsWith("png")) {
			contentType = "image/png";
		} else {
			contentType = "text/html";
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(contentType);
		// The probe intent carries only a type, so this asks whether any viewer for that MIME type
		// is installed. Without one, a toast is shown instead.
		if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			try {
				final File file_path = getActivity().getFilesDir();
				final File file = new File(file_path.getAbsolutePath() + "/" + fileName);
				if (file.exists()) {
					// The authority is the package name plus ".fileprovider", which must match the
					// FileProvider authority declared for the app, or getUriForFile throws into
					// the catch below.
					final Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
					Log.i("NextBikeOverview", "Uri: " + uri);
					final Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(uri, contentType);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(i);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getActivity(), getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG).show();
		}
	}

	private void openWebPage(final String title, final String url) {
		final WebViewFragment frag = new WebViewFragment();
		frag.setUrl(title);
		frag.setInitialUrl(url);
		showFragment(frag);
	}

	/**
	 * Builds a single downloadFile element. For example, ("00_AGB", "pdf") gives <downloadFile
	 * kvpId="…" fileName="00_AGB" fileType="pdf" />, with the active kvp id filled in.
	 */
	private void startDownload(final String fileName, final String fileType) {
		String req = "";
		req = "<downloadFile kvpId=\"" + this.getActiveKvp() + "\"";
		req += " fileName=\"" + fileName + "\"";
		req += " fileType=\"" + fileType + "\"";
		req += " />";
		// Action 2 makes onDataAvailable open the file once the download completes.
		pendingAction = 2;
		AsyncRequestLauncher.startRequest(this, getActivity(), "generic.DownloadProzess", req, null, null, null, true, false, true, false);
	}

	private void buildMenu() {
		// Each entry maps "icon" to a drawable id and "title" to its text, which are the two keys
		// the SimpleAdapter in onResume binds to the row's image and text views.
		this.menuItems = new ArrayList();
		int[][] menu = {{R.drawable.icm_auskunft, R.string.menu_nextbike_fahrradsuche},
				{R.drawable.icm_doc, R.string.menu_nextbike_preisliste},
				{R.drawable.icm_plan, R.string.menu_nextbike_bediengebiet},
				{R.drawable.icm_nextbike_register, R.string.menu_nextbike_registrierung},
				{R.drawable.icm_kontakt, R.string.menu_nextbike_hotline_anrufen},
				{R.drawable.icm_hilfe_2, R.string.menu_nextbike_faq},
				{R.drawable.icm_doc, R.string.menu_nextbike_agb}
		};
		for (int i = 0; i < menu.length; ++i) {
			HashMap item = new HashMap();
			item.put("icon", menu[i][0]);
			item.put("title", getText(menu[i][1]).toString());
			menuItems.add(item);
		}
	}

	@Override
	protected String getLogTag() {
		return "NextBikeOverview";
	}

	final void fetchDocument(int kvpId, String documentType, String fileType) {
		// The name is the padded active kvp id, an underscore, the document type, a dot and the
		// extension; for type 00_AGB with pdf it ends in "_00_AGB.pdf".
		fileName = GlobalUtils.padNumber(getActiveKvp(), 5) + "_" + documentType + "." + fileType;
		final CachedDocument cachedInfo = new CachedDocument(kvpId, documentType, fileType);
		// A cached document is opened directly; otherwise it is downloaded first and opened in
		// onDataAvailable.
		if (cachedInfo.exists()) {
			cachedInfo.fileName();
			openDownloadedFile();
		} else {
			startDownload(documentType, fileType);
		}
	}

	@Override
	public void onDataAvailable(String tag) {
		// A non-empty pending message is shown in an error dialog, and no pending action runs.
		final String msg = ProcessDataHandler.takePendingMessage();
		if (msg.length() != 0) {
			super.showErrorDialog(msg, msg);
			return;
		}
		switch (pendingAction) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				openDownloadedFile();
				break;
			case 3:
				break;
			case 4:
				break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list lives in the activity's view hierarchy, so it is looked up through getActivity
		// once the activity has been created.
		this.listView = (ListView) getActivity().findViewById(R.id.main_listview);
		this.listView.setOnItemClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		showPage(getString(R.string.menu_Hilfe));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("NextBikeOverview", "onCreateView");
		View ret = inflater.inflate(R.layout.frag_list, container, false);
		return ret;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView av, View v, int index, long l) {
		// Entries are identified by their displayed title, so each string resource compared here
		// must match one added in buildMenu; a title with no match does nothing.
		HashMap map = (HashMap) this.menuItems.get(index);
		String title = (String) map.get("title");
		if (title.compareTo(getText(R.string.menu_nextbike_fahrradsuche).toString()) == 0) {
			final NextBikeMapFragment frag = new NextBikeMapFragment();
			showFragment(frag);
		} else if (title.compareTo(getText(R.string.menu_nextbike_preisliste).toString()) == 0) {
			fetchDocument(getActiveKvp(), "00_Nextbike_RadCard", "png");
		} else if (title.compareTo(getText(R.string.menu_nextbike_bediengebiet).toString()) == 0) {
			// ServiceAreaDialogListener downloads and opens the service-area plan only when the
			// negative button is pressed.
			HtdDialog.showMessageDialog(getActivity(), getString(R.string.menu_nextbike_bediengebiet), getString(R.string.menu_nextbike_bediengebiet_hint),
					android.R.drawable.ic_dialog_info, R.string.polish_command_ok, R.string.btn_anzeigen,
					new ServiceAreaDialogListener(this), true);

		} else if (title.compareTo(getText(R.string.menu_nextbike_registrierung).toString()) == 0) {
			openWebPage(getString(R.string.menu_nextbike_registrierung), "http://nxtb.it/kvbwebview");
		} else if (title.compareTo(getText(R.string.menu_nextbike_hotline_anrufen).toString()) == 0) {
			// HotlineDialogListener places the call only when the positive button is pressed.
			HtdDialog.showMessageDialog(getActivity(), getString(R.string.menu_nextbike_hotline_anrufen), "030 69205046",
					android.R.drawable.ic_dialog_info, R.string.polish_command_ok, R.string.polish_command_cancel,
					new HotlineDialogListener(this), true);
		} else if (title.compareTo(getText(R.string.menu_nextbike_faq).toString()) == 0) {
			fetchDocument(getActiveKvp(), "00_FAQ_KoelnRad", "pdf");
		} else if (title.compareTo(getText(R.string.menu_nextbike_agb).toString()) == 0) {
			fetchDocument(getActiveKvp(), "00_AGB", "pdf");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("NextBikeOverview", "onResume()");
		// Rebuilt on every resume, so menuItems always holds fresh entries before the adapter is
		// bound to them.
		buildMenu();
		this.listView = (ListView) findView(R.id.main_listview);
		SimpleAdapter lAdapter = new SimpleAdapter(getActivity(), this.menuItems, R.layout.menu_row, new String[]{"title", "icon"}, new int[]{R.id.txt_title,
				R.id.img_user});
		this.listView.setAdapter(lAdapter);
		String at = getString(R.string.menu_nextbike_title);
		showPage(at);
	}
}
