/*
 * Shows the user's purchased tickets and stored ticket sections in one list with two tabs, read
 * from HandyTicketDatabase. reloadData rebuilds rows (and tickets or sections) for the current
 * tabMode, and refreshList binds rows to listView with that tab's layout, or a placeholder when
 * there is nothing to show. A long press stores the ticket in selectedTicket and opens a context
 * menu, whose choice onContextItemSelected carries out: buy again, save a favourite, delete,
 * cancel with a PIN, or sync with the server. Server replies come back through onDataAvailable and
 * organisation switches through onComplete, and each of these leads to a new screen or a reloaded
 * list.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * tabMode 1 shows tickets and tabMode 2 shows sections, and most handlers below branch on it
 * before doing anything.
 */
public class PurchasedTicketsFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DataListener, DialogListener,
		NavigationListener {

	private ListView listView = null;

	/**
	 * Filled by reloadData in the same order as rows, so a list position in tab 1 indexes straight
	 * into it.
	 */
	private java.util.List tickets = null;
	/**
	 * Holds the sections of the active organisation; a list position in tab 2 indexes into it, and
	 * onCreateView also uses it to decide whether the tab bar is shown.
	 */
	private Vector         sections = null;

	/**
	 * Set by a long press or openTicket and read by onContextItemSelected, which clears it once
	 * the action has run.
	 */
	private Authorization selectedTicket       = null;
	private SectionRecord selectedSection  = null;
	private HtdDialog     ticketMenuDialog     = null;
	private HtdDialog     stornoPinDialog  = null;
	private Dialog        hintDialog      = null;
	private String        pin                  = "";
	/**
	 * Keeps the ticket id while the PIN dialog is open, because selectedTicket is cleared before
	 * the user confirms the PIN.
	 */
	private String ticketNumber = "";

	private boolean navigateToNext = true;
	/**
	 * Favourite string of the chosen ticket, kept so onComplete can load it after the switch
	 * finishes.
	 */
	private String switchFavorite = "";

	private Button tabOneButton = null;
	private Button tabTwoButton = null;
	/**
	 * Starts on the ticket tab; selectTab is the only place that changes it.
	 */
	private int tabMode = 1;

	/**
	 * Each map holds the keys that refreshList hands to SimpleAdapter, such as "title", "icon",
	 * "preis" or "verf".
	 */
	private ArrayList<HashMap<String, ?>> rows = new ArrayList<HashMap<String,?>>();

	@Override
	protected String getLogTag() {
		return "GekaufteTickets";
	}

	@Override
	public void onContextItemSelected(Dialog dialog, int action, final int id, final String tag) {
		// In tab 2 nothing happens here: the action is ignored and the dialog is neither dismissed
		// nor is selectedTicket cleared.
		if(tabMode == 1) {
			if(dialog == ticketMenuDialog) {
				if(id == R.string.polish_command_tick_nochmal) {
					// navigateToNext decides in onComplete whether the organisation switch
					// ends on the ticket selection or back on this list.
					navigateToNext = true;
					switchFavorite = selectedTicket.getFavorite();
					final DownloadController download = new DownloadController(getActivity(), getActivity(), this);
					download.switchToOrg(selectedTicket.getKvpId());

				} else if(id == R.string.lbl_zu_Favoriten) {
					navigateToNext = false;
					switchFavorite = selectedTicket.getFavorite();
					// Loading the favourite first makes toProfileRecord below describe this
					// ticket, not whatever the selection held before.
					FragmentRouter.getTicketSelection().load(selectedTicket.getFavorite());
					final DownloadController download = new DownloadController(getActivity(), getActivity(), this);
					download.switchToOrg(selectedTicket.getKvpId());
					DownloadSettings.kvpId = (selectedTicket.getKvpId());

					final HandyTicketDatabase hDB = HandyTicketDatabase.getInstance(getActivity());
					// storeFavorit returning true picks the saved message; false picks the message
					// for an already stored favourite.
					int resText = hDB.storeFavorit(FragmentRouter.getTicketSelection().toProfileRecord())
							? R.string.msg_TicketFavoritGespeichert : R.string.msg_TicketFavoritBereitsGespeichert;
					Toast.makeText(getActivity(), getString(resText), Toast.LENGTH_SHORT).show();

				} else if(id == R.string.polish_command_tick_rueck) {
					// buying the return trip is not supported, always ends in the error dialog
					switchFavorite = selectedTicket.getFavorite();
					try {
						final DownloadController download = new DownloadController(getActivity(), getActivity(), this);
						download.switchToOrg(selectedTicket.getKvpId());
						throw new Exception();
					} catch(final Exception e) {
						this.showErrorDialog(getString(R.string.err_keine_rueckfahrt),
								"Kauf der Rückfahrt nicht möglich");
					}

				} else if(id == R.string.polish_command_delete) {
					final HandyTicketDatabase hDB = HandyTicketDatabase.getInstance(getActivity());
					hDB.deleteBerechtigung(selectedTicket.getTicketId());

					// The row was removed from the database, so both tickets and rows are rebuilt
					// to keep list positions and data in step.
					reloadData();
					refreshList();

				} else if(id == R.string.polish_command_tick_storno) {
					final HandyTicketDatabase hDB = HandyTicketDatabase.getInstance(getActivity());
					// A non-empty "uid" config value is needed to cancel; without it the user is
					// asked to log in again.
					if(hDB.getConfigValue("uid").length() > 0) {
						final SharedPreferences prefs = GlobalUtils.getPrefs(getActivity());
						final String storedPin = prefs.getString("STORED_PIN", "");
						if(storedPin.length() == 0) {
							// show PIN-Eingabe-Dialog
							stornoPinDialog = HtdDialog.showPinEntryDialog(getActivity(), this, true);
							ticketNumber = selectedTicket.getTicketId();
						} else {
							pin = storedPin;
							// The ticket id is wrapped as the request body, so a ticket id "123"
							// is sent as "<ticket>123</ticket>" together with the stored PIN.
							final String reqXML = "<ticket>" + selectedTicket.getTicketId() + "</ticket>";
							AsyncRequestLauncher.startRequest(this, getActivity(), "web.ManageTicketsProzess",
									reqXML, "storniereTicket", pin, null, true, false, true, false);
						}
					} else {
						this.showErrorDialog(getString(R.string.err_login_again),
								"Stornierung nicht möglich");
					}
				} 
				// Menü Gekaufte Tickets-> Refresh
				else if(id == R.string.mi_UpdateList){
					final SharedPreferences prefs = GlobalUtils.getPrefs(getActivity());
					// A non-empty REG_MOB preference is taken as a registered device; only then is
					// the ticket store synced.
					if(prefs.getString("REG_MOB", "").length() != 0)
					{
						AsyncRequestLauncher.startRequest(
								this,
								getActivity(),
								"generic.SyncTicketStoreProzess",
								null,
								"syncStore",
								null,
								null,
								true,
								false,
								true,
								false);

					}
					else{
						showErrorDialog(getString(R.string.msg_FunktionErstNachLogin), "Diese Funktion steht erst nach dem Login zur Verfügung.");
					}
				}
			}
			// Cleared after every action, so callbacks arriving later must not read
			// selectedTicket.
			selectedTicket = null;
			dialog.dismiss();
		}
	}

	@Override
	public void onDataAvailable(final String form) {
		// A pending server message wins: it is shown as an error and the list is not reloaded.
		final String serverlog = ProcessDataHandler.takePendingMessage();
		if(serverlog.length() != 0) {
			super.showErrorDialog(serverlog, serverlog);
		} else {
			// Only a reply from the cancel process shows the cancelled toast; a sync reply just
			// reloads the list.
			if(form.compareTo("web.ManageTicketsProzess")==0)
				Toast.makeText(this.getActivity(), getString(R.string.info_ticket_storniert), Toast.LENGTH_LONG).show();
			reloadData();
			// The reply can arrive after the fragment has left its activity, and refreshList needs
			// the activity to build its adapter.
			if(getActivity() != null) {
				refreshList();
			}
		}
	}

	@Override
	public void onComplete() {
		// The favourite was kept when the switch started, because selectedTicket is cleared by then.
		FragmentRouter.getTicketSelection().load(switchFavorite);

		final Bundle b = new Bundle();
		// The bundle carries the parameter ids and the full query of the loaded favourite, from
		// which resolveFragment picks the next screen.
		b.putIntArray("nextParams", FragmentRouter.getTicketSelection().getParamIds());
		b.putString("currTicket", FragmentRouter.getTicketSelection().buildFullQuery());
		((HTDActivity)getActivity()).refreshDrawer();

		// True after "buy again", which goes on to the ticket selection; false after "to
		// favourites", which returns to this list.
		if(navigateToNext){
			super.showFragment(FragmentFactory.resolveFragment(b, null));
		}
		else{
			super.showFragment(this);
		}
		showPage(getString(R.string.menu_TicketGekaufte));
		ThemeUtils.reloadSettings(getActivity());

		((HTDActivity)getActivity()).highlightButton(R.id.btn_Regionen);
		((HTDActivity)getActivity()).refreshDrawer();

		JourneySearch.reset();
	}

	@Override
	public void handleBackPressed() {
		// Back always leads to the home screen instead of the previous fragment.
		getHtdActivity().clearCurrentFragment();
		getHtdActivity().handleButtonClick(R.id.btn_Home);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if(dialog == stornoPinDialog) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				pin = stornoPinDialog.getNewPinField().getText().toString();
				// A PIN of three characters or fewer sends nothing and leaves the cancellation
				// undone.
				if(pin.length() > 3) {
					final String reqXML = "<ticket>" + ticketNumber + "</ticket>";
					AsyncRequestLauncher.startRequest(this, getActivity(), "web.ManageTicketsProzess",
							reqXML, "storniereTicket", pin, null, true, false, true, false);
				}
			}
		} else if(dialog == hintDialog) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				final HtdDialog dlg = (HtdDialog)hintDialog;
				final boolean showAgain = dlg.isShowAgain();
				// When the user unticks show-again, the flag is stored under the same key that
				// showKeyedMessage was given, so the hint is not shown again.
				if(!showAgain) {
					final SharedPreferences.Editor prefs =
							getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).edit();
					prefs.putBoolean("DO_NOT_SHOW_MEHRFAHRTEN", true);
					prefs.commit();
				}
			}
		} else {
			// Any other dialog is just dismissed.
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(final View v) {
		if(v == tabOneButton) {
			selectTab(1);
		} else if(v == tabTwoButton) {
			selectTab(2);
			// The hint is shown each time the section tab is picked; showKeyedMessage receives the
			// preference key that the positive button may set.
			hintDialog = HtdDialog.showKeyedMessage(getActivity(),
					getString(R.string.title_Hinweis),
					getString(R.string.msg_Mehrfahrtenkarten),
					R.drawable.ic_info_2,
					R.string.polish_command_ok,
					this, true,
					"DO_NOT_SHOW_MEHRFAHRTEN");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the ticket tab gets the update menu; the section tab uses the base class menu.
		if(tabMode == 1){
			inflater.inflate(R.menu.main_menu_update, menu);
		}
		else{
			super.onCreateOptionsMenu(menu, inflater);
		}  
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.frag_list_tabs, container, false);

		listView = (ListView) view.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		tabOneButton = (Button) view.findViewById(R.id.btn_tab_1);
		tabTwoButton = (Button) view.findViewById(R.id.btn_tab_2);
		final HandyTicketDatabase helper = HandyTicketDatabase.getInstance(getActivity());
		// With no sections for the active organisation the tab bar is hidden and the tab buttons
		// get no listeners, so the list stays on tab 1.
		sections = (Vector) helper.getAbschnitte(getActiveKvp());
		if(sections == null || sections.size() <= 0) {
			view.findViewById(R.id.ll_reiter).setVisibility(View.GONE);
		} else {
			tabOneButton.setOnClickListener(this);
			tabTwoButton.setOnClickListener(this);
			selectTab(tabMode);
		}

		return view;
	}

	@Override
	public void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
		if(tabMode == 1) {
			// initialized is true while the placeholder row is shown, and clicks on it must not
			// reach openTicket.
			if(!initialized) {
				openTicket(position);
			}
		} else if(tabMode == 2) {
			if(!initialized) {
				selectedSection = (SectionRecord)(sections.get(position));
				// A non-zero result from load means the section cannot be used here: a hint is
				// shown and the section is deleted from the database.
				if(FragmentRouter.getTicketSelection().load(selectedSection.getXml()) != 0) {
					HtdDialog.showResourceMessage(getActivity(), R.string.title_Hinweis,
							R.string.err_abschnitt_alte_tarifversion, R.string.polish_command_ok, null, true);
					final HandyTicketDatabase helper = HandyTicketDatabase.getInstance(getActivity());
					helper.deleteAbschnitt(selectedSection);
				} else {
					final Bundle b = new Bundle();
					b.putIntArray("nextParams", FragmentRouter.getTicketSelection().getParamIds());
					b.putString("currTicket", FragmentRouter.getTicketSelection().buildFullQuery());
					super.showFragment(FragmentFactory.resolveFragment(b, null));
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView parent, final View v, final int position, final long id) {
		boolean ret = true;
		if(tabMode == 1) {

			final java.util.Vector labels = new java.util.Vector();
			final java.util.Vector flags = new java.util.Vector();
			final SharedPreferences prefs = GlobalUtils.getPrefs(getActivity());
			final String uuid_reg = prefs.getString("REG_MOB", "");

			// On the placeholder a long press syncs the ticket store instead of opening a menu,
			// but only for a registered device.
			if(initialized){
				// The checks compare contents, so a stored empty number counts as not logged in.
				if(uuid_reg.length() != 0){
					AsyncRequestLauncher.startRequest(
							this,
							getActivity(),
							"generic.SyncTicketStoreProzess",
							null,
							"syncStore",
							null,
							null,
							true,
							false,
							true,
							false);
					ret = true;
				}
				else{
					showErrorDialog(getString(R.string.msg_FunktionErstNachLogin), "Diese Funktion steht erst nach dem Login zur Verfügung.");
					ret = true;
				}

			}
			else{
				selectedTicket = (Authorization)tickets.get(position);
				// Buy again and save as favourite are offered only when the ticket has a favourite
				// string.
				if(selectedTicket.getFavorite().length() != 0) {
					labels.add(R.string.polish_command_tick_nochmal);
					flags.add(0);
					labels.add(R.string.lbl_zu_Favoriten);
					flags.add(0);

				}
				// An empty barcode offers deletion; otherwise cancellation is offered only while
				// now is before the parsed deadline, and an unparsable deadline gives no
				// cancellation.
				if(selectedTicket.getBarcode().length() == 0) {
					labels.add(R.string.polish_command_delete);
					flags.add(0);
				} else {
					final Calendar cancelDt = DateUtil.parseXmlDate(selectedTicket.getCancelDeadline());
					final Calendar nowDt = Calendar.getInstance();
					if(cancelDt != null && nowDt.getTimeInMillis() < cancelDt.getTimeInMillis()) {
						labels.add(R.string.polish_command_tick_storno);
						flags.add(0);
					}
				}

				if(uuid_reg.length() != 0){
					labels.add(R.string.mi_UpdateList);
					flags.add(0);
				}

				// With no entries no menu is shown, and the press is still reported as handled.
				if(labels.size() != 0) {
					ticketMenuDialog = HtdDialog.showVectorContextMenu(getActivity(), labels, flags, "", this);
					ticketMenuDialog.show();
					ret = true;
				}
			}

		}
		// Every path leaves ret true, so a long press is always consumed and never also counts as
		// a normal click.
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;
		// The base class gets the first chance at the item; this code runs only when it declines.
		ret = super.onOptionsItemSelected(item);
		if(!ret)
		{
			int id = item.getItemId();
			if (id == R.id.menu_item_UpdateList) {
				if(tabMode == 1)
				{
					AsyncRequestLauncher.startRequest(
							this,
							getActivity(),
							"generic.SyncTicketStoreProzess",
							null,
							"syncStore",
							null,
							null,
							true,
							false,
							true,
							false);
					ret = true;
				}
				else if(tabMode == 2){
					showInfoDialogWithFlag(getString(R.string.title_Hinweis), 
							getString(R.string.msg_Mehrfahrtenkarten));
					ret = true;
				}
			}
		}

		return ret;
	}

	@Override
	public void onPause() {
		// Paired with showFragment in onResume, so the activity tracks this fragment only while it
		// is in the foreground.
		getHtdActivity().clearCurrentFragment();
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		getHtdActivity().showFragment(this);
		AnalyticsTracker.getInstance(getActivity().getApplicationContext()).trackScreen("");
		// Reloaded on every resume so changes made on other screens, like a new purchase, appear
		// in the list.
		reloadData();
		refreshList();
	}

	@Override
	public void onStart() {
		super.onStart();
		final SharedPreferences prefs = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		final String regMob = prefs.getString("REG_MOB", "");
		if(regMob.length() > 0) {
			// Starts a sync of the ticket store each time the fragment starts, but only for a
			// registered device.
			AsyncRequestLauncher.startRequest(
					this,
					getActivity(),
					"generic.SyncTicketStoreProzess",
					null,
					"syncStore",
					null,
					null,
					false,
					false,
					true,
					false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		final HandyTicketDatabase hDB = HandyTicketDatabase.getInstance(getActivity());
		// Runs whenever the fragment stops; what trimBerechtigungen keeps is decided in the
		// database class.
		hDB.trimBerechtigungen();
	}

	private void selectTab(final int tab) {
		// The disabled button marks the active tab; any other value leaves both buttons as they
		// are but still sets tabMode.
		switch(tab) {
		case 1:
			tabOneButton.setEnabled(false);
			tabTwoButton.setEnabled(true);
			break;
		case 2:
			tabOneButton.setEnabled(true);
			tabTwoButton.setEnabled(false);
			break;
		default:
			break;
		}
		tabMode = tab;
		reloadData();
		refreshList();
	}

	private void openTicket(final int index) {
		selectedTicket = (Authorization)tickets.get(index);
		final Fragment fragment = new TicketDetailFragment();
		final Bundle args = new Bundle();
		// The detail screen gets the database id from getId, not the ticket id string used for
		// cancelling.
		args.putInt("ticketId", selectedTicket.getId());
		fragment.setArguments(args);
		super.showFragment(fragment);
	}

	private void refreshList() {
		// With no rows a placeholder goes into entries, initialized is set and the click listener
		// removed, so the handlers ignore that row.
		if(rows.size() == 0) {
			addNoEntriesPlaceholder();
			initialized = true;
			final SimpleAdapter adapter = new SimpleAdapter(getActivity(),
					entries,
					R.layout.menu_row,
					new String[] {"title","icon"},
					new int[] {R.id.txt_title,R.id.img_user});
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(null);
		} else if(tabMode == 1) {
			initialized = false;
			final SimpleAdapter adapter = new SimpleAdapter(getActivity(),
					rows,
					R.layout.gekaufte_tickets_listitem,
					new String[] { "title", "gueltigVon", "icon", "preis" },
					new int[] { R.id.text1, R.id.text1a, R.id.imageView1, R.id.text2});
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} else if(tabMode == 2) {
			initialized = false;
			final SimpleAdapter adapter = new SimpleAdapter(getActivity(),
					rows,
					R.layout.gekaufte_abschnitte_listitem,
					new String[] { "title", "verf", "icon" },
					new int[] { R.id.text1, R.id.text2, R.id.imageView1});
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
		showPage(this.getString(R.string.menu_TicketGekaufte));
	}

	protected void reloadData() {
		if(tabMode == 1) {
			// A new list is built each time instead of clearing the old one, so the adapter still
			// bound keeps its data until refreshList binds the new rows.
			rows = new ArrayList<HashMap<String,?>>();
			final HandyTicketDatabase helper = HandyTicketDatabase.getInstance(getActivity());
			tickets = (List) helper.getBerechtigungen();
			for(final Object obj: tickets) {
				final HashMap<String, Object> item = new HashMap<String, Object>();
				final Authorization auth = (Authorization)obj;
				// A ticket with a barcode gets the new-ticket icon, one without gets the
				// used-ticket icon.
				if(auth.getBarcode().length() > 0) {
					item.put("icon", R.drawable.ic_ticket_new);
				} else {
					item.put("icon", R.drawable.ic_ticket_used);
				}
				String title = auth.getDescription();
				// structured title of the form "#01=...#02=...", joined from fields 01 to 04
				if(title.indexOf("#01=") != -1) {
					final HashMap<String, String> nameValues = new HashMap<String, String>();
					// Splitting "#01=Zone A#02=Adult" gives "", "01=Zone A" and "02=Adult"; the
					// loop skips the first empty part, and the title becomes "Zone A Adult".
					final String[] pairs = title.split("#");
					for(int i = 1; i < pairs.length; i++) {
						String[] keyval = pairs[i].split("=");
						// A part with no "=" or with more than one maps its first piece to an
						// empty value, so appendField skips it.
						if(keyval.length != 2) {
							keyval = new String[] {keyval[0], ""};
						}
						nameValues.put(keyval[0], keyval[1]);
					}
					title = appendField("", nameValues, "01");
					title = appendField(title, nameValues, "02");
					title = appendField(title, nameValues, "03");
					title = appendField(title, nameValues, "04");
				} else {
					title = auth.getDescription();
				}
				item.put("title", title);
				// The XML date string is parsed and shown with seconds in the "gueltigVon" column.
				item.put("gueltigVon", DateUtil.formatDateTimeSeconds(
						DateUtil.parseXmlDate(auth.getValidFrom())));
				item.put("preis", auth.getPrice());
				rows.add(item);
			}
		} else if(tabMode == 2) {
			rows = new ArrayList<HashMap<String,?>>();
			final HandyTicketDatabase helper = HandyTicketDatabase.getInstance(getActivity());
			sections = (Vector) helper.getAbschnitte(getActiveKvp());
			for(final Object obj: sections) {
				final HashMap<String, Object> item = new HashMap<String, Object>();
				final SectionRecord section = (SectionRecord)obj;
				item.put("icon", R.drawable.ic_ticket_new);

				String title = section.getTitle();

				if(title.indexOf("#01=") != -1) {
					final HashMap<String, String> nameValues = new HashMap<String, String>();
					final String[] pairs = title.split("#");
					for(int i = 1; i < pairs.length; i++) {
						String[] keyval = pairs[i].split("=");
						if(keyval.length != 2) {
							keyval = new String[] {keyval[0], ""};
						}
						nameValues.put(keyval[0], keyval[1]);
					}
					title = appendField("", nameValues, "01");
					title = appendField(title, nameValues, "02");
					title = appendField(title, nameValues, "03");
					title = appendField(title, nameValues, "04");
				} else {
					title = section.getTitle();
				}

				item.put("title", title);
				// Shows the remaining count as getValidFrom minus getCurrent over getValidFrom, so
				// 10 and 3 give "7 / 10" between the two labels.
				item.put("verf", this.getString(R.string.abschnitte_noch) + " " +
						(section.getValidFrom() - section.getCurrent()) + " / " +
						section.getValidFrom() + " " + this.getString(R.string.abschnitte_verfuegbar));
				rows.add(item);
			}
		}
	}

	/**
	 * Adds the value for key after a space and trims, so the first field starts without a leading
	 * blank; a missing or empty value leaves title unchanged, e.g. "" with "Zone A" gives "Zone
	 * A".
	 */
	private String appendField(final String title, final HashMap<String, String> values, final String key) {
		String ret = title;
		String value = values.get(key);
		if(value != null && value.length() != 0) {
			ret += " " + value;
			ret = ret.trim();
		}
		return ret;
	}

}
