/*
 * Lists the cached line-plan documents for the active tariff, then downloads and opens them.
 * showPlans reads the documents from HandyTicketDatabase and binds either plan rows or a
 * placeholder, marked by initialized. Server requests go through AsyncRequestLauncher, and
 * pendingAction tells onDataAvailable what to do on return: redraw the list or open selectedPlan.
 * A click opens a plan already on the device or downloads it first. A long click always
 * re-downloads the plan, or asks for the file list when the list is empty. Files open in an
 * external viewer through a FileProvider content URI, with the MIME type taken from the file
 * extension.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PlanListFragment extends BaseFormFragment implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		DataListener {

	/**
	 * Row maps with "icon", "title", "datum" and "plan_obj"; the adapter shows only the title and
	 * icon.
	 */
	private ArrayList planItems=new ArrayList();

	/**
	 * Set by a click or long click; openDownloadedFile reads it, which may happen after an
	 * asynchronous download.
	 */
	private CachedDocument selectedPlan=null;
	/**
	 * 1 means a plan list request is pending, 2 means a single file download; onDataAvailable branches
	 * on it.
	 */
	private int pendingAction=1;

	private void showPlans() {
		
		this.loadPlanItems();
		
		ListView listView = (ListView)this.findView(R.id.main_listview);		
		
		// In placeholder mode initialized is true, so a click is ignored and a long click requests
		// the file list.
		if (this.planItems.size()==0) {
			this.addNoEntriesPlaceholder();
			this.initialized=true;
			SimpleAdapter a = new SimpleAdapter(this.getActivity(), this.entries, R.layout.menu_row, new String[] {"title", "icon"}, new int[] { R.id.txt_title, R.id.img_user });
			listView.setAdapter(a);
		} else {
			SimpleAdapter plan_adapter = new SimpleAdapter(this.getActivity(), this.planItems, R.layout.doc_listitem, new String[] {"title", "icon" }, new int[] { R.id.text1, R.id.imageView1 });
			this.initialized=false;
			listView.setAdapter(plan_adapter);
			listView.setOnItemClickListener(this);
		}
		listView.setOnItemLongClickListener(this);		
		// Info-Page
		this.showPage(getString(R.string.menu_Linienplaene));
	}

	private void loadPlanItems() {
		
		this.planItems=new ArrayList();
		
		// -1 is used when no active tariff is stored and is passed on unchanged to getDocuments.
		final int kvp=this.getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
		
		Vector list = HandyTicketDatabase.getInstance(this.getActivity()).getDocuments(kvp);
		Iterator it = list.iterator();
		while(it.hasNext()) {
			CachedDocument entry            = (CachedDocument)it.next();
			Calendar  cal              = Calendar.getInstance(); 
			cal.setTime(entry.getDate());
			final String dt            = DateUtil.formatDateTime(cal);
			
			// The icon shows whether the file is already on the device or still needs downloading.
			final int        icon      = entry.exists()?R.drawable.ic_plan:R.drawable.ic_plan_download;
			HashMap item = new HashMap();
			item.put("icon",  icon);

			// zweistelliges numerisches Praefix "NN_" entfernen
			String p = entry.getName();
			// Only a digit pair followed by "_" is stripped, e.g. "03_Netz" becomes "Netz"; shorter
			// names stay as they are.
			if (p.length()>2 && p.charAt(2)=='_') {
				// A two-character prefix that is not a number, such as "ab_", makes parseInt
				// throw, and the name is kept unchanged.
				try {
					Integer.parseInt(p.substring(0,2));
					p = p.substring(3);
				} catch (NumberFormatException nfe) { }
			}

			// The umlaut codes are replaced before lone underscores; in the other order "__ae"
			// would become two spaces and "ae". For example, "Linien__uebersicht" becomes
			// "Linienübersicht" and "Netz_Nord" becomes "Netz Nord".
			String id  = p.replaceAll("__ae", "ä")
						  .replaceAll("__oe", "ö")
						  .replaceAll("__ue", "ü")
						  .replaceAll("__Ae", "Ä")
						  .replaceAll("__Oe", "Ö")
						  .replaceAll("__Ue", "Ü")
						  .replaceAll("__ss", "ß")
						  .replaceAll("_", " ").trim();
			
			item.put("title", id);
			item.put("datum", dt);
			item.put("plan_obj",     entry);
			this.planItems.add(item);
		}	
	}	
	private String buildPlanListRequest() {
		final int kvp=this.getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
		// Resets the pending action so the next onDataAvailable redraws the list.
		this.pendingAction=1;
		// With tariff 5 the request is <downloadFileList kvpId="5" fileType="*"/>.
		return "<downloadFileList kvpId=\""+kvp+"\" fileType=\"*\"/>";
	}

	private void openDownloadedFile() {

		// The suffix is compared case-insensitively without the dot: "Plan.PDF" gives
		// application/pdf, "x.png" gives image/png, and any other name is treated as HTML.
		String fileName = this.selectedPlan.fileName();
		String mimeType;
		
		if      (fileName.toLowerCase(locale).endsWith("pdf")) mimeType = "application/pdf";
		else if (fileName.toLowerCase(locale).endsWith("png")) mimeType = "image/png";
		else mimeType="text/html";
		
		// This intent carries only a type and is used just to query for viewers; the file URI goes
		// on a second intent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(mimeType);
		
		// Checks for a viewer before building the file's content URI; without one the user gets a
		// toast instead.
		final List list = this.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); 
		if (list.size() > 0){     
			try {
				final File   fileDir = this.getActivity().getFilesDir();
				// The file is expected in the app's internal files directory; if it is not there,
				// nothing happens and no message is shown.
				final String fName  = fileDir.getAbsolutePath()+"/"+fileName;
				final File f1 = new File(fName);
				if(f1.exists()) {
					// The authority is the package name plus ".fileprovider" and has to match the
					// FileProvider registered for the app, or getUriForFile throws.
					final Uri uri = FileProvider.getUriForFile(this.getActivity(), this.getActivity().getPackageName()+".fileprovider", f1);
					Log.i("LinienPlanList", "Uri: "+uri);
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(uri, mimeType);
					// The viewer gets temporary read access to the content URI, because it cannot
					// read the app's private files otherwise.
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					this.startActivity(i);
				}				
			} catch (Exception ee) {
				// Any failure while opening is only printed; the user sees nothing.
				ee.printStackTrace();
			}	  
		} else
			Toast.makeText(this.getActivity(), this.getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG).show();

	}

	@Override
	protected String getLogTag() {
		return "LinienPlanList";
	}

	@Override
	public void onDataAvailable(String data) {
		final String errorMsg=ProcessDataHandler.takePendingMessage();
		if (errorMsg.length()!=0)
			super.showErrorDialog(errorMsg, errorMsg);
		else {
			// 1 redraws the list and 2 opens the downloaded plan; any other value does nothing.
			switch (this.pendingAction) {
				case 1:this.showPlans();
					   break;
				case 2:this.openDownloadedFile();
					   break;
			}		
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) { 
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.frag_list, container, false);
		return rootView;
	}

	//----------------------------------------------------------------------------------------------
	// OnClickLister für normales Anklicken des Listeneintrags
	//----------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// In placeholder mode the positions do not refer to planItems.
		if (this.initialized) return;
		HashMap item            = (HashMap)this.planItems.get(position);
		this.selectedPlan            = (CachedDocument)item.get("plan_obj");
		
		// Plans already on the device open directly; others are downloaded first and opened in
		// onDataAvailable.
		if (this.selectedPlan.exists())
			this.openDownloadedFile();
		else {
		
			// Anklicken des Eintrags: nachladen und anzeigen des Plans
			String data = "<downloadFile kvpId=\""+this.selectedPlan.getKvp()+"\"";
			// For example, tariff 5, name "03_Netz" and type "pdf" give <downloadFile kvpId="5"
			// fileName="03_Netz" fileType="pdf" />. The raw stored name is sent, not the cleaned
			// title.
			data+=" fileName=\""+this.selectedPlan.getName()+"\"";
			data+=" fileType=\""+this.selectedPlan.getType()+"\""+" />";
			
			// This is set before the request starts, so the reply opens the file instead of
			// redrawing the list.
			this.pendingAction=2;
			
			AsyncRequestLauncher.startRequest(this, this.getActivity(), "generic.DownloadProzess",  data, null, null, null, true, false, true, false);
			
		}
	}

	//----------------------------------------------------------------------------------------------
	// OnClickLister für langes Anklicken des Listeneintrags
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onItemLongClick(AdapterView parent, View view,
								   int position,
								   long id) {
		
		// In list mode a long press downloads the plan again even if it already exists, which lets
		// the user replace the cached copy.
		if (!this.initialized) {

			// Anklicken des Eintrags: nachladen und anzeigen des Plans
			HashMap item    = (HashMap)this.planItems.get(position);
			this.selectedPlan    = (CachedDocument)item.get("plan_obj");
			
			String data = "<downloadFile kvpId=\""+this.selectedPlan.getKvp()+"\"";
			data+=" fileName=\""+this.selectedPlan.getName()+"\"";
			data+=" fileType=\""+this.selectedPlan.getType()+"\" />";
		
			this.pendingAction=2;
				
			AsyncRequestLauncher.startRequest(this, this.getActivity(), "generic.DownloadProzess",  data, null, null, null, true, false, true, false);
		
		}
		else {
			
			// buildPlanListRequest resets pendingAction to 1, so the reply redraws the list.
			String data = this.buildPlanListRequest();
			AsyncRequestLauncher.startRequest(this, this.getActivity(), "generic.DownloadProzess",  data, null, null, null, true, false, true, false);
			
	    }

		return true;
		
	}


	//----------------------------------------------------------------------------------------------
	// Menuepunkt aus DropDown angeklickt
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		 
		// The update entry is handled only when the superclass has not already handled the item.
		if (!result && item.getItemId()==R.id.menu_item_UpdateList) {
			String data = this.buildPlanListRequest();
			AsyncRequestLauncher.startRequest(this, this.getActivity(), "generic.DownloadProzess",  data, null, null, null, true, false, true, false);
			result=true;
		}
		return result;
		 
	}

	@Override
	public void onResume() {
		super.onResume();
		
		final int kvp=this.getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
		Vector docs=HandyTicketDatabase.getInstance(this.getActivity()).getDocuments(kvp); 
		// When nothing is cached, the file list is requested from the server. showPlans below
		// still runs right away, showing the placeholder until onDataAvailable redraws.
		if (docs.size()==0) {
			// Aufruf des Prozesses zur Aktualisierung und Anzeige
			String data = this.buildPlanListRequest();
			AsyncRequestLauncher.startRequest(this, this.getActivity(), "generic.DownloadProzess",  data, null, null, null, true, false, true, false);
		}
		
		this.showPlans();
		
	}


}
