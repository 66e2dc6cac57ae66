/*
 * Shows a splash screen with version and progress while onCreate starts five UpdateManager jobs,
 * then finishes with result code 1. Intent extras and manifest meta-data supply the portal URL, a
 * minimum display time and a fallback kvp id. Jobs report through onFinished, which counts
 * completions, or onMessage, which opens one error dialog whose OK button also ends the screen.
 * returnToCaller holds the screen until the minimum time, measured from onStart, has passed.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Date;

import unnamed.DeviceIdentity;
import unnamed.DownloadSettings;
import unnamed.FragmentRouter;
import unnamed.GlobalUtils;
import unnamed.HtdDialog;
import unnamed.MetaDataReader;
import unnamed.ProcessDataHandler;
import unnamed.StringUtils;
import unnamed.UpdateListener;
import unnamed.UpdateManager;
import unnamed.XmlServiceClient;

public class SplashActivity extends Activity implements DialogInterface.OnClickListener, UpdateListener
{
	/**
	 * updatedCount counts onFinished calls; the screen finishes once it reaches updateCount.
	 */
	private int updateCount = 0;
	private int updatedCount = 0;
	
	private ProgressBar progressBar = null;
	private ImageView backgroundImage = null;
	
	private TextView versionView;
	
	private Dialog errorDialog = null;
	
	private UpdateManager loader = null;
	
	private long startTime = 0;
	private long minSplashTime = 0;
	
	private int initialKvp = -1;
	
	/**
	 * Reads the activity's own intent, not the Bundle passed in. A missing minSplashTime reads as
	 * 0, so no minimum applies; the value is in seconds, so 3 becomes 3000 ms. initialKvp stays -1
	 * unless setInitialKvp is present.
	 */
	private void readIntentExtras(Bundle b)
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String targetUrl = extras.getString("url");
			if (targetUrl != null && targetUrl.length() > 0)
			{
				FragmentRouter.setPortalUrl(extras.getString("url"));
			}
			
			minSplashTime = extras.getInt("minSplashTime");
			minSplashTime *= 1000;
			
			if (extras.containsKey("setInitialKvp"))
			{
				initialKvp = extras.getInt("setInitialKvp");
			}
		}
		
	}
	
	/**
	 * Runs after readIntentExtras, so a non-empty targetUrl meta-data value replaces any url
	 * extra; a value X becomes X/portals/dataportal.
	 */
	private void openPortal()
	{
		MetaDataReader reader = new MetaDataReader(this);
		String str = reader.getStringMeta("targetUrl");
		if (StringUtils.isNotEmpty(str))
		{
			FragmentRouter.setPortalUrl(str.concat("/portals/dataportal"));
		}
	}
	
	private void returnToCaller()
	{	
		Log.i("SplashActivity", "returnToCaller");
		
		long nowTime = new Date().getTime();	
		
		// Sleeps in 100 ms steps and advances nowTime by each step instead of re-reading the
		// clock, blocking the calling thread. With start 1000, minimum 3000 and now 2500, it takes
		// 15 sleeps to reach 4000.
		while (startTime + minSplashTime > nowTime)
		{
			try 
			{
				Thread.sleep(100);
				nowTime += 100;
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		
		setResult(1, new Intent());
		finish();
	}

	@Override
	public void onFinished() 
	{
		Log.i("SplashActivity", "onDataUpdateDone");

		updatedCount++;
		progressBar.setProgress(updatedCount);
		
		Log.i("SplashActivity", "updateCount = " + updateCount);
		Log.i("SplashActivity", "updated = " + updatedCount);
		if (updateCount <= updatedCount)
		{
			returnToCaller();
		}
	}

	@Override
	public void onMessage(String message) 
	{
		Log.i("SplashActivity", "onDataUpdateFailed");
		// Only the first message gets a dialog; later ones are dropped while errorDialog is set,
		// and any exception while showing it is ignored.
		if (errorDialog == null)
		{
			try
			{
				errorDialog = HtdDialog.showTitledMessage
				(
					this,
					R.string.title_Fehler,
					message,
					R.drawable.ic_fehler,
					R.string.polish_command_ok,
					this,
					false
				);
			}
			catch (Exception e)
			{
				
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Dismissing the error also ends the splash, even while update jobs are still running.
		if (errorDialog != null)
		{
			errorDialog.dismiss();
			returnToCaller();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		readIntentExtras(getIntent().getExtras());
		openPortal();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.splash);
		    
	    backgroundImage = (ImageView) findViewById(R.id.imageBackground);
	    
	    progressBar = (ProgressBar) findViewById(R.id.progressLoading);
	   
	    versionView = (TextView) findViewById(R.id.tv_version);
	  
	    DeviceIdentity di = new DeviceIdentity(this);
	    versionView.setText(di.getAppVersionName());

	    if(!XmlServiceClient.isMainServer()){
	    	versionView.setTextColor(Color.RED);
	    }
	    if (FragmentRouter.getBackground() != null)
	    {
	    	backgroundImage.setImageDrawable(FragmentRouter.getBackground());
	    }
		
		FragmentRouter.setContext(this);
		ProcessDataHandler.setContext(this);
		
        progressBar.setProgress(0);
        
        loader = new UpdateManager(this, this);
        SharedPreferences prefs = GlobalUtils.getPrefs(this);
        int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
        // A stored ACTIVE_KVP takes precedence; only when it is unset (-1) does the setInitialKvp
        // extra apply, which is itself -1 if absent.
        DownloadSettings.kvpId = (activeKvp == -1) ? this.initialKvp : activeKvp;
        
        Display d = getWindowManager().getDefaultDisplay();
        
        // Wenn die Version nach einem Update grösser geworden ist...
        int oldVersion = prefs.getInt("ACTIVE_APP_VERSION", 0);
        PackageInfo packageInfo;
		try 
		{
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        int presentVersion = packageInfo.versionCode;
	        // oldVersion defaults to 0, so the first run always stores the current version code.
	        if (presentVersion > oldVersion)
	        {
	        	// speichern
	            SharedPreferences.Editor pe = prefs.edit();
	            pe.putInt("ACTIVE_APP_VERSION", presentVersion);	

	            pe.commit();
	        }
		}
		catch (PackageManager.NameNotFoundException e) 
		{	
			e.printStackTrace();
		}
	
        // Matches the five loader calls below; the screen finishes after this many onFinished
        // calls.
        updateCount = 5;
        
		loader.listOrganisations(false);
		loader.syncTicketStore(false);
	    loader.downloadNews(false);
		loader.startUpdate(this, d, DownloadSettings.kvpId, 0, false);
		loader.downloadStyleInfo(DownloadSettings.kvpId, false);	
		
		progressBar.setMax(updateCount);
    }	

	@Override
	protected void onStart()
	{
		super.onStart();
		
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		// The minimum splash time counts from here, after onCreate has already started the jobs.
		startTime = new Date().getTime();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
}
