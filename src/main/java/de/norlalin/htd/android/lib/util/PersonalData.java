/*
 * Holds one user's profile (salutation, names, birth date, phone, email, address, payment data and
 * control media) and converts it from and to XML. parseUserData walks a DOM node and fills the
 * fields, with parseAddress and parsePayment handling the nested adress and bez elements. toXml
 * writes the fields back as an element string built with XmlSerializer.wrapElement. The person
 * values live in a PaymentDetails object and the payment values in a PaymentMethod, so the getters
 * and setters here map readable names onto those fields. equals and hashCode cover the same set of
 * fields, which keeps the two consistent.
 */
package de.norlalin.htd.android.lib.util;

import static de.norlalin.htd.android.lib.util.XmlSerializer.getNodeText;
import static de.norlalin.htd.android.lib.util.XmlSerializer.wrapElement;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PersonalData {
	public Address address = new Address();
	/**
	 * Holds the person's fields, not payment data: salutation in type, last name in bankName,
	 * first name in number, birth date in validUntil, email in cvc and phone number in expiry.
	 */
	public PaymentDetails personInfo = new PaymentDetails();
	/**
	 * Holds the payment data; type selects the branch in toXml and is one of BEZ_LEV,
	 * BEZ_CREDITCARD or BEZ_PREPAID when set by parsePayment.
	 */
	public PaymentMethod paymentInfo = new PaymentMethod();
	public String controlMediaType = "";
	/**
	 * Null means no control media date; toXml then leaves out cmDate.
	 */
	public Date controlMediaDate = null;
	public String controlMediaNumber = "";

	/**
	 * The node may be the userData element's parent or the userData element itself; see
	 * parseUserData.
	 */
	public PersonalData(Node node) {
		parseUserData(node);
	}

	public PersonalData() {
	}

	/**
	 * Same value as getFirstNameText: the first name kept in personInfo's number field.
	 */
	public String getFirstName() {
		return this.personInfo.getNumber();
	}

	public String getPostalCode() {
		return this.address.zipCode;
	}

	/**
	 * Builds the payment, address, email and control media blocks first, then prefixes the name
	 * fields. For example, a prepaid user yields ...<bez><prepaid></prepaid></bez><adress>...,
	 * with the address children in the order city, postalCode, street, houseNr, addInfo, country.
	 */
	public String toXml(final boolean forCardLoader) {
		String xml = "";
		final String paymentType = this.paymentInfo.type;
		// paymentInfo.type must be non-null here, because a switch on a null String throws
		// NullPointerException.
		switch (paymentType) {
		case "BEZ_LEV":
			String lev = "";
			lev = lev + wrapElement("IBAN", this.paymentInfo.iban);
			lev = lev + wrapElement("BIC", this.paymentInfo.bic);
			lev = lev
					+ wrapElement("accountOwner", this.paymentInfo.description);
			lev = lev + wrapElement("noEmail", this.paymentInfo.comment);
			// Inside lev the order is IBAN, BIC, accountOwner, noEmail, then sepaMandat.
			lev = wrapElement("lev",
					lev + wrapElement("sepaMandat", this.paymentInfo.label));
			xml = xml + lev;
			break;
		case "BEZ_CREDITCARD":
			String credit = "";
			credit = credit + wrapElement("ccOwner", this.paymentInfo.holder);
			credit = credit
					+ wrapElement("ccNumber", this.paymentInfo.cardNumber);
			credit = credit
					+ wrapElement("ccIssuer", this.paymentInfo.cardType);
			credit = credit + wrapElement("cvc", this.paymentInfo.cvc);
			// The card expiry goes through DateUtil.formatEndOfMonthIso, the same formatter used
			// for cmDate.
			credit = wrapElement(
					"cc",
					credit
							+ wrapElement("expireDate", DateUtil
									.formatEndOfMonthIso(this.paymentInfo
											.validUntil)));
			xml = xml + credit;
			break;
		case "BEZ_PREPAID":
			String prepaid = wrapElement("prepaid", "");
			xml = xml + prepaid;
			break;
		// An unknown or empty type is logged and leaves bez empty, producing <bez></bez>.
		default:
			LogHelper.verbose("ChangePersData",
					"- getAsXML - Unexpected payment type.");
			break;
		}

		// Wrap payment.
		xml = wrapElement("bez", xml);

		// Address
		String adress = "";
		adress = adress + wrapElement("city", this.address.city);
		adress = adress + wrapElement("postalCode", this.address.zipCode);
		adress = adress + wrapElement("street", this.address.street);
		adress = adress + wrapElement("houseNr", this.address.houseNumber);
		adress = adress + wrapElement("addInfo", this.address.extra);
		adress = wrapElement("adress",
				adress + wrapElement("country", this.address.country));
		xml = xml + adress;

		// Email
		String email = wrapElement("email", this.personInfo.getCvc());
		xml = xml + email;

		// Control media
		String media = "";
		media = media + wrapElement("cmNumber", this.controlMediaNumber);
		media = media + wrapElement("cmType", this.controlMediaType);
		// cmNumber and cmType are always written; cmDate is written only when a date is set.
		if (this.controlMediaDate != null) {
			media = media
					+ wrapElement("cmDate", DateUtil
							.formatEndOfMonthIso(this.controlMediaDate));
		}
		media = wrapElement("controlMedia", media);
		xml = xml + media;

		// Name
		String salutation = wrapElement("anrede", this.personInfo.getType());

		String lastName = wrapElement("name", this.personInfo.getBankName());

		String firstName = wrapElement("vorname", this.personInfo.getNumber());

		// BirthDate
		String birthDate = "";
		// A birth date is optional; with none set, the birthDate element is left out entirely.
		if (this.personInfo.getValidUntil() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(this.personInfo.getValidUntil());
			birthDate = wrapElement("birthDate",
					DateUtil.formatIsoDateOptionalTime(cal, false));
		}

		// Name and birth date come first, then payment, address, email and control media.
		return salutation + lastName + firstName + birthDate + xml;
	}

	public void setExpireDate(Date expireDate) {
		this.paymentInfo.validUntil = expireDate;
	}

	public void setCountry(String country) {
		this.address.country = country;
	}

	public String getCity() {
		return this.address.city;
	}

	/**
	 * Equal only to another object of exactly this class. Compares address and paymentInfo by
	 * their own equals, then the person fields and the three control media fields, treating two
	 * nulls as equal. The phone number kept in personInfo's expiry field is not compared.
	 * personInfo must be non-null on both sides, as its getters are called directly.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || PersonalData.class != o.getClass()) {
			return false;
		}
		PersonalData other = (PersonalData) o;
		if (this.address != null ? !this.address.equals(other.address)
				: other.address != null) {
			return false;
		}
		if (this.paymentInfo != null ? !this.paymentInfo
				.equals(other.paymentInfo) : other.paymentInfo != null) {
			return false;
		}
		if (this.personInfo.getBankName() != null ? !this.personInfo
				.getBankName().equals(other.personInfo.getBankName())
				: other.personInfo.getBankName() != null) {
			return false;
		}
		if (this.personInfo.getNumber() != null ? !this.personInfo.getNumber()
				.equals(other.personInfo.getNumber()) : other.personInfo
				.getNumber() != null) {
			return false;
		}
		if (this.personInfo.getValidUntil() != null ? !this.personInfo
				.getValidUntil().equals(other.personInfo.getValidUntil())
				: other.personInfo.getValidUntil() != null) {
			return false;
		}
		if (this.personInfo.getCvc() != null ? !this.personInfo.getCvc()
				.equals(other.personInfo.getCvc()) : other.personInfo.getCvc() != null) {
			return false;
		}
		if (this.controlMediaDate != null ? !this.controlMediaDate
				.equals(other.controlMediaDate) : other.controlMediaDate != null) {
			return false;
		}
		if (this.controlMediaType != null ? !this.controlMediaType
				.equals(other.controlMediaType) : other.controlMediaType != null) {
			return false;
		}
		if (this.controlMediaNumber != null ? !this.controlMediaNumber
				.equals(other.controlMediaNumber)
				: other.controlMediaNumber != null) {
			return false;
		}
		return this.personInfo.getType() != null ? this.personInfo.getType()
				.equals(other.personInfo.getType())
				: other.personInfo.getType() != null ? false : true;
	}

	public void setControlMediaType(String type) {
		this.controlMediaType = type;
	}

	public String getCountry() {
		return this.address.country;
	}

	public void setHouseNr(String houseNr) {
		this.address.houseNumber = houseNr;
	}

	/**
	 * Combines the same fields as equals, in the same order, with the multiplier 31 and a null
	 * field counting as 0, so equal objects get equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = this.address != null ? this.address.hashCode() : 0;
		result = 31 * result
				+ (this.paymentInfo != null ? this.paymentInfo.hashCode() : 0);
		result = 31
				* result
				+ (this.personInfo.getBankName() != null ? this.personInfo
						.getBankName().hashCode() : 0);
		result = 31
				* result
				+ (this.personInfo.getNumber() != null ? this.personInfo
						.getNumber().hashCode() : 0);
		result = 31
				* result
				+ (this.personInfo.getValidUntil() != null ? this.personInfo
						.getValidUntil().hashCode() : 0);
		result = 31 * result
				+ (this.personInfo.getCvc() != null ? this.personInfo.getCvc().hashCode() : 0);
		result = 31 * result
				+ (this.controlMediaDate != null ? this.controlMediaDate.hashCode() : 0);
		result = 31
				* result
				+ (this.controlMediaType != null ? this.controlMediaType
						.hashCode() : 0);
		result = 31
				* result
				+ (this.controlMediaNumber != null ? this.controlMediaNumber
						.hashCode() : 0);
		return 31 * result + (this.personInfo.getType() != null ? this.personInfo.getType().hashCode() : 0);
	}

	public void setCcNumber(String ccNumber) {
		this.paymentInfo.cardNumber = ccNumber;
	}

	public void setCcOwner(String ccOwner) {
		this.paymentInfo.holder = ccOwner;
	}

	public void setCcIssuer(String ccIssuer) {
		this.paymentInfo.cardType = ccIssuer;
	}

	public String getHouseNr() {
		return this.address.houseNumber;
	}

	public String getCcNumber() {
		return this.paymentInfo.cardNumber;
	}

	public String getCcOwner() {
		return this.paymentInfo.holder;
	}

	public String getCcIssuer() {
		return this.paymentInfo.cardType;
	}

	public String getCvc() {
		return this.paymentInfo.cvc;
	}

	public Date getExpireDate() {
		return this.paymentInfo.validUntil;
	}

	public void setIban(String iban) {
		this.paymentInfo.iban = iban;
	}

	public void setAccountOwner(String accOwner) {
		this.paymentInfo.description = accOwner;
	}

	public void setPaymentType(String paymentType) {
		this.paymentInfo.type = paymentType;
	}

	public void setStreet(String street) {
		this.address.street = street;
	}

	public String getAccountOwner() {
		return this.paymentInfo.description;
	}

	public void setPostalCode(String postalCode) {
		this.address.zipCode = postalCode;
	}

	public String getLastName() {
		return this.personInfo.getBankName();
	}

	public String getFirstNameText() {
		return this.personInfo.getNumber();
	}

	public String getStreet() {
		return this.address.street;
	}

	public PaymentDetails getPersonInfo() {
		return this.personInfo;
	}

	public void setCity(String city) {
		this.address.city = city;
	}

	public void setControlMediaNumber(String controlMediaNumber) {
		this.controlMediaNumber = controlMediaNumber;
	}

	public Date getBirthDate() {
		return this.personInfo.getValidUntil();
	}

	/**
	 * The email goes into personInfo's cvc field; setCvc instead writes the card code in
	 * paymentInfo.
	 */
	public void setEmail(String email) {
		this.personInfo.setCvc(email);
	}

	public String getControlMediaNumber() {
		return this.controlMediaNumber;
	}

	public void setLastName(String lastName) {
		this.personInfo.setBankName(lastName);
	}

	public String getEmail() {
		return this.personInfo.getCvc();
	}

	public Date getControlMediaDate() {
		return this.controlMediaDate;
	}

	public String getControlMediaType() {
		return this.controlMediaType;
	}

	/**
	 * Reads personInfo's expiry field, where parseUserData stores phoneNumber.
	 */
	public String getPhoneNumber() {
		return this.personInfo.getExpiry();
	}

	public void setCvc(String cvc) {
		this.paymentInfo.cvc = cvc;
	}

	/**
	 * Parses the text with DateUtil.parseExpiryDate, as parsePayment does for the expireDate
	 * element.
	 */
	public void setExpireDateText(String expiryDateText) {
		this.paymentInfo.validUntil = DateUtil.parseExpiryDate(expiryDateText);
	}

	public void setBic(String bic) {
		this.paymentInfo.bic = bic;
	}

	public void setNoEmail(String noEmail) {
		this.paymentInfo.comment = noEmail;
	}

	public void setSepaMandat(String sepaMandat) {
		this.paymentInfo.label = sepaMandat;
	}

	public void setSepaReference(String sepaReference) {
		this.paymentInfo.reference = sepaReference;
	}

	public String getBic() {
		return this.paymentInfo.bic;
	}

	public String getNoEmail() {
		return this.paymentInfo.comment;
	}

	public String getSepaMandat() {
		return this.paymentInfo.label;
	}

	public String getIban() {
		return this.paymentInfo.iban;
	}

	public void setFirstNameText(String firstName) {
		this.personInfo.setNumber(firstName);
	}

	public String getPaymentType() {
		return this.paymentInfo.type;
	}

	public void setControlMediaDate(Date controlMediaDate) {
		this.controlMediaDate = controlMediaDate;
	}

	/**
	 * Fills fields from the children of the first child named userData, or from the node's own
	 * children when there is none. Known element names overwrite the matching field, so a repeated
	 * element leaves the last value; unknown ones are only logged at verbose level. Fields whose
	 * elements are absent keep their current values.
	 */
	public void parseUserData(Node node) {
		NodeList userDataProps = node.getChildNodes();
		for (int i = 0; i < userDataProps.getLength(); i++) {
			Node currentData = userDataProps.item(i);
			if (currentData.getNodeName().equals("userData")) {
				userDataProps = currentData.getChildNodes();
				break;
			}
		}
		for (int i = 0; i < userDataProps.getLength(); i++) {
			Node currentData = userDataProps.item(i);
			// Skips whitespace text, comments and other non-element children that sit between the
			// elements.
			if (currentData.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String dataName = currentData.getNodeName();
			String date;
			Calendar tmpDate;
			switch (dataName) {
			case "adress":
				parseAddress(currentData);
				break;
			case "anrede":
				this.personInfo.setType(getNodeText(currentData));
				break;
			case "name":
				this.personInfo.setBankName(getNodeText(currentData));
				break;
			case "vorname":
				this.personInfo.setNumber(getNodeText(currentData));
				break;
			case "phoneNumber":
				this.personInfo.setExpiry(getNodeText(currentData));
				break;
			case "birthDate":
				date = getNodeText(currentData);
				// Text that fails StringUtils.isValid leaves the birth date unchanged instead of
				// being parsed.
				if (StringUtils.isValid(date)) {
					tmpDate = DateUtil.parseXmlDateTime(date);
					this.personInfo.setValidUntil(tmpDate.getTime());
				}
				break;
			case "email":
				this.personInfo.setCvc(getNodeText(currentData));
				break;
			case "bez":
				parsePayment(currentData);
				break;
			case "controlMedia":
				// Reads the nested cmType, cmNumber and cmDate elements; cmDate gets the same
				// validity check as birthDate.
				NodeList cms = currentData.getChildNodes();
				for (int j = 0; j < cms.getLength(); j++) {
					Node cm = cms.item(j);
					if (cm.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					String cmName = cm.getNodeName();
					String tmpStr;
					switch (cmName) {
					case "cmType":
						this.controlMediaType = getNodeText(cm);
						break;
					case "cmNumber":
						this.controlMediaNumber = getNodeText(cm);
						break;
					case "cmDate":
						tmpStr = getNodeText(cm);
						if (StringUtils.isValid(tmpStr)) {
							tmpDate = DateUtil.parseXmlDateTime(tmpStr);
							this.controlMediaDate = tmpDate.getTime();
						}
						break;
					default:
						LogHelper.verbose("ChangePersData",
								"Unexpected element in <controlMedia>.");
					}
				}
				break;
			default:
				LogHelper.verbose("ChangePersData",
						"Unexpected element in <userDataType>.");
				break;
			}
		}
	}

	/**
	 * Copies each known child of an adress element into address; an unknown child is logged as an
	 * error and skipped.
	 */
	public final void parseAddress(Node node) {
		NodeList props = node.getChildNodes();
		for (int j = 0; j < props.getLength(); j++) {
			Node prop = props.item(j);
			if (prop.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String propName = prop.getNodeName();
			switch (propName) {
			case "country":
				this.address.country = getNodeText(prop);
				break;
			case "houseNr":
				this.address.houseNumber = getNodeText(prop);
				break;
			case "postalCode":
				this.address.zipCode = getNodeText(prop);
				break;
			case "street":
				this.address.street = getNodeText(prop);
				break;
			case "city":
				this.address.city = getNodeText(prop);
				break;
			case "addInfo":
				this.address.extra = getNodeText(prop);
				break;
			default:
				LogHelper.error("ChangePersData",
						"Unexpected element in <adress>.");
			}
		}
	}

	/**
	 * Sets the payment type from the children of bez: prepaid, lev or cc. With several of them the
	 * last one wins, and no recognised child leaves the type as it was. Only the matching lev or
	 * cc branch fills its fields, and fields of other payment kinds are not cleared.
	 */
	public final void parsePayment(Node bezData) {
		for (int j = 0; j < bezData.getChildNodes().getLength(); j++) {
			Node payment = bezData.getChildNodes().item(j);
			if (payment.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String paymentName = payment.getNodeName();
			switch (paymentName) {
			case "prepaid":
				this.paymentInfo.type = "BEZ_PREPAID";
				break;
			case "lev":
				this.paymentInfo.type = "BEZ_LEV";
				NodeList lev = payment.getChildNodes();
				for (int i = 0; i < lev.getLength(); i++) {
					Node sep = lev.item(i);
					if (sep.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					String sepName = sep.getNodeName();
					switch (sepName) {
					case "BIC":
						this.paymentInfo.bic = getNodeText(sep);
						break;
					case "IBAN":
						this.paymentInfo.iban = getNodeText(sep);
						break;
					case "accountOwner":
						this.paymentInfo.description = getNodeText(sep);
						break;
					case "sepaMandat":
						this.paymentInfo.label = getNodeText(sep);
						break;
					case "noEmail":
						this.paymentInfo.comment = getNodeText(sep);
						break;
					default:
						LogHelper.error("ChangePersData",
								"Unexpected element in <lev>.");
					}
				}
				break;
			case "cc":
				NodeList cc;
				this.paymentInfo.type = "BEZ_CREDITCARD";
				cc = payment.getChildNodes();
				for (int i = 0; i < cc.getLength(); i++) {
					Node sep = cc.item(i);
					if (sep.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					String sepName = sep.getNodeName();
					switch (sepName) {
					case "cvc":
						this.paymentInfo.cvc = getNodeText(sep);
						break;
					case "ccOwner":
						this.paymentInfo.holder = getNodeText(sep);
						break;
					case "ccIssuer":
						this.paymentInfo.cardType = getNodeText(sep);
						break;
					case "ccNumber":
						this.paymentInfo.cardNumber = getNodeText(sep);
						break;
					// The expireDate text is turned into a Date by DateUtil.parseExpiryDate.
					case "expireDate":
						this.paymentInfo.validUntil = DateUtil
								.parseExpiryDate(getNodeText(sep));
						break;
					default:
						LogHelper.error("ChangePersData",
								"Unexpected element in <cc>.");
					}
				}
				break;
			default:
				LogHelper
				.verbose("ChangePersData",
						"Unexpected type of payment type (element in <bez>).");
			}
		}
		// Logs the resulting type at info level, which writes it to the file log.
		LogHelper.info("ChangePersData", this.paymentInfo.type);
	}

	public String getSalutation() {
		return this.personInfo.getType();
	}
	public Address getAddress() {
		return this.address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public void setBirthDate(Date birthDate) {
		this.personInfo.setValidUntil(birthDate);
	}

	public void setSalutation(String salutation) {
		this.personInfo.setType(salutation);
	}

	public void setPersonInfo(PaymentDetails personInfo) {
		this.personInfo = personInfo;
	}

	/**
	 * Builds a new instance instead of calling Object.clone. Address and personInfo are rebuilt
	 * through their copy constructors, and the control media date becomes a new Date with the same
	 * time.
	 */
	@Override
	public PersonalData clone() {
		PersonalData clone = new PersonalData();
		clone.setAddress(new Address(getAddress()));
		clone.setPersonInfo(new PaymentDetails(getPersonInfo()));
		clone.paymentInfo = this.paymentInfo;
		// A blank control media type or number, as StringUtils.isBlank judges it, becomes an empty
		// string; other values are copied character by character.
		clone.controlMediaType = StringUtils.isBlank(this.controlMediaType) ? "" : String.copyValueOf(this.controlMediaType.toCharArray());
		clone.controlMediaDate = this.controlMediaDate == null ? null : new Date(this.controlMediaDate.getTime());
		clone.controlMediaNumber = StringUtils.isBlank(this.controlMediaNumber) ? "" : String.copyValueOf(this.controlMediaNumber.toCharArray());
		return clone;
	}
}
