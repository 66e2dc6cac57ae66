/*
 * Checks in the background whether the device clock agrees with an NTP server. It returns false
 * when the difference is 30 seconds or more, or when reading the NTP time throws. It returns true
 * when the clocks are within range, and also when the server does not answer within the 5000 ms
 * timeout.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Calendar;

public class SntpCheckTask extends AsyncTask {

	protected Boolean checkTimeSync(Void... params) {
		Log.i("SntpClientTask", "start backgroundTask: synchronize with sntp client");

		SntpClient client = new SntpClient();

		if (client.requestTime("0.de.pool.ntp.org", 5000)) {
			// Both calendars are created after the request returns, so the device time is sampled
			// right after the NTP answer.
			Calendar devTime = Calendar.getInstance();
			Calendar ntpTime = Calendar.getInstance();
			boolean result = true;

			// got result from the ntp server!!
			try {
				ntpTime.setTimeInMillis(client.getNtpTime());

				Log.i("SntpClientTask", "ntp "
						+ ntpTime.getTimeInMillis());
				Log.i("SntpClientTask", "dev " + devTime.getTimeInMillis());
				Log.i("SntpClientTask", "diff "
						+ Math.abs(ntpTime.getTimeInMillis() - devTime
								.getTimeInMillis()));
				
				// The limit is 1000 × 30 = 30000 ms: a difference of 29999 ms passes and one of
				// 30000 ms fails.
				if (Math.abs(ntpTime.getTimeInMillis()	- devTime.getTimeInMillis()) >= (1000l *30l) ) {
					result = false;
				}
				
				
			} catch (Exception e) {
				Log.e("SntpClientTask", "Unexpected error: ", e);
				result = false;
			}
			return result;

		} else {
			Log.i("SntpClientTask", "TimeServer nicht erreichbar... Counter läuft trotzdem los!!!");
			// An unreachable server counts as in sync, so the caller proceeds anyway.
			return true;
		}

	}

	@Override
	protected Object doInBackground(Object... params) {
		return this.checkTimeSync((Void[])params);
	}

}
