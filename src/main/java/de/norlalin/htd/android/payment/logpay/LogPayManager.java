/*
 * Shared entry point for LogPay server calls and for checks on the organisation features that
 * ProcessDataHandler holds after a fetch. loadOrganisationFeatures sends
 * web.FetchOrganisationFeaturesProcess at most once an hour per organisation key.
 * checkRegistration asks whether the customer is registered and remembers a positive answer in
 * preferences, and fetchMerchantId asks for a merchant id unless one is known. The callbacks
 * ignore the raw server string and read ProcessDataHandler's error message and registration state
 * after a response.
 */
package de.norlalin.htd.android.payment.logpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.PaymentConfig;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.util.HashMap;

public class LogPayManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    public static LogPayManager instance;
    /**
     * Maps an organisation key (the stored pkvp, or the verbund id) to the millisecond time of the
     * last error-free feature fetch; clearCache empties it.
     */
    public final HashMap<String, Long> lastFetchTimes = new HashMap<>();

    public static LogPayManager getInstance() {
        if (instance == null) {
            instance = new LogPayManager();
        }
        return instance;
    }

    public boolean isSessionValid() {
        return ProcessDataHandler.getOrganisationFeatures().isSessionValid();
    }

    /**
     * True only when a payment config exists, is enabled and has a valid order link; a missing
     * config gives false.
     */
    public boolean hasValidPaymentData() {
        PaymentConfig paymentConfig = ProcessDataHandler.getOrganisationFeatures().getPaymentConfig();
        return paymentConfig != null && paymentConfig.isEnabled() && StringUtils.isValid(paymentConfig.getOrderLink());
    }

    public boolean isFeatureEnabled() {
        return ProcessDataHandler.getOrganisationFeatures().isFeatureEnabled();
    }

    public boolean isConfigured() {
        return ProcessDataHandler.getOrganisationFeatures().isConfigured();
    }

    public void loadOrganisationFeatures(Context context) {
        loadOrganisationFeatures(context, null, null);
    }

    public void loadOrganisationFeatures(Context context, ResultHandler<Boolean> callback) {
        loadOrganisationFeatures(context, callback, null);
    }

    /**
     * callback and progress may both be null; the two shorter overloads pass null for them.
     */
    public void loadOrganisationFeatures(Context context, ResultHandler<Boolean> callback, ProgressCallback progress) {
        String pkvp = HandyTicketDatabase.getInstance(context).getConfigValue("pkvp");
        String verbundId = String.valueOf(VerbundHolder.getVerbundId());

        // With no stored pkvp the verbund id is the cache key, so userOrgId then equals orgId.
        if (StringUtils.isBlank(pkvp)) {
            pkvp = verbundId;
        }
        // features of an organisation are fetched at most once per hour
        if (lastFetchTimes.containsKey(pkvp) && System.currentTimeMillis() - lastFetchTimes.get(pkvp) < 3600000L) {
            // A cache hit reports success without calling hideProgress or onProgress.
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        // pkvp is reassigned above, so a final copy is needed for the anonymous callback to
        // capture the cache key.
        final String tempClientId = pkvp;
        // Example: verbund id 12 and no pkvp give <orgId>12</orgId><userOrgId>12</userOrgId>.
        String payload = "<orgId>" + verbundId + "</orgId>" + "<userOrgId>" + pkvp + "</userOrgId>";

        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                .setSession(new DownloadCallback() {
                    @Override
                    public void hideProgress() {
                        if (progress != null) {
                            progress.hideProgress();
                        }
                    }

                    @Override
                    public void onResult(String serverResult) {
                        // The time is recorded only for a response without an error message, so
                        // only such a response starts the one-hour window.
                        if (TextUtils.isEmpty(ProcessDataHandler.getErrorMessage())) {
                            lastFetchTimes.put(tempClientId, System.currentTimeMillis());
                        }
                        // When there is an error message the handler gets onFinished instead of
                        // onResult; a ResultHandler that keeps the empty default then does
                        // nothing.
                        if (callback != null) {
                            if (TextUtils.isEmpty(ProcessDataHandler.getErrorMessage())) {
                                callback.onResult(true);
                            } else {
                                callback.onFinished();
                            }
                        }
                    }

                    @Override
                    public void onProgress(String processInfoString) {
                        if (progress != null) {
                            progress.onProgress(processInfoString);
                        }
                    }
                })
                .setProcessName("web.FetchOrganisationFeaturesProcess")
                .setPayload(payload)
                .enableCache()
                .build());
    }

    public void checkRegistration(Context context,
                                  ResultCallback<ProcessDataHandler.CustomerRegistrationState> listener) {
        checkRegistration(context, listener, null);
    }

    /**
     * listener is called without a null check, so it must not be null; progress may be null.
     */
    public void checkRegistration(Context context,
                                  ResultCallback<ProcessDataHandler.CustomerRegistrationState> listener,
                                  ProgressCallback progress) {

        // No request is sent when the in-memory state is already REGISTERED or an earlier check
        // saved the LOGPAY_REGISTERED preference.
        if (ProcessDataHandler.getRegistrationState() == ProcessDataHandler.CustomerRegistrationState.REGISTERED) {
            listener.onResult(ProcessDataHandler.CustomerRegistrationState.REGISTERED);
            return;
        }

        final SharedPreferences prefs = AppPrefs.getPreferences();
        if (prefs.getBoolean("LOGPAY_REGISTERED", false)) {
            listener.onResult(ProcessDataHandler.CustomerRegistrationState.REGISTERED);
            return;
        }

        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                .setSession(new DownloadCallback() {
                    @Override
                    public void hideProgress() {
                        if (progress != null) {
                            progress.hideProgress();
                        }
                    }

                    @Override
                    public void onResult(String serverResult) {
                        // With an error message or an UNKNOWN state the listener is not called at
                        // all.
                        if (TextUtils.isEmpty(ProcessDataHandler.getErrorMessage()) &&
                                ProcessDataHandler.getRegistrationState() != ProcessDataHandler.CustomerRegistrationState.UNKNOWN) {
                            if (ProcessDataHandler.getRegistrationState() == ProcessDataHandler.CustomerRegistrationState.REGISTERED) {
                                // Only REGISTERED is saved, so any other state is checked with the
                                // server again on the next call.
                                prefs.edit().putBoolean("LOGPAY_REGISTERED", true).apply();
                            }
                            listener.onResult(ProcessDataHandler.getRegistrationState());
                        }
                    }

                    @Override
                    public void onProgress(String processInfoString) {
                        if (progress != null) {
                            progress.onProgress(processInfoString);
                        }
                    }
                })
                .setProcessName("web.CheckCustomerRegisteredProcess")
                .setClientId(CredentialStore.getStoredPin())
                .build());
    }

    /**
     * When a merchant id is already known, no request is sent and callback.onResult gets the
     * process name instead of a server response; otherwise callback serves as the request's
     * session.
     */
    public void fetchMerchantId(DownloadCallback callback) {
        if (StringUtils.isValid(ProcessDataHandler.getMerchantId())) {
            callback.onResult("logpay.FetchMerchantIdProcess");
            return;
        }
        RequestLauncher.launch(new NetworkRequest.NetworkRequestBuilder()
                .setSession(callback)
                .setProcessName("logpay.FetchMerchantIdProcess")
                .setClientId(CredentialStore.getStoredPin())
                .setPayload("<orgId>" + VerbundHolder.getVerbundId() + "</orgId>")
                .build());
    }

    /**
     * Clears only the fetch times; the LOGPAY_REGISTERED preference and ProcessDataHandler state
     * stay.
     */
    public void clearCache() {
        lastFetchTimes.clear();
    }
}
