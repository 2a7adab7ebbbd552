/*
 * Maps a product element of an XML response onto three optional fields. strict=false lets unknown
 * child elements be skipped, and required=false leaves any missing field null.
 */
package de.norlalin.htd.android.lib.flexticket

import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name="product", strict=false)
class FlexProduct: XmlObject() {

    @get:Element(name = "productCode", required = false)
    @set:Element(name = "productCode", required = false)
    var productCode: Int? = null

    @get:Element(name = "productId", required = false)
    @set:Element(name = "productId", required = false)
    var productId: String? = null

    @get:Element(name = "productName", required = false)
    @set:Element(name = "productName", required = false)
    var productName: String? = null
}
