/*
 * Deprecated activity for the simulation mode. It defines a replay thread type with speed factors
 * and a stop flag. Each replayer owns a HermesControl built from the global data manager and main
 * loop singletons. The activity also keeps three flags that start false. The help handler walks
 * the user through the simulation controls as a sequence of tutor pages.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.controllers.TutorController;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;

/**
 * Main activity for the HERMES simulation mode.
 */
@Deprecated
public class HermesSimulationActivity extends Activity {
	/**
	 * Stays null until a replayer is assigned.
	 */
	TripReplayer tripReplayer = null;

	private final class TripReplayer extends Thread {
		public static final int SPEED_SLOW_DOWN = 10;
		public static final int SPEED_COMMON = 1;
		public static final int SPEED_FAST_FORWARD = 30;

		/**
		 * Cleared by stopPlaying; nothing shown sets it back to true.
		 */
		boolean isRunning = true;
		long lastRun = System.currentTimeMillis();
		/**
		 * lastRun and simTime both begin at the construction time in milliseconds.
		 */
		long simTime = System.currentTimeMillis();

		/**
		 * Starts at SPEED_COMMON (1); setSpeedFactor logs and stores any int without checking it
		 * against the constants.
		 */
		int speedFactor = SPEED_COMMON;

		HermesControl hermesControl;

		public TripReplayer() {
			hermesControl = new HermesControl(GlobalDataManager.getInstance(), MainLoop.getInstance());
		}

		public int getSpeedFactor() {
			return speedFactor;
		}

		@Override
		public void run() {
		}

		public void setSpeedFactor(int speedFactor) {
			Log.d(HermesSimulationActivity.class.getSimpleName(), "new speed factor: " + speedFactor);
			this.speedFactor = speedFactor;
		}

		@Override
		public synchronized void start() {
		}

		public void stopPlaying() {
			this.isRunning = false;
		}
	}

	boolean inflated = false;

	boolean speedButtonEnabled = false;

	boolean troubleButtonEnabled = false;

	public void causeTroubleButtonHandler(View target) {
	}

	public void helpButtonHandler(View target) {
		// Pages are shown in the order added: welcome, play, speed, trouble, simulated time, then
		// the help button again for the closing text.
		TutorController tc = new TutorController(this);
		View helpButton = this.findViewById(R.id.hermes_simulation_help_button);
		tc.addPage(helpButton, I18n.get("HERMES.Simulation.Tutor.Welcome"));

		View playButton = this.findViewById(R.id.hermes_simulation_play_button);
		tc.addPage(playButton, I18n.get("HERMES.Simulation.Tutor.HelpPlayButton"));

		View speedButon = this.findViewById(R.id.hermes_simulation_speed_button);
		tc.addPage(speedButon, I18n.get("HERMES.Simulation.Tutor.SpeedButton"));

		View troubleButton = this.findViewById(R.id.hermes_simulation_trouble_button);
		tc.addPage(troubleButton, I18n.get("HERMES.Simulation.Tutor.TroubleButton"));

		View simuTime = this.findViewById(R.id.hermes_simulation_time_text_view);
		tc.addPage(simuTime, I18n.get("HERMES.Simulation.Tutor.SimuTime"));

		tc.addPage(helpButton, I18n.get("HERMES.Simulation.Tutor.TheEnd"));
		// Nothing appears until this call displays the first page.
		tc.showNextPage();
	}

}
