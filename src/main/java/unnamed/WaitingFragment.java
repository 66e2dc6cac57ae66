/*
 * Shows a waiting screen with an animated image and the msg_BitteWarten text, and acts in
 * onDataAvailable when a process finishes. A pending message leads to an error dialog and an
 * ErrorFragment. Otherwise the action name picks the next step: both information processes show
 * the journey search result, and the GIS process returns matching top sellers to the calling
 * activity through connector. Unknown names do nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.util.HashMap;
import java.util.List;

public class WaitingFragment extends BaseFragment implements DataListener {

    /**
     * Set only by the one-argument constructor; the GIS branch of onDataAvailable writes to it, so
     * it must be supplied for that case.
     */
    private ExternalConnector connector = null;

    public WaitingFragment(){
        super();
    }

    public WaitingFragment(ExternalConnector connector){
        super();
        this.connector = connector;
    }

    @Override
    protected String getLogTag() {
        return "WaitingFragment";
    }

    @Override
    public void onDataAvailable(String finishedAction) {
        Log.i(getLogTag(), "onDataAvailable");

        // A pending error message takes priority over any finished action and leads to the error
        // screen; the information processes leave theirs as the search's pending text.
        String errorMessage = ProcessDataHandler.takePendingMessage() + JourneySearch.consumePendingText();
        // The two pending texts are joined, so either one alone takes the error path; both are
        // fetched before the activity check.
        if (StringUtils.isNotEmpty(errorMessage)) {
            if (getActivity() != null) {
                showErrorDialog(errorMessage, getString(R.string.msg_FehlerVerarb));
                ErrorFragment errorFragment = new ErrorFragment();
                ((HTDActivity) getActivity()).showFragmentWithBackStack(errorFragment, false);
            }

            return;
        }

        if (finishedAction.compareTo("ext.AuskunftsAnfrageProzess") == 0) {
            BaseFragment searchFragment = JourneySearch.createResultFragment(true);
            if (getActivity() != null) {
                ((HTDActivity) getActivity()).showFragmentWithBackStack(searchFragment, false);
            }
        } else if (finishedAction.compareTo("generic.AuskunftProzess") == 0) {
            BaseFragment searchFragment = JourneySearch.createResultFragment(true);
            if (getActivity() != null) {
                ((HTDActivity) getActivity()).showFragmentWithBackStack(searchFragment, false);
            }
        } else if (finishedAction.compareTo("generic.GisServiceProcess") == 0 && getActivity() != null) {
            List<GisObject> gisObjects = ProcessDataHandler.getAreas();

            FareConfig fareConfig = FragmentRouter.getDataManager(getActivity());
            HashMap<Integer, String> topsellerList = new HashMap<Integer, String>();
            for (TopSellerEntry topSeller : (List<TopSellerEntry>) fareConfig.getTopSellers()) {
                for (GisObject gisObject : gisObjects) {
                    // A top seller matches when filter slot 1 equals the single bit for the area
                    // and slot 5 equals the bit for qual, each counted from 1: area 3 needs
                    // filter[1] == 4 and qual 1 needs filter[5] == 1.
                    if (topSeller.getFilter()[1] == 1L << (int) (gisObject.getArea() - 1L) && topSeller.getFilter()[5] == 1L << (int) (gisObject.getQual() - 1L)) {
                        Log.i(getLogTag(), "addTopseller: " + topSeller.getTitle());
                        // Entries are keyed by id plus 1, so a top seller that matches several
                        // areas is stored once.
                        topsellerList.put(topSeller.getId() + 1, topSeller.getTitle());
                    }
                }
            }

            // The matches travel back in connector as the EXTERNAL_CONNECTOR extra of a RESULT_OK
            // result, and then the activity finishes.
            connector.setTopsellers(topsellerList);

            Log.v(getLogTag(), "finishForResult!");
            Intent returnIntent = new Intent();
            returnIntent.putExtra("EXTERNAL_CONNECTOR", connector);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_waiting, container, false);
        TextView tv = (TextView) view.findViewById(R.id.htd_frag_waiting_text);
        tv.setText(getString(R.string.msg_BitteWarten));

        return view;
    }

    @Override
    public void onStart() {
        HTDActivity activity = (HTDActivity) getActivity();

        super.onStart();

        // The progress animation starts again on htd_frag_waiting_image each time the fragment
        // starts.
        ImageView progressImage = (ImageView) findView(R.id.htd_frag_waiting_image);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.htd_progress_dialog_animation);
        progressImage.startAnimation(animation);
    }
}
