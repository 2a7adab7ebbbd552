/*
 * Base for the Simple XML mapped objects; toString renders the object through XmlUtil.asString.
 */
package de.norlalin.htd.android.lib.xml;

import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.io.Serializable;

public abstract class XmlObject implements Serializable {

    @Override
    public String toString() {

        return XmlUtil.asString(this);
    }
}
