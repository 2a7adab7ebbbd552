/*
 * Loads the user's purchased coupons and shows them in a list, or shows an error message instead,
 * using a ViewSwitcher. Child 0 is shown with the list and child 1 with the error text. The
 * request is launched when the activity is created. onResult then either writes the error and
 * flips to child 1, or hands the coupon list to showCoupons. showCoupons builds a new
 * CouponAdapter whose click listener opens CouponDetailsFragment for the tapped coupon.
 */
package de.norlalin.htd.android.lib.coupons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.util.CredentialStore
import de.norlalin.htd.android.lib.util.ProcessDataHandler

class CouponListFragment : BaseFragment(), DownloadCallback {

    override fun onResult(error: String?) {
        val exception = ProcessDataHandler.takeErrorResponse()

        // If there is no error and the list's coupons are null, nothing changes and the switcher
        // keeps whichever child it showed.
        when {
            exception != null -> {
                requireView().findViewById<TextView>(R.id.text_error).text = exception.message
                requireView().findViewById<ViewSwitcher>(R.id.view_switcher).displayedChild = 1
            }
            else -> ProcessDataHandler.getCouponList().coupons?.let {  showCoupons(it) }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Unlike the other coupon requests, no payload is set; only the process name and the
        // stored PIN are sent.
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("coupon.PurchasedCouponsListProcess")
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_coupon_list, container, false)
    }

    fun showCoupons(coupons: List<Coupon>) {
        // Each call sets a fresh layout manager and adapter, replacing any earlier list.
        requireView().findViewById<RecyclerView>(R.id.items_list).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.items_list).adapter =
            context?.run {
                CouponAdapter(coupons, this, object: CouponAdapter.OnCouponClickListener {
                    override fun onCouponClick(coupon: Coupon) {
                        // The tapped coupon is handed to the details screen as a serialized
                        // argument through newInstance.
                        navigateTo(CouponDetailsFragment.newInstance(coupon))
                    }
                })
            }

        // The switch to the list child comes after the adapter is set, so the list never appears
        // without its data.
        requireView().findViewById<ViewSwitcher>(R.id.view_switcher).displayedChild = 0
    }

    override fun getScreenName(): String {
        return "CouponListFragment"
    }
}
