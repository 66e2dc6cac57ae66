/*
 * Handles a click in the region-selection dialog, whichever button was pressed. It dismisses the
 * dialog stored on the activity, clears that stored reference through HTDActivity's static
 * accessors, and then acts as if the regions button had been pressed.
 */
package unnamed;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

//##################################################################################################
//
// Listener für das Dialogfenster der Regions-Menueauswahl.
//
//##################################################################################################
public class RegionDialogListener implements DialogInterface.OnClickListener {
	
	//----------------------------------------------------------------------------------------------
	// Konstruktor
	//----------------------------------------------------------------------------------------------
	public RegionDialogListener(HTDActivity parent) {
		this.parent=parent;
	}

	final HTDActivity parent;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A dialog must still be stored on the parent; a null from getDialog would throw here.
		HTDActivity.getDialog(parent).dismiss();
		HTDActivity.setDialog(parent, null);
		parent.handleButtonClick(R.id.btn_Regionen);
	}

}
