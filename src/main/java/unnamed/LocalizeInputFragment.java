/*
 * Location input step for the stop monitor, set up from the HSM configuration. The localize button
 * makes the activity's last known location the start point. Every other click goes to the base
 * class, and the result screen it creates is HsmParamsFragment.
 */
package unnamed;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

public class LocalizeInputFragment extends LocationInputFragment {
    @Override
    protected String getLogTag() {
        return "HSMInput";
    }

    @Override
    public void setupLayout() {
        super.initFromHsmConfig(getString(R.string.menu_HSM));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLocalize) {
            // Location unavailable shows err_no_loc. Available but with no last fix shows
            // err_no_gps.
            if (((HTDActivity) getActivity()).isLocationAvailable()) {
                Location l = ((HTDActivity) getActivity()).getLastLocation();
                if (l == null) {
                    showErrorDialog(getString(R.string.err_no_gps), "GPS nicht verfügbar");
                } else {
                    // The new start point is built from the location and JourneySearch's Pv id.
                    JourneySearch.setStart(new Waypoint(l, JourneySearch.getPvId()));
                    showResultFragment();
                }
            } else {
                showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verfügbar");
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Creates the result screen for the localization process.
     */
    @Override
    protected Fragment createResultFragment() {
        return new HsmParamsFragment();
    }
}
