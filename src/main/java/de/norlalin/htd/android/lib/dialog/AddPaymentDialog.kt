/*
 * Shows a dialog listing the stored payment methods, excluding coupons, and sends the tapped
 * method to the PaymentListener before closing. Tapping the add row instead sends action code 0 to
 * the PaymentActionListener and also closes. Both listeners come only through the constructor and
 * are not saved in the bundle. onResume sizes the window to the screen width minus a margin, with
 * the height following the content.
 */
package de.norlalin.htd.android.lib.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.pauswahl.PaymentListener
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentActionListener
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentMethodAdapter
import de.norlalin.htd.android.lib.util.ProcessDataHandler
import de.norlalin.htd.android.payment.PaymentMethod

class AddPaymentDialog: DialogFragment {

    /**
     * Both listeners are null only after the no-argument constructor; every callback uses a safe
     * call, so a restored instance does nothing before it closes.
     */
    val paymentMethodListener: PaymentListener?
    val addPaymentClickListener: PaymentActionListener?

    /**
     * Used when the system recreates the dialog. The listeners are gone then, so onCreate closes
     * it.
     */
    constructor() : super() {
        this.paymentMethodListener = null
        this.addPaymentClickListener = null
    }

    constructor(
        listener: PaymentListener,
        addPaymentClickListener: PaymentActionListener
    ) : super() {
        this.paymentMethodListener = listener
        this.addPaymentClickListener = addPaymentClickListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (paymentMethodListener == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_additional_pm, container, false)
    }

    override fun onResume() {
        super.onResume()
        val displayMetrics = resources.displayMetrics
        // For example, a 1080 px wide screen with a 64 px margin gives a 1016 px wide window.
        val width = displayMetrics.widthPixels - resources
            .getDimensionPixelSize(de.norlalin.htd.android.lib.R.dimen.dialog_horizontal_margin)
        dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager is set on the same list view that receives the adapter below.
        requireView().findViewById<RecyclerView>(R.id.payment_methods_list).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<LinearLayout>(R.id.add_payment_method).setOnClickListener {
            // 0 is the only action code this dialog sends.
            addPaymentClickListener?.onPaymentAction(0)
            this.dismiss()
        }

        val adapter = PaymentMethodAdapter { selectedPaymentMethod: PaymentMethod? ->
            paymentMethodListener?.onPaymentResult(selectedPaymentMethod)
            dismiss()
        }
        // The list is filled once, from whatever ProcessDataHandler holds when the view is
        // created; it is not refreshed while the dialog is open.
        adapter.addPaymentMethods(ProcessDataHandler.getPaymentMethods().paymentMethodsExceptCoupon)
        requireView().findViewById<RecyclerView>(R.id.payment_methods_list).adapter = adapter
    }
}
