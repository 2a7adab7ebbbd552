package de.norlalin.htd.android.lib.produktready;

import androidx.annotation.ColorInt;

/**
 * Set state of buy button.
 */
public interface BuyButtonStateListener {
    /**
     * Set buy button state.
     *
     * @param stateId the button state.
     */
    void setBuyButtonState(int stateId);

    /**
     * Set buy button state.
     *
     * @param stateId                      the button state.
     * @param paymentMethodText            payment description
     * @param color                        text color of the alternative registration ui.
     */
    void setBuyButtonState(int stateId, String paymentMethodText, @ColorInt int color);

    /**
     * Set buy button state.
     *
     * @param stateId                      the button state.
     * @param paymentMethodText            payment description
     * @param couponName name of coupon
     * @param alterRegistrationTextColor   text color of the alternative registration ui.
     */
    void setBuyButtonState(int stateId, String paymentMethodText, String couponName, @ColorInt int alterRegistrationTextColor);
}
