/*
 * Holds one ticket being configured. Each of twelve attribute columns keeps a bit set in bits (‑1
 * when unset; a single set bit means one value is chosen), display text in texts and a decided
 * flag in filled; column 6 holds epoch milliseconds instead. Callers choose values through
 * setParam, applyParameter or addParameter; applyParamValue then narrows the other undecided
 * columns using the masks of AppConfig items. serialize and loadFromData write and read the same
 * length-prefixed string, and toString, toParamMap, toTrackingParams and toTicketEntry render that
 * state for display, storage and analytics. The constructor runs reset, and types must be set
 * before any rendering produces output.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AddressText;
import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsUtils;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.kvp.KvpRegion;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;
import de.norlalin.htd.android.lib.util.Tokenizer;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.lib.xml.XmlObject;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;
import de.norlalin.htd.android.lib.ConnectorRouter;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Das ist die Datenstruktur für ein (zu kaufendes) Ticket.
 * Die wichtigen Größen werden in bits gespeichert, die das Matching mit Ticketattributen und
 * die Referenzfreie Speicherung der Produkt-Definition (alle nicht ausfgeführten Dimensionen
 * bitweise verundet) erlauben.
 * Diese Definition kann dann ggf. ausgeführt werden (keine Menge mehr).
 */
public class Ticket2 implements Cloneable {

    /**
     * Der im frontend verwendete Ticket-Typ
     */

    public enum TicketKind {
        /**
         * detectKind only ever assigns YOUNG_TICKET_PlUS or FLEX, and isClipTicket tests for
         * CLIP_TICKET; any other value arrives through setKind or the field itself.
         */
        NORMAL,
        WSW_ABO,
        YOUNG_TICKET_PlUS,
        FLEX,
        CLIP_TICKET,
    ;

    }


    /**
     * Quantity per passenger item of column 3, indexed by item position. reset sizes it to
     * getItemCount(3), while loadFromData sizes it to the length found in the data.
     */
    public int[] counts;

    /**
     * Recomputed by applyParamValue whenever a column 2 item is chosen. It is written as one digit
     * by serialize, and in toTicketEntry it decides whether a single passenger is shown with a
     * leading "1".
     */
    public boolean valid = true;
    /**
     * Set by applyParameter. When it is non-null, toTrackingParams takes origin and destination
     * from it instead of from texts 7 to 10.
     */
    public ProduktParameter produktParameter = null;
    /**
     * Candidate parameters collected by addParameter. setParam for column 1 or 2 drops the ones
     * that no longer fit, applies the first one left and then clears the list.
     */
    public Vector<ProduktParameter> parameters = null;
    /**
     * Column numbers in display order. toString, toParamMap and serialize walk this array, so it
     * stays empty after reset until setTypes is called.
     */
    public int[] types = new int[0];
    /**
     * Stop names split off the from and to texts by toTrackingParams. serialize appends them to
     * texts 7 and 8 when they are not already there.
     */
    public String fromHst = "";
    public String toHst = "";
    /**
     * Copied from getNeedsZone and getNeedsFromTo of the chosen column 1 item. The display code
     * tests them against 32 to decide which half of a '#' label is shown.
     */
    public int toFlags;
    public int fromFlags;
    /**
     * getNeedsRoute of the chosen area item. applyParameter switches on it to decide whether the
     * route text in column 11 is taken.
     */
    public int viaCount;
    /**
     * Set through setMode. In setParam, 4 picks a month and 5 a relative week; in
     * toTrackingParams, 1 drops the time of day and 2 or 3 use the month form of the date.
     */
    public int mode;
    /**
     * Price text. toTrackingParams parses it into the analytics value with currency EUR.
     */
    public String note = "";

    /**
     * Taken once when the object is built. Every AppConfig lookup and string resource in this
     * class goes through it.
     */
    public Context context = ConnectorRouter.getAppContext();

    public Point fromPoint = null;
    public Point toPoint = null;
    public Point viaPoint = null;
    /**
     * Used only as the "region" element in toTrackingParams.
     */
    public String region = "";

    public String tariff = "";
    public String productName = "";
    /**
     * Doubles as the AGB type (see getAgbType). It is serialized as five digits and read back as 1
     * when that read fails.
     */
    public int quantity = 1;

    /**
     * One entry per column. ‑1 means unrestricted, because all bits are set; bit j set means item
     * j is still allowed. Column 6 instead holds epoch milliseconds.
     */
    public long[] bits = new long[12];
    public String[] texts = new String[12];
    /**
     * True once a column needs no further choice: chosen by the user, implied by the item data, or
     * left with no possible value. Columns whose item count is -1 start out true in reset.
     */
    public boolean[] filled = new boolean[12];  // Entsprechung Spaltentyp:
    // 0=Angebot 1=Gebiet 2=Zeit 3=Anzahl 4=Klasse 5=Gebiet2
    // 6=Datum 7=PointFrom 8=PointTo 9=PointVia 11=Route (über)

    public TicketKind kind = TicketKind.NORMAL;

    /**
     * reset overwrites these flags anyway, and it also needs AppConfig through context to size
     * counts.
     */
    public Ticket2() {

        for (int i = 0; i < 12; i++) {
            filled[i] = false;
        }

        reset();
    }


    /**
     * Gives "1", the point string length padded to four characters by leftPadNumber, and then the
     * point string; a null point gives just "0". parsePoint reads the same layout back.
     */
    public final String serializePoint(Point point) {
        StringBuilder sb = new StringBuilder();
        if (point != null) {
            sb.append(1);
            String ser = point.toString();
            sb.append(AppPrefs.leftPadNumber(ser.length(), 4));
            sb.append(ser);

        } else {
            sb.append(0);
        }


        return sb.toString();

    }


    /**
     * Prüft, ob ein bestimmtes Attribut schon einen Wert-Gesetzt hat.
     *
     * @param type Attribut
     * @return true, wenn der Wert gesetzt ist
     */
    public boolean hasValue(int type) {
        // True only when bits[type] is exactly one single bit below the item count, so ‑1, 0 or
        // several bits give false. For column 3 the check also sets counts for the matched item to
        // 1.
        return matchesBit(bits[type], type);
    }

    /**
     * Merkt sich den vom KVP gelieferten Preis
     *
     * @param note vom KVP gelieferter Preis (z.B. 2,80 €)
     */
    public void setNote(final String note) {
        this.note = note;
    }

    /**
     * Merkt sich den vom KVP gelieferten Mode (z.B. Dauer)
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The text is "Ort#point#universalTyp". The first '#' appears only if a point, its fallback or type exists,
     * and a blank point falls back to getFirstOrtHaltestelleText. Example: point blank with no
     * fallback and type "T" gives "Ort##T".
     */
    public void setFromPoint(Point ticketFromPoint) {
        // A null point is not guarded here, because its getters are called directly.
        this.fromPoint = ticketFromPoint;

        filled[7] = true;

        this.texts[7] = ticketFromPoint.getOrtText();
        if (!StringUtils.isBlank(ticketFromPoint.getPoint()) || !StringUtils.isBlank(ticketFromPoint.getFirstOrtHaltestelleText()) || !StringUtils.isBlank(ticketFromPoint.getUniversalTyp())) {
            this.texts[7] += "#";
        }
        // The Haltestelle fallback is used only when getPoint is blank.
        String pointText = StringUtils.isBlank(ticketFromPoint.getPoint()) ? ticketFromPoint.getFirstOrtHaltestelleText() : ticketFromPoint.getPoint();
        if (!StringUtils.isBlank(pointText)) {
            this.texts[7] += pointText;
        }

        if (!StringUtils.isBlank(ticketFromPoint.getUniversalTyp())) {
            this.texts[7] += "#" + ticketFromPoint.getUniversalTyp();
        }
    }

    public void setToPoint(Point ticketToPoint) {
        // Unlike setFromPoint, this has no fallback to the first Ort-Haltestelle text. Example:
        // Ort "A" with point "P" and no type gives "A#P", and Ort "A" with only type "T" gives
        // "A##T".
        this.toPoint = ticketToPoint;
        filled[8] = true;
        this.texts[8] = ticketToPoint.getOrtText();

        if (StringUtils.isValid(ticketToPoint.getPoint()) || StringUtils.isValid(ticketToPoint.getUniversalTyp())) {
            this.texts[8] += "#";
        }

        if (StringUtils.isValid(ticketToPoint.getPoint())) {
            this.texts[8] += ticketToPoint.getPoint();
        }

        if (StringUtils.isValid(ticketToPoint.getUniversalTyp())) {
            this.texts[8] += "#" + ticketToPoint.getUniversalTyp();
        }
    }

    public int[] getCounts() {
        return counts;
    }

    public int[] getTypes() {
        return ((types));
    }

    /**
     * Ergibt die Tarif-Einträge, die zu den im Ticket gesetzten Parametern passen.
     *
     * @return Liste der passenden Tarif-Einträge
     */
    public List<Screen2ListItem> getFilteredTickets() {
        // Removes entries in place from the list that getScreen2Items returns. An entry stays only
        // if, for each of columns 0 to 4 that is filled with a positive bit set, its filter shares
        // at least one bit with it.
        List<Screen2ListItem> ticketBuffer = AppConfig.getInstance(context).getScreen2Items();

        Iterator<Screen2ListItem> it = ticketBuffer.iterator();
        while (it.hasNext()) {
            Screen2ListItem obj = it.next();
            boolean ok = true;
            for (int j = 0; j < 5; j++) {
                // Columns that are unfilled or hold ‑1 or 0 do not restrict anything. Example:
                // bits[1] = 0b100 keeps an item whose filter[1] is 0b110 and drops one whose
                // filter[1] is 0b011.
                if (filled[j] && bits[j] > 0) {
                    long thisValue = obj.getFilter()[j];
                    if ((bits[j] & thisValue) == 0) {
                        ok = false;
                    }
                }
            }
            if (!ok) {
                it.remove();
            }
        }

        return (ticketBuffer);
    }

    public String getNote() {
        return (note);
    }

    public ProduktParameter getProduktParameter() {
        return produktParameter;
    }

    public long getSecondaryAreaId() {
        // Turns the single bit of column 5 back into a 1-based number, matching applyParameter,
        // which stores area number n as 1L << (n - 1).
        if (bits[5] != -1) {
            return AppPrefs.log2(bits[5]) + 1;
        } else {
            return -1;
        }
    }

    public String getTariff() {
        return tariff;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * The product list stores the item's AGB type in quantity (setQuantity(getAcceptAgbTyp())).
     */
    public int getAgbType() {
        // quantity is reused here, so setQuantity also changes this value.
        return quantity;
    }

    public TicketKind detectKind() {
        // Matches on the rendered toString text, so the result depends on types and on AppConfig
        // names. When neither text is found, the current kind is returned unchanged.
        String desc = toString();

        if (desc.contains("YoungTicketPLUS")) {
            kind = TicketKind.YOUNG_TICKET_PlUS;
        } else if (isVrr() && desc.contains("Flex")) {
            kind = TicketKind.FLEX;
        }

        return kind;
    }

    public long getDateMillis() {
        // Column 6 holds the date chosen in setParam; while it is still ‑1, the current time is
        // used.
        if (bits[6] != -1) {
            return bits[6];
        } else {
            return Calendar.getInstance().getTimeInMillis();
        }
    }

    public int getMode() {
        return mode;
    }

    public boolean isClipTicket() {
        return kind == TicketKind.CLIP_TICKET;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isKcm() {
        // Substring tests on the column 0 text, so they are false after reset, when the text is
        // empty.
        return texts[0].contains("KCM");
    }

    public boolean isVrr() {
        return texts[0].contains("VRR");
    }


    @Override
    public String toString() {

        // Builds one line per column in types order and skips columns that render empty.
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            String ausgabe = "";
            switch (type) {
                case 3:
                    int itemCount = AppConfig.getInstance(context).getItemCount(3);
                    StringBuilder sb = new StringBuilder("");
                    // Nothing is rendered unless counts covers every passenger item.
                    if (counts != null && counts.length >= itemCount) {
                        for (int j = 0; j < itemCount; j++) {
                            if (counts[j] > 0) {
                                // Masking with bits[3] means a count outside the allowed set
                                // leaves bit 0. A failed lookup is swallowed, so that entry adds
                                // no text beyond the line separator.
                                long bit = (1L << j);
                                bit &= bits[3];
                                if (sb.length() > 0) {
                                    sb.append("\n");
                                }
                                // A count of 1 shows the item title; larger counts show the
                                // category. Example: counts[2] = 3 gives "<category>: 3".
                                if (counts[j] == 1) {
                                    try {
                                        sb.append(AppConfig.getInstance(context).getItem(3, AppPrefs.log2(bit)).getTitle()).append(": ").append(counts[j]);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    try {
                                        sb.append(AppConfig.getInstance(context).getItem(3, AppPrefs.log2(bit)).category).append(": ").append(counts[j]);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }

                    ausgabe = sb.toString();
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    if (StringUtils.isValid(texts[type])) {
                        // The label comes from AppConfig for the chosen offer of column 0 and this
                        // column. A '#' after position 0 splits it into a stop-type part and a
                        // place-name part.
                        ausgabe = AppConfig.getInstance(context).getParamTitle(AppPrefs.log2(bits[0]), type);
                        if (ausgabe.indexOf("#") > 0) {
                            // Because + binds tighter than &, this tests fromFlags & 32. Column 9
                            // uses toFlags the same way.
                            if ((fromFlags & 16 + 16) == (16 + 16) && (type == 7 || type == 8)) {
                                // nur der (gewählte) Ortsname als Label
                                ausgabe = ausgabe.substring(ausgabe.indexOf("#") + 1);
                            } else if ((toFlags & 16 + 16) == (16 + 16) && type == 9) {
                                // nur der (gewählte) Ortsname als Label
                                ausgabe = ausgabe.substring(ausgabe.indexOf("#") + 1);
                            } else {
                                // nur der Groebi (Haltestellenart) als Label
                                ausgabe = ausgabe.substring(0, ausgabe.indexOf("#"));
                            }
                        }
                        ausgabe += ": ";
                        if (type == 7 || type == 8) {
                            // With at most one '#', the whole text is kept. Otherwise the part
                            // after the last '#' (the universal type written by setText or
                            // setFromPoint) is dropped. Example: "Ort#Halt#T" becomes "Ort,Halt".
                            if (texts[type].indexOf("#") == texts[type].lastIndexOf("#".charAt(0))) {
                                ausgabe += texts[type].replace('#', ',');
                            } else {
                                ausgabe += texts[type].substring(0, texts[type].lastIndexOf("#".charAt(0)))
                                        .replace('#', ',');
                            }
                        } else {
                            ausgabe += texts[type].replace('#', ',');
                        }
                    }
                    break;
                // The date column never appears in the text.
                case 6:
                    break;
                case 11:
                    if (StringUtils.isValid(texts[type])) {
                        // Route stops are shown joined by '-' after the "Ueber" label.
                        ausgabe = context.getString(R.string.lbl_Ueber) + " " + texts[type].replace('#', '-');
                    }
                    break;
                default:
                    {
                        // Columns 0, 1, 2 and 5 show an item name only when the column offers more
                        // than one item.
                        if (bits[type] != -1) {
                            ausgabe = AppConfig.getInstance(context).getItemCount(type) > 1 ?
                                    AppConfig.getInstance(context).getItemNameForBits(type, bits[type]) : "";
                            if (!StringUtils.isValid(ausgabe)) {
                                // Prüfen, ob einer von mehreren Spaltenwerten gesetzt ist: falls ja, ausgeben, sonst n/a
                                ausgabe = "";
                            }
                        }
                        break;
                    }
                case 4:
                    {
                        if (bits[type] != -1) {
                            // The class name is hidden when the chosen class is discounted, as
                            // well as when only one class exists.
                            TicketProperties obj = AppConfig.getInstance(context).getItem(4, AppPrefs.log2(bits[type]));
                            ausgabe = AppConfig.getInstance(context).getItemCount(type) > 1 && !obj.isDiscounted() ?
                                    AppConfig.getInstance(context).getItemNameForBits(type, bits[type]) : "";
                            if (!StringUtils.isValid(ausgabe)) {
                                ausgabe = "";
                            }
                        }
                    }

                    break;
            }


            if (StringUtils.isValid(ausgabe)) {
                // Removes a single trailing comma left by the replacements above.
                if (ausgabe.endsWith(",")) {
                    ausgabe = ausgabe.substring(0, ausgabe.length() - 1);
                }

                ret.append(ausgabe).append("\n");
            }
        }


        // trim also removes the final line separator.
        return (ret.toString().trim());
    }


    public boolean isVrs() {
        return texts[0].contains("VRS");
    }

    public void reset() {
        // Gesetzt, wenn das jeweilige Ticket-Attribut bereits verindert wurde
        // Gesetzt, wenn das Attribut nur einen Wert hat
        for (int i = 0; i < 12; i++) {
            // ‑1 has every bit set, so each column starts out allowing all items.
            bits[i] = -1;
            filled[i] = false;
            texts[i] = "";
            // A column whose item count is -1 counts as filled from the start.
            if (AppConfig.getInstance(context).getItemCount(i) == -1) {
                filled[i] = true;
            }
        }

        // Usermenge-Gesamtzahl voreinstellen
        counts = new int[AppConfig.getInstance(context).getItemCount(3)];
        for (int i = 0; i < (AppConfig.getInstance(context).getItemCount(3)); i++) {
            counts[i] = 0;
        }

        // tariff, productName, region, kind, quantity and mode are not touched here.
        valid = true;
        fromFlags = 0;
        toFlags = 0;
        viaCount = 0;
        fromHst = "";
        toHst = "";
        produktParameter = null;
        note = "";

        parameters = null;
        types = new int[0];
        fromPoint = null;
        toPoint = null;
        viaPoint = null;
    }

    public final void initDefaultFlags() {
        // Each discounted class overwrites the previous one, so bits[4] ends up with the last
        // discounted item. When no item is discounted, bits[4] keeps its old value.
        int itemCount = AppConfig.getInstance(context).getItemCount(4);
        for (int i = 0; i < itemCount; i++) {
            TicketProperties properties = AppConfig.getInstance(context).getItem(4, i);
            if (properties.isDiscounted()) {
                bits[4] = (1L << i);
            }
        }
    }


    /**
     * Liste der anzuzeigenden Parameter je Spaltentyp
     *
     * @return Map von Spaltentyp auf {Label, Wert} in Parameter-Anzeige-Reihenfolge
     */
    public HashMap<Integer, String[]> toParamMap() {

        // Keys are column numbers. Values are {label, value}, and an empty label means the value
        // stands alone.
        HashMap<Integer, String[]> buf = new HashMap<>();

        String ausgabe = "";
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            switch (type) {
                case 3:
                    StringBuilder sb = new StringBuilder();
                    // A single passenger with a count of 1 yields just the item title. Otherwise
                    // each item adds "category#count", and every position adds ';'. Example:
                    // counts [2, 0, 1] gives "A#2;;C#1" once the trailing ';' is cut.
                    int numTypes = AppConfig.getInstance(context).getItemCount(3);
                    if (counts != null && counts.length >= numTypes) {
                        int selCount = 0;
                        for (int j = 0; j < numTypes; j++) {
                            if (counts[j] > 0) {
                                selCount++;
                            }
                        }
                        for (int j = 0; j < numTypes; j++) {
                            if (counts[j] > 0) {
                                long bit = (1L << j);
                                bit &= bits[3];
                                if (counts[j] == 1 && selCount == 1) {
                                    sb.append(AppConfig.getInstance(context).getItem(3, AppPrefs.log2(bit)).getTitle());
                                    break;
                                } else {
                                    sb.append(AppConfig.getInstance(context).getItem(3, AppPrefs.log2(bit)).category
                                            + "#" + counts[j]);
                                }
                            }
                            sb.append(";");
                        }
                    }

                    if(sb.toString().endsWith(";")) {
                        sb = new StringBuilder(sb.substring(0, sb.length()-1));
                    }
                    buf.put(type, new String[] {"", sb.toString()});

                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    if (StringUtils.isValid(texts[type])) {
                        // Label choice follows the same rules as toString, including testing flags
                        // against 32.
                        ausgabe = AppConfig.getInstance(context).getParamTitle(AppPrefs.log2(bits[0]), type);
                        if (ausgabe.indexOf("#") > 0) {
                            if ((fromFlags & 16 + 16) == (16 + 16) && (type == 7 || type == 8)) {
                                // nur der (gewählte) Ortsname als Label
                                ausgabe = ausgabe.substring(ausgabe.indexOf("#") + 1);
                            } else if ((toFlags & 16 + 16) == (16 + 16) && type == 9) {
                                // nur der (gewählte) Ortsname als Label
                                ausgabe = ausgabe.substring(ausgabe.indexOf("#") + 1);
                            } else {
                                // nur der Groebi (Haltestellenart) als Label
                                ausgabe = ausgabe.substring(0, ausgabe.indexOf("#"));
                            }
                        }
                        String value;
                        if (type == 7 || type == 8) {
                            if (texts[type].indexOf("#") == texts[type].lastIndexOf("#".charAt(0))) {
                                value = texts[type].replace('#', ',');
                            } else {
                                value = texts[type].substring(0, texts[type].lastIndexOf("#".charAt(0)))
                                        .replace('#', ',');
                            }
                        } else {
                            value = texts[type].replace('#', ',');
                        }
                        // An empty place name leaves a leading comma. Example: "#Halt" becomes
                        // ",Halt" and then "Halt".
                        value = value.trim();
                        if (value.startsWith(",")) {
                            value = value.substring(1).trim();
                        }
                        buf.put(type, new String[] {ausgabe, value});
                    }
                    break;
                case 6:
                    break;
                case 11:
                    if (StringUtils.isValid(texts[type])) {
                        buf.put(type, new String[] {context.getString(R.string.lbl_Ueber), texts[type].replace('#', '-')});
                    }
                    break;
                default:
                    // Only non-empty names are stored, so a missing key means there is nothing to
                    // show for that column.
                    if (bits[type] != -1) {
                        ausgabe = AppConfig.getInstance(context).getItemCount(type) > 1 ?
                                AppConfig.getInstance(context).getItemNameForBits(type, bits[type]) : "";
                        if (StringUtils.isValid(ausgabe)) {
                            buf.put(type, new String[] {"", ausgabe});
                        } else {
                            // Prüfen, ob einer von mehreren Spaltenwerten gesetzt ist: falls ja, ausgeben, sonst n/a
                            ausgabe = "";
                        }
                    }
                    break;
                case 4:
                    if (bits[type] != -1) {
                        // log2 of the class bits selects the class item, and its discounted flag
                        // hides the name.
                        TicketProperties obj = AppConfig.getInstance(context).getItem(4, AppPrefs.log2(bits[type]));
                        ausgabe = AppConfig.getInstance(context).getItemCount(type) > 1 && !obj.isDiscounted() ?
                                AppConfig.getInstance(context).getItemNameForBits(type, bits[type]) : "";
                        if (StringUtils.isValid(ausgabe)) {
                            // Store non-empty items.
                            buf.put(type, new String[] {"", ausgabe});
                        } else {
                            // Store [n/a] selections if all options are available.
                            ausgabe = "";
                        }
                    }
                    break;
            }
        }

        return (buf);
    }


    /**
     * Im Ticketing-Format serialisierte Liste der Parameter (quasi ein Binärformat)
     */
    public String serialize() {
        // Layout in order: active KVP id, category of the first column 0 item, type list, 12
        // filled digits, bits and text of every column except 6, counts, valid, flags, product
        // parameter, candidate list, three points and quantity. loadFromData reads exactly this
        // order back.
        final StringBuilder builder = new StringBuilder();

        // Aktiver RegionDef, Aktiver TmoDef, Auswahl in Spalten bei FAV
        String specText = "";

        StringBuilder spec = new StringBuilder();
        // Both header values pass through prefixLength, so loadFromData can read each one with
        // nextString.
        int tmoDef = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
        spec.append(AppPrefs.prefixLength(Integer.toString(tmoDef)));
        spec.append(AppPrefs.prefixLength(AppConfig.getInstance(context).getItem(0, 0).category));
        specText = spec.toString();
        builder.append(specText);
        int length = types.length;
        // Two characters for the number of types, then two characters per type.
        builder.append(AppPrefs.leftPadNumber(length, 2));
        for (int i = 0; i < length; i++) {
            builder.append(AppPrefs.leftPadNumber(types[i], 2));
        }
        // Column 6 is always written as "0" because the date itself is not stored.
        for (int i = 0; i < 12; i++) {
            if (filled[i] && i != 6) {
                builder.append("1");
            } else {
                builder.append("0");
            }
        }


        // For each column except 6, the bit set as a decimal long and the text, both
        // length-prefixed. After loading, the date column keeps the ‑1 set by reset.
        for (int i = 0; i < 12; i++) {
            if (i != 6) {
                String sufFix = "";

                // Adds the stop name taken in toTrackingParams unless the text already ends with
                // it. Example: text "Ort" with fromHst "Halt" is stored as "Ort#Halt".
                if (StringUtils.isValid(fromHst) && i == 7) {
                    if (!texts[i].endsWith(fromHst)) {
                        sufFix = "#" + fromHst;
                    }
                } else if (StringUtils.isValid(toHst) && i == 8) {
                    if (!texts[i].endsWith(toHst)) {
                        sufFix = "#" + toHst;
                    }
                }

                builder.append(AppPrefs.prefixLength(Long.toString(bits[i]))).append(
                        AppPrefs.prefixLength(texts[i] + sufFix));
            }
        }


        // The passenger item count from AppConfig, then each count appended as plain digits.
        // loadFromData reads each count back as a single digit.
        int i = AppConfig.getInstance(context).getItemCount(3);
        builder.append(AppPrefs.leftPadNumber(i, 2));

        if (counts != null && counts.length >= i) {
            for (int j = 0; j < i; j++) {
                builder.append(counts[j]);
            }
        }

        if (valid) {
            builder.append("1");
        } else {
            builder.append("0");
        }

        builder.append(AppPrefs.leftPadNumber(fromFlags, 2));
        builder.append(AppPrefs.leftPadNumber(toFlags, 2));
        builder.append(AppPrefs.leftPadNumber(viaCount, 2));

        // Empty parameter is written as a length of 0, which loadFromData uses to skip the XML.
        XmlObject kvpFahrplanAuskunft = getProduktParameter();
        if (kvpFahrplanAuskunft != null) {
            String ser = kvpFahrplanAuskunft.toString();
            builder.append(AppPrefs.leftPadNumber(ser.length(), 4));
            builder.append(ser);
        } else {
            builder.append(AppPrefs.leftPadNumber(0, 4));
        }

        if (parameters != null) {
            // Two characters for the number of candidates, then each candidate with a
            // four-character length.
            builder.append(AppPrefs.leftPadNumber(parameters.size(), 2));

            for (ProduktParameter parameter : parameters) {
                String ser = parameter.toString();
                builder.append(AppPrefs.leftPadNumber(ser.length(), 4));
                builder.append(ser);
            }
        } else {
            builder.append(AppPrefs.leftPadNumber(0, 2));
        }

        builder
                .append(serializePoint(fromPoint))
                .append(serializePoint(toPoint))
                .append(serializePoint(viaPoint))
        ;

        // Five characters; loadFromData falls back to 1 when this read fails.
        builder.append(AppPrefs.leftPadNumber(quantity, 5));

        return (builder.toString());
    }


    public Pair<TravelParams.TravelParamsBuilder, String> toTrackingParams() {
        // Aktiver RegionDef, Aktiver TmoDef, Auswahl in Spalten bei FAV

        TravelParams.TravelParamsBuilder builder = new TravelParams.TravelParamsBuilder();
        // Collects the XML-like tracking text; builder separately gets origin, destination and
        // price.
        StringBuilder tString = new StringBuilder();

        String attr = "tv";
        String val = AppConfig.getInstance(context).getItem(0, 0).category;
        String[] grp = null;
        tString.append(AppPrefs.buildXmlElement(attr,val,grp, null)) ;


        attr = "tmst";
        val = Long.toString(System.currentTimeMillis());
        tString.append(AppPrefs.buildXmlElement(attr,val,grp, null));

        // The active KVP id, or ‑1 when none is stored, is sent as "tid".
        int kvpSelectedId = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);

        if (!StringUtils.isBlank(region)) {
            attr = "region";
            val = region;
            tString.append(AppPrefs.buildXmlElement(attr,val,grp, null));
        }

        attr = "tid";
        val = Integer.toString(kvpSelectedId);
        tString.append(AppPrefs.buildXmlElement(attr,val,grp, null));


        // Makes sure the product parameter XML is appended only once, although columns 7 to 10 all
        // reach this branch.
        int ticketType = 0;


        for (int ticketKey = 0; ticketKey < 12; ticketKey++) {

            switch (ticketKey) {
                case 6:
                    if (bits[ticketKey] != -1) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date(bits[ticketKey]));
                        // Mode 1 drops the time of day; modes 2 and 3 pass true to the date
                        // formatter.
                        if (mode == 1) {
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                        }

                        boolean isMonthDisplay = mode == 3 || mode == 2;
                        String text;
                        if (isMonthDisplay) {
                            text = DateUtil.formatIsoDateOptionalTime(cal, true);
                        } else {
                            text = DateUtil.formatIsoDateOptionalTime(cal, false);
                        }
                        attr = "vfd";
                        val = text;
                        tString.append(AppPrefs.buildXmlElement(attr,val,grp, null));
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    // With a product parameter present, every column from 7 to 10 sets the same
                    // origin and destination from AddressText.
                    ProduktParameter parameter = getProduktParameter();
                    if (parameter != null) {
                        if (ticketType == 0) {
                            tString.append(parameter.toString()) ;
                            ticketType = 1;
                        }

                        AddressText addressText = new AddressText(parameter);
                        builder
                                .withOrigin(addressText.getStartText())
                                .withDestination(addressText.getZielText())
                        ;

                    } else {
                        String tmpVal = texts[ticketKey];
                        if (StringUtils.isValid(tmpVal)) {
                            // Changes state: rendering resets this column's bits to ‑1 on the
                            // ticket itself.
                            bits[ticketKey] = -1;

                            if (ticketKey == 9) {

                                attr = AppPrefs.columnKeys[9];
                                val = texts[ticketKey];
                                tString.append(AppPrefs.buildXmlElement(attr, val, grp, null));

                                builder.withOrigin(texts[ticketKey]);
                            } else {
                                String text = texts[ticketKey];
                                // Splits at the first '#'. Example: "Ort#Halt#T" sends "Ort" as
                                // the column value and keeps "Halt#T" in fromHst, which serialize
                                // then uses as the stop suffix.
                                if ((ticketKey == 7 || ticketKey == 8) && text.indexOf('#') > -1) {
                                    text = texts[ticketKey].substring(0, texts[ticketKey].indexOf('#'));
                                    tmpVal = texts[ticketKey].substring(texts[ticketKey].indexOf('#') + 1);
                                    if (ticketKey == 7) {
                                        fromHst = tmpVal;
                                        // The external id is sent only when the matching Point
                                        // object is present.
                                        String id = fromPoint != null ? fromPoint.getExtId() : "";
                                        if (StringUtils.isValid(id)) {
                                            attr = "fromHstId";
                                            val = id;
                                            tString.append(AppPrefs.buildXmlElement(attr, val, grp, null));
                                        }
                                    } else if (ticketKey == 8) {
                                        toHst = tmpVal;
                                        String id = toPoint != null ? toPoint.getExtId() : "";
                                        if (StringUtils.isValid(id)) {
                                            attr = "toHstId";
                                            val = id;
                                            tString.append(AppPrefs.buildXmlElement(attr, val, grp, null));
                                        }
                                    }
                                }

                                attr = AppPrefs.columnKeys[ticketKey];
                                val = text;
                                // The column element carries fromFlags as its needFromTo
                                // attribute.
                                String[] attrs = {"needFromTo"};
                                String vals[] = {Integer.toString(fromFlags)};
                                tString.append(AppPrefs.buildXmlElement(attr, val, attrs, vals));

                                // Sent after each column handled here once it is set, so a ticket
                                // with both ends can repeat these elements.
                                if (StringUtils.isValid(fromHst)) {
                                    attr = "fromHst";
                                    val = fromHst;
                                    tString.append(AppPrefs.buildXmlElement(attr, val, grp, null));
                                }
                                if (StringUtils.isValid(toHst)) {
                                    attr = "toHst";
                                    val = toHst;
                                    tString.append(AppPrefs.buildXmlElement(attr, val, grp, null));
                                }

                            }
                        }
                    }
                    break;

                case 11:

                    if (StringUtils.isValid(texts[ticketKey])) {
                        attr = "vias";
                        val = texts[ticketKey];
                        String[] attrs = {"needRoute"};
                        // The route element carries viaCount as its needRoute attribute.
                        String vals[] = {Integer.toString(viaCount)};
                        tString.append(AppPrefs.buildXmlElement(attr, val, attrs, vals));
                    }
                    break;

                default:
                    // Applies to columns 0 to 5 that are not ‑1; column 6 is handled above.
                    if (bits[ticketKey] > -1) {
                        tString.append('<');
                        tString.append(AppPrefs.columnKeys[ticketKey]);
                        tString.append('>');
                        switch (ticketKey) {
                            case 0:
                                // A column 0 value of 0 falls through to item index 0.
                                if (bits[ticketKey] > 0) {
                                    tString.append(AppConfig.getInstance(context).getItem(ticketKey, AppPrefs.log2(bits[ticketKey])).groupCount);
                                } else {
                                    tString.append(AppConfig.getInstance(context).getItem(ticketKey, (int)bits[ticketKey]).groupCount);
                                }
                                break;

                            case 3:
                                int i = AppConfig.getInstance(context).getItemCount(3);

                                if (counts != null && counts.length >= i) {
                                    for (int j = 0; j < i; j++) {
                                        if (counts[j] > 0) {
                                            // Each passenger with a count becomes <u
                                            // t="n">count</u>, with n the 1-based item number.
                                            // Example: counts[1] = 2 with bit 1 in bits[3] gives
                                            // <u t="2">2</u>.
                                            long bit = (1L << j);
                                            bit &= bits[3];
                                            String format = "<u t=\"";
                                            bit = AppPrefs.log2(bit) + 1;
                                            format += bit + "\">";

                                            tString.append(format).append(counts[j]).append("</u>");
                                        }
                                    }
                                }

                                break;
                            case 4:
                                // If no single class is chosen yet, the last discounted class is
                                // chosen before its number is written, which changes bits[4] on
                                // the ticket.
                                if (!hasValue(4)) {
                                    initDefaultFlags();
                                }

                                tString.append((AppPrefs.log2(bits[ticketKey]) + 1));

                                break;
                            default:
                                tString.append((AppPrefs.log2(bits[ticketKey]) + 1));
                                break;
                        }
                        tString.append("</").append(AppPrefs.columnKeys[ticketKey]).append('>');

                    }
                    break;
            }
        }

        String trackingValue = tString.toString();
        String productName = this.getNote();

        if (!TextUtils.isEmpty(productName)) {
            // The price is read from the note text, and the currency is always EUR.
            builder.withValue(AnalyticsUtils.parseDecimal(productName)).withCurrency("EUR");
        }

        return new Pair<>(builder, trackingValue);
    }


    /**
     * Setzt einen bestimmten Parameter, wenn er vom Benutzer ausgewählt wurde.
     *
     * @param param      aktuell betroffenes Ticketattribut (Index)
     * @param paramRepl1 ausgewählter Wert des Attributs
     */

    public void setParam(int param, String paramRepl1) {

        // The column is marked filled before the value is applied, so applyParamValue does not
        // narrow it again.
        filled[param] = true;
        switch (param) {
            case 0:
            case 3:
            case 4:
            case 5:
                applyParamValue(param, paramRepl1);
                break;
            case 1:
                applyParamValue(param, paramRepl1);
                if (parameters != null) {
                    Iterator<ProduktParameter> iterator = parameters.iterator();
                    while (iterator.hasNext()) {
                        ProduktParameter parameter = iterator.next();
                        // Keeps only candidates whose area equals the single chosen bit; when
                        // bits[1] still has several bits, no candidate is kept. If any remain, the
                        // first is applied and the list is dropped; otherwise an empty list stays.
                        if (bits[1] != (1L << (parameter.getGebietParamNr() - 1))) {
                            iterator.remove();

                        }
                    }

                    if (parameters.size() > 0) {
                        applyParameter(parameters.elementAt(0), "", "", 1);
                        parameters.clear();
                        parameters = null;
                    }
                }
                break;
            case 2:
                applyParamValue(param, paramRepl1);
                if (parameters != null) {
                    Iterator<ProduktParameter> iterator = parameters.iterator();
                    while (iterator.hasNext()) {
                        ProduktParameter parameter = iterator.next();
                        // The same pruning is done for the time column, based on getTimeParamNr.
                        if (bits[2] != (1L << (parameter.getTimeParamNr() - 1))) {
                            iterator.remove();

                        }
                    }

                    if (parameters.size() > 0) {
                        applyParameter(parameters.elementAt(0), "", "", 1);
                        parameters.clear();
                        parameters = null;
                    }
                }
                break;
            case 6:

                // Starts from now; the mode decides how the date is moved.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());


                if (mode == 4) {
                    Hashtable<String, String> names = DateUtil.getMonthNames(context);
                    Enumeration<String> keys = names.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        // The month key is compared with Calendar.MONTH. Example: with the current
                        // month at 10 and key "2", the year moves ahead by one, and the date
                        // becomes day 1 at 00:00:00 in month 2.
                        if (paramRepl1.compareTo(names.get(key)) == 0) {
                            if (cal.get(Calendar.MONTH) > Integer.parseInt(key)) {
                                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);

                            }

                            if (cal.get(Calendar.MONTH) != Integer.parseInt(key)) {
                                cal.set(Calendar.DAY_OF_MONTH, 1);
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                            }
                            cal.set(Calendar.MONTH, Integer.parseInt(key));
                        }
                    }


                } else if (mode == 5) {
                    // THIS keeps today. NEXT moves one week ahead and any other value two weeks,
                    // and then the date moves to the Monday of that week.
                    if (!paramRepl1.equals(DateUtil.RelativePeriod.THIS.toString())) {
                        cal.setFirstDayOfWeek(Calendar.MONDAY);
                        cal.add(Calendar.WEEK_OF_YEAR, paramRepl1.equals(DateUtil.RelativePeriod.NEXT.toString()) ? 1 : 2);
                        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    }
                }
                // Other modes store the current time in milliseconds.
                bits[param] = cal.getTime().getTime();
                break;
            default:
                break;
        }
    }

    public final void applyParamValue(int param, String paramRepl1) {
        // Stores the chosen title as the column text first, even when no item matches it.
        texts[param] = paramRepl1;


        // Picking any other column while only one offer exists chooses that offer automatically.
        if (param != 0 && bits[0] == -1 && AppConfig.getInstance(context).getItemCount(0) == 1) {
            bits[0] = 1;
            filled[0] = true;
        }

        // Sonderfall "PV-Matching Zone"
        int currTmDef = AppPrefs.getPreferences().getInt("ACTIVE_KVP", 0);
        // When true, column 5 is set to 3L instead of being narrowed.
        boolean isHamburgSpecialCase = "C".equals(paramRepl1) && KvpRegion.isKnownKvp(currTmDef);
        for (int j = 0; j < AppConfig.getInstance(context).getItemCount(param); j++) {
            // The item is found by comparing titles. If several items share a title, each one is
            // applied in turn and the last one's bit remains.
            if (paramRepl1.compareTo(AppConfig.getInstance(context).getItem(param, j).getTitle()) == 0) {
                bits[param] = (1L << j);

                if (param == 3) {
                    counts[j] = 1;
                }

                filled[param] = true;
                // Narrows every undecided column 0 to 5 by ANDing it with the chosen item's mask
                // for that column. Example: bits[2] = 0b111 with mask 0b010 leaves 0b010.
                for (int k = 0; k <= 5; k++) {
                    if (k == param) {
                        continue;
                    }


                    if (!filled[k]) {
                        bits[k] = (k == 5 && isHamburgSpecialCase)
                                ? 3L
                                : (bits[k] & AppConfig.getInstance(context).getItem(param, j).getValueAt(k));

                        // This replacement runs before the zero check below, so the column keeps
                        // the replacement value instead of being reset to ‑1.
                        if (VerbundHolder.getVerbundId() == 54 && param == 4 && k == 1) {
                            if (bits[k] == 0 && bits[2] == 16777216) {
                                bits[k] = 15728640;
                            }
                        }

                        // An empty intersection is treated as unrestricted and marks the column as
                        // decided.
                        if (bits[k] == 0) {
                            bits[k] = -1;
                            filled[k] = true;
                        }
                    }
                }

                if (param == 1) {
                    try {
                        // An item that needs no from/to or zone marks those point columns as
                        // decided, and column 11 is decided when the item needs no route and has
                        // use 0. Any exception skips the rest for this item.
                        if (AppConfig.getInstance(context).getItem(param, j).getNeedsFromTo() == 0) {
                            filled[7] = true;
                            filled[8] = true;
                        }
                        fromFlags = AppConfig.getInstance(context).getItem(param, j).getNeedsFromTo();


                        if (AppConfig.getInstance(context).getItem(param, j).getNeedsZone() == 0) {
                            filled[9] = true;
                        }

                        toFlags = AppConfig.getInstance(context).getItem(param, j).getNeedsZone();

                        if (AppConfig.getInstance(context).getItem(param, j).getNeedsRoute() == 0
                                && AppConfig.getInstance(context).getItem(param, j).getUse() == 0) {
                            filled[11] = true;
                        }

                        viaCount = AppConfig.getInstance(context).getItem(param, j).getNeedsRoute();
                    } catch (Exception e) {
                        continue;
                    }
                }

                try {

                    if (param == 2) {
                        // canBuyMulti sets the starting value; any allowed passenger item with an
                        // empty category then makes it false.
                        valid = AppConfig.getInstance(context).getItem(param, j).canBuyMulti();

                        // A selected passenger type with an empty category makes the ticket
                        // invalid even when canBuyMulti allows it.
                        for (int l = 0; l < AppConfig.getInstance(context).getItemCount(3); l++) {
                            if ((bits[3] & (1L << l)) > 0) {
                                TicketProperties checkObj = AppConfig.getInstance(context).getItem(3, l);
                                if (checkObj.category.length() == 0) {
                                    valid = false;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // und alle ungültigen Kombinationen elminieren

        AppConfig.getInstance(context).applyIllegalCombis(this);
    }

    public int getQuantity() {
        return quantity;
    }

    public final void setViaTextFrom(Point pt) {
        // Takes the first non-null of Ort text, first Ort-Haltestelle text and universal type;
        // column 9 is marked filled even for a null point.
        if (pt != null) {

            if (pt.getOrtText() != null) {
                texts[9] = pt.getOrtText();

            } else if (pt.getFirstOrtHaltestelleText() != null) {
                texts[9] = pt.getFirstOrtHaltestelleText();

            } else if (pt.getUniversalTyp() != null) {
                texts[9] = String.valueOf(pt.getUniversalTyp());
            }
        }

        filled[9] = true;
    }

    public void setViaPoint(Point ticketVia) {
        this.viaPoint = ticketVia;
        filled[9] = true;
        // Same text layout as setToPoint, but tested with isBlank.
        this.texts[9] = viaPoint.getOrtText();

        String pointText = viaPoint.getPoint();
        if (!StringUtils.isBlank(pointText) || !StringUtils.isBlank(viaPoint.getUniversalTyp())) {
            this.texts[9] += "#";
        }

        if (!StringUtils.isBlank(pointText)) {
            this.texts[9] += pointText;
        }

        if (!StringUtils.isBlank(viaPoint.getUniversalTyp())) {
            this.texts[9] += "#" + viaPoint.getUniversalTyp();
        }
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }


    public final void setToText(Point pt) {
        // Column 8 gets the Ort, Haltestelle and type text described in setText.
        setText(8, pt);
    }

    public long getAreaId() {
        // Inverse of applyParameter's area encoding: bit n - 1 gives area number n.
        if (bits[1] != -1) {
            return AppPrefs.log2(bits[1]) + 1;
        } else {
            return -1;
        }
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public int parseFrom(String content) {
        // Wraps the string in TicketArguments and loads it; the return value is always 0.
        TicketArguments ticketArguments = new TicketArguments.Builder().setCurrTicket(content).build();
        return loadFromData(ticketArguments);
    }

    public int loadFromData(TicketArguments ticketArguments) {
        // reset comes first, so the date column stays ‑1 and fields not in the format keep their
        // reset values.
        reset();
        Tokenizer toki = new Tokenizer(ticketArguments.getCurrTicket());
        int tmoDef = Integer.parseInt(toki.nextString());
        int ativTmo = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);

        // A different active KVP is only logged; loading carries on.
        if (tmoDef != ativTmo) {
            LogHelper.info("ObjTicket", "Current TM: " + ativTmo + " / Fav: " + tmoDef);
        }
        // Code aus Spalte 0 wird nicht ausgewertet
        toki.nextString();


        int typesLength = toki.readInt(2);
        types = new int[typesLength];

        for (int i = 0; i < typesLength; i++) {
            types[i] = toki.readInt(2);
        }


        for (int i = 0; i < 12; i++) {
            filled[i] = toki.readBoolean();
        }


        // Texts still contain the stop suffixes that serialize appended, but fromHst and toHst
        // themselves are not restored.
        for (int i = 0; i < 12; i++) {

            if (i != 6) {

                bits[i] = Long.parseLong(toki.nextString());
                texts[i] = toki.nextString();

            }
        }
        int lengthCount = toki.readInt(2);
        // Uses the length stored in the data, which can differ from the current AppConfig item
        // count.
        counts = new int[lengthCount];
        for (int i = 0; i < lengthCount; i++) {
            counts[i] = toki.readInt(1);
        }

        valid = toki.readBoolean();
        fromFlags = toki.readInt(2);
        toFlags = toki.readInt(2);
        viaCount = toki.readInt(2);

        int kvPlen = toki.readInt(4);
        if (kvPlen != 0) {
            produktParameter = (ProduktParameter) XmlUtil.fromXml(ProduktParameter.class, toki.nextString(kvPlen));
        }

        // Read failures end the candidate list quietly; candidates read before the failure are
        // kept.
        try {
            int parameterLength = toki.readInt(2);
            if (parameterLength > 0) {
                for (int i = 0; i < parameterLength; i++) {
                    ProduktParameter parameterItem = (ProduktParameter) XmlUtil.fromXml(ProduktParameter.class, toki.nextString(toki.readInt(4)));
                    if (parameters == null) {
                        parameters = new Vector<>();
                    }
                    parameters.add(parameterItem);
                }
            }
        } catch (Exception e) {

        }


        // A failure leaves the remaining points as they are after reset.
        try {
            fromPoint = parsePoint(toki);

            toPoint = parsePoint(toki);

            viaPoint = parsePoint(toki);

        } catch (Exception e) {

        }

        try {
            quantity = toki.readInt(5, 1);
        } catch (Exception e) {
            quantity = 1;
        }


        Long VFD_Datum = ticketArguments.getValidFromDate();
        // Passes the valid-from date on only when it is requested and non-zero.
        if (ticketArguments.getNeedVfd() && VFD_Datum != null && VFD_Datum != 0) {
            ConnectorRouter.setValidFrom(VFD_Datum);
        }


        return 0;
    }


    public String getTariffText() {
        return productName;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public long getClassId() {
        // 1-based class number from the single bit in bits[4], or ‑1 when no class is set.
        if (bits[4] != -1) {
            return AppPrefs.log2(bits[4]) + 1;
        } else {
            return -1;
        }
    }

    public void setProduktParameter(ProduktParameter fahrplaninformationen) {
        produktParameter = fahrplaninformationen;
    }

    public KvpEntry toTicketEntry() {
        // Returns null on any exception, so callers must handle a missing entry.
        KvpEntry ret = null;
        try {
            String dispName = "";

            // The display name starts with "timeName#areaName#", followed by the passenger
            // description.
            dispName += AppConfig.getInstance(context).getItemNamesForBits(bits[2], 2, false)[0] + "#" +
                    AppConfig.getInstance(context).getItemNamesForBits(bits[1], 1, false)[0] + "#";

            StringBuilder desc = new StringBuilder();


            int itemCount = AppConfig.getInstance(context).getItemCount(3);

            if (counts != null && counts.length >= itemCount) {
                for (int j = 0; j < itemCount; j++) {
                    if (counts[j] > 0) {
                        long bit = (1L << j);
                        bit &= bits[3];


                        TicketProperties item = AppConfig.getInstance(context).getItem(3, AppPrefs.log2(bit));
                        // Single passengers show "1 " before the title only while valid; larger
                        // counts show count and category. Entries are appended with no separator
                        // between them.
                        if (counts[j] == 1) {
                            if (valid) {
                                desc.append(counts[j]).append(" ");
                            }
                            desc.append(item.getTitle());
                        } else {
                            desc.append(counts[j]);
                            desc.append(" ");
                            desc.append(item.category);
                        }
                    }
                }
            }

            dispName += desc;


            String userPointField = "";
            // Points win over the texts. The destination is joined with " - ", or used alone when
            // there is no origin, and the via text is added after a space.
            userPointField += fromPoint != null ? " " + fromPoint.getPointText() : " " + texts[7];
            userPointField = userPointField.trim();

            String toText = (toPoint != null ? " " + toPoint.getPointText() : " " + texts[8]).trim();
            if (toText.length() != 0) {
                if (userPointField.trim().length() == 0) {
                    userPointField = toText;
                } else {
                    userPointField += " - " + toText;
                }
            }

            userPointField += " " + (viaPoint != null ? " " + viaPoint.getPointText() : " " + texts[9]).trim();
            userPointField = userPointField.trim();


            String ver = "X*X*X";

            // The stored data is the full serialize output, so loadFromData can restore the ticket
            // from this entry.
            String backendFormat = serialize();
            long dateCreation = System.currentTimeMillis();
            ret = new KvpEntry.Builder()
                    .setKvpId(VerbundHolder.getVerbundId())
                    .setType(1)
                    .setDispName(dispName)
                    .setDescription(userPointField)
                    .setVersion(ver)
                    .setDateCreation(dateCreation)
                    .build();

            ret.setXmlData(backendFormat);

        } catch (Exception e) {
            return null;
        }

        return ret;
    }

    public final Point parsePoint(Tokenizer toki) {
        // Point handling
        boolean hasFrompoint = toki.readBoolean();
        if (hasFrompoint) {
            Point point = (Point) XmlUtil.fromXml(Point.class, toki.nextString(toki.readInt(4)));
            return point;
        }

        return null;
    }


    public void filterParam(int param, long wert) {
        // ANDs the allowed values with the given mask, and falls back to the mask when nothing
        // would remain. Example: 0b0011 with mask 0b0100 gives 0, so the result is 0b0100; ‑1 with
        // any mask gives the mask.
        bits[param] &= (wert);
        if (bits[param] == 0) {
            LogHelper.info("ObjTicket", "filterParam führt zu (im XML) unzulässiger Kombination?");
            bits[param] = bits[param] | wert;

        }

        // Only a single remaining value is applied; wider sets stay as narrowed.
        if (hasValue(param)) {

            if (param == 1) {
                try {
                    // The area item's rule and extra become tariff and productName when the rule
                    // is valid; lookup failures are ignored.
                    List objbuffer = AppConfig.getInstance(AppContext.getApplication()).getItemsByType(1);
                    TicketProperties obj = (TicketProperties) objbuffer.get(AppPrefs.log2(bits[param]));

                    if (obj != null && StringUtils.isValid(obj.getRule())) {
                        setTariff(obj.getRule());
                        setProductName(obj.getExtra());
                    }
                } catch (Exception e) {
                }
            }


            // Applies the chosen value by its item name, which narrows the other columns. Column 3
            // is applied only while the ticket is invalid.
            if (param != 3) {
                applyParamValue(param, AppConfig.getInstance(context).getItemNameForBits(param, bits[param]));
            } else {
                if (!valid) {
                    applyParamValue(param, AppConfig.getInstance(context).getItemNameForBits(param, bits[param]));
                }
            }
        }

    }


    /*
     * Prüft, ob das Bitfeld genau einem einzelnen Wert des Attributs entspricht.
     * Für die Anzahl (3) wird dabei die Menge des getroffenen Werts auf 1 gesetzt.
     */
    public final boolean matchesBit(long bitField, int param) {


        // True when bitField equals 1L << j for some j below the item count. Example: 4 with five
        // items matches j = 2; ‑1, 0 or two bits never match. Column 3 also sets that count to 1.
        int j = 0;
        boolean ok = false;
        while (j < AppConfig.getInstance(context).getItemCount(param)) {

            if (((1L << j) ^ bitField) == 0) {
                if (!ok) {
                    if (param == 3) {
                        counts[j] = 1;
                    }
                    ok = true;
                } else {
                    if (param == 3) {
                        counts[j] = 0;
                    }
                }
            }
            j++;

        }

        return (ok);
    }


    /**
     * newCounts is used in the order of the set bits of bits[3] and must have at least that many
     * entries. Example: bits[3] = 0b101 with [2, 1] gives counts[0] = 2 and counts[2] = 1.
     */
    public void setCounts(Vector<Integer> newCounts) {
        // Bits beyond the item count are ignored, and a newCounts list shorter than the number of
        // set bits makes get throw.
        filled[3] = true;
        int newCountsPtr = 0;
        for (int i = 0; i < AppConfig.getInstance(context).getItemCount(3); i++) {
            if ((bits[3] & (1L << i)) > 0) {
                counts[i] = newCounts.get(newCountsPtr++);
            }
        }


    }

    public long getParam(int index) {
        return bits[index];
    }

    public void setBitIndex(int param, int i) {
        // Doubles i times, so i = 0 gives 1 and i = 3 gives 8, replacing any earlier set.
        long val = 1;
        for (int j = 0; j < i; j++) {
            val = val * 2;
        }
        bits[param] = val;
    }

    public final void setFromText(Point pt) {
        setText(7, pt);
    }

    public void setTypes(int[] intArr) {
        // A null array is ignored; otherwise the caller's array is kept as it is, not copied.
        if (intArr != null) {
            types = intArr;
        }
    }


    public void setProductName(String attribute) {
        productName = attribute;
    }


    public boolean applyParameter(ProduktParameter param, String netzgruppe, String zone, int fahrplanTyp) {
        int gebietParamNr;

        // A network group code chooses the column 0 offer by its index; an unknown code returns
        // false before anything else changes. Without a code, the first offer is chosen.
        if (StringUtils.isValid(netzgruppe)) {
            LogHelper.info("ObjTicket", "von FhG übergebener PV: " + netzgruppe);
            int index = AppConfig.getInstance(context).indexOfCode(netzgruppe);
            if (index > -1) {
                filterParam(0, (1L << index));
            } else {
                return false;
            }
        } else {
            filterParam(0, 1L);
        }


        if (param != null) {
            gebietParamNr = param.getGebietParamNr();
            int zeitParamNr = param.getTimeParamNr();


            // If the area is already a single value, it is overwritten directly. Numbers above 255
            // hold the area in the low byte and area 2 in the high byte. Example: 515 (0x0203)
            // gives bits[1] = 4 and bits[5] = 2.
            if (hasValue(1)) {
                // Werte über 255: unteres Byte Gebiet, oberes Byte Gebiet2
                if (gebietParamNr > 255) {
                    bits[1] = 1L << (gebietParamNr & 0xff) - 1;
                    bits[5] = 1L << ((gebietParamNr >> 8) - 1);
                } else {
                    bits[1] = 1L << (gebietParamNr - 1);
                }
            }

            // A time number of 0 leaves the time column unchanged.
            if (zeitParamNr != 0) {
                bits[2] = 1L << (zeitParamNr - 1);
                filterParam(2, bits[2]);
            }

            // Because - binds tighter than <<, this shifts by (low byte - 1), matching the direct
            // assignment above.
            if (gebietParamNr > 255) {
                filterParam(1, 1L << (gebietParamNr & 0xff) - 1);
                filterParam(5, 1L << ((gebietParamNr >> 8) - 1));
            } else {
                filterParam(1, 1L << (gebietParamNr - 1));
            }

            Point start = param.getStart();
            setFromText(start);
            setToText(param.getZiel());

            // With a zone requirement, the via text is also taken from the start point.
            if (toFlags > 0) {
                setViaTextFrom(start);
            }


            boolean setRoute = false;
            // viaCount 1 or 9 takes the route only for timetable type 1, 2 or 10 only for type 2,
            // and 3 or 11 always; other values never.
            switch (viaCount) {
                case 1:
                case 9:
                    if (fahrplanTyp == 1) {
                        setRoute = true;
                    }
                    break;
                case 2:
                case 10:
                    if (fahrplanTyp == 2) {
                        setRoute = true;
                    }
                    break;

                case 3:
                case 11:
                    setRoute = true;
                    break;
            }

            if (setRoute) {
                if (StringUtils.isValid(zone)) {
                    texts[11] = zone;
                }
                filled[11] = true;
            }


            // Stored last, so the text setters above run before toTrackingParams can see the
            // parameter.
            setProduktParameter(param);
        }

        return true;
    }


    public void addParameter(ProduktParameter parameterEntry) {
        // The first call clears the area and time columns, and area 2 when needed, so later calls
        // build a union. Example: areas 1 and 3 give bits[1] = 0b101.
        int gebietParamNr = parameterEntry.getGebietParamNr();
        if (parameters == null) {
            parameters = new Vector<>();
            bits[1] = 0;
            bits[2] = 0;
            if (gebietParamNr > 255) {
                bits[5] = 0;
            }
        }

        // Werte über 255: unteres Byte Gebiet, oberes Byte Gebiet2
        if (gebietParamNr > 255) {
            bits[1] |= (1L << (gebietParamNr & 0xff) - 1);
            bits[5] |= (1L << ((gebietParamNr >> 8) - 1));
        } else {
            bits[1] |= (1L << (gebietParamNr - 1));
        }
        // Every candidate adds its time bit to the union.
        bits[2] |= (1L << (parameterEntry.getTimeParamNr() - 1));


        parameters.add(parameterEntry);

    }


    public void setKind(TicketKind kind) {
        this.kind = kind;
    }

    public Ticket2 copy() {
        try {
            // Object.clone copies fields one by one, so the copy shares bits, texts, filled,
            // counts, types, points and the parameter list with this ticket.
            return (Ticket2) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public final void setText(int index, Point pt) {
        // Starts with the first non-null of Ort text, first Ort-Haltestelle text and universal
        // type. With a Haltestelle text it appends "#" and that text, and adds "#type" only when
        // the Ort text and type are also present. Example: Ort "A", Haltestelle "H", type "T"
        // gives "A#H#T".
        if (pt != null) {
            if (pt.getOrtText() != null ) {
                texts[index] = pt.getOrtText();
            } else if (pt.getFirstOrtHaltestelleText() != null) {
                texts[index] = pt.getFirstOrtHaltestelleText();
            } else if (pt.getUniversalTyp() != null) {
                texts[index] = String.valueOf(pt.getUniversalTyp());
            }


            if (pt.getFirstHaltestelleText() != null ) {
                texts[index] += "#" +pt.getFirstHaltestelleText();
                if (pt.getOrtText() != null && pt.getUniversalTyp() != null) {
                    texts[index] += "#" + pt.getUniversalTyp();
                }
            }

        }

        // Marked filled even for a null point, and the old text is kept in that case.
        filled[index] = true;
    }



}
