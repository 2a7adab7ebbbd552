/*
 * Transfers a subscription onto a chip card number entered by the user. When the view is created
 * it launches "abo.FetchAboPaymentMethodsProcess" for the current organisation. If no payment
 * method comes back, a dialog either sends the user back or opens AddPaymentFragment. The send
 * button checks the number's length and then launches "abo.TransferAboContractProcess". onResult
 * tells the two processes apart by tag and opens AboTransferResultFragment once the transfer
 * succeeds. Either process can fail, and a failure shows an error dialog.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.payment.PaymentMethodsResponse;
import de.norlalin.htd.android.payment.logpay.ui.AddPaymentFragment;

public class AboChipCardFragment extends AboBaseFragment implements DownloadCallback {

    /**
     * Assigned in onViewCreated. validateCardNumber and sendTransferRequest read it, so they must
     * only run after the view exists.
     */
    public EditText cardNumberInput;

    @NonNull
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abo_chip_cart_input, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Focus is requested so typing can start straight away.
        cardNumberInput = view.findViewById(R.id.abo_chip_cart_input);
        cardNumberInput.requestFocus();
        Button button = view.findViewById(R.id.abo_chip_cart_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateCardNumber()) {
                    sendTransferRequest();
                }
            }
        });
        // The payment-method check starts as soon as the view is built, before the user has typed
        // anything.
        fetchPaymentMethods();
    }

    /**
     * Checks only the length, which must be 5 to 24 characters inclusive: "1234" fails and "12345"
     * passes. Any characters are accepted. When the length is wrong the input shows an error
     * message and no request is sent.
     */
    public final boolean validateCardNumber() {
        boolean result = true;

        String cardNumber = cardNumberInput.getText().toString();
        int len = cardNumber.length();

        if (len < 5 || len > 24) {
            result = false;
            cardNumberInput.setError(getString(R.string.err_chip_card_number_invalid));
        }

        return result;
    }

    /**
     * Wraps the organisation id, converted with String.valueOf, in a selectedOrgId element as the
     * XML payload. The stored PIN is the client id, and the result arrives in onResult under this
     * process name.
     */
    public final void fetchPaymentMethods() {
        String organizationId = String.valueOf(VerbundHolder.getVerbundId());
        String xmlPaymentListRequest = "<selectedOrgId>" + organizationId + "</selectedOrgId>";
        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("abo.FetchAboPaymentMethodsProcess")
                .setPayload(xmlPaymentListRequest)
                .setClientId(CredentialStore.getStoredPin()).build();
        RequestLauncher.launch(request);
    }

    /**
     * A method to send a user to Transfer ABO confirmation screen
     */
    public final void openConfirmationScreen() {
        openFragment(new AboTransferResultFragment(), true);
    }

    @Override
    public void onResult(String tag) {
        String error = ProcessDataHandler.takeErrorText();
        if (StringUtils.isBlank(error)) {
            // On success, any tag other than these two process names is ignored.
            if (tag.equals("abo.TransferAboContractProcess")) {
                openConfirmationScreen();
            } else if (tag.equals("abo.FetchAboPaymentMethodsProcess")) {
                PaymentMethodsResponse methodsResponse = ProcessDataHandler.getPaymentMethods();
                // A null response and an empty method list both count as having no payment method.
                // Confirming the dialog goes back through the system listener. Dismissing it opens
                // AddPaymentFragment so a method can be added.
                if (methodsResponse == null || methodsResponse.getPaymentMethods().isEmpty()) {
                    InfoDialogs.createInfoDialogWithAction(getContext(), getString(R.string.msg_abo_add_pm), new DefaultDialogListener() {
                        @Override
                        public void onConfirm() {
                            super.onConfirm();
                            getSystemListener().onBackPressed();
                        }

                        @Override
                        public void onDismiss() {
                            super.onDismiss();
                            navigateTo(new AddPaymentFragment());
                        }
                    });
                }
            }
        } else {
            ErrorDialogs.showError(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getContext())
                    .setSubMessage(tag)
                    .setTitle(error)
                    .build());
        }
    }

    /**
     * A method to submit a user to Transfer ABO
     */
    public final void sendTransferRequest() {
        // The number is HTML-encoded, which turns characters such as < and & into entities so they
        // cannot break the chipCardNumber element.
        String chipCardNumber = cardNumberInput.getText().toString();
        String xmlPayload = "<chipCardNumber>" + TextUtils.htmlEncode(chipCardNumber) + "</chipCardNumber>";

        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("abo.TransferAboContractProcess")
                .setPayload(xmlPayload)
                .setClientId(CredentialStore.getStoredPin()).build();
        RequestLauncher.launch(request);
    }

    @Override
    public String getScreenName() {
        return "t";
    }
}
