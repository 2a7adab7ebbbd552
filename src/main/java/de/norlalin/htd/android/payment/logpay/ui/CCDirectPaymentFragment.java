/*
 * Collects a buyer's personal data in a form and drives a direct-payment checkout followed by a
 * ticket purchase. On start, a logged-in user's stored data is requested and pre-filled, while a
 * guest gets the phone number from the arguments. The action button validates the form, sends
 * changed customer data first when needed, and then sends the checkout request. Each reply is
 * handled in onResult, which branches on the process name to the next step: opening a payment web
 * view, starting the ticket purchase, or routing to PIN entry. The paymentStep field carries the
 * web payment outcome across view recreation so the purchase resumes in onViewCreated.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.model.LoginNavModel;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.payment.logpay.ResultCallback;
import de.norlalin.htd.android.payment.logpay.model.CheckoutPaymentResponse;

import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own click listener for every tappable view and is passed as the session of every
 * request it builds, so onClick branches on view id and onResult branches on process name.
 */
public class CCDirectPaymentFragment extends BaseFragment implements DownloadCallback, View.OnClickListener {
    /**
     * Starts at -1. The web view callback sets 1 on success or 0 on failure, and
     * sendTicketPurchase resets it to 0 so a rebuilt view does not send the purchase twice.
     */
    public int paymentStep = -1;
    /**
     * Together with ticketText and numberArgument, these are lazy caches filled by getPrice,
     * getTicket and getNumber; a blank value makes the getter read the arguments again.
     */
    public String priceText;
    public String ticketText;
    public String numberArgument;
    /**
     * Kept so showDatePicker can tell whether a picker is already open.
     */
    public AlertDialog datePickerDialog;

    /**
     * Static wrapper that lets the focus listener's anonymous class open the picker.
     */
    public static void triggerDatePicker(CCDirectPaymentFragment myClass) {
        myClass.showDatePicker();
    }

    /**
     * Gives the dismiss listener of the user-data error dialog access to the host listener.
     */
    public static SystemListener getNavigationHost(CCDirectPaymentFragment myclass) {
        return myclass.getSystemCallbackA();
    }

    @Override
    public String getScreenName() {
        return "CCDirectPayment";
    }

    public String pin;
    public EditText phoneNumberEdit;
    public EditText emailEdit;
    public String mobileNumber;
    @Nullable
    public PersonalData serverUserData;
    /**
     * Working copy edited by the form and the date picker. After a user-data reply it becomes a
     * clone of serverUserData, so edits never change the server copy and the comparison in onClick
     * still detects them.
     */
    public PersonalData userData = new PersonalData();
    public String currency;
    public TravelParams analyticsParams;
    /**
     * 0 selects the flow with a continue button and a possible payment page. Any other value shows
     * the registration header and a PIN request button, and on checkout success routes to PIN
     * entry instead.
     */
    public int mode;
    public Spinner salutationSpinner;
    public EditText lastNameEdit;
    public EditText firstNameEdit;
    public TextView salutationError;
    public TextView firstNameError;
    public TextView lastNameError;
    public TextView phoneNumberError;
    public TextView emailError;
    public TextView birthDateEdit;
    public TextView birthDateError;
    /**
     * Server codes that line up by index with the spinner labels built in onViewCreated. Index 0
     * pairs with the required-placeholder label, and validateInput rejects it.
     */
    public String[] salutationOptions = {"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    public CheckBox agbCheckBox;
    public TextView agbTermsText;
    public TextView agbError;
    public LinearLayout tariffCheckContainer;
    public CheckBox tariffCheckBox;
    public TextView tariffText;
    public CheckBox newsCheckBox;
    public Button actionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // mode defaults to 0 when the key is absent, while currency stays null.
            mode = args.getInt("mode", 0);
            currency = args.getString("currency");
        }

        // The pin argument is only taken for a logged-in user, because only the logged-in paths
        // send requests with it as client id.
        if (isLoggedIn()) {
            if (args != null) {
                if (args.containsKey("pin")) {
                    pin = getArguments().getString("pin");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frag_ccd_payment, container, false);

        return v;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        salutationError = view.findViewById(R.id.anrede_error);
        salutationSpinner = view.findViewById(R.id.spinner_anrede);
        firstNameError = view.findViewById(R.id.firstname_error);
        firstNameEdit = view.findViewById(R.id.edit_firstname);
        lastNameError = view.findViewById(R.id.lastname_error);
        lastNameEdit = view.findViewById(R.id.edit_lastname);
        birthDateError = view.findViewById(R.id.birthday_error);
        birthDateEdit = view.findViewById(R.id.edit_birth_date);
        phoneNumberError = view.findViewById(R.id.number_error);
        phoneNumberEdit = view.findViewById(R.id.edit_number);
        emailEdit = view.findViewById(R.id.edit_email);
        emailError = view.findViewById(R.id.email_error);
        agbError = view.findViewById(R.id.agb_error);
        agbCheckBox = view.findViewById(R.id.agb_accept_terms);
        agbTermsText = view.findViewById(R.id.agb_terms_text);
        agbTermsText.setOnClickListener(this);
        tariffCheckContainer = view.findViewById(R.id.tariff_check_container);
        tariffCheckBox = view.findViewById(R.id.accept_tariff);

        tariffText = view.findViewById(R.id.tariff_text);
        // The container's visibility doubles as the flag for whether tariff acceptance is
        // required; validateInput and sendCheckoutRequest both read it. Tapping the tariff text
        // opens getActiveTicketName() as a URI.
        if (!TextUtils.isEmpty(getActiveTicketName())) {
            tariffCheckContainer.setVisibility(View.VISIBLE);
            tariffText.setOnClickListener(this);
        } else {
            tariffCheckContainer.setVisibility(View.GONE);
        }
        newsCheckBox = view.findViewById(R.id.accept_news);
        actionButton = view.findViewById(R.id.button_action);

        TextView headerMsg = view.findViewById(R.id.header_msg);

        String headerTitle;

        // Any non-zero mode takes the second branch, whose title joins two string resources.
        if (mode == 0) {
            headerMsg.setText(R.string.hint_ccdirect);
            actionButton.setText(R.string.mi_Weiter);
            headerTitle = getString(R.string.lbl_ccdirect_title);

        } else {
            headerMsg.setText(R.string.msg_register_paypal);
            actionButton.setText(R.string.request_pin);
            headerTitle = getString(R.string.checkout_paypal) + getString(R.string.lbl_paypal);
        }

        setHeaderTitle(headerTitle);

        String[] salutationLabels = {
                getString(R.string.lbl_Anrede_Required),
                getString(R.string.lbl_reg_anrede_herr),
                getString(R.string.lbl_reg_anrede_frau)
        };

        // Labels and codes share indices, so spinner position i maps to salutationOptions[i] in
        // validateInput and populateFields.
        setupSpinner(salutationSpinner, "", salutationOptions, salutationLabels, true);

        // Both focus and click open the picker, and showDatePicker's guard keeps a focus event
        // followed by a click from stacking two dialogs. Once disableView makes the field
        // unfocusable, this listener no longer fires.
        birthDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    triggerDatePicker(CCDirectPaymentFragment.this);
                }
            }
        });
        birthDateEdit.setOnClickListener(this);

        actionButton.setOnClickListener(this);

        // Reached when the view is rebuilt after the payment web view's callback recorded success.
        // The purchase then continues with the checkout response held by ProcessDataHandler.
        if (paymentStep == 1) {
            sendTicketPurchase();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A stored pin wins over the pin argument. For example, a blank stored pin with a pin
        // argument present uses the argument; if both are empty, no request is sent and the form
        // stays empty. The reply is handled in onResult under generic.ChangeUserDataProcess.
        if (isLoggedIn()) {
            String pinNumber;
            if (StringUtils.isBlank(getStoredPin())) {
                pinNumber = pin;
            } else {
                pinNumber = getStoredPin();
            }
            if (!TextUtils.isEmpty(pinNumber)) {
                NetworkRequest userDataRequest = new NetworkRequest.NetworkRequestBuilder()
                        .setSession(this)
                        .setProcessName("generic.ChangeUserDataProcess")
                        .setPayload("")
                        .setMethod("getUserData")
                        .setClientId(pinNumber)

                        .build();

                RequestLauncher.launch(userDataRequest);
            }
        } else {
            // A guest's phone number from the arguments is shown and locked, so the mobilePhone
            // sent at checkout is that argument value.
            String number = getNumber();
            if (!StringUtils.isBlank(number)){
                phoneNumberEdit.setText(number);
                disableView(phoneNumberEdit);
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == birthDateEdit.getId()) {
            showDatePicker();

        } else if (view.getId() == agbTermsText.getId()) {

            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAgbUrl()));
            startActivity(browseIntent);
        } else if (view.getId() == tariffText.getId() ){
            // The value is read again on each tap; an empty one shows a toast instead of launching
            // a browser intent.
            if (!TextUtils.isEmpty(getActiveTicketName())) {
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getActiveTicketName()));
                startActivity(browseIntent);
            }else{
                Toast.makeText(getContext(), "No Tariff conditions url", Toast.LENGTH_SHORT).show();
            }

        } else if (view.getId() == actionButton.getId()) {
            // validateInput has already copied the salutation and names into userData, so the
            // comparison below sees the latest form values.
            if (validateInput()) {

                // Stored for the PIN-entry navigation and the registration save in onResult.
                mobileNumber = phoneNumberEdit.getText().toString();

                // A logged-in user whose data differs from the server copy is updated first, and
                // the web.SetCustomerProcess branch of onResult then calls sendCheckoutRequest.
                // Guests, and users with unchanged data, go straight to checkout.
                if (!userData.equals(serverUserData) && isLoggedIn()) {
                    String payload;

                    // Names are escaped; the salutation is one of the fixed codes that
                    // validateInput copied from salutationOptions.
                    payload = "<name>" + escapeXml(userData.getFirstName()) + "</name>" + "<surname>" + escapeXml(userData.getLastName()) + "</surname>" + "<salutation>"
                            + userData.getSalutation() + "</salutation>" ;
                    // Same preference as in onActivityCreated: the stored pin, otherwise the pin
                    // argument.
                    String tid = StringUtils.isBlank(getStoredPin()) ? pin : getStoredPin();
                    NetworkRequest setDataRequest = new NetworkRequest.NetworkRequestBuilder()
                            .setSession(this)
                            .setProcessName("web.SetCustomerProcess")
                            .setPayload(payload)
                            .setClientId(tid)

                            .build();
                    RequestLauncher.launch(setDataRequest);

                } else {
                    sendCheckoutRequest();
                }
            }
        }
    }


    public final void showDatePicker() {
        // Opens a picker only when none exists or the last one is closed. A picked date goes both
        // to the visible field, which validateInput checks, and to userData, which
        // sendCheckoutRequest sends.
        if (datePickerDialog == null || !datePickerDialog.isShowing()) {
            datePickerDialog = DateDialogs.showDateDialog(getActivity(),
                    0, new CalendarCallback() {
                        @Override
                        public void onDateSelected(Calendar calendarValue) {
                            CCDirectPaymentFragment.getBirthDateEdit(CCDirectPaymentFragment.this).setText(DateUtil.formatDate(calendarValue));
                            CCDirectPaymentFragment.getUserData(CCDirectPaymentFragment.this).setBirthDate(new Date(calendarValue.getTimeInMillis()));
                        }
                    });
        }
    }

    /**
     * Accessor used from the date picker callback to reach the birth date field.
     */
    public static TextView getBirthDateEdit(CCDirectPaymentFragment myClass) {
        return myClass.birthDateEdit;
    }

    /**
     * Accessor used from the date picker callback to store the picked date.
     */
    public static PersonalData getUserData(CCDirectPaymentFragment myClass) {
        return myClass.userData;
    }

    /**
     * Reads the "number" argument and caches it; the result is null when there are no arguments or
     * no such key.
     */
    public final String getNumber() {
        Bundle args = getArguments();
        if (StringUtils.isBlank(numberArgument)) {
            numberArgument = (args == null ? null : args.getString("number"));
        }
        return numberArgument;
    }

    /**
     * Comma decimals become dots, so "12,50" becomes "12.50"; missing arguments give "-1". The
     * result is cached in priceText, which the PIN-entry navigation in onResult also reads.
     */
    public final String getPrice() {
        Bundle args = getArguments();
        if (StringUtils.isBlank(priceText)) {
            priceText = (args == null ? "-1" : args.getString("price", "-1").replace(",", "."));
        }

        return priceText;
    }

    /**
     * Falls back to the literal "ticket name" when no ticket argument is present.
     */
    public final String getTicket() {
        Bundle args = getArguments();
        if (StringUtils.isBlank(ticketText)) {
            ticketText = (args == null ? "ticket name" : args.getString("ticket", "ticket name"));
        }
        return ticketText;
    }

    @Override
    public void onResult(String processName) {
        // The error text is read once up front and shared by every branch below.
        String errorMessage = ProcessDataHandler.takeErrorText();

        if (processName.equals("logpay.CheckoutLogpayDirectPaymentProcess")) {
            // A checkout error shows a dialog and stops the flow there.
            if (StringUtils.isValid(errorMessage)) {

                ErrorDialogModel errorDialogModel = new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setSubMessage(processName)
                        .setTitle(errorMessage)
                        .setMessage(getString(R.string.msg_FehlerVerarb))
                        .build();

                ErrorDialogs.showError(errorDialogModel);
            } else if (mode == 0) {
                // In mode 0 the response decides whether an external payment page is needed first;
                // otherwise the purchase starts immediately.
                CheckoutPaymentResponse checkout = ProcessDataHandler.getCheckoutPaymentResponse();
                if (checkout.getNeedToCheckout()) {
                    PaymentWebViewFragment paymentFragment = PaymentWebViewFragment.createWithUrl(checkout.getRedirectUrl());
                    // The callback only records the outcome. The purchase itself is sent from
                    // onViewCreated when this fragment's view is rebuilt with paymentStep 1.
                    paymentFragment.setResultCallback(new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean success) {
                            paymentStep = (success ? 1 : 0);
                        }
                    });

                    navigateTo(paymentFragment);
                } else {
                    sendTicketPurchase();
                }
            } else {
                // Other modes route to PIN entry with the saved mobile number and priceText, which
                // getPrice filled while sendCheckoutRequest built the checkout payload.
                LoginFragment fragment = LoginFragment.newInstance(new LoginArguments.Builder()
                        .setMessage(getString(R.string.lbl_pin_eingeben_gesendet))
                        .setTel(mobileNumber)
                        .setNeedShowRegButton(false)
                        .setNavTo("waitscreen")
                        .setNavigationModel(new LoginNavModel(
                                currency,
                                priceText,
                                null,
                                null))
                        .build());

                navigateTo(fragment);
            }

        } else if (processName.compareTo("logpay.LogpayTicketPurchaseProcess") == 0) {
            if (StringUtils.isValid(errorMessage)) {
                ErrorDialogModel errorModel = new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setSubMessage(processName)
                        .setTitle(errorMessage)
                        .setMessage(getString(R.string.msg_FehlerVerarb))
                        .build();
                ErrorDialogs.showError(errorModel);
            } else {
                // On success, a clip-ticket selection also sends a broadcast; then the menu
                // switches to purchased tickets if a navigator is attached.
                if (ConnectorRouter.getSelection().isClipTicket()) {
                    sendClipTicketBroadcast();
                }
                Navigator navigationListener = getNavigationListener();
                if (navigationListener != null) {
                    navigationListener.selectMenuItem(R.id.btn_GekaufteTickets);
                }
            }

            // Runs on success and on error. The params built in sendTicketPurchase are then
            // replaced with an empty set, so a later result does not log them again.
            AnalyticsEvents.logPurchase(processName, errorMessage, analyticsParams);
            analyticsParams = new TravelParams.TravelParamsBuilder().build();
        } else if (processName.compareTo("generic.FreischaltenProzess") == 0) {
            // A failure here clears the stored "uid" config value before showing the error.
            // Success saves the mobile number together with the getAccountMd5 value from the
            // checkout response.
            if (errorMessage.length() != 0) {
                HandyTicketDatabase dbase = HandyTicketDatabase.getInstance(getActivity());
                dbase.setConfigValue("uid", "");
                ErrorDialogModel errorModel = new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setSubMessage(processName)
                        .setTitle(errorMessage)
                        .build();
                ErrorDialogs.showError(errorModel);
            } else {
                CheckoutPaymentResponse checkoutResponse = ProcessDataHandler.getCheckoutPaymentResponse();

                String accountMd5 = checkoutResponse.getAccountMd5();
                CredentialStore.saveRegistration(mobileNumber, accountMd5);
            }
        } else if ("generic.ChangeUserDataProcess".compareTo(processName) == 0) {

            // When user data cannot be loaded, dismissing the error leaves the screen through the
            // host's back handling.
            if (StringUtils.isValid(errorMessage)) {
                ErrorDialogModel errorModel = new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setSubMessage(processName)
                        .setTitle(errorMessage)
                        .setMessage(getString(R.string.msg_FehlerVerarb))
                        .setListener(new DefaultDialogListener() {
                            @Override
                            public void onDismiss() {
                                SystemListener navigationListener = CCDirectPaymentFragment.getNavigationHost(CCDirectPaymentFragment.this);
                                if (navigationListener != null) {
                                    navigationListener.onBackPressed();
                                }
                            }
                        })
                        .build();
                ErrorDialogs.showError(errorModel);
            } else {
                // The clone keeps serverUserData unchanged so onClick can detect edits. A null
                // reply yields empty userData, and populateFields then does nothing.
                serverUserData = ProcessDataHandler.getPersonalData();
                userData = serverUserData == null ? new PersonalData() : serverUserData.clone();
                populateFields(serverUserData);
            }
        } else if ("web.SetCustomerProcess".compareTo(processName) == 0) {
            // Checkout proceeds after the customer update reply without checking errorMessage.
            sendCheckoutRequest();
        }
    }

    public final void populateFields(PersonalData personData) {
        // Guests keep an empty form, apart from the phone number set in onActivityCreated.
        if (personData == null || !isLoggedIn()) {
            return;
        }
        firstNameEdit.setText(personData.getFirstName());
        lastNameEdit.setText(personData.getLastName());

        // Set Birth Date if available
        Calendar cal = Calendar.getInstance();
        // The Calendar is only used when a birth date exists; otherwise theBirthDate stays null
        // and the field remains editable.
        if (personData.getBirthDate() != null) {
            cal.setTime(personData.getBirthDate());
        }
        String theBirthDate = personData.getBirthDate() == null ? null : DateUtil.formatDate(cal);
        if (!StringUtils.isBlank(theBirthDate)) {
            // Pre-filled birth date, email and phone are locked, while the names stay editable.
            birthDateEdit.setText(theBirthDate);
            disableView(birthDateEdit);
        }

        // Set email address if available
        String theEmail = personData.getEmail();
        if (!StringUtils.isBlank(theEmail)) {
            emailEdit.setText(theEmail);
            disableView(emailEdit);
        }

        // Set phone number if available
        String theNumber = personData.getPhoneNumber();
        if (!StringUtils.isBlank(theNumber)) {
            phoneNumberEdit.setText(theNumber);
            disableView(phoneNumberEdit);
        }

        // Set salutation if available
        for (int i = 0; i < salutationOptions.length; i++) {
            if (salutationOptions[i].equals(personData.getSalutation())) {
                salutationSpinner.setSelection(i);
            }
        }
    }

    /**
     * Removing focusability as well means the birth date focus listener cannot open the picker for
     * a locked field.
     */
    public final void disableView(View view) {
        if (view != null) {
            view.setEnabled(false);
            view.setFocusable(false);
        }
    }

    // Escapes user input for the XML payload; null stays null
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    public final void sendCheckoutRequest() {
        // Without a birth date the Calendar keeps the current time, so the birthDate element then
        // carries today's date.
        Calendar cal = Calendar.getInstance();
        Date birthDate = userData.getBirthDate();
        if (birthDate != null) {
            cal.setTime(birthDate);
        }

        String payload = "";
        payload += "<orgId>" + VerbundHolder.getVerbundId() + "</orgId>";
        payload += "<name>" + escapeXml(userData.getFirstName()) + "</name>";
        payload += "<surname>" + escapeXml(userData.getLastName()) + "</surname>";
        payload += "<salutation>" + userData.getSalutation() + "</salutation>";
        payload += "<birthDate>" + DateUtil.formatIsoDateOptionalTime(cal, false) + "</birthDate>";
        payload += "<mobilePhone>" + escapeXml(phoneNumberEdit.getText().toString()) + "</mobilePhone>";
        payload += "<email>" + escapeXml(emailEdit.getText().toString()) + "</email>";
        // Ticket and price come from the cached argument values, not from the form.
        payload += "<ticket>" + getTicket() + "</ticket>";
        payload += "<price>" + getPrice() + "</price>";
        // Tariff acceptance counts as given when its container is hidden, or when it is visible
        // and checked. A visible, unchecked box gives false, and an INVISIBLE container satisfies
        // neither side.
        boolean isTariffOk = (tariffCheckContainer.getVisibility() == View.VISIBLE && tariffCheckBox.isChecked()) || (tariffCheckContainer.getVisibility() == View.GONE);
        // Acceptance flags are only sent for guests; agbAccepted combines the terms checkbox with
        // the tariff result.
        if (!isLoggedIn()) {
            payload += "<agbAccepted>" + (agbCheckBox.isChecked() && isTariffOk) + "</agbAccepted>";
            payload += "<newsAccepted>" + newsCheckBox.isChecked() + "</newsAccepted>";
        }
        // Only mode 1 adds this element. For example, mode 2 takes the non-zero branches elsewhere
        // but sends no mode element.
        if (mode == 1) {
            payload += "<mode>1</mode>";
        }

        // The reply is handled in onResult under logpay.CheckoutLogpayDirectPaymentProcess.
        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this).setProcessName("logpay.CheckoutLogpayDirectPaymentProcess")
                .setPayload(payload)
                .enableCache()
                .build();

        RequestLauncher.launch(request);
    }

    public final boolean validateInput() {
        // Shown errors are hidden before re-checking. userData receives the salutation and names
        // even when validation then fails.
        salutationError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        lastNameError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
        phoneNumberError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);

        userData.setSalutation(salutationOptions[salutationSpinner.getSelectedItemPosition()]);
        userData.setLastName(lastNameEdit.getText().toString());
        userData.setFirstNameText(firstNameEdit.getText().toString());


        // Checks stop at the first failure, in this order: phone, salutation, first name, last
        // name, birth date, terms, tariff, empty email, email format. Only that one error becomes
        // visible.
        if ((phoneNumberEdit.getText().length() == 0)) {
            phoneNumberError.setText(R.string.err_feld_leer);
            phoneNumberError.setVisibility(View.VISIBLE);

            return false;
        }


        // Position 0 is the "NONE" placeholder.
        if (salutationSpinner.getSelectedItemPosition() == 0) {
            salutationError.setText(R.string.select_salutation);
            salutationError.setVisibility(View.VISIBLE);
            return false;
        } else if ((firstNameEdit.getText().length() == 0)) {
            firstNameError.setText(R.string.err_feld_leer);
            firstNameError.setVisibility(View.VISIBLE);
            return false;
        } else if ((lastNameEdit.getText().length() == 0)) {
            lastNameError.setText(R.string.err_feld_leer);
            lastNameError.setVisibility(View.VISIBLE);
            return false;
        } else if ((birthDateEdit.getText().length() == 0)) {
            birthDateError.setText(R.string.err_feld_leer);
            birthDateError.setVisibility(View.VISIBLE);
            return false;
        } else if (!agbCheckBox.isChecked()) {
            agbError.setText(R.string.err_accept_agb);
            agbError.setVisibility(View.VISIBLE);

            return false;

        } else if (tariffCheckContainer.getVisibility() == View.VISIBLE && !tariffCheckBox.isChecked()) {
            agbError.setText(R.string.err_accept_tariff);
            agbError.setVisibility(View.VISIBLE);

            return false;
        } else if ((emailEdit.getText().length() == 0)) {

            emailError.setText(R.string.err_feld_leer);
            emailError.setVisibility(View.VISIBLE);
            return false;
        }
        // Only the format check remains at this point, and the method returns the validator's
        // verdict directly.
        EmailValidator v = new EmailValidator();
        boolean b = v.isValid(emailEdit.getText().toString());
        if (!b) {
            emailError.setText(R.string.err_email_invalid);
            emailError.setVisibility(View.VISIBLE);
        }

        return b;
    }

    public final void sendTicketPurchase() {
        // Reset first so a later view rebuild does not start a second purchase.
        paymentStep = 0;
        CheckoutPaymentResponse checkoutResponse = ProcessDataHandler.getCheckoutPaymentResponse();

        // A logged-in user is identified by the stored pin and the "uid" config value. A guest is
        // identified by the account values returned in the checkout response.
        String clientId = isLoggedIn() ? CredentialStore.getStoredPin() : checkoutResponse.getAccountMd5();
        String target = isLoggedIn() ? HandyTicketDatabase.getInstance(getContext()).getConfigValue("uid") : checkoutResponse.getAccountAlias();

        // The selection supplies both the analytics builder (first, possibly null) and the XML
        // fragment (second) placed inside the purchase payload.
        Pair selectionPair = ConnectorRouter.getSelection().toTrackingParams();
        TravelParams.TravelParamsBuilder travelBuilder = selectionPair.first == null ?
                new TravelParams.TravelParamsBuilder()
                : (TravelParams.TravelParamsBuilder) selectionPair.first;

        String paymentID = (TextUtils.isEmpty(checkoutResponse.getPaymentId()) ? "" : checkoutResponse.getPaymentId());
        // The payment id element is included only when the checkout returned a non-empty id.
        String paymentTag = (TextUtils.isEmpty(checkoutResponse.getPaymentId()) ? "" : "<logpayCreditCardDirectPaymentId>" + paymentID + "</logpayCreditCardDirectPaymentId>");

        // For example, with id P1 the fbe element holds the portal element, the selection
        // fragment, the payment id element containing P1, and POSTCC as the payment type.
        String payload = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + selectionPair.second + paymentTag + "<logpayPaymentType>POSTCC</logpayPaymentType></fbe>";
        NetworkRequest networkRequest = new NetworkRequest.NetworkRequestBuilder().setSession(this).setProcessName("logpay.LogpayTicketPurchaseProcess").setPayload(payload).setClientId(clientId).setTarget(target).build();
        RequestLauncher.launch(networkRequest);
        // These params are logged when the purchase reply arrives in onResult.
        analyticsParams = travelBuilder.build();
    }

}
