/*
 * Connection result mapped from XML: title, detail, the list of segments, product parameters,
 * earlier and later trip timestamps, vias, a default price and two ppe strings. Instances come
 * from the XML mapper through the no-arg constructor or from a ConnectionBuilder. The timestamp
 * strings are kept raw and are only parsed when getFrueher or getSpaeter is called.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.xml.XmlObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "verbindung", strict = false)
public class Verbindung extends XmlObject implements Serializable {
    @Element(name = "titel", required = false)
    public String titel;
    @Element(name = "detail", required = false)
    public String detail;
    /**
     * In the XML, segments appear as teilstrecke entries inside a teilstrecken wrapper element.
     */
    @ElementList(entry = "teilstrecke", name = "teilstrecken", required = false)
    public List<Teilstrecke> teilstrecken;
    @Element(name = "produktParameter", required = false)
    public ProduktParameter produktParameter = null;
    @Element(name = "datumZeitFruehereFahrt", required = false)
    public String datumZeitFruehereFahrt;
    @Element(name = "datumZeitSpaetereFahrt", required = false)
    public String datumZeitSpaetereFahrt;
    @Element(name = "vias", required = false)
    public String vias;
    @Element(name = "defaultPrice", required = false)
    public String defaultPrice;
    @Element(name = "ppeParameters", required = false)
    public String ppeParameters;
    @Element(name = "ppeJsonConnection", required = false)
    public String ppeJsonConnection;

    public Verbindung() {
        super();
    }

    /**
     * The builder has no default price or ppeJsonConnection, so those stay null on instances built
     * this way.
     */
    public Verbindung(final ConnectionBuilder builder) {
        titel = builder.titel;
        detail = builder.detail;
        teilstrecken = builder.teilstrecken;
        produktParameter = builder.produktParameter;
        datumZeitFruehereFahrt = builder.datumZeitFruehereFahrt;
        datumZeitSpaetereFahrt = builder.datumZeitSpaetereFahrt;
        vias = builder.vias;
        ppeParameters = builder.ppeParameters;
    }

    public String getDatumZeitFruehereFahrt() {
        return datumZeitFruehereFahrt;
    }

    public String getDatumZeitSpaetereFahrt() {
        return datumZeitSpaetereFahrt;
    }

    public String getDefaultPrice() {
        return defaultPrice;
    }

    /**
     * @return the textual detail information
     */
    public String getDetail() {
        return detail;
    }

    /**
     * Parses the raw string on every call; the result is not stored.
     */
    public Calendar getFrueher() {
        return DateUtil.parseXmlDateTime(datumZeitFruehereFahrt);
    }

    /**
     * @return the ppeJsonConnection
     */
    public String getPpeJsonConnection() {
        return ppeJsonConnection;
    }

    /**
     * @return the ppeParameters
     */
    public String getPpeParameters() {
        return ppeParameters;
    }

    /**
     * @return the produktParameter
     */
    public ProduktParameter getProduktParameter() {
        return produktParameter;
    }

    public Calendar getSpaeter() {
        return DateUtil.parseXmlDateTime(datumZeitSpaetereFahrt);
    }

    /**
     * @return a list of all Teilstrecken/segments
     */
    public List<Teilstrecke> getTeilstrecken() {
        // A missing list yields a fresh empty ArrayList that is not stored, so adding to it does
        // not change the connection.
        return (null == teilstrecken) ? new ArrayList<>() : teilstrecken;
    }

    /**
     * get the title text
     */
    public String getTitel() {
        return titel;
    }

    /**
     * Returns the same value as getTitel under the English name.
     */
    public String getTitle() {
        return titel;
    }

    public String getVias() {
        return vias;
    }

    /**
     * Has public mutable fields: set what is known, then pass the builder to the constructor,
     * which assigns the references directly, including the segment list.
     */
    public static final class ConnectionBuilder {
        public String titel;
        public String detail;
        public List<Teilstrecke> teilstrecken;
        public ProduktParameter produktParameter;
        public String datumZeitFruehereFahrt;
        public String datumZeitSpaetereFahrt;
        public String vias;
        public String ppeParameters;

    }
}
