package de.norlalin.htd.android.lib.callback;

/**
 * A callback that informs about the progress of a long running process.
 * 
 */
public interface ProgressCallback {

	/**
	 * Inform about the progress.
	 * 
	 * @param message
	 *            the current progress message
	 */
	void onProgress(String message);

	/**
	 * Inform this UI callback that it should hide the progress indicator.
	 */
	void hideProgress();

}
