package com.cynodex.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import it.evvaria.model.Login;
import it.evvaria.model.Signin;

/**
 * Accounts of type "it.evvaria.activity", named by the user's e-mail, with the bearer token kept as
 * the "bearer" auth token and the profile as user data ("firstname", "lastname", "locale_id",
 * "timezone_id", "isAuthorized"). The active account is the one copied into the "EVVARIA"
 * preferences ("token", "user" and the same profile keys), which the rest of the app reads.
 */
public class AccountHelper {

    private static final String ACCOUNT_TYPE = "it.evvaria.activity";
    private static final String TOKEN_TYPE = "bearer";
    private static final String PREFS = "EVVARIA";

    private AccountHelper() {
    }

    /**
     * Delivers a token, or null when there is none, on the main thread.
     */
    public interface TokenCallback {
        void onToken(String token);
    }

    /**
     * Copies the profile of a login reply into the account's user data.
     */
    public static void storeLoginData(AccountManager accountManager, Account account, Login login) {
        if (login == null || login.getData() == null || login.getData().getUserData() == null) {
            return;
        }
        Login.UserData userData = login.getData().getUserData();
        setUserData(accountManager, account, "firstname", userData.getFirstName());
        setUserData(accountManager, account, "lastname", userData.getLastName());
        setUserData(accountManager, account, "locale_id", userData.getLocale());
        setUserData(accountManager, account, "timezone_id", userData.getTimezone());
        accountManager.setUserData(account, "isAuthorized", String.valueOf(userData.isAuthorized()));
    }

    /**
     * Same as storeLoginData (the add-account screen).
     */
    public static void saveLoginData(AccountManager accountManager, Account account, Login login) {
        storeLoginData(accountManager, account, login);
    }

    /**
     * Same as storeLoginData for the registration reply, which wraps a login reply.
     */
    public static void saveSigninData(AccountManager accountManager, Account account, Signin signin) {
        if (signin == null) {
            return;
        }
        storeLoginData(accountManager, account, signin.getData());
    }

    /**
     * Makes the account the active one (wizard sign-in).
     */
    public static void storeActivityData(AccountManager accountManager, Account account, Activity activity) {
        activate(accountManager, account, activity);
    }

    /**
     * Makes the account the active one (add-account screen).
     */
    public static void configureAccount(AccountManager accountManager, Account account, Activity activity) {
        activate(accountManager, account, activity);
    }

    /**
     * Makes the account the active one (registration).
     */
    public static void saveAccountContext(AccountManager accountManager, Account account, FragmentActivity activity) {
        activate(accountManager, account, activity);
    }

    /**
     * Makes the account the active one when the main screen starts (the first account in its
     * list).
     */
    public static void attachAccount(AccountManager accountManager, Account account, Activity activity) {
        activate(accountManager, account, activity);
    }

    /**
     * Writes the account's stored token and name to the preferences "token" and "user" (user
     * switch, token reset). The profile keys are left to the caller.
     */
    public static void bindAccountToken(AccountManager accountManager, Account account, String tokenType, Activity activity) {
        if (account == null) {
            return;
        }
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", accountManager.peekAuthToken(account, tokenType))
                .putString("user", account.name)
                .commit();
    }

    /**
     * Invalidates the account's stored token, and removes it from the preferences when it is the
     * active one.
     */
    public static void clearAuthToken(AccountManager accountManager, Account account, String tokenType, Context context) {
        if (account == null) {
            return;
        }
        String token = accountManager.peekAuthToken(account, tokenType);
        if (token == null) {
            return;
        }
        accountManager.invalidateAuthToken(account.type, token);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (token.equals(preferences.getString("token", null))) {
            preferences.edit().remove("token").commit();
        }
    }

    /**
     * Copies one row of the old sqlite table user_bee into the account's user data (timezone and
     * locale become "timezone_id" and "locale_id").
     */
    public static void storeAccountData(AccountManager accountManager, Account account, Cursor cursor) {
        setUserData(accountManager, account, "firstname", columnString(cursor, "firstname"));
        setUserData(accountManager, account, "lastname", columnString(cursor, "lastname"));
        setUserData(accountManager, account, "locale_id", columnString(cursor, "locale"));
        setUserData(accountManager, account, "timezone_id", columnString(cursor, "timezone"));
        int column = cursor.getColumnIndex("isAuthorized");
        boolean authorized = column >= 0 && !cursor.isNull(column) && cursor.getInt(column) != 0;
        accountManager.setUserData(account, "isAuthorized", String.valueOf(authorized));
    }

    /**
     * Removes the account and its token.
     */
    @SuppressWarnings("deprecation")
    public static void removeAccount(AccountManager accountManager, Account account) {
        if (account == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            accountManager.removeAccountExplicitly(account);
        } else {
            accountManager.removeAccount(account, null, null);
        }
    }

    /**
     * The account of this app's type named email, or null.
     */
    public static Account findAccountByEmail(AccountManager accountManager, String email) {
        if (email == null) {
            return null;
        }
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(email)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Asks the AccountManager for the account's token without any prompt, and hands it (or null:
     * no account, no token, failure) to the callback on the main thread.
     */
    public static void getAuthToken(AccountManager accountManager, Account account, String tokenType, final TokenCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (account == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onToken(null);
                }
            });
            return;
        }
        try {
            accountManager.getAuthToken(account, tokenType, null, false, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    String token = null;
                    try {
                        token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.onToken(token);
                }
            }, handler);
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onToken(null);
                }
            });
        }
    }

    /**
     * Copies the account into the "EVVARIA" preferences: its token, its name as "user", and its
     * profile. A missing locale is removed, so readers fall back to their defaults.
     */
    private static void activate(AccountManager accountManager, Account account, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString("token", accountManager.peekAuthToken(account, TOKEN_TYPE));
        editor.putString("user", account.name);
        editor.putString("firstname", emptyIfNull(accountManager.getUserData(account, "firstname")));
        editor.putString("lastname", emptyIfNull(accountManager.getUserData(account, "lastname")));
        String locale = accountManager.getUserData(account, "locale_id");
        if (locale == null || locale.length() == 0) {
            editor.remove("locale_id");
        } else {
            editor.putString("locale_id", locale);
        }
        editor.putString("timezone_id", emptyIfNull(accountManager.getUserData(account, "timezone_id")));
        editor.putBoolean("isAuthorized", Boolean.parseBoolean(accountManager.getUserData(account, "isAuthorized")));
        editor.commit();
    }

    /**
     * Screens read these keys back with getUserData and use them as text or as a Locale, so a
     * missing value is stored as "".
     */
    private static void setUserData(AccountManager accountManager, Account account, String key, String value) {
        accountManager.setUserData(account, key, emptyIfNull(value));
    }

    private static String columnString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        return cursor.getString(index);
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
