/*
 * Holds, in serializable form, the parameters an external caller passes in intent extras under
 * EXTERNAL_CONNECTOR_NAME and receives back in the result. startFunction selects the requested
 * action from the FUNKTION_ codes. The other fields carry that action's inputs and outputs, such
 * as a favourite or topseller number, login data, a web view target and a result code. All state
 * sits in plain fields behind getters and setters, with no validation.
 */
package de.norlalin.htd.android.lib.config;

import java.io.Serializable;
import java.util.HashMap;

public final class ExternalConnector implements Serializable
{
	public static final String EXTERNAL_CONNECTOR_NAME = "EXTERNAL_CONNECTOR";
	public static final long EXTERNAL_CONNECTOR_VERSION = 1L;

	/**
	 * Codes for the result field; they are separate from Android's Activity result codes.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_ERROR = 2;

	/**
	 * Each FUNKTION_ value is distinct, so a start function names exactly one action; the numbers
	 * are grouped by range rather than listed in order, e.g. TOPSELLER 10 comes after
	 * TICKET_SPEICHERN 11.
	 */
	public static final int FUNKTION_TICKETKAUF = 1;
	public static final int FUNKTION_GEKAUFTETICKETS = 2;
	public static final int FUNKTION_FAVORITEN = 3;
	public static final int FUNKTION_REGIONSWAHL = 4;
	public static final int FUNKTION_KONTO_EINSTELLUNGEN = 5;
	public static final int FUNKTION_MITTEILUNGEN = 6;
	public static final int FUNKTION_HILFE = 7;
	public static final int FUNKTION_TICKET_SPEICHERN = 11;
	public static final int FUNKTION_TOPSELLER = 10;

	/**
	 * HTDHiddenActivity acts itself on 50 and 70 and returns every other code unchanged.
	 */
	public static final int FUNKTION_SYNCHRONISATION = 50;
	public static final int FUNKTION_TICKETFAVORITEN = 60;

	public static final int FUNKTION_FAVORIT_KAUFEN	= 30;
	public static final int FUNKTION_FAVORIT_LOESCHEN = 31;
	public static final int FUNKTION_KAUF_MIT_AUSKUNFT_ERGEBNIS = 40;

	public static final int FUNKTION_DATEN_LOESCHEN	= 80;

	// Experten Funktioen
	public static final int FUNKTION_VERBINDUNGSAUSKUNFT = 21;
	public static final int FUNKTION_AUSKUNFT = 20;
	public static final int FUNKTION_PREISSTUFENAUSKUNFT = 22;
	public static final int FUNKTION_HALTESTELLENMONITOR = 23;
	public static final int FUNKTION_LINIENNETZPLAENE = 24;
	public static final int FUNKTION_STOERUNGSMELDUNGEN = 25;
	public static final int FUNKTION_WEBVIEW = 26;
	public static final int FUNKTION_BIKE_OVERVIEW = 110;

	// Topseller Funktionen
	public static final int FUNKTION_TOPSELLER_SUCHEN = 70;
	public static final int FUNKTION_TOPSELLER_KAUFEN = 71;

	// Externe Funktionen
	public static final int FUNKTION_EXT_HOMESCREEN = 1000;

	public static final int FUNKTION_LOGIN = 99;

	// im Auskunfts Request wird der Request mit gespeichert
	private String auskunftRequest = "";
	private String auskunftRequestID = "";

	private String ticketkaufResponse = "";
	private boolean confirmTicket = false;			// Ticket nach dem Kauf bestätigen

	private String msisdn = "";
	private String pin = "";

	private String webViewTitle = "";
	private String webViewUrl = "";

	/**
	 * initialKvp defaults to 0 here, whereas SplashActivity's own fallback is -1.
	 */
	private int initialKvp = 0;
	private boolean doUpdate = true;
	private int favorit = 0;					// 0 = kein Favorit
	/**
	 * Starts as an empty array, not null, so callers can iterate it before setAvailableFunctions
	 * is called.
	 */
	private int[] availableFunctions = {};
	private int startFunction = 0;
	/**
	 * Both maps must hold serializable keys and values, or serializing this object into an intent
	 * fails with NotSerializableException.
	 */
	private HashMap favoriten = null;
	private HashMap topsellers = null;
	/**
	 * Stays 0 until setResult is called, which is neither RESULT_OK nor RESULT_ERROR.
	 */
	private int result = 0;

	/**
	 * null until set; the array length is not checked anywhere.
	 */
	private double[] geoCoordinate = null;

	private int topseller = 0;					// 0 = kein Topseller

	public String getAuskunftRequest() {
		return auskunftRequest;
	}

	public String getAuskunftRequestID() {
		return auskunftRequestID;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	public int[] getAvailableFunctions() {
		return availableFunctions;
	}

	public int getFavorit() {
		return favorit;
	}

	/**
	 * Creates and keeps an empty map on first call, so this never returns null, unlike
	 * getTopsellers, which returns null until setTopsellers.
	 */
	public HashMap getFavoriten()
	{
		if (favoriten == null)
		{
			favoriten = new HashMap();
		}
		return favoriten;
	}

	public double[] getGeoCoordinate() {
		return geoCoordinate;
	}

	public int getInitialKvp() {
		return initialKvp;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getPin() {
		return pin;
	}

	public int getResult() {
		return result;
	}

	public int getStartFunction() {
		return startFunction;
	}

	public String getTicketkaufResponse() {
		return ticketkaufResponse;
	}

	public int getTopseller() {
		return topseller;
	}

	public HashMap getTopsellers()
	{
		return this.topsellers;
	}

	public String getWebViewTitle() {
		return webViewTitle;
	}

	public String getWebViewUrl() {
		return webViewUrl;
	}

	public boolean isConfirmTicket() {
		return confirmTicket;
	}

	public boolean isDoUpdate() {
		return doUpdate;
	}

	public void setAuskunftRequest(String request) {
		this.auskunftRequest = request;
	}

	public void setAuskunftRequestID(String auskunftRequestID) {
		this.auskunftRequestID = auskunftRequestID;
	}

	/**
	 * Stores the given array without copying; null is accepted and then returned by
	 * getAvailableFunctions.
	 */
	public void setAvailableFunctions(int[] availableFunctions)
	{
		this.availableFunctions = availableFunctions;
	}

	public void setConfirmTicket(boolean confirmTicket) {
		this.confirmTicket = confirmTicket;
	}

	public void setDoUpdate(boolean doUpdate)
	{
		this.doUpdate = doUpdate;
	}

	public void setFavorit(int favorit) {
		this.favorit = favorit;
	}

	public void setFavoriten(HashMap favoriten)
	{
		this.favoriten = favoriten;
	}

	public void setGeoCoordinate(double[] geoCoordinate)
	{
		this.geoCoordinate = geoCoordinate;
	}

	public void setInitialKvp(int initialKvp)
	{
		this.initialKvp = initialKvp;
	}

	public void setMsisdn(String msisdn)
	{
		this.msisdn = msisdn;
	}

	public void setPin(String pin)
	{
		this.pin = pin;
	}

	public void setResult(int result)
	{
		this.result = result;
	}

	public void setStartFunction(int startFunction) {
		this.startFunction = startFunction;
	}

	public void setTicketkaufResponse(String ticketkaufResponse)
	{
		this.ticketkaufResponse = ticketkaufResponse;
	}

	public void setTopseller(int topseller) {
		this.topseller = topseller;
	}

	public void setTopsellers(HashMap topsellers)
	{
		this.topsellers = topsellers;
	}

	public void setWebViewTitle(String webViewTitle)
	{
		this.webViewTitle = webViewTitle;
	}

	public void setWebViewUrl(String webViewUrl)
	{
		this.webViewUrl = webViewUrl;
	}
}
