package com.ixvatro.efa.content;

import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class to get matches for a query/search string.
 */
public class OdvSuggestHelper implements IHttpListener, LiveUpdateListener {

	/**
	 * Only callbacks from this current request are forwarded; results of aborted earlier requests
	 * are dropped by identity checks.
	 */
	private StopFinderRequest stopFinderRequest;
	private final OdvSuggestListener listener;
	private String lastSearchString;
	private String sortBy;
	private ContactManager contactManager = null;
	private final Odv odvSuggestSearchPoint = new Odv();
	/**
	 * Type-to-weight map used by the "CUSTOM" sort; each weight counts 1000 points, e.g. weight 3
	 * adds 3000.
	 */
	private HashMap<String, Integer> customMap = AppConfig.getInstance().OdvSuggest_CustomSort_Map;

	public OdvSuggestHelper(OdvSuggestListener listener) {
		this.listener = listener;
		// Sort mode comes from configuration and falls back to "CLIENT_GUESS" when none is set.
		sortBy = AppConfig.getInstance().OdvSuggest_SortedBy;
		if (sortBy == null)
			sortBy = "CLIENT_GUESS";
	}

	/**
	 * Abort any currently running http-request
	 */
	public void abort() {
		if (stopFinderRequest != null) {
			stopFinderRequest.abort();
			stopFinderRequest = null;
		}
	}

	/**
	 * Orders the entries by kind: locations first, POI, stops last.
	 */
	private void adjustMatchQualityForAddressesFirst(Odv odv) {
		// Replaces the server quality outright instead of adding to it; other types keep their
		// quality.
		if (odv.getType().equals("loc"))
			odv.setMatchQuality(1000);
		else if (odv.getType().equals(Odv.TYPE_ODV_POI))
			odv.setMatchQuality(1);
		else if (odv.getType().equals(Odv.TYPE_ODV_STOP))
			odv.setMatchQuality(0);
	}

	/**
	 * Estimate the match relevance based on the following heuristic:
	 * <ul>
	 * <li>stops are always preferred</li>
	 * <li>entries closer from current search point are preferred</li>
	 * <li>matches starting with the given string are preferred</li>
	 * </ul>
	 */
	private void adjustMatchQualityForClientGuess(Odv odv) {

		// closer matches are preferred:
		final int dist = odvSuggestSearchPoint.distanceTo(odv);
		// A distance of 0 or less, which includes the search point still being unset at (-1,-1),
		// earns no bonus.
		if (dist > 0) {
			// Under 10000 adds 100, under 100000 adds 25, further adds nothing.
			if (dist < 10000)
				odv.setMatchQuality(odv.getMatchQuality() + 100);
			else if (dist < 100000)
				odv.setMatchQuality(odv.getMatchQuality() + 25);
		}

		// names starting with the search string are preferred:
		if (odv.getName().toUpperCase()
				.startsWith(lastSearchString.toUpperCase())) {
			odv.setMatchQuality(odv.getMatchQuality() + 100);
		}

		// matches of type 'stop' are always preferred
		if (odv.getType().equals(Odv.TYPE_ODV_STOP)
				|| odv.getType().equals(Odv.TYPE_ODV_ANY_STOP))
			odv.setMatchQuality(odv.getMatchQuality() + 100);

	}

	@Override
	public void onAborted(HttpRequest request) {
		if (request != stopFinderRequest)
			return;
		if (listener != null) {
			// Unmapped codes are passed on as the bare number; -2, -3 and -4 are client-side
			// failure codes.
			String errorMessage = "" + request.getReturnCode();
			if (request.getReturnCode() == -2)
				errorMessage = I18n.get("Error_NoConnectionToServer.Header");
			else if (request.getReturnCode() == -4)
				errorMessage = I18n.get("Error_Parsing.Header");
			else if (request.getReturnCode() == -3
					|| (request.getReturnCode() >= 400 && request
							.getReturnCode() < 500))
				errorMessage = I18n.get("Error_Http4xx.Header");
			else if (request.getReturnCode() >= 500)
				errorMessage = I18n.get("Error_Http5xx.Header");

			listener.onOdvSuggestError(lastSearchString, errorMessage);
		}

	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Contact matches reach this path too, so they are weighted exactly like server matches.
		if (source != stopFinderRequest || listener == null)
			return;

		Odv odv = (Odv) newContent;

		if (sortBy != null && sortBy.equals("CLIENT_GUESS"))
			adjustMatchQualityForClientGuess(odv);

		else if (sortBy != null && sortBy.equals("ADDRESSES_FIRST"))
			adjustMatchQualityForAddressesFirst(odv);

		else if (sortBy != null && sortBy.equals("TYPE_QUALITY_ALPHABET"))
			adjustMatchQualityForTypeQualityAlphabet(odv);
		else if (sortBy != null && sortBy.equals("CUSTOM")
				&& customMap != null) {

			adjustMatchQualityCustom(odv);
		}

		listener.onOdvSuggestNewMatch(lastSearchString, odv);
	}

	private void adjustMatchQualityCustom(Odv odv) {
		if (customMap.containsKey(odv.getType())) {
			int matchQuality = odv.getMatchQuality();
			odv.setMatchQuality(matchQuality
					+ customMap.get(odv.getType()).intValue() * 1000);
		}
	}

	private void adjustMatchQualityForTypeQualityAlphabet(Odv odv) {
		// Tiers of 1000 keep type order ahead of server quality as long as that quality stays
		// below 1000.
		if (odv.getType().equals(Odv.TYPE_ODV_STOP) || odv.getType().equals(Odv.TYPE_ODV_ANY_STOP))
			odv.setMatchQuality(odv.getMatchQuality() + 4000);
		else if (odv.getType().equals(Odv.TYPE_ODV_POI)
				|| odv.getType().equals(Odv.TYPE_ODV_ANY_POI))
			odv.setMatchQuality(odv.getMatchQuality() + 3000);
		else if (odv.getType().equals(Odv.TYPE_ODV_ADDRESS)
				|| odv.getType().equals(Odv.TYPE_ODV_BUILDINGNAME)
				|| odv.getType().equals(Odv.TYPE_ODV_SINGLEHOUSE)
				|| odv.getType().equals(Odv.TYPE_ODV_STREET))
			odv.setMatchQuality(odv.getMatchQuality() + 2000);
		else if (odv.getType().equals("loc"))
			odv.setMatchQuality(odv.getMatchQuality() + 1000);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request != stopFinderRequest || listener == null)
			return;
		listener.onOdvSuggestFinished();
	}

	/**
	 * Call this before each search to initialize search point
	 */
	public void prepareForSearch() {
		final Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		// Reset to (-1,-1) first so a search point from an earlier search is not reused.
		odvSuggestSearchPoint.setCoords(-1, -1);
		if (current.hasValidCoordinates()) {
			odvSuggestSearchPoint.setCoords(current.getCoordX(),
					current.getCoordY());
		} else {
			// Without a current position, the first location update sets the search point and the
			// listener removes itself; results arriving before then get no distance bonus.
			GlobalDataManager.getInstance().startLocationListeners(
					new GlobalDataManager.CurrentOdvListener() {

						@Override
						public void onUpdatesStopped() {
						}

						@Override
						public void onNewCurrentOdv(Odv current) {
							odvSuggestSearchPoint.setCoords(current.getCoordX(),
									current.getCoordY());
							GlobalDataManager.getInstance().removeLocationListener(this);
						}
					}, 500);
		}
	}

	/**
	 * @param text
	 *            Use this text to look for matching locations
	 */
	public void requestMatches(String text) {

		// Abort first so callbacks from the previous search fail the identity check.
		abort();

		lastSearchString = text;

		// The request must exist before contacts are fed, because onContentUpdate only accepts
		// matches whose source is the current request.
		stopFinderRequest = new StopFinderRequest(text, this);

		if (contactManager != null) {
			ArrayList<Odv> postals = contactManager
					.getMatchingContactAddresses(text);
			for (Odv odv : postals) {
				onContentUpdate(stopFinderRequest, odv);
			}
		}
		// Short queries of under three characters are limited to 10 results.
		if (text.length() < 3)
			stopFinderRequest.setMaxNumberOfResults(10);
		stopFinderRequest.setLiveListener(this);
		stopFinderRequest.start();
	}

	/**
	 * @param text
	 *            Use this text to look for matching locations
	 */
	public void requestOnlyStopMatches(String text) {

		abort();

		lastSearchString = text;

		stopFinderRequest = new StopFinderRequest(text, this);

		if (contactManager != null) {
			ArrayList<Odv> postals = contactManager
					.getMatchingContactAddresses(text);
			for (Odv odv : postals) {
				onContentUpdate(stopFinderRequest, odv);
			}
		}
		if (text.length() < 3)
			stopFinderRequest.setMaxNumberOfResults(10);
		// Same flow as requestMatches, restricted to stops on the server side; contact addresses
		// are still added.
		stopFinderRequest.setRequestOnlyStops(true);
		stopFinderRequest.setLiveListener(this);
		stopFinderRequest.start();
	}

	public void setContactManager(ContactManager contactManager) {
		this.contactManager = contactManager;
	}

	/**
	 * Interface for results returned by {@link OdvSuggestHelper}
	 */
	public static interface OdvSuggestListener {

		/**
		 * Called whenever a new entry is available for the search
		 * 
		 * @param searchString
		 *            string used for matching results
		 * @param odv
		 *            new match
		 */
		void onOdvSuggestNewMatch(String searchString, Odv odv);

		/**
		 * Called when there are no further matches found
		 */
		void onOdvSuggestFinished();

		/**
		 * This gets called when an error occurs during the search
		 * 
		 * @param searchString
		 *            string used for matching results
		 * @param errorMessage
		 *            short description of the error
		 */
		void onOdvSuggestError(String searchString, String errorMessage);
	}

	

}
