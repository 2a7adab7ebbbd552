/*
 * Holds the mobile network identity (MSISDN, country, operator, MCC, MNC), which is read from and
 * written to XML as optional attributes of a network element. An object is filled in one of three
 * ways: left empty for the XML parser, built from the device configuration plus values kept in
 * preferences, or copied from a NetworkInfoData record whose MSISDN is normalized at once.
 * getUnifiedMsisdn hides which of these happened by remembering whether the stored number is
 * already normalized.
 */
package de.norlalin.htd.android.lib.model;

import android.content.SharedPreferences;
import android.content.res.Resources;

import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.XmlObject;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Description: Information about the current network connection
 */
@Root(strict = false, name = NetworkInfo.XmlEntries.ENTRY_TAG)
public class NetworkInfo extends XmlObject implements Serializable {

	public static final long serialVersionUID = 1L;

	@Attribute(name = NetworkInfo.XmlEntries.MSISDN, required = false)
	public String msisdn;
	/**
	 * Not an XML attribute and not part of equals or hashCode.
	 */
	public boolean status;
	/**
	 * True only after the NetworkInfoData constructor, meaning msisdn already holds the normalized
	 * form.
	 */
	private boolean msisdnUnified;
	@Attribute(name = NetworkInfo.XmlEntries.COUNTRY, required = false)
	public String country;
	@Attribute(name = NetworkInfo.XmlEntries.OPERATOR, required = false)
	public String operator;
	@Attribute(name = NetworkInfo.XmlEntries.MCC, required = false)
	public int mcc;
	@Attribute(name = NetworkInfo.XmlEntries.MNC, required = false)
	public int mnc;

	public NetworkInfo() {
	}

	public NetworkInfo(final Resources resources) {
		mcc = resources.getConfiguration().mcc;
		mnc = resources.getConfiguration().mnc;

		// An mnc of 65535 is stored as 0, so equality and the serialized mnc both see 0.
		if (mnc == 65535) {
			mnc = 0;
		}

		SharedPreferences settings = AppPrefs.getPreferences();
		this.status = settings.getBoolean("HE_STATUS", false);

		// When the stored status is false, msisdn, country and operator stay null.
		if (this.status) {
			this.msisdn = settings.getString("HE_MSISDN", "");
			this.country = settings.getString("HE_COUNTRY", "");
			this.operator = settings.getString("HE_OPERATOR", "");
		}
	}

	/**
	 * Create a NetworkInfo-Object from the received NetworkInfoData
	 * 
	 * @param data
	 */
	public NetworkInfo(NetworkInfoData data) {
		this.msisdn = getUnifiedMsisdn(NetworkInfoData.getMsisdn2(data));
		this.msisdnUnified = true;
		this.country = NetworkInfoData.getCountry(data);
		this.operator = NetworkInfoData.getOperator(data);
		this.mcc = NetworkInfoData.getMcc(data);
		this.mnc = NetworkInfoData.getMnc(data);
	}

	/**
	 * Blank input gives null. A number starting with 49 has that prefix replaced by 0, so 49123
	 * becomes 0123. Any other number gets 00 in front, so 43123 becomes 0043123.
	 */
	private String getUnifiedMsisdn(final String msisdnData) {
		if (StringUtils.isBlank(msisdnData)) {
			return null;
		} else if (msisdnData.startsWith("49")) {
			return msisdnData.replaceFirst("49", "0");
		} else {
			return "00" + msisdnData;
		}
	}

	public String getUnifiedMsisdn() {
		// Normalizes on each call unless the number was already normalized at construction, so a
		// number is never prefixed twice.
		return msisdnUnified ? this.msisdn : getUnifiedMsisdn(this.msisdn);
	}

	public String getMsisdn() {
		return msisdn;
	}

	public boolean getStatus() {
		return this.status;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || NetworkInfo.class != o.getClass())
			return false;

		NetworkInfo that = (NetworkInfo) o;

		if (mcc != that.mcc)
			return false;
		if (mnc != that.mnc)
			return false;
		if (getMsisdn() != null ? !getMsisdn().equals(that.getMsisdn()) : that.getMsisdn() != null)
			return false;
		if (country != null ? !country.equals(that.country) : that.country != null)
			return false;
		return operator != null ? operator.equals(that.operator) : that.operator == null;
	}

	@Override
	public int hashCode() {
		// Combines the same five fields that equals compares, so equal objects get equal hash
		// codes.
		int result = getMsisdn() != null ? getMsisdn().hashCode() : 0;
		result = 31 * result + (country != null ? country.hashCode() : 0);
		result = 31 * result + (operator != null ? operator.hashCode() : 0);
		result = 31 * result + mcc;
		result = 31 * result + mnc;
		return result;
	}

	/**
	 * The XML-elements of this object
	 */
	class XmlEntries {
		/**
		 * These names are used by the Root and Attribute annotations above; changing one changes
		 * the XML format that is read and written.
		 */
		static final String ENTRY_TAG = "network";

		// Attributes
		private static final String MSISDN = "msisdn";
		private static final String COUNTRY = "country";
		private static final String OPERATOR = "operator";
		private static final String MCC = "mcc";
		private static final String MNC = "mnc";
	}

	/**
	 * Contains information to the current network connection
	 */
	public static final class NetworkInfoData {
		public int mcc;
		public int mnc;
		public String msisdn;
		public String country;
		public String operator;

		// Getter

		public static String getMsisdn2(final NetworkInfoData networkInfoData) {
			return networkInfoData.msisdn;
		}

		public static String getCountry(final NetworkInfoData networkInfoData) {
			return networkInfoData.country;
		}

		public static String getOperator(final NetworkInfoData networkInfoData) {
			return networkInfoData.operator;
		}

		public static int getMcc(final NetworkInfoData networkInfoData) {
			return networkInfoData.mcc;
		}

		public static int getMnc(final NetworkInfoData networkInfoData) {
			return networkInfoData.mnc;
		}
	}
}
