package de.norlalin.htd.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import de.norlalin.htd.android.lib.AccountJobsBase;
import de.norlalin.sys4.lib.Md5Digest;

public class CredentialStoreTest extends AccountJobsBase {

	@Test
	public void storedPinHashedPinAndTokenAreUsedInThatOrder() throws Exception {
		launch();
		assertEquals("", CredentialStore.getStoredPin());
		AppPrefs.getPreferences().edit().putString("token",
				"{\"access_token\":\"eyJ.token\",\"token_type\":\"Bearer\",\"refresh_token\":\"r\",\"expires_in\":300,\"scope\":\"openid\"}").commit();
		assertEquals("eyJ.token", CredentialStore.getStoredPin());
		// a PIN is kept as its MD5; a 32-character value is taken as such a hash already
		CredentialStore.saveRegistration("015112345678", "1234");
		assertEquals(new Md5Digest("1234").getHexDigest(), CredentialStore.getStoredPin());
		assertEquals("015112345678", AppPrefs.getPreferences().getString("REG_MOB", ""));
		String hash = new Md5Digest("9876").getHexDigest();
		CredentialStore.saveRegistration("015112345678", hash);
		assertEquals(hash, CredentialStore.getStoredPin());
		// no PIN given: the stored hash stays
		CredentialStore.saveRegistration("015112345679", null);
		assertEquals(hash, CredentialStore.getStoredPin());
		AppPrefs.setStoredPin("1234");
		assertEquals("1234", CredentialStore.getStoredPin());
		// both PIN keys are kept encrypted in the preferences file
		String raw = ((ObfuscatedPreferences) AppPrefs.getPreferences()).delegate.getString("STORED_PIN", "");
		assertNotEquals("", raw);
		assertNotEquals("1234", raw);
		assertNotEquals(hash, ((ObfuscatedPreferences) AppPrefs.getPreferences()).delegate.getString("SVERSION_CODE", ""));
	}
}
