/*
 * Entry screen that either forwards a user whose "EVVARIA" preferences hold a "token" straight to
 * the next screen, or shows a two-page registration/login pager with Facebook and Google sign-in.
 * Facebook results arrive through the CallbackManager registered in onCreate. Google results
 * arrive through the static GoogleApiClient and request code 9002 in onActivityResult. Both hand a
 * provider name, token, time-zone ID and optional server auth code to LoginTask. LoginTask calls
 * the API off the main thread, stores the account and token in AccountManager and picks the next
 * screen from whether the user was already registered. LinkDeviceTask then saves device serials to
 * preferences, either at once or after READ_PHONE_STATE is granted under request code 30.
 */
package it.evvaria.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.cynodex.auth.AccountHelper;

import it.evvaria.api.ApiClient;
import it.evvaria.devices.LoginFragment;
import it.evvaria.devices.RegistrationFragment;
import it.evvaria.model.LinkDevice;
import it.evvaria.model.Login;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Wizard_Activity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
	
    /**
     * Receives Facebook login activity results; onActivityResult forwards every result here so the
     * callback registered in onCreate can fire.
     */
    private CallbackManager callbackManager;
    public static GoogleApiClient googleApiClient;

    /**
     * Assigned in onCreate only on the branch that shows the wizard; the static tasks use it as
     * their Context for API calls, toasts, preferences and navigation.
     */
    static Activity activity;
    /**
     * Static so the static LoginTask can add the account; the titles are static so the static
     * WizardPagerAdapter can return them.
     */
    static AccountManager accountManager;
    static String loginTitle, registrationTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        accountManager = AccountManager.get(this);
        registrationTitle = getString(R.string.registrati);
        loginTitle = getString(R.string.action_sign_in_short);

        SharedPreferences sharedPreferences = this.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // "amb" defaults to true, so on a first launch true is written; on later launches the
        // stored value is written back unchanged.
        boolean first = sharedPreferences.getBoolean("amb", true);
        if (first) {
           editor.putBoolean("amb", true);
        } else {
            editor.putBoolean("amb", false);
        }
        editor.apply();
        // The presence of a stored "token" decides between skipping the wizard and showing it.
        String access_token = sharedPreferences.getString("token", null);
        if (access_token != null) {
            // LoginTask sets "configurazione_completata" to true when the server reports the user
            // as already registered, which sends later launches to Main_mybees.
            boolean config = sharedPreferences.getBoolean("configurazione_completata", false);
            Intent openActivity;
            if (config) {
                openActivity = new Intent(this, Main_mybees.class);
            } else {
                openActivity = new Intent(this, Configuration_Activity.class);
            }
            startActivity(openActivity);
            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Finishing removes the wizard from the back stack; the Google client and Facebook
            // callback below are still built on this branch.
            this.finish();
        } else {
            setContentView(R.layout.activity_wizard_);
            View logo = findViewById(R.id.logo_w);
            animateIn(logo);
            final View main_layout = findViewById(R.id.relativeLayout_rev);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Waits for the first layout so width and height are known, then removes itself so
                // the reveal runs only once.
                main_layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @TargetApi(21)
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        main_layout.removeOnLayoutChangeListener(this);
                        // The circle grows from the centre with radius 0 to the larger side; for a
                        // 1080x1920 layout the centre is (540, 960) and the end radius 1920.
                        Animator reveal = ViewAnimationUtils.createCircularReveal(main_layout, main_layout.getWidth() / 2, main_layout.getHeight() / 2, 0, Math.max(main_layout.getWidth(), main_layout.getHeight()));
                        reveal.setDuration(500);
                        main_layout.setVisibility(View.VISIBLE);
                        reveal.start();
                    }
                });
            }
            // Set before the pager is created, so the fragments and tasks started from this screen
            // can reach the activity.
            activity = Wizard_Activity.this;
            WizardPagerAdapter pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());

            // Page 0 is registration and page 1 is login, matching the two buttons below and
            // WizardPagerAdapter.getItem.
            final ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            // With pan mode the window shifts so the focused field stays visible above the soft
            // keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(1);
                }
            });
            findViewById(R.id.regist).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(0);
                }
            });

            // Hide the overflow behaviour of devices with a hardware menu key
            try {
                ViewConfiguration config = ViewConfiguration.get(Wizard_Activity.this);
                // Any failure here, such as the field being absent on a platform version, is
                // caught and printed and the wizard carries on.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Requests an ID token and a server auth code for the same server client ID, plus
        // read-only calendar scope, email and profile; the auth code is later sent as LoginTask's
        // fourth parameter.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestServerAuthCode(getString(R.string.server_client_id), false)
                .requestScopes(new Scope("https://www.googleapis.com/auth/calendar.readonly"))
                .requestEmail()
                .requestProfile()
                .build();

        // The client is kept static so other code can start Google sign-in. Play services 17 auto-manages
        // only androidx activities, so this support-library activity registers its failure listener plainly.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Auth.CREDENTIALS_API)
                .addConnectionCallbacks(Wizard_Activity.this)
                .build();

    // Only success starts a login; cancel and error are just logged and leave the wizard as it is.
    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                TimeZone tz = TimeZone.getDefault();
                // Facebook has no server auth code, so the fourth LoginTask parameter is null.
                new LoginTask(activity).execute(new String[]{"facebook", loginResult.getAccessToken().getToken(), tz.getID(), null});
            }

            @Override
            public void onCancel() {
                Log.d("facebook", "avvio onCancel");
            }

            @Override
            public void onError(FacebookException error) {
Log.d("facebook", "avvio onError");
            }

        });
    }

private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 9002 must match the check in onActivityResult.
        startActivityForResult(signInIntent, 9002);
    }

    /**
     * Public entry point for starting Google sign-in.
     */
    public void signIn() {
        startGoogleSignIn();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to the Facebook SDK first, whatever its request code; the code checks
        // below then handle Google and device linking.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 9002) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            // A failed or cancelled Google sign-in ends here with no message.
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                // Google logins use provider "google2" and send both the ID token and the server
                // auth code.
                new LoginTask(activity).execute("google2", acct.getIdToken(), TimeZone.getDefault().getID(), acct.getServerAuthCode());
            }
        } else if (requestCode == 30) {
            if (resultCode == RESULT_OK) {
                new LinkDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked because the request under code 30 asks for
        // READ_PHONE_STATE alone; on denial no device linking happens.
        if (requestCode == 30 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new LinkDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * These three callbacks are required by the implemented interfaces and do nothing, so a failed
     * Google API connection shows no message.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Builds pages on demand from position; static, so it reads the titles from the static fields
     * set in onCreate.
     */
    public static class WizardPagerAdapter extends FragmentStatePagerAdapter {

        public WizardPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new RegistrationFragment();
                case 1:
                    return new LoginFragment();
            }
            // Reached only for positions other than 0 and 1, which getCount's value of 2 does not
            // produce.
            return new LoginFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Shifted by one so position 0 matches case 1 and gives the registration title; any
            // other position returns an empty title.
            switch (position + 1) {
                case 1:
                    return registrationTitle;
                case 2:
                    return loginTitle;
            }
            return "";
        }

    }

    private void animateIn(View logo) {
        // Prepare it by scaling it to 0
        logo.setVisibility(View.VISIBLE);
        // Scaling to 0 keeps the logo invisible until the delayed animation starts, even though it
        // is already VISIBLE.
        logo.setScaleX(0.0f);
        logo.setScaleY(0.0f);

        // Animate it in
        ViewCompat
                .animate(logo)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setInterpolator(new OvershootInterpolator())
                .setDuration(300L)
                .setStartDelay(500L)
                .setListener(null)
                .start();

        // Make sure to clear any running animations
        logo.clearAnimation();
    }

    /**
     * AsyncTask class to perform login
     */
    private static class LoginTask extends AsyncTask<String, Void, Void> {

        /**
         * loginResponse is written in doInBackground and read in onPostExecute; pd is created and
         * dismissed on the main thread.
         */
        Context cont;
        Login loginResponse;
        ProgressDialog pd;

        public LoginTask(Context cont) {
            this.cont = cont;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Errors from showing the dialog, for example when the window is gone, are swallowed
            // so the login still runs.
            pd = new ProgressDialog(cont);
            pd.setMessage(cont.getString(R.string.progress));
            try {
                pd.show();
            } catch (Exception ex) {
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            ApiClient client = new ApiClient(activity);
            try {
                // Parameters are provider, token, time-zone ID and server auth code, in the order
                // built by both sign-in callers.
                loginResponse = client.loginWithExternalOAuth(params[0], params[1], params[2], params[3]);
            } catch (TimeoutException timeexc) {
// Gestione sta TimeoutException dentro un try-catch per gestire il timeout
                timeexc.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // user sees the error toast.
                cancel(true);
            } catch (IOException | JSONException e) {
                cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs for every API failure caught in doInBackground; it also closes the progress
            // dialog.
            Toast toast = Toast.makeText(activity, R.string.erroreoper, Toast.LENGTH_LONG);
            toast.show();
            try {
                pd.dismiss();
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null response without an exception only dismisses the dialog and shows no message.
            if (loginResponse != null) {
                try {
                    // Status 0 means success; any other status shows the generic error toast.
                    if (loginResponse.getStatus() == 0) {
//tutto ok
                        String access_token = loginResponse.getData().getAccess_token();
                        // Decides below whether the user goes to the main screen or to
                        // configuration.
                        boolean alreadyRegistered = loginResponse.getAdditinalData().isAlreadyRegistered();

                        if (access_token != null && cont != null) {
//Login successful
                            final Account account = new Account(loginResponse.getData().getUserData().getEmail(), "it.evvaria.activity");

                            // The account is named by the user's email with type
                            // "it.evvaria.activity" and stores an empty password. The access
                            // token is kept under the type "bearer".
                            accountManager.addAccountExplicitly(account, "", null);
                            accountManager.setAuthToken(account, "bearer", loginResponse.getData().getAccess_token());

                            // Passes the login response and the activity to AccountHelper to store
                            // further data on the same account.
                            AccountHelper.storeLoginData(accountManager, account, loginResponse);
                            AccountHelper.storeActivityData(accountManager, account, activity);
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("EVVARIA", MODE_PRIVATE);
                            final String[] permissions = new String[]{android.Manifest.permission.READ_PHONE_STATE};
                            // Below Android M permissions are granted at install, so no runtime
                            // check is needed there.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                                // Uses the default serial executor, while the permission and
                                // activity-result paths use the thread pool.
                                new LinkDeviceTask().execute();
                            } else {
                                // The answer arrives in onRequestPermissionsResult under code 30,
                                // which then starts LinkDeviceTask.
                                activity.requestPermissions(permissions, 30);
                            }
                            // Already registered users skip configuration; the flag set here makes
                            // onCreate route later launches to Main_mybees.
                            if (alreadyRegistered) {
                                sharedPreferences.edit().putBoolean("configurazione_completata", true).apply();
                                sharedPreferences.edit().putInt("indice", 2).apply();
                                Intent intent = new Intent(activity, Main_mybees.class);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                activity.finish();
                            } else {
                                // New users are marked as registered and sent to
                                // Configuration_Activity to finish setup.
                                sharedPreferences.edit().putBoolean("registrazione_done", true).apply();
                                Intent intent = new Intent(activity, Configuration_Activity.class);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                activity.finish();
                            }
                        } else {
                            Toast toast = Toast.makeText(activity, R.string.erroreoper, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(activity, R.string.erroreoper, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Dismissal runs on every onPostExecute path, including the null-response case.
            try {
                pd.dismiss();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fetches device serials and stores them in the "EVVARIA" prefs. Failures leave the prefs
     * unchanged and show nothing.
     */
    private static class LinkDeviceTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground, read in onPostExecute; stays null when the call fails.
         */
        LinkDevice device;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ApiClient apiClient = new ApiClient(activity);
                // The second argument is the negation of "isAuthorized", so it is true when that
                // preference was never stored.
                device = (LinkDevice) apiClient.linkDevice(null, !activity.getSharedPreferences("EVVARIA", MODE_PRIVATE).getBoolean("isAuthorized", false));
            } catch (TimeoutException timeexc) {
// Gestione sta TimeoutException dentro un try-catch per gestire il timeout
                timeexc.printStackTrace();
                cancel(true);
            } catch (IOException | NullPointerException | JSONException e) {
                // Cancelling skips onPostExecute, and onCancelled adds nothing beyond super, so
                // failures are silent.
                cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                if (device != null) {
                    SharedPreferences prefs = activity.getSharedPreferences("EVVARIA", MODE_PRIVATE);
                    // Each serial is written through its own editor; a missing data object throws
                    // and is swallowed by the catch below.
                    prefs.edit().putString("defaultGateSerial", device.getData().getDefaultGateSerial()).apply();
                    prefs.edit().putString("beeAppSerial", device.getData().getBeeAppSerial()).apply();
                }
            } catch (Exception ex) {

            }

        }
    }
}
