/*
 * Shows a Sachsen offer's ticket groups, lets the user choose one ticket collection per group,
 * then prices, pays for and buys the selection. onCreate reads the groups, selection, offer item
 * and pass count from the arguments and keeps only the valid-selection rows that cover the offer.
 * onViewCreated derives the allowed collection indexes for each group and builds the
 * CollectionAdapter. Buy-view actions arrive in onPositionSelected, and every network reply
 * returns through onResult, keyed by process name. The order is price info, then payment methods,
 * then an optional user-data step, then the purchase, with an optional 3-D Secure confirmation
 * after it.
 */
package de.norlalin.htd.android.lib.sachsen.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.InfoDialogs
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintAuthenticator
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.ErrorResponse
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory
import de.norlalin.htd.android.lib.pauswahl.PaymentListener
import de.norlalin.htd.android.lib.payment.PaymentHelper
import de.norlalin.htd.android.lib.produktready.BuyWithPaymentMethodView
import de.norlalin.htd.android.lib.sachsen.model.Group
import de.norlalin.htd.android.lib.sachsen.model.Item
import de.norlalin.htd.android.lib.sachsen.model.Selection
import de.norlalin.htd.android.lib.sachsen.model.RequiredInfo
import de.norlalin.htd.android.lib.sachsen.model.Ticket
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentActionListener
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView
import de.norlalin.htd.android.lib.ui.view.produktreadyview.PositionListener
import de.norlalin.htd.android.lib.util.CredentialStore
import de.norlalin.htd.android.lib.util.DateUtil
import de.norlalin.htd.android.lib.util.PersonalData
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.payment.PaymentMethod
import de.norlalin.htd.android.payment.logpay.Outcome
import de.norlalin.htd.android.payment.logpay.ui.AddPaymentFragment
import de.norlalin.htd.android.payment.logpay.ui.ThreeDsDialogFragment

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

import kotlin.collections.toSortedMap

class SmTicketCollectionsFragment : BaseFragment(), PaymentActionListener, PaymentListener,
    PositionListener, DownloadCallback {

    /**
     * Set by fetchPaymentMethods to the first returned method, or by onPaymentResult;
     * submitPurchase reads it unguarded, so a method must be set before buying.
     */
    private lateinit var selectedPaymentMethod: PaymentMethod
    /**
     * Created in onViewCreated; every helper that reads selectedTickets needs the view to have
     * been created first.
     */
    private lateinit var groupAdapter: CollectionAdapter
    /**
     * selection.groups gives each group id a column position, and each validSelections row holds
     * one collection index per column.
     */
    private lateinit var selection: Selection
    lateinit var offerItem: Item
    lateinit var groups: ArrayList<Group>
    /**
     * Tickets string from a successful price-info reply, passed unchanged to the purchase; it is
     * unset until a price has been requested.
     */
    private lateinit var ticketsToPurchase: String

    /**
     * Rows of selection.validSelections whose first two values bracket offerItem.index
     * inclusively, e.g. with index 3, row [2,5] is kept and [4,6] is dropped.
     */
    private lateinit var validSelections: List<List<Int>>
    /**
     * Group id to the set of collection indexes that group has across all kept rows; filled in
     * onViewCreated and read with !! in showGroupTickets.
     */
    private val validIndexesHashMap = HashMap<Int, HashSet<Int>>()
    /**
     * Read from "pass_count"; the passenger dialog for several travellers opens only when this is
     * above 1.
     */
    private var passCount: Int = 0


    /**
     * The personal-data branch first fetches user data, and the purchase then continues from
     * onResult through showPassengerDataDialog.
     */
    private fun proceedToPurchase() {
        if (hasTicketsRequiringPersonalData()) {
            requestUserData()
        } else {
            submitPurchase()
        }
    }


    /**
     * Called only after a successful price reply; the "web.FetchPaymentMethodsUnifiedProcess"
     * branch of onResult hands the result to fetchPaymentMethods.
     */
    private fun sendSessionRequest() {
        val builder: NetworkRequest.NetworkRequestBuilder =
            ProcessRequestFactory.fetchPaymentMethodsUnified(this)
        RequestLauncher.launch(builder.build())
    }

    /**
     * Builds {"ticketCollection":{"tickets":[...]}} from the adapter's selected tickets with Gson,
     * then wraps it in XML.
     */
    private fun requestPriceInfo() {
        val tickets = JsonObject()
        val gson = GsonBuilder().create()

        tickets.add(
            "tickets",
            gson.toJsonTree(groupAdapter.selectedTickets)
        )

        val toSend = JsonObject()
        toSend.add("ticketCollection", tickets)


        // The JSON goes inside a <tickets> element, so ampersands and angle brackets in ticket
        // values are escaped to keep the payload well-formed XML.
        val s = toSend.toString()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

        // The "web.SachsenPriceInfoProzess" branch of onResult stores the returned tickets, shows
        // the total and then asks for payment methods.
        val builder = NetworkRequest.NetworkRequestBuilder()
            .setSession(this)
            .setProcessName("web.SachsenPriceInfoProzess")
            .setClientId(CredentialStore.getPinOrScode())
            .setPayload(
                "<tickets>$s</tickets>"
            )
        RequestLauncher.launch(builder.build())

    }

    /**
     * The payload is empty and the method is getUserData; on success onResult opens
     * showPassengerDataDialog, and on error it shows an error dialog.
     */
    private fun requestUserData() {
        val builder = NetworkRequest.NetworkRequestBuilder()
            .setSession(this)
            .setProcessName("generic.ChangeUserDataProcess")
            .setPayload("")
            .setMethod("getUserData")
            .setClientId(CredentialStore.getPinOrScode())
        RequestLauncher.launch(builder.build())
    }

    /**
     * An empty selection counts as buyable, so a logged-in user sees the buy button enabled even
     * with nothing selected.
     */
    private fun allTicketsBuyable(): Boolean {
        val tickets = groupAdapter.selectedTickets
        return tickets.isEmpty() || tickets.all { it.buyable }
    }

    private fun hasTicketsRequiringPersonalData(): Boolean {
        return groupAdapter.selectedTickets.any { it.requiresPersonalData }
    }

    private fun showPassengerDataDialog() {
        // Only these tickets are passed to the passenger dialog.
        val ticketsRequiringData = groupAdapter.selectedTickets.filter { it.requiresPersonalData }
        // The map is keyed by traveller index and keeps first-seen order. When several tickets
        // name the same traveller, the last ticket's requirement wins.
        val nominalUnique = LinkedHashMap<Int, RequiredInfo>()

        // Each forTravelers entry must parse as an Int, since toInt throws otherwise. Example:
        // main traveller 1 with entries "1","2" gives {1: main info, 2: additional info}. A null
        // requirement leaves any earlier entry in place.
        ticketsRequiringData.forEach { ticket ->
            val mainTravellerIndex = ticket.mainTraveler

            ticket.forTravelers.forEach { ft ->
                val travellerIndex = ft.toInt()
                if (travellerIndex == mainTravellerIndex) {
                    ticket.requiredInformationMainTraveler?.let {
                        nominalUnique[travellerIndex] = it
                    }
                } else {
                    ticket.requiredInformationAdditionalTravelers?.let {
                        nominalUnique[travellerIndex] = it
                    }
                }
            }
        }
        val persData = ProcessDataHandler.getPersonalData()
        // Stored data counts as present when either the first or the last name is non-empty.
        val missingStoredData =
            persData.firstName.isNullOrEmpty() && persData.lastName.isNullOrEmpty()

        // Example: {1} gives false, {2} gives true, {1,2} gives true; so one traveller only counts
        // as single when it has index 1.
        val multiplePassengers =
            nominalUnique.size > 1 || (nominalUnique.isNotEmpty() && nominalUnique.any { it.key != 1 })

        // The dialog receives the travellers in ascending index order.
        val sortedNominalUnique = nominalUnique.toSortedMap(IntKeyComparator())

        // Passenger details are asked for when nothing is stored or several travellers need data
        if (missingStoredData || (multiplePassengers && passCount > 1)) {
            // Completing the dialog submits the purchase with the JSON the dialog builds, not with
            // the stored personal data.
            val dialog: Dialog = PassengerDetailsDialog(
                requireContext(),
                ticketsRequiringData,
                sortedNominalUnique,
                object : PassengerDetailsCompleteListener {
                    override fun onPassengerDetailsComplete(passengerData: JsonObject) {
                        submitPurchase(passengerData)
                    }
                })
            dialog.show()
            // The window is sized to fill the screen only after show().
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            // Only the stored data is sent, as a single passenger built by buildPassengerPayload.
            val passengerDataJson = buildPassengerPayload(persData)
            submitPurchase(passengerDataJson)
        }
    }

    /**
     * Runs after every selection change. Hiding the payment view and the total price clears any
     * earlier quote, so a new price must be requested before buying.
     */
    private fun updateButtonsState() {
        if (isLoggedIn()) {
            view?.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)
                ?.setBuyButtonState(5)
            view?.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)
                ?.setBuyButtonEnabled(allTicketsBuyable())
        } else {
            view?.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)
                ?.setBuyButtonState(6)
        }

        view?.findViewById<PaymentView>(R.id.payments_view)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.collections_total_price)?.visibility = View.GONE

    }

    /**
     * Registers this fragment through handleResult; logBackPressed, onPaymentResult,
     * onPaymentAction and showPage call reset as the counterpart.
     */
    private fun showPaymentOptions() {
        view?.findViewById<PaymentView>(R.id.payments_view)?.showWithAnimation()
        getSystemCallback()?.handleResult(this)
    }

    /**
     * The keys match those written by newInstance; without arguments the lateinit fields stay
     * unset and the first access to them throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            @Suppress("UNCHECKED_CAST")
            groups = it.getSerializable("groups") as ArrayList<Group>
            selection = it.getSerializable("selection") as Selection
            offerItem = it.getSerializable("offerItem") as Item
            passCount = it.getInt("pass_count")

            val groupToLook = offerItem.index

            // Each row's first two values are used as an inclusive range for offerItem.index.
            validSelections = selection.validSelections.filter {
                val start = it[0]
                val end = it[1]

                groupToLook >= start && groupToLook <= end
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ticket_collections, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The header takes the offer's name on every resume.
        setHeaderTitle(offerItem.name)
    }

    override fun onStop() {
        super.onStop()
        // Clears the system callback registration whenever the fragment stops.
        getSystemCallback()?.reset()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.offers_list)?.layoutManager = layoutManager
        view?.findViewById<RecyclerView>(R.id.offers_list)
            ?.addItemDecoration(
                DividerItemDecoration(
                    context,
                    layoutManager.orientation
                )
            )

        // Group id to the adapter position to preselect; it defaults to 0 and becomes -1 when the
        // default collection is not among the allowed ones.
        val initialSelectionPositions = HashMap<Int, Int>()

        // This mutates the Group objects passed in the arguments, replacing their
        // ticketCollections with the allowed subset.
        groups.forEach {
            val validSelection = validSelections
            val temp = HashSet<Int>()
            validSelection.forEach { perRow ->
                val index = perRow[selection.groups.indexOf(it.groupId)]
                temp.add(index)
            }

            validIndexesHashMap[it.groupId] = temp


            // Keeps only the collections whose index appears in that group's column of some kept
            // row.
            it.ticketCollections = it.ticketCollections.filter { collection ->
                (temp.contains(collection.index))
            }

            initialSelectionPositions[it.groupId] = 0

            // The suggested default row is read by the same column, and its index is turned into a
            // position within the filtered list.
            offerItem.defaultValidSelection?.let { suggestedDefaultSelection ->
                val defaultIndex = suggestedDefaultSelection[selection.groups.indexOf(it.groupId)]
                // indexOfFirst returns -1 when the default collection was filtered out.
                val indexToSelect = it.ticketCollections.indexOfFirst { it.index == defaultIndex }
                initialSelectionPositions[it.groupId] = indexToSelect
            }
        }


        // Groups with no allowed collections, or whose default position is -1, are left out of the
        // list.
        val data = groups.filter {
            it.ticketCollections.isNotEmpty() && initialSelectionPositions[it.groupId] != -1
        }

        // Item clicks open the ticket page for a group, the info action shows the group's tickets
        // in a dialog, and onCollectionChanged rebinds the whole list.
        groupAdapter = CollectionAdapter(
            requireContext(),
            data as MutableList<Group>,
            object : CollectionAdapter.ItemClickListener {
                override fun onGroupCollectionSelected(group: Group, position: Int) {
                    showGroupTickets(group, position)
                }

                override fun onInfoRequested(tickets: List<Ticket>) {
                    InfoDialogs.showTicketList(requireContext(), tickets)
                }

                override fun onCollectionChanged(position: Int) {
                    // Reassigning the adapter rebinds every row so that the new selection is
                    // shown.
                    view?.findViewById<RecyclerView>(R.id.offers_list)?.adapter = groupAdapter
                    // Any exception thrown while scrolling is swallowed, so updateButtonsState
                    // still runs.
                    try {
                        view?.findViewById<RecyclerView>(R.id.offers_list)?.scrollToPosition(position)
                    } catch (_: Exception) {
                    }

                    updateButtonsState()

                }

            }, initialSelectionPositions
        )
        view?.findViewById<RecyclerView>(R.id.offers_list)?.adapter = groupAdapter

        // The payment view starts hidden, with this fragment as the listener for its actions and
        // results.
        view?.findViewById<PaymentView>(R.id.payments_view)?.setVisibleWithListener(false, this)
        view?.findViewById<PaymentView>(R.id.payments_view)?.setPaymentMethodsAdapters(this)
        updateButtonsState()

        // This fragment is the buy view's listener; its actions are handled in onPositionSelected.
        view?.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)?.setClickListener(
            this
        )
        view?.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)
            ?.setType(BuyWithPaymentMethodView.BuyViewMode.SM_TICKET)

        // The hint about missing travellers is shown only when the offer supplies a non-empty
        // text.
        view?.findViewById<TextView>(R.id.hint_text)?.let { txt ->
            if (offerItem.hintTextMissingTravelers.isNullOrEmpty()) {
                txt.visibility = View.GONE

            } else {
                txt.visibility = View.VISIBLE
                txt.text = offerItem.hintTextMissingTravelers

            }
        }
    }

    /**
     * Back first closes a visible payment view, otherwise returns from the ticket page to the
     * groups page; reset runs in every case.
     */
    override fun logBackPressed() {
        view?.let {
            if (it.findViewById<PaymentView>(R.id.payments_view) != null && it.findViewById<PaymentView>(
                    R.id.payments_view
                ).visibility == View.VISIBLE
            ) {
                it.findViewById<PaymentView>(R.id.payments_view).hideWithAnimation()
            } else if (it.findViewById<ViewSwitcher>(R.id.view_switcher).displayedChild == PageState.TICKETS.ordinal) {
                showPage(PageState.GROUPS)
            }
        }
        getSystemCallback()?.reset()
    }

    override fun onPositionSelected(action: Int) {
        when (action) {
            // login
            6 -> {
                startLoginWithPin()
            }

            // choose payment method
            2 -> {
                showPaymentOptions()
            }

            // add payment method
            4 -> {
                val fr = AddPaymentFragment()
                navigateTo(fr)
            }

            // buy
            0 -> {
                // Without a stored PIN, the purchase only continues from the fingerprint callback.
                val pin = getStoredPin()
                if (pin.isNullOrEmpty()) {
                    FingerprintAuthenticator.launch(activity) {
                        proceedToPurchase()
                    }
                } else {
                    proceedToPurchase()
                }
            }

            // request price
            11 -> {
                requestPriceInfo()
            }
        }
    }

    /**
     * With a method, the button shows state 1 and the payment description; without one it shows
     * state 2. Nothing happens once the view is gone.
     */
    private fun refreshButtonsState(
        paymentMethod: PaymentMethod?
    ) {
        view?.let {
            if (paymentMethod != null) {
                view?.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)
                    ?.setBuyButtonState(
                        1,
                        getPaymentDescription(paymentMethod)
                    )
            } else {
                view?.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)
                    ?.setBuyButtonState(2)
            }
        }

    }

    /**
     * Fills the ticket list for one group and switches to it; position marks both the current
     * selection and the scroll target.
     */
    private fun showGroupTickets(selectedGroup: Group, position: Int) {

        // Every group shown in the list got an entry in onViewCreated, so the !! holds for clicks
        // coming from the adapter.
        val validIndexesFiltered = validIndexesHashMap[selectedGroup.groupId]!!

        view?.findViewById<RecyclerView>(R.id.tickets_list)?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.tickets_list)?.adapter =
            TicketCollectionAdapter(
                selectedGroup.ticketCollections
                    .filter { it.index in validIndexesFiltered },
                object : TicketCollectionAdapter.OnCollectionClickListener {
                    override fun onCollectionSelected(
                        item: List<Ticket>,
                        selectedPosition: Int
                    ) {
                        // The adapter is updated and rebound only when the chosen position differs
                        // from the current one; in either case the groups page is shown again.
                        if (selectedPosition != groupAdapter.selectedIndexOf(selectedGroup)) {
                            groupAdapter.setSelectedIndex(selectedGroup, selectedPosition)
                            view?.findViewById<RecyclerView>(R.id.offers_list)?.adapter =
                                groupAdapter
                            updateButtonsState()
                        }
                        showPage(PageState.GROUPS)
                    }

                },
                position

            )
        // Example: "A bis B" is shown as "A" and "bis B" on two lines.
        view?.findViewById<TextView>(R.id.dialog_from)?.text =
            selectedGroup.name?.replace(" bis ", "\nbis ")

        view?.findViewById<RecyclerView>(R.id.tickets_list)?.scrollToPosition(position)

        showPage(PageState.TICKETS)
    }

    /**
     * The error response is taken once per call and shared by all branches; process names not
     * listed here are ignored.
     */
    override fun onResult(responseProcess: String?) {
        val response = ProcessDataHandler.takeErrorResponse()

        when (responseProcess) {
            "generic.SachsenPurchaseProcess", "logpay.LogpayPspDataConfirmProcess" -> {
                if (response != null) {
                    ErrorDialogs.showError(
                        ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(activity)
                            .setSubMessage(responseProcess)
                            .setMessage(response.message)
                            .build()
                    )
                } else {
                    val threeDsUrl = ProcessDataHandler.takePspUrl()
                    if (responseProcess == "generic.SachsenPurchaseProcess" && StringUtils.isValid(
                            threeDsUrl
                        )
                    ) {
                        // The dialog's payId and outcome go to sendPspConfirm, whose reply comes
                        // back through this same branch.
                        ThreeDsDialogFragment(threeDsUrl) { payId, outcome ->
                            sendPspConfirm(
                                payId,
                                outcome
                            )
                        }.show(childFragmentManager, "3ds")
                    } else {
                        getNavigationListener()?.selectMenuItem(R.id.btn_GekaufteTickets)
                    }
                }
            }

            "web.FetchPaymentMethodsUnifiedProcess" -> {
                fetchPaymentMethods(response)
            }

            "generic.ChangeUserDataProcess" -> {
                if (response != null) {
                    ErrorDialogs.showError(
                        ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(activity)
                            .setSubMessage(responseProcess)
                            .setMessage(response.message)
                            .build()
                    )
                } else {
                    showPassengerDataDialog()
                }
            }

            "web.SachsenPriceInfoProzess" -> {
                if (response != null) {
                    ErrorDialogs.showError(
                        ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(activity)
                            .setSubMessage(responseProcess)
                            .setMessage(response.message)
                            .build()
                    )
                } else {
                    val priceData = ProcessDataHandler.getPriceInfoOffers()
                    // The !! requires the price reply to carry tickets.
                    ticketsToPurchase = priceData.tickets!!

                    view?.findViewById<TextView>(R.id.collections_total_price)?.visibility =
                        View.VISIBLE
                    view?.findViewById<TextView>(R.id.collections_total_price)?.text =
                        getString(R.string.lbl_total_price) + " " + priceData.offers?.let {
                            sumPrices(
                                it
                            )
                        } + " Euro"

                    // Payment methods are fetched only after a successful price reply.
                    sendSessionRequest()

                }
            }

        }
    }

    /**
     * Joins the payment title, the method's label and its reference as "%s: %s %s", and returns
     * null for a null method.
     */
    private fun getPaymentDescription(paymentMethod: PaymentMethod?): String? = paymentMethod?.let {
        String.format(
            "%s: %s %s",
            getString(R.string.title_payment),
            getString(it.labelRes),
            it.paymentReference
        )
    }

    private fun showPage(state: PageState) {
        // displayedChild uses the enum ordinal, so GROUPS (0) and TICKETS (1) must match the
        // ViewSwitcher's child order.
        view?.findViewById<ViewSwitcher>(R.id.view_switcher)?.displayedChild = state.ordinal
        if (state == PageState.TICKETS) {
            getSystemCallback()?.handleResult(this)
        } else {
            getSystemCallback()?.reset()
        }
    }

    enum class PageState {
        GROUPS, TICKETS
    }

    /**
     * Position 0 opens the add-payment screen and position 1 resets the system callback; other
     * positions are ignored.
     */
    override fun onPaymentAction(position: Int) {
        if (position == 0)
            navigateTo(AddPaymentFragment())
        if (position == 1)
            getSystemCallback()?.reset()
    }

    /**
     * A null result keeps any previously chosen method, and the isInitialized check avoids the
     * lateinit exception when none was ever chosen.
     */
    override fun onPaymentResult(result: PaymentMethod?) {
        view?.findViewById<PaymentView>(R.id.payments_view)?.hideWithAnimation()
        getSystemCallback()?.reset()

        if (result != null) {
            selectedPaymentMethod =
                result


        }

        refreshButtonsState(if (::selectedPaymentMethod.isInitialized) selectedPaymentMethod else null)

    }

    /**
     * Builds {"passengers":[...]} holding one passenger with number 0. The birthday is formatted
     * by DateUtil, or is an empty string when no birth date is stored.
     */
    private fun buildPassengerPayload(persData: PersonalData): JsonObject {
        val passengerList = mutableListOf<Passenger>()

        val formattedBirthDate = if (persData.birthDate != null) {
            val calendar = Calendar.getInstance().apply { time = persData.birthDate }
            DateUtil.formatDate(calendar)
        } else {
            ""
        }

        val passenger = Passenger(
            number = 0,
            name = persData.firstName,
            lastName = persData.lastName,
            birthday = formattedBirthDate
        )

        passengerList.add(passenger)

        val gson = GsonBuilder().create()

        val passengerListToSend = JsonObject().apply {
            add("passengers", gson.toJsonTree(passengerList))
        }

        return passengerListToSend
    }

    /**
     * Without passenger data an empty string is sent. ticketsToPurchase and selectedPaymentMethod
     * are read here, so the price and payment steps must have set them.
     */
    private fun submitPurchase(passengerDataJson: JsonObject? = null) {
        val passengerDataString = passengerDataJson?.toString() ?: ""
        val paymentMethod = selectedPaymentMethod
        val tickets = ticketsToPurchase
        val pin = CredentialStore.getPinOrScode()

        PaymentHelper.purchaseSachsen(
            this,
            paymentMethod,
            tickets,
            pin,
            passengerDataString
        )
    }

    private fun sendPspConfirm(payId: String, status: Outcome) {
        // The status element takes the Outcome's string form.
        val pspData = """<pspData><status>$status</status><payId>$payId</payId></pspData>"""
        val builder = NetworkRequest.NetworkRequestBuilder()
            .setSession(this)
            .setProcessName("logpay.LogpayPspDataConfirmProcess")
            .setPayload(pspData)
            .setClientId(CredentialStore.getPinOrScode())
        RequestLauncher.launch(builder.build())
    }

    /**
     * Skips null prices, reads a comma as the decimal point and adds them as BigDecimal, e.g.
     * "2,50" and "3,10" give "5.60". An empty list gives "0", and a value that is not numeric
     * throws.
     */
    private fun sumPrices(offers: List<PriceResponse>): String {
        return offers
            .asSequence()
            .mapNotNull { it.preis }
            .sumOf { priceStr ->
                priceStr.replace(",", ".").toBigDecimal()
            }
            .toPlainString()
    }

    /**
     * On success every returned method is added to the payment view. An empty list sets button
     * state 2; otherwise the first method is selected and state 1 is shown with its description.
     */
    private fun fetchPaymentMethods(
        errorResponse: ErrorResponse?
    ) {

        val methodsResponse = ProcessDataHandler.getPaymentMethods()

        // A missing methods response without an error falls into the else branch and shows
        // nothing.
        if (errorResponse == null && methodsResponse != null) {

            val methods: ArrayList<PaymentMethod> = methodsResponse.logPayMethods

            view?.findViewById<PaymentView>(R.id.payments_view)?.addPaymentMethods(methods)

            if (methods.isEmpty()) {
                view?.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)
                    ?.setBuyButtonState(2)
            } else {

                selectedPaymentMethod = methods[0]
                view?.findViewById<BuyWithPaymentMethodView>(R.id.pc_buy_with_payment_method)
                    ?.setBuyButtonState(
                        1,
                        getPaymentDescription(selectedPaymentMethod)
                    )

            }
        } else {
            errorResponse?.let {

                ErrorDialogs.showError(
                    ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(activity)
                        .setSubMessage("web.FetchPaymentMethodsUnifiedProcess")
                        .setMessage(errorResponse.message)
                        .setListener(object : DefaultDialogListener() {

                            override fun onDismiss() {
                                val callbacks = getSystemCallback()
                                // error code 10 leaves the screen
                                if (callbacks != null && it.code == 10) {
                                    callbacks.onBackPressed()
                                }
                            }
                        })
                        .build()
                )


            }

        }

    }

    companion object {

        /**
         * The keys must match those read in onCreate.
         */
        @JvmStatic
        fun newInstance(
            groups: ArrayList<Group>,
            selection: Selection,
            offerItem: Item,
            passCount: Int,
        ): SmTicketCollectionsFragment {

            return SmTicketCollectionsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("groups", groups)
                    putSerializable("selection", selection)
                    putSerializable("offerItem", offerItem)
                    putInt("pass_count", passCount)

                }
            }
        }
    }

    /**
     * Orders traveller indexes in ascending natural order.
     */
    class IntKeyComparator : Comparator<Int> {
        override fun compare(o1: Int, o2: Int): Int {
            return o1.compareTo(o2)
        }
    }

    override fun getScreenName() = "SmTicketCollections"
}
