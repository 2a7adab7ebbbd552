/*
 * Shows a splash screen while data updates run, then returns to its caller. onCreate applies the
 * theme and window styling and reads the minimum display time and an initial KVP from the extras.
 * It sets the Verbund id from the stored ACTIVE_KVP, or from initialKvp if none is stored, and
 * starts the update and tariff managers when an active KVP exists. Each finished step calls
 * onFinished, which counts against updateCount and moves the progress bar. Once the count is
 * reached, returnToCaller delays if the minimum time measured from onStart has not passed. A
 * failure while online shows one error dialog whose dismissal also returns.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.ThemeStyler;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.messages.FirebaseMessagingHelper;
import de.norlalin.htd.android.lib.update.TariffUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.update.UpdateResultListener;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.ConnectionCheck;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.VerbundHolder;

import java.util.Date;

public class SplashActivity extends BaseActivity implements UpdateResultListener {

    /**
     * updateCount is the number of onFinished calls expected and also the progress bar maximum.
     * updatedCount is how many have arrived so far.
     */
    public int updateCount = 0;
    public int updatedCount = 0;

    public ProgressBar progressBar = null;
    public ImageView backgroundView = null;
    public TextView versionView;
    /**
     * Stays non-null after the first error dialog, so later failures do not stack more dialogs.
     */
    public Dialog errorDialog = null;
    public UpdateManager updateManager = null;

    public long splashStartTime = 0;
    /**
     * Stays 0 when the caller gives no "minSplashTime", and then returnToCaller never waits.
     */
    public long minSplashTimeMs = 0;

    /**
     * -1 means no initial KVP was passed in.
     */
    public int initialKvp = -1;

    public static void closeAndReturn(SplashActivity splashActivity) {
        splashActivity.returnToCaller();
    }

    @Override
    public void onMessage(String message) {
        LogHelper.info("SplashActivity", "onDataUpdateFailed");
        // When offline, a failure counts as a finished step so the splash keeps moving toward its
        // return. When online, the error dialog's dismissal returns instead.
        if (!ConnectionCheck.isConnected(this)) {
            onFinished();
        } else {
            if (errorDialog == null) {
                try {
                    ErrorDialogModel errorDialogModel = new ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(this)
                            .setSubMessage("generic.DownloadProzess")
                            .setTitle(message)
                            .setListener(new DefaultDialogListener() {

                                @Override
                                public void onDismiss() {
                                    closeAndReturn(SplashActivity.this);
                                }

                            })
                            .build();

                    errorDialog = ErrorDialogs.showError(errorDialogModel);

                } catch (Exception root) {
                    // Failure to show the dialog is ignored
                }
            }
        }
    }

    // Overridden Interface Callback Methods =========================================================================

    @Override
    public void onFinished() {
        LogHelper.info("SplashActivity", "onDataUpdateDone");
        updatedCount++;
        progressBar.setProgress(updatedCount);
        LogHelper.info("SplashActivity", "updateCount = " + updateCount);
        LogHelper.info("SplashActivity", "updated = " + updatedCount);
        // Uses <= rather than ==, so calls beyond the expected count still return. With
        // updateCount 5, the fifth call gives 5 <= 5.
        if (updateCount <= updatedCount) {
            returnToCaller();
        }
    }

    public final void returnToCaller() {
        LogHelper.info("SplashActivity", "returnToCaller");
        long now = new Date().getTime();
        // Minimale Anzeigezeit unterschreitet! -> Die restliche Zeit warten, ohne den UI-Thread
        // zu blockieren: returnToCaller laeuft danach erneut.
        if (splashStartTime + minSplashTimeMs > now) {
            // Waits out only the time left and then runs again. For example, start 10000, minimum
            // 3000 and now 11200 give a delay of 1800 ms, and the second run passes the check.
            new Handler(Looper.getMainLooper()).postDelayed(this::returnToCaller, splashStartTime + minSplashTimeMs - now);
            return;
        }
        Intent returnIntent = new Intent();
        // The result code is 1, sent with an empty intent.
        setResult(1, returnIntent);
        finish();
    }

    // Override super ================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Theme für diese Activity setzen!
        ThemeStyler.loadColorScheme(this);

        readExtras(getIntent().getExtras());

        FirebaseMessagingHelper.getInstance().subscribeTopics();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar takes the theme's button colour, which is why the theme is loaded first.
        window.setStatusBarColor(ThemeStyler.getButtonColor(this));

        // Must come before setContentView, which adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        backgroundView = (ImageView) findViewById(R.id.imageBackground);
        progressBar = (ProgressBar) findViewById(R.id.progressLoading);
        versionView = (TextView) findViewById(R.id.tv_version);

        String versionName = DeviceInfo.getInstance(this).getAppVersionName();
        versionView.setText(versionName);
        // Red version text marks a build that is not talking to the production host.
        if (!ServerUrls.isProductionHost()) {
            versionView.setTextColor(Color.RED);
        }

        if (ConnectorRouter.getDefaultIcon() != null) {
            backgroundView.setImageDrawable(ConnectorRouter.getDefaultIcon());
        }

        progressBar.setProgress(0);
        //Fetch active KVP
        int kvp = AppPrefs.getPreferences().getInt("ACTIVE_KVP", -1);
        // Use activeKvp or initialKvp
        VerbundHolder.setVerbundId(kvp == -1 ? initialKvp : kvp);

        //Get screen
        Display display = getWindowManager().getDefaultDisplay();

        updateManager = new UpdateManager(this, this);
        // Five completions are expected when the updates run.
        updateCount = 5;
        updateManager.setShowProgress(false);

        if (AppPrefs.getActiveKvp() != -1) {
            //Starting update
            updateManager.setForceUpdate(false);

            updateManager.prepareUpdateList();
            updateManager.startUpdate(VerbundHolder.getVerbundId(), 0, false);

            TariffUpdateManager tariffUpdateManager = new TariffUpdateManager(this, display, this, false, true);
            tariffUpdateManager.startTariffUpdate(VerbundHolder.getVerbundId(), false);
        } else {
            // With no active KVP no updates are started here, and a single completion is expected.
            updateCount = 1;
        }

        // The maximum is set only after updateCount has its final value.
        progressBar.setMax(updateCount);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreate and again on every restart, so the minimum display time is
        // measured from the most recent start.
        splashStartTime = new Date().getTime();
    }

    public final void readExtras(Bundle bundle) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The extra is in seconds, so 3 becomes 3000 ms; a missing key gives getInt's default
            // of 0.
            minSplashTimeMs = extras.getInt("minSplashTime") * 1000L; //Parameter is in sekunden
            if (extras.containsKey("setInitialKvp")) {
                initialKvp = extras.getInt("setInitialKvp");
            }
        }
    }
}
