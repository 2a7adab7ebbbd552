/*
 * Frame layout that shows a list of payment methods with an add button and a close control, and
 * slides itself in and out. setPaymentMethodsAdapters must run before a non-empty
 * addPaymentMethods call, because the latter uses the adapter it creates; addPaymentMethods also
 * switches the ViewSwitcher to its second child. User actions go to the PaymentActionListener set
 * by setVisibleWithListener as code 0 for add and 1 for close. With no listener set, both controls
 * do nothing, and the close control then does not hide the view either.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.PaymentListener;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.payment.PaymentMethod;

import java.util.List;

public class PaymentView extends InflatedFrameLayout implements View.OnClickListener {

    public RecyclerView paymentMethodsList;
    public PaymentMethodAdapter adapter;
    public View addPaymentButton;
    public PaymentActionListener listener;
    public ViewSwitcher viewSwitcher;

    public PaymentView(@NonNull Context context) {
        super(context);
    }

    public PaymentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_payment;
    }

    /**
     * The ids looked up here must exist in view_payment, because the calls that follow use the
     * results directly.
     */
    @Override
    public void onInflated(View inflatedView, @Nullable AttributeSet attrs) {
        paymentMethodsList = inflatedView.findViewById(R.id.payment_methods_list);
        paymentMethodsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        viewSwitcher = inflatedView.findViewById(R.id.view_switcher);
        addPaymentButton = inflatedView.findViewById(R.id.add_payment_method);

        addPaymentButton.setOnClickListener(this);
        inflatedView.findViewById(R.id.payment_list_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // action 1: payment view closed
                if (listener == null) return;
                listener.onPaymentAction(1);
                // Hiding starts only after the listener returns, and only when a listener is set.
                hideWithAnimation();
            }
        });
    }

    /**
     * Sets the listener and shows or hides only the add button; the view's own visibility is
     * untouched. Passing null disables both the add and the close actions.
     */
    public void setVisibleWithListener(boolean visible, PaymentActionListener listener) {
        this.listener = listener;
        this.addPaymentButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;

        // Only the add button registers this handler; the id check keeps any other view from
        // sending action 0.
        if (R.id.add_payment_method == v.getId()) {
            // action 0: add payment method
            listener.onPaymentAction(0);
        }

    }

    /**
     * Creates a new adapter on each call, so methods added before are no longer shown.
     */
    public void setPaymentMethodsAdapters(PaymentListener selector) {
        adapter = new PaymentMethodAdapter(selector);
        paymentMethodsList.setAdapter(adapter);
    }

    /**
     * The list must not be null. An empty list adds nothing but still switches the ViewSwitcher to
     * its second child.
     */
    public void addPaymentMethods(List<PaymentMethod> paymentMethods) {
        if (paymentMethods.size() > 0) {
            adapter.addPaymentMethods(paymentMethods);
        }
        viewSwitcher.setDisplayedChild(1);
    }


    /**
     * Does nothing when the view is VISIBLE or INVISIBLE, so repeated calls do not restart the
     * slide-in.
     */
    public void showWithAnimation() {
        if (getVisibility() == View.GONE) {
            // Visible before the animation starts: a GONE view is not drawn, so its animation
            // would never start.
            setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.bt_slide_in_up);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the finished animation leaves the view drawn at its layout
                    // position.
                    PaymentView.this.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
        }

    }

    /**
     * Unlike showWithAnimation, this runs whatever the current visibility.
     */
    public void hideWithAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.bt_slide_out_down);
        // Fill-after keeps the slid-out state drawn until onAnimationEnd sets GONE and clears the
        // animation, so the view does not jump back before it disappears.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                PaymentView.this.setVisibility(View.GONE);
                PaymentView.this.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        startAnimation(animation);
    }
}
