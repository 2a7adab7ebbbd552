/*
 * Runs an external request without showing a title bar: onStart reads an ExternalConnector from
 * the launching intent's extras and chooses a handler by its start function. Synchronisation goes
 * to an ExternalTariffUpdater and the topseller function goes to an ExternalTopsellerLoader, and
 * each is given this activity and the connector. An unknown function is logged and sent straight
 * back through finishWithResult.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.external.ExternalTariffUpdater;
import de.norlalin.htd.android.lib.external.ExternalTopsellerLoader;
import de.norlalin.htd.android.lib.util.LogHelper;

public class HTDHiddenActivity extends BaseActivity {

    /**
     * Puts the connector back under the same "EXTERNAL_CONNECTOR" key it arrived with, so the
     * caller reads it from the result intent, then closes the activity with RESULT_OK.
     */
    public void finishWithResult(ExternalConnector connector) {
        LogHelper.verbose(getTag(), "finishForResult!");

        Intent returnIntent = new Intent();
        returnIntent.putExtra("EXTERNAL_CONNECTOR", connector);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    // General Lifecycle Handling ========================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, which is why this comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        LogHelper.verbose(getTag(), "onCreate(...)");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle extras = getIntent().getExtras();

        // Without this extra nothing is dispatched and the activity stays open.
        if (extras.containsKey("EXTERNAL_CONNECTOR")) {
            ExternalConnector connector = (ExternalConnector) extras.getSerializable("EXTERNAL_CONNECTOR");

            switch (connector.getStartFunction()) {
                case ExternalConnector.FUNKTION_SYNCHRONISATION:
                    LogHelper.error(getTag(), "Funktion: FUNKTION_SYNCHRONISATION");
                    ExternalTariffUpdater tariffUpdate = new ExternalTariffUpdater(this, connector);
                    tariffUpdate.startTariffUpdate();
                    break;

                case ExternalConnector.FUNKTION_TOPSELLER_SUCHEN:
                    ExternalTopsellerLoader changeOrg = new ExternalTopsellerLoader(this, connector);
                    changeOrg.switchOrg();
                    break;

                default:
                    LogHelper.error(getTag(), "Funktion: " + connector.getStartFunction() + " nicht gefunden!");
                    // Even an unknown function returns the connector with RESULT_OK.
                    finishWithResult(connector);
                    break;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
