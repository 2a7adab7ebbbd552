package de.norlalin.htd.android.lib.callback;

/**
 * Told whether the user accepted the terms shown in an AGB dialog.
 */
public interface AgbCallback {

	void onResult(boolean accepted);
}
