/*
 * XML-bound route description holding a title, detail, via texts, a pv value and optional product
 * parameters. Instances come either from the XML mapper through the no-arg constructor or from a
 * RouteBuilder. equals and hashCode compare all six values through their getters, so the pv
 * normalisation applies to both.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "route", strict = false)
public class Route extends XmlObject {
    @Element(name = "title", required = false)
    public String title;
    @Element(name = "detail", required = false)
    public String detail;
    @Element(name = "vias", required = false)
    public String vias;
    @Element(name = "viaImage", required = false)
    public String viaImage;
    @Element(name = "pv", required = false)
    public String pv;
    @Element(name = "produktParameter", required = false)
    public ProduktParameter produktParameter = null;

    public Route() {
        super();
    }

    public Route(final RouteBuilder builder) {
        title = builder.title;
        detail = builder.detail;
        vias = builder.vias;
        viaImage = builder.viaImage;
        pv = builder.pv;
        produktParameter = builder.produktParameter;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Route.class != o.getClass()) {
            return false;
        }

        Route route = (Route) o;

        // Each field is compared null-safely: two nulls match, and null against a value does not.
        if (getTitle() != null ? !getTitle().equals(route.getTitle()) : route.getTitle() != null) {
            return false;
        }
        if (getDetail() != null ? !getDetail().equals(route.getDetail()) : route.getDetail() != null) {
            return false;
        }
        if (getVias() != null ? !getVias().equals(route.getVias()) : route.getVias() != null) {
            return false;
        }
        if (getViaImage() != null ? !getViaImage().equals(route.getViaImage()) : route.getViaImage() != null) {
            return false;
        }
        // getPv turns null and blank into "", so a route with pv null equals one with pv "  ".
        if (getPv() != null ? !getPv().equals(route.getPv()) : route.getPv() != null) {
            return false;
        }
        // Product parameter equality is delegated to ProduktParameter's own equals.
        return getProdParams() != null ? getProdParams().equals(route.getProdParams()) : route.getProdParams() == null;
    }

    /**
     * @return the textual detail information
     */
    public String getDetail() {
        return detail;
    }

    public ProduktParameter getProdParams() {
        return produktParameter;
    }

    /**
     * @return the pv value, or an empty string if it is blank
     */
    public String getPv() {
        // Because of this check, callers never receive null from getPv.
        if (StringUtils.isBlank(pv)) {
            return "";
        } else {
            return pv;
        }
    }

    /**
     * @return the textual title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the textual description (ViaImage)
     */
    public String getViaImage() {
        return viaImage;
    }

    /**
     * @return the textual description (Vias)
     */
    public String getVias() {
        return vias;
    }

    @Override
    public int hashCode() {
        // Uses the same getters as equals with the usual 31 multiplier, so equal routes hash
        // equally. A null pv and a blank pv both contribute the hash of "".
        int result = getTitle() != null ? getTitle().hashCode() : 0;
        result = 31 * result + (getDetail() != null ? getDetail().hashCode() : 0);
        result = 31 * result + (getVias() != null ? getVias().hashCode() : 0);
        result = 31 * result + (getViaImage() != null ? getViaImage().hashCode() : 0);
        result = 31 * result + (getPv() != null ? getPv().hashCode() : 0);
        result = 31 * result + (getProdParams() != null ? getProdParams().hashCode() : 0);
        return result;
    }

    public static final class RouteBuilder {
        public String title;
        public String detail;
        public String vias;
        public String viaImage;
        public String pv;
        public ProduktParameter produktParameter;
    }
}
