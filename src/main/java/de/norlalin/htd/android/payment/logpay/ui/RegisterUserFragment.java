/*
 * Collects registration data in a form, checks it field by field, and sends it as an XML payload
 * to "web.NewRegisterProcess". onViewCreated binds the views and listeners, builds the salutation
 * spinner and requests the control questions. onResult fills the question spinner from that reply,
 * and after a successful registration it shows a success dialog and then opens LoginFragment with
 * the entered mobile number. The id arrays salutations and controlQuestions run parallel to the
 * spinner labels, so a spinner position indexes both, and validation rejects position 0. Focus and
 * touch callbacks scroll fields into view, open the date picker and hide the keyboard.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.util.Calendar;
import java.util.HashMap;

public class RegisterUserFragment extends BaseFragment
        implements DownloadCallback, View.OnClickListener, View.OnFocusChangeListener,
                   View.OnTouchListener {
    /**
     * Fragment Layout elements/controls
     */
    public Spinner salutationSpinner;
    public TextView salutationError;
    public TextView firstNameError;
    public EditText firstNameInput;
    public TextView lastNameError;
    public EditText lastNameInput;
    public TextView birthDateError;
    public TextView birthDateView;
    public TextView emailError;
    public EditText emailInput;
    public TextView mobileError;
    public EditText mobileInput;
    public Spinner controlQuestionSpinner;
    public TextView controlQuestionError;
    public EditText answerInput;
    public TextView agbError;
    public CheckBox agbCheckBox;
    public TextView agbTermsLink;
    public LinearLayout tariffContainer;
    public CheckBox tariffCheckBox;
    public TextView tariffLink;
    public CheckBox newsCheckBox;
    public Button submitButton;

    public AlertDialog datePickerDialog;

    /**
     * Datensammlungen
     */
    public String[] salutations =
            new String[] {"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    /**
     * Holds the current time until the date picker replaces it. validateForm blocks submission
     * while birthDateView is still empty, so this default is never sent.
     */
    public Calendar birthDate = Calendar.getInstance();
    /**
     * Empty until the control question reply arrives; after that it runs parallel to
     * controlQuestionLabels and is indexed by the spinner position.
     */
    public String[] controlQuestions;
    /**
     * Auswahlhelfer für den Anwender
     */
    public String[] salutationLabels;
    public String[] controlQuestionLabels;

    /**
     * Parsed from the arguments in onCreate. onResult allows for null here, and its start point
     * decides where the login screen navigates.
     */
    public RegistrationArguments registrationData;

    public ScrollView scrollContainer;

    /**
     * Starts every array empty so none of them is null before the view is set up and the questions
     * are fetched.
     */
    public RegisterUserFragment() {
        controlQuestions = new String[] {};
        controlQuestionLabels = new String[] {};
        salutationLabels = new String[] {};
    }


    public static void attachFragment(RegisterUserFragment registerUserFragment, Fragment fragment) {
        registerUserFragment.navigateTo(fragment);
    }


    /**
     * Returns a string resource id, or 0 when the input is valid. An empty field gives
     * err_feld_leer, and non-empty text that EmailValidator rejects gives err_email_invalid. The
     * untrimmed text is what gets checked.
     */
    @StringRes
    public final int validateEmail() {

        int errorCode = 0;

        if (emailInput.getText().length() > 0) {

            EmailValidator validator = new EmailValidator();

            if (!validator.isValid(emailInput.getText().toString())) {
                errorCode = R.string.err_email_invalid;
            }

        } else {
            errorCode = R.string.err_feld_leer;
        }

        return errorCode;
    }

    /**
     * Hides every error label, then checks the fields in screen order and stops at the first
     * failure, so only one message is visible at a time. For example, an empty first name plus a
     * bad email shows only the first name error. Returns true only if every check passes.
     */
    public final boolean validateForm() {

        salutationError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        lastNameError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
        mobileError.setVisibility(View.GONE);
        controlQuestionError.setVisibility(View.GONE);
        agbError.setVisibility(View.GONE);

        // Position 0 is the "required" placeholder label set in onViewCreated.
        if (salutationSpinner.getSelectedItemPosition() == 0) {
            salutationError.setText(R.string.select_salutation);
            salutationError.setVisibility(View.VISIBLE);
            return false;
        }

        // A name made only of whitespace counts as empty, and the field is cleared so the stray
        // spaces disappear.
        if (TextUtils.isEmpty(firstNameInput.getText().toString().trim())) {

            firstNameInput.setText("");
            firstNameError.setText(R.string.err_feld_leer);
            firstNameError.setVisibility(View.VISIBLE);
            return false;
        }

        if (TextUtils.isEmpty(lastNameInput.getText().toString().trim())) {
            lastNameInput.setText("");
            lastNameError.setText(R.string.err_feld_leer);
            lastNameError.setVisibility(View.VISIBLE);
            return false;
        }


        // An empty date label means no date has been picked yet.
        if (birthDateView.getText().length() == 0) {

            birthDateError.setText(R.string.err_feld_leer);
            birthDateError.setVisibility(View.VISIBLE);
            return false;
        }

        // Rejects a date later than now by comparing milliseconds with the current time.
        if (birthDate == null
                || birthDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {

            birthDateError.setText(R.string.err_date_incorrect);
            birthDateError.setVisibility(View.VISIBLE);
            return false;
        }

        int error = validateEmail();

        if (error != 0) {
            emailError.setText(validateEmail());
            emailError.setVisibility(View.VISIBLE);
            return false;
        }

        // The mobile number is only checked for length, so any character, including a space,
        // passes.
        if (mobileInput.getText().length() == 0) {

            mobileError.setText(R.string.err_feld_leer);
            mobileError.setVisibility(View.VISIBLE);
            return false;
        }

        // The question must be chosen before its answer is checked, and both failures show in
        // controlQuestionError.
        if (controlQuestionSpinner.getSelectedItemPosition() == 0) {

            controlQuestionError.setText(R.string.lbl_frage_waehlen);
            controlQuestionError.setVisibility(View.VISIBLE);
            return false;

        } else if (answerInput.getText().length() == 0) {

            controlQuestionError.setText(R.string.err_feld_leer);
            controlQuestionError.setVisibility(View.VISIBLE);
            return false;
        }

        if (!agbCheckBox.isChecked()) {

            agbError.setText(R.string.err_accept_agb);
            agbError.setVisibility(View.VISIBLE);
            return false;
        }

        // Tariff consent is required only while the tariff row is visible, which onViewCreated
        // decides from getActiveTicketName. The message reuses agbError.
        if (tariffContainer.getVisibility() == View.VISIBLE && !tariffCheckBox.isChecked()) {

            agbError.setText(R.string.err_accept_tariff);
            agbError.setVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }

    public final void showDatePicker() {

        // Both clicking and focusing the date field call this. The check stops a second dialog
        // from opening while one is already showing.
        if (datePickerDialog == null || !datePickerDialog.isShowing()) {

            datePickerDialog = DateDialogs.showDateDialog(getActivity(), 0,
                    new CalendarCallback() {
                        @Override
                        public void onDateSelected(Calendar calendar) {

                            // The label gets the formatted date, and birthDate keeps the Calendar
                            // for validation and the payload.
                            birthDateView.setText(DateUtil.formatDate(calendar));
                            birthDate = calendar;
                        }
                    });
        }
    }

    /**
     * Builds the XML payload. Free text is trimmed and HTML-encoded so markup characters cannot
     * break the document; for example "A&B" becomes "A&amp;B". Salutation and question ids come
     * from the arrays and are not encoded.
     */
    public final void submitRegistration() {

        StringBuilder payload = new StringBuilder("<regData>");

        // Tariff consent counts as given when the row is hidden or its box is checked. agbAccepted
        // below sends the AND of this value and the AGB box.
        boolean tariffCheckOK = false;

        if (tariffContainer.getVisibility() == View.VISIBLE && tariffCheckBox.isChecked()) {
            tariffCheckOK = true;
        } else if (tariffContainer.getVisibility() == View.GONE) {
            tariffCheckOK = true;
        }

        //@formatter:off
        payload.append("<orgId>").append(VerbundHolder.getVerbundId()).append("</orgId>");
        payload.append("<name>").append(TextUtils.htmlEncode(firstNameInput.getText().toString().trim())).append(
                "</name>");
        payload.append("<surname>").append(TextUtils.htmlEncode(lastNameInput.getText().toString().trim())).append(
                "</surname>");
        payload.append("<birthDate>").append(DateUtil.formatIsoDateMillis(birthDate.getTimeInMillis())).append(
                "</birthDate>");
        payload.append("<email>").append(TextUtils.htmlEncode(emailInput.getText().toString().trim())).append(
                "</email>");
        // The spinner position picks the id from the parallel array; for example, position 1 sends
        // "BF_ANREDE_HERR".
        payload.append("<salutation>").append(
                salutations[salutationSpinner.getSelectedItemPosition()]).append("</salutation>");
        payload.append("<mobilePhone>").append(TextUtils.htmlEncode(mobileInput.getText().toString().trim())).append(
                "</mobilePhone>");
        // Needs the ids fetched in onResult. Validation has already ruled out position 0.
        payload.append("<controlQuestion>").append(
                controlQuestions[controlQuestionSpinner.getSelectedItemPosition()]).append(
                "</controlQuestion>");
        payload.append("<controlAnswer>").append(TextUtils.htmlEncode(answerInput.getText().toString().trim())).append(
                "</controlAnswer>");
        payload.append("<agbAccepted>").append(agbCheckBox.isChecked() && tariffCheckOK).append(
                "</agbAccepted>");
        payload.append("<newsAccepted>").append(newsCheckBox.isChecked()).append(
                "</newsAccepted>");
        payload.append("</regData>");
        //@formatter:on

        NetworkRequest request =
                new NetworkRequest.NetworkRequestBuilder().setSession(RegisterUserFragment.this)
                        .setProcessName("web.NewRegisterProcess").setPayload(payload.toString())
                        .enableCache().build();
        // Caching is enabled for this request, and onResult handles the reply under
        // "web.NewRegisterProcess".
        RequestLauncher.launch(request);
    }

    @Override
    public void onClick(View v) {

        // Compares the clicked view by identity with the bound views. The form is sent only after
        // validateForm returns true.
        if (v == submitButton) {

            if (validateForm()) {
                submitRegistration();
            }
        } else if (v == birthDateView) {
            showDatePicker();
        } else if (v == agbTermsLink) {

            // Opens the AGB URL in an external viewer through ACTION_VIEW.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAgbUrl()));
            startActivity(browserIntent);
        } else if (v == tariffLink) {

            // Uses the value from getActiveTicketName as the tariff URL; when it is empty, a toast
            // appears instead.
            if (!TextUtils.isEmpty(getActiveTicketName())) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getActiveTicketName()));
                startActivity(browserIntent);
            } else {
                Toast.makeText(getContext(), "No Tariff conditions url", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The title is set in onCreate, before the view exists.
        setHeaderTitle(getString(R.string.btn_to_reg));

        registrationData = RegistrationArguments.fromBundle(getArguments());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.frag_register_user, container, false);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // When a field gains focus, the view scrolls so that the field sits two of its own heights
        // below the top. For example, top 600 and bottom 650 give 600 - 2*50 = 500. The date field
        // also opens the picker.
        if (hasFocus) {

            if (v.getId() == birthDateView.getId()) {
                showDatePicker();
            }

            int scrollPos = v.getTop() - 2 * (v.getBottom() - v.getTop());
            scrollContainer.smoothScrollTo(0, scrollPos);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // On ACTION_UP over a spinner or a checkbox, the keyboard is hidden, since these views
        // take no typed input.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (v.getId() == salutationSpinner.getId()
                    || v.getId() == controlQuestionSpinner.getId()
                    || v.getId() == agbCheckBox.getId()
                    || v.getId() == newsCheckBox.getId()
                    || v.getId() == tariffCheckBox.getId()) {
                hideKeyboard();
            }
        }

        // Returns false so the touch is not consumed and the view still handles it normally.
        return false;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Every view is bound here, after inflation. validateForm, submitRegistration and the
        // callbacks all rely on these fields being set.
        scrollContainer = (ScrollView) view.findViewById(R.id.reg_scroll_container);

        salutationError = (TextView) view.findViewById(R.id.anrede_error);

        salutationSpinner = (Spinner) view.findViewById(R.id.spinner_anrede);
        salutationSpinner.setOnFocusChangeListener(this);
        salutationSpinner.setOnTouchListener(this);

        firstNameError = (TextView) view.findViewById(R.id.firstname_error);

        firstNameInput = (EditText) view.findViewById(R.id.edit_firstname);
        firstNameInput.setOnFocusChangeListener(this);

        lastNameError = (TextView) view.findViewById(R.id.lastname_error);

        lastNameInput = (EditText) view.findViewById(R.id.edit_lastname);
        lastNameInput.setOnFocusChangeListener(this);

        birthDateError = (TextView) view.findViewById(R.id.birthday_error);

        birthDateView = (TextView) view.findViewById(R.id.edit_birth_date);
        birthDateView.setOnClickListener(this);
        birthDateView.setOnFocusChangeListener(this);

        emailError = (TextView) view.findViewById(R.id.email_error);

        emailInput = (EditText) view.findViewById(R.id.edit_email);
        emailInput.setOnFocusChangeListener(this);

        mobileError = (TextView) view.findViewById(R.id.mobile_error);

        mobileInput = (EditText) view.findViewById(R.id.inputMob);
        mobileInput.setOnFocusChangeListener(this);

        controlQuestionError = (TextView) view.findViewById(R.id.control_quest_error);

        controlQuestionSpinner = (Spinner) view.findViewById(R.id.spinner_control_quest);
        controlQuestionSpinner.setOnTouchListener(this);
        controlQuestionSpinner.setOnFocusChangeListener(this);

        answerInput = (EditText) view.findViewById(R.id.answer);

        agbError = (TextView) view.findViewById(R.id.agb_error);

        agbCheckBox = (CheckBox) view.findViewById(R.id.agb_accept_terms);
        agbCheckBox.setOnTouchListener(this);
        agbCheckBox.setOnFocusChangeListener(this);

        agbTermsLink = (TextView) view.findViewById(R.id.agb_terms_text);
        agbTermsLink.setOnClickListener(this);

        tariffContainer = (LinearLayout) view.findViewById(R.id.tariff_check_container);
        tariffCheckBox = (CheckBox) view.findViewById(R.id.accept_tariff);
        tariffCheckBox.setOnTouchListener(this);
        tariffCheckBox.setOnFocusChangeListener(this);

        tariffLink = (TextView) view.findViewById(R.id.tariff_text);

        // The tariff row and its link listener appear only when getActiveTicketName is non-empty.
        // This visibility also controls tariff validation and the agbAccepted value.
        if (TextUtils.isEmpty(getActiveTicketName())) {
            tariffContainer.setVisibility(View.GONE);
        } else {
            tariffContainer.setVisibility(View.VISIBLE);
            tariffLink.setOnClickListener(this);
        }

        newsCheckBox = (CheckBox) view.findViewById(R.id.accept_news);
        newsCheckBox.setOnTouchListener(this);
        newsCheckBox.setOnFocusChangeListener(this);

        submitButton = (Button) view.findViewById(R.id.button_action);
        submitButton.setOnClickListener(this);

        // The question spinner is filled only once onResult receives this reply.
        NetworkRequest request =
                ProcessRequestFactory.fetchControlQuestion(RegisterUserFragment.this).build();
        RequestLauncher.launch(request);

        // Labels parallel to salutations: index 0 is the required placeholder and indexes 1 and 2
        // map to the two salutation ids.
        String[] salutationLabels = new String[] {getString(R.string.lbl_Anrede_Required),
                                                   getString(R.string.lbl_reg_anrede_herr),
                                                   getString(R.string.lbl_reg_anrede_frau)};

        this.salutationLabels = salutationLabels;

        setupSpinner(salutationSpinner, "", salutations, salutationLabels, true);
    }

    public static TextView getBirthDateView(RegisterUserFragment registerUserFragment) {
        return registerUserFragment.birthDateView;
    }

    /**
     * Stores the calendar in the fragment and returns the same calendar.
     */
    public static Calendar setBirthDate(RegisterUserFragment registerUserFragment, Calendar calendar) {
        registerUserFragment.birthDate = calendar;

        return calendar;
    }

    public static RegistrationArguments getRegistrationData(
            RegisterUserFragment registerUserFragment) {
        return registerUserFragment.registrationData;
    }

    public static RegisterUserFragment newInstance(RegistrationArguments registrationArguments) {
        // RegistrationArguments builds the argument bundle that onCreate reads back through
        // fromBundle.
        Bundle args = RegistrationArguments.toBundle(registrationArguments);

        RegisterUserFragment fragment = new RegisterUserFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResult(String processName) {

        // A null or empty error text means success. Any error, whatever the process, ends in the
        // error dialog below.
        String error = ProcessDataHandler.takeErrorText();

        if (TextUtils.isEmpty(error)) {

            if (processName.equals("generic.FetchControlQuestionProcess")) {

                HashMap<String, String> questions = ProcessDataHandler.getControlQuestions();

                // A null or empty question map leaves the spinner and both arrays unchanged.
                if (questions != null && questions.size() > 0) {

                    // One extra slot for the placeholder; for example, 3 questions give arrays of
                    // length 4.
                    int size = questions.size() + 1;
                    String[] questionIds = new String[size];
                    String[] questionLabels = new String[size];

                    String placeholderLabel = getString(R.string.lbl_frage_waehlen_required);

                    fillSpinnerArrays(questions, questionIds, questionLabels, placeholderLabel);
                    setupSpinner(controlQuestionSpinner, "-", questionIds, questionLabels, true);

                    // save controls arrays, for later use...
                    this.controlQuestions = questionIds;
                    this.controlQuestionLabels = questionLabels;
                }

            } else if (processName.equals("web.NewRegisterProcess")) {

                // When isNewRegister is false, nothing is shown and the form stays open.
                boolean success = ProcessDataHandler.isNewRegister();

                if (success) {

                    // Read before the dialog so the login screen gets the number exactly as typed,
                    // untrimmed.
                    final String mobileNumber = mobileInput.getText().toString();

                    InfoDialogs.showRegisterSuccess(getContext(), new DefaultDialogListener() {

                        @Override
                        public void onDismiss() {

                            // With no arguments or a blank start point, login navigates to "home"
                            // with an empty start point; otherwise it uses "byname" with the given
                            // start point.
                            boolean startpointEmpty = getRegistrationData(
                                    RegisterUserFragment.this) == null
                                    || StringUtils.isBlank(
                                    getRegistrationData(RegisterUserFragment.this).getStartPoint());


                            LoginArguments loginArguments = new LoginArguments.Builder().setMessage(
                                    getString(R.string.lbl_pin_eingeben_gesendet)).setTel(
                                    mobileNumber).setNavTo(
                                    startpointEmpty ? "home" : "byname").setStartPoint(
                                    startpointEmpty ? ""
                                            : getRegistrationData(
                                                    RegisterUserFragment.this).getStartPoint())
                                    .build();

                            attachFragment(RegisterUserFragment.this,
                                    LoginFragment.newInstance(loginArguments));

                        }
                    });
                    // log to analytics
                    AnalyticsEvents.logSignUp(processName, error, mobileNumber);
                }
            }
        } else {
            // The error dialog shows the error as title and the process name as sub message.
            ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity()).setSubMessage(processName).setTitle(error)
                    .build();
            ErrorDialogs.showError(model);
        }
    }

    @Override
    public String getScreenName() {
        return "RegisterUserFragment";
    }
}
