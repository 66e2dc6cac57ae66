/*
 * Collects a start and a destination entry, checks them against zone names loaded for the active
 * kvp ID and the configured destination code, and opens PsaOverviewFragment with both texts.
 * onCreate loads the first PSA parameter set from FareConfig. onActivityCreated decodes its flag
 * word into input options and loads the suggestions. onResume binds the text fields, the
 * suggestion adapters and the search button, so key and click handling depend on onResume having
 * run. Enter or Search on a field validates the text, may start an asynchronous lookup, and may
 * cut the text back to a suggestion.
 */
package unnamed;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PsaParamsFragment extends BaseFormFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, DataListener {
	
	private PsaParams params = null;
    private AutoCompleteTextView startEdit = null;
    private AutoCompleteTextView destEdit = null;
    private Button searchButton = null;
    private String startText = "";
    private String destText = "";       
    private String zoneCode = "";
    private int paramFlags = 0;
    /**
     * Loaded zone names. The autocomplete adapters, validateInput and trimToMatch all use this
     * array, which stays empty until onActivityCreated.
     */
    private String[] suggestions = {};
    private boolean allowFree = false;
    /**
     * Set once validateInput has finished its checks; onKey resets it before each validation, so
     * every key release checks again.
     */
    private boolean queried = false;
    private boolean matched = false;
    private boolean onlyDigits = false;
    private boolean spareFlag = false;
    private boolean allowEmpty = false;
    private boolean searchOnType = false;
    private boolean autoSearch = false;
    private boolean arrivalMode = false;  
    private int kvpId = 0;   
	
	public PsaParamsFragment() {
		
	}	
	
	/**
	 * Copies the list into the array in iteration order, casting each element to String; an empty
	 * list gives an empty array.
	 */
	private void setSuggestions(List fromToZones) {
		
		suggestions = new String[fromToZones.size()];
		int i = 0;
		for (Iterator iter = fromToZones.iterator(); iter.hasNext();) {
			String entry = (String) iter.next();
			suggestions[i++] = entry;
		}		
		
	}
	
	/**
	 * Builds the XML request body from elements: rqp is ort for an arrival entry and vba
	 * otherwise, followed by the ticket count of the first fare item, the kvp ID and the entered
	 * name. Only non-arrival requests add the current date, the time and an isArrival element.
	 */
	private void requestSearch(boolean arrival, String entryName) {
		
		StringBuffer content = new StringBuffer();
		
		 // wenn Die Eingabe eine Ankunfts-Adresse ist
        if (arrival) {
        	content.append(GlobalUtils.buildXmlElement("rqp", "ort", null, null));
        } else {
        	content.append(GlobalUtils.buildXmlElement("rqp", "vba", null, null));
        }
        
        FareConfig conf = FareConfig.getInstance(getActivity());
        
        TicketProperties ticket = conf.getItem(0, 0);
        int ticketSelection = ticket.count;
		content.append(GlobalUtils.buildXmlElement("orgPv", Integer.toString(ticketSelection), null, null));		
		
        content.append(GlobalUtils.buildXmlElement("orgId", Integer.toString(kvpId), null, null));
        
        content.append(GlobalUtils.buildXmlElement("ortVon", entryName, null, null));
        
        // Datum und Uhrzeit
        if (!arrival) {
	        Calendar cal = Calendar.getInstance();
	        // The date text and the time text are joined and then cut: the first 10 characters
	        // become datum and characters 10 to 14 become zeit. This needs a date part of exactly
	        // 10 characters and a time part of at least 5.
	        String dateTime = DateUtil.formatGermanDate2(cal) + DateUtil.formatTime2(cal);
	        content.append(GlobalUtils.buildXmlElement("datum", dateTime.substring(0, 10), null, null));
	        content.append(GlobalUtils.buildXmlElement("zeit", dateTime.substring(10, 15), null, null)); 
	        content.append(GlobalUtils.buildXmlElement("isArrival", "true", null, null));
        }
       
        Dialog dlg = HtdDialog.createWorkingDialog(getActivity());
        
        // The answer comes back through onDataAvailable with the type generic.AuskunftProzess.
        new AsyncRequestTask(this, dlg, "generic.AuskunftProzess").execute(new String[] {
        		content.toString(), "inf", null });      
	}
	
	/**
	 * Returns 8000 for an empty entry when empty input is not allowed, 8001 for a non-numeric
	 * entry that matches no suggestion when free text is not allowed, and 0 otherwise. The checks
	 * and lookups run only while queried is false; later calls return 0 at once.
	 */
	private int validateInput(String entryName) {
	
		if (!queried) {					
			
	        // Die Eingabe mit der erlaubten Liste vergleichen
	        matched = false;
	        for (int i = 0; i < suggestions.length; ++i) {
				if (entryName.compareToIgnoreCase(suggestions[i]) == 0) {
					matched = true;
					// The listed spelling replaces the typed case for the lookup below, e.g. typed
					// "nord" becomes "Nord" if that is a suggestion. The caller's text is not
					// changed.
					entryName = suggestions[i];
					break;
				}
			}        
	        
	        boolean digits = GlobalUtils.isNumeric(entryName);	        
	        
	        // Nur nicht-Leere Strings, falls nicht explizit verboten
	        if ((entryName.length() == 0) && !allowEmpty) {
	        	return 8000; 
	        }
	
	        // Entweder offen fuer alles oder nur aus der Tarifgebietsliste
	        if (!digits && !allowFree && !matched) {
	        	return 8001;
	        }
	        
	        // Falls nur Zahlen erlaubt sind, pruefen wir das hier        
	        if (digits) {
	            // Without the digits-only option, a numeric entry returns 0 here, which skips the
	            // lookups and leaves queried false.
	            if (!onlyDigits) {
	            	return 0;
	            }
	            // Fuehrende Nullen verwerfen
	            int code = Integer.parseInt(entryName);
	            entryName = Integer.toString(code);
	        }
	        
	        // Feld geht uns als Ankunft hier
	        if (arrivalMode && !digits) {
	        	requestSearch(true, entryName);
	        } 
	        // Nicht im Index, Tarifgebietssuche anfordern
	        else if (searchOnType && !matched || autoSearch) {
	        	requestSearch(false, entryName);
	        }
	        
	        queried = true;
	    }
		
		return 0;     

	}
	
	/*
	 * Text vom Ende her so lange kuerzen,
	 * bis ein Eintrag der Liste damit beginnt.
	 */
	private String trimToMatch(String text) {
		String zipCode = text;
		boolean foundMatch = false;
		while ((foundMatch == false) && (zipCode.length() > 0)) {
			int tLen = zipCode.length();
			// Alle Eintraege durchsuchen
			for (int i = 0; i < suggestions.length; ++i) {
				int aLen = suggestions[i].length();
				// Vom Eintrag hoechstens so viele Zeichen vergleichen, wie die Eingabe lang ist
				if (tLen < aLen)
					aLen = tLen;
				String entryPrefix = suggestions[i].substring(0, aLen);
				if (entryPrefix.compareToIgnoreCase(zipCode) == 0) {
					// Wir haben was passendes gefunden, ersatz vorbereiten
					foundMatch = true;
					zipCode = suggestions[i];
					break;
				}
			}
			if (foundMatch == false) {
				// Letztes Zeichen wegnehmen
				--tLen;
				zipCode = zipCode.substring(0, tLen);
			}
		}
		return zipCode;
	}	
	
	@Override
	protected String getLogTag() {
		return "PSAParams";
	}	
	
	@Override
	public void onDataAvailable(final String type) {
		
        // Ergebnis auf die erste Eingabe
        if (type.compareTo("generic.AuskunftProzess") == 0) {        	
            Log.e(getLogTag(), "onDataInFromToZone");       
        }		
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.i(getLogTag(), "onActivityCreated()");
		
        SharedPreferences prefs = getActivity().getSharedPreferences("HTD", android.content.Context.MODE_PRIVATE);
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
        
        // The destination code of the parameter set selects which zone list is loaded.
        zoneCode = params.getDestCode();
                
        paramFlags = params.getFlags(); 
        
		// Each bit of the flag word turns on one option: 1 a lookup for unmatched entries, 2 free
		// text, 4 empty input, 8 normalising numeric entries and letting them reach the lookups,
		// 16 a lookup for every entry, and 32 an arrival lookup for non-numeric entries. For
		// example, 5 turns on 1 and 4.
		searchOnType = ((paramFlags & 1) == 1);
        allowFree = ((paramFlags & 2) == 2);
        allowEmpty = ((paramFlags & 4) == 4);
        onlyDigits = ((paramFlags & 8) == 8);
        autoSearch = ((paramFlags & 16) == 16);
        arrivalMode = ((paramFlags & 32) == 32);
        
		
		// Tarifgebiete aus der Datenbank holen
		HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
		List zones = db.getWortlist(kvpId, zoneCode);
		setSuggestions(zones);	
        
	}

	@Override
	public void onClick(View v) {
		
		PsaOverviewFragment fragment = null;
		
		// The typed texts are read when the button is clicked, and old routes are cleared so that
		// the overview requests new ones.
		if (v == searchButton) {        
			
			// Bestehende Daten löschen und neue Suche starten
			JourneySearch.clearRoutes();
			
			startText = startEdit.getText().toString();
            destText = destEdit.getText().toString();			
			
			// Routendarstellung					
			fragment = new PsaOverviewFragment(startText, destText, params);					
        }
		
		showFragment(fragment);		
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Only the first PSA parameter set is used. onActivityCreated and onResume read it, so it
        // has to be loaded here first.
        params = FareConfig.getInstance(getActivity()).getPsaItem(0);
       
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.screen_psa_params, container, false);
		
		return v;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		Log.d(getLogTag(), "onFocusChange: " + v.getId() + " / " + hasFocus);
		
        if ((v == startEdit) && hasFocus) {
            onClick(startEdit);
        } else  if (v == destEdit){
            onClick(destEdit);
        }		
		
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_ENTER)
				|| (keyCode == KeyEvent.KEYCODE_SEARCH)) {
			// Enter- oder Suchtaste: Eingabe validieren
			if (event.getAction() == KeyEvent.ACTION_UP) {

				// Reset so that validateInput checks the text again on every Enter or Search
				// release.
				queried = false;
				if (v.getId() == startEdit.getId()) {
					String t = startEdit.getText().toString();
					// Drops a trailing newline left by Enter.
					String newText = t.endsWith("\n") ? t.substring(0, t.length() - 1) : t;

					// Ueberpruefen und ggf. anfordern lassen
					int ret = validateInput(newText);
					// A rejected entry is cut back to the longest prefix of a suggestion and
					// completed to that suggestion, or emptied if none matches; setText below then
					// shows the result.
					if (ret == 8001 || ret == 8000) {
						newText = trimToMatch(newText);
					}

					// Ergebnis anpassen, falls erzeugt
					startEdit.setText(newText);
					startText = newText;
					
					// Focus auf das zweite Feld wechseln
					destEdit.requestFocus();
					
					handled = true;
					
				} else if (v.getId() == destEdit.getId()) {
					String t = destEdit.getText().toString();
					String newText = t.endsWith("\n") ? t.substring(0, t.length() - 1) : t;
					
					int ret = validateInput(newText);
					
					if (ret == 8001 || ret == 8000) {
						newText = trimToMatch(newText);
					}
		
					// Ergebnis anpassen
					destEdit.setText(newText);
					destText = newText;
					
					// Bei vollstaendigem Eintrag...
					if (startText.length() > 0) { 
						// ...die Übersicht starten
						JourneySearch.clearRoutes();
						PsaOverviewFragment psaFragment = new PsaOverviewFragment(
								startText, destText, params);
						showFragment(psaFragment);
						
						
					} else {
						// Focus auf das erste Feld wechseln
						startEdit.requestFocus();
					}					
					
					handled = true;
				}
			}
		}
		// Only the handled releases of Enter and Search return true. The field itself processes
		// the key-down event, which is why the text may end in a newline.
		return handled;
		
	}	
	
	@Override
	public void onResume() {
		super.onResume();

		// Titel ändern
		showPage(getString(R.string.menu_PSA));        
        
        // Form-Elemente
		startEdit = (AutoCompleteTextView) findView(R.id.vba_start_edittext);
		// The widgets are looked up and bound again on every resume, and startText and destText
		// are put back, so entries survive a return from the overview.
		startEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ort,
                0, 0, 0);
		if (StringUtils.isNotEmpty(params.getStartName()))
			startEdit.setHint(params.getStartName());
		
		// Both adapters wrap the suggestions array that onActivityCreated filled before onResume
		// runs.
		ArrayAdapter<String> startAdapter = new ArrayAdapter<String>(getActivity(),
												R.layout.psa_suggest_item,
												suggestions);
		startEdit.setAdapter(startAdapter);
		startEdit.setOnKeyListener(this);
		startEdit.setText(startText);
		
		destEdit = (AutoCompleteTextView) findView(R.id.vba_destination_edittext);
		destEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ort,
                0, 0, 0);
		if (StringUtils.isNotEmpty(params.getDestName()))
			destEdit.setHint(params.getDestName());		
		
		ArrayAdapter<String> destAdapter = new ArrayAdapter<String>(getActivity(),
												R.layout.psa_suggest_item,
												suggestions);		 
		
		destEdit.setAdapter(destAdapter);
		destEdit.setOnKeyListener(this);
		destEdit.setText(destText);
		
		searchButton = (Button) findView(R.id.vba_suche_button);
		searchButton.setOnClickListener(this);
		searchButton.setOnFocusChangeListener(this);			
		
	}	
	
}
