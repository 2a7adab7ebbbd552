package de.norlalin.htd.android.lib.network;

import android.text.TextUtils;

import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.sys4.lib.ByteCodec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to en- and decrypt strings using RC4.
 */
public class CipherManager {

    protected boolean initialized = false;
    private byte[] key;
    private String uid;

    private static CipherManager instance;

    /**
     * Get the singleton instance of CipherManager.
     *
     * @return the instance
     */
    public static CipherManager getInstance() {
        if (instance == null) {
            instance = new CipherManager();
        }

        return instance;
    }

    // private constructor for singleton pattern
    private CipherManager() {
        loadCredentials();
    }

    /**
     * Load the encryption credentials from the database.
     */
    public void loadCredentials() {

        String k = HandyTicketDatabase.getInstance(ConnectorRouter.getAppContext()).getConfigValue("key");
        uid = HandyTicketDatabase.getInstance(ConnectorRouter.getAppContext()).getConfigValue("uid");

        if (!TextUtils.isEmpty(k)) {
            key = k.getBytes();
            initialized = true;
        }
    }

    /**
     * Removes all encryption credentials.
     */
    public void clearCredentials() {
        uid = null;
        key = null;

        initialized = false;
    }

    /**
     * Thrown when no key has been loaded.
     */
    @SuppressWarnings("serial")
    public class NoKeyException extends Exception {
    }

    /**
     * Decrypts a given string with the prefetched RC4 key.
     *
     * @param s input string to be decrypted
     * @return decrypted string or empty string, if decryption fails
     * @throws NoKeyException if no key is present
     */
    public String decrypt(String s) throws NoKeyException {
        String r = "";
        if (initialized) {
            try {
                SecretKeySpec secretKeySpec = new SecretKeySpec(key, "RC4");
                Cipher cipher = Cipher.getInstance("RC4");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                byte[] d = ByteCodec.decode(s);
                d = cipher.update(d);

                r = new String(d, "ISO-8859-1");

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            throw (new NoKeyException());
        }

        return r;
    }

    /**
     * Encrypts a given string with the prefetched RC4 key.
     *
     * @param s input string to be encrypted
     * @return encrypted string or empty string, if encryption fails
     * @throws NoKeyException if no key is present
     */
    public String encrypt(String s) throws NoKeyException {
        if (initialized) {
            try {
                Cipher eCipher = Cipher.getInstance("RC4");
                eCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
                byte[] message = eCipher.doFinal(s.getBytes("ISO-8859-1"));
                byte[] userId = uid.getBytes();

                byte[] newResult = new byte[userId.length + message.length];
                System.arraycopy(userId, 0, newResult, 0, userId.length);
                System.arraycopy(message, 0, newResult, userId.length, message.length);

                return ByteCodec.encode(newResult);

            } catch (Exception e) {
                LogHelper.info("", "Failed encryption of string due to following reasons: " + e.getMessage());
            }
        } else {
            throw (new NoKeyException());
        }

        return "";
    }

}
