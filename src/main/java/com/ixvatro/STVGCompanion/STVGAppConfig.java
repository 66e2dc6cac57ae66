/*
 * Builds this app's configuration by starting from the inherited AppConfig defaults and then
 * overwriting selected values in the constructor. The 'Efa1' backend entry is changed in place,
 * and then the request flags, help contacts, map setup, ticket list, trip calculation switches and
 * line-name rules are set. The values take effect once an instance is passed to AppConfig.init, as
 * the departures widget's update service does when no configuration exists yet.
 */
package com.ixvatro.STVGCompanion;

import com.ixvatro.common.util.AppConfig;

public class STVGAppConfig extends AppConfig {

   /**
    * super() must run first because the writes below replace the defaults it sets, and it must
    * leave an 'Efa1' entry in EfaConfigs, since that entry is changed in place rather than copied.
    */
   protected STVGAppConfig() {
        super();

       //update existing configurations by using
        AppConfig.EfaConfig Efa1Config = EfaConfigs.get("Efa1");

       // This backend uses ISO_8859_1 for both the response XML and the URL encoding.
       Efa1Config.XMLEncoding = "ISO_8859_1";
       Efa1Config.AddInfo_AdditionalParameters = "filterInfoType=lineInfo&filterInfoType=lineBlocking";
       Efa1Config.BaseUrl = "http://appefa10.transit-network.example/android";
       Efa1Config.DepartureRequest_AdditionalParameters = "doNotSearchForStops_dm=1";
       Efa1Config.URLEncoding = "ISO_8859_1";
       Efa1Config.StopFinderRequest_AdditionalParameters = "useHouseNumberList=1&anyObjFilter_sf=0&anyMaxSizeHitList=600&w_regPrefAl=3&w_regPrefAm=2&w_objPrefAm=2";
       Efa1Config.TimeTableRequest_AdditionalParameters = "printMacro=true&noCache=1";

       AddInfoRequest_UseCurrentDatePublicatedFilter = false;
       AddInfoRequest_UseCurrentDateValidFilter = true;
       DepartureRequest_ForceUsingTypeAsMOT = true;

       HelpForm_SupportEmail = "feedback@transit-network.example";
       HelpForm_OnlineHelpURL = "http://www.transit-network.example/fahrplan/bedienung_mobile.php";

       // Kept as one colon-separated string, so adding a class means appending another
       // colon-separated value.
       Map_Surroundings_POIDrawClasses = "36:37:38:39:40:41:42:43:44:45:46:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:64:65:66:67:68:69:70:71:72:78:79:80:81:82:83:84:85:88";
       Map_Surroundings_MinZoomlevel = 16;
       Map_InitZoomlevel = 10;
       Map_InitY = 6046941;
       Map_InitX = 1719005;
       Map_DefaultZoomlevelInterchange = 16;
       // The map's first layer (Mdv tile paths), which the map tab and MainActivity load first.
       Map_Layer1_ConfigFile = "http://efa10.transit-network.example/basemap/mapSettingsBasemap4App.js";
       Map_Layer1_BaseUrl = "http://tiles.transit-network.example/mrcv/";
       Map_OSM_Inverse_Layer1_ConfigFile = "http://efa10.transit-network.example/basemap/mapSettingsBasemap4App.js";
       Map_OSM_Inverse_Layer1_BaseUrl = "http://maps1.wien.gv.at/basemap/geolandbasemap/normal/google3857";
       Map_Name = "MRCV";
       Map_MapTypes = "OSM_INVERSE";
       Map_SupressOriginDestinationIcons = true;

       Map_Surroundings_POI_MinZoomlevel = 9;

       Map_TripOpenTooltipOnStart = false;

       // The bracketed entries split the list into normal-price, reduced-price and zone sections,
       // and each plain entry belongs to the section opened before it, so the order matters.
       Ticket_List = new String[]{"<Ticket.NormalPrices>",
               "STVG_10ZONES_ADULTS",
               "SINGLE_TICKET", "COMMUTER_TICKET_DAY", "COMMUTER_TICKET_WEEK", "COMMUTER_TICKET_MONTH", "STVG_6MONTHS_ADULTS", "COMMUTER_TICKET_YEAR", "Stundenkarte Vollpreis Gruppe ab 6 Pers. (pro Pers.)", "24-Stundenkarte Vollpreis Gruppe ab 6 Pers. (pro Pers.)",
               "<Ticket.ReducedPrices>",
               "STVG_10ZONES_REDUCED",
               "SINGLE_TICKET.Child", "Stundenkarte ~38% ermäßigt", "COMMUTER_TICKET_DAY.Child", "24-Stundenkarte ~38% ermäßigt", "Stundenkarte Vollpreis Gruppe ab 6 Pers. (pro Pers.).Child", "24-Stundenkarte Vollpreis Gruppe ab 6 Pers. (pro Pers.).Child",
               "<Ticket.Zones>"};
       Ticket_HideUnits = true;
       Ticket_UnitName = "Waben";

       TimetableRequest_EnableDownload = true;
       TripCalculation_FirstLastEnabled = true;
       TripCalculation_OnwardTripEnabled = true;
       TripCalculation_ShiftTripEnabled = true;

       // Mode-of-transport codes are kept as strings, and only the codes listed here get the short
       // line name forced.
       TripEvents_ForceShortLineNameForMOTs = new String[]{"1", "2", "3", "4", "5", "7", "8", "9", "10", "11", "12", "16"};
       TripRequest_ForceUsingTypeAsMOT = true;

       TripCalculation_TripOverviewMotCharacterNum = 9;
    }


}
