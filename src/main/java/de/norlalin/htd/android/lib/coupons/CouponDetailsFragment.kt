/*
 * Shows one coupon received through newInstance and lets the user cash it in or copy a share text
 * containing its code. newInstance stores the coupon as a serializable argument, and onCreate
 * reads it back into coupon. onViewCreated then fills in the message and switches between the used
 * state and the actionable state according to isValid. Cash-in launches a request whose reply
 * arrives in onResult, which shows either an error dialog or a success dialog with the returned
 * balance. The success dialog's callback calls onBackPressed on systemCallbackA.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.activity.CopyToClipboardActivity
import de.norlalin.htd.android.lib.config.ThemeStyler
import de.norlalin.htd.android.lib.dialog.CouponDialogs
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton
import de.norlalin.htd.android.lib.util.CredentialStore
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.VerbundHolder

class CouponDetailsFragment : BaseFragment(), DownloadCallback {

    /**
     * Set in onCreate; reading it before then throws, because it is lateinit.
     */
    lateinit var coupon: Coupon

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_coupon_details, container, false)
    }

    companion object {
        fun newInstance(coupon: Coupon): CouponDetailsFragment {
            val args = Bundle()
            // This key must match the one read back in onCreate.
            args.putSerializable("coupon", coupon)
            val fragment = CouponDetailsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast has no fallback, so the fragment must be created through newInstance; fragment
        // arguments survive recreation, so the coupon does too.
        coupon = arguments?.getSerializable("coupon") as Coupon
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a context the run block is skipped and the text is set to null, which a TextView
        // shows as empty.
        view.findViewById<TextView>(R.id.text_coupon_info).text = context?.run {
            coupon.getFormattedMessage(this)
        }

        view.findViewById<TextView>(R.id.header_coupon_info).setBackgroundColor(ThemeStyler.getButtonColor(context))

        // Both branches set every visibility explicitly, so the screen matches the coupon's state
        // whatever the layout defaults are.
        if (!coupon.isValid()) {
            view.findViewById<BrandedButton>(R.id.btn_share_code).visibility = View.GONE
            view.findViewById<BrandedButton>(R.id.btn_cash_in).visibility = View.GONE
            view.findViewById<TextView>(R.id.text_coupon_used).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.text_information).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.text_information).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.text_information).text =
                getString(R.string.info_coupon_cash_in, coupon.validRegionToUse)
            view.findViewById<TextView>(R.id.text_coupon_used).visibility = View.GONE
            view.findViewById<BrandedButton>(R.id.btn_share_code).visibility = View.VISIBLE
            view.findViewById<BrandedButton>(R.id.btn_cash_in).visibility = View.VISIBLE
        }

        // Listeners are attached in both states; for a used coupon the buttons are GONE and so
        // cannot be tapped.
        view.findViewById<BrandedButton>(R.id.btn_cash_in).setOnClickListener(this::onCashInClick)
        view.findViewById<BrandedButton>(R.id.btn_share_code).setOnClickListener(this::onShareClick)
    }

    private fun onCashInClick(view: View) {
        requestCashIn()
    }

    private fun onShareClick(view: View) {
        val activity = activity
        // The composed share text and the bare code are passed separately.
        CopyToClipboardActivity.start(activity, buildShareText(), coupon.couponCode)
    }

    /**
     * Uses the code of the coupon this screen was opened with; the reply is routed to onResult by
     * process name.
     */
    fun requestCashIn() {
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("coupon.CashInCouponProcess")
                .setPayload("<selectedOrganisationId>${VerbundHolder.getVerbundId()}</selectedOrganisationId>" +
                        "<couponCode>${coupon.couponCode}</couponCode>")
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    fun buildShareText(): String {
        // The string resource receives value and region as its two format arguments, and the code
        // is then appended after a space.
        return "${context?.getString(R.string.msg_share_coupons, coupon.value, coupon.validRegionToUse)} ${coupon.couponCode}"
    }

    private fun onDialogDismissed(p0: DialogInterface, p1: Int) {
        // Does nothing when systemCallbackA is null.
        systemCallbackA?.onBackPressed()
    }

    override fun onResult(process: String?) {
        val error = ProcessDataHandler.takeErrorResponse()
        // An error wins over the process name, and an error-free reply for any other process is
        // ignored.
        if (error != null) {
            CouponDialogs.showErrorDialog(context, error.message)

        } else if (process == "coupon.CashInCouponProcess"){
            val item = ProcessDataHandler.getCouponCashIn()

            // The amount is built as balance, space, currency; for example, balance 5 and currency
            // EUR give 5 EUR.
            CouponDialogs.showCashInSuccessDialog(
                context,
                "${item.balance} ${item.currency}",
                this::onDialogDismissed
            )
        }
    }

    override fun getScreenName(): String {
        return "CouponDetailsFragment"
    }
}
