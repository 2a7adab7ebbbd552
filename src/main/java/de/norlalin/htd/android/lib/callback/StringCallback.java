/*
 * Callback interface that delivers a single String result.
 */
package de.norlalin.htd.android.lib.callback;

public interface StringCallback {

	void onResult(String result);
}
