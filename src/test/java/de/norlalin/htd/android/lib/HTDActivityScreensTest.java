/*
 * Runs the ticket library's screens end to end under Robolectric, starting HTDActivity the way the
 * app's backend does. Setup builds the app's ticket list and stores a one-leg trip as the selected
 * trip. It then has the HandyTicketDELib backend start a purchase, catches the intent that backend
 * sends to HTDActivity and builds the activity from it. It lets the update screen finish and hands
 * its result back, so the kind-of-ticket screen shows. Each test finds screen elements by their
 * visible text and taps them. Every wait goes through waitFor, which idles the main looper every
 * 50 ms until a condition holds or time runs out.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.backendsOfThisApp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.MdvAppConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.template.TicketListActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import replacement.StubServers;
import replacement.tickets.TicketPortal;
import unnamed.Authorization;
import unnamed.ChangePersonalDataFragment;
import unnamed.FragmentRouter;
import unnamed.HandyTicketDatabase;
import unnamed.MainMenuFragment;
import unnamed.ProcessDataHandler;
import unnamed.PurchasedTicketsFragment;
import unnamed.TimeSelectFragment;
import unnamed.XmlParser;

/**
 * The ticket library's screens as a new user meets them, in HTDActivity as the HandyTicketDELib
 * backend starts it for the trip Hauptbahnhof - Stadtpark, answered by the replacement ticket
 * servers.
 */
@RunWith(RobolectricTestRunner.class)
public class HTDActivityScreensTest {

    /**
     * Registered with the ticket portal, typed into the login form, and later passed to
     * TicketPortal.setPaid so the portal's unpaid purchase for this number can be marked paid.
     */
    private static final String MOBILE = "0170 5550177";

    /**
     * Kept so tearDown can take down the list that setup built and that the backend started the
     * library from.
     */
    private ActivityController<TicketListActivity> list;
    /**
     * The library screen built from the backend's intent; current(), find and tap all look in its
     * window.
     */
    private HTDActivity activity;

    @Before
    public void startThroughTheBackend() throws Exception {
        // The servers, profile manager, app configuration and global context are all set up before
        // backendsOfThisApp builds the ticketing manager and before any screen is built.
        StubServers.start();
        ProfileManager.getInstance(RuntimeEnvironment.getApplication());
        AppConfig.init(new MdvAppConfig() { });
        GlobalDataManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        TicketingManager manager = backendsOfThisApp();
        // Intents that the backend starts are read further down through this list's shadow.
        list = Robolectric.buildActivity(TicketListActivity.class).setup();
        // One tram leg between two stops is stored under the SelectedTrip key, which tearDown
        // removes again.
        PartialTrip tram = new PartialTrip();
        tram.setMot(4);
        tram.setOrigin(stop("60000001", "Hauptbahnhof"));
        tram.setDestination(stop("60000004", "Stadtpark"));
        Trip trip = new Trip();
        trip.addPartialTrip(tram);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        // Purchases an empty Ticket, and both callbacks ignore their outcome. This test needs only
        // the intent that the backend sends to HTDActivity.
        manager.getTicketingBackendsMap().get("HandyTicketDELib").mobileTicketing.purchaseTicket(new Ticket(), new MobileTicketingCallback() {
            @Override
            public void exceptionThrown(MobileTicketingException exception) {
            }

            @Override
            public void ticketPurchased(Ticket currentTicket) {
            }
        });
        // A one-element array lets the lambda hand out the intent it finds, because a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue("library started", waitFor(() -> {
            // Each poll drains every intent started so far and keeps the one aimed at HTDActivity.
            // Other intents are dropped, and if several target HTDActivity the last one wins.
            for (Intent i = shadowOf(list.get()).getNextStartedActivity(); i != null; i = shadowOf(list.get()).getNextStartedActivity()) {
                if (i.getComponent().getClassName().equals(HTDActivity.class.getName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        }));
        activity = Robolectric.buildActivity(HTDActivity.class, started[0]).setup().get();

        // No region is loaded yet: the update screen loads the backend's region first.
        Intent update = shadowOf(activity).getNextStartedActivity();
        // With no region loaded, the first intent the library starts must be the update screen.
        assertEquals(SplashActivity.class.getName(), update.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, update).setup();
        // The update counts as done once the splash activity is finishing.
        assertTrue("updated", waitFor(() -> splash.get().isFinishing()));
        // Replays the splash screen's answer to the library with result code 1 and an empty data
        // intent, so the library goes on as it would after the update screen returns.
        shadowOf(activity).receiveResult(update, 1, new Intent());
        // The journey's price level is known; the library asks for the kind of ticket.
        assertTrue("journey taken", waitFor(() -> current() instanceof TimeSelectFragment));
    }

    @After
    public void tearDown() {
        // Taking these down here keeps this test's list and trip out of the next test's setup.
        list.pause().stop().destroy();
        GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
    }

    @Test
    public void theJourneysTicketIsPricedOnceItsKindIsChosen() throws Exception {
        // Each tap waits up to 20 s for the text to appear and then idles 300 ms, so the next
        // screen is in place before "Weiter" is looked up.
        tap("Einzelfahrt");
        tap("Weiter");
        // a single ticket over both zones for one adult
        assertTrue(waitFor(() -> find("Preis 3,40 EUR") != null));
    }

    @Test
    public void afterTheWizardTheProductPageShowsThePriceAndKaufenBuysUnpaid() throws Exception {
        // The number must be registered before the login form is sent, or the sign-in would be
        // refused for another reason than payment.
        TicketPortal.register(MOBILE, "4711");
        activity.handleButtonClick(R.id.btn_TicketKauf);
        tap("Tageskarte");
        tap("2 Zonen");
        ((SeekBar) activity.findViewById(R.id.sbUserType0)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.sbUserType1)).setProgress(1);
        tap("Weiter");
        // the day ticket over both zones, at a child's fare
        assertTrue("priced", waitFor(() -> find("Preis 4,20 EUR") != null));
        assertNotNull(find("Tageskarte"));
        assertNotNull(find("Kind"));
        assertTrue(find("Kaufen").isEnabled());

        tap("Kaufen");
        ((TextView) activity.findViewById(R.id.htd_frag_loginregister_telefonnummer)).setText(MOBILE);
        ((TextView) activity.findViewById(R.id.htd_frag_loginregister_pin)).setText("4711");
        tap("Anmelden und kaufen");
        // The purchase is expected to be refused because it is unpaid, and the dialog must be
        // closed with OK before the menu is used.
        assertTrue("refused unpaid", waitFor(() -> dialogText().contains("nicht bezahlt")));
        tap("OK");

        // setPaid is expected to report 1 for this number. Only after that is the ticket expected
        // on the purchased-tickets screen.
        assertEquals(1, TicketPortal.setPaid(MOBILE));
        activity.handleButtonClick(R.id.btn_GekaufteTickets);
        assertTrue("shown", waitFor(() -> find("Tageskarte, 2 Zonen, 1 Kind") != null));
    }

    @Test
    public void buyingATicketAgainWhoseRegionMustBeLoadedFirstOpensTheSelection() throws Exception {
        // Defaults to -1 when no region was stored, and that value then goes into the ticket's XML
        // unchanged.
        int kvp = activity.getSharedPreferences("HTD", 0).getInt("ACTIVE_KVP", -1);
        Authorization ticket = new Authorization(XmlParser.parse(
                "<b><ticketID>T1</ticketID><sekundaerKvp>" + kvp + "</sekundaerKvp><beschreibung>Einzelfahrt</beschreibung></b>"));
        // The ticket's favorite is the query of the current ticket selection, so buying it again
        // replays that selection.
        ticket.setFavorite(FragmentRouter.getTicketSelection().buildFullQuery());
        HandyTicketDatabase.getInstance(activity).storeBerechtigung(ticket);
        // Deleting the region's tariff means the region must be loaded again before the ticket can
        // be bought.
        HandyTicketDatabase.getInstance(activity).deleteTarif(kvp);
        activity.handleButtonClick(R.id.btn_GekaufteTickets);
        ((PurchasedTicketsFragment) current()).onItemLongClick(null, null, 0, 0);
        tap(activity.getString(R.string.polish_command_tick_nochmal));
        // Any screen other than the purchased-tickets list counts as the selection having opened.
        assertTrue(waitFor(() -> !(current() instanceof PurchasedTicketsFragment)));
    }

    @Test
    public void meineTicketsOpensAndTheNextScreenFollows() throws Exception {
        activity.handleButtonClick(R.id.btn_GekaufteTickets);
        // Asserted without waiting: the button switches the fragment at once.
        assertTrue(current() instanceof PurchasedTicketsFragment);
        assertNotNull(find(activity.getString(R.string.menu_TicketGekaufte)));
        activity.handleButtonClick(R.id.btn_Home);
        assertTrue(current() instanceof MainMenuFragment);
    }

    @Test
    public void helpShowsItsPagesBeforeTheUserChoseARegion() throws Exception {
        activity.handleButtonClick(R.id.btn_Hilfe);
        // The FAQ entry is awaited before Impressum is checked without waiting, since both belong
        // to the same help page.
        assertTrue(waitFor(() -> find(activity.getString(R.string.menu_FAQ)) != null));
        assertNotNull(find(activity.getString(R.string.menu_Impressum)));
    }

    @Test
    public void registrationShowsItsFormWithoutAnError() throws Exception {
        activity.handleButtonClick(R.id.btn_to_reg);
        assertTrue(current() instanceof ChangePersonalDataFragment);
        // the registration options are asked for and answered
        assertTrue("answered", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(dialogText().contains(activity.getString(R.string.err_download_init_data)));
        // isShown requires the button and all its ancestors to be visible, not just the button
        // itself.
        assertTrue(activity.findViewById(R.id.button_save).isShown());
    }

    @Test
    public void tappingTheCardsExpiryFieldOpensTheDatePicker() throws Exception {
        activity.handleButtonClick(R.string.pay_credicard_3d);
        activity.findViewById(R.id.edit_expiry_date).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing() && d.findViewById(R.id.datepick_htd1) != null);
    }

    /**
     * Builds a stop-type location with the given id and name in a fixed place name.
     */
    private static Odv stop(String id, String name) {
        Odv odv = new Odv();
        odv.setType(Odv.TYPE_ODV_STOP);
        odv.setID(id);
        odv.setName(name);
        odv.setPlaceName("Beispielstadt");
        return odv;
    }

    /**
     * The fragment in the library's main container, or null if none is in it.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (d != null && d.isShowing()) {
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    /**
     * Walks the views depth first and puts each TextView's text on its own line. Buttons are
     * included, since Button extends TextView.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The visible view with this text, in the dialog showing or else on the screen. */
    private View find(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog is searched first and the screen only when the dialog has no match. A button
        // in a dialog therefore wins over the same text behind it.
        View found = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), text);
    }

    /**
     * An invisible or gone view hides its whole subtree. A match needs the whole text to be equal,
     * and the first one in child order is returned.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the list row or button with this text and lets the screen take the answers. */
    private void tap(String text) throws Exception {
        View[] found = new View[1];
        assertTrue("no " + text, waitFor(() -> (found[0] = find(text)) != null));
        View v = found[0];
        // Walks up from the found view. The first view whose parent is an AdapterView gets an item
        // click at its own position. Otherwise the first clickable view gets a plain click. If
        // neither is found up to the root, nothing is clicked.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> rows = (AdapterView<?>) p.getParent();
                int position = rows.getPositionForView(p);
                rows.performItemClick(p, position, rows.getItemIdAtPosition(position));
                break;
            } else if (p.isClickable()) {
                p.performClick();
                break;
            }
        }
        // A condition that never holds simply idles the looper for 300 ms, so the result is
        // ignored.
        waitFor(() -> false, 300);
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 20 s covers requests to the servers that answer on background threads.
        return waitFor(condition, 20000);
    }

    private static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // Each round idles the main looper, checks the condition, then sleeps 50 ms. It returns
        // false once the deadline passes, and the condition's own running time counts toward the
        // deadline.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDirectDebitUsersDataFillTheChangeForm() throws Exception {
        // The registration screen is opened first because its form is the one that takes the
        // user's data.
        activity.handleButtonClick(R.id.btn_to_reg);
        ChangePersonalDataFragment form = (ChangePersonalDataFragment) current();
        // The form's own options request must be answered first, or its reply could overwrite the
        // data fed in below.
        assertTrue("answered", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // the user's data as the server gives them, paid by direct debit and so with no card expiry
        ProcessDataHandler.handleResponse(XmlParser.parse("<r><b><x><changeUserDataResponse><userData>"
                + "<name>Muster</name><vorname>Max</vorname><bez><lev><IBAN>DE02120300000000202051</IBAN>"
                + "<BIC>BYLADEM1001</BIC><accountOwner>Max Muster</accountOwner><noEmail>false</noEmail>"
                + "<sepaMandat>true</sepaMandat></lev></bez><email>max@example.org</email>"
                + "</userData></changeUserDataResponse></x></b></r>"), null);
        // The handled response only fills the form once the fragment is told that getUserData is
        // available.
        form.onDataAvailable("getUserData");
        assertEquals("DE02120300000000202051", ((TextView) activity.findViewById(R.id.edit_iban)).getText().toString());
    }
}
