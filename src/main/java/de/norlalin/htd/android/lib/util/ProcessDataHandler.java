/*
 * Turns each XML answer of the mobile service into process-wide state held in public static
 * fields, which screens read back through the getters and take methods. handleResponse is the
 * entry point. It swaps a missing or foreign root for a timeout error document, then sends an
 * error attribute to handleErrorResponse and an exception element to handleExceptions. Otherwise
 * it dispatches every result's payload by node name to parsers that fill fields or write to the
 * database, shared preferences or files. A second pass over the same answer stores news messages,
 * whatever the outcome. Errors share one pending slot that setError overwrites and the take
 * methods clear.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftMessage;
import de.norlalin.htd.android.lib.coupons.CouponBalanceResponse;
import de.norlalin.htd.android.lib.coupons.CouponCashInResponse;
import de.norlalin.htd.android.lib.coupons.CouponListResponse;
import de.norlalin.htd.android.lib.coupons.CouponPurchaseResponse;
import de.norlalin.htd.android.lib.coupons.CouponVerifyResponse;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.flexticket.FlexTicketSubscriptionStatusResponse;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.monheim.MonheimUserStatus;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.network.ErrorResponse;
import de.norlalin.htd.android.lib.network.ServiceRequest;
import de.norlalin.htd.android.lib.network.XmlResponseParser;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceAgInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionListener;
import de.norlalin.htd.android.lib.sachsen.ui.PriceInfoOffersResponse;
import de.norlalin.htd.android.lib.wswabo.AboNewContractResponse;
import de.norlalin.htd.android.lib.wswabo.AboStatusContractResponse;
import de.norlalin.htd.android.lib.wswabo.AboTransferContractResponse;
import de.norlalin.htd.android.lib.xml.region.ListOrganisation;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;
import de.norlalin.htd.android.payment.PaymentMethodsResponse;
import de.norlalin.htd.android.payment.logpay.model.CheckoutPaymentResponse;
import de.norlalin.htd.android.payment.logpay.model.PaymentMethodType;
import de.norlalin.sys4.lib.ByteCodec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessDataHandler
{

    /**
     * Filled from a changeUserDataResponse; resetState sets it back to null.
     */
    public static PersonalData personalData;
    /**
     * Filled from a direktPaymentResponse; resetState clears it.
     */
    public static DirectPaymentResponse directPaymentResponse;
    
    /**
     * Built from a registerProzessResponse, right after saveHeStatus has read the same element.
     * getKvpConfig dereferences it, so it must be set before that call and again after resetState.
     */
    public static ModeResponse modeResponse;
    /**
     * Replaced by any of the three fetch*PaymentMethods answers; resetState clears it.
     */
    public static PaymentMethodsResponse paymentMethodsResponse;
    public static CheckoutPaymentResponse checkoutPaymentResponse;
    public static CheckoutPaymentInfo checkoutPaymentInfo;
    public static AboStatusContractResponse aboStatusContractResponse;
    public static AboNewContractResponse aboNewContractResponse;
    public static AboTransferContractResponse aboTransferContractResponse;
    public static CouponPurchaseResponse couponPurchaseResponse;
    public static CouponVerifyResponse couponVerifyResponse;
    public static CouponCashInResponse couponCashInResponse;
    public static CouponBalanceResponse couponBalanceResponse;
    public static CouponListResponse couponListResponse;
    public static PriceInfoOffersResponse priceInfoOffersResponse;
    public static FlexTicketSubscriptionStatusResponse flexTicketSubscriptionStatusResponse;
    /**
     * The single pending error slot. setError overwrites it, so when one answer yields several
     * errors only the last survives, and takeErrorResponse or takeErrorText hands it out once.
     */
    public static ErrorResponse errorResponse;
    public static PriceInfo priceInfo;
    public static PriceAgInfo priceAgInfo;

	/**
	 * Replaced as a whole by parseOrganisationList and never null after that call, because a
	 * failed deserialization yields an empty list.
	 */
	public static List<OrgListEntry> organisationList = new ArrayList<OrgListEntry>();
	public static List<OrgListEntry> organisationEntries = new ArrayList<OrgListEntry>();
	
	/**
	 * Refilled in place by parseGisObjects, so a list obtained earlier through getGisObjects shows
	 * the new entries.
	 */
	public static List<GisObject> gisObjects = new ArrayList<GisObject>();

	/**
	 * Replaced with a fresh list on every directPaymentMethods answer, so types from an older
	 * answer never mix with newer ones.
	 */
	public static ArrayList<PaymentMethodType> paymentMethodTypes = new ArrayList<PaymentMethodType>();
    /**
     * Keyed by the verbund id that is current while the fetchMerchantIdProcessResponse is handled;
     * getMerchantId looks up the id current at read time.
     */
    public static HashMap<Integer, String> merchantIds = new HashMap<Integer, String>();

	/**
	 * Raw text of the first child of the balance answer, kept as a string and not parsed as a
	 * number.
	 */
	public static String balance = "";
	
	/**
	 * Text from a requestPINProcessResponse, or "" until one arrives.
	 */
	public static String requestPin = "";
	public static String templateVersion = "";
	public static String entitlementStatus = "";
	/**
	 * Set from the redirectUrl child of a checkout or add-payment-method answer, and kept until
	 * the next such answer.
	 */
	public static String redirectUrl = "";
	public static String customerId = "";
	public static String clientToken = "";
	public static String closeAccountText = "";
	/**
	 * Handed out once by takePspUrl, which leaves it null rather than "".
	 */
	public static String pspUrl = "";
	public static String sachsenOffers = "";

	// Ticket sync
	public static boolean flag = false;
	/**
	 * True when the last timetable answer held at least one connection.
	 */
	public static boolean fromConnectionSearch = false;

	/**
	 * Taken from the canBuy child of the entitlement answer and parsed with Boolean.parseBoolean,
	 * so any text but "true" (case ignored) gives false.
	 */
	public static boolean canBuy = false;
	/**
	 * Parsed the same way from a newRegisterResponse.
	 */
	public static boolean newRegister = false;
    /**
     * Parsed from the first text of a setCustomerProcessResponse.
     */
    public static boolean customerSet = false;
    /**
     * Set from a closeAccountProcess answer; when false, closeAccountText holds the text the
     * server sent.
     */
    public static boolean accountClosed = false;

	// Control Questions
    public static HashMap<String, String> controlQuestions = new HashMap<String, String>();
 	
	// Customer status
	public enum CustomerRegistrationState
	{
		REGISTERED,
        NOTREGISTERED,
        IS_MNO,
		UNKNOWN;

		/**
		 * Only REGISTERED counts, so IS_MNO, NOTREGISTERED and UNKNOWN all give false.
		 */
		public boolean isRegistered() { return this == REGISTERED; }
	};

    /**
     * Three-way result of parseStatus, used for the user and address completion checks.
     */
    public enum CompletionStatus
    {
        OK,
        NOT_COMPLETED,
        UNKNOWN
    }

	/**
	 * Stays UNKNOWN until a checkCustomerRegisteredProcessResponse arrives. A reply other than the
	 * three known values leaves the previous state in place, and resetState puts UNKNOWN back.
	 */
	public static CustomerRegistrationState registrationState = CustomerRegistrationState.UNKNOWN;
	/**
	 * Both completion states come from one checkUserCompletedProcessResponse and stay UNKNOWN if
	 * their child is missing.
	 */
	public static CompletionStatus userCompletedStatus = CompletionStatus.UNKNOWN;
	public static CompletionStatus addressCompletedStatus = CompletionStatus.UNKNOWN;
	
	/* Features */
	public static OrganisationFeatures organisationFeatures = new OrganisationFeatures();

    /**
     * Get payment methods as obtained from the response to fetchPaymentMethods
     * @return Response object.
     */
    public static PaymentMethodsResponse getPaymentMethods(){
        // Null until a payment methods answer arrives, and null again after resetState.
        return paymentMethodsResponse;
    }
		
	public static String getRequestPin(){
		return requestPin;
	}

	public static PriceInfo getPriceInfo(){
		return priceInfo;
	}

    public static PriceInfoOffersResponse getPriceInfoOffers(){
        return priceInfoOffersResponse;
    }

	public static String getRedirectUrl(){
		return redirectUrl;
	}
	
    public static KvpConfig getKvpConfig(){
        // Throws a NullPointerException when no registerProzessResponse has been handled since
        // start or since the last resetState.
        return modeResponse.getUnitInfo();
    }

    public static ModeResponse getModeResponse(){
        return modeResponse;
    }

	public static String getSachsenOffers() { return sachsenOffers; }

	public static List<OrgListEntry> getOrganisationEntries(){
		return organisationEntries;
	}

	public static CheckoutPaymentInfo getCheckoutPaymentInfo(){
        return checkoutPaymentInfo;
    }
	
	public static String getTemplateVersion(){
		return templateVersion;
	}

	public static PriceAgInfo getPriceAgInfo(){
		return priceAgInfo;
	}

	/**
	 * Reads the URL and clears it in one step, so a second call returns null. Before any PSP
	 * answer it returns "".
	 */
	public static String takePspUrl(){
		String tempPsp = pspUrl;
		pspUrl = null;
		return tempPsp;
	}

	public static CompletionStatus getUserCompletedStatus(){
        return userCompletedStatus;
    }

	public static PersonalData getPersonalData()
    {

        // Null before any changeUserDataResponse and after resetState.
        return personalData;
    }
	
	public static boolean isCustomerSet()
	{
		return customerSet;
	}
	
	public static boolean isCanBuy()
	{
		return canBuy;
	}
			
	public static boolean isNewRegister()
	{
		return newRegister;
	}
	
	/**
	 * Drops the customer-bound data (registration state, personal data, payment data, mode and
	 * features) for a new session. The pending error and the other answers keep their values;
	 * reset clears the error.
	 */
	public static void resetState()
	{
		registrationState = CustomerRegistrationState.UNKNOWN;
		personalData = null;
		directPaymentResponse = null;
        modeResponse = null;
        paymentMethodsResponse = null;
		organisationFeatures = new OrganisationFeatures();
	}

	/**
	 * Drops the pending error before a request whose reader must see only its own answer. Fetched
	 * data, such as the organisation features and the registration state, keep their values.
	 */
	public static void reset()
	{
		errorResponse = null;
	}

    /**
     * Matching is exact and case-sensitive, so "ok" or "OK " give UNKNOWN. A null status throws,
     * because a switch on a String dereferences it.
     */
    public static CompletionStatus parseStatus(String status){
        switch (status){
            case "OK":
                return CompletionStatus.OK;
            case "NOT_COMPLETED":
                return CompletionStatus.NOT_COMPLETED;
            default:
                return CompletionStatus.UNKNOWN;
        }
    }

	/**
	 * The expected shape is mserviceResponse, then one wrapper, then result items, each holding
	 * one payload element whose name picks the handler below.
	 */
	public static void handleResponse(Element root, ServiceRequest sr)
	{
		Context appcontext = AppContext.getApplication();
		String errorCode = null;
	
		Node element = null;
		NodeList exceptionList = null;
		NodeList pages = null;

        // A null root, or one with another name, is replaced by a synthetic answer with error="1"
        // and the localized timeout text, so it goes down the error path below like any server
        // error.
        if (root == null || (root.getNodeName() != null && !root.getNodeName().equals("mserviceResponse"))){

            String errXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>" + ConnectorRouter.getAppContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";
            root = XmlResponseParser.parse(errXml);
        }

		// For the synthetic timeout answer the first child is the error element, and its children
		// are the text nodes.
		pages = root.getFirstChild().getChildNodes();

		// The DOM returns "" for a missing attribute, so errorCode is never null here.
		errorCode = root.getAttribute("error");
		exceptionList = root.getElementsByTagName("exception");

        // The error path wipes any stored price for a failed price request so that a stale price
        // is not shown. Version-template downloads set no pending error.
        if (StringUtils.isValid(errorCode)){

            // error!
            clearPriceInfo(sr.getProcessName());

            if (sr.getScode() == null || !sr.getScode().contains("downloadVersionTemplate"))
                handleErrorResponse(root, sr);
        } else {

            // A reply without an error attribute can still carry exception elements, and these
            // take the place of normal payload handling.
            if (exceptionList != null && exceptionList.getLength() > 0) {

                // error!
                handleExceptions(exceptionList);
            }

            else {
                // Some branches compare with equals and some with contains. Order matters where
                // one name holds another: "downloadFileList" is tested before "downloadFile",
                // which would also match a file-list request.
                for (int i = 0; i < pages.getLength(); i++) {
                    element = pages.item(i);

                    element = element.getFirstChild();

                    // equals is used here, so only the exact element name counts.
                    if (element.getNodeName().equals("listOrganisation")) {
                        parseOrganisationList(element);
                    } else if (element.getNodeName().equals("stylingInfo")) {
                        storeStyling(element);
                    } else if (element.getNodeName().equals("download")) {
                        // Download answers share the element name "download", so the request's own
                        // scode decides what the blob is.
                        if (sr.getScode().contains("downloadLogo")) {
                            downloadLogo(element, sr);
                        } else if (sr.getScode().contains("downloadTarife")) {
                            // Takes the text between `kvpId="` and the next quote. For an scode
                            // containing kvpId="42" this gives "42" and then 42.
                            String kvpIdText = sr.getScode().split("kvpId=\"")[1];
                            kvpIdText = kvpIdText.substring(0, kvpIdText.indexOf("\""));
                            int kvpId = Integer.parseInt(kvpIdText);

                            // While the connector router is active the tariff is only loaded into
                            // the tariff manager and not written to the database.
                            if (ConnectorRouter.isActive())
                                downloadTarifs(element, kvpId, false);
                            else
                                downloadTarifs(element, kvpId, true);
                        } else if (sr.getScode().contains("downloadVersionTemplate")) {
                            parseVersionTemplate(element);
                        } else if (sr.getScode().contains("downloadTemplate")) {
                            downloadTemplates(element);
                        } else if (sr.getScode().contains("downloadFileList")) {
                            downloadFileList(element);
                        } else if (sr.getScode().contains("downloadFile")) {
                            downloadFile(element, sr);
                        } else if (sr.getScode().contains("downloadStoerungsmeldung")) {
                            downloadDisruptions(element);
                        }
                    } else if (element.getNodeName().contains("auskunftProzessResponse")) {

                        // AuskunftManager parses and holds the connections; the flag below is
                        // derived from what it keeps.
                        AuskunftManager.handleAuskunftResponse(element);
                        fromConnectionSearch = !AuskunftManager.getVerbindungen().isEmpty();
                    } else if (element.getNodeName().contains("hstmonProzessResponse")) {

                        AuskunftManager.handleHstmonResponse(element);
                    } else if (element.getNodeName().contains("preisAuskunftProzessResponse")
                            || element.getNodeName().contains("aboPreisAuskunftProzessResponse")) {

                        // The price and the subscription price answer both produce a PriceInfo and
                        // replace the previous one.
                        priceInfo = new PriceInfo(element);
                    } else if (element.getNodeName().contains("direktPaymentResponse")) {

                        directPaymentResponse = new DirectPaymentResponse(element);
                    } else if (element.getNodeName().contains("psaProzessResponse")) {

                        AuskunftManager.handlePsaResponse(element);
                    } else if (element.getNodeName().contains("getVBAuskunftIDResponse")) {

                        NodeList local_pages = element.getChildNodes();

                        for (int j = 0; j < local_pages.getLength(); j++) {

                            element = local_pages.item(j);

                            if (element.getNodeName().contains("requestID")) {
                                element = element.getChildNodes().item(0);
                                element.getNodeValue();

                                break;
                            }
                        }

                    } else if (element.getNodeName().contains("nutzerFreischalten")) {

                        // Each known child is saved as a database config value under the keys
                        // "uid", "key", "pkvp" and "agbs". Matching uses contains, so any child
                        // name holding one of these words is taken. The value is the child's first
                        // text node.
                        NodeList local_pages = element.getChildNodes();

                        for (int j = 0; j < local_pages.getLength(); j++) {

                            element = local_pages.item(j);

                            if (element.getNodeName().contains("freischaltCode")) {
                                element = element.getChildNodes().item(0);
                                String uid = element.getNodeValue();

                                HandyTicketDatabase db = HandyTicketDatabase.getInstance(appcontext);

                                db.setConfigValue("uid", uid);
                            } else if (element.getNodeName().contains("cryptoKey")) {
                                element = element.getChildNodes().item(0);
                                String key = element.getNodeValue();

                                HandyTicketDatabase db = HandyTicketDatabase.getInstance(appcontext);

                                db.setConfigValue("key", key);
                            } else if (element.getNodeName().contains("orgId")) {
                                element = element.getChildNodes().item(0);
                                String pkvp = element.getNodeValue();

                                HandyTicketDatabase db = HandyTicketDatabase.getInstance(appcontext);

                                db.setConfigValue("pkvp", pkvp);
                            } else if (element.getNodeName().contains("agbs")) {
                                element = element.getChildNodes().item(0);
                                String agbs = element.getNodeValue();

                                HandyTicketDatabase db = HandyTicketDatabase.getInstance(appcontext);

                                db.setConfigValue("agbs", agbs);
                            }
                        }

                    } else if (element.getNodeName().contains("ticketErwerbsProzessResponse")
                        || element.getNodeName().contains("subscriptionTicketProcessResponse")) {

                        // The assignment stores the new PriceAgInfo in the field, and
                        // setPriceAgInfo then saves, tags and confirms each ticket it carries.
                        setPriceAgInfo(priceAgInfo = new PriceAgInfo(element));
                    } else if (element.getNodeName().contains("getKontostandProzessResponse")) {

                        // item(0) is the text node of the first child element.
                        balance = element.getChildNodes().item(0).getNodeValue();
                    } else if (element.getNodeName().contains("syncTicketResponse")) {

                        // Tickets sync'en

                        syncTickets(element);
                    } else if (element.getNodeName().contains("stornoBestaetigung")) {

                        LogHelper.info("ProcessDataHandler", "Stornierung best\u00e4tigt");

                        // Clears the ticket notification text once the cancellation is confirmed.
                        NotificationHandler.getInstance(appcontext.getApplicationContext()).updateTicketNotification("");
                    } else if (element.getNodeName().contains("manageNewsProzessResponse")) {
                        // Meldungen werden weiter unten verarbeiten
                    } else if (element.getNodeName().contains("tarifVersionResponse")) {

                        storeTarifVersion(element);
                    } else if (element.getNodeName().contains("retrievePinProzessResponse")) {
                        // "0" means no error. "1" and "2" set their localized errors, and any
                        // other value sets none.
                        if (element.getFirstChild().getNodeValue().compareTo("0") != 0) {
                            if (element.getFirstChild().getNodeValue().compareTo("1") == 0) {
                                // inkonsistente pin daten
                                setError(new ErrorResponse(appcontext.getString(R.string.err_inkonsistent)));
                            } else if (element.getFirstChild().getNodeValue().compareTo("2") == 0) {
                                // nutzer nicht aktiv
                                setError(new ErrorResponse(appcontext.getString(R.string.err_inactive)));
                            }
                        }
                    } else if (element.getNodeName().contains("changeUserDataResponse")) {

                        LogHelper.debug("ProcessDataHandler", "Got user response.");
                        personalData = new PersonalData(element);
                    } else if (element.getNodeName().contains("registerProzessResponse")) {

                        // saveHeStatus has to read this element first; ModeResponse then parses
                        // the same element.
                        saveHeStatus(element);
                        modeResponse = new ModeResponse(element);
                    } else if (element.getNodeName().contains("requestPINProcessResponse")) {

                        // First child's first text node; an element with no text would make
                        // item(0) null and throw.
                        requestPin = element.getFirstChild().getChildNodes().item(0).getNodeValue();
                    } else if (element.getNodeName().contains("newRegisterResponse")) {

                        String flagText = element.getFirstChild().getChildNodes().item(0).getNodeValue();
                        newRegister = Boolean.parseBoolean(flagText);
                    } else if (element.getNodeName().contains("fetchOrganisationFeaturesProcessResponse")) {

                        // Replaces the features as a whole, so features missing from the answer
                        // take their defaults in OrganisationFeatures.
                        organisationFeatures = new OrganisationFeatures(element);
                    } else if (element.getNodeName().contains("pruefeBonitaetsProzessResponse")) {

                        // The children are read in order. A score of true stops the scan, so an
                        // errMsg after it is ignored. A false score does not stop it.
                        NodeList children = element.getChildNodes();

                        for (int j = 0; j < children.getLength(); j++) {

                            Node child = children.item(j);
                            if (child.getNodeName().compareTo("score") == 0) {

                                boolean isTrue = Boolean.parseBoolean(child.getFirstChild().getNodeValue());

                                if (isTrue)
                                    break;
                            } else if (child.getNodeName().compareTo("errMsg") == 0) {

                                String errCode = child.getFirstChild().getNodeValue();

                                // An unknown code keeps this generic text with a trailing space,
                                // then ": " and the detail text are added. It ends as "<generic> :
                                // <detail>", and the unknown code itself is not shown.
                                String errString = appcontext.getString(R.string.err_schufa_fehlercode) + " ";

                                if (errCode.compareTo("ERR_SCHUFA_SCORE_NIEDRIG") == 0)
                                    errString = appcontext.getString(R.string.err_schufa_score_niedrig);
                                else if (errCode.compareTo("ERR_SCHUFA_SCORE_KEIN") == 0)
                                    errString = appcontext.getString(R.string.err_schufa_score_kein);
                                else if (errCode.compareTo("ERR_SCHUFA_VORBEHALT_ADRESSE") == 0)
                                    errString = appcontext.getString(R.string.err_schufa_vorbehalt_adresse);
                                else if (errCode.compareTo("ERR_SCHUFA_COUNT") == 0)
                                    errString = appcontext.getString(R.string.err_schufa_count);
                                else if (errCode.compareTo("ERR_SCHUFA_GENERIC") == 0)
                                    errString = appcontext.getString(R.string.err_schufa_generic);

                                errString += ": " + appcontext.getString(R.string.err_schufa_text);

                                setError(new ErrorResponse(errString));
                            }
                        }
                    } else if (element.getNodeName().equals("pruefeBlacklistProzessResponse")) {

                        // process the blacklist response

                        NodeList children = element.getChildNodes();

                        for (int j = 0; j < children.getLength(); j++) {

                            Node child = children.item(j);

                            // Only the literal text "false" sets the error; any other value,
                            // "FALSE" included, sets none.
                            if (child.getNodeName().equals("success")) {

                                String isTrue = child.getFirstChild().getNodeValue();

                                if (isTrue.equals("false"))
                                    setError(new ErrorResponse(appcontext.getString(R.string.err_blacklist_text)));
                            }
                        }
                    } else if (element.getNodeName().equals("gis")) {

                        parseGisObjects(element);
                    } else if (element.getNodeName().equals("controlQuestionResponse")) {

                        // A fresh map for each answer, so questions missing from the latest answer
                        // disappear. Every child must be an element with id and value descendants,
                        // or the cast or lookup fails. A repeated id keeps its last value.
                        controlQuestions = new HashMap<String, String>();

                        NodeList children = element.getChildNodes();

                        for (int j = 0; j < children.getLength(); j++) {

                            Element child = (Element) children.item(j);

                            Node id = child.getElementsByTagName("id").item(0);
                            Node value = child.getElementsByTagName("value").item(0);

                            controlQuestions.put(id.getTextContent(), value.getTextContent());
                        }
                    } else if (element.getNodeName().equals("getEntitlementInfoProcessResponse")) {

                        // status and canBuy are read separately; a missing child keeps the value
                        // from the previous answer.
                        NodeList children = element.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {

                            Node child = children.item(j);

                            if (child.getNodeName().equals("status")) {
                                entitlementStatus = child.getTextContent();
                            } else if (child.getNodeName().equals("canBuy")) {

                                boolean canBuyValue = Boolean.parseBoolean(child.getTextContent());

                                canBuy = canBuyValue;
                            }
                        }
                    } else if (element.getNodeName().equals("fetchPaymentMethodsUnifiedResponse")
                            || element.getNodeName().equals("fetchAboPaymentMethodsResponse")
                            || element.getNodeName().equals("fetchCiboPaymentMethodsResponse")) {
                        // The three kinds of payment method answer share one response type and one
                        // field, so the latest of them wins.
                        paymentMethodsResponse = new PaymentMethodsResponse(element);
                    } else if(element.getNodeName().equals("checkUserCompletedProcessResponse")){
                        NodeList children = element.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++){
                            if ("userCompleted".equals(children.item(j).getNodeName())){
                                userCompletedStatus = parseStatus(children.item(j).getTextContent());
                            } else if ("addressCompleted".equals(children.item(j).getNodeName())){
                                addressCompletedStatus = parseStatus(children.item(j).getTextContent());
                            }
                        }
                    } else if (element.getNodeName().equals("checkoutCustomerMethodProcessResponse")
                            || element.getNodeName().equals("addPaymentMethodProcessResponse")){

                        // The checkout and add-payment-method answers fill the same two fields; a
                        // child that is missing leaves the earlier value.
                        NodeList children = element.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {

                            Node child = children.item(j);

                            if (child.getNodeName().equals("redirectUrl")) {
                                redirectUrl = child.getTextContent();
                            } else if (child.getNodeName().equals("kundeId")) {
                                customerId = child.getTextContent();
                            }
                        }
                    } else if (element.getNodeName().equals("checkCustomerRegisteredProcessResponse")) {

                        // The first child's first node carries the code text.
                        String success = element.getFirstChild().getChildNodes().item(0).getTextContent();

                        if (success.equals("OK"))
                            registrationState = CustomerRegistrationState.REGISTERED;
                        else if (success.equals("NOT_REGISTERED"))
                            registrationState = CustomerRegistrationState.NOTREGISTERED;
                        else if (success.equals("IS_MNO")){
                            registrationState = CustomerRegistrationState.IS_MNO;
                        }
                    } else if (element.getNodeName().equals("setCustomerProcessResponse")) {

                        String flagText = element.getFirstChild().getChildNodes().item(0).getNodeValue();
                        // Boolean.parseBoolean yields false for null or any text but "true".
                        customerSet = Boolean.parseBoolean(flagText);
                    } else if (element.getNodeName().equals("checkoutPaymentResponse")) {
                        checkoutPaymentResponse = new CheckoutPaymentResponse(element);
                    } else if (element.getNodeName().equals("fetchSubscriptionTextsProcessResponse")) {

                        checkoutPaymentInfo = new CheckoutPaymentInfo(element);
                    } else if (element.getNodeName().equals("directPaymentMethods")) {
                        // Only children that PaymentMethodType recognizes are kept; unknown names
                        // are skipped, not reported.
                        paymentMethodTypes = new ArrayList<PaymentMethodType>();
                        NodeList children = element.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {
                            String nodeName = children.item(j).getNodeName();
                            if (PaymentMethodType.isKnownType(nodeName)) {
                                paymentMethodTypes.add(new PaymentMethodType(nodeName));
                            }
                        }
                    } else if (element.getNodeName().equals("generateClientTokenProcessResponse")) {

                        clientToken = element.getFirstChild().getChildNodes().item(0).getTextContent();
                    } else if (element.getNodeName().equals("closeAccountProcess")) {

                        // The first child holds the success flag. On failure the second child's
                        // first node holds the text shown to the user.
                        boolean success = Boolean.parseBoolean(element.getFirstChild().getChildNodes().item(0).getNodeValue());
                        accountClosed = success;
                        if (!success){
                            closeAccountText = element.getChildNodes().item(1).getChildNodes().item(0).getTextContent();
                        }
                    } else if(element.getNodeName().equals("newAboContractProcessResponse")){

                        // XmlUtil.deserialize maps the element onto the given class; the cast
                        // assumes it returns that type.
                        aboNewContractResponse = (AboNewContractResponse) XmlUtil.deserialize(AboNewContractResponse.class, element);

                    } else if(element.getNodeName().equals("transferAboContractProcessResponse")){

                        aboTransferContractResponse = (AboTransferContractResponse) XmlUtil.deserialize(AboTransferContractResponse.class, element);
                    } else if(element.getNodeName().equals("getAboContractStatusProcessResponse")){

                        aboStatusContractResponse = (AboStatusContractResponse) XmlUtil.deserialize(AboStatusContractResponse.class, element);
                    } else if(element.getNodeName().equals("logpayPspResponse")) {

                        NodeList children = element.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {

                            Node child = children.item(j);

                            if (child.getNodeName().equals("urlToPsp")) {
                                // With several urlToPsp children the last one wins.
                                pspUrl = child.getTextContent();
                            }
                        }
                    } else if (element.getNodeName().equals("couponPurchaseProcessResponse")) {
                        couponPurchaseResponse = (CouponPurchaseResponse) XmlUtil.deserialize(CouponPurchaseResponse.class, element);
                    } else if (element.getNodeName().equals("verifyCouponCodeProcessResponse")) {
                        couponVerifyResponse = (CouponVerifyResponse) XmlUtil.deserialize(CouponVerifyResponse.class, element);
                    } else if (element.getNodeName().equals("cashinCouponProcessResponse")) {
                        couponCashInResponse = (CouponCashInResponse) XmlUtil.deserialize(CouponCashInResponse.class, element);
                    } else if (element.getNodeName().equals("getUserCouponBalanceProcessResponse")) {
                        couponBalanceResponse = (CouponBalanceResponse) XmlUtil.deserialize(CouponBalanceResponse.class, element);
                    } else if (element.getNodeName().equals("purchasedCouponsListProcessResponse")) {
                        couponListResponse = (CouponListResponse) XmlUtil.deserialize(CouponListResponse.class, element);
                    } else if (element.getNodeName().equals("getMhpUserStatusResponse")) {
					    MonheimUserStatus monheimUserStatus = (MonheimUserStatus) XmlUtil.deserialize(MonheimUserStatus.class, element);
                    } else if (element.getNodeName().equals("fetchMerchantIdProcessResponse")) {
                        // First text of the first child element.
                        String merchantId = element.getFirstChild().getChildNodes().item(0).getNodeValue();
                        //Store merchant id for verbundId
                        merchantIds.put(VerbundHolder.getVerbundId(), merchantId);
                    } else if (element.getNodeName().equals("fetchSachsenOffersResponse")) {
						// Kept as the raw text value, not parsed.
						sachsenOffers = element.getFirstChild().getChildNodes().item(0).getNodeValue();
                    } else if (element.getNodeName().equals("priceInfoSachsenOffers")) {
						priceInfoOffersResponse = (PriceInfoOffersResponse) XmlUtil.deserialize(PriceInfoOffersResponse.class, element);
                    } else if (element.getNodeName().equals("getSubscriptionStatusProcessResponse")) {
						flexTicketSubscriptionStatusResponse = (FlexTicketSubscriptionStatusResponse) XmlUtil.deserialize(FlexTicketSubscriptionStatusResponse.class, element);
                    }
                }
            }
        }

        /* try to read message content */

        NodeList results = root.getFirstChild().getChildNodes();

        // Runs for every answer, errors included. The element != null check covers items without
        // children, such as the text nodes of the synthetic timeout answer.
        for (int i = 0; i < results.getLength(); i++) {
            element = results.item(i);

            element = element.getFirstChild();

            if (element != null && element.getNodeName().contains("manageNewsProzessResponse")) {
                // Meldungen verarbeiten...
                NodeList mels = element.getChildNodes();

                // Each message child is inserted as its own Message row, and the message
                // notification is refreshed once per answer, not once per message.
                if (mels != null && mels.getLength() > 0) {
                    for (int m = 0; m < mels.getLength(); m++) {
                        // Nachrichten anlegen und pushen

                        LogHelper.info("ProcessDataHandler", "Ahh, eine neue Mitteilung");
                        HandyTicketDatabase db = HandyTicketDatabase.getInstance(appcontext);

                        db.insertMessage(new Message(mels.item(m)));
                    }

                    NotificationHandler.getInstance(appcontext.getApplicationContext()).updateMessageNotification("");
                }
            }
        }

        LogHelper.info("ProcessDataHandler", "mservice-------------------------------------------------");
	}

	/**
	 * Parses the GisResponse XML an generates and stores an array containing all objects with qualities and areas
	 *
	 * @param element GisResponse encapsulated in mserviceResponse etc.
	 */
	public static void parseGisObjects(Node element) {
		gisObjects.clear(); //clear old ones

		NodeList gisEntries = element.getChildNodes();
		for (int i = 0; i < gisEntries.getLength(); i++) { //assuming gisEntries is list of <entry> elements

			Node gis = gisEntries.item(i);
			NamedNodeMap attrs = gis.getAttributes();
			// Every entry needs both an area and a qual attribute; a text node between entries has
			// no attribute map.
			Node areaAttr = attrs.getNamedItem("area");
			Node qualAttr = attrs.getNamedItem("qual");
			gisObjects.add(new GisObject(areaAttr.getNodeValue(), qualAttr.getNodeValue()));
		}
	}

	public static void parseOrganisationList(Node listOrganisationElement) {
		ListOrganisation listOrganisation = (ListOrganisation) XmlUtil.deserialize(ListOrganisation.class, listOrganisationElement);

		// A null result from the deserializer becomes an empty list, so callers of
		// getOrganisationList never see null from this path.
		organisationList = (listOrganisation == null) ? new ArrayList<OrgListEntry>() : listOrganisation.getOrganisationList();
	}

    public static boolean isAccountClosed(){
        return accountClosed;
    }

    /*
     * store template files on filesystem
     *
     */

    public static void downloadTemplates(Node element){

		Context appcontext = AppContext.getApplication();

        NodeList pages = element.getChildNodes();

        for(int i=0;i<pages.getLength();i++)
        {
        	element = pages.item(i);

        	// Non-template children, such as whitespace text, are skipped.
        	if(element.getNodeName().compareTo("template") == 0)
        	{
        		String pv = element.getAttributes().getNamedItem("pv").getNodeValue();
        		String kvp = element.getAttributes().getNamedItem("kvp").getNodeValue();
        		
        		String html = element.getChildNodes().item(0).getNodeValue();
				// kvp and pv are both padded to width 5 by AppPrefs.leftPadString, so each pair
				// gets one stable file name and a later download overwrites it.
				String fileName = "template_" + AppPrefs.leftPadString(kvp, 5)+ "_" + AppPrefs.leftPadString(pv, 5)+".html";
        		
        		// The template body is decoded with ByteCodec before writing, so the file holds
        		// the decoded bytes, not the XML text.
        		FileUtils.writeFile(appcontext, fileName, ByteCodec.decode(html));
        	}
        }
    }

    /*
     * parse the template version
     *
     */

    public static void parseVersionTemplate(Node element){

        NodeList pages = element.getChildNodes();

        for(int i=0;i<pages.getLength();i++)
        {
            element = pages.item(i);

            if(element.getNodeName().compareTo("versionTemplate") == 0)
            {
                // With several versionTemplate children the last one decides the stored version.
                templateVersion = element.getAttributes().getNamedItem("version").getNodeValue();
            }
        }
    }

	/**
	 * Parses the file list and syncs the documents of the active kvp in the database
	 *
	 * @param element
	 *            Node
	 */
	public static void downloadFileList(Node element){

		Vector<Document> fileList = new Vector<>();

		HandyTicketDatabase db = null;
		// Without a stored active kvp the documents are filed under -1.
		int kvpId = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);

		NodeList pages = element.getChildNodes();

		for(int i = 0; i < pages.getLength(); i++){

			element = pages.item(i);

			if (element.getNodeName().compareTo("file") == 0) {

				Document document = new Document(kvpId, element);
				// Each file element becomes a Document bound to the active kvp.
				fileList.add(document);
			}
		}

		db = HandyTicketDatabase.getInstance(AppContext.getApplication());
		// The whole list goes to syncDocuments in one call, including an empty list when the
		// answer had no file entries.
		db.syncDocuments(kvpId, fileList);
	}

    public static void downloadDisruptions(Node element){

        Vector<AuskunftMessage> messages = new Vector<>();

        // As in downloadFileList, -1 is used when no kvp is active.
        int kvpId = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);

        // parse into message array

        NodeList pages = element.getChildNodes();

        for(int i = 0; i < pages.getLength(); i++){

            element = pages.item(i);

            if (element.getNodeName().compareTo("message") == 0) {

                AuskunftMessage message = new AuskunftMessage(element);
                messages.add(message);
            }
        }

        HandyTicketDatabase db = HandyTicketDatabase.getInstance(AppContext.getApplication());
        // The parsed messages go to replaceDisruptions for the active kvp in one call.
        db.replaceDisruptions(kvpId, messages);
    }

    /**
     * parse the whole ticket reference and store it in the local DB
     * @param e syncTicketResponse node
     */

    public static void syncTickets(Node e)
    {
    	// Starts as the device time; a systemDate child overrides it, and the final expiry cleanup
    	// uses whichever value is set.
    	Calendar c = Calendar.getInstance();
    	
        NodeList nodes = e.getChildNodes();

        List<Ticket2> processedTickets = new Vector<>();
        List<String> ticketIDs = new Vector<>();
        Map<String,String> favourites = new HashMap<>();

        SelectionListener sl = new SelectionListener();

        Context appcontext = AppContext.getApplication();
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(appcontext);
        Collection<Ticket2> allTickets = db.getAllTickets();

        // Favourites are read before any deletion, so tickets resent in a full sync get back their
        // favourite. Null, the string "null" and empty values are not kept.
        for (Ticket2 t : allTickets){
            if ((t.getFavorite() != null) && (!t.getFavorite().equals("null")) && (t.getFavorite().length() > 0)){
                favourites.put(t.getTicketId(), t.getFavorite());
            }
        }

        for(int i=0;i<nodes.getLength();i++)
        {
            Node node = nodes.item(i);

            try{
            	// Only for logging; children without a text node throw here, and the exception is
            	// ignored so the sync goes on.
            	LogHelper.debug("ProcessDataHandler", node.getNodeName() + ": " + node.getChildNodes().item(0).getNodeValue());
			} catch (Exception ex){}

            if(node.getNodeName().compareTo("systemDate") == 0)
            {
            	String systemDate = node.getChildNodes().item(0).getNodeValue();
            	// parseXmlDateTime may return null, which the c != null check at the end allows
            	// for.
            	c = DateUtil.parseXmlDateTime(systemDate);
            }
            
            else if(node.getNodeName().compareTo("nutzerName") == 0)
            {
            	String nutzerName = node.getChildNodes().item(0).getNodeValue();
            	// The value goes to a SelectionListener created only for this sync.
            	sl.onSelectionFailed(nutzerName);
            }
            
            else if(node.getNodeName().compareTo("nutzerBirthDate") == 0)
            {
            	String nutzerBirthDate = node.getChildNodes().item(0).getNodeValue();
            	sl.onSelectionChanged(nutzerBirthDate);
            }
            
            else if(node.getNodeName().compareTo("nutzerKMTyp") == 0)
            {
            	String nutzerKMTyp = node.getChildNodes().item(0).getNodeValue();
            	sl.onSelectionCleared(nutzerKMTyp);
            }
            
            else if(node.getNodeName().compareTo("berechtigungen") == 0)
            {
            	// Ticket generieren
            	NodeList pages = node.getChildNodes();

                // Each new ticket gets its confirmation request at once, while it is saved only
                // after all children have been handled.
                for(int j=0;j<pages.getLength();j++)
                {
                	Node local_page = pages.item(j);

                	LogHelper.info("ProcessDataHandler", XmlHelper.nodeToString(local_page));
                	
                	if(local_page.getNodeName().compareTo("berechtigung") == 0)
                	{
	                	Ticket2 t = new Ticket2(local_page);
	
	                    processedTickets.add(t);

	                    // confirmation task

	                    new DownloadTask(null, "generic.TicketBestaetigungProzess").execute(t.getTicketId(), "confirmTicket", CredentialStore.getStoredPin());
	                }
                }
            } else if (node.getNodeName().compareTo("ungueltig") == 0) {

                NodeList pages = node.getChildNodes();

                // Every child is taken to hold a ticket id as its first text node; these barcodes
                // are cleared after the tickets are stored.
                for(int j=0;j<pages.getLength();j++) {

                    Node local_page = pages.item(j);
                    ticketIDs.add(local_page.getChildNodes().item(0).getNodeValue());
                }
            } else if (node.getNodeName().compareTo("ticketsynchronization") == 0) {

                NodeList pages = node.getChildNodes();

                for (int j = 0; j < pages.getLength(); j++) {

                    Node local_page = pages.item(j);

                    // Full sync: every listed ticket is rebuilt with its saved favourite, or ""
                    // when it had none.
                    if (local_page.getNodeName().compareTo("Tickets") == 0) {

                        NodeList tickets = local_page.getChildNodes();

                        for (int k = 0; k < tickets.getLength(); k++) {

                            Node ticket = tickets.item(k);

                            LogHelper.info("ProcessDataHandler", XmlHelper.nodeToString(ticket));

                            if (ticket.getNodeName().compareTo("berechtigung") == 0) {

                                Ticket2 t = new Ticket2(ticket);

                                String fav = favourites.get(t.getTicketId());
                                fav = (fav == null) ? "" : fav;

                                t.setFavorite(fav);

                                processedTickets.add(t);
                            }
                        }

                        // delete all local tickets first
                        db = HandyTicketDatabase.getInstance(appcontext);
                        // The delete runs after parsing but before the stores at the end, so the
                        // tickets gathered in processedTickets, from this list and from any
                        // earlier berechtigungen child, are the ones that remain.
                        db.deleteAllTickets();

                    } else if (local_page.getNodeName().compareTo("TicketsStatus") == 0) {

						// The flag starts false for each status list and is set only on a
						// mismatch.
						setFlag(false);

                        Map<String, String> ticketStatusList = new HashMap<>(); // TicketId -> Status

                        NodeList statusList = local_page.getChildNodes();

                        for (int k=0;k<statusList.getLength();k++) {
                            Element status_element = (Element)statusList.item(k);

                            // Maps TicketId to Status; every child must be an element. A repeated
                            // id keeps its last status.
                            ticketStatusList.put(status_element.getAttribute("TicketId"), status_element.getAttribute("Status"));
                        }

                        // audit the whole ticket status list

                        db = HandyTicketDatabase.getInstance(appcontext);
                        // ticketsMatch compares the whole status map with the database in one
                        // call.
                        boolean syncDone = db.ticketsMatch(ticketStatusList);

                        if (!syncDone) {
							setFlag(true);
							// A mismatch leaves only the loop over this synchronization's
							// children; the outer loop over the other nodes keeps going.
							break;
                        }
                    }
                }
            }
        }
        
        
        // Stores run after the optional delete-all, so a full sync replaces the table with exactly
        // the parsed tickets.
        for(Ticket2 t: processedTickets)
        {
            db = HandyTicketDatabase.getInstance(appcontext);
            
            db.storeTicket(t);
        }

        // clear barcodes of invalid tickets
        for (String s : ticketIDs) {
            db = HandyTicketDatabase.getInstance(appcontext);
            db.clearTicketBarcode(s);
        }

        // delete tickets expired relative to the system date
        if(c != null)
        {
        	db = HandyTicketDatabase.getInstance(appcontext);        
        	db.deleteExpiredTickets(c);
        }

    }

    public static CouponVerifyResponse getCouponVerifyResponse(){
        return couponVerifyResponse;
    }

    public static ArrayList<PaymentMethodType> getPaymentMethodTypes(){
        return paymentMethodTypes;
    }

    public static DirectPaymentResponse getDirectPaymentResponse(){
        return directPaymentResponse;
    }

	/**
	 * Reads the mismatch flag that syncTickets sets from the TicketsStatus audit.
	 */
	public static  boolean isFlag(){
		return flag;
	}

	public static String getEntitlementStatus() {
		return entitlementStatus;
	}

    /**
     * Hands the pending error to one caller and clears the slot, so a second call returns null.
     */
    public static ErrorResponse takeErrorResponse(){
        ErrorResponse tempError = errorResponse;
        errorResponse = null;
        return tempError;
    }

	/**
	 * The pending error text, or "" when none is pending; unlike takeErrorText it stays pending for
	 * the next reader of the same answer.
	 */
	public static String getErrorMessage(){
		return (errorResponse != null) ? errorResponse.getErrorText() : "";
	}

	/**
	 * Like takeErrorResponse but gives only the text, "" when nothing is pending, and still clears
	 * the slot.
	 */
	public static String takeErrorText(){

        ErrorResponse er = errorResponse;
		String errString = (er != null) ? er.getErrorText() : "";
		errorResponse = null;

		return errString;
	}

	public static OrganisationFeatures getOrganisationFeatures()
    {
        return organisationFeatures;
    }

	public static FlexTicketSubscriptionStatusResponse getFlexTicketSubscriptionStatus()
	{
		return flexTicketSubscriptionStatusResponse;
	}

	public static List<GisObject> getGisObjects()
    {
        return gisObjects;
    }

	public static String getBalance() {
		return balance;
	}

	public static String getCustomerId()
	{
		return customerId;
	}

	public static CustomerRegistrationState getRegistrationState()
	{
		return registrationState;
	}

    /**
     * Return the merchant id for the current verbund
     * @return String merchant id if set, else null
     */
    public static String getMerchantId(){
        return merchantIds.get(VerbundHolder.getVerbundId());
    }

	public static List<OrgListEntry> getOrganisationList()
	{
		return organisationList;
	}

	public static String getClientToken()
	{
		return clientToken;
	}

	/**
	 * Matching uses contains, so any child name holding "mode", "msisdn" or "statusBool" is taken.
	 * A missing mode stays 0.
	 */
	public static void saveHeStatus(Node element) {

        NodeList children = element.getChildNodes();
        boolean status = false;
        String msisdn = "";
        int mode = 0;

        for (int j = 0; j < children.getLength(); j++) {

            Node child = children.item(j);
                
            if (child.getNodeName().contains("mode")) {
                child = child.getChildNodes().item(0);
                String modeText = child.getNodeValue();
                // A non-numeric mode text throws a NumberFormatException, which nothing here
                // catches.
                mode = Integer.parseInt(modeText);
            } else if (child.getNodeName().contains("msisdn")) {
                child = child.getChildNodes().item(0);
                msisdn = child.getNodeValue();
            } else if (child.getNodeName().contains("statusBool")) {
                child = child.getChildNodes().item(0);
                String statusText = child.getNodeValue();
                // status is true whenever the text contains "OK" anywhere, for example "OK" or
                // "STATUS_OK".
                status = statusText.contains("OK");
            }
        }

        // Only mode 60 writes to preferences; other modes leave the stored values untouched.
        // Country and operator are reset to "" with each write.
        if (mode == 60) {
			SharedPreferences.Editor prefsEdit = AppPrefs.getPreferences().edit();
            prefsEdit.putBoolean("HE_STATUS", status);
            prefsEdit.putString("HE_MSISDN", msisdn);
            prefsEdit.putString("HE_COUNTRY", "");
            prefsEdit.putString("HE_OPERATOR", "");
            prefsEdit.apply();
        }
	}

	public static String getCloseAccountText(){
		return closeAccountText;
	}

    public static CouponBalanceResponse getCouponBalance(){
        return couponBalanceResponse;
    }
		
	/**
	 * Laedt ein Logo herunter, nutzt dafuer den ServiceRequest sr
	 * 
	 * @param element
	 *            Node
	 * @param sr
	 *            ServiceRequest
	 */
	public static void downloadLogo(Node element, ServiceRequest sr) {
        // Nothing is written when the answer has no blob or an invalid one.
        String blob_data = readBlob(element.getChildNodes());

        if(StringUtils.isValid(blob_data))
		{
	        String kvpStr = sr.getScode();
	        int offset = kvpStr.indexOf("kvpId=\"");
	        // 7 is the length of `kvpId="`, so offset points at the first character of the id. For
	        // an scode containing kvpId="42" the substring is "42".
	        offset += 7;
	        int endOfId = kvpStr.indexOf("\"", offset);

	        int id;

	        try {

	            id = Integer.parseInt(kvpStr.substring(offset, endOfId));
	        } catch (NumberFormatException e) {
	            // A non-numeric id falls back to the current verbund id, so the logo is still
	            // saved under some id.
	            id = VerbundHolder.getVerbundId();
	        }

			// The id is padded to width 5 by AppPrefs.leftPadNumber; a new logo for the same id
			// overwrites the old file.
			String filename = "logo_"+AppPrefs.leftPadNumber(id, 5)+".png";

			FileUtils.writeFile(AppContext.getApplication(), filename, ByteCodec.decode(blob_data));
        }
	}

    public static CheckoutPaymentResponse getCheckoutPaymentResponse(){
        return checkoutPaymentResponse;
    }
	
	public static HashMap<String, String> getControlQuestions()
	{
		return controlQuestions;
	}

	public static CouponListResponse getCouponList(){
        return couponListResponse;
    }

    public static CouponCashInResponse getCouponCashIn(){
        return couponCashInResponse;
    }

	public static void storeStyling(Node element)
	{
		// styling daten verarbeiten und in die db speichern        		        	        		       
		
		StyleInfoTable styleInfo = new StyleInfoTable();
		
		// Styling is filed under the active kvp, or -1 when none is set.
		int kvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
		
		styleInfo.loadFromXml(element);
		
		Context appcontext = AppContext.getApplication();
		
		HandyTicketDatabase.getInstance(appcontext).saveStyling(kvp, styleInfo);
		
		// The colour scheme is reloaded after the save so the theme picks up the new values.
		ThemeStyler.loadColorScheme(appcontext);
	}

	/**
	 * Downloads new tarifs and store to DB
	 * 
	 * @param element
	 *            Node
	 * @param kvpId
	 * @param storeFlag
	 *            Boolean -> if storeFlag (we can store downloaded tarifs to db)
	 */
	public synchronized static void downloadTarifs(Node element, int kvpId, boolean storeFlag) {
        // store tarifs

        String blob_data = readBlob(element.getChildNodes());

        Context appcontext = AppContext.getApplication();

        // update tariff manager connector
        ConnectorRouter.setTariffManager(AppConfig.getInstance(appcontext, false));
        // A fresh AppConfig becomes the tariff manager before the blob is parsed, so the old
        // manager's parsed data is replaced even when storeFlag is false.
        ConnectorRouter.getTariffManager(appcontext).parseConfig(blob_data);

        HandyTicketDatabase db = null;


        if (storeFlag) {

            db = HandyTicketDatabase.getInstance(appcontext);

            // The raw blob is stored, not the parsed form, and it is filed under the kvp taken
            // from the request.
            db.storeTarif(kvpId, blob_data);
        }

        // set kvp references to new id

        AppPrefs.setActiveKvp(appcontext, kvpId);
	}

	/**
	 * Written by syncTickets during a status audit and read through isFlag.
	 */
	public static void setFlag(boolean f){
		flag = f;
	}

    public static AboStatusContractResponse getAboStatus(){
        return aboStatusContractResponse;
    }

    public static AboTransferContractResponse getAboTransferContract(){
        return aboTransferContractResponse;
    }

    /**
     * True when the last timetable reply carried connections, so the ticket screens opened from it
     * belong to a connection search.
     */
    public static boolean isFromConnectionSearch(){
        return fromConnectionSearch;
    }
	
	/**
	 * Process an erroneous servicerequest
	 * 
	 * @param response
	 *            XMLResponse-Document
	 * @param sr
	 *            ServiceRequest
	 */
	public static void handleErrorResponse(Element response, ServiceRequest sr)
	{
		String errorCode = "";
		Node errorText = null;
        Node codeText = null;
		String errorMessage = null;

		errorCode = response.getAttribute("error");

		// Scans the root's direct children for an error element and for a code element that has
		// content.
		for (int j = 0; j < response.getChildNodes().getLength(); j++)
		{
			Node child = response.getChildNodes().item(j);

			if (child.getNodeName().equals("error"))
			{
				errorText = child;
			}
            else if (child.getNodeName().equals("code") && child.hasChildNodes())
            {
                codeText = child;
            }
		}

        int errCode = Integer.parseInt(errorCode);

        if(codeText != null)
        {
            // A code child overrides the attribute; for error="1" with a code child of 17, errCode
            // becomes 17.
            errCode = Integer.parseInt(codeText.getFirstChild().getNodeValue());
        }

		if (errorText != null && errorText.getFirstChild() != null)
		{
			errorMessage = errorText.getFirstChild().getNodeValue();
		}

        String failedProcess = sr.getProcessName();				
        
        ErrorResponse er = null;

		if (errorMessage == null)
		{

			// Without a message text the localized generic error title is used and no code is
			// kept.
			er = new ErrorResponse(AppContext.getApplication().getString(R.string.title_Fehler));
						
		} else {
						
			er = new ErrorResponse(errorMessage, errCode);						        
		}

        // Errors of the timetable and stop monitor processes go to AuskunftManager as a pending
        // message and never reach the shared error slot.
        if (failedProcess.compareTo("generic.AuskunftProzess") == 0 || failedProcess.compareTo("generic.HaltestellenMonitorProzess") == 0) {
            AuskunftManager.setPendingMessage(er.getErrorText());
        } else {
            setError(er);
        }
		
	}

	public static void handleExceptions(NodeList nodes){
		// Only the first exception element is read. Each text child calls setError, so the last
		// one is what remains pending.
		Node exception = nodes.item(0);
		NodeList errors = exception.getChildNodes();
		
		for(int s = 0; s< errors.getLength(); s++){
			
			Node childEl = errors.item(s);
			
			if(childEl.getNodeName().equals("text")){
				
				setError(new ErrorResponse(childEl.getTextContent()));
			}
			
		}
		
	}

	/**
	 * Overwrites any pending error without merging them.
	 */
	public static void setError(ErrorResponse returnError){
		errorResponse = returnError;
	}

	public static void setPriceAgInfo(PriceAgInfo priceInfo){

		// Price and currency are logged joined with no separator.
		LogHelper.info("ProcessDataHandler", priceInfo.getPrice() + priceInfo.getCurrency());
		LogHelper.info("ProcessDataHandler", priceInfo.getAgText());

		Iterator i = priceInfo.getPermissions().iterator();

		Context appContext = AppContext.getApplication();

		while(i.hasNext()){

			Ticket2 t = (Ticket2) i.next();
			// Each ticket is stored with status "0" and the serialized current selection as its
			// favourite, so it can later be matched to that selection.
			t.setStatus("0");

			// The selection is serialized again for each ticket, so all tickets from one purchase
			// share the same favourite text.
			String fav = ConnectorRouter.getSelection().serialize();

			t.setFavorite(fav);

			// store this ticket
			HandyTicketDatabase db = HandyTicketDatabase.getInstance(appContext);

			// The ticket is saved before its confirmation request is started.
			db.storeTicket(t);

			// do confirmation 

			new DownloadTask(null, "generic.TicketBestaetigungProzess").execute(t.getTicketId(), "confirmTicket", CredentialStore.getStoredPin());
		}

		// show popup
		NotificationHandler.getInstance(appContext.getApplicationContext()).updateTicketNotification(appContext.getString(R.string.notify_new_ticket));
	}

    public static CouponPurchaseResponse getCouponPurchase(){
        return couponPurchaseResponse;
    }


	/**
	 * Parses Tarif Version and stores Version in Shared Prefs
	 * 
	 * @param element
	 *            Node
	 */
	public static void storeTarifVersion(Node element) {

        NamedNodeMap attrs;
		SharedPreferences settings = AppPrefs.getPreferences();

		Node nA;
		int kvpId = 0;
		String version = null;

        attrs = element.getAttributes();
        // autocomplete is handled on its own, whether or not kvp and version are present.
        nA = attrs.getNamedItem("autocomplete");

        if (nA != null) {
            // A non-numeric autocomplete value throws here, before the kvp and version are read.
            int time = Integer.parseInt(nA.getNodeValue());
            SharedPreferences.Editor prefsEdit = settings.edit();
            prefsEdit.putInt("AUTOCOMPLETE_WAIT_TIME", time);
            prefsEdit.apply();
        }

        Node kvpAttr = attrs.getNamedItem("kvp");
		Node versionAttr = attrs.getNamedItem("version");

		// Nothing about the tariff version is stored unless both kvp and version are present.
		if (kvpAttr != null && versionAttr != null) {

			/* kvp */

            try {

                kvpId = Integer.parseInt(kvpAttr.getNodeValue());
            } catch (NumberFormatException e) {
                // A non-numeric kvp becomes 0, which then differs from any active kvp but 0 and is
                // treated as a kvp change.
                kvpId = 0;
            }

            version = versionAttr.getNodeValue();

			// Is this the active tm version?

            Context app = AppContext.getApplication();

			// A kvp change writes the kvp, the answer's version and the structure version from the
			// manifest config, all three together.
			if (kvpId != settings.getInt("ACTIVE_KVP", -1)) {
				
				// neuer kvp

				LogHelper.error("ProcessDataHandler", "Kein Aktiver KVP? " + kvpId + ", " + settings.getInt("ACTIVE_KVP", -1));

				// version (incl. tms version) neu setzen
				SharedPreferences.Editor prefsEdit = settings.edit();
				// After a kvp change the new kvp is active even before its tariffs are downloaded.
				prefsEdit.putInt("ACTIVE_KVP", kvpId);
				prefsEdit.putString("ACTIVE_TM_VERSION", version);
				prefsEdit.putString("TARIF_STRUKTUR_VERSION", ManifestConfig.getInstance(app).getTmsConfig());
				prefsEdit.apply();

			}

			else if (version.compareTo(AppConfig.getInstance(app).getVersion()) != 0) {
				
				// neue tarifversion

				// version neu setzen
				SharedPreferences.Editor prefsEdit = settings.edit();
				prefsEdit.putString("ACTIVE_TM_VERSION", version);
				prefsEdit.apply();
			}

		}

	}

	/**
	 * Speichert eine Datei aus einem downloadFile Result
	 * 
	 * @param element
	 *            Node
	 * @param sr
	 *            ServiceRequest
	 */
	public static void downloadFile(Node element, ServiceRequest sr)
	{
        // The scode holds kvpId, fileName and fileType attributes, each read as the text between
        // the first two quotes after its name.
        LogHelper.debug("ProcessDataHandler", sr.getScode());

		try
		{
            String blob_data = readBlob(element.getChildNodes());
            String kvpStr = sr.getScode();
            int offset = kvpStr.indexOf("kvpId");
            offset = kvpStr.indexOf("\"", offset);
            // For kvpId="3" fileName="a.pdf" fileType="pdf" this gives kvp 3, file name "a.pdf"
            // and type "pdf". The leading space in " fileName" and " fileType" keeps the search
            // off other attribute names that merely end in those words.
            offset++;
            int endOfId = kvpStr.indexOf("\"", offset);

            String kvpId = kvpStr.substring(offset, endOfId);
            // A non-numeric kvp throws here and is caught below, so neither the row nor the file
            // is written.
            int kvp = Integer.parseInt(kvpId);

            offset = kvpStr.indexOf(" fileName");
            offset = kvpStr.indexOf("\"", offset);
            offset++;
            endOfId = kvpStr.indexOf("\"", offset);
            String fileName = kvpStr.substring(offset, endOfId);

            offset = kvpStr.indexOf(" fileType");
            offset = kvpStr.indexOf("\"", offset);
            offset++;
            endOfId = kvpStr.indexOf("\"", offset);
            String fileType = kvpStr.substring(offset, endOfId);

            Document doc = new Document(kvp, fileName, fileType);
            // The document row is saved before the file is written. The file goes under
            // doc.getLocalFileName(), not directly under the parsed name.
            doc.saveToDatabase();

            LogHelper.debug("ProcessDataHandler", "fileName = " + doc.getFileName());

            String file_name = doc.getLocalFileName();

            FileUtils.writeFile(AppContext.getApplication(), file_name, ByteCodec.decode(blob_data));
		}
		catch (Exception e)
		{
			// Any failure while parsing, saving or writing is only logged; the caller sees no
			// error.
			LogHelper.errorWithThrowable("ProcessDataHandler", "updateFile", e);
		}
	}

    public static CompletionStatus getAddressCompletedStatus(){
        return addressCompletedStatus;
    }

	/**
	 * Returns the text of the last blob child, or "" when there is none, so the callers' validity
	 * checks see an empty string and not null.
	 */
	public static String readBlob(NodeList nodes) { // Blob Daten parsen
        String destString = "";

        for (int i = 0; i < nodes.getLength(); i++) {
            Node page = nodes.item(i);

            if (page.getNodeName().compareTo("blob") == 0) { // tag blob
                destString = page.getTextContent();
            }
        }

        return destString;
    }

	/**
	 * Only a failed price request clears the stored price. processName must not be null, because a
	 * switch on a String dereferences it.
	 */
	public static void clearPriceInfo(String processName){
		switch (processName){
			case "generic.PreisAuskunftProzess":
				priceInfo = null;
				break;
		}
	}
}
