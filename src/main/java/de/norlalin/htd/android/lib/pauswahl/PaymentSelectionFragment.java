/*
 * Drives the purchase screen for the ticket held in ConnectorRouter's shared selection: it loads a
 * price, lets the user pick or change a payment method, then starts the purchase through one of
 * several payment paths. Each network call is launched with this fragment as session, and every
 * answer comes back through onResult, which switches on the process name and often launches the
 * next request. For example, a payment-method answer triggers the direct-method fetch, and a
 * merchant-id answer opens Google Pay, whose result returns in onActivityResult. The fields
 * selectedOption, selectedPayment and couponPayment carry state between these steps and must be
 * set before the purchase methods read them.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsUtils;
import de.norlalin.htd.android.lib.api.oauth.LoginWebFragment;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dialog.CouponDialogs;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintAuthenticator;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.ErrorResponse;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.FilterSet;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamDescriptor;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceAgInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.pauswahl.produktready.Credentials;
import de.norlalin.htd.android.lib.pauswahl.produktready.PaymentRouter;
import de.norlalin.htd.android.lib.pauswahl.produktready.ProductReadyOptions;
import de.norlalin.htd.android.lib.produktready.ProcessDialogHandler;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentActionListener;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.DirectPaymentMethodAdapter;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.PositionListener;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProduktReadyView;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.lib.payment.PaymentHelper;
import de.norlalin.htd.android.payment.PaymentMethod;
import de.norlalin.htd.android.payment.PaymentMethodsResponse;
import de.norlalin.htd.android.payment.gpay.GPayRequestFactory;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.payment.logpay.Outcome;
import de.norlalin.htd.android.payment.logpay.ResultHandler;
import de.norlalin.htd.android.payment.logpay.ResultListener;
import de.norlalin.htd.android.payment.logpay.model.PaymentMethodType;
import de.norlalin.htd.android.payment.logpay.ui.AddPaymentFragment;
import de.norlalin.htd.android.payment.logpay.ui.RegisterUserFragment;
import de.norlalin.htd.android.payment.logpay.ui.ThreeDsDialogFragment;
import de.norlalin.htd.android.payment.paypal.PayPalHelper;
import de.norlalin.htd.android.payment.paypal.PayPalNonceData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Screen controller that reacts to clicks on the product view, the payment sheet, the
 * direct-payment buttons and the filter list, and to every finished network process.
 */
public class PaymentSelectionFragment extends BaseFragment implements DownloadCallback, AdapterView.OnItemClickListener, PaymentListener, PaymentActionListener, PositionListener, DirectPaymentMethodAdapter.OnPaymentClickListener {
    public ProduktReadyView productReadyView;
    public ListView selectListView;
    public PaymentView paymentView;

    /**
     * Method the next purchase uses; set by handlePaymentMethods (first entry), onPaymentResult,
     * startDirectPayment or the coupon split dialog, and cleared in onDestroyView.
     */
    public PaymentMethod selectedPayment;
    /**
     * Holds the coupon when it does not cover the price; a non-null value whose payment system is
     * "COUPON" makes every purchase path subtract or flag the coupon.
     */
    public PaymentMethod couponPayment;

    /**
     * PIN-carrying state written to the saved-instance bundle in onSaveInstanceState and read back
     * in onCreate.
     */
    public Credentials productReadyState = new Credentials();

    /**
     * Its getRequireTerms() value comes from isLoggedIn() when the view is created, so throughout
     * this class it selects the logged-in or guest branch.
     */
    public ProductReadyOptions loginState;
    public ProcessDialogHandler progressHandler;

    /**
     * Product id returned by buildParameterText once a price answer carries a filter set; handed
     * to PaymentRouter for guest and credit-card routing.
     */
    public String productId;

    /**
     * Keeps the pre-purchase notice to one showing per fragment instance.
     */
    public boolean vrrNoticeShown = false;

    /**
     * Latest price answer; null until a price process returns, and the purchase starters check it
     * before use.
     */
    public PriceInfo selectedOption;
    /**
     * Parameter the server still wants chosen; when non-null the filter list replaces the product
     * view.
     */
    public ParamDescriptor selectedFilter;

    /**
     * Rows for the filter list, each with "icon", "title" and "filterpos" keys; rebuilt by
     * buildFilterItems and read back by onItemClick.
     */
    public ArrayList<HashMap<String, Object>> filterItems = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_produkt_ready_new, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The terms flag is fed the login state here; every later getRequireTerms() check depends
        // on this value.
        loginState = new ProductReadyOptions.ProductReadyOptionsBuilder()
                .setRequireTerms(isLoggedIn())
                .build();

        productReadyView = (ProduktReadyView) findViewOf(R.id.produkt_ready_view);

        productReadyView.setVisibilityFavoritBtn(getActivity(), loginState);
        productReadyView.setVisibilityVfdBtn(ConnectorRouter.getSelection());
        productReadyView.setClickListener(this);
        // A touch on the product view while the payment sheet is open closes the sheet on
        // ACTION_DOWN and resets the system listener; returning false lets the touch continue to
        // the view's own handling.
        productReadyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(paymentView.getVisibility() == View.VISIBLE) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        paymentView.hideWithAnimation();
                        final SystemListener systemHandler = getSystemListener();
                        if (systemHandler != null) {
                            systemHandler.reset();
                        }
                    }
                }
                return false;
            }
        });

        // Progress dialogs are tied to the product view's buy-with-method listener; hideProgress
        // dismisses them.
        progressHandler = new ProcessDialogHandler(productReadyView.getBuyWithPaymentMethodListener());

        selectListView = view.findViewById(R.id.select_listview);

        paymentView = view.findViewById(R.id.payments_view);
        paymentView.setPaymentMethodsAdapters(this);
        // Starts hidden; onActivityCreated decides visibility from the login state.
        paymentView.setVisibility(View.GONE);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters here: the parameter text and favorite state are drawn from the current
        // selection before the price request goes out, and the payment-method fetch runs last so
        // its answer can pre-select a method.
        super.onActivityCreated(savedInstanceState);

        final Ticket2 ticket = ConnectorRouter.getSelection();
        productReadyView.buildParameterText(ticket);

        updateAgbAcceptance();

        updateFavoriteState(ticket);

        fetchPriceInfo();

        new ProductReadyOptions.ProductReadyOptionsBuilder().applyTo(loginState);

        updateBuyButton(selectedPayment);

        paymentView.setVisibleWithListener(loginState.getRequireTerms(), this);

        // Logged-in users first load their stored methods, whose answer then chains into the
        // direct-method fetch; guests go straight to the organisation's direct methods.
        if (loginState.getRequireTerms()) {
            fetchPaymentMethods();
        } else {
            fetchDirectPaymentMethods();
        }

        LogPayManager.getInstance().loadOrganisationFeatures(getContext());
        showValidityNotice();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 991 is the request code passed to AutoResolveHelper.resolveTask in startGooglePay, so
        // only Google Pay results are handled here.
        if (requestCode == 991) {
            // -1: Activity.RESULT_OK, 1: AutoResolveHelper.RESULT_ERROR
            if (resultCode == -1) {
                final PaymentData paymentData = PaymentData.getFromIntent(data);
                if (paymentData != null) {
                    // The coupon flag tells the purchase that part of the price is covered by the
                    // coupon chosen in the split dialog.
                    boolean usedCoupon = couponPayment != null && couponPayment.getPaymentSystem().equals("COUPON");
                    PaymentHelper.INSTANCE.purchaseGooglePay(this, paymentData, CredentialStore.getStoredPin(), usedCoupon);
                }
            } else if (resultCode == 1) {
                final Status status = AutoResolveHelper.getStatusFromIntent(data);
                if (status != null) {
                    String statusMessage = status.getStatusMessage();
                    // A blank status message is replaced by a generic Google Pay error text before
                    // the dialog is shown.
                    String message = StringUtils.isBlank(statusMessage) ? getString(R.string.err_gpay_something_wrong) : statusMessage;
                    InfoDialogs.showInfoWithAction(getContext(), message, null);
                }
            }
        }
    }

    /**
     * Removes the Google Pay entry when Play services are missing or the readiness check answers
     * false, then hands the list to the product view; with Google Pay available the list is only
     * set inside the asynchronous callback.
     */
    public final void setupDirectPaymentMethods() {
        final ArrayList<PaymentMethodType> methods = ProcessDataHandler.getPaymentMethodTypes();
        final PaymentMethodType googlePay = new PaymentMethodType("DIRECT_PAYMENT_GOOGLE_PAY");
        if (methods.contains(googlePay)) {
            boolean supported = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
            if (supported) {
                final GPayRequestFactory requestFactory = new GPayRequestFactory();
                requestFactory.checkReadyToPay(getActivity(), new ResultHandler<Boolean>() {
                    @Override
                    public void onResult(Boolean aBoolean) {
                        if (!aBoolean) {
                            methods.remove(googlePay);
                        }
                        productReadyView.setDirectPaymentMethodsList(methods, PaymentSelectionFragment.this);
                    }
                });
            } else {
                methods.remove(googlePay);
                productReadyView.setDirectPaymentMethodsList(methods, this);
            }
        } else {
            productReadyView.setDirectPaymentMethodsList(ProcessDataHandler.getPaymentMethodTypes(), this);
        }
    }

    /**
     * Skipped for WSW_ABO tickets. Logged-in users get the user process with their stored PIN as
     * client id; guests get the organisation process with no client id and caching on. Both send
     * the organisation id as payload, and the answer leads to setupDirectPaymentMethods.
     */
    public void fetchDirectPaymentMethods() {
        final Ticket2.TicketKind tickKind = ConnectorRouter.getSelection().detectKind();
        if (tickKind != Ticket2.TicketKind.WSW_ABO) {
            final String clientId = loginState.getRequireTerms() ? CredentialStore.getStoredPin() : null;
            final String method = "<orgId>" + VerbundHolder.getVerbundId() + "</orgId>";

            final String processName = loginState.getRequireTerms() ? "web.FetchUserDirectPaymentProcess" : "web.FetchOrgDirectPaymentProcess";
            NetworkRequest.NetworkRequestBuilder networkRequestBuilder = new NetworkRequest.NetworkRequestBuilder()
                    .setSession(this)
                    .setProcessName(processName)
                    .setPayload(method)
                    .setClientId(clientId)
                    .disableAuthentication();

            if (!loginState.getRequireTerms()) {
                networkRequestBuilder.enableCache();
            }

            RequestLauncher.launch(networkRequestBuilder.build());
        }
    }

    /**
     * WSW_ABO tickets use the subscription process; all other kinds use the unified payment-method
     * request, and both answers are handled by handlePaymentMethods.
     */
    public final void fetchPaymentMethods() {
        final Ticket2 ticket = ConnectorRouter.getSelection();
        final Ticket2.TicketKind ticketKind = ticket.detectKind();
        if (ticketKind != Ticket2.TicketKind.WSW_ABO) {
            RequestLauncher.launch(ProcessRequestFactory.fetchPaymentMethodsUnified(this).build());
        } else {
            fetchAboPaymentMethods();
        }
    }

    /**
     * Sends the organisation id under a selectedOrgId tag with the stored PIN as client id.
     */
    public final void fetchAboPaymentMethods() {
        final String method = "<selectedOrgId>" + VerbundHolder.getVerbundId() + "</selectedOrgId>";
        NetworkRequest networkRequest = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("abo.FetchAboPaymentMethodsProcess")
                .setPayload(method)
                .setClientId(CredentialStore.getStoredPin())
                .build();
        RequestLauncher.launch(networkRequest);
    }

    /**
     * Called again after every change to the selection (date, filter choice), so the displayed
     * price always follows ConnectorRouter's current ticket.
     */
    public final void fetchPriceInfo() {
        final Ticket2 selection = ConnectorRouter.getSelection();
        final Ticket2.TicketKind ticketKind = selection.detectKind();
        final String processName;
        if (ticketKind == Ticket2.TicketKind.WSW_ABO) {
            processName = "generic.AboPreisAuskunftProzess";
        } else {
            processName = "generic.PreisAuskunftProzess";
        }
        // The payload wraps a fixed output-portal element and the XML string carried as the second
        // value of the selection's tracking pair inside an fbe element.
        final String method = "<fbe>" + "<ausgabePortal>" + "<handyTicketPortal />" + "</ausgabePortal>" + (String) selection.toTrackingParams().second + "</fbe>";

        NetworkRequest networkRequest = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName(processName)
                .setPayload(method)
                .build();
        RequestLauncher.launch(networkRequest);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();

        // Also dismisses any dialog opened by progressHandler, so both progress displays close
        // together.
        progressHandler.dismissDialog();
    }

    @Override
    public void onPaymentAction(int action) {
        // Action 0 opens the add-payment screen unless the stored payment-method answer reports
        // the required types are already present, in which case a limit error is shown; action 1
        // only resets the system listener.
        switch (action) {
            case 0:
                final PaymentMethodsResponse data = ProcessDataHandler.getPaymentMethods();
                final boolean hasReachedLimit = data != null && data.hasRequiredPaymentTypes();
                if (hasReachedLimit) {
                    ErrorDialogs.showPaymentLimit(getActivity());
                } else {
                    navigateTo(new AddPaymentFragment());
                }
                break;
            case 1:
                final SystemListener systemHandler = getSystemListener();
                if (systemHandler != null) {
                    systemHandler.reset();
                }
                break;
        }
    }

    @Override
    public void onPaymentMethodClick(final PaymentMethodType type) {
        StringCallback callback = new StringCallback() {
            @Override
            public void onResult(String pin) {
                startDirectPayment(pin, type);
            }
        };

        if (loginState.getRequireTerms()) {
            final String pin = getStoredPin();
            if (StringUtils.isValid(pin)) {
                productReadyState.setPin(pin);
                startDirectPayment(pin, type);
            } else {
                FingerprintAuthenticator.launch(getActivity(), callback);
            }
        } else {
            startDirectPayment("", type);
        }
    }

    /**
     * Branches on the direct-payment type id; a type id other than PayPal Express, credit card or
     * Google Pay does nothing. The Google Pay branch only asks for the merchant id; the purchase
     * continues when that answer reaches onResult.
     */
    public final void startDirectPayment(String pin, PaymentMethodType type) {
        final String typeId = type.getType();

        boolean loggedIn = loginState.getRequireTerms();

        if (typeId.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
            if (loggedIn) {
                // Replaces the selected method with a freshly built PAYPAL node so the later
                // purchase call sees PayPal as its method.
                selectedPayment = new PaymentMethod(PaymentMethod.Companion.createPaymentMethodNode("PAYPAL"));
                startPayPal(pin);
            } else {
                openLogin();
            }
        } else if (typeId.equals("DIRECT_PAYMENT_CREDIT_CARD")) {
            if (!loggedIn) {
                openLogin();
            } else {
                PaymentRouter paymentRouter = new PaymentRouter(pin, true);
                paymentRouter.routePayment(getActivity(), selectedOption, productId, "DIRECT_PAYMENT_CREDIT_CARD");
            }
        } else if (typeId.equals("DIRECT_PAYMENT_GOOGLE_PAY")) {
            if (loggedIn) {
                LogPayManager.getInstance().fetchMerchantId(this);
            } else {
                openLogin();
            }
        }
    }

    /**
     * Builds the Google Pay request for the amount due and lets AutoResolveHelper open the sheet;
     * the outcome returns to onActivityResult under request code 991. With a coupon, the amount is
     * the price minus the coupon balance, so a price of 5.00 and a balance of 2.00 requests 3.00.
     */
    public final void startGooglePay(String merchantId) {
        boolean usedCoupon = couponPayment != null && couponPayment.getPaymentSystem().equals("COUPON");
        String targetPriceText = selectedOption.getTotalPriceText();
        if (usedCoupon) {
            targetPriceText = selectedOption.getPriceDecimal().subtract(couponPayment.getBalanceAsDecimal()).toString();
        }
        GPayRequestFactory paymentRequestFactory = new GPayRequestFactory();
        AutoResolveHelper.resolveTask(paymentRequestFactory.createPaymentsClient(getActivity())
                .loadPaymentData(PaymentDataRequest.fromJson(paymentRequestFactory.buildPaymentDataRequest(targetPriceText, merchantId).toString())),
                getActivity(), 991);
    }

    /**
     * Logged-in users go through the PayPal SDK: an authorize request for the amount due (reduced
     * by the coupon balance as in startGooglePay) returns a nonce, which purchaseTicket sends with
     * the selected option and method. Guests are routed through PaymentRouter without a PIN
     * instead.
     */
    public final void startPayPal(String pin) {
        if (selectedOption == null) {
            ErrorDialogs.showTicketPrice(getContext());
            return;
        }

        boolean loggedIn = loginState.getRequireTerms();
        if (loggedIn) {
            boolean hasCoupon = couponPayment != null && couponPayment.getPaymentSystem().equals("COUPON");
            try {
                String priceText = selectedOption.getTotalPriceText();

                if (hasCoupon) {
                    priceText = selectedOption.getPriceDecimal().subtract(couponPayment.getBalanceAsDecimal()).toString();
                }

                PayPalRequest request = new PayPalRequest(priceText)
                        .intent("authorize")
                        .userAction("commit")
                        .currencyCode(selectedOption.getCurrency());

                final boolean couponFlag = hasCoupon;
                PayPalHelper.NonceCallback nonceCallback = new PayPalHelper.NonceCallback() {
                    @Override
                    public void onSuccess(PayPalAccountNonce payPalAccountNonce) {
                        PaymentHelper.INSTANCE.purchaseTicket(PaymentSelectionFragment.this, ConnectorRouter.getSelection(), selectedOption, selectedPayment, pin, couponFlag, new PayPalNonceData(payPalAccountNonce.getNonce(), null));
                    }

                    @Override
                    public void onFailure(String message) {
                        String errorMessage;
                        if (StringUtils.isBlank(message)) {
                            errorMessage = getString(R.string.err_msg_please_try_later);
                        } else {
                            errorMessage = message;
                        }
                        ErrorDialogs.showErrorMessage(getContext(), errorMessage);
                    }
                };

                PayPalHelper.launchPayPal(getActivity(), this, request, nonceCallback, "CHECKOUT");
            } catch (java.lang.NoClassDefFoundError ex) {
                ErrorDialogs.showPaypalMissing(getContext());
            }

        } else {
            PaymentRouter paymentRouter = new PaymentRouter(null, false);
            paymentRouter.routePayment(getActivity(), selectedOption, productId, "DIRECT_PAYMENT_PAYPAL_EXPRESS");
        }

    }

    @Override
    public void onPaymentResult(PaymentMethod method) {
        if (paymentView.getVisibility() == View.VISIBLE) {
            paymentView.hideWithAnimation();
        }

        final SystemListener systemHandler = this.getSystemListener();
        if (systemHandler != null) {
            systemHandler.reset();
        }

        selectedPayment = method;
        showPrice(selectedOption);

        updateBuyButton(selectedPayment);

        if (selectedPayment.getType().equals("DIRECT_PAYMENT_CREDIT_CARD")) {
            startPurchase();
        } else if (selectedPayment.getType().equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
            startPayPal(getStoredPin());
        }
    }

    /**
     * Guests get a plain button whose visibility depends on the manifest's
     * alternative-registration flag; logged-in users get the method text, or state 2 when no
     * method is selected.
     */
    public final void updateBuyButton(PaymentMethod method) {
        if (!loginState.getRequireTerms()) {
            final ManifestConfig manifestConfig = ManifestConfig.getInstance(getContext());
            productReadyView.setBuyButtonState(manifestConfig.isAlternativeRegistrationButton() ?  View.INVISIBLE : View.VISIBLE, ThemeStyler.getButtonColor(getContext()));
        } else {
            if (method != null) {
                productReadyView.setBuyButtonState(1, formatPaymentText(method));
            } else {
                productReadyView.setBuyButtonState(2);
            }
        }
    }

    @Override
    public void onPositionSelected(int position) {
        LogHelper.debug("ProduktReady", "onProduktReadyClick()");

        switch (position) {
            case 0:
                startPurchase();
                break;
            case 1:
                final Ticket2 selection = ConnectorRouter.getSelection();
                final KvpEntry peruserKvp = selection.toTicketEntry();
                if (peruserKvp != null) {
                    final HandyTicketDatabase dataBase = HandyTicketDatabase.getInstance(getActivity());
                    // A true result shows the saved toast; a false one removes the entry found
                    // again by findFavoriteId, so the same position acts as a toggle.
                    boolean exists = dataBase.storeFavorite(peruserKvp);
                    if (exists) {
                        productReadyView.setFavoritState(1);
                        Toast.makeText(getActivity(), getString(R.string.msg_TicketFavoritGespeichert), Toast.LENGTH_SHORT).show();
                    } else {
                        productReadyView.setFavoritState(0);
                        dataBase.deleteFavoriteById(dataBase.findFavoriteId(peruserKvp));
                    }
                }
                break;
            case 2:
                showPaymentMethods();
                break;
            case 4:
                navigateTo(new AddPaymentFragment());
                break;
            case 8:
                InfoDialogs.showWebInfo(getContext());
                break;
            case 9:
                final long currentValidFromMillis = ConnectorRouter.getSelection().getDateMillis();
                final Ticket2 currentSelection = ConnectorRouter.getSelection();
                final int ticketMode = currentSelection.getMode();
                // A ticket mode of 0 is treated as mode 3, and mode 3 passes DAY_OF_YEAR to the
                // dialog while every other mode passes DAY_OF_MONTH.
                int selectMode = ticketMode != 0 ? ticketMode : 3;
                int calendar = selectMode == 3 ? Calendar.DAY_OF_YEAR : Calendar.DAY_OF_MONTH;
                DateDialogs.showDateDialogWithValue(getContext(), calendar, currentValidFromMillis, new CalendarCallback() {
                    @Override
                    public void onDateSelected(Calendar calendar) {
                        // A new date changes the shared selection, so the price is requested again
                        // for it.
                        ConnectorRouter.setValidFromCalendar(calendar);
                        fetchPriceInfo();
                    }
                });
                break;
            case 3:
            case 6:
                openLogin();
                break;
            case 7:
                navigateTo(RegisterUserFragment.newInstance(new RegistrationArguments.Builder()
                        .setStartPointFromClass(PaymentSelectionFragment.class)
                        .build()));
                break;
            case 10:
                // Replaying onPaymentResult with the current method redraws the single-method
                // price and button text now that no coupon is set.
                couponPayment = null;
                onPaymentResult(selectedPayment);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index = Integer.parseInt((String) filterItems.get(position).get("filterpos"));
        Ticket2 newSelection = ConnectorRouter.getSelection();
        newSelection.setBitIndex(selectedFilter.getParamType(), index);
        ConnectorRouter.setSelection(newSelection);

        fetchPriceInfo();
    }

    //
    // Network Response Callback
    //
    @Override
    public void onResult(String processName) {
        LogHelper.info("ProduktReady", "onDataAvailable(" + processName + ")");

        productReadyView.setVisibility(View.VISIBLE);

        final ErrorResponse error = ProcessDataHandler.takeErrorResponse();
        String errorMessage = error != null ? error.getMessage() : "";
        switch (processName) {
            case "abo.FetchAboPaymentMethodsProcess":
            case "web.FetchPaymentMethodsUnifiedProcess": {
                // The direct-method fetch is chained here so it starts only after the stored
                // methods have been handled.
                handlePaymentMethods(error);
                fetchDirectPaymentMethods();
            }
            break;
            case "web.FetchUserDirectPaymentProcess":
            case "web.FetchOrgDirectPaymentProcess":
                setupDirectPaymentMethods();
                break;
            case "generic.PreisAuskunftProzess":
            case "generic.AboPreisAuskunftProzess": {
                selectListView.setVisibility(View.GONE);

                selectedOption = ProcessDataHandler.getPriceInfo();
                // A price answer either carries a parameter still to be chosen or none; both are
                // passed to showPriceResult, and the total price is stored as the ticket's note.
                selectedFilter = (selectedOption != null) ? selectedOption.getSelection() : null;
                showPriceResult(selectedFilter, selectedOption, errorMessage);

                if (selectedOption != null) {
                    final Ticket2 ticket = ConnectorRouter.getSelection();
                    ticket.setNote(selectedOption.getTotalPrice());
                }
            }
            break;
            case "generic.TicketErwerbsProzess": {
                handlePurchaseResult(processName, error);
                final PriceAgInfo priceAgInfo = ProcessDataHandler.getPriceAgInfo();
                // Only the first permission of the purchase answer is logged, and only when at
                // least one exists.
                if (priceAgInfo != null && priceAgInfo.getPermissions() != null && !priceAgInfo.getPermissions().isEmpty()) {
                    final de.norlalin.htd.android.lib.dbobj.Ticket2 ticket = priceAgInfo.getPermissions().iterator().next();
                    logPurchase(ticket, processName, errorMessage);
                }
                break;
            }
            case "logpay.FetchMerchantIdProcess": {
                final String merchantId = ProcessDataHandler.getMerchantId();
                startGooglePay(merchantId);
            }
            break;
            case "flexticket.PurchaseReducedFlexTicketProcess":
            case "generic.PurchaseProcess":
            // When the purchase answer carries a challenge URL, a 3-D Secure dialog opens and its
            // outcome goes to confirmPspData, ending this case. Without a URL, control falls
            // through to the confirm case below and the answer is handled as a finished purchase.
            case "logpay.LogpayTicketPurchaseProcess": {
                final String challengeUrl = ProcessDataHandler.takePspUrl();
                if (StringUtils.isValid(challengeUrl)) {
                    final DialogFragment dialogFragment = new ThreeDsDialogFragment(challengeUrl, new ResultListener() {
                        @Override
                        public void onResult(String payId, Outcome outcome) {
                            confirmPspData(payId, outcome);
                        }
                    });
                    // If the dialog cannot be shown, the user sees a retry message and the buy
                    // button is redrawn from the selected method.
                    try {
                        dialogFragment.show(getChildFragmentManager(), "3ds");
                    } catch (Exception ex) {
                        // dialog could not be shown
                        ErrorDialogs.showErrorMessage(getContext(), getString(R.string.err_msg_please_try_later));
                        updateBuyButton(selectedPayment);
                    }
                    break;
                }
            }
            case "logpay.LogpayPspDataConfirmProcess":
            case "paypal.PaypalTicketPurchaseProcess": {
                handlePurchaseResult(processName, error);
                final PriceAgInfo priceAgInfo = ProcessDataHandler.getPriceAgInfo();
                if (priceAgInfo != null && priceAgInfo.getPermissions() != null && !priceAgInfo.getPermissions().isEmpty()) {
                    final de.norlalin.htd.android.lib.dbobj.Ticket2 ticket = priceAgInfo.getPermissions().iterator().next();
                    logPurchase(ticket, processName, errorMessage);
                }
            }
        }
    }

    /**
     * Reports the 3-D Secure outcome under the stored PIN; the payId is HTML-encoded so its
     * characters cannot break the XML payload. The answer returns to onResult as the confirm
     * process and is handled like a finished purchase.
     */
    public final void confirmPspData(String payId, Outcome outcome) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<pspData>");
        sb.append("<status>").append(outcome.toString()).append("</status>");
        sb.append("<payId>").append(TextUtils.htmlEncode(payId)).append("</payId>");
        sb.append("</pspData>");
        final String payload = sb.toString();
        final NetworkRequest networkRequest = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("logpay.LogpayPspDataConfirmProcess")
                .setPayload(payload)
                .setClientId(CredentialStore.getStoredPin())
                .build();
        RequestLauncher.launch(networkRequest);
    }

    /**
     * An error shows a dialog that navigates back on dismiss only when the error code is 10; a
     * missing answer without an error leaves the screen unchanged. Otherwise the methods fill the
     * payment sheet, and the first one becomes selectedPayment so the buy button can name it.
     */
    public final void handlePaymentMethods(final ErrorResponse error) {
        final PaymentMethodsResponse data = ProcessDataHandler.getPaymentMethods();
        if (error != null || data == null) {
            if (error != null) {
                final ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setSubMessage("web.FetchPaymentMethodsUnifiedProcess")
                        .setTitle(error.getMessage())
                        .setListener(new DefaultDialogListener() {
                            @Override
                            public void onDismiss() {
                                final SystemListener systemCallback = getSystemListener();
                                if (systemCallback != null) {
                                    if (error.getCode() == 10) {
                                        systemCallback.onBackPressed();
                                    }
                                }
                            }
                        })
                        .build();
                ErrorDialogs.showError(model);
            }
        } else {
            final ArrayList<PaymentMethod> paymentMethods = data.getPaymentMethods();
            paymentView.addPaymentMethods(paymentMethods);

            if (paymentMethods.isEmpty()) {
                productReadyView.setBuyButtonState(2);
            } else {
                selectedPayment = paymentMethods.get(0);
                productReadyView.setBuyButtonState(1, formatPaymentText(selectedPayment));
            }
        }
    }

    /**
     * Produces "<title>: <label> <reference>", for example "Payment: Card 1234" in the format's
     * pattern, with PayPal Express shown under the PayPal label; a null method gives an empty
     * string.
     */
    public final String formatPaymentText(PaymentMethod method) {
        String referenceText = "";
        if (method != null) {
            String displaySystem = getString(method.getLabelRes());
            if (method.getType().equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
                displaySystem = getString(R.string.lbl_paypal);
            }
            referenceText = String.format("%s: %s %s", getString(R.string.title_payment), displaySystem, method.getPaymentReference());
        }
        return referenceText;
    }

    public final void logPurchase(de.norlalin.htd.android.lib.dbobj.Ticket2 purchasedTicket, String processName, String errorMessage) {
        AnalyticsEvents.logPurchase(processName, errorMessage, buildTravelParams(purchasedTicket));
    }

    @NonNull
    public final TravelParams buildTravelParams(de.norlalin.htd.android.lib.dbobj.Ticket2 ticket) {
        TravelParams.TravelParamsBuilder paramsBuilder = (TravelParams.TravelParamsBuilder) ConnectorRouter.getSelection().toTrackingParams().first;
        if (paramsBuilder != null) {
            if (selectedOption != null) {
                String _price = selectedOption.getTotalPrice();
                paramsBuilder.withValue(AnalyticsUtils.parseDecimal(TextUtils.isEmpty(_price) ? selectedOption.getPrice() : _price));
            }
            paramsBuilder.withFavorite(productReadyView.isFavorite());
            if (ticket != null) {
                paramsBuilder.withStartDate(ticket.getValidFrom())
                        .withEndDate(ticket.getValidUntil());
            }
            return paramsBuilder.build();
        }
        return new TravelParams.TravelParamsBuilder().build();
    }

    /**
     * A dialog appears only when the error carries a non-blank message, and its dismissal
     * navigates back for code 10; otherwise clip tickets trigger a broadcast and the menu switches
     * to the purchased-tickets item.
     */
    public final void handlePurchaseResult(String processName, ErrorResponse error) {
        if (error != null && StringUtils.isValid(error.getMessage())) {
            final ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(processName)
                    .setTitle(error.getMessage())
                    .setMessage(getString(R.string.msg_FehlerVerarb))
                    .setListener(new DefaultDialogListener() {
                        @Override
                        public void onDismiss() {
                            final SystemListener systemCallback = getSystemListener();
                            if (systemCallback != null) {
                                if (error.getCode() == 10) {
                                    systemCallback.onBackPressed();
                                }
                            }
                        }
                    })
                    .build();
            ErrorDialogs.showError(model);

            // Redraws the buy button from the selected method after the error dialog opens.
            updateBuyButton(selectedPayment);
        } else {
            final Ticket2 selection = ConnectorRouter.getSelection();
            if (selection.isClipTicket()) {
                sendClipTicketBroadcast();
            }

            final Navigator nm = getNavigationListener();
            if (nm != null) {
                nm.selectMenuItem(R.id.btn_GekaufteTickets);
            }
        }

    }

    /**
     * Decides what the price answer shows. With no error and an available ticket, a pending
     * parameter swaps the product view for the selection list; otherwise the filter set is written
     * into the selection, the product id is rebuilt, and price and valid-from are drawn.
     * Unavailable tickets and error messages both hide the tariff note.
     */
    public final void showPriceResult(ParamDescriptor selection, PriceInfo info, String errorMessage) {
        if (errorMessage.length() == 0) {
            if (info != null && info.isAvailable()) {
                if (selection != null) {
                    productReadyView.setVisibility(View.GONE);
                    selectListView.setVisibility(View.VISIBLE);
                    showSelectionList(selectListView, selection);
                } else {
                    if (info.getSet() != null) {
                        FilterSet filterSet = info.getSet();
                        final Ticket2 ticket = applyFilterSet(filterSet);
                        productId = productReadyView.buildParameterText(ticket);
                    }

                    showPrice(info);
                    productReadyView.setValidFromAndNote(formatValidFrom(info.getVfdText()), info.getDisplayText());
                }
            } else {
                ErrorDialogs.showTicketUnavailable(getActivity());
                productReadyView.hideTariffNote();
            }
        } else {
            final ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage("web.RegisterProzess")
                    .setTitle(errorMessage)
                    .setMessage(getString(R.string.msg_FehlerVerarb))
                    .build();
            ErrorDialogs.showError(model);
            productReadyView.hideTariffNote();
        }
    }

    /**
     * Builds "<label> <total> <currency> <suffix>". For WSW_ABO tickets a non-blank param01 also
     * replaces the ticket header. The suffix reads the selectedOption field, not the passed info.
     */
    public final void showPrice(PriceInfo info) {
        if (info != null) {
            String price = getString(R.string.lbl_Preis) + " " + info.getTotalPrice() + " " + info.getCurrency() + " " + getPriceSuffix();
            productReadyView.setPrice(0, price);

            final Ticket2 ticket = ConnectorRouter.getSelection();
            final Ticket2.TicketKind kind = ticket.detectKind();
            if (kind.equals(Ticket2.TicketKind.WSW_ABO)) {
                final String paramOne = info.getParam01();
                if (StringUtils.isValid(paramOne)) {
                    productReadyView.setTicketHeader(paramOne);
                }
            }
        }
    }

    // Writes the set's filter positions into the current selection
    public final Ticket2 applyFilterSet(FilterSet filterSet) {
        // Each field of -1 is skipped, so only positions the server supplied overwrite the
        // selection. For example, area 2 with all others -1 changes only the area index.
        final Ticket2 ticket = ConnectorRouter.getSelection();
        if (filterSet.area != -1) {
            ticket.setBitIndex(ParamDescriptor.parseParamType("area"), filterSet.area);
        }
        if (filterSet.time != -1) {
            ticket.setBitIndex(ParamDescriptor.parseParamType("time"), filterSet.time);
        }
        if (filterSet.user != -1) {
            ticket.setBitIndex(ParamDescriptor.parseParamType("user"), filterSet.user);
        }
        if (filterSet.quality != -1) {
            ticket.setBitIndex(ParamDescriptor.parseParamType("qual"), filterSet.quality);
        }
        if (filterSet.comfort != -1) {
            ticket.setBitIndex(ParamDescriptor.parseParamType("comf"), filterSet.comfort);
        }
        ConnectorRouter.setSelection(ticket);
        return ticket;
    }

    /**
     * Needs selectedOption with at least one value map entry. Only logged-in users whose first
     * entry has non-blank values under keys "21" and "22" get the remaining-count text; every
     * other case gives an empty string.
     */
    public final String getPriceSuffix() {
        final boolean loggedIn = loginState.getRequireTerms();

        HashMap<String, String> firstValue = selectedOption.getValueMap().iterator().next();

        final String paramType21Count = firstValue.get("21");
        final String paramType22Count = firstValue.get("22");

        if (loggedIn && !StringUtils.isBlank(paramType21Count) && !StringUtils.isBlank(paramType22Count)) {
            return getString(R.string.lbl_multitrack_ticket_left, paramType21Count, paramType22Count);
        }
        return "";
    }

    @Override
    public void logBackPressed() {
        if (paymentView.getVisibility() == View.VISIBLE) {
            paymentView.hideWithAnimation();
            final SystemListener systemCallback = getSystemListener();
            if (systemCallback != null) {
                systemCallback.reset();
            }
        }
    }

    /**
     * The flag is set only when config text exists, so a screen without notice text checks again
     * on the next call.
     */
    public final void showValidityNotice() {
        if (vrrNoticeShown) {
            return;
        }

        final AppConfig appConfig = AppConfig.getInstance(getContext());
        String text = appConfig.getTextBeforeBuyFromInfo();
        if (StringUtils.isValid(text)) {
            vrrNoticeShown = true;
            MessageDialogs.createMessageDialog(getActivity(), getString(R.string.title_Informations), text, "DO_NOT_SHOW_VRR_ADAPT_TICKET_VALIDITY");
        }
    }

    @NonNull
    public final String formatValidFrom(String vfdText) {
        String validFrom = getText(R.string.msg_GueltigAb) + " ";
        if (vfdText.length() != 0) {
            Calendar validCalendar = DateUtil.parseXmlDateTime(vfdText);
            validFrom = validFrom + loginState.formatDate(validCalendar);
        } else {
            validFrom = validFrom + getText(R.string.msg_Sofort);
        }
        return validFrom;
    }

    /**
     * Favorites apply only to NORMAL tickets. A ticket that cannot produce an entry, or any other
     * kind, gets state -1; an existing favorite gets state 1, and a normal ticket that is not
     * stored leaves the state untouched.
     */
    public final void updateFavoriteState(Ticket2 ticket2) {
        if (ticket2.detectKind() == Ticket2.TicketKind.NORMAL) {
            Ticket2 ticket = ConnectorRouter.getSelection();
            KvpEntry peruserKvp = ticket.toTicketEntry();
            if (peruserKvp != null) {
                HandyTicketDatabase dataBase = HandyTicketDatabase.getInstance(getActivity());
                if (dataBase.existsFavorite(peruserKvp)) {
                    productReadyView.setFavoritState(1);
                }
            } else {
                productReadyView.setFavoritState(-1);
            }
        } else {
            productReadyView.setFavoritState(-1);
        }
    }

    /**
     * Fills the list from the parameter's filter, makes this fragment the click handler, titles
     * the header with the parameter and shows its hint in an info dialog.
     */
    public final void showSelectionList(ListView listView, ParamDescriptor paramDescriptor) {
        buildFilterItems(paramDescriptor);
        SimpleAdapter itemListAdapter = new SimpleAdapter(getActivity(), filterItems, R.layout.menu_row, new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user});
        listView.setAdapter(itemListAdapter);
        listView.setOnItemClickListener(this);

        setHeaderTitle(paramDescriptor.getTitle());

        InfoDialogs.createInfoDialog(getActivity(), paramDescriptor.getHint());
    }

    /**
     * Reads the filter string as one flag per position: for "0101" only positions 1 and 3 become
     * rows, carrying filterpos "1" and "3" and the configured titles for those items.
     */
    public final void buildFilterItems(ParamDescriptor verkaufsSelection) {
        filterItems = new ArrayList<>();
        for (int i = 0; i < verkaufsSelection.getFilter().length(); i++) {
            if (verkaufsSelection.getFilter().charAt(i) == '1') {
                HashMap<String, Object> item = new HashMap<>();
                item.put("icon", R.drawable.ic_eintrag);
                item.put("filterpos", String.valueOf(i));
                item.put("title", AppConfig.getInstance(getActivity()).getItem(verkaufsSelection.getParamType(), i).getTitle());
                filterItems.add(item);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setHeaderTitle(getString(R.string.title_SieMoechten));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate, which restores productReadyState from the same bundle.
        productReadyState.saveToBundle(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Resets the system listener so the payment-sheet handling from showPaymentMethods does
        // not outlive the visible screen.
        final SystemListener systemHandler = getSystemListener();
        if (systemHandler != null) {
            systemHandler.reset();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The fragment object can outlive its view, so both payment choices are cleared and a
        // recreated view starts without a stale method or coupon.
        selectedPayment = null;
        couponPayment = null;
    }

    @Override
    public void onProgress(String processName) {
        // Any previous progress is hidden first; the base progress display is used only when
        // progressHandler does not take this process.
        hideProgress();
        if (!progressHandler.handleProcess(getContext(), processName)) {
            super.onProgress(processName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state replaces the fresh credentials; the selection check below runs only on a
        // first creation.
        if (savedInstanceState != null) {
            productReadyState = Credentials.fromBundle(savedInstanceState);
        }
        // A step answered by the connector pops itself before this one shows, and the step that
        // comes back restores its older selection: the one this step was built with is put back.
        TicketArguments args = TicketArguments.fromBundle(getArguments());
        if (savedInstanceState == null && !StringUtils.isBlank(args.getCurrTicket())
                && !args.getCurrTicket().equals(ConnectorRouter.getSelection().serialize())) {
            ConnectorRouter.getSelection().loadFromData(args);
        }
    }

    public final void startPurchaseWithoutPin() {
        startPayment("");
    }

    /**
     * Requires a loaded price. Guests are sent to login; logged-in users use the stored PIN or ask
     * the fingerprint authenticator for one, and without a selected method the call falls to the
     * PIN-less path, where startPayment shows the select-method toast.
     */
    public final void startPurchase() {
        if (selectedOption == null) {
            ErrorDialogs.showTicketPrice(getContext());
            return;
        }

        if (loginState.getRequireTerms()) {
            final String storedPin = getStoredPin();
            if (StringUtils.isValid(storedPin)) {
                productReadyState.setPin(storedPin);
                startPayment(storedPin);
            } else {
                if (selectedPayment != null) {
                    FingerprintAuthenticator.launch(getActivity(), new StringCallback() {
                        @Override
                        public void onResult(String data) {
                            startPayment(data);
                        }
                    });
                } else {
                    startPurchaseWithoutPin();
                }
            }
        } else {
            openLogin();
        }
    }

    public final void openLogin() {
        LoginWebFragment loginWebFragment = LoginWebFragment.Companion.newInstance(new LoginArguments.Builder()
                .setMessage(getString(R.string.msg_login_with))
                .setNavTo("byname")
                .setStartPointFromClass(PaymentSelectionFragment.class)
                .build());
        navigateTo(loginWebFragment);
    }

    /**
     * Routes by payment system: LOGPAY and MONHEIM_PASS buy directly; PAYPAL buys directly for
     * free options, collects device data for plain PAYPAL methods, or uses startPayPal; COUPON
     * buys outright when the balance covers the price or opens a split dialog; GOOGLE_PAY fetches
     * the merchant id first. Without a method the PIN is kept and a toast asks for one.
     */
    public final void startPayment(String pin) {
        if (selectedPayment != null) {
            // The button is disabled so repeated taps cannot start a second purchase while one is
            // running.
            productReadyView.disableBuyButtonTemporarily();
            boolean usedCoupon = couponPayment != null && couponPayment.getPaymentSystem().equals("COUPON");
            final String paymentSystem = selectedPayment.getPaymentSystem();
            if (paymentSystem.equals("LOGPAY") || paymentSystem.equals("MONHEIM_PASS")) {
                PaymentHelper.INSTANCE.purchaseTicket(this, ConnectorRouter.getSelection(), selectedOption, selectedPayment, pin, usedCoupon, null);
            } else if (paymentSystem.equals("PAYPAL")) {
                if (selectedOption.isFree()) {
                    PaymentHelper.INSTANCE.purchaseTicket(this, ConnectorRouter.getSelection(), selectedOption, selectedPayment, pin, usedCoupon, null);
                } else {
                    if (selectedPayment.getType().equals("PAYPAL")) {
                        try {
                            final boolean couponFlag = usedCoupon;
                            PayPalHelper.collectDeviceData(getActivity(), new PayPalHelper.DeviceDataCallback() {
                                @Override
                                public void onDeviceData(String deviceData) {
                                    PaymentHelper.INSTANCE.purchaseTicket(PaymentSelectionFragment.this, ConnectorRouter.getSelection(), selectedOption, selectedPayment, pin, couponFlag, new PayPalNonceData(null, deviceData));
                                }
                            });
                        } catch (java.lang.NoClassDefFoundError ex) {
                            ErrorDialogs.showPaypalMissing(getContext());
                        }
                    } else {
                        startPayPal(pin);
                    }
                }
            } else if (paymentSystem.equals("COUPON")) {
                if (selectedPayment.isBalanceAtLeast(selectedOption.getPriceDecimal())) {
                    PaymentHelper.INSTANCE.purchaseCoupon(this, ConnectorRouter.getSelection(), selectedOption, pin);
                } else {
                    CouponDialogs.showPaymentDialog(getActivity(), new PaymentListener() {
                        @Override
                        public void onPaymentResult(PaymentMethod payment) {
                            // The coupon moves into couponPayment and the newly chosen method
                            // becomes selectedPayment; the button then shows the chosen method
                            // numbered 2 and the coupon numbered 1, and the next purchase pays
                            // with the chosen method plus the coupon flag.
                            couponPayment = selectedPayment;
                            selectedPayment = payment;

                            String selectedCouponText = formatSplitPaymentText(selectedPayment, false);
                            String selectedPaymentText = formatSplitPaymentText(couponPayment, true);
                            productReadyView.setBuyButtonState(1, selectedCouponText, selectedPaymentText, -1);
                        }
                    }, this);
                }
            } else if (selectedPayment.getPaymentSystem().equals("MONHEIM_PASS")) {
                PaymentHelper.INSTANCE.purchaseCurrentTicket(this, selectedPayment, pin);
            } else if (selectedPayment.getPaymentSystem().equals("GOOGLE_PAY")) {
                LogPayManager.getInstance().fetchMerchantId(this);
            }
        } else {
            productReadyState.setPin(pin);
            Toast.makeText(getContext(), "Please select payment method", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When terms acceptance is needed, the configured default terms number is written to the
     * "agbs" config value.
     */
    public final void updateAgbAcceptance() {
        if (loginState.needsTermsAcceptance(getActivity())) {
            final AppConfig appConfig = AppConfig.getInstance(getActivity());
            final int agb = appConfig.getDefaultAgb();

            HandyTicketDatabase dataBase = HandyTicketDatabase.getInstance(getActivity());
            dataBase.setConfigValue("agbs", String.valueOf(agb));
        }
    }

    public final @Nullable
    String formatSplitPaymentText(PaymentMethod method, boolean isFirst) {
        if (method != null) {
            return String.format("%s %d: %s %s", getString(R.string.title_payment), Integer.valueOf(isFirst ? 1 : 2), getString(method.getLabelRes()), method.getPaymentReference());
        }
        return null;
    }

    public final void showPaymentMethods() {
        // Only logged-in users get the sheet; handing this fragment to the system listener pairs
        // with the reset() calls made when the sheet closes.
        if (loginState.getRequireTerms()) {
            paymentView.showWithAnimation();
            final SystemListener systemHandler = getSystemListener();
            if (systemHandler != null) {
                systemHandler.handleResult(this);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "ProduktReady";
    }
}
