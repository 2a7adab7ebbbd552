/*
 * Runs a PayPal checkout for a ticket purchase. onCreate reads the price and currency from the
 * arguments, and onViewCreated immediately starts a one-time PayPal payment through PayPalHelper.
 * The returned nonce goes to startTicketPurchase, which posts it together with the current
 * selection's tracking parameters. This fragment is the session of that purchase request, so
 * onResult either shows an error that leads back when dismissed or, for a finished purchase, opens
 * the bought-tickets menu entry.
 */
package de.norlalin.htd.android.payment.paypal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.ConnectorRouter;

public class PayPalWaitBuyFragment extends BaseFragment implements DownloadCallback
{
    /**
     * price and currency come from the "price" and "currency" arguments and stay null when no
     * arguments were set; they feed the PayPalRequest amount and currency code.
     */
    public String price;
    public String currency;
    public TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            price = bundle.getString("price");
            currency = bundle.getString("currency");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Clears the header title while the payment runs.
        setHeaderTitle("");
        return inflater.inflate(R.layout.frag_paypal_wait_buy, container, false);
    }


    @Override
    public String getScreenName()
    {
        return "PayPalVaultConfirm";
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        statusText = view.findViewById(R.id.status_text);

        statusText.setText(R.string.msg_paypal_init);

        // The PayPal flow starts as soon as the view exists, with no user action on this screen. A
        // NoClassDefFoundError from missing Braintree classes is turned into the missing-PayPal
        // dialog.
        try
        {
            // The intent "authorize" and user action "commit" go into the one-time payment, which
            // launchPayPal selects for the "CHECKOUT" type.
            PayPalRequest request = new PayPalRequest(price)
                    .intent("authorize")
                    .userAction("commit")
                    .currencyCode(currency);

            PayPalHelper.NonceCallback nonceCallback = new PayPalHelper.NonceCallback()
            {
                @Override
                public void onSuccess(PayPalAccountNonce nonceDetails)
                {
                    final PayPalWaitBuyFragment thisFragment = PayPalWaitBuyFragment.this;
                    // The fragment itself is passed as the callback, so the purchase result
                    // reaches this class's onResult; the stored PIN is used as the client ID.
                    thisFragment.startTicketPurchase(thisFragment, nonceDetails.getNonce(), CredentialStore.getStoredPin());
                }

                @Override
                public void onFailure(String message)
                {
                    if(StringUtils.isBlank(message))
                        message = getString(R.string.err_msg_please_try_later);
                    ErrorDialogs.showErrorMessage(getContext(), message);
                }
            };
            PayPalHelper.launchPayPal(getActivity(), PayPalWaitBuyFragment.this, request, nonceCallback,"CHECKOUT");
        }
        catch (NoClassDefFoundError error)
        {
            ErrorDialogs.showPaypalMissing(getContext());
        }

    }

    /**
     * statusText must already be set, which onViewCreated does. The payload places the second
     * element of the selection's tracking parameters between the portal block and the nonce; a
     * nonce "n1" ends the XML with "<nonce>n1</nonce></fbe>".
     */
    public void startTicketPurchase(DownloadCallback callback, String nonce, String pin)
    {
        statusText.setText(R.string.msg_purchase_in_progress);

        String data = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + ConnectorRouter.getSelection().toTrackingParams().second
                + "<nonce>" + nonce + "</nonce></fbe>";

        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("paypal.PaypalTicketPurchaseProcess")
                .setPayload(data)
                .setClientId(pin)
                .build();
        RequestLauncher.launch(request);

    }


    @Override
    public void onResult(final String payload)
    {
        String erCode = ProcessDataHandler.takeErrorText();
        if(!TextUtils.isEmpty(erCode))
        {
            // On error, the error text is the title and the payload the sub-message; dismissing
            // the dialog sends a back press to the host if one is attached.
            ErrorDialogModel dialogModel = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setSubMessage(payload)
                    .setTitle(erCode)
                    .setListener(new DefaultDialogListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            SystemListener hostActivity = getSystemListener();
                            if(hostActivity != null)
                                hostActivity.onBackPressed();
                        }
                    })
                    .build();
            ErrorDialogs.showError(dialogModel);
        }
        else if(payload.equals("paypal.PaypalTicketPurchaseProcess"))
        {
            // A clip ticket also triggers a broadcast before the bought-tickets menu item is
            // selected through the navigation listener, if one exists.
            if(ConnectorRouter.getSelection().isClipTicket())
                sendClipTicketBroadcast();

            Navigator menuListener = getNavigationListener();
            if(menuListener != null)
            {
                menuListener.selectMenuItem(R.id.btn_GekaufteTickets);
            }
        }
    }


}
