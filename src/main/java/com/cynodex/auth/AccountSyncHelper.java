package com.cynodex.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The app has no sync adapter; the accounts are kept in step with what the screens read from them.
 */
public class AccountSyncHelper {

    private static final String[] PROFILE_KEYS = {"firstname", "lastname", "locale_id", "timezone_id"};

    private AccountSyncHelper() {
    }

    /**
     * Gives every account of type "it.evvaria.activity" the profile keys the account switcher
     * reads (as "" when missing), so none of them comes back null.
     */
    public static void syncAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        try {
            for (Account account : accountManager.getAccountsByType("it.evvaria.activity")) {
                for (String key : PROFILE_KEYS) {
                    if (accountManager.getUserData(account, key) == null) {
                        accountManager.setUserData(account, key, "");
                    }
                }
            }
        } catch (SecurityException e) {
            // Only the authenticator's own app may change its accounts.
            e.printStackTrace();
        }
    }
}
