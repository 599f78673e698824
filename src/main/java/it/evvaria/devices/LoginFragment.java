/*
 * Validates the e-mail form and, when it passes, runs LoginTask. On success LoginTask chains into
 * LinkDeviceTask, which stores serials and flags in the EVVARIA preferences and replaces the host
 * with the next screen. The loginTask field blocks a second login while one runs and is cleared in
 * both outcomes of the task. showProgress cross-fades the form and the progress view; it is called
 * with true before the request and with false on every failure path. The reset-password dialog
 * runs its own task, separate from the login.
 */
package it.evvaria.devices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.cynodex.auth.AccountHelper;

import it.evvaria.activity.Configuration_Activity;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.activity.Richiedi_Activity;
import it.evvaria.activity.Wizard_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.model.LinkDevice;
import it.evvaria.model.Login;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in page of the wizard (page 1). E-mail and password go to ApiClient.login; Google and
 * Facebook go through Wizard_Activity, which holds their callbacks. A successful login stores the
 * account as Wizard_Activity's social sign-in does, links this device, then opens Main_mybees
 * (already registered) or Configuration_Activity. It also offers the password reset and the
 * request to authorize this device (Richiedi_Activity).
 */
public class LoginFragment extends Fragment {
    private EditText emailField, passwordField;
    private TextInputLayout emailLayout, passwordLayout;
    private View progressView, formView;
    /**
     * Non-null only while a login request is running. attemptLogin returns early while it is set,
     * and both onCancelled and onPostExecute clear it.
     */
    private LoginTask loginTask;

    /**
     * Both views are made visible first so either can fade. At the end of each animation the
     * hidden one becomes GONE, so it takes no space and gets no touches. An exception, such as
     * getResources failing once the fragment is detached, is printed and the views are left as
     * they are.
     */
    private void showProgress(final boolean show) {
        try {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            progressView.setVisibility(View.VISIBLE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            formView.setVisibility(View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.login_fragment, container, false);
        // Keeps the keyboard closed when the page appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        emailField = (EditText) rootView.findViewById(R.id.email);
        passwordField = (EditText) rootView.findViewById(R.id.password);
        emailLayout = (TextInputLayout) rootView.findViewById(R.id.TextInputLayout_email);
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.TextInputLayout_password);
        progressView = rootView.findViewById(R.id.login_status);
        formView = rootView.findViewById(R.id.login_form);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the layout's custom action id and IME_NULL (the Enter key of a hardware
                // keyboard) submit the form. Other actions return false and get the default
                // handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // Google sign-in and its result are handled by the host, Wizard_Activity.
        rootView.findViewById(R.id.sign_in_button_g).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Wizard_Activity) getActivity()).signIn();
            }
        });

        // Wizard_Activity registered the Facebook callback, so the result reaches its LoginTask.
        rootView.findViewById(R.id.authButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests only the two read permissions listed here.
                LoginManager.getInstance()
                        .logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "user_friends"));
            }
        });

        rootView.findViewById(R.id.resetpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPasswordDialog();
            }
        });

        rootView.findViewById(R.id.richiedi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Richiedi_Activity.class));
            }
        });

        return rootView;
    }

    /**
     * Checks the form; when it is valid, signs in with LoginTask.
     */
    void attemptLogin() {
        // A second tap or Enter while a login runs is ignored, so only one LoginTask exists at a
        // time.
        if (loginTask != null) {
            return;
        }
        // Errors from the previous attempt are cleared, so only the current problems show.
        emailLayout.setError(null);
        passwordLayout.setError(null);

        String email = emailField.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces are part of it, unlike the
        // e-mail.
        String password = passwordField.getText().toString();
        View focusView = null;

        // The password is checked before the e-mail, so when both fail, focus ends on the e-mail
        // field while both errors stay shown.
        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.error_field_required));
            focusView = passwordField;
        } else if (password.length() < 3) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
        }

        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(R.string.error_field_required));
            focusView = emailField;
        } else if (!email.contains("@")) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // The keyboard is hidden and the form swapped for the progress view before the task
            // starts, so no second submit can be typed while it runs.
            AppUtils.hideKeyboard(getActivity());
            showProgress(true);
            loginTask = new LoginTask(getActivity(), email, password);
            loginTask.execute();
        }
    }

    /**
     * Asks for an e-mail and sends the password reset request for it.
     */
    void showResetPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reset_pass);
        View view = getActivity().getLayoutInflater().inflate(R.layout.rec_pass_layout, null);
        builder.setView(view);
        final EditText mailField = (EditText) view.findViewById(R.id.editText1);
        // Prefilled with whatever is in the login e-mail field, which may be empty.
        mailField.setText(emailField.getText());
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty input shows a toast and sends nothing; otherwise the trimmed address is
                // sent.
                if (TextUtils.isEmpty(mailField.getText())) {
                    Toast.makeText(getActivity(), R.string.noempty, Toast.LENGTH_LONG).show();
                } else {
                    new ResetPasswordTask(getActivity(), mailField.getText().toString().trim()).execute();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * POSTs /public/requestpasswordrestore. Any status other than -4 means the e-mail was sent.
     */
    static class ResetPasswordTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * The class is static and keeps only the activity, so it doesn't depend on this fragment
         * staying attached.
         */
        final Activity activity;
        final String email;

        ResetPasswordTask(Activity activity, String email) {
            this.activity = activity;
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                return new ApiClient(activity).requestPasswordRestore(email);
            } catch (TimeoutException | IOException | JSONException e) {
                e.printStackTrace();
                // A network or parse failure cancels the task, so onCancelled shows the network
                // error toast and onPostExecute doesn't run.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(activity, R.string.neterror, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            try {
                // A response with no int status, or a null one, throws here. The exception is
                // caught and only printed, so no message appears.
                if (response.getInt("status") != -4) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.msgafterresetpass);
                    builder.setPositiveButton(R.string.confirm, null);
                    builder.create().show();
                } else {
                    Toast.makeText(activity, R.string.erroreoper, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * REST login. On status 0 the account is added (with its password) and made the active one,
     * then LinkDeviceTask runs and opens the next screen.
     */
    class LoginTask extends AsyncTask<Void, Void, Login> {
        final Activity activity;
        final String email, password;

        LoginTask(Activity activity, String email, String password) {
            this.activity = activity;
            this.email = email;
            this.password = password;
        }

        @Override
        protected Login doInBackground(Void... voids) {
            try {
                // Runs the e-mail and password login off the main thread; the result goes to
                // onPostExecute unless a caught exception cancels the task.
                return new ApiClient(activity).login(email, password);
            } catch (TimeoutException | IOException | JSONException | NullPointerException e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cleared first, so the user can try again after the connection error.
            loginTask = null;
            showProgress(false);
            Toast.makeText(activity, R.string.connectionerror, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(Login login) {
            super.onPostExecute(login);
            loginTask = null;
            // A null result that got this far means login returned null without throwing. It is
            // shown as wrong credentials and the form comes back.
            if (login == null) {
                showProgress(false);
                passwordLayout.setError(activity.getString(R.string.error_incorrect_password));
                passwordField.requestFocus();
                return;
            }
            // Status 0 is not enough on its own: data and its access token must both be present.
            // Otherwise the server's error text, or the generic wrong-password text, goes under
            // the password field.
            if (login.getStatus() != 0 || login.getData() == null || login.getData().getAccess_token() == null) {
                showProgress(false);
                passwordLayout.setError(login.getError() != null ? login.getError() : activity.getString(R.string.error_incorrect_password));
                passwordField.requestFocus();
                return;
            }
            // The account is named by the e-mail the server returns when there is one, otherwise
            // by the typed e-mail.
            String name = email;
            if (login.getData().getUserData() != null && login.getData().getUserData().getEmail() != null) {
                name = login.getData().getUserData().getEmail();
            }
            AccountManager accountManager = AccountManager.get(activity);
            Account account = new Account(name, "it.evvaria.activity");
            // The password, the "bearer" token and the helper's login and activity data are all
            // written before LinkDeviceTask starts, so they exist when that task runs.
            accountManager.addAccountExplicitly(account, password, null);
            accountManager.setAuthToken(account, "bearer", login.getData().getAccess_token());
            AccountHelper.storeLoginData(accountManager, account, login);
            AccountHelper.storeActivityData(accountManager, account, activity);
            // A reply without additionalData comes from an existing account, which this login is.
            boolean alreadyRegistered = login.getAdditinalData() == null || login.getAdditinalData().isAlreadyRegistered();
            // The progress view stays up; LinkDeviceTask ends the flow by opening the next screen
            // and finishing the host.
            new LinkDeviceTask(activity, alreadyRegistered).execute();
        }
    }

    /**
     * REST linkdevice for the new session; stores the gate and app serials, then opens the main
     * screen or the setup, even when the link failed (Main_mybees links again when it starts).
     */
    static class LinkDeviceTask extends AsyncTask<Void, Void, Object> {
        /**
         * The class is static and keeps only the activity and the flag, so it still works if this
         * fragment is detached before it finishes.
         */
        final Activity activity;
        final boolean alreadyRegistered;

        LinkDeviceTask(Activity activity, boolean alreadyRegistered) {
            this.activity = activity;
            this.alreadyRegistered = alreadyRegistered;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                // The second argument is the negation of the stored isAuthorized flag: false when
                // the flag is true, and true when it is false or was never written.
                return new ApiClient(activity).linkDevice(null, !activity.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("isAuthorized", false));
            } catch (TimeoutException | IOException | JSONException | NullPointerException e) {
                // Failures are only printed and the task returns null, so onPostExecute still runs
                // and moves on to the next screen.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            SharedPreferences prefs = activity.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
            // A Link_Error (401 or a refused link) stores nothing.
            if (result instanceof LinkDevice && ((LinkDevice) result).getData() != null) {
                LinkDevice device = (LinkDevice) result;
                prefs.edit().putString("defaultGateSerial", device.getData().getDefaultGateSerial())
                        .putString("beeAppSerial", device.getData().getBeeAppSerial()).apply();
            }
            Intent intent;
            if (alreadyRegistered) {
                // A registered user skips setup: the setup is marked complete and "indice" is set
                // to 2 before Main_mybees opens.
                prefs.edit().putBoolean("configurazione_completata", true).putInt("indice", 2).apply();
                intent = new Intent(activity, Main_mybees.class);
            } else {
                // A new user is marked as registered and sent to Configuration_Activity to finish
                // setup.
                prefs.edit().putBoolean("registrazione_done", true).apply();
                intent = new Intent(activity, Configuration_Activity.class);
            }
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // The host is finished after the next screen starts, so Back doesn't return to the
            // login page.
            activity.finish();
        }
    }
}
