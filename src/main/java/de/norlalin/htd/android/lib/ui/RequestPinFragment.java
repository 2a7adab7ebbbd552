/*
 * Screen that asks for a mobile number and sends a PIN request to the server. The phone field and
 * the one or two consent checkboxes feed isFormComplete, which enables the request button. A click
 * builds an XML regData payload and launches it as the web.RequestPINProcess request, with this
 * fragment as the session. The answer arrives in onResult, which reads the return code from
 * ProcessDataHandler and either moves to a login screen prefilled with the number or shows an
 * error dialog. An optional RequestPinCallback hears about the number and a sent PIN.
 */
package de.norlalin.htd.android.lib.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.List;

public class RequestPinFragment extends BaseFragment implements DownloadCallback, View.OnClickListener {

	/**
	 * Optional prefill taken from the mobile_number argument in onCreate; it stays null when that
	 * argument is absent.
	 */
	public String mobileNumber;
	public EditText phoneField;
	public CheckBox termsCheckBox;
	public CheckBox tariffCheckBox;
	public Button requestButton;
	public LinearLayout tariffContainer;
	/**
	 * Optional listener; every use below is null-checked.
	 */
	public RequestPinCallback callback;

	public RequestPinFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			if(bundle.containsKey("mobile_number")) {
				mobileNumber = bundle.getString("mobile_number");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		setHeaderTitle(getString(R.string.request_pin));
		final View root = inflater.inflate(R.layout.htd_frag_request_pin, container, false);

		phoneField = (EditText) root.findViewById(R.id.htd_frag_request_pin_telefonnummer);
		// The prefill is set before the text watcher is added, because the watcher touches
		// requestButton, which is only assigned further down.
		if(mobileNumber != null) {
			phoneField.setText(mobileNumber);
		}
		phoneField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				requestButton.setEnabled(isFormComplete());
			}
		});
		termsCheckBox = (CheckBox) root.findViewById(R.id.htd_frag_request_pin_accept_terms);
		tariffCheckBox = (CheckBox) root.findViewById(R.id.htd_frag_request_pin_accept_tariff);
		// Hidden unless an active ticket name exists; its visibility also decides whether
		// isFormComplete demands the tariff box.
		tariffContainer = root.findViewById(R.id.vrr_check_container);
		CompoundButton.OnCheckedChangeListener checkboxChecker = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				requestButton.setEnabled(isFormComplete());
			}
		};
		termsCheckBox.setOnCheckedChangeListener(checkboxChecker);
		tariffCheckBox.setOnCheckedChangeListener(checkboxChecker);
		requestButton = (Button) root.findViewById(R.id.htd_frag_request_pin_btn);
		// Starts disabled even with a prefilled number, since no box is checked yet.
		requestButton.setEnabled(false);
		requestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Falls back to -1 when no active KVP has been stored, and that -1 is sent as is.
				int activeKvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
				int tariffSpace = 0;

				List<TicketProperties> ticketList = AppConfig.getCurrentInstance().getItemsByType(0);

				// The first configured ticket whose name equals the first selection text supplies
				// groupCount; with no match tariffSpace stays 0.
				String space = ConnectorRouter.getSelection().texts[0];
				for (TicketProperties tariff : ticketList) {
					if (tariff.getName().equals(space)) {
						tariffSpace = tariff.groupCount;
						break;
					}
				}

				// Example: kvp 3, a matching ticket with groupCount 2 and the input "12 & 3" give
				// <regData><kvp>3</kvp><tariffSpace>2</tariffSpace><mob>12 &amp;
				// 3</mob></regData>.
				StringBuilder request = new StringBuilder();
				request.append("<regData>");
				request.append("<kvp>").append(activeKvp).append("</kvp>");
				request.append("<tariffSpace>").append(tariffSpace).append("</tariffSpace>");
				// the number is user input, so it is escaped before going into the XML payload
				request.append("<mob>").append(TextUtils.htmlEncode(phoneField.getText().toString())).append("</mob>");
				request.append("</regData>");
				// onResult matches on this process name, so the two strings must stay equal.
				NetworkRequest networkRequest = new NetworkRequest.NetworkRequestBuilder().setSession(RequestPinFragment.this).setProcessName("web.RequestPINProcess").setPayload(request.toString()).enableCache().build();
				RequestLauncher.launch(networkRequest);

			}
		});
		TextView terms = root.findViewById(R.id.htd_frag_request_pin_terms_text);
		TextView tariff = root.findViewById(R.id.htd_frag_request_pin_tariff_text);

		terms.setOnClickListener(this);
		// The tariff link and its checkbox only appear when a ticket name is present; otherwise
		// only the terms text is clickable.
		if (StringUtils.isValid(getActiveTicketName())) {
			tariff.setOnClickListener(this);
			tariffContainer.setVisibility(View.VISIBLE);
		}

		return root;
	}

	public final boolean isFormComplete() {
		// the tariff checkbox only counts while its container is shown
		boolean boxesChecked = tariffContainer.getVisibility() == View.VISIBLE
				? termsCheckBox.isChecked() && tariffCheckBox.isChecked()
				: termsCheckBox.isChecked();
		// Example: with the tariff row shown, terms checked, tariff unchecked and a number typed,
		// the result is false; hide the row and it becomes true.
		return boxesChecked && !TextUtils.isEmpty(phoneField.getText());
	}

	@Override
	public void onResult(String processname) {

		// Results for other process names are ignored.
		if (processname.equals("web.RequestPINProcess")) {

			String mobileNumber = phoneField.getText().toString();

			if (callback != null) {
				// Reported for every return code, before the code is looked at.
				callback.onPhoneNumberSent(mobileNumber);
			}

			String retCode = ProcessDataHandler.getRequestPin();
			// -1 means no error message; codes not listed in the switch leave it at -1 and show
			// nothing.
			int errorCodeResKey = -1;
			LoginFragment loginFrag = null;

			switch (retCode) {
				case "PIN_SENT":
					if (callback != null) {
						callback.onPinSent();
					}
					// This fragment is popped off the back stack before the login fragment,
					// carrying the number and a PIN hint, is pushed.
					getActivity().getSupportFragmentManager().popBackStack();
					loginFrag = LoginFragment.newInstance(new LoginArguments.Builder().setMessage(getString(R.string.msg_login_with_pin)).setTel(mobileNumber).setNavTo("back").build());
					break;

				case "USER_REGISTERED_NON_MNO":
					errorCodeResKey = R.string.mno_user_has_different_method;
					break;

				case "INVALID_MOBILE_NUMBER":
					errorCodeResKey = R.string.pin_code_invalid_number;
					break;

				case "UNSUPPORTED_MNO_BILLING_ORGANIZATION":
					errorCodeResKey = R.string.pin_code_wrong_tariff;
					break;

				case "SMS_LIMIT":
				// Both SMS failures share one message.
				case "SMS_NOT_SEND":
					errorCodeResKey = R.string.sms_limit_error;
					break;

				case "SYSTEM_ERROR":
					errorCodeResKey = R.string.htapi_err_technical;
					break;
			}
			if (errorCodeResKey != -1) {
				// The process name goes in as the sub-message beneath the mapped title.
				ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setSubMessage(processname).setTitle(getString(errorCodeResKey)).build());
			}

			if (loginFrag != null) {
				navigateTo(loginFrag);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.htd_frag_request_pin_terms_text) {

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAgbUrl()));
			startActivity(browserIntent);
		} else if (v.getId() == R.id.htd_frag_request_pin_tariff_text) {

			if (!TextUtils.isEmpty(getActiveTicketName())) {
				// The active ticket name is itself opened as the tariff conditions URL.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getActiveTicketName()));
				startActivity(browserIntent);
			} else {
				Toast.makeText(getContext(), "No Tariff conditions url", Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	public String getScreenName() {
		return "RequestPin";
	}

	public interface RequestPinCallback {
		void onPinSent();

		void onPhoneNumberSent(String mobileNumber);
	}
}
