package de.norlalin.htd.android.lib.callback;

/**
 * Told the PIN entered in the PIN dialog (clientId) and, when changing it, the new PIN.
 */
public interface PinChangeCallback {

	void onPinChanged(String clientId, String pin);
}
