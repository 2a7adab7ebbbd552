/*
 * Runs a coupon purchase screen: it shows the coupon amount passed in the arguments, loads the
 * user's payment methods through two chained server processes, lets the user pick one in a
 * PaymentView, and then pays through LogPay, PayPal or Google Pay. Each network result arrives in
 * onResult, keyed by process name. That handler either continues a chain (unified methods, then
 * direct payment types; merchant id, then Google Pay) or handles a purchase outcome: a 3-D Secure
 * dialog when a PSP URL is present, otherwise the coupon dialog. The chosen method lives in
 * paymentMethod, which onPaymentMethodsFetched and onPaymentResult write and the payment starters
 * read.
 */
package de.norlalin.htd.android.lib.coupons

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.TextView

import com.braintreepayments.api.models.PayPalAccountNonce
import com.braintreepayments.api.models.PayPalRequest
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.activity.CopyToClipboardActivity
import de.norlalin.htd.android.lib.dialog.CouponDialogs
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.InfoDialogs
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel
import de.norlalin.htd.android.lib.dialog.model.purchasecoupon.PurchaseCouponDialogModel
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory
import de.norlalin.htd.android.lib.network.ErrorResponse
import de.norlalin.htd.android.lib.pauswahl.PaymentListener
import de.norlalin.htd.android.lib.payment.PaymentHelper
import de.norlalin.htd.android.lib.produktready.BuyWithPaymentMethodView
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentActionListener
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView
import de.norlalin.htd.android.lib.ui.view.produktreadyview.PositionListener
import de.norlalin.htd.android.lib.util.CredentialStore
import de.norlalin.htd.android.lib.util.DateUtil
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.util.VerbundHolder
import de.norlalin.htd.android.payment.PaymentMethod
import de.norlalin.htd.android.payment.gpay.GPayRequestFactory
import de.norlalin.htd.android.payment.logpay.LogPayManager
import de.norlalin.htd.android.payment.logpay.Outcome
import de.norlalin.htd.android.payment.logpay.model.PaymentMethodType
import de.norlalin.htd.android.payment.logpay.ui.AddPaymentFragment
import de.norlalin.htd.android.payment.logpay.ui.ThreeDsDialogFragment
import de.norlalin.htd.android.payment.paypal.PayPalHelper

import java.util.Calendar

/**
 * Implements the listener interfaces so the payment view, the buy view, the network layer and the
 * payment helpers can all call back into this one fragment.
 */
class PurchaseCouponFragment : BaseFragment(), PaymentListener, DownloadCallback, PaymentActionListener,
    PositionListener {

    /**
     * Selected payment method. It is null until onPaymentMethodsFetched picks the first entry or
     * the user chooses one in onPaymentResult; startPayment and the PayPal paths read it.
     */
    var paymentMethod: PaymentMethod? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prints two decimals and swaps the point for a comma, so 12.5 shows as "12,50". In a
        // locale that already prints a comma, the replace changes nothing.
        view.findViewById<TextView>(R.id.pc_value).text = String.format("%.2f", couponValue).replace(".", ",")

        view.findViewById<PaymentView>(R.id.payments_view).setPaymentMethodsAdapters(this)
        // The payment list starts hidden; onActivityCreated shows it through
        // setVisibleWithListener.
        view.findViewById<PaymentView>(R.id.payments_view).visibility = View.GONE
        view.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method).setClickListener(this)
        view.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method).setType(BuyWithPaymentMethodView.BuyViewMode.COUPON)
        // The conditions text combines the company name with an expiry date that DateUtil computes
        // from the current calendar.
        view.findViewById<TextView>(R.id.pc_organisation_specific).text =
            getString(R.string.text_coupon_conditions, StringUtils.getCompanyName(), DateUtil.getExpiryDateAfterThreeYears(Calendar.getInstance()))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val inputManager = requireActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputManager.hideSoftInputFromWindow(requireView().windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // updateBuyButton needs the view, so it runs after onViewCreated. With no method set yet,
        // the button gets state 2 until the methods load.
        updateBuyButton(paymentMethod)

        requireView().findViewById<PaymentView>(R.id.payments_view).setVisibleWithListener(true, this)
        LogPayManager.getInstance().loadOrganisationFeatures(context)
        // Starts the chain fetchPaymentMethods, onResult, fetchUserDirectPayment, onResult,
        // onPaymentMethodsFetched.
        fetchPaymentMethods()
        hideKeyboard()
    }

    private fun fetchUserDirectPayment() {
        // The payload is a small XML fragment around the verbund id. The request carries the
        // stored PIN as client id but has authentication disabled.
        val organisationId = "<orgId>" + VerbundHolder.getVerbundId() + "</orgId>"
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("web.FetchUserDirectPaymentProcess")
                .setPayload(organisationId)
                .setClientId(CredentialStore.getStoredPin())
                .disableAuthentication()
                .build()
        )
    }

    private fun fetchPaymentMethods() {
        RequestLauncher.launch(
            ProcessRequestFactory.fetchPaymentMethodsUnified(this).build()
        )
    }

    /**
     * Builds a Google Pay request for the coupon amount and the merchant id, and AutoResolveHelper
     * shows the payment sheet. The result comes back in onActivityResult under request code 992,
     * so both places must use the same value.
     */
    private fun startGooglePay(merchantId: String) {
        val gPayRequestFactory = GPayRequestFactory()
        val task = gPayRequestFactory.createPaymentsClient(requireActivity())
            .loadPaymentData(PaymentDataRequest.fromJson(gPayRequestFactory.buildPaymentDataRequest(couponValue.toString(), merchantId).toString()))
        AutoResolveHelper.resolveTask(task, requireActivity(), 992)
    }

    /**
     * Read from the arguments set in newInstance; it is null when the fragment has no arguments.
     */
    private val couponValue: Double?
        get() = arguments?.getDouble(COUPON_DOUBLE_VALUE)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 992) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The purchase runs only when PaymentData can be read from the returned
                    // intent; otherwise the result is dropped without a message.
                    val paymentData = PaymentData.getFromIntent(data!!)
                    if (paymentData != null) {
                        PaymentHelper.purchaseGooglePayAmount(this, paymentData, couponValue.toString())
                    }
                }

                AutoResolveHelper.RESULT_ERROR -> {
                    // The error status is shown in an info dialog. Other result codes, such as a
                    // cancel, fall through and do nothing.
                    val status = AutoResolveHelper.getStatusFromIntent(data)
                    status?.let { InfoDialogs.showInfoWithAction(context, it.statusMessage, null) }
                }
            }
        }
    }

    /**
     * Called when the user picks a method: it hides the list, resets the system callback, stores
     * the choice and relabels the buy button.
     */
    override fun onPaymentResult(paymentMethod: PaymentMethod?) {
        requireView().findViewById<PaymentView>(R.id.payments_view).hideWithAnimation()
        systemCallback?.reset()
        this.paymentMethod = paymentMethod
        updateBuyButton(paymentMethod)
    }

    override fun onPaymentAction(action: Int) {
        when (action) {
            // Action 0 opens AddPaymentFragment, unless the stored response reports
            // hasRequiredPaymentTypes, in which case the payment limit dialog is shown instead.
            // Action 1 only resets the callback.
            0 -> {
                val response = ProcessDataHandler.getPaymentMethods()
                if (response != null && response.hasRequiredPaymentTypes()) {
                    ErrorDialogs.showPaymentLimit(activity)
                } else {
                    navigateTo(AddPaymentFragment())
                }
            }

            1 -> {
                systemCallback?.reset()
            }
        }
    }

    private fun startPayPal() {
        try {
            // Type PAYPALPEXPRESS runs an authorize-and-commit checkout for the coupon amount in
            // EUR and passes the nonce on to purchasePayPalAmount. Any other PayPal type collects
            // device data and continues in confirmPayPalPayment.
            if (paymentMethod?.type == "PAYPALPEXPRESS") {
                val paypalRequest = PayPalRequest(couponValue.toString())
                    .intent(PayPalRequest.INTENT_AUTHORIZE)
                    .userAction(PayPalRequest.USER_ACTION_COMMIT)
                    .currencyCode("EUR")
                PayPalHelper.launchPayPal(
                    activity, this, paypalRequest,
                    object : PayPalHelper.NonceCallback {
                        override fun onSuccess(nonce: PayPalAccountNonce?) {
                            PaymentHelper.purchasePayPalAmount(
                                this@PurchaseCouponFragment,
                                paymentMethod!!, nonce?.nonce, amount = couponValue.toString()
                            )
                        }

                        override fun onFailure(message: String?) {
                            // A blank PayPal message falls back to the generic "try later" string.
                            val paypalErrorMessage = if (StringUtils.isBlank(message)) getString(R.string.err_msg_please_try_later) else message
                            ErrorDialogs.showErrorMessage(context, paypalErrorMessage)
                        }
                    }, "CHECKOUT"
                )
            } else {
                PayPalHelper.collectDeviceData(
                    activity
                ) { payPalDeviceData: String? ->
                    confirmPayPalPayment(
                        payPalDeviceData
                    )
                }
            }
        } catch (e: NoClassDefFoundError) {
            // Reached when the PayPal classes cannot be loaded at runtime; the user sees the
            // PayPal-missing dialog instead of a crash.
            ErrorDialogs.showPaypalMissing(context)
        }
    }

    override fun onResult(callbackId: String?) {
        // The selection list is hidden on every result, whether or not it ends in an error.
        requireView().findViewById<ListView>(R.id.select_listview).visibility = View.GONE
        val error = ProcessDataHandler.takeErrorResponse()
        // With no error the message is empty, so the process-specific branches run. Any error with
        // a valid message shows a generic dialog and skips them all, whatever the process.
        val message = if (error != null) error.message else ""

        if (StringUtils.isValid(message)) {
            val errorDialogData = ErrorDialogModel.ErrorDialogBuilder()
                .setContext(activity)
                .setSubMessage(callbackId)
                .setTitle(message)
                .setMessage(getString(R.string.msg_FehlerVerarb))
                .build()
            ErrorDialogs.showError(errorDialogData)
        } else {
            when (callbackId) {
                "coupon.PurchaseCouponProcess",
                "generic.PurchaseProcess",
                "logpay.LogpayPspDataConfirmProcess" -> {
                    // A PSP URL means a 3-D Secure step is needed. The dialog hands payId and
                    // outcome to confirmPspData, whose confirm process lands back in this branch.
                    // The loop repeats until no URL is returned, and only then is the coupon
                    // dialog shown.
                    val PSPUrl = ProcessDataHandler.takePspUrl()
                    if (StringUtils.isValid(PSPUrl)) {
                        ThreeDsDialogFragment(PSPUrl) { payId, result ->
                            confirmPspData(payId, result)
                        }
                            .show(parentFragmentManager, "3ds")
                    } else {
                        val couponData = ProcessDataHandler.getCouponPurchase()
                        // The share callback copies the coupon and navigates away. Dismissing the
                        // dialog also navigates through setCouponTitle, so both exits leave the
                        // purchase screen.
                        val couponDialogData = PurchaseCouponDialogModel.PurchaseCouponDialogBuilder()
                            .setCouponCallback { shareCouponAndFinish(couponData) }
                            .setMessage(couponData.message)
                            .setTitle(couponData.getFormattedMessage(requireContext()))
                            .setListener(object : DefaultDialogListener() {
                                override fun onDismiss() {
                                    setCouponTitle()
                                }
                            })
                            .build() as PurchaseCouponDialogModel

                        CouponDialogs.showPurchaseCouponDialog(context, couponDialogData)
                    }
                }

                "web.FetchPaymentMethodsUnifiedProcess" -> fetchUserDirectPayment()

                "web.FetchUserDirectPaymentProcess" -> onPaymentMethodsFetched(error)

                "logpay.FetchMerchantIdProcess" -> {
                    // The merchant id was requested by LogPayManager.fetchMerchantId in
                    // startPayment; this branch continues the Google Pay path.
                    val merchantId = ProcessDataHandler.getMerchantId()
                    startGooglePay(merchantId)
                }
            }
        }
    }

    private fun confirmPspData(payId: String, result: Outcome) {
        // The XML payload uses type coupon, the outcome's string form and the payId. Unlike
        // fetchUserDirectPayment, this request keeps authentication enabled.
        val payload = "<pspData><type>coupon</type><status>" + result + "</status><payId>" + payId + "</payId></pspData>"
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("logpay.LogpayPspDataConfirmProcess")
                .setPayload(payload)
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    /**
     * Reached only from startPayPal's device-data callback. It relies on paymentMethod still being
     * set when that callback fires.
     */
    private fun confirmPayPalPayment(deviceToken: String?) {
        PaymentHelper.purchasePayPalAmount(
            this, paymentMethod!!, deviceData = deviceToken, amount = couponValue.toString()
        )
    }

    override fun logBackPressed() {
        // The first check uses the nullable view so that no exception is thrown once the view is
        // gone. The list is closed only when it is visible.
        if (view?.findViewById<View>(R.id.payments_view) != null && requireView().findViewById<PaymentView>(R.id.payments_view).visibility == View.VISIBLE) {
            requireView().findViewById<PaymentView>(R.id.payments_view).hideWithAnimation()
            systemCallback?.reset()
        }
    }

    override fun onStop() {
        super.onStop()
        // Resets the system callback whenever the fragment stops, so no payment-view state is left
        // over from before.
        systemCallback?.reset()
    }

    private fun onPaymentMethodsFetched(error: ErrorResponse?) {
        // Both responses are merged. If no stored method has type GPAY but the direct payment
        // types include DIRECT_PAYMENT_GOOGLE_PAY, a synthetic GOOGLE_PAY entry is appended. For
        // example, one card plus that direct type gives a list of two, and the card is selected
        // because it comes first.
        val paymentMethodsResponse = ProcessDataHandler.getPaymentMethods()
        if (error == null && paymentMethodsResponse != null) {
            val paymentMethods = paymentMethodsResponse.paymentMethods
            val directPaymentMethodTypes = ProcessDataHandler.getPaymentMethodTypes()

            if (paymentMethodsResponse.countByType("GPAY") == 0 &&
                directPaymentMethodTypes.contains(PaymentMethodType("DIRECT_PAYMENT_GOOGLE_PAY"))
            ) {
                paymentMethods.add(PaymentMethod(PaymentMethod.createPaymentMethodNode("GOOGLE_PAY")))
            }

            requireView().findViewById<PaymentView>(R.id.payments_view).addPaymentMethods(paymentMethods)

            // An empty list sets button state 2. Otherwise the first entry becomes paymentMethod
            // and the button gets state 1 with its label.
            if (paymentMethods.isEmpty()) {
                requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method).setBuyButtonState(2)
            } else {
                paymentMethod = paymentMethods[0]
                requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method).setBuyButtonState(
                    1,
                    getBuyButtonLabel(paymentMethod)
                )
            }
        } else if (error != null) {
            // Only error code 10 triggers a back navigation when the dialog is dismissed. If the
            // error and the response are both null, nothing is shown.
            val errorDialogData = ErrorDialogModel.ErrorDialogBuilder()
                .setContext(activity)
                .setSubMessage("web.FetchPaymentMethodsUnifiedProcess")
                .setTitle(error.message)
                .setListener(object : DefaultDialogListener() {
                    override fun onDismiss() {
                        val callback = systemCallback
                        if (callback != null && error.code == 10) {
                            callback.onBackPressed()
                        }
                    }
                })
                .build()
            ErrorDialogs.showError(errorDialogData)
        }
    }

    override fun getScreenName(): String = "PurchaseCouponFragment"

    @SuppressLint("SwitchIntDef")
    override fun onPositionSelected(position: Int) {
        // Position 2 reopens the payment list, 0 starts the payment and 4 opens the add-payment
        // screen; any other position is ignored.
        when (position) {
            2 -> resetPaymentView()
            0 -> startPayment()
            4 -> navigateTo(AddPaymentFragment())
        }
    }

    private fun startPayment() {
        // Dispatches on paymentSystem. Google Pay first fetches a merchant id and continues in
        // onResult. A null method or any other system does nothing.
        if (paymentMethod?.paymentSystem == "LOGPAY") {
            PaymentHelper.purchaseLogpayAmount(this, paymentMethod!!, couponValue.toString())
        } else if (paymentMethod?.paymentSystem == "PAYPAL") {
            startPayPal()
        } else if (paymentMethod?.paymentSystem == "GOOGLE_PAY") {
            LogPayManager.getInstance().fetchMerchantId(this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase_coupon, container, false)
    }

    private fun updateBuyButton(paymentMethod: PaymentMethod?) {
        if (paymentMethod != null) {
            requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method).setBuyButtonState(
                1,
                getBuyButtonLabel(paymentMethod)
            )
        } else {
            requireView().findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method).setBuyButtonState(2)
        }
    }

    /**
     * Builds the label "<payment title>: <method label> <reference>", or returns null when no
     * method is given.
     */
    private fun getBuyButtonLabel(paymentMethod: PaymentMethod?) = paymentMethod?.let {
        String.format(
            "%s: %s %s", getString(R.string.title_payment),
            getString(it.labelRes),
            it.paymentReference
        )
    }

    private fun resetPaymentView() {
        // Shows the list again and passes this fragment to systemCallback.handleResult, which is
        // the counterpart of the reset calls made when the list is hidden.
        requireView().findViewById<PaymentView>(R.id.payments_view).showWithAnimation()
        systemCallback?.handleResult(this)
    }

    companion object {
        private const val COUPON_DOUBLE_VALUE = "coupon_double_value"

        /**
         * Stores the amount under COUPON_DOUBLE_VALUE, where the couponValue getter reads it back.
         */
        fun newInstance(doubleValue: Double): PurchaseCouponFragment {

            val f = PurchaseCouponFragment()
            val args = Bundle()
            args.putDouble(COUPON_DOUBLE_VALUE, doubleValue)
            f.arguments = args

            return f
        }
    }

    /**
     * Hands the share message and the coupon code to CopyToClipboardActivity, then leaves the
     * screen through setCouponTitle.
     */
    private fun   shareCouponAndFinish(couponData: CouponPurchaseResponse) {
        CopyToClipboardActivity.start(
            activity,
            couponData.getShareCouponMessage(requireContext()), couponData.couponCode
        )
        setCouponTitle()
    }

    private fun setCouponTitle() {
        // Navigates to the route named "PurchaseCouponFragment", the same string getScreenName
        // returns, and selects the coupons menu item if a navigation listener is set.
        navigateToRoute("PurchaseCouponFragment")
        navigationListener?.selectMenuItem(R.string.lbl_coupons)
    }

}
