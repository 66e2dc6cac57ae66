/*
 * Handles the register button by asking the hosting HTDActivity to switch to the registration
 * screen, as if that navigation button had been pressed.
 */
package unnamed;

import android.util.Log;
import android.view.View;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

class RegisterClickListener implements View.OnClickListener {
	
	final LoginRegisterFragment fragment;
	
	RegisterClickListener(LoginRegisterFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		Log.i(fragment.getLogTag(), "zur Registrierung");
		// The cast requires the fragment to be hosted in an HTDActivity.
		HTDActivity d = (HTDActivity) fragment.getActivity();
		d.handleButtonClick(R.id.btn_to_reg);
	}
}
