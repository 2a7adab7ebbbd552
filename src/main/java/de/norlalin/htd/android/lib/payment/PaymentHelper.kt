/*
 * Builds XML purchase payloads for tickets, subscriptions and coupon top-ups and sends each one to
 * a named server process through RequestLauncher. Every public purchase method follows the same
 * path: it builds a ticket or coupon fragment, builds a paymentMethod fragment with
 * buildPaymentMethodXml, joins the two strings, and launches a request with the caller's
 * DownloadCallback as session and a PIN as client id. The chosen PaymentKind decides which payment
 * element is written and whether its useCoupon flag is true. No state is kept between calls, apart
 * from what ConnectorRouter, CredentialStore and VerbundHolder return.
 */
package de.norlalin.htd.android.lib.payment

import com.google.android.gms.wallet.PaymentData
import de.norlalin.htd.android.lib.ConnectorRouter
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2
import de.norlalin.htd.android.lib.util.CredentialStore
import de.norlalin.htd.android.lib.util.VerbundHolder
import de.norlalin.htd.android.payment.PaymentMethod
import de.norlalin.htd.android.payment.paypal.PayPalNonceData

/**
 * build and purchase tickets using various payment methods
 */
object PaymentHelper {
    /**
     * The *_AND_COUPON kinds write the same XML as their base kind, except that useCoupon is true;
     * UNKNOWN produces an empty paymentMethod element.
     */
    enum class PaymentKind {
        LOGPAY, PAYPAL, COUPON, LOGPAY_AND_COUPON, PAYPAL_AND_COUPON, MONHEIM_PASS, UNKNOWN, GPAY, GPAY_AND_COUPON
    }

    /**
     * Purchase ticket
     */
    fun purchaseTicket(
        listener: DownloadCallback,
        ticket: Ticket2,
        priceAuskunft: PriceInfo,
        selectedPaymentMethod: PaymentMethod,
        pin: String?,
        withCoupon: Boolean,
        paypal: PayPalNonceData?
    ) {
        // Only LOGPAY and PAYPAL take the coupon flag into account; for example "PAYPAL" with
        // withCoupon true becomes PAYPAL_AND_COUPON and writes useCoupon true. GPAY can never be
        // chosen here, and any unlisted system falls to UNKNOWN.
        val kind = when (selectedPaymentMethod.paymentSystem) {
            "LOGPAY" -> if (withCoupon) PaymentKind.LOGPAY_AND_COUPON else PaymentKind.LOGPAY
            "PAYPAL" -> if (withCoupon) PaymentKind.PAYPAL_AND_COUPON else PaymentKind.PAYPAL
            "COUPON" -> PaymentKind.COUPON
            "MONHEIM_PASS" -> PaymentKind.MONHEIM_PASS
            else -> PaymentKind.UNKNOWN
        }

        // The fhgCode is only written into the XML when buildTicketXml detects a WSW_ABO ticket;
        // for other kinds it is ignored.
        val ticketParams = buildTicketXml(ticket, fhgCode = priceAuskunft.fhgCode)
        // With no PayPal data, extraUrlParams is null, and the PayPal branch turns it into an
        // empty string, so only id and useCoupon are written.
        val paymentParams = buildPaymentMethodXml(kind, selectedPaymentMethod, paypal?.toXmlPayload())

        // Flex tickets use the reduced purchase process
        val process =
            if (ticket.detectKind() == Ticket2.TicketKind.FLEX) "flexticket.PurchaseReducedFlexTicketProcess" else "generic.PurchaseProcess"

        // get proper authorization string
        val credentialPin =
            if (pin.isNullOrEmpty()) CredentialStore.getStoredPin() else pin

        // The payload has two top-level elements side by side, <purchase>…</purchase> followed by
        // <paymentMethod>…</paymentMethod>, not a single root. The client id is the given PIN, or
        // the stored one when the given PIN is null or empty.
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(listener)
                .setProcessName(process)
                .setPayload(ticketParams + paymentParams)
                .setClientId(credentialPin)
                .build()
        )
    }

    /**
     * current selected ticket
     */
    fun purchaseCurrentTicket(
        listener: DownloadCallback,
        selectedPaymentMethod: PaymentMethod,
        pin: String
    ) {
        // The ticket comes from the router's current selection rather than a parameter, so the
        // selection must be set before this is called.
        val ticket = ConnectorRouter.getSelection()

        val ticketParams = buildTicketXml(ticket)
        // The kind is fixed to MONHEIM_PASS whatever the method's paymentSystem is, and no fhgCode
        // is passed, so a WSW_ABO ticket gets an empty fhgCode element.
        val paymentParams = buildPaymentMethodXml(PaymentKind.MONHEIM_PASS, selectedPaymentMethod)

        // Unlike the other ticket purchases, there is no FLEX check here, so flex tickets also go
        // to the generic process.
        val process = "generic.PurchaseProcess"

        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(listener)
                .setProcessName(process)
                .setPayload(ticketParams + paymentParams)
                .setClientId(pin)
                .build()
        )
    }
    /**
     * Purchase ticket (Sachsen special)
     */
    fun purchaseSachsen(
        listener: DownloadCallback,
        selectedPaymentMethod: PaymentMethod,
        ticketsData: String,
        pin: String,
        passengersData: String
    ) {
        // The ticket XML is sent as text inside <ticket>, so angle brackets become entities; for
        // example "<t/>" is sent as "&lt;t/&gt;". The passenger XML is inserted unchanged as
        // markup.
        val ticketsParams = buildPurchaseXml(
            ticketsData.replace("<", "&lt;")
                .replace(">", "&gt;"),
            passengersData
        )
        // LOGPAY is used no matter which paymentSystem the selected method reports.
        val paymentParams =
            buildPaymentMethodXml(PaymentKind.LOGPAY, selectedPaymentMethod)
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(listener)
                .setProcessName("generic.SachsenPurchaseProcess")
                .setPayload(ticketsParams + paymentParams)
                .setClientId(pin)
                .build()
        )
    }

    /**
     * purchase using Coupon as payment method
     */
    fun purchaseCoupon(
        listener: DownloadCallback,
        ticket: Ticket2,
        priceAuskunft: PriceInfo,
        pin: String
    ) {
        val ticketParams = buildTicketXml(ticket, fhgCode = priceAuskunft.fhgCode)
        // The COUPON branch never reads the payment method, so null is enough here.
        val paymentParams = buildPaymentMethodXml(PaymentKind.COUPON, null)

        // Flex tickets use the reduced purchase process
        val process =
            if (ticket.detectKind() == Ticket2.TicketKind.FLEX) "flexticket.PurchaseReducedFlexTicketProcess" else "generic.PurchaseProcess"

        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(listener)
                .setProcessName(process)
                .setPayload(ticketParams + paymentParams)
                .setClientId(pin)
                .build()
        )
    }

    /**
     * Purchase Subscription
     */
    fun purchaseSubscription(
        listener: DownloadCallback,
        selectedPaymentMethod: PaymentMethod,
        fhgCode: Int,
        paypal: PayPalNonceData? = null
    ) {
        // The ticket element is written inline, not through buildTicketXml: tracking params come
        // from a newly constructed Ticket2, and a single user entry carries the fhgCode as an
        // attribute.
        val ticketParams =
            "<purchase><ticket><fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + Ticket2().toTrackingParams().second + "<ts>70</ts><users><u t=\"0\" fhgCode=\"$fhgCode\">1</u></users><area>-1</area><time>-2</time></fbe></ticket></purchase>"

        // There are no coupon variants for subscriptions; any system other than LOGPAY or PAYPAL
        // gives UNKNOWN and an empty paymentMethod element.
        val kind = when (selectedPaymentMethod.paymentSystem) {
            "LOGPAY" -> PaymentKind.LOGPAY
            "PAYPAL" -> PaymentKind.PAYPAL
            else -> PaymentKind.UNKNOWN
        }

        val paymentParams = buildPaymentMethodXml(kind, selectedPaymentMethod, paypal?.toXmlPayload())

        // The stored PIN is always used, because this method takes no PIN parameter.
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(listener)
                .setProcessName("flexticket.PurchaseFlexTicketSubscriptionProcess")
                .setPayload(ticketParams + paymentParams)
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    /**
     * purchase ticket using Google Pay
     */
    fun purchaseGooglePay(
        listener: DownloadCallback,
        payData: PaymentData,
        pin: String,
        withCoupon: Boolean
    ) {
        // currently selected ticket
        val ticket = ConnectorRouter.getSelection()

        val ticketParams = buildTicketXml(ticket)
        // No PaymentMethod is needed; the Google Pay data serialized as JSON is placed unchanged
        // inside <payment_data>.
        val paymentParams = buildPaymentMethodXml(
            if (withCoupon) PaymentKind.GPAY_AND_COUPON else PaymentKind.GPAY,
            null,
            payData.toJson()
        )

        // Flex tickets go to the reduced flex process, as in purchaseTicket and purchaseCoupon.
        val process =
            if (ticket.detectKind() == Ticket2.TicketKind.FLEX) "flexticket.PurchaseReducedFlexTicketProcess" else "generic.PurchaseProcess"

        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(listener)
                .setProcessName(process)
                .setPayload(ticketParams + paymentParams)
                .setClientId(pin)
                .build()
        )
    }

    /**
     * Purchase Coupon using Google Pay
     */
    fun purchaseGooglePayAmount(
        listener: DownloadCallback, payData: PaymentData, amount: String
    ) {
        // The payment fragment is built first, but the payload still puts the coupon purchase
        // element before it.
        val paymentParams = buildPaymentMethodXml(PaymentKind.GPAY, null, payData.toJson())
        // A coupon top-up uses a <coupon> element with the organisation id and amount, instead of
        // a ticket.
        val ticketParams = buildCouponXml(amount)
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(listener)
                .setProcessName("generic.PurchaseProcess")
                .setPayload(ticketParams + paymentParams)
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    /**
     * Purchase Coupon using Logpay
     */
    fun purchaseLogpayAmount(
        listener: DownloadCallback, paymentMethod: PaymentMethod, amount: String
    ) {
        // Same pattern as the Google Pay top-up, but with the LogPay fields taken from the given
        // method and useCoupon false.
        val paymentParams = buildPaymentMethodXml(PaymentKind.LOGPAY, paymentMethod)
        val ticketParams = buildCouponXml(amount)
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(listener)
                .setProcessName("generic.PurchaseProcess")
                .setPayload(ticketParams + paymentParams)
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    /**
     * Purchase Coupon using PayPal
     */
    fun purchasePayPalAmount(
        listener: DownloadCallback,
        paymentMethod: PaymentMethod,
        nonce: String? = null,
        deviceData: String? = null,
        amount: String
    ) {
        // Null values become empty elements; for example nonce "abc" with no device data gives
        // "<nonce>abc</nonce><device_data></device_data>". Neither value is escaped.
        val payPalNonce = String.format(
            "<nonce>%1\$s</nonce><device_data>%2\$s</device_data>",
            nonce
                ?: "", deviceData ?: ""
        )
        // The formatted nonce string is passed as extraUrlParams and ends up between the PayPal id
        // and useCoupon.
        val paymentParams = buildPaymentMethodXml(PaymentKind.PAYPAL, paymentMethod, payPalNonce)
        val ticketParams = buildCouponXml(amount)
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(listener)
                .setProcessName("generic.PurchaseProcess")
                .setPayload(ticketParams + paymentParams)
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    /**
     * Appends the fhgCode to the builder.
     *
     * @param builder The StringBuilder to append the fhgCode to.
     * @param fhgCode The fhgCode to append.
     */
    fun appendFhgCode(builder: StringBuilder, fhgCode: String?) {
        // The element is written after </fbe> but still inside <ticket>, and wswAbo is always
        // written as true.
        builder.append("<fhgCode>").append(fhgCode).append("</fhgCode>")
        builder.append("<wswAbo>").append(true).append("</wswAbo>")
    }


    /**
     * Produces "<purchase><ticket>" + ticketXML + "<fbe>…</fbe>" + optional fhgCode +
     * "</ticket></purchase>". The methods in this object leave ticketXML at its empty default.
     */
    fun buildTicketXml(
        ticket: Ticket2,
        ticketXML: String? = "",
        fhgCode: String? = ""
    ): String {
        val builder = StringBuilder()
        builder.append("<purchase><ticket>").append(ticketXML)
        builder.append("<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>")
        // Only the second element of the tracking pair is used, and it is inserted as raw XML
        // inside <fbe>.
        builder.append(ticket.toTrackingParams().second)
        builder.append("</fbe>")

        // The fhgCode and wswAbo elements are added only for WSW_ABO tickets.
        if (ticket.detectKind() == Ticket2.TicketKind.WSW_ABO) {
            appendFhgCode(builder, fhgCode)
        }

        return builder.append("</ticket></purchase>").toString()
    }

    /**
     * builds the XML payload for purchasing a ticket "Ticket" is a custom ticket XML according to requirements
     * @param passengersData XML of all selected passengers
     * @param ticketsData XML of all selected tickets
     */
    private fun buildPurchaseXml(ticketsData: String, passengersData: String): String {
        // The organisation id element sits before <purchase>, outside it, so this fragment has two
        // top-level elements before the payment element is added.
        return "<orgId>" + VerbundHolder.getVerbundId() + "</orgId>" +
                "<purchase>" +
                "<ticket>" + ticketsData + "</ticket>" +
                "<passengers>" + passengersData + "</passengers>" +
                "</purchase>"
    }

    /**
     * builds a XML payload for purchasing a coupon
     */
    private fun buildCouponXml(amount: String): String {
        // The amount string is inserted as given, with no formatting or validation.
        val ticketParams =
            "<selectedOrganisationId>" + VerbundHolder.getVerbundId() + "</selectedOrganisationId>" + "<amount>" + amount + "</amount>"
        return "<purchase><coupon>$ticketParams</coupon></purchase>"
    }

    /**
     * builds the payment method node according to requirements
     *
     * @param kind kind of payment
     * @param paymentMethod selected payment method, if any
     */
    private fun buildPaymentMethodXml(
        kind: PaymentKind,
        paymentMethod: PaymentMethod?,
        extraUrlParams: String? = ""
    ): String {
        val builder = StringBuilder()
        builder.append("<paymentMethod>")

        // The branches are checked in order, and the first match is used. Because Kotlin templates
        // print a null value as "null", the LOGPAY, MONHEIM_PASS and PAYPAL branches need a
        // non-null paymentMethod to write real ids.
        builder.append(
            when {
                // The coupon payment names only the organisation from VerbundHolder and takes
                // nothing from paymentMethod.
                kind == PaymentKind.COUPON -> {
                    "<coupon><selectedOrganisationId>${VerbundHolder.getVerbundId()}</selectedOrganisationId></coupon>"
                }

                (kind == PaymentKind.LOGPAY || kind == PaymentKind.LOGPAY_AND_COUPON) -> {
                    "<logpay><logpayPaymethodId>${paymentMethod?.logpayId}</logpayPaymethodId>" +
                            "<logpayPaymentType>${paymentMethod?.type}</logpayPaymentType>" +
                            "<id>${paymentMethod?.id}</id>" +
                            "<useCoupon>${kind == PaymentKind.LOGPAY_AND_COUPON}</useCoupon></logpay>"
                }

                (kind == PaymentKind.MONHEIM_PASS) -> {
                    "<monheim_pass><id>${paymentMethod?.id}</id></monheim_pass>"
                }

                // extraUrlParams is inserted as raw markup between the id and useCoupon.
                kind == PaymentKind.PAYPAL || kind == PaymentKind.PAYPAL_AND_COUPON -> {
                    "<paypal><id>${paymentMethod?.id}</id>" +
                            (extraUrlParams ?: "") +
                            "<useCoupon>${kind == PaymentKind.PAYPAL_AND_COUPON}</useCoupon></paypal>"
                }

                // Google Pay does not use paymentMethod; the JSON passed in extraUrlParams is
                // inserted unescaped.
                kind == PaymentKind.GPAY || kind == PaymentKind.GPAY_AND_COUPON -> {
                    "<google_pay><payment_data>${extraUrlParams}</payment_data>" +
                            "<useCoupon>${kind == PaymentKind.GPAY_AND_COUPON}</useCoupon></google_pay>"
                }

                else -> {
                    ""
                }
            }
        )

        // For UNKNOWN the result is just "<paymentMethod></paymentMethod>".
        return builder.append("</paymentMethod>").toString()
    }
}
