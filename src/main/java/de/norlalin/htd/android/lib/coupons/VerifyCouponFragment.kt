/*
 * Lets the user type a coupon code, check it with the server, and then cash it in. The
 * ViewSwitcher starts on child 0 for entry, and a successful verify reply switches it to child 1
 * with the coupon's message and a cash-in hint. Cash-in does not reread the text field: it takes
 * the code from the verify response held by ProcessDataHandler, so a verify must have succeeded
 * first. onResult handles both processes. It shows an error dialog for any error and, after a
 * cash-in, a success dialog whose callback calls onBackPressed on systemCallbackA.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.widget.AppCompatEditText

import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.ThemeStyler
import de.norlalin.htd.android.lib.dialog.CouponDialogs
import de.norlalin.htd.android.lib.network.DownloadCallback
import de.norlalin.htd.android.lib.network.RequestLauncher
import de.norlalin.htd.android.lib.network.data.NetworkRequest
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton
import de.norlalin.htd.android.lib.util.CredentialStore
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.lib.util.StringUtils
import de.norlalin.htd.android.lib.util.VerbundHolder

class VerifyCouponFragment : BaseFragment(), DownloadCallback {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_verify_coupon, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the title is restored when the user returns to this screen.
        setHeaderTitle(getString(R.string.lbl_coupons))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every newly created view starts on the entry child, even if a coupon was shown before.
        view.findViewById<ViewSwitcher>(R.id.view_switcher).displayedChild = 0
        view.findViewById<TextView>(R.id.header_coupon_info).setBackgroundColor(ThemeStyler.getButtonColor(context))

        view.findViewById<BrandedButton>(R.id.btn_verify).setOnClickListener(this::onVerifyClick)
        view.findViewById<BrandedButton>(R.id.btn_cash_in).setOnClickListener(this::onCashInClick)
    }

    private fun onVerifyClick(view: View) {
        verifyCoupon()
        // The keyboard is hidden after the request is launched, so the typed text has already been
        // read.
        hideKeyboard()
    }

    private fun onCashInClick(view: View) {
        requestCashIn()
    }

    fun requestCashIn() {
        // The code comes from the last verify response, not the edit text, so the code cashed in
        // is the verified one even if the field was changed since.
        val item = ProcessDataHandler.getCouponVerifyResponse()

        val payload =
            "<selectedOrganisationId>${VerbundHolder.getVerbundId()}</selectedOrganisationId>" +
                    "<couponCode>${item.couponCode}</couponCode>"

        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("coupon.CashInCouponProcess")
                .setPayload(payload)
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    fun verifyCoupon() {
        // The typed code is HTML-encoded before it goes into the XML payload; for example, a&b is
        // sent as a&amp;b.
        RequestLauncher.launch(
            NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("coupon.VerifyCouponCodeProcess")
                .setPayload("<selectedOrganisationId>${VerbundHolder.getVerbundId()}</selectedOrganisationId>" +
                        "<couponCode>${TextUtils.htmlEncode(requireView().findViewById<AppCompatEditText>(R.id.edit_coupon_code).text.toString())}</couponCode>")
                .setClientId(CredentialStore.getStoredPin())
                .build()
        )
    }

    fun showCouponInfo(message: String) {
        requireView().findViewById<ViewSwitcher>(R.id.view_switcher).displayedChild = 1
        requireView().findViewById<TextView>(R.id.text_coupon_info).text = message
        // Here the hint is formatted with the company name from StringUtils, while the details
        // screen formats the same string with the coupon's region.
        requireView().findViewById<TextView>(R.id.text_information).text =
            getString(R.string.info_coupon_cash_in, StringUtils.getCompanyName())
    }

    /**
     * The error is checked first, then the process name picks the branch; an error-free reply for
     * any other process is ignored.
     */
    override fun onResult(process: String) {
        val error = ProcessDataHandler.takeErrorResponse()
        if (error != null) {
            CouponDialogs.showErrorDialog(context, error.message)

        } else if (process == "coupon.VerifyCouponCodeProcess") {
            val item = ProcessDataHandler.getCouponVerifyResponse()

            // Without a context the info is not shown and the switcher stays on the entry child.
            context?.let {
                showCouponInfo(item.getFormattedMessage(it))
            }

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

    private fun onDialogDismissed(p0: DialogInterface, p1: Int) {
        // Does nothing when systemCallbackA is null.
        systemCallbackA?.onBackPressed()
    }

    override fun getScreenName(): String {
        return "VerifyCoupon"
    }

}
