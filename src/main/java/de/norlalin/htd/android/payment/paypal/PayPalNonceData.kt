/*
 * Holds a PayPal nonce and device data and renders both as XML elements, writing an empty element
 * for each null value.
 */
package de.norlalin.htd.android.payment.paypal

class PayPalNonceData(val nonce: String?, val deviceData: String?) {
    fun toXmlPayload(): String {
        val payload: String = String.format(
            "<nonce>%1\$s</nonce><device_data>%2\$s</device_data>",
            if(nonce == null) "" else nonce,
            if(deviceData == null) "" else deviceData
        )
        return payload
    }
}
