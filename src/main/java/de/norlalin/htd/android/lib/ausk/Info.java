/*
 * XML-mapped info entry with an optional text and URL; either element may be absent, which leaves
 * its field null. InfoBuilder fills the same two fields for instances built in code.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "info", strict = false)
public final class Info extends XmlObject {
    @Element(name = "infoText", required = false)
    public String infoText;
    @Element(name = "infoURL", required = false)
    public String infoURL;

    public Info() {
    }

    public Info(final InfoBuilder builder) {
        infoText = builder.text;
        infoURL = builder.url;
    }

    public String getInfoText() {
        return infoText;
    }

    public String getInfoURL() {
        return infoURL;
    }

    public static final class InfoBuilder {
        public String text;
        public String url;
    }

}
