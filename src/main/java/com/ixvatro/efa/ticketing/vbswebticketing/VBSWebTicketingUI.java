/*
 * Builds the settings section for web ticketing, which holds one button at order 1 that switches
 * between login and logout. The login button opens the login dialog and, on success, is swapped
 * for a logout button. The logout button clears and saves the credentials and is swapped back.
 * Both states read and write the same VBSWebTicketingSettings that VBSWebTicketing uses to decide
 * whether a purchase needs a login. No ticket detail view or welcome dialog is offered.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

public class VBSWebTicketingUI extends MobileTicketingUI {

	private final VBSWebTicketing ticketing;
	private VBSWebTicketingSettings settings = null; 

	/********************************************************************
	 * Konstruktor																	            	*
	 ********************************************************************/
	public VBSWebTicketingUI(VBSWebTicketing ticketing, VBSWebTicketingSettings settings) {
		this.ticketing = ticketing;
		this.settings = settings;
	}

	/********************************************************************
	 * Erzeugt einen Login-Button																*
	 ********************************************************************/
	private Preference generateLoginButton(final PreferenceCategory category, final Context context) {
		Preference loginButton = new Preference(context);
		// The fixed key lets the success handler find this button in the category and remove it.
		loginButton.setKey("VBSWebTicketingLoginButton");
		loginButton.setTitle(I18n.get("Settings_Ticketing.Login"));
		loginButton.setSummary(I18n.get("Settings_Ticketing.LoginSummary"));
		loginButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			/********************************************************************
			 * Klick auf den Button																*
			 ********************************************************************/
			@Override
			public boolean onPreferenceClick(Preference preference) {
				VBSWebTicketingLoginDialog dialog = new VBSWebTicketingLoginDialog(context, settings, new VBSWebTicketingLoginDialog.LoginDialogListener() {
					@Override
					public void onDialogClosed(boolean loginSuccessful) {
						// user was logged in...replace the display of the button
						if (loginSuccessful) {
							// The button is found by key in the category. Its replacement uses the
							// same order 1, so it takes the same place.
							Preference loginButton = category.findPreference("VBSWebTicketingLoginButton");
							category.removePreference(loginButton);
							// The dialog saved the credentials before calling back, so the logout
							// summary built here shows the new username.
							Preference logoutButton = generateLogoutButton(category, context);
							logoutButton.setOrder(1);
							category.addPreference(logoutButton);
						}
					}
					@Override
					public void onError(final String errorMessage) {
						// Toasts are shown only when the context is a PreferenceActivity, which
						// supplies runOnUiThread; with any other context the error is dropped.
						if (context instanceof PreferenceActivity) {
							((PreferenceActivity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				});
				dialog.show();
				return true;
			}
		});
		return loginButton;
	}

	/********************************************************************
	 * Erzeugt einen Logout-Button																*
	 ********************************************************************/
	private Preference generateLogoutButton(final PreferenceCategory category, final Context context) {
		final Preference logoutButton = new Preference(context);
		logoutButton.setKey("VBSWebTicketingLogoutButton");
		logoutButton.setTitle(I18n.get("Settings_Ticketing.Logout"));
		// The summary is fixed when the button is created: "<user>" in the localized text is
		// replaced by the current email. Example: "Logged in as <user>" with email "user1" becomes
		// "Logged in as user1".
		String summary = I18n.get("Settings_Ticketing.LogoutSummary").replace("<user>", settings.getEmail());
		logoutButton.setSummary(summary);
		logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			/********************************************************************
			 * Klick auf den Button																*
			 ********************************************************************/
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// user logges out -> we have to delete user and password

				settings.setEmail("");
				// Both fields are emptied and saved, so userIsAuthenticated turns false and the
				// next purchase asks for a login again.
				settings.setPassword("");
				settings.save();
				// now we have to replace the logout button with login button
				category.removePreference(logoutButton);
				// The logout button is removed by its captured reference and a new login button is
				// added at order 1, so the section keeps a single button in the same slot.
				Preference loginButton = generateLoginButton(category, context);
				loginButton.setOrder(1);
				category.addPreference(loginButton);
				return true;
			}
		});
		return logoutButton;
	}

	
	/********************************************************************
	 * Erzeugt die Einstellungs-Kategorie für das Web-Ticketing					*
	 ********************************************************************/
	@Override
	public PreferenceCategory generatePreferenceCatgory(final Context context, PreferenceScreen preferenceScreen) {


		// The category is tagged with the backend name and added to the screen before its title
		// and button are set.
		PreferenceCategory category = new MDVPreferenceCategory(context);
		((MDVPreferenceCategory) category).setMdvExtra(ticketing.getName());
		preferenceScreen.addPreference(category);
		category.setTitle(I18n.get("Settings_Ticketing.Title"));
		((MDVPreferenceCategory) category).setOrderingAsAdded(true);

		Preference button;

		// The first state follows the stored email: a non-empty one shows the logout button,
		// otherwise the login button.
		if (ticketing.userIsAuthenticated()) {
			button = generateLogoutButton(category, context);

		} else {
			button = generateLoginButton(category, context);
		}

		button.setOrder(1);
		category.addPreference(button);

		return category;
	}
	
	
	/********************************************************************
	 * Keine Ticket-Detailansicht vorhanden												*
	 ********************************************************************/
	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket, final Context context, final TicketDetailsViewCallback callback) {
		// No ticket detail view is offered; callers receive null.
		return null;
	}

	/********************************************************************
	 * Keine Ansicht für die Nutzeranmeldung vorhanden								*
	 ********************************************************************/
	@Override
	public Dialog generateWelcomeView(final Context context, AuthenticatorCallback callback) {
		// No welcome dialog is offered; callers receive null.
		return null;
	}

}
