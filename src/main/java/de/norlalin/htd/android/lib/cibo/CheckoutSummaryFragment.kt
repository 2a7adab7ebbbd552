/*
 * Shows the summary of a finished check-in/check-out trip together with the tickets from the last
 * day. The trip data comes from the constructor or, failing that, from CheckInManager in onCreate.
 * If either part is still missing, a Controller.Delegate is registered, and its onDidCheckOut
 * fills the fields and rebinds the view. onViewCreated shows the progress bar, binds whatever data
 * exists and starts an asynchronous ticket query. onDestroyView clears CheckInManager's data
 * unless the activity is only being recreated, and onDestroy unregisters the delegate.
 */
package de.norlalin.htd.android.lib.cibo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton
import de.norlalin.htd.android.lib.ui.view.branded.BrandedProgressBar
import de.norlalin.htd.android.lib.util.DateUtil
import net.mentz.cibo.CheckInData
import net.mentz.cibo.CheckOutData
import net.mentz.cibo.Controller
import net.mentz.cibo.Error
import net.mentz.cibo.MyTicket
import net.mentz.cibo.Notification
import net.mentz.cibo.Ticket
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * Both arguments may be null; the no-argument constructor passes nulls, so the data is then looked
 * up in onCreate instead.
 */
class CheckoutSummaryFragment(
    checkOutData: CheckOutData?,
    checkInData: CheckInData?
) : BaseFragment() {

    var checkInData: CheckInData? = checkInData
    var checkOutData: CheckOutData? = checkOutData

    constructor() : this(null, null)

    override fun getScreenName(): String = "CiBo Ticket"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager is consulted only when nothing was passed in, and the delegate is added only
        // if check-in or check-out data is still missing afterwards.
        if (checkInData == null && checkOutData == null) {
            checkInData = CheckInManager.checkInData
            checkOutData = CheckInManager.checkOutData
            if (checkInData == null || checkOutData == null) {
                CheckInManager.addDelegate(delegate)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        CheckInManager.ensureLoggedIn()
        return inflater.inflate(R.layout.fragment_cibo_checkout_summary, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        CheckInManager.removeDelegate(delegate)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing is skipped during a configuration change so the recreated fragment can read the
        // same data from CheckInManager again in onCreate.
        if (activity?.isChangingConfigurations != true) {
            CheckInManager.clearData()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The progress bar stays visible until bindTripDetails finds checkOutData, and the
        // last-trips section stays hidden until loadLastTrips finds at least one matching ticket.
        requireView().findViewById<BrandedProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.container_last_trips).visibility = View.GONE

        requireView().findViewById<RecyclerView>(R.id.trips_list).let { tripsList ->
            tripsList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            tripsList.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
        bindTripDetails()
        loadLastTrips()
        requireView().findViewById<BrandedButton>(R.id.nextBtn).setOnClickListener {
            onNextClicked(it)
        }
        requireView().findViewById<ImageView>(R.id.etarif_logo_in_text).setImageResource(getCiboLogoRes())
    }

    private fun bindTripDetails() {
        checkOutData?.let {
            requireView().findViewById<LinearLayout>(R.id.trip_details_container).visibility = View.VISIBLE
            requireView().findViewById<BrandedProgressBar>(R.id.progress_bar).visibility = View.GONE
            val dateFrom = DateUtil.parseXmlDateTime(it.checkInTime)
            val dateTo = DateUtil.parseXmlDateTime(it.checkOutTime)
            requireView().findViewById<TextView>(R.id.trip_date_time).text = getString(R.string.lbl_date) + ": " + DateUtil.formatIntervalText(dateFrom, dateTo)

            requireView().findViewById<TextView>(R.id.trip_start).text = getString(R.string.title_Start) + ": " + it.origin.name
            requireView().findViewById<TextView>(R.id.trip_stop).text = getString(R.string.lbl_end) + ": " + it.destination?.name

            // Currency format is fixed to Locale.GERMANY regardless of device locale, so a price
            // of 12.5 renders as "12,50 €".
            requireView().findViewById<TextView>(R.id.trip_total_price).text =
                getString(R.string.text_preliminary_price) + ": " + NumberFormat.getCurrencyInstance(Locale.GERMANY).format(it.price.toDouble())
        }
        checkInData?.let {
            requireView().findViewById<TextView>(R.id.ticket_passengers_text).text =
                getString(R.string.lbl_passenger) + ": " + it.summarizePassengers(requireContext())
            requireView().findViewById<TextView>(R.id.ticket_klass_text).text = it.firstClassText(requireContext())
        }
    }

    private fun loadLastTrips() {
        // The query window runs from now back exactly one day; endDate must be formatted before
        // the calendar is moved, e.g. now 10:00 gives yesterday 10:00 to today 10:00.
        val cal = Calendar.getInstance()
        val endDate = DateUtil.formatIsoDateTime(cal)
        cal.add(Calendar.DAY_OF_YEAR, -1)
        val startDate = DateUtil.formatIsoDateTime(cal)
        CheckInManager.controller?.getMyTickets(startDate, endDate, 0, 100) { list, error ->
            if (list?.isNotEmpty() == true) {
                val validTickets: MutableList<MyTicket> = mutableListOf()
                for (ticket in list) {
                    // Only tickets with order status 2 or 5 are listed
                    if (ticket.orderStatus == 2 || ticket.orderStatus == 5) {
                        validTickets.add(ticket)
                    }
                }
                // The callback can arrive after the view is destroyed, and requireView would throw
                // then, so the view is checked first.
                if (validTickets.isNotEmpty() && view != null) {
                    requireView().findViewById<LinearLayout>(R.id.container_last_trips).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.trips_list).adapter = TripAdapter(validTickets)
                }
            }
            // Errors are reported independently of the list, so a dialog can appear even when some
            // tickets were shown.
            if (error != null) {
                ErrorDialogs.showErrorMessage(context, error.message)
            }
        }
    }


    /**
     * Only onDidCheckOut reacts; all other callbacks are deliberately empty.
     */
    private val delegate: Controller.Delegate = object : Controller.Delegate {
        override fun onDidLogin() {
        }

        override fun onLoginFailed(error: Error) {
        }

        override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        }

        override fun onCheckInFailed(error: Error) {
        }

        override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
            // Both fields are stored even without a view, so a later onViewCreated binds them;
            // binding now happens only while the view exists.
            this@CheckoutSummaryFragment.checkInData = checkInData
            this@CheckoutSummaryFragment.checkOutData = data
            if (view != null) {
                bindTripDetails()
            }
        }

        override fun onCheckOutFailed(error: Error) {
        }

        override fun onDidLogout() {
        }

        override fun onDisplayNotification(notification: Notification) {
        }
    }

    private fun onNextClicked(v: View) {
        // Next returns to the home menu item; nothing happens if no navigation listener is
        // available.
        val navListener = this.getNavigationListener()
        navListener?.selectMenuItem(R.id.btn_Home)
    }
}
