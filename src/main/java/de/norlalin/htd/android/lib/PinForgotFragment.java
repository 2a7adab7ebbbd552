/*
 * Lets a user ask for a new PIN by answering a control question. Once the host activity exists,
 * the list of questions is requested. Tapping or focusing the question view opens a popup built
 * from ProcessDataHandler.getControlQuestions, and picking an item stores its key in
 * selectedQuestion. Submitting sends an XML getNewPIN request to "web.RetrieveNewPinProzess".
 * Every reply comes back through onResult, where error text takes priority over the tag. A
 * successful PIN reply shows an SMS notice, logs out and, once that notice is dismissed, opens the
 * login screen. The views are looked up in onResume, and the enter key and focus changes are
 * routed into onClick.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopupDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItems;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;

public class PinForgotFragment extends BaseFragment implements DownloadCallback, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {

    public TextView questionView = null;
    public EditText answerInput = null;
    public EditText mobileInput = null;
    public Button submitButton = null;
    /**
     * Holds the key of the chosen question, not its display text. It stays null until the popup
     * reports a choice, and a submit made while it is empty only shows the question-choice error.
     */
    public String selectedQuestion = null;


    /**
     * fetchControlQuestion is given this fragment, which implements DownloadCallback. The loaded
     * questions are read later from ProcessDataHandler when the question view is clicked.
     */
    public final void loadQuestions() {
        RequestLauncher.launch(ProcessRequestFactory.fetchControlQuestion(this).build());
    }

    // Overridden ABSTRACT BaseFragment Methods ======================================================================

    @Override
    public String getScreenName() {
        // Also serves as the log tag in every method here.
        return "PINVergessen";
    }
    // Override super ================================================================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogHelper.info(getScreenName(), "onAttach()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.info(getScreenName(), "onActivityCreated()");

        //Parent Activity created, so we can start to work
        loadQuestions();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogHelper.info(getScreenName(), "onCreateView");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frag_pin_vergessen, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.info(getScreenName(), "onResume");
        // An empty default means no mobile number has been stored.
        String mobileNumber = AppPrefs.getPreferences().getString("REG_MOB", "");

        mobileInput = (EditText) findViewOf(R.id.inputMob);
        // A stored number is filled in and then hidden; INVISIBLE still keeps its layout space.
        // The field is also disabled, so the stored number is sent without the user typing it.
        if (mobileNumber.length() != 0) {
            mobileInput.setText(mobileNumber);
            mobileInput.setVisibility(View.INVISIBLE);
        }

        mobileInput.setEnabled(mobileNumber.length() == 0);
        // Lets enter on the mobile field move on to choosing a question.
        mobileInput.setOnKeyListener(this);

        answerInput = (EditText) findViewOf(R.id.inputAntwort);
        answerInput.setOnKeyListener(this);

        questionView = (TextView) findViewOf(R.id.tvFrage);
        // Both a click and a gained focus open the question popup, because onFocusChange forwards
        // to onClick.
        questionView.setOnClickListener(this);
        questionView.setOnFocusChangeListener(this);

        submitButton = (Button) findViewOf(R.id.btn_Submit);
        submitButton.setOnClickListener(this);

        setHeaderTitle(getString(R.string.title_PIN_vergessen));
    }

    @Override
    public void onClick(View v) {
        // Only tvFrage opens the popup. Any other view, including the submit button passed in from
        // onKey, is handled as a submit.
        if (v.getId() == R.id.tvFrage) {
            HashMap<String, String> questionPairs = ProcessDataHandler.getControlQuestions();
            if (questionPairs != null) {
                // An empty map leaves nothing to choose, so no popup is shown.
                if (questionPairs.size() <= 0) return;

                PopupItemListener popupItemListener = new PopupItemListener() {

                    @Override
                    public void onItemSelected(String selectedItemKey, String selectedItemName) {
                        // The key goes into the request and the name goes onto the screen. Moving
                        // focus to the answer field lets enter submit right away.
                        selectedQuestion = selectedItemKey;
                        questionView.setText(selectedItemName);
                        answerInput.requestFocus();
                    }
                };

                ListPopupDialogs.show(getActivity(), PopupItems.fromMap(questionPairs), popupItemListener);
            }

        } else {
            if (TextUtils.isEmpty(selectedQuestion)) {
                ErrorDialogs.showQuestionChoice(getActivity());
            } else {
                // Each value is HTML-escaped so that characters such as < or & cannot break the
                // XML; an answer "a<b" is sent as "a&lt;b". The question key gets a "BF_" prefix,
                // so key "3" is sent as "BF_3".
                StringBuilder xml = new StringBuilder();
                xml.append("<getNewPIN>");
                xml.append("<mob>").append(TextUtils.htmlEncode(mobileInput.getText().toString())).append("</mob>");
                xml.append("<question>").append("BF_").append(TextUtils.htmlEncode(selectedQuestion)).append("</question>");
                xml.append("<answer>").append(TextUtils.htmlEncode(answerInput.getText().toString())).append("</answer>");
                xml.append("</getNewPIN>");

                // This process name is the same string onResult compares the tag with to spot a
                // successful PIN request.
                NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder()
                        .setSession(this)
                        .setProcessName("web.RetrieveNewPinProzess")
                        .setPayload(xml.toString())
                        .enableCache();

                RequestLauncher.launch(builder.build());
            }
        }
    }

    @Override
    public void onResult(String tag) {
        // Error text is read before the tag is checked. Any valid error shows a dialog with the
        // tag as its sub-message, and then nothing is navigated or logged out.
        String errorCode = ProcessDataHandler.takeErrorText();
        LogHelper.info(getScreenName(), "onDataAvailable(" + tag + ") = " + (TextUtils.isEmpty(errorCode) ? "OK" : errorCode));

        if (StringUtils.isValid(errorCode)) {

            ErrorDialogModel errorDialogModel = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(tag)
                    .setTitle(errorCode)
                    .build();

            ErrorDialogs.showError(errorDialogModel);


        } else if (tag.equals("web.RetrieveNewPinProzess")) {
            // Navigation waits for the dialog to be dismissed, while the logout and analytics
            // event below run at once after the dialog is shown.
            InfoDialogs.showPinPerSms(getActivity(), new DefaultDialogListener() {
                @Override
                public void onDismiss() {
                    navigateTo(LoginFragment.newInstance(
                            new LoginArguments.Builder()
                                    .setMessage(getString(R.string.lbl_pin_eingeben_gesendet))
                                    .setNavTo("home")
                                    .setNeedShowRegButton(false)
                                    .build()));
                }
            });

            AppPrefs.logout();
            AnalyticsEvents.logViewItem("request_new_pin");
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        LogHelper.debug(getScreenName(), "onFocusChange: " + view.getId() + " / " + hasFocus);
        // Only gaining focus opens the popup; losing it does nothing.
        if (view == questionView && hasFocus) {
            onClick(view);
        }
    }

    @Override
    public boolean onKey(View view, int keycode, KeyEvent keyEvent) {
        boolean ret = false;
        // Only ACTION_DOWN is handled, so one press of enter or search does not act twice for its
        // down and up events.
        if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && ((keycode == KeyEvent.KEYCODE_ENTER) || (keycode == KeyEvent.KEYCODE_SEARCH))) {
            // Enter in the answer field submits, while enter in the mobile field opens the
            // question popup.
            if (view.getId() == answerInput.getId()) {
                // Return Button pressed for Answer-Input
                onClick(submitButton);
                ret = true;
            } else if (view.getId() == mobileInput.getId()) {
                // Return Button pressed for Mobile-Input
                onClick(questionView);
                ret = true;
            }
        }
        // False lets every other key go on to default handling.
        return ret;
    }

}
