/*
 * Shows a coupon menu of four labelled entries, each opening its own coupon screen. In onCreate it
 * starts an asynchronous load of organisation features through LogPayManager and builds the menu
 * labels right away. When the features arrive, a dialog that goes back on dismiss is shown if
 * coupons are disabled; if they are enabled but the user is not logged in, the login web screen
 * opens instead. onViewCreated then binds the labels to the list, and onResult turns any stored
 * error response into a dialog that also goes back.
 */
package de.norlalin.htd.android.lib.coupons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.api.oauth.LoginWebFragment
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.payment.logpay.LogPayManager
import de.norlalin.htd.android.payment.logpay.ResultHandler

class CouponMenuFragment : BaseFragment(), DownloadCallback {
    /**
     * Labels in display order; the click handler maps a row back to a screen by comparing label
     * text, so each label must be distinct.
     */
    private val menuItems = ArrayList<String>()
    lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogPayManager.getInstance().loadOrganisationFeatures(context, object : ResultHandler<Boolean?>() {
            override fun onResult(result: Boolean?) {
                // The feature result can arrive after the fragment has left its activity; with no
                // activity there is nothing to show a dialog or screen on, so it returns.
                if (activity == null) return
                when {
                    !ProcessDataHandler.getOrganisationFeatures().isCouponsEnabled() -> {
                        ErrorDialogs.showErrorResource(
                                activity,
                                R.string.msg_feature_not_available,
                                object : DefaultDialogListener() {
                                    override fun onDismiss() {
                                        getSystemListener()?.onBackPressed()
                                    }
                                }
                        )
                    }
                    // Because `when` takes the first matching branch, the login check runs only
                    // when coupons are enabled; if both checks pass, nothing happens.
                    !isLoggedIn() -> {
                        val fragment = LoginWebFragment.newInstance(
                            LoginArguments.Builder()
                                .setMessage(getString(R.string.msg_login_with_pin))
                                .setNavTo("back")
                                .build()
                        )
                        openFragment(fragment, true)
                    }
                }
            }
        })
        // Runs synchronously, before the feature result arrives, so the labels exist by the time
        // onViewCreated binds them to the list.
        addMenuItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frag_wsw_abo_management, container, false)
    }

    override fun onResume() {
        super.onResume()
        setHeaderTitle(getString(R.string.lbl_coupons))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // listView is lateinit, so reading it before this assignment throws.
        listView = findViewOf(R.id.main_listview) as ListView
        setupListView()
    }

    override fun onResult(process: String) {
        // takeErrorResponse yields null when there is no stored error, and then no dialog appears;
        // otherwise the error text becomes the title and the process name the sub-message.
        ProcessDataHandler.takeErrorResponse()?.let {
            ErrorDialogs.showError(
                ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(context)
                    .setTitle(it.getErrorMessage())
                    .setSubMessage(process)
                    .setListener(object : DefaultDialogListener() {
                        override fun onDismiss() {
                            getSystemListener()?.onBackPressed()
                        }
                    })
                    .build()
            )
        }
    }

    override fun getScreenName(): String {
        return "CouponMenu"
    }

    private fun addMenuItems() {
        with(menuItems) {
            add(getString(R.string.lbl_coupon_purchase))
            add(getString(R.string.lbl_coupon_cash_in_code))
            add(getString(R.string.lbl_my_coupons))
            add(getString(R.string.lbl_coupon_balance))
        }
    }

    private fun setupListView() {
        // The adapter wraps menuItems itself, showing each label in the txt_title view of the row
        // layout.
        val adapter = ArrayAdapter(requireContext(), R.layout.menu_row_text_only, R.id.txt_title, menuItems)
        listView.adapter = adapter
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View?, position: Int, id: Long ->
                val selectedItem = menuItems[position]
                // Example: a tap on the third row gives position 2, whose label equals
                // lbl_my_coupons, so a CouponListFragment is created; a label matching none of the
                // branches gives null.
                val fragment: Fragment? = when {
                    selectedItem == getString(R.string.lbl_coupon_purchase) -> AddCouponValueFragment()
                    selectedItem == getString(R.string.lbl_coupon_cash_in_code) -> VerifyCouponFragment()
                    selectedItem == getString(R.string.lbl_my_coupons) -> CouponListFragment()
                    selectedItem == getString(R.string.lbl_coupon_balance) -> CouponCreditFragment()
                    else -> null
                }
                navigateTo(fragment)
        }
    }
}
