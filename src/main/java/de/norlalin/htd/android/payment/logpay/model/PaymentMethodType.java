/*
 * Wraps a payment method type string and resolves its label and icon resource ids once, in the
 * constructor. Equality and hashing use only the type string, so two instances with the same type
 * are interchangeable in sets and maps. isKnownType lets callers check beforehand whether the
 * constructor will find resources for a type.
 */
package de.norlalin.htd.android.payment.logpay.model;

import androidx.core.util.ObjectsCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.HashUtil;

public class PaymentMethodType {

    public String type;
    /**
     * Stays 0, as does iconResId, when the type matches none of the switch cases.
     */
    public int labelResId = 0;
   public int iconResId;

    public PaymentMethodType(String type) {
        this.type = type;
        // A switch on a null String throws NullPointerException, so type must be non-null.
        switch (type) {
            case "DIRECT_PAYMENT_MNO":
                labelResId = R.string.lbl_mobile_billing;
                iconResId = R.drawable.ic_mobilepayment;
                break;
            case "DIRECT_PAYMENT_CREDIT_CARD":
                labelResId = R.string.lbl_bez_kk;
                iconResId = R.drawable.ic_creditcard;
                break;
            case "DIRECT_PAYMENT_PAYPAL_EXPRESS":
                labelResId = R.string.checkout_paypal;
                iconResId = R.drawable.ic_paypal_express;
                break;
            case "DIRECT_PAYMENT_GOOGLE_PAY":
                labelResId = R.string.lbl_google_pay;
                iconResId = R.drawable.googlepay_button_content;
                break;
        }
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getType() {
        return type;
    }

    public int getLabelResId() {
        return labelResId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The check requires the exact class, so a subclass instance is never equal to a
        // PaymentMethodType.
        if (obj == null || PaymentMethodType.class != obj.getClass()) {
            return false;
        }
        return (ObjectsCompat.equals(this.type, ((PaymentMethodType) obj).type));
    }

    @Override
    public int hashCode() {
        // Derived from type alone, matching equals, which compares nothing else.
        return HashUtil.hashAll(this.type);
    }

    /**
     * Accepts exactly the four strings that the constructor switch handles; a null argument
     * throws.
     */
    public static boolean isKnownType(String methodType) {
        return methodType.equals("DIRECT_PAYMENT_MNO") ||
                methodType.equals("DIRECT_PAYMENT_CREDIT_CARD") ||
                methodType.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS") ||
                methodType.equals("DIRECT_PAYMENT_GOOGLE_PAY");
    }
}
