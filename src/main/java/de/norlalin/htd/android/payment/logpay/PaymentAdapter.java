/*
 * Supplies rows for an Android list of PaymentMethod items, inflating payment_listitem and filling
 * its views according to each method's payment system and type. Row views are recycled through a
 * ViewHolder kept in the view tag, so a reused row keeps any text and visibility the previous item
 * left unless the current branch sets them again. PayPal, LogPay card, direct debit, prepaid and
 * POSTPP, MONHEIM_PASS and GOOGLE_PAY methods each show a different mix of label, method name,
 * user name, number and expiry.
 */
package de.norlalin.htd.android.payment.logpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.payment.PaymentMethod;
import de.norlalin.htd.android.payment.logpay.model.BankDetails;
import de.norlalin.htd.android.payment.logpay.model.CreditCard;

import java.util.List;

public class PaymentAdapter extends BaseAdapter {

    public Context context;
    /**
     * The list is kept by reference, so changes the caller makes to it show up once the adapter is
     * notified.
     */
    public List<PaymentMethod> items;

    public PaymentAdapter(Context context, List<PaymentMethod> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public PaymentMethod getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        PaymentAdapter.ViewHolder holder;
        PaymentMethod paymentMethod = getItem(position);

        // A null view means there is no row to recycle: inflate one and cache its child views in a
        // holder stored as the tag. Inflating with a null parent means the layout root's params
        // are not applied.
        if (view == null) {
            holder = new PaymentAdapter.ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.payment_listitem, null);
            holder.type = view.findViewById(R.id.type);
            holder.methodName = view.findViewById(R.id.method_name);
            holder.userName = view.findViewById(R.id.user_name);
            holder.number = view.findViewById(R.id.number);
            holder.expiry = view.findViewById(R.id.expiry);
            holder.favButton = view.findViewById(R.id.fav_btn);
            holder.icon = view.findViewById(R.id.icon);
            view.setTag(holder);
        } else {
            holder = (PaymentAdapter.ViewHolder) view.getTag();
        }
        // Favourite and expiry are hidden for every row first; only POSTCC shows expiry again, so
        // a recycled card row does not carry its expiry over to other items.
        holder.favButton.setVisibility(View.GONE);
        holder.icon.setImageResource(paymentMethod.getIconRes());
        holder.expiry.setVisibility(View.GONE);
        // getPaymentSystem and getType must not return null, since equals is called on them.
        if (paymentMethod.getPaymentSystem().equals("PAYPAL")) {
            // Only the PAYPAL type shows the email; other PayPal types hide the user name.
            if (paymentMethod.getType().equals("PAYPAL")) {
                holder.userName.setText(paymentMethod.getPaypalEmail());
                holder.userName.setVisibility(View.VISIBLE);
            } else {
                holder.userName.setVisibility(View.GONE);
            }
            holder.methodName.setVisibility(View.GONE);
            holder.type.setText(paymentMethod.getLabelRes());
            holder.number.setVisibility(View.GONE);
        } else if (paymentMethod.getPaymentSystem().equals("LOGPAY")) {
            // Set for every LogPay type; a LogPay type not matched below shows only this label and
            // leaves the other views as the recycled row had them.
            holder.type.setText(paymentMethod.getLabelRes());
            if (paymentMethod.getType().equals("POSTCC")) {
                // getCreditCard must be non-null for POSTCC.
                CreditCard creditCard = paymentMethod.getCreditCard();
                String expiryDate = creditCard.getExpiry();
                String format = context.getResources().getString(R.string.lbl_GueltigBis);
                holder.methodName.setText(creditCard.getIssuer());
                holder.userName.setText(creditCard.getHolder());
                holder.number.setText(creditCard.getPan());
                holder.methodName.setVisibility(View.VISIBLE);
                holder.userName.setVisibility(View.VISIBLE);
                holder.number.setVisibility(View.VISIBLE);
                holder.expiry.setVisibility(View.VISIBLE);
                // The expiry must have at least four characters and is split after the fourth:
                // with the lbl_GueltigBis text L, ABCDEF becomes "L ABCD/EF".
                holder.expiry.setText(String.format(
                        String.format(
                                "%s %s/%s",
                                format,
                                expiryDate.substring(0, 4),
                                expiryDate.substring(4)
                        )
                ));
            } else if (paymentMethod.getType().equals("POSTDD")) {
                BankDetails bankDetails = paymentMethod.getBankDetails();
                holder.methodName.setText(bankDetails.getBank());
                holder.userName.setText(bankDetails.getHolder());
                holder.number.setText(bankDetails.getIban());
                holder.methodName.setVisibility(View.VISIBLE);
                holder.userName.setVisibility(View.VISIBLE);
                holder.number.setVisibility(View.VISIBLE);
            } else if (paymentMethod.getType().equals("PREPAY")) {
                // The label and getAccountBalanceValue are joined by a space; type keeps the label
                // set above.
                holder.methodName.setText(
                        String.format("%s %s",
                                context.getString(R.string.text_balance),
                                paymentMethod.getAccountBalanceValue()));
                holder.methodName.setVisibility(View.VISIBLE);
                holder.userName.setVisibility(View.GONE);
                holder.number.setVisibility(View.GONE);
            } else if (paymentMethod.getType().equals("POSTPP")) {
                holder.userName.setText(paymentMethod.getPaymentReference());
                holder.userName.setVisibility(View.VISIBLE);
                holder.methodName.setVisibility(View.GONE);
                holder.type.setText(paymentMethod.getLabelRes());
                holder.number.setVisibility(View.GONE);
            }
        } else if (paymentMethod.getPaymentSystem().equals("MONHEIM_PASS")) {
            // A MONHEIM_PASS method of another type changes only the icon, favourite and expiry
            // views, leaving the rest from the recycled row.
            if (paymentMethod.getType().equals("MHP")) {
                holder.type.setText(paymentMethod.getLabelRes());
                holder.methodName.setVisibility(View.GONE);
                holder.userName.setVisibility(View.GONE);
                holder.number.setVisibility(View.GONE);
            }
        } else if (paymentMethod.getPaymentSystem().equals("GOOGLE_PAY")) {
            holder.type.setText(paymentMethod.getLabelRes());
            holder.methodName.setVisibility(View.GONE);
            holder.userName.setVisibility(View.GONE);
            holder.number.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Holds a row's looked-up child views, so findViewById runs only when a row is first inflated.
     */
    public class ViewHolder {
        public TextView type;
        public TextView methodName;
        public TextView userName;
        public TextView number;
        public TextView expiry;
        public ImageView favButton;
        public ImageView icon;
    }
}
