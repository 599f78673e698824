package it.evvaria.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Profile;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import it.evvaria.api.ApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that sends a request for the entered email.
 */
public class Richiedi_Activity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {



	/**
	 * Field for the email to send.
	 */
	private AutoCompleteTextView emailField;

	// UI references.
    private View progressView;
    private View loginForm;
    private View emailForm;

	// Task for asking an email to server
	private EmailRequestTask requestTask = null;

	/**
	 * ADDRESS must stay at index 0, because loadEmails reads the address with getString(0).
	 */
	private interface EmailProjection{
        String[] columns = new String[]{
            Email.ADDRESS,
            Email.IS_PRIMARY
        };



    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_richiedi_);

		// Set up the form.
		emailField = (AutoCompleteTextView) findViewById(R.id.email);

		Button emailButton = (Button) findViewById(R.id.email_sign_in_button);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                attemptRequest();
			}
		});

		loginForm = findViewById(R.id.login_form);
		progressView = findViewById(R.id.login_progress);
		emailForm = findViewById(R.id.email_login_form);
	}

    private void setSuggestions(List<String> emails){
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emails);
        emailField.setAdapter(adapter);
    }
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Reads the device owner's profile data rows, keeps only email rows, and orders the
        // primary address first.
        return new CursorLoader(this, Uri.withAppendedPath(Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY), EmailProjection.columns,
                // Select only emails
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Email
                        .CONTENT_ITEM_TYPE},

                // Show primary email as first
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
	}
    //riempie i suggerimenti con le email del profilo
    public void loadEmails(Loader<Cursor> cursorLoader, Cursor cursor){
        List<String> emails = new ArrayList<>();
        // With an empty cursor, isAfterLast is already true, so the suggestion list is set empty.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            // colonna dell'indirizzo email
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }
        setSuggestions(emails);
    }

	@Override
	public void onLoadFinished(Loader loader, Object o) {
	 loadEmails(loader, (Cursor)o);
	}
	@Override
	public void onLoaderReset(Loader loader) {
	
	}

    /**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);
            // Visibility is set right away and set again at animation end. This way the final
            // state holds even if the fade is interrupted.
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
						@Override
                        public void onAnimationEnd(Animator animation) {
                            loginForm.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							progressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Attempts to perform email request.
	 */
	public void attemptRequest() {
        // Only one request runs at a time. requestTask is cleared in both onPostExecute and
        // onCancelled.
        if (requestTask != null)    return;

		// Reset errors.
		emailField.setError(null);

		// Store values at the time of the request attempt.
		String email = emailField.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			emailField.setError(getString(R.string.error_field_required));
			focusView = emailField;
			cancel = true;
		} else if (!isValidEmail(email)) {
			emailField.setError(getString(R.string.error_invalid_email));
			focusView = emailField;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't send the request and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// send the request.
			showProgress(true);
            requestTask = new EmailRequestTask(email);
            requestTask.execute((Void) null);
        }
	}

	private boolean isValidEmail(String email) {
		// The only check is for an "@", so "a@" passes and the server judges the rest.
		return email.contains("@");
	}

	/**
	 * Represents an asynchronous task that sends the email request
	 * to the server.
	 */
	public class EmailRequestTask extends AsyncTask<Void, Void, Boolean> {

		private final String email;
        JSONObject response;

		EmailRequestTask(String email) {
			this.email = email;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// API request with the entered email
			try {
                ApiClient client = new ApiClient(Richiedi_Activity.this);
                response = client.askAuthorizeDevice(email);
                // Both return paths give true. Failure is signalled only through cancel(true),
                // which routes to onCancelled instead of onPostExecute. Exception types not listed
                // here propagate.
                return true;
            } catch(TimeoutException e){
                e.printStackTrace();
                this.cancel(true);
            } catch(ClassCastException e1){
                this.cancel(true);
                e1.printStackTrace();
            } catch(IOException e2){
                this.cancel(true);
                e2.printStackTrace();
            } catch(JSONException e3){
                this.cancel(true);
                e3.printStackTrace();
            } catch(NullPointerException e4){
                this.cancel(true);
                e4.printStackTrace();
            }

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			requestTask = null;
			showProgress(false);

			try{
                // onPostExecute runs only when the task was not cancelled, so response was
                // assigned. A nonzero "status" shows the "error" text, and 0 shows the "data"
                // text.
                if(response.getInt("status") != 0){
                    Toast.makeText(Richiedi_Activity.this, response.getString("error"), Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(Richiedi_Activity.this, response.getString("data"), Toast.LENGTH_LONG).show();
                }
            } catch(JSONException e){
                e.printStackTrace();
            }

			// success is always true here, so the screen closes after any server reply, including
			// an error status.
			if(success)
                finish();
		}

		@Override
		protected void onCancelled() {
			// Clearing the task lets the user retry after a connection error.
			requestTask = null;
			showProgress(false);
			Toast.makeText(Richiedi_Activity.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
		}
	}
}
