/*
 * Sign-up screen: checks the name, surname, email and password fields, registers the account
 * through ApiClient in RegisterTask, and on success stores it in AccountManager, marks
 * registration done, opens Configuration_Activity, starts LinkDeviceTask and finishes the host
 * activity. The Facebook and Google buttons hand off to LoginManager and to
 * Wizard_Activity.signIn, so Google sign-in needs a Wizard_Activity host. showProgress swaps the
 * form for a spinner while the tasks run. LinkDeviceTask holds its own activity reference because
 * the host finishes right after starting it, then saves the gate and app serials the server
 * returns.
 */
package it.evvaria.devices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import it.evvaria.activity.Configuration_Activity;
import it.evvaria.activity.R;
import it.evvaria.activity.Wizard_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.model.LinkDevice;
import it.evvaria.model.Signin;
import it.evvaria.model.User;
import it.evvaria.utils.AppUtils;
import com.cynodex.auth.AccountHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class RegistrationFragment extends Fragment {
    EditText nameField, surnameField, emailField, passwordField, confirmPasswordField;
    /**
     * Written on each register click: the name check sets it true or false and the surname check
     * can only set it false, so no stale value carries over between clicks.
     */
    boolean formValid = true;
    private TextInputLayout nameLayout, surnameLayout, emailLayout, passwordLayout, confirmPasswordLayout;
    private View progressView, formView;

    final int initialCount = 2;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        try {

            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // The system's short animation duration, shared by both fades so they stay in
                // step.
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
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_registrati_, container, false);
        // The keyboard is not opened when the form appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        nameField = (EditText) rootView.findViewById(R.id.editText2);
        surnameField = (EditText) rootView.findViewById(R.id.editText1);
        nameLayout = (TextInputLayout) rootView.findViewById(R.id.tf_name);
        surnameLayout = (TextInputLayout) rootView.findViewById(R.id.tl_name);
        emailLayout = (TextInputLayout) rootView.findViewById(R.id.t_mail);
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.t_pass);
        confirmPasswordLayout = (TextInputLayout) rootView.findViewById(R.id.t_cpass);

        emailField = (EditText) rootView.findViewById(R.id.editText_mail);
        progressView = rootView.findViewById(R.id.login_status);
        formView = rootView.findViewById(R.id.login_form);
        TextView tc = (TextView) rootView.findViewById(R.id.textView2);
        // Makes links inside this TextView respond to taps.
        tc.setMovementMethod(LinkMovementMethod.getInstance());

        Button facebookButton = (Button) rootView.findViewById(R.id.authButton);
        Button googleButton = (Button) rootView.findViewById(R.id.sign_in_button_g);

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts Facebook login asking for the public_profile and user_friends read
                // permissions.
                LoginManager.getInstance()
                        .logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "user_friends"));
            }
        });


        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Wizard_Activity) getActivity()).signIn();

            }
        });

        passwordField = (EditText) rootView.findViewById(R.id.editText_pass);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.editText_cpass);

        Button buttonReg = (Button) rootView.findViewById(R.id.buttonreg);
        buttonReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String pass = new String(passwordField.getText().toString());
                String confirmpass = new String(confirmPasswordField.getText().toString());
                // At least 8 characters, only ASCII letters and digits, with one lowercase, one
                // uppercase and one digit; "Abcdef12" matches, while "abcdef12" (no uppercase) and
                // "Abcdef1!" (a symbol) do not.
                final Pattern pattern = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{8,}$");
                Pattern patternmail = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                Matcher matcher = pattern.matcher(pass);
                Matcher matcher2 = pattern.matcher(confirmpass);
                Matcher matcherMail = patternmail.matcher(emailField.getText());
                // Name and surname errors are set without returning, while a bad email returns at
                // once, so password errors only appear once the email is valid.
                if (TextUtils.isEmpty(nameField.getText())) {
                    nameLayout.setError(getString(R.string.error_field_required));
                    formValid = false;
                } else {
                    nameLayout.setError(null);
                    formValid = true;
                }

                if (TextUtils.isEmpty(surnameField.getText())) {
                    surnameLayout.setError(getString(R.string.error_field_required));
                    formValid = false;
                } else {
                    surnameLayout.setError(null);
                }

                if (matcherMail.matches()) {
                    emailLayout.setError(null);
                } else {
                    if (TextUtils.isEmpty(emailField.getText())) {
                        emailLayout.setError(getString(R.string.error_field_required));
                    } else {
                        emailLayout.setError(getString(R.string.error_invalid_email));
                    }
                    return;
                }
                // Taken only when both passwords fail the pattern; then the first test is true, so
                // only passwordLayout gets the error. If only one matches, flow goes on to the
                // equality check: "Abcdef12" with "abc" ends in the mismatch errors on both
                // layouts.
                if ((matcher.matches() || matcher2.matches(

                )) == false) {
                    if (matcher.matches() == false) {
                        passwordLayout.setError(getString(R.string.error_invalid_password));
                    } else if (matcher2.matches() == false) {
                        confirmPasswordLayout.setError((getString(R.string.error_invalid_password)));

                    }
                    return;
                } else {
                    // Registration starts only with equal passwords, a valid email and formValid;
                    // with equal passwords but a missing name or surname it returns, leaving those
                    // field errors shown.
                    if (pass.equals(confirmpass) && matcherMail.matches() && formValid) {
                        AppUtils.hideKeyboard(getActivity());
                        new RegisterTask().execute();
                    } else {
                        if (!pass.equals(confirmpass)) {
                            passwordLayout.setError(getString(R.string.error_pass));
                            confirmPasswordLayout.setError((getString(R.string.error_pass)));
                        }
                        return;

                    }
                }


            }

        });


        return rootView;
    }

    /**
     * doInBackground always returns true; failures are signalled through cancel(true), which makes
     * AsyncTask run onCancelled instead of onPostExecute.
     */
    public class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        ApiClient apiClient;
        Signin signin;

        @Override
        protected Boolean doInBackground(Void... voids) {
            return registerUser(voids);
        }

        protected Boolean registerUser(Void... voids) {

            try {
                apiClient = new ApiClient(getActivity());
                // User takes password, email, default time zone ID, language code, name and
                // surname in that order.
                User user = new User(passwordField.getText().toString(), emailField.getText().toString(), TimeZone.getDefault().getID().toString(), Locale.getDefault().getLanguage().toString(), nameField.getText().toString(), surnameField.getText().toString());

                // onRegistered reads signin without a null check; the failure paths above cancel
                // the task, so onPostExecute does not run for them.
                signin = apiClient.registerAccount(user);

            } catch (TimeoutException e) {
                e.printStackTrace();
                cancel(true);
            } catch (NullPointerException e) {
                e.printStackTrace();
                cancel(true);
            } catch (IOException e) {
                cancel(true);
                e.printStackTrace();
            } catch (JSONException e) {
                cancel(true);
                e.printStackTrace();
            }

            return true;

        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
            // Also hides the spinner directly, since the fade listener would only hide it after
            // the animation ends.
            progressView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onRegistered(success);
        }

        protected void onRegistered(Boolean success) {

            if (success) {
                emailLayout.setError(null);
                SharedPreferences prefs = getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

                // Status 0 is success; any other status is shown as the account already existing,
                // re-enabling the email field and bringing the form back.
                if (signin.getStatus() == 0) {

                    // The account is named by the email the server returns, under account type
                    // "it.evvaria.activity".
                    Account account = new Account(signin.getData().getData().getUserData().getEmail(), "it.evvaria.activity");
                    AccountManager am = AccountManager.get(getActivity());
                    // The typed password becomes the account password and the returned access
                    // token its "bearer" token; AccountHelper then stores further sign-in data and
                    // context for the same account.
                    am.addAccountExplicitly(account, passwordField.getText().toString(), null);
                    am.setAuthToken(account, "bearer", signin.getData().getData().getAccess_token());
                    AccountHelper.saveSigninData(am, account, signin);
                    AccountHelper.saveAccountContext(am, account, getActivity());


                    // The flow moves on only when the server returned an access token.
                    if (signin.getData().getData().getAccess_token() != null) {
                        prefs.edit().putBoolean("registrazione_done", true).apply();
                        startActivity(new Intent(getActivity(), Configuration_Activity.class));
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        // Created before finish(), so LinkDeviceTask captures the activity while
                        // it is still attached.
                        new LinkDeviceTask().execute();
                        getActivity().finish();

                    }
                } else {
                    emailField.setEnabled(true);
                    emailLayout.setError(getString(R.string.utenzaesistente));
                    showProgress(false);
                }
            }
        }
    }

    /**
     * Links the device with linkDevice(null, false) and stores the returned gate and app serials
     * in the EVVARIA preferences.
     */
    class LinkDeviceTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when the request fails, which saveDeviceSettings checks before writing
         * anything.
         */
        LinkDevice linkedDevice;
        // Taken when the task is made: the wizard finishes right after starting it.
        final FragmentActivity activity = getActivity();

        @Override
        protected Void doInBackground(Void... voids) {
            return linkDevice(voids);
        }

        protected Void linkDevice(Void... voids) {

            try {
                ApiClient apiClient = new ApiClient(activity);
                // The result is cast to LinkDevice.
                linkedDevice = (LinkDevice) apiClient.linkDevice(null, false);
            } catch (TimeoutException e) {
                e.printStackTrace();
                cancel(true);
            } catch (NullPointerException e) {
                e.printStackTrace();
                cancel(true);
            } catch (IOException e) {
                cancel(true);
                e.printStackTrace();
            } catch (JSONException e) {
                cancel(true);
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            saveDeviceSettings(aVoid);
        }

        @Override
        protected void onCancelled() {
            // Only calls super, so a failed link writes no preferences and shows nothing.
            super.onCancelled();
        }

        protected void saveDeviceSettings(Void aVoid) {
            // Calls AsyncTask's own empty onPostExecute, not the override above, so there is no
            // recursion.
            super.onPostExecute(aVoid);
            try {
                if (linkedDevice != null) {
                    SharedPreferences pref = activity.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
                    // Two separate synchronous commits; any exception here, such as a null data
                    // object, is swallowed so showProgress below still runs.
                    pref.edit().putString("defaultGateSerial", linkedDevice.getData().getDefaultGateSerial()).commit();
                    pref.edit().putString("beeAppSerial", linkedDevice.getData().getBeeAppSerial()).commit();
                }
            } catch (Exception e) {
            }

            // Brings the form back; showProgress catches its own exceptions.
            showProgress(false);
        }
    }
}
