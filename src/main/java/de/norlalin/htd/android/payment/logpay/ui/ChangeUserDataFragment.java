/*
 * A screen for viewing and editing a user's personal data (salutation, names, birth date, email)
 * and postal address, shown as two forms that swap by visibility. When the activity is created it
 * requests the stored user data, and onResult copies that into originalData and an editable clone
 * before filling the fields. Opening the address form requests the country list, which onResult
 * loads into the country spinner. The action button validates the visible form, copies the fields
 * into editedData and, if that differs from originalData, sends only the changed sections. The
 * screenType argument decides which forms, buttons and warning text appear and how the back button
 * behaves.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.ErrorResponse;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.Address;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Network answers arrive through onResult as a DownloadCallback, and clicks on the action button,
 * address button and birth-date field arrive through onClick.
 */
public class ChangeUserDataFragment extends BaseFragment implements DownloadCallback, View.OnClickListener {

    public EditText cityEdit = null;
    public Button actionButton;
    /**
     * if this mode is set, only the address form is shown and the process will finish
     * immediately when the back-button is pressed
     */
    private final static int MODE_ADDRESS_ONLY = 2;
    /**
     * if this mode is set, only the personal indate form is shown and the process will finish
     * immediately when the back-button is pressed
     */
    private final static int MODE_PERSONAL_DATA_ONLY = 1;
    /**
     * if this mode is set, only the warning message is shown
     */
    private final static int MODE_WARNING_ONLY = 3;
    /**
     * if this mode is set, the personal form is shown first and the address form can be opened.
     * the back-button navigates from the address form back to the personal form
     */
    private final static int MODE_DEFAULT = 0;
    /**
     * the two possible views the user can navigate between
     */
    public View userDataView;
    public View addressData;
    public EditText houseNumberEdit = null;
    public EditText zipCodeEdit = null;
    public EditText streetEdit = null;
    public EditText emailEdit;
    public EditText firstNameEdit;
    public EditText lastNameEdit;
    public TextView emailError;
    public TextView firstNameError;
    public TextView lastNameError;
    public TextView birthDateError;
    public TextView birthDateView;
    public Spinner countrySpinner = null;
    public Spinner salutationSpinner;
    /**
     * Stays null until the country list result arrives; index 0 then holds the placeholder code
     * "-", and countryNames is index-aligned with it.
     */
    public String[] countryCodes;
    public String[] countryNames;
    public TextView warningText;
    public Button addressButton;
    public TextView salutationError;
    public TextView countryError;
    public TextView streetError;
    public TextView cityError;
    /**
     * Copy of the user data as loaded; onClick compares editedData against it to decide whether a
     * request is needed and which sections to send.
     */
    public PersonalData originalData;
    /**
     * Starts as a clone of originalData; saveChanges and saveAddress write the form values into
     * it.
     */
    public PersonalData editedData;
    /**
     * Set once a change is submitted. After that, a later user-data result finishes the screen
     * instead of refilling the fields, and dismissing an error dialog no longer closes the screen.
     */
    public boolean dataChanged = false;
    /**
     * Starts at the current moment so the picker opens at today when no birth date is stored;
     * replaced by the calendar the picker returns.
     */
    public Calendar birthDate = Calendar.getInstance();
    /**
     * Index-aligned with salutationLabels and with the spinner positions; index 0 is the
     * placeholder that validateInput rejects.
     */
    public String[] salutationOptions = {"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    /**
     * Stays empty until populateFields fills it with the three localized labels.
     */
    public String[] salutationLabels = {};
    /**
     * Refreshed from the fragment arguments by every call to getScreenType.
     */
    public int screenType = MODE_DEFAULT;

    public ChangeUserDataFragment() {
        // Required empty public constructor
    }

    public static ChangeUserDataFragment createDefault() {
        return newInstance(MODE_DEFAULT);
    }

    /**
     * Returns 0 when the email is valid, otherwise a string resource id: err_feld_leer for an
     * empty field and err_email_invalid for text the validator rejects.
     */
    public final int validateEmail() {
        int emailError;
        if (emailEdit.getText().length() > 0) {
            EmailValidator emailValidator = new EmailValidator();
            emailError = emailValidator.isValid(emailEdit.getText().toString()) ? 0 : R.string.err_email_invalid;
        } else {
            emailError = R.string.err_feld_leer;
        }
        return emailError;
    }

    /**
     * checks if input in the currently shown form is valid
     */
    public final boolean validateInput() {
        // Only the form currently shown is checked, and userDataView being visible means the
        // personal form is shown. Old errors are hidden first, and the checks stop at the first
        // failure, so at most one error is shown per call.
        if (userDataView.getVisibility() == View.VISIBLE) {
            lastNameError.setVisibility(View.GONE);
            firstNameError.setVisibility(View.GONE);
            birthDateError.setVisibility(View.GONE);
            emailError.setVisibility(View.GONE);
            salutationError.setVisibility(View.GONE);
            // Position 0 is the placeholder label, so a salutation counts as chosen only at
            // position 1 or 2.
            if (salutationSpinner.getSelectedItemPosition() == 0) {
                salutationError.setText(R.string.select_salutation);
                salutationError.setVisibility(View.VISIBLE);
                return false;
            }
            if (firstNameEdit.getText().length() == 0) {
                firstNameError.setText(R.string.err_feld_leer);
                firstNameError.setVisibility(View.VISIBLE);
                return false;
            } else if (lastNameEdit.getText().length() == 0) {
                lastNameError.setText(R.string.err_feld_leer);
                lastNameError.setVisibility(View.VISIBLE);
                return false;
            } else if (birthDateView.getText().length() == 0) {
                birthDateError.setText(R.string.err_feld_leer);
                birthDateError.setVisibility(View.VISIBLE);
                return false;
            } else if (birthDate == null || birthDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                birthDateError.setText(R.string.err_date_incorrect);
                birthDateError.setVisibility(View.VISIBLE);
                return false;
            }
            int emailValidationError = validateEmail();
            // An email error counts only while the field is enabled; populateFields enables it
            // when no email is stored.
            if (emailEdit.isEnabled() && emailValidationError != 0) {
                emailError.setText(emailValidationError);
                emailError.setVisibility(View.VISIBLE);
                return false;
            }
        } else {
            // Address form: street and house number share one error view, as do city and zip code.
            countryError.setVisibility(View.GONE);
            streetError.setVisibility(View.GONE);
            cityError.setVisibility(View.GONE);
            if (streetEdit.getText().length() == 0 || houseNumberEdit.getText().length() == 0) {
                streetError.setText(R.string.err_feld_leer);
                streetError.setVisibility(View.VISIBLE);
                return false;
            } else if (cityEdit.getText().length() == 0 || zipCodeEdit.getText().length() == 0) {
                cityError.setVisibility(View.VISIBLE);
                cityError.setText(R.string.err_feld_leer);
                return false;
            } else if (countrySpinner.getSelectedItemPosition() != -1 && countryCodes[countrySpinner.getSelectedItemPosition()].equals("-")) {
                countryError.setText(R.string.err_enter_country);
                countryError.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog opens at the current birthDate. A selection replaces birthDate and writes the
     * formatted text, which validateInput checks and saveChanges parses.
     */
    public final void showDatePicker() {
        DateDialogs.showDateDialogWithValue(getActivity(), 0, birthDate.getTimeInMillis(), new CalendarCallback() {
            @Override
            public void onDateSelected(Calendar calendar) {
                birthDate = calendar;
                birthDateView.setText(DateUtil.formatDate(calendar));
            }
        });
    }

    /**
     * Both a click (routed through onClick) and gaining focus open the picker.
     */
    public final void setupBirthDateField() {
        birthDateView.setEnabled(true);
        birthDateView.setFocusableInTouchMode(true);
        birthDateView.setOnClickListener(this);
        birthDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });
    }

    /**
     * closes the process
     */
    public final void finishScreen() {
        // Resets the system callback and then sends it a back press; if there is no callback,
        // nothing happens and the screen stays open.
        SystemListener call = getSystemCallbackA();
        if (call != null) {
            call.reset();
            call.onBackPressed();
        }
    }

    /**
     * set the input values of the address form in the customerdata structure
     */
    public final void saveAddress() {
        // Copies the address fields into editedData. The country comes from countryCodes at the
        // selected spinner position, or index 1 when nothing is selected; if countries were never
        // loaded, the previous country is kept. For example, position 3 stores countryCodes[3].
        Address address = editedData.getAddress();
        address.street = streetEdit.getText().toString();
        address.houseNumber = houseNumberEdit.getText().toString();
        address.zipCode = zipCodeEdit.getText().toString();
        address.city = cityEdit.getText().toString();
        address.country = countryCodes == null ? address.country : countryCodes[countrySpinner.getSelectedItemPosition() == -1 ? 1 : countrySpinner.getSelectedItemPosition()];
        editedData.setAddress(address);
    }

    public final void saveChanges() {
        // && binds tighter than ||, so this reads (default mode and address form hidden) or any
        // other mode. Outside the default mode, both the personal and the address sections are
        // saved.
        if (addressData.getVisibility() == View.GONE && getScreenType() == MODE_DEFAULT || getScreenType() != MODE_DEFAULT) {
            if (salutationOptions.length > 0) {
                // The spinner position indexes salutationOptions directly, so the two must stay in
                // the same order.
                editedData.setSalutation(salutationOptions[salutationSpinner.getSelectedItemPosition()]);
            }
            editedData.setLastName(lastNameEdit.getText().toString());
            editedData.setFirstNameText(firstNameEdit.getText().toString());
            // The birth date is parsed back from the displayed text rather than taken from the
            // birthDate field, and only when text is present.
            if (birthDateView.getText().length() > 0) {
                editedData.setBirthDate(DateUtil.parseDate(birthDateView.getText().toString()));
            }
            // The stored email is replaced only when the field is editable and not empty.
            if (emailEdit.isEnabled() && emailEdit.getText().length() > 0) {
                editedData.setEmail(emailEdit.getText().toString());
            }
        }
        // Same grouping as above: the address is saved when its form is shown in default mode, or
        // always in any other mode.
        if (addressData.getVisibility() == View.VISIBLE && getScreenType() == MODE_DEFAULT || getScreenType() != MODE_DEFAULT) {
            saveAddress();
        }
    }

    /**
     * Re-reads "screenType" from the arguments on each call. Without arguments the field's value,
     * MODE_DEFAULT at first, is kept; a Bundle without the key also yields 0, which is
     * MODE_DEFAULT.
     */
    public final int getScreenType() {
        if (getArguments() != null) {
            screenType = getArguments().getInt("screenType");
        }
        return screenType;
    }

    /**
     * Returns the string resource for the warning text, or -1 in default mode, which
     * setErrorMessage treats as "leave the text alone". In warning-only mode the message follows
     * whichever form is visible.
     */
    public final int getMissingDataMessage() {
        switch (getScreenType()) {
            case MODE_ADDRESS_ONLY:
                return R.string.msg_missing_address;
            case MODE_PERSONAL_DATA_ONLY:
                return R.string.msg_missing_personal;
            case MODE_WARNING_ONLY:
                return addressData.getVisibility() == View.VISIBLE ? R.string.msg_missing_address : R.string.msg_missing_personal;
            default:
                return -1;
        }
    }

    /**
     * Builds the registration request with the kvp code read from the "pkvp" config value. The
     * request is sent only while either country array is still null, so once the result is in,
     * later calls do not fetch again.
     */
    public final void loadCountries() {

        SharedPreferences prefs = AppPrefs.getPreferences();

        try {
            // initialize the kvp configuration
            RegistrationData registrationData = new RegistrationData();
            // Integer.parseInt throws NumberFormatException for a missing or non-numeric value,
            // which leads to the catch block and its download error dialog.
            registrationData.kvpCode = Integer.parseInt(HandyTicketDatabase.getInstance(getActivity()).getConfigValue("pkvp"));
            registrationData.mode = 0;
            prefs.getInt("ANZ_BONI_PRUEF", 0);
            if (countryNames == null || countryCodes == null) {
                // The answer is handled in onResult under "web.RegisterProzess", which fills the
                // country arrays and the spinner.
                RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                        .setSession(this)
                        .setProcessName("web.RegisterProzess")
                        .setPayload(registrationData.toXml(true))
                        .enableCache()
                        .build());
            }
        } catch (NumberFormatException nfe) {
            ErrorDialogs.showDownloadInitDefault(getActivity());
        }
    }

    /**
     * Swaps to the address form and starts the country load. The action button is shown here in
     * every mode, including warning-only.
     */
    public final void showAddressForm() {
        loadCountries();
        addressData.setVisibility(View.VISIBLE);
        userDataView.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
        setErrorMessage(getMissingDataMessage(), warningText);
        setHeaderTitle(getString(R.string.lbl_private_address));
    }

    /**
     * The action button stays hidden in warning-only mode, so that mode cannot submit from the
     * personal form.
     */
    public final void showPersonalForm() {
        addressData.setVisibility(View.GONE);
        userDataView.setVisibility(View.VISIBLE);
        actionButton.setVisibility(getScreenType() == MODE_WARNING_ONLY ? View.GONE : View.VISIBLE);
        setErrorMessage(getMissingDataMessage(), warningText);
        setHeaderTitle(getString(R.string.lbl_personal_data));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests the current user data with the stored PIN as client id and an empty payload.
        // The answer reaches onResult under "generic.ChangeUserDataProcess", which fills the
        // fields.
        RequestLauncher.launch(
                new NetworkRequest.NetworkRequestBuilder()
                        .setSession(this)
                        .setProcessName("generic.ChangeUserDataProcess")
                        .setPayload("")
                        .setMethod("getUserData")
                        .setClientId(CredentialStore.getStoredPin())
                        .build());
    }

    @Override
    public void onClick(View view) {
        // Action button flow: validate the visible form, copy it into editedData, then either send
        // only what changed or close the screen when nothing changed.
        if (view == actionButton) {
            if (validateInput()) {
                saveChanges();
                if (!editedData.equals(originalData)) {
                    dataChanged = true;
                    // This local shadows the birthDate field. It stays at the current moment when
                    // editedData has no birth date, and that moment is what gets sent.
                    Calendar birthDate = Calendar.getInstance();
                    Date editedBirthDate = editedData.getBirthDate();
                    if (editedBirthDate != null) {
                        birthDate.setTime(editedBirthDate);
                    }
                    // The payload holds only changed sections. For example, if only the street
                    // changed, it carries the place, street, houseNumber, postCode and country
                    // elements; the email element is added whenever the field is editable.
                    String dataString = "";
                    Address address = editedData.getAddress();
                    if (!originalData.getPersonInfo().equals(editedData.getPersonInfo())) {
                        // Each user value passes through xmlText so markup characters cannot break
                        // the surrounding elements.
                        dataString += "<name>" + xmlText(editedData.getFirstName()) + "</name>" +
                                "<surname>" + xmlText(editedData.getLastName()) + "</surname>" +
                                "<salutation>" + xmlText(editedData.getSalutation()) + "</salutation>" +
                                "<birthDate>" + DateUtil.formatIsoDateOptionalTime(birthDate, false) + "</birthDate>";
                    }
                    if (!originalData.getAddress().equals(address)) {
                        dataString += "<place>" + xmlText(address.city) + "</place>" +
                                "<street>" + xmlText(address.street) + "</street>" +
                                "<houseNumber>" + xmlText(address.houseNumber) + "</houseNumber>" +
                                "<postCode>" + xmlText(address.zipCode) + "</postCode>" +
                                "<country>" + xmlText(address.country.equals("-") ? "" : address.country) + "</country>";
                    }
                    if (emailEdit.isEnabled()) {
                        dataString += "<email>" + xmlText(editedData.getEmail()) + "</email>";
                    }
                    // The answer reaches onResult under "web.SetCustomerProcess", which closes the
                    // screen once the customer is reported as set.
                    RequestLauncher.launch(
                            new NetworkRequest.NetworkRequestBuilder()
                                    .setSession(this)
                                    .setProcessName("web.SetCustomerProcess")
                                    .setPayload(dataString)
                                    .setClientId(CredentialStore.getStoredPin())
                                    .build());
                } else {
                    finishScreen();
                }
            }
        } else if (view == addressButton) {
            showAddressForm();
        } else if (view == birthDateView) {
            showDatePicker();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates without attaching; the fragment framework adds the returned view to the
        // container.
        return inflater.inflate(R.layout.frag_change_user_data, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the system callback whenever the screen leaves the foreground.
        SystemListener call = getSystemCallbackA();
        if (call != null) {
            call.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header always returns to the personal-data title on resume, even if the address form
        // is showing.
        setHeaderTitle(getString(R.string.lbl_personal_data));
        SystemListener call = getSystemCallbackA();
        if (call != null) {
            call.handleResult(this);
        }
    }

    /**
     * Looks up every view and applies the mode. Address-only shows the address form and hides the
     * personal one, personal-data-only hides the address button, warning-only hides the action
     * button, and the warning text appears in every mode except the default.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userDataView = view.findViewById(R.id.user_data);
        userDataView.setVisibility(getScreenType() == MODE_ADDRESS_ONLY ? View.GONE : View.VISIBLE);
        salutationError = (TextView) view.findViewById(R.id.anrede_error);
        salutationSpinner = (Spinner) view.findViewById(R.id.spinner_anrede);
        firstNameEdit = (EditText) view.findViewById(R.id.edit_firstname);
        firstNameError = (TextView) view.findViewById(R.id.firstname_error);
        lastNameEdit = (EditText) view.findViewById(R.id.edit_lastname);
        lastNameError = (TextView) view.findViewById(R.id.lastname_error);
        birthDateView = (TextView) view.findViewById(R.id.edit_birth_date);
        birthDateError = (TextView) view.findViewById(R.id.birthday_error);
        countryError = (TextView) view.findViewById(R.id.country_error);
        streetError = (TextView) view.findViewById(R.id.street_error);
        cityError = (TextView) view.findViewById(R.id.city_error);
        emailEdit = (EditText) view.findViewById(R.id.edit_email);
        emailError = (TextView) view.findViewById(R.id.email_error);
        addressButton = (Button) view.findViewById(R.id.button_address);
        addressButton.setVisibility(getScreenType() == MODE_PERSONAL_DATA_ONLY ? View.GONE : View.VISIBLE);
        addressButton.setOnClickListener(this);
        addressData = view.findViewById(R.id.address_data);
        addressData.setVisibility(getScreenType() == MODE_ADDRESS_ONLY ? View.VISIBLE : View.GONE);
        cityEdit = (EditText) view.findViewById(R.id.edit_city);
        houseNumberEdit = (EditText) view.findViewById(R.id.edit_number);
        zipCodeEdit = (EditText) view.findViewById(R.id.edit_zipcode);
        streetEdit = (EditText) view.findViewById(R.id.edit_street);
        countrySpinner = (Spinner) view.findViewById(R.id.spinner_country);
        actionButton = (Button) view.findViewById(R.id.button_action);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(getScreenType() == MODE_WARNING_ONLY ? View.GONE : View.VISIBLE);
        warningText = (TextView) view.findViewById(R.id.text_msg_warning);
        warningText.setVisibility(getScreenType() == MODE_DEFAULT ? View.GONE : View.VISIBLE);
        setErrorMessage(getMissingDataMessage(), warningText);
        lastNameError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        countryError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
    }

    @Override
    public void logBackPressed() {
        super.logBackPressed();
        // In address-only mode, or from the personal form, back closes the process; from the
        // address form in other modes it returns to the personal form.
        if (addressData.getVisibility() != View.VISIBLE || getScreenType() == MODE_ADDRESS_ONLY) {
            finishScreen();
        } else {
            showPersonalForm();
        }
    }

    @Override
    public void onResult(String process) {
        // An error response with non-empty text sends the result to handleError; otherwise the
        // process name selects the handler.
        ErrorResponse errorResponse = ProcessDataHandler.takeErrorResponse();
        String errorText = errorResponse != null ? errorResponse.getErrorMessage() : "";
        if (TextUtils.isEmpty(errorText)) {
            switch (process) {
                case "generic.ChangeUserDataProcess":
                    // The first load fills the form. Once a change has been submitted, a further
                    // user-data result closes the screen instead.
                    if (!dataChanged) {
                        originalData = ProcessDataHandler.getPersonalData();
                        // editedData starts as a clone so that onClick can compare it against the
                        // loaded originalData.
                        editedData = originalData != null ? originalData.clone() : null;
                        if (originalData != null) {
                            populateFields(editedData);
                        }
                    } else {
                        finishScreen();
                    }
                    break;
                case "web.RegisterProzess":
                    KvpConfig s = ProcessDataHandler.getKvpConfig();
                    if (s != null) {
                        // One extra slot is left for the placeholder at index 0. For example, 5
                        // countries give arrays of length 6.
                        countryCodes = new String[s.getCountries().size() + 1];
                        countryNames = new String[s.getCountries().size() + 1];
                        Address address = editedData != null ? editedData.getAddress() : null;
                        if (address != null) {
                            // When editedData has an address, the arrays are filled and its stored
                            // country is preselected in the spinner.
                            fillCountries(s.getCountries(), countryCodes, countryNames);
                            setupSpinner(countrySpinner, address.country, countryCodes, countryNames, true);
                            editedData.setAddress(address);
                        } else {
                            setupSpinner(countrySpinner, "", countryCodes, countryNames, true);
                        }
                    }
                    break;
                case "web.SetCustomerProcess":
                    // If the customer is not reported as set, the screen stays open.
                    if (ProcessDataHandler.isCustomerSet()) {
                        finishScreen();
                    }
                    break;
            }
        } else {
            handleError(process, errorResponse);
        }
    }

    /**
     * Fills both forms from the given data, sets up the birth-date picker and the salutation
     * spinner, and labels the address button by whether an address exists. In address-only mode it
     * then opens the address form, which also starts the country load.
     */
    public final void populateFields(PersonalData editedData) {
        lastNameEdit.setText(editedData.getLastName());
        firstNameEdit.setText(editedData.getFirstName());
        if (editedData.getBirthDate() != null) {
            birthDate.setTime(editedData.getBirthDate());
            birthDateView.setText(DateUtil.formatDate(birthDate));
        }
        setupBirthDateField();
        // A blank stored email makes the field editable; otherwise the stored email is shown.
        if (StringUtils.isBlank(editedData.getEmail())) {
            emailEdit.setEnabled(true);
            emailEdit.setFocusableInTouchMode(true);
        } else {
            emailEdit.setText(editedData.getEmail());
        }
        // Labels follow the order of salutationOptions: placeholder, then the two salutations.
        salutationLabels = new String[]{
                getString(R.string.lbl_Anrede),
                getString(R.string.lbl_reg_anrede_herr),
                getString(R.string.lbl_reg_anrede_frau)
        };
        setupSpinner(salutationSpinner, editedData.getSalutation(), salutationOptions, salutationLabels, true);
        Address address = editedData.getAddress();
        zipCodeEdit.setText(address.zipCode);
        cityEdit.setText(address.city);
        streetEdit.setText(address.street);
        houseNumberEdit.setText(address.houseNumber);
        addressButton.setText(address.isEmpty() ? R.string.lbl_add_address : R.string.lbl_edit_address);
        if (getScreenType() == MODE_ADDRESS_ONLY) {
            showAddressForm();
        }
    }

    /**
     * Puts the placeholder at index 0 and copies the map entries from index 1, in the map's
     * iteration order. Both arrays must have at least countries.size() + 1 slots. For example, a
     * two-entry map gives codes {"-", key1, key2} and names {placeholder label, value1, value2}.
     */
    public final void fillCountries(Map<String, String> countries, String[] codes, String[] names) {
        codes[0] = "-";
        names[0] = getString(R.string.lbl_adr_Land);
        Iterator<String> keys = countries.keySet().iterator();
        int i = 1;
        while (keys.hasNext()) {
            codes[i] = keys.next();
            names[i] = countries.get(codes[i]);
            i++;
        }
    }

    /**
     * Escapes characters such as <, > and & with TextUtils.htmlEncode; null is returned as null.
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * -1 is the "no message" value from getMissingDataMessage and leaves the target's text
     * unchanged.
     */
    public final void setErrorMessage(int messageId, TextView target) {
        if (messageId != -1) {
            target.setText(messageId);
        }
    }

    /**
     * Picks the dialog by process name first, then by error code 4002, and otherwise shows a
     * generic error titled with the server message and labelled with the process name.
     */
    public final void handleError(String process, final ErrorResponse errorResponse) {
        if ("web.DeletePaymentMethodUnifiedProcess".equals(process)) {
            InfoDialogs.showDisconnectInfo(getContext());
        } else if (errorResponse.getErrorCode() == 4002) {
            ErrorDialogs.showScaledWebDialog(getContext());
        } else {
            // Dismissing the dialog closes the screen only if no change has been submitted yet, so
            // a failed save keeps the form open for another try.
            DefaultDialogListener listener = new DefaultDialogListener() {
                @Override
                public void onDismiss() {
                    if (!dataChanged) {
                        finishScreen();
                    }
                }
            };
            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(process)
                    .setTitle(errorResponse.getErrorMessage())
                    .setListener(listener)
                    .build());
        }
    }

    @Override
    public String getScreenName() {
        // Fixed name for this screen, returned regardless of the current mode.
        return "ChangeUserDataFragment";
    }

    /**
     * Stores the mode under "screenType", the key that getScreenType reads back from the
     * arguments.
     */
    public static ChangeUserDataFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("screenType", type);
        ChangeUserDataFragment fragment = new ChangeUserDataFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

}
