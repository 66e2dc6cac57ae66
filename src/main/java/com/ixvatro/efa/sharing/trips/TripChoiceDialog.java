/*
 * Shows the trips stored under the global value "Trips" as selectable rows and reports the user's
 * pick to a TripSelectionListener. init runs from onStart: it inflates the layout, wires the
 * submit and cancel buttons, and adds one SelectableTripView per trip. Each row calls back
 * onSelectionChanged, which deselects the other rows in single-choice mode. Submit collects the
 * selected rows at click time, so the listener and choice mode may be set any time before the user
 * acts.
 */
package com.ixvatro.efa.sharing.trips;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.SelectableTripView;

import java.util.ArrayList;
import java.util.List;

public class TripChoiceDialog extends Dialog implements SelectableTripView.SelecetionListener {

    public interface TripSelectionListener {
        public void onTripsSelected(List<Trip> trips);
        public void onTripSelectionCanceled();
    }

    /**
     * Defaults to allowing several trips; setMultipleChoice(false) enables the exclusive behaviour
     * in onSelectionChanged.
     */
    private boolean isMultipleChoice = true;
    private TripSelectionListener selectionListener = null;
    private LinearLayout tripList;

    public TripChoiceDialog(Context context) {
        super(context);
    }

    public TripChoiceDialog(Context context, int theme) {
        super(context, theme);
    }

    public TripChoiceDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Reads the selection from the row views themselves, so it reflects their current state.
     * Children of other types are skipped, and no selection gives an empty list. tripList is
     * assigned in init, which must have run first.
     */
    protected List<Trip> getSelectedTrips() {
        List<Trip> selectedTrips = new ArrayList<>();
        for (int i=0; i < tripList.getChildCount(); i++) {
            View v = tripList.getChildAt(i);
            if (v instanceof SelectableTripView) {
                SelectableTripView tv = (SelectableTripView)v;
                if (tv.isSelected()) {
                    selectedTrips.add(tv.getTrip());
                }
            }
        }
        return  selectedTrips;
    }

    public TripSelectionListener getSelectionListener() {
        return selectionListener;
    }

    private void init() {
        setTitle(I18n.get("TripSelectionTitle"));
        View root = this.getLayoutInflater().inflate(R.layout.trip_choice_dialog, null);
        setContentView(root);

        Button select = (Button) findViewById(R.id.trip_choice_submit);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submitting does not close the dialog; with no listener set, the click does
                // nothing.
                if (getSelectionListener() != null) {
                    getSelectionListener().onTripsSelected(getSelectedTrips());
                }
            }
        });

        Button cancel = (Button) findViewById(R.id.trip_choice_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getSelectionListener() != null) {
                    getSelectionListener().onTripSelectionCanceled();
                }
                // The listener is notified first, then the dialog is cancelled.
                cancel();
            }
        });

        tripList = (LinearLayout) findViewById(R.id.trip_list);

        // The list is fetched from the global store on every init, and the cast expects an
        // ArrayList under that key.
        List<Trip> trips = (ArrayList<Trip>) GlobalDataManager.getInstance().getGlobalValue("Trips");

        for (Trip trip : trips) {
            SelectableTripView tv = new SelectableTripView(getContext(), R.style.EfaView);
            tv.setListener(this);
            tv.setTrip(trip);
            tripList.addView(tv);
        }
        tripList.postInvalidate();
    }

    public boolean isMultipleChoice() {
        return isMultipleChoice;
    }

    @Override
    public void onSelectionChanged(SelectableTripView tripView) {
        // Only a row that has just become selected in single-choice mode clears the others;
        // deselecting a row, or multiple-choice mode, changes nothing else. Every other child is
        // cast to SelectableTripView here.
        if (tripView.isSelected() && !isMultipleChoice) {
            for (int i=0; i < tripList.getChildCount(); i++) {
                View v = tripList.getChildAt(i);
                if (v != tripView) {
                    SelectableTripView tv = (SelectableTripView)v;
                    tv.setSelected(false);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because the content is built in onStart rather than in a constructor, the layout and
        // rows are rebuilt each time the dialog starts.
        init();
    }

    public void setMultipleChoice(boolean isMultipleChoice) {
        this.isMultipleChoice = isMultipleChoice;
    }

    public void setSelectionListener(TripSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
