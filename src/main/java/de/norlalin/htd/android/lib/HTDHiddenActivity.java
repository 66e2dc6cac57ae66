/*
 * Runs without a title bar as a helper that callers start with a serialized ExternalConnector in
 * the intent extras. onCreate registers this activity as context for the router and data handler
 * and loads the portal URL from manifest meta-data. onStart then dispatches on the connector's
 * start function to a synchronisation task or a topseller search, and hands any other function
 * straight back through finishForResult.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import unnamed.FragmentRouter;
import unnamed.OrgSwitchTask;
import unnamed.ProcessDataHandler;
import unnamed.TopsellerTask;

public class HTDHiddenActivity extends Activity 
{
	/**
	 * Returns an empty Bundle when the own package cannot be looked up; otherwise it returns the
	 * application's manifest meta-data.
	 */
	public Bundle getMetaData()
	{
		Bundle bundle = new Bundle();
		try 
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			bundle = ai.metaData;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}		
		return bundle;
	}
	
	public void finishForResult(ExternalConnector con)
	{
		Log.v("HTDHiddenActivity", "finishForResult!");
		
		Intent i = new Intent();
		i.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, con);
		// RESULT_OK here is Activity's inherited constant, not ExternalConnector.RESULT_OK; the
		// connector goes back under the same key it arrived with.
		setResult(RESULT_OK, i);
		
		finish();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Window features must be requested before any content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
		
		Log.v("HTDHiddenActivity", "onCreate(...)");
		FragmentRouter.setContext(this);
		FragmentRouter.loadPortalUrl(getMetaData());
		
		ProcessDataHandler.setContext(this);
    }
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(ExternalConnector.EXTERNAL_CONNECTOR_NAME))
		{
			// Whatever is stored under this key is cast to ExternalConnector, so another type
			// throws ClassCastException.
			ExternalConnector con = (ExternalConnector)extras.getSerializable(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
			switch (con.getStartFunction())
			{
				case ExternalConnector.FUNKTION_SYNCHRONISATION:			
					Log.e("HTDHiddenActivity", "Funktion: FUNKTION_SYNCHRONISATION");
					OrgSwitchTask task = new OrgSwitchTask(this, con);
					task.execute();
					break;
					
				case ExternalConnector.FUNKTION_TOPSELLER_SUCHEN:
					TopsellerTask topsellerTask = new TopsellerTask(this, con);
					topsellerTask.switchToOrg();
					break;
											
				default:
					Log.e("HTDHiddenActivity", "Funktion: " + con.getStartFunction() + " nicht gefunden!");
					finishForResult(con);
					break;				
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
