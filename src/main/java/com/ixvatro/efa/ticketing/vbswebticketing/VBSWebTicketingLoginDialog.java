/*
 * Builds a login form in code, checks the entered username and password with a login request, and
 * reports the outcome to a listener. On success the credentials go into the shared settings and
 * are saved before the dialog closes and the listener receives true. Cancel and back report false.
 * Request failures are turned into localized messages and passed to onError, while the form stays
 * open for another try. Two more buttons open the registration and password-reset pages in a
 * browser without closing the form.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ticketing.vbswebticketing.requests.VBSTicketingLoginRequest;

/**
 * This class can be used to open a login dialog for the VBS web ticketing.
 */

public class VBSWebTicketingLoginDialog {
	
	private final String LOG_TAG = "VBSWebTicketingLoginDialog";
	private VBSWebTicketingSettings settings = null;
	private final Context context;
	/**
	 * May be null; every call on it is guarded.
	 */
	private final LoginDialogListener listener;
	private final static String URL_REGISTER = "https://www.ticketshop.example/shop/customer/account/create/?___store=mobil";
	private final static String URL_LOSTPASSWORD = "https://www.ticketshop.example/shop/customer/account/forgotpassword/";

	/********************************************************************
	 * Callback-Interface for the listener															*
	 ********************************************************************/
	public interface LoginDialogListener {
		/**
		 * This method will be called when the dialog closes.
		 * @param loginSuccessful true when the user was successfully logged in, false otherwise
		 */
		public void onDialogClosed(boolean loginSuccessful);

		/**
		 * This method will be called when there is a network error or something else went wrong
		 * @param errorMessage The error message. This should normally be shown to the user
		 */
		public void onError(String errorMessage);

	}

	/********************************************************************
	 * Konstruktor																	            	*
	 ********************************************************************/
	public VBSWebTicketingLoginDialog(Context context, VBSWebTicketingSettings settings, LoginDialogListener listener) {
		this.context = context;
		this.settings = settings;
		this.listener = listener;
	}

	/********************************************************************
	 * Shows the dialog															*
	 ********************************************************************/
	public void show() {
		// The subclass hooks the back key so the listener receives false before the default
		// handling cancels the dialog.
		final Dialog dialog = new Dialog(context) {
			/********************************************************************
			 * Back-Button gedrückt																*
			 ********************************************************************/
			@Override
			public void onBackPressed() {
				if (listener!=null) listener.onDialogClosed(false);
				super.onBackPressed();
			}
		};
		dialog.setTitle(R.string.login);

		LinearLayout ll = new LinearLayout(context);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		// The dimension resource is read in pixels and truncated to an int.
		int padding = (int) context.getResources().getDimension(R.dimen.container_margin);
		ll.setPadding(padding, padding, padding, padding);

		TextView tFin = new TextView(context);
		tFin.setText(R.string.handy_ticket_register_hint);
		ll.addView(tFin);

		TextView tphone = new TextView(context);
		tphone.setText(R.string.handy_ticket_prefs_phone_title);
		ll.addView(tphone);

		// Despite the variable name, this field takes the username; on success its text is stored
		// with setEmail.
		final EditText phone = new EditText(context);
		phone.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		phone.setHint(R.string.username);
		ll.addView(phone);

		TextView tPin = new TextView(context);
		tPin.setText(R.string.handy_ticket_prefs_pin_title);
		ll.addView(tPin);

		final EditText pin = new EditText(context);
		pin.setHint(R.string.password);
		// The class and the variation are combined so the password is masked.
		pin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ll.addView(pin);

		TextView tRegister = new TextView(context);
		tRegister.setText(R.string.handy_ticket_prefs_alwaysloggedin_hint);
		ll.addView(tRegister);

		final Button btnActivate = new Button(context);
		ll.addView(btnActivate);
		btnActivate.setText(R.string.login);

		btnActivate.setOnClickListener(new View.OnClickListener() {
			/********************************************************************
			 * Aktivieren-Button gedrückt															*
			 ********************************************************************/
			@Override
			public void onClick(View v) {

				MDVLogger.v(LOG_TAG, "Logging in...");

				// With a listener set, an empty username or password is reported through onError
				// and no request starts.
				if ((phone.getText().toString() == null || phone.getText().toString().equals(""))) {
					if (listener != null) {
						listener.onError(I18n.get("Error_Ticketing.NoUsername"));
						return;
					}
				}
				if ((pin.getText().toString() == null || pin.getText().toString().equals(""))) {
					if (listener != null) {
						listener.onError(I18n.get("Error_Ticketing.NoPassword"));
						return;
					}
				}


				// The callbacks below decide whether the dialog closes; only onSuccess dismisses
				// it.
				VBSTicketingLoginRequest request = new VBSTicketingLoginRequest(phone.getText().toString(), pin.getText().toString(), new VBSTicketingLoginRequest.VBSTicketingLoginListener() {

					/********************************************************************
					 * Anmeldung fehlgeschlagen														*
					 ********************************************************************/
					@Override
					public void onFailure(int errorCode, String errorMessage) {
						MDVLogger.v(LOG_TAG, "Login failed!");
						MDVLogger.d(LOG_TAG, "ErrorCode:" + errorCode + " Message:" +  errorMessage);
						String displayErrorMessage;
						// Order matters here. A timeout or any code from 400 to 499 gives the 4xx
						// text, and any code of 500 or more gives the 5xx text, so the later
						// specific constants only match codes outside these ranges. Example: 404
						// gives Error_Http4xx.Header, 503 gives Error_Http5xx.Header, and an
						// unmatched code falls back to Error_Http0.Header.
						if (errorCode == HttpRequest.ERROR_NO_NETWORK_AVAILABLE)
							displayErrorMessage = I18n.get("Error_NoConnectionToServer.Header");
						else if ((errorCode == HttpRequest.ERROR_TIMEOUT) || ((errorCode >= 400) && (errorCode < 500)))
							displayErrorMessage = I18n.get("Error_Http4xx.Header");
						else if (errorCode >= 500)
							displayErrorMessage = I18n.get("Error_Http5xx.Header");
						else if (errorCode == HttpRequest.ERROR_PARSING)
							displayErrorMessage = I18n.get("Error_Parsing.Header");
						else if (errorCode == VBSTicketingLoginRequest.ERROR_PARAMETER_WRONG)
							displayErrorMessage = I18n.get("Error_Ticketing.PARAMETER_WRONG");
						else if (errorCode == VBSTicketingLoginRequest.ERROR_PARAMETER_MISSING)
							displayErrorMessage = I18n.get("Error_Ticketing.PARAMETER_MISSING");
						else
							displayErrorMessage = I18n.get("Error_Http0.Header");

						// The dialog stays open on failure so the user can correct the input.
						if (listener != null) listener.onError(displayErrorMessage);

					}

					/********************************************************************
					 * Anmeldung erfolgreich															*
					 ********************************************************************/
					@Override
					public void onSuccess(){
						MDVLogger.v(LOG_TAG, "Login successful!");
						// The credentials are saved before the dialog is dismissed and the
						// listener is notified. A listener that reads the settings in
						// onDialogClosed therefore already sees the new login.
						if (settings != null) {
							settings.setEmail(phone.getText().toString());
							settings.setPassword(pin.getText().toString());
							settings.save();
						}
						dialog.dismiss();
						if (listener != null) listener.onDialogClosed(true);
					}
				});

				request.start();
			}
		});

		Button btnCancel = new Button(context);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			/********************************************************************
			 * Abbrechen wurde gedrückt															*
			 ********************************************************************/
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, then the listener receives false; any exception
				// from either step is swallowed.
				try {
					dialog.dismiss();
					if (listener != null) listener.onDialogClosed(false);
				} 
				catch (Exception e) {
					// ignored
				}
			}
		});
		ll.addView(btnCancel);

		Button btnRegister = new Button(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so the 40 adds a fixed gap above the register button whatever
		// the screen density.
		params.setMargins(0, 40, 0, 0);
		btnRegister.setLayoutParams(params);
		btnRegister.setText(R.string.handy_ticket_prefs_newregister);
		btnRegister.setOnClickListener(new View.OnClickListener() {

			/********************************************************************
			 * Registrieren gedrückt																*
			 ********************************************************************/
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(URL_REGISTER));

				// The browser opens on top; the dialog is not dismissed and the listener is not
				// called.
				context.startActivity(i);
			}
		});
		ll.addView(btnRegister);

		Button btnLostPin = new Button(context);
		btnLostPin.setText(R.string.handy_ticket_prefs_lostPin);
		btnLostPin.setOnClickListener(new View.OnClickListener() {

			/********************************************************************
			 * PIN vergessen gedrückt																*
			 ********************************************************************/
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(URL_LOSTPASSWORD));

				context.startActivity(i);
			}
		});
		ll.addView(btnLostPin);

		// The form is wrapped in a ScrollView so all fields and buttons stay reachable on short
		// screens.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(ll);

		dialog.setContentView(scrollView);
		dialog.show();
	} 

}
