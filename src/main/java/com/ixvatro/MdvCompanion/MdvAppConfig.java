package com.ixvatro.MdvCompanion;

import com.ixvatro.common.util.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The configuration of this app, installed by Companion3Activity before anything reads it: the
 * journey planner, community, map and ticket servers of the network and the settings its pages
 * read. Fields not set here keep their values from AppConfig.
 */
public class MdvAppConfig extends AppConfig {

    /**
     * super() must already have put an "Efa1" entry in EfaConfigs, or the next line throws a
     * NullPointerException.
     */
    protected MdvAppConfig() {
        super();

        AppConfig.EfaConfig efa1Config = EfaConfigs.get("Efa1");
        efa1Config.Label = "Beispielstadt";
        efa1Config.BaseUrl = "http://jp.transit-network.example/efa";
        efa1Config.XMLEncoding = "ISO_8859_1";
        efa1Config.URLEncoding = "ISO_8859_1";
        // One filterInfoType per note type: line infos and line blockings.
        efa1Config.AddInfo_AdditionalParameters = "filterInfoType=lineInfo&filterInfoType=lineBlocking";

        MobileCommunity_Disruptions_BaseUrl = "http://community.transit-network.example/disruptions";
        // The kinds of a report, as the community server and the report screen know them.
        MobileCommunity_Disruptions_AllowedValues = "EARLY;SLIGHTLY_DELAYED;HEAVILY_DELAYED;CANCELED";
        // The notes of the journey planner as a web page, for the external disruptions page.
        Disruptions_ExternalURL = "http://jp.transit-network.example/efa/disruptions.html";

        HelpForm_SupportEmail = "feedback@transit-network.example";

        Map_Name = "MRCV";
        Map_Layer1_ConfigFile = "http://efa10.transit-network.example/basemap/mapSettingsBasemap4App.js";
        // The tile paths (zoomlevel.../columns.../...) are appended to this base, so it ends in "/".
        Map_Layer1_BaseUrl = "http://tiles.transit-network.example/mrcv/";
        Map_Layer1_Extension = "png";
        // The start center, in the map's own coordinates.
        Map_InitX = 1719805;
        Map_InitY = 6047541;
        Map_InitZoomlevel = 14;
        // Used by the sidebar activity when a map command gives no zoomlevel.
        Map_DefaultZoomlevelInterchange = 16;
        Map_Surroundings_MinZoomlevel = 15;
        // "name;url" entries for the network plan page.
        Map_NetworkPlans = new String[]{"Liniennetz;file:///android_asset/netzplan.html"};
        // The stop-map links of the trips name a page under this base.
        Map_StopMapBaseURL = "http://jp.transit-network.example/efa/stopmaps/";

        // Asset folder of the offline data; file names are appended directly.
        Offline_Datadir = "offline/";

        // The departures keep their notes for the network's means: tram (4) and bus (5).
        Departures_ShowNotesForMots = new String[]{"4", "5"};
        LineStopSequence_Enabled = true;
        // The lines page shows one icon for the bus kinds (5, 6, 7) that serve a stop.
        CombineMots = new ArrayList<ArrayList<Integer>>();
        CombineMots.add(new ArrayList<Integer>(Arrays.asList(5, 6, 7)));
        TimetableRequest_EnableDownload = true;
        TripCalculation_ViaEnabled = true;
        // This adds the offline trip results entry to the sidebar.
        TripCalculation_OfflineTripsEnabled = true;
        HERMES_Support_Enabled = true;
        // The trip companion's vehicle check and log upload (its upload button shows with the log file on).
        HERMES_FindJourneysBaseUrl = "http://journeys.transit-network.example";
        HERMES_LogUploadBaseUrl = "http://hermeslog.transit-network.example";
        HERMES_LogFileIsEnabled = true;

        // Adds the two augmented reality entries to the sidebar.
        AugmentedReality_Enabled = true;
        // The sidebar activity passes both arrays together to the augmented reality page; they
        // have the same length.
        AugmentedReality_POICategoryLabel = new String[]{"Gastronomie", "Einkaufen", "Freizeit"};
        AugmentedReality_POICategoryDrawClasses = new String[]{"39", "40", "41"};

        // The backends whose servers have replacements: HandyTicketDE sells the network's tickets,
        // HandyTicketDELib and HandyTicketDEApp open the ticket library or app for the tickets of
        // a trip, Atlas bills the carrier, VBSWebTicketing the web shop. The library comes first:
        // its tickets lead a trip's list, whose one-tap purchase row is the first ticket's backend's.
        Ticketing_Backends = new String[]{"HandyTicketDELib", "HandyTicketDE", "HandyTicketDEApp", "Atlas", "VBSWebTicketing"};
        HandyTicketDEBaseURL = "http://handyticket.transit-network.example/portal";
        Atlas_CarrierBillingBaseUrl = "http://mno.transit-network.example";
        HandyTicketDELostPinUrl = "http://handyticket.transit-network.example/pin-vergessen";
        HandyTicketDERegisterNewUserUrl = "http://handyticket.transit-network.example/registrieren";
        HandyTicketDEAuskunftServerBaseURL = "http://ticket.transit-network.example/auskunft";
        // The ticket list request appends "&kvpid=", so the base carries a query.
        MobileTicketingServiceBaseUrl = "http://ticket.transit-network.example/tickets?format=xml";
        // The one network's tickets are loaded on their own.
        HandyTicketDEConfigsAreExclusive = true;
        // Keyed by the same "1" that is passed to the constructor as its second argument.
        HandyTicketDETrafficNetworkConfigs = new HashMap<String, HandyTicketDETrafficNetworkConfig>();
        HandyTicketDETrafficNetworkConfig network = new HandyTicketDETrafficNetworkConfig("Beispielstadt", "1",
                R.drawable.handyticket_deutschland, "feedback@transit-network.example",
                "http://handyticket.transit-network.example/agb.html");
        network.pv = "1";
        network.appId = "beispielstadt-companion";
        network.systemName = "Beispielstadt";
        HandyTicketDETrafficNetworkConfigs.put("1", network);
    }
}
