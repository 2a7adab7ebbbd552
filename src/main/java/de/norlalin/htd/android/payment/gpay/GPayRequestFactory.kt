/*
 * Builds the JSON objects sent to the Google Pay API and runs the readiness check. A base object
 * holding the API version is filled in init. Each request starts from a copy of that base, so
 * fields added for one request never reach the next. Card method parameters gain a tokenization
 * spec to form a payment method, which goes into a full payment data request along with
 * transaction and merchant info. checkReadyToPay creates a payments client for the configured
 * wallet environment and reports the outcome through a result handler.
 */
package de.norlalin.htd.android.payment.gpay

import android.app.Activity
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.Wallet.WalletOptions
import com.google.android.gms.wallet.Wallet.WalletOptions.Builder
import de.norlalin.htd.android.payment.logpay.ResultHandler
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class GPayRequestFactory {
    private val baseRequest: JSONObject = JSONObject()

    /**
     * Built once per factory from the config lists and shared by every card method object this
     * factory creates.
     */
    private val allowedCardNetworks: JSONArray = JSONArray(GPayConfig.allowedCardNetworks)
    private val allowedAuthMethods: JSONArray = JSONArray(GPayConfig.allowedAuthMethods)

    init {
        baseRequest.put("apiVersion", 2)
        baseRequest.put("apiVersionMinor", 0)
    }

    fun buildCardPaymentMethod(): JSONObject {
        val cardPaymentMethod = JSONObject()

        val parameters = JSONObject()
        parameters.put("allowedAuthMethods", allowedAuthMethods)
        parameters.put("allowedCardNetworks", allowedCardNetworks)
        parameters.put("assuranceDetailsRequired", true)
        parameters.put("billingAddressRequired", false)

        cardPaymentMethod.put("type", "CARD")
        cardPaymentMethod.put("parameters", parameters)

        return cardPaymentMethod
    }

    fun buildTokenizationSpecification(merchantId: String): JSONObject {
        val parameters = GPayConfig.buildTokenizationParameters(merchantId)
        // If there are no parameters, an unchecked exception is thrown instead of returning an
        // incomplete tokenization spec.
        if (parameters.isEmpty()) {
            throw RuntimeException("Please edit the Constants.java file to add gateway name and other parameters your processor requires")
        }

        val tokenMethod = JSONObject()
        tokenMethod.put("type", "PAYMENT_GATEWAY")
        // The cast selects the JSONObject constructor that takes a Map, so each map entry becomes
        // a string property.
        tokenMethod.put("parameters", JSONObject(parameters as Map<*, *>?))

        return tokenMethod
    }

    fun buildIsReadyToPayRequest(): JSONObject? {
        try {
            // Copying through toString gives an independent object, so adding
            // allowedPaymentMethods leaves baseRequest unchanged for later requests.
            val isReadyToPayRequest: JSONObject = JSONObject(baseRequest.toString())
            isReadyToPayRequest.put("allowedPaymentMethods", JSONArray().put(this.buildCardPaymentMethod()))
            return isReadyToPayRequest
        } catch (e: JSONException) {
            // On a JSON failure the result is null, and checkReadyToPay then returns without
            // calling its handler.
            return null
        }
    }

    /**
     * Information about the merchant requesting payment information
     *
     * @return Information about the merchant
     */
    fun buildMerchantInfo(): JSONObject {
        return JSONObject().put("merchantName", "Example Transit Shop")
    }

    fun buildTransactionInfo(priceAsStr: String?): JSONObject {
        val transactionInfo = JSONObject()
        // The price string is stored exactly as given; a null price removes the key, because
        // JSONObject.put drops null values.
        transactionInfo.put("totalPrice", priceAsStr)
        transactionInfo.put("totalPriceStatus", "FINAL")
        transactionInfo.put("countryCode", "DE")
        transactionInfo.put("currencyCode", "EUR")

        return transactionInfo
    }

    /**
     * Card payment method including its tokenization specification.
     *
     * @return Payment method expected by Google Pay API.
     * @throws JSONException
     */
    @Throws(JSONException::class)
    fun buildPaymentMethod(merchantId: String): JSONObject {
        // Starts from a fresh card method object, so the tokenization spec is added only to this
        // copy.
        val paymentMethod: JSONObject = this.buildCardPaymentMethod()
        paymentMethod.put("tokenizationSpecification", this.buildTokenizationSpecification(merchantId))
        return paymentMethod
    }

    fun createPaymentsClient(activity: Activity): PaymentsClient {
        activity.let {
            val walletOptions: WalletOptions =
                Builder().setEnvironment(GPayConfig.walletEnvironment).build()
            return Wallet.getPaymentsClient(activity, walletOptions)
        }
    }

    fun buildPaymentDataRequest(price: String, merchantId: String): JSONObject? {
        try {
            val paymentDataRequest: JSONObject = JSONObject(baseRequest.toString())
            // A RuntimeException from buildTokenizationSpecification is not caught here and
            // reaches the caller; only a JSONException turns into null.
            paymentDataRequest.put("allowedPaymentMethods", JSONArray().put(this.buildPaymentMethod(merchantId)))
            paymentDataRequest.put("transactionInfo", this.buildTransactionInfo(price))
            paymentDataRequest.put("merchantInfo", this.buildMerchantInfo())
            paymentDataRequest.put("shippingAddressRequired", false)

            return paymentDataRequest
        } catch (e: JSONException) {
            return null
        }
    }

    fun checkReadyToPay(activity: Activity, result: ResultHandler<Boolean>) {
        // If either step yields null, the method ends without invoking the handler, so the caller
        // gets no result.
        val isReadyToPayJson = this.buildIsReadyToPayRequest() ?: return
        val request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString()) ?: return

        // The call to isReadyToPay is asynchronous and returns a Task. We need to provide an
        // OnCompleteListener to be triggered when the result of the call is known.
        val paymentsClient = this.createPaymentsClient(activity)
        val task = paymentsClient.isReadyToPay(request)
        // The listener is tied to the activity. The handler receives whether the task completed
        // successfully.
        task.addOnCompleteListener(
            activity
        ) { task1 -> result.onResult(task1.isSuccessful) }
    }
}
