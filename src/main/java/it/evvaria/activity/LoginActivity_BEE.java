/*
 * Collects credentials for email/password, Google or Facebook sign-in, sends them to the server
 * through ApiClient, and on success stores the result as an Android account of type
 * it.evvaria.activity before finishing with RESULT_OK. Password login runs through attemptLogin
 * and PasswordLoginTask, which swaps the form for a progress view. Google and Facebook results
 * both arrive in onActivityResult and are passed as a four-string array to SocialLoginTask. The
 * static currentActivity, set in onCreate, is the context SocialLoginTask uses for its API client,
 * preferences, toasts and finish call.
 */
package it.evvaria.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import com.cynodex.auth.AccountHelper;

import it.evvaria.api.ApiClient;
import it.evvaria.model.Login;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password, Google or Facebook.
 */
public class LoginActivity_BEE extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Last instance that ran onCreate; SocialLoginTask reads it for its context, preferences,
     * toasts, result and finish call.
     */
    static Activity currentActivity;
    GoogleApiClient apiClient;
    /**
     * The running password login, if any.
     */
    private PasswordLoginTask loginTask = null;

    // UI references.
    private TextInputLayout emailLayout,passwordLayout;
    private EditText emailField,passwordField;
    private View loginStatus;
    private TextView loginStatusMessage;
    // Facebook login callbacks
    private CallbackManager callbackManager;
    /**
     * Snapshot of the form values taken in attemptLogin; PasswordLoginTask sends these, not the
     * live field contents.
     */
    private String email,password;
    private View loginForm;
    private AccountManager accountManager;

    /**
     * Pops the view in: it starts at scale zero and, after a 500 ms delay, grows to full size over
     * 300 ms with an overshoot that briefly passes 1.0.
     */
    private void showView(View image)
    {
        image.setVisibility(View.VISIBLE);
        image.setScaleX(0.0F);
        image.setScaleY(0.0F);

        ViewCompat.animate(image).scaleX(1.0F).scaleY(1.0F)
                .setInterpolator(new OvershootInterpolator())
                .setDuration(300L)
                .setStartDelay(500L)
                .setListener(null).start();
        image.clearAnimation();

    }

    /**
     * Request code 9002 is the one launchGoogleSignIn uses. A failed Google result is dropped
     * without feedback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9002) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();

                // Both the ID token and the server auth code are available because the sign-in
                // options built in onCreate request them.
                String id = acct.getIdToken();
                String authcode = acct.getServerAuthCode();
                String timezone = TimeZone.getDefault().getID();
                // The order network, token, time zone, auth code matches the indexes read in
                // SocialLoginTask.doInBackground.
                String[] loginParams = new String[]{"google2", id,  timezone, authcode};
                 SocialLoginTask task = new SocialLoginTask(currentActivity);
                task.execute(loginParams);
            }
        }
        // Every result, Google ones included, is also passed to the Facebook callback manager;
        // this is how the Facebook login started from authButton reaches the callback registered
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void launchGoogleSignIn() {
        Intent signInIntent =
                Auth.GoogleSignInApi.getSignInIntent(apiClient);

        // 9002 must stay equal to the request code checked in onActivityResult.
        startActivityForResult(signInIntent, 9002);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);
        // Counts the accounts this screen has already created; with three or more the screen shows
        // a toast and closes.
        int count = AccountManager.get(this).getAccountsByType("it.evvaria.activity").length;


            if (count >= 3) {
                String message = "Only three account allowed";
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                // finish does not return from onCreate, so the setup below still runs before the
                // activity closes.
                this.finish();

            }


        // The Facebook SDK is initialized before the callback manager is created and the login
        // callback is registered below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        accountManager = AccountManager.get(this);
        // Keeps touches outside the dialog-style layout from closing the screen.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_layout_dialog);
        currentActivity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View img = findViewById(R.id.logo_w);
        showView(img);
        // Asks Google for an ID token and a server auth code for the same server client id, plus
        // read-only calendar access, email and profile; false means the user is not forced through
        // consent again to get a refresh token.
        GoogleSignInOptions gso =new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestServerAuthCode(getString(R.string.server_client_id), false)
                .requestScopes(new Scope("https://www.googleapis.com/auth/calendar.readonly"))
                .requestEmail()
                .requestProfile()
                .build();


        apiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // On success the Facebook access token becomes the second login parameter and the
        // auth-code slot is null. Cancel and error do nothing, so the form simply stays open.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        TimeZone tz = TimeZone.getDefault();
                        String[] loginParams = new String[]{"facebook", loginResult.getAccessToken().getToken(), tz.getID(),null};
                        SocialLoginTask task = new SocialLoginTask(currentActivity);
                        task.execute(loginParams);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });




        // Set up the login form.
        email = getIntent().getStringExtra("com.example.android.authenticatordemo.extra.EMAIL");
        emailField = (EditText) findViewById(R.id.email);
        // An absent extra gives null, which leaves the field empty.
        emailField.setText(email);
        emailLayout = (TextInputLayout) findViewById(R.id.TextInputLayout_email);
        final Switch rem =(Switch)findViewById(R.id.switch1);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the custom login action and IME_NULL, as sent by the Enter key, submit the
                // form; returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        passwordLayout = (TextInputLayout)findViewById(R.id.TextInputLayout_password);
        loginForm = findViewById(R.id.login_form);
        loginStatus = findViewById(R.id.login_status);
        loginStatusMessage = (TextView) findViewById(R.id.login_status_message);
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The switch appears only once the email contains one specific domain, and no
                // branch hides it again.
                if(emailField.getText().toString().contains("@beessmart.com")){
                    rem.setVisibility(View.VISIBLE);


                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        emailField.addTextChangedListener(watcher);
        rem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {

                // The switch state is stored as the amb flag in the EVVARIA preferences; commit
                // writes it synchronously before the handler returns.
                SharedPreferences prefs = getSharedPreferences("EVVARIA",
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("amb", isChecked);
                editor.commit();

            }
        });
        findViewById(R.id.sign_in_button_g).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInWithGoogle();
            }

        });
        findViewById(R.id.authButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get permissions from the user
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity_BEE.this, Arrays.asList("public_profile", "user_friends"));

            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = getSharedPreferences("EVVARIA",
                        MODE_PRIVATE);
                // Defaults amb to true only when it was never set, so a choice made with the
                // switch is kept.
                if(!prefs.contains("amb")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("amb", true);
                    editor.commit();
                }

                        attemptLogin();
            }
        });
        findViewById(R.id.resetpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alt_resetpass = new AlertDialog.Builder(LoginActivity_BEE.this);
                alt_resetpass.setTitle(R.string.reset_pass);

                // The dialog has its own layout, so its email field is separate from the login
                // form's field.
                View v = getLayoutInflater().inflate(R.layout.rec_pass_layout, null);
                alt_resetpass.setView(v);
                final EditText emailInput = (EditText) v.findViewById(R.id.editText1);

                alt_resetpass.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // An empty address only marks the field and sends no request.
                        if(TextUtils.isEmpty(emailInput.getText())){
                            emailInput.setError(getString(R.string.noempty));
                        } else {
                            emailInput.setError(null);
                            // Runs the restore request off the main thread. On any of the caught
                            // errors, cancel(true) routes the result to onCancelled, which shows a
                            // network error, instead of onPostExecute.
                            new AsyncTask<Void,Void,Void>(){
                                JSONObject jo;
                                @Override
                                protected Void doInBackground(Void... params) {
                                    ApiClient ws = new ApiClient(LoginActivity_BEE.this);
                                    try {
                                        jo = ws.requestPasswordRestore(emailInput.getText().toString());
                                        return null;
                                    } catch (TimeoutException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    cancel(true);
                                    return null;
                                }

                                @Override
                                protected void onCancelled() {
                                    super.onCancelled();
                                    Toast.makeText(LoginActivity_BEE.this,R.string.neterror,Toast.LENGTH_LONG).show();

                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    try {
                                        // Only status -4 is treated as failure; any other value
                                        // shows the confirmation message. A reply without a status
                                        // field also ends in the error toast.
                                        int status = jo.getInt("status");
                                        if((status!=-4)) {
                                            AlertDialog.Builder alt_resetpass = new AlertDialog.Builder(LoginActivity_BEE.this);
                                            alt_resetpass.setMessage(R.string.msgafterresetpass);
                                            alt_resetpass.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            });
                                            alt_resetpass.create().show();

                                        } else {

                                            Toast.makeText(LoginActivity_BEE.this,R.string.erroreoper,Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(LoginActivity_BEE.this,R.string.erroreoper,Toast.LENGTH_LONG).show();
                                    }
                                }
                            }.execute();

                        }
                    }
                });

                alt_resetpass.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alt_resetpass.create().show();
            }
        });

    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    public void signInWithGoogle() {
        launchGoogleSignIn();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Only one password login may run at a time; loginTask is cleared in onPostExecute and
        // onCancelled.
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        emailLayout.setError(null);
        passwordLayout.setError(null);

        // Store values at the time of the login attempt.
        email = emailField.getText().toString();
        password = passwordField.getText().toString();

        // All checks run even after one fails, so every invalid field shows its error at once.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (password.length() < 3) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!email.contains("@")) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginStatusMessage.setText(R.string.login_progress_signing_in);
            // The form is hidden before the task starts; the task's onPostExecute or onCancelled
            // shows it again.
            showProgress(true);
            loginTask = new PasswordLoginTask();
            loginTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Where the ViewPropertyAnimator APIs are available, fade the
        // progress view and the form into each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made visible before fading so the fade itself can be seen. The end
            // listeners then set the final visibility, so the hidden view no longer takes space or
            // touches.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginStatus.setVisibility(View.VISIBLE);
            loginStatus.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            loginForm.setVisibility(View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            // Fallback for older API levels: switches visibility at once with no fade.
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class PasswordLoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays null when the request throws, so doInBackground returns false in that case.
         */
        Login login =null;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // Each exception calls cancel(true), so AsyncTask runs onCancelled instead of
                // onPostExecute, which hides the progress view without showing any field error.
                ApiClient ws = new ApiClient(LoginActivity_BEE.this);

                login = ws.login(email,password);

            } catch (TimeoutException e) {
                e.printStackTrace();
                cancel(true);
            } catch (IOException e) {
                cancel(true);
                e.printStackTrace();
            } catch (JSONException e) {
                cancel(true);

                e.printStackTrace();
            }catch (NullPointerException e) {
                cancel(true);

                e.printStackTrace();
            }
            if(login!=null)
                return true;
            else
                return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new attempt can start whatever the outcome.
            loginTask = null;
            showProgress(false);

            if (success) {


                // Only status 0 with a non-null access token creates an account; any other reply
                // falls through and shows the server's error text on both fields.
                if (login.getStatus() == 0 ) {
                    emailLayout.setError(null);
                    passwordLayout.setError(null);
                    String token = login.getData().getAccess_token();
                    if (token != null) {

                        SharedPreferences prefs = getSharedPreferences("EVVARIA",
                                Context.MODE_PRIVATE);
                        // The account name and stored password come from the fields as they are
                        // now, and the token is saved under the bearer token type.
                        Account account = new Account(emailField.getText().toString(), "it.evvaria.activity");
                        accountManager.addAccountExplicitly(account, passwordField.getText().toString(), null);
                        accountManager.setAuthToken(account, "bearer", login.getData().getAccess_token());
                        AccountHelper.saveLoginData(accountManager, account,login);
                        AccountHelper.configureAccount(accountManager, account,LoginActivity_BEE.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Marks setup as done in EVVARIA; SocialLoginTask sets the same flag only
                        // for users the server reports as already registered.
                        editor.putBoolean("configurazione_completata",true);
                        editor.commit();
                        Intent intent = new Intent();
                        intent.putExtra("user", email);
                        intent.putExtra("token", login.getData().getAccess_token());

                        intent.putExtra("pass", password);
                        // The caller receives RESULT_OK with no data intent.
                        setResult(RESULT_OK);
                        AppUtils.hideKeyboard(LoginActivity_BEE.this);
                        finish();
                        return;
                    }
                }
                    emailLayout.setError(login.getError());
                    passwordLayout.setError(login.getError());

            } else {

                    // Reached when the request finished but returned no Login object.
                    passwordLayout.setError(getString(R.string.error_incorrect_password));
                    passwordField.requestFocus();



            }
        }

        @Override
        protected void onCancelled() {
            // Clears the running-task guard and brings back the form after a failed request.
            loginTask = null;
            showProgress(false);
        }
    }
    /**
     * Sends a social token to the server and, on success, creates the same kind of account as the
     * password login, with an empty password and the email from the server's reply. Input is the
     * array network, token, time zone, server auth code.
     */
    public class SocialLoginTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        Login login;
        Context context;
        SocialLoginTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.progress));
            try {
                // A failure to show the dialog is ignored so the login still runs.
                progressDialog.show();
            } catch (Exception e) {}
        }

        @Override
        protected Void doInBackground(String... params) {
            //params[0] network, [1] token, [2] time zone, [3] server auth code

            try {
                ApiClient ws = new ApiClient((LoginActivity_BEE.currentActivity));
                login = ws.loginWithExternalOAuth(params[0], params[1], params[2],params[3]);

            } catch (TimeoutException e) {
                e.printStackTrace();
                cancel(true);
            } catch (SocketTimeoutException se) {
                cancel(true);
                se.printStackTrace();
            } catch (IOException e) {
                cancel(true);
                e.printStackTrace();
            } catch (JSONException e) {
                cancel(true);

                e.printStackTrace();
            }catch (NullPointerException e) {
                cancel(true);

                e.printStackTrace();
            }


            // The outcome is carried in the login field; a caught error cancels the task, so
            // onCancelled runs instead of onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (login != null) {
                try {
                    String token = login.getData().getAccess_token();
                    // Any failure while reading the reply, such as a missing data section, goes to
                    // the catch below and shows the generic error.
                    boolean alreadyRegistered = login.getAdditinalData().isAlreadyRegistered();
                    if (token != null && context != null) {

                        Account account = new Account(login.getData().getUserData().getEmail(), "it.evvaria.activity");
                        accountManager.addAccountExplicitly(account, "", null);
                        accountManager.setAuthToken(account, "bearer", login.getData().getAccess_token());
                        AccountHelper.saveLoginData(accountManager, account, login);
                        AccountHelper.configureAccount(accountManager, account,LoginActivity_BEE.this);
                        SharedPreferences prefs = LoginActivity_BEE.currentActivity.getSharedPreferences("EVVARIA",
                                Context.MODE_PRIVATE);
                        // Only users the server already knew get the setup flag; both branches
                        // return RESULT_OK and close the screen.
                        if(alreadyRegistered) {
                            prefs.edit().putBoolean("configurazione_completata", true).apply();
                            LoginActivity_BEE.currentActivity.setResult(RESULT_OK);
                            LoginActivity_BEE.currentActivity.finish();

                        }
                        else
                        {
                            LoginActivity_BEE.currentActivity.setResult(RESULT_OK);

                            LoginActivity_BEE.currentActivity.finish();

                        }


                    } else {
                        // Reached when the reply has no token or the task has no context.
                        Toast.makeText(LoginActivity_BEE.currentActivity, R.string.erroreoper, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    Toast.makeText(LoginActivity_BEE.currentActivity, R.string.erroreoper, Toast.LENGTH_LONG).show();
                }

            } else
                Toast.makeText(LoginActivity_BEE.currentActivity , R.string.erroreoper, Toast.LENGTH_LONG).show();
            try {

                // Runs on every path so the dialog never stays open; errors from dismissing, for
                // example after the window is gone, are ignored.
                progressDialog.dismiss();
            } catch (Exception e) {

            }
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs instead of onPostExecute after a caught error and shows the same generic
            // message.
            Toast.makeText(LoginActivity_BEE.currentActivity , R.string.erroreoper, Toast.LENGTH_LONG).show();
            try {

                progressDialog.dismiss();
            } catch (Exception e) {

            }


        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow hides the keyboard and closes the screen without setting a
        // result.
        if (item.getItemId() == android.R.id.home) {

            AppUtils.hideKeyboard(LoginActivity_BEE.this);

            finish();
        }

        return super.onOptionsItemSelected(item);
    }


}
