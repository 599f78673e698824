package com.cynodex.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system for the android.accounts.AccountAuthenticator action; hands out the
 * authenticator of account type "it.evvaria.activity" (res/xml/authenticator.xml).
 */
public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
