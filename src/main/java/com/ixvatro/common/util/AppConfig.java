/*
 * Holds the app's configuration as one process-wide object: many public, mutable fields with
 * defaults, a map of per-backend request settings, and small holder classes for ticketing and
 * trip-pool options. The constructor is protected, so instances come from subclasses or
 * same-package code. That code passes an instance to init, which stores it as the singleton and
 * copies selected values into static fields of Odv, Route and HttpRequest, using the backend entry
 * chosen by ProfileManager's active key. Other code reads the singleton through getInstance, which
 * throws until init has run. loadRemoteConfig starts a RemoteConfigRequest with this object as
 * listener. When it answers, backend entries and network plans from the remote copy are merged
 * into the singleton and the response is passed on to httpListener.
 */
package com.ixvatro.common.util;

import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.common.util.config.RemoteConfigRequest;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureHeaderViewCustomiser;
import com.ixvatro.efa.ui.views.departure.DepartureViewCustomizer;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;
import com.ixvatro.efa.ui.views.trip.TripCustomizer;
import com.ixvatro.efa.ui.views.trip.TripEventViewCustomizer;
import com.ixvatro.efa.ui.views.trip.TripViewCustomizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppConfig implements IHttpListener, Serializable {

    /**
     * The process-wide configuration. It stays null until init runs, and getInstance throws
     * IllegalStateException while it is null. Being static, it is not part of an instance's
     * serialized form.
     */
    private static AppConfig INSTANCE = null;

	public boolean 									Actionbar_EnableTitle 					= false;
	public boolean									Actionbar_SupportsElevationProfile		= false;
	public boolean									Actionbar_SupportBackToRoutingPanelButton= true;
	public boolean									Actionbar_SupportMapButtonOnRoutingPanel = false;
	public boolean									Actionbar_ShowAdditionalScreenTitle		= true;
	public boolean									AugmentedReality_Enabled				= false;
	public String									AugmentedReality_CoordRequestAdditionalParameters = null;
	public String[]									AugmentedReality_POICategoryDrawClasses	= null;
	public String[]									AugmentedReality_POICategoryLabel		= null;
	public int[]									AugmentedReality_StopRadiusArray		= new int[]{500, 1000, 2000, 2500};
	public HashMap<String, String[]>				AdditionalScreens 						= null;
	public String									App_UnitOfLength	 					= "m";
	public boolean									AddInfoRequest_ForceUsingCodeAsMOT		= false;
	public boolean 									AddInfoRequest_UseCurrentDatePublicatedFilter 	= true;
	public boolean 									AddInfoRequest_UseCurrentDateValidFilter 		= false;
	public boolean 									AddInfoRequest_UseSeparateValidIntervalFilter 	= false;
	public String									AVM_Hostname							= null;
	public int										AVM_Port								= -1;
	public boolean 									AutoCompleteTextView_ClearButton_Visible_OnFocus = false;
	/**
	 * Groups of mode-of-transport codes read by getCombinedMot. A code found in a group maps to
	 * that group's first element, so the first entry of each group stands for the whole group.
	 * Null means no code is mapped and every code is returned unchanged.
	 */
	public ArrayList<ArrayList<Integer>>			CombineMots 							= null;
	public boolean 									ConfirmExitDialog 						= true;
	public boolean									CustomDialog_ShowTitleIcons				= false;
	public int[]									CyclePath_PersistentZoomLevels 			= null;
	public String 									CyclePaths_BaseUrl 						= null;
	public String 									CyclePaths_ChangelogUrl 				= null;
	public String 									CyclePaths_ElevationProfileImagesBaseUrl= null;
	public String									CyclePaths_ElevationProfileYAxisURL		= null;
	public String									CyclePaths_ImagesBaseUrl 				= null;
	public String									CyclePaths_ThumbnailsBaseUrl 			= null;
	public boolean									CyclePaths_TreatZeroUpwardsMetersAsMaxElevation = false;
	public boolean 									CyclePathsActivity_HasDetailsPage 		= true;
	public int 										Settings_DefaultMaxWalkTime 			= 10;
	public String 									Settings_DefaultRouteType 				= "LEASTTIME";
	public boolean									DateTime_AlwaysShowHours				= false;
	public boolean									DepartureRequest_ForceUsingTypeAsMOT	= false;
	public boolean									DepartureRequest_UseTwoStepDepartures 	= true;
	public List<String>								DepartureRequest_IgnoreTwoStepDeparturesForTypes = new ArrayList<String>();
	public boolean									Departures_AlwaysShowDeparturePointOnMap= true;
	public String									Departures_DisplayType					= "Standard";
	public boolean 									Departures_ForceSortingAfterRealTime 	= false;
	public boolean 									Departures_UseWordWrap 					= true;
	public boolean 									Departures_HideRelativeTimes 			= false;
	public boolean									Departures_HowDoIGetThere_UseCoords		= false;
	public boolean									Departures_RemoveDeparturesWithNegativeTimes = false;
	public String[]									Departures_ShowNotesForMots				= null;
	public boolean									Departures_ShowPlatform					= false;
	public boolean									Departures_Always_Show_MoreInformation_Option = false;
	public boolean									Departures_ShowDepartureRouteOnMap 		= true;
	public boolean									Departures_RoundUpRelativeTime 			= false;
	public boolean 									Departures_SuppressDepArrChoice 		= false;
	/**
	 * Starts null, unlike Trips_Customizer and Ticketing_Customizer, which are built with each
	 * instance, so code that reads this customizer must allow for null. The same holds for
	 * DepartureView_Customizer, TripEventView_Customizer and TripView_Customizer.
	 */
	public DepartureHeaderViewCustomiser			DepartureHeaderView_Customizer 			= null;
	public boolean									DepartureHeaderView_ShowDirectionArrow 	= true;
	public DepartureViewCustomizer					DepartureView_Customizer 				= null;
	public int[]									Departures_SuppressDirectionForMots		= null;
	public String									Disruptions_ExternalURL 				= null;
	public boolean									Disruptions_HideNotificationIcon		= false;
	public boolean									Disruptions_ShowReferenceLinks 			= false;
	public int										DriveSpeed_DefaultSelectedIndex 		= 1;
	/**
	 * Backend settings keyed by name. The constructor seeds the key Efa1. init reads the entry
	 * under ProfileManager's active key, and a remote config only adds keys that are not already
	 * present, so local entries win over remote ones with the same key.
	 */
	public Map<String, EfaConfig>					EfaConfigs 								= new HashMap<String, AppConfig.EfaConfig>();
	public boolean 									ElevationProfile_Enabled 				= true;
	public String 									ElevationProfile_InofficialBaseURL 		= null;
	public boolean 									ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP = false;
	public String 									Feedback_SupportEmail 					= null;
	public String 									Feedback_SupportEmail_Header 			= null;
	public String 									GoogleAnalytics_UA 						= null;
	public String 									GCM_SenderId 							= null;
	public String									HandyTicketDEBaseURL					= null;
	public String									Atlas_CarrierBillingBaseUrl				= "http://203.0.113.4:8182";
	public String 									HelpForm_Info_URL 						= null;
	public String[]	 								InfoPage_ImprintUrl	 					= null;
	public String[]	 								InfoPage_OnlineHelpUrl	 				= null;
	public String[]	 								InfoPage_NewsUrl	 					= null;
	public String 									HelpForm_Info_URL_Encoding 				= null;
	public String									MobileTicketingServiceBaseUrl			= null;
	public List<String>								Ticketing_PurchasableNetworks			= null;
	public Map<String, HandyTicketDETrafficNetworkConfig> HandyTicketDETrafficNetworkConfigs = null;
	public boolean									HandyTicketDEConfigsAreExclusive		= false;
	public Map<Integer, Integer>					HandyTicketDE_ForceKVPForMot			= null;
	public String									HandyTicketDELostPinUrl					= null;
	public String									HandyTicketDERegisterNewUserUrl			= null;
	public String									HandyTicketDEAuskunftServerBaseURL		= null;
	public boolean									HandyTicketDE_AllowTrafficNetworkChange	= false;
	public String									HelpForm_OnlineHelpURL 					= null;
	public String									HelpForm_SupportEmail 					= null;
	public String 									HelpForm_SupportEmail_Header 			= null;
	public boolean 									HERMES_LogFileIsEnabled 				= false;
	public boolean									HERMES_Support_Enabled					= false;
	public String									HERMES_FindJourneysBaseUrl				= "http://203.0.113.1:8088";
	public String									HERMES_LogUploadBaseUrl					= "http://203.0.113.10:8081";

	public String									I18n_LengthUnit							= "m";
	public String[] 								InfoPage_BikeRailUrl 					= null;
	public int                                      IT_99_Speed                          	= 4000;
	public int                                      IT_100_Speed                         	= 4000;
	public int                                      IT_105_Speed                         	= 45000;
	public int                                      IT_106_Speed                         	= 45000;
	public int                                      IT_107_Speed                         	= 14000;
	public boolean                                  Layout_Allow_RTL                         = false;	// enable RTL support
	public boolean                                  Layout_RTL                          	= false;	// configure RTL mode
	public String                                   Login_Mode 								= null;
	public boolean									LineStatusView_ShowNoteSize           	= true;
	public ArrayList<String>						LineStopsRequest_ServingLinesFilterList 	= null;
	public boolean									LineStopSequence_UseSTOPMEANS			= true;
	public boolean 									LineStopSequence_Enabled 				= false;
	public boolean 									Map_CenterOnPOIClick 					= false;
	public String 									Map_Copyright 							= null;
	public int 										Map_DefaultZoomlevelCenteredOdv 	    = -1;
	public int 										Map_DefaultZoomlevelInterchange 		= 5;
	public double 									Map_FallbackX							= -1;
	public double 									Map_FallbackY							= -1;
	public String 									Map_Hybrid_Layer1_BaseUrl 				= null;
	public String 									Map_Hybrid_Layer1_ConfigFile 			= null;
	public String 									Map_Hybrid_Layer1_Extension 			= null;
	public String 									Map_Interactive_Netplan_Layer1_BaseUrl 		= null;
	public String 									Map_Interactive_Netplan_Layer1_ConfigFile 	= null;
	public String 									Map_Interactive_Netplan_Layer1_Extension	= null;
	public String 									Map_Interactive_Netplan_Layer1_Points_ConfigFile	= null;
	public int										Map_Interactive_Netplan_InitX			= -1;
	public int 										Map_Interactive_Netplan_InitY			= -1;
	public int										Map_Interactive_Netplan_InitZoomlevel	= 1;
	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one. The default
	 * lower bounds are therefore just above zero, and the upper bounds are the largest finite
	 * double.
	 */
	public double[]									Map_Interactive_Netplan_MapBorders		= new double[]{java.lang.Double.MIN_VALUE, java.lang.Double.MIN_VALUE, java.lang.Double.MAX_VALUE, java.lang.Double.MAX_VALUE};
	public boolean									Map_Indoor_Enabled						= false;
	/**
	 * With the minimum at Integer.MAX_VALUE and the maximum at Integer.MIN_VALUE, the default
	 * range is inverted: no value can be at or above the minimum and at or below the maximum at
	 * the same time, until both bounds are configured.
	 */
	public int 										Map_Indoor_MinZoomlevel 				= Integer.MAX_VALUE;
	public int 										Map_Indoor_MaxZoomlevel 				= Integer.MIN_VALUE;
	public int 										Map_InitX 								= -1;
	public int 										Map_InitY 								= -1;
	public int 										Map_InitZoomlevel 						= 1;
	public String 									Map_Layer1_BaseUrl 						= null;
	public String 									Map_Layer1_BaseUrl_Hdpi 				= null;
	public String 									Map_Layer1_ConfigFile 					= null;
	public String 									Map_Layer1_Extension 					= "png";
	/**
	 * Same bounds as Map_Interactive_Netplan_MapBorders: lower values just above zero, upper
	 * values at the largest finite double.
	 */
	public double[] 								Map_Layer1_MapBorders 					= new double[]{java.lang.Double.MIN_VALUE, java.lang.Double.MIN_VALUE, java.lang.Double.MAX_VALUE, java.lang.Double.MAX_VALUE};
	public String 									Map_Locale 								= "de";
	public String 									Map_MapTypes 							= null;
	public int 										Map_MaxZoomLevel 						= -1;
	public boolean 									Map_ModalTooltip 						= false;
	public boolean 									Map_HidePointToolTip 					= false;			// if true, the tooltip of POIs is not shown on the map
	public String 									Map_Name 								= "MVTT";
	@Deprecated
	public String[]            						Map_NetworkPlans                        = null;
	public String 									Map_Offline_BaseUrl 					= null;
	public String 									Map_Offline_RedirectUrl 				= null;
	public String                                   Map_OSM_Layer1_BaseUrl                  = null;
	public String 									Map_OSM_Layer1_ConfigFile 				= null;
	public String	 								Map_OSM_Layer1_Extension 				= null;
	public String                                   Map_OSM_Inverse_Layer1_BaseUrl          = null;
	public String 									Map_OSM_Inverse_Layer1_ConfigFile 		= null;
	public String 									Map_OSM_Inverse_Layer1_Extension 		= null;
	public String 									Map_GIS_BaseUrl 						= null;
	public String[] 								Map_GIS_Area_DrawClasses 				= null;
	public String[] 								Map_GIS_Line_DrawClasses 				= null;
	/**
	 * Integer.MIN_VALUE is the lowest int, so no zoom level lies below this default;
	 * Map_nextBike_MinZoomlevel uses the same default.
	 */
	public int 										Map_GIS_MinZoomlevel 					= Integer.MIN_VALUE;
	public String 									Map_Top_Layer1_BaseUrl 					= null;
	public String 									Map_Top_Layer1_ConfigFile 				= null;
	public String 									Map_Top_Layer1_Extension 				= null;
	public int 										Map_nextBike_MinZoomlevel				= Integer.MIN_VALUE;
	public String 									Map_GIS_ResponseType 					= "EFAGIS";
	public int 										Map_ParkingObject_MinZoomlevel 			= -1;
	public String 									Map_ParkingObject_Url 					= null;
	public boolean									Map_RotateToBearing						= false;
	public boolean 									Map_Recalculate_onMap 					= false;
	public String 									Map_Satellite_Layer1_BaseUrl 			= null;
	public String 									Map_Satellite_Layer1_ConfigFile 		= null;
	public String 									Map_Satellite_Layer1_Extension 			= null;
	public boolean 									Map_ScaleLayerEnabled 					= false;
	public boolean									Map_Departures_ShowOnMap_UseOdvIcon		= false;
	public boolean									Map_ShowTripStripeView					= false;
	public String 									Map_StopMapBaseURL 						= null;
	public boolean 									Map_ElevationProfileButton_ControlBar 	= false;
	public boolean 									Map_ShowLetterBased_Points 				= false;
	public boolean 									Map_ShowStopList_OnClick 				= false;
	public boolean 									Map_SupressOriginDestinationIcons 		= false;
	public String 									Map_Surroundings_CallABikePOIHierarchies = null;
	public String 									Map_Surroundings_GisPointDrawClasses 	= null;
	public String 									Map_Surroundings_GisPointExcludedLayers	= null;
	public int 										Map_Surroundings_MinZoomlevel 			= 5;
	public int 										Map_Surroundings_POI_MinZoomlevel		= -1;
	public int 										Map_Surroundings_BusPoint_MinZoomlevel	= -1;
	public String 									Map_Surroundings_POIDrawClasses 		= "39:40:41:42:43:44:45:4:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:4:65:66:67:68:69:70:71:72:78:79:80";
	public String 									Map_Surroundings_POIHierarchies 		= null;
	public boolean 									Map_ShowDeparturesForStops= true;
	/**
	 * Packed ARGB int in Android's color layout. The FF alpha byte makes it fully opaque, and
	 * because the top bit is set the literal is a negative int. The hybrid and satellite layers
	 * use the same default.
	 */
	public int 										Map_TiledLayer_BackgroundColor 			= 0xFFCCCCCC;
	public int 										Map_TiledLayer_Hybrid_BackgroundColor 	= 0xFFCCCCCC;
	public int 										Map_TiledLayer_Satellite_BackgroundColor= 0xFFCCCCCC;
	public TooltipFactory							Map_TooltipFactory 						= new TooltipFactory();
	public int 										Map_TooltipBackgroundColor 				= 0xFFFFFFFF;
	public boolean									Map_TooltipShowFullnameHeader			= true;
	public boolean 									Map_TooltipShowInfoIcon 				= false;
	public boolean									Map_TooltipShowDeleteAssignedStops		= false;
	public boolean 									Map_TripOpenTooltipOnStart 				= true;
	public boolean 									Map_UseInteractiveTurnInstructions 		= false;
	public boolean 									Map_UseMotColors 						= true;
	public boolean 									Map_UseOneMap 							= false;
	public boolean									Map_UseMotIcons							= true;
	public boolean 									Map_UseZoomButtons 						= true;
	public HashMap<String, String>					MessageOfTheDayUrl 						= new HashMap<String, String>();
	public boolean 									MessageOfTheDay_ShowCloseButton 		= true;
	public boolean 									MessageOfTheDay_FullScreen 				= false;
	public boolean									MessageOfTheDay_TransparentBackground	= false;
	public String 									MobileCommunity_Disruptions_AllowedValues = null;
	public String 									MobileCommunity_Disruptions_BaseUrl 	= null;
	public String 									Mot_DefaultExcluded 					= null;
	public String 									News_BaseUrl 							= null;
	/**
	 * Filled locally and then extended by onResponseReceived, which appends every remote plan
	 * without a duplicate check, so loading the same remote config twice lists its plans twice.
	 */
	public ArrayList<NetworkPlan> 					NetworkPlans 							= new ArrayList<NetworkPlan>();
	public boolean 									NetworkPlans_ShowTitle 					= false;
	public boolean 									Odv_UseMajorMOTForIcon 					= false;
	public boolean 									Odv_DontUseStatelessID 					= false; // dont use the stateless id from the Odv-Object
	/**
	 * When set, init copies it into Odv.FULL_NAME_PATTERN. Null leaves Odv's current value
	 * untouched, including a value set by an earlier init call.
	 */
	public String 									Odv_FullNamePattern 					= null;
	/**
	 * Unlike Odv_FullNamePattern this has a non-null default, but init copies only the non-RTL
	 * pattern and separator into Odv.
	 */
	public String									Odv_FullNamePattern_RTL 				= "<place><separator><name>";
	/**
	 * Copied into Odv.FULL_NAME_SEPARATOR by init only when non-null, in the same way as the
	 * pattern.
	 */
	public String 									Odv_FullNameSeparator 					= null;
	public String 									OdvSuggest_SortedBy 					= "CLIENT_GUESS";
	public boolean 									OdvSuggest_UseContacts 					= false;
	public boolean									OdvSuggest_SuppressCurrentLocationInLastOdvs = false;
	public boolean									Odv_SuppressCategoryInDescription		= false;
	public boolean									Odv_ShowPoiLinksInDescription			= false;
	public String 									Offline_Datadir 						= null;
	public boolean 									PartialTrip_UseHikePathNameFromAttributesForHikeSegments = false;
	public String 									PositioningSetting_Default 				= "POSITIONING_LOW_POWER";
	public boolean 									RBL_SuppressAutomaticLogoffNotification = false;
	public HashMap<Integer, String> 				Realtime_MOTDisclaimer 					= new HashMap<Integer, String>();
	public boolean								 	Realtime_MarkEarlyDepsAsDelay			= false;
	public boolean								 	ROPRequest_MergeSupplement				= true;
	public String 									RemoteConfig 							= null;
	public String 									Routing_DateTimePickerDialogType 		= null;
	public boolean 									Routing_RoutingDialog_UseVia 			= false;
	public boolean 									Routing_RoutingDialog_DontUseIcons 		= false;
	public boolean 									Routing_RoutingDialog_ShowCoordinates 	= false;
	public String 									RoutingActivity_RoutingControllerType 	= null;
	public boolean 									RoutingActivity_RoutingResultPageEnabled = false;
	public ArrayList<String>						ServingLinesRequest_LinesFilterList 	= null;
	public String 									Sharing_Uri_Scheme 						= null;
	public String 									Sharing_UrlShortener_BaseUrl 			= null;
	public boolean									ShoppingCart_ShowsIcon                  = false;
	public String 									SocialMedia_FacebookPage_ID 			= null;
	public String 									SocialMedia_Facebook_Share_Link 		= null;
	public String 									SocialMedia_Twitter_ShareId 			= null;
	public String 									System_Phone 							= null;
	public boolean 									TextToSpeech_Enabled 					= false;
	public String 									Ticket_CurrencyCode 					= "EUR";
	public boolean 									Ticket_HideUnits 						= false;
	public boolean 									Ticket_OrderNonPurchasableTicketsToBottom = false;
	public String 									Ticket_SingleTicketIdentifier 			= null;
	public boolean									TicketView_UnitsAsPrefix				= false;
	public boolean									TicketView_ShowShoppingCartIcon			= false;
	public String[] 								Ticket_List 							= null;
	public boolean									Ticket_List_HideUnits					= false;
	public boolean									Ticket_ShowGenercPurchaseButton			= true;
	public boolean									Ticket_ShowNonPurchasableTickets 		= true;
	public boolean									Ticket_ShowOneClickWarningDialog	 	= false;
	public boolean									Ticket_SpecificNamingForTaxi			= false;
	public String 									Ticket_TouchedZonesName 				= null;
	public String 									Ticket_UnitName 						= "Streifen";
	public String[] 								Ticketing_Backends 						= null;
	public TicketingCustomizer						Ticketing_Customizer 					= new TicketingCustomizer();
	public boolean									Ticketing_UseVirtualTicketsOnAllPartialTrips	= false;
	public boolean									TicketingStuffLivesInATab				= false;
	public boolean									TimetableRequest_EnableDownload			= false;
	public int[]									TimetableRequest_SuppressDownloadForMots= null;
	public String									TimetableRequest_Type					= "TTB";
	public boolean 									TripCalculation_ParseNotStoppedPassedStops = false;
	public boolean 									TripCalculation_DoNotShowTripsBeforeCalcTime = false;
	public int 										TripCalculation_EndOfDayTime 			= 5 * 60;
	public boolean 									TripCalculation_FirstLastEnabled 		= false;
	public float 									TripGraphicalView_WitdhScaleFactor	 	= 0.4f;
	public int 										TripCalculation_NumberOfTrips 			= 4;
	public boolean 									TripCalculation_OfflineTripsEnabled 	= false;
	public boolean 									TripCalculation_OnwardTripEnabled 		= false;
	public boolean 									TripCalculation_ShiftTripEnabled 		= false;
	public String 									TripCalculation_PartialTripTripTicketKey= null;
	public int 										TripCalculation_TripOverviewMotCharacterNum = 3;
	public boolean 									TripCalculation_UsePartialTripFareInformation = false;
	public boolean 									TripCalculation_ViaEnabled 				= false;
	public int[]                                    TripCalculation_ViaDwellTimes 			= new int[]{0,1,5,10,20,30,45,60};
	public boolean                                  TripCalculation_ViaRestrictedToStops 	= true;
	public boolean 									TripDetailsOverlay_ShowTripDescription 	= true;

	public String									TripEvents_DisplayType              	= "Standard";
	public String[]									TripEvents_ForceShortLineNameForMOTs	= null;
	public String									TripEvents_IndoorImagesBaseURL       	= null;
	public boolean									TripEvents_MarkClosestEvent           	= false;
	public boolean									TripEvents_ShowCallBookingLink        	= false;
	public String []								TripEvents_ShowIconsForProperties	  	= null;
	public boolean									TripEvents_ShowPlatform                	= false;
	public String[]									TripEvents_SupressChildEventsForMOTs	= null;
	public boolean									TripEvents_UseWordWrap 					= true;
	public boolean									TripEvents_UseWordWrapForGateNumbers	= false;
	public int[]									TripEvents_SuppressDirectionForMots		= null;
	public boolean                                  TripEvents_Always_Show_MoreInformation_Option = false;
	public boolean									TripOverview_HideNotifications			= false;
	public boolean									TripOverview_SortITLast					= false;
	public String[]									TripOverview_ViewModes					= new String[]{"LIST"};
	public String[] 								TripRequest_FirstLastTrip_ExcludeParameters = null;
	public ArrayList<String>						TripRequest_DisableRouteAlternativesForNets = new ArrayList<String>();
	public boolean                                  TripRequest_ForceUsingTypeAsMOT			= false;
	public boolean                                  TripRequest_StoreLastAndFirstTrips		= true;
	public String 									TripRequestPool_DefaultCyclePathType 	= null;
	public TripRequestPoolBatch[]					TripRequestPoolBatches 					= null;
	public Map<String, TripRequestPoolCyclePathType> TripRequestPoolCyclePathTypes 			= new HashMap<String, TripRequestPoolCyclePathType>();
	public TripCustomizer							Trips_Customizer 						= new TripCustomizer();
	public String									Trips_DisplayType						= null;
	public boolean 									Trips_SuppressDepArrChoice 				= false;
	public boolean									TripSelection_Blocks_AutomaticallyProgressToNextTrip = false;
	public boolean									TripSelection_PrivateBlocks			    = false;
	public TripEventViewCustomizer					TripEventView_Customizer 				= null;
	public TripViewCustomizer 						TripView_Customizer 					= null;
	public boolean 									TripView_ShowTripKey 					= false;
	public boolean 									TripView_ShowTicketsUnitName 			= false;
	public boolean 									TripView_ShowTicketListHint 			= true;
	public boolean 									TripView_ShowShoppingCartIcon 			= false;
	public boolean									TripView_ShowTicketButton				= false;
	public boolean 									TripView_ShowDurationWithJustNumbers	= false;
	public boolean 									TripView_ShowDurationParenthesis		= true;
	public boolean 									TripView_ShowCustomRealtimeIcon			= false;
	public boolean 									TripView_ShowDelayWithFontColorChange	= false;
	public boolean                                  TripView_HideInterchangeWalkOnTripSummary = true;
	public boolean									Profile_LastTripsEnabled				= false;
	public boolean 									ActionBar_MoreActionHasIndicator 		= true;
	public boolean                                  SavedRoutes_NoDescription				= false;
	public ArrayList<String>						Settings_CheckedTripCategorysAfterReset	= new ArrayList<String>();
	public ArrayList<String>						Settings_CycleSpeedOptions				= new ArrayList<String>();
	public int 										Settings_DefaultMaxCycleTime 			= 10;
	public int 										Settings_DefaultLineRestriction 		= 400;
	public int 										Settings_DefaultCycleType 				= 100;
	public boolean 									Settings_DefaultUseContacts 			= true;
	public boolean	 								Settings_DefaultUseProxFootSearch 		= true;
	public boolean	 								Settings_DefaultUseRealtime 			= true;
	public boolean                                  Settings_ShowSettingsInfoOnTripsFragment = false;
	public ArrayList<String>						Settings_RouteTypeOptions 				= new ArrayList<String>();
	public ArrayList<String>						Settings_DifficultyOptions 				= new ArrayList<String>();
	public ArrayList<String>						Settings_DriveSpeedOptions				= new ArrayList<String>();
	public boolean 									Settings_UseIncludedMeans				= false;
	public ArrayList<String>						Settings_WalkSpeedOptions 				= new ArrayList<String>();
	public String 									Ticket_ShortTripTicketID 				= "NOT_SET";
	public String 									Map_IT_LOS_BaseUrl						= null;
	public String 									Map_IT_LOS_ValidityFile					= null;
	public int 										CycleSpeed_DefaultSelectedIndex 		= 1;
	public int 										WalkSpeed_DefaultSelectedIndex 			= 1;
	public int 										RouteType_DefaultSelectedIndex 			= 0;

	/**
	 * Receives onResponseReceived after a remote config has been merged. It is not called for
	 * content updates, aborts or other request types. Only this instance's listener is used, even
	 * though the merge writes into the singleton.
	 */
	public IHttpListener							httpListener							= null;
	public HashMap<String, Integer>    				OdvSuggest_CustomSort_Map             	= null;

    /**
     * Returns the object stored by init. Calling it before init throws IllegalStateException
     * instead of returning null, so code that runs too early fails at once.
     */
    public static AppConfig getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("No configuration has been set!");
        }

        return INSTANCE;
    }

    /**
     * Stores config as the singleton, then copies selected values into static fields of Odv, Route
     * and HttpRequest, so those classes see the settings without holding a reference.
     * ProfileManager must already be usable, and its active key must exist in EfaConfigs. With a
     * missing key, get returns null and the field read throws NullPointerException, after INSTANCE
     * and the Odv and Route statics have already been changed. Passing null leaves INSTANCE null
     * and the first getInstance call below throws IllegalStateException.
     */
    public static void init(AppConfig config) {
        // INSTANCE has to be assigned before anything else, because every later step reads the
        // values back through getInstance.
        INSTANCE = config;
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();

        // Both Odv overrides apply only when set, so a null here keeps whatever Odv already holds
        // instead of clearing it.
        if (getInstance().Odv_FullNamePattern != null) {
            Odv.FULL_NAME_PATTERN = getInstance().Odv_FullNamePattern;
        }
        if (getInstance().Odv_FullNameSeparator != null) {
            Odv.FULL_NAME_SEPARATOR = getInstance().Odv_FullNameSeparator;
        }
        // Route and Odv both take their default map type from Map_Name, so the two always match
        // after init.
        Route.DEFAULT_MAP_TYPE = getInstance().Map_Name;
        Odv.DEFAULT_MAP_TYPE = getInstance().Map_Name;
        Odv.IGNORE_STATELESS_ID = getInstance().Odv_DontUseStatelessID;
        // XMLEncoding must be the name of an Xml.Encoding constant. The default ISO_8859_1
        // resolves directly, and UTF_8 would resolve too.
        String encoding = getInstance().EfaConfigs.get(efaKey).XMLEncoding;

        try {
            // Enum valueOf throws for a null or unknown name, for example UTF-8 with a hyphen
            // instead of UTF_8. The catch turns every such failure into ISO_8859_1 instead of
            // aborting init.
            HttpRequest.XML_ENCODING = Xml.Encoding.valueOf(encoding);
        } catch (Exception e) {
            HttpRequest.XML_ENCODING = Xml.Encoding.ISO_8859_1;
        }
        // The URL encoding is not validated here, unlike the XML encoding: a non-null name is
        // copied verbatim, and null keeps the previous HttpRequest.URL_CHARSET_NAME.
        encoding = getInstance().EfaConfigs.get(efaKey).URLEncoding;
        if (encoding != null) {
            HttpRequest.URL_CHARSET_NAME = encoding;
        }
        // Copied even when null, so a backend entry without BaseUrl clears the base URL that an
        // earlier init set.
        HttpRequest.BASE_URL = getInstance().EfaConfigs.get(efaKey).BaseUrl;
    }

    /**
     * Re-applies the current singleton after its fields have been changed in place, or once
     * ProfileManager reports a different active key, which makes init pick another EfaConfigs
     * entry. It needs a prior init, otherwise getInstance throws IllegalStateException.
     */
    public static void reload()  {
        init(getInstance());
    }

    /**
     * Field initializers have already run when this body executes, so EfaConfigs exists and
     * receives a single entry under Efa1. init still fails if the active profile key differs and
     * nothing else adds an entry under that key.
     */
    protected AppConfig() {
		// default EFA Config
		EfaConfig efa1 = new EfaConfig();
		efa1.Label = "Default EFA";
		EfaConfigs.put("Efa1", efa1);
	}

	/**
	 * Request URLs, extra parameters and encodings for one backend. As a non-static inner class,
	 * each instance keeps a reference to the AppConfig that created it, so serializing an
	 * EfaConfig also writes that AppConfig.
	 */
	public class EfaConfig implements Serializable {

		public  String 									AddInfo_AdditionalParameters 			= null;
		public  String 									AddInfo_BaseUrl 						= null;
		public  String									BaseUrl 								= null;
		public  String 									CoordRequest_AdditionalParameters 		= null;
		public  String 									CoordRequest_BaseUrl 					= null;
		public  String									DefaultEncoding							= null;
		public  String									DepartureRequest_AdditionalParameters	= null;
		public	String 									DepartureRequest_BaseUrl 				= null;
		public  int                                     DepartureRequest_DefaultSubnet          = 0;
		public  boolean				    				DepartureRequest_DisablePOIs					= false;
		public	String 									DepartureRequest_StopIDConversion 		= null;
		public	String	 								DepartureRequest_StopIDConversion_NetFilter = null;
		/**
		 * Starts empty for each EfaConfig and is filled by addAllDEFASSubnetsForDepartureRequest
		 * or by the code that sets up the config.
		 */
		public  Map<String, Integer>					DepartureRequest_Subnets                = new HashMap<String, Integer>();
		public 	String 									DepartureRequest_TowardsText_Blacklist  = null;
		public  String 									EFAProfile_BaseUrl 						= null;
		public  String 									ElevationRequest_AdditionalParameters 	= null;
		public  String 									ElevationRequest_BaseUrl 				= null;
		public  String									Label 									= "";
		public  String 									LineFinderRequest_BaseUrl				= null;
		public  String 									LineFinderRequest_AdditionalParameters 	= null;
		public  String 									LineStopsRequest_AdditionalParameters	= null;
		public  String 									LineStopsRequest_BaseUrl 				= null;
		public  String 									LineTripStopsRequest_AdditionalParameters	= null;
		public  String 									LineTripStopsRequest_BaseUrl 			= null;
		public  String 									MDVPushNotification_BaseUrl 			= null;
		public  String 									ParkingObjectRequest_AdditionalParameters = null;
		public  boolean 								RequiresSession 						= false;
		public  String 									ROPRequest_BaseUrl 						= null;
		public  String 									ROPRequest_AdditionalParameters 		= null;
		public  String 									StatRequest_AdditionalParameters 		= null;
		public  String 									StatRequest_BaseUrl 					= null;
		public	boolean 								StatRequest_Enabled 					= false;
		public  String 									StopFinderRequest_AdditionalParameters 	= null;
		public	boolean 								StopFinderRequest_IncludeDoNotSearchForStopsParameter = true;
		public  String 									StopFinderRequest_BaseUrl 				= null;
		public  String 									TimeTableRequest_BaseUrl 				= null;
        public  String                                  TimeTableRequest_AdditionalParameters   = null;
		public  String 									TripRequest_AdditionalParameters 		= null;
		public  String 									TripRequest_BaseUrl 					= null;
		public  String									TripRequestCommandElevationProfile_AdditionalParameters = null;
		/**
		 * init copies this verbatim into HttpRequest.URL_CHARSET_NAME. Unlike XMLEncoding it is
		 * not checked against Xml.Encoding there, and null leaves the previous value in place.
		 */
		public  String 									URLEncoding 							= "ISO_8859_1";
		public  boolean 								UseRealtime 							= true;
		public  String 									VelocRequest_BaseUrl 					= null;
		public  String 									VelocRequest_AdditionalParameters 		= null;
		/**
		 * The default spelling matches the constant name Xml.Encoding.ISO_8859_1, so init resolves
		 * it through valueOf without reaching its fallback.
		 */
		public  String                          		XMLEncoding 							= "ISO_8859_1";
		public  boolean 								requiresBasicHTTPAuthentication			= false;

		/**
		 * Adds a fixed table of string keys to numeric values to DepartureRequest_Subnets. put
		 * replaces any value already stored under the same key, and keys not in the table stay as
		 * they were, so calling this twice leaves the same map as calling it once.
		 */
		public void addAllDEFASSubnetsForDepartureRequest() {
			DepartureRequest_Subnets.put("aoe", 				1700000);
			DepartureRequest_Subnets.put("apg", 				3600000);
			DepartureRequest_Subnets.put("avg", 				2600000);
			DepartureRequest_Subnets.put("avv", 				2000000);
			DepartureRequest_Subnets.put("bam", 				93100000);
			DepartureRequest_Subnets.put("bob", 				80100000);
			DepartureRequest_Subnets.put("bod", 				7700000);
			DepartureRequest_Subnets.put("brb", 				80200000);
			DepartureRequest_Subnets.put("byt", 				93000000);
			DepartureRequest_Subnets.put("cha", 				4900000);
			DepartureRequest_Subnets.put("cob", 				3500000);
			DepartureRequest_Subnets.put("cw", 				7200000);
			DepartureRequest_Subnets.put("ddb", 				80000000);
			DepartureRequest_Subnets.put("din", 				9000000);
			DepartureRequest_Subnets.put("fds", 				7300000);
			DepartureRequest_Subnets.put("fvo", 				67300000);
			DepartureRequest_Subnets.put("gap", 				1400000);
			DepartureRequest_Subnets.put("gfn", 				94300000);
			DepartureRequest_Subnets.put("goe", 				5500000);
			DepartureRequest_Subnets.put("has", 				3900000);
			DepartureRequest_Subnets.put("hn", 				5300000);
			DepartureRequest_Subnets.put("hof", 				3400000);
			DepartureRequest_Subnets.put("hol", 				91200000);
			DepartureRequest_Subnets.put("hvg", 				9100000);
			DepartureRequest_Subnets.put("inv", 				1500000);
			DepartureRequest_Subnets.put("ivb", 				60400000);
			DepartureRequest_Subnets.put("kra", 				93600000);
			DepartureRequest_Subnets.put("ksg", 				93300000);
			DepartureRequest_Subnets.put("ktn", 				60900000);
			DepartureRequest_Subnets.put("ktz", 				93700000);
			DepartureRequest_Subnets.put("kvv", 				7000000);
			DepartureRequest_Subnets.put("lal", 				4800000);
			DepartureRequest_Subnets.put("lfn", 				91100000);
			DepartureRequest_Subnets.put("lvg", 				1200000);
			DepartureRequest_Subnets.put("mdv", 				81000000);
			DepartureRequest_Subnets.put("mer", 				2200000);
			DepartureRequest_Subnets.put("mul", 				1800000);
			DepartureRequest_Subnets.put("mvv", 				1000000);
			DepartureRequest_Subnets.put("nvb", 				9900000);
			DepartureRequest_Subnets.put("oam", 				9300000);
			DepartureRequest_Subnets.put("omp", 				2500000);
			DepartureRequest_Subnets.put("ovf", 				3100000);
			DepartureRequest_Subnets.put("pan", 				4400000);
			DepartureRequest_Subnets.put("rab", 				8100000);
			DepartureRequest_Subnets.put("rbo", 				4100000);
			DepartureRequest_Subnets.put("rbs", 				5100000);
			DepartureRequest_Subnets.put("ros", 				1300000);
			DepartureRequest_Subnets.put("rva", 				2100000);
			DepartureRequest_Subnets.put("rvf", 				6900000);
			DepartureRequest_Subnets.put("rvl", 				8400000);
			DepartureRequest_Subnets.put("rvo", 				1100000);
			DepartureRequest_Subnets.put("rvs", 				7100000);
			DepartureRequest_Subnets.put("rvv", 				4000000);
			DepartureRequest_Subnets.put("sad", 				4700000);
			DepartureRequest_Subnets.put("sbg", 				7500000);
			DepartureRequest_Subnets.put("scw", 				93200000);
			DepartureRequest_Subnets.put("slo", 				63300000);
			DepartureRequest_Subnets.put("str", 				4300000);
			DepartureRequest_Subnets.put("stv", 				63200000);
			DepartureRequest_Subnets.put("svv", 				60600000);
			DepartureRequest_Subnets.put("swg", 				7600000);
			DepartureRequest_Subnets.put("swh", 				5200000);
			DepartureRequest_Subnets.put("swm", 				91000000);
			DepartureRequest_Subnets.put("swl", 				4600000);
			DepartureRequest_Subnets.put("swp", 				4500000);
			DepartureRequest_Subnets.put("tgo", 				7400000);
			DepartureRequest_Subnets.put("tub", 				8000000);
			DepartureRequest_Subnets.put("tvv", 				8900000);
			DepartureRequest_Subnets.put("vag", 				7800000);
			DepartureRequest_Subnets.put("vgf", 				8300000);
			DepartureRequest_Subnets.put("vgn", 				3000000);
			DepartureRequest_Subnets.put("vhb", 				8700000);
			DepartureRequest_Subnets.put("vor", 				60200000);
			DepartureRequest_Subnets.put("vpe", 				7900000);
			DepartureRequest_Subnets.put("vrn", 				6000000);
			DepartureRequest_Subnets.put("vsb", 				8600000);
			DepartureRequest_Subnets.put("vsh", 				9400000);
			DepartureRequest_Subnets.put("vu", 				3800000);
			DepartureRequest_Subnets.put("vvr", 				8800000);
			DepartureRequest_Subnets.put("vvs", 				5000000);
			DepartureRequest_Subnets.put("vvt", 				60100000);
			DepartureRequest_Subnets.put("vvv", 				66200000);
			DepartureRequest_Subnets.put("wen", 				94200000);
			DepartureRequest_Subnets.put("wtv", 				8500000);
			DepartureRequest_Subnets.put("wvv", 				3700000);
		}
	}

	/**
	 * Ticketing settings for one traffic network. Its two constructors take five arguments each
	 * and differ only in the type of the third one, an int icon resource versus a String, which
	 * decides which set of fields gets filled.
	 */
	public class HandyTicketDETrafficNetworkConfig implements Serializable {

		public String name;
		public String kvpId;
		public int iconResId;
		public String supportEmail;
		public String agbUrl;
		public String version;
		public String appId;
		public String systemName;
		public String pv;

		/**
		 * Fills the icon, support e-mail and terms URL and fixes version to 3.0.2. pv, appId and
		 * systemName stay null.
		 */
		public HandyTicketDETrafficNetworkConfig(String name, String kvpId, int iconResId, String supportEmail, String agbUrl) {
			this.name = name;
			this.kvpId = kvpId;
			this.iconResId = iconResId;
			this.supportEmail = supportEmail;
			this.agbUrl = agbUrl;
			this.version = "3.0.2";
		}

		/**
		 * Fills pv, appId and systemName. iconResId stays 0, and supportEmail, agbUrl and version
		 * stay null.
		 */
		public HandyTicketDETrafficNetworkConfig(String name, String kvpId, String pv, String appId, String systemName) {
			this.name = name;
			this.kvpId = kvpId;
			this.pv = pv;
			this.appId = appId;
			this.systemName = systemName;
		}
	}

	/**
	 * Plain holder without a constructor, so its fields start at 0 and null. As a non-static inner
	 * class it can only be created through an AppConfig instance.
	 */
	public class TripRequestPoolBatch implements Serializable {

		public int 		numberOfTrips;
		public String	AdditionalParameters;
	}

	/**
	 * Same kind of holder, stored in TripRequestPoolCyclePathTypes by key. NumberOfTrips starts at
	 * 0 and the strings start null until set.
	 */
	public class TripRequestPoolCyclePathType implements Serializable {

		public String		Keys;
		public String		AdditionalParameters;
		public String		ExcludedParameters;
		public int 			NumberOfTrips;

	}

	/**
	 * Maps a mode-of-transport code to the first element of the first CombineMots group that
	 * contains it. Example: with groups [5, 6, 7] and [9, 10], code 6 returns 5 and code 11
	 * returns 11 unchanged. It reads the singleton, not this instance, so the result is the same
	 * whichever instance it is called on. contains compares the boxed Integer by equals, and an
	 * empty group never matches, so get(0) is never reached on an empty list.
	 */
	public int getCombinedMot(int mot) {

		if (AppConfig.getInstance().CombineMots != null) {
			for (ArrayList<Integer> motCollection : AppConfig.getInstance().CombineMots) {
				if (motCollection.contains(mot)) {
					// break keeps the first matching group in list order, so a code listed in two
					// groups maps to the head of the earlier one.
					mot = motCollection.get(0);
					break;
				}
			}
		}
		return mot;
	}

	/**
	 * Passes this object as the listener, so the result arrives in this instance's
	 * onResponseReceived. Nothing is merged until that callback runs.
	 */
	public void loadRemoteConfig(String url) {

		RemoteConfigRequest request = new RemoteConfigRequest(url, this);
		request.start();
	}

	/**
	 * Content updates are not acted on; merging happens only in onResponseReceived.
	 */
	@Override
	public void onContentUpdate(HttpRequest request) {}

	/**
	 * Merges a fetched remote config into the singleton. Only backend entries and network plans
	 * are taken over; every other field of the remote copy is ignored. The statics that init
	 * copied into Odv, Route and HttpRequest are not refreshed here.
	 */
	@Override
	public void onResponseReceived(HttpRequest request) {

		// Responses of any other request type are ignored completely and are not forwarded to
		// httpListener.
		if (request instanceof RemoteConfigRequest) {

			RemoteConfigRequest remoteConfigRequest = (RemoteConfigRequest) request;
			AppConfig locConfig = remoteConfigRequest.getRemoteConfig();

			// Existing keys keep their local entry. Example: locally Efa1, remotely Efa1 and Efa2,
			// so only Efa2 is added and the local Efa1 stays as it was.
			Iterator<String> keys = locConfig.EfaConfigs.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();

				EfaConfig efa = locConfig.EfaConfigs.get(key);

				if (!AppConfig.getInstance().EfaConfigs.containsKey(key)) {
					AppConfig.getInstance().EfaConfigs.put(key, efa);
				}
			}

			// Every remote plan is appended after the local ones, keeping the remote order.
			for (NetworkPlan networkPlan : locConfig.NetworkPlans) {
				AppConfig.getInstance().NetworkPlans.add(networkPlan);
			}

			// The listener runs only after both merges, so it already sees the merged backend
			// entries and plans.
			if (httpListener != null) {
				httpListener.onResponseReceived(request);
			}

		}
	}

	/**
	 * An aborted request merges nothing and does not notify httpListener, so that listener never
	 * hears about the failure.
	 */
	@Override
	public void onAborted(HttpRequest request) {
	}
}
