/*
 * Runs the ticket library's HTDActivity under Robolectric, both started with an ExternalConnector
 * in its intent and built bare. The tests cover the waiting screen and finish result, screens
 * surviving a rebuild, registration, the back key in the login screen, document lists, connector
 * functions and service messages. The region in use is the int "ACTIVE_KVP" in the "HTD"
 * preferences, which tests write before showing a screen that needs it. Background requests run on
 * AsyncTask's serial executor. awaitRequest waits behind those requests and then idles the main
 * looper, so their answers are handled before a test ends.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import replacement.StubServers;
import replacement.tickets.TicketPortal;
import unnamed.CachedDocument;
import unnamed.FavoritesFragment;
import unnamed.FragmentRouter;
import unnamed.HandyTicketDatabase;
import unnamed.HelpFragment;
import unnamed.LoginFragment;
import unnamed.MainMenuFragment;
import unnamed.MessageListFragment;
import unnamed.NextBikeOverviewFragment;
import unnamed.PlanListFragment;
import unnamed.PurchasedTicketsFragment;
import unnamed.RegionListFragment;
import unnamed.RegisterCallback;
import unnamed.RegisterTask;
import unnamed.ServiceMessage;
import unnamed.SettingsFragment;
import unnamed.StoerungListFragment;
import unnamed.StoerungsMeldungWebFragment;
import unnamed.TopsellerFragment;
import unnamed.WaitingFragment;
import unnamed.XmlParser;

import static org.robolectric.Shadows.shadowOf;

/** The ticket library started by the app for buying a ticket, as HandyTicketDELib starts it. */
@RunWith(RobolectricTestRunner.class)
public class HTDActivityTest {

    /**
     * Builds the purchase start the backend would send: region 4711, request id "REQ-1", no
     * update, ticket purchase as the start function.
     */
    private static ActivityController<HTDActivity> startTicketPurchase() {
        ExternalConnector excon = new ExternalConnector();
        excon.setInitialKvp(4711);
        excon.setAuskunftRequestID("REQ-1");
        excon.setDoUpdate(false);
        excon.setStartFunction(ExternalConnector.FUNKTION_TICKETKAUF);
        Intent startup = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class);
        // The connector goes in under the key "EXTERNAL_CONNECTOR". The finish test reads it back
        // through ExternalConnector.EXTERNAL_CONNECTOR_NAME.
        startup.putExtra("EXTERNAL_CONNECTOR", excon);
        // the region is loaded already, so the function starts without the update screen
        RuntimeEnvironment.getApplication().getSharedPreferences("HTD", 0).edit().putInt("ACTIVE_KVP", 4711).commit();

        // the portal's answer is not handed to the screen before the main looper runs
        return Robolectric.buildActivity(HTDActivity.class, startup).create().start().postCreate(null).resume();
    }

    @Test
    public void ticketPurchaseStartsWithTheWaitingScreenAndReturnsTheConnector() throws Exception {
        HTDActivity activity = startTicketPurchase().get();

        // the portal address comes from the manifest's targetUrl, not the fixed address
        assertEquals("http://ticketportal.transit-network.example/portals/dataportal", FragmentRouter.getPortalUrl());
        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
        assertTrue(first instanceof WaitingFragment);
        TextView text = (TextView) activity.findViewById(R.id.htd_frag_waiting_text);
        assertEquals(activity.getString(R.string.msg_BitteWarten), text.getText().toString());

        // let the request end and the screen take its answer, so nothing is left for the next test
        awaitRequest();

        // Finishing must hand back RESULT_OK and the connector, carrying the request id it came
        // with.
        activity.handleButtonClick(R.id.btn_Finish);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ExternalConnector result = (ExternalConnector) shadowOf(activity).getResultIntent()
                .getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
        assertNotNull(result);
        assertEquals("REQ-1", result.getAuskunftRequestID());
    }

    @Test
    public void theWaitingScreenComesBackWhenTheDeviceIsTurned() throws Exception {
        ActivityController<HTDActivity> controller = startTicketPurchase();
        // recreate destroys the activity and builds a new one from saved state, as a configuration
        // change does.
        controller.recreate();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.main_view_group) instanceof WaitingFragment);
        // the answer reaches the screen from before the turn, which is gone
        awaitRequest();
    }

    /**
     * The serial executor runs one task at a time in queue order. When this empty task has run,
     * every request queued before it has ended. get throws a TimeoutException after 60 s, and the
     * final idle delivers what those requests posted to the main thread.
     */
    private static void awaitRequest() throws Exception {
        FutureTask<Void> requestDone = new FutureTask<Void>(new Runnable() { public void run() {} }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(requestDone);
        requestDone.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRegisteredNumberIsReportedAsRegistered() throws Exception {
        StubServers.start();
        // Registered with spaces, while the task below is given the number without them.
        TicketPortal.register("0170 5550178", "4711");
        Robolectric.buildActivity(HTDActivity.class).setup();
        // Records whichever callback fires: the type, "failed" or the error text.
        String[] outcome = new String[1];
        new RegisterTask(new RegisterCallback() {
            public void onRegisterSuccess(String type) { outcome[0] = type; }
            public void onRegisterFailed() { outcome[0] = "failed"; }
            public void onRegisterError(String error) { outcome[0] = error; }
        }, "01705550178", null).execute();
        awaitRequest();
        assertEquals("BEZ_MNO_BILLING", outcome[0]);
    }

    @Test
    public void topSellerScreenSurvivesARotation() {
        ActivityController<HTDActivity> controller = Robolectric.buildActivity(HTDActivity.class).setup();
        controller.get().showFragment(new TopsellerFragment(new ArrayList()));
        // Idled so the fragment transaction is committed before the activity is rebuilt; otherwise
        // nothing would be saved.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.main_view_group) instanceof TopsellerFragment);
    }

    @Test
    public void backInTheMobileFieldLeavesTheLoginScreen() {
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class).setup().get();
        // Home first, so that back from the login screen has the main menu to return to.
        activity.handleButtonClick(R.id.btn_Home);
        activity.handleButtonClick(R.id.btn_login);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group) instanceof LoginFragment);
        activity.findViewById(R.id.inputMob).requestFocus();
        // The focus change is applied before the key events, so back goes to the activity while
        // the mobile field has focus.
        shadowOf(Looper.getMainLooper()).idle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group) instanceof MainMenuFragment);
    }

    @Test
    public void aPlanWithATwoLetterNameIsListedUnderThatName() {
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class).setup().get();
        // The plan is stored for region 42, and the list shows the plans of the active region, so
        // both must agree.
        activity.getSharedPreferences("HTD", 0).edit().putInt("ACTIVE_KVP", 42).commit();
        HandyTicketDatabase.getInstance(activity).insertPlan(new CachedDocument(42, "U1", "pdf"), true);
        activity.showFragment(new PlanListFragment());
        shadowOf(Looper.getMainLooper()).idle();
        ListView plans = (ListView) activity.findViewById(R.id.main_listview);
        assertEquals("U1", ((HashMap) plans.getItemAtPosition(0)).get("title"));
    }

    @Test
    public void thePriceListAndADownloadedPlanOpenInAViewerThatCanReadThem() throws Exception {
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class).setup().get();
        activity.getSharedPreferences("HTD", 0).edit().putInt("ACTIVE_KVP", 43).commit();
        // Without a resolvable ACTION_VIEW activity for each type, no viewer intent could be
        // started.
        addViewer(activity, "image/png");
        addViewer(activity, "application/pdf");
        activity.showFragment(new NextBikeOverviewFragment());
        shadowOf(Looper.getMainLooper()).idle();
        // From the expected names, the file name is the region padded to five digits, an
        // underscore, the document name, a dot and its type. Region 43 with "03_Netz" and "pdf"
        // gives "00043_03_Netz.pdf".
        assertTheViewerIsGiven(activity, "00043_00_Nextbike_RadCard.png", 1);

        HandyTicketDatabase.getInstance(activity).insertPlan(new CachedDocument(43, "03_Netz", "pdf"), true);
        activity.showFragment(new PlanListFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertTheViewerIsGiven(activity, "00043_03_Netz.pdf", 0);
    }

    /** Writes the file, taps the row and checks that the viewer gets a readable content URI of it. */
    private static void assertTheViewerIsGiven(Activity activity, String fileName, int row) throws Exception {
        // Mode 0 is private, in the app's files directory. The four bytes of "Plan" are what the
        // SIZE column must report.
        FileOutputStream out = activity.openFileOutput(fileName, 0);
        out.write("Plan".getBytes());
        out.close();
        ((ListView) activity.findViewById(R.id.main_listview)).performItemClick(null, row, 0);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", shown.getData().getScheme());
        // Without the read grant, the viewer could not open the content URI.
        assertTrue((shown.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Queried through the content resolver as a viewer would be, so the provider must answer
        // with the file's display name and size.
        try (Cursor file = activity.getContentResolver().query(shown.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(fileName, file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private static void addViewer(Activity activity, String type) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.Show";
        // Registers the viewer for ACTION_VIEW with just this MIME type.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType(type), viewer);
    }

    @Test
    public void functionsTwoToSevenOpenTheScreensTheConnectorNames() {
        Class<?>[] screens = { PurchasedTicketsFragment.class, FavoritesFragment.class, RegionListFragment.class,
                SettingsFragment.class, MessageListFragment.class, HelpFragment.class };
        // Index function - 2 maps the first function to the first class. The six classes therefore
        // need the function constants to run consecutively from 2 up to FUNKTION_HILFE.
        for (int function = ExternalConnector.FUNKTION_GEKAUFTETICKETS; function <= ExternalConnector.FUNKTION_HILFE; function++) {
            ExternalConnector excon = new ExternalConnector();
            excon.setStartFunction(function);
            assertEquals("function " + function, screens[function - 2], FragmentRouter.fragmentForConnector(excon).getClass());
        }
    }

    @Test
    public void aServiceMessageWithAUrlOpensThatUrl() throws Exception {
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class).setup().get();
        activity.getSharedPreferences("HTD", 0).edit().putInt("ACTIVE_KVP", 44).commit();
        // Stored for region 44, the same region just made active, so the list shows this message.
        HandyTicketDatabase.getInstance(activity).storeStoerungen(44, Collections.singletonList(new ServiceMessage(XmlParser.parse(
                "<message kvp=\"44\" timeStamp=\"2024-05-02T08:00:00\" url=\"http://info.transit-network.example/bau\">Bauarbeiten</message>"))));
        // the screen's download of newer messages waits until the message is tapped
        CountDownLatch tapped = new CountDownLatch(1);
        // Holds the serial executor for up to 60 s. Any task queued after it runs only after the
        // latch is counted down or that time passes.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                tapped.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        activity.showFragment(new StoerungListFragment());
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.main_listview)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the tap has been handled, so the tap shows the stored message rather
        // than a newer download.
        tapped.countDown();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group) instanceof StoerungsMeldungWebFragment);
        WebView page = (WebView) activity.findViewById(R.id.webView1);
        assertEquals("http://info.transit-network.example/bau", shadowOf(page).getLastLoadedUrl());
        // Lets the released download end before the test finishes.
        awaitRequest();
    }
}
