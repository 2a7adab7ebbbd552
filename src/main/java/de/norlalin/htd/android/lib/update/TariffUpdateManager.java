/*
 * Runs the tariff update for one KVP as a chain of server requests that all report back through
 * onResult on this object. requestTariffVersion starts a version check, and onResult then either
 * ends the update or deletes the tariff and calls startDownload, which sets pendingSteps and sends
 * the tariff download. Each later DownloadProzess result lowers pendingSteps, and the new count
 * picks the next request, so style info, template, logo and file list follow one at a time. At
 * zero the UpdateResultListener is told the outcome and each registered UpdateListener gets the
 * trigger. The KVP id is read from VerbundHolder at every step, so changing it mid-chain sends the
 * later requests for the new id.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Diese Klasse verwaltet die Tarifdaten
 * - version
 * - downloads
 * - styles
 */
public class TariffUpdateManager implements DownloadCallback
{
   /**
    * Used for AppConfig, ManifestConfig, the database and the working dialog.
    */
   public Context  context;
   /**
    * Source of the screen density for the logo size and of the pixel width and height for the
    * template.
    */
   public Display  display;
   public String   logTag = "TarifUpdateManager";
   /**
    * Most recent working dialog from onProgress; hideProgress dismisses it.
    */
   public Dialog   progressDialog;
   public UpdateResultListener resultListener;
   /**
    * When false, every request built here calls disableAuthentication.
    */
   public boolean  showProgress;
   /**
    * When true, the five download requests are made silent; the version request is silent either
    * way.
    */
   public boolean  forceRefresh;

   /**
    * Why an update started; this class only stores it and passes it to UpdateListeners.
    */
   public enum UpdateTrigger { FROM_BACKGROUND, APP_START, REGION_CHANGED, UPDATE_CLICK}

   /**
    * Stays null until setTrigger is called, and then UpdateListeners receive null.
    */
   public UpdateTrigger trigger;
   public List<UpdateListener> listeners = new ArrayList<UpdateListener>();
   /**
    * Number of DownloadProzess results still expected in the running chain; the value left after
    * each decrement chooses the next request.
    */
   public int pendingSteps                = 0;

   public TariffUpdateManager(Context context, Display display, UpdateResultListener resultListener, boolean showprogress, boolean forceRefresh)
   {
      this.context        = context;
      this.display        = display;
      this.resultListener = resultListener;
      this.showProgress   = showprogress;
      this.forceRefresh   = forceRefresh;
   }

   public void requestTariffVersion()
   {
      // The version request is always silent and cached, and skips authentication when
      // showProgress is false; its answer arrives as generic.TarifVersionProzess.
      String xml = "<getVersion kvpId=\"" + VerbundHolder.getVerbundId() + "\"/>";

      NetworkRequest.NetworkRequestBuilder b = new NetworkRequest.NetworkRequestBuilder()
         .setSession(this)
         .setProcessName("generic.TarifVersionProzess")
         .setPayload(xml)
         .enableCache()
         .makeSilent();

      if (!showProgress){
         b.disableAuthentication();
      }

      RequestLauncher.launch(b.build());
   }

   /**
    * Updates the tariff of the given KVP: with forceDownload it is downloaded at once, otherwise
    * only after the version check finds a newer one.
    */
   public void startTariffUpdate(int id, boolean forceDownload)
   {
      // Stored first because the version check and every download step read the id from
      // VerbundHolder.
      VerbundHolder.setVerbundId(id);
      if (forceDownload) {
         startDownload(id);
      } else {
         requestTariffVersion();
      }
   }

   @Override
   public void onResult(String arg0)
   {
      // compareTo returning 0 means the process names are equal; results of other processes are
      // ignored.
      if (arg0.compareTo("generic.TarifVersionProzess") == 0)
      {
         // pending server message is discarded here
         ProcessDataHandler.takeErrorText();

         String savedVersion;
         SharedPreferences prefs = AppPrefs.getPreferences();

         // The saved version is compared with the one AppConfig reports.
         savedVersion = prefs.getString("ACTIVE_TM_VERSION", "");

         String currVer = AppConfig.getInstance(context).getVersion();

         LogHelper.info(logTag, "currVer (Server):" + savedVersion);
         LogHelper.info(logTag, "currVer (App):" + AppConfig.getInstance(context).getVersion());
         // Any difference, whichever side is newer, starts a full reload.
         if (currVer.compareTo(savedVersion) != 0 )
         {
             //-- Tarif loeschen und aktualisieren..
             HandyTicketDatabase.getInstance(context).deleteTarif(prefs.getInt("ACTIVE_KVP", -1),false);
             startDownload(VerbundHolder.getVerbundId());
         }
         else{
            LogHelper.info(logTag, "dont update...");
            // No download is needed, so the result listener hears back now; UpdateListeners are
            // not called on this path.
            informListener();
         }
      }
      else if (arg0.compareTo("generic.DownloadProzess") == 0)
      {
         // Decrements before choosing. With styling, startDownload sets 5: the tariff result
         // leaves 4 (style info), then 3 (template), 2 (logo), 1 (file list) and 0 (done). Without
         // styling it starts at 4, so style info is skipped.
         this.pendingSteps--;
         switch(pendingSteps) {
            case 1:
                requestFileList(VerbundHolder.getVerbundId(), showProgress);
               break;
            case 2:
                requestLogoDownload(display, VerbundHolder.getVerbundId(), showProgress);
               break;
            case 3:
                requestTemplateDownload(display, VerbundHolder.getVerbundId(), showProgress);
               break;
            case 4:
                requestStyleInfo(VerbundHolder.getVerbundId(), showProgress);
               break;
            // Covers 0 and any lower count, such as a DownloadProzess result arriving after the
            // chain has ended.
            default:
                informListener();
                //alle Listener durchsuchen und neue Liste mitteilen
                for (UpdateListener listener : listeners){
                   listener.onUpdate(trigger);
                }
               break;
         }
      }
   }

   @Override
   public void hideProgress()
   {
      // Null until the first onProgress.
      if(progressDialog != null)
      {
         progressDialog.dismiss();
      }
   }

   @Override
   public void onProgress(String arg0)
   {
      // Dismissing first means that, when progress is reported more than once, only one working
      // dialog stays referenced.
      hideProgress();
      progressDialog = ProgressDialogs.createWorkingDialog(context);
   }

   public void addListener(UpdateListener listener){
       this.listeners.add(listener);
   }

   public void startDownload(int id)
   {
      LogHelper.info(logTag, "download new...");
      ManifestConfig config = ManifestConfig.getInstance(context);
      // The count includes the tariff download itself: 5 is tariff, style info, template, logo and
      // file list.
      this.pendingSteps = config.isDownloadStyling()? 5:4;

      // The VerbundHolder code is passed as the verbundId parameter and decides whether a pvId
      // attribute is sent.
      requestTariffDownload(id, VerbundHolder.getVerbundCode(), showProgress);
      Vector<Document> documents = new Vector<>();

      HandyTicketDatabase.getInstance(context).syncDocuments(id,documents);
   }

   public final void requestTariffDownload(int id, int verbundId, boolean showProgress)
   {
      String xml = "<downloadTarife kvpId=\"" + id + "\" ipsConnectionId=\"\" ";
      // pvId is added only for a nonzero code. For example, id 7 with code 0 gives <downloadTarife
      // kvpId="7" ipsConnectionId="" />, and with code 12 it ends in pvId="12"/>.
      if(verbundId != 0)
      {
         xml += "pvId=\"" + verbundId + "\"";
      }
      xml+="/>";

      NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder()
         .setSession(this)
         .setProcessName("generic.DownloadProzess")
         .setPayload(xml);

      if (forceRefresh){
        builder.makeSilent();
      }

      if (!showProgress){
         builder.disableAuthentication();
      }

      RequestLauncher.launch(builder.build());
   }

   public final void requestFileList(int id, boolean showProgress)
   {
      String xml = "<downloadFileList kvpId=\"" + id + "\" fileType=\"*\"/>";

      NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder()
         .setSession(this)
         .setProcessName("generic.DownloadProzess")
         .setPayload(xml);

      if (forceRefresh){
         builder.makeSilent();
      }

      if (!showProgress){
         builder.disableAuthentication();;
      }

      RequestLauncher.launch(builder.build());
   }

   public final void requestLogoDownload(Display display, int id, boolean showProgress)
   {
      DisplayMetrics mm = new DisplayMetrics();
      display.getMetrics(mm);
      int width = 240;
      int height = 64;
      // Logo size by density: high gives 180x48, medium 120x32 and low 90x24.
      switch(mm.densityDpi)
      {
         case DisplayMetrics.DENSITY_HIGH: // 240
            width = 180;
            height = 48;
            break;
         case DisplayMetrics.DENSITY_LOW: // 120
            width = 90;
            height = 24;
            break;
         case DisplayMetrics.DENSITY_MEDIUM:// 160
            width = 120;
            height = 32;
            break;
         // Any other density, such as DENSITY_XHIGH, keeps the 240x64 set above.
         default:
            break;
      }
	   String downloadFiles =
	         "<downloadLogo width=\"" + width + "\" height=\"" + height + "\" color=\"32\" kvpId=\"" + id + "\"/>";

      NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder()
              .setSession(this).setProcessName("generic.DownloadProzess").setPayload(downloadFiles);

      if (forceRefresh){
         builder.makeSilent();
      }

      if (!showProgress){
         builder.disableAuthentication();;
      }

      RequestLauncher.launch(builder.build());

   }

   public final void requestTemplateDownload(Display display, int id, boolean showProgress)
   {
     // The template is requested at the display's full width and height in pixels.
     String downloadFiles =
           "<downloadTemplate width=\"" + display.getWidth() + "\" height=\"" + display.getHeight() + "\""
                 + " color=\"32\" kvpId=\"" + id + "\"/>";

     NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder()
       .setSession(this).setProcessName("generic.DownloadProzess").setPayload(downloadFiles);

     if (forceRefresh) {
        builder.makeSilent();
     }

     if (!showProgress){
        builder.disableAuthentication();;
     }
     RequestLauncher.launch(builder.build());
   }


   public void requestStyleInfo(int id, boolean showProgress)
   {
      // -1 means no tariff is active. No request is sent, so the result listener is told directly,
      // no further DownloadProzess result advances the chain, and UpdateListeners are not called.
      if (id != -1) {
    	  // The same id is sent as both kvpId and orgId.
    	  String makeguthaben = "<downloadStyleInfo kvpId=\"" + id + "\" orgId=\"" + id + "\"/>";

          NetworkRequest.NetworkRequestBuilder builder = new NetworkRequest.NetworkRequestBuilder()
                  .setSession(this).setProcessName("generic.DownloadProzess").setPayload(makeguthaben);

          if (forceRefresh) {
              builder.makeSilent();
          }

          if (!showProgress){
             builder.disableAuthentication();;
          }
          RequestLauncher.launch(builder.build());
      }
      else{
         LogHelper.info(logTag, "dont update / kein Tarif aktiv");
         informListener();
      }
   }

   public final void informListener()
   {
      LogHelper.info(logTag, "informListener()");

      // The error text is taken only when a result listener exists; otherwise it stays in
      // ProcessDataHandler.
      if (resultListener != null){

         String message = ProcessDataHandler.takeErrorText();

         // A null or empty error text counts as success; any other text goes to onMessage.
         if (message == null || message.length() == 0 ){
            resultListener.onFinished();
         }
         else{
            resultListener.onMessage(message);
         }
      }
   }

   public void setTrigger(UpdateTrigger trigger){
     this.trigger = trigger;
   }
}
