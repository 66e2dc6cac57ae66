/*
 * Lets the user fill in the options of the ticket that the ticketing manager holds for purchase,
 * shown as rows of a ListView through TicketOptionsAdapter. A row tap is routed by the option's
 * type string to a date picker, a time picker, or AdditionalTicketOptionListDataActivity started
 * for a result. Each change is written into the ticket or option, the list is refreshed and
 * updateOKButtonState runs, which asks the manager to verify the options asynchronously and then
 * enables OK and fills the optional fare footer. activeTicketOption and activeTicketOptionIndex
 * link the row tap to the dialog or result handler that follows it, and the index survives
 * instance-state saving.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.EllipsizingTextView;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AdditionalTicketOptionCallback;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdditionalTicketOptionsActivity extends TicketingBaseActivity implements AdditionalTicketOptionCallback {
    /**
     * Read as a boolean from the launching intent's extras in onCreate, so that intent must carry
     * extras; a false or missing value relabels the OK button as purchase now.
     */
    public static final String INTENT_KEY_HAS_SHOPPING_CART = "key_shopping_cart";
    /**
     * Dialog ids passed to showDialog and matched again in onCreateDialog.
     */
    private static final int DIALOG_ID_DATE = 1;
    private static final int DIALOG_ID_TIME = 2;
    /**
     * Only the list-data activity is started with this code; results with any other code go to the
     * superclass.
     */
    private static final int ODV_INPUT_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Indexed directly by ListView positions, so rows and list entries must stay in the same
     * order; the footer row, when present, sits at position size() and has no entry.
     */
    List<TicketOption> ticketOptions = new ArrayList<TicketOption>();
    /**
     * Stays null unless the manager enables the footer for this ticket, which is why every footer
     * update checks for null first.
     */
    private View footerView;

    ActionBarController actionBar;

    Ticket ticket;
    TicketOptionsAdapter adapter;

    TicketOption activeTicketOption = null;
    /**
     * -1 means no row has been tapped yet; a footer tap also stores its position here.
     */
    int activeTicketOptionIndex = -1;

    boolean selectOrigin;

    /**
     * Called from onCreate before setAdapter, because older ListView versions accept footers only
     * when they are added before the adapter is set.
     */
    protected void initFooterView() {
        footerView = View.inflate(getApplicationContext(), R.layout.additional_ticketoptions_footerview, null);
        ListView listView = (ListView) findViewById(R.id.container);
        listView.addFooterView(footerView);

        final EllipsizingTextView verificationInfo = (EllipsizingTextView) footerView.findViewById(R.id.verificationInfo);
        verificationInfo.setMaxLines(3);
        // isMax belongs to this listener, so taps alternate between three lines and unlimited
        // lines, starting expanded on the first tap.
        verificationInfo.setOnClickListener(new View.OnClickListener() {
            boolean isMax = false;
            @Override
            public void onClick(View v) {
                isMax = !isMax;
                int i = isMax ? Integer.MAX_VALUE : 3;
                verificationInfo.setMaxLines(i);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ODV_INPUT_ACTIVITY_REQUEST_CODE) {
            // Every non-cancelled result, including codes other than OK and RESULT_ERROR, reloads
            // the options and reruns verification; a cancel leaves everything unchanged.
            if(resultCode != Activity.RESULT_CANCELED) {
                if(resultCode == Activity.RESULT_OK) {
                    String name = data.getExtras().getString("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.Result");
                    int index = data.getExtras().getInt("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ResultIndex");
                    // Relies on activeTicketOption having been set by the row tap that launched
                    // the activity, or by onRestoreInstanceState if the activity was recreated
                    // meanwhile.
                    activeTicketOption.dataSelected(name, index);
                } else if(resultCode == AdditionalTicketOptionListDataActivity.RESULT_ERROR) {
                    String error = data.getExtras().getString("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ErrorMessage");
                    if(error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
                ticketingManager.updateTicketOptions(ticket);

                // The list is fetched again after updateTicketOptions so that later row positions
                // index the same options the adapter now shows.
                ticketOptions = ticket.getTicketOptions();
                adapter.notifyDataSetInvalidated();

                updateOKButtonState();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAdditionalTicketOptionClicked(View view, Ticket ticket) {
        // Both parameters are ignored; posting to the UI thread lets this callback be invoked from
        // any thread before starting the details screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), TicketDetailsActivity.class);
                startActivity(i);
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.additional_ticket_options);

        // The ticket must already be prepared by the manager; everything below dereferences it.
        ticket = ticketingManager.getTicketAboutToPurchase();
        ticketOptions = ticket.getTicketOptions();

        View parent = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(
                parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));
        // Appends the purchase label to whatever title the action bar controller already shows.
        actionBar.setText(actionBar.getText() + " - " + getString(R.string.ticket_purchase));

        TextView title = (TextView)findViewById(R.id.title);
        title.setText(ticket.getName() + " - " + getString(R.string.options));

        Button okButton = (Button)findViewById(R.id.ok_button);
        boolean hasShoppingCart = this.getIntent().getExtras().getBoolean(INTENT_KEY_HAS_SHOPPING_CART);
        if(!hasShoppingCart) {
            okButton.setText(R.string.purchase_now);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen values already live in the ticket and its options, so OK only reports
                // success and closes.
                setResult(RESULT_OK);
                finish();
            }
        });
        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option is reset so that cancelling discards the selections made on this
                // screen.
                setResult(RESULT_CANCELED);
                for (TicketOption to : ticketOptions) {
                    to.reset();
                }
                finish();
            }
        });
        // Verification still enables or disables the hidden OK button; only visibility changes
        // here.
        if(!ticketingManager.showButtonbarOnAdditionalTicketOptionsActivity()) {
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }

        adapter = new TicketOptionsAdapter(getApplicationContext(), ticket);

        ListView listView = (ListView) findViewById(R.id.container);
        if(ticketingManager.additionalTicketOptionsFooterViewEnabled(ticket)) {
            initFooterView();
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored before the footer check, so a footer tap records the footer position
                // while activeTicketOption keeps its previous value; with four options the footer
                // is position 4, which onRestoreInstanceState skips.
                activeTicketOptionIndex = position;
                if(footerView != null && view.equals(footerView)) {
                    return;
                }
                
                activeTicketOption = ticketOptions.get(position);
                // Types not named in these branches do nothing on tap.
                if(activeTicketOption.type.equals("validDateFrom")) {
                    showDialog(DIALOG_ID_DATE);
                } else if(activeTicketOption.type.equals("time") ||
                        activeTicketOption.type.equals("validTimeFrom")) {
                    showDialog(DIALOG_ID_TIME);
                } else if(activeTicketOption.type.equals("origin") ||
                        activeTicketOption.type.equals("destination") ||
                        activeTicketOption.type.equals("zone") ||
                        activeTicketOption.type.equals("user") ||
                        activeTicketOption.type.equals("via")) {
                    Intent i = new Intent(getApplicationContext(), AdditionalTicketOptionListDataActivity.class);
                    i.putExtra("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionIndex", position);
                    i.putExtra("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketTitle", ticket.getName());
                    i.putExtra("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionTitleResId", activeTicketOption.titleResId);
                    // The flag travels as an extra with an empty string value, added only when the
                    // option enables complex search.
                    if(activeTicketOption.complexSearchEnabled) {
                        i.putExtra("com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.KeyComplexSearch", "");
                    }
                    startActivityForResult(i, ODV_INPUT_ACTIVITY_REQUEST_CODE);
                }
            }
        });

        updateOKButtonState();
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(final int id) {
        // With the deprecated managed-dialog mechanism this runs once per id and the dialog is
        // then reused, so each captured Calendar is shared by later uses and the pickers start at
        // the time of first creation.
        Dialog dialog = null;
        if(id == DIALOG_ID_DATE) {
            final Calendar cal = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Starting from the ticket's current validFrom keeps its time of day; a
                    // validFrom of 14:30 on the 3rd becomes 14:30 on the 5th when the 5th is
                    // picked, while without validFrom the Calendar keeps its earlier value.
                    Date date = ticket.getValidFrom();
                    if(date != null) {
                        cal.setTimeInMillis(date.getTime());
                    }
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // The ticket and the active option receive the same instant before the list is
                    // refreshed and verified again.
                    ticket.setValidFrom(cal.getTime());
                    activeTicketOption.selectedData = cal.getTime();
                    adapter.notifyDataSetInvalidated();

                    updateOKButtonState();
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitle(ticket.getName());
            dialog = datePickerDialog;
        } else if(id == DIALOG_ID_TIME) {
            final Calendar cal = Calendar.getInstance();
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Mirrors the date handler: the date part of validFrom is kept and only hour
                    // and minute change, shown in 24-hour mode.
                    Date date = ticket.getValidFrom();
                    if(date != null) {
                        cal.setTimeInMillis(date.getTime());
                    }
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    ticket.setValidFrom(cal.getTime());
                    activeTicketOption.selectedData = cal.getTime();
                    adapter.notifyDataSetInvalidated();

                    updateOKButtonState();
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
            timePickerDialog.setTitle(ticket.getName());
            dialog = timePickerDialog;
        } else {
            // Ids other than the two picker ids go to the superclass.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 when the key is absent; the range check below also drops -1 and the
        // footer position, leaving activeTicketOption null or unchanged.
        activeTicketOptionIndex = savedInstanceState.getInt("ActiveTicketOptionIndex");
        // no option may have been selected yet, or the footer may have been clicked
        if(activeTicketOptionIndex >= 0 && activeTicketOptionIndex < ticketOptions.size()) {
            activeTicketOption = ticketOptions.get(activeTicketOptionIndex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved; the option object is looked up again from the list during
        // restore.
        outState.putInt("ActiveTicketOptionIndex", activeTicketOptionIndex);
    }

    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Verifies the ticket options, enables the OK button only if the verification succeeds
     * and updates the fare footer.
     */
    protected void updateOKButtonState() {
        // Runs at the end of onCreate and after every change; the listener callbacks post to the
        // UI thread, so they may arrive on any thread.
        ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {
            @Override
            public void onStarted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(footerView != null) {
                            // While verification runs, the spinner replaces the fare and the info
                            // text reports that the fare calculation is ongoing.
                            footerView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.fare).setVisibility(View.GONE);
                            TextView tv = (TextView) footerView.findViewById(R.id.verificationInfo);
                            tv.setText(R.string.dynamic_fare_calculation_ongoing);
                        }
                    }
                });
            }

            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onFinished(final boolean successful, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button okButton = (Button)findViewById(R.id.ok_button);
                        // OK is enabled only when verification succeeds, so each failed
                        // verification disables it again.
                        okButton.setEnabled(successful);

                        if(footerView != null) {
                            footerView.findViewById(R.id.progress).setVisibility(View.GONE);
                            TextView fare = (TextView) footerView.findViewById(R.id.fare);
                            fare.setVisibility(View.VISIBLE);
                            fare.setText(ticket.getFormattedFare());

                            TextView tv = (TextView) footerView.findViewById(R.id.verificationInfo);
                            String details = ticket.getDetails();
                            String tarifInfo = ticket.getTariffInfo();
                            // Details and tariff info are shown together only on success with both
                            // present; the list then scrolls to its last row, the footer, posted
                            // so it runs after the list has laid out its new content.
                            if(details != null && tarifInfo != null && successful) {
                                tv.setText(details + "\n" + tarifInfo);
                                final ListView list = (ListView)findViewById(R.id.container);
                                list.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        list.setSelection(list.getCount() - 1);
                                    }
                                });
                            }

                            if(!successful) {
                                // A null or empty error falls back to the generic fare calculation
                                // hint.
                                if(error == null || error.length() == 0) {
                                    tv.setText(R.string.dynamic_fare_calculation_hint);
                                } else {
                                    tv.setText(error);
                                }
                            }
                        }
                    }
                });
            }
        });
    }
}
