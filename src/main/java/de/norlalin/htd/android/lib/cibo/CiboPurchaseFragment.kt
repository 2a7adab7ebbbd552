/*
 * Runs a check-in purchase screen where the user sets passenger counts, first class, a start stop
 * and a payment method, then slides to order. Passenger choices live in selectionState, which
 * counter and checkbox callbacks update before each re-renders the summary text. The view model
 * holds stops, the selected stop, payment methods, the selected payment and results, and the
 * fragment observes them as LiveData. Sliding calls placeOrder, and a checkInResult with a PSP URL
 * opens a 3DS dialog whose success calls checkIn. When a ticket is emitted, an optional
 * reservation hint runs before TicketFragment opens with data built from selectionState.
 */
package de.norlalin.htd.android.lib.cibo

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.ThemeStyler
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.InfoDialogs
import de.norlalin.htd.android.lib.dialog.MessageDialogs
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener
import de.norlalin.htd.android.lib.pauswahl.PaymentListener
import de.norlalin.htd.android.lib.produktready.BuyWithPaymentMethodView
import de.norlalin.htd.android.lib.ui.view.CounterView
import de.norlalin.htd.android.lib.ui.view.branded.BrandedCheckBox
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentActionListener
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView
import de.norlalin.htd.android.lib.ui.view.produktreadyview.PositionListener
import de.norlalin.htd.android.lib.ui.view.slide.SlideView
import de.norlalin.htd.android.lib.util.AppPrefs
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.cibo.model.ReserveResponse
import de.norlalin.htd.android.payment.PaymentMethod
import de.norlalin.htd.android.payment.logpay.Outcome
import de.norlalin.htd.android.payment.logpay.ui.AddPaymentFragment

import net.mentz.cibo.Stop
import net.mentz.cibo.Ticket

/**
 * Passed as this to the buy view and the payment view, so those views call back into
 * onPositionSelected, onPaymentResult and onPaymentAction.
 */
class CiboPurchaseFragment :
    BaseFragment(),
    PositionListener,
    PaymentListener,
    PaymentActionListener {

    /**
     * Runs the callback only when the dialog is dismissed, so the purchase continues after the
     * user closes the hint rather than while it is still showing.
     */
    class ConfirmListener(private val callback: () -> Unit) : DefaultDialogListener() {
        override fun onDismiss() {
            callback()
        }
    }

    /**
     * The same key is read through AppPrefs.getFlag and handed to the dialog; while that flag is
     * set, the hint is skipped and the callback runs at once.
     */
    private val RESERVATION_HINT_KEY = "reservation_hint_shown"
    /**
     * One mutable selection shared by every counter and checkbox handler and passed to
     * buildCheckInData, placeOrder and checkIn.
     */
    private val selectionState = PassengerCounts()
    /**
     * Assigned in onCreateView; every other method reads it, so none may run before that.
     */
    private lateinit var viewModel: CheckInViewModel

    // Shows the reservation hint once for PayPal and credit card payments, then continues.
    private fun showReservationHint(callback: () -> Unit) {
        // PAYPAL and POSTPP share the PayPal text and POSTCC gets the credit card text; any other
        // type, or no selected payment, gives null.
        val message = when (viewModel.selectedPayment?.type) {
            "PAYPAL"  -> getString(R.string.cibo_reservation_hint_paypal)
            "POSTCC"  -> getString(R.string.cibo_reservation_hint_credit_card)
            "POSTPP"  -> getString(R.string.cibo_reservation_hint_paypal)
            else      -> null
        }
        // Example: type "POSTCC" with the flag unset shows the dialog and waits for dismissal,
        // while the same type with the flag set, or type "SEPA", calls the callback directly.
        if (message != null && !AppPrefs.getFlag(RESERVATION_HINT_KEY)) {
            MessageDialogs.createMessageDialog(
                context,
                getString(R.string.menu_Hilfe),
                message,
                RESERVATION_HINT_KEY,
                0,
                ConfirmListener(callback),
                false,
            )
        } else {
            callback()
        }
    }

    /**
     * Called for each ticket the view model emits; the purchase starts only after the hint step
     * finishes.
     */
    private fun continueWithTicket(ticket: Ticket?) {
        showReservationHint { startPurchase(ticket!!) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Scoped to this fragment, so the state lives as long as the fragment and not just its
        // view.
        viewModel = ViewModelProvider(this)[CheckInViewModel::class.java]
        // Resets the adult count each time the view is built, before setupListeners pushes the
        // counts into the counters.
        selectionState.adults = 1
        if (isLoggedIn) {
            CheckInManager.ensureLoggedIn()
        }
        viewModel.ticket.observe(viewLifecycleOwner) { ticket -> continueWithTicket(ticket) }
        return inflater.inflate(R.layout.fragment_cibo_purchase, container, false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Stops load only for request code 111 with the first result granted; an empty result
        // array does nothing.
        if (grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            requestCode == 111
        ) {
            viewModel.loadStops()
        }
    }

    override fun onResume() {
        super.onResume()
        setHeaderTitle("eTarif: NRW Check-In")
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen resets systemCallback, as closing any panel does.
        systemCallback?.reset()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnColor = ThemeStyler.getButtonColor(context)
        // Tinted with the theme's button color.
        requireView().findViewById<LinearLayout>(R.id.tariff_info_container)
            .setBackgroundColor(btnColor)

        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
            .setClickListener(this)
        // Hides the divider inside the buy view.
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
            .findViewById<View>(R.id.payment_divider).visibility = View.GONE

        viewModel.paymentMethods.observe(viewLifecycleOwner) { methods ->
            onPaymentMethodsChanged(methods)
        }
        // Initial button state depends on login; onPaymentMethodsChanged later replaces it with 12
        // or, via onPaymentResult, with 7.
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
            .setBuyButtonState(if (isLoggedIn) 3 else 11)

        viewModel.stops.observe(viewLifecycleOwner) { stops -> onStopsChanged(stops) }

        setupListeners()

        viewModel.loading.observe(viewLifecycleOwner) { isLoading -> onLoadingChanged(isLoading) }
        viewModel.checkInResult.observe(viewLifecycleOwner) { checkIn -> on3dsRequired(checkIn) }
        viewModel.errorMessage.observe(viewLifecycleOwner) { message -> showErrorMessage(message) }

        requireView().findViewById<ImageView>(R.id.tariff_info_icon)
            .setOnClickListener { view -> showTariffInfo(view) }

        // The listener and adapters are attached first and the list is then hidden, so it stays
        // hidden until finishPayment shows it.
        requireView().findViewById<PaymentView>(R.id.payments_view)
            .setVisibleWithListener(isLoggedIn, this)
        requireView().findViewById<PaymentView>(R.id.payments_view)
            .setPaymentMethodsAdapters(this)
        requireView().findViewById<PaymentView>(R.id.payments_view).visibility = View.GONE

        // Loads stops at once when requestLocationPermission returns true; otherwise loading waits
        // for onRequestPermissionsResult.
        if (CheckInManager.requestLocationPermission(this)) {
            viewModel.loadStops()
        }

        // Opening the stop selector calls handleResult and closing it calls reset, the same
        // pairing used for the payment list.
        requireView().findViewById<SelectStopView>(R.id.select_stops_view)
            .setViewOpenCloseListener(object : ActionCallback {
                override fun onConfirm() {
                    systemCallback?.handleResult(this@CiboPurchaseFragment)
                }

                override fun onDismiss() {
                    systemCallback?.reset()
                }
            })

        // Payment methods are loaded only for logged-in users, and their arrival selects the first
        // one.
        if (isLoggedIn) {
            viewModel.loadPaymentMethods()
        }

        // Both logo views get the same resource.
        requireView().findViewById<ImageView>(R.id.etarif_logo)
            .setImageResource(getCiboLogoRes())
        requireView().findViewById<ImageView>(R.id.etarif_logo_in_text)
            .setImageResource(getCiboLogoRes())
    }

    // Closes the payment list and the stop selector if they are open.
    public override fun logBackPressed() {
        // Each open panel is closed separately, so one back press can close both and reset
        // systemCallback twice.
        val payments = requireView().findViewById<PaymentView>(R.id.payments_view)
        if (payments != null && payments.visibility == View.VISIBLE) {
            payments.hideWithAnimation()
            systemCallback?.reset()
        }
        val selectStops = requireView().findViewById<SelectStopView>(R.id.select_stops_view)
        if (selectStops.isExpanded()) {
            selectStops.hide()
            systemCallback?.reset()
        }
    }

    override fun getScreenName(): String = "CiBo Check-in"

    private fun setupListeners() {
        // Counters are seeded from selectionState before their value observers are attached.
        requireView().findViewById<CounterView>(R.id.adult_counter)
            .setValue(selectionState.adults)
        requireView().findViewById<CounterView>(R.id.child_counter)
            .setValue(selectionState.children)
        requireView().findViewById<CounterView>(R.id.bike_counter)
            .setValue(selectionState.bikes)

        requireView().findViewById<CounterView>(R.id.adult_counter).getCounterVal()
            .observe(viewLifecycleOwner) { count -> onAdultCountChanged(count) }
        requireView().findViewById<CounterView>(R.id.child_counter).getCounterVal()
            .observe(viewLifecycleOwner) { count -> onChildCountChanged(count) }
        requireView().findViewById<BrandedCheckBox>(R.id.checkbox_first_class)
            .setOnCheckedChangeListener { button, isChecked -> onFirstClassChanged(button, isChecked) }
        requireView().findViewById<CounterView>(R.id.bike_counter).getCounterVal()
            .observe(viewLifecycleOwner) { count -> onBikeCountChanged(count) }

        requireView().findViewById<TextView>(R.id.text_get_stops)
            .setOnClickListener { view -> openStopSelector(view) }

        // Renders the summary once so it shows before any counter changes.
        updateTicketSummary()

        requireView().findViewById<SelectStopView>(R.id.select_stops_view)
            .setHeaderText(getString(R.string.lbl_select_start_stop))
        // Picking a stop sets selectedStop and closes the selector, and this observer then writes
        // the stop name into text_get_stops.
        viewModel.selectedStop.observe(viewLifecycleOwner) { stop -> onSelectedStopChanged(stop) }
        requireView().findViewById<SelectStopView>(R.id.select_stops_view)
            .stopClickListener = object : StopListAdapter.StopClickListener {
                override fun onStopSelected(stop: Stop) {
                    viewModel.selectedStop.value = stop
                    requireView().findViewById<SelectStopView>(R.id.select_stops_view).hide()
                }
            }

        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
            .setOnSlideCompleteListener { onSlideComplete(it) }
    }

    private fun startPurchase(ticket: Ticket) {
        // Built from selectionState when the ticket arrives, so the current counts and class are
        // used.
        val checkInData = viewModel.buildCheckInData(selectionState)
        openFragment(TicketFragment(ticket, checkInData), true)
    }

    private fun onPaymentMethodsChanged(methods: List<PaymentMethod>) {
        // Example: methods [A, B] adds both to the list and selects A through onPaymentResult,
        // setting state 7 with A; an empty list sets state 12 and selects nothing.
        if (methods.isNotEmpty()) {
            requireView().findViewById<PaymentView>(R.id.payments_view)
                .addPaymentMethods(methods)
            onPaymentResult(methods[0])
        } else {
            requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
                .setBuyButtonState(12)
        }
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading) {
            onProgress("Loading")
        } else {
            hideProgress()
        }
    }

    private fun on3dsRequired(checkIn: ReserveResponse?) {
        // Progress is hidden for every result; the 3DS dialog opens only when urlToPsp passes
        // StringUtils.isValid, and otherwise nothing further happens here.
        hideProgress()
        if (checkIn != null && StringUtils.isValid(checkIn.urlToPsp)) {
            ThreeDsFragment(checkIn.urlToPsp) { id: String, outcome: Outcome ->
                onThreeDsResult(id, outcome)
            }.show(childFragmentManager, "3ds")
        }
    }

    private fun onThreeDsResult(id: String, outcome: Outcome) {
        // Any outcome other than SUCCESS sets errorMessage, which its observer turns into an error
        // dialog.
        if (outcome === Outcome.SUCCESS) {
            viewModel.checkIn(selectionState)
        } else {
            viewModel.errorMessage.value = getString(R.string.err_3ds)
        }
    }

    private fun showErrorMessage(message: String?) {
        // Messages that StringUtils.isValid rejects, such as null, produce no dialog.
        if (StringUtils.isValid(message)) {
            ErrorDialogs.showErrorMessage(context, message)
        }
    }

    /**
     * Each of these handlers writes one field of selectionState, then redraws the summary.
     */
    private fun onFirstClassChanged(button: CompoundButton, isChecked: Boolean) {
        selectionState.firstClass = isChecked
        updateTicketSummary()
    }

    private fun onBikeCountChanged(count: Int) {
        selectionState.bikes = count
        updateTicketSummary()
    }

    private fun onAdultCountChanged(count: Int) {
        selectionState.adults = count
        updateTicketSummary()
    }

    private fun onChildCountChanged(count: Int) {
        selectionState.children = count
        updateTicketSummary()
    }

    private fun onStopsChanged(stops: List<Stop>) {
        // An empty list leaves the selector's previous stops in place.
        if (stops.isNotEmpty()) {
            requireView().findViewById<SelectStopView>(R.id.select_stops_view)
                .setStopsList(stops)
        }
    }

    private fun openStopSelector(view: View?) {
        requireView().findViewById<SelectStopView>(R.id.select_stops_view).expand()
    }

    private fun onSelectedStopChanged(stop: Stop?) {
        // A null stop clears the text.
        requireView().findViewById<TextView>(R.id.text_get_stops).text = stop?.name
    }

    private fun onSlideComplete(view: SlideView?) {
        // With a stop selected the order is placed at once; otherwise the selector opens and
        // placeOrder runs when a stop is picked from that expanded list.
        if (viewModel.selectedStop.value != null) {
            viewModel.placeOrder(selectionState)
        } else {
            requireView().findViewById<SelectStopView>(R.id.select_stops_view)
                .expand(object : StopListAdapter.StopClickListener {
                    override fun onStopSelected(stop: Stop) {
                        viewModel.placeOrder(selectionState)
                    }
                })
        }
    }

    private fun updateTicketSummary() {
        // Two lines: the passenger description, then the first-class description.
        val summary = StringBuilder()
        summary.append(selectionState.describePassengers(requireContext()))
        summary.append("\n").append(selectionState.describeFirstClass(requireContext()))
        requireView().findViewById<TextView>(R.id.text_ticket_summary).text =
            summary.toString()
    }

    private fun showTariffInfo(view: View?) {
        InfoDialogs.createTitledInfoDialog(
            context,
            requireContext().getString(R.string.cibo_info_dialog_title),
            requireContext().getString(R.string.cibo_info_dialog_text),
            null,
        )
    }

    override fun onPaymentAction(index: Int) {
        when (index) {
            // Index 0 shows the payment limit dialog when process data exists and reports the
            // required payment types, and otherwise opens AddPaymentFragment; index 1 only resets,
            // and other indices are ignored.
            0 -> {
                val processData = ProcessDataHandler.getPaymentMethods()
                if (processData != null && processData.hasRequiredPaymentTypes()) {
                    ErrorDialogs.showPaymentLimit(activity)
                } else {
                    navigateTo(AddPaymentFragment())
                }
            }
            1 -> systemCallback?.reset()
        }
    }

    /**
     * Also used by onPaymentMethodsChanged for the default choice; a null method clears the
     * selection, so showReservationHint then shows no hint.
     */
    override fun onPaymentResult(paymentMethod: PaymentMethod?) {
        requireView().findViewById<PaymentView>(R.id.payments_view).hideWithAnimation()
        viewModel.selectedPayment = paymentMethod
        systemCallback?.reset()
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method)
            .setBuyButtonState(7, paymentMethod)
    }

    override fun onPositionSelected(index: Int) {
        // Only indices 4, 2 and 6 are handled; any other index does nothing.
        when (index) {
            4 -> navigateTo(AddPaymentFragment())
            2 -> finishPayment()
            6 -> startLoginWithPin()
        }
    }

    private fun finishPayment() {
        // Opening the list calls handleResult, which pairs with the reset in onPaymentResult,
        // onPaymentAction and logBackPressed when it closes.
        requireView().findViewById<PaymentView>(R.id.payments_view).showWithAnimation()
        systemCallback?.handleResult(this)
    }
}
