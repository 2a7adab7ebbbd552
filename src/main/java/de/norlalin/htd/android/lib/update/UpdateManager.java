/*
 * Coordinates start-up work for an Activity: the session check, the tariff update, account-side
 * syncs and the organisation list, all reporting to one UpdateResultListener. startUpdate chooses
 * between a full tariff download and a version check and hands that chain to a new
 * TariffUpdateManager. prepareUpdateList and requestKvpData send their own requests with this
 * object as session. Most results handled in onResult, and the early exits of startUpdate,
 * syncTicketStore and requestManageNews, end in notifyFinished, which reports pending error text
 * through onMessage and otherwise calls onFinished. A tariff structure version kept in
 * SharedPreferences decides whether offline tariffs are discarded before downloading.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Display;

import de.norlalin.htd.android.lib.client.dao.Region;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.network.data.ProcessRequestFactory;
import de.norlalin.htd.android.payment.logpay.LogPayManager;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.ConnectionCheck;
import de.norlalin.htd.android.lib.util.CredentialStore;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.util.VerbundHolder;
import de.norlalin.htd.android.payment.logpay.ResultHandler;
import de.norlalin.htd.android.lib.config.ManifestConfig;

import java.util.Vector;

public class UpdateManager implements DownloadCallback {
    /**
     * Most recent working dialog from onProgress; hideProgress dismisses it.
     */
    public Dialog                progressDialog;
    public UpdateResultListener  listener;
    public Activity              activity;
    /**
     * Used by prepareUpdateList for the sync and news requests; false makes them skip
     * authentication.
     */
    public boolean               showProgress = true;
    /**
     * Handed to TariffUpdateManager as forceRefresh in startUpdate.
     */
    public boolean               forceUpdate = true;

    public UpdateManager(Activity context, UpdateResultListener listener){
        this.activity = context;
        this.listener = listener;
        // Runs on every construction, including the helper instance created in startUpdate.
        initSession();
    }

    public final void initSession(){
        boolean hasUid = HandyTicketDatabase.getInstance(activity).hasUid();
        // A uid in the database without a stored token leads to logout().
        if(hasUid && AppPrefs.getStoredToken() ==  null)
        {
            AppPrefs.logout();
        }
    }

    public final String getTariffStructureVersion()
    {
       // The structure version is the TMS value from ManifestConfig.
       return ManifestConfig.getInstance(activity).getTmsConfig();
    }

    public boolean isTariffStructureOutdated()
    {
        SharedPreferences prefs = AppPrefs.getPreferences();
        String savedTsVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");
        // Outdated when the saved value is empty or differs in any way from the manifest value;
        // only equal strings give false.
        return savedTsVersion.length() == 0 || getTariffStructureVersion().compareTo(savedTsVersion) != 0;
    }


    public void storeTariffStructureVersion(){
        SharedPreferences prefs = AppPrefs.getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("TARIF_STRUKTUR_VERSION",getTariffStructureVersion());
        // apply() updates the preferences in memory at once and writes to disk asynchronously.
        edit.apply();
    }

    public void refreshOfflineOrgs(){
        SharedPreferences prefs = AppPrefs.getPreferences();
        int currKvp = prefs.getInt("ACTIVE_KVP", -1);
        // -1 means no active KVP, and then nothing is deleted or switched.
        if (currKvp != -1){
            Vector<OrgListEntry<?>> results = HandyTicketDatabase.getInstance(activity).getTarifEntriesSortedByName();
            Vector<OrgListEntry> organizationList = new Vector<>();

            for (int i = 0; i < results.size(); i ++) {
                OrgListEntry entry = results.get(i);
                // Only entries with offline data are collected; the second loop deletes their
                // tariffs.
                if(entry.isDataOfflineAvailable())
                {
                    organizationList.add(entry);
                }
            }

            for (int i = 0; i < organizationList.size(); i++) {
                Region entry = organizationList.elementAt(i);
                HandyTicketDatabase.getInstance(activity).deleteTarif(entry.getOrgId(),false);
            }

            // After deleting, switches back to the saved active KVP.
            TariffSwitcher tariffSwitcher = new TariffSwitcher(activity, null);
            tariffSwitcher.switchToOrg(currKvp);
        }
    }

    public void verifyPaymentLog(){
        // The cache is cleared so the features are loaded again; either callback ends in
        // notifyFinished.
        LogPayManager.getInstance().clearCache();
        LogPayManager.getInstance().loadOrganisationFeatures(activity, new ResultHandler<Boolean>() {
            @Override
            public void onResult(Boolean featuresReceived) {
                UpdateManager.notifyFinished(UpdateManager.this);
            }

            @Override
            public void onFinished() {
                UpdateManager.notifyFinished(UpdateManager.this);
            }
        });
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Sends the account-side start-up requests: organisation features, ticket store sync and
     * news. Each ends in one notifyFinished, so the listener hears back three times.
     */
    public void prepareUpdateList() {
        verifyPaymentLog();
        syncTicketStore(showProgress);
        requestManageNews(showProgress);
    }

    public void startUpdate(int verbundId, int verbundCode, boolean swichContext){

        VerbundHolder.setVerbundId(verbundId);
        VerbundHolder.setVerbundCode(verbundCode);

        Display display = activity.getWindowManager().getDefaultDisplay();
        // swichContext controls the progress dialog and authentication. forceUpdate (true unless
        // set otherwise) becomes forceRefresh, which makes the download requests silent.
        TariffUpdateManager tm = new TariffUpdateManager(activity, display, listener,swichContext,forceUpdate);
        tm.setTrigger(TariffUpdateManager.UpdateTrigger.APP_START);

        // -1 means the saved active KVP is used, and VerbundHolder is updated to match.
        if (verbundId == -1){
            SharedPreferences prefs = AppPrefs.getPreferences();
            verbundId = prefs.getInt("ACTIVE_KVP", -1);
            VerbundHolder.setVerbundId(verbundId);
        }

        if (verbundId != -1) {
            // Helper created with a null listener, so its own notifyFinished reaches no caller.
            UpdateManager um = new UpdateManager(activity, null);
            if (um.isTariffStructureOutdated()) {
                // The version is saved before the refresh and download, so the next startUpdate
                // takes the version-check path even if this download does not finish.
                um.storeTariffStructureVersion();
                um.refreshOfflineOrgs();
                // tm has no UpdateListener, so only this manager's result listener hears the
                // outcome.
                tm.startDownload(VerbundHolder.getVerbundId());
            } else {
                tm.requestTariffVersion();
            }
        } else {
            LogHelper.info("UpdateManager", "dont update / kein Tarif aktiv");
            // No KVP: finishes without sending any request.
            notifyFinished();
        }
    }

    public void syncTicketStore(boolean showProgress) {

        SharedPreferences prefs = AppPrefs.getPreferences();
        String alias = prefs.getString("REG_MOB", "");
        String uid = HandyTicketDatabase.getInstance(activity).getConfigValue("uid");

        // Both the REG_MOB alias and the database uid must pass isValid. Otherwise no request is
        // sent and notifyFinished runs at once, so the listener still hears back.
        if (StringUtils.isValid(alias) && StringUtils.isValid(uid)){
            String xml = "syncStore";

            // Sent with method syncStore and the stored PIN as client id.
            NetworkRequest.NetworkRequestBuilder b =  new NetworkRequest.NetworkRequestBuilder()
               .setSession(this)
               .setProcessName("generic.SyncTicketStoreProzess")
               .setMethod(xml)
               .makeSilent()
               .setClientId(CredentialStore.getStoredPin());

            if (!showProgress){
               b.disableAuthentication();;
            }

            RequestLauncher.launch(b.build());
        } else {
            notifyFinished();
        }
    }

    public void requestManageNews(boolean showProgress){

        SharedPreferences prefs = AppPrefs.getPreferences();
        String newtoken = prefs.getString("REG_MOB", "");
        String uid = HandyTicketDatabase.getInstance(activity).getConfigValue("uid");

        // Same check as syncTicketStore; the REG_MOB value is sent as payload with method alias.
        if (StringUtils.isValid(newtoken) && StringUtils.isValid(uid)) {

            NetworkRequest.NetworkRequestBuilder b = new NetworkRequest.NetworkRequestBuilder()
                    .setSession(this)
                    .setProcessName("web.ManageNewsProcess")
                    .setPayload(newtoken)
                    .setMethod("alias")
                    .makeSilent()
                    .setClientId(CredentialStore.getStoredPin());

            if (!showProgress){
               b.disableAuthentication();
            }

            RequestLauncher.launch(b.build());
        } else {
            notifyFinished();
        }
    }

    /**
     * Static entry point that the ResultHandler callbacks in verifyPaymentLog use.
     */
    public static void notifyFinished(UpdateManager manager){
        manager.notifyFinished();
    }

    public void requestKvpData(boolean showProgress) {
        int id = VerbundHolder.getVerbundId();
        // Ids of 0 or less fall back to ACTIVE_KVP, which defaults to 0.
        if (id <= 0) {
            id = AppPrefs.getPreferences().getInt("ACTIVE_KVP", 0);
        }

        HandyTicketDatabase db = HandyTicketDatabase.getInstance(activity);
        // Every tariff except this id is removed before the organisation list is requested;
        // onResult saves the new entries.
        db.deleteTarifsExcept( id);
        NetworkRequest.NetworkRequestBuilder b = ProcessRequestFactory.listOrganisations(this).makeSilent();

        if (!showProgress){
           b.disableAuthentication();
        }

        RequestLauncher.launch(b.build());
    }

    @Override
    public void onResult(String arg0) {
        // The notification id result calls neither listener method.
        if (arg0.equals("generic.RegisterNotificationIdProzess"))
        {

        }
        else if (arg0.compareTo("generic.ListOrganisationProzess") == 0)
        {
            // On an empty list the no-region dialog appears only when online; notifyFinished runs
            // either way.
            if(ProcessDataHandler.getOrganisationList().size() == 0)
            {
                if (ConnectionCheck.isOnline(activity)) {
                    // nicht anzeigen wenn kein Netz
                    InfoDialogs.showNoRegion(activity);
                }
                notifyFinished();
            }
            else {
                HandyTicketDatabase.getInstance(activity).saveTarifEntries(ProcessDataHandler.getOrganisationList());
                notifyFinished();
            }
        }
        else
        {
            // Any other process, such as the sync store or news request, only notifies.
            notifyFinished();
        }

    }

    @Override
    public void hideProgress() {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onProgress(String arg0) {
        hideProgress();
        progressDialog = ProgressDialogs.createWorkingDialog(activity);

    }

    public final void notifyFinished(){
        LogHelper.info("UpdateManager","informListener()");
        // Taken before the listener check, so the text is consumed even when there is no listener,
        // as with the helper in startUpdate.
        String message = ProcessDataHandler.takeErrorText();

        if (this.listener != null){
            if (message == null || message.length() == 0 ){
                this.listener.onFinished();
            }
            else{
                this.listener.onMessage(message);
            }
        }

    }
}
