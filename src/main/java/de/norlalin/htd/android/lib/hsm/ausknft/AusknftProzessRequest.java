/*
 * Describes one connection query as an XML element named inf, built either by Simple XML from
 * parsed input or in code through the nested ProzessRequestBuilder. Setter calls on the builder
 * fill its public fields, build() passes the builder to the constructor, and the constructor
 * copies every field across through the builder's static getters. Six endpoint fields hold
 * AusknftPosition objects whose text the getters expose decoded or encoded, returning an empty
 * string when the position is absent. getTrackedParams turns the decoded endpoint texts into a
 * route label and wraps its description as an analytics search term.
 */
package de.norlalin.htd.android.lib.hsm.ausknft;

import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.hsm.RouteLabel;
import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Every element is optional, so a request may carry any subset of fields; with required=false
 * Simple XML leaves absent elements null when reading and skips null fields when writing.
 */
@Root(name = "inf")
public class AusknftProzessRequest extends XmlObject {

    @Element(required = false, name = "rqp")
    public String rqp;

    @Element(required = false, name = "orgPv")
    public Integer orgPv;

    @Element(required = false, name = "orgId")
    public Integer orgId;

    /**
     * ortVon, hstVon and ortHstVon, like their Nach counterparts below, are wrapped in
     * AusknftPosition so they can carry the needFromTo attribute beside their text.
     */
    @Element(required = false, name = "ortVon")
    public AusknftPosition ortVon;

    @Element(required = false, name = "hstVon")
    public AusknftPosition hstVon;

    @Element(required = false, name = "ortHstVon")
    public AusknftPosition ortHstVon;

    @Element(required = false, name = "idVon")
    public String idVon;

    @Element(required = false, name = "vonTyp")
    public Integer vonTyp;

    @Element(required = false, name = "ortNach")
    public AusknftPosition ortNach;

    @Element(required = false, name = "hstNach")
    public AusknftPosition hstNach;

    @Element(required = false, name = "ortHstNach")
    public AusknftPosition ortHstNach;

    @Element(required = false, name = "idNach")
    public String idNach;

    @Element(required = false, name = "nachTyp")
    public Integer nachTyp;

    /**
     * Dates and times stay plain strings; nothing here parses or checks their format.
     */
    @Element(required = false, name = "datum")
    public String datum;

    @Element(required = false, name = "datumZeitFrueher")
    public String datumZeitFrueher;

    @Element(required = false, name = "datumZeitSpaeter")
    public String datumZeitSpaeter;

    @Element(required = false, name = "ersteFahrt")
    public String ersteFahrt;

    @Element(required = false, name = "letzteFahrt")
    public String letzteFahrt;

    @Element(required = false, name = "preisstufe")
    public Integer preisstufe;

    @Element(required = false, name = "zeit")
    public String zeit;

    @Element(required = false, name = "ref")
    public String ref;

    @Element(required = false, name = "auskunftsSystemVerantwortlicher")
    public Integer auskunftsSystemVerantwortlicher;

    /**
     * area, qual and comf are boxed Longs so an unset value stays null instead of defaulting to 0.
     */
    @Element(required = false, name = "area")
    public Long area;

    @Element(required = false, name = "qual")
    public Long qual;

    @Element(required = false, name = "comf")
    public Long comf;

    /**
     * Kept as a nullable Boolean; isArrival() folds null to false, while isLiveData() returns
     * liveData unchanged, null included.
     */
    @Element(required = false, name = "isArrival")
    public Boolean isArrival;

    @Element(required = false, name = "liveData")
    public Boolean liveData;

    /**
     * Nested option block, built separately through Optionen.OptionenBuilder and serialized as a
     * child element.
     */
    @Element(required = false, name = "optionen")
    public Optionen optionen;

    public Long getArea() {
        return area;
    }

    public Integer getAuskunftsSystemVerantwortlicher() {
        return auskunftsSystemVerantwortlicher;
    }

    public Long getComf() {
        return comf;
    }

    public String getDatum() {
        return datum;
    }

    public String getDatumZeitFrueher() {
        return datumZeitFrueher;
    }

    /**
     * Each endpoint getter guards against a null position and returns an empty string; otherwise
     * it delegates to the position's StringCodec-backed getter, whose result is passed on
     * unchecked.
     */
    public String getHstNachDecoded() {
        return hstNach == null ? "" : hstNach.getValueDecoded();
    }

    /**
     * The encoded variants apply StringCodec.encode to the same raw text the decoded ones use;
     * neither changes the stored value.
     */
    public String getHstNachEncoded() {
        return hstNach == null ? "" : hstNach.getValueEncoded();
    }

    public String getHstVonDecoded() {
        return hstVon == null ? "" : hstVon.getValueDecoded();
    }

    public String getHstVonEncoded() {
        return hstVon == null ? "" : hstVon.getValueEncoded();
    }

    public String getIdNach() {
        return idNach;
    }

    public String getIdVon() {
        return idVon;
    }

    public Integer getNachTyp() {
        return nachTyp;
    }

    public Optionen getOptionen() {
        return optionen;
    }

    public Integer getOrgId() {
        return orgId;
    }

    public Integer getOrgPv() {
        return orgPv;
    }

    public String getOrtHstNachDecoded() {
        return ortHstNach == null ? "" : ortHstNach.getValueDecoded();
    }

    public String getOrtHstNachEncoded() {
        return ortHstNach == null ? "" : ortHstNach.getValueEncoded();
    }

    public String getOrtHstVonDecoded() {
        return ortHstVon == null ? "" : ortHstVon.getValueDecoded();
    }

    public String getOrtHstVonEncoded() {
        return ortHstVon == null ? "" : ortHstVon.getValueEncoded();
    }

    public String getOrtNachDecoded() {
        return ortNach == null ? "" : ortNach.getValueDecoded();
    }

    public String getOrtNachEncoded() {
        return ortNach == null ? "" : ortNach.getValueEncoded();
    }

    public String getOrtVonDecoded() {
        return ortVon == null ? "" : ortVon.getValueDecoded();
    }

    public String getOrtVonEncoded() {
        return ortVon == null ? "" : ortVon.getValueEncoded();
    }

    /**
     * Yields 0 both when ortVon is absent and when it has no needFromTo attribute; for example an
     * ortVon set via setOrtVon(String) has no attribute and gives 0, while one built as new
     * AusknftPosition(text, 2) gives 2. The result is boxed but never null.
     */
    public Integer getOrtVonNeedFromTo() {
        return ortVon == null || ortVon.getNeedFromTo() == null ? 0 : ortVon.getNeedFromTo();
    }

    public Long getQual() {
        return qual;
    }

    public String getRqp() {
        return rqp;
    }

    /**
     * Boolean.TRUE.equals avoids unboxing, so a null or absent isArrival reads as false instead of
     * throwing.
     */
    public boolean isArrival() {
        return Boolean.TRUE.equals(isArrival);
    }


    /**
     * Uses only decoded endpoint texts: ortVon and ortNach become the from and to names, hstVon
     * and hstNach the towns, ortHstVon and ortHstNach the fallbacks. Missing positions arrive as
     * empty strings rather than null, because the getters above substitute them.
     */
    public SearchParams getTrackedParams() {
        RouteLabel routeLabel = new RouteLabel.RouteLabelBuilder()
                .setFromName(getOrtVonDecoded())
                .setFromTown(getHstVonDecoded())
                .setToName(getOrtNachDecoded())
                .setToTown(getHstNachDecoded())
                .setToFallback(getOrtHstNachDecoded())
                .setFromFallback(getOrtHstVonDecoded())
                .build();
        // Only the route description is tracked; dates, options and the remaining fields do not
        // enter the search parameters.
        return new SearchParams.SearchParamsBuilder()
                .withSearchTerm(routeLabel.describe())
                .build();
    }

    public Integer getVonTyp() {
        return vonTyp;
    }

    public String getZeit() {
        return zeit;
    }

    /**
     * Returns the boxed field as is, so callers must handle null before unboxing.
     */
    public Boolean isLiveData() {
        return liveData;
    }

    /**
     * No-argument constructor for Simple XML, which creates the object first and then fills the
     * annotated fields.
     */
    public AusknftProzessRequest(){

    }
    /**
     * Copies each builder field by reference through the builder's static getters, so position and
     * Optionen objects are shared between builder and request and later mutation of them shows in
     * both. Fields never set on the builder stay null here.
     */
    public AusknftProzessRequest(ProzessRequestBuilder twoRequests) {
        this.rqp = ProzessRequestBuilder.getRqp2(twoRequests);
        this.orgPv = ProzessRequestBuilder.getOrgPv2(twoRequests);
        this.orgId = ProzessRequestBuilder.getOrgId2(twoRequests);
        // Positions are copied as objects, not as text, so a needFromTo set on a builder position
        // survives into the request.
        this.ortVon = ProzessRequestBuilder.getOrtVon(twoRequests);
        this.hstVon = ProzessRequestBuilder.getHstVon(twoRequests);
        this.ortHstVon = ProzessRequestBuilder.getOrtHstVon(twoRequests);
        this.idVon = ProzessRequestBuilder.getIdVon2(twoRequests);
        this.vonTyp = ProzessRequestBuilder.getVonTyp2(twoRequests);
        this.ortNach = ProzessRequestBuilder.getOrtNach(twoRequests);
        this.hstNach = ProzessRequestBuilder.getHstNach(twoRequests);
        this.ortHstNach = ProzessRequestBuilder.getOrtHstNach(twoRequests);
        this.idNach = ProzessRequestBuilder.getIdNach2(twoRequests);
        this.nachTyp = ProzessRequestBuilder.getNachTyp2(twoRequests);
        this.datum = ProzessRequestBuilder.getDatum2(twoRequests);
        this.datumZeitFrueher = ProzessRequestBuilder.getDatumZeitFrueher2(twoRequests);
        this.datumZeitSpaeter = ProzessRequestBuilder.getDatumZeitSpaeter(twoRequests);
        this.ersteFahrt = ProzessRequestBuilder.getErsteFahrt(twoRequests);
        this.letzteFahrt = ProzessRequestBuilder.getLetzteFahrt(twoRequests);
        this.preisstufe = ProzessRequestBuilder.getPreisstufe(twoRequests);
        this.zeit = ProzessRequestBuilder.getZeit2(twoRequests);
        this.ref = ProzessRequestBuilder.getRef(twoRequests);
        this.auskunftsSystemVerantwortlicher = ProzessRequestBuilder.getAuskunftsSystemVerantwortlicher2(twoRequests);
        this.area = ProzessRequestBuilder.getArea2(twoRequests);
        this.qual = ProzessRequestBuilder.getQual2(twoRequests);
        this.comf = ProzessRequestBuilder.getComf2(twoRequests);
        this.isArrival = ProzessRequestBuilder.getIsArrival(twoRequests);
        this.liveData = ProzessRequestBuilder.getLiveData2(twoRequests);
        this.optionen = ProzessRequestBuilder.getOptionen2(twoRequests);
    }

    /**
     * Mutable builder whose fields mirror the request's one to one; setters return this for
     * chaining, and a later call for the same field overwrites an earlier one.
     */
    public static final class ProzessRequestBuilder {
        /**
         * Fields are public, so callers may also assign them directly instead of using the
         * setters; build() reads them the same way.
         */
        public String rqp;

        public Integer orgPv;

        public Integer orgId;

        public AusknftPosition ortVon;

        public AusknftPosition hstVon;

        public AusknftPosition ortHstVon;

        public String idVon;

        public Integer vonTyp;

        public AusknftPosition ortNach;

        public AusknftPosition hstNach;

        public AusknftPosition ortHstNach;

        public String idNach;

        public Integer nachTyp;

        public String datum;

        public String datumZeitFrueher;

        public String datumZeitSpaeter;

        public String ersteFahrt;

        public String letzteFahrt;

        public Integer preisstufe;

        public String zeit;

        public String ref;

        public Integer auskunftsSystemVerantwortlicher;

        public Long area;

        public Long qual;

        public Long comf;

        public Boolean isArrival;

        public Boolean liveData;

        public Optionen optionen;

        /**
         * Each static getter takes the builder as its argument, whatever the parameter is named,
         * and returns the matching field; the request constructor is their caller here.
         */
        public static AusknftPosition getOrtNach(ProzessRequestBuilder ortNach) {
            return ortNach.ortNach;
        }

        public static AusknftPosition getHstNach(ProzessRequestBuilder hstNach) {
            return hstNach.hstNach;
        }

        public static String getRqp2(ProzessRequestBuilder rqp) {
            return rqp.rqp;
        }

        public static Integer getOrgPv2(ProzessRequestBuilder orgPv) {
            return orgPv.orgPv;
        }

        public static AusknftPosition getOrtHstNach(ProzessRequestBuilder ortHstNach) {
            return ortHstNach.ortHstNach;
        }

        public static String getIdNach2(ProzessRequestBuilder idNach) {
            return idNach.idNach;
        }

        public static Integer getNachTyp2(ProzessRequestBuilder nachTyp) {
            return nachTyp.nachTyp;
        }

        public static String getDatum2(ProzessRequestBuilder datum) {
            return datum.datum;
        }


        public static String getDatumZeitFrueher2(ProzessRequestBuilder datumZeitFrueher) {
            return datumZeitFrueher.datumZeitFrueher;
        }

        public static String getDatumZeitSpaeter(ProzessRequestBuilder datumZeitSpaeter) {
            return datumZeitSpaeter.datumZeitSpaeter;
        }

        public static String getErsteFahrt(ProzessRequestBuilder ersteFahrt) {
            return ersteFahrt.ersteFahrt;
        }

        public static String getLetzteFahrt(ProzessRequestBuilder letzteFahrt) {
            return letzteFahrt.letzteFahrt;
        }

        public static Integer getPreisstufe(ProzessRequestBuilder preisstufe) {
            return preisstufe.preisstufe;
        }


        public static String getZeit2(ProzessRequestBuilder zeit) {
            return zeit.zeit;
        }

        public static Integer getOrgId2(ProzessRequestBuilder orgId) {
            return orgId.orgId;
        }

        public static String getRef(ProzessRequestBuilder ref) {
            return ref.ref;
        }

        public static Integer getAuskunftsSystemVerantwortlicher2(ProzessRequestBuilder auskunftsSystemVerantwortlicher) {
            return auskunftsSystemVerantwortlicher.auskunftsSystemVerantwortlicher;
        }

        public static Long getArea2(ProzessRequestBuilder area) {
            return area.area;
        }

        public static Long getQual2(ProzessRequestBuilder qual) {
            return qual.qual;
        }

        public static Long getComf2(ProzessRequestBuilder comf) {
            return comf.comf;
        }

        public static Boolean getIsArrival(ProzessRequestBuilder isArrival) {
            return isArrival.isArrival;
        }

        public static Boolean getLiveData2(ProzessRequestBuilder liveData) {
            return liveData.liveData;
        }

        public static Optionen getOptionen2(ProzessRequestBuilder optionen) {
            return optionen.optionen;
        }

        public static AusknftPosition getOrtVon(ProzessRequestBuilder ortVon) {
            return ortVon.ortVon;
        }

        public static AusknftPosition getHstVon(ProzessRequestBuilder hstVon) {
            return hstVon.hstVon;
        }

        public static AusknftPosition getOrtHstVon(ProzessRequestBuilder ortHstVon) {
            return ortHstVon.ortHstVon;
        }

        public static String getIdVon2(ProzessRequestBuilder idVon) {
            return idVon.idVon;
        }

        public static Integer getVonTyp2(ProzessRequestBuilder vonTyp) {
            return vonTyp.vonTyp;
        }

        /**
         * setOrtHstNach, setOrtHstVon, setOrtNach and setOrtVon each have two overloads: one
         * stores a ready AusknftPosition, which may carry needFromTo, and one wraps a String in a
         * new position without the attribute. Both write the same field.
         */
        public ProzessRequestBuilder setOrtHstNach(AusknftPosition hstNach) {
            this.ortHstNach = hstNach;
            return this;
        }

        public ProzessRequestBuilder setOrtHstVon(AusknftPosition hstVon) {
            this.ortHstVon = hstVon;
            return this;
        }

        /**
         * Setters taking int, long or boolean autobox their argument, so those fields can be set
         * but not reset to null through them.
         */
        public ProzessRequestBuilder setOrgId(int orgId) {
            this.orgId = orgId;
            return this;
        }

        public ProzessRequestBuilder setOrgPv(int orgPv) {
            this.orgPv = orgPv;
            return this;
        }

        public ProzessRequestBuilder setVonTyp(int vonTyp) {
            this.vonTyp = vonTyp;
            return this;
        }

        /**
         * hstVon and hstNach can only be set from text, so a position built this way never has
         * needFromTo.
         */
        public ProzessRequestBuilder setHstVon(String hstVon) {
            this.hstVon = new AusknftPosition(hstVon);
            return this;
        }

        public ProzessRequestBuilder setIdNach(String idNach) {
            this.idNach = idNach;
            return this;
        }

        public ProzessRequestBuilder setIdVon(String idVon) {
            this.idVon = idVon;
            return this;
        }

        public ProzessRequestBuilder setLetzteFahrt(String letzteFahrt) {
            this.letzteFahrt = letzteFahrt;
            return this;
        }

        public ProzessRequestBuilder setOrtHstNach(String ortHstNach) {
            this.ortHstNach = new AusknftPosition(ortHstNach);
            return this;
        }

        public ProzessRequestBuilder setOrtHstVon(String ortHstVon) {
            this.ortHstVon = new AusknftPosition(ortHstVon);
            return this;
        }

        public ProzessRequestBuilder setOrtNach(String ortNach) {
            this.ortNach = new AusknftPosition(ortNach);
            return this;
        }

        public ProzessRequestBuilder setOrtVon(String ortVon) {
            this.ortVon = new AusknftPosition(ortVon);
            return this;
        }

        public ProzessRequestBuilder setRef(String ref) {
            this.ref = ref;
            return this;
        }

        public ProzessRequestBuilder setRqp(String rqp) {
            this.rqp = rqp;
            return this;
        }

        public ProzessRequestBuilder setZeit(String zeit) {
            this.zeit = zeit;
            return this;
        }

        public ProzessRequestBuilder setDatum(String datum) {
            this.datum = datum;
            return this;
        }

        public ProzessRequestBuilder setNachTyp(int nachTyp) {
            this.nachTyp = nachTyp;
            return this;
        }

        public ProzessRequestBuilder setOrtNach(AusknftPosition ortNach) {
            this.ortNach = ortNach;
            return this;
        }

        public ProzessRequestBuilder setOrtVon(AusknftPosition ortVon) {
            this.ortVon = ortVon;
            return this;
        }

        public ProzessRequestBuilder setHstNach(String hstNach) {
            this.hstNach = new AusknftPosition(hstNach);
            return this;
        }

        /**
         * Takes a boxed Integer, so unlike the int setters it accepts null and can clear
         * preisstufe.
         */
        public ProzessRequestBuilder setPreisstufe(Integer preisstufe) {
            this.preisstufe = preisstufe;
            return this;
        }

        public ProzessRequestBuilder setDatumZeitFrueher(String datumZeitFrueher) {
            this.datumZeitFrueher = datumZeitFrueher;
            return this;
        }

        public ProzessRequestBuilder setDatumZeitSpaeter(String datumZeitSpaeter) {
            this.datumZeitSpaeter = datumZeitSpaeter;
            return this;
        }

        public ProzessRequestBuilder setErsteFahrt(String ersteFahrt) {
            this.ersteFahrt = ersteFahrt;
            return this;
        }

        public ProzessRequestBuilder setAuskunftsSystemVerantwortlicher(int auskunftsSystemVerantwortlicher) {
            this.auskunftsSystemVerantwortlicher = auskunftsSystemVerantwortlicher;
            return this;
        }

        public ProzessRequestBuilder setComf(long comf) {
            this.comf = comf;
            return this;
        }

        public ProzessRequestBuilder setQual(long qual) {
            this.qual = qual;
            return this;
        }

        public ProzessRequestBuilder setArea(long area) {
            this.area = area;
            return this;
        }

        /**
         * setIsArrival(null) clears the flag, which isArrival() on the built request then reports
         * as false.
         */
        public ProzessRequestBuilder setIsArrival(Boolean isArrival) {
            this.isArrival = isArrival;
            return this;
        }

        /**
         * Always stores a non-null value, whereas a request read from XML may leave liveData null.
         */
        public ProzessRequestBuilder setLiveData(boolean liveData) {
            this.liveData = liveData;
            return this;
        }

        /**
         * The Optionen object is stored as given; build it first with OptionenBuilder.
         */
        public ProzessRequestBuilder setOptionen(Optionen optionen) {
            this.optionen = optionen;
            return this;
        }


        /**
         * Each call creates a new request from the current builder state, so one builder can
         * produce several requests; later setter calls do not change requests already built, apart
         * from shared position or option objects.
         */
        public AusknftProzessRequest build() {
            return new AusknftProzessRequest(this);
        }
    }
}
