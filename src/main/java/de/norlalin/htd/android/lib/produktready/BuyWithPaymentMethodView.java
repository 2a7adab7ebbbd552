/*
 * Shows the purchase area of a product screen: a buy button, a selected payment method row, a
 * coupon row, an alternative registration block and a slide-to-check-in control. setBuyButtonState
 * turns an int state into button text, progress, visibility and a tag on the buy button. onClick
 * reports that tag, or a fixed code for the other buttons, to the PositionListener set by
 * setClickListener. onInflated must run before any state or slide listener is set, because the
 * child view fields are null until then. setType changes the text later states use and, once
 * inflated, the button color.
 */
package de.norlalin.htd.android.lib.produktready;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.base.ButtonWithProgress;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.PositionListener;
import de.norlalin.htd.android.lib.ui.view.slide.SlideView;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.TextParams;
import de.norlalin.htd.android.payment.PaymentMethod;

/**
 * Implements BuyButtonStateListener so that ProcessDialogHandler can switch this view into its
 * loading state.
 */
public class BuyWithPaymentMethodView extends InflatedFrameLayout implements View.OnClickListener, ButtonWithProgress.ButtonClickListener, BuyButtonStateListener {

    public TextView selectedCouponName;
    public View selectedCouponContainer;

    public enum BuyViewMode {
        TICKET,
        COUPON,
        SM_TICKET,
        CIBO
    }

    private BrandedTextView alterRegistrationButton;

    private BrandedTextView alterPaymentMethodsText;

    private Context context;

    private View selectedPmContainer;

    private TextView selectedPmName;

    /**
     * Read only when state 2 picks its label, and it defaults to TICKET until setType runs.
     */
    private BuyViewMode mode = BuyViewMode.TICKET;

    public BuyWithPaymentMethodView(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public BuyWithPaymentMethodView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BuyWithPaymentMethodView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * While null, every click and link tap in this view is ignored.
     */
    private PositionListener clickListener = null;

    private View alterRegistrationUi;

    private ButtonWithProgress buyButton;

    private View removeCouponButton;

    private View editPmButton;

    private SlideView checkInView;

    @Override
    public int getLayoutId() {
        return R.layout.view_buy_with_payment_method;
    }

    @Override
    public void onInflated(View view, AttributeSet attributeSet) {
        selectedPmContainer = view.findViewById(R.id.selected_pm_container);
        selectedCouponContainer = view.findViewById(R.id.selected_coupon_container);
        selectedCouponName = view.findViewById(R.id.selected_coupon_name);
        selectedPmName = view.findViewById(R.id.selected_pm_name);
        removeCouponButton = view.findViewById(R.id.btn_remove_coupon);
        // The edit, remove-coupon and alternative registration buttons report through onClick, and
        // the buy button uses ButtonWithProgress's own click listener.
        removeCouponButton.setOnClickListener(this);
        editPmButton = view.findViewById(R.id.btn_edit_pm);
        editPmButton.setOnClickListener(this);
        buyButton = view.findViewById(R.id.btn_Kaufen);
        buyButton.setClickListener(this);
        checkInView = view.findViewById(R.id.check_in_view);
        alterRegistrationUi = view.findViewById(R.id.alter_registration_ui);
        alterRegistrationButton = view.findViewById(R.id.btn_alter_registration);
        alterRegistrationButton.setOnClickListener(this);
        alterPaymentMethodsText = view.findViewById(R.id.btn_alter_payment_methods_and_text);
    }

    public void setOnSlideCompleteListener(SlideView.SlideListener listener) {
        checkInView.setOnSlideCompleteListener(listener);
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            if (view.getId() == R.id.btn_Kaufen) {
                // The buy button's tag comes from setBuyButtonState and is unboxed here. For
                // example, after state 1 the tag 0 is reported, and after state 2 or 12 the tag 4
                // is reported.
                clickListener.onPositionSelected((int) view.getTag());
            } else if (view.getId() == R.id.btn_edit_pm) {
                clickListener.onPositionSelected(2);
            } else if (view.getId() == R.id.btn_alter_registration) {
                clickListener.onPositionSelected(7);
            } else if (view.getId() == R.id.btn_remove_coupon) {
                // Reports code 10 and then hides the coupon row at once, without waiting for the
                // listener to clear the coupon.
                clickListener.onPositionSelected(10);
                selectedCouponContainer.setVisibility(GONE);

            }
        }
    }

    @Override
    public void setBuyButtonState(int stateBuy) {
        // The -1 default color is the color int 0xFFFFFFFF, opaque white, and only case 4 uses it.
        setBuyButtonState(stateBuy, null, -1);
    }

    @Override
    public void setBuyButtonState(int state, String text, @ColorInt int alterRegistrationTextColor) {
        // Every state first resets the edit and remove-coupon buttons to the no-coupon layout,
        // which is why the coupon overload reapplies its changes after calling this method.
        editPmButton.setVisibility(VISIBLE);
        removeCouponButton.setVisibility(GONE);
        switch (state) {
            // Needs registration: tag 3, and the payment method row is hidden.
            case 0:
                buyButton.setTag(3);
                buyButton.setText(R.string.lbl_ticket_purchase_with_registration);
                buyButton.hideProgress();
                selectedPmContainer.setVisibility(GONE);
                selectedPmName.setVisibility(GONE);
                break;
            case 1:
                buyButton.setText(R.string.htd_command_buy);
                buyButton.setTag(0);
                buyButton.hideProgress();
                // A blank text leaves the payment row in whatever visibility it had before.
                if (!StringUtils.isBlank(text)) {
                    selectedPmName.setVisibility(VISIBLE);
                    selectedPmName.setText(text);
                    selectedPmContainer.setVisibility(VISIBLE);
                }
                break;
            case 2:
            case 12:
                // State 2 asks the user to add a payment method to buy, using the coupon wording
                // in COUPON mode. State 12 asks for one to check in. Both report tag 4.
                buyButton.setTag(4);
                if (state == 2) {
                    buyButton.setText(mode != BuyViewMode.COUPON ? R.string.lbl_to_buy_add_payment_method :
                            R.string.lbl_to_buy_coupon_add_payment_method);
                } else {
                    buyButton.setText(R.string.lbl_add_payment_to_checkin);
                }

                buyButton.hideProgress();
                selectedPmContainer.setVisibility(GONE);
                selectedPmName.setVisibility(GONE);
                break;
            case 3:
                // Loading state: the text is cleared and a spinner is shown. The payment row is
                // left untouched, so the previous state's row stays as it was.
                buyButton.setTag(5);
                buyButton.setText("");
                buyButton.showProgress();
                break;
            case 4:
                buyButton.setTag(6);
                buyButton.setText(R.string.btn_login);
                buyButton.hideProgress();
                // Shows the alternative registration block with the given color. Tapping its link
                // reports code 8.
                alterRegistrationUi.setVisibility(VISIBLE);
                alterRegistrationButton.setBrandedTextColor(alterRegistrationTextColor);
                HtmlUtils.applyHighlight(alterPaymentMethodsText, new TextParams.Builder()
                        .setTitle(getContext().getString(R.string.lbl_zahlverfahren))
                        .setSpannableText(getContext().getString((R.string.lbl_alter_payment_methods_and_text)))
                        .setTextColor(alterRegistrationTextColor)
                        .setSpan(new LinkSpan.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String url) {
                                if (clickListener != null) {
                                    clickListener.onPositionSelected(8);
                                }
                            }
                        })
                        .build());
                break;
            // Validation state reports tag 11 and hides only the container, not the name view.
            case 5:
                buyButton.setTag(11);
                buyButton.setText(R.string.lbl_validate);
                selectedPmContainer.setVisibility(GONE);
                buyButton.hideProgress();
                break;
            case 6:
            case 11:
                // States 6 and 11 both report tag 6, the same as state 4, and differ only in
                // label: plain login, or login to check in.
                buyButton.setTag(6);
                buyButton.setText(state == 6 ? R.string.btn_login : R.string.lbl_login_checkin);
                buyButton.hideProgress();
                selectedPmContainer.setVisibility(GONE);
                selectedPmName.setVisibility(GONE);
                break;
            // States 7 and 8 replace the buy button with the slide control, which points forward
            // (0°) for check-in and is turned 180° for check-out. They leave the button's tag
            // unchanged.
            case 7:
                buyButton.setVisibility(GONE);
                checkInView.getSlider().setRotation(0);
                checkInView.setVisibility(VISIBLE);
                checkInView.setText(context.getString(R.string.lbl_check_in));
                if (!StringUtils.isBlank(text)) {
                    selectedPmName.setVisibility(VISIBLE);
                    selectedPmName.setText(text);
                    selectedPmContainer.setVisibility(VISIBLE);
                }
                break;
            case 8:
                buyButton.setVisibility(GONE);
                checkInView.getSlider().setRotation(180);
                checkInView.setText(context.getString(R.string.lbl_check_out));
                checkInView.setVisibility(VISIBLE);
                break;
            // Any other state value changes nothing apart from the button reset above.
            default:
                break;
        }
    }

    public void setBuyButtonState(int stateBuy, @ColorInt int alterRegistrationTextColor) {
        setBuyButtonState(stateBuy, null, alterRegistrationTextColor);
    }

    public void setBuyButtonEnabled(boolean enabled) {
        buyButton.setEnabled(enabled);
    }

    public void setBuyButtonState(int state, PaymentMethod paymentMethod) {
        // A null payment method gives an empty text, so state 1 or 7 then leaves the payment row
        // unchanged.
        setBuyButtonState(state, getPaymentDescription(paymentMethod));
    }

    public void setBuyButtonState(int state, String paymentMethodText) {
        setBuyButtonState(state, paymentMethodText, -1);
    }

    /**
     * Builds "title: label reference". For example, title "Payment", label "Card" and reference
     * "1234" give "Payment: Card 1234". PayPal Express uses the lbl_paypal label instead of the
     * method's own label.
     */
    public String getPaymentDescription(PaymentMethod paymentMethod) {
        if (paymentMethod != null) {
            String pm = context.getString(paymentMethod.getLabelRes());
            if (paymentMethod
                    .getType().equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
                pm = context.getString(R.string.lbl_paypal);
            }

            return String.format("%s: %s %s", context.getString(R.string.title_payment), pm,
                    paymentMethod.getPaymentReference());
        } else {
            return "";
        }
    }

    public void setClickListener(PositionListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The mode affects only later setBuyButtonState calls. The SM_TICKET color is applied only if
     * the view is already inflated, so setType must follow inflation for the color to show.
     */
    public void setType(BuyViewMode viewMode) {
        this.mode = viewMode;
        if (mode == BuyViewMode.SM_TICKET) {
            if (buyButton != null) {
                buyButton.setBackground(context.getResources().getColor(R.color.hintGreen));
            }
        }
    }

    @Override
    public void setBuyButtonState(int stateValidate, String text, String couponName, int alterRegistrationTextColor) {
        // Applies the base state first, because that call hides the remove-coupon button and shows
        // the edit button, and this method then reverses both.
        setBuyButtonState(stateValidate, text, alterRegistrationTextColor);
        selectedCouponContainer.setVisibility(VISIBLE);
        selectedCouponName.setText(couponName);
        removeCouponButton.setVisibility(VISIBLE);
        editPmButton.setVisibility(GONE);
    }
}
