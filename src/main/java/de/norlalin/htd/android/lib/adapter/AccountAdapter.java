package de.norlalin.htd.android.lib.adapter;

import android.content.Context;

import de.norlalin.htd.android.lib.util.ObfuscatedPreferences;

/**
 * Reads the account data of the registered user: the mobile number stored as "REG_MOB" at
 * registration (CredentialStore.saveRegistration).
 */
public class AccountAdapter {

    private static final AccountAdapter instance = new AccountAdapter();

    public static AccountAdapter getInstance() {
        return instance;
    }

    public String getMobileNumber(Context context) {
        return ObfuscatedPreferences.getInstance(context, "HTD", Context.MODE_PRIVATE).getString("REG_MOB", "");
    }
}
