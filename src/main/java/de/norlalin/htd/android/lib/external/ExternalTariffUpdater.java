/*
 * Runs an external tariff update and reports the outcome to the connector through the hosting
 * activity. startTariffUpdate shows a progress dialog and drives a TariffSwitcher with this object
 * as callback. It downloads the tariff when the stored structure version is missing or differs
 * from the manifest's TMS config, and otherwise only switches organisation. onAction then starts
 * an UpdateManager update. Each onFinished call advances dataUpdateStep through ticket-store sync,
 * news and KVP data before finishing with RESULT_OK. onMessage ends the chain at any point with
 * RESULT_ERROR.
 */
package de.norlalin.htd.android.lib.external;

import android.app.Dialog;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.update.UpdateResultListener;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.TariffSwitcher;

public class ExternalTariffUpdater implements ActionCallback, UpdateResultListener {

    public static final String TAG = "a";

    public HTDHiddenActivity activity;
    public ExternalConnector connector;
    public int kvpId = 0;
    public Dialog progressDialog = null;
    /**
     * This counts completed update stages and selects the next one in onFinished, from 0 up to 3.
     */
    public int dataUpdateStep = 0;

    public ExternalTariffUpdater(HTDHiddenActivity activity, ExternalConnector c) {
        this.activity = activity;
        this.connector = c;
        kvpId = connector.getInitialKvp();
    }

    @Override
    public void onAction() {
        LogHelper.error(TAG, "onHtdRegionChanged");
        UpdateManager updateManagerNew = new UpdateManager(activity, this);
        updateManagerNew.startUpdate(kvpId,0,false);
    }

    /**
     * Any exception from dismiss is ignored, so that finishing with a result still goes ahead.
     */
    public final void dismissDialog(){
        try {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch(Exception e) {
            // do nothing.
        }
    }

    public void startTariffUpdate() {
        LogHelper.error(TAG, "execute");
        progressDialog = ProgressDialogs.createWorkingDialog(activity);
        LogHelper.verbose(TAG, "Switch to Org: " + kvpId);

        TariffSwitcher tariffSwitcher = new TariffSwitcher(activity, this);

        tariffSwitcher.setSendRequests(false);

        SharedPreferences prefs = AppPrefs.getPreferences();
        String oldTariffStructVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");
        String newTariffStructVersion = ManifestConfig.getInstance(activity).getTmsConfig();

        LogHelper.error(TAG, "compare: " + newTariffStructVersion + " - " + oldTariffStructVersion);
        // An empty stored version, or any difference from the manifest value, counts as a new
        // structure. For example, stored "" triggers a download, while a stored value equal to the
        // config switches organisation only.
        if (oldTariffStructVersion.length() == 0 || newTariffStructVersion.compareTo(oldTariffStructVersion) != 0) {
            LogHelper.error(TAG, "neue Struktur");

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("TARIF_STRUKTUR_VERSION", newTariffStructVersion);
            // The new version is committed synchronously before the download starts.
            prefsEditor.commit();

            tariffSwitcher.downloadTariff(kvpId,"");
        } else {
            LogHelper.error(TAG, "alte Struktur");
            tariffSwitcher.switchToOrg(kvpId);
        }

    }

    @Override
    public void onFinished() {
        LogHelper.info(TAG, "onDataUpdateDone: " + dataUpdateStep);
        UpdateManager updateManager = new UpdateManager(activity, this);
        // Trace: the first call (step 0) syncs the ticket store and sets step 1. The second
        // requests news and the third requests KVP data. The fourth call falls to default and
        // finishes with RESULT_OK. Each call uses a fresh UpdateManager with this object as
        // listener.
        switch(dataUpdateStep){
            case 0:
                dataUpdateStep++;
                updateManager.syncTicketStore(false);
                break;
            case 1:
                dataUpdateStep++;
                updateManager.requestManageNews(false);
                break;
            case 2:
                dataUpdateStep++;
                updateManager.requestKvpData(false);
                break;
            default:
                dismissDialog();
                connector.setResult(ExternalConnector.RESULT_OK);
                activity.finishWithResult(connector);
        }
    }

    @Override
    public void onMessage(String message) {
        // Any message, at whatever step, dismisses the dialog and reports RESULT_ERROR.
        dismissDialog();
        connector.setResult(ExternalConnector.RESULT_ERROR);
        activity.finishWithResult(connector);
    }
}
