/*
 * Implements a ticketing backend that hands the actual ticket purchase to an external ticketing
 * library by starting its Android activities. purchaseTicket reads the selected trip from the
 * global data store and resolves a current-position endpoint to a named place first. It then takes
 * one of two paths. If an information server URL is configured, it posts a SOAP ID request there
 * and starts HTDActivity with the returned request ID. Otherwise it builds the request XML itself
 * and passes it to HTDActivity directly. Both paths choose a traffic network config and a kvp
 * value, using the stop-ID ranges loaded by loadStopID2KVP, and report the ticket as purchased
 * after trying to start the library activity. loadAvailableTickets starts a one-time library
 * synchronisation and loads tickets through AvailableTicketsLoader.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.template.TicketingBaseActivity;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("javadoc")
public class HandyTicketDELib extends MobileTicketing {

	private final static String LOG_TAG = "HandyTicketDELib";

	/**
	 * Filled by loadStopID2KVP and read by getKVP and getPV in list order, so when ranges overlap
	 * the first matching row added wins.
	 */
	private final ArrayList<KVPRange> kvpRanges=new ArrayList<KVPRange>();
	/**
	 * The outstanding ID request. Each new fireRequestIdRequest detaches and aborts the previous
	 * one, so only the latest response reaches a callback.
	 */
	private HttpPostRequest purchaseTicketRequest;
	
	/**
	 * One row of the stop-ID table: the inclusive range fromStopID..toStopID maps to kvp and pv.
	 * pv stays 0 when the row has only four columns, and net is stored but not read in this class.
	 */
	private class KVPRange { 
		public String net;
		public int fromStopID;
		public int toStopID;
		public int kvp;
		public int pv;
	};

	/* (non-Javadoc)
	 * @see com.ixvatro.efa.ticketing.MobileTicketing#purchaseTicket(com.ixvatro.efa.basic.Ticket, com.ixvatro.efa.ticketing.MobileTicketingCallback)
	 */
	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback) {
		
		// The trip must already be stored under "SelectedTrip", because its methods are called
		// here and later without a null check.
		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		
		final Odv origin= trip.getFirstPublicTransportStop();
		final Odv destination= trip.getLastPublicTransportDestinationStop();

		// Both flags stay false when either endpoint is null, so the request is then fired with
		// the trip's endpoints as they are.
		boolean originIsCurrentPos=false, destinationIsCurrentPos=false;
		
		if(origin!=null && destination!=null) {
			originIsCurrentPos=origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION);
			destinationIsCurrentPos=destination.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION);
		}
		
		// When an endpoint is the current position, its name is resolved asynchronously and the
		// request is fired only from the listener below.
		if(originIsCurrentPos || destinationIsCurrentPos) {
			// The position that gets resolved is the global current Odv, not the trip's own
			// endpoint object.
			final Odv odv=GlobalDataManager.getInstance().getCurrentOdv();
			ICurrentPositionNameResolverListener listener=new ICurrentPositionNameResolverListener() {
				@Override
				public void onResult(Odv updatedOdv) {
					
					// A resolved name equal to the localized UnknownPoint text counts as no
					// location, and the purchase ends with an error instead of a request.
					if(updatedOdv.getName().equals(I18n.get("UnknownPoint")))
					{
						mobileTicketingCallback.exceptionThrown(new MobileTicketingException(I18n.get("CurrentLocationUnavailable")));
					} else {
					
						// Only the origin is tested here. If it is the current position, the
						// resolved Odv replaces it; otherwise the resolved Odv replaces the
						// destination. When both are the current position, only the origin is
						// replaced.
						if(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
							// A non-null information server URL selects the two-step request-ID
							// path; otherwise the library receives the request XML directly. The
							// same choice is made in the other branch and in the non-position
							// case.
							if(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL!=null)
								fireRequestIdRequest(ticket, mobileTicketingCallback, updatedOdv, destination);
							else
								firePurchaseRequest(ticket, mobileTicketingCallback, updatedOdv, destination);
						}
						else {
							if(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL!=null)
								fireRequestIdRequest(ticket, mobileTicketingCallback, origin, updatedOdv);
							else
								firePurchaseRequest(ticket, mobileTicketingCallback, origin, updatedOdv);
						}
						
					}
				}
				
				@Override
				public void onAborted(HttpRequest request) {
					// The request's return code is mapped to an error whose description becomes
					// the exception message.
					String error;
					error = request.getError(request.getReturnCode()).getDescription();
					mobileTicketingCallback.exceptionThrown(new MobileTicketingException(error));
				}
			};
			CurrentPositionNameResolver cpnr = new CurrentPositionNameResolver(listener);
			
			cpnr.resolveName(odv);
			
		} else {
		
			if(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL!=null)
				fireRequestIdRequest(ticket, mobileTicketingCallback, origin, destination);
			else
				firePurchaseRequest(ticket, mobileTicketingCallback, origin, destination);
		}
	}

	/**
	 * Starts HTDHiddenActivity in synchronisation mode with doUpdate on, using request code 50,
	 * then records htdlib_synchronized so that loadAvailableTickets does this only once. The
	 * preference is set as soon as the activity start returns, not when synchronisation finishes.
	 * If starting throws, the error is logged and the preference stays unset.
	 */
	protected void initHTDLib(int kvp) {
		try {

			ExternalConnector excon = new ExternalConnector();
			excon.setInitialKvp(kvp);
			excon.setDoUpdate(true);
			excon.setStartFunction(ExternalConnector.FUNKTION_SYNCHRONISATION);
			Intent startup = new Intent();

			startup.setClass(TicketingBaseActivity.currentTicketingActivity, HTDHiddenActivity.class);
			startup.putExtra("EXTERNAL_CONNECTOR", excon);
			TicketingBaseActivity.currentTicketingActivity.startActivityForResult(startup, 50);
			ProfileManager.getInstance().setAppPreference("htdlib_synchronized", Boolean.TRUE.toString());

		} catch (Exception e) {
			MDVLogger.w("SideBarActivity", "Error during HTDLib synchronization.", e);
		}
	}


	/**
	 * Builds a SOAP envelope holding getVBAuskunftIDRequest, posts it to the information server,
	 * parses the request ID from the response and starts HTDActivity with that ID under request
	 * code 1. Any error along the way goes to the callback's exceptionThrown.
	 */
	protected void fireRequestIdRequest(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback, final Odv origin,
			final Odv destination) {
		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

		XmlElement envelope = new XmlElement("soapenv:Envelope");
		envelope.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setAttribute("xmlns:aus", "http://auskunft.ws.teleservice.hac.de");
		envelope.addChild(new XmlElement("soapenv:Header"));
		XmlElement body = new XmlElement("soapenv:Body");
		envelope.addChild(body);

		XmlElement idrequest = new XmlElement("aus:getVBAuskunftIDRequest");
		body.addChild(idrequest);

		XmlElement eingabePortal = new XmlElement("aus:eingabePortalTyp");
		eingabePortal.setContent("1");
		idrequest.addChild(eingabePortal);

		XmlElement ausgabePortal = new XmlElement("aus:ausgabePortalTyp");
		ausgabePortal.setContent("1");
		idrequest.addChild(ausgabePortal);

		// configKey is taken only from a non-empty traffic network ID on the ticket.
		String configKey = null;
		if (ticket.getTrafficNetworkId() != null && ticket.getTrafficNetworkId().length() > 0)
			configKey = ticket.getTrafficNetworkId();
		AppConfig.HandyTicketDETrafficNetworkConfig config = null;
		// Config choice: first the ticket's own network entry. Failing that, the first entry in
		// the map's key order. The result is null when the map is null or empty. For example, if
		// the ticket names network X, which is absent from a non-empty map, the first key's config
		// is used. systemName and appId are then omitted, because they need configKey to be in the
		// map.
		if (configKey != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.containsKey(configKey))
			config = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey);
		else if (AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null && !AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.isEmpty()) {
			config = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet().iterator().next());
		}
		// Without a config no request is sent, and the purchase ends with this error.
		if (config == null) {
			String error = "No HTD config found!";
			mobileTicketingCallback.exceptionThrown(new MobileTicketingException(error));
		} else {

			// tn comes from the dialog's available networks keyed by the ticket's network ID. When
			// found, it supplies tarifnetzKennung, kvp and pv ahead of the config and the stop-ID
			// table.
			HTDTrafficNetworkSelectionDialog.TrafficNetwork tn = null;
			if (ticket.getTrafficNetworkId() != null && ticket.getTrafficNetworkId().length() > 0) {
				tn = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworksByNet(TicketingBaseActivity.currentTicketingActivity).get(ticket.getTrafficNetworkId());
			}

			XmlElement systemName = new XmlElement("aus:systemName");
			if (configKey != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.containsKey(configKey)) {
				systemName.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).systemName);
				idrequest.addChild(systemName);
			}

			XmlElement systemVersion = new XmlElement("aus:systemVersion");
			systemVersion.setContent("1");
			idrequest.addChild(systemVersion);

			// tarifnetzKennung is always added, filled from tn.net when present and otherwise from
			// config.name.
			XmlElement tarifnetzKennung = new XmlElement("aus:tarifnetzKennung");
			if (tn != null)
				tarifnetzKennung.setContent(tn.net);
			else if (config != null)
				tarifnetzKennung.setContent(config.name);
			idrequest.addChild(tarifnetzKennung);

			XmlElement appId = new XmlElement("aus:appId");
			if (configKey != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.containsKey(configKey)) {
				appId.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).appId);
				idrequest.addChild(appId);
			}

			XmlElement kvp = new XmlElement("aus:kvp");

			// kvp precedence: a forced value for the mode of transport of the first partial trip,
			// then tn.kvp, then the stop-ID range covering the origin. A zero result falls back to
			// config.kvpId, then to "0". Example: origin stop 1500 in a row 1000..1999 with kvp 7
			// gives "7".
			int kvpID = 0;
			if (AppConfig.getInstance().HandyTicketDE_ForceKVPForMot != null && AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.containsKey(trip.getPartialTrips().get(0).getMot()))
				kvpID = AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.get(trip.getPartialTrips().get(0).getMot());
			else if (tn != null)
				kvpID = tn.kvp;
			else
				kvpID = getKVP(origin.getID());
			if (config != null && kvpID != 0) {
				kvp.setContent("" + kvpID);
			} else if (config != null && config.kvpId != null) {
				// A non-numeric kvpId throws NumberFormatException out of this method before any
				// request is sent.
				kvpID = Integer.parseInt(config.kvpId);
				kvp.setContent(config.kvpId);
			} else {
				kvpID = 0;
				kvp.setContent("0");
			}

			idrequest.addChild(kvp);

			XmlElement pv = new XmlElement("aus:pv");

			// pv precedence is tn.pv, then the range table for the origin, then config.pv. The
			// forced kvp for a mode of transport does not affect pv.
			int pvID = 0;

			if (tn != null)
				pvID = tn.pv;
			else
				pvID = getPV(origin.getID());
			if (pvID != 0 && config != null) {
				pv.setContent(String.valueOf(pvID));
			} else if (config != null) {
				pvID = Integer.parseInt(config.pv);
				pv.setContent(config.pv);
			} else
				pv.setContent("0");

			idrequest.addChild(pv);

			// The name is split at commas. The first part is the ortText fallback and the second
			// the pointText. Example: "Town, Main Station" without a place name gives ortText
			// "Town" and pointText "Main Station"; a name without a comma goes whole into
			// pointText.
			String splitted[] = origin.getNameWithoutPlatform().split(",");

			XmlElement start = new XmlElement("aus:start");
			idrequest.addChild(start);
			XmlElement ortText = new XmlElement("aus:ortText");
			if (origin.getPlaceName() != null && !origin.getPlaceName().equals(""))
				ortText.setContent(origin.getPlaceName());
			else
				ortText.setContent(splitted[0].trim());
			start.addChild(ortText);

			XmlElement pointText = new XmlElement("aus:pointText");

			if (splitted != null && splitted.length > 1)
				pointText.setContent(splitted[1].trim());
			else
				pointText.setContent(origin.getNameWithoutPlatform());
			start.addChild(pointText);

			// pointId is sent only for stop-type endpoints, since only their ID is a stop ID.
			if (origin.getType().equals(Odv.TYPE_ODV_STOP)) {
				XmlElement pointId = new XmlElement("aus:pointId");
				pointId.setContent(origin.getID());
				start.addChild(pointId);
			}

			// start carries the first tariff zone and ziel the last. The element is still added,
			// empty, when the trip has no tariff zones.
			XmlElement univeralType = new XmlElement("aus:nrUniversalType");

			if (trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0)
				univeralType.setContent(trip.getTariffZones().get(0));

			start.addChild(univeralType);

			splitted = destination.getNameWithoutPlatform().split(",");

			XmlElement ziel = new XmlElement("aus:ziel");
			idrequest.addChild(ziel);
			ortText = new XmlElement("aus:ortText");
			if (destination.getPlaceName() != null && !destination.getPlaceName().equals(""))
				ortText.setContent(destination.getPlaceName());
			else
				ortText.setContent(splitted[0].trim());
			ziel.addChild(ortText);

			pointText = new XmlElement("aus:pointText");
			if (splitted != null && splitted.length > 1)
				pointText.setContent(splitted[1].trim());
			else
				pointText.setContent(destination.getNameWithoutPlatform());
			ziel.addChild(pointText);

			if (destination.getType().equals(Odv.TYPE_ODV_STOP)) {
				XmlElement pointId = new XmlElement("aus:pointId");
				pointId.setContent(destination.getID());
				ziel.addChild(pointId);
			}

			XmlElement univeralType1 = new XmlElement("aus:nrUniversalType");

			if (trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0)
				univeralType1.setContent(trip.getTariffZones().get(trip.getTariffZones().size() - 1));

			ziel.addChild(univeralType1);

			// gebiet is looked up in the regions asset file by category first, then by units. If
			// neither key matches, or the file cannot be opened, the raw category or units is
			// used. It stays empty when both are null.
			XmlElement gebiet = new XmlElement("aus:gebiet");
			boolean gebietIsFilled = false;

			try {
				AssetManager assetManager = TicketingBaseActivity.currentTicketingActivity.getAssets();
				InputStream is = assetManager.open("handyticket_regions.properties");
				if (is != null) {
					Properties tempProps = new Properties();
					tempProps.load(is);

					if (ticket.getCategory() != null && tempProps.containsKey(ticket.getCategory())) {
						gebiet.setContent(tempProps.getProperty(ticket.getCategory()));
						gebietIsFilled = true;
					} else if (ticket.getUnits() != null && tempProps.containsKey(ticket.getUnits())) {
						gebiet.setContent(tempProps.getProperty(ticket.getUnits()));
						gebietIsFilled = true;
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			if (!gebietIsFilled) {
				if (ticket.getCategory() != null)
					gebiet.setContent(ticket.getCategory());
				else if (ticket.getUnits() != null)
					gebiet.setContent(ticket.getUnits());
			}

			idrequest.addChild(gebiet);

			// The listener is cleared before aborting, so the superseded request cannot report to
			// its callback.
			if (purchaseTicketRequest != null) {
				purchaseTicketRequest.setHttpListener(null);
				purchaseTicketRequest.abort();
			}

			// Created before posting so the response listener can add the request ID to the same
			// connector that already holds the kvp.
			final ExternalConnector excon = new ExternalConnector();
			excon.setInitialKvp(kvpID);

			String data = XmlElement.getXmlString(envelope, XmlElement.DEFAULT_ENCODING, false);

			purchaseTicketRequest = new HttpPostRequest(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL, data, new HttpListenerHelper() {
				@Override
				public void onAborted(HttpRequest request) {
					String error;
					error = request.getError(request.getReturnCode()).getDescription();
					mobileTicketingCallback.exceptionThrown(new MobileTicketingException(error));
				}

				@Override
				public void onResponseReceived(HttpRequest request) {
					// The handler collects requestID, and the error text from errorText or
					// faultstring, while the response is parsed.
					VBAuskunftIDResponseHandler handler = new VBAuskunftIDResponseHandler();
					try {

						String response = request.getResponseAsString();

						Log.d(LOG_TAG, "parsing response " + response);

						Xml.parse(response, handler);

						// A non-empty error wins over any request ID present in the same response.
						if (handler.getError() != null && handler.getError().length() > 0)
							mobileTicketingCallback.exceptionThrown(new MobileTicketingException(handler.getError()));
						else {

							Log.d(LOG_TAG, "Opening Lib with FUNKTION_TICKETKAUF with id:  " + handler.getRequestID());

							// If the response held no requestID element, null is passed on to the
							// library.
							excon.setAuskunftRequestID(handler.getRequestID());

							excon.setDoUpdate(false);
							excon.setStartFunction(ExternalConnector.FUNKTION_TICKETKAUF);

							try {

								Intent startup = new Intent();
								startup.setClass(TicketingBaseActivity.currentTicketingActivity, HTDActivity.class);
								startup.putExtra("EXTERNAL_CONNECTOR", excon);
								TicketingBaseActivity.currentTicketingActivity.startActivityForResult(startup, 1);
							}
							catch (Exception e) {
								MDVLogger.w("HandyTicketDELib", "Error during HTDLib call via Intent.", e);
								Toast.makeText(TicketingBaseActivity.currentTicketingActivity,
										TicketingBaseActivity.currentTicketingActivity.getResources()
												.getString(R.string.ticketing_couldnotinitialize),
										Toast.LENGTH_LONG).show();
							}
							// The purchase goes on in the library: the app's part ends here.
							mobileTicketingCallback.ticketPurchased(ticket);
						}
					}
					catch (Exception e) {
						// Parse failures and any other exception in handling the response reach
						// the callback as a MobileTicketingException.
						mobileTicketingCallback.exceptionThrown(new MobileTicketingException(e));
					}
				}

			});

			// The SoapAction header names the operation for the server; the request is sent only
			// by start().
			purchaseTicketRequest.addHeader("SoapAction", "getVBAuskunftIDRequest");
			purchaseTicketRequest.start();

			Log.d(LOG_TAG, idrequest.toString());
		}
	}

	/**
	 * Builds the same request as fireRequestIdRequest, but as unprefixed XML without an envelope,
	 * and hands it to HTDActivity as a string through setAuskunftRequest. It always uses the first
	 * config in map order and ignores the ticket's network ID. kvp comes only from the forced
	 * value, the range table or the config; pv comes only from the config. Success is reported
	 * synchronously.
	 */
	protected void firePurchaseRequest(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback, final Odv origin,
			final Odv destination) {
		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

		XmlElement idrequest = new XmlElement("getVBAuskunftIDRequest");

		XmlElement eingabePortal = new XmlElement("eingabePortalTyp");
		eingabePortal.setContent("1");
		idrequest.addChild(eingabePortal);

		XmlElement ausgabePortal = new XmlElement("ausgabePortalTyp");
		ausgabePortal.setContent("1");
		idrequest.addChild(ausgabePortal);

		String configKey = null;

		// configKey is the first key of the config map. The ticket's traffic network ID is not
		// consulted on this path.
		if (AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null && !AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.isEmpty()) {

			configKey = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet().iterator().next();
		}

		// Without a config, systemName, tarifnetzKennung, appId and pv are all left out of the
		// request.
		XmlElement systemName = new XmlElement("systemName");
		if (configKey != null) {
			systemName.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).systemName);
			idrequest.addChild(systemName);
		}

		XmlElement systemVersion = new XmlElement("systemVersion");
		systemVersion.setContent("1");
		idrequest.addChild(systemVersion);

		XmlElement tarifnetzKennung = new XmlElement("tarifnetzKennung");
		if (configKey != null) {
			tarifnetzKennung.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).name);
			idrequest.addChild(tarifnetzKennung);
		}

		XmlElement appId = new XmlElement("appId");
		if (configKey != null) {
			appId.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).appId);
			idrequest.addChild(appId);
		}

		MDVLogger.d("KVP", "config key " + configKey);

		XmlElement kvp = new XmlElement("kvp");

		int kvpID = 0;
		// kvp precedence here: the forced value for the first partial trip's mode of transport,
		// then the range table for the origin, then the config's kvpId, then "0". There is no
		// traffic network dialog step.
		if (AppConfig.getInstance().HandyTicketDE_ForceKVPForMot != null && AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.containsKey(trip.getPartialTrips().get(0).getMot()))
			kvpID = AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.get(trip.getPartialTrips().get(0).getMot());
		else
			kvpID = getKVP(origin.getID());

		if (configKey != null && kvpID != 0) {
			MDVLogger.d("KVP", kvpID + " getKVP");
			kvp.setContent("" + kvpID);
		} else if (configKey != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId != null) {
			kvpID = Integer.parseInt(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId);
			MDVLogger.d("KVP", " AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId="
					+ AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId);
			kvp.setContent("" + kvpID);
		} else {
			kvpID = 0;
			MDVLogger.d("KVP", " AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId="
					+ (configKey != null ? AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId : null));
			kvp.setContent("0");
		}

		idrequest.addChild(kvp);

		// pv comes only from the config; the range table's pv column is not used on this path.
		XmlElement pv = new XmlElement("pv");
		if (configKey != null) {
			pv.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).pv);
			idrequest.addChild(pv);
		}

		// Same comma split as in fireRequestIdRequest: the first part is the ortText fallback, the
		// second the pointText.
		String splitted[] = origin.getNameWithoutPlatform().split(",");

		XmlElement start = new XmlElement("start");
		idrequest.addChild(start);
		XmlElement ortText = new XmlElement("ortText");
		if (origin.getPlaceName() != null && !origin.getPlaceName().equals(""))
			ortText.setContent(origin.getPlaceName());
		else
			ortText.setContent(splitted[0].trim());
		start.addChild(ortText);

		XmlElement pointText = new XmlElement("pointText");

		if (splitted != null && splitted.length > 1)
			pointText.setContent(splitted[1].trim());
		else
			pointText.setContent(origin.getNameWithoutPlatform());
		start.addChild(pointText);

		if (origin.getType().equals(Odv.TYPE_ODV_STOP)) {
			XmlElement pointId = new XmlElement("pointId");
			pointId.setContent(origin.getID());
			start.addChild(pointId);
		}

		XmlElement univeralType = new XmlElement("nrUniversalType");

		if (trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0)
			univeralType.setContent(trip.getTariffZones().get(0));

		start.addChild(univeralType);

		splitted = destination.getNameWithoutPlatform().split(",");

		XmlElement ziel = new XmlElement("ziel");
		idrequest.addChild(ziel);
		ortText = new XmlElement("ortText");
		if (destination.getPlaceName() != null && !destination.getPlaceName().equals(""))
			ortText.setContent(destination.getPlaceName());
		else
			ortText.setContent(splitted[0].trim());
		ziel.addChild(ortText);

		pointText = new XmlElement("pointText");
		if (splitted != null && splitted.length > 1)
			pointText.setContent(splitted[1].trim());
		else
			pointText.setContent(destination.getNameWithoutPlatform());
		ziel.addChild(pointText);

		if (destination.getType().equals(Odv.TYPE_ODV_STOP)) {
			XmlElement pointId = new XmlElement("pointId");
			pointId.setContent(destination.getID());
			ziel.addChild(pointId);
		}

		XmlElement univeralType1 = new XmlElement("nrUniversalType");

		if (trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0)
			univeralType1.setContent(trip.getTariffZones().get(trip.getTariffZones().size() - 1));

		ziel.addChild(univeralType1);

		// Same region lookup as in fireRequestIdRequest: asset file by category, then units, then
		// the raw values.
		XmlElement gebiet = new XmlElement("gebiet");
		boolean gebietIsFilled = false;
		try {
			AssetManager assetManager = TicketingBaseActivity.currentTicketingActivity.getAssets();
			InputStream is = assetManager.open("handyticket_regions.properties");
			if (is != null) {
				Properties tempProps = new Properties();
				tempProps.load(is);

				if (ticket.getCategory() != null && tempProps.containsKey(ticket.getCategory())) {
					gebiet.setContent(tempProps.getProperty(ticket.getCategory()));
					gebietIsFilled = true;
				} else if (ticket.getUnits() != null && tempProps.containsKey(ticket.getUnits())) {
					gebiet.setContent(tempProps.getProperty(ticket.getUnits()));
					gebietIsFilled = true;
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		if (!gebietIsFilled) {
			if (ticket.getCategory() != null) {
				gebiet.setContent(ticket.getCategory());
			} else if (ticket.getUnits() != null) {
				gebiet.setContent(ticket.getUnits());
			}
		}

		idrequest.addChild(gebiet);

		// opening the library
		Log.d(LOG_TAG, "Opening Lib with FUNKTION_TICKETKAUF:  " + idrequest.toString());

		// The connector carries the initial kvp and the serialised request, and opens the library
		// directly in ticket purchase mode without an update.
		ExternalConnector excon = new ExternalConnector();
		excon.setInitialKvp(kvpID);
		excon.setAuskunftRequest(idrequest.toString());
		excon.setDoUpdate(false);
		excon.setStartFunction(ExternalConnector.FUNKTION_TICKETKAUF);

		try {

			Intent startup = new Intent();
			startup.setClass(TicketingBaseActivity.currentTicketingActivity, HTDActivity.class);
			startup.putExtra("EXTERNAL_CONNECTOR", excon);
			TicketingBaseActivity.currentTicketingActivity.startActivityForResult(startup, 1);
		}
		catch (Exception e) {
			MDVLogger.w("HandyTicketDELib", "Error during HTDLib call via Intent.", e);
			Toast.makeText(TicketingBaseActivity.currentTicketingActivity, TicketingBaseActivity.currentTicketingActivity.getResources().getString(R.string.ticketing_couldnotinitialize), Toast.LENGTH_LONG).show();
		}
		// Reported right after the start attempt, including when starting the activity failed and
		// only the toast was shown.
		mobileTicketingCallback.ticketPurchased(ticket);
	}

	/**
	 * SAX handler for the ID response. startElement clears the text buffer, characters appends to
	 * it, and endElement stores it under requestID, errorText or faultstring. Names are compared
	 * as qualified names, so a prefixed element such as x:requestID is not matched.
	 */
	class VBAuskunftIDResponseHandler extends DefaultHandler {
		String requestID;
		String error;

		/**
		 * Reset at every start tag, so at an end tag it holds only the text gathered since the
		 * most recent start tag.
		 */
		String currentText="";


		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			currentText+= new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// A later errorText or faultstring overwrites an earlier one, so the last error
			// element in the document is kept.
			if (qName.equals("requestID"))
				requestID = currentText;
			else if (qName.equals("errorText"))
				error = currentText;
			else if (qName.equals("faultstring"))
				error = currentText;
		}

		public String getError() {
			return error;
		}

		public String getRequestID() {
			return requestID;
		}

		public void setError(String error) {
			this.error = error;
		}

		public void setRequestID(String requestID) {
			this.requestID = requestID;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			currentText="";
		}

	}

	/**
	 * Replaces the whole table. Each line is net;from;to;kvp with an optional ;pv. Lines with
	 * fewer than four columns are skipped, and a line with a non-numeric field is dropped after
	 * its stack trace is printed. Example: "N1;1000;1999;7;3" adds range 1000..1999 with kvp 7 and
	 * pv 3.
	 */
	public void loadStopID2KVP(ArrayList<String> lines) {
		kvpRanges.clear();
		for (final String s : lines) {
			try {
				String cols[] = s.split(";");
				if (cols.length >= 4) {
					KVPRange kvp = new KVPRange();
					kvp.net = cols[0];
					kvp.fromStopID = Integer.parseInt(cols[1]);
					kvp.toStopID = Integer.parseInt(cols[2]);
					kvp.kvp = Integer.parseInt(cols[3]);
					if (cols.length >= 5) {
						kvp.pv = Integer.parseInt(cols[4]);
					}
					kvpRanges.add(kvp);
				}
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Parses stopID as an int and returns the kvp of the first range containing it. It returns 0
	 * for a null or non-numeric ID and for an ID in no range; callers treat 0 as not found.
	 * Example: with the row above, ID 1500 gives 7.
	 */
	protected int getKVP(String stopID) {
		try {

			int id = Integer.parseInt(stopID);
			for (KVPRange kvpr : kvpRanges) {
				if (kvpr.fromStopID <= id && id <= kvpr.toStopID) {
					return kvpr.kvp;
				}
			}
		}
		catch (Exception e) {

		}
		return 0;
	}

	/**
	 * Same lookup as getKVP but returns pv. It also gives 0 for a matching row that had no pv
	 * column.
	 */
	protected int getPV(String stopID) {
		try {

			int id = Integer.parseInt(stopID);
			for (KVPRange kvpr : kvpRanges) {
				if (kvpr.fromStopID <= id && id <= kvpr.toStopID) {
					return kvpr.pv;
				}
			}
		}
		catch (Exception e) {

		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.efa.ticketing.MobileTicketing#genericAvailableTicketsPresent()
	 */
	@Override
	public boolean genericAvailableTicketsPresent() {
		// Always false: tickets come only from AvailableTicketsLoader in loadAvailableTickets.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.efa.ticketing.MobileTicketing#initStorageBackend(com.ixvatro.efa.ticketing.TicketingStorageManager)
	 */
	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException {
		// nothing to do -> NOP, as storage management is managed by library
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.efa.ticketing.MobileTicketing#supportsPurchasedTicketsManagement()
	 */
	@Override
	public boolean supportsPurchasedTicketsManagement() {
		// uses library for storage management
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.efa.ticketing.MobileTicketing#loadAvailableTickets(com.ixvatro.efa.basic.Trip, android.content.Context, com.ixvatro.efa.ticketing.TicketingManager.AvailableTicketsSharedResult)
	 */
	@Override
	public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult result) {

		// A null trip has no tickets here; its empty result still completes the round.
		if (trip == null) {
			result.addResult(null, new ArrayList<Ticket>(), true);
		} else {
			Log.d(LOG_TAG, " setInitial KVP and Update");

			String configKey = null;

			if (AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null && !AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.isEmpty()) {

				configKey = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet().iterator().next();
			}

			// This kvp is used only for the first synchronisation. It comes from the range table
			// for the trip origin, falling back to the first config's kvpId.
			int kvpID = getKVP(trip.getOrigin().getID());
			if (configKey != null && kvpID == 0 && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId != null) {
				kvpID = Integer.parseInt(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId);
			}

			// Once the stored preference reads true, later calls skip synchronisation.
			boolean synchronizedAtLeastOnce = Boolean.parseBoolean(ProfileManager.getInstance().getAppPreference(
					"htdlib_synchronized", Boolean.FALSE.toString()));

			if (!synchronizedAtLeastOnce)
				initHTDLib(kvpID);

			// Loading starts right after the synchronisation activity is requested, without
			// waiting for its result.
			AvailableTicketsLoader loader = new AvailableTicketsLoader();
			loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {

				@Override
				public void onTicketsLoadingFailed(Exception error) {

					// The loader's failure is wrapped and reported through the shared result
					// instead of being added as tickets.
					result.reportError(new AvailableTicketsLoadingException(error));

				}

				@Override
				public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
					for (Ticket ticket : tickets) {
						// set origin and destination
						ticket.setOrigin(trip.getFirstPublicTransportStop());
						ticket.setDestination(trip.getLastPublicTransportDestinationStop());
						// Each loaded ticket is marked not purchasable and tied to this backend
						// alone through getName().
						ticket.setPurchasable(false);
						ticket.setTicketingBackends(new String[] { getName() });
						ticket.setSelectedTicketingBackend(getName());
					}
					result.addResult(trip, tickets, true);

				}

				@Override
				public void onTicketLoadingStarted() {

				}
			});

			loader.loadTickets(context, trip);
		}
	}

}
