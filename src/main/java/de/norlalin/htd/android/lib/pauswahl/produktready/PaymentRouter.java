/*
 * Routes a chosen payment type to a chain of fragments, which are shown through the hosting
 * activity cast to Navigator. Credit card goes to openPaymentFragment. PayPal Express and MNO go
 * to openDirectPayment. Any other type shows an update-app toast. Both flows can first show
 * CheckMobileNumberFragment, whose MerchantIdListener callbacks choose the next screen: a login
 * screen on success, or a payment or PIN screen on failure. The pin and mnoEnabled flag are fixed
 * at construction and apply to every routed payment.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.oauth.LoginWebFragment;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;
import de.norlalin.htd.android.lib.navigation.model.LoginNavModel;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;
import de.norlalin.htd.android.payment.logpay.MerchantIdListener;
import de.norlalin.htd.android.payment.logpay.ui.CCDirectPaymentFragment;
import de.norlalin.htd.android.payment.logpay.ui.CheckMobileNumberFragment;

/**
 * Handles payment navigation flow based on selected payment type.
 * Supports PayPal Express, Credit Card, and MNO payment options.
 */
public class PaymentRouter {

    /**
     * Inverts the paths: when false, the credit card path checks the mobile number first and MNO
     * opens direct payment. When true, credit card skips the check and MNO shows the update toast.
     */
    private final boolean mnoEnabled;
    private final String pin;

    public PaymentRouter(String pin, boolean mnoEnabled) {
        this.pin = pin;
        this.mnoEnabled = mnoEnabled;
    }

    /**
     * Routes the payment flow based on the selected payment type.
     *
     * @param activity the parent activity
     * @param price    the price information
     * @param ticket   the ticket identifier
     * @param type     the payment type
     */
    public void routePayment(FragmentActivity activity,
                             PriceInfo price,
                             String ticket,
                             String type) {
        // A switch on a String throws NullPointerException for a null type, so callers must pass a
        // non-null value.
        switch (type) {
            case "DIRECT_PAYMENT_CREDIT_CARD":
                openPaymentFragment((Activity) activity, price, ticket, pin);
                break;

            case "DIRECT_PAYMENT_PAYPAL_EXPRESS":
                openDirectPayment(activity, "DIRECT_PAYMENT_PAYPAL_EXPRESS", price);
                break;

            case "DIRECT_PAYMENT_MNO":
                if (!mnoEnabled) {
                    openDirectPayment(activity, "DIRECT_PAYMENT_MNO", price);
                } else {
                    showUpdateAppMessage(activity);
                }
                break;

            default:
                showUpdateAppMessage(activity);
                break;
        }
    }

    /**
     * Opens the credit card payment flow.
     * Checks the mobile number first unless mnoEnabled is set.
     */
    private void openPaymentFragment(Activity activity,
                                     PriceInfo price,
                                     String ticket,
                                     String pin) {
        Bundle args = buildArguments(price, ticket, pin);
        // The activity must implement Navigator, or this cast throws ClassCastException.
        Navigator navigator = (Navigator) activity;

        // The args bundle is built once and captured by the callback, so onFailure adds "number"
        // to the same bundle that carries currency, price, ticket and the optional pin.
        if (!mnoEnabled) {
            CheckMobileNumberFragment fragment = new CheckMobileNumberFragment();
            fragment.setPaymentHandler(new MerchantIdListener() {
                @Override
                public void onSuccess(String phone) {
                    // On a confirmed number, the user goes to web login with navTo "ccd", and the
                    // price, currency, ticket and pin travel in a LoginNavModel instead of the
                    // args bundle.
                    LoginArguments loginArgs = new LoginArguments.Builder()
                            .setMessage(activity.getString(R.string.msg_login_with_pin))
                            .setTel(phone)
                            .setNavTo("ccd")
                            .setNavigationModel(
                                    new LoginNavModel(
                                            price.getCurrency(),
                                            price.getPrice(),
                                            ticket,
                                            pin))
                            .build();
                    LoginWebFragment loginFragment = LoginWebFragment.Companion.newInstance(loginArgs);
                    Switch2FragmentsArguments switchArgs = new Switch2FragmentsArguments.Builder()
                            .setFlag(Boolean.TRUE)
                            .build();
                    navigator.switchFragment(loginFragment, switchArgs);
                }

                @Override
                public void onFailure(String phone) {
                    // Backs out of the number-check screen first, so the card fragment replaces it
                    // rather than stacking on top of it.
                    activity.onBackPressed();
                    Fragment fragment = new CCDirectPaymentFragment();
                    args.putString("number", phone);
                    fragment.setArguments(args);
                    navigator.showFragment(fragment);
                }
            });
            navigator.showFragment(fragment);
        } else {
            // With mnoEnabled set, no phone number is known, so the card fragment's arguments lack
            // the "number" key.
            Fragment fragment = new CCDirectPaymentFragment();
            fragment.setArguments(args);
            navigator.showFragment(fragment);
        }
    }

    /**
     * Opens the direct payment flow for PayPal or MNO.
     * Handles phone number check and navigation based on payment mode.
     */
    private void openDirectPayment(FragmentActivity context,
                                   String mode,
                                   PriceInfo price) {
        Navigator navigator = (Navigator) context;
        CheckMobileNumberFragment fragment = new CheckMobileNumberFragment();

        fragment.setPaymentHandler(new MerchantIdListener() {
            @Override
            public void onSuccess(String phone) {
                LoginFragment loginFragment = LoginFragment.newInstance(
                        new LoginArguments.Builder()
                                .setMessage(context.getString(R.string.msg_login_with_pin))
                                .setTel(phone)
                                .setNavTo("back")
                                .build());
                // Pops the top back-stack entry before showing login, so the login screen replaces
                // the number check.
                context.getSupportFragmentManager().popBackStack();
                navigator.showFragment(loginFragment);
            }

            @Override
            public void onFailure(String phone) {
                Fragment next = null;
                Bundle args = new Bundle();

                // Only the two modes passed by routePayment are handled; any other mode would
                // leave next null at setArguments.
                if (mode.equals("DIRECT_PAYMENT_MNO")) {
                    args.putString("mobile_number", phone);
                    next = new RequestPinFragment();
                    // Only the MNO branch pops the back stack. The PayPal branch stacks the card
                    // fragment above the number check.
                    context.getSupportFragmentManager().popBackStack();
                } else if (mode.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
                    args.putString("number", phone);
                    // Mode 1 plus the total price text distinguish this PayPal use of
                    // CCDirectPaymentFragment from the credit card path, which passes the plain
                    // price and a ticket.
                    args.putInt("mode", 1);
                    args.putString("currency", price.getCurrency());
                    args.putString("price", price.getTotalPriceText());
                    next = new CCDirectPaymentFragment();
                }

                next.setArguments(args);
                navigator.showFragment(next);
            }
        });

        navigator.showFragment(fragment);
    }

    /**
     * Shows a message prompting the user to update the app.
     */
    private void showUpdateAppMessage(FragmentActivity activity) {
        Toast.makeText(activity, R.string.msg_update_app, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the arguments bundle for payment fragments.
     */
    @NonNull
    private Bundle buildArguments(PriceInfo price, String ticket, String pin) {
        // Keys are added only when their values are usable. A null price omits "currency" and
        // "price", and a null or empty pin omits "pin". "ticket" is always put, even when it is
        // null.
        Bundle args = new Bundle();

        if (price != null) {
            args.putString("currency", price.getCurrency());
            args.putString("price", price.getPrice());
        }

        args.putString("ticket", ticket);

        if (!TextUtils.isEmpty(pin)) {
            args.putString("pin", pin);
        }

        return args;
    }
}
