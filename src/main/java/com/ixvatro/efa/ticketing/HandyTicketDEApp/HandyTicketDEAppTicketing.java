/*
 * Acts as a ticketing backend that lists available tickets as not purchasable in the app and, for
 * a purchase, posts a SOAP request to a configured server to get a request ID, which it then
 * passes to an external app through an Intent. purchaseTicket reads the selected trip from
 * GlobalDataManager and, if an endpoint is the current position, resolves it to a named place
 * before calling firePurchaseRequest. firePurchaseRequest picks a network config and kvp/pv codes
 * from config maps, the selection dialog's network table or stop-ID ranges loaded by
 * loadStopID2KVP, and adds endpoint names, tariff zones and a region read from an asset properties
 * file. Each new request detaches and aborts the pending one held in purchaseTicketRequest, and
 * the inner SAX handler reads the response.
 */
package com.ixvatro.efa.ticketing.HandyTicketDEApp;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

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
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.efa.ticketing.handyticketdelib.HTDTrafficNetworkSelectionDialog;
import com.ixvatro.template.TicketingBaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandyTicketDEAppTicketing extends MobileTicketing
{

	private static final String LOG_TAG = "HandyTicketDEAppTicketing";
	
	/**
	 * Inclusive stop-ID ranges, replaced by loadStopID2KVP and scanned in list order by getKVP and
	 * getPV; while empty, both lookups return 0.
	 */
	private final ArrayList<KVPRange> kvpRanges = new ArrayList<KVPRange>();
	/**
	 * Does nothing: this backend sets up no storage.
	 */
	@Override
	public void initStorageBackend(TicketingStorageManager tsm)
			throws TicketingStorageException
	{
	}

	/**
	 * Delegates to AvailableTicketsLoader; the results arrive through the callback, which stamps
	 * each ticket with the trip's endpoints, marks it not purchasable here and tags it with this
	 * backend's name before adding it to the shared result; loader failures are wrapped and
	 * reported as errors.
	 */
	@Override
	public void loadAvailableTickets(final Trip trip, final Context context,
			final TicketingManager.AvailableTicketsSharedResult result)
	{
		AvailableTicketsLoader atl = new AvailableTicketsLoader();
		atl.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback()
		{
			
			@Override
			public void onTicketsLoadingFailed(Exception exception)
			{
				result.reportError(new MobileTicketingException(exception));				
			}
			
			@Override
			public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader)
			{
				for (Ticket t : tickets)
				{
					// A null trip gives every ticket null origin and destination instead of
					// failing.
					t.setOrigin(trip == null ? null : trip.getFirstPublicTransportStop());
					t.setDestination(trip == null ? null : trip.getLastDestinationStop());
					t.setPurchasable(false);
					t.setSelectedTicketingBackend(getName());
				}
				result.addResult(trip, tickets, true);				
			}
			
			@Override
			public void onTicketLoadingStarted()
			{
			}
		});
		// The callback is set above, before loading starts, so the loader can report through it.
		atl.loadTickets(context, trip);
	}

	@Override
	public void purchaseTicket(final Ticket ticket,
			final MobileTicketingCallback mobileTicketingCallback)
	{
		
		// The trip comes from global data under "SelectedTrip", not from the ticket.
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		final Odv origin = trip.getFirstPublicTransportStop();
		final Odv destination = trip.getLastPublicTransportDestinationStop();
		if(origin != null && destination != null)
		{
			boolean ot = origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION);
			boolean dt = destination.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION);
			// If both ends are the current position, onResult takes the origin branch, so only the
			// origin is replaced by the resolved place and the destination is passed on unchanged.
			if(ot || dt)
			{
				//we have to to resolve the current position first
				final Odv cp = GlobalDataManager.getInstance().getCurrentOdv();
				CurrentPositionNameResolver cpr = new CurrentPositionNameResolver(new ICurrentPositionNameResolverListener()
				{
					
					@Override
					public void onResult(Odv resultOdv)
					{
						// A resolved name equal to the localized UnknownPoint text counts as an
						// unavailable location and is reported instead of purchasing.
						if(resultOdv.getName().equals(I18n.get("UnknownPoint")))
						{
							mobileTicketingCallback.exceptionThrown(new MobileTicketingException(I18n.get("CurrentLocationUnavailable")));
						}
						else
						{
							if(origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
							{
								firePurchaseRequest(ticket, mobileTicketingCallback, resultOdv, destination);
							}
							else
							{
								firePurchaseRequest(ticket, mobileTicketingCallback, origin, resultOdv);
							}
						}							
					}
					
					@Override
					public void onAborted(HttpRequest request)
					{
						// The error text is looked up from the request's return code.
						String error = request.getError(request
								.getReturnCode()).getDescription();
						mobileTicketingCallback
								.exceptionThrown(new MobileTicketingException(
										error));
					}
				});
				cpr.resolveName(cp);
				// Returning here means the purchase fires only from the resolver callback, never
				// twice.
				return;
			}
		}
		//all setup, now lets fire the request		
		firePurchaseRequest(ticket, mobileTicketingCallback, origin, destination);
	}

	protected void firePurchaseRequest(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback, Odv origin,
			Odv destination)
	{
		String trafficNetwork = null;
		AppConfig.HandyTicketDETrafficNetworkConfig htdCfg = null;
		if(ticket.getTrafficNetworkId()!= null && ticket.getTrafficNetworkId().length() > 0)
		{
			trafficNetwork = ticket.getTrafficNetworkId();
		}
		// Uses the config for the ticket's own network if one exists; otherwise it falls back to
		// the first key the map's keySet iterator yields. Example: ticket network "X" with configs
		// for A and B gives whichever of A or B comes first; a null or empty map leaves htdCfg
		// null.
		if(trafficNetwork != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.containsKey(trafficNetwork))
		{
			htdCfg = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(trafficNetwork);
		}
		else
		{
			if(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null && !AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.isEmpty())
				htdCfg = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet().iterator().next());
		}
		
		if(htdCfg == null)
		{
			mobileTicketingCallback.exceptionThrown(new MobileTicketingException("No HTD config found!"));
			return;
		}
		// Checked after the config, so a missing config is reported first.
		if(origin == null || destination == null)
		{
			mobileTicketingCallback.exceptionThrown(new MobileTicketingException("No origin or destination found!"));
			return;
		}

		
		// Re-read for the first partial trip's mode and the tariff zones used below.
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

		//first create the request
		XmlElement e = new XmlElement("soapenv:Envelope");
		e.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		e.setAttribute("xmlns:aus", "http://auskunft.ws.teleservice.hac.de");
		e.addChild(new XmlElement("soapenv:Header"));
		XmlElement body = new XmlElement("soapenv:Body");
		e.addChild(body);
		XmlElement idrequest = new XmlElement("aus:getVBAuskunftIDRequest");
		body.addChild(idrequest);
		XmlElement eingabe = new XmlElement("aus:eingabePortalTyp");
		eingabe.setContent("1");
		idrequest.addChild(eingabe);
		eingabe = new XmlElement("aus:ausgabePortalTyp");
		eingabe.setContent("1");			
		idrequest.addChild(eingabe);
		
		eingabe = new XmlElement("aus:systemName");
		if(htdCfg != null)
		{
			eingabe.setContent(htdCfg.systemName);
			idrequest.addChild(eingabe);
		}
		eingabe = new XmlElement("aus:systemVersion");
		eingabe.setContent("1");
		idrequest.addChild(eingabe);
		
		HTDTrafficNetworkSelectionDialog.TrafficNetwork tn = null;
		// Looks up the network entry by the ticket's network id in the selection dialog's table,
		// using the current ticketing activity.
		if(ticket.getTrafficNetworkId() != null && ticket.getTrafficNetworkId().length() > 0)
			tn = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworksByNet(TicketingBaseActivity.currentTicketingActivity).get(ticket.getTrafficNetworkId());
		
		eingabe = new XmlElement("aus:tarifnetzKennung");
		if(tn != null)
		{
			eingabe.setContent(tn.net);
		}
		else if(htdCfg != null)
		{
			eingabe.setContent(htdCfg.name);
		}
		idrequest.addChild(eingabe);
		
		eingabe = new XmlElement("aus:appId");
		if(htdCfg != null)
		{
			eingabe.setContent(htdCfg.appId);				
			idrequest.addChild(eingabe);
		}
		eingabe = new XmlElement("aus:kvp");
		// Precedence: a kvp forced for the first partial trip's mode, then the network entry, then
		// the origin stop's range. Example: nothing forced, no entry, origin "1234" in range
		// 1000..1999 with kvp 7 gives "7"; no matching range gives 0, so the config's kvpId is
		// used, else "0".
		int kvp = 0;
		if(AppConfig.getInstance().HandyTicketDE_ForceKVPForMot != null && AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.containsKey(trip.getPartialTrips().get(0).getMot()))
		{
			kvp = AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.get(trip.getPartialTrips().get(0).getMot());
		}
		else if(tn != null)
		{
			kvp = tn.kvp;
		}
		else
		{
			kvp = getKVP(origin.getID());
		}
		if(htdCfg != null && kvp != 0)
		{
			eingabe.setContent(kvp + "");
		}
		else if(htdCfg != null && htdCfg.kvpId != null)
		{
			int kv = Integer.parseInt(htdCfg.kvpId);
			eingabe.setContent(htdCfg.kvpId);
		}
		else
		{
			eingabe.setContent("0");
		}			
		idrequest.addChild(eingabe);
		
		eingabe = new XmlElement("aus:pv");
		// A pv of 0 from the entry or range falls back to the config's pv; ranges loaded with only
		// four columns keep pv 0.
		int pv = 0;
		if(tn != null)
		{
			pv = tn.pv;					
		}
		else
		{
			pv = getPV(origin.getID());
		}
		if(pv != 0 && htdCfg != null)
		{
			eingabe.setContent(String.valueOf(pv));
		}
		else if(htdCfg != null)
		{
			int pvId = Integer.parseInt(htdCfg.pv);
			eingabe.setContent(htdCfg.pv);
		}
		else
		{
			eingabe.setContent("0");
		}			
		idrequest.addChild(eingabe);

		
		
		// Example: name "Town, Main Station" with no place name gives ortText "Town" and pointText
		// " Main Station" (split does not trim); a name without a comma goes whole into pointText,
		// and also into ortText when the place name is empty.
		String[] parts = origin.getNameWithoutPlatform().split(",");
		XmlElement start = new XmlElement("aus:start");
		idrequest.addChild(start);
		XmlElement requestorText = new XmlElement("aus:ortText");
		if(origin.getPlaceName() != null && !origin.getPlaceName().equals(""))
		{
			requestorText.setContent(origin.getPlaceName());
		}
		else
		{
			requestorText.setContent(parts[0]);
		}
		start.addChild(requestorText);
		
		requestorText = new XmlElement("aus:pointText");
		if(parts != null && parts.length > 1)
		{
			requestorText.setContent(parts[1]);
		}
		else
		{
			requestorText.setContent(origin.getNameWithoutPlatform());
		}
		start.addChild(requestorText);
		
		// pointId is sent only for stop-type endpoints.
		if(origin.getType().equals(Odv.TYPE_ODV_STOP))
		{
			requestorText = new XmlElement("aus:pointId");
			requestorText.setContent(origin.getID());
			start.addChild(requestorText);
		}
		
		// Start uses the first tariff zone and the destination the last; the element is added
		// empty when the trip has no zones.
		XmlElement univeralTypeEl = new XmlElement("aus:nrUniversalType");
		if(trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0)
		{
			univeralTypeEl.setContent(trip.getTariffZones().get(0));
		}
		start.addChild(univeralTypeEl);
		
		parts = destination.getNameWithoutPlatform().split(",");
		start = new XmlElement("aus:ziel");
		idrequest.addChild(start);
		requestorText = new XmlElement("aus:ortText");
		if(destination.getPlaceName() != null && !destination.getPlaceName().equals(""))
		{
			requestorText.setContent(destination.getPlaceName());
		}
		else
		{
			requestorText.setContent(parts[0]);
		}
		start.addChild(requestorText);
		
		requestorText = new XmlElement("aus:pointText");
		if(parts != null && parts.length > 1)
		{
			requestorText.setContent(parts[1]);
		}
		else
		{
			requestorText.setContent(destination.getNameWithoutPlatform());
		}
		start.addChild(requestorText);
		
		if(destination.getType().equals(Odv.TYPE_ODV_STOP))
		{
			requestorText = new XmlElement("aus:pointId");
			requestorText.setContent(destination.getID());
			start.addChild(requestorText);
		}
		

		univeralTypeEl = new XmlElement("aus:nrUniversalType");
		if(trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0)
		{
			univeralTypeEl.setContent(trip.getTariffZones().get(trip.getTariffZones().size()-1));
		}
		start.addChild(univeralTypeEl);
		
		// The region comes from the assets' handyticket_regions.properties, keyed by category
		// first, then by units. If opening or reading throws IOException or no key matches, the
		// raw category is used, else the units, else the element stays empty.
		boolean gebietIsFilled = false;
		
		XmlElement gebiet = new XmlElement("aus:gebiet");			
		// rebuild handyticket region
		try
		{
			AssetManager am = TicketingBaseActivity.currentTicketingActivity.getAssets();
			InputStream f = am.open("handyticket_regions.properties");
			if (f != null) // the file exists
			{
				Properties complete = new Properties();
				complete.load(f);
				if (ticket.getCategory() != null
						&& complete.containsKey(ticket.getCategory()))
					{
						gebiet.setContent(complete.getProperty(ticket.getCategory()));
						gebietIsFilled = true;
					}
				else if (ticket.getUnits() != null && complete.containsKey(ticket.getUnits()))
					{
						gebiet.setContent(complete.getProperty(ticket.getUnits()));
						gebietIsFilled = true;
					}				
			}

		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
				
		if(!gebietIsFilled)
		{
			if (ticket.getCategory() != null)
			{
				gebiet.setContent(ticket.getCategory());
			} else if (ticket.getUnits() != null)
			{
				gebiet.setContent(ticket.getUnits());
			}	
		}
		idrequest.addChild(gebiet);


		// Detaches and aborts any pending request, so the newest purchase replaces it.
		if(this.purchaseTicketRequest != null)
		{
			this.purchaseTicketRequest.setHttpListener(null);
			this.purchaseTicketRequest.abort();
		}
		
		MDVLogger.d(LOG_TAG,XmlElement.getXmlString(e, XmlElement.DEFAULT_ENCODING, false));
		
		// Posted to the configured server base URL; the SoapAction header is added before start().
		this.purchaseTicketRequest = new HttpPostRequest(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL, XmlElement.getXmlString(e,  XmlElement.DEFAULT_ENCODING, false), new HttpListenerHelper() {
			
			@Override
			public void onResponseReceived(HttpRequest r) {
				VBAuskunftIDResponseHandler responseHandler = new VBAuskunftIDResponseHandler();
				try
				{
					String res = r.getResponseAsString();
					Log.d(LOG_TAG, "parsing response " + res);
					Xml.parse(res, responseHandler);
					// A missing or empty error means success: the external app is started with the
					// request ID and only then is the ticket reported as purchased. Parse failures
					// are caught below and reported.
					if(responseHandler.getError() == null || responseHandler.getError().length() <= 0)
					{
						final Intent intent = createMissingAppIntent(responseHandler.getRequestID()); 						
						mobileTicketingCallback.startIntent(intent);
						mobileTicketingCallback.ticketPurchased(ticket);
					}
					else
					{
						mobileTicketingCallback.exceptionThrown(new MobileTicketingException(responseHandler.getError()));
					}
				} catch (Exception e)
				{
					mobileTicketingCallback.exceptionThrown(new MobileTicketingException(e));
				}
			}
			
			@Override
			public void onAborted(HttpRequest r) {
				String error = r.getError(r.getReturnCode()).getDescription();
				mobileTicketingCallback.exceptionThrown(new MobileTicketingException(error));
			}
		});
		
		this.purchaseTicketRequest.addHeader("SoapAction", "getVBAuskunftIDRequest");
		this.purchaseTicketRequest.start();
	}
	
	/**
	 * Builds an explicit Intent for the external app's activity in a new task; the extras carry
	 * the request ID and the target app's package and display name.
	 */
	protected Intent createMissingAppIntent(final String ticketIDent)
	{
		final Intent intent = new Intent("de.norlalin.htd.android.HTDExtAuskActivity");
		intent.setClassName("de.norlalin.htd.android","de.norlalin.htd.android.HTDExtAuskActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("REF_EXT_VBA_RESULT", ticketIDent);
		intent.putExtra("com.ixvatro.ticketing.MissingAppPackage","de.norlalin.htd.android");
		intent.putExtra("com.ixvatro.ticketing.MissingAppName", "Handyticket Deutschland");
		return intent;
	}
	
	/**
	 * Replaces all ranges. Each line is "net;from;to;kvp" with an optional fifth field pv, e.g.
	 * "N1;1000;1999;7;3". Lines with fewer than four fields are skipped, and a line with a
	 * non-integer field throws before add(), so it is dropped while later lines still load.
	 */
	public void loadStopID2KVP(ArrayList<String> lines)
	{
		kvpRanges.clear();
		for(String line : lines)
		{
			try
			{
				String[] parts = line.split(";");
				if(parts.length >= 4)
				{
					KVPRange kvp = new KVPRange();
					kvp.net = parts[0];
					kvp.fromStopID = Integer.parseInt(parts[1]);
					kvp.toStopID = Integer.parseInt(parts[2]);
					kvp.kvp = Integer.parseInt(parts[3]);
					if(parts.length >= 5)
					{
						//we have a pv string
						kvp.pv = Integer.parseInt(parts[4]);
					}
					kvpRanges.add(kvp);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the kvp of the first range whose inclusive bounds hold the numeric stop ID; a null
	 * or non-numeric ID, or no match, gives 0. The net field is not compared.
	 */
	protected int getKVP(String stopID)
	{
		try
		{
			int id = Integer.parseInt(stopID);
			for(KVPRange kvpr : kvpRanges)
			{
				if(kvpr.fromStopID <= id && id <= kvpr.toStopID)
				{
					return kvpr.kvp; 
				}
			}
		}
		catch(Exception e)
		{
			
		}
		return 0;
	}
	
	/**
	 * Same scan as getKVP; a matched range without a pv column also yields 0.
	 */
	protected int getPV(String stopID)
	{
		try
		{
			int id = Integer.parseInt(stopID);
			for(KVPRange kvpr : kvpRanges)
			{
				if(kvpr.fromStopID <= id && id <= kvpr.toStopID)
				{
					return kvpr.pv; 
				}
			}
		}
		catch(Exception e)
		{
			
		}
		return 0;
	}
	
	@Override
	public boolean supportsPurchasedTicketsManagement()
	{
		return false;
	}

	/**
	 * One parsed line of loadStopID2KVP; net is stored but neither lookup reads it.
	 */
	private class KVPRange
	{
		public int fromStopID;
		public int toStopID;
		public int kvp;
		public int pv;
		public String net;
	}

	/**
	 * The pending purchase request; replaced by each firePurchaseRequest call.
	 */
	private HttpPostRequest purchaseTicketRequest;

	/**
	 * Collects each element's text and on its end tag stores it as requestID, or as error for
	 * errorText or faultstring; a later match overwrites an earlier one.
	 */
	class VBAuskunftIDResponseHandler extends DefaultHandler
	{
		String error;
		String requestID;
		String currentText = "";

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			// Appends because SAX may deliver one element's text over several calls; startElement
			// clears it, so a parent's end tag sees only text after its last child started.
			currentText += new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (qName.equals("requestID"))
				requestID = currentText;
			else if(qName.equals("errorText"))
				error = currentText;
			else if(qName.equals("faultstring"))
				error = currentText;
		}

		public String getError()
		{
			return error;
		}
		public String getRequestID()
		{
			return requestID;
		}

		public void setError(String error)
		{
			this.error = error;
		}
		
		public void setRequestID(String requestID)
		{
			this.requestID = requestID;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			currentText = "";
		}
	}

	/**
	 * Returns false, so no generic available tickets are offered.
	 */
	@Override
	public boolean genericAvailableTicketsPresent()
	{
		return false;
	}
}
