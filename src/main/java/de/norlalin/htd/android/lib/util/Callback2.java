package de.norlalin.htd.android.lib.util;

/**
 * Simple callback interface to notify when a certain task has finished
 */
public interface Callback2 {

    /**
     * CallbackTask calls this on the main thread once its execution has finished.
     */
    public void onTaskFinished();

}
