/*
 * Shows a help menu with five fixed rows and opens the chosen one as a web page. onCreateView
 * works out the server for the active tariff: it reads the tariff id from the database config,
 * falls back to shared preferences, and derives two URL prefixes from that tariff's registration
 * URL. onResume rebuilds the rows and binds them to main_listview. A click matches the row's title
 * against the string resources, builds the page URL from one of the two prefixes, and shows it in
 * a WebViewFragment. The prefixes must be set in onCreateView before any click.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class HelpFragment extends BaseFormFragment implements AdapterView.OnItemClickListener {

	/**
	 * Row maps in display order; onItemClick indexes this list by list position, so it must be the
	 * same list the adapter shows.
	 */
	private ArrayList menuItems = new ArrayList();

	private void buildMenuItems() {
		menuItems = new ArrayList();

		int[][] items = {
			// Icon      Title
			{R.drawable.ic_hilfe_2,    R.string.menu_FAQ},
			{R.drawable.ic_phone,      R.string.menu_Kontakt},
			{R.drawable.ic_doc,        R.string.menu_Impressum},
			{R.drawable.ic_paragraph,  R.string.menu_AGB},
			{R.drawable.ic_doc,        R.string.menu_DS},
		};
		
		for(int row=0;row<items.length;row++) {
			HashMap item = new HashMap();
			// The keys "icon" and "title" are the ones the SimpleAdapter in onResume binds to the
			// row views.
			item.put("icon",  items[row][0]);
			item.put("title", this.getText(items[row][1]).toString());
			menuItems.add(item);
		}

	}

	private ListView listView = null;
	
	private String baseUrl = "";
	
	private String rootUrl = "";

	@Override
	protected String getLogTag() {
		return "Hilfe";
	}


	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		this.listView = (ListView) this.getActivity().findViewById(R.id.main_listview);
		this.listView.setOnItemClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Info-Page
		showPage(getString(R.string.menu_Hilfe));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("Hilfe", "onCreateView - used to read data from DB");

		
		int kvp        = 0;
		// A missing or non-numeric config value makes parseInt throw; kvp then stays 0, which
		// selects the shared-preferences fallback on the next line.
		try { kvp = Integer.parseInt(HandyTicketDatabase.getInstance(this.getActivity()).getConfigValue("pkvp")); } catch (NumberFormatException nfe) { }
		if (kvp==0) kvp=this.getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", 0);
		KvpRecord tarif = HandyTicketDatabase.getInstance(this.getActivity()).getTarif(kvp);
		final String url     = tarif.getRegUrl();
		final int      posX  = url.indexOf("/x/");
		// Keeps everything up to and including "/x/" and appends the tariff id. For example,
		// "a/x/register.flow" with kvp 7 gives posX 1 and baseUrl "a/x/7". rootUrl drops
		// "register.flow" and gives "a/x/".
		this.baseUrl=url.substring(0,posX+3)+kvp;
		this.rootUrl=url.replace("register.flow", "");
		
		View rootView = inflater.inflate(R.layout.frag_list, container, false);
		return rootView;
		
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
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		HashMap item=(HashMap)menuItems.get(position);
		String  title=(String)item.get("title");
		
		// Language-specific prefix. For example, baseUrl "a/x/7" with a German default locale
		// gives "a/x/7/de/".
		String lang = this.baseUrl+"/"+Locale.getDefault().getLanguage()+"/";
		
		String url   = "";

		// Rows are identified by their visible title text. FAQ and AGB come from rootUrl, the
		// other pages from the language prefix, and a title that matches nothing leaves url empty.
		if (0 == title.compareTo(getText(R.string.menu_FAQ).toString())) { 
			url=this.rootUrl+"faq.html";
		} else if (0 == title.compareTo(getText(R.string.menu_Kontakt).toString())) { 
			url=lang+"kontakt.html";
		} else if (0 == title.compareTo(getText(R.string.menu_Impressum).toString())) { 
			url=lang+"impressum.html";
		} else if (0 == title.compareTo(getText(R.string.menu_DS).toString())) { 
			url=lang+"datenschutz.html";
		} else if (0 == title.compareTo(getText(R.string.menu_AGB).toString())) { 
			url=this.rootUrl+"agb.html";
		}
		
		Log.i("Hilfe", "Öffne URL "+url);
		
		WebViewFragment page = new WebViewFragment();
		page.setUrl(title);
		
		page.setInitialUrl(url);
		showFragment(page);		
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Log.i("Hilfe", "onResume()");
		
		// The rows are rebuilt on each resume, so the titles are read again from the current
		// resources.
		this.buildMenuItems();
		
		this.listView = (ListView)this.findView(R.id.main_listview);
		
		SimpleAdapter a = new SimpleAdapter(this.getActivity(), menuItems, R.layout.menu_row, new String[] {"title", "icon"}, new int[] { R.id.txt_title, R.id.img_user });
		this.listView.setAdapter(a);

	}
	
 
}
