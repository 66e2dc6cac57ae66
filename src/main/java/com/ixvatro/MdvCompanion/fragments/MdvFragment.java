/*
 * Base fragment for the app's screens; it never navigates by itself. It packs each request into a
 * Command (a command name plus parameters keyed by the constants below) and hands it to the
 * AppFragmentController it holds. Each subclass sets sectionTag, so the controller can address
 * that page through PARAMETER_PAGE_TAG. Shared helpers keep at most one referenced progress dialog
 * and build choice dialogs whose picks map back to command strings. The options menu is re-enabled
 * on resume and again whenever the fragment's menu becomes visible.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * Needed because of the extra constructor that takes a controller. When the system re-creates the
 * fragment it uses the no-arg constructor, so the controller stays null until it is set again.
 */
@SuppressLint("ValidFragment")
public class MdvFragment extends SherlockFragment 
{
	public static final String COMMAND_SHOW_PAGE="SHOW_PAGE";
	public static final String COMMAND_SHOW_MAP="COMMAND_SHOW_MAP";
	public static final String COMMAND_HIDE_MAP="COMMAND_HIDE_MAP";
	public static final String COMMAND_SHOW_DATE_TIME_DIALOG="COMMAND_SHOW_DATE_TIME_DIALOG";
	public static final String COMMAND_PREPARE_MAP="COMMAND_PREPARE_MAP";
    public static final String COMMAND_SHOW_USE_ODV_DIALOG="COMMAND_SHOW_USE_ODV_DIALOG";
    public static final String COMMAND_SHOW_LOWER_PAGE = "SHOW_LOWER_PAGE";

	
	public static final String PARAMETER_PAGE_TAG = "PARAMETER_PAGE_TAG";
	public static final String PARAMETER_PAGE = "PARAMETER_PAGE";
	public static final String PARAMETER_DEPARTURE = "PARAMETER_DEPARTURE";
	public static final String PARAMETER_MAP_CENTER="PARAMETER_MAP_CENTER";
	public static final String PARAMETER_ODV="PARAMETER_ODV";
	public static final String PARAMETER_TRIP="PARAMETER_TRIP";
	public static final String PARAMETER_CLEAR_STACK="PARAMETER_CLEAR_STACK";
	public static final String PARAMETER_OPEN_TOOLTIP="PARAMETER_OPEN_TOOLTIP";
	public static final String PARAMETER_ZOOMLEVEL="PARAMETER_ZOOMLEVEL"; 
	
	/**
	 * Host-side receiver for navigation commands and title changes; the sending fragment is passed
	 * along with each call.
	 */
	public interface AppFragmentController
	{
		public void onCommandTriggered(MdvFragment triggeringFragment,Command command); 
		public void setActionBarTitle(MdvFragment triggeringFragment,String title);  
	}
	
	private ProgressDialog progressDialog;
	private AppFragmentController appFragmentController=null;

	/**
	 * Stays NotIdentified until a subclass assigns its own tag, and is the value sent as
	 * PARAMETER_PAGE_TAG when the fragment asks to be shown.
	 */
	protected String sectionTag="NotIdentified";
	
	public MdvFragment()
	{
		super();
	}
	
	public MdvFragment(AppFragmentController appFragmentController) 
	{
		super();
		this.appFragmentController=appFragmentController;
	}
	
	/**
	 * Unlike showPage, this calls the controller without a null check, so the controller must be
	 * set before this runs.
	 */
	protected void bringMyselfToForeground()
	{
		Command cmd=new Command(MdvFragment.COMMAND_SHOW_PAGE);
		cmd.setParameter(MdvFragment.PARAMETER_PAGE_TAG,this.getSectionTag());
		this.getAppFragmentController().onCommandTriggered(this, cmd);
	}
	
	public String getSectionTag()
	{
		return(sectionTag);
	}
	
	public boolean goToPreviousState()
	{
		return(false);
	}
	
	public void closeSoftKeyboard()
	{
		
	}

	protected void setAppFragmentController(AppFragmentController appFragmentController)
	{
		this.appFragmentController=appFragmentController;
	}
	
	protected AppFragmentController getAppFragmentController()
	{
		return(this.appFragmentController);
	}
	
	protected void showDialog(int id)
	{
		getActivity().showDialog(id);
	}
	
	
	public void hideHeader( )
	{
	}
	
	public void showHeader( )
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		getArguments();
		LinearLayout v=(LinearLayout) inflater.inflate(R.layout.test,null, false);
		
		return(v);
	}

	public void showPage(String pageTag)
	{
		Command cmd=new Command(MdvFragment.COMMAND_SHOW_PAGE);
		cmd.setParameter(PARAMETER_PAGE_TAG, pageTag);

		// Without a controller the request is simply dropped, with no failure.
		if (appFragmentController!=null)
		{
			appFragmentController.onCommandTriggered(this, cmd);
		}
	}

	@Override
	public void onPause() 
	{  
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		// While detached, neither the options-menu flag nor the superclass resume runs.
		if (getActivity()!=null)
		{
			setHasOptionsMenu(true);
			super.onResume();
		}
	}
	
	protected void setActionBarTitle(String title)
	{
		// A null title leaves the current action bar title in place.
		if (title!=null)
		{
			getSherlockActivity().getSupportActionBar().setTitle(title);
		}
	}
	
	
	protected void hideProgressDialog()
	{
		// Exceptions from dismiss are ignored, so callers can invoke this whether or not the
		// dialog is still showing.
		try
		{
			if( progressDialog!=null )
			{
				progressDialog.dismiss();
			}
		}
		
		catch(Exception e)
		{   
		}
	}
	
	protected synchronized void showProgressDialog()
	{
		showProgressDialog(I18n.get("PleaseWait"),null);
	}
	
	public synchronized void showProgressDialog(String message)
	{
		showProgressDialog(message,null);
	}
	
	public synchronized void showProgressDialog(String message,DialogInterface.OnCancelListener listener)
	{
		// Dismisses any earlier dialog first, so the field only ever refers to the newest one.
		hideProgressDialog();
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setMessage(message);
		// Cancellation is explicitly enabled and reported only when a listener is supplied.
		if( listener!=null )
		{
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(listener);
		}
		progressDialog.show();
	}
	


	@Override
	public void setMenuVisibility(boolean visible)
	{
		super.setMenuVisibility(visible);
		// this.onResume dispatches to subclass overrides, so becoming visible also re-runs their
		// resume logic, such as NetworkPlanFragment reloading its saved plan.
		if (visible)
		{
			if( getActivity()!=null)
			{
				this.onResume();
			}
		}
	}

	/**
	 * choicesToShow and followingCommands are parallel lists: tapping the label at index 1 hands
	 * followingCommands.get(1) to the listener.
	 */
	public void showDialogChoice(String title,ArrayList<String>choicesToShow,ArrayList<String>followingCommands,final MdvTabActivity.DialogResponseListener listener)
	{
		// Null or empty choices show no dialog and call neither listener method.
		if( choicesToShow==null || choicesToShow.size()==0 )
		{
			return;
		}
		
		final ArrayList<String> commands=followingCommands;
		
		
		
		// Copied into an array because AlertDialog.Builder.setItems takes its labels as an array.
		CharSequence items[]=new CharSequence[choicesToShow.size()];
		
		for (int c=0;c<choicesToShow.size();c++)
		{
			items[c]=choicesToShow.get(c);
		}
		
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setItems(items,new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int item) 
			{
				
				try
				{
					dialog.dismiss();
					if (listener!=null)
					{
						listener.onItemSelected(commands.get(item));
					}
				}
				catch(Exception e)
				{
					// An index past the end of commands, or a failure inside the listener, is
					// printed instead of propagated.
					e.printStackTrace();
				}
			}

		});
		    
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Failures while dismissing or notifying on cancel are dropped without a trace.
				try
				{
					dialog.dismiss();
					if( listener!=null )
					{
						listener.onCancel();
					}
				}
				catch(Exception e)
				{
				}
				
			}
		});

		AlertDialog alert=builder.create();
		alert.show();
		
		
	}
	
	protected void useContactCheck(OdvSuggestHelper odvSuggest)
	{
		String useContacts=ProfileManager.getInstance().getAppPreference("UseContacts.Enabled");

		// An unset preference counts as enabled; otherwise only a case-insensitive "true" enables
		// contacts. So "TRUE" turns them on, while "false" or "no" leaves the helper with a null
		// contact manager.
		if(useContacts==null || "true".equalsIgnoreCase(useContacts))
		{
			odvSuggest.setContactManager(new ContactManager(getActivity().getApplicationContext()));
		}
		else
		{
			odvSuggest.setContactManager(null);
		}
		
	}


	
	
	
}
