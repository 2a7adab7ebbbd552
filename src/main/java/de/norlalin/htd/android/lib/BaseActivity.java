/*
 * Base activity that registers the application with AppContext, starts analytics, can install a
 * crash handler for the whole process, and logs lifecycle calls. It implements ProgressCallback by
 * keeping at most one working dialog in the progress field.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.config.ManifestConfig;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.LogHelper;

public class BaseActivity extends FragmentActivity implements ProgressCallback {
    /**
     * Holds the dialog from the latest onProgress call and stays null until then. hideProgress
     * dismisses this dialog but does not clear the field.
     */
    public Dialog progress;
    /**
     * Evaluated per instance, so each subclass logs under its own fully qualified class name, for
     * example de.norlalin.htd.android.lib.HTDActivity.
     */
    public final String tag = getClass().getName();

    public String getTag() {
        return tag;
    }

    @Override
    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.setApplication(getApplication());
        AnalyticsManager.initialize(getApplicationContext());

        // The default handler is replaced only when the manifest config enables saved logs. The
        // new handler applies to every thread, logs the throwable and ends the process with exit
        // status 2.
        if (ManifestConfig.getInstance(this).isSaveLogs()) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    LogHelper.errorWithThrowable("Exception", "UncaughtException:", ex);
                    System.exit(2);
                }
            });
        }
        LogHelper.debug(getTag(), "onCreate(...)");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelper.debug(getTag(), "onNewIntent()");
    }

    @Override
    public void onProgress(String url) {
        // The earlier dialog is dismissed first, so repeated calls do not leave an older dialog
        // showing behind the new one.
        hideProgress();
        progress = ProgressDialogs.createWorkingDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.debug(getTag(), "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.debug(getTag(), "onStart");
    }
}
