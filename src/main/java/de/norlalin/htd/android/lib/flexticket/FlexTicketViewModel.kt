/*
 * Holds the state of a flex ticket purchase screen as LiveData and drives it through network
 * processes. Requests are built with the shared networkCallback. On each result, the callback
 * first shows any pending error message; otherwise it updates the price text, the payment methods
 * or the completed flag according to the process name. selectFlexProduct must be called before
 * purchaseFlexTicket, startPayment or payWithPayPal. purchaseFlexTicket only asks for price info;
 * the purchase itself starts in startPayment, once selectedPaymentMethod is set.
 */
package de.norlalin.htd.android.lib.flexticket

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory
import de.norlalin.htd.android.lib.payment.PaymentHelper
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.payment.PaymentMethod
import de.norlalin.htd.android.payment.paypal.PayPalHelper
import de.norlalin.htd.android.payment.paypal.PayPalNonceData

class FlexTicketViewModel : ViewModel() {
    /**
     * Reading this before selectFlexProduct throws UninitializedPropertyAccessException.
     */
    lateinit var flexProduct: FlexProduct
    var selectedPaymentMethod: PaymentMethod? = null
    val paymentMethods = MutableLiveData<List<PaymentMethod>>()
    val progressVisible = MutableLiveData(false)
    val errorMessage = MutableLiveData<String?>()
    val priceInfo = MutableLiveData<String?>()
    val priceNote = MutableLiveData<String?>()
    val paymentTitle = MutableLiveData<String?>()
    val purchaseCompleted = MutableLiveData(false)

    val networkCallback : DownloadCallback = object : DownloadCallback {
        override fun onResult(processName: String?) {
            val ph = ProcessDataHandler.takeErrorResponse()
            val errorMessageResp: String? = if (ph != null) ph.errorMessage else ""
            if(StringUtils.isValid(errorMessageResp)) {
                errorMessage.value = errorMessageResp
            } else if (processName != null) {
                // Process names not listed here leave all LiveData unchanged.
                when(processName) {
                    "generic.PreisAuskunftProzess" -> {
                        val pai = ProcessDataHandler.getPriceInfo()
                        // For example, a totalPrice of "9.90" with currency "EUR" gives "9.90
                        // EUR".
                        priceInfo.value = pai.totalPrice + " " + pai.currency
                        priceNote.value = pai.displayText
                    }
                    "flexticket.FetchFlexTicketSubscriptionPaymentMethodsProcess" -> {
                        val paymentData = ProcessDataHandler.getPaymentMethods()
                        paymentTitle.value = paymentData.notification
                        paymentMethods.value = paymentData.paymentMethodsExceptCoupon
                    }
                    "flexticket.PurchaseFlexTicketSubscriptionProcess" -> purchaseCompleted.value = true
                }
            }
        }

        override fun onProgress(processname: String?) {
            setProgressVisible(true)
        }

        override fun hideProgress() {
            setProgressVisible(false)
        }
    }

    fun fetchPaymentMethods() {
        val requests =
            ProcessRequestFactory.fetchFlexTicketPaymentMethods(networkCallback).build()
        RequestLauncher.launch(requests)
    }

    fun purchaseFlexTicket() {
        val requests =
            flexProduct.productCode?.let {
                ProcessRequestFactory.requestPriceInfo(networkCallback, it)
            }?.build()
        if (requests != null) {
            RequestLauncher.launch(requests)
        }
    }

    fun selectFlexProduct(flexProduct: FlexProduct) {
        this.flexProduct = flexProduct
    }

    fun startPayment(activity: Activity) {
        // Runs only when the product has a code and a payment method is selected. LOGPAY methods
        // purchase directly, and every other payment system goes to the PayPal path.
        flexProduct.productCode?.let {
            val capturedPaymentMethod = selectedPaymentMethod
            if(capturedPaymentMethod != null) {
                if(capturedPaymentMethod.paymentSystem == "LOGPAY")
                    PaymentHelper.purchaseSubscription(networkCallback, capturedPaymentMethod, it)
                else
                    payWithPayPal(activity)
            }
        }
    }

    fun payWithPayPal(activity: Activity) {
        try {
            // Only PAYPAL-type methods start device data collection. The purchase is then sent
            // from its callback, with null and the collected string passed to PayPalNonceData.
            if (selectedPaymentMethod?.type == "PAYPAL") {
                PayPalHelper.collectDeviceData(activity) { s ->
                    PaymentHelper.purchaseSubscription(networkCallback, selectedPaymentMethod!!,
                        flexProduct.productCode!!,
                        PayPalNonceData(null, s)
                    )
                }
            }
        } catch (e: NoClassDefFoundError) {
            // A NoClassDefFoundError raised by the PayPal calls is shown as the PayPal-missing
            // error dialog instead of crashing.
            ErrorDialogs.showPaypalMissing(activity)
        }
    }


    /**
     * Uses setValue, so every caller, including the network callback, must run on the main thread.
     */
    fun setProgressVisible(isLoading: Boolean) {
        progressVisible.value = isLoading
    }

    /**
     * Resets the progress flag when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        setProgressVisible(false)
    }
}
