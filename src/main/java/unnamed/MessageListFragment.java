/*
 * Lists the stored messages and lets the user read, delete or refresh them. showMessages reloads
 * the rows from HandyTicketDatabase and binds either the message rows or a placeholder; the
 * initialized flag marks placeholder mode. A click opens the message in a dialog, and confirming
 * that dialog marks the message read and redraws the list. A long click opens a context menu, or
 * starts a server sync when the list is empty. selectedMessage carries the chosen message from the
 * click or context menu to the dialog callbacks. Sync results return through onDataAvailable,
 * which shows an error or redraws.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MessageListFragment extends BaseFormFragment implements
		DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		DataListener,
		DialogListener {

	/**
	 * Rows for the adapter; each map keeps the Message under "msg_obj" for click handling.
	 */
	private ArrayList messageItems=new ArrayList();
	/**
	 * Dialog showing one message; onClick compares against it to recognise a confirmation.
	 */
	private Dialog messageDialog=null;
	/**
	 * Set by a click or long click. It is cleared after any context choice except "select", and
	 * after the message dialog is confirmed.
	 */
	private Message selectedMessage=null;
	/**
	 * Context menu dialog; onContextItemSelected compares against it to accept only that menu's
	 * choices.
	 */
	private HtdDialog actionDialog=null;

	private void showMessages() {
		
		// The rows are reloaded before binding, so deletions and read state show up on every
		// redraw.
		this.loadMessages();
		
		ListView listView = (ListView)this.findView(R.id.main_listview);		
		
		// In placeholder mode initialized is true, so clicks are ignored and a long click starts a
		// sync instead of indexing messageItems.
		if (this.messageItems.size()==0) {
			this.addNoEntriesPlaceholder();
			this.initialized=true;
			SimpleAdapter a = new SimpleAdapter(this.getActivity(), this.entries, R.layout.menu_row, new String[] {"title", "icon"}, new int[] { R.id.txt_title, R.id.img_user });
			listView.setAdapter(a);
		} else {
			SimpleAdapter msg_adapter = new SimpleAdapter(this.getActivity(), this.messageItems, R.layout.mitteilung_listitem, 
					new String[] {"title", "icon", "datum", "short" }, new int[] { R.id.text1, R.id.imageView1, R.id.text1a, R.id.text2 });
			this.initialized=false;
			listView.setAdapter(msg_adapter);
			listView.setOnItemClickListener(this);
		}
		// The long-click listener is set in both modes because it handles both cases.
		listView.setOnItemLongClickListener(this);		
		// Info-Page
		this.showPage(getString(R.string.menu_Informationen));
	}

	private void loadMessages() {
		
		// Each load replaces the row list rather than appending to it, so repeated redraws never
		// duplicate rows.
		this.messageItems=new ArrayList();
		
		Collection list = HandyTicketDatabase.getInstance(this.getActivity()).getAllMitteilungen();
		Iterator it = list.iterator();
		while(it.hasNext()) {
			Message entry = (Message)it.next();
			Calendar cal       = Calendar.getInstance(); 
			cal.setTime(entry.getDate());
			final String dt    = DateUtil.formatDateTime(cal);
			
			final int  icon    = entry.getIconRes();
			final String title = entry.getTitle();
			HashMap item = new HashMap();
			item.put("icon",  icon);
			item.put("title", title);
			item.put("datum", dt);
			item.put("msg",   entry.getMessage());
			// The preview is cut to 25 characters. For example, a 30-character message shows its
			// first 25 characters plus " ... "; 25 characters or fewer are shown whole.
			if (entry.getMessage().length()>25)
				item.put("short", entry.getMessage().substring(0,25)+" ... ");
			else
				item.put("short", entry.getMessage());
			item.put("msg_obj",     entry);
			this.messageItems.add(item);
		}	
	}	

	@Override
	protected String getLogTag() {
		return "Mitteilungen";
	}

	@Override
	public void onContextItemSelected(Dialog dialog, int obj, int which,
							   String value) {
		
		// which is the string resource id of the chosen entry, taken from the texts array built in
		// onItemLongClick.
		if (dialog==this.actionDialog) {
			if      (which==R.string.polish_command_delete) {
				// The message is deleted from the database, then the list is redrawn from it.
				HandyTicketDatabase.getInstance(this.getActivity()).deleteMitteilung(this.selectedMessage);
				this.showMessages();
			} else if (which==R.string.polish_command_select) {
				// Reopens the message with an info icon; confirming it goes to onClick, which
				// marks the message read.
				this.messageDialog=HtdDialog.showSimpleMessage(this.getActivity(), this.selectedMessage.getTitle(), this.selectedMessage.getMessage(), android.R.drawable.ic_dialog_info, R.string.polish_command_ok, this, true);
			} else if (which==R.string.menu_Aktualisieren) {
				// Starts a store sync; the result comes back through onDataAvailable.
				AsyncRequestLauncher.startRequest(this, this.getActivity(), "generic.SyncTicketStoreProzess",  null, "syncStore", null, null,   true, false, true, false);
		    }
		}
		
		// beim Anzeigen bleibt die Auswahl bis zum Bestaetigen der Nachricht erhalten
		if (dialog!=this.actionDialog || which!=R.string.polish_command_select)
			this.selectedMessage=null;
		
		// Every dialog passed in is dismissed, whichever branch ran.
		dialog.dismiss();
		
	}

	@Override
	public void onDataAvailable(String data) {
		// A non-empty pending message means the request failed: it is shown as an error and the
		// list is left as it is. Otherwise the list is redrawn with the new data.
		final String errorMsg=ProcessDataHandler.takePendingMessage();
		if (errorMsg.length()!=0)
			super.showErrorDialog(errorMsg, errorMsg);
		else {
			this.showMessages();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only confirmations of the message dialog mark the message read. This needs
		// selectedMessage to be still set from the click or the "select" choice.
		super.onClick(dialog, which);
		
		if (dialog==this.messageDialog) {
			this.selectedMessage.setRead(true);
			this.selectedMessage=null;
			
			this.showMessages();
		}
	}


	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) { 
		// Adds the update entry that onOptionsItemSelected turns into a sync.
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
		// In placeholder mode the row positions do not refer to messageItems.
		if (this.initialized) return;
		HashMap item    = (HashMap)this.messageItems.get(position);
		this.selectedMessage = (Message)item.get("msg_obj");
		
		// Anzeigen der Nachricht als Dialogfenster
		this.messageDialog=HtdDialog.showSimpleMessage(this.getActivity(), (String)item.get("title"), (String)item.get("msg"), -1, R.string.polish_command_ok, this, true);
		
		// Records the screen view with an empty screen name.
		AnalyticsTracker.getInstance(this.getActivity().getApplicationContext()).trackScreen("");

	}

	//----------------------------------------------------------------------------------------------
	// OnClickLister für langes Anklicken des Listeneintrags
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onItemLongClick(AdapterView parent, View view,
								   int position,
								   long id) {
		
		// Placeholder mode: a long press starts a sync when a registered phone number is stored,
		// and shows an error otherwise.
		if (this.initialized) {
			
			final String tel=GlobalUtils.getPrefs(this.getActivity()).getString("REG_MOB", "");
			// Compares content, so a stored empty number counts as not logged in.
			if (tel.length()!=0)
				AsyncRequestLauncher.startRequest(this, this.getActivity(), "generic.SyncTicketStoreProzess",  null, "syncStore", null, null,   true, false, true, false);
			else
				showErrorDialog(getString(R.string.msg_FunktionErstNachLogin), "Diese Funktion steht erst nach dem Login zur Verfügung.");
	
		}
		else {
			
			// Selektieren des Kontext-Menues (Loeschen..., Aktualisieren)
			HashMap item    = (HashMap)this.messageItems.get(position);
			this.selectedMessage = (Message)item.get("msg_obj");
			
			// Mehrsprachigkeit beruecksichtigen
			int[] texts   = null;
			int[] results = null;
			
			// Read messages get a delete option; unread ones offer only select and refresh.
			// results is sized to match texts.
			if (this.selectedMessage.isRead()) {
				texts=new int[]{R.string.polish_command_select,
								R.string.polish_command_delete,
								R.string.menu_Aktualisieren};
				results=new int[3];
			} else {
				texts=new int[]{R.string.polish_command_select,
								R.string.menu_Aktualisieren};
				results=new int[2];
			}
			
			// This fragment is the listener, so the user's choice arrives in
			// onContextItemSelected.
			this.actionDialog=HtdDialog.showIndexedContextMenu(this.getActivity(), 
			  	   											     texts,
			  	   											     results,
 															     "",
															     this);
			this.actionDialog.show();
			
	    }

		// Returning true in both branches consumes the long press, so no normal item click follows
		// it.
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
			AsyncRequestLauncher.startRequest(this, this.getActivity(), "generic.SyncTicketStoreProzess",  null, "syncStore", null, null,   true, false, true, false);
			result=true;
		}
		return result;
		 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The list is reloaded from the database on every resume.
		this.showMessages();
		
	}
	
}
