/*
 * Holds one ticket entitlement, filled either from a database cursor row or from an XML DOM
 * element, and exposes it through getters and derived checks. Both constructors route the
 * description through setDescription so the section counts are parsed from its '#'-separated keys.
 * The XML constructor also computes favorite via buildTicketText once every field is read, while
 * the cursor path takes favorite from its column and getFavorite rebuilds it only when empty.
 * buildTicketText turns the numeric tariff fields into bit masks on a pauswahl Ticket2 and returns
 * its serialized form, and getKind classifies the ticket by text found in description and
 * ticketType.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.lib.util.XmlHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dieses Objekt beherbergt eine Berechtigung.
 */
public class Ticket2 {

    /**
     * getKind compares ticketType against this constant's name, so the stored value must match
     * "sachsen" exactly, case included.
     */
    public enum Region2 {sachsen}

    public enum TicketKind {NORMAL, CLIP_TICKET, YTP, FLEX, ABO, SACHSEN}

    /*
     * member fields
     */
    public int id = 0;
    public int kvpId = 0;
    public int pvId = 0;
    public String ticketId = "";
    public String securityFeature = "";
    public String description = "";
    public String price = "";
    public String barcode = "";
    public String purchaseTime = "";
    public String validFrom = "";
    public String validUntil = "";
    public String stornoEnd = "";
    public String favorite = "";
    public String tariffInfo = "";
    /**
     * First and second section counts, parsed from the "21=" and "22=" keys of the description;
     * both fall back to 1.
     */
    public int[] sections = new int[]{1, 1};
    public String logo = "";
    public String credentials1 = "";
    public String credentials2 = "";
    public String credentials3 = "";
    public String controlGraphic = "";
    public String external = "";
    public String status = "";
    /**
     * A value of -1 here means the number was never set; the XML constructor uses 0 instead when a
     * value is present but not numeric.
     */
    public int userType = -1;
    public int comfort = -1;
    public int quality = -1;
    public int area = -1;
    public int time = -1;
    public String plateNumber = "";
    public String fromValue = "";
    public String startZoneId = "";
    public String destZoneId = "";
    public String fromStopId = "";
    public int needFromTo = 0;
    public String fromStop = "";
    public String controlMedium = "";
    public String userName = "";
    public String userBirthday = "";
    public String userMedia = "";
    public String startLocation = "";
    public String secureImage = "";
    public String roomNumber = "";
    public String ticketType = "";

    /**
     * Liest eine Berechtigung aus dem Cursor.
     */
    public Ticket2(final Cursor cursor) {
        // The cursor must sit on a row that holds every column named here; the database names
        // differ from the field names.
        id = cursor.getInt(cursor.getColumnIndex("id"));
        kvpId = cursor.getInt(cursor.getColumnIndex("id_kvp"));
        pvId = cursor.getInt(cursor.getColumnIndex("id_pv"));
        ticketId = cursor.getString(cursor.getColumnIndex("ticketId"));
        securityFeature = cursor.getString(cursor.getColumnIndex("sicherheitsMerkmal"));
        // Goes through setDescription instead of assigning the field so sections is parsed too.
        setDescription(cursor.getString(cursor.getColumnIndex("beschreibung")));
        price = cursor.getString(cursor.getColumnIndex("preis"));
        barcode = cursor.getString(cursor.getColumnIndex("barcode"));
        purchaseTime = cursor.getString(cursor.getColumnIndex("kaufZeitpunkt"));
        validFrom = cursor.getString(cursor.getColumnIndex("gueltigBeginn"));
        validUntil = cursor.getString(cursor.getColumnIndex("gueltigEnde"));
        stornoEnd = cursor.getString(cursor.getColumnIndex("stornoEnde"));
        // The stored text is kept as is; nothing is rebuilt here, and getFavorite calls
        // buildTicketText only if this is null or empty.
        favorite = cursor.getString(cursor.getColumnIndex("favorit"));
        tariffInfo = cursor.getString(cursor.getColumnIndex("tarifinfo"));
        logo = cursor.getString(cursor.getColumnIndex("logo"));
        credentials1 = cursor.getString(cursor.getColumnIndex("credentials01"));
        credentials2 = cursor.getString(cursor.getColumnIndex("credentials02"));
        credentials3 = cursor.getString(cursor.getColumnIndex("credentials03"));
        controlGraphic = cursor.getString(cursor.getColumnIndex("kontrolGrafik"));
        status = cursor.getString(cursor.getColumnIndex("status"));
        userType = cursor.getInt(cursor.getColumnIndex("user"));
        area = cursor.getInt(cursor.getColumnIndex("area"));
        time = cursor.getInt(cursor.getColumnIndex("time"));
        plateNumber = cursor.getString(cursor.getColumnIndex("ident"));
        fromValue = cursor.getString(cursor.getColumnIndex("fromValue"));
        fromStopId = cursor.getString(cursor.getColumnIndex("fromHstId"));
        fromStop = cursor.getString(cursor.getColumnIndex("fromHst"));
        controlMedium = cursor.getString(cursor.getColumnIndex("kontrollmedium"));
        needFromTo = cursor.getInt(cursor.getColumnIndex("needFromTo"));
        comfort = cursor.getInt(cursor.getColumnIndex("komfort"));
        quality = cursor.getInt(cursor.getColumnIndex("quality"));
        startZoneId = cursor.getString(cursor.getColumnIndex("startZoneId"));
        userName = cursor.getString(cursor.getColumnIndex("nutzerName"));
        userBirthday = cursor.getString(cursor.getColumnIndex("nutzerBirthday"));
        userMedia = cursor.getString(cursor.getColumnIndex("nutzerMedia"));
        destZoneId = cursor.getString(cursor.getColumnIndex("zielZoneId"));
        secureImage = cursor.getString(cursor.getColumnIndex("secureImage"));
        startLocation = cursor.getString(cursor.getColumnIndex("startOrt"));
        cursor.getString(cursor.getColumnIndex("startHst"));
        roomNumber = cursor.getString(cursor.getColumnIndex("raumnummer"));
        ticketType = cursor.getString(cursor.getColumnIndex("ticketType"));
        setExternal(cursor.getString(cursor.getColumnIndex("external")));
    }

    public String getLogo() {
        return logo;
    }

    public String getUserMedia() {
        if (StringUtils.isValid(userMedia)) {
            // Removes the label prefixes "Ausweis: " and "Control media: " wherever they occur,
            // leaving only the medium value.
            return userMedia.replace("Ausweis: ", "").replace("Control media: ", "");
        } else {
            return "";
        }
    }

    public String getUserName() {
        return userName;
    }

    public int getNeedFromTo() {
        return needFromTo;
    }

    public int getPvId() {
        return pvId;
    }

    public int getQuality() {
        return quality;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getSecureImage() {
        return secureImage;
    }

    public String getSecurityFeature() {
        return securityFeature;
    }

    public String getStartZoneId() {
        return startZoneId;
    }

    public String getStatus() {
        return status;
    }

    public String getTariffInfo() {
        return tariffInfo;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getTicketType() {
        return ticketType;
    }

    public int getTime() {
        return time;
    }

    public TicketKind getKind() {
        // Checks run in this order and the first match wins: a description holding both "moBiel
        // ClipTicket" and "im Abo" gives CLIP_TICKET. Only the flex check ignores case.
        TicketKind result = TicketKind.NORMAL;
        if (getDescription().contains("moBiel ClipTicket")) {
            result = TicketKind.CLIP_TICKET;
        } else if (getDescription().contains("YoungTicketPLUS")) {
            result = TicketKind.YTP;
        } else if (getDescription().contains("im Abo")) {
            result = TicketKind.ABO;
        } else if (StringUtils.isValid(ticketType) && ticketType.equals(Region2.sachsen.name())) {
            result = TicketKind.SACHSEN;
        } else if (getDescription().toLowerCase().contains("flex25") || getDescription().toLowerCase().contains("flex35")) {
            result = TicketKind.FLEX;
        }
        return result;
    }

    public int getUserType() {
        return userType;
    }

    public int getSecondSection() {
        return sections[1];
    }

    public String getDestZoneId() {
        return destZoneId;
    }

    public boolean isNormal() {
        // Gives the same result as isStandard.
        return getKind() == TicketKind.NORMAL;
    }

    public boolean isUnassigned() {
        // An entitlement counts as unassigned only when it has no kvp id and an empty description.
        return kvpId == 0 && description.equals("");
    }

    public boolean isExternal() {
        // Only the exact lowercase string "true" counts; null or "TRUE" gives false.
        return "true".equals(external);
    }

    public boolean isStandard() {
        return getKind() == TicketKind.NORMAL;
    }

    public boolean isControlL() {
        return !StringUtils.isBlank(getControlMedium()) && getControlMedium().startsWith("L");
    }

    public boolean isNotExpired() {
        // With no usable end time the ticket is treated as not expired.
        if (StringUtils.isValid(validUntil)) {
            Calendar valid = DateUtil.parseXmlDateTime(validUntil);
            return Calendar.getInstance().before(valid);
        } else {
            return true;
        }
    }

    /**
     * Any failure, null and non-numeric text included, yields 0 instead of an exception.
     */
    public final int parseInt(String s) {
        int back;
        try {
            back = Integer.parseInt(s);
        } catch (Exception e) {
            back = 0;
        }
        return back;
    }

    public final void parseSections(String description) {
        try {
            // Example: "Text#21=3#22=2" sets sections to {3, 2}; a description with neither key
            // keeps the current values.
            String[] parts = description.split("#");
            // Anzahl Abschnitte
            for (String s : parts) {
                if (s.startsWith("21=")) {
                    String[] parts2 = s.split("=");
                    sections[0] = Integer.parseInt(parts2[1]);
                }
                if (s.startsWith("22=")) {
                    String[] parts2 = s.split("=");
                    sections[1] = Integer.parseInt(parts2[1]);
                }
            }
        } catch (Exception e) {
            // Wenn irgendwas schief geht, auf eins setzen.
            sections = new int[]{1, 1};
        }
    }

    public void setDescription(String pDescription) {
        // Parsing runs before the field is set, so sections always reflects the string that was
        // passed in.
        parseSections(pDescription);
        description = pDescription;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getDescription() {
        return description;
    }

    public final void setCredentials3(String credentials3) {
        this.credentials3 = credentials3;
    }

    public String getUserBirthday() {
        return userBirthday;
    }

    public String getCredentials1() {
        return credentials1;
    }

    public String getCredentials2() {
        return credentials2;
    }

    public String getCredentials3() {
        return credentials3;
    }

    public String getStornoEnd() {
        return stornoEnd;
    }

    public void setFavorite(String pFavorite) {
        favorite = pFavorite;
    }

    public String getFavorite() {
        // The built text is cached in favorite; when buildTicketText returns "" the rebuild is
        // tried again on the next call.
        if (favorite == null || favorite.length() == 0) {
            favorite = buildTicketText();
        }
        return favorite;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Liefert ein fürs deutsche Bundesgebiet formatiertes Kaufdatum.
     */
    public String getFormattedPurchaseTime() {
        // Reads the purchaseTime field directly, without the validFrom fallback that
        // getPurchaseTime applies.
        Calendar cal = DateUtil.parseXmlDateTime(purchaseTime);
        // Quoted parts are literal text, giving a string shaped like "Ausgestellt am: dd.MM.yyyy
        // um HH:mm Uhr".
        SimpleDateFormat format = new SimpleDateFormat("'Ausgestellt am:' dd.MM.yyyy 'um' HH:mm 'Uhr'", Locale.getDefault());
        return format.format(cal.getTime());
    }

    public String getFromValue() {
        return fromValue;
    }

    public String getFromStop() {
        return fromStop;
    }

    public String getFromStopId() {
        return fromStopId;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Berechtigung [m_Id=" + id + ", m_Kvp=" + kvpId + ", m_Pv=" + pvId + ", m_TicketID=" + ticketId
                + ", m_SicherheitsMerkmal=" + securityFeature + ", m_Beschreibung=" + description + ", m_FormattedPreis=" + price + ", m_Barcode="
                + barcode + ", m_Kaufzeitpunkt=" + purchaseTime + ", m_GueltigkeitsBeginn=" + validFrom + ", m_GueltigkeitsEnde=" + validUntil
                + ", m_EndeStorno=" + stornoEnd + ", m_Favorit=" + favorite + ", m_TarifHinweis=" + tariffInfo + ", secureImage=" + secureImage
                + ", m_Abschnitte=" + Arrays.toString(sections) + "]";
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getPurchaseTime() {
        if (purchaseTime == null || purchaseTime.length() == 0) {
            // The fallback is written back, so later reads of the field also see validFrom.
            purchaseTime = validFrom;
        }
        return purchaseTime;
    }

    public int getComfort() {
        return comfort;
    }

    public String getControlGraphic() {
        return controlGraphic;
    }

    public String getControlMedium() {
        return controlMedium;
    }

    public int getKvpId() {
        return kvpId;
    }

    public final long bitMask(int bit) {
        // Maps a 1-based bit number to its mask: 1 gives 1, 3 gives 4 (1 << 2). The cast to long
        // comes before the shift so numbers above 32 still fit, e.g. 33 gives 1L << 32.
        return (long) 1 << (bit - 1);
    }

    /*
     * Bildet die Berechtigung auf ein Ticket ab und liefert dessen serialisierte Form
     */
    public String buildTicketText() {
        String back = "";
        try {
            // Only entitlements of the current Verbund are mapped; any other kvpId yields an empty
            // string.
            if (VerbundHolder.getVerbundId() != kvpId) {
                // We are not mapping tickets on other types
                return "";
            }
            de.norlalin.htd.android.lib.pauswahl.obj.Ticket2 tic = new de.norlalin.htd.android.lib.pauswahl.obj.Ticket2();
            int f;
            HashSet<Integer> types = new HashSet<>();
            int count = 0;
            AppConfig config = AppConfig.getCurrentInstance();
            tic.filled[0] = true;
            if (config != null) {
                // bits[0] marks the position of the config group whose groupCount equals pvId; if
                // several match, the last one wins. Without a config bits[0] stays unset although
                // filled[0] is true.
                for (int i = 0; i < config.getItemCount(0); i++) {
                    f = config.getItem(0, i).groupCount;
                    if (pvId == f) {
                        tic.bits[0] = bitMask(i + 1);
                    }
                }
            }
            // Each tariff dimension becomes a one-bit mask and its type number is recorded in
            // types for setTypes below.
            tic.bits[1] = bitMask(area);
            types.add(1);
            tic.filled[1] = true;
            tic.bits[2] = bitMask(time);
            types.add(2);
            tic.filled[2] = true;
            tic.bits[3] = bitMask(userType);
            // The passenger count is stored at the 0-based slot for userType. With userType still
            // at -1 the index is negative, the exception is caught below, and the result is "".
            tic.counts[userType - 1] = 1;
            types.add(3);
            tic.filled[3] = true;
            tic.bits[4] = bitMask(comfort);
            types.add(4);
            tic.filled[4] = true;
            tic.bits[5] = bitMask(quality);
            types.add(5);
            tic.filled[5] = true;
            if (!plateNumber.equals("")) {
                types.add(10);
                tic.texts[10] = plateNumber;
                tic.filled[10] = true;
            }

            HashMap<String, String> map = new HashMap<>();
            // Element 0 is the free text before the first '#', so key=value pairs start at index
            // 1.
            String[] params = description.split("#");
            for (int i = 1; i < params.length; i++) {
                String val[] = params[i].split("=");
                // An entry without exactly one value, such as "21=" or "a=b=c", is stored with an
                // empty value.
                if (val.length != 2) {
                    val = new String[]{val[0], ""};
                }
                map.put(val[0], val[1]);
            }
            if (!StringUtils.isBlank(startZoneId)) {
                if (map.get("05") != null) {
                    // split treats startZoneId as a regular expression. Example: zone "110" and
                    // "05" = "110Hauptbahnhof" split into {"", "Hauptbahnhof"}, giving fromHst
                    // "Hauptbahnhof#110".
                    String[] value = map.get("05").split(startZoneId);
                    if (value.length > 1) {
                        tic.fromHst = value[1] + "#" + startZoneId;
                    }
                }
                if (map.get("03") != null) {
                    // Strips the zone id and its following space: "110 Zone A" becomes "Zone A";
                    // without that prefix the whole value is used.
                    String[] value = map.get("03").split(startZoneId + " ");
                    if (value.length > 1) {
                        tic.texts[9] = value[1];
                    } else {
                        tic.texts[9] = map.get("03");
                    }
                }
            }
            if (!fromStopId.equals("")) {
                // Falls back to the start location and writes it into fromValue, so the field
                // keeps the fallback afterwards.
                if (fromValue.equals("")) {
                    fromValue = startLocation;
                }
                Point point = new Point();
                point.setExtId(fromStopId);
                point.setOrtText(fromValue);
                point.setPoint(fromStop);
                tic.fromFlags = needFromTo;
                tic.setFromPoint(point);
                tic.texts[7] = fromValue + "#" + fromStop;
                tic.filled[7] = true;
                types.add(7);
            }
            // Types 6 and 9 are always listed, whether or not the branches above filled them.
            types.add(6);
            types.add(9);
            int[] typeList = new int[types.size()];
            // typeList follows the set's iteration order, not the order the types were added.
            for (Integer id : types) {
                typeList[count++] = id;
            }
            tic.setTypes(typeList);
            back = tic.serialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return back;
    }

    /**
     * @param pCredentials1 the credentials1 to set
     */
    public final void setCredentials1(String pCredentials1) {
        credentials1 = pCredentials1;
    }

    /**
     * @param pCredentials2 the credentials2 to set
     */
    public final void setCredentials2(String pCredentials2) {
        credentials2 = pCredentials2;
    }

    /**
     * @return the external flag
     */
    public String getExternal() {
        return external;
    }

    /**
     * @param controlGraphic1 the controlGraphic to set
     */
    public final void setControlGraphic(String controlGraphic1) {
        this.controlGraphic = controlGraphic1;
    }

    /**
     * @param logo the logo to set
     */
    public final void setLogo(String logo) {
        this.logo = logo;
    }

    public void setStatus(String pStatus) {
        status = pStatus;
    }

    public int getArea() {
        return area;
    }

    public int getFirstSection() {
        return sections[0];
    }

    public boolean isValidWithin(int minutes) {
        if (StringUtils.isValid(validUntil)) {
            Calendar valid = DateUtil.parseXmlDateTime(validUntil);
            // The given minutes extend the end time as a grace period; zero or negative minutes
            // leave it unchanged. Example: end 10:00, minutes 15, now 10:10 returns true.
            if (minutes > 0) {
                valid.add(Calendar.MINUTE, minutes);
            }
            return Calendar.getInstance().before(valid);
        } else {
            return true;
        }
    }

    /**
     * Reads the children of the given element by name; unknown names are skipped, and a repeated
     * name overwrites the earlier value. Tariff numbers go through parseInt and become 0 when not
     * numeric.
     */
    public Ticket2(final org.w3c.dom.Node node) {

        final NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            final Node n = children.item(i);
            final String name = n.getNodeName();

            if (name.equals("nutzerName")) {
                userName = XmlHelper.getNodeText(n);
            } else if (name.equals("nutzerBirthDate")) {
                userBirthday = XmlHelper.getNodeText(n);
            } else if (name.equals("nutzerKMTyp")) {
                userMedia = XmlHelper.getNodeText(n);
            } else if (name.equals("sicherheitsMerkmal")) {
                securityFeature = XmlHelper.getNodeText(n);
            } else if (name.equals("status")) {
                status = XmlHelper.getNodeText(n);
            } else if (name.equals("nutzerTyp")) {
                userType = parseInt(XmlHelper.getNodeText(n));
            } else if (name.equals("komfort")) {
                comfort = parseInt(XmlHelper.getNodeText(n));
            } else if (name.equals("qualitaet")) {
                quality = parseInt(XmlHelper.getNodeText(n));
            } else if (name.equals("gebietsGueltigkeit")) {
                area = parseInt(XmlHelper.getNodeText(n));
            } else if (name.equals("zeitGueltigkeit")) {
                time = parseInt(XmlHelper.getNodeText(n));
            } else if (name.equals("kfzKennzeichen")) {
                plateNumber = XmlHelper.getNodeText(n);
            } else if (name.equals("additionalInfo")) {
                final NodeList children2 = n.getChildNodes();
                for (int i2 = 0; i2 < children2.getLength(); i2++) {
                    final Node n2 = children2.item(i2);
                    if (n2.getNodeName().equals("fromHstId")) {
                        fromStopId = XmlHelper.getNodeText(n2);
                    } else if (n2.getNodeName().equals("from")) {
                        // The "from" element must carry a needFromTo attribute; getNamedItem
                        // returns null without it.
                        needFromTo = parseInt(n2.getAttributes().getNamedItem("needFromTo").getNodeValue());
                        fromValue = XmlHelper.getNodeText(n2);
                    } else if (n2.getNodeName().equals("fromHst")) {
                        fromStop = XmlHelper.getNodeText(n2);
                    }
                }
            } else if (name.equals("startOrt")) {
                startLocation = XmlHelper.getNodeText(n);
            } else if (name.equals("startHst")) {
                XmlHelper.getNodeText(n);
            } else if (name.equals("startZone")) {
                startZoneId = XmlHelper.getNodeText(n);
            } else if (name.equals("zielZone")) {
                destZoneId = XmlHelper.getNodeText(n);
            } else if (name.equals("secureImage")) {
                secureImage = XmlHelper.getNodeText(n);
            } else if (name.equals("beschreibung")) {
                // "#CR" is turned into "|" before setDescription splits on '#', so line-break
                // markers do not become extra key entries.
                setDescription(XmlHelper.getNodeText(n).replaceAll("\"", " ").replaceAll("\"", " ").replaceAll("#CR", "|"));
            } else if (name.equals("formattedPreis")) {
                price = XmlHelper.getNodeText(n);
            } else if (name.equals("barcode")) {
                barcode = XmlHelper.getNodeText(n);
            } else if (name.equals("kontrollmedium")) {
                controlMedium = XmlHelper.getNodeText(n);
            } else if (name.equals("berechtigungsDate")) {
                purchaseTime = XmlHelper.getNodeText(n);
            } else if (name.equals("gueltigkeitsBeginn")) {
                validFrom = XmlHelper.getNodeText(n);
            } else if (name.equals("gueltigkeitsEnde")) {
                validUntil = XmlHelper.getNodeText(n);
            } else if (name.equals("endeStorno")) {
                stornoEnd = XmlHelper.getNodeText(n);
            } else if (name.equals("ticketID")) {
                ticketId = XmlHelper.getNodeText(n);
            } else if (name.equals("sekundaerKvp")) {
                // Unlike the tariff numbers, these use Integer.parseInt directly, so a non-numeric
                // value makes the constructor throw.
                kvpId = Integer.parseInt(XmlHelper.getNodeText(n));
            } else if (name.equals("pv")) {
                pvId = Integer.parseInt(XmlHelper.getNodeText(n));
            } else if (name.equals("tarifinfo")) {
                // Turns the "#br#" marker into real line breaks.
                tariffInfo = XmlHelper.getNodeText(n).replace("#br#", "\n");
            } else if ("credentials_1".equals(name)) {
                setCredentials1(XmlHelper.getNodeText(n));
            } else if ("credentials_2".equals(name)) {
                setCredentials2(XmlHelper.getNodeText(n));
            } else if ("credentials_3".equals(name)) {
                setCredentials3(XmlHelper.getNodeText(n));
            } else if ("logo".equals(name)) {
                setLogo(XmlHelper.getNodeText(n));
            } else if ("kontrollGrafik".equals(name)) {
                setControlGraphic(XmlHelper.getNodeText(n));
            } else if ("is_External".equals(name)) {
                setExternal(XmlHelper.getNodeText(n));
            } else if (name.equals("raumnummer")) {
                roomNumber = XmlHelper.getNodeText(n);
            } else if (name.equals("ticketType")) {
                ticketType = XmlHelper.getNodeText(n);
            }
        }
        // Must run after the loop because buildTicketText reads kvpId, pvId, description and the
        // tariff fields set above.
        favorite = buildTicketText();
    }

    public boolean isSameTicket(Ticket2 old) {
        // Only kvp, time, area, quality and user type are compared; comfort, pvId, dates and
        // description are ignored.
        return old.getKvpId() == getKvpId() && old.getTime() == getTime() && old.getArea() == getArea() && old.getQuality() == getQuality()
                && old.getUserType() == getUserType();
    }

    public void setExternal(String pExternal) {
        external = pExternal;
    }
}
