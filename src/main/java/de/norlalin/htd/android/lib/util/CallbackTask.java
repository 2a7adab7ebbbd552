package de.norlalin.htd.android.lib.util;

import android.os.AsyncTask;

/**
 * Simple wrapper class for AsyncTask that allows to specify a callback method, called on post execution.
 */
public class CallbackTask extends AsyncTask<String, Integer, Void> {
    public Callback2 callback;

    public CallbackTask(Callback2 callback) {
        this.callback = callback;
    }

    @Override
    public Void doInBackground(String... params) {
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
    }

    @Override
    public void onPostExecute(Void aVoid) {
        if (callback != null) {
            callback.onTaskFinished();
        }
    }
}
