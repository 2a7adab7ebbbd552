package de.norlalin.htd.android.lib.callback;

/**
 * Callback that takes no argument and returns nothing.
 */
public interface VoidCallback {

	/**
	 * Invokes the callback.
	 */
	void invoke();
}
