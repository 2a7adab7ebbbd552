/*
 * Represents one place record that Simple XML reads from a pointxml element, ignoring unknown
 * elements, and that can also be built from an Android Location, a PointBuilder, a PointData, a
 * database Cursor or another Point. It is stored through HandyTicketDatabase. Most place details
 * are kept as lists, and the getFirst methods read only element 0 of each. The display getters
 * getPoint, getPointText and getExtId walk these lists and the Poi and Adresse fields in a fixed
 * priority order, then fall back to the inherited point, ortText and extId. getTyp returns the
 * stored typ, or derives 4, 2, 1 or 0 from which field groups are non-null when typ is 0, and
 * getIcon, hashCode and equals build on it. getLocation lazily creates and caches a location, so
 * reading a point, for instance in the copy constructor or gpsRemoved, can change the state of the
 * point being read.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.produktParameter.Nr;
import de.norlalin.htd.android.lib.client.dao.PointData;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.hsm.Koordinaten;
import de.norlalin.htd.android.lib.location.LocationXml;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Mapped by Simple XML with strict = false, so unknown child elements of pointxml are skipped when
 * reading. Each list field is inline, so repeated elements of the same name are collected into
 * that list. Cloneable backs clone() and copy() near the end of the class.
 */
@SuppressLint({"DefaultLocale"})
@Root(name = "pointxml", strict = false)
public class Point extends PointData implements Cloneable {

    // Nullable on purpose: XML or a builder may leave it unset, and both getPV and getPv turn null
    // into 0.
    public @Element(name = "pv", required = false) Integer pv;

    // Kept as raw strings and parsed only on demand by getTimeStampIst and getTimeStampSoll
    // through DateUtil.parseXmlDateTime.
    public @Element(name = "datumZeit", required = false) String datumZeit;
    public @Element(name = "datumZeitSoll", required = false) String datumZeitSoll;

    // Only element 0 is ever read, by getFirstHaltestelleText. The String setter wraps one value
    // into a fixed-size list, or stores null when given null.
    public @ElementList(entry = "haltestelleText", inline = true, name = "haltestelleText", required = false) List<String> haltestelleText = null;
    public @ElementList(entry = "haltestelleId", inline = true, name = "haltestelleId", required = false) List<String> haltestelleId = null;

    public @ElementList(entry = "ortHaltestelleText", inline = true, name = "ortHaltestelleText", required = false) List<String> ortHaltestelleText = null;
    public @ElementList(entry = "ortHaltestelleId", inline = true, name = "ortHaltestelleId", required = false) List<String> ortHaltestelleId = null;

    public @ElementList(entry = "strasseHausnummerText", inline = true, name = "strasseHausnummerText", required = false) List<String> strasseHausnummerText = null;
    public @ElementList(entry = "strasseHausnummerId", inline = true, name = "strasseHausnummerId", required = false) List<String> strasseHausnummerId = null;

    public @ElementList(entry = "ortStrasseHausnummerText", inline = true, name = "ortStrasseHausnummerText", required = false) List<String> ortStrasseHausnummerText = null;
    public @ElementList(entry = "ortStrasseHausnummerId", inline = true, name = "ortStrasseHausnummerId", required = false) List<String> ortStrasseHausnummerId = null;

    // getLocation uses only the first entry: its X becomes the longitude and its Y the latitude.
    public @ElementList(entry = "koordinaten", inline = true, name = "koordinaten", required = false) List<Koordinaten> koordinaten = null;

    public @Element(name = "poiText", required = false) String poiText;
    public @Element(name = "poiId", required = false) String poiId;

    public @Element(name = "ortPoiText", required = false) String ortPoiText;
    public @Element(name = "ortPoiId", required = false) String ortPoiId;

    public @Element(name = "adresseText", required = false) String adresseText;
    public @Element(name = "adresseId", required = false) String adresseId;

    public @Element(name = "ortHstVon", required = false) String ortHstVon;
    public @Element(name = "ortPoiVon", required = false) String ortPoiVon;
    public @Element(name = "ortAdresseVon", required = false) String ortAdresseVon;

    public @Element(name = "ortHstNach", required = false) String ortHstNach;
    public @Element(name = "ortPoiNach", required = false) String ortPoiNach;
    public @Element(name = "ortAdresseNach", required = false) String ortAdresseNach;

    // This default holds only until getIcon runs, because getIcon overwrites the field from
    // getTyp() on every call. A value set through setIcon is therefore replaced on the next
    // getIcon.
    public int icon = R.drawable.fz_typ_00;

    public Point() {
        super();
    }

    // Builds a point for the device position. typ 3 is the value isGps tests for, the display name
    // comes from the aktueller_Ort string resource, and ortText is set to "" so getPointText adds
    // no city prefix.
    public Point(Location loc, int PV) {
        location = new LocationXml(loc);
        pv = PV;
        ortText = "";
        point = ConnectorRouter.getAppContext().getString(R.string.aktueller_Ort);
        typ = 3;// GPS-Punkt
        icon = R.drawable.ic_koordinaten;
        tariff = new Nr();
        usage = 2;
    }

    /**
     * Creates a point from the values of a {@link PointBuilder}.
     *
     * @param builder PointBuilder
     */
    public Point(final PointBuilder builder) {
        // Copies every builder field by reference, so the lists and the location object are shared
        // between the builder and each Point it builds. A builder's int icon defaults to 0, which
        // replaces this class's fz_typ_00 default until getIcon recomputes it. A builder pv left
        // unset stays null here, so getPV returns 0.
        super();
        ortText = PointBuilder.getOrtText2(builder);
        setPoint(PointBuilder.getPoint2(builder));
        tariff = PointBuilder.getNr(builder);
        setTyp(PointBuilder.getTyp2(builder));
        setId(PointBuilder.getId(builder));
        location = PointBuilder.getLocation2(builder);
        setExtId(PointBuilder.getExtId2(builder));
        setPlatform(PointBuilder.getPlatform2(builder));
        ipsConnectionId = PointBuilder.getIpsConnectionId(builder);
        setUsage(PointBuilder.getUsage2(builder));
        PointBuilder.getTimeStampFirst(builder);
        PointBuilder.getTimeStampSecond(builder);
        PointBuilder.getTimeStampThird(builder);
        PointBuilder.getTimeStampFourth(builder);
        pv = PointBuilder.getPv3(builder);
        icon = PointBuilder.getIcon2(builder);
        datumZeit = PointBuilder.getDatumZeit2(builder);
        datumZeitSoll = PointBuilder.getDatumZeitSoll2(builder);
        haltestelleText = PointBuilder.getHaltestelleText2(builder);
        haltestelleId = PointBuilder.getHaltestelleId2(builder);
        ortHaltestelleText = PointBuilder.getOrtHaltestelleText2(builder);
        ortHaltestelleId = PointBuilder.getOrtHaltestelleId2(builder);
        strasseHausnummerText = PointBuilder.getStrasseHausnummerText2(builder);
        strasseHausnummerId = PointBuilder.getStrasseHausnummerId2(builder);
        ortStrasseHausnummerText = PointBuilder.getOrtStrasseHausnummerText2(builder);
        ortStrasseHausnummerId = PointBuilder.getOrtStrasseHausnummerId2(builder);
        koordinaten = PointBuilder.getKoordinaten2(builder);
        poiText = PointBuilder.getPoiText2(builder);
        poiId = PointBuilder.getPoiId2(builder);
        ortPoiText = PointBuilder.getOrtPoiText2(builder);
        ortPoiId = PointBuilder.getOrtPoiId2(builder);
        adresseText = PointBuilder.getAdresseText2(builder);
        adresseId = PointBuilder.getAdresseId2(builder);
        ortHstVon = PointBuilder.getOrtHstVon2(builder);
        ortPoiVon = PointBuilder.getOrtPoiVon2(builder);
        ortAdresseVon = PointBuilder.getOrtAdresseVon2(builder);
        ortHstNach = PointBuilder.getOrtHstNach2(builder);
        ortPoiNach = PointBuilder.getOrtPoiNach2(builder);
        ortAdresseNach = PointBuilder.getOrtAdresseNach2(builder);
    }

    // pv is never set here, so getPV returns 0 for points made this way. The location is wrapped
    // in a new LocationXml rather than shared with the source.
    @Deprecated
    public Point(PointData ortsangabe) {
        extId = ortsangabe.getExtId();
        id = ortsangabe.getId();
        location = new LocationXml(ortsangabe.getLocation());
        tariff = new Nr(ortsangabe.getTariffAssignment());
        ortText = ortsangabe.getCity();
        platform = ortsangabe.getPlatform();
        point = ortsangabe.getPoint();
        usage = ortsangabe.getPointUsage();
        typ = ortsangabe.getType();
    }

    // Reads columns by name, so the query behind the cursor must supply every column named here.
    // The String overloads used for ortHaltestelleText and the four StrasseHausnummer lists are
    // varargs, so a NULL column becomes a one-element list holding null, not a null list. If ptyp
    // is 0, getTyp then reports 4, because isHaltestelleContains only tests the lists for
    // non-null.
    public Point(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        pv = cursor.getInt(cursor.getColumnIndex("id_pv"));
        ortText = cursor.getString(cursor.getColumnIndex("ort"));
        point = cursor.getString(cursor.getColumnIndex("point"));
        typ = cursor.getInt(cursor.getColumnIndex("ptyp"));
        extId = cursor.getString(cursor.getColumnIndex("extid"));
        tariff = new Nr(cursor.getString(cursor.getColumnIndex("nr")));
        // The icon is derived from the stored type, not read from a column.
        icon = PointData.getIcon(typ);
        usage = cursor.getInt(cursor.getColumnIndex("usage"));
        setHaltestelleText(cursor.getString(cursor.getColumnIndex("haltestelleText")));
        setHaltestelleId(cursor.getString(cursor.getColumnIndex("haltestelleId")));

        setOrtHaltestelleText(cursor.getString(cursor.getColumnIndex("ortHaltestelleText")));
        setOrtHaltestelleId(cursor.getString(cursor.getColumnIndex("ortHaltestelleId")));
        setOrtHstVon(cursor.getString(cursor.getColumnIndex("ortHstVon")));
        setOrtHstNach(cursor.getString(cursor.getColumnIndex("ortHstNach")));

        setStrasseHausnummerText(cursor.getString(cursor.getColumnIndex("strasseHausnummerText")));
        setStrasseHausnummerId(cursor.getString(cursor.getColumnIndex("strasseHausnummerId")));

        setOrtStrasseHausnummerText(cursor.getString(cursor.getColumnIndex("ortStrasseHausnummerText")));
        setOrtStrasseHausnummerId(cursor.getString(cursor.getColumnIndex("ortStrasseHausnummerId")));

        setAdresseText(cursor.getString(cursor.getColumnIndex("adresseText")));
        setAdresseId(cursor.getString(cursor.getColumnIndex("adresseId")));

        setOrtAdresseVon(cursor.getString(cursor.getColumnIndex("ortAdresseVon")));
        setOrtAdresseNach(cursor.getString(cursor.getColumnIndex("ortAdresseNach")));

        setPoiText(cursor.getString(cursor.getColumnIndex("poiText")));
        setPoiId(cursor.getString(cursor.getColumnIndex("poiId")));

        setOrtPoiText(cursor.getString(cursor.getColumnIndex("ortPoiText")));
        setOrtPoiId(cursor.getString(cursor.getColumnIndex("ortPoiId")));

        setOrtPoiVon(cursor.getString(cursor.getColumnIndex("ortPoiVon")));
        setOrtPoiNach(cursor.getString(cursor.getColumnIndex("ortPoiNach")));

        setDatumZeit(cursor.getString(cursor.getColumnIndex("datumZeit")));
        setDatumZeitSoll(cursor.getString(cursor.getColumnIndex("datumZeitSoll")));

        setPlatform(cursor.getString(cursor.getColumnIndex("platform")));
        // The flag is stored as an integer column, and any positive value reads back as true.
        ipsConnectionId = cursor.getInt(cursor.getColumnIndex("ipsConnectionId")) > 0;
    }

    // Copies through the getters, not the raw fields, so the copy holds derived values. Its extId
    // is the first non-blank id chosen by getExtId, its typ is the resolved getTyp(), and its
    // point is the fallback chosen by getPoint. Lists are passed to the List overloads and so are
    // shared with the source, not copied.
    public Point(Point other) {
        super();
        setPV(other.getPv());
        setOrtText(other.getOrtText());
        setPoint(other.getPoint());
        setTyp(other.getTyp());
        setId(other.getId());
        setIcon(other.getIcon());
        // The tariff is rebuilt from the string that getUniversalTyp returns, which is "" when the
        // source has no tariff, so the copy always gets a new Nr.
        setNr(other.getUniversalTyp());
        setExtId(other.getExtId());
        setUsage(other.getUsage());
        // other.getLocation() creates and caches a location on the source if it had none, and the
        // copy then shares that same object.
        setLocation(other.getLocation());
        setPlatform(other.getPlatform());

        setHaltestelleText(other.getHaltestelleText());
        setHaltestelleId(other.getHaltestelleId());

        setOrtHaltestelleText(other.getOrtHaltestelleText());
        setOrtHaltestelleId(other.getOrtHaltestelleId());

        setOrtStrasseHausnummerText(other.getOrtStrasseHausnummerText());
        setOrtStrasseHausnummerId(other.getOrtStrasseHausnummerId());

        setStrasseHausnummerText(other.getStrasseHausnummerText());
        setStrasseHausnummerId(other.getStrasseHausnummerId());

        setKoordinaten(other.getKoordinaten());

        setDatumZeit(other.getDatumZeit());
        setDatumZeitSoll(other.getDatumZeitSoll());

        setPoiText(other.getPoiText());
        setPoiId(other.getPoiId());
        setOrtPoiId(other.getOrtPoiId());
        setOrtPoiText(other.getOrtPoiText());

        setAdresseText(other.getAdresseText());
        setAdresseId(other.getAdresseId());

        setOrtHstVon(other.getOrtHstVon());
        setOrtPoiVon(other.getOrtPoiVon());
        setOrtAdresseVon(other.getOrtAdresseVon());

        setOrtHstNach(other.getOrtHstNach());
        setOrtPoiNach(other.getOrtPoiNach());
        setOrtAdresseNach(other.getOrtAdresseNach());

        setIpsConnectionId(other.getIpsConnectionId());
    }

    /**
     * @return same element without location
     */
    public Point gpsRemoved() {
        // The copy constructor already reads this.getLocation(), which may create a location on
        // this point. The null set on the result does not stay: the lazy getter treats null as not
        // yet built, so result.getLocation() builds a new LocationXml, from the shared koordinaten
        // if there are any.
        final Point result = new Point(this);
        result.setLocation(null);
        return result;
    }

    public void saveToDB() {
        // Hands this point to the app-wide database instance, which uses the application context
        // from ConnectorRouter.
        HandyTicketDatabase.getInstance(ConnectorRouter.getAppContext()).storePoint(this);
    }

    public String getUniversalTyp() {
        // Returns "" both when there is no tariff and when its universal type is blank, so callers
        // never get null.
        return tariff != null && !StringUtils.isBlank(tariff
                .getUniversalTyp()) ? tariff.getUniversalTyp() : "";
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    // Replaces the tariff object instead of changing it, so a Nr shared with another Point is left
    // untouched.
    public void setNr(String nr) {
        tariff = new de.norlalin.htd.android.lib.ausk.produktParameter.Nr(nr);
    }

    /**
     * Ist die PV-ID nicht gesetzt, wird 0 zurück gegeben.
     *
     * @return the pv
     */
    public Integer getPV() {
        // Boxed twin of getPv, and it also maps null to 0. hashCode and equals use this one.
        return (pv == null) ? 0 : pv;
    }

    public void setPV(Integer pv) {
        this.pv = pv;
    }

    public int getIcon() {
        // Overwrites the stored icon from the current type on every call, so the icon always
        // follows getTyp() even after setTyp or setIcon.
        icon = PointData.getIcon(getTyp());
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    // Passes itself, so the field-group checks in getTyp(Point) read this object's own fields.
    public int getTyp() {
        return getTyp(this);
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    public String getOrtText() {
        // Normalises a blank or null city to "", which lets the text builders below append to it
        // without null checks.
        return StringUtils.isBlank(ortText) ? "" : ortText;
    }

    public void setOrtText(String ortText) {
        this.ortText = ortText;
    }

    // Lazy getter. The first call with no location creates a network-provider LocationXml and
    // caches it in the field, so later calls return that same object and this method never returns
    // null. Without koordinaten the latitude and longitude stay at Location's default of 0.0.
    // Double.parseDouble throws if X or Y is not numeric.
    @Override
    public Location getLocation() {
        if (location != null) {
            return location;
        }

        location = new LocationXml(LocationManager.NETWORK_PROVIDER);
        Koordinaten firstKoordinaten = getFirstKoordinaten();

        if (firstKoordinaten != null) {
            location.setLongitude(Double.parseDouble(firstKoordinaten.getX()));
            location.setLatitude(Double.parseDouble(firstKoordinaten.getY()));
        }
        return location;
    }

    private Koordinaten getFirstKoordinaten() {
        // Returns null for both a missing and an empty list, so getLocation needs only one check.
        return (getKoordinaten() == null || koordinaten.isEmpty()) ? null : koordinaten.get(0);
    }

    @NonNull
    private String getSpace(String text) {
        // Gives a single space separator only after non-blank text, so joining "" and "Markt"
        // gives "Markt" with no leading space.
        return StringUtils.isBlank(text) ? "" : " ";
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDatumZeit() {
        return datumZeit;
    }

    private void setDatumZeit(String datumZeit) {
        this.datumZeit = datumZeit;
    }

    public String getDatumZeitSoll() {
        return datumZeitSoll;
    }

    private void setDatumZeitSoll(String datumZeitSoll) {
        this.datumZeitSoll = datumZeitSoll;
    }

    /**
     * Generates Haltestelle by "ortText" and "haltestelleText" or point if
     * there is no "haltestelleText"
     */
    @NonNull
    private String generateOrtHaltestelleText() {
        // Uses the stored point name when there is no first Haltestelle text. For example, ortText
        // "Kiel" with first Haltestelle text "Markt" gives "Kiel Markt", and a blank ortText gives
        // just "Markt".
        String result;
        String ortText = getOrtText();
        String haltestelle = (StringUtils.isBlank(getFirstHaltestelleText())) ? getPoint()
                : getFirstHaltestelleText();
        if (!StringUtils.isBlank(ortText)) {
            // ortText is non-blank in this branch, so getSpace always supplies " " here.
            result = ortText + getSpace(ortText) + haltestelle;
        }
        else {
            result = haltestelle;
        }
        return result;
    }

    // Unlike the Haltestelle variant, this returns "" whenever ortText is blank instead of the
    // street alone. getPointText depends on that to reach its street-without-city branch.
    @NonNull
    private String generateOrtStrasseHausnummerText() {
        String result;
        String ortText = getOrtText();
        String strasse = (StringUtils.isBlank(getFirstStrasseHausnummerText())) ? getPoint()
                : getFirstStrasseHausnummerText();
        if (StringUtils.isBlank(ortText)) {
            result = "";
        }
        else {
            result = ortText + getSpace(ortText) + strasse;
        }
        return result;
    }

    // Built only from values that equals also compares: raw ortText, getPoint(), getPV() and
    // getTyp(). Points that are equal therefore always get the same hash, and extId is left out
    // because it only narrows equality further.
    @Override
    public int hashCode() {
        int result;
        result = (ortText != null ? ortText.hashCode() : 0);
        result = 31 * result + (getPoint() != null ? getPoint().hashCode() : 0);
        result = 31 * result + (getPV() != null ? getPV().hashCode() : 0);
        result = 31 * result + getTyp();
        return result;
    }

    // Requires the exact same class, so a subclass instance never equals a Point. Blank extIds on
    // either side are normalised to "0", so a point with no ids equals one whose getExtId() is "0"
    // when all other compared fields match. PV is compared through getPV, so a null pv and a pv of
    // 0 count as equal.
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Point other = (Point) o;

        if (ortText != null ? !ortText.equals(other.ortText) : other.ortText != null)
            return false;
        if (getPoint() != null ? !getPoint().equals(other.getPoint()) : other.getPoint() != null)
            return false;

        String extIdb = "0";
        if (getTyp() != other.getTyp()) {
            return false;
        }
        if (!StringUtils.isBlank(other.getExtId())) {
            extIdb = other.getExtId();
        }

        String extIda = StringUtils.isBlank(getExtId()) ? "0" : getExtId();
        return getPV().equals(other.getPV()) && extIda.equals(extIdb);

    }

    // Picks the first available description in this order: city plus street, street alone, city
    // plus Haltestelle, Haltestelle alone, adresseText, ortPoiText, poiText with an optional city
    // prefix, and finally the point name. The getFirstOrt getters can generate their text from
    // ortText and the first plain text.
    @Override
    public String getPointText() {
        String orte_and_space = getOrtText();
        if (StringUtils.isBlank(orte_and_space)) {
            orte_and_space = "";
        }
        String space = getSpace(orte_and_space);

        // With ortText "Kiel" and street "Weg 1", getFirstOrtStrasseHausnummerText generates "Kiel
        // Weg 1" and returns it here. With a blank ortText it generates "", so the next branch
        // gives "Weg 1".
        if(!TextUtils.isEmpty(getFirstOrtStrasseHausnummerText()))
            return getFirstOrtStrasseHausnummerText();
        else if (!TextUtils.isEmpty(getFirstStrasseHausnummerText())) {
            orte_and_space = orte_and_space + space + getFirstStrasseHausnummerText();
        } else if(!TextUtils.isEmpty(getFirstOrtHaltestelleText()))
            return getFirstOrtHaltestelleText();
        else if (!TextUtils.isEmpty(getFirstHaltestelleText())) {
            orte_and_space = orte_and_space + space + getFirstHaltestelleText();
        } else if (!TextUtils.isEmpty(getAdresseText())) {
            orte_and_space = getAdresseText();
        } else if (!StringUtils.isBlank(getOrtPoiText())) {
            orte_and_space = getOrtPoiText();
        } else if (!TextUtils.isEmpty(getPoiText())) {
            if (StringUtils.isBlank(orte_and_space)) {
                orte_and_space = getPoiText();
            } else {
                orte_and_space = orte_and_space + space + getPoiText();
            }
        } else {
            // String.contains("") is true, so a blank city always yields the point name alone.
            // With ortText "Kiel", point "Kiel Markt" is returned unchanged, while point "Markt"
            // becomes "Kiel Markt".
            if (StringUtils.isValid(getPoint())) {
                if (getPoint().contains(orte_and_space)) {
                    orte_and_space = getPoint();
                } else {
                    orte_and_space = orte_and_space + space + getPoint();
                }
            } else {
                // Without a usable point name, the result is ortText followed by a trailing space,
                // or "" when ortText is blank.
                orte_and_space = orte_and_space + space;
            }
        }
        return orte_and_space;
    }

    public void setId(long id) {
        this.id = id;
    }

    // Takes identity and location data from another point, using its derived getPoint() and
    // getExtId() values. The last two calls replace the single-element Haltestelle id lists set
    // above with the item's own lists, so for those two fields the item's lists end up shared with
    // this point rather than copied.
    public void updateFromItem(Point item) {
        point = item.getPoint();
        extId = item.getExtId();
        setOrtHaltestelleId(item.getFirstOrtHaltestelleId());
        setHaltestelleId(item.getFirstHaltestelleId());
        setOrtStrasseHausnummerId(item.getFirstOrtStrasseHausnummerId());
        setStrasseHausnummerId(item.getFirstStrasseHausnummerId());
        this.tariff = new Nr(item.getUniversalTyp());
        // For a plain Point item getLocation never returns null, because it builds a location
        // lazily. The location is copied into a new LocationXml, so later changes on either side
        // stay separate.
        this.location = (item.getLocation() == null) ? null : new LocationXml(item.getLocation());
        setHaltestelleId(item.getHaltestelleId());
        setOrtHaltestelleId(item.getOrtHaltestelleId());
    }

    // Tests the raw typ field, not getTyp(), so a point whose type is only derived from its fields
    // never counts as GPS.
    public boolean isGps() {
        return typ == 3;
    }

    public String getOrtHstVon() {
        return ortHstVon;
    }

    public void setOrtHstVon(String ortHst) {
        ortHstVon = ortHst;
    }

    public String getOrtHstNach() {
        return ortHstNach;
    }

    private List<String> getHaltestelleText() {
        return haltestelleText;
    }

    // Returns "" for a missing or empty list, otherwise element 0 as stored, which may itself be
    // null.
    public String getFirstHaltestelleText() {
        String result = "";
        if (getHaltestelleText() == null || getHaltestelleText().isEmpty()) {
            result = "";
        } else {
            result = getHaltestelleText().get(0);
        }
        return result;
    }

    public String getFirstHaltestelleId() {
        String result = "";
        if (getHaltestelleId() == null || getHaltestelleId().isEmpty()) {
            result = "";
        } else {
            result = getHaltestelleId().get(0);
        }
        return result;
    }

    public String getFirstStrasseHausnummerId() {
        String result = "";
        if (getStrasseHausnummerId() == null || getStrasseHausnummerId().isEmpty()) {
            result = "";
        } else {
            result = getStrasseHausnummerId().get(0);
        }
        return result;
    }


    public String getFirstStrasseHausnummerText() {
        String result = "";
        if (getStrasseHausnummerText() == null || getStrasseHausnummerText().isEmpty()) {
            result = "";
        } else {
            result = getStrasseHausnummerText().get(0);
        }
        return result;
    }


    // A stored value wins. If it is blank and a first street text exists, the text is generated as
    // ortText plus street, which is "" when ortText is blank.
    public String getFirstOrtStrasseHausnummerText() {
        String result = "";
        final List<String> ortStrasseHausnummerText = getOrtStrasseHausnummerText();
        if (ortStrasseHausnummerText == null || ortStrasseHausnummerText.isEmpty()) {
            result = "";
        } else {
            result = getOrtStrasseHausnummerText().get(0);
        }
        if (StringUtils.isBlank(result) && !StringUtils.isBlank(getFirstStrasseHausnummerText())) {
            result = generateOrtStrasseHausnummerText();
        }
        return result;
    }


    public String getFirstOrtStrasseHausnummerId() {
        String result = "";
        if (getOrtStrasseHausnummerId() == null || getOrtStrasseHausnummerId().isEmpty()) {
            result = "";
        } else {
            result = getOrtStrasseHausnummerId().get(0);
        }
        return result;
    }


    // Unlike the other getFirst text getters, this one can return null: when the list is missing
    // or empty and there is no first Haltestelle text. With ortText "Kiel" and Haltestelle text
    // "Markt" and no stored value, it returns "Kiel Markt".
    public String getFirstOrtHaltestelleText() {
        String text = "";
        if (getOrtHaltestelleText() == null || getOrtHaltestelleText().isEmpty()) {
            text = null;
        } else {
            text = getOrtHaltestelleText().get(0);
        }
        if (StringUtils.isBlank(text) && !StringUtils.isBlank(getFirstHaltestelleText())) {
            text = generateOrtHaltestelleText();
        }
        return text;
    }


    // Returns null rather than "" when nothing is stored. getExtId and updateFromItem both accept
    // null here.
    public String getFirstOrtHaltestelleId() {
        String result = null;
        if (getOrtHaltestelleId() == null || getOrtHaltestelleId().isEmpty()) {
            result = null;
        } else {
            result = getOrtHaltestelleId().get(0);
        }
        return result;
    }


    private List<String> getOrtHaltestelleId() {
        return ortHaltestelleId;
    }


    public void setOrtHstNach(String ortHst) {
        ortHstNach = ortHst;
    }

    public String getPoiText() {
        return poiText;
    }

    private void setPoiText(final String poiText) {
        this.poiText = poiText;
    }

    public String getPoiId() {
        return poiId;
    }

    private void setPoiId(final String poiId) {
        this.poiId = poiId;
    }

    public String getOrtPoiText() {
        return ortPoiText;
    }

    private void setOrtPoiText(final String ortPoiText) {
        this.ortPoiText = ortPoiText;
    }

    public String getOrtPoiId() {
        return ortPoiId;
    }

    private void setOrtPoiId(final String ortPoiId) {
        this.ortPoiId = ortPoiId;
    }

    public String getAdresseText() {
        return adresseText;
    }

    private void setAdresseText(final String adresseText) {
        this.adresseText = adresseText;
    }

    public String getAdresseId() {
        return adresseId;
    }

    private void setAdresseId(final String adresseId) {
        this.adresseId = adresseId;
    }

    public String getOrtPoiVon() {
        return ortPoiVon;
    }

    private void setOrtPoiVon(final String ortPoiVon) {
        this.ortPoiVon = ortPoiVon;
    }

    public String getOrtAdresseVon() {
        return ortAdresseVon;
    }

    private void setOrtAdresseVon(final String ortAdresseVon) {
        this.ortAdresseVon = ortAdresseVon;
    }

    public String getOrtPoiNach() {
        return ortPoiNach;
    }

    private void setOrtPoiNach(final String ortPoiNach) {
        this.ortPoiNach = ortPoiNach;
    }

    public String getOrtAdresseNach() {
        return ortAdresseNach;
    }

    private void setOrtAdresseNach(final String ortAdresseNach) {
        this.ortAdresseNach = ortAdresseNach;
    }

    private List<String> getOrtHaltestelleText() {
        return ortHaltestelleText;
    }

    private List<Koordinaten> getKoordinaten() {
        return koordinaten;
    }

    private void setKoordinaten(List<Koordinaten> koordinaten) {
        this.koordinaten = koordinaten;
    }

    // Falls back in this order: the first Haltestelle text, the first street text, then poiText.
    // If all are blank, the raw point is returned even if it is blank or null. This method never
    // calls the generate methods, so the fallbacks inside them cannot recurse back here.
    @Override
    public String getPoint() {
        // Wenn "point" beschrieben ist
        if (!StringUtils.isBlank(point)) {
            return point;
        } else {
            String point_haltestelle = getFirstHaltestelleText();
            String point_strasseHausnummerText = getFirstStrasseHausnummerText();
            String point_poiText = getPoiText();

            if (!StringUtils.isBlank(point_haltestelle)) {
                return point_haltestelle;
            } else if (!StringUtils.isBlank(point_strasseHausnummerText)) {
                return point_strasseHausnummerText;
            } else if (!StringUtils.isBlank(point_poiText)) {
                return point_poiText;
            }
        }
        return point;
    }

    // Any non-blank id from the lists or the Poi and Adresse fields hides the stored extId. For
    // example, after setExtId("X") with poiId "P" set, this returns "P". It returns "" when
    // everything is blank, and equals then maps that to "0".
    @Override
    public String getExtId() {
        if (!StringUtils.isBlank(getFirstOrtHaltestelleId())) {
            return getFirstOrtHaltestelleId();
        } else if (!StringUtils.isBlank(getFirstHaltestelleId())) {
            return getFirstHaltestelleId();
        } else if (!StringUtils.isBlank(getFirstOrtStrasseHausnummerId())) {
            return getFirstOrtStrasseHausnummerId();
        } else if (!StringUtils.isBlank(getFirstStrasseHausnummerId())) {
            return getFirstStrasseHausnummerId();
        } else if (!StringUtils.isBlank(poiId)) {
            return poiId;
        } else if (!StringUtils.isBlank(adresseId)) {
            return adresseId;
        } else if (!StringUtils.isBlank(ortPoiId)) {
            return ortPoiId;
        }

        return !StringUtils.isBlank(extId) ? extId : "";
    }

    public void setExtId(String extid) {
        this.extId = extid;
    }

    private List<String> getHaltestelleId() {
        return haltestelleId;
    }

    public void setHaltestelleId(String hId) {
        // Arrays.asList gives a fixed-size list, so a later add or remove on it throws
        // UnsupportedOperationException.
        haltestelleId = (hId == null) ? null : Arrays.asList(hId);
    }

    private void setHaltestelleId(List<String> haltestelleId) {
        this.haltestelleId = haltestelleId;
    }

    public void setHaltestelleText(String haltestelleText) {
        this.haltestelleText = (haltestelleText == null) ? null : Arrays.asList(haltestelleText);
    }

    public void setHaltestelleText(List<String> haltestelleText) {
        this.haltestelleText = haltestelleText;
    }

    // The null check covers only a null array. A single null String argument is wrapped into a
    // one-element array and gives a list containing null.
    private void setOrtHaltestelleText(String... orthaltestelleText) {
        this.ortHaltestelleText = (orthaltestelleText == null) ? null : Arrays.asList(orthaltestelleText);
    }

    private List<String> getStrasseHausnummerText() {
        return strasseHausnummerText;
    }

    private void setStrasseHausnummerText(String... strassehausnummerText) {
        this.strasseHausnummerText = (strassehausnummerText == null) ? null : Arrays.asList(strassehausnummerText);
    }

    private void setStrasseHausnummerText(List<String> strasseHausnummerText) {
        this.strasseHausnummerText = strasseHausnummerText;
    }

    private List<String> getStrasseHausnummerId() {
        return strasseHausnummerId;
    }

    private void setStrasseHausnummerId(String... strassehausnummerId) {
        this.strasseHausnummerId = (strassehausnummerId == null) ? null : Arrays.asList(strassehausnummerId);
    }

    private void setStrasseHausnummerId(List<String> strasseHausnummerId) {
        this.strasseHausnummerId = strasseHausnummerId;
    }

    private List<String> getOrtStrasseHausnummerText() {
        return ortStrasseHausnummerText;
    }

    private void setOrtStrasseHausnummerText(String... ortStrassehausnummerText) {
        this.ortStrasseHausnummerText = (ortStrassehausnummerText == null) ? null : Arrays.asList(ortStrassehausnummerText);
    }

    private void setOrtStrasseHausnummerText(List<String> ortStrasseHausnummerText) {
        this.ortStrasseHausnummerText = ortStrasseHausnummerText;
    }

    private List<String> getOrtStrasseHausnummerId() {
        return ortStrasseHausnummerId;
    }

    private void setOrtStrasseHausnummerId(String... ortStrassehausnummerId) {
        this.ortStrasseHausnummerId = (ortStrassehausnummerId == null) ? null : Arrays.asList(ortStrassehausnummerId);
    }

    private void setOrtStrasseHausnummerId(List<String> ortStrasseHausnummerId) {
        this.ortStrasseHausnummerId = ortStrasseHausnummerId;
    }

    private void setOrtHaltestelleId(String orthaltestelleId) {
        this.ortHaltestelleId = (orthaltestelleId == null) ? null : Arrays.asList(orthaltestelleId);
    }

    private void setOrtHaltestelleId(List<String> ortHaltestelleId) {
        this.ortHaltestelleId = ortHaltestelleId;
    }

    // Tests presence only: an empty list or an empty string still counts as present, because only
    // null is excluded.
    private boolean isHaltestelleContains(final Point point2) {
        return point2.haltestelleText != null
                || point2.haltestelleId != null
                || point2.ortHaltestelleText != null
                || point2.ortHaltestelleId != null
                || point2.ortHstVon != null
                || point2.ortHstNach != null;
    }

    private boolean isPoiContains(final Point point2) {
        return point2.poiId != null
                || point2.poiText != null
                || point2.ortPoiId != null
                || point2.ortPoiText != null
                || point2.ortPoiVon != null
                || point2.ortPoiNach != null;
    }

    private boolean isAdresseContains(final Point point2) {
        return point2.adresseId != null
                || point2.adresseText != null
                || point2.ortAdresseNach != null
                || point2.ortAdresseVon != null;
    }

    private boolean isStrasseHausnummer(final Point point2) {
        return point2.ortStrasseHausnummerId != null
                || point2.ortStrasseHausnummerText != null
                || point2.strasseHausnummerText != null
                || point2.strasseHausnummerId != null;
    }

    // Ohne gesetzten Typ wird er aus den belegten Feldern abgeleitet
    public int getTyp(final Point point2) {
        // The stored typ of this object wins over point2's fields, so passing another Point mixes
        // this point's typ with that point's content. The derived order is: any Haltestelle field
        // gives 4, else any Poi field gives 2, else any Adresse or StrasseHausnummer field gives
        // 1, otherwise 0. For example, with typ 0 and both poiText and adresseText set, the result
        // is 2.
        int result = 0;
        if (typ != 0) {
            result = typ;
        } else {
            if (isHaltestelleContains(point2)) {
                result = 4;
            } else if (isPoiContains(point2)) {
                result = 2;
            } else if (isAdresseContains(point2) || isStrasseHausnummer(point2)) {
                result = 1;
            }
        }
        return result;
    }

    private void setOrtHaltestelleText(List<String> ortHaltestelleTextList) {
        ortHaltestelleText = ortHaltestelleTextList;
    }

    /**
     * @return the pv
     */
    public int getPv() {
        // Primitive twin of getPV; the copy constructor reads this one.
        return pv == null ? 0 : pv;
    }

    public Calendar getTimeStampIst() {
        return DateUtil.parseXmlDateTime(datumZeit);
    }

    public Calendar getTimeStampSoll() {
        return DateUtil.parseXmlDateTime(datumZeitSoll);
    }

    // Mutable collector with public fields. The static accessors with a numeric suffix are what
    // Point(PointBuilder) reads, and the fluent setters return this so calls can be chained before
    // build(). The varargs setters wrap their arguments with Arrays.asList, so calling one with no
    // arguments stores an empty fixed-size list.
    public static class PointBuilder {

        public String poiId;
        public String ortText;
        public String point;
        public Nr tariff;
        public int typ;
        public LocationXml location;
        public String extId;
        public int usage;
        /**
         * Boxed so that an unset value reaches Point as null, which getPV then reports as 0.
         */
        public Integer pv;
        public int icon;
        public String datumZeit;
        public String datumZeitSoll;
        public List<String> haltestelleText;
        public List<String> haltestelleId;
        public List<String> ortHaltestelleText;
        public List<String> ortHaltestelleId;
        public List<String> strasseHausnummerText;
        public List<String> strasseHausnummerId;
        public List<String> ortStrasseHausnummerText;
        public List<String> ortStrasseHausnummerId;
        public List<Koordinaten> koordinaten;
        public String poiText;
        public String ortPoiText;
        public String adresseText;
        public String adresseId;
        public String ortHstVon;
        public String ortPoiVon;
        public String ortAdresseVon;
        public String ortHstNach;
        public String ortPoiNach;
        public String ortAdresseNach;
        public Calendar timeStampFirst;
        public Calendar timeStampSecond;
        public Calendar timeStampThird;
        public Calendar timeStampFourth;
        public long id;
        public String platform;
        /**
         * Boxed, so it stays null in the built Point unless it is assigned.
         */
        public Boolean ipsConnectionId;
        public String ortPoiId;

        public static String getAdresseId2(PointBuilder pointBuilder) {
            return pointBuilder.adresseId;
        }

        public static String getOrtHstVon2(PointBuilder pointBuilder) {
            return pointBuilder.ortHstVon;
        }

        public static String getOrtPoiId2(PointBuilder pointBuilder) {
            return pointBuilder.ortPoiId;
        }

        public static String getOrtAdresseVon2(PointBuilder pointBuilder) {
            return pointBuilder.ortAdresseVon;
        }

        public static String getOrtHstNach2(PointBuilder pointBuilder) {
            return pointBuilder.ortHstNach;
        }

        public static String getOrtPoiNach2(PointBuilder pointBuilder) {
            return pointBuilder.ortPoiNach;
        }

        public static String getOrtAdresseNach2(PointBuilder pointBuilder) {
            return pointBuilder.ortAdresseNach;
        }

        public static long getId(PointBuilder pointBuilder) {
            return pointBuilder.id;
        }

        public static LocationXml getLocation2(PointBuilder pointBuilder) {
            return pointBuilder.location;
        }

        public static String getExtId2(PointBuilder pointBuilder) {
            return pointBuilder.extId;
        }

        public static String getPlatform2(PointBuilder pointBuilder) {
            return pointBuilder.platform;
        }

        public static Boolean getIpsConnectionId(PointBuilder pointBuilder) {
            return pointBuilder.ipsConnectionId;
        }

        public static int getUsage2(PointBuilder pointBuilder) {
            return pointBuilder.usage;
        }

        public static String getOrtText2(PointBuilder pointBuilder) {
            return pointBuilder.ortText;
        }

        public static String getPoint2(PointBuilder pointBuilder) {
            return pointBuilder.point;
        }

        public static Calendar getTimeStampFirst(PointBuilder pointBuilder) {
            return pointBuilder.timeStampFirst;
        }

        public static Calendar getTimeStampSecond(PointBuilder pointBuilder) {
            return pointBuilder.timeStampSecond;
        }

        public static Calendar getTimeStampThird(PointBuilder pointBuilder) {
            return pointBuilder.timeStampThird;
        }

        public static Calendar getTimeStampFourth(PointBuilder pointBuilder) {
            return pointBuilder.timeStampFourth;
        }

        public static Integer getPv3(PointBuilder pointBuilder) {
            return pointBuilder.pv;
        }

        public static int getIcon2(PointBuilder pointBuilder) {
            return pointBuilder.icon;
        }

        public static String getDatumZeit2(PointBuilder pointBuilder) {
            return pointBuilder.datumZeit;
        }

        public static String getDatumZeitSoll2(PointBuilder pointBuilder) {
            return pointBuilder.datumZeitSoll;
        }

        public static List getHaltestelleText2(PointBuilder pointBuilder) {
            return pointBuilder.haltestelleText;
        }

        public static List getHaltestelleId2(PointBuilder pointBuilder) {
            return pointBuilder.haltestelleId;
        }

        public static Nr getNr(PointBuilder pointBuilder) {
            return pointBuilder.tariff;
        }

        public static List getOrtHaltestelleText2(PointBuilder pointBuilder) {
            return pointBuilder.ortHaltestelleText;
        }

        public static List getOrtHaltestelleId2(PointBuilder pointBuilder) {
            return pointBuilder.ortHaltestelleId;
        }

        public static List getStrasseHausnummerText2(PointBuilder pointBuilder) {
            return pointBuilder.strasseHausnummerText;
        }

        public static List getStrasseHausnummerId2(PointBuilder pointBuilder) {
            return pointBuilder.strasseHausnummerId;
        }

        public static List getOrtStrasseHausnummerText2(PointBuilder pointBuilder) {
            return pointBuilder.ortStrasseHausnummerText;
        }

        public static List getOrtStrasseHausnummerId2(PointBuilder pointBuilder) {
            return pointBuilder.ortStrasseHausnummerId;
        }

        public static List getKoordinaten2(PointBuilder pointBuilder) {
            return pointBuilder.koordinaten;
        }

        public static String getPoiText2(PointBuilder pointBuilder) {
            return pointBuilder.poiText;
        }

        public static String getPoiId2(PointBuilder pointBuilder) {
            return pointBuilder.poiId;
        }

        public static String getOrtPoiText2(PointBuilder pointBuilder) {
            return pointBuilder.ortPoiText;
        }

        public static String getAdresseText2(PointBuilder pointBuilder) {
            return pointBuilder.adresseText;
        }

        public static String getOrtPoiVon2(PointBuilder pointBuilder) {
            return pointBuilder.ortPoiVon;
        }

        public static int getTyp2(PointBuilder pointBuilder) {
            return pointBuilder.typ;
        }

        public PointBuilder setNr2(String nr) {
            this.tariff = new Nr(nr);
            return this;
        }

        public PointBuilder setOrtText2(String ortText) {
            this.ortText = ortText;
            return this;
        }

        public PointBuilder setUsage2(int usage) {
            this.usage = usage;
            return this;
        }

        public PointBuilder setStrasseHausnummerId2(String... strasseHausnummerId) {
            this.strasseHausnummerId = Arrays.asList(strasseHausnummerId);
            return this;
        }

        public PointBuilder setStrasseHausnummerText2(String... strasseHausnummerText) {
            this.strasseHausnummerText = Arrays.asList(strasseHausnummerText);
            return this;
        }

        public PointBuilder setLocation2(LocationXml location) {
            this.location = location;
            return this;
        }

        public PointBuilder setTyp2(int typ) {
            this.typ = typ;
            return this;
        }

        public PointBuilder setOrtHaltestelleId2(String... ortHaltestelleId) {
            this.ortHaltestelleId = Arrays.asList(ortHaltestelleId);
            return this;
        }

        public PointBuilder setPoiText2(String poiText) {
            this.poiText = poiText;
            return this;
        }

        /**
         * The int is autoboxed into the Integer field, so a builder that calls this never passes
         * null on.
         */
        public PointBuilder setPv(int pv) {
            this.pv = pv;
            return this;
        }

        public PointBuilder setHaltestelleText2(String... haltestelleText) {
            this.haltestelleText = Arrays.asList(haltestelleText);
            return this;
        }

        public PointBuilder setPoiId2(String poiId) {
            this.poiId = poiId;
            return this;
        }

        public PointBuilder setHaltestelleId2(String... haltestelleId) {
            this.haltestelleId = Arrays.asList(haltestelleId);
            return this;
        }

        /**
         * Each call creates a new Point, but every Point built from the same builder shares its
         * list and location objects.
         */
        public Point build() {
            return new Point(this);
        }
    }

    // Any Throwable from super.clone(), including the checked CloneNotSupportedException, is
    // rethrown unchanged through sneakyThrow, so the method needs no throws clause.
    @Override
    public Object clone()  {
        try {
            return super.clone();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Returns null only when cloning is refused. Any other exception passes through. "throw e"
    // compiles without a throws clause because the try block declares no checked exceptions, so
    // Java's precise rethrow treats e as unchecked. Errors are not caught at all.
    public Point copy(){
        try {
            return (Point) this.clone();
        } catch (Exception e) {
            if (e instanceof CloneNotSupportedException) {
                return null;
            }
            throw e;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns the cast to T into a no-op, so the original exception object is
        // thrown as is. At the call site T is inferred as an unchecked type, and the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
