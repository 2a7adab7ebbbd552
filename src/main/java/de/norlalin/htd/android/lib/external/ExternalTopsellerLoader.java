/*
 * Supplies topseller entries to an external connector. With no usable coordinate, onAction returns
 * every topseller from the tariff manager at once. With a coordinate, it sends a GIS topseller XML
 * query through DownloadTask. onProgress and hideProgress show and dismiss a progress dialog
 * around that request. onResult keeps only the topsellers whose area and quality filters match a
 * returned GIS object, or reports RESULT_ERROR when error text is present. Both paths end in
 * activity.finishWithResult.
 */
package de.norlalin.htd.android.lib.external;

import android.app.Dialog;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.hsm.AuskunftManager;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.util.ActionCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.GisObject;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffSwitcher;

import java.util.HashMap;
import java.util.List;

public class ExternalTopsellerLoader implements DownloadCallback, ActionCallback {

    public static final String TAG = "b";

    public int kvpId = 0;
    public HTDHiddenActivity activity = null;
    public ExternalConnector connector = null;
    public Dialog progressDialog;
    /**
     * Index 0 is read as latitude and index 1 as longitude; a third value is allowed but not read.
     */
    public double[] geoCoordinate = null;

    public ExternalTopsellerLoader(HTDHiddenActivity activity, ExternalConnector c) {
        this.kvpId = c.getInitialKvp();
        this.geoCoordinate = c.getGeoCoordinate();
        this.activity = activity;
        this.connector = c;
    }

    @Override
    public void onAction() {
        // Only arrays of length 2 or 3 take the query path.
        if (geoCoordinate == null || (geoCoordinate.length < 2) || (geoCoordinate.length > 3)) {
            connector.setResult(ExternalConnector.RESULT_OK);
            AppConfig manager = ConnectorRouter.getTariffManager(activity);

            HashMap<Integer, String> results = new HashMap<>();
            for (Screen2Entry entry : manager.getTopSellers()) {
                // Keys are shifted by one, so code 0 becomes key 1. When two entries share a code,
                // the later one overwrites the earlier.
                results.put(entry.getCode() + 1, entry.getMessage());
            }

            connector.setTopsellers(results);
            activity.finishWithResult(connector);
        } else {
            // The returned text is dropped here; onResult makes the same call and uses its result
            // to decide success.
            ProcessDataHandler.takeErrorText();
            DownloadTask downloader = new DownloadTask(this, "generic.GisServiceProcess");
            // For example, with kvpId 7 the query carries kvpId="7", and lat and lon come from
            // geoCoordinate[0] and [1].
            String requestXml = ("<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\">" +
                    "</gisQueryTopSeller>").replace("$KVP$", String.valueOf(kvpId))
                    .replace("$PV$", String.valueOf(AuskunftManager.getPv()))
                    .replace("$LATITUDE$", String.valueOf(geoCoordinate[0]))
                    .replace("$LONGITUDE$", String.valueOf(geoCoordinate[1]));
            downloader.execute(requestXml, null, null);
        }
    }

    public void switchOrg() {
        LogHelper.verbose(TAG, "Switch to Org: " + kvpId);
        TariffSwitcher tariffSwitcher = new TariffSwitcher(activity, this);
        tariffSwitcher.switchToOrg(kvpId);
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onProgress(String requestXml) {
        // The dialog is kept in the field so that hideProgress can dismiss it.
        progressDialog = ProgressDialogs.createWorkingDialog(activity);
    }

    @Override
    public void onResult(String data) {
        LogHelper.verbose(TAG, "finishForResult!");
        if (!StringUtils.isValid(ProcessDataHandler.takeErrorText())) {
            List<GisObject> pauList = ProcessDataHandler.getGisObjects();

            AppConfig manager = ConnectorRouter.getTariffManager(activity);
            HashMap<Integer, String> results = new HashMap<>();
            for (Screen2Entry entry : manager.getTopSellers()) {
                for (GisObject localGis : pauList) {
                    // Area n maps to bit n-1, so area 3 gives 1L << 2 = 4. Quality is mapped the
                    // same way.
                    long area = 1L << (int) (localGis.getArea() - 1L);
                    long qual = 1L << (int) (localGis.getQual() - 1L);
                    // filter slot 1 holds the area, slot 5 the quality
                    if (entry.getFilter()[1] == area && entry.getFilter()[5] == qual) {
                        LogHelper.info(TAG, "addTopseller: " + entry.getMessage());
                        // A topseller that matches several GIS objects is put again under the same
                        // key, so it appears once.
                        results.put(entry.getCode() + 1, entry.getMessage());
                    }
                }
            }
            connector.setResult(ExternalConnector.RESULT_OK);
            connector.setTopsellers(results);
        } else {
            connector.setResult(ExternalConnector.RESULT_ERROR);
        }

        // The activity is finished on both the success and the error path.
        activity.finishWithResult(connector);
    }
}
