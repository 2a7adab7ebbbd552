/*
 * Lets the user view and change the control medium stored in their personal data: the document
 * type, its number and its validity date. Loading takes two requests. onViewCreated launches the
 * registration process to get the available medium types. On its answer, onResult fetches the user
 * data, trims the medium list to the user's medium plus photo identification, and fills the form.
 * The action button compares the edited copy with the loaded data and either goes back or
 * validates and sends it. sendPending tells onResult that the next user-data answer confirms that
 * save.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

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
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.ui.textwatcher.SimpleTextWatcher;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.ListUtils;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.model.IdDocumentNames;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ChangeUserKmFragment extends BaseFragment implements DownloadCallback
{

    /**
     * Personal data from the getUserData answer, null until that answer arrives.
     * buildCurrentUserData clones it, so the action button depends on it having been loaded.
     */
    private PersonalData userData;

    private EditText mediumNumberEdit;
    private TextView mediumErrorText;
    private TextView photoIdentificationError;
    private Spinner mediumSpinner = null;
    private TextView validityEdit;
    private TextView validityErrorText;
    private ImageView helpButton = null;
    /**
     * Kept so that showDatePicker opens no second dialog while one is still showing.
     */
    private AlertDialog validityDialog;
    /**
     * The chosen validity date starts as the current time. An untouched, visible validity field
     * therefore fails isValidityAcceptable, which needs a time strictly later than now.
     */
    private Calendar validityDate;
    /**
     * Medium keys and their display labels are kept index-aligned with each other and with the
     * spinner positions. Every add, remove or replacement must change both lists the same way.
     */
    private List<String> mediumKeys = new ArrayList<String>();
    private List<String> mediumLabels = new ArrayList<String>();
    /**
     * Set when setUserData is sent, so that onResult treats the next ChangeUserDataProcess answer
     * as the save confirmation and not as data to display.
     */
    private boolean sendPending = false;
    /**
     * True while the list holds a medium that addCurrentMediumToList appended because the
     * configuration did not offer it.
     */
    private boolean reloadSpinner = false;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHeaderTitle(getString(R.string.spinner_control_medium_header));
        validityDate = Calendar.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_change_user_km, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Repeated here so that the title is restored each time the fragment resumes, not only
        // when it is created.
        setHeaderTitle(getString(R.string.spinner_control_medium_header));
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        photoIdentificationError = view.findViewById(R.id.photoidentification_error);
        mediumSpinner = view.findViewById(R.id.spinner_control_medium);
        mediumErrorText = view.findViewById(R.id.medium_error);
        mediumNumberEdit = view.findViewById(R.id.edit_control_medium_number);
        final Button actionButton = view.findViewById(R.id.button_action);

        validityEdit = view.findViewById(R.id.edit_validity);
        validityErrorText = view.findViewById(R.id.validity_error);

        // Both inputs stay hidden until applyMediumType handles a medium. Their visibility later
        // decides which checks apply in isLengthValid, isValidityAcceptable and
        // buildCurrentUserData.
        mediumNumberEdit.setVisibility(View.GONE);
        validityEdit.setVisibility(View.GONE);

        mediumNumberEdit.addTextChangedListener(new SimpleTextWatcher()
        {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
                // Any edit of the number clears all three error texts.
                hideErrors();
            }
        });

        helpButton = view.findViewById(R.id.button_help);
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                InfoDialogs.showControlMedium(getContext());
            }
        });

        // The help button appears only once photo identification is selected; see applyMediumType.
        helpButton.setVisibility(View.GONE);

        // Opening the picker on focus as well as on click covers a tap that only moves focus to
        // the field. showDatePicker ignores the second call while a dialog is showing.
        validityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus)
            {
                if (hasFocus)
                {
                    refreshValidityPicker();
                }
            }
        });

        validityEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                refreshValidityPicker();
            }
        });

        mediumSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                // This only runs after addCurrentMediumToList appended the user's medium. It drops
                // that medium from both lists and rebuilds the spinner once, because the flag is
                // cleared first. Returning false lets the spinner still open.
                if (reloadSpinner)
                {
                    final int appendedIdx = mediumKeys.indexOf(userData.getControlMediaType());
                    mediumKeys.remove(appendedIdx);
                    mediumLabels.remove(appendedIdx);
                    reloadSpinner = false;
                    setupSpinner(mediumSpinner, "", mediumKeys.toArray(new String[] {}), mediumLabels.toArray(new String[] {}), true);
                }
                return false;
            }
        });

        mediumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // Each selection reconfigures the inputs for the key at that position. Nothing
                // happens while the key list is still empty.
                if (mediumKeys != null && mediumKeys.size() > 0)
                {
                    final String mediumType = mediumKeys.get(position);
                    applyMediumType(mediumType);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent)
            {

            }
        });

        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final PersonalData currentUserData = buildCurrentUserData();

                // Here we INTENTIONALLY check if the current data is
                // EQUAL to the saved data from the service!
                if (currentUserData.equals(userData))
                {
                    // The user has not edited anything, we can go
                    // back
                    final SystemListener listener = getSystemListener();
                    if (listener != null)
                    {
                        listener.onBackPressed();
                    }
                }
                else {
                    // Because && short-circuits, the validity is only checked, and its error
                    // shown, once the input check has passed.
                    if (isCurrentInputValid(currentUserData) && isValidityAcceptable())
                    {
                        // Set before launching so that onResult takes the answer as confirmation
                        // and navigates back.
                        sendPending = true;
                        // setUserData sends the full edited personal data as XML, with the stored
                        // PIN as client id.
                        final NetworkRequest request = new NetworkRequest.NetworkRequestBuilder().setSession(ChangeUserKmFragment.this)
                                .setProcessName("generic.ChangeUserDataProcess").setPayload(currentUserData.toXml(true)).setMethod("setUserData")
                                .setClientId(CredentialStore.getStoredPin()).build();
                        RequestLauncher.launch(request);
                    }
                }
            }
        });

        final SharedPreferences pref = AppPrefs.getPreferences();

        // Load the registration configuration which provides the available control media
        try
        {
            // The configured code must parse as an integer. A missing or non-numeric value ends in
            // the catch, shows only the init error dialog and leaves the form empty.
            final String kvpCode = HandyTicketDatabase.getInstance(getActivity()).getConfigValue("pkvp");
            final RegistrationData initData = new RegistrationData();
            initData.kvpCode = Integer.parseInt(kvpCode);
            initData.mode = 0;
            pref.getInt("ANZ_BONI_PRUEF", 0);
            // The registration request is cached. Its answer reaches onResult under
            // web.RegisterProzess and starts the second loading step.
            final NetworkRequest request = new NetworkRequest.NetworkRequestBuilder().setSession(this).setProcessName("web.RegisterProzess").setPayload(initData.toXml(true))
                    .enableCache().build();
            RequestLauncher.launch(request);
        }
        catch (final NumberFormatException nfex)
        {
            ErrorDialogs.showDownloadInitDefault(getActivity());
        }
    }

    /**
     * Opens the date dialog of the given type unless one is already showing, and stores and
     * displays the date the user selects.
     */
    private void showDatePicker(final int dateType)
    {
        if (validityDialog == null || !validityDialog.isShowing())
        {
            validityDialog = DateDialogs.showDateDialog(getActivity(), dateType, new CalendarCallback()
            {
                @Override
                public void onDateSelected(final Calendar date)
                {
                    // Moves the pick to the last day of its month, so a validity counts until that
                    // month ends; for example 15 March becomes 31 March.
                    date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));

                    // 1 selects month and year only
                    if (dateType == 1)
                    {
                        validityEdit.setText(DateUtil.formatMonthYear(date));
                    }
                    else
                    {
                        validityEdit.setText(DateUtil.formatDate(date));
                    }
                    validityDate = date;

                    // A past date only shows the error. It is still stored, and
                    // isValidityAcceptable rejects it when the user sends.
                    if (validityDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
                    {
                        showValidityErrorIfVisible();
                    }
                }
            });
        }
    }

    /**
     * Returns true when the validity field is GONE, or when it is VISIBLE with a date later than
     * now. For example, a visible field holding last month's date returns false and shows the
     * validity error.
     */
    private boolean isValidityAcceptable()
    {
        boolean valid = true;
        final boolean validityInFuture = validityDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();

        if (!validityInFuture)
        {
            showValidityErrorIfVisible();
        }

        if (!(validityInFuture && validityEdit.getVisibility() == View.VISIBLE) && (validityEdit.getVisibility() != View.GONE))
        {
            valid = false;
        }

        return valid;
    }

    /**
     * The message appears only while the number field is visible, so a hidden input never shows a
     * length error.
     */
    private void showMediumLengthError(final int messageId)
    {
        if (mediumNumberEdit.getVisibility() == View.VISIBLE)
        {
            mediumErrorText.setVisibility(View.VISIBLE);
            mediumErrorText.setText(messageId);
        }
    }

    /**
     * Photo identification hides number and validity and shows help. Any other key shows both
     * fields: prefilled from userData when it is the stored medium, blanked otherwise. It also
     * sets the hint, keyboard and maximum length for that key.
     */
    private void applyMediumType(final String mediumType)
    {
        if (mediumType.equals("KM_FOTOIDENTIFICATION"))
        {
            validityEdit.setVisibility(View.GONE);
            mediumNumberEdit.setVisibility(View.GONE);
            hideErrors();

            helpButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (userData != null && mediumType.equals(userData.getControlMediaType()))
            {
                final String mediumNumber = userData.getControlMediaNumber();
                if (mediumType.equals("KM_KREDITKARTE"))
                {
                    // For credit cards only the last four characters of the stored number are
                    // shown, for example 123456789012 becomes 9012. Blank values, or values
                    // shorter than four, are shown unchanged.
                    mediumNumberEdit.setText(StringUtils.isBlank(mediumNumber) || mediumNumber.length() < 4 ? mediumNumber
                            : mediumNumber.subSequence(mediumNumber.length() - 4, mediumNumber.length()));
                }
                else
                {
                    mediumNumberEdit.setText(mediumNumber);
                }
                // Credit and EC cards show month and year, other media the full date, matching the
                // picker type from mediumInputTypeFor.
                if (userData.getControlMediaDate() != null)
                {
                    validityDate = Calendar.getInstance();
                    validityDate.setTime(userData.getControlMediaDate());

                    if (isCreditOrEcType(userData.getControlMediaType()))
                    {
                        validityEdit.setText(DateUtil.formatMonthYear(validityDate));
                    }
                    else
                    {
                        validityEdit.setText(DateUtil.formatDate(validityDate));
                    }
                }
            }
            else
            {
                // Switching to a medium other than the stored one clears both fields, but
                // validityDate keeps its previous value.
                mediumNumberEdit.setText("");
                validityEdit.setText("");
            }

            helpButton.setVisibility(View.GONE);
            mediumNumberEdit.setVisibility(View.VISIBLE);
            // These length filters are the upper bounds checked again in isCurrentInputValid (10,
            // 4, 11 and 32). Minimum lengths are only checked on send.
            switch (mediumType)
            {
                case "KM_DPA":
                case "KM_REISEPASS":
                    mediumNumberEdit.setHint(R.string.lbl_km_nr);
                    mediumNumberEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    mediumNumberEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
                    break;
                case "KM_KREDITKARTE":
                    mediumNumberEdit.setHint(R.string.hint_last_digits_cc_number);
                    mediumNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mediumNumberEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
                    break;
                case "KM_EC":
                    mediumNumberEdit.setHint(R.string.lbl_km_nr);
                    mediumNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mediumNumberEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
                    break;
                default:
                    mediumNumberEdit.setHint(R.string.lbl_km_nr);
                    mediumNumberEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    mediumNumberEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
                    break;
            }

            mediumNumberEdit.requestFocus();
            validityEdit.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCreditOrEcType(final String mediumType)
    {
        return "KM_KREDITKARTE".equals(mediumType) || "KM_EC".equals(mediumType);
    }

    // 1 = month/year picker, 2 = full date picker
    private int mediumInputTypeFor(final String mediumType)
    {
        return (isCreditOrEcType(mediumType)) ? 1 : 2;
    }

    /**
     * Called on every number edit, when photo identification is chosen, and before each
     * validation.
     */
    private void hideErrors()
    {
        photoIdentificationError.setVisibility(View.GONE);
        mediumErrorText.setVisibility(View.GONE);
        validityErrorText.setVisibility(View.GONE);
    }

    private void filterMediums(final String userMedium)
    {
        // userMedium must be non-null, and photo identification must be present in mediumKeys.
        // Otherwise indexOf returns -1 and get throws. The result holds at most two entries: the
        // user's medium, then photo identification. The "-" placeholder is dropped.
        final int fotoIdx = mediumKeys.indexOf("KM_FOTOIDENTIFICATION");

        final List<String> mediumKeysFiltered = new ArrayList<>();
        final List<String> mediumLabelsFiltered = new ArrayList<>();

        if (!userMedium.equals("KM_FOTOIDENTIFICATION"))
        {
            final int mediumIdx = mediumKeys.indexOf(userMedium);
            if (mediumIdx >= 0)
            {
                mediumKeysFiltered.add(mediumKeys.get(mediumIdx));
                mediumLabelsFiltered.add(mediumLabels.get(mediumIdx));
            }
        }
        mediumKeysFiltered.add(mediumKeys.get(fotoIdx));
        mediumLabelsFiltered.add(mediumLabels.get(fotoIdx));

        mediumKeys = mediumKeysFiltered;
        mediumLabels = mediumLabelsFiltered;
    }

    /**
     * Appends the user's stored medium and its label when the configuration did not list it, and
     * sets reloadSpinner so that the first touch removes it again. An empty type changes nothing.
     */
    private void addCurrentMediumToList()
    {
        if (!TextUtils.isEmpty(userData.getControlMediaType()))
        {
            reloadSpinner = !mediumKeys.contains(userData.getControlMediaType());
            if (reloadSpinner)
            {
                mediumKeys.add(userData.getControlMediaType());
                mediumLabels.add(IdDocumentNames.getLabel(userData.getControlMediaType()));
            }
        }
    }

    /**
     * The selected key decides between the month/year picker (1) and the full-date picker (2).
     * This relies on mediumKeys matching the spinner positions.
     */
    private void refreshValidityPicker()
    {
        validityErrorText.setVisibility(View.GONE);

        final String mediumType = mediumKeys.get(mediumSpinner.getSelectedItemPosition());

        showDatePicker(mediumInputTypeFor(mediumType));
    }

    @Override
    public String getScreenName()
    {
        return "ChangeUserKM";
    }

    /**
     * Handles answers by request name. The registration answer fills the medium list and fetches
     * the user data. A user-data answer either confirms a save or fills the form. Any error text
     * shows a dialog, and dismissing it leaves the screen.
     */
    @Override
    public void onResult(final String requestName)
    {
        final String error = ProcessDataHandler.takeErrorText();
        if (!TextUtils.isEmpty(error))
        {
            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setSubMessage(requestName).setTitle(error)
                    .setListener(new DefaultDialogListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            final SystemListener listener = getSystemListener();
                            if (listener != null)
                            {
                                listener.onBackPressed();
                            }
                        }
                    }).build());
        }
        else
        {
            if (requestName.equals("web.RegisterProzess"))
            {
                final KvpConfig kvpConfig = ProcessDataHandler.getKvpConfig();
                if (kvpConfig != null)
                {
                    populateMediumList(kvpConfig.getKmTypes(), mediumKeys, mediumLabels); // Filtering the
                                                                                          // mediums is
                                                                                          // applied in
                                                                                          // the next
                                                                                          // phase!

                    // Initializing the spinner is a two-step process, so the user data is loaded next
                    final NetworkRequest request = new NetworkRequest.NetworkRequestBuilder().setSession(this).setProcessName("generic.ChangeUserDataProcess").setPayload("")
                            .setMethod("getUserData").setClientId(CredentialStore.getStoredPin()).build();
                    RequestLauncher.launch(request);
                }
            }
            else if (requestName.equals("generic.ChangeUserDataProcess"))
            {
                // A save answer carries nothing to display, so the screen simply closes.
                if (sendPending)
                {
                    final SystemListener listener = getSystemListener();
                    if (listener != null)
                    {
                        listener.onBackPressed();
                    }
                }
                else
                {
                    userData = ProcessDataHandler.getPersonalData();
                    // We received the user data so we can now fill in the values

                    // Before that, we have to clean up the medium list
                    if (userData != null)
                    {
                        // Order matters here. The medium is appended before filtering so that
                        // filterMediums keeps it. The spinner is then built from the filtered
                        // lists with the stored medium preselected.
                        addCurrentMediumToList();
                        filterMediums(userData.getControlMediaType());

                        setupSpinner(mediumSpinner, userData.getControlMediaType(), mediumKeys.toArray(new String[] {}), mediumLabels.toArray(new String[] {}),
                                false);

                        // applyMediumType already prefills the number and date, and the lines
                        // below set them again. The credit card number is skipped so that it keeps
                        // the four-digit form applyMediumType produced.
                        applyMediumType(userData.getControlMediaType());
                        if (!"KM_KREDITKARTE".equals(userData.getControlMediaType()))
                        {
                            mediumNumberEdit.setText(userData.getControlMediaNumber());
                        }
                        // Runs only when applyMediumType made the validity field visible, that is,
                        // for any medium except photo identification.
                        if (userData.getControlMediaDate() != null && validityEdit.getVisibility() == View.VISIBLE)
                        {
                            validityDate = Calendar.getInstance();
                            validityDate.setTime(userData.getControlMediaDate());

                            if (isCreditOrEcType(userData.getControlMediaType()))
                            {
                                validityEdit.setText(DateUtil.formatMonthYear(validityDate));
                            }
                            else
                            {
                                validityEdit.setText(DateUtil.formatDate(validityDate));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clones the loaded data and puts in the selected key and the typed number. The date is taken
     * only while the validity field is visible, so photo identification keeps the stored date.
     * userData must already be loaded.
     */
    private PersonalData buildCurrentUserData()
    {
        final PersonalData result = userData.clone();
        result.setControlMediaType(mediumKeys.get(mediumSpinner.getSelectedItemPosition()));
        result.setControlMediaNumber(mediumNumberEdit.getText().toString());
        if (validityEdit.getVisibility() == View.VISIBLE)
        {
            result.setControlMediaDate(validityDate.getTime());
        }

        return result;
    }

    /**
     * Rebuilds both lists from the configured types, sorted by ListUtils.DEFAULT_ORDER, with a "-"
     * placeholder at index 0. It is called with the fields, which these parameters shadow.
     */
    private void populateMediumList(final Map<String, String> mediums, final List<String> mediumKeys, final List<String> mediumList)
    {
        final Map<String, String> mappedMediums;
        mappedMediums = ListUtils.sortMap(mediums, ListUtils.DEFAULT_ORDER);

        mediumKeys.clear();
        mediumList.clear();

        // Add an empty entry to both lists
        mediumKeys.add("-");
        mediumList.add(getString(R.string.spinner_initial_emptyitem));

        for (final String key : mappedMediums.keySet())
        {
            mediumKeys.add(key);

            mediumList.add(mappedMediums.get(key));
        }
    }

    /**
     * Checks the selected medium and shows the matching error. DPA and passport need 9–10
     * characters, credit card exactly 4, EC 10–11, and other media 4–32. Photo identification
     * needs complete personal data. The placeholder fails without any error text.
     */
    private boolean isCurrentInputValid(final PersonalData currentUserData)
    {
        boolean inputValid = true;

        hideErrors();

        final String mediumType = mediumKeys.get(mediumSpinner.getSelectedItemPosition());

        if ("-".compareTo(mediumType) == 0)
        {
            // This is an invalid item
            inputValid = false;
        }
        else if (mediumType.startsWith("KM_DPA") || mediumType.startsWith("KM_REISEPASS"))
        {
            inputValid = isLengthValid(mediumNumberEdit, 9, 10,
                    R.string.lbl_info_DPA);
        }
        else if (mediumType.startsWith("KM_KREDITKARTE"))
        {
            inputValid = isLengthValid(mediumNumberEdit, 4, 4, R.string.hint_last_digits_cc_number);
        }
        else if (mediumType.startsWith("KM_EC"))
        {
            inputValid = isLengthValid(mediumNumberEdit, 10, 11, R.string.err_ec_karten_length);
        }
        else if (mediumType.startsWith("KM_FOTOIDENTIFICATION"))
        {
            inputValid = isUserDataComplete(currentUserData);
        }
        else
        {
            inputValid = isLengthValid(mediumNumberEdit, 4, 32, R.string.err_km_length);
        }

        return inputValid;
    }

    /**
     * Trims before measuring, so " 12345678 " counts 8 and fails a 9–10 rule. A GONE field always
     * passes, whatever its content.
     */
    private boolean isLengthValid(final EditText editText, final int minLength, final int maxLength, final int errorMessage)
    {
        boolean valid = false;

        final String number = editText.getText().toString().trim();

        final boolean lengthOk = number.length() >= minLength && number.length() <= maxLength;

        if (!lengthOk)
        {
            showMediumLengthError(errorMessage);
        }
        if (lengthOk && editText.getVisibility() == View.VISIBLE || (editText.getVisibility() == View.GONE))
        {
            valid = true;
        }

        return valid;
    }

    /**
     * Photo identification requires salutation, first name, phone number and birth date. If any
     * one is missing, the incomplete-data error appears.
     */
    private boolean isUserDataComplete(final PersonalData currentUserData)
    {
        final boolean valid = !StringUtils.isBlank(currentUserData.getSalutation()) && !StringUtils.isBlank(currentUserData.getFirstName())
                && !StringUtils.isBlank(currentUserData.getPhoneNumber()) && currentUserData.getBirthDate() != null;

        if (!valid)
        {
            showPersonalDataIncomplete();
        }

        return valid;
    }

    private void showPersonalDataIncomplete()
    {
        photoIdentificationError.setText(R.string.err_fotoindetification_personal_data_incomplete);
        photoIdentificationError.setVisibility(View.VISIBLE);
    }

    /**
     * Validity errors stay hidden while the validity field is hidden, for example under photo
     * identification.
     */
    private void showValidityErrorIfVisible()
    {
        if (validityEdit.getVisibility() == View.VISIBLE)
        {
            validityErrorText.setVisibility(View.VISIBLE);
        }
    }
}
