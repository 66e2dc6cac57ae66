package com.ixvatro.efa.content;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;

import com.ixvatro.common.util.ActionBarController;

import java.util.ArrayList;

/**
 * <code>MdvTabActivity</code> implements a common base class for application specific
 * activity bundles.
 */
public abstract class MdvTabActivity extends TabActivity {
	private ActionBarController actionBar;
	
	public interface DialogResponseListener {
		void onItemSelected(String command);
		void onCancel();
	}
	
	/**
	 * Returns the action bar controller
	 * 
	 * @return The ActionBarController object for this activity
	 */
	public ActionBarController getActionBarController() {
		return actionBar;
	}
	
	/**
	 * Sets the action bar controller for this activity.
	 *  
	 * @param actionBarController The ActionBarController object for this activity
	 */
	protected void setActionBar(ActionBarController actionBarController) {
		this.actionBar = actionBarController;
	}
	
	/**
	 * Shows a specific tab by its tag/id (the registered string to identify it)
	 *  
	 * @param resultCode The tag/id of the tab to show
	 */
	public abstract void showTab(String resultCode);
	
	public void showDialogChoice(String title, ArrayList<String> choices, final ArrayList<String> choicesCommand, final DialogResponseListener listener) {
		// With no choices no dialog is shown and the listener is never called.
		if (choices == null || choices.size() == 0) return;
		
		CharSequence[] csChoices = new CharSequence[choices.size()];
		for (int i=0;i<choices.size();i++) {
			csChoices[i] = choices.get(i);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// Only the display labels are shown; the chosen index is mapped to choicesCommand, which
		// must have at least as many entries as choices.
		builder.setItems(csChoices, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int item) {
		    	try {
			        dialog.dismiss();
			        
			        if (listener != null) listener.onItemSelected(choicesCommand.get(item));			        			
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
				}
		    }
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					dialog.dismiss();
					if (listener != null) listener.onCancel();
				} catch (Exception ex) {}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
