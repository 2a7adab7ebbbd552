/*
 * Maps the getMhpUserStatusResponse XML root via Simple XML; strict = false ignores unknown
 * elements, and missing ones keep false or an empty string.
 */
package de.norlalin.htd.android.lib.monheim

import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "getMhpUserStatusResponse", strict = false)
class MonheimUserStatus : XmlObject() {
    /**
     * Annotated on getter and setter alike, so reading and writing use the same element name.
     */
    @get:Element(name = "mhpConnected", required = false)
    @set:Element(name = "mhpConnected", required = false)
    var mhpConnected: Boolean = false

    @get:Element(name = "mhpId", required = false)
    @set:Element(name = "mhpId", required = false)
    var mhpId: String = ""

    @get:Element(name = "mhpConnectUrl", required = false)
    @set:Element(name = "mhpConnectUrl", required = false)
    var mhpConnectUrl: String = ""
}
