/*
 * Activity for requests coming from an external info app. onCreate downloads the organisation
 * list, and onStart sends an info request with the reference from the launch extras. onResult
 * handles both downloads by their url key: the organisation list is stored in the database. An
 * info result shows navigation when its region matches the active one, and otherwise switches
 * region first. Any pending error text is shown in an error dialog with the url as sub message.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;
import de.norlalin.htd.android.lib.xml.region.RequestListOrganisations;

import java.util.List;

public class HTDExtAuskActivity extends HTDActivity implements DownloadCallback, ActionCallback {

    public static String logTag = "HTDExtAuskActivity";

    @Override
    public void onResult(String url) {

        LogHelper.info(logTag, "onDataAvailable(" + url + ")");

        // The message comes from the source that matches the finished download; a non-empty
        // message means that download failed.
        String message = url.compareTo("generic.ListOrganisationProzess") == 0 ?
                ProcessDataHandler.takeErrorText() : AuskunftManager.takePendingMessage();

        if (message.isEmpty()) {

            if (url.compareTo("generic.ListOrganisationProzess") == 0) {
                List<OrgListEntry> entries = ProcessDataHandler.getOrganisationList();
                // An empty organisation list also shows an error dialog, with the url as sub
                // message.
                if (entries.size() == 0) {
                    ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(this)
                            .setSubMessage(url)
                            .setTitle(message)
                            .build();

                    ErrorDialogs.showError(model);
                } else {
                    HandyTicketDatabase.getInstance(this).saveTarifEntries(entries);
                }
            }
            else {
                // Reads the active region directly from prefs and uses -1 when none is stored.
                int orgId = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
                final int requestedOrgId = AuskunftManager.getActiveKvp();
                if (requestedOrgId == orgId) {
                    LogHelper.info(logTag, "data available...");
                    AuskunftManager.showNavigation(this, true);
                } else {
                    // On a region mismatch the region is switched, with this activity passed as
                    // both context and callback.
                    new TariffSwitcher(this, this).switchToOrg(AuskunftManager.getActiveKvp());
                }
            }
        } else {
            ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(this)
                    .setSubMessage(url)
                    .setTitle(message)
                    .build();

            ErrorDialogs.showError(model);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DownloadTask task = new DownloadTask(this, "generic.ListOrganisationProzess");

        final RequestListOrganisations request = new RequestListOrganisations.Builder().build();
        // The serialized request goes in the first slot, and the two other slots are null.
        task.execute(new String[]{request.toString(), null, null});
    }

    @Override
    public void onAction() {
        onSettingsClicked();
        LogHelper.info(logTag, "data available...");
        AuskunftManager.showNavigation(this, true);
    }

    @Override
    public void onStart() {
        // HTDActivity.onStart runs first, so the next fragment is already shown before the info
        // request is sent.
        super.onStart();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            String tmpRef = "";

            // Without the key the reference stays empty, which leads to the no-values dialog
            // below.
            if (extras.containsKey("REF_EXT_VBA_RESULT")) {
                tmpRef = extras.getString("REF_EXT_VBA_RESULT");
            }

            final String ref = tmpRef;

            if (!StringUtils.isBlank(ref)) {

                DownloadTask task = new DownloadTask(this, "generic.AuskunftProzess");

                final AusknftProzessRequest request = new AusknftProzessRequest.ProzessRequestBuilder()
                        .setRqp("ext")
                        .setRef(ref)
                        .build();

                task.execute(new String[]{request.toString(), null, null});
            } else {
                ErrorDialogs.showNoValuesFromInfoApp(this);
            }
        }
    }
}
