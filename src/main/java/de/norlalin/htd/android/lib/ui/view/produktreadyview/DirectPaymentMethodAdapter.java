/*
 * Shows each payment method type as an icon-and-label row and passes a tap on a row to the
 * listener with that row's type. The list and the listener are public fields read at bind and
 * click time. Replacing the list therefore shows only after the adapter is notified of the change.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.payment.logpay.model.PaymentMethodType;

import java.util.List;

/**
 * Lists the direct payment methods (no stored method needed) and reports a tapped one.
 */
public class DirectPaymentMethodAdapter extends RecyclerView.Adapter<DirectPaymentMethodAdapter.ViewHolder> {

    public interface OnPaymentClickListener {
        void onPaymentMethodClick(PaymentMethodType type);
    }

    public List<PaymentMethodType> methods;
    public OnPaymentClickListener listener;

    public DirectPaymentMethodAdapter(List<PaymentMethodType> methods, OnPaymentClickListener listener) {
        this.methods = methods;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return methods == null ? 0 : methods.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final PaymentMethodType type = methods.get(position);
        holder.icon.setImageResource(type.getIconResId());
        // A label id of 0 means the type has no label. The text is cleared rather than left alone
        // because the holder may be recycled from a row that had one.
        if (type.getLabelResId() != 0) {
            holder.title.setText(type.getLabelResId());
        } else {
            holder.title.setText("");
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so a listener set or cleared after binding is honoured.
                if (listener != null) {
                    listener.onPaymentMethodClick(type);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public ViewHolder(View view) {
            super(view);
            // Views are looked up once per holder, not on every bind.
            icon = view.findViewById(R.id.payment_icon);
            title = view.findViewById(R.id.payment_title);
        }
    }
}
