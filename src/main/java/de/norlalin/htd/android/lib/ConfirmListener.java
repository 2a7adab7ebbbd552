/*
 * Declares a single no-argument callback method, onConfirm, for implementers to fill in.
 */
package de.norlalin.htd.android.lib;

public interface ConfirmListener {
	void onConfirm();
}
