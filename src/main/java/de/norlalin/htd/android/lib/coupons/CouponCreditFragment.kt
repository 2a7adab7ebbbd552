/*
 * Shows the user's coupon balance. When the activity is created, it launches the balance request
 * with the id from VerbundHolder and the stored PIN. The reply is handled in onResult, which reads
 * either an error or the balance from ProcessDataHandler. The value view is made visible in both
 * cases: on error it keeps whatever text it had and an error dialog opens, otherwise it shows the
 * balance and currency.
 */
package de.norlalin.htd.android.lib.coupons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.dialog.CouponDialogs
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.util.CredentialStore
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.VerbundHolder

class CouponCreditFragment : BaseFragment(), DownloadCallback {

    override fun onResult(process: String?) {
        // A pending error takes precedence, and the stored balance is read only when there is
        // none.
        val error = ProcessDataHandler.takeErrorResponse()
        requireView().findViewById<TextView>(R.id.coupon_credit_value).visibility = View.VISIBLE

        when {
            error != null -> CouponDialogs.showErrorDialog(context, error.message)
            else -> {
                val item = ProcessDataHandler.getCouponBalance()
                // Shown with a decimal comma
                val credit = item.balance?.replace(".", ",")
                // Example: balance 12.50 with currency EUR shows as 12,50 EUR. A null balance
                // makes the safe call give null, which the template writes as the text null.
                requireView().findViewById<TextView>(R.id.coupon_credit_value).text = "${credit} ${item.currency}"
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This fragment is passed as the session and is also the DownloadCallback whose onResult
        // handles the reply.
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("coupon.GetUserCouponBalanceProcess")
                .setPayload("<selectedOrganisationId>${VerbundHolder.getVerbundId()}</selectedOrganisationId>")
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_coupon_credit, container, false)
    }

    override fun getScreenName(): String {
        return "CouponCreditFragment"
    }
}
