package de.norlalin.htd.android.lib.dialog.view.fingerprint;

/**
 * Receives scan feedback: an error or hint message, or success.
 */
public interface FingerprintStatusListener {
    void showError(CharSequence message);

    void showSuccess();
}
