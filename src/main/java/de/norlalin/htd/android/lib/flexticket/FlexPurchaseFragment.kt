/*
 * Shows the purchase screen for one flex product. onCreateView creates a fragment-scoped view
 * model and passes it the chosen product. onViewCreated fills the static labels, subscribes to the
 * view model's LiveData streams and then starts the purchase flow. A valid price triggers loading
 * of payment methods, and the first method returned is preselected on the buy view. Showing the
 * payment list registers this fragment with systemCallback, while hiding the list or stopping the
 * fragment resets it.
 */
package de.norlalin.htd.android.lib.flexticket

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.ThemeStyler
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.MessageDialogs
import de.norlalin.htd.android.lib.pauswahl.PaymentListener
import de.norlalin.htd.android.lib.produktready.BuyWithPaymentMethodView
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentActionListener
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView
import de.norlalin.htd.android.lib.ui.view.produktreadyview.PositionListener
import de.norlalin.htd.android.lib.util.DateUtil
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.payment.PaymentMethod
import de.norlalin.htd.android.payment.PaymentMethodsResponse
import de.norlalin.htd.android.payment.logpay.ui.AddPaymentFragment
import java.util.Calendar

/**
 * flexItem supplies both the product handed to the view model and the name shown. A null product
 * leaves the view model without a selection.
 */
class FlexPurchaseFragment(private val flexItem: FlexTicketItem) : BaseFragment(), PositionListener,
    PaymentListener, PaymentActionListener {
    /**
     * Ensures the payment-title dialog appears at most once per fragment instance, even if
     * paymentTitle emits again.
     */
    private var notificationShown = false
    private lateinit var viewModel: FlexTicketViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must be assigned before onViewCreated registers its observers, because the lateinit
        // field would throw if read first.
        viewModel = ViewModelProvider(this).get(FlexTicketViewModel::class.java)
        flexItem.product?.let { viewModel.selectFlexProduct(it) }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_flex_purchase, container, false)
    }

    override fun onResume() {
        super.onResume()
        setHeaderTitle(getString(R.string.lbl_selected_ticket))
    }

    override fun onStop() {
        super.onStop()
        // The local copy lets the null check and the call use the same value.
        val systemCallback = systemCallback
        if (systemCallback != null) {
            systemCallback.reset()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val color = ThemeStyler.getButtonColor(context)

        requireView().findViewById<LinearLayout>(R.id.tariff_info_container).setBackgroundColor(color)

        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
            .setClickListener(this)
        // Hides the divider inside the buy view.
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
            .findViewById<View>(R.id.payment_divider).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.flex_ticket_name).text = flexItem.product?.productName
        // The start date comes from the device clock at the moment the view is created.
        requireView().findViewById<TextView>(R.id.flex_ticket_vfd).text =
            "${getString(R.string.msg_GueltigAb)} ${DateUtil.formatDatePadded(Calendar.getInstance())}"
        // Shows only the label until updatePrice appends the value.
        requireView().findViewById<TextView>(R.id.flex_ticket_price).text =
            getString(R.string.lbl_Preis)

        // Observers are bound to viewLifecycleOwner, so they stop with the view and requireView()
        // is valid inside each callback.
        viewModel.paymentMethods.observe(viewLifecycleOwner) { list ->
            updatePayments(list)
        }


        // The initial state depends only on login. updatePayments and onPaymentResult later
        // replace it with 2 or 1.
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
            .setBuyButtonState(if (isLoggedIn) 3 else 6)


        viewModel.progressVisible.observe(viewLifecycleOwner) { visible ->
            setLoading(visible)
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) { message ->
            showErrorMessage(message)
        }

        viewModel.paymentTitle.observe(viewLifecycleOwner) { title ->
            showPaymentNotification(title)
        }

        viewModel.priceInfo.observe(viewLifecycleOwner) { priceInfo ->
            updatePrice(priceInfo)
        }

        viewModel.priceNote.observe(viewLifecycleOwner) { priceNote ->
            updateSummary(priceNote)
        }

        viewModel.purchaseCompleted.observe(viewLifecycleOwner) { completed ->
            navigateToTickets(completed)
        }

        requireView().findViewById<PaymentView>(R.id.payments_view)
            .setVisibleWithListener(isLoggedIn, this)
        requireView().findViewById<PaymentView>(R.id.payments_view).setPaymentMethodsAdapters(this)

        // Forced hidden regardless of what setVisibleWithListener set, so the list only appears
        // through showPayments.
        requireView().findViewById<PaymentView>(R.id.payments_view).visibility = View.GONE

        // Called after every observer is attached.
        viewModel.purchaseFlexTicket()
    }

    /**
     * A back press collapses the payment list if it is open.
     */
    override fun logBackPressed() {
        hidePayments()
    }

    /**
     * Only true navigates to the purchased-tickets menu entry; false is ignored.
     */
    private fun navigateToTickets(completed: Boolean) {
        if(completed) {
            navigationListener?.selectMenuItem(R.id.btn_GekaufteTickets)
        }
    }

    private fun setLoading(visible: Boolean) {
        if(visible) {
            onProgress("Loading")
        } else {
            hideProgress()
        }
    }

    /**
     * Position 2 opens the payment list. Position 0 closes it and starts payment with the host
     * activity. Position 4 opens the add-payment screen, and position 6 starts PIN login. All
     * other values do nothing.
     */
    override fun onPositionSelected(pPosition: Int) {
        when (pPosition) {
            2 -> {
                showPayments()
            }

            0 -> {
                hidePayments()
                viewModel.startPayment(requireActivity())
            }
            4 -> navigateTo(AddPaymentFragment())
            6 -> startLoginWithPin()

        }
    }

    /**
     * Messages that StringUtils.isValid rejects are dropped without a dialog.
     */
    private fun showErrorMessage(message: String?) {
        if (StringUtils.isValid(message)) {
            ErrorDialogs.showErrorMessage(context, message)
        }
    }

    /**
     * For type 0, if the stored payment methods response has the required payment types, the limit
     * dialog is shown. A null response or one without those types opens the add-payment screen
     * instead. Type 1 only resets systemCallback.
     */
    override fun onPaymentAction(pType: Int) {
        when (pType) {
            0 -> {
                val response: PaymentMethodsResponse? = ProcessDataHandler.getPaymentMethods()
                if (response != null && response.hasRequiredPaymentTypes()) {
                    ErrorDialogs.showPaymentLimit(activity)
                } else {
                    navigateTo(AddPaymentFragment())
                }
            }

            1 -> {
                val systemCallback = systemCallback
                if (systemCallback != null) {
                    systemCallback.reset()
                }
            }

            else -> {}
        }
    }

    /**
     * Used both for the user's pick and for the automatic preselection in updatePayments. It
     * stores the method in the view model and sets button state 1 with that method.
     */
    override fun onPaymentResult(paymentMethod: PaymentMethod?) {
        hidePayments()
        viewModel.selectedPaymentMethod = paymentMethod
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
            .setBuyButtonState(1, paymentMethod)
    }

    override fun getScreenName(): String {
        return "Flex Purchase"
    }

    /**
     * A non-empty list fills the payment view and preselects element 0. An empty list sets button
     * state 2.
     */
    private fun updatePayments(list: List<PaymentMethod>) {
        if(list.isNotEmpty()) {
            requireView().findViewById<PaymentView>(R.id.payments_view).addPaymentMethods(list)
            onPaymentResult(list[0])
        } else {
            // noPayments
            requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
                .setBuyButtonState(2)
        }
    }

    private fun showPaymentNotification(title: String?) {
        if (StringUtils.isValid(title) && !notificationShown) {
            // The flag is set before the dialog is built, so a repeated emission cannot open a
            // second one.
            notificationShown = true
            MessageDialogs.createMessageDialog(
                context,
                null,
                title,
                "flex_payment_notification"
            )
        }
    }

    /**
     * Every valid price starts a new fetchPaymentMethods call, so payment methods load only once a
     * price is known. The label becomes the price label, a space, then priceInfo.
     */
    private fun updatePrice(priceInfo: String?) {
        if (StringUtils.isValid(priceInfo)) {
            viewModel.fetchPaymentMethods()
            requireView().findViewById<TextView>(R.id.flex_ticket_price).text =
                "${getString(R.string.lbl_Preis)} $priceInfo"
        }
    }

    private fun updateSummary(priceNote: String?) {
        if (StringUtils.isValid(priceNote)) {
            requireView().findViewById<TextView>(R.id.text_ticket_summary).text = priceNote
        }
    }

    private fun hidePayments() {
        // Uses the nullable view, so a back press after the view is gone does nothing.
        val paymentsView = view?.findViewById<PaymentView>(R.id.payments_view)

        // Acts only while the list is visible, so systemCallback is reset only when the list is
        // actually collapsed.
        if (paymentsView != null && paymentsView.visibility == View.VISIBLE) {
            paymentsView.hideWithAnimation()
            val systemCallback = systemCallback
            if (systemCallback != null) {
                systemCallback.reset()
            }
        }
    }

    /**
     * Paired with hidePayments: showing registers this fragment through handleResult, and hiding
     * resets it.
     */
    private fun showPayments() {
        requireView().findViewById<PaymentView>(R.id.payments_view).showWithAnimation()
        val systemCallback = systemCallback
        if (systemCallback != null) {
            systemCallback.handleResult(this)
        }
    }
}
