/*
 * Shows the ticket of the current check-in and lets the user check out at a nearby stop. Ticket
 * data comes from CheckInManager.controller, while the stop list, the chosen stop, loading state,
 * errors and the check-out result all live in CheckInViewModel and reach the view through LiveData
 * observers. onCreateView must create the view model before onViewCreated wires the observers and
 * calls showTicketDetails. A completed slide on the buy view picks a stop and calls checkOut, and
 * the observed result then opens CheckoutSummaryFragment.
 */
package de.norlalin.htd.android.lib.cibo

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.ThemeStyler
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.InfoDialogs
import de.norlalin.htd.android.lib.produktready.BuyWithPaymentMethodView
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton
import de.norlalin.htd.android.lib.ui.view.produktreadyview.PositionListener
import de.norlalin.htd.android.lib.ui.view.slide.SlideView
import de.norlalin.htd.android.lib.util.DateUtil
import de.norlalin.htd.android.lib.util.StringUtils

import net.mentz.cibo.CheckInData
import net.mentz.cibo.CheckOutData
import net.mentz.cibo.Stop
import net.mentz.cibo.Ticket

class CheckOutFragment : BaseFragment(), PositionListener {

    /**
     * Set in onCreateView, so it is ready before onViewCreated and every listener below read it.
     */
    private lateinit var viewModel: CheckInViewModel

    /**
     * Reads controller with !!, so the controller must be non-null when this runs. Besides filling
     * the labels, this also registers the stop picker listener, the slide listener and the
     * check-out result observer, which is why onViewCreated calls it only after the view exists.
     */
    fun showTicketDetails() {
        val checkInData = CheckInManager.controller?.currentCheckInData
        val ticket = CheckInManager.controller!!.currentTicket
        // With no current ticket, the labels and the show-ticket button keep their layout state,
        // but the stop and slide wiring below still runs.
        ticket?.let {
            val dateFrom = DateUtil.parseXmlDateTime(it.validFrom)
            requireView().findViewById<TextView>(R.id.ticket_date_text).text = getString(R.string.lbl_date) + ": " + DateUtil.formatDate(dateFrom)
            requireView().findViewById<TextView>(R.id.ticket_start_text).text = getString(R.string.title_Start) + ": " + checkInData?.stop?.name
            requireView().findViewById<TextView>(R.id.ticket_time_text).text = getString(R.string.lbl_trip_start) +  ": " + DateUtil.formatTimeOfDay(dateFrom)
            requireView().findViewById<TextView>(R.id.ticket_passengers_text).text = getString(R.string.lbl_passenger)+ ": " + checkInData?.summarizePassengers(requireContext())
            requireView().findViewById<TextView>(R.id.ticket_klass_text).text = checkInData?.firstClassText(requireContext())

            requireView().findViewById<BrandedButton>(R.id.show_ticket_btn).setOnClickListener { v -> openTicket(checkInData, it, v) }
        }

        val footerText = getString(R.string.lbl_select_stop)
        requireView().findViewById<SelectStopView>(R.id.select_stops_view).setHeaderText(footerText)
        // A stop picked here is stored as selectedStop, which onCheckOutSlide prefers when there
        // are several stops, and the picker collapses.
        requireView().findViewById<SelectStopView>(R.id.select_stops_view).stopClickListener = object : StopListAdapter.StopClickListener {
            override fun onStopSelected(stop: Stop) {
                viewModel.selectedStop.value = stop
                requireView().findViewById<SelectStopView>(R.id.select_stops_view).hide()
            }
        }

        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method).setOnSlideCompleteListener { onCheckOutSlide(it) }

        // Each emitted pair replaces this screen with the summary.
        viewModel.checkOutAndInResult.observe(viewLifecycleOwner) {
            onCheckOutConfirmed(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewModel = ViewModelProvider(this).get(CheckInViewModel::class.java)
        // The session is refreshed only when the user is logged in and an access token exists.
        if (isLoggedIn()) {
            if (CheckInManager.hasAccessToken()) {
                CheckInManager.ensureLoggedIn()
            }
        }

        return inflater.inflate(R.layout.fragment_cibo_checkout, container, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result is checked. Request code 111 reloads stops, covering the
        // case where onViewCreated skipped loadStops because requestLocationPermission returned
        // false.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                111 -> viewModel.loadStops()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setHeaderTitle("eTarif: NRW Check-Out")
    }

    override fun onStop() {
        super.onStop()
        // Clears whatever systemCallback holds once the screen leaves view, matching the
        // picker-close handling.
        systemCallback?.reset()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.tariff_info_container).setBackgroundColor(ThemeStyler.getButtonColor(context))
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method).setClickListener(this)
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method).findViewById<View>(R.id.payment_divider).visibility = View.GONE
        // The buy button state depends on login: 11 when logged out, 8 when logged in.
        requireView().findViewById<BuyWithPaymentMethodView>(R.id.buy_with_payment_method).setBuyButtonState(if (!isLoggedIn()) 11 else 8)

        // This is registered before loadStops is called further down, so the first stop list
        // reaches the picker.
        viewModel.stops.observe(viewLifecycleOwner) {
            onStopsChanged(it)
        }

        showTicketDetails()

        viewModel.loading.observe(viewLifecycleOwner) {
            onLoadingChanged(it)
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) {
            showMessage(it)
        }

        // Stops load right away only when this returns true; otherwise onRequestPermissionsResult
        // loads them later.
        if (CheckInManager.requestLocationPermission(this)) {
            viewModel.loadStops()
        }

        // Opening the picker hands this fragment to systemCallback, and closing it resets the
        // callback.
        requireView().findViewById<SelectStopView>(R.id.select_stops_view).setViewOpenCloseListener(object : ActionCallback {
            override fun onConfirm() {
                systemCallback?.handleResult(this@CheckOutFragment)
            }

            override fun onDismiss() {
                systemCallback?.reset()
            }
        })

        requireView().findViewById<ImageView>(R.id.tariff_info_icon).setOnClickListener { showInfoDialog(it) }

        requireView().findViewById<ImageView>(R.id.etarif_logo).setImageResource(getCiboLogoRes())
    }

    /**
     * Back collapses the stop picker and resets systemCallback only when it is expanded; otherwise
     * nothing happens.
     */
    override fun logBackPressed() {
        val isOpen = requireView().findViewById<SelectStopView>(R.id.select_stops_view)!!.isExpanded()

        if (isOpen) {
            requireView().findViewById<SelectStopView>(R.id.select_stops_view).hide()
            systemCallback?.reset()
        }
    }

    /**
     * An empty list is ignored, so the picker keeps any earlier list.
     */
    private fun onStopsChanged(it: List<Stop>) {
        if (it.isNotEmpty()) {
            requireView().findViewById<SelectStopView>(R.id.select_stops_view).setStopsList(it)
        }
    }

    /**
     * Only position 6 has an action, starting PIN login.
     */
    override fun onPositionSelected(position: Int) {
        when(position){
            6 -> startLoginWithPin()
        }
    }

    private fun onLoadingChanged(loading: Boolean) {
        if (loading) {
            onProgress("Loading")
        } else {
            hideProgress()
        }
    }

    /**
     * Messages that fail StringUtils.isValid are dropped without a dialog.
     */
    private fun showMessage(msg: String?) {
        if (StringUtils.isValid(msg)) {
            ErrorDialogs.showErrorMessage(context, msg)
        }
    }

    private fun showInfoDialog(v: View) {
        InfoDialogs.createTitledInfoDialog(context,
                getString(R.string.cibo_info_dialog_title),
                getString(R.string.cibo_info_dialog_text),
                null
        )
    }

    private fun openTicket(checkInData: CheckInData?, ticket: Ticket, v: View) {
        // navigateTo gets null when there is no check-in data.
        navigateTo(checkInData?.let { TicketFragment(ticket = ticket, checkInData = it) })
    }

    /**
     * Stop choice: with stops [A], checkOut(A) runs even if another stop was selected. With [A, B]
     * and B selected, checkOut(B) runs. With [A, B] and nothing selected, the picker expands, and
     * tapping a stop checks out at it at once. A null or empty list shows a toast.
     */
    private fun onCheckOutSlide(view: SlideView) {
        val stops = viewModel.stops.value
        if (stops?.isNotEmpty() == true) {
            if (stops.size == 1) {
                viewModel.checkOut(stops[0])
            } else {
                if (viewModel.selectedStop.value != null) {
                    viewModel.checkOut(viewModel.selectedStop.value !!)
                } else {
                    requireView().findViewById<SelectStopView>(R.id.select_stops_view).expand(object : StopListAdapter.StopClickListener {
                        override fun onStopSelected(stop: Stop) {
                            viewModel.checkOut(stop)
                        }
                    })
                }
            }
        } else {
            Toast.makeText(context, getString(R.string.text_no_stops_available), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onCheckOutConfirmed(it: Pair<CheckOutData, CheckInData>) {
        openFragment(CheckoutSummaryFragment(it.first, it.second), true)
    }

    override fun getScreenName(): String {
        return "CiBo Check-Out"
    }
}
