/*
 * Shows configured network plans in a WebView placed inside the map layout, one plan at a time.
 * Plans come from config entries of the form name;location, collected into a name-to-location map
 * whose first valid entry becomes the default. Every switch goes through switchToNetworkPlan,
 * which records the name, enters the network-plan state and loads the location on the UI thread.
 * The current name is saved as a global value on pause and restored on resume. A menu button opens
 * a chooser when there is more than one plan or map type.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class NetworkPlanFragment extends MdvFragment
{

	protected Timer controlFadeTimer;
	private String state;
	public static final String STATE_MAP_MAP="MapFragment.Map.Normal"; 
	public static final String STATE_MAP_SATELLITE="MapFragment.Map.Satellite";
	public static final String STATE_NETWORK_PLAN="MapFragment.NetworkPlan"; 
	
	private RelativeLayout mapFrame;
	private LinearLayout rootView;
	public static final String TAB_TAG="networkplan"; 

	public NetworkPlanFragment()
	{
		super();
		this.sectionTag=TAB_TAG;
	}

	public NetworkPlanFragment(AppFragmentController appFragmentController)
	{
		super(appFragmentController);
		this.sectionTag=TAB_TAG;
	}
	
	
	private WebView    webView;
	
	/**
	 * Keys are plan names as shown to the user; values are what switchToNetworkPlan passes to
	 * loadUrl.
	 */
	private HashMap<String,String> networkNameToFilename;
    private List<MapType> availableMapTypes;
	/**
	 * Name of the plan last switched to, saved under MapState on pause so onResume can restore it.
	 */
	private String lastNetworkPlanName;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		
		// Re-created instances come through the no-arg constructor without a controller, so the
		// activity's static controller is used instead.
		if (getAppFragmentController()==null)
		{
			this.setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		}
		
		rootView=(LinearLayout)inflater.inflate(R.layout.fragment_map, null);
	
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(0, 0, 0, 0);
		
		mapFrame=(RelativeLayout)rootView.findViewById(R.id.map_frame);

		
		// The WebView must exist before initNetworkPlan runs, because its switch posts a Runnable
		// that loads into this view.
		webView = new WebView(getActivity().getApplicationContext());
		webView.setLayoutParams(new ViewGroup.LayoutParams
		    (ViewGroup.LayoutParams.MATCH_PARENT,
		     ViewGroup.LayoutParams.MATCH_PARENT));
		mapFrame.addView(webView);
		 
		 
		this.initNetworkPlan();
		
		
		return(rootView);
	}
	
	
	
	
		
	
 	/**
 	 * Rebuilds the name map from AppConfig, then shows the default plan: the first well-formed
 	 * entry.
 	 */
 	protected void initNetworkPlan()
	{
		lastNetworkPlanName=null;
		networkNameToFilename=new HashMap<String, String>();
		
		String[] networkPlans=AppConfig.getInstance().Map_NetworkPlans;
		
		if( networkPlans!=null )
		{
			for(String networkPlan:networkPlans)
			{
				// Only entries that split into exactly two parts are kept. "Centre;plan.html" maps
				// Centre to plan.html, while an entry with no semicolon or with a third part is
				// skipped.
				String[] cols=networkPlan.split(";");
				if( cols.length==2 )
				{
					this.networkNameToFilename.put(cols[0],cols[1]);
					// The first kept name becomes the default; a later duplicate name overwrites
					// its location but does not change this choice.
					if( lastNetworkPlanName==null )
					{
						lastNetworkPlanName=cols[0];
					}
				}
			}
		}
		
		else
		{
			if( AppConfig.getInstance().NetworkPlans.size()>0 )
			{
				DateTimeHelper.now();
			}
		}
		
		
		switchToNetworkPlan(lastNetworkPlanName);
		
	}
 	
	@Override
	public void onPause() 
	{
		// LastMajorTab records this tab as the one last used; both values are written before
		// super.onPause.
		GlobalDataManager.getInstance().saveGlobalValue("MapState", lastNetworkPlanName);
		ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
		super.onPause();
	}

	
	/**
	 * Each station is an array [id, name, [minX, minY, maxX, maxY]] and becomes a hidden stop at
	 * the box centre on the NETWORK map. Because the single catch sits outside the loop, a
	 * malformed station ends the loop and later stations are not added.
	 */
	protected void addNetworkToPointLayer(JSONObject network,PointLayer stopsLayer)
	{
		try
		{

			JSONArray stations=network.getJSONArray("stations");
			for (int s=0;s<stations.length();s++)
			{
				JSONArray stationData=stations.getJSONArray(s);
				
				Odv stopPoint=new Odv();
				stopPoint.setType(Odv.TYPE_ODV_ANY_STOP); 
				stopPoint.setID(stationData.getString(0));
				stopPoint.setName(stationData.getString(1)); 
				JSONArray box=stationData.getJSONArray(2);
				int minX=box.getInt(0);
				int minY=box.getInt(1);
				
				int maxX=box.getInt(2);
				int maxY=box.getInt(3);
				
				
				// Integer midpoint: a box from 10,20 to 31,60 gives centre (20, 40), with the odd
				// width's half dropped.
				int centerX=minX+(maxX-minX)/2;
				int centerY=minY+(maxY-minY)/2; 
				
				stopPoint.setCoords(centerX,centerY);
				stopPoint.setMapName("NETWORK");
				stopPoint.setVisible(false);
				stopsLayer.addPoint(stopPoint);
			}

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	private static final int MENU_MAP_TYPE=0;
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		
		// Clears ids 0 through 100, so repeated menu preparation never stacks duplicate buttons.
		for (int i=100;i>=0;i--)
		{
			menu.removeItem(i);
		}

		// The button appears only when there is a choice to make: more than one configured plan
		// entry, or more than one map type.
		if ((networkNameToFilename.size()>0 && 
				AppConfig.getInstance().Map_NetworkPlans.length>1) ||
				(this.availableMapTypes!=null && this.availableMapTypes.size()>1))
		{
			menu.add(Menu.FIRST,MENU_MAP_TYPE,Menu.FIRST,"").setIcon(R.drawable.map_options).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled=false;
		int id=item.getItemId(); 
		// Only the map-options item is handled; any other id returns false so other handlers can
		// take it.
		if (id==MENU_MAP_TYPE)
		{
			showMapOptionsDialog();
			return(true);
		}
		
		return(handled);
	}


	protected void showMapOptionsDialog()
	{
		String title=I18n.get("ChooseWhichMap");
		ArrayList<String> items=new ArrayList<String>();
		ArrayList<String> commands=new ArrayList<String>();
		String[] networkPlans=AppConfig.getInstance().Map_NetworkPlans;
		if( networkPlans!=null )
		{
			for(String networkPlan:networkPlans)
			{
				// Unlike initNetworkPlan, every entry is listed here, with its text before the
				// first semicolon used as both label and command.
				String[] cols=networkPlan.split(";");
				items.add(cols[0]); 
				commands.add(cols[0]);
			}
		}
		
		
		this.showDialogChoice(title, items, commands,new MdvTabActivity.DialogResponseListener()
		{
			@Override
			public void onItemSelected(String selectedCommand)
			{
				// The chosen command is the plan name, so it goes straight into
				// switchToNetworkPlan.
				NetworkPlanFragment.this.switchToNetworkPlan(selectedCommand);
			}
			
			@Override
			public void onCancel() 
			{
			}
		});
		
	}
	
	
	
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Restores the plan saved in onPause; with nothing saved, the plan chosen at view creation
		// stays.
		String filename=(String)GlobalDataManager.getInstance().getGlobalValue("MapState");
		if( filename!=null )
		{
			switchToNetworkPlan(filename);
		}
	}

	
	/**
	 * Takes a plan name, not a file name; the Runnable resolves the name to its location through
	 * networkNameToFilename.
	 */
	protected void switchToNetworkPlan(final String filename)
	{
		this.lastNetworkPlanName=filename;
				
		
		state=STATE_NETWORK_PLAN;
		
		StateManager.getInstance().changeToState(STATE_NETWORK_PLAN);

		// The WebView and action bar calls are run on the activity's UI thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		
				String file=networkNameToFilename.get(filename);
				// Zoom controls, a wide viewport and overview mode make a large plan open zoomed
				// out to fit while staying zoomable.
				webView.getSettings().setBuiltInZoomControls(true);

			    webView.getSettings().setDefaultZoom(
			                           WebSettings.ZoomDensity.FAR);
			    webView.getSettings().setUseWideViewPort(true);
			    webView.getSettings().setLoadWithOverviewMode(true);
			    webView.loadUrl(file);
			    
			    
			    // The action bar shows the plan name only when NetworkPlans_ShowTitle is set in
			    // the config.
			    if( AppConfig.getInstance().NetworkPlans_ShowTitle )
			    {
			    	getSherlockActivity().getSupportActionBar().setTitle(lastNetworkPlanName);
			    }
			}
		});
		

	}
	

	

		
}
