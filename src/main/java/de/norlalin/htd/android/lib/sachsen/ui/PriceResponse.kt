/*
 * Maps a preisAuskunftProzessResponse XML element through Simple XML into two optional text
 * fields, preis and waehrung, each null when missing, and ignores any other elements.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import de.norlalin.htd.android.lib.xml.XmlObject
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "preisAuskunftProzessResponse", strict = false)
class PriceResponse : XmlObject() {
    @get:Element(name = "preis", required = false)
    @set:Element(name = "preis", required = false)
    var preis: String? = null

    @get:Element(name = "waehrung", required = false)
    @set:Element(name = "waehrung", required = false)
    var waehrung: String? = null

}
