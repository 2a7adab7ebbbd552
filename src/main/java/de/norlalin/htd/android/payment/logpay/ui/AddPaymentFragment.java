/*
 * Lists the payment methods the user can still add and drives the request chain for adding one.
 * onCreateView fills the list from ProcessDataHandler data. If a customer id was left in
 * preferences under ID_TO_SEND, it also sends a cancel-customer request for that id. Tapping an
 * option records a method code, checks registration, then asks the server whether user and address
 * data are complete. onResult gets each outcome by process name and starts the add or checkout
 * request, routes to the data form, or opens the web view with the redirect URL.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel.ErrorDialogBuilder;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.network.data.NetworkRequest.NetworkRequestBuilder;
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.PaymentMethodsResponse;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.payment.logpay.ResultCallback;
import de.norlalin.htd.android.payment.paypal.PayPalVaultConfirmFragment;

import java.util.ArrayList;

public class AddPaymentFragment extends BaseFragment implements DownloadCallback {
    /**
     * Method code chosen in the list (POSTDD, PREPAY, PAYPAL or POSTCC), later placed in the add
     * request payload.
     */
    public String paymentMethod;
    /**
     * Filled from the stored PIN in onCreateView and sent as the client id of the add or checkout
     * request.
     */
    public String sessionId;
    /**
     * Set by the registration callback before the completeness request; onResult reads it to
     * decide which process to launch.
     */
    public boolean userRegistered = false;
    
    @Override
    public void onResult(String processName) {
        // Error text is taken before any branch runs. On failure, the only process-specific step
        // is clearing ID_TO_SEND for a failed cancel, so the next onCreateView will not send that
        // cancel again.
        String errMessage = ProcessDataHandler.takeErrorText();
        if (!TextUtils.isEmpty(errMessage)) {
            if (processName.equals("logpay.CancelCustomerProcess")) {
                SharedPreferences prefs = AppPrefs.getPreferences();
                prefs.edit().remove("ID_TO_SEND").apply();
            }
            ErrorDialogs.showError(new ErrorDialogBuilder().setContext(getActivity()).setSubMessage(processName).setTitle(errMessage).build());
            return;
        }
        if (processName.equals("web.CheckUserCompletedProcess")){
            // When both checks are OK the method can be added now. Registered users get the
            // unified add process; unregistered users get the checkout process, whose payload also
            // carries the device id.
            if (ProcessDataHandler.getUserCompletedStatus() == ProcessDataHandler.CompletionStatus.OK &&  ProcessDataHandler.getAddressCompletedStatus() == ProcessDataHandler.CompletionStatus.OK) {
                // E.g. POSTDD gives the payload <logpayPaymentMethod>POSTDD</logpayPaymentMethod>;
                // a deviceId element is appended only for unregistered users.
                String innerXml = "<logpayPaymentMethod>"+paymentMethod+"</logpayPaymentMethod>";
                String process = "web.AddPaymentMethodUnifiedProcess";
                if (!userRegistered){
                    innerXml += "<deviceId>"+ DeviceInfo.getInstance(getContext()).getDeviceId()+"</deviceId>";
                    process = "logpay.CheckoutCustomerMethodProcess";
                }
                NetworkRequest request = new NetworkRequestBuilder()
                        .setSession(this)
                        .setProcessName(process)
                        .setPayload(innerXml)
                        .setClientId(sessionId)
                        .build();
                RequestLauncher.launch(request);
            }
            else if (ProcessDataHandler.getAddressCompletedStatus() == ProcessDataHandler.CompletionStatus.NOT_COMPLETED &&
                    ProcessDataHandler.getUserCompletedStatus() == ProcessDataHandler.CompletionStatus.OK){
                // The argument tells ChangeUserDataFragment which data is incomplete: 2 for the
                // address only, 1 for user data only, 3 for both. Any status combination not
                // matched by these branches leads to no action.
                navigateTo(ChangeUserDataFragment.newInstance(2));
            }
            else if (ProcessDataHandler.getUserCompletedStatus() == ProcessDataHandler.CompletionStatus.NOT_COMPLETED &&
                    ProcessDataHandler.getAddressCompletedStatus() == ProcessDataHandler.CompletionStatus.OK){
                navigateTo(ChangeUserDataFragment.newInstance(1));
            }
            else if (ProcessDataHandler.getUserCompletedStatus() == ProcessDataHandler.CompletionStatus.NOT_COMPLETED &&
                    ProcessDataHandler.getAddressCompletedStatus() == ProcessDataHandler.CompletionStatus.NOT_COMPLETED){
                navigateTo(ChangeUserDataFragment.newInstance(3));
            }
        }
        else    if (processName.equals("web.AddPaymentMethodUnifiedProcess") ||
        processName.equals("logpay.CheckoutCustomerMethodProcess")){
            // The customer id from a checkout is kept in preferences, so the next onCreateView
            // cancels that customer if the id is still stored.
            if (processName.equals("logpay.CheckoutCustomerMethodProcess")) {
                SharedPreferences prefs = AppPrefs.getPreferences();
                prefs.edit().putString("ID_TO_SEND", ProcessDataHandler.getCustomerId()).apply();
            }
            String redirectUrl = ProcessDataHandler.getRedirectUrl();
            navigateTo(PaymentWebViewFragment.newInstance(redirectUrl, paymentMethod));
        }
        else if (processName.equals("logpay.CancelCustomerProcess")){
            // A successful cancel also removes the pending id, so it is not sent again.
            SharedPreferences prefs = AppPrefs.getPreferences();
            prefs.edit().remove("ID_TO_SEND").apply();
        }
    }
    @Override
    public String getScreenName() {
        return "AddPaymentFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_choose_payment, container, false);
        ListView listView = view.findViewById(R.id.payment_list);
        // The stored PIN serves as the client id for the requests sent from this screen.
        sessionId = CredentialStore.getStoredPin();
        ArrayList<String> paymentMethods = new ArrayList<>();
        addAvailableOptions(paymentMethods);
        listView.setAdapter(new PaymentOptionAdapter(paymentMethods));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String itemString = (String) parent.getItemAtPosition(position);
                // The tapped label is mapped back to a method code by comparing it with string
                // resources. Every other label becomes POSTCC; among the labels
                // addAvailableOptions adds, that is only the credit card label.
                if (itemString.equals(getString(R.string.lbl_bez_lev))) {
                    paymentMethod = "POSTDD";
                    }
                else if (itemString.equals(getString(R.string.lbl_bez_prepaid)))
                {
                    paymentMethod = "PREPAY";
                }
                else if (itemString.equals(getString(R.string.lbl_paypal)))
                {
                    // PayPal skips the registration and completeness chain and opens its own
                    // confirmation screen.
                    paymentMethod = "PAYPAL";
                    navigateTo(new PayPalVaultConfirmFragment());
                    return;
                }
                else
                {
                    paymentMethod = "POSTCC";
                }
                // Registration is checked asynchronously, and userRegistered is set before the
                // completeness request, because the handling of that request's result reads it.
                LogPayManager.getInstance().checkRegistration(getContext(),  new ResultCallback<ProcessDataHandler.CustomerRegistrationState>() {
                    @Override
                    public void onResult( ProcessDataHandler.CustomerRegistrationState result){
                        userRegistered = result == ProcessDataHandler.CustomerRegistrationState.REGISTERED;
                        NetworkRequest request = new NetworkRequestBuilder()
                                .setSession(AddPaymentFragment.this)
                                .setProcessName("web.CheckUserCompletedProcess")
                                .setClientId(CredentialStore.getStoredPin())
                                .build();
                        RequestLauncher.launch(request);
                    }
                });
            }
        });
        SharedPreferences prefs = AppPrefs.getPreferences();
        // A leftover customer id from an earlier checkout triggers a cancel request; a value that
        // fails StringUtils.isValid is left in place and nothing is sent.
        if (prefs.contains("ID_TO_SEND")){
            String idToSend = prefs.getString("ID_TO_SEND", "");
            if (StringUtils.isValid(idToSend))
                sendProcess(idToSend);
        }
         return view;
    }

    /**
     * Adds the label of each method that is not yet in the payment method response. With no
     * response, every method is offered. PayPal appears only when the organisation enables it;
     * with a response, it is listed unless both PAYPALPEXPRESS and PAYPAL are present.
     */
    public final void addAvailableOptions( ArrayList<String> paymentMethods) {
        PaymentMethodsResponse paymentTypes = ProcessDataHandler.getPaymentMethods();
        if (paymentTypes != null) {
            if (!paymentTypes.contains("POSTDD")) {
                paymentMethods.add(getString(R.string.lbl_bez_lev));
            }
            if (!paymentTypes.contains("POSTCC")) {
                paymentMethods.add(getString(R.string.lbl_bez_kk));
            }
            if (!paymentTypes.contains("PREPAY")) {
                paymentMethods.add(getString(R.string.lbl_bez_prepaid));
            }
            if (ProcessDataHandler.getOrganisationFeatures().isPayPalEnabled())
            if (!paymentTypes.contains("PAYPALPEXPRESS") ||
                    !paymentTypes.contains("PAYPAL"))
                paymentMethods.add(getString(R.string.lbl_paypal));
        } else {
            paymentMethods.add(getString(R.string.lbl_bez_lev));
            paymentMethods.add(getString(R.string.lbl_bez_kk));
            paymentMethods.add(getString(R.string.lbl_bez_prepaid));
            if (ProcessDataHandler.getOrganisationFeatures().isPayPalEnabled())
                paymentMethods.add(getString(R.string.lbl_paypal));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.item_payment_methods));
    }


    /**
     * Launches the cancel-customer request for the given id, built with this fragment passed to
     * the factory.
     */
    public final void sendProcess(String id) {
        NetworkRequest request = ProcessRequestFactory.cancelCustomer(this, id).build();
        RequestLauncher.launch(request);
    }

    /**
     * Adapter over the option labels built by addAvailableOptions; it keeps the same ArrayList it
     * was given.
     */
    public class PaymentOptionAdapter extends BaseAdapter {

        public ArrayList<String> options;
        public PaymentOptionAdapter(ArrayList<String> items) {
            options = items;
        }

        @Override
        public String getItem(int position) {
            return options.get(position);
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so click handling works from the position and label, never
            // from the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call. The PayPal label gets the PayPal logo, and every
            // other label gets the LogPay logo, chosen by comparing the label text.
            View rowView = LayoutInflater.from(getContext()).inflate(R.layout.item_payment_option, null);
            AppCompatImageView iconView = rowView.findViewById(R.id.image_powered);
            TextView labelView = rowView.findViewById(R.id.txt_title);
            String label = getItem(position);
            labelView.setText(label);
            iconView.setImageResource(label.equals(getString(R.string.lbl_paypal))?R.drawable.ic_paypal_logo:R.drawable.ic_logpay_logo);
            return rowView;
        }
    }
}
