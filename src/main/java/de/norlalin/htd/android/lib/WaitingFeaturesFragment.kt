/*
 * Shows a please-wait screen, asks LogPayManager to load the organisation features and, once its
 * handler reports back, decides where to go. The reported result value itself is not read. The
 * choice rests on isSessionValid first and then on hasValidPaymentData. Both positive outcomes
 * navigate by id with a bundle that clears the back stack. When neither holds, an error dialog is
 * shown, and its BackNavigationListener sends a back press when the dialog is dismissed.
 */
package de.norlalin.htd.android.lib

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.norlalin.htd.android.lib.dialog.ErrorDialogs
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments
import de.norlalin.htd.android.payment.logpay.LogPayManager
import de.norlalin.htd.android.payment.logpay.ResultHandler

/**
 * Shows a waiting message while the organisation features load, then goes on to the next fragment or back
 */
class WaitingFeaturesFragment : BaseFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The load starts after super.onActivityCreated, and navigation waits for the handler
        // rather than happening here.
        LogPayManager.getInstance().loadOrganisationFeatures(context, object : ResultHandler<Boolean>() {
            override fun onResult(result: Boolean?) {
                val args = Switch2FragmentsArguments.Builder() //
                        .setClearBackstack(true) //
                        .build()
                val bundle = Switch2FragmentsArguments.toBundle(args)
                // The checks run in this order, so a valid session wins even when payment data is
                // also valid. If navigationListener is null, the call is skipped and the waiting
                // screen stays.
                if (LogPayManager.getInstance().isSessionValid()) {
                    navigationListener?.navigateToId(660, bundle)
                } else if (LogPayManager.getInstance().hasValidPaymentData()) {
                    navigationListener?.navigateToId(882, bundle)
                } else {
                    // show error message and go back when it is dismissed
                    ErrorDialogs.showAboDisabled(activity, BackNavigationListener(this@WaitingFeaturesFragment))
                }
            }
        })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val fragmentView = inflater.inflate(R.layout.frag_waiting, container, false)
        val textView = fragmentView.findViewById<TextView>(R.id.htd_frag_waiting_text)
        textView.text = getString(R.string.msg_BitteWarten)
        return fragmentView
    }

    override fun getScreenName(): String {
        return "WaitingFeaturesFragment"
    }

    // class to go back when the error dialog is dismissed

    class BackNavigationListener(private val fragment: WaitingFeaturesFragment) : DefaultDialogListener() {
        /**
         * Holds the fragment so the back press goes through its systemCallback. With no callback
         * set, the dismissal does nothing.
         */
        override fun onDismiss() {
            fragment.systemCallback?.onBackPressed()
        }
    }

}
