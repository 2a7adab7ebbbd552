/*
 * Turns a payment-method XML node into a model. The constructor runs parse, which copies known
 * child element texts into fields and builds the nested card, bank and PostPP objects. A type code
 * is derived from paymentSystem, and iconRes, labelRes and paymentReference all switch on that
 * code. Equality and hashing use only id, and createPaymentMethodNode builds a minimal node so a
 * method can be made from a payment system alone.
 */
package de.norlalin.htd.android.payment

import android.text.TextUtils
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.util.XmlSerializer
import de.norlalin.htd.android.payment.logpay.model.BankDetails
import de.norlalin.htd.android.payment.logpay.model.CreditCard
import de.norlalin.htd.android.payment.logpay.model.PostPP
import java.io.ByteArrayInputStream
import java.io.Serializable
import java.math.BigDecimal
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.random.Random
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class PaymentMethod(n: Node) : Serializable {
    var paymentSystem: String = ""
    /**
     * Set only by an id element; reading it before that, including through equals or hashCode,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var id: String
    private var rawType = ""
    var logpayId = ""
    var creditCard: CreditCard? = null
    var bankDetails: BankDetails? = null
    var postPP: PostPP? = null
    /**
     * Set only by a paypalEmail element; paymentReference reads it for type PAYPAL and throws if
     * it was never set.
     */
    lateinit var paypalEmail: String
    var billingAgreement: Boolean = false
    var balance = "0"
    var currency = "EUR"
    var accountBalanceValue = ""

    val iconRes: Int
        get() {
            // Switches on the derived type, not rawType; POSTCC uses the card's own icon, and a
            // POSTCC method without a card or any unlisted type gives 0.
            when (type) {
                "POSTDD" -> return R.drawable.ic_creditcard
                "POSTCC" -> return if (creditCard != null) creditCard!!.iconResId else 0
                "PAYPALPEXPRESS", "PAYPAL","POSTPP" -> return R.drawable.ic_paypal_logo
                "MHP" -> return R.drawable.ic_monheim_pass
                "GPAY" -> {
                    return R.drawable.ic_google_pay
              }
                "PREPAY" -> return R.drawable.prepaid
                "COUPON" -> return R.drawable.ic_coupons
                else -> return 0
            }
        }

    /**
     * Runs after the field initializers above, so parsed values replace defaults such as balance
     * "0"; a property with an initializer declared below this block would overwrite the parsed
     * value.
     */
    init {
        parse(n)
    }

    val balanceAsDecimal: BigDecimal
        get() {
            // Accepts a comma decimal, so "12,50" becomes 12.50; text that is not a number throws
            // NumberFormatException, which isBalanceAtLeast passes on.
            return BigDecimal(balance.replace(",", "."))
        }

    var orgId: String
        get() = ""
        set(orgId) {
        }

    val type: String
        get() {
            // Only LOGPAY methods use the type element; PAYPAL splits on billingAgreement (true
            // gives PAYPAL, false PAYPALPEXPRESS), and any unlisted system becomes UNKNOWN, which
            // PaymentTypes does not list.
            when (paymentSystem) {
                "LOGPAY" ->
                    return rawType
                "PAYPAL" -> return if (this.billingAgreement) "PAYPAL" else "PAYPALPEXPRESS"
                "MONHEIM_PASS" -> return "MHP"
                "GOOGLE_PAY" -> return "GPAY"
                "COUPON" -> return "COUPON"
                else ->
                    return "UNKNOWN"
            }
        }

    val labelRes: Int
        get() {
            when (type) {
                "POSTDD" -> return R.string.lbl_bez_lev
                "POSTCC" -> return R.string.lbl_bez_kk
                "PAYPALPEXPRESS", "PAYPAL","POSTPP" -> return R.string.lbl_paypal
                "MHP" -> return R.string.lbl_mhp
                "GPAY" -> return R.string.lbl_google_pay
                "PREPAY" -> return R.string.lbl_bez_prepaid
                "COUPON" -> return R.string.lbl_coupon_credit
                else -> return 0
            }
        }

    val paymentReference: String? get() {
        // A missing nested object gives null, while unlisted types such as PAYPALPEXPRESS give an
        // empty string; a COUPON with balance 5 and currency EUR gives "| 5 EUR".
        when (type) {
            "POSTDD" -> return if (bankDetails == null) {
                null
            } else bankDetails!!.maskedIban
            "POSTCC" -> return if (creditCard == null) {
                null
            } else creditCard!!.maskedNumber
            "PAYPAL" -> return paypalEmail
            "POSTPP" -> return if (postPP == null) {
                null
            } else postPP!!.getReference()
            "COUPON" -> return "| $balance $currency"
            else -> return ""
        }
    }

    fun parse(root: Node) {
        var nodelist1 = root.childNodes
        var nodelist: NodeList
        var i = 0

        //Abstraktionebene überspringen
        var n = nodelist1.length
        // Descends into the first child named paymentMethod; if there is none, the root's own
        // children are read, so both a wrapper node and the paymentMethod element itself work.
        if (n > 0) {
            loop@ do {
                if (nodelist1.item(i++).nodeName == "paymentMethod") {
                    nodelist1 = nodelist1.item(i - 1).childNodes
                    break@loop
                }
            } while (i < n)
        }
        nodelist = nodelist1

        //Payment auslesen
        n = nodelist.length
        i = 0

        if (n > 0) {
            do {
                val child = nodelist.item(i++)
                // Text and whitespace nodes are skipped, unknown names are ignored, and a repeated
                // element overwrites the earlier value.
                if (child.nodeType == Node.ELEMENT_NODE) {
                    when (child.nodeName) {
                        "id" -> id = XmlSerializer.getNodeText(child)
                        "type" -> rawType = XmlSerializer.getNodeText(child)
                        "paymentSystem" -> paymentSystem = XmlSerializer.getNodeText(child)
                        "balance" -> balance = XmlSerializer.getNodeText(child)
                        "currency" -> currency = XmlSerializer.getNodeText(child)
                        "fetchOrder" -> XmlSerializer.getNodeText(child).toInt()
                        "accountBalanceValue" -> accountBalanceValue = XmlSerializer.getNodeText(child)
                        "favorite" -> XmlSerializer.getNodeText(child).toBoolean()
                        "isDefault" -> XmlSerializer.getNodeText(child).toBoolean()
                        "orgId" -> orgId = XmlSerializer.getNodeText(child)
                        "logpayId" -> logpayId = XmlSerializer.getNodeText(child)
                        "creditCard" -> creditCard = CreditCard(child)
                        "postPP" -> postPP = PostPP(child)
                        "bankDetails" -> bankDetails = BankDetails(child)
                        "paypalEmail" -> paypalEmail = XmlSerializer.getNodeText(child)
                        "billingAgreement" -> billingAgreement = XmlSerializer.getNodeText(child).toBoolean()
                    }
                }
            } while (i < n)
        }
    }

    override fun equals(o: Any?): Boolean {
        // Two methods with the same id but different details are equal, so a HashSet keeps only
        // one of them.
        if (o !is PaymentMethod) return false
        return id == o.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    fun hasPositiveBalance(): Boolean {
        var result = false
        try {
            if (!TextUtils.isEmpty(accountBalanceValue)) {
               // Strips the euro sign and parses the rest, so "3.50€" gives true; empty text,
               // zero, a negative amount or text that fails to parse, such as a comma decimal,
               // gives false.
               if( accountBalanceValue.replace("€", "").toFloat() > 0 ) {
                   result = true
               }
            }
        } catch (ignored: Exception) {
        }

        return result
    }

    fun isBalanceAtLeast(valueToCompare: BigDecimal): Boolean {
        // compareTo ignores scale, so a balance of "5,0" counts as at least 5.00.
        return balanceAsDecimal.compareTo(valueToCompare) >= 0
    }

    companion object {

        fun createPaymentMethodNode(paymentSystem: String): Node {
            val dbf = DocumentBuilderFactory.newInstance()
            val db = dbf.newDocumentBuilder()
            // Escape XML special characters so the value cannot alter the document structure
            val escapedPaymentSystem = paymentSystem.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // The id is a random number from 0 to 9999 and no type element is written, so a LOGPAY
            // method built from this node gets an empty type.
            val paymentMethodString =
                "<paymentMethod>" + "<id>" + Random.nextInt(0, 10000) + "</id>" +
                        "<paymentSystem>$escapedPaymentSystem</paymentSystem></paymentMethod>"
            val doc = db.parse(ByteArrayInputStream(paymentMethodString.toByteArray()))
            return doc.documentElement
        }
    }
}
