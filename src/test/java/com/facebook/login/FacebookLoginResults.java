/*
 * Builds the successful result Intent of Facebook's login screen, so a test can pass it to the
 * activity that started the login. The result pairs a login request with an AccessToken for the
 * configured app id, both granting public_profile and user_friends.
 */
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The reply Facebook's login screen hands back to the activity that started it (its result extra). */
public final class FacebookLoginResults {

    private FacebookLoginResults() {
    }

    public static Intent success(String token) {
        Set<String> permissions = new HashSet<>(Arrays.asList("public_profile", "user_friends"));
        String app = FacebookSdk.getApplicationId();
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, permissions,
                DefaultAudience.FRIENDS, "rerequest", app, "auth-id");
        AccessToken accessToken = new AccessToken(token, app, "1000001", permissions, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // Stored under LoginFragment.RESULT_KEY, the extra from which the login flow reads its
        // result.
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
    }
}
