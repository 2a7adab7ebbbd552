/*
 * Wraps the Braintree PayPal flow behind a server round trip. requestClientToken posts the
 * organisation ID to a token process, and both launchPayPal and collectDeviceData pass it an
 * anonymous DownloadCallback whose onResult reads the error text and the client token from
 * ProcessDataHandler. With no error, launchPayPal binds a BraintreeFragment to the caller's
 * fragment, registers listeners and starts either a one-time payment or a billing agreement. It
 * reports the nonce or the failure through NonceCallback. collectDeviceData binds a
 * BraintreeFragment to the activity instead and hands the collected device data string to
 * DeviceDataCallback.
 */
package de.norlalin.htd.android.payment.paypal;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.VerbundHolder;

public class PayPalHelper
{
    /**
     * Receives the outcome of launchPayPal: onSuccess gets the PayPal account nonce, and onFailure
     * gets the localized message of a Braintree error or of an invalid client token.
     */
    public interface NonceCallback
    {
        void onSuccess(PayPalAccountNonce nonceDetails);
        void onFailure(String message);
    }

    /**
     * The PayPal request starts only after the client token arrives, so every result is
     * asynchronous. paymentType must be non-null. "CHECKOUT" and "NOT_VAULTED" start a one-time
     * payment and "VAULTED" starts a billing agreement; any other value builds the fragment and
     * its listeners but requests nothing.
     */
    public static void launchPayPal(final Activity activity, final Fragment fragment, final PayPalRequest request, final NonceCallback nonceCallback, final String paymentType)
    {
        requestClientToken(new DownloadCallback()
        {
            // Set only in onProgress; it stays null if no progress is reported, which hideProgress
            // checks for.
            Dialog progressDialog;

            @Override
            public void onProgress(String message)
            {
                progressDialog = ProgressDialogs.createWorkingDialog(activity);
            }

            @Override
            public void onResult(final String payload)
            {
                // An empty error text means the token process succeeded and the client token can
                // be read from ProcessDataHandler.
                String erCode = ProcessDataHandler.takeErrorText();
                if(TextUtils.isEmpty(erCode))
                {
                    String clientToken = ProcessDataHandler.getClientToken();
                    try
                    {
                        // An unusable client token throws InvalidArgumentException, which is
                        // reported through onFailure in the catch below.
                        BraintreeFragment mBraintreeFragment = BraintreeFragment.newInstance(fragment, clientToken);
                        // A second working dialog, separate from progressDialog, that covers the
                        // Braintree phase. Every listener below closes it, so it goes away on the
                        // first of configuration fetched, nonce, error, cancel or payment result.
                        final Dialog dialog = ProgressDialogs.createWorkingDialog(activity);

                        mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener()
                        {
                            @Override
                            public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce)
                            {
                                dismissDialog(dialog);
                                // The cast relies on only PayPal requests being started on this
                                // fragment; any other nonce type would throw ClassCastException.
                                nonceCallback.onSuccess((PayPalAccountNonce) paymentMethodNonce);
                            }
                        });

                        mBraintreeFragment.addListener(new ConfigurationListener()
                        {
                            @Override
                            public void onConfigurationFetched(Configuration configuration)
                            {
                                // Because the dialog closes on configuration, in a normal flow it
                                // only covers the configuration fetch, and the later callbacks
                                // find it no longer showing.
                                dismissDialog(dialog);
                            }
                        });

                        mBraintreeFragment.addListener(new BraintreeErrorListener()
                        {
                            @Override
                            public void onError(Exception error)
                            {
                                dismissDialog(dialog);
                                nonceCallback.onFailure(error.getLocalizedMessage());
                                error.printStackTrace();
                            }
                        });

                        mBraintreeFragment.addListener(new BraintreeCancelListener()
                        {
                            @Override
                            public void onCancel(int requestCode)
                            {
                                dismissDialog(dialog);
                            }
                        });

                        mBraintreeFragment.addListener(new BraintreePaymentResultListener()
                        {
                            @Override
                            public void onBraintreePaymentResult(BraintreePaymentResult braintreePaymentResult)
                            {
                                dismissDialog(dialog);
                            }
                        });
                        if(paymentType.equals("CHECKOUT") || paymentType.equals("NOT_VAULTED"))
                            PayPal.requestOneTimePayment(mBraintreeFragment, request);
                        else if(paymentType.equals("VAULTED"))
                            PayPal.requestBillingAgreement(mBraintreeFragment, request);
                    }
                    catch(InvalidArgumentException e)
                    {
                        nonceCallback.onFailure(e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
                else
                {
                    // The token process reported an error, so the error text becomes the dialog
                    // title and the payload the sub-message; nonceCallback is not called on this
                    // path.
                    ErrorDialogModel dialogModel = new ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(activity)
                            .setSubMessage(payload)
                            .setTitle(erCode)
                            .build();
                    ErrorDialogs.showError(dialogModel);
                }
            }


            @Override
            public void hideProgress()
            {
                if(progressDialog != null)
                    progressDialog.dismiss();
            }

            // Cancels only a dialog that exists and is still showing, so several listeners firing
            // in turn (for example configuration, then nonce) do not act on a dialog that is
            // already closed.
            public final void dismissDialog(Dialog dialog)
            {
                if ( dialog != null && dialog.isShowing() )
                    dialog.cancel();
            }
        });

    }

    public interface DeviceDataCallback
    {
        void onDeviceData(String deviceData);
    }

    /**
     * activity must be a FragmentActivity because it is cast for BraintreeFragment.newInstance.
     * callback runs only when device data comes back; it is never called after an error text from
     * the token process or an InvalidArgumentException.
     */
    public static void collectDeviceData(final Activity activity, final DeviceDataCallback callback)
    {
        requestClientToken(new DownloadCallback()
        {
            Dialog progressDialog;

            @Override
            public void onProgress(String message)
            {
                progressDialog = ProgressDialogs.createWorkingDialog(activity);
            }

            @Override
            public void onResult(String s)
            {
                String erCode = ProcessDataHandler.takeErrorText();
                if(TextUtils.isEmpty(erCode))
                {
                    String clientToken = ProcessDataHandler.getClientToken();
                    try
                    {
                        BraintreeFragment mBraintreeFragment = BraintreeFragment.newInstance((FragmentActivity) activity, clientToken);
                        DataCollector.collectDeviceData(mBraintreeFragment, new BraintreeResponseListener<String>()
                        {
                            @Override
                            public void onResponse(String deviceData) {
                                callback.onDeviceData(deviceData);
                            }
                        });
                    }
                    catch (InvalidArgumentException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void hideProgress()
            {
                if(progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    // Requests a Braintree client token for the current organisation; the callback receives the result
    public static void requestClientToken(DownloadCallback callback)
    {
        // The payload is a single XML element, so an organisation ID of 42 gives
        // "<orgId>42</orgId>". The stored PIN is sent as the client ID, and the callback is passed
        // as the session, which is how launchPayPal and collectDeviceData get their onResult.
        String data = "<orgId>" + VerbundHolder.getVerbundId() + "</orgId>";
        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("paypal.GenerateClientTokenProcess")
                .setPayload(data)
                .setClientId(CredentialStore.getStoredPin())
                .build();
        RequestLauncher.launch(request);
    }
}
