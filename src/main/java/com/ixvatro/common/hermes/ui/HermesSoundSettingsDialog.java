/*
 * Lets the user pick the sound setting: mute, vibrate or speech. show() builds a dialog with one
 * button per choice and disables the button for the setting already in use. Each button's click
 * handler writes the chosen value into the settings object, saves it to user preferences and
 * closes the dialog. Cancel closes the dialog without changing anything.
 */
package com.ixvatro.common.hermes.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesSettings;

public class HermesSoundSettingsDialog {
	
	Context context;
	Dialog dialog;
	HermesSettings hermesSettings;
	/**
	 * Tags stored on the buttons; MyListener compares them to tell which button was pressed.
	 */
	final static String TAG_NO_SOUND = "no_sound";
	final static String TAG_VIBRATE = "vibrate";
	final static String TAG_SPEAK = "speak";
	

	public HermesSoundSettingsDialog(Context activity, HermesSettings hermesSettings) {
		context = activity;
		this.hermesSettings = hermesSettings;
	}
	
	public void show(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.sound_settings);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		Button b = new Button(context);
		b.setTag(TAG_NO_SOUND);
		b.setText(R.string.mute);
		b.setOnClickListener(new MyListener());
		if(hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_NO_SOUND)
			b.setEnabled(false);
		
		ll.addView(b);
		
		b = new Button(context);
		b.setTag(TAG_VIBRATE);
		b.setText(R.string.vibrate);
		b.setOnClickListener(new MyListener());
		if(hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_VIBRATE)
			b.setEnabled(false);
		
		ll.addView(b);
		
		b = new Button(context);
		b.setTag(TAG_SPEAK);
		b.setText(R.string.speak);
		b.setOnClickListener(new MyListener());
		if(hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_SPEECH)
			b.setEnabled(false);
		
		ll.addView(b);
		
		builder.setView(ll);

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}
		});
		
		// Kept in a field because the button listener dismisses it; buttons can only be clicked
		// after show() has set it.
		dialog = builder.create();
		dialog.show();
		
	}

	class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// A tag matching none of the three leaves the setting unchanged, but the settings are
			// still saved and the dialog closed.
			if(TAG_NO_SOUND.equals(v.getTag())){
				hermesSettings.soundSettings = HermesSettings.SOUND_SETTINGS_NO_SOUND;
			}else if(TAG_VIBRATE.equals(v.getTag())){
				hermesSettings.soundSettings = HermesSettings.SOUND_SETTINGS_VIBRATE;
			}else if(TAG_SPEAK.equals(v.getTag())){
				hermesSettings.soundSettings = HermesSettings.SOUND_SETTINGS_SPEECH;
			}
			hermesSettings.writeToUserPrefs();
			dialog.dismiss();
		}
		
	}
	
	

}
