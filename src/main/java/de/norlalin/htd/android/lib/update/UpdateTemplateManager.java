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

/**
 * Checks the template version for one KVP and downloads a new template when it has changed.
 */
public class UpdateTemplateManager  implements DownloadCallback {

    final String logTag = "UpdateTemplateManager";

    public Dialog progressDialog;
    public Activity activity;
    public int kvpId;

    public UpdateTemplateManager(Activity activity, int kdpId){
        this.activity = activity;

        // -1 selects the stored ACTIVE_KVP and also makes it the global Verbund id.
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
        NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession(this)
                .setProcessName("generic.DownloadProzess")
                .setPayload(payload).disableAuthentication().build();
        RequestLauncher.launch(request);
    }

    @Override
    public void onResult(String arg0) {

        // Handles every result the same way, whatever the process name.
        String newVersion = ProcessDataHandler.getTemplateVersion();
        String currentVersion = HandyTicketDatabase.getInstance(activity).getTemplateVersion(this.kvpId);

        LogHelper.info(logTag,"Template version:"+ newVersion);
        LogHelper.info(logTag,"old template version:"+ currentVersion);

        // currentVersion must not be null. A null newVersion counts as changed.
        if(!currentVersion.equals(newVersion)){
            int width = 240;
            int height = 64;

            Display display = activity.getWindowManager().getDefaultDisplay();

            // Without a display, the template is requested at 240x64.
            if (display != null) {
                width = display.getWidth();
                height = display.getHeight();
            }

            String downloadFiles =
                    "<downloadTemplate width=\"" + width + "\" height=\"" + height + "\""
                            + " color=\"32\" kvpId=\"" + this.kvpId + "\"/>";

            // Sent with no session, so nothing is called back when this download ends.
            NetworkRequest request = new NetworkRequest.NetworkRequestBuilder()
                .setSession((DownloadCallback)null)
                .setProcessName("generic.DownloadProzess")
                .setPayload(downloadFiles)
                .disableAuthentication()
                .makeSilent()
                .build();

            RequestLauncher.launch(request);

            // Stored right after launch, before the template download has completed.
            HandyTicketDatabase.getInstance(activity).setTemplateVersion(this.kvpId,newVersion);
            LogHelper.info(logTag,"updated template version from " + currentVersion + " to " + newVersion);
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
