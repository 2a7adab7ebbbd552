/*
 * Wraps a SharedPreferences so that values of the keys listed in encryptedKeys are stored as
 * Base64 text encrypted with a PBEWithMD5AndDES cipher, while all other keys pass straight
 * through. getInstance builds one shared instance and then initCiphers derives the key from the
 * static password with the device's ANDROID_ID as salt. Writes for listed keys go through
 * EncryptedEditor.encrypt, and reads go through the read methods and decrypt. The read methods
 * also convert values that were stored unencrypted: they rewrite them encrypted on first read.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class ObfuscatedPreferences implements SharedPreferences {
    public SharedPreferences delegate;

    /**
     * Static and assigned by each constructor call, and initCiphers reads it, so it must be set
     * before the ciphers are built.
     */
    public static char[] password;
    public Cipher encryptCipher;
    public Cipher decryptCipher;

    // keys whose values are stored encrypted
    public static final ArrayList<String> encryptedKeys = new ArrayList<>();

    static {
        // Only values of these two keys are encrypted, and membership is checked by exact string
        // match on every put and get.
        encryptedKeys.add("STORED_PIN");
        encryptedKeys.add("SVERSION_CODE");
    }

    /**
     * Does not create the ciphers; a caller that uses this constructor directly must call
     * initCiphers before any encrypted put or get.
     */
    public ObfuscatedPreferences(SharedPreferences delegate) {
        this.delegate = delegate;

        String androidId = "android_id";
        password = androidId.toCharArray();
    }

    @Override
    public boolean contains(String key) {
        return delegate.contains(key);
    }

    /**
     * Each instance takes its own editor from the wrapped preferences, so changes become visible
     * only after commit or apply on that instance.
     */
    public class EncryptedEditor implements SharedPreferences.Editor {
        public SharedPreferences.Editor delegate;

        public EncryptedEditor() {
            // editor is our wrapper, delegate is the wrapped
            this.delegate = ObfuscatedPreferences.this.delegate.edit();
        }

        @Override
        public EncryptedEditor putBoolean(String key, boolean value) {
            // Booleans and string sets are never encrypted, even for a listed key.
            delegate.putBoolean(key, value);

            return this;
        }

        /**
         * Delegates to commit, so the write is synchronous and its success flag is discarded.
         */
        @Override
        public void apply() {
            commit();
        }

        @Override
        public boolean commit()
        {
            return delegate.commit();
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values)
        {
            delegate.putStringSet(key, values);

            return this;
        }

        @Override
        public EncryptedEditor putFloat(String key, float value) {
            // A listed key is stored as an encrypted string instead of a float, so it must be read
            // back through getFloat on this class, which decrypts and parses it. putInt and
            // putLong follow the same pattern.
            if (getEncryptedKeys().contains(key)) {
                delegate.putString(key, encrypt(Float.toString(value)));
            } else {
                delegate.putFloat(key, value);
            }

            return this;
        }

        @Override
        public EncryptedEditor putInt(String key, int value) {
            if (getEncryptedKeys().contains(key)) {
                delegate.putString(key, encrypt(Integer.toString(value)));
            } else {
                delegate.putInt(key, value);
            }

            return this;
        }

        @Override
        public EncryptedEditor putLong(String key, long value) {
            if (getEncryptedKeys().contains(key)) {
                delegate.putString(key, encrypt(Long.toString(value)));
            } else {
                delegate.putLong(key, value);
            }

            return this;
        }

        @Override
        public EncryptedEditor putString(String key, String value) {
            if (encryptedKeys.contains(key)) {
                delegate.putString(key, encrypt(value));
            } else {
                delegate.putString(key, value);
            }

            return this;
        }

        @Override
        public EncryptedEditor clear() {
            delegate.clear();
            return this;
        }

        @Override
        public EncryptedEditor remove(String key) {
            delegate.remove(key);
            return this;
        }
    }

    @Override
    public EncryptedEditor edit() {
        return new EncryptedEditor();
    }

    @Override
    public Map<String, ?> getAll() {
        // Any caller of getAll gets UnsupportedOperationException, so listing all entries is not
        // available through this wrapper.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        return delegate.getBoolean(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        // Listed keys go through readFloat, which decrypts and parses; other keys read the plain
        // float.
        return encryptedKeys.contains(key) ? readFloat(key, defValue) : delegate.getFloat(key, defValue);
    }

    @Override
    public int getInt(String key, int defValue)
    {
        return encryptedKeys.contains(key) ? readInt(key, defValue) : delegate.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue)
    {
        return encryptedKeys.contains(key) ? readLong(key, defValue) : delegate.getLong(key, defValue);
    }

    @Override
    public String getString(String key, String defValue)
    {
        return encryptedKeys.contains(key) ? readString(key, defValue) : delegate.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return delegate.getStringSet(key, defValues);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Returns the live list, not a copy, so adding to it changes which keys are encrypted from
     * then on.
     */
    public static ArrayList getEncryptedKeys() {
        return encryptedKeys;
    }

    @SuppressWarnings("AccessStaticViaInstance")
    public final String encrypt(String value) {
        // Null or empty values are returned unchanged without encryption, and any cipher error is
        // rethrown unchecked.
        if (!TextUtils.isEmpty(value)) {
            try {
                byte[] bytes = value.getBytes("UTF-8");
                byte[] encrypted = encryptCipher.doFinal(bytes);
                // NO_WRAP keeps the result on one line; decrypt's Base64.DEFAULT decoding also
                // accepts this form.
                String encryptedString = new String(Base64.encode(encrypted, Base64.NO_WRAP), "UTF-8");

                return encryptedString;

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        } else {
            return value;
        }
    }

    public static ObfuscatedPreferences instance = null;
    /**
     * Builds the instance only on the first call; later calls return it and ignore ctx, prefKey
     * and mode. A null ctx falls back to AppContext.getApplication().
     */
    public static synchronized ObfuscatedPreferences getInstance(Context ctx, String prefKey, int mode) {
        if (instance == null) {
            final Context applicationContext = (ctx == null) ? AppContext.getApplication() : ctx;
            instance = new ObfuscatedPreferences(applicationContext.getSharedPreferences(prefKey, mode));
            // Must follow construction, because initCiphers needs the password that the
            // constructor sets.
            instance.initCiphers(applicationContext);
        }

        return instance;
    }

    @SuppressWarnings("AccessStaticViaInstance")
    public final void initCiphers(Context ctx) {
        try {
            // The salt comes from the device's ANDROID_ID, so the derived key depends on the
            // device as well as the password.
            byte[] salt = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID).getBytes("UTF-8");
            int iterationCount = 20;
            final PBEKeySpec keySpec = new PBEKeySpec(password);
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            final SecretKey key = keyFactory.generateSecret(keySpec);
            final PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

            encryptCipher = Cipher.getInstance("PBEWithMD5AndDES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

            decryptCipher = Cipher.getInstance("PBEWithMD5AndDES");
            decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        } catch (NoSuchAlgorithmException e) {
            // Each failure is only printed, and then the ciphers stay unset.
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

	public final float readFloat(String key, float defaultValue) {
		try {
			// A key stored as a plain float makes getString throw ClassCastException, which leads
			// to the rewrite below. If decrypt fails, it returns the stored Base64 text,
			// parseFloat throws NumberFormatException, and defaultValue is returned.
			final String encrypted = delegate.getString(key, null);
			final String decrypted = decrypt(encrypted);

			return Float.parseFloat(decrypted);

		} catch (ClassCastException e) {
			// stored unencrypted: read it and store it again encrypted
			final float value = delegate.getFloat(key, defaultValue);
			// putFloat encrypts because the key is listed, so the next read takes the normal path.
			edit().putFloat(key, value).apply();
			return value;

		} catch (NumberFormatException e) {
			LogHelper.error("ObfPrefs", "Warning, could not decrypt the value.  Possible incorrect key.  " + e.getMessage());
			return defaultValue;
		}
	}

	public final int readInt(String key, int defaultValue) {
		try {
			final String encrypted = delegate.getString(key, null);
			final String decrypted = decrypt(encrypted);

			return Integer.parseInt(decrypted);

		} catch (ClassCastException e) {
			// stored unencrypted: read it and store it again encrypted
			final int value = delegate.getInt(key, defaultValue);
			edit().putInt(key, value).apply();
			return value;

		} catch (NumberFormatException e) {
			LogHelper.error("ObfPrefs", "Warning, could not decrypt the value.  Possible incorrect key.  " + e.getMessage());
			return defaultValue;
		}
	}

	public final long readLong(String key, long defaultValue) {
		try {
			final String encrypted = delegate.getString(key, null);
			final String decrypted = decrypt(encrypted);

			return Long.parseLong(decrypted);

		} catch (ClassCastException e) {
			// stored unencrypted: read it and store it again encrypted
			final long value = delegate.getLong(key, defaultValue);
			edit().putLong(key, value).apply();
			return value;

		} catch (NumberFormatException e) {
			LogHelper.error("ObfPrefs", "Warning, could not decrypt the value.  Possible incorrect key.  " + e.getMessage());
			return defaultValue;
		}
	}

	public final String readString(String key, String defaultValue) {
		// A value that cannot be decrypted comes back unchanged, so equality with the stored text
		// marks it as plain text. putString then stores it encrypted.
		final String encrString = delegate.getString(key, null);
		final String decrString = decrypt(encrString);

		// value could not be decrypted, so it is still plain text: store it encrypted
		if (encrString != null && encrString.equals(decrString)) {
			edit()
				.putString(key, encrString)
				.commit();
		}

		// A missing key yields defaultValue; otherwise the decrypted text is returned.
		return (encrString != null) ? decrString : defaultValue;
	}

	public final String decrypt(String p_input) {
		try {
			// Null or empty input is decrypted as an empty byte array instead of being
			// Base64-decoded.
			byte[] bytes = (!TextUtils.isEmpty(p_input)) ? Base64.decode(p_input, Base64.DEFAULT) : new byte[0];
			byte[] decrypted = decryptCipher.doFinal(bytes);

			return new String(decrypted, "UTF-8");

		} catch (Exception e) {
			// On any failure the input is returned as it was, which readString uses to detect
			// plain text.
			return p_input;
		}
	}
}
