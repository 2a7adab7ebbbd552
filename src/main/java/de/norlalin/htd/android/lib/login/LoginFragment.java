/*
 * Login screen that sends the phone number and PIN to the backend and routes the user on success.
 * A text watcher keeps the login button disabled until both inputs are long enough. submitLogin
 * records the uid and fires an unauthenticated nutzerFreischalten request with this fragment as
 * session, so the response comes back through onResult. On success the PIN may be stored,
 * credentials are saved, the host activity is told, and handleCommand navigates by the navTo
 * argument, possibly after a fingerprint prompt. On failure a per-instance counter chooses between
 * a generic dialog and one showing the server's error text.
 */
package de.norlalin.htd.android.lib.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.abo.AboManagementFragment;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.model.LoginNavModel;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintSupport;
import de.norlalin.htd.android.lib.system.Refreshable;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.textwatcher.SimpleTextWatcher;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PhoneNumberUtil;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.TextParams;
import de.norlalin.htd.android.lib.messages.FirebaseMessagingHelper;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.payment.logpay.ui.CCDirectPaymentFragment;
import de.norlalin.htd.android.payment.paypal.PayPalWaitBuyFragment;

public class LoginFragment extends BaseFragment implements View.OnClickListener, DownloadCallback, View.OnKeyListener {
    /**
     * Counts failed responses for this fragment instance and is not reset on success; failures 1
     * to 4 show the generic dialog, and from the fifth on the detailed one is shown.
     */
    public int failedAttempts = 0;
    public EditText mobileInput = null;
    public TextView pinInput = null;
    public TextView forgotPinView;
    public CheckBox savePinCheckBox;
    /**
     * Taken from the phone field at submit, read by analytics in onResult, then blanked after
     * every response.
     */
    public String userId;
    /**
     * Parsed in onCreate from the fragment arguments; onViewCreated, goBack and onResult use it
     * without a null check.
     */
    public LoginArguments loginArgs;

    public Button registerButton = null;
    public BrandedButton loginButton = null;

    /**
     * Arguments travel in the bundle, so they survive fragment recreation and are parsed again in
     * onCreate.
     */
    public static LoginFragment newInstance(LoginArguments loginArguments) {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(LoginArguments.toBundle(loginArguments));
        return fragment;
    }

    @Override
    public String getScreenName() {
        return "Login";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginArgs = LoginArguments.fromBundle(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_login, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Refreshes the host each time the screen stops, whether or not a login succeeded.
        Refreshable systemListener = getRefreshable();
        if (systemListener != null) {
            systemListener.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.btn_login));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mobileInput = view.findViewById(R.id.inputMob);
        this.mobileInput.setOnKeyListener(this);
        this.mobileInput.addTextChangedListener(textWatcher);

        this.savePinCheckBox = view.findViewById(R.id.htd_frag_loginregister_savepin);

        this.pinInput = view.findViewById(R.id.inputPin);
        // Numeric keypad with masked characters for the PIN.
        this.pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.pinInput.setTransformationMethod(new PasswordTransformationMethod());
        this.pinInput.setOnKeyListener(this);
        this.pinInput.addTextChangedListener(textWatcher);

        this.forgotPinView = view.findViewById(R.id.btn_pin_forgotten);
        this.forgotPinView.setOnClickListener(this);

        boolean alterReg = ManifestConfig.getInstance(getContext()).isAlternativeRegistrationButton();
        this.registerButton = view.findViewById(R.id.btn_to_reg);
        // The classic registration button appears only when the arguments ask for it and
        // alternative registration is off; the alternative mode wires its own button in
        // setupAlterRegistration.
        this.registerButton.setVisibility(loginArgs.getNeedShowRegButton() && !alterReg ? View.VISIBLE : View.GONE);
        this.registerButton.setOnClickListener(this);

        View iconLocDetect = view.findViewById(R.id.icon_detect);
        iconLocDetect.setOnClickListener(this);

        this.loginButton = view.findViewById(R.id.btn_login);
        this.loginButton.setOnClickListener(this);
        // Starts disabled. A preset phone number set further down fires the watcher, but the empty
        // PIN keeps the button off.
        setLoginEnabled(false);

        String navTo = loginArgs.getNavTo();
        // A blank or "home" target, or alternative registration mode, gives the button the login
        // label; any other target, for example "ccd", gives it the continue label.
        boolean isHome = StringUtils.isBlank(navTo) || "home".equals(navTo) || alterReg;

        loginButton.setText(isHome ? R.string.btn_login : R.string.polish_command_goOn);

        if (loginArgs.getMessage() != null) {
            TextView textView = view.findViewById(R.id.login_expl_ext);
            textView.setText(loginArgs.getMessage());
            textView.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isValid(loginArgs.getTel())) {
            this.mobileInput.setText(loginArgs.getTel());
        }

        setupAlterRegistration(view, alterReg);
    }

    @Override
    public void onClick(View v) {
        Navigator nav = getNavigationListener();

        if (nav != null) {
            // Both the classic and the alternative registration buttons navigate to 880, passing
            // this fragment's own arguments along.
            if (v.getId() == registerButton.getId() || v.getId() == R.id.btn_alter_registration) {
                nav.navigateToId(880, getArguments());
            } else if (v.getId() == (loginButton.getId())) {
                // Normalizes the number inside the field itself, because submitLogin reads it from
                // there.
                PhoneNumberUtil.normalizeInput(this.mobileInput);
                submitLogin();
            } else if (v.getId() == forgotPinView.getId()) {
                nav.selectMenuItem(R.string.title_PIN_vergessen);
            } else if (v.getId() == R.id.icon_detect) {
                String tel = getSubtitle();
                // The phone field is overwritten only when getSubtitle returns a valid string.
                if (StringUtils.isValid(tel)) {
                    this.mobileInput.setText(tel);
                }
            }
        }
    }

    public final void submitLogin() {
        userId = this.mobileInput.getText().toString();
        String pin = this.pinInput.getText().toString();

        // Cached payment data is cleared before any new login attempt, whatever its outcome.
        LogPayManager.getInstance().clearCache();

        // The uid is stored before the response arrives; onResult blanks it again on failure.
        HandyTicketDatabase.getInstance(getActivity()).setConfigValue("uid", userId);

        hideKeyboard();

        // The request runs without authentication, with the PIN as client id; because this
        // fragment is the session, the answer arrives in onResult through DownloadCallback.
        NetworkRequest networkRequest = new NetworkRequest.NetworkRequestBuilder().setSession(this)
                .setProcessName("generic.FreischaltenProzess")
                .setMethod("nutzerFreischalten")
                .setClientId(pin)
                .disableAuthentication().build();
        RequestLauncher.launch(networkRequest);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter on the phone field moves focus to the PIN field. Enter on the PIN field submits
        // only while the button is enabled, with the same normalization as a click. Any Enter
        // release is consumed, while key-down events and other keys pass through.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (v == this.mobileInput) {
                this.pinInput.requestFocus();
            } else if (v == this.pinInput && loginButton.isClickable()) {
                PhoneNumberUtil.normalizeInput(mobileInput);
                submitLogin();
            }
            return true;
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.mobileInput.setText(getSubtitle());
        }
    }

    // Enables the login button once phone number and PIN are long enough
    public SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Needs more than 9 phone characters and at least 4 PIN characters: 0171234567 (10)
            // with 1234 enables the button, while 017123456 (9) or a 3-digit PIN disables it.
            if ((mobileInput.getText().length() > 9) && (pinInput.getText().length() >= 4)) {
                setLoginEnabled(true);
            } else {
                setLoginEnabled(false);
            }
        }
    };

    /**
     * Disabling also drops the click listener, so taps do nothing even if clickable is changed;
     * onKey reads isClickable to honour the same state.
     */
    public final void setLoginEnabled(boolean on) {
        loginButton.setAlpha(on ? 1.0f : 0.5f);
        loginButton.setOnClickListener(on ? this : null);
        loginButton.setClickable(on);
    }

    /**
     * With no start point, the host handles back; otherwise the back stack is popped down to the
     * named entry, which stays (flag 0). Nothing happens when the fragment is detached.
     */
    public final void goBack() {
        String startPoint = loginArgs.getStartPoint();
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (StringUtils.isBlank(startPoint)) {
            final SystemListener systemListener = getSystemCallbackA();
            if (systemListener != null) {
                systemListener.onBackPressed();
            }
        } else {
            activity.getSupportFragmentManager().popBackStack(startPoint, 0);
        }
    }

    /**
     * navTo must be non-null, since a switch on a null String throws NullPointerException; a value
     * matching no case leaves the user on this screen.
     */
    public final void handleCommand(String navTo) {
        SystemListener systemListener = getSystemCallbackA();
        Bundle bundle;

        switch (navTo) {
            case "home":
                Navigator navigator = getNavigationListener();
                if (navigator != null) {
                    navigator.selectMenuItem(R.id.btn_Home);
                }
                break;
            case "ccd":
                // Leaves this screen via back, then opens card payment with the PIN and, when a
                // navigation model exists, its currency, price and ticket.
                if (systemListener != null) {
                    systemListener.onBackPressed();
                }

                CCDirectPaymentFragment ccDirectPaymentFragment = new CCDirectPaymentFragment();

                bundle = new Bundle();
                bundle.putString("pin", this.pinInput.getText().toString());
                if (this.loginArgs != null) {
                    LoginNavModel navModel = this.loginArgs.getNavigationModel();
                    if (navModel != null) {
                        bundle.putString("currency", navModel.getCurrency());
                        bundle.putString("price", navModel.getPrice());
                        bundle.putString("ticket", navModel.getTicket());
                    }
                }

                ccDirectPaymentFragment.setArguments(bundle);
                navigateTo(ccDirectPaymentFragment);
                break;
            case "byname":
                goBack();
                break;
            case "back":
                if (systemListener != null) {
                    systemListener.onBackPressed();
                }
                break;
            case "abo":
                // Pops the top back-stack entry, then opens subscription management with the
                // feature-check flag set.
                getActivity().getSupportFragmentManager().popBackStack();
                final AboManagementFragment fragment = new AboManagementFragment();
                final Bundle aboArgs = new Bundle();
                aboArgs.putBoolean("check_abo_feature", true);
                fragment.setArguments(aboArgs);
                navigateTo(fragment);
                break;
            case "waitscreen":
                // Passes only currency and price to the wait screen, with no PIN or ticket.
                bundle = new Bundle();
                if (loginArgs != null) {
                    LoginNavModel navModel = loginArgs.getNavigationModel();
                    if (navModel != null) {
                        bundle.putString("currency", navModel.getCurrency());
                        bundle.putString("price", navModel.getPrice());
                    }
                }
                PayPalWaitBuyFragment waitFragment = new PayPalWaitBuyFragment();
                waitFragment.setArguments(bundle);
                navigateTo(waitFragment);
                break;
        }
    }

    public final void setupAlterRegistration(@NonNull View view, boolean alterReg) {
        // Does nothing outside alternative registration mode. Otherwise it shows the block and
        // wires the registration button to onClick; without a context the button stays wired but
        // untinted.
        if (!alterReg) {
            return;
        }

        View paymentMethodsPl = view.findViewById(R.id.alter_registration_ui);
        paymentMethodsPl.setVisibility(View.VISIBLE);

        BrandedTextView brandedButton = view.findViewById(R.id.btn_alter_registration);
        BrandedTextView brandedTextView = view.findViewById(R.id.btn_alter_payment_methods_and_text);
        brandedButton.setOnClickListener(this);

        Context context = getContext();
        if (context == null) {
            return;
        }
        int textColor = ThemeStyler.getButtonColor(context);
        brandedButton.setBrandedTextColor(textColor);
        // Styles the payment-methods text in the button colour; any link in it opens the web info
        // dialog, whatever link type is reported.
        HtmlUtils.applyHighlight(
                brandedTextView,
                new TextParams.Builder()
                        .setTitle(context.getString(R.string.lbl_zahlverfahren))
                        .setSpannableText(context.getString(R.string.lbl_alter_payment_methods_and_text))
                        .setTextColor(textColor)
                        .setSpan(new LinkSpan.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String type) {
                                InfoDialogs.showWebInfo(LoginFragment.this.getContext());
                            }
                        }).build()
        );
    }

    @Override
    public void onResult(String result) {
        // Success is decided by the error text from ProcessDataHandler, not by result: an empty
        // string means the login worked.
        String navTo = loginArgs.getNavTo();
        String errMsg = ProcessDataHandler.takeErrorText();

        if (errMsg.length() == 0) {
            // The PIN goes to preferences only when the box is ticked, while CredentialStore
            // receives the number and PIN either way.
            if (this.savePinCheckBox.isChecked()) {
                SharedPreferences prefs = AppPrefs.getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("STORED_PIN", this.pinInput.getText().toString());
                editor.apply();
            }

            CredentialStore.saveRegistration(this.mobileInput.getText().toString(), this.pinInput.getText().toString());

            // When isLoggedIn reports true after the registration is saved, every stored ticket is
            // deleted.
            if (isLoggedIn()) {
                HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
                db.deleteAllTickets();
            }

            // A host that is not an HTDActivity, or a detached fragment, makes this throw; the
            // exception is swallowed so navigation still runs.
            try {
                ((HTDActivity) getActivity()).onLoggedIn();
            } catch (Exception e) {
                // ignored
            }

            // With fingerprint support, navigation waits until the activation dialog is dismissed;
            // otherwise it runs at once. The lines after this run immediately in both cases.
            if (FingerprintSupport.isFingerprintAvailable(getActivity())) {
                FingerprintDialogs.showActivateFingerprint(getActivity(), new DefaultDialogListener() {
                    @Override
                    public void onDismiss() {
                        handleCommand(navTo);
                    }
                });
            } else {
                handleCommand(navTo);
            }
            LogPayManager.getInstance().loadOrganisationFeatures(getContext());
            FirebaseMessagingHelper.getInstance().subscribeTopics();

            // Analytics receive the raw result, the empty error text and the id captured at
            // submit.
            AnalyticsEvents.logLogin(result, errMsg, userId);
        } else {
            failedAttempts += 1;
            HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
            // Clears the uid written by submitLogin, so a failed attempt leaves no user id behind.
            db.setConfigValue("uid", "");

            if (failedAttempts < 5) {
                ErrorDialogs.showLoginFailed(getContext());
            } else {
                // From the fifth failure on, the server's error text becomes the title and result
                // the sub-message.
                ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setSubMessage(result).setTitle(errMsg).build();
                ErrorDialogs.showError(model);
            }
        }

        // Cleared after every response, success or failure; the next submit sets it again.
        userId = "";

        LogHelper.info("Login", "onDataAvailable()");
    }
}
