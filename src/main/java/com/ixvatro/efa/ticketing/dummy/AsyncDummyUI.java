/*
 * Builds the Android views for the dummy backend. They are a preference category with a nickname
 * field, a fixed shopping cart notice, a ticket details layout and a login dialog. The ticket
 * details layout shows the ticket name as a headline over a divider, a bundled QR-code image and a
 * blank text view. Only the login dialog talks to AsyncDummyMobileTicketing. Its button closes the
 * dialog, shows a progress dialog and calls login, and each login outcome is posted back to the UI
 * thread. There the caller's callback, a toast and the dismissal of the progress dialog run.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

public class AsyncDummyUI extends MobileTicketingUI {

	
	/**
	 * Supplies the name that tags the preference category and the login that the welcome dialog
	 * calls.
	 */
	AsyncDummyMobileTicketing mobileTicketing;
	
	
	
	public AsyncDummyUI(AsyncDummyMobileTicketing mobileTicketing) {
		super();
		this.mobileTicketing = mobileTicketing;
	}

	@Override
	public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen preferenceScreen) {
		PreferenceCategory retVal = new PreferenceCategory(context);
		Bundle b = retVal.getExtras();
		// Records the backend name in the category's extras under the Ticketing.Backend key.
		b.putString("Ticketing.Backend", mobileTicketing.getName());
		// The category is attached to the screen before a child is added, since a preference group
		// needs its preference manager when children are added.
		preferenceScreen.addPreference(retVal);
		retVal.setTitle("AsyncDummyTicketing");

		EditTextPreference nicknamePreference = new EditTextPreference(context);
		nicknamePreference.setTitle("Nickname:");
		retVal.addPreference(nicknamePreference);

		return retVal;
	}

	@Override
	public LinearLayout generateShoppingCartDisclaimer(Context context) {
		LayoutParams fullWidthParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout retVal = new LinearLayout(context);
		retVal.setLayoutParams(fullWidthParams);
		final TextView disclaimer = new TextView(context);
		// Fixed German notice that ordering accepts the general terms and conditions.
		disclaimer.setText("Mit Ihrer Bestellung erkennen Sie unsere Allgemeinen Geschäftsbedingungen (AGB) an.");
		retVal.addView(disclaimer);
		return retVal;

	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback) {
		// The primary color is shared by the headline and the divider.
		final int primaryColor = context.getResources().getColor(R.color.corporate_identity_primary_color);
		LayoutParams fullSizeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout retVal = new LinearLayout(context);
		retVal.setOrientation(LinearLayout.VERTICAL);
		retVal.setLayoutParams(fullSizeParams);


		LayoutParams fullWidthWrapHeightParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView headline = new TextView(context, null, android.R.attr.textAppearanceMedium);
		headline.setLayoutParams(fullWidthWrapHeightParams);
		// Requires a non-null ticket name, otherwise toUpperCase throws NullPointerException.
		headline.setText(ticket.getName().toUpperCase());
		headline.setTextColor(primaryColor);
		retVal.addView(headline);

		// The divider is 2 raw pixels high with 5 dp of margin above and below, converted to
		// pixels for the current display.
		LayoutParams fullWidth2PxHeight = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
		fullWidth2PxHeight.bottomMargin = UIHelper.convertDpToPixelAsInt(5.0f, context);
		fullWidth2PxHeight.topMargin = UIHelper.convertDpToPixelAsInt(5.0f, context);
		ImageView divider = new ImageView(context);
		divider.setLayoutParams(fullWidth2PxHeight);
		divider.setBackgroundColor(primaryColor);
		retVal.addView(divider);

		// The barcode area is 400 px tall and shows the same bundled QR image, centered and
		// unscaled, for every ticket.
		LayoutParams barcodeParams = new LayoutParams(LayoutParams.MATCH_PARENT, 400);
		ImageView barcodeView = new ImageView(context);
		barcodeView.setLayoutParams(barcodeParams);
		barcodeView.setScaleType(ScaleType.CENTER);
		barcodeView.setImageResource(R.drawable.qrcode);
		retVal.addView(barcodeView);

		
		TextView serialView = new TextView(context);	
		serialView.setTextSize(10.0f);
		serialView.setTextColor(Color.BLACK);
		retVal.addView(serialView);

		// Debug colors make the bounds of the barcode view and the whole layout visible.
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			barcodeView.setBackgroundColor(Color.BLUE);
			retVal.setBackgroundColor(Color.YELLOW);
		}


		return retVal;
	}

	@Override
	public Dialog generateWelcomeView(final Context context, final AuthenticatorCallback callback) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle("Authentication required");
		LayoutParams fullSizeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout retVal = new LinearLayout(context);
		retVal.setLayoutParams(fullSizeParams);
		retVal.setPadding(10, 10, 10, 10);
		retVal.setBackgroundColor(Color.WHITE);
		retVal.setOrientation(LinearLayout.VERTICAL);
		// This replaces the 10 px padding set above, so 5 px applies on every side.
		retVal.setPadding(5, 5, 5, 5);
		retVal.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		LayoutParams wrapContentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		//add explanatory text view
		TextView tv = new TextView(context, null, android.R.attr.textAppearanceMedium);
		tv.setLayoutParams(wrapContentParams);
		tv.setText("Before you are able to purchase any tickets, you have to choose a funny name and login first.");
		tv.setTextColor(Color.DKGRAY);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		retVal.addView(tv);

		LayoutParams fullWidthWrapHeightParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


		//add edit text to type in the user name
				final EditText nameField = new EditText(context);
				nameField.setLayoutParams(fullWidthWrapHeightParams);
				nameField.setInputType(InputType.TYPE_CLASS_TEXT);
				nameField.setHint("Your name");
				retVal.addView(nameField);


				// The button gets its own params object instead of sharing the text view's.
				wrapContentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				//add login button
				final Button loginButton = new Button(context);
				loginButton.setLayoutParams(wrapContentParams);
				retVal.addView(loginButton);

				//create login progress dialog
				final ProgressDialog dlg = new ProgressDialog(context);
				dlg.setMessage("Logging in, please wait...");


				loginButton.setText("Login");
				// One progress dialog per welcome dialog: it is shown on click and dismissed on
				// either login outcome.
				loginButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The welcome dialog closes first, so a failed login leaves it closed.
						dialog.dismiss();
						if (callback != null) {
							// Every use of callback is null-checked, so callers may pass null.
							callback.onAuthenticationProcessStarted();
						}
						dlg.show();

						// Login outcomes may arrive off the UI thread, so each is posted through
						// runOnUiThread. This requires context to be an Activity, otherwise the
						// cast throws ClassCastException.
						mobileTicketing.login(new AuthenticatorCallback() {

							@Override
							public void onUserLoggedIn() {
								((Activity) context).runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// On success the caller hears first, then the toast shows
										// and the progress dialog closes.
										if (callback != null) {
											callback.onUserLoggedIn();
										}
										Toast.makeText(context, "You are logged in, now. Have fun!", Toast.LENGTH_LONG).show();
										dlg.dismiss();
									}
								});

							}

							@Override
							public void onExceptionThrown(final MobileTicketingException e) {
								((Activity) context).runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// On failure the toast and dismissal come before the
										// caller is told, whatever the exception.
										Toast.makeText(context, "Your chosen name isn't funny enough. Try again!", Toast.LENGTH_LONG).show();
										dlg.dismiss();
										if (callback != null) {
											callback.onExceptionThrown(e);
										}
									}
								});

							}
						});
					}
					
				});

		// The dialog is returned unshown; showing it is left to the caller.
		dialog.setContentView(retVal);
		return dialog;
	}

}
