/*
 * Holds a crypto object together with an integer mode as one immutable value. The code here gives
 * mode no meaning beyond returning it from getMode.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public final class FingerprintCryptoState {

    public final FingerprintManagerCompat.CryptoObject cryptoObject;

    public final int mode;

    public FingerprintCryptoState(FingerprintManagerCompat.CryptoObject cryptoObject, int mode) {
        this.cryptoObject = cryptoObject;
        this.mode = mode;
    }

    public FingerprintManagerCompat.CryptoObject getCryptoObject() {
        return cryptoObject;
    }

    public int getMode() {
        return mode;
    }
}
