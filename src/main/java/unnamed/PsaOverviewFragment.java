/*
 * Shows the routes found between a start and a destination name, and turns a tapped route into a
 * ticket configuration. On resume it either starts an asynchronous
 * generic.PreisstufenAuskunftProzess request or, when JourneySearch already holds routes, calls
 * onDataAvailable directly so the stored routes fill the list. A tap stores a fresh TicketParams
 * in FragmentRouter and applies the route to it. If that succeeds, onComplete runs at once;
 * otherwise a tariff download starts with this fragment as listener. onComplete picks the
 * parameter ID sequence and opens the next fragment through FragmentFactory.
 */
package unnamed;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PsaOverviewFragment extends BaseFormFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, DataListener,
		NavigationListener {

	/**
	 * Maps with the keys title and icon, one per route; rebuilt on each onDataAvailable call and
	 * bound to the list by setupResultList.
	 */
	private ArrayList results;
	
	private AdapterView resultList;
	
	private String startName = "";
	
	private String destName = "";	
	
	/**
	 * Active kvp ID from the HTD preferences, or -1 when none is stored.
	 */
	private int kvpId;
	
	/**
	 * Route tapped last; onComplete reads it, so it has to be set before onComplete runs.
	 */
	private TripOption selectedItem;
	
	/**
	 * Only its kvp ID is used here, as the query's search type.
	 */
	private PsaParams searchParams = null;

	public PsaOverviewFragment() {
	}
	
	/**
	 * Used by PsaParamsFragment. The no-argument constructor leaves both names empty and
	 * searchParams null.
	 */
	public PsaOverviewFragment(String start, String dest, PsaParams params) {
		startName = start;
		destName = dest;
		searchParams = params;
	}	
	
	/* 
	 * Vorbereitungen für das Request der möglichen Routen
	 */
	private void startPsaRequest(JourneyQuery query) {
		
		// The dialog and this fragment, as DataListener, go to AsyncRequestTask; the type string
		// given here is the one onDataAvailable checks.
		Dialog dlg = HtdDialog.createWorkingDialog(getActivity());	
		
		new AsyncRequestTask(this, dlg, "generic.PreisstufenAuskunftProzess").execute(new String[] {
				JourneySearch.buildLocationParams(query), "inf", null });
		
	}
	
	/*
	 * Request zur Ermittlung der möglichen Routen bauen
	 */
	private JourneyQuery createRequest() {		
						
		FareConfig conf = FareConfig.getInstance(getActivity());
        
        // The count of the first item in the fare configuration becomes the query's ticket count.
        TicketProperties ticket = conf.getItem(0, 0);
        int ticketSelection = ticket.count;        
        
        SharedPreferences prefs = getActivity().getSharedPreferences("HTD", android.content.Context.MODE_PRIVATE);
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
		
        JourneyQuery query = new JourneyQuery();
        query.setPassengerCount(kvpId);
        query.setTicketCount(ticketSelection);
        query.setSearchType(searchParams.getKvpId()); 
        query.setFromId(4);
        query.setProductGroup(4);
        
        // Start
        query.setFromName(startName);
        // Ziel 
        query.setDateText(destName);        
        
        query.setPageSize(2); 
        
        return query;
      
	}
	
	private void setupResultList() {		
        
        // Liste mit Icons	
        resultList = (ListView) findView(R.id.lv_vba_result);
        
        resultList.setOnItemClickListener(this);
        
        // Create the adapter                                                
        SimpleAdapter adapter = new SimpleAdapter(getActivity(),
        		results, 
        		R.layout.htd_psa_eintrag_mit_icon,        					
                new String[] {"title", "icon"}, 
                new int[] { R.id.text1, R.id.imageView1 });
        
        // Set the adapter        
        resultList.setAdapter(adapter);
        
        FareConfig config = FareConfig.getInstance(getActivity());
        
		// Ticketname einblenden
        int kvpFares = GlobalUtils.lowestSetBitIndex(FragmentRouter.getTicketSelection().paramBits[0]);
        // The index of the lowest set bit in the first parameter word of the current ticket
        // selection picks the label shown as page title.
        String ticketName = config.getSelectionLabel(kvpFares, 1);
		showPage(ticketName);
	}
	
	@Override
	protected String getLogTag() {
		return "PSAOverview";
	}	
	
	@Override
	public void onDataAvailable(final String type) {				
		
		// Gefundene Routen
		if (type.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
			// An empty pending message means success; any other text is shown as the error,
			// together with the no-result string.
			String message = ProcessDataHandler.takePendingMessage();
			if (message.length() <= 0) {

	            Log.e(getLogTag(), "PSA done!");
	            
	            // Ergebnisse fuer die ListViews
	            results = new ArrayList();
	            
	            // One row is added per route, in route order, so a list position maps straight to
	            // JourneySearch.getRoutes().get(pos) in onItemClick.
	            Vector routes = JourneySearch.getRoutes();
	            for (Iterator iter = routes.iterator(); iter.hasNext();) {
					TripOption trip = (TripOption) iter.next();
					
					// 2-spaltig
					Map item = new HashMap();
                    // Appending an empty string turns the detail into text, and a null detail into
                    // "null".
                    item.put("title", trip.getDetail() + "");
                    item.put("icon", R.drawable.ic_eintrag);
					                   
                    results.add(item);					
				}								
			
	            setupResultList();	
			
			} else {
				 showErrorDialog(message,
				 getString(R.string.err_keine_PSA_Ergebnisse));
			}			
		}			
		
	}
	
	@Override
	public void onComplete() {
		
		// The route is applied again here, because onComplete is also reached after a tariff
		// download, and the filtered items are then read.
		TicketParams params = FragmentRouter.getTicketSelection();		
		params.applyRoute(selectedItem.getProduktParameter(), selectedItem.getPv(), selectedItem.getVias(), 2);
		
		List fields = params.getFilteredItems();	

		// genau 1 Treffer -> Ticket wurde gewählt
		if (fields.size() == 1) {
			FragmentRouter.getTicketSelection().setParamIds(
					((Screen2Item) fields.get(0)).getNextParams());
			Log.e(getLogTag(), "genau 1 treffer -> wurde gewählt");			
		} else {
			Log.e(getLogTag(), "kein treffer -> standart");
			int[] la;
			// With fromToFlag 0 the texts at indexes 7 and 8 are cleared and the sequence includes
			// 9; with any other value, 9 is left out.
			if (params.fromToFlag == 0) {
				params.paramTexts[7] = "";
				params.paramTexts[8] = "";

				int[] l = { 1, 7, 8, 9, 2, 11, 3, 4, 5, 6 };
				la = l;
			} else {
				int[] l = { 1, 7, 8, 2, 11, 3, 4, 5, 6 };
				la = l;
			}

			// Konfigurationsfragenarray setzen
			FragmentRouter.getTicketSelection().setParamIds(la);
		}
		
		// The next fragment receives the chosen parameter IDs and the full query string of the
		// current selection.
		Bundle arguments = new Bundle();
		arguments.putIntArray("nextParams",
				FragmentRouter.getTicketSelection().getParamIds());
		arguments.putString("currTicket",
				FragmentRouter.getTicketSelection().buildFullQuery());			
		
		showFragment(FragmentFactory.resolveFragment(	arguments, null));					

	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		resultList = (ListView) findView(R.id.lv_vba_result);		
		        
        // Clickevent für die Kurzanzeige
        resultList.setOnItemClickListener(this);
        
        // Routendetails normal deaktiviert
        findView(R.id.screen_vba_overview_footer)
				.setVisibility(View.GONE);
        
        // kvpId is also read here because createRequest only runs when no routes are stored, and
        // onItemClick needs the ID for the tariff download.
        SharedPreferences prefs = getActivity().getSharedPreferences("HTD", android.content.Context.MODE_PRIVATE);
        kvpId = prefs.getInt("ACTIVE_KVP", -1);
        
	}

	@Override
	public void onClick(View v) {	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i(getLogTag(),"onCreateView()");						
		
		View v = inflater.inflate(R.layout.screen_vba_overview, container, false);
		
		return v;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {

		// pos indexes the route list directly, matching the order in which results was built.
		Log.e(getLogTag(), ((TripOption) (JourneySearch.getRoutes()
				.get(pos))).getTitle());		                

        // zentrale Parameterklasse: hier wird das ausgewählte Ticket gespeichert				
		TripOption trip = (TripOption) (JourneySearch.getRoutes().get(pos));
		// A new TicketParams replaces any earlier selection before the route is applied, so
		// nothing from a previous tap carries over.
		TicketParams params = new TicketParams();
		FragmentRouter.setTicketSelection(params);
		
		// versuche einen direkten Ticketname abzuleiten
		boolean success = params.applyRoute(trip.getProduktParameter(), trip.getPv(), trip.getVias(), 2);	
		// Stored before either branch so that onComplete, whether called directly or after the
		// download, can read the route.
		selectedItem = trip;
		
		// keine eindeutige Tarifzuordnung möglich
		if (!success) {
			
            // Anforderung der Tarifinformationen
            DownloadController contr = new DownloadController(getActivity(), getActivity(), this);
            // The tariff download is started with this fragment as listener; onComplete is then
            // called by the controller.
            contr.downloadTariffs(kvpId, trip.getPv());           
            
		} else {
			
			// Ticket anzeigen
			onComplete();
		}		
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Log.i(getLogTag(), "onResume()");
		
		// Titel ändern
		showPage(getString(R.string.menu_PSA));		
		
		// Herkunft
		TextView start = (TextView) findView(R.id.tv_Start);
		start.setText(startName);
		
		// Ziel
		TextView dest = (TextView) findView(R.id.tv_Ziel);
		dest.setText(destName);
		
		// Routensuche durchführen
		if ((JourneySearch.getRoutes().size() == 0))
			startPsaRequest(createRequest());
		else 
			onDataAvailable("generic.PreisstufenAuskunftProzess");																														
		
	}

}
