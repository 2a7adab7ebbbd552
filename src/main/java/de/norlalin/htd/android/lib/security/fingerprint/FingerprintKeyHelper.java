package de.norlalin.htd.android.lib.security.fingerprint;

import static android.os.Build.VERSION_CODES.M;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintCryptoState;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.SdkVersions;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Helper to create and manage keys to use fingerprint.
 */
public final class FingerprintKeyHelper {
    private static final String TAG = "FingerprintUtils";

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;

    /**
     * Each construction generates any of both keys that does not exist yet; existing keys are kept.
     * default_key is invalidated when a new fingerprint is enrolled. key_not_invalidated survives
     * enrollment on API 24 and above.
     */
    public FingerprintKeyHelper() {
        this.keyStore = loadKeyStore();
        this.keyGenerator = createKeyGenerator();
        this.cipher = createCipher();
        createKey("default_key", true);
        createKey("key_not_invalidated", false);
    }

    public FingerprintCryptoState getCryptoResult(String keyName) {
        if (initCipher(keyName)) {
            // The mode is 0 when fingerprint use is enabled and 1 otherwise. A failed init also
            // gives 1, with a null crypto object.
            int cryptoModeActive = (AppPrefs.isUseFingerprint()) ? 0 : 1;
            return new FingerprintCryptoState(new FingerprintManagerCompat.CryptoObject(this.cipher), cryptoModeActive);
        } else {
            return new FingerprintCryptoState(null, 1);
        }
    }

    /**
     * Deletes the key, so that the next construction makes a new one.
     */
    public void deleteKey(String keyName) {
        try {
            if (this.keyStore != null) {
                this.keyStore.deleteEntry(keyName);
            }
        } catch (KeyStoreException e) {
            LogHelper.errorWithThrowable(TAG, "deleteKey: ", e);
        }
    }

    /**
     * Encrypts a fixed test message with the given cipher.
     */
    public static void encryptTestData(@NonNull Cipher cipher) {
        try {
            // The ciphertext is discarded. The call only shows whether the authenticated cipher
            // can encrypt. getBytes uses the platform default charset.
            cipher.doFinal("Very secret message".getBytes());
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            LogHelper.error(TAG, "Failed to encrypt the data with the generated key." + e.getMessage());
        }
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #createKey(String, boolean)} method.
     *
     * @param keyName the key name to init the cipher
     * @return {@code true} if initialization is successful, {@code false} if the lock screen has been disabled or reset after the key was
     * generated, or if a fingerprint got enrolled after the key was generated.
     */
    private boolean initCipher(String keyName) {
        // Null when the AndroidKeyStore instance could not be obtained.
        if (this.keyStore == null) {
            return false;
        }
        try {
            // AndroidKeyStore must be loaded with a null parameter before keys can be read.
            this.keyStore.load(null);
            SecretKey key = (SecretKey) this.keyStore.getKey(keyName, null);
            this.cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            LogHelper.debugWithThrowable(TAG, "Failed to init Cipher", e);
            return false;
        }
    }

    @Nullable
    private KeyStore loadKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            LogHelper.errorWithThrowable(TAG, "Failed to get an instance of KeyStore", e);
        }
        return keyStore;
    }

    /**
     * Creates a key with the given name.
     *
     * @param doInvalidated is invalidated with new fingerprint
     * @param keyName       the key to generate
     */
    @RequiresApi(M)
    private void createKey(String keyName, boolean doInvalidated) {
        // Keystore key specs exist only from API 23, so no key is created on older devices.
        if (!SdkVersions.isAtLeastMarshmallow()) {
            return;
        }

        /*
            Create a new key to be able to encrypt data with fingerprint.
         */
        try {
            if (keyStore != null) {
                keyStore.load(null);
                if (keyStore.containsAlias(keyName)) {
                    return;
                }
            }

            // AES key limited to CBC with PKCS7 padding. Because authentication is required with
            // no validity window, every use of the cipher needs a fresh fingerprint
            // authentication.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // The enrollment flag exists only from API 24. On API 23, new enrollment invalidates
            // the key regardless.
            if (SdkVersions.isAtLeastNougat()) {
                builder.setInvalidatedByBiometricEnrollment(doInvalidated);
            }
            // Without a generator no key is made, and initCipher later returns false for this
            // alias.
            if (keyGenerator != null) {
                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException | KeyStoreException e) {
            LogHelper.errorWithThrowable(TAG, "createKey: ", e);
        }
    }

    @Nullable
    @RequiresApi(M)
    private KeyGenerator createKeyGenerator() {
        if (!SdkVersions.isAtLeastMarshmallow()) {
            return null;
        }
        KeyGenerator keyGenerator = null;
        try {
            // The AndroidKeyStore provider generates the key inside the keystore rather than in
            // app memory.
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            LogHelper.errorWithThrowable(TAG, "Failed to get an instance of KeyGenerator", e);
        }
        return keyGenerator;
    }

    @RequiresApi(M)
    private Cipher createCipher() {
        if (!SdkVersions.isAtLeastMarshmallow()) {
            return null;
        }
        Cipher cipher = null;
        try {
            // The transformation must match the key's allowed block mode and padding, otherwise
            // init rejects the key.
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            LogHelper.errorWithThrowable(TAG, "Failed to get an instance of Cipher", e);
        }
        return cipher;
    }

}
