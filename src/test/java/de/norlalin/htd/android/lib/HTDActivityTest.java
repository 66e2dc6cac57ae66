package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.FragmentRouter;
import unnamed.WaitingFragment;

import static org.robolectric.Shadows.shadowOf;

/** The ticket library started by the app for buying a ticket, as HandyTicketDELib starts it. */
@RunWith(RobolectricTestRunner.class)
public class HTDActivityTest {

    @Test
    public void ticketPurchaseStartsWithTheWaitingScreenAndReturnsTheConnector() {
        ExternalConnector excon = new ExternalConnector();
        excon.setInitialKvp(4711);
        excon.setAuskunftRequestID("REQ-1");
        excon.setDoUpdate(false);
        excon.setStartFunction(ExternalConnector.FUNKTION_TICKETKAUF);
        Intent startup = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class);
        startup.putExtra("EXTERNAL_CONNECTOR", excon);

        // the portal's answer is not handed to the screen before the main looper runs
        ActivityController<HTDActivity> controller = Robolectric.buildActivity(HTDActivity.class, startup)
                .create().start().postCreate(null).resume();
        HTDActivity activity = controller.get();

        // the portal address comes from the manifest's targetUrl, not the fixed address
        assertEquals("http://ticketportal.transit-network.example/portals/dataportal", FragmentRouter.getPortalUrl());
        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
        assertTrue(first instanceof WaitingFragment);
        TextView text = (TextView) activity.findViewById(R.id.htd_frag_waiting_text);
        assertEquals(activity.getString(R.string.msg_BitteWarten), text.getText().toString());

        activity.handleButtonClick(R.id.btn_Finish);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ExternalConnector result = (ExternalConnector) shadowOf(activity).getResultIntent()
                .getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
        assertNotNull(result);
        assertEquals("REQ-1", result.getAuskunftRequestID());
    }
}
