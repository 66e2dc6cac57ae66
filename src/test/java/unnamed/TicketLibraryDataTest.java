/*
 * Exercises the ticket app's data classes on a Robolectric activity. Before every test a fresh
 * activity is built and handed to FragmentRouter, and a small tariff JSON is loaded into
 * FareConfig, so each test starts from the same tariff with one ticket product and two areas. Most
 * tests feed hand-written XML through XmlParser.parse into a model class and check what it reads;
 * others go through HandyTicketDatabase or ProcessDataHandler and check what was stored.
 * chosenTicket builds the shared selection that the round-trip, request-XML, passenger-change and
 * routing tests start from.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/** Rules of the ticket library's data side: stored ticket strings, request XML, price limits. */
@RunWith(RobolectricTestRunner.class)
public class TicketLibraryDataTest {

    /**
     * Parameter definitions for the product's "from" choice, spliced into TARIFF below.
     */
    private static final String FROM = "{\"ort\":{\"label\":\"Ort\",\"behaviour\":0,\"wordlist\":\"\"},"
            + "\"id\":{\"label\":\"Nr\",\"behaviour\":0,\"wordlist\":\"\"},\"hst\":{\"label\":\"Hst\",\"behaviour\":0,\"wordlist\":\"\"}}";
    /**
     * Area order matters to the tests: "Stadtgebiet" comes first and "Region" second, and the
     * request-XML test expects area 2 for "Region". The directPayment entry named "mno" carries
     * the limit "500" that the carrier-billing test measures prices against.
     */
    private static final String TARIFF = "{\"id\":42,\"name\":\"Beispielstadt\",\"version\":\"1.2.0\",\"defaultAGB\":1,"
            + "\"ts\":{\"item\":[{\"name\":\"Einzelfahrt\",\"tv\":\"EF\",\"pv\":7,\"params\":{\"from\":" + FROM + "}}]},"
            + "\"area\":{\"item\":[{\"name\":\"Stadtgebiet\",\"fromto\":1},{\"name\":\"Region\",\"fromto\":1}]},"
            + "\"time\":{\"item\":[{\"name\":\"Einmal\",\"multiple\":true}]},"
            + "\"user\":{\"item\":[{\"name\":\"Erwachsener\"},{\"name\":\"Kind\"}]},"
            + "\"comf\":{\"item\":[{\"name\":\"2. Klasse\",\"default\":true}]},"
            + "\"qual\":{\"item\":[{\"name\":\"Normal\"}]},"
            + "\"illegal\":{\"combi\":[]},\"screen2\":{\"item\":[]},\"wordlists\":{\"wordlist\":[]},\"topseller\":null,"
            + "\"addConfig\":{\"functions\":0,\"textBeforeBuyFromInfo\":\"\",\"psa\":null,\"vba\":[],\"hstmon\":[],"
            + "\"infoEintrag\":null,\"standardOrt\":\"Beispielstadt\",\"messages\":null,\"directPayment\":{\"item\":["
            + "{\"name\":\"mno\",\"limit\":\"500\",\"feePerc\":\"0\",\"feeAbs\":\"0\",\"msg\":\"\",\"data\":\"\"}]}},"
            + "\"agbs\":{\"agb\":[]}}";

    private Activity activity;

    @Before
    public void loadTariff() {
        // setup() drives the activity through its lifecycle so that it can serve as a live Context
        // for the singletons below.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentRouter.setContext(activity);
        // Reloaded before each test, so a test that loads a changed tariff, such as the routing
        // test, does not leak it into the others.
        FareConfig.getInstance(activity, false).loadFromJson(TARIFF);
    }

    private TicketParams chosenTicket() {
        TicketParams tp = new TicketParams();
        tp.setParamIds(new int[] { 1, 3, 7, 99 });
        tp.setParam(1, "Region");
        tp.setParam(3, "Kind");
        // The stop name holds an ampersand on purpose, so the request XML must escape it to stay
        // parseable.
        tp.setFromWaypoint(new Waypoint(7, "Beispielstadt", "Rathaus & Markt", -1L, 4, "", "60000002", 0));
        return tp;
    }

    @Test
    public void storedTicketStringLoadsBackToTheSameSelection() {
        TicketParams tp = chosenTicket();
        String stored = tp.buildFullQuery();

        TicketParams loaded = new TicketParams();
        // load is expected to return 0 on a string it wrote itself.
        assertEquals(0, loaded.load(stored));
        assertArrayEquals(tp.paramBits, loaded.paramBits);
        assertArrayEquals(tp.paramTexts, loaded.paramTexts);
        assertArrayEquals(tp.getParamIds(), loaded.getParamIds());
        assertArrayEquals(tp.getParamCounts(), loaded.getParamCounts());
        // Writing the loaded selection out again must give back the very same string.
        assertEquals(stored, loaded.buildFullQuery());
    }

    @Test
    public void requestXmlStaysWellFormedWithAmpersandInAStopName() {
        // The request fragment is wrapped in one root element, since it may hold several sibling
        // elements and XmlParser needs a single root.
        Element fbe = XmlParser.parse("<fbe>" + chosenTicket().buildRequestXml() + "</fbe>");
        assertNotNull(fbe);
        assertEquals("Rathaus & Markt", fbe.getElementsByTagName("fromHst").item(0).getTextContent());
        assertEquals("60000002", fbe.getElementsByTagName("fromHstId").item(0).getTextContent());
        // "Region" is the second area item in TARIFF, so its expected value is "2".
        assertEquals("2", fbe.getElementsByTagName("area").item(0).getTextContent());
    }

    @Test
    public void aLegWithAnEmptyInfoTextIsReadWithItsStops() {
        TripSegment leg = new TripSegment(XmlParser.parse("<teilstrecke>"
                + "<von><datumZeit>2026-05-04T10:00:00</datumZeit><haltestelleText>Hauptbahnhof</haltestelleText></von>"
                + "<nach><datumZeit>2026-05-04T10:12:00</datumZeit><haltestelleText>Stadtpark</haltestelleText></nach>"
                + "<infoText/></teilstrecke>"));
        assertEquals("Stadtpark", leg.getToStop().getPoint());
        // An empty infoText element must read as the empty string, not null.
        assertEquals("", leg.getInfoText());
    }

    @Test
    public void changedPassengerTypeReplacesTheEarlierOne() {
        TicketParams tp = chosenTicket();
        // The passenger type set in chosenTicket, "Kind", is overwritten here; the test expects
        // the new text at index 1 of the String[] that toFieldMap holds for id 3.
        tp.setParam(3, "Erwachsener");
        tp.setParamIds(new int[] { 3 });
        assertEquals("Erwachsener", ((String[]) tp.toFieldMap().get(3))[1]);
    }

    @Test
    public void carrierBillingOnlyBelowTheTariffsLimit() {
        PaymentOrder cheap = new PaymentOrder(XmlParser.parse(
                "<preisAuskunftProzessResponse><preis>2,50</preis><waehrung>EUR</waehrung></preisAuskunftProzessResponse>"));
        PaymentOrder dear = new PaymentOrder(XmlParser.parse(
                "<preisAuskunftProzessResponse><preis>12,00</preis><waehrung>EUR</waehrung></preisAuskunftProzessResponse>"));
        FareConfig config = FareConfig.getInstance(activity);
        // The tariff's mno limit is "500"; the test expects a price of 2,50 to pass it and 12,00
        // not to.
        assertTrue(config.isMnoFlagSet(cheap.getPriceDigits()));
        assertFalse(config.isMnoFlagSet(dear.getPriceDigits()));
    }

    @Test
    public void stylingWithQuotesIsStoredAndReadBack() {
        StylingInfo styling = new StylingInfo();
        // The title holds single quotes, so storing it must not break on them.
        styling.parseNode(XmlParser.parse("<stylingInfo><bgColor>#FF0000</bgColor><title>Bus 'n' Bahn</title></stylingInfo>"));
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(activity);
        db.saveStyling(42, styling);
        // Saving the same id a second time must not fail or lose the entry; the colour #FF0000
        // must come back as Color.RED rather than the LTGRAY fallback.
        db.saveStyling(42, styling);
        assertEquals(Color.RED, db.getStyling(42).getInt("bgColor", Color.LTGRAY));
    }

    @Test
    public void departureWithAnEmptyStopNameKeepsItsTimeWithColonOffset() {
        Departure d = new Departure(XmlParser.parse(
                "<abfahrt><haltestelleText/><datumZeit>2014-05-01T10:00:00+02:00</datumZeit></abfahrt>"));
        // 10:00 at +02:00 is 08:00 UTC on 2014-05-01, which is 1398931200000 ms after the epoch;
        // the colon in the offset must be understood even though the stop name is empty.
        assertEquals(1398931200000L, d.getActualTime().getTimeInMillis());
    }

    @Test
    public void indentedConnectionHasOnlyItsLegs() {
        // The newline and spaces between elements form text nodes that must not be counted as
        // legs, so only one leg is expected.
        Connection c = new Connection(XmlParser.parse(
                "<verbindung><teilstrecken>\n  <teilstrecke><von><datumZeit>2014-05-01T10:00:00</datumZeit></von>"
                + "<nach><datumZeit>2014-05-01T10:10:00</datumZeit></nach></teilstrecke>\n</teilstrecken></verbindung>"));
        assertEquals(1, c.getSegments().size());
    }

    @Test
    public void moreThanFifteenTicketsWithoutBarcodeAreTrimmedToFifteen() {
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(activity);
        // 17 authorizations with ticket IDs only, two more than the 15 the trim is expected to
        // keep.
        for (int i = 0; i < 17; i++) {
            db.storeBerechtigung(new Authorization(XmlParser.parse("<b><ticketID>T" + i + "</ticketID></b>")));
        }
        db.trimBerechtigungen();
        assertEquals(15, db.getBerechtigungen().size());
    }

    @Test
    public void wordListWithARepeatedNameKeepsTheNamesAfterIt() {
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(activity);
        db.createWortlistTable("42orte");
        // The table name joins the tariff id 42 and the list name "orte", matching the two
        // arguments later passed to getWortlist. The repeated "Nord" must not stop "Süd" from
        // being stored after it.
        db.storeWortlistEntries("42orte", new Vector(Arrays.asList("Nord", "Nord", "Süd")));
        assertEquals(Arrays.asList("Nord", "Süd"), db.getWortlist(42, "orte"));
    }

    @Test
    public void areaThatNeedsARouteGoesToTheReadyScreenWhenNoQueueIsGiven() {
        // String.replace changes every occurrence, so both area items gain "use":1, e.g.
        // {"name":"Region","fromto":1,"use":1}.
        FareConfig.getInstance(activity, false).loadFromJson(TARIFF.replace("\"fromto\":1}", "\"fromto\":1,\"use\":1}"));
        FragmentRouter.setTicketSelection(chosenTicket());
        // With no queue given, resolveFragment is expected to lead to the ready screen.
        assertTrue(FragmentFactory.resolveFragment(null, null) instanceof ProductReadyFragment);
    }

    @Test
    public void aDownloadedPlanIsWrittenToTheFilesDirectory() {
        ProcessDataHandler.setContext(activity);
        ProcessDataHandler.handleResponse(XmlParser.parse("<mserviceResponse><processes><process><download><blob>"
                + "JVBERi0=</blob></download></process></processes></mserviceResponse>"), new ServiceRequest("generic.DownloadProzess",
                "<downloadFile kvpId=\"42\" fileName=\"Netzplan\" fileType=\"pdf\" />", null, null, null, true));
        assertTrue(new CachedDocument(42, "Netzplan", "pdf").exists());
    }

    @Test
    public void theStationSearchAroundALocationRuns() throws Exception {
        // get() blocks until the task finishes; the test only needs a non-null result.
        assertNotNull(new LocationSearchTask(new Location("gps")).execute().get());
    }

    @Test
    public void aNewsMessageWithAnEmptyTitleIsStoredWithItsText() {
        ProcessDataHandler.setContext(activity);
        ProcessDataHandler.handleResponse(XmlParser.parse("<mserviceResponse><processes><process><manageNewsProzessResponse>"
                + "<news><title/><text>Neue Tarife</text></news></manageNewsProzessResponse></process></processes></mserviceResponse>"), null);
        // The message whose title element is empty must still be stored with its text, and it is
        // taken as the first one getMitteilungen(false) returns.
        Message stored = HandyTicketDatabase.getInstance(activity).getMitteilungen(false).iterator().next();
        assertEquals("Neue Tarife", stored.getMessage());
    }
}
