/*
 * Screen for adding PayPal as a stored payment method. A click on the add button reads the switch.
 * When it is checked, PayPalHelper runs a billing-agreement flow and the resulting nonce is
 * registered with mode 2; when it is unchecked, the express variant is registered directly with
 * mode 1 and no nonce. Both paths post an XML payload through sendAddPaymentMethod with this
 * fragment as the session, so onResult closes the screen on success or shows the error text.
 */
package de.norlalin.htd.android.payment.paypal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.payment.PaymentMethodsResponse;

public class PayPalVaultConfirmFragment extends BaseFragment implements DownloadCallback
{
    /**
     * Read on each click; its checked state decides both the payment type that is looked up and
     * the registration mode that is sent.
     */
    public SwitchCompat vaultSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.frag_paypal_vault_confirm, container, false);
    }


    @Override
    public String getScreenName()
    {
        return "PayPalVaultConfirm";
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        vaultSwitch = view.findViewById(R.id.switch_vault);
        Button addButton = view.findViewById(R.id.btn_add);

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final boolean usePayLater = vaultSwitch.isChecked();

                //simple paypal records restriction
                PaymentMethodsResponse methods = ProcessDataHandler.getPaymentMethods();
                // A checked switch maps to "PAYPAL" and an unchecked one to "PAYPALPEXPRESS". If
                // that type is already among the stored payment methods, an info dialog is shown
                // and nothing is sent. A null method list lets the request go ahead.
                final String paymentTypeIdentifier = usePayLater ? "PAYPAL" : "PAYPALPEXPRESS";
                if(methods != null && methods.isPaymentTypeAvailable(paymentTypeIdentifier))
                {
                    InfoDialogs.showInfoWithAction(getContext(), getString(R.string.msg_paypal_you_already_have_pm), null);
                    return;
                }

                if(usePayLater)
                {
                    // NoClassDefFoundError is caught because the PayPal flow touches Braintree
                    // classes; if they cannot be loaded at runtime, the missing-PayPal dialog is
                    // shown instead of the flow.
                    try
                    {
                        // An empty PayPalRequest with no amount is used for the billing agreement
                        // that the "VAULTED" type starts.
                        PayPalRequest request = new PayPalRequest();
                        PayPalHelper.NonceCallback nonceCallback = new PayPalHelper.NonceCallback()
                        {
                            @Override
                            public void onSuccess(PayPalAccountNonce nonceDetails)
                            {
                                //start request
                                String data =
                                        String.format("<mode>%1$s</mode>" +
                                                        "<nonce>%2$s</nonce>" +
                                                        "<paypal_email>%3$s</paypal_email>" +
                                                        "<selectedOrgId>%4$s</selectedOrgId>"
                                                , 2
                                                , nonceDetails.getNonce()
                                                ,nonceDetails.getDescription()
                                                ,VerbundHolder.getVerbundId());
                                // Positional format arguments fill the payload. A nonce "abc"
                                // gives "<mode>2</mode><nonce>abc</nonce>", followed by the nonce
                                // description as paypal_email and the current organisation ID.
                                sendAddPaymentMethod(data);
                                // Analytics is logged as soon as the registration request is
                                // launched, before the server answers.
                                AnalyticsEvents.logAddPaymentInfo(paymentTypeIdentifier);
                            }

                            @Override
                            public void onFailure(String message)
                            {
                                // A blank failure message is replaced by the generic try-later
                                // text, so the error dialog never shows an empty message.
                                if(StringUtils.isBlank(message))
                                    message = getString(R.string.err_msg_please_try_later);
                                ErrorDialogs.showErrorMessage(getContext(), message);
                            }
                        };
                        PayPalHelper.launchPayPal(getActivity(), PayPalVaultConfirmFragment.this, request, nonceCallback,"VAULTED");
                    }
                    catch (NoClassDefFoundError error)
                    {
                        ErrorDialogs.showPaypalMissing(getContext());
                    }
                }
                else
                {
                    // Mode 1 sends an empty nonce and email, so no PayPal interaction happens
                    // before the request; only the organisation ID carries data.
                    String data =
                            String.format("<mode>%1$s</mode>" +
                                            "<nonce>%2$s</nonce>" +
                                            "<paypal_email>%3$s</paypal_email>" +
                                            "<selectedOrgId>%4$s</selectedOrgId>"
                                    ,1
                                    ,""
                                    ,""
                                    ,VerbundHolder.getVerbundId());
                    sendAddPaymentMethod(data);
                    AnalyticsEvents.logAddPaymentInfo(paymentTypeIdentifier);
                }
            }
        });

    }

    /**
     * Requests sent here report back to this fragment's onResult because the fragment itself is
     * set as the session.
     */
    public final void sendAddPaymentMethod(String payload)
    {
        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("web.AddPaymentMethodUnifiedProcess")
                .setPayload(payload)
                .setClientId(CredentialStore.getStoredPin())
                .build();
        RequestLauncher.launch(request);
    }

    @Override
    public void onResult(final String payload)
    {
        String erCode = ProcessDataHandler.takeErrorText();
        // On success the fragment is popped from the parent's back stack and a back press is
        // forwarded to the system listener. An error text is shown as a plain error message and
        // the screen stays open.
        if(TextUtils.isEmpty(erCode))
        {
            getParentFragmentManager().popBackStack();
            getSystemListener().onBackPressed();
        }
        else
        {
            ErrorDialogs.showErrorMessage(getContext(), erCode);
        }
    }
}
