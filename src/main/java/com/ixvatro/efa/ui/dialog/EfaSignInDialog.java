/*
 * Builds a dialog with a user name field and a masked password field, prefilled with the stored
 * user name, and writes both global values when OK is pressed. The title names the EFA system
 * found under efaKey when that system has a label. Cancel closes the dialog without changing the
 * stored values.
 */
package com.ixvatro.efa.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;

/**
 * Asks for user name and password of an EFA system that requires basic HTTP authentication and
 * keeps them in the global values HttpGetRequest sends with every request.
 */
public class EfaSignInDialog {
	public static final String USERNAME_KEY = "BasicHTTPAuthenticationUsername";
	public static final String PASSWORD_KEY = "BasicHTTPAuthenticationPassword";

	private final Context context;
	/**
	 * Key into AppConfig's EFA configurations, used only to put the system's label into the title.
	 */
	private final String efaKey;

	public EfaSignInDialog(Context context, String efaKey) {
		this.context = context;
		this.efaKey = efaKey;
	}

	public void show() {
		final EditText username = new EditText(context);
		username.setHint(R.string.efa_sign_in_username);
		username.setInputType(InputType.TYPE_CLASS_TEXT);
		Object oldName = GlobalDataManager.getInstance().getGlobalValue(USERNAME_KEY);
		// Only a stored String is shown, and the password is never prefilled.
		if (oldName instanceof String)
			username.setText((String) oldName);
		final EditText password = new EditText(context);
		password.setHint(R.string.efa_sign_in_password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(username);
		layout.addView(password);

		String title = context.getString(R.string.efa_sign_in_title);
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		// A missing config or an empty label leaves the plain title. With the label "City", the
		// title becomes the sign-in title followed by ": City".
		if (efa != null && efa.Label != null && efa.Label.length() > 0)
			title += ": " + efa.Label;

		new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(layout)
				.setPositiveButton(R.string.efa_sign_in_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both values are saved as typed, even when empty, and replace the earlier
						// ones.
						GlobalDataManager.getInstance().saveGlobalValue(USERNAME_KEY, username.getText().toString());
						GlobalDataManager.getInstance().saveGlobalValue(PASSWORD_KEY, password.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
