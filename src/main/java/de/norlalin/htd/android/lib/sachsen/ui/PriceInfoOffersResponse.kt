/*
 * Maps the priceInfoSachsenOffers XML root through Simple XML and ignores unknown elements.
 * tickets holds raw text, and offers reads each priceresponse entry under offers as a
 * PriceResponse; both stay null when absent.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "priceInfoSachsenOffers", strict = false)
class PriceInfoOffersResponse : XmlObject() {
    @get:Element(name = "tickets", required = false)
    @set:Element(name = "tickets", required = false)
    var tickets: String? = null

    @get:ElementList(name = "offers", entry = "priceresponse", required = false)
    @set:ElementList(name = "offers", entry = "priceresponse", required = false)
    var offers: List<PriceResponse>? = null
}
