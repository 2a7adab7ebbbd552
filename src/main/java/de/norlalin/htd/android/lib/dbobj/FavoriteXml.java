/*
 * Maps a "favorit" XML element to an object for the Simple XML framework, holding an optional
 * params element and an optional wrapped "verbindungen" list of "verbindung" entries. The
 * deserializer fills the public fields through the no-argument constructor, and code can build an
 * instance with FavoriteXmlBuilder instead. strict = false lets unknown child elements through
 * without failing the read.
 */
package de.norlalin.htd.android.lib.dbobj;

import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.xml.XmlObject;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * xml
 * _<favorit>
 * _<params>...</params>
 * _<verbindungen>
 * <verbindung>...</verbindung>
 * </verbindungen>
 * </favorit>
 */
@Root(name = "favorit", strict = false)
public class FavoriteXml extends XmlObject {

    @Element(name = "params", required = false)
    public RouteParams params;

    /*
     * Fields
     */
    @ElementList(entry = "verbindung", inline = false, name = "verbindungen", required = false)
    public List<Verbindung> verbindungen;

    /*
     * Constructor
     */
    public FavoriteXml() {
    }

    /*
     * Methods
     */
    public RouteParams getParams() {
        return params;
    }

    public List<Verbindung> getVerbindungen() {
        // When the list element was absent, a new empty list is returned on each call and not
        // stored, so adding to it leaves this object unchanged.
        return verbindungen == null ? new ArrayList<Verbindung>() : verbindungen;
    }

    public FavoriteXml(FavoriteXmlBuilder b) {
        this.params = b.params;
        this.verbindungen = b.verbindungen;
    }

    /**
     * Holds values until build(); the list reference is handed over without copying, so builder
     * and result share it.
     */
    public static final class FavoriteXmlBuilder {

        public RouteParams params;
        public List<Verbindung> verbindungen;

        /*
         * Params
         */
        public FavoriteXmlBuilder withParams(RouteParams val) {
            params = val;
            return this;
        }

        public FavoriteXmlBuilder withVerbindungen(List<Verbindung> val) {
            verbindungen = val;
            return this;
        }

        public FavoriteXml build() {
            return new FavoriteXml(this);
        }
    }
}
