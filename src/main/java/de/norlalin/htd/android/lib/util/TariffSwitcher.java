/*
 * Switches the app to another organisation's tariff, using a tariff cached in the database when it
 * has XML data and downloading it otherwise. Each download request goes to the generic download
 * process with this object as its session, and results come back through the DownloadCallback
 * methods. A static counter, reset when a round starts, counts those results. Once three arrive,
 * or four with download styling, the header's onMenuClicked and the ActionCallback fire.
 * setSendRequests must be called before a round for its requests to keep authentication.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Catalog;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.payment.logpay.LogPayManager;

public class TariffSwitcher implements DownloadCallback{
    public static final String TAG = "de.norlalin.htd.android.lib.util.d";
    public Activity activity;
    public ActionCallback callback;
    /**
     * This counter is static, so every instance increments and resets the same one.
     */
    public static int downloadCount;
    /**
     * While this is false, every request in a round is built with authentication disabled.
     */
    public boolean sendRequests = false;

    public TariffSwitcher(Activity activity_, ActionCallback callback_ ){
        activity = activity_;
        callback = callback_;
    }

    /**
     * Updates the verbund id and reloads organisation features before anything else. A cached
     * tariff with XML data is applied at once and the callbacks fire here. Otherwise a download
     * round starts without a pvId, and the callbacks fire later from onResult.
     */
    public void switchToOrg(int kvpId_){

        LogHelper.info(TAG, "switchToOrg: " + kvpId_);
        VerbundHolder.setVerbundId(kvpId_);

        LogPayManager.getInstance().clearCache();
        LogPayManager.getInstance().loadOrganisationFeatures(activity);

        Catalog aktTarif = HandyTicketDatabase.getInstance(activity).getTarif(kvpId_);
        if(aktTarif != null && StringUtils.isValid(aktTarif.getXmlData())) {

            // lade konfig aus cached tarifen
            ConnectorRouter.setTariffManager(AppConfig.getInstance(activity));
            // The tariff manager is replaced by the AppConfig instance before the cached XML is
            // parsed into it.
            ConnectorRouter.getTariffManager(activity).parseConfig(aktTarif.getXmlData());

            AppPrefs.setActiveKvp(activity, aktTarif.getKvpId());

            if(callback != null){
                callback.onAction();
            }

            // Here the ActionCallback runs before onMenuClicked, while onResult runs them in the
            // opposite order.
            if(activity instanceof HeaderCallback){
                ((HeaderCallback)activity).onMenuClicked();
            }
        } else {
            requestTariffDownloads(kvpId_, "");
        }
    }


    public void downloadTariff(int kvpId_, String pvId_){
        requestTariffDownloads(kvpId_, pvId_);
    }

    /**
     * Launches tariff, logo and template requests, plus a style info request when download styling
     * is on. This count of three or four must match the threshold in onResult.
     */
    public final void requestTariffDownloads(int kvpId_, String pvId_){

        // The counter is reset before launching so that only this round's results are counted.
        downloadCount = 0;

        String xmlReq = "<downloadTarife kvpId=\""+ kvpId_ +"\"";
        // For example, kvpId 7 with pvId A1 gives <downloadTarife kvpId="7" pvId="A1"/>. pvId is
        // left out unless StringUtils.isValid accepts it.
        if( StringUtils.isValid(pvId_) ) {
            xmlReq += " pvId=\"" + pvId_ + "\"";
        }
        xmlReq += "/>";
        NetworkRequest.NetworkRequestBuilder builder =
                new NetworkRequest.NetworkRequestBuilder().setSession(this).setProcessName("generic.DownloadProzess").setPayload(xmlReq);

        if(!sendRequests){
            builder.disableAuthentication();
        }

        RequestLauncher.launch(builder.build());


        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width  = 240;
        int height = 64;

        // Logo and template size follow screen density: 180x48 for high, 120x32 for medium, 90x24
        // for low, and 240x64 for any other value. A 240 dpi screen, which is DENSITY_HIGH, asks
        // for 180x48.
        switch(metrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_HIGH:
                width = 180;
                height = 48;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                width = 120;
                height = 32;
                break;
            case DisplayMetrics.DENSITY_LOW:
                width = 90;
                height = 24;
                break;
            default:
                break;
        }
        // logo dimensions

        // download logo (size adapted to density)
        xmlReq = "<downloadLogo width=\""+width+"\" height=\""+height+"\" color=\"32\"";
        xmlReq += " kvpId=\""+ kvpId_ +"\"/>";
        VerbundHolder.setVerbundId(kvpId_);

        builder = new NetworkRequest.NetworkRequestBuilder().setSession(this).setProcessName("generic.DownloadProzess").setPayload(xmlReq);

        if(!sendRequests){
            builder.disableAuthentication();
        }

        RequestLauncher.launch(builder.build());

        xmlReq = "<downloadTemplate width=\""+width+"\" height=\""+height+"\" color=\"32\" kvpId=\""+ kvpId_ +"\"/>";
        builder = new NetworkRequest.NetworkRequestBuilder().setSession(this).setProcessName("generic.DownloadProzess").setPayload(xmlReq);

        if(!sendRequests){
            builder.disableAuthentication();
        }

        RequestLauncher.launch(builder.build());

        /* if styling is enabled, we load the downloadable styles */
        if(ManifestConfig.getInstance(activity).isDownloadStyling()) {
            // kvpId is sent as both the kvpId and the orgId attribute.
            xmlReq = "<downloadStyleInfo kvpId=\""+ kvpId_ +"\" orgId=\""+ kvpId_ +"\"/>";
            builder = new NetworkRequest.NetworkRequestBuilder().setSession(this).setProcessName("generic.DownloadProzess").setPayload(xmlReq);
            if(!sendRequests){
                builder.disableAuthentication();
            }
            RequestLauncher.launch(builder.build());

        }
    }

    @Override
    public void onProgress(String result) {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void onResult(String zipFile)   {
        LogHelper.info(TAG, "onDataAvailable: "+ zipFile);

        // Only results equal to the process name used for the requests above are counted.
        if( zipFile.compareTo("generic.DownloadProzess") == 0 ) {
            downloadCount++;

            // Fires on the last counted result of the round (the fourth with styling, else the
            // third) and on every later one in the same round.
            if (downloadCount >= (ManifestConfig.getInstance(activity).isDownloadStyling() ? 4 : 3)) {
                LogHelper.info(TAG, "downloadstate >= 3");

                if(activity instanceof HeaderCallback){
                    ((HeaderCallback)activity).onMenuClicked();
                }

                if(callback != null){
                    callback.onAction();
                }
            }
        }
    }
   /**
    * Takes effect only for requests built after the call.
    */
   public void setSendRequests(boolean sendRequests) {
      this.sendRequests = sendRequests;
   }
}
