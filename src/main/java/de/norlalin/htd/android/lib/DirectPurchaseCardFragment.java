/*
 * Collects card, phone and e-mail input, checks it, and runs the purchase as a chain of network
 * steps. On submit, onClick validates the fields, fills cardData, saves or clears the stored
 * preferences, and launches the direct payment request. Its result comes back in onResult(String).
 * Response code 0 or 1 leads to sendPaymentRequest. In the 3DS path (onAuthorized, validate3ds,
 * ThreeDsTask) response code 3 does the same. onResult(ModeResponse) then launches activation and
 * ticket purchase, reading paymentResult and cardData, so both must be set before registration
 * finishes.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import de.norlalin.htd.android.lib.analytics.params.TravelParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.fragment.util.LuhnValidator;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.XmlResponseParser;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.s3d.AuthorizationListener;
import de.norlalin.htd.android.lib.s3d.HttpPoster;
import de.norlalin.htd.android.lib.task.RegisterResultTask;
import de.norlalin.htd.android.lib.task.ResponseCallback;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DirectPaymentResponse;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ModeResponse;
import de.norlalin.htd.android.lib.util.PersonalData;
import de.norlalin.htd.android.lib.util.PhoneNumberUtil;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.ipsi.AssortmentHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

/**
 * Einstiegsmaske zum Erwerb eines Tickets per Karte. Hier können die Kartendaten erfasst
 * und erfolgreich validiert werden.
 */
public class DirectPurchaseCardFragment extends BaseFragment
		implements
		View.OnClickListener,
		DownloadCallback,
		View.OnFocusChangeListener,
		CalendarCallback,
		AuthorizationListener,
        ResponseCallback {

	/**
	 * Posts the 3DS form body to the ACS URL off the main thread. params[0] is the URL and
	 * params[1] the URL-encoded body built by validate3ds.
	 */
	public class ThreeDsTask extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			LogHelper.error("DirektKaufKKDaten", "### do request...");
			String responseText = HttpPoster.postRequest(params[0], params[1]);
			LogHelper.error("DirektKaufKKDaten", "### request done...");
			return responseText;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPostExecute(String result) {
			// If the fragment is no longer attached, getActivity() may be null, so all dialog and
			// follow-up work is skipped.
			if (!isAdded()) {
				return;
			}
			/* get response from service */
			LogHelper.error("DirektKaufKKDaten", "### " + result);
			// An empty or invalid reply is replaced by a made-up error document carrying the
			// timeout message, so the error branch below shows it like any server error.
			if (!StringUtils.isValid(result)) {
				result =
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>"
								+ ConnectorRouter.getAppContext().getString(R.string.msg_Timeout)
								+ "</error></mserviceResponse>";
			}

			// A non-blank error attribute on the root element marks failure. Otherwise the payment
			// response is read from the first processes/process/direktPaymentResponse path, and
			// these elements are expected to exist.
			Element productResponses = XmlResponseParser.parse(result);
			String error = productResponses.getAttribute("error");
			if (StringUtils.isValid(error)) {
				ErrorDialogModel dialogModel =
						new ErrorDialogModel.ErrorDialogBuilder()
								.setContext(getActivity())
								.setSubMessage("3DS authorization")
								.setTitle(error)
								.setMessage(
										"Fehler beim Versuch die Autorisierung durchzuführen.")
								.build();
				ErrorDialogs.showError(dialogModel);
			} else {
				Element processes =
						(Element) productResponses.getElementsByTagName("processes").item(0);
				Element process = (Element) processes.getElementsByTagName("process").item(0);
				final Element paymentResponseNode =
						(Element) process.getElementsByTagName("direktPaymentResponse").item(0);
				paymentResult = new DirectPaymentResponse(paymentResponseNode);
				// Only response code 3 counts as authorized here and continues to registration.
				// The non-3DS path in onResult(String) accepts codes 0 and 1 instead.
				if (paymentResult.getResponseCode() == 3) {
                    sendPaymentRequest();
				} else {
					/* error handling for not authorised request. */
					ErrorDialogModel dialogModel =
							new ErrorDialogModel.ErrorDialogBuilder()
									.setContext(getActivity())
									.setSubMessage("3DS authorization")
									.setTitle(error)
									.setMessage("Nicht authorisiert!")
									.build();
					ErrorDialogs.showError(dialogModel);
				}
			}
		}
	}

    /**
     * Builds a mode 10 registration from the input fields and cardData, so fillCardData must have
     * run first. The working dialog and this fragment go to RegisterResultTask. The chain
     * continues in onResult(ModeResponse), which logs the user as registered.
     */
    public final void sendPaymentRequest() {
        Toast.makeText(getActivity(), "Karte ohne 3DS", Toast.LENGTH_SHORT).show();
        RegistrationData regData = new RegistrationData();

        /* mode = 10 */
        regData.mode = 10;

        /* set mobileNumber from input field */
        regData.mobileNumber = PhoneNumberUtil.normalizePhoneNumber(mobileInput.getText().toString());

        /* set kvpCode */
        regData.kvpCode = VerbundHolder.getVerbundId();

        regData.infoFlag = true;

        regData.product.type = "BEZ_CREDITCARDDIREKT";
        // Holder, number, expiry and CVC come from cardData rather than the fields, so they match
        // what was validated at submit time.
        regData.product.holder = cardData.getCcOwner();
        regData.product.cardNumber = cardData.getCcNumber();
        regData.product.validUntil = cardData.getExpireDate();
        regData.product.cvc = cardData.getCvc();

        regData.email = emailInput.getText().toString();
        // The card number doubles as the control medium number, with the type set to credit card
        // below.
        regData.kmNumber = cardData.getCcNumber();
        regData.kmType = "KM_KREDITKARTE";
        regData.validUntil = cardData.getExpireDate();

        Dialog wd = ProgressDialogs.createWorkingDialog(getActivity());
        RegisterResultTask task = new RegisterResultTask(getActivity(), this, regData, wd);
        task.execute();
    }

	@Override
	public String getScreenName() {
		return "DirektKaufKKDaten";
	}

	private static final String TAG = "DirektKaufKKDaten";
	/**
	 * Set either from the DirektPaymentProcess result or by ThreeDsTask. Its payment reference is
	 * read in onResult(ModeResponse), and it stays null until one of these has run.
	 */
	public DirectPaymentResponse paymentResult;
	public EditText ownerField = null;
	public CreditCardEditText cardNumberInput = null;
	public EditText expiryInput = null;
	public EditText cvcInput = null;
	public EditText mobileInput = null;
	public EditText emailInput = null;
	public CheckBox saveCheckBox = null;
	public CheckBox agbCheckBox = null;
	public TextView phoneErrorView = null;
	public TextView cardErrorView = null;
	public TextView emailErrorView = null;
	/**
	 * Filled by fillCardData on a valid submit and read later by sendPaymentRequest and
	 * onResult(ModeResponse) for the CVC.
	 */
	public PersonalData cardData = new PersonalData();
	public TextView termsErrorView = null;
	/**
	 * Kept from onResult(ModeResponse) so that a successful activation result can save the
	 * registration under this number.
	 */
	public String mobileNumber = "";
	/**
	 * Built in onResult(ModeResponse) and passed to AnalyticsEvents.logPurchase when the purchase
	 * result arrives.
	 */
	public TravelParams analyticsParams;
	
	Calendar cal = Calendar.getInstance();

	/**
	 * Hilfsmethode um die View zu fokussieren und in der ScrollView
	 * komplett einsehbar zu machen
	 * 
	 * @param view
	 */
	public final void focusView(View view) {
		view.requestFocus();
		ViewParent vp = view.getParent();
		// Asking the parent to focus this child brings the view into sight inside the ScrollView,
		// as the method's doc says.
		vp.requestChildFocus(view, view);
	}

	/**
	 * Fokussiert die View verzögert, sofern das Fragment noch angehängt ist
	 * 
	 * @param view
	 */
	public final void requestFocusDelayed(final View view) {
		if (view != null) {
			// The 500 ms delay lets earlier layout changes, such as showing an error view, settle.
			// The isAdded check avoids touching a view whose fragment has been detached in the
			// meantime.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (DirectPurchaseCardFragment.this.isAdded()) {
						view.requestFocus();
					}
				}
			}, 500L);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.frag_cc_direkt, container, false);

		ownerField = (EditText) v.findViewById(R.id.edit_card_owner);

		cardNumberInput = (CreditCardEditText) v.findViewById(R.id.edit_card_number);
		// The card number field gets a digit-grouping watcher, which is why later code strips
		// spaces before using the number.
		cardNumberInput.addTextChangedListener(new GroupedDigitWatcher(cardNumberInput));

		expiryInput = (EditText) v.findViewById(R.id.edit_expiry_date);

		expiryInput.addTextChangedListener(new ExpiryDateTextWatcher(expiryInput));
		// Gaining focus on the expiry field opens the date dialog through onFocusChange.
		expiryInput.setOnFocusChangeListener(this);

		cvcInput = (EditText) v.findViewById(R.id.edit_cvc);
		mobileInput = (EditText) v.findViewById(R.id.inputMob);
		emailInput = (EditText) v.findViewById(R.id.inputEMail);
		saveCheckBox = (CheckBox) v.findViewById(R.id.chk_SaveOnDevice);
		agbCheckBox = (CheckBox) v.findViewById(R.id.chkAGBDS);
		Button submit = (Button) v.findViewById(R.id.btn_Submit);
		submit.setOnClickListener(this);

		phoneErrorView = (TextView) v.findViewById(R.id.phone_error);
		cardErrorView = (TextView) v.findViewById(R.id.card_error);
		emailErrorView = (TextView) v.findViewById(R.id.email_error);
		termsErrorView = (TextView) v.findViewById(R.id.terms_error);
		// The detect icon shares the fragment's onClick, which tells it apart from submit by view
		// id.
		v.findViewById(R.id.icon_detect).setOnClickListener(this);

		// All error views start hidden. The validation methods show only the one for the first
		// failing check.
		hideErrors();
		
		ImageButton button = (ImageButton) v.findViewById(R.id.btn_open_agb);
		button.setOnClickListener(new View.OnClickListener() {
	
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAgbUrl()));
				startActivity(intent);
			}
		});
		
	
		// Prefills from the three stored keys, with "" as the default when a key is absent.
		SharedPreferences prefs = AppPrefs.getPreferences();
		String cc_no = prefs.getString("DIRPAY_CREDITCARD_NUMBER", "");
		String email = prefs.getString("DIRPAY_EMAIL_ADRESS", "");
		String phone = prefs.getString("DIRPAY_PHONE", "");
		emailInput.setText(email);
		mobileInput.setText(phone);
		cardNumberInput.setCopyPastedText(cc_no);
		int len = cc_no.length() + email.length() + phone.length();
		// The save box starts checked when any stored value is non-empty. For example, only a
		// stored phone "0170..." gives len > 0, so it is checked; with nothing stored len is 0 and
		// it stays unchecked.
		saveCheckBox.setChecked(len > 0);

		return v;
	}

	/**
	 * Verstecken aller Fehlerausgaben TextViews
	 */
	public final void hideErrors() {
		phoneErrorView.setVisibility(View.GONE);
		cardErrorView.setVisibility(View.GONE);
		emailErrorView.setVisibility(View.GONE);
		termsErrorView.setVisibility(View.GONE);
	}

	/**
	 * Prüft alle Eingabefelder auf Richtigkeit
	 * 
	 * @return {@code true} wenn alle Eingaben gültig sind. Ansonsten {@code false}
	 */
	public final boolean validateInput() {

		// Resetting first ensures an error left from an earlier attempt does not stay visible next
		// to a new one.
		hideErrors();
		String mobile = PhoneNumberUtil.normalizePhoneNumber(mobileInput.getText().toString());
		// The normalized number is written back so the user sees exactly what was checked and
		// later sent.
		mobileInput.setText(mobile);
		int len = mobile.length();

		/* Validate Number */
		if ((len < 11 || len > 15) || !mobile.startsWith("0")) {
			// The number must be 11 to 15 characters long and start with "0". For example,
			// "01701234567" (11 characters) passes, while "0170123" (7 characters) fails here.
			phoneErrorView.setVisibility(View.VISIBLE);
			phoneErrorView.setText(R.string.err_reg_mob);
			// The error text is scrolled into view first, then the input field gets focus after
			// the delay.
			focusView(phoneErrorView);
			requestFocusDelayed(mobileInput);
			return false;
		}

		if (StringUtils.isBlank(ownerField.getText().toString())) {
			cardErrorView.setVisibility(View.VISIBLE);
			cardErrorView.setText(R.string.err_feld_leer);
			requestFocusDelayed(ownerField);
			return false;
		}

		String ccNumber = cardNumberInput.getText().toString();
		// Spaces are stripped so only the digits reach the Luhn check.
		ccNumber = ccNumber.replace(" ", "");
		if (!LuhnValidator.isValid(ccNumber)) {
			cardErrorView.setVisibility(View.VISIBLE);
			cardErrorView.setText(R.string.lbl_info_KKNr);
			requestFocusDelayed(cardNumberInput);
			return false;
		}

		/* check expiry date */
		if (!validateExpiryDate()) {
			// validateExpiryDate already showed its own message, so only the focus is set here.
			requestFocusDelayed(expiryInput);
			return false;
		}

		if (StringUtils.isBlank(cvcInput.getText().toString())) {
			cardErrorView.setVisibility(View.VISIBLE);
			cardErrorView.setText(R.string.err_feld_leer);
			requestFocusDelayed(cvcInput);
			return false;
		}

		/* Validate E-Mail, but only if filled */
		String mail = emailInput.getText().toString();
		// The e-mail is optional: a blank value skips the format check entirely.
		if (StringUtils.isValid(mail))
			if (!new EmailValidator().isValid(mail)) {
				emailErrorView.setVisibility(View.VISIBLE);
				emailErrorView.setText(R.string.pay_quitt_per_email);
				requestFocusDelayed(emailInput);
				return false;
			}

		// Accepting the terms is required. This check sets no focus because the error sits next to
		// the checkbox.
		if (!agbCheckBox.isChecked()) {
			termsErrorView.setVisibility(View.VISIBLE);
			termsErrorView.setText(R.string.err_reg_agb);
			return false;
		}

		return true;
	}

	/*
	 * Prüft ob das Ablaufdatum in der Vergangenheit liegt
	 * @return {@code false} wenn das Ablaufdatum nicht zulässig ist
	 */
	public final boolean validateExpiryDate() {

		// Accepts only "MM/yy" (5 characters) or "MM/yyyy" (7 characters) with '/' at index 2. The
		// blank and length checks run first, so substring(2, 3) never reaches a string that is too
		// short.
		String sCardExpireDate = expiryInput.getText().toString();
		// if card expire date is invalid
		if (StringUtils.isBlank(sCardExpireDate)
				|| ((sCardExpireDate.length() != 5) && (sCardExpireDate.length() != 7))
				|| !sCardExpireDate.substring(2, 3).equals("/")) {

			cardErrorView.setVisibility(View.VISIBLE);
			cardErrorView.setText(R.string.invalid_data);
			return false;
		}

		/* find out right date format */
		String pattern = "";
		if (sCardExpireDate.length() == 5) {
			pattern = "MM/yy";
		} else if (sCardExpireDate.length() == 7) {
			pattern = "MM/yyyy";
		}

		// The pattern is picked by length: "03/25" uses MM/yy and "03/2025" uses MM/yyyy.
		DateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());

		Calendar calendar = Calendar.getInstance();
		try {
			// Parsing yields the first day of that month. Adding one month gives the first instant
			// after it. For example, "03/25" becomes 1 April 2025, so the card counts as valid
			// until March ends.
			calendar.setTime(sdf.parse(sCardExpireDate));
			/* card stays valid until the end of the given month */
			calendar.add(Calendar.MONTH, 1);

			/* if card expires in past */
			long now = Calendar.getInstance().getTimeInMillis();
			long cardValidation = calendar.getTimeInMillis();
			long diff = cardValidation - now;

			// A negative difference means the month after the expiry month has already begun, so
			// the card has expired.
			if (diff < 0) {
				cardErrorView.setVisibility(View.VISIBLE);
				cardErrorView.setText(R.string.err_reg_kk_datum);
				return false;
			}
		} catch (ParseException e) {
			// Text that matches the length and slash checks but is not a date, such as "ab/cd",
			// ends here.
			cardErrorView.setVisibility(View.VISIBLE);
			cardErrorView.setText(R.string.invalid_data);
			return false;
		}
		return true;
	}

	/**
	 * Speichert die eingegebenen Kartendaten in Klasse ab
	 */
	public final void fillCardData() {

		// The payment type is BEZ_CREDITCARD here, while sendPaymentRequest sends its own product
		// type BEZ_CREDITCARDDIREKT.
		cardData.setPaymentType("BEZ_CREDITCARD");

		cardData.setCcOwner(ownerField.getText().toString());

		String ccNumber = cardNumberInput.getText().toString();
		ccNumber = ccNumber.replace(" ", "");
		cardData.setCcNumber(ccNumber);

		// Both the raw text and the parsed Date are kept. The Date comes from parseExpiryDate and
		// may be null if parsing fails.
		cardData.setExpireDateText(expiryInput.getText().toString());
		cardData.setCvc(cvcInput.getText().toString());

		cardData.setControlMediaType("KM_KREDITKARTE");
		cardData.setControlMediaNumber(cardNumberInput.getText().toString().replace(" ", ""));

		cardData.setControlMediaDate(parseExpiryDate());
	}

	/**
	 * Hilfsmethode zum Parsen des Kartenablaufdatums
	 * 
	 * @return {@link Date} mit dem gewünschten Datum
	 */
	public final Date parseExpiryDate() {
		// Uses the same length-based patterns as validateExpiryDate but returns the first day of
		// the expiry month, without adding a month. A ParseException yields null.
		String sCardExpireDate = expiryInput.getText().toString();

		SimpleDateFormat sdf = null;

		/* find out right date format */
		String pattern = "";
		if (sCardExpireDate.length() == 5) {
			pattern = "MM/yy";
		} else if (sCardExpireDate.length() == 7) {
			pattern = "MM/yyyy";
		}

		sdf = new SimpleDateFormat(pattern, Locale.getDefault());

		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdf.parse(sCardExpireDate));

			return calendar.getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Reagiert auf Klick Events (Detect Phone Button und Kaufen Button)
	 */
	@Override
	public void onClick(View view) {
		// The detect icon fills the phone field only when getSubtitle returns a non-blank value.
		// Any other clicked view with this listener, which is the submit button, runs the full
		// validation.
		final int id = view.getId();
		if (id == R.id.icon_detect) {
			String subtitle = getSubtitle();
			if (StringUtils.isValid(subtitle)) {
				mobileInput.setText(subtitle);
			}
		} else if (validateInput()) {
			fillCardData();

			/* Save credit card data on mobile device */
			{
				// With the box checked, the e-mail, normalized phone and space-free card number
				// are stored. Otherwise all three keys are removed, so unchecking also deletes
				// earlier saved values. commit writes them synchronously.
				SharedPreferences settings = AppPrefs.getPreferences();
				SharedPreferences.Editor editor = settings.edit();
				if (saveCheckBox.isChecked()) {
					editor.putString("DIRPAY_EMAIL_ADRESS", emailInput.getText().toString());
					editor.putString("DIRPAY_PHONE", PhoneNumberUtil.normalizePhoneNumber(mobileInput.getText().toString()));
					editor.putString("DIRPAY_CREDITCARD_NUMBER", cardNumberInput.getText().toString().replace(" ", ""));
				}
				else {
					editor.remove("DIRPAY_EMAIL_ADRESS");
					editor.remove("DIRPAY_PHONE");
					editor.remove("DIRPAY_CREDITCARD_NUMBER");
				}
				editor.commit();
			}

			// The amount is taken from the price info in ProcessDataHandler.
			PriceInfo priceInfo = ProcessDataHandler.getPriceInfo();

			// The payload joins the normalized phone as alias, the card data XML from
			// cardData.toXml(true), and the price digits as amount.
			String payload = "<aliasname>" + PhoneNumberUtil.normalizePhoneNumber(mobileInput.getText().toString()) + "</aliasname>"
					+ "<userData>" + cardData.toXml(true) + "</userData>"
					+ "<amount>" + priceInfo.getPriceDigits() + "</amount>";

			NetworkRequest directPayment =
					new NetworkRequest.NetworkRequestBuilder().setSession(this)
							.setProcessName("generic.DirektPaymentProcess")
							.setPayload(payload).setMethod("direktPayment").enableCache()
							.build();
			// The reply is handled in onResult(String) under the name
			// generic.DirektPaymentProcess.
			RequestLauncher.launch(directPayment);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// Request code 2 is the phone permission prompt. Only a grant fills the field, and here
		// the subtitle is set without the blank check used in onClick.
		if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mobileInput.setText(getSubtitle());
			}
		}
	}

	/**
	 * Callback für die Fokusänderung eines EditText. Hier wird auf das Feld für die Ablaufdatum reagiert.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view == expiryInput) {
			if (hasFocus) {
				// The dialog opens each time the field gains focus. The chosen date comes back
				// through onDateSelected.
				DateDialogs.showDateDialog(getActivity(), 1, this);
			}
		}
	}

	/**
	 * Registriert den Nutzer für die App und erwirbt das Ticket
	 */
	@Override
	public void onResult(ModeResponse modeResponse) {
		// benutzer ist jetzt registiert
		// nun muss parallel die Freischaltung (FRP) und der Kauf (TEP) durchgeführt werden
		LogHelper.info(TAG, "user registered");

		// The client id comes from the mode response stored in ProcessDataHandler, not from the
		// parameter.
		String clientId = ProcessDataHandler.getModeResponse().getClientId();
		final String mobileNr = PhoneNumberUtil.normalizePhoneNumber(mobileInput.getText().toString());

		this.mobileNumber = mobileNr;

		HandyTicketDatabase dbAdapter = HandyTicketDatabase.getInstance(getActivity());
		// The uid is stored before activation. onResult(String) clears it again if activation
		// reports an error.
		dbAdapter.setConfigValue("uid", mobileNr);
		
		/* FreischaltenProzess */
		NetworkRequest freischalten =
				new NetworkRequest.NetworkRequestBuilder().setSession(this)
						.setProcessName("generic.FreischaltenProzess")
						.setMethod("nutzerFreischalten").setClientId(clientId).build();
		// Activation and purchase are launched one after the other without waiting. Each result
		// arrives separately in onResult(String).
		RequestLauncher.launch(freischalten);

		// The CVC from cardData is sent as the ccRef value.
		String ccRef = cardData.getCvc();

		// The payment reference comes from paymentResult, which is set by the direct payment or
		// 3DS response before registration starts.
		String payRef = paymentResult.getPaymentRef();
		String shoppingCartXml = AssortmentHelper.getAssortmentXml(getActivity());

		// The current selection supplies an analytics builder and an XML fragment that is appended
		// to the purchase request.
		Pair<TravelParams.TravelParamsBuilder, String> pair = ConnectorRouter.getSelection().toTrackingParams();
		TravelParams.TravelParamsBuilder travelParamsBuilder = pair.first;

		// A new empty builder is used when the selection provides none, so build() below always
		// has one.
		if (travelParamsBuilder == null) {
			travelParamsBuilder = new TravelParams.TravelParamsBuilder();
		}
		
		// The request wraps the assortment XML, the payment and card references, a fixed
		// handy-ticket output portal and the selection fragment in one fbe element.
		String request =
			"<fbe>" //
				+ shoppingCartXml //
				+ "<payRef>" + payRef + "</payRef>" //
				+ "<ccRef>" + ccRef + "</ccRef>" //
				+ "<ausgabePortal><handyTicketPortal /></ausgabePortal>" //
				+ pair.second //
			+ "</fbe>";

		/* let's purchase the ticket now! */
		NetworkRequest ticketerwerb =
				new NetworkRequest.NetworkRequestBuilder().setSession(this)
						.setProcessName("generic.TicketErwerbsProzess")
						.setPayload(request)
						.setClientId(clientId).setTarget(mobileNr).build();
		// The ticket is addressed to the normalized mobile number stored above as uid.
		RequestLauncher.launch(ticketerwerb);

		analyticsParams = travelParamsBuilder.build();
	}

	@Override
	public void onProgress(int progress) {
		LogHelper.error(TAG, "onAuthorizationWebPageLoadingProgressChanged");
	}

	@Override
	public void onNotice(String message) {
		ErrorDialogModel dialogModel =
				new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
						.setSubMessage("web.RegisterProzess").setTitle(message).build();
		ErrorDialogs.showError(dialogModel);
	}

	@Override
	public void onError(int errorCode, String description, String failingUrl) {
		LogHelper.error(TAG, "onAuthorizationWebPageLoadingError");
	}
	
	@Override
	public void onDateSelected(Calendar cal) {
		// setText runs the expiry field's TextWatcher, so the formatted month and year pass
		// through the same input handling as typed text.
		expiryInput.setText(DateUtil.formatMonthYear(cal));
	}

	/**
	 * Wird nach abgeschlossener 3DS-Autorisierung aufgerufen und startet die Validierung
	 * 
	 * @param md
	 * @param paRes
	 * @param acsUrl
     */
	@Override
	public void onAuthorized(String md, String paRes, String acsUrl) {
		LogHelper.error(TAG, "onAuthorizationCompleted");
		LogHelper.error(TAG, acsUrl);
		// md and paRes are passed on unchanged, and acsUrl becomes the target of the form post.
		validate3ds(md, paRes, acsUrl);
	}

	/**
	 * Nimmt die Antwort von verschiedenen HandyTicket Prozessen auf, sofern diese Klasse Callback registriert hat.
	 * 
	 * @param  processName
     */
	@Override
	public void onResult(String processName) {
		// Reads the error text of the process that just finished. A blank value means success.
		String error = ProcessDataHandler.takeErrorText();
		
		/* any messages? */
		if (StringUtils.isValid(error) && processName.compareTo("generic.FreischaltenProzess") != 0) {
			
			ErrorDialogModel dialogModel =
					new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
							.setSubMessage(processName).setTitle(error)
							.setMessage(getString(R.string.msg_FehlerVerarb)).build();
			ErrorDialogs.showError(dialogModel);
		} else if (processName.compareTo("generic.DirektPaymentProcess") == 0) {
			paymentResult = ProcessDataHandler.getDirectPaymentResponse();
			int responseCode = paymentResult.getResponseCode();
			// Codes 0 and 1 continue to registration. Any other code only shows a toast and stops
			// the chain.
			if ((responseCode == 0) || (responseCode == 1)) {
                sendPaymentRequest();
			} else {
                Toast.makeText(getActivity(), getString(R.string.err_kk_validation_failed), Toast.LENGTH_SHORT).show();
            }
		} else if (processName.compareTo("generic.FreischaltenProzess") == 0) {
			if (StringUtils.isValid(error)) {
				HandyTicketDatabase dbAdapter = HandyTicketDatabase.getInstance(getActivity());
				dbAdapter.setConfigValue("uid", "");
				ErrorDialogModel dialogModel =
						new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
								.setSubMessage(processName).setTitle(error).build();
				ErrorDialogs.showError(dialogModel);
			}
			else {
				// On successful activation, the registration is saved under the number kept in
				// onResult(ModeResponse).
				CredentialStore.saveRegistration(mobileNumber, null);
			}
		} else if (processName.compareTo("generic.TicketErwerbsProzess") == 0) {
			LogHelper.info(TAG, "ticketerwerbsprocess wurde durchgeführt");

			if (StringUtils.isValid(error)) {
				ErrorDialogModel dialogModel =
						new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
								.setSubMessage(processName).setTitle(error)
								.setMessage(getString(R.string.msg_FehlerVerarb)).build();
				ErrorDialogs.showError(dialogModel);
			}
			else {
                // Clip tickets additionally trigger a broadcast before the purchased tickets view
                // opens.
                if (ConnectorRouter.getSelection().isClipTicket()) {
                    sendClipTicketBroadcast();
                }

				// Open "Gekaufte Tickets" part
				Navigator nav = getNavigationListener();
				// Without a navigation listener the purchase still succeeds, but no screen change
				// happens.
				if (nav != null) {
					// switch to "gekaufte Tickets" mode.
					nav.selectMenuItem(R.id.btn_GekaufteTickets);
				}
			}
			
			// The purchase is logged on both success and failure, with the error text (possibly
			// blank) and the analytics parameters.
			AnalyticsEvents.logPurchase(processName, error, analyticsParams);			
		}
	}

	/**
	 * Validiert einen PaRes Request für den 3DS Prozess
	 * @param md
	 * @param paRes
	 * @param acsUrl
     */
	public final void validate3ds(final String md, final String paRes, final String acsUrl) {
		LogHelper.error(TAG, "### validate");
		// MD and PaRes are form-encoded as UTF-8. For example, md "a b" and paRes "x+y" become
		// "MD=a+b&PaRes=x%2By".
		List<NameValuePair> data = new LinkedList<NameValuePair>();
		data.add(new BasicNameValuePair("MD", md));
		data.add(new BasicNameValuePair("PaRes", paRes));
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			UrlEncodedFormEntity urlEncodedFormEntity =
					new UrlEncodedFormEntity(data, "UTF-8");
			urlEncodedFormEntity.writeTo(byteArrayOutputStream);
		} catch (IOException e1) {
			// If writing fails, the stack trace is printed and the task still runs with whatever
			// bytes were written.
			e1.printStackTrace();
		}

		final String acsData = byteArrayOutputStream.toString();
		LogHelper.error(TAG, "### call V3dsTask do request..." + ": " + acsUrl);
		// The task is started on the UI thread because AsyncTask.execute has to be called from the
		// main thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				LogHelper.debug("UI thread", "I am the UI thread");
				new ThreeDsTask().execute(acsUrl, acsData);
			}
		});
	}
}
