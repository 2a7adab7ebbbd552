/*
 * Checks one KVP's ticket template version and downloads a new template when it has changed, using
 * two round trips on the same object. requestVersionTemplate asks for the version. onResult
 * compares it with the version stored in the database and, if they differ, requests a template
 * sized to the screen and keeps the new version in pendingTemplateVersion. The next onResult is
 * treated as the end of that download and stores the version only when no error response is
 * pending.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Display;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.VerbundHolder;

public class UpdateTemplateManager  implements DownloadCallback {

    final String logTag = "UpdateTemplateManager";

    public Dialog progressDialog;
    public Activity activity;
    public int kvpId;

    // Template version to store once the running template download calls back.
    private String pendingTemplateVersion;

    /**
     * With -1, the saved ACTIVE_KVP is used and also set in VerbundHolder; any other id leaves
     * VerbundHolder unchanged.
     */
    public UpdateTemplateManager(Activity activity, int kdpId){
        this.activity = activity;

        if (kdpId == -1){
            // default Kvp
            SharedPreferences prefs = AppPrefs.getPreferences();
            this.kvpId = prefs.getInt("ACTIVE_KVP", -1);
            VerbundHolder.setVerbundId(this.kvpId);
        } else {
            this.kvpId = kdpId;
        }
    }

    public void requestVersionTemplate(){

        String payload = "<downloadVersionTemplate kvpId=\"" + this.kvpId + "\"/>";
        // Sent without authentication and not silent; its result reaches onResult while no version
        // is pending.
        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("generic.DownloadProzess")
                .setPayload(payload).disableAuthentication().build();
        RequestLauncher.launch(request);
    }

    @Override
    public void onResult(String arg0) {

        // A result that arrives while a template download is pending ends that download. A failed
        // download keeps the old version, so the next check requests the template again.
        if (pendingTemplateVersion != null) {
            if (ProcessDataHandler.takeErrorResponse() == null) {
                HandyTicketDatabase.getInstance(activity).setTemplateVersion(this.kvpId, pendingTemplateVersion);
                LogHelper.info(logTag,"updated template version to " + pendingTemplateVersion);
            }
            pendingTemplateVersion = null;
            return;
        }

        String newVersion = ProcessDataHandler.getTemplateVersion();
        String currentVersion = HandyTicketDatabase.getInstance(activity).getTemplateVersion(this.kvpId);

        LogHelper.info(logTag,"Template version:"+ newVersion);
        LogHelper.info(logTag,"old template version:"+ currentVersion);

        // Any difference starts the download; equal versions end the check with nothing sent.
        if(!currentVersion.equals(newVersion)){
            int width = 240;
            int height = 64;

            Display display = activity.getWindowManager().getDefaultDisplay();

            // Keeps 240x64 when there is no default display.
            if (display != null) {
                width = display.getWidth();
                height = display.getHeight();
            }

            String downloadFiles =
                    "<downloadTemplate width=\"" + width + "\" height=\"" + height + "\""
                            + " color=\"32\" kvpId=\"" + this.kvpId + "\"/>";

            // Sent with this session, so the version is stored when this download ends.
            NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("generic.DownloadProzess")
                .setPayload(downloadFiles)
                .disableAuthentication()
                .makeSilent()
                .build();

            // Set before launching, so even a result that arrives during launch is read as the end
            // of this download.
            pendingTemplateVersion = newVersion;
            RequestLauncher.launch(request);

            LogHelper.info(logTag,"requested template version " + newVersion + " replacing " + currentVersion);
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

}
