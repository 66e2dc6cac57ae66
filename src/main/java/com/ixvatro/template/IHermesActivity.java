/*
 * Declares what a simulation screen must supply: its application context, a HermesControl, service
 * bind and unbind calls, an information bar controller, and itself as an Activity.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Context;

import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.ui.controllers.InformationBarController;

public interface IHermesActivity {
	public Context getApplicationContext();

	public HermesControl getHermesControl();

	public void doBindService();

	public void doUnbindService();

	public InformationBarController getInformationBarController();

	public Activity getActivity();

}
