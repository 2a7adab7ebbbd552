/*
 * Carries data between the app and an external connector: integer function codes naming screens or
 * actions, result codes, navigation and region constants, plus a set of public mutable request and
 * response fields. Each field can be read or written directly or through its plain getter and
 * setter, which store and return the same reference without copying or checking. The class is
 * Serializable so a whole object can be passed on, and every instance field is a String,
 * primitive, array, HashMap or Vector, all of which are serializable themselves.
 */
package de.norlalin.htd.android.lib.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * Data holding class for the external connector. it holds function identifiers
 * as well as request and response data handled by the external connector.
 * 
 */
final public class ExternalConnector implements Serializable {

	/**
	 * Name and version constants for this connector; nothing in this class reads them.
	 */
	public static final String EXTERNAL_CONNECTOR_NAME = "EXTERNAL_CONNECTOR";

	public static final long EXTERNAL_CONNECTOR_VERSION = 1;

	/**
	 * Result codes meant for the result field; its default 0 equals neither, so an untouched
	 * object reports neither success nor error.
	 */
	public static final int RESULT_OK = 1;
	
	public static final int RESULT_ERROR = 2;
	
	
	/**
	 * constant for KVP request: start the process of buying a ticket.
	 */
	public static final int FUNKTION_TICKETKAUF = 1;

	/**
	 * constant for KVP returns: show the bought tickets
	 */
	public static final int FUNKTION_GEKAUFTETICKETS = 2;

	/**
	 * constant for KVP request: show the favorites list.
	 */
	public static final int FUNKTION_FAVORITEN = 3;

	/**
	 * constant for KVP request: show the region selection list.
	 */
	public static final int FUNKTION_REGIONSWAHL = 4;

	/**
	 * constant for KVP request: shows the settings
	 */
	public static final int FUNKTION_KONTO_EINSTELLUNGEN = 5;

	/**
	 * constant for KVP request: messages
	 */
	public static final int FUNKTION_MITTEILUNGEN = 6;

	/**
	 * constant for KVP request: help
	 */
	public static final int FUNKTION_HILFE = 7;

	/**
	 * constant for KVP request: topsellers.
	 */
	public static final int FUNKTION_TOPSELLER = 10;

	public static final int FUNKTION_TICKET_SPEICHERN = 11;

	/**
	 * function for KVP requests invoked from an external connection
	 */
	public static final int FUNKTION_FROM_EXTERNAL_CONNECTION = 12;

	/**
	 * Function codes sit in ranges (1-7, 10-12, 20-26, 30-31, 40, 50, 60 and 63-66, 70-71, 80,
	 * 99-101, 110, 1000) and every value is distinct, so they can be told apart in a switch; a new
	 * code must take an unused number.
	 */
	public static final int FUNKTION_AUSKUNFT = 20;

	public static final int FUNKTION_PREISSTUFENAUSKUNFT = 22;

	public static final int FUNKTION_VERBINDUNGSAUSKUNFT = 21;

	public static final int FUNKTION_HALTESTELLENMONITOR = 23;

	public static final int FUNKTION_LINIENNETZPLAENE = 24;

	public static final int FUNKTION_STOERUNGSMELDUNGEN = 25;

	public static final int FUNKTION_WEBVIEW = 26;

	public static final int FUNKTION_KAUF_MIT_AUSKUNFT_ERGEBNIS = 40;
	
	public static final int FUNKTION_LOGIN = 99;
	
	public static final int FUNKTION_LOGIN_SCREEN = 100;
	
	public static final int FUNKTION_LOGS = 101;

	public static final int FUNKTION_BIKE_OVERVIEW = 110;

	public static final int FUNKTION_SYNCHRONISATION = 50;

	public static final int FUNKTION_TICKETFAVORITEN = 60;

	public static final int FUNKTION_DATEN_LOESCHEN = 80;

	public static final int FUNKTION_TOPSELLER_SUCHEN = 70;
	public static final int FUNKTION_CLIP_TICKET = 63;
	public static final int FUNKTION_COUPON_MENU = 66;
	public static final int FUNKTION_ABO_MENU = 64;
	
	public static final int FUNKTION_WSW_ABO = 65;

	/**
	 * function for KVP request: buy a topseller.
	 */
	public static final int FUNKTION_TOPSELLER_KAUFEN = 71;

	/**
	 * Request id for KVP: buy favorite ticket.
	 */
	public static final int FUNKTION_FAVORIT_KAUFEN = 30;
    public static final int FUNKTION_FAVORIT_LOESCHEN = 31;

	/**
	 * Request id for KVP to switch to the external home screen.
	 */
	public static final int FUNKTION_EXT_HOMESCREEN = 1000;
    /**
     * Plain string tokens for an action and a category; sender and receiver only match if both use
     * these same constants.
     */
    public static final String CLIP_TICKET_PURCHASE_ACTION = "clip_ticket_action";
    public static final String CLIP_TICKET_PURCHASE_CATEGORY = "clip_ticket_category";

    /**
     * Plain string tokens; the default "" of navigateTo equals neither of them.
     */
    public static final String NAV_WAY_BACK = "back";
    public static final String NAV_WAY_HOME = "home";

    public static final int REGION_ESSEN_ID = 44;
    public static final int REGION_KVB_ID = 104;
	/**
	 * String defaults differ: pv, start, end, area, comfort and fontColor start as null, while the
	 * remaining String fields start as "", so only the first group needs a null check before first
	 * being set.
	 */
	public String pv = null;
	public String start = null;
	public String end = null;
	public String area = null;
	public String comfort = null;
	public int initialKvp = 0;
	/**
	 * doUpdate is the only flag that starts as true.
	 */
	public boolean doUpdate = true;
	public boolean backButtonDefault = false;
	/**
	 * Starts as an empty array, not null, so callers can loop over it unchecked unless
	 * setAvailableFunctions later stores null.
	 */
	public int[] availableFunctions = {};
	public int startFunction = 0;
	public int favorit = 0;
	public int result = 0;
	/**
	 * Null until set; the setter keeps the caller's array by reference, so later changes to that
	 * array show through here.
	 */
	public double[] geoCoordinate = null;
	public int topseller = 0;
	public String auskunftRequest = "";
	public String auskunftRequestId = "";
	public String ticketkaufResponse = "";
	public boolean confirmTicket = false;
	public String msisdn = "";
	public String pin = "";
	public String webViewTitle = "";
	public String webViewUrl = "";
	public String fontColor = null;
	public String navigateTo = "";
	public long validFromDate = 0;
	/**
	 * Both maps start as null; only getFavoriten replaces null with a new map, while getTopsellers
	 * can return null.
	 */
	public HashMap<Integer, Vector<String>> favoriten = null;
	public HashMap<Integer, String> topsellers = null;

	public String getArea() {
		return this.area;
	}

	public String getAuskunftRequest() {
		return this.auskunftRequest;
	}

	public String getAuskunftRequestID() {
		return this.auskunftRequestId;
	}

	/**
	 * Returns the stored array itself, so writes into it change this object.
	 */
	public int[] getAvailableFunctions() {
		return this.availableFunctions;
	}

	/**
	 * Returns fontColor, the value stored by setFontColor.
	 */
	public String getColor() {
		return this.fontColor;
	}

	public String getComfort() {
		return this.comfort;
	}

	public String getEnd() {
		return this.end;
	}

	public int getFavorit() {
		return this.favorit;
	}

	/**
	 * On the first call with no map set, creates an empty one and keeps it, so entries added by
	 * the caller stay in this object; e.g. getFavoriten().put(1, v) followed by
	 * getFavoriten().get(1) returns v.
	 */
	public HashMap<Integer, Vector<String>> getFavoriten() {
		if (this.favoriten == null)
			this.favoriten = new HashMap<Integer, Vector<String>>();
		return this.favoriten;
	}

	public double[] getGeoCoordinate() {
		return this.geoCoordinate;
	}

	public int getInitialKvp() {
		return this.initialKvp;
	}

	public String getMsisdn() {
		return this.msisdn;
	}

	public String getNavigateTo() {
		return this.navigateTo;
	}

	public String getPin() {
		return this.pin;
	}

	public String getPv() {
		return this.pv;
	}

	public int getResult() {
		return this.result;
	}

	public String getStart() {
		return this.start;
	}

	public int getStartFunction() {
		return this.startFunction;
	}

	public String getTicketkaufResponse() {
		return this.ticketkaufResponse;
	}

	public int getTopseller() {
		return this.topseller;
	}

	public HashMap<Integer, String> getTopsellers() {
		return this.topsellers;
	}

	/**
	 * Returns validFromDate, the value stored by setValidFromDate.
	 */
	public long getVfd() {
		return this.validFromDate;
	}

	public String getWebViewTitle() {
		return this.webViewTitle;
	}

	public String getWebViewUrl() {
		return this.webViewUrl;
	}

	public boolean isBackButtonDefault() {
		return this.backButtonDefault;
	}

	public boolean isConfirmTicket() {
		return this.confirmTicket;
	}

	public boolean isDoUpdate() {
		return this.doUpdate;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setAuskunftRequest(String request) {
		this.auskunftRequest = request;
	}

	public void setAuskunftRequestID(String requestID) {
		this.auskunftRequestId = requestID;
	}

	public void setAvailableFunctions(int[] availableFunctions) {
		this.availableFunctions = availableFunctions;
	}

	public void setBackButtonDefault(boolean backButtonDefault) {
		this.backButtonDefault = backButtonDefault;
	}

	public void setComfort(String comfort) {
		this.comfort = comfort;
	}

	public void setConfirmTicket(boolean confirmTicket) {
		this.confirmTicket = confirmTicket;
	}

	public void setDoUpdate(boolean doUpdate) {
		this.doUpdate = doUpdate;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public void setFavorit(int favorit) {
		this.favorit = favorit;
	}

	public void setFavoriten(HashMap<Integer, Vector<String>> favoriten) {
		this.favoriten = favoriten;
	}

	public void setFontColor(String color) {
		this.fontColor = color;
	}

	public void setGeoCoordinate(double[] geoCoordinate) {
		this.geoCoordinate = geoCoordinate;
	}

	public void setInitialKvp(int initialKvp) {
		this.initialKvp = initialKvp;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public void setNavigateTo(String navigateTo) {
		this.navigateTo = navigateTo;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setPv(String pv) {
		this.pv = pv;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setStart(String start) {
		this.start = start;
	}

	/**
	 * sets the initial function of the application
	 *
	 * @param startFunction
	 *            the startfunction
	 */
	public void setStartFunction(int startFunction) {
		this.startFunction = startFunction;
	}

	public void setTicketkaufResponse(String ticketkaufResponse) {
		this.ticketkaufResponse = ticketkaufResponse;
	}

	public void setTopseller(int topseller) {
		this.topseller = topseller;
	}

	public void setTopsellers(HashMap<Integer, String> topsellers) {
		this.topsellers = topsellers;
	}

	public void setValidFromDate(long time) {
		this.validFromDate = time;
	}

	public void setWebViewTitle(String webViewTitle) {
		this.webViewTitle = webViewTitle;
	}

	public void setWebViewUrl(String webViewUrl) {
		this.webViewUrl = webViewUrl;
	}
}
