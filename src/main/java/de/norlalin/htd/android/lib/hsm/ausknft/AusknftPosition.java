/*
 * Holds one location as XML element text with an optional needFromTo attribute, both bound by
 * Simple XML and optional when read. Callers read the text through StringCodec, decoded or
 * encoded, while the raw field keeps whatever was set or parsed.
 */
package de.norlalin.htd.android.lib.hsm.ausknft;

import de.norlalin.htd.android.lib.util.StringCodec;
import de.norlalin.htd.android.lib.xml.XmlObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * <p/>
 * AusknftPosition kapselt einen Ort
 */


public class AusknftPosition extends XmlObject {

    @Attribute(required = false, name = "needFromTo")
    public Integer needFromTo;
    @Text(required = false)
    public String value;


    /**
     * Needed so Simple XML can instantiate the object before filling its annotated fields.
     */
    public AusknftPosition() {
    }

    public Integer getNeedFromTo() {
        return needFromTo;
    }

    public String getValueDecoded() {
        return StringCodec.decode(value);
    }

    public String getValueEncoded() {
        return StringCodec.encode(value);
    }

    public AusknftPosition(String value) {
        this.value = value;
    }

    public AusknftPosition(String value, Integer neeFromTo) {
        this.value = value;
        this.needFromTo = neeFromTo;
    }
}
