/*
 * Builds the flex ticket menu from a server status request. onViewCreated prepares the list and
 * launches the status process. onResult, the DownloadCallback entry point, either shows the error
 * reported by ProcessDataHandler or reads the status and rebuilds the adapter. The list always
 * starts with an info row. When products exist, it also gets rows for products according to the
 * active subscription, a divider, and the configured screen items marked available or unavailable.
 * A finished cancel process triggers a fresh status load, so the menu reflects the new state.
 */
package de.norlalin.htd.android.lib.flexticket

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.ConnectorRouter
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.InfoDialogs
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2
import de.norlalin.htd.android.lib.util.AppConfig
import de.norlalin.htd.android.lib.util.AppContext
import de.norlalin.htd.android.lib.util.CredentialStore
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.StringUtils

class FlexTicketMenuFragment : BaseFragment(), DownloadCallback {

    /**
     * Read from the app configuration when the fragment is constructed; these entries become the
     * ticket rows.
     */
    private val screenListItems: ArrayList<Screen2ListItem> = AppConfig.getInstance(AppContext.getApplication()).screenFlexItems

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_flexticket_menu, container, false)
    }

    override fun onResume() {
        super.onResume()
        setHeaderTitle(getString(R.string.lbl_flex_ticket))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(context, mLayoutManager.orientation)

        requireView().findViewById<RecyclerView>(R.id.menu_list).addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.menu_list).layoutManager = mLayoutManager

        loadSubscriptionStatus()
    }

    /**
     * Builds a new row list on each call. With no available products, the list holds only the info
     * row.
     */
    private fun showSubscriptionStatus(statusResponse: FlexTicketSubscriptionStatusResponse) {
        val data = ArrayList<FlexTicketItem>()
        data.add(FlexTicketItem(getString(R.string.text_flex_infos), FlexTicketItem.ItemType.INFO))

        val availableProducts = statusResponse.availableProducts
        val empty = availableProducts.isNullOrEmpty()

        if (!empty) {
            val activeSubscription = statusResponse.activeSubscription
            // Without an active subscription productId is "", which TextUtils.isEmpty accepts, so
            // every product gets a booking (SUBS) row. With a subscription, only the product whose
            // id matches gets a row: a cancel row, or a cancelled row with the end date when the
            // status is "CANCELLED". Non-matching products are skipped.
            val productId: String? = if (activeSubscription != null) activeSubscription.productId else ""

            // The !! relies on the emptiness check above.
            for (availableProduct in statusResponse.availableProducts!!) {
                if (TextUtils.isEmpty(productId)) {
                    data.add(FlexTicketItem("${availableProduct.productName} ${getString(R.string.text_flex_book)}", FlexTicketItem.ItemType.SUBS, availableProduct))
                } else if(productId == availableProduct.productId) {
                    if (activeSubscription?.status != "CANCELLED") {
                        data.add(FlexTicketItem("${availableProduct.productName} ${getString(R.string.text_flex_cancel)}", FlexTicketItem.ItemType.SUBS_CANCEL, availableProduct, subtitle = activeSubscription?.endDate))
                    } else {
                        data.add(FlexTicketItem("${getString(R.string.text_flex_cancelled_from)} ${activeSubscription!!.endDate}", FlexTicketItem.ItemType.SUBS_CANCELLED, availableProduct, subtitle = activeSubscription.endDate))
                    }
                }
            }
            data.add(FlexTicketItem("", FlexTicketItem.ItemType.DIVIDER))
            // A screen item is TICKET only when productId and the item title both contain "25", or
            // both contain "35". Otherwise it is TICKET_UNAVAILABLE. For example, productId "A25"
            // with title "B 25" matches. An empty or null productId marks every item unavailable.
            if(screenListItems.isNotEmpty()) {
                for (pItem in screenListItems) {
                    var contains = false
                    if(productId != null && productId.contains("25") && pItem.title.contains("25")) {
                        contains = true
                    } else if(productId != null && productId.contains("35") && pItem.title.contains("35")) {
                        contains = true
                    }
                    data.add(FlexTicketItem(pItem.title, if (contains) FlexTicketItem.ItemType.TICKET else FlexTicketItem.ItemType.TICKET_UNAVAILABLE, paymentMethod = pItem))
                }
            }

        }

        // The adapter is replaced on every status result, so a reload after cancelling redraws the
        // whole list.
        requireView().findViewById<RecyclerView>(R.id.menu_list).adapter = FlexTicketAdapter(data,
            object : FlexTicketAdapter.ItemActionListener {
                override fun onPrimaryAction(item: FlexTicketItem) {
                    // The primary action shows the same info dialog for every row type.
                    InfoDialogs.showInfoWithAction(requireContext(), getString(R.string.msg_info_flex), null)
                }

                override fun onSecondaryAction(item: FlexTicketItem) {
                    when(item.type) {
                        FlexTicketItem.ItemType.SUBS -> {
                            // The row itself, carrying the product, is handed to the purchase
                            // screen.
                            showFragment(this@FlexTicketMenuFragment, FlexPurchaseFragment(item))
                        }
                        FlexTicketItem.ItemType.TICKET -> {
                            // Ticket rows keep their Screen2ListItem in the paymentMethod field.
                            // TICKET_UNAVAILABLE rows fall to the empty branch and do nothing.
                            val item = item.paymentMethod
                            item?.let {
                                openScreenItem( it )
                            }
                        }
                        FlexTicketItem.ItemType.SUBS_CANCEL -> {
                            // The dialog text appends the subtitle, which holds the subscription
                            // end date. Cancellation is triggered through
                            // CancelSubscriptionListener.
                            InfoDialogs.createTitledDialog(requireContext(), getString(R.string.lbl_flex_cancelation), "${getString(R.string.text_flex_cancelation)} ${item.subtitle}", CancelSubscriptionListener(this@FlexTicketMenuFragment))
                        }
                        else -> {

                        }
                    }
                }
            })
    }

    /**
     * The result comes back through onResult with this process name.
     */
    private fun loadSubscriptionStatus() {
        val request = NetworkRequest.NetworkRequestBuilder()
            .setSession(this)
            .setProcessName("flexticket.GetFlexTicketSubscriptionStatusProcess")
            .setClientId(CredentialStore.getStoredPin())
            .build()
        RequestLauncher.launch(request)
    }

    private fun cancelSubscription() {
        val request = NetworkRequest.NetworkRequestBuilder()
            .setSession(this)
            .setProcessName("flexticket.CancelFlexTicketSubscriptionProcess")
            .setClientId(CredentialStore.getStoredPin())
            .build()
        RequestLauncher.launch(request)
    }

    /**
     * Any non-empty error message is shown with the process name as sub-message, and result
     * handling is skipped. Otherwise the process name decides the next step: a status result
     * redraws the list, though a null status leaves it unchanged, and a completed cancel reloads
     * the status.
     */
    override fun onResult(processName: String?) {
        val response = ProcessDataHandler.takeErrorResponse()
        val response1 = response?.message ?: ""

        if (StringUtils.isValid(response1)) {
            val errorDialog = ErrorDialogModel.ErrorDialogBuilder()
                .setContext(activity)
                .setSubMessage(processName)
                .setTitle(response1)
                .setMessage(getString(R.string.msg_FehlerVerarb))
                .build()

            ErrorDialogs.showError(errorDialog)
        } else {
            if (processName == "flexticket.GetFlexTicketSubscriptionStatusProcess") {
                val statusResponse = ProcessDataHandler.getFlexTicketSubscriptionStatus()

                if(statusResponse != null) {
                    showSubscriptionStatus(statusResponse)
                }
            } else if (processName == "flexticket.CancelFlexTicketSubscriptionProcess") {
                loadSubscriptionStatus()
            }
        }
    }

    override fun getScreenName(): String {
        return "FlexTicket Menu"
    }

    companion object {
        /**
         * Forwards to navigateTo, so the anonymous row listener can navigate through the fragment.
         */
        fun showFragment(pFragment: FlexTicketMenuFragment, nextFragment: Fragment?) {
            pFragment.navigateTo(nextFragment)
        }
    }

    /**
     * Sends the cancel request from onDismiss of the confirmation dialog.
     */
    class CancelSubscriptionListener(private val fragment: FlexTicketMenuFragment) : DefaultDialogListener() {
        override fun onDismiss() {
            fragment.cancelSubscription()
        }
    }

    /**
     * ParamSelector builds the first parameter step from the prepared bundle.
     */
    private fun openScreenItem(pItem: Screen2ListItem) {
        val arguments: Bundle? = buildScreenArguments(pItem)
        val fragment: Fragment? = ParamSelector.createStep(arguments, null)
        navigateTo(fragment)
    }

    /**
     * Replaces the shared selection in ConnectorRouter with a fresh Ticket2, fills it from the
     * screen item, and serializes it into the bundle. nextParams must be non-null, and its size
     * minus one sizes the shortened array. Example: with nextTypes [a, b, c], if the ticket
     * already has a value for a, the next params become [b, c]; otherwise they stay [a, b, c].
     */
    private fun buildScreenArguments(pItem: Screen2ListItem): Bundle? {
        val nextTypes: IntArray? = pItem.nextParams
        ConnectorRouter.setSelection(Ticket2())
        val currentTicket: Ticket2 = ConnectorRouter.getSelection()
        currentTicket.setTypes(nextTypes)
        // The quantity is taken from acceptAgbTyp as it stands.
        currentTicket.setQuantity(pItem.acceptAgbTyp)

        // Copies filter entries 0 through 5, so pItem.filter needs at least six elements.
        for (i in 0..5) {
            // take over the item's preset filter values
            currentTicket.filterParam(i, pItem.filter[i])
        }

        var newTypes: IntArray = IntArray(nextTypes!!.size - 1)
        if (currentTicket.hasValue(nextTypes[0])) {
            System.arraycopy(nextTypes, 1, newTypes, 0, nextTypes.size - 1)
        } else {
            newTypes = nextTypes
        }

        return TicketArguments.toBundle(
            TicketArguments.Builder()
                .setNextParams(newTypes)
                .setCurrTicket(ConnectorRouter.getSelection().serialize())
                .build()
        )
    }

}
