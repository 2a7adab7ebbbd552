package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.PaymentListener;
import de.norlalin.htd.android.lib.util.StringHelper;
import de.norlalin.htd.android.payment.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the PaymentView list. The list only grows, and methods already present are skipped.
 */
public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder> {

    public List<PaymentMethod> paymentMethods;
    public PaymentListener selector;

    public PaymentMethodAdapter(PaymentListener selector) {
        this.selector = selector;
        this.paymentMethods = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return paymentMethods.size();
    }

    public void addPaymentMethods(List<? extends PaymentMethod> paymentMethods) {
        for (PaymentMethod method : paymentMethods) {
            // contains relies on PaymentMethod.equals. Because the check runs after each add,
            // duplicates inside one input list are skipped too.
            if (!this.paymentMethods.contains(method)) {
                this.paymentMethods.add(method);
            }
        }
        // Full refresh, since the added items can be interleaved with skipped ones.
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public PaymentMethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PaymentMethodViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentMethodViewHolder holder, int position) {
        final PaymentMethod method = paymentMethods.get(position);
        holder.icon.setImageResource(method.getIconRes());

        holder.title.setText(buildLabel(holder.itemView.getContext(), method));

        // The click captures the method bound here. Rebinding the holder replaces the listener. A
        // null selector makes the click a no-op.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selector != null) {
                    selector.onPaymentResult(method);
                }
            }
        });
    }

    public final String buildLabel(Context context, PaymentMethod method) {
        String label = "";
        label += context.getResources().getString(method.getLabelRes()) + " ";
        if (method.getPaymentSystem().equals("LOGPAY")) {
            // For LOGPAY, only the types POSTCC, POSTDD and POSTPP show the payment reference.
            // Other LOGPAY types get no detail.
            if (method.getType().equals("POSTCC") || method.getType().equals("POSTDD") || method.getType().equals("POSTPP")) {
                label += method.getPaymentReference();
            }
        } else if (method.getPaymentSystem().equals("PAYPAL") && StringUtils.isValid(method.getPaypalEmail())) {
            label += method.getPaypalEmail();
        } else if (method.getPaymentSystem().equals("COUPON")) {
            label += method.getPaymentReference();
        }
        return label;
    }

    public static class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public PaymentMethodViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.payment_icon);
            title = view.findViewById(R.id.payment_title);
        }
    }
}
