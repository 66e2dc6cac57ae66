/*
 * Connects the app's ticketing layer to a mobile-ticket backend. It loads a catalogue of available
 * tickets per traffic network, answers ticket-option lookups from those catalogues, builds XML
 * payloads for pricing and purchase requests, and syncs purchased tickets with local storage.
 * initAvailableTicketsList starts one AvailableTicketsLoader per configured network, or only the
 * user's network when configs are exclusive. Each loader callback stores its TrafficNetworkData in
 * trafficNetworks and decrements a shared counter; at zero, isInitialized is set and the queued
 * initPhaseListeners run. Work needing the catalogues is queued until then, or run at once if
 * already initialized. teardown and trafficNetworkChanged clear the flag, so the next load starts
 * the loaders again.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDE.model.HandyTicketDEOdv;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.OdvNameResolutionRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PSARequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PSAResponseHandler;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PricingTicketRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PurchaseTicketConfirmationRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PurchaseTicketRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.SyncTicketStoreRequest;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("SimpleDateFormat")
public class HandyTicketDE extends MobileTicketing {
	
	public static boolean EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY = true;

	static final String LOG_TAG = "HandyTicketDE";
	/**
	 * Option values marking an origin or destination that is resolved through an
	 * OdvNameResolutionRequest instead of the network's place list; matching catalogue options get
	 * complexSearchEnabled when loaded.
	 */
	private static final String AREA_DYNAMIC_ODV_RESOLUTION = "ODT:19";
	private static final String AREA_DYNAMIC_ODV_RESOLUTION_16 = "ODT:16";
	
	HandyTicketDESettings settings;
	HandyTicketDEAuthenticator authenticator;
	/**
	 * Null until initStorageBackend runs; loadPurchasedTickets throws while it is still null.
	 */
	HandyTicketDEStorage storageBackend = null;
	/**
	 * False until every loader of the current round has reported. It decides whether work is
	 * queued in initPhaseListeners or run immediately.
	 */
	boolean isInitialized = false;
	/**
	 * Listeners waiting for initialization; loaderReported calls each one with success and removes
	 * it, so none runs twice.
	 */
	List<IGenericProgressListener> initPhaseListeners = Collections.synchronizedList(new ArrayList<IGenericProgressListener>());
	/**
	 * Keyed by traffic network id and filled by addTrafficNetwork. Most lookups below fetch the
	 * entry for the ticket's network id and use it directly, so that id must already be loaded.
	 */
	Map<String, TrafficNetworkData> trafficNetworks = new HashMap<String, TrafficNetworkData>();
	
	/**
	 * Only the latest name-resolution request is kept. A new lookup detaches and aborts the
	 * previous one, and the callbacks compare against this field so answers from an older request
	 * are dropped.
	 */
	private OdvNameResolutionRequest odvNameResolutionRequest;
	/**
	 * Via routes from the last PSARequest response for each ticket, written when the via option is
	 * loaded.
	 */
	private final Map<Ticket, List<PSAResponseHandler.HandyTicketDERoute>> routes = new HashMap<Ticket, List<PSAResponseHandler.HandyTicketDERoute>>();
	
	/**
	 * Per-network catalogue. areas keeps insertion order because tickets refer to areas by
	 * position. Each area maps to 1-based index strings into places. users and ticketTitles are
	 * also addressed by position. ticketIDLookupTable maps a ticket uid to its catalogue ticket.
	 */
	class TrafficNetworkData {
		public String kvpId;
		public Map<String, Ticket> ticketIDLookupTable = new HashMap<String, Ticket>();
		public Map<String, List<String>> areas = new LinkedHashMap<String, List<String>>();
		public List<String> places = new ArrayList<String>();
		public List<String> users = new ArrayList<String>();
		public List<Ticket> availableTickets = new ArrayList<Ticket>();
		public List<String> ticketTitles = new ArrayList<String>();

		
		/**
		 * Reports only the list sizes, not their contents.
		 */
		@Override
		public String toString() {
			return "TrafficNetworkData [areas=" + areas.size() + ", places=" + places.size() + ", users=" + users.size()
					+ ", availableTickets=" + availableTickets.size() + ", ticketTitles=" + ticketTitles.size() + "]";
		}
	}
	
	public HandyTicketDE(HandyTicketDESettings settings) {
		this.settings = settings;
		// The authenticator shares the same settings object, so activation state and requests read
		// the same configuration.
		authenticator = new HandyTicketDEAuthenticator(settings);
	}
	
	@Override
	public void setLocale(Locale locale) {
		String language = locale.getLanguage();
		// Only German and English change the language; any other locale keeps the previous value.
		// The field is static, so the change applies to every request.
		if (language.equals("de") || language.equals("en")) {
			HandyTicketRequest.currentLanguage = language;
		}
	}
	
	@Override	
	public void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException {
		// Creates the storage on the manager's database and registers it. This must happen before
		// purchased tickets are loaded or deleted.
		storageBackend = new HandyTicketDEStorage(storageManager.getDatabase(), getName(), R.drawable.handyticket_deutschland);
		storageManager.registerStorageBackend(storageBackend);
	}

	public void activateMobile(AuthenticatorCallback callback) {
		authenticator.activateUser(callback);
	}

    public void deactivateMobile(AuthenticatorCallback callback) {
		authenticator.deactivateUser(callback);
	}

	@Override
	public boolean userIsAuthenticated() {
		return authenticator.userIsAuthenticated();
	}
	
	protected void initAvailableTicketsList(Trip trip, TicketingManager.AvailableTicketsSharedResult result, Context context) {
		// The counter starts at one per configured network. Each loader report decrements it, and
		// initialization completes on the last one. For example, three networks need three
		// reports.
		AtomicInteger busyCallbacks = new AtomicInteger(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.size());
		
		if (AppConfig.getInstance().HandyTicketDEConfigsAreExclusive) {
			// In exclusive mode only the user's network is loaded, so a single report finishes
			// initialization.
			busyCallbacks = new AtomicInteger(1);
			
			final String trafficNetwork = settings.getUserSelectedTrafficNetwork();
			AvailableTicketsLoader loader = new AvailableTicketsLoader();
			loader.setTrafficNetworkId(trafficNetwork);
			loader.setTicketingBackendIconResId(R.drawable.handyticket_deutschland);
			AvailableTicketsLoaderCallbackGeneric callback = new AvailableTicketsLoaderCallbackGeneric(null, result, busyCallbacks);
			// App events are sent only for a plain catalogue load without a trip.
			callback.sendAppEvents(trip != null ? false : true);
            loader.setCallback(callback);
            loader.loadTickets(context, null);
		} else {
			// All loaders share one result and one counter, so the result is delivered once, after
			// the last network reports.
			for (final String trafficNetwork : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet()) {
				AvailableTicketsLoader loader = new AvailableTicketsLoader();
				loader.setTrafficNetworkId(trafficNetwork);
				loader.setTicketingBackendIconResId(R.drawable.handyticket_deutschland);
				loader.setCallback(new AvailableTicketsLoaderCallbackGeneric(null, result, busyCallbacks));
	            loader.loadTickets(context, null);
			}
		}
	}
	
	/**
	 * Without initialization, the catalogue loaders are started first. With a trip, the
	 * trip-specific ticket load must wait for the catalogues, because its callback matches trip
	 * tickets against ticketIDLookupTable.
	 */
	@Override
	public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult result) {
		if (!isInitialized) {			
			initAvailableTicketsList(trip, result, context);
		}
		if (trip != null) {
            IGenericProgressListener initPhaseListener = new IGenericProgressListener() {

                @Override
                public void onStarted() {}

                @Override
                public void onProgress(long progress, long total) {}

                @Override
                public void onFinished(boolean successful, String error) {
                	if (successful) {
                		AvailableTicketsLoader loader = new AvailableTicketsLoader();
                		// The trip callback enriches the trip's tickets from the catalogues and
                		// reports them together with the trip.
                		loader.setCallback(new AvailableTicketsLoaderCallBackTripTickets(trip, result));
                		loader.loadTickets(context, trip);
                	}
                }
            };
    		// Before initialization the listener is queued and runs when the last loader reports;
    		// afterwards it runs immediately on the calling thread.
    		if (!isInitialized) {
        		initPhaseListeners.add(initPhaseListener);
    		} else {
    			initPhaseListener.onFinished(true, null);
    		}
		}
		
	}
	
	@Override
	public void loadPurchasedTickets(final TicketingManager.PurchasedTicketsSharedResult result) throws MobileTicketingException {
		// Purchased tickets are read from and synced into the storage backend, so a missing
		// backend is reported as an exception rather than deferred.
		if (storageBackend == null) {
			throw new PurchasedTicketsLoadingException("Illegal state, storage backend is *NOT* initialized!");
		}
		// The chain runs after initialization: sync with the server, map and confirm pending
		// tickets, update storage, then return the stored tickets. Every failure path still tries
		// to return the stored tickets or reports an error to the result.
		IGenericProgressListener initPhaseListener;
		initPhaseListener = new IGenericProgressListener() {
		
            @Override
            public void onStarted() {}

            @Override
            public void onProgress(long progress, long total) {}

            @Override
            public void onFinished(boolean successful, String error) {
            	if (successful) {
					try {
                    	// Server tickets can only be mapped with catalogue data, so with no
                    	// networks known only the stored tickets are returned.
                    	if (trafficNetworks != null && !trafficNetworks.isEmpty()) {
                    		MDVLogger.d(LOG_TAG, "Executing ticketstoresync...");
                    		final List<Ticket> confirmationPendingTickets = new ArrayList<Ticket>();
                    		final List<Ticket> invalidTickets = new ArrayList<Ticket>();
                    		// The request fills the two lists: tickets awaiting confirmation and
                    		// tickets the server considers invalid.
                    		SyncTicketStoreRequest stsr = new SyncTicketStoreRequest(confirmationPendingTickets,
                    				invalidTickets,
                    				settings,
                    				new HttpListenerHelper() {
			            		
                    			// When the sync fails, the locally stored tickets are returned as
                    			// they are.
                    			public void onAborted(HttpRequest request) {
                    				SyncTicketStoreRequest stsr = (SyncTicketStoreRequest) request;
                    				String error = stsr.getError();
                    				try {
                    					MDVLogger.w(LOG_TAG, "Purchased tickets might be outdated.");											                    				
                    					List<Ticket> tickets = storageBackend.loadPurchasedTickets();
                    					result.addResult(tickets);
                    				} catch (Exception e) {
                    					result.reportError(new PurchasedTicketsLoadingException(e));
                    				}											                    				
                    			}
			            		
                    			@Override
                    			public void onResponseReceived(HttpRequest request) {
                    				try {  
                    					// Drops tickets of unknown networks and turns their index
                    					// fields into names before they are confirmed or stored. A
                    					// bad index throws here and is reported through the catch
                    					// below.
                    					transformServerTickets(confirmationPendingTickets);
                    					if (confirmationPendingTickets.size() > 0) {
                    						PurchaseTicketConfirmationRequest confirmRequest = new PurchaseTicketConfirmationRequest(settings, confirmationPendingTickets, 
                    								new HttpListenerHelper() {
                    							
                    							@Override
                    							public void onResponseReceived(HttpRequest request) {
                    								super.onResponseReceived(request);
                    								try {
                    									MDVLogger.d(LOG_TAG, "pending tickets confirmed...loading purchased tickets from db");
                    									// Storage is updated only after confirmation
                    									// succeeds, and then re-read so the result reflects
                    									// the sync.
                    									storageBackend.syncTickets(confirmationPendingTickets, invalidTickets);
                    									List<Ticket> tickets = storageBackend.loadPurchasedTickets();
                    									result.addResult(tickets);
                    								} catch (Exception e) {
                    									result.reportError(new PurchasedTicketsLoadingException(e));
                    								}
                    							}
                    							@Override
                    							public void onAborted(HttpRequest request) {
                    								super.onAborted(request);
                    								try {
		                    							// Confirmation failed, so the pending tickets are
		                    							// not passed to storage; only the invalid tickets
		                    							// are synced.
		                    							confirmationPendingTickets.clear();
		                    							storageBackend.syncTickets(confirmationPendingTickets, invalidTickets);
		                    							List<Ticket> tickets = storageBackend.loadPurchasedTickets();
		                    							result.addResult(tickets);
                    								} catch (Exception e) {
                    									result.reportError(new PurchasedTicketsLoadingException(e));
                    								}
                    							}
                    						});
                    						confirmRequest.start();
                    					} else {
                    						MDVLogger.d(LOG_TAG, "loading purchased tickets from db");
                    						storageBackend.syncTickets(confirmationPendingTickets, invalidTickets);
                    						List<Ticket> tickets = storageBackend.loadPurchasedTickets();
                    						result.addResult(tickets);
                    					}
                                	} catch (Exception e) {
                    					result.reportError(new PurchasedTicketsLoadingException(e));
                                	}
                    			}
                    		});
                    		stsr.start();
			            } else {
			            	MDVLogger.d(LOG_TAG, "Cannot execute ticketstoresync...loading purchased tickets from db");
			                List<Ticket> tickets = storageBackend.loadPurchasedTickets();
				            result.addResult(tickets);
			            }
					} catch (Exception e) {
						result.reportError(new PurchasedTicketsLoadingException(e));
					}
            	}
            }

        };
		if (!isInitialized) {
    		initPhaseListeners.add(initPhaseListener);
		} else {
			initPhaseListener.onFinished(true, null);
		}
	}
	
	/**
	 * Server tickets carry name, tariff area and owner type as 1-based index strings into the
	 * network's lists; this replaces them with the names. For example, name "2" becomes
	 * ticketTitles.get(1), and owner "1" becomes users.get(0). The list is changed in place, and
	 * tickets of other networks are removed from it.
	 */
	protected synchronized void transformServerTickets(List<Ticket> serverTickets) {
		Iterator<Ticket> iter = serverTickets.iterator();
		while (iter.hasNext()) {
			Ticket ticket = iter.next();
			MDVLogger.v(LOG_TAG, "Transforming ticket: " + ticket.toString());
			String trafficNetworkId;
			// The primary network id is tried first, then the secondary one.
			if (trafficNetworks.containsKey(ticket.getTrafficNetworkId())) {
				trafficNetworkId = ticket.getTrafficNetworkId();
			} else if (trafficNetworks.containsKey(ticket.getSecondaryTrafficNetworkId())) {
				trafficNetworkId = ticket.getSecondaryTrafficNetworkId();
			} else {
				MDVLogger.v(LOG_TAG, "Received a ticket from another traffic network, ignoring it: " + ticket.toString());
				iter.remove();
				continue;
			}
			TrafficNetworkData data = trafficNetworks.get(trafficNetworkId);
			
			if (ticket.getName() != null) {
				// A non-numeric value throws NumberFormatException; an index past the list throws.
				// Callers catch and report both.
				int idx = Integer.valueOf(ticket.getName()).intValue() - 1;
				ticket.setName(data.ticketTitles.get(idx));			
			}
		
			if (ticket.getTariffArea() != null) {
				int idx = Integer.valueOf(ticket.getTariffArea()).intValue() - 1;
				Iterator<String> areasIter = data.areas.keySet().iterator();
				// The area is found by walking the ordered keys. For example, area "3" advances
				// three times and ends on the third key.
				for (int i = 0; i <= idx; i++) {
					ticket.setTariffArea(areasIter.next());
				}			
			}

			if (ticket.getOwnerType() != null) {
				int idx = Integer.valueOf(ticket.getOwnerType()).intValue() - 1;
				ticket.setOwnerType(data.users.get(idx));
			}
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback) {
		try {	
			MDVLogger.d(LOG_TAG, "PurchasingTicket: " + ticket.toString());
			// Building the payload can throw, for instance when the ticket's network has no config
			// entry; the catch turns that into a callback error instead of letting it escape.
			final XmlElement payload = determineFbeXmlPayload(ticket);
			PurchaseTicketRequest purchaseTicketRequest = new PurchaseTicketRequest(this.settings, ticket, payload, 
					new HttpListenerHelper() {

				@Override
				public void onAborted(HttpRequest request) {
					MDVHttpRequestError error = request.getError(request.getReturnCode());
					callback.exceptionThrown(new PurchaseTicketException(error, ticket));
				}

				@Override
				public void onResponseReceived(HttpRequest request) {
					callback.ticketPurchased(ticket);
				}
			});							
			purchaseTicketRequest.start();
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage(), e);
			callback.exceptionThrown(new MobileTicketingException(e));
		}
	}

	@Override
	public void deletePurchasedTicket(Ticket ticket) throws MobileTicketingException {
		try {
			storageBackend.deleteTicket(ticket);
		} catch (TicketingStorageException e) {
			throw new MobileTicketingException(e);
		}
	}

	/**
	 * Returns null for a network id that has not been loaded.
	 */
	protected TrafficNetworkData getTrafficNetworkData(String id) {
		
		return trafficNetworks.get(id);
	}
	/**
	 * Gives the 1-based position of the area in the ordered area keys. With keys A, B, C and area
	 * B the index is 1, so the result is "2". An unknown area gives -1, so the result is "0".
	 */
	protected String areaValidityIndex(Ticket ticket, String area) {
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());		
		int idx = getIndexInSet(data.areas.keySet(), area);
		return String.valueOf(idx + 1);
	}
	
	/**
	 * Gives the 1-based position of the owner type in users; an unknown owner gives "0".
	 */
	protected String userValidityIndex(Ticket ticket) {
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
		int idx = data.users.indexOf(ticket.getOwnerType());
		return String.valueOf(idx + 1);
	}

	/**
	 * Gives the 1-based position of the ticket name in ticketTitles; an unknown name gives "0".
	 */
	protected String timeValidityIndex(Ticket ticket) {
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
		int idx = data.ticketTitles.indexOf(ticket.getName());
		return String.valueOf(idx + 1);
	}

	/**
	 * Builds the product parameters used for via tickets. They hold the area index and area text,
	 * the origin and destination names, and one via entry per route segment.
	 */
	protected XmlElement createProductParameter(Ticket ticket) {
		XmlElement produktParameter = new XmlElement("produktParameter");

		XmlElement gebiet = new XmlElement("gebiet");
		produktParameter.addChild(gebiet);
		XmlElement parameterNr = new XmlElement("parameterNr");
		parameterNr.setContent(areaValidityIndex(ticket, ticket.getTariffArea()));
		gebiet.addChild(parameterNr);
		XmlElement parameterText = new XmlElement("parameterText");
		parameterText.setContent(ticket.getTariffArea());		
		gebiet.addChild(parameterText);
		XmlElement start = new XmlElement("start");
		produktParameter.addChild(start);
		XmlElement nr = new XmlElement("nr");
		start.addChild(nr);
		XmlElement universalTyp = new XmlElement("universalTyp");
		universalTyp.setContent(ticket.getOrigin().getName());
		nr.addChild(universalTyp);

		XmlElement ziel = new XmlElement("ziel");
		produktParameter.addChild(ziel);
		XmlElement nr1 = new XmlElement("nr");
		ziel.addChild(nr1);
		XmlElement universalTyp1 = new XmlElement("universalTyp");
		universalTyp1.setContent(ticket.getDestination().getName());
		nr1.addChild(universalTyp1);

		// The via string must be set. It is split on '#', so "a#b" yields two via entries and a
		// string without '#' yields one.
		String[] vias = ticket.getVia().split("#");
		for (String v : vias) {
			XmlElement via = new XmlElement("via");
			XmlElement nr2 = new XmlElement("nr");	
			produktParameter.addChild(via);
			via.addChild(nr2);
			XmlElement universalTyp2 = new XmlElement("universalTyp");
			universalTyp2.setContent(v);
			nr2.addChild(universalTyp2);		
		}
		
		return produktParameter;
	}
	
	@SuppressLint("SimpleDateFormat")
	protected XmlElement determineFbeXmlPayload(Ticket ticket) {
		XmlElement fbe = new XmlElement("fbe");

		XmlElement ausgabePortal = new XmlElement("ausgabePortal");
		fbe.addChild(ausgabePortal);

		XmlElement handyTicketPortal = new XmlElement("handyTicketPortal");
		ausgabePortal.addChild(handyTicketPortal);

		XmlElement tv = new XmlElement("tv");
		// The ticket's network must have a config entry; otherwise this dereferences null.
		tv.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(ticket.getTrafficNetworkId()).version); 
		fbe.addChild(tv);

		XmlElement tmst = new XmlElement("tmst");
		tmst.setContent(String.valueOf(System.currentTimeMillis()));
		fbe.addChild(tmst);			

		XmlElement tid = new XmlElement("tid");
		tid.setContent(ticket.getTrafficNetworkId());
		fbe.addChild(tid);							

		XmlElement ts = new XmlElement("ts");
		ts.setContent(ticket.getOrgId());
		fbe.addChild(ts);							

		XmlElement xmlArea = new XmlElement("area");														
		xmlArea.setContent(areaValidityIndex(ticket, ticket.getTariffArea()));
		fbe.addChild(xmlArea);							

		XmlElement time = new XmlElement("time");
		time.setContent(timeValidityIndex(ticket));
		fbe.addChild(time);							

		XmlElement users = new XmlElement("users");
		fbe.addChild(users);							

		XmlElement user = new XmlElement("u");
		// A single user entry with count "1"; the owner type goes into the attribute as its
		// 1-based index.
		user.setContent("1");
		user.setAttribute("t", userValidityIndex(ticket));
		users.addChild(user);	

		if (ticket.findTicketOptionByType("validDateFrom") != null) {
			XmlElement xmlValidFrom = new XmlElement("vfd");
			// Formats the valid-from date as year-month-day in the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.format(ticket.getValidFrom());
			xmlValidFrom.setContent(sdf.format(ticket.getValidFrom()));
			fbe.addChild(xmlValidFrom);
		}

		TicketOption via = ticket.findTicketOptionByType("via");
		// Tickets with a via option send the route data and the vias string. In that case origin
		// and destination are not sent as separate elements.
		if (via != null) {
			XmlElement produktParameter = createProductParameter(ticket);
			fbe.addChild(produktParameter);
			XmlElement vias = new XmlElement("vias");
			vias.setAttribute("needRoute", via.value);
			vias.setContent(ticket.getVia());
			fbe.addChild(vias);		
		} else {
			TicketOption from = ticket.findTicketOptionByType("origin");
			int value;
			if (from != null) {
				// The number is the text after the first colon, so "ZONE:5" gives 5. A value
				// without a colon is parsed whole and throws if it is not numeric.
				value = Integer.valueOf(from.value.substring(from.value.indexOf(":") + 1, from.value.length())); 
				// Zone origins send only the place name. Other origins are sent only when the
				// number is positive, so 0 adds nothing.
				if(from.value.startsWith("ZONE:")) {
					XmlElement zone = new XmlElement("zone");
					zone.setContent(ticket.getOrigin().getPlaceName());
					fbe.addChild(zone);
				} else if (value > 0) {
					if (ticket.getOrigin() instanceof HandyTicketDEOdv) {
						HandyTicketDEOdv deOdv = (HandyTicketDEOdv) ticket.getOrigin();
						XmlElement xmlFrom = new XmlElement("from");
						xmlFrom.setContent(ticket.getOrigin().getPlaceName());						
						xmlFrom.setAttribute("needFromTo", String.valueOf(value));
						fbe.addChild(xmlFrom);
						// When the origin carries both a stop name and a universal type, they are
						// also sent joined by '#'.
						if (deOdv.getName() != null && deOdv.getUniversalType() != null) {
							XmlElement fromHst = new XmlElement("fromHst");
							fromHst.setContent(new StringBuilder(deOdv.getName()).append("#").append(deOdv.getUniversalType()).toString());
							fbe.addChild(fromHst);
						}
					} else {
						XmlElement xmlFrom = new XmlElement("from");
						xmlFrom.setContent(ticket.getOrigin().getPlaceName());						
						xmlFrom.setAttribute("needFromTo", String.valueOf(value));
						fbe.addChild(xmlFrom);					
					}
						
				} 
			}
			TicketOption to = ticket.findTicketOptionByType("destination");
			// A destination is sent only for values starting with "ODT". The number after the
			// colon goes into the attribute, with no positive check.
			if (to != null && to.value.startsWith("ODT")) {
				value = Integer.valueOf(to.value.substring(to.value.indexOf(":") + 1, to.value.length())); 																
				XmlElement xmlTo = new XmlElement("to");
				xmlTo.setContent(ticket.getDestination().getPlaceName());						
				xmlTo.setAttribute("needFromTo", String.valueOf(value));
				fbe.addChild(xmlTo);								
			}
		}
		return fbe;
	}
	
	/**
	 * Walks the set in iteration order and returns the 0-based position of the first entry equal
	 * to value, or -1 if none matches. This is only meaningful for ordered sets such as the
	 * LinkedHashMap key set used here.
	 */
	protected int getIndexInSet(Set<? extends Object> set, Object value) {
		int retVal = 0;
		Iterator<? extends Object> iter = set.iterator();
		while (iter.hasNext()) {
			Object entry = iter.next();
			if (entry.equals(value)) {
				return retVal;
			}
			retVal++;
		}
		return -1;
	}

	@Override
	public void loadDataForTicketOption(final Context context, final Ticket ticket, final TicketOption ticketOption, final GenericCollectionLoaderListener listener) {
		listener.onCollectionLoadingStarted();
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
		final List<String> retVal = new ArrayList<String>();
		
		// Collects the areas of catalogue tickets that share this ticket's name. Each zone option
		// value is a 0-based index into the area keys, and duplicates are skipped. For example,
		// values 0, 2, 0 give [first area, third area].
		if (ticketOption.type.equals("zone")) {
			String[] areaKeys = new String[data.areas.keySet().size()];
			data.areas.keySet().toArray(areaKeys);

			String name = ticket.getName();
			for (Ticket t : data.availableTickets) {
				if (name.equals(t.getName())) {
					TicketOption to = t.findTicketOptionByType("zone");
					if (to != null) {
						int idx = Integer.valueOf(to.value);
						if (!retVal.contains(areaKeys[idx])) {
							retVal.add(areaKeys[idx]);
						}
					}
				}
			}
			listener.onCollectionLoadingFinished(retVal);
		} else if (ticketOption.type.equals("origin") || ticketOption.type.equals("destination")) {
			// Dynamic origins and destinations are resolved on the server from the entered place
			// and stop. With no entered data, an empty list is returned at once.
			if (ticketOption.value.equals(AREA_DYNAMIC_ODV_RESOLUTION) || ticketOption.value.equals(AREA_DYNAMIC_ODV_RESOLUTION_16)) {
				if (ticketOption.data == null) {
					listener.onCollectionLoadingFinished(retVal);
					return;
				}
				if (odvNameResolutionRequest != null) {
					// The listener is detached before aborting, so the old request cannot report a
					// failure to this caller.
					odvNameResolutionRequest.setHttpListener(null);
					odvNameResolutionRequest.abort();
				}
				Odv odv = new Odv();
				odv.setPlaceName(ticketOption.data.get("place"));
				odv.setName(ticketOption.data.get("stop"));
				odv.setType(Odv.TYPE_ODV_STOP);
				odvNameResolutionRequest = new OdvNameResolutionRequest(ticket.getTrafficNetworkId(), ticket.getOrgId(), odv, settings);
				odvNameResolutionRequest.setHttpListener(new HttpListenerHelper() {

					@Override
					public void onResponseReceived(HttpRequest request) {
						if (odvNameResolutionRequest.equals(request)) {
							OdvNameResolutionRequest r = (OdvNameResolutionRequest) request;
							// Each match is offered as its full name and also stored on the
							// option, so the chosen entry can be mapped back to its Odv.
							List<Odv> matches = r.getMatches();						
							for (Odv odv : matches) {
								retVal.add(odv.getFullName());
								ticketOption.addOdv(odv);									
							}
							listener.onCollectionLoadingFinished(retVal);							
						}
					}
					
					public void onAborted(HttpRequest request) {
						if (odvNameResolutionRequest.equals(request)) {
							// Cleared on failure, so the next call returns an empty list until new
							// input is set.
							ticketOption.data = null;
							OdvNameResolutionRequest r = (OdvNameResolutionRequest) request;
							listener.onCollectionLoadingFailed(null, addSupportEmailToGenericError(context, ticket, r.getError()), r.getReturnCode());
						}
					}
				});
				odvNameResolutionRequest.start();
			} else {
				// Static places for the ticket's tariff area. Each index is 1-based into places,
				// and the names are sorted. For example, indices "3", "1" with places X, Y, Z give
				// [X, Z].
				List<String> idxs = data.areas.get(ticket.getTariffArea());
				for (String idx : idxs) {
					retVal.add(data.places.get(Integer.valueOf(idx).intValue() -1));
				}
				Collections.sort(retVal);
				listener.onCollectionLoadingFinished(retVal);
			}
		} else if (ticketOption.type.equals("user")) {
			// Offers the owner types of catalogue tickets with the same name and area. Here the
			// user option value is used directly as a position in users.
			for (Ticket t : data.availableTickets) {
				if (t.getName().equals(ticket.getName()) && t.getTariffArea().equals(ticket.getTariffArea())) {
					String index = t.findTicketOptionByType("user").value;
					retVal.add(data.users.get(Integer.valueOf(index)));
				}
			}
			listener.onCollectionLoadingFinished(retVal);
		} else if (ticketOption.type.equals("via")) {
			// Route search for the chosen origin and destination within the area, identified by
			// its 1-based index.
			PSARequest r = new PSARequest(this.settings, 
					ticket, 
					areaValidityIndex(ticket, ticket.getTariffArea()), 
					new HttpListenerHelper() {

				public void onAborted(HttpRequest request) {
					PSARequest r = (PSARequest) request;
					listener.onCollectionLoadingFailed(null, addSupportEmailToGenericError(context, ticket, r.getError()), r.getReturnCode());
				}

				@Override
				public void onResponseReceived(HttpRequest request) {
					PSARequest r = (PSARequest) request;
					List<PSAResponseHandler.HandyTicketDERoute> viaRoutes = r.getRoutes();
					HandyTicketDE.this.routes.put(ticket, viaRoutes);
					// Earlier route titles are dropped, so the option only holds routes from this
					// response.
					if (ticketOption.routeTitles != null) {
						ticketOption.routeTitles.clear();
					}
					for (PSAResponseHandler.HandyTicketDERoute route :  viaRoutes) {							
						ticketOption.addRoute(route.title, route.via);
						retVal.add(route.title);
					}
					listener.onCollectionLoadingFinished(retVal);
				}
			});
			r.start();
		} else if (ticketOption.type.equals("validDateFrom")) {
			// Offers the current month and the next one, as full month name and year in the
			// default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DATE, 1);
			retVal.add(sdf.format(cal.getTime()));
			cal.add(Calendar.MONTH, 1);
			retVal.add(sdf.format(cal.getTime()));
			listener.onCollectionLoadingFinished(retVal);
		}
	}

	@Override
	public void updateTicketOptions(Ticket ticket) {
		Ticket t = findTicket(ticket);
		Ticket reference = new Ticket();
		// The old options are copied into a separate list, so removing matched ones below does not
		// touch the ticket's own list.
		reference.setTicketOptions(new ArrayList<TicketOption>(ticket.getTicketOptions()));
		ticket.clearTicketOptions();
		for (TicketOption to : t.getTicketOptions()) {
			TicketOption newTo = new TicketOption(to, ticket);
			ticket.addTicketOption(newTo);
			TicketOption referenceOptions = reference.findTicketOptionByType(to.type);
			if (referenceOptions != null) {
				newTo.selectedData = referenceOptions.selectedData;
				reference.getTicketOptions().remove(referenceOptions);				
			}
		}
		for (TicketOption ref : reference.getTicketOptions()) {
			ref.ticket = ticket;
			ref.reset();
		}
	}

	@Override
	public boolean ticketOptionActive(Ticket ticket, TicketOption to) {
		// Origin, destination and user choices depend on a chosen tariff area, and via routes need
		// both endpoints. Other types use the shared rule.
		boolean retVal = true;
		
		if (to.type.equals("origin") || to.type.equals("destination")) {
			if (ticket.getTariffArea() == null) {
				retVal = false;				
			}
		} else if (to.type.equals("via")) {
			if (ticket.getOrigin() == null || ticket.getDestination() == null) {
				retVal = false;				
			}
		} else if (to.type.equals("user")) {
			if (ticket.getTariffArea() == null) {
				retVal = false;				
			}
		} else {
			retVal = super.ticketOptionActive(ticket, to);
		}
		return retVal;
	}

	@Override
	public Ticket findTicket(Ticket ticket) {
		Ticket retVal = null;
		
		TrafficNetworkData data = trafficNetworks.get(ticket.getTrafficNetworkId());
		for (Ticket t : data.availableTickets) {
			boolean sameName = ticket.getName().equals(t.getName());
			boolean sameArea = false;
			boolean sameUser = false;
			
			TicketOption to = ticket.findTicketOptionByType("zone");
			if (to != null && to.selectedData != null) {
				sameArea = t.getTariffArea().equals(to.selectedData);
			} else if (sameName) {
				return t;
			}

			to = ticket.findTicketOptionByType("user");
			if ((to == null || to.selectedData == null) && sameName && sameArea) {
				return t;
			}	
			
			if (to != null) {
				sameUser = t.getOwnerType().equals(to.selectedData);			
			}			
			if (sameName && sameArea && sameUser) {
				return t;
			} 
		}
		return retVal;
	}

	@Override
	public void ticketOptionsAreValid(Ticket ticket, final MobileTicketingCallback callback) {
		boolean retVal = true;
		if (ticket.getTicketOptions() != null) {
			for (TicketOption to : ticket.getTicketOptions()) {
				if (retVal == true && to.isValid()) {
					retVal = true;
				} else {
					retVal = false;
				}
			}
		}
		if (retVal) {
			XmlElement fbe = determineFbeXmlPayload(ticket);
			PricingTicketRequest ptr = new PricingTicketRequest(settings, ticket, fbe, new HttpListenerHelper() {
				@Override
				public void onAborted(HttpRequest request) {
					super.onAborted(request);
					PricingTicketRequest p = (PricingTicketRequest) request;
	                if (callback != null) {
	                    callback.ticketOptionsVerified(ticket,
	                            false,
	                            p.getError());
	                }					
				}

				@Override
				public void onResponseReceived(HttpRequest request) {
					super.onResponseReceived(request);
	                if (callback != null) {
	                    callback.ticketOptionsVerified(ticket,
	                    		true,
	                            null);
	                }					
				}
			});
			ptr.start();
		} else {
			callback.ticketOptionsVerified(ticket,
					false,
					null);
		}
	}

	@Override
	public void teardown() {
		isInitialized = false;
		availableTickets.clear();
	}

	@Override
	public List<ITicketingManager.TicketActions> getTicketActions(Ticket ticket) {
		// Repurchase is the only action offered for this backend's tickets.
		List<ITicketingManager.TicketActions> retVal =  new ArrayList<ITicketingManager.TicketActions>();
		retVal.add(ITicketingManager.TicketActions.REPURCHASE);
		return retVal;
	}

    protected String addSupportEmailToGenericError(Context context, Ticket ticket, String error) {
        // Looks up the generic error text by resource name at runtime. If it exists and the error
        // contains that marker, the error is replaced by the generic text plus the network's
        // support email. Otherwise, including a null error, the error is returned unchanged.
        int resId = context.getResources().getIdentifier("handyticket_generic_error", "string", context.getPackageName());
        if (resId > 0) {
            if (error != null && error.contains("Fehler 900")) {
            	return new StringBuilder(context.getString(resId)).append(" ").append(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(ticket.getTrafficNetworkId()).supportEmail).toString();
            }
        }
        return error;
    }
    
	/**
	 * Stores the lists as given and replaces any earlier entry for the same id. The uid table is
	 * built from the tickets, and for duplicate uids the later ticket wins.
	 */
	protected TrafficNetworkData addTrafficNetwork(String id, Map<String, List<String>> areas, List<String> places, List<String> users, List<Ticket> availableTickets, List<String> ticketTitles) {
		TrafficNetworkData data = new TrafficNetworkData();
		data.kvpId = id;
		data.areas = areas;
		data.places = places;
		data.users = users;
		data.availableTickets = availableTickets;
		data.ticketTitles = ticketTitles;
		for (Ticket t : availableTickets) {
			data.ticketIDLookupTable.put(t.getUid(), t);				
		}
		trafficNetworks.put(id, data);
		return trafficNetworks.get(id);		
	}
	
	@Override
	public void trafficNetworkChanged(Context context) {
		isInitialized = false;
		availableTickets.clear();
		
		if (AppConfig.getInstance().HandyTicketDEConfigsAreExclusive) {
			final String active = settings.getUserSelectedTrafficNetwork();
			for (final String trafficNetwork : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet()) {
				if (!active.equals(trafficNetwork)) {
					AvailableTicketsLoader.clearCache(context, trafficNetwork);
				}
			}			
		}
	}

	@Override
	public boolean areTrafficNetworksSet() {
		// True once at least one network's catalogue has been stored.
		return !trafficNetworks.isEmpty();
	}

	/**
	 * Receives one network's catalogue. busyCallbacks is the counter shared by all loaders of one
	 * round, and trip stays null for catalogue loads.
	 */
	class AvailableTicketsLoaderCallbackGeneric implements AvailableTicketsLoader.AvailableTicketsLoaderCallback {
		boolean sendAppEvents = false;
		Trip trip;
        TicketingManager.AvailableTicketsSharedResult result;
        AtomicInteger busyCallbacks;
		
        public AvailableTicketsLoaderCallbackGeneric(Trip trip, TicketingManager.AvailableTicketsSharedResult result, AtomicInteger busyCallbacks) {
        	this.trip = trip;
        	this.result = result;
        	this.busyCallbacks = busyCallbacks;
        }
        
		@Override
		public void onTicketLoadingStarted() {
		}

		@Override
		public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
			// Ignores late results after initialization, under the backend's lock: the trip's list
			// and the purchased tickets each start a load, and of two finishing at once only the
			// first hands off. busyCallbacks is decremented here and in onTicketsLoadingFailed, so
			// the queued listeners run once every loader has reported.
			synchronized (HandyTicketDE.this) {
			if (!isInitialized) {
				TrafficNetworkData data = addTrafficNetwork(trafficNetworkId,
						loader.getAreas(),
						loader.getPlaces(),
						loader.getUsers(),
						tickets,
						loader.getTicketsTitles());
				MDVLogger.d(LOG_TAG, "AvailableTicketsLoaderCallbackGeneric#onTicketsLoaded #tickets " + tickets.size());
				for (Ticket ticket : tickets) {
					// Each catalogue ticket is tagged with its network and this backend so later
					// lookups and purchases can find its TrafficNetworkData.
					ticket.setPurchasable(true);
					ticket.setTrafficNetworkId(trafficNetworkId);
			        ticket.setSelectedTicketingBackend(getName());
					ticket.setTicketingBackendIconResId(new int[] { R.drawable.handyticket_deutschland });
					if (ticket.getTariffArea() != null) {
						// Loader tickets give the tariff area as a 0-based position in the ordered
						// area keys. For example, "1" with keys A, B becomes B.
						int idx = Integer.valueOf(ticket.getTariffArea());
						String areaName = (String) data.areas.keySet().toArray()[idx];
						ticket.setTariffArea(areaName);
					}
					if (ticket.getOwnerType() != null) {
						int idx = Integer.valueOf(ticket.getOwnerType());
						// The owner type is likewise a 0-based position in users.
						ticket.setOwnerType(data.users.get(idx));
					}
					
					TicketOption to = ticket.findTicketOptionByType("origin");
					if (to != null && (to.value.equals(AREA_DYNAMIC_ODV_RESOLUTION) || to.value.equals(AREA_DYNAMIC_ODV_RESOLUTION_16))) {
						to.complexSearchEnabled = true;
					}
					to = ticket.findTicketOptionByType("destination");
					if (to != null && (to.value.equals(AREA_DYNAMIC_ODV_RESOLUTION) || to.value.equals(AREA_DYNAMIC_ODV_RESOLUTION_16))) {
						to.complexSearchEnabled = true;
					}
				}
				// Added to the inherited list only before reporting, so the result delivered after
				// the last loader holds every network's tickets.
				availableTickets.addAll(tickets);
				loaderReported();
			}			
			}
		}

		/**
		 * Counts one loader as reported, under the backend's lock; after the last one the queued
		 * listeners are called once and then removed, so each runs exactly one time.
		 */
		private void loaderReported() {
			if (this.busyCallbacks.decrementAndGet() == 0) {
				// The flag is set before the queued listeners run, so a listener that loads more
				// tickets is not queued again.
				isInitialized = true;
				Iterator<IGenericProgressListener> iter = initPhaseListeners.iterator();
				while (iter.hasNext()) {
					iter.next().onFinished(true, null);
					iter.remove();
				}
				// The result receives the trip (null for catalogue loads) and all tickets gathered
				// in this round.
				result.addResult(trip, availableTickets, sendAppEvents);
			}
		}

		public void sendAppEvents(boolean sendAppEvents) {
			this.sendAppEvents = sendAppEvents;
		}
		
		@Override
		public void onTicketsLoadingFailed(Exception exception) {
			result.reportError(new MobileTicketingException(exception));
			synchronized (HandyTicketDE.this) {
				if (!isInitialized)
					loaderReported();
			}
		}		
	}
	
	/**
	 * Loads trip-specific tickets after initialization and enriches them from the catalogues. It
	 * has its own counter of one, because it is not part of the catalogue round.
	 */
	class AvailableTicketsLoaderCallBackTripTickets extends AvailableTicketsLoaderCallbackGeneric {
		public AvailableTicketsLoaderCallBackTripTickets(Trip trip, TicketingManager.AvailableTicketsSharedResult result) {
			super(trip, result, new AtomicInteger(1));
		}
		
		@Override
		public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
			for (TrafficNetworkData data : trafficNetworks.values()) {
				for (Ticket tripTicket : tickets) {
					if (data.ticketIDLookupTable.containsKey(tripTicket.getUid())) {
						tripTicket.setTrafficNetworkId(data.kvpId);
						tripTicket.setPurchasable(true);
			            tripTicket.setTicketingBackends(new String[]{getName()});
			            tripTicket.setTicketingBackendIconResId(new int[] {R.drawable.handyticket_deutschland});
			            tripTicket.setSelectedTicketingBackend(getName());
						Ticket availableTicket = data.ticketIDLookupTable.get(tripTicket.getUid());
			            if (availableTicket.getTicketOptions() != null) {
			                for (TicketOption to : availableTicket.getTicketOptions()) {
			                	tripTicket.addTicketOption(to);
			                }
			                for (TicketOption to : availableTicket.getTicketOptions()) {
			                	if (to.type.equals("zone")) {
			                		to.selectedData = availableTicket.getTariffArea();
			                	} else if (to.type.equals("validDateFrom")) {
			                		Calendar cal = Calendar.getInstance();
			                		// The valid-from date is taken from the trip's realtime
			                		// departure.
			                		cal.setTimeInMillis(trip.getRealtimeDepartureStamp());
			                		tripTicket.setValidFrom(cal.getTime());
			                		to.selectedData = cal.getTime();
			        			} else if (to.type.equals("origin")) {
			        				Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			        				if (data.areas.get(availableTicket.getTariffArea()).contains(origin.getPlaceName())) {
			        					
			        				}
			        				// The globally stored origin is selected regardless of the
			        				// area check above.
			        				to.selectedData = origin;
			        				tripTicket.setOrigin(origin);
			        			} else if (to.type.equals("destination")) {
			        				Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			        				// The destination is preselected only when the trip
			        				// destination's place lies in the ticket's tariff area.
			        				if (data.areas.get(availableTicket.getTariffArea()).contains(trip.getDestination().getPlaceName())) {
			        					to.selectedData = destination;
			        				}
			        			}
			                }
			            }
			            tripTicket.setName(availableTicket.getName());
			            tripTicket.setOrgId(availableTicket.getOrgId());
			            tripTicket.setTariffArea(availableTicket.getTariffArea());
			            tripTicket.setOwnerType(availableTicket.getOwnerType());
					} else if (!trafficNetworks.containsKey(tripTicket.getTrafficNetworkId())
							|| !trafficNetworks.get(tripTicket.getTrafficNetworkId()).ticketIDLookupTable.containsKey(tripTicket.getUid())) {
						tripTicket.setTrafficNetworkId(data.kvpId);
					}
				}				
			}
            // Every trip ticket is returned, matched or not, with app events enabled.
            result.addResult(trip, tickets, true);			
		}
	}	
}
