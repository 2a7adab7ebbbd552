/*
 * Drives a form for viewing and changing a user's personal, address, payment and control-medium
 * data, and all three of its network answers arrive in onResult. onActivityCreated sends a
 * registration-config request with requestData.mode 0. That answer fills lookupData and the
 * spinner arrays, and mode 14 then requests the user data by PIN, which populateSpinners and
 * populateFields copy into the views before bindListeners attaches the listeners. On submit,
 * validateForm checks the input, collectFormData copies the views into personalData and mode 15
 * sends it back. requestData.mode is shared state that tells onResult which answer it is handling,
 * so it is set before each launch.
 */
package de.norlalin.htd.android.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.norlalin.htd.android.lib.client.dao.Region;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.ListUtils;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment, in dem Nutzer ihre Daten anschauen und editieren koennen.
 */
@Deprecated
public class ChangePersonalDataFragment extends BaseFragment implements DownloadCallback, View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        View.OnFocusChangeListener, TextWatcher {
    /**
     * Icon shown on the Amex button when the stored issuer matches none of the three known ones;
     * updateCardTypeIcons then also stores the Amex issuer.
     */
    public static final int defaultCardIcon = R.drawable.amex;
    /**
     * Client id sent with both user-data requests; onCreate reads it from the "pin" argument and
     * leaves it empty when absent, in which case the mode 0 answer ends in an error dialog instead
     * of loading data.
     */
    public String pin = "";

    /**
     * Diese Component bekommen wir von Server
     */
    public PersonalData personalData = null;
    /**
     * Carries the tariff code, request mode and check counter for the config request; its mode
     * field also selects the branch taken in onResult.
     */
    public RegistrationData requestData = new RegistrationData();

    /**
     * Registration config from the mode 0 answer; validateForm returns false while it is null, so
     * nothing can be submitted before the config has arrived.
     */
    public KvpConfig lookupData = null;
    /**
     * Vom {@link #lookupData} bereitgestellte Keys
     *
     * @see #buildDropdownLists()
     */
    public String paymentKeys[] = new String[0];
    /**
     * Vom {@link #lookupData} bereitgestellte Labels
     *
     * @see #buildDropdownLists()
     */
    public String paymentLabels[] = new String[0];
    /**
     * Parallel arrays filled by fillLookup; index 0 holds the placeholder key "-", and index i
     * matches spinner position i.
     */
    public String countryKeys[] = new String[0],
            countryLabels[] = new String[0];
    /**
     * Same layout as the country arrays; the key at the selected position decides the validity
     * date format through getValidityType.
     */
    public String controlMediumKeys[] = new String[0],
            controlMediumLabels[] = new String[0];
    /**
     * Hardcoded combox mit Keys und Labels
     */
    public String[] salutationKeys = new String[]{"BF_ANREDE_HERR", "BF_ANREDE_FRAU", "BF_ANREDE_DR"};
    /**
     * Resource ids matched by index to salutationKeys, so both arrays must keep the same length
     * and order.
     */
    public int salutationLabels[] = new int[]{R.string.lbl_reg_anrede_herr, R.string.lbl_reg_anrede_frau, R.string.lbl_reg_anrede_dr};
    /**
     * The country, payment and control-medium spinners use arrays built in buildDropdownLists; the
     * salutation spinner uses the fixed arrays above.
     */
    public Spinner salutationSpinner = null, countrySpinner = null, paymentSpinner = null, controlMediumSpinner = null;
    public ImageView amexIcon = null, masterIcon = null, visaIcon = null;
    public CheckBox directDebitCheckBox = null, signatureCheckBox = null, emailInfoCheckBox = null;
    public Button submitButton = null, cancelButton = null;
    public EditText lastNameField = null, firstNameField = null,
            birthDateField = null, streetField = null,
            houseNumberField = null, zipCodeField = null,
            cityField = null, emailField = null,
            cardOwnerField = null, expiryDateField = null,
            cvcField = null, accountOwnerField = null,
            ibanField = null, bicField = null,
            controlMediumNumberField = null;
    /**
     * Shows the control-medium validity date and opens the picker on click or focus; its
     * visibility decides whether validateValidity and collectFormData use the date at all.
     */
    public TextView validityView;
    /**
     * Gueltigkeitsdatum des Kontrollmediums
     */
    public Calendar validityCalendar;
    /**
     * Error labels hidden in onCreateView; showFieldError shows at most one of the first six at a
     * time, while validityErrorView is driven separately by showValidityHint and
     * showValidityPicker.
     */
    public TextView emailError = null,
            cardError = null,
            autoDirectPaymentError = null,
            signatureError = null,
            controlMediumError = null,
            directPaymentError = null,
            validityErrorView = null;
    /**
     * How the typed number is grouped depends on the watcher that setCardNumberWatcher installs
     * for the selected issuer.
     */
    public CreditCardEditText cardNumberField = null;
    /**
     * Starts as now. It is reset to now when the card fields are cleared.
     */
    public Calendar expiryCalendar = Calendar.getInstance();

    /**
     * Bindet Listeners zur Components
     */
    public final void bindListeners() {
        // Called only after the user data has loaded in mode 14, so selection and click events
        // reach personalData only once it has been filled.
        countrySpinner.setOnItemSelectedListener(this);
        paymentSpinner.setOnItemSelectedListener(this);
        controlMediumSpinner.setOnItemSelectedListener(this);
        amexIcon.setOnClickListener(this);
        masterIcon.setOnClickListener(this);
        visaIcon.setOnClickListener(this);
        directDebitCheckBox.setOnClickListener(this);
        signatureCheckBox.setOnClickListener(this);
        emailInfoCheckBox.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        birthDateField.setOnFocusChangeListener(this);
        birthDateField.setOnClickListener(this);
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, so only the first failing
     * field shows its error. Which payment block is checked depends on the stored payment type,
     * and any other type skips the payment checks. For example, with "BEZ_CREDITCARD" an empty
     * card owner stops the chain before the control medium is looked at.
     */
    public boolean validateForm() {
        if (lookupData == null) {
            return false;
        } else if (!validateEmail()) {
            return false;
        } else {
            if (personalData.getPaymentType().equals("BEZ_LEV")) {
                if (!validateBankAccount() || !validateDirectDebit() || !validateSignature()) {
                    return false;
                }
            } else if (personalData.getPaymentType().equals("BEZ_CREDITCARD") && !validateCreditCard()) {
                return false;
            }
            // Both remaining checks run for every payment type.
            return validateControlMedium() && validateValidity();
        }
    }

    /**
     * The selected spinner position indexes controlMediumKeys directly, so the spinner must have
     * been filled from these keys.
     */
    public final boolean validateControlMedium() {
        int pos = controlMediumSpinner.getSelectedItemPosition();
        String type = controlMediumKeys[pos];

        // The placeholder entry "-" fails the check without showing a field error.
        if ("-".compareTo(type) == 0) {
            return false;
        }

        return validateNotEmpty(controlMediumNumberField, R.string.err_feld_leer);
    }

    /**
     * Card length is counted without spaces, so a grouped 15-digit number passes the 15 to 16
     * range; the CVC must have 3 or 4 characters.
     */
    public final boolean validateCreditCard() {
        return validateNotEmpty(cardOwnerField, R.string.err_feld_leer)
                && validateLength(cardNumberField, 15, 16, R.string.lbl_info_KKNr)
                && validateExpiryDate()
                && validateLength(cvcField, 3, 4, R.string.err_invalid_cvc);
    }

    /**
     * Picks the format by text length: 5 characters such as "08/27" parse with "MM/yy", 7
     * characters such as "08/2027" with "MM/yyyy", and any other length fails as invalid data.
     */
    public final boolean validateExpiryDate() {
        String dateString = expiryDateField.getText().toString();
        if (!validateNotEmpty(expiryDateField, R.string.err_feld_leer)) {
            return false;
        }

        SimpleDateFormat dateFormat;
        if (dateString.length() == 5) {
            dateFormat = new SimpleDateFormat("MM/yy", Locale.getDefault());
        } else if (dateString.length() == 7) {
            dateFormat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
        } else {
            showFieldError(expiryDateField, getString(R.string.invalid_data));
            return false;
        }
        // The parsed date is the first day of the given month at midnight, so the remaining time
        // is measured from now to that moment.
        Calendar expiryDate = Calendar.getInstance();
        try {
            expiryDate.setTime(dateFormat.parse(dateString));
            // The parsed date is stored in the request data even when the distance check below
            // fails.
            requestData.product.validUntil = expiryDate.getTime();
            long restulsMillis = expiryDate.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();

            // A card whose parsed month start lies less than 7100308341 milliseconds ahead, or in
            // the past, is rejected with the card-date error.
            if (restulsMillis < 7100308341L) {
                showFieldError(expiryDateField, getString(R.string.err_reg_kk_datum));
                return false;
            }
            return true;

        } catch (ParseException e) {
            showFieldError(expiryDateField, getString(R.string.invalid_data));
        }

        return false;
    }

    /**
     * The IBAN must be exactly 22 characters and the BIC 8 or 11; both count the raw text, so
     * spaces typed into an IBAN make it fail the length test.
     */
    public final boolean validateBankAccount() {
        return validateNotEmpty(accountOwnerField, R.string.err_feld_leer)
                && validateAllowedLength(ibanField, new int[]{22}, R.string.err_lev_IBAN)
                && validateAllowedLength(bicField, new int[]{8, 11}, R.string.err_lev_BIC);
    }

    /**
     * Empty input shows the empty-field error and skips EmailValidator; only non-empty text is
     * checked for format, with its own error text.
     */
    public final boolean validateEmail() {
        boolean result = validateNotEmpty(emailField, R.string.err_feld_leer);

        if (result) {
            EmailValidator email = new EmailValidator();
            result = email.isValid(emailField.getText().toString());

            if (!result) {
                showFieldError(emailField, getString(R.string.err_email_invalid));
            }
        }
        return result;
    }

    /**
     * Fails with the SEPA error until the mandate box is checked; the current state is copied into
     * requestData on every call, pass or fail.
     */
    public final boolean validateDirectDebit() {
        if (!directDebitCheckBox.isChecked()) {
            showFieldError(directDebitCheckBox, getString(R.string.err_reg_sepa));
        }
        requestData.acceptSepaMandate = directDebitCheckBox.isChecked();
        return directDebitCheckBox.isChecked();
    }

    /**
     * Same pattern as validateDirectDebit, but requestData is not updated.
     */
    public final boolean validateSignature() {
        if (!signatureCheckBox.isChecked()) {
            showFieldError(signatureCheckBox, getString(R.string.err_reg_SEPA_sig));
        }
        return signatureCheckBox.isChecked();
    }

    /**
     * Returns true when the validity view is GONE; when it is VISIBLE, the date must be set and
     * later than now, and any other visibility gives false. Example: a date of yesterday with the
     * view visible shows the hint and returns false.
     */
    public final boolean validateValidity() {
        boolean isEnable = validityCalendar != null;
        // The null check on the line before keeps getTimeInMillis from running on a null calendar.
        isEnable = isEnable && (validityCalendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis());
        if (!isEnable) showValidityHint();

        // Gueltig, wenn das angezeigte Datum in der Zukunft liegt oder das Feld ausgeblendet ist
        return (isEnable && validityView.getVisibility() == View.VISIBLE)
                || validityView.getVisibility() == View.GONE;
    }

    /**
     * Stellt {@link #personalData} von Nutzereingaben
     */
    public final void collectFormData() {

        // Falls back to the data held by ProcessDataHandler so the copying below has a target.
        if (personalData == null) {
            LogHelper.warn("ChangePersonalData", "ChangePersonalDataObject should be initialisated before saving data.");
            personalData = ProcessDataHandler.getPersonalData();
        }

        // Spinner positions index the key arrays, turning the shown labels back into keys.
        personalData.setSalutation(salutationKeys[salutationSpinner.getSelectedItemPosition()]);
        personalData.setLastName(lastNameField.getText().toString());
        personalData.setFirstNameText(firstNameField.getText().toString());
        // The text comes from the date picker in DateUtil.formatDate form, which
        // DateUtil.parseDate reads back.
        personalData.setBirthDate(DateUtil.parseDate(birthDateField.getText().toString()));

        personalData.setStreet(streetField.getText().toString());
        personalData.setHouseNr(houseNumberField.getText().toString());
        personalData.setPostalCode(zipCodeField.getText().toString());
        personalData.setCity(cityField.getText().toString());
        personalData.setCountry(countryKeys[countrySpinner.getSelectedItemPosition()]);
        personalData.setEmail(emailField.getText().toString());

        personalData.setPaymentType(paymentKeys[paymentSpinner.getSelectedItemPosition()]);
        personalData.setControlMediaType(controlMediumKeys[controlMediumSpinner.getSelectedItemPosition()]);
        personalData.setControlMediaNumber(controlMediumNumberField.getText().toString());
        // The control medium date is stored only while its view is shown, and it is taken from
        // validityCalendar.
        if (validityView.getVisibility() == View.VISIBLE) {
            personalData.setControlMediaDate(validityCalendar.getTime());
        }

        // Only the block for the chosen payment type is kept: clearCreditCardFields or
        // clearSepaFields wipes the other block in both personalData and the views, and any other
        // type clears both.
        if (personalData.getPaymentType().equals("BEZ_LEV")) {
            clearCreditCardFields();
            personalData.setAccountOwner(accountOwnerField.getText().toString());
            personalData.setIban(ibanField.getText().toString());
            personalData.setBic(bicField.getText().toString());

            // Checkbox states are stored as the strings "true" or "false", which restoreCheckboxes
            // parses back.
            personalData.setSepaMandat(Boolean.toString(directDebitCheckBox.isChecked()));
            personalData.setSepaReference(Boolean.toString(signatureCheckBox.isChecked()));
            // noEmail is the negation of the email-info box, so a checked box stores "false".
            personalData.setNoEmail(Boolean.toString(!emailInfoCheckBox.isChecked()));
        } else if (personalData.getPaymentType().equals("BEZ_CREDITCARD")) {
            clearSepaFields();
            personalData.setCcOwner(cardOwnerField.getText().toString());
            // Spaces inserted by the card number watcher are removed before storing.
            personalData.setCcNumber(cardNumberField.getText().toString().replace(" ", ""));

            personalData.setExpireDate(DateUtil.parseExpiryMonthEnd(expiryDateField.getText().toString()));
            // "****" is the masked CVC that populateFields shows for a stored "-1"; mapping it
            // back to "-1" keeps an unchanged masked value from being sent as literal text.
            if (cvcField.getText().toString().equals("****")) {
                personalData.setCvc("-1");
            } else {
                personalData.setCvc(cvcField.getText().toString());
            }
        } else {
            clearSepaFields();
            clearCreditCardFields();
        }
    }

    /**
     * Replaces the "$KVP$" marker in the SEPA label with the name of the region stored for
     * requestData.kvpCode; if no region is found, the template is returned with the marker still
     * in it.
     */
    public final String buildSepaNotice() {
        final String lblSepa = "$KVP$",
                lblTemplate = getResources().getString(R.string.lbl_accept_SEPA);
        Region loadedKvp = HandyTicketDatabase.getInstance(getActivity()).getTarifEntry(requestData.kvpCode);
        return loadedKvp != null ? lblTemplate.replace(lblSepa, loadedKvp.getName()) : lblTemplate;
    }

    /**
     * Stellt Checkboxes von Daten aus {@link #personalData}
     */
    public final void restoreCheckboxes() {
        directDebitCheckBox.setChecked(Boolean.parseBoolean(personalData.getSepaMandat()));

        signatureCheckBox.setChecked(Boolean.parseBoolean(personalData.getSepaMandat()));

        // Inverted as in collectFormData, since noEmail "true" means the info box is unchecked.
        emailInfoCheckBox.setChecked(!Boolean.parseBoolean(personalData.getNoEmail()));
    }

    /**
     * Baut  {@link #paymentKeys} und  {@link #paymentLabels} von den kvp-Config
     */
    public final void buildDropdownLists() {
        // Each array gets one extra slot for the placeholder at index 0; pLabels holds resource
        // ids parallel to the payment keys, and an entry left at zero means no known label.
        paymentKeys = new String[lookupData.getPayTypes().size() + 1];
        int pLabels[] = new int[lookupData.getPayTypes().size() + 1];
        paymentLabels = new String[lookupData.getPayTypes().size() + 1];

        controlMediumKeys = new String[lookupData.getKmTypes().size() + 1];
        controlMediumLabels = new String[lookupData.getKmTypes().size() + 1];
        // Control-medium labels come from the config map unchanged, while the country list passes
        // translated=true to get the country placeholder label.
        fillLookup(lookupData.getKmTypes(), controlMediumKeys, controlMediumLabels, false);

        countryKeys = new String[lookupData.getCountries().size() + 1];
        countryLabels = new String[lookupData.getCountries().size() + 1];
        fillLookup(lookupData.getCountries(), countryKeys, countryLabels, true);

        // Fill the configuration items
        paymentKeys[0] = "-";
        paymentLabels[0] = getString(pLabels[0] = R.string.spinner_initial_emptyitem);
        int x = 1;
        for (String key : lookupData.getPayTypes()) {
            paymentKeys[x] = key;

            switch (paymentKeys[x]) {
                case "BEZ_LEV":
                    pLabels[x] = R.string.lbl_bez_lev;
                    break;
                case "BEZ_CREDITCARD":
                    pLabels[x] = R.string.lbl_bez_kk;
                    break;
                case "BEZ_PREPAID":
                    pLabels[x] = R.string.lbl_bez_prepaid;
                    break;
            }
            // A pay type without a mapped resource keeps id 0 and shows its key as the label.
            // Example: pay types [BEZ_LEV, X] give keys ["-", "BEZ_LEV", "X"] and the last label
            // "X".
            paymentLabels[x] = pLabels[x] != 0 ? getString(pLabels[x]) : paymentKeys[x];
            x++;
        }

    }

    /**
     * Fuellt die Listbox-Tabellen mit den Daten, die vom kvp-Config kommen.
     */
    public final void populateSpinners() {

        // Salutation labels are resource ids, so they go through populateSpinner; the other three
        // spinners use string labels from buildDropdownLists, which must have run first.
        populateSpinner(salutationSpinner, personalData.getSalutation(), salutationKeys, salutationLabels);
        setupSpinner(controlMediumSpinner, personalData.getControlMediaType(), controlMediumKeys, controlMediumLabels, true);
        setupSpinner(countrySpinner, personalData.getCountry(), countryKeys, countryLabels, true);
        setupSpinner(paymentSpinner, personalData.getPaymentType(), paymentKeys, paymentLabels, true);

        // Card icons, field texts and checkbox states are restored here, while which payment
        // layout is visible is set by onItemSelected for the payment spinner.
        if (personalData != null) {
            updateCardTypeIcons();
            populateFields();
            restoreCheckboxes();// visibility is handled by listener
        }
    }

    /**
     * Copies personalData into the views; name, salutation and birth date become read-only once
     * they hold a value, so only address, payment, email and control-medium data stay editable.
     */
    public final void populateFields() {

        lastNameField.setText(personalData.getLastName());
        firstNameField.setText(personalData.getFirstName());
        if (lastNameField.getText().length() > 0) {
            lastNameField.setEnabled(false);
            salutationSpinner.setEnabled(false);
        }
        if (firstNameField.getText().length() > 0) {
            firstNameField.setEnabled(false);
        }
        // A null birth date leaves the field empty and enabled, so a date can be picked through
        // the birth date picker.
        if (personalData.getBirthDate() != null) {
            Calendar birthdayCal = Calendar.getInstance();
            birthdayCal.setTime(personalData.getBirthDate());
            birthDateField.setText(DateUtil.formatDate(birthdayCal));
            birthDateField.setEnabled(false);
        }

        if (StringUtils.isValid(expiryDateField.getText().toString())) {
            expiryCalendar.setTime(personalData.getExpireDate());
        } else {
            Calendar prefientialDate = Calendar.getInstance();
            expiryCalendar.setTime(prefientialDate.getTime());
        }
        streetField.setText(personalData.getStreet());
        houseNumberField.setText(personalData.getHouseNr());
        zipCodeField.setText(personalData.getPostalCode());
        cityField.setText(personalData.getCity());

        // As in collectFormData, the unused payment block is cleared, which also resets those
        // values in personalData.
        if (personalData.getPaymentType().equals("BEZ_LEV")) {
            clearCreditCardFields();

            accountOwnerField.setText(personalData.getAccountOwner());
            ibanField.setText(personalData.getIban());
            bicField.setText(personalData.getBic());
        } else if (personalData.getPaymentType().equals("BEZ_CREDITCARD")) {
            clearSepaFields();
            cardOwnerField.setText(personalData.getCcOwner());
            // The stored number goes through setCopyPastedText of CreditCardEditText instead of
            // setText.
            cardNumberField.setCopyPastedText(personalData.getCcNumber());
            expiryDateField.setText(DateUtil.formatMonthYearShort(personalData.getExpireDate()));

            if (StringUtils.isValid(expiryDateField.getText().toString())) {
                expiryCalendar.setTime(personalData.getExpireDate());
            } else {
                Calendar prefientialDate = Calendar.getInstance();
                expiryCalendar.setTime(prefientialDate.getTime());
            }
            // A stored CVC of "-1" is shown masked as "****"; collectFormData maps it back.
            if (personalData.getCvc().equals("-1")) {
                cvcField.setText("****");
            } else {
                cvcField.setText(personalData.getCvc());
            }
        } else {
            clearCreditCardFields();
            clearSepaFields();
        }

        emailField.setText(personalData.getEmail());
        controlMediumNumberField.setText(personalData.getControlMediaNumber());

        // Without a stored control-medium date, validityCalendar keeps its previous value,
        // possibly null, which validateValidity treats as not set.
        if (personalData.getControlMediaDate() != null) {
            validityCalendar = Calendar.getInstance();
            validityCalendar.setTime(personalData.getControlMediaDate());

            // The format follows the stored control-medium type: month/year for type 1, a full
            // date otherwise.
            if (getValidityType(personalData.getControlMediaType()) == 1) {
                validityView.setText(DateUtil.formatMonthYear(validityCalendar));
            } else {
                validityView.setText(DateUtil.formatDate(validityCalendar));
            }
        }
    }

    /**
     * Resets the card values in both personalData and the views; the issuer returns to Amex and
     * expiryCalendar to now.
     */
    public final void clearCreditCardFields() {
        personalData.setCcOwner("");
        personalData.setCcNumber("");
        personalData.setExpireDateText(null);
        expiryCalendar.setTime(Calendar.getInstance().getTime());
        personalData.setCvc("");
        personalData.setCcIssuer("CARDTYPE_AMEX");
        cardOwnerField.setText("");
        cardNumberField.setText("");
        expiryDateField.setText("");
        cvcField.setText("");
    }

    /**
     * Resets the bank values, sets the mandate flags to "false" and noEmail to "true", and
     * unchecks the boxes below to match.
     */
    public final void clearSepaFields() {
        personalData.setAccountOwner("");
        personalData.setIban("");
        personalData.setBic("");
        personalData.setSepaMandat("false");
        personalData.setSepaReference("false");
        personalData.setNoEmail("true");

        accountOwnerField.setText("");
        ibanField.setText("");
        bicField.setText("");
        directDebitCheckBox.setChecked(false);
        signatureCheckBox.setChecked(false);
        emailInfoCheckBox.setChecked(false);
    }

    /**
     * Shows the validity error only while the date view itself is visible.
     */
    public final void showValidityHint() {
        if (validityView.getVisibility() == View.VISIBLE) {
            validityErrorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides any earlier validity error, then opens a picker whose kind follows the currently
     * selected control medium.
     */
    public final void showValidityPicker() {
        validityErrorView.setVisibility(View.GONE);

        int pos = controlMediumSpinner.getSelectedItemPosition();
        String type = controlMediumKeys[pos];
        showDatePicker(getValidityType(type));
    }

    /**
     * Returns 1 for month/year dates and 2 for full dates; showDatePicker also uses 0 for the
     * birth date. Example: the placeholder "-" matches neither test and gives 2.
     */
    public final int getValidityType(String type) {
        // Kreditkarte und EC-Karte: Auswahl von Monat/Jahr (1), sonst ein volles Datum (2)
        int validityType = "KM_KREDITKARTE".equals(type) || type.contains("KM_EC")
                ? 1
                : 2;
        return validityType;
    }

    /**
     * Updates the icons in the layout according to the controlnt card type
     */
    public void updateCardTypeIcons() {
        // All three icons are first set to their disabled image, so only the matching one shows as
        // active.
        amexIcon.setImageResource(R.drawable.amex_dis);
        masterIcon.setImageResource(R.drawable.mastercard_dis);
        visaIcon.setImageResource(R.drawable.visa_dis);

        // Amex uses GroupedDigitWatcher, Mastercard and Visa use DigitGroupingWatcher, so the
        // grouping of the number follows the issuer.
        if (personalData.getCcIssuer().equals("CARDTYPE_AMEX")) {
            amexIcon.setImageResource(R.drawable.amex);
            setCardNumberWatcher(new GroupedDigitWatcher(cardNumberField));
        } else if (personalData.getCcIssuer().equals("CARDTYPE_MASTER")) {
            masterIcon.setImageResource(R.drawable.mastercard);
            setCardNumberWatcher(new DigitGroupingWatcher(cardNumberField));
        } else if (personalData.getCcIssuer().equals("CARDTYPE_VISA")) {
            visaIcon.setImageResource(R.drawable.visa);
            setCardNumberWatcher(new DigitGroupingWatcher(cardNumberField));
        } else {
            // An issuer matching none of the three falls back to Amex in both the icon and
            // personalData.
            amexIcon.setImageResource(defaultCardIcon);
            personalData.setCcIssuer("CARDTYPE_AMEX");
            setCardNumberWatcher(new GroupedDigitWatcher(cardNumberField));
        }
    }

    /**
     * Removes the watcher the field reports before adding the new one, so one grouping watcher
     * formats the number at a time.
     */
    private void setCardNumberWatcher(TextWatcher watcher) {
        // The field keeps the watcher last added, also one that CardNumberFormatter swapped in.
        if (cardNumberField.getTextWatcher() != null) {
            cardNumberField.removeTextChangedListener((TextWatcher) cardNumberField.getTextWatcher());
        }
        cardNumberField.addTextChangedListener(watcher);
    }

    /************************************************************************************************
     *                                    Event-Handlers                                            *
     ***********************************************************************************************/

    @Override
    public void afterTextChanged(Editable s) {
        // Re-runs the whole validation, which can show an error for a field earlier in the chain
        // than the one edited.
        validateForm();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    /**
     * Bauen {@link #requestData} auf, und initialisieren den ersten Request.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        // The config request needs the tariff code from the database value "pkvp" and a check
        // counter from the preferences.
        super.onActivityCreated(bundle);

        final SharedPreferences prefs = AppPrefs.getPreferences();

        try {
            // A missing or non-numeric "pkvp" value throws NumberFormatException, which shows the
            // default init error dialog and sends no request.
            requestData.kvpCode = Integer.parseInt(
                    HandyTicketDatabase.getInstance(getActivity())
                            .getConfigValue("pkvp"));
            // Mode 0 tells onResult that the next answer is the registration config.
            requestData.mode = 0;
            // The counter is read from "ANZ_BONI_PRUEF" and is 0 if absent.
            requestData.sequence = prefs.getInt("ANZ_BONI_PRUEF", 0);

            RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                    .setSession(this)
                    .setProcessName("web.RegisterProzess")
                    .setPayload(requestData.toXml(true))
                    .enableCache()
                    .build());

        } catch (NumberFormatException e) {
            ErrorDialogs.showDownloadInitDefault(getActivity());
        }
    }

    /**
     * Speichert die Daten, bricht ab, setzt den Kartentyp oder oeffnet die Datumsauswahl.
     */
    @Override
    public void onClick(View v) {
        // Nothing is sent when validation fails; the failing field's error has already been shown
        // by validateForm.
        if (v == submitButton) {
            if (validateForm()) {
                collectFormData();

                // The mode is set before launching so that onResult treats the answer as the save
                // result.
                requestData.mode = 15;
                RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                        .setSession(this)
                        .setProcessName("generic.ChangeUserDataProcess")
                        .setPayload(personalData.toXml(true))
                        .setMethod("setUserData")
                        .setClientId(pin)
                        .build());
            }
            return;
        }
        if (v == cancelButton) {
            // Cancel leaves without saving by popping the back stack.
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        // Issuer clicks store the issuer and swap the watcher; updateCardTypeIcons below then
        // refreshes the icons and sets the watcher once more.
        if (v == amexIcon) {
            personalData.setCcIssuer("CARDTYPE_AMEX");
            setCardNumberWatcher(new GroupedDigitWatcher(cardNumberField));
        } else if (v == masterIcon) {
            personalData.setCcIssuer("CARDTYPE_MASTER");
            setCardNumberWatcher(new DigitGroupingWatcher(cardNumberField));
        } else if (v == visaIcon) {
            setCardNumberWatcher(new DigitGroupingWatcher(cardNumberField));
            personalData.setCcIssuer("CARDTYPE_VISA");
        } else {
            // A birth date click opens picker type 0 and returns before the icon refresh.
            if (v == birthDateField) {
                showDatePicker(0);
                return;
            }
            LogHelper.warn("ChangePersonalData", "onClick() without control match");
        }

        // Runs for issuer clicks and, after the warning, for unmatched clicks, but not for submit,
        // cancel or the birth date field.
        updateCardTypeIcons();
    }

    /**
     * Liest die PIN aus den Argumenten.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        final Bundle arguments = getArguments();

        if (arguments != null) {
            // A missing argument gives an empty pin, which the mode 0 branch of onResult rejects.
            pin = arguments.getString("pin", "");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // All views are looked up here; the listeners in bindListeners are attached later, once
        // the user data has arrived.
        View rootView = inflater.inflate(R.layout.frag_change_personal_data, container, false);

        salutationSpinner = (Spinner) rootView.findViewById(R.id.spinner_anrede);
        countrySpinner = (Spinner) rootView.findViewById(R.id.spinner_country);
        paymentSpinner = (Spinner) rootView.findViewById(R.id.spinner_payment_procedure);
        controlMediumSpinner = (Spinner) rootView.findViewById(R.id.spinner_control_medium);
        amexIcon = (ImageView) rootView.findViewById(R.id.btn_amex);
        masterIcon = (ImageView) rootView.findViewById(R.id.btn_master);
        visaIcon = (ImageView) rootView.findViewById(R.id.btn_visa);
        directDebitCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_allow_automatic_direct_payment);
        signatureCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_allow_direct_payment_without_signature);
        emailInfoCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_enable_email_info);
        submitButton = (Button) rootView.findViewById(R.id.button_action);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        lastNameField = (EditText) rootView.findViewById(R.id.edit_lastname);
        firstNameField = (EditText) rootView.findViewById(R.id.edit_firstname);
        birthDateField = (EditText) rootView.findViewById(R.id.edit_birth_date);
        streetField = (EditText) rootView.findViewById(R.id.edit_street);
        houseNumberField = (EditText) rootView.findViewById(R.id.edit_number);
        zipCodeField = (EditText) rootView.findViewById(R.id.edit_zipcode);
        cityField = (EditText) rootView.findViewById(R.id.edit_city);
        emailField = (EditText) rootView.findViewById(R.id.edit_email);
        cardOwnerField = (EditText) rootView.findViewById(R.id.edit_card_owner);

        cardNumberField = (CreditCardEditText) rootView.findViewById(R.id.edit_card_number);
        expiryDateField = (EditText) rootView.findViewById(R.id.edit_expiry_date);
        // The expiry watcher is attached directly, unlike the card number watcher, which depends
        // on the issuer.
        expiryDateField.addTextChangedListener(new ExpiryDateTextWatcher(expiryDateField));
        cvcField = (EditText) rootView.findViewById(R.id.edit_cvc);
        accountOwnerField = (EditText) rootView.findViewById(R.id.edit_owner);
        ibanField = (EditText) rootView.findViewById(R.id.edit_iban);
        bicField = (EditText) rootView.findViewById(R.id.edit_bic);
        controlMediumNumberField = (EditText) rootView.findViewById(R.id.edit_control_medium_number);
        cardError = (TextView) rootView.findViewById(R.id.card_error);
        emailError = (TextView) rootView.findViewById(R.id.email_error);
        controlMediumError = (TextView) rootView.findViewById(R.id.medium_error);
        autoDirectPaymentError = (TextView) rootView.findViewById(R.id.check_direct_payment_automatic_error);
        signatureError = (TextView) rootView.findViewById(R.id.check_direct_payment_signature_error);
        directPaymentError = (TextView) rootView.findViewById(R.id.direct_payment_error);
        validityView = (TextView) rootView.findViewById(R.id.edit_control_medium_validity);
        // Focus and click both open the picker, so either way of reaching the field starts date
        // selection.
        validityView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) showValidityPicker();
            }
        });
        validityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showValidityPicker();
            }
        });
        validityErrorView = (TextView) rootView.findViewById(R.id.medium_validity_error);

        // All error labels start hidden; showFieldError and showValidityHint reveal them later.
        emailError.setVisibility(View.GONE);
        cardError.setVisibility(View.GONE);
        autoDirectPaymentError.setVisibility(View.GONE);
        signatureError.setVisibility(View.GONE);
        controlMediumError.setVisibility(View.GONE);
        directPaymentError.setVisibility(View.GONE);
        validityErrorView.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Focusing the birth date field opens the same picker as clicking it.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == birthDateField && hasFocus) {
            showDatePicker(0);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Control medium and country are matched by id, payment by reference; each selection
        // writes the chosen key into personalData right away.
        if (parent.getId() == controlMediumSpinner.getId()) {
            personalData.setControlMediaType(controlMediumKeys[pos]);
        } else if (parent.getId() == countrySpinner.getId()) {
            personalData.setCountry(countryKeys[pos]);
        } else // paymentProcedure
        if (parent == paymentSpinner) {

            // All three payment layouts are hidden first, then only the one for the selected key
            // is shown; the placeholder "-" or an unknown key leaves all of them hidden.
            LinearLayout credit_LinearLayout = (LinearLayout) findViewOf(R.id.linear_layout_creditcard_option);
            credit_LinearLayout.setVisibility(View.GONE);
            LinearLayout prepaid_linearLayout = (LinearLayout) findViewOf(R.id.linear_layout_prepaid_option);
            prepaid_linearLayout.setVisibility(View.GONE);
            LinearLayout Lev_LinearLayout = (LinearLayout) findViewOf(R.id.linear_layout_directDebitProcedure_option);
            Lev_LinearLayout.setVisibility(View.GONE);

            personalData.setPaymentType(paymentKeys[pos]);
            switch (paymentKeys[pos]) {
                case "BEZ_LEV":
                    Lev_LinearLayout.setVisibility(View.VISIBLE);
                    break;
                case "BEZ_CREDITCARD":
                    credit_LinearLayout.setVisibility(View.VISIBLE);
                    // Showing the card block refreshes the icons and the number watcher for the
                    // stored issuer.
                    updateCardTypeIcons();
                    break;
                case "BEZ_PREPAID":
                    prepaid_linearLayout.setVisibility(View.VISIBLE);
                    // Choosing prepaid also shows an info dialog.
                    InfoDialogs.createTitledInfoDialog(getActivity(), getString(R.string.lbl_bez_prepaid),
                            getString(R.string.lbl_Prepaid),
                            null);
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    /**
     * Setzt den Titel und den SEPA-Hinweis der Checkbox.
     */
    @Override
    public void onResume() {
        super.onResume();

        setHeaderTitle(getString(R.string.title_Daten_aendern));
        // Set on every resume, since the label depends on the region name read from the database.
        directDebitCheckBox.setText(buildSepaNotice());
    }

    /**
     * @param type 1 => Monat/Jahr der Gueltigkeit, 0 => Geburtsdatum, sonst => Gueltigkeitsdatum.
     */
    public final void showDatePicker(int type) {
        // Type 1 and the other types get different callbacks; the type is also passed on to
        // DateDialogs, which decides the dialog's fields.
        CalendarCallback dialogCallback = null;
        if (type == 1) {
            dialogCallback = new CalendarCallback() {
                @Override
                public void onDateSelected(Calendar date) {
                    // Month/year picks are moved to the last day of the month; a pick in a 30-day
                    // month ends on day 30. The result goes to validityCalendar.
                    date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
                    validityCalendar = date;
                    validityView.setText(DateUtil.formatMonthYear(date));
                    validateForm();
                }
            };
        } else {
            // Handles the birth date (type 0) and the full validity date (any other type except
            // 1).
            dialogCallback = new CalendarCallback() {
                @Override
                public void onDateSelected(Calendar date) {
                    if (type == 0) {
                        birthDateField.setText(DateUtil.formatDate(date));
                        validateForm();
                        date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } else {
                        // The format follows the control medium selected at pick time, not the
                        // type stored in personalData.
                        int pos = controlMediumSpinner.getSelectedItemPosition();
                        String mediaType = controlMediumKeys[pos];

                        if (getValidityType(mediaType) == 1) {
                            validityView.setText(DateUtil.formatMonthYear(date));
                        } else {
                            validityView.setText(DateUtil.formatDate(date));
                        }
                        validityCalendar = date;
                        // A past date shows the hint at once, while validateValidity still decides
                        // on submit.
                        if (validityCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                            showValidityHint();
                        }
                    }
                }
            };
        }
        DateDialogs.showDateDialog(getActivity(), type, dialogCallback);
    }

    /**
     * Verarbeitet die Antworten: Registrierungs-Konfiguration (0), Nutzerdaten laden (14) und speichern (15).
     */
    @Override
    public void onResult(String xml) {
        // The error text is taken before the switch so every branch can decide on it; an empty
        // text means success.
        String err = ProcessDataHandler.takeErrorText();
        LogHelper.info("ChangePersonalData",
                String.format("onDataAvailable(%s) = %s", xml, (TextUtils.isEmpty(err) ? "OK" : err)));

        // The branch follows the mode set before the request, not the content of the xml.
        switch (requestData.mode) {
            case 0:
                if (TextUtils.isEmpty(err)) {
                    // The dropdown arrays are built only when a config came back; with a null
                    // config, lookupData stays null and validateForm keeps failing.
                    if ((lookupData = ProcessDataHandler.getKvpConfig()) != null)
                        buildDropdownLists();

                    // Switched before launching so that the user-data answer lands in case 14.
                    requestData.mode = 14;

                    if (!TextUtils.isEmpty(pin)) {
                        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                                .setSession(this)
                                .setProcessName("generic.ChangeUserDataProcess")
                                .setPayload("")
                                .setMethod("getUserData")
                                .setClientId(pin)
                                .build());
                    } else {
                        // Without a PIN no user data can be requested; dismissing the dialog
                        // leaves the fragment.
                        ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                                .setContext(getActivity())
                                .setSubMessage(xml)
                                .setTitle(getString(R.string.err_pin_empty))
                                .setListener(new DefaultDialogListener() {
                                    @Override
                                    public void onDismiss() {
                                        if (getFragmentManager() != null) {
                                            getFragmentManager().popBackStack();
                                        }
                                    }
                                })
                                .build());
                    }
                } else {
                    ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(getActivity())
                            .setSubMessage(xml)
                            .setTitle(err)
                            .build());
                }

                break;
            case 14:
                if (TextUtils.isEmpty(err)) {
                    personalData = ProcessDataHandler.getPersonalData();
                    // An empty error text with no personal data still ends in the init error
                    // dialog, and no listeners are bound.
                    if (personalData == null) {
                        ErrorDialogs.showDownloadInitError(getActivity(), err);
                        break;
                    }
                    // Listeners are bound only after the spinners and fields have been filled.
                    populateSpinners();
                    bindListeners();
                } else {
                    // A load error closes the fragment when the dialog is dismissed, while a
                    // failed save in case 15 keeps it open.
                    ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(getActivity())
                            .setSubMessage(xml)
                            .setTitle(err)
                            .setListener(new DefaultDialogListener() {
                                @Override
                                public void onDismiss() {
                                    FragmentManager fm = getFragmentManager();
                                    if (fm != null) fm.popBackStack();
                                }
                            })
                            .build());
                }

                break;
            case 15:
                if (TextUtils.isEmpty(err)) {
                    personalData = ProcessDataHandler.getPersonalData();
                    // A successful save refreshes personalData and leaves the screen through the
                    // system listener, if one is present.
                    SystemListener sys = getSystemListener();
                    if (sys != null) sys.onBackPressed();
                } else {
                    ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(getActivity())
                            .setSubMessage(xml)
                            .setTitle(err)
                            .build());
                }

                break;
        }
    }

    /**
     * Zeigt die Fehlermeldung an der zum Feld gehoerenden Fehleranzeige.
     * @param view Feld mit fehlerhafter Eingabe
     */
    public final void showFieldError(View view, String message) {
        // Hides the six grouped error labels first, so only the latest error stays visible;
        // validityErrorView is not touched here.
        emailError.setVisibility(View.GONE);
        cardError.setVisibility(View.GONE);
        autoDirectPaymentError.setVisibility(View.GONE);
        signatureError.setVisibility(View.GONE);
        controlMediumError.setVisibility(View.GONE);
        directPaymentError.setVisibility(View.GONE);
        // A null view maps to -1, which matches no id, so no error label is shown.
        final int lcControlled = view != null ? view.getId() : -1;

        if (lcControlled == R.id.edit_email) {
            emailError.setVisibility(View.VISIBLE);
            emailError.setText(message);
            focusView(emailError);
        } else if (lcControlled == R.id.edit_card_number
                || lcControlled == R.id.edit_card_owner
                || lcControlled == R.id.edit_expiry_date
                || lcControlled == R.id.edit_cvc) {
            cardError.setVisibility(View.VISIBLE);
            cardError.setText(message);
            focusView(cardError);
        } else if (lcControlled == R.id.checkbox_allow_automatic_direct_payment
                || lcControlled == R.id.checkbox_allow_direct_payment_without_signature) {
            autoDirectPaymentError.setVisibility(View.VISIBLE);
            autoDirectPaymentError.setText(message);
            focusView(autoDirectPaymentError);
        } else if (lcControlled == R.id.edit_control_medium_number) {
            controlMediumError.setVisibility(View.VISIBLE);
            controlMediumError.setText(message);
            focusView(controlMediumError);
        } else if (lcControlled == R.id.edit_bic
                || lcControlled == R.id.edit_iban
                || lcControlled == R.id.edit_owner) {
            directPaymentError.setVisibility(View.VISIBLE);
            directPaymentError.setText(message);
            focusView(directPaymentError);
        }
        // After one second the field itself gets focus back, but only if the fragment is still
        // added, since its view may be detached by then.
        if (view != null) {
            // Variables need to be final to be accessed inside the Runnable
            final View pendingView = view;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) pendingView.requestFocus();
                }
            }, 1000);
        }
    }

    /**
     * Requests focus on the error label and asks its parent to bring it into view.
     */
    public final void focusView(View view) {
        view.requestFocus();
        // Scrollt die Fehleranzeige in den sichtbaren Bereich
        view.getParent().requestChildFocus(view, view);
    }

    public final boolean validateLength(EditText ctrl, int min, int max, int erroLabel) {
        // Spaces are removed before counting, matching the grouping added by the card watchers.
        String ccNr = ctrl.getText().toString().replace(" ", "");
        boolean result = ccNr.length() >= min && ccNr.length() <= max;
        if (!result) {
            showFieldError(ctrl, getString(erroLabel));
        }
        return result;
    }

    /**
     * Passes only when the length exactly matches one of the listed values. Example: with {8, 11},
     * a 9-character BIC fails and shows the given error.
     */
    public final boolean validateAllowedLength(EditText ctrl, final int lenghsList[], int erroLabelResId) {
        boolean result = false;
        for (int valid : lenghsList) {
            if (ctrl.getText().length() == valid) {
                result = true;
                break;
            }
        }
        if (!result) {
            showFieldError(ctrl, getString(erroLabelResId));
        }
        return result;
    }

    /**
     * Any character, including a single space, counts as not empty.
     */
    public final boolean validateNotEmpty(EditText ctrl, int errLabel) {
        final boolean result = ctrl.getText().toString().length() != 0;
        if (!result) {
            showFieldError(ctrl, getString(errLabel));
        }
        return result;
    }

    /**
     * Fuellt Keys und Labels eines Spinners aus der sortierten Map; Index 0 ist der Leer-Eintrag.
     */
    public final void fillLookup(Map<String, String> source, String[] keys, String labels[], boolean translated) {
        // The map is re-sorted first, so the order of the spinner follows ListUtils.DEFAULT_ORDER and not
        // the order of the source map. keys and labels must each have room for source.size() + 1
        // entries.
        source = ListUtils.sortMap(source, ListUtils.DEFAULT_ORDER);
        // Index 0 is the placeholder "-"; entry i+1 takes the i-th key of the sorted map and its
        // value as the label. Example: a map of 2 entries fills indices 1 and 2 of arrays of
        // length 3.
        int x = 0;
        Iterator<String> tariffIterator = source.keySet().iterator();
        keys[x] = "-";
        labels[x] = getString(translated ?
                R.string.lbl_adr_Land :
                R.string.spinner_initial_emptyitem);

        // Loops exactly source.size() times, so the iterator is never advanced past its end.
        while (x < source.size()) {
            int i = x + 1;
            keys[i] = tariffIterator.next();
            labels[i] = source.get(keys[i]);
            x++;
        }
    }

    /**
     * Setzt Adapter und Auswahl eines Spinners mit Labels aus Ressourcen
     *
     * @param layout            Spinner
     * @param configKey         Ausgewaehlter Key
     * @param allowedKeys       Liste aus Keys
     * @param labelsResourceIds Pro Key eines Resourcen Indentifikator
     */
    public final void populateSpinner(Spinner layout, String configKey, String allowedKeys[], int labelsResourceIds[]) {
        // Labels are resolved from resource ids into strings in the same order as allowedKeys.
        String values[] = new String[labelsResourceIds.length];
        int x = 0;
        while (x < labelsResourceIds.length) {
            values[x] = getString(labelsResourceIds[x]);
            x++;
        }


        ArrayAdapter<String> layAdp = new ArrayAdapter(
                getActivity(),
                android.R.layout.simple_spinner_item, values);
        layAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        layout.setAdapter(layAdp);

        // The adapter is set even without data; only the selection needs personalData.
        if (personalData == null)
            return;
        // A key not found in allowedKeys keeps the spinner's default position and logs an error.
        int position = indexOfValue(allowedKeys, configKey);
        if (position >= 0) {
            layout.setSelection(position);
        } else {
            LogHelper.error("ChangePersonalData", "Init spinner for " + configKey);
        }
    }

    /**
     * Returns the same fixed name that this class uses as its log tag.
     */
    @Override
    public String getScreenName() {
        return "ChangePersonalData";
    }
}
