/*
 * Builds the XML body of one service call and encodes it for sending. The constructor stores the
 * arguments, takes the uid from the database when none is given and immediately calls
 * buildRequest. buildRequest picks the credential value and its type code from the PIN and renders
 * the XML into requestXml. ServiceRequester later reads getEncodingMode for the header and calls
 * prepareBody, which turns requestXml into plain, encrypted or base64 form. Both methods use the
 * same test-host switch and chooseEncoding, so header and body agree.
 */
package de.norlalin.htd.android.lib.network;

import android.content.Context;
import android.text.TextUtils;

import de.norlalin.efm.client.common.xml.XmlElement;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.api.oauth.Token;
import de.norlalin.htd.android.lib.api.oauth.TokenManager;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.sys4.lib.ByteCodec;
import de.norlalin.sys4.lib.Md5Digest;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Network layer object for ProcA service requests.
 */
public class ServiceRequest {

    private final String pin;
    private final String processName;
    private final String target;
    private final String scode;
    private final boolean plainRequest;
    /**
     * Initialised before the constructor body runs, so the database lookup and buildRequest can
     * use it.
     */
    private Context appContext = ConnectorRouter.getAppContext();
    private String uid;
    private List<File> files;

    /**
     * Set by buildRequest and rewritten by prepareBody.
     */
    private String requestXml = null;

    /**
     * Valid encoding modes for requests.
     */
    public enum EncodingMode {
        /**
         * getEncodingMode returns the ordinal, so the order here fixes the numbers sent: BASE64 is
         * 0, ENCRYPTED is 1 and PLAIN is 2.
         */
        BASE64, ENCRYPTED, PLAIN
    }

    /**
     * Request constructor method
     *
     * @param processName name of the Proca process
     * @param s scode, that represents the object that is sent to the Proca
     * @param t target object
     * @param u UID
     * @param p PIN
     */
    public ServiceRequest(String processName, String s, String t, String u, String p, boolean plainRequest) {
        this.processName = processName;

        this.scode = s;
        this.target = t;

        this.pin = p;

        if (StringUtils.isValid(u)) {
            this.uid = u;
        } else {
            this.uid = HandyTicketDatabase.getInstance(appContext).getConfigValue("uid");
        }

        this.plainRequest = plainRequest;

        // The XML is built once here, so the time stamp, locale and device data are those at
        // construction.
        buildRequest();
    }

    /**
     * An empty PIN is replaced by the stored one. Any value that is not 32 characters long is
     * replaced by its MD5 hex digest, and a 32-character value is taken as a digest already. For
     * example "1234" becomes its 32-character digest, while null gives an empty string.
     */
    private String hashPin(String pin) {
        if (pin != null) {
            if (pin.length() == 0) {
                // read pin from preferences and send this pin (as md5
                // hash)
                pin = AppPrefs.getPreferences().getString("STORED_PIN", "");
            }

            // if this is not a md5 hash, build it
            if (pin.length() != 32) {
                pin = new Md5Digest(pin).getHexDigest();
            }
        } else {
            pin = "";
        }

        return pin;
    }

    public String getScode() {
        return scode;
    }

    /**
     * Must match prepareBody, which returns the raw XML under the same condition. ServiceRequester
     * uses this value to pick the body charset and the E-CODE header.
     */
    public int getEncodingMode() {
        if (ServerUrls.isConfiguredTestHost() && AppPrefs.getTurnOffRequestsEncoding()) {
            return EncodingMode.PLAIN.ordinal();
        } else {
            return chooseEncoding().ordinal();
        }
    }

    public List<File> getFiles() {
        return files;
    }

    public String getPin() {
        return pin;
    }

    public String getProcessName() {
        return processName;
    }

    /**
     * Will choose which encoding to use on the data that will be sent with the current request.
     *
     * @return 1 = encrypted
     * 0 = base64 encoded
     */
    private EncodingMode chooseEncoding() {
        // Only requests carrying both a PIN and a uid are encrypted; the encrypted body prepends
        // the uid, see CipherManager.encrypt.
        if (StringUtils.isValid(pin) && StringUtils.isValid(uid)) {
            // These processes are always sent base64 encoded.
            if (getProcessName().equals("generic.FreischaltenProzess") || getProcessName().equals("logpay.LogpayTicketPurchaseProcess")) {
                return EncodingMode.BASE64;
            }

            return EncodingMode.ENCRYPTED;
        } else {
            return EncodingMode.BASE64;
        }
    }

    public void buildRequest() {
        String p;
        String uidEncryptionMode;

        // The PIN length picks the credential. A value over 50 characters is treated as a token
        // and sent with type code 1024, a shorter PIN is sent as its hash with type 2, and no PIN
        // sends an empty value with type 0.
        if (StringUtils.isValid(pin)) {
            if (pin.length() > 50) {
                // jwt token
                Token storedToken = AppPrefs.getStoredToken();
                // The stored token is refreshed when none is stored or when it is not expired. An
                // expired token, or a failed refresh, sends the PIN value unchanged.
                if (storedToken == null || !storedToken.isExpired()) {
                    // Refresh the stored token.
                    Response<Token> tokenResponse = new TokenManager().refreshStoredToken();

                    if (tokenResponse != null && tokenResponse.body() != null) {
                        p = tokenResponse.body().getAccessToken();
                    } else {
                        p = this.pin;
                    }
                } else {
                    p = this.pin;
                }
                uidEncryptionMode = "1024";

            } else {
                // md5 hash of the PIN
                p = hashPin(pin);
                uidEncryptionMode = "2";
            }
        } else {
            p = "";
            uidEncryptionMode = "0";
        }

        // Plain requests leave alias and scode empty with type 0, whatever the PIN was.
        if (plainRequest) {
            requestXml = buildRequestXml(processName, scode, target, "", "", "0");
        } else {
            requestXml = buildRequestXml(processName, scode, target, uid, p, uidEncryptionMode);
        }

        // The request holds the credentials, so only its process name is logged.
        LogHelper.info("HttpsRequestHandler", processName);
        LogHelper.info("HttpsRequestHandler", "mservice-----------------------------------------------------");
    }

    /**
     * Both the portal rename and the base64 branch overwrite requestXml, so the returned text is
     * also kept in the object.
     */
    public String prepareBody() {
        if (processName.equals("web.SachsenPriceInfoProzess") || processName.equals("generic.SachsenPurchaseProcess")) {
            // For these two processes only, every occurrence of the portal name is swapped.
            requestXml = requestXml.replace("handyPortal", "snmobilPortal");
        }

        if (ServerUrls.isConfiguredTestHost() && AppPrefs.getTurnOffRequestsEncoding()) {
            return requestXml;
        }

        // Encrypt request if possible.
        if (chooseEncoding() == EncodingMode.ENCRYPTED) {
            // A NoKeyException or an empty result from encrypt falls through and returns the
            // unencrypted XML.
            try {
                String encrypted = CipherManager.getInstance().encrypt(requestXml);
                if (!TextUtils.isEmpty(encrypted)) {
                    return encrypted;
                }
            } catch (CipherManager.NoKeyException e) {
                e.printStackTrace();
            }
        } else if (chooseEncoding() == EncodingMode.BASE64) {
            // Create base64 encoded request and prepend prefix
            String base64e = ByteCodec.encode(requestXml.getBytes());
            // The body becomes a length prefix built from the library version, then a '#', then
            // the base64 text.
            requestXml = AppPrefs.prefixLength(DeviceInfo.getInstance(appContext).getLibVersion()) + "#" + base64e;
        }

        // Either the encryption failed (plain request as fallback)
        // or the base64 encoded request was built.
        return requestXml;
    }

    /**
     * action is the process name, data the scode, alias the target, p the credential and t its
     * type code.
     */
    private String buildRequestXml(String action, String data, String alias, String uid, String p, String t) {
        String language = Locale.getDefault().getLanguage();

        XmlElement mserviceRequest = new XmlElement("mserviceRequest");
        mserviceRequest.setAttribute("version", "2.0.2");
        mserviceRequest.setAttribute("responseEncoding", "UTF-8");

        // portal
        XmlElement portal = new XmlElement("portal");
        portal.setAttribute("name", "handyPortal");

        // The stored TARIF_STRUKTUR_VERSION preference wins; the manifest value is used only when
        // that preference is not valid.
        String tsVersion = ConnectorRouter.getPreferenceValue("TARIF_STRUKTUR_VERSION");
        if (!StringUtils.isValid(tsVersion)) {
            tsVersion = ManifestConfig.getInstance(appContext).getTmsConfig();
        }
        portal.setAttribute("version", tsVersion);

        Calendar time = Calendar.getInstance();
        portal.setAttribute("triggerTime", DateUtil.formatDatePadded(time) + " " + DateUtil.formatTimeOfDayPadded(time));
        portal.addElement(new XmlElement("data"));

        mserviceRequest.addElement(portal);

        // device
        DeviceInfo deviceInfo = DeviceInfo.getInstance(appContext);

        XmlElement deviceElem = new XmlElement("device");
        deviceElem.setAttribute("deviceId", deviceInfo.getDeviceId());
        deviceElem.setAttribute("deviceName", deviceInfo.getDeviceModel());
        deviceElem.setAttribute("deviceTyp", deviceInfo.getOsName());
        deviceElem.setAttribute("osVersion", deviceInfo.getOsVersion());
        deviceElem.setAttribute("appVersion", deviceInfo.getLibVersion());
        deviceElem.setAttribute("externalVersion", deviceInfo.getAppVersionName());

        deviceElem.setAttribute("appName", deviceInfo.getAppName());

        mserviceRequest.addElement(deviceElem);

        // process
        XmlElement processes = new XmlElement("processes");
        XmlElement process = new XmlElement("process");
        process.setAttribute("id", "proc01");
        process.setAttribute("lang", language);
        process.setAttribute("act", action);
        process.setAttribute("appVersion", deviceInfo.getLibVersion());
        process.setAttribute("externalVersion", deviceInfo.getAppVersionName());

        // ident
        XmlElement identElem = new XmlElement("ident");

        XmlElement aliasElem = new XmlElement("alias", uid);
        identElem.addElement(aliasElem);

        XmlElement scodeElem = new XmlElement("scode", p);
        scodeElem.setAttribute("type", t);
        identElem.addElement(scodeElem);
        process.addElement(identElem);

        XmlElement dataElem;
        // With a target, the scode is wrapped by AppPrefs.buildXmlElement under that alias.
        // Without one, the scode is pasted into the data element as raw markup, so it must already
        // be a well-formed fragment or parsing fails.
        if (alias != null) {
            dataElem = new XmlElement("data");
            dataElem.addElement(XmlElement.parse(AppPrefs.buildXmlElement(alias, data, null, null)));
        } else {
            dataElem = XmlElement.parse("<data>" + data + "</data>");
        }

        process.addElement(dataElem);

        processes.addElement(process);

        mserviceRequest.addElement(processes);

        return mserviceRequest.toString();
    }

    public void setFiles(List<File> f) {
        files = f;
    }
}
