/*
 * Loads the organisation list when created and, when the starting intent carries a
 * REF_EXT_VBA_RESULT id, sends a request built from that id; both results arrive in
 * onDataAvailable. For the organisation list, the tariff summaries are stored in the ticket
 * database. For the id request, results are shown at once when the request's kvp id equals the
 * stored ACTIVE_KVP; otherwise a DownloadController first switches organisation, and onComplete
 * then shows them. Any pending message is shown as an error dialog, which onClick only dismisses.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Vector;

import unnamed.AsyncRequestTask;
import unnamed.DataListener;
import unnamed.DownloadController;
import unnamed.FragmentRouter;
import unnamed.GlobalUtils;
import unnamed.HandyTicketDatabase;
import unnamed.HtdDialog;
import unnamed.JourneySearch;
import unnamed.NavigationListener;
import unnamed.ProcessDataHandler;

public class HTDExtAuskActivity extends HTDActivity implements DialogInterface.OnClickListener, DataListener, NavigationListener
{
	private static String TAG = "HTDExtAuskActivity";

	@Override
	public void onDataAvailable(String process) 
	{
		Log.i(TAG, "onDataAvailable(" + process + ")");
		
		String message = "";
		
		// The process name decides where the pending message is read: the organisation-list
		// process reads ProcessDataHandler, and any other name is treated as the request sent from
		// onStart and reads JourneySearch.
		if (process.compareTo("generic.ListOrganisationProzess") == 0)
		{
			message = ProcessDataHandler.takePendingMessage();
		}
		else
		{
			message = JourneySearch.consumePendingText();
		}
			
		if (message.length() == 0)
		{
			// kein Fehler
			if (process.compareTo("generic.ListOrganisationProzess") == 0)
			{
				Vector orgs = ProcessDataHandler.getOrganisations();
				// An empty organisation list goes to the same error dialog as a message would,
				// here with the empty message text.
				if (orgs.size() == 0)
				{
					HtdDialog.showTitledMessage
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
				else
				{
					HandyTicketDatabase c = HandyTicketDatabase.getInstance(this);
					c.updateTarifSummaries(orgs);
				}
			}
			else
			{	
				SharedPreferences prefs = FragmentRouter.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE);
				int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
				// ACTIVE_KVP defaults to -1 when nothing is stored; on a mismatch the organisation
				// is switched first, and the results wait for onComplete.
				if (JourneySearch.getKvpId() == activeKvp)
				{
					Log.i(TAG, "data available...");
					JourneySearch.showResults(this, true);
				}
				else
				{
					DownloadController c = new DownloadController(this, this, this);
					c.switchToOrg(JourneySearch.getKvpId());
				}
			}
		}
		else
		{
			// message ist gefüllt
			HtdDialog.showTitledMessage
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
	}

	/**
	 * Runs after the DownloadController has switched to the search's organisation, so the logo is
	 * refreshed for that organisation before the results appear.
	 */
	@Override
	public void onComplete() 
	{
		updateLogo();
		
		Log.i(TAG, "data available...");
		JourneySearch.showResults(this, true);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	// No dialog is passed, so the organisation list loads without a working indicator; the
    	// process name given here is what onDataAvailable checks.
    	new AsyncRequestTask(this, null, "generic.ListOrganisationProzess").execute(null, "listOrganisations", null);
    }

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		String id = "";
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("REF_EXT_VBA_RESULT") != null)
		{
			id = extras.getString("REF_EXT_VBA_RESULT");
		}
		
		// onStart runs on every return to the foreground, so the request is sent again each time
		// the intent still holds the id.
		if (id.length() > 0)
		{
			Dialog dialog = HtdDialog.createWorkingDialog(this);
			
			AsyncRequestTask task = new AsyncRequestTask(this, dialog, "generic.AuskunftProzess");
			
			// The request body is two elements from GlobalUtils.buildXmlElement joined in order,
			// rqp with value ext and then ref with the id, sent as inf while a working dialog is
			// shown.
			String rqText = "";
			String rqp = GlobalUtils.buildXmlElement("rqp", "ext", null, null);
			rqText += rqp;
			String ref = GlobalUtils.buildXmlElement("ref", id, null, null);
			rqText += ref;
			
			task.execute(rqText, "inf", null);
		}
		else
		{
			HtdDialog.showResourceMessage
			(	
				this,
				R.string.title_Fehler,
				R.string.msg_KeineWerteVonAuskunftApp,
				R.string.polish_command_ok,
				this,
				true
			);
		}
	}
	
}
