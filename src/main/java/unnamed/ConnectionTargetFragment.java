/*
 * Destination step of a journey search, built on LocationInputFragment. setupLayout configures the
 * base with the destination title, 2 and the current start point. onCreateView calls
 * removeCurrentPoint only after super.onCreateView has built the layout. createResultFragment
 * stores the first destination result, so it needs at least one, and returns JourneySearch's
 * handler 10.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.R;

public class ConnectionTargetFragment extends LocationInputFragment
{

    @Override
    protected String getLogTag()
    {
        return "VBAZiel";
    }

    @Override
    public void setupLayout()
    {
        super.initFromVbaConfig(getString(R.string.title_Ziel), 2, JourneySearch.getStartPoint());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        this.removeCurrentPoint();
        return layout;
    }

    @Override
    protected Fragment createResultFragment()
    {
        JourneySearch.setDestination((Waypoint) JourneySearch.getDestResults().elementAt(0));
        return JourneySearch.getHandler(10);
    }
}
