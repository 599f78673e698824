/*
 * Background task started by the type-4 dialog's OK button. It posts the typed text to the
 * endpoint named by the launching intent's extras and reports the response as a toast.
 */
package it.evvaria.activity;

import android.os.AsyncTask;
import android.widget.Toast;

import it.evvaria.api.ApiClient;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class Confirm_Push$3$1 extends AsyncTask<Void, Void, Void> {
	final  Confirm_Push$3 clickListener;

	Confirm_Push$3$1(Confirm_Push$3 clickListener) {
		this.clickListener = clickListener;
	}

	JSONObject result;
	@Override
	protected Void doInBackground(Void... voids) {

		ApiClient api = new ApiClient(
				clickListener.activity);

		
		try {
			// Sends the method, dati and inputName extras together with the EditText's current
			// text. Each listed exception falls through to cancel, which shows the connection
			// error toast instead of running onPostExecute.
			result = api.postToEndpoint(
					clickListener.activity.getIntent().getStringExtra("method"),clickListener.activity.getIntent().getStringExtra("dati"), clickListener.activity.getIntent().getStringExtra("inputName"), clickListener.inputField.getText().toString());
			return null;

		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.cancel(true);
		return null;

	}

	protected void onPostExecute(Void voids) {
		super.onPostExecute(voids);
		
		try {
			// A status of -5 shows the response's error string; any other status shows its data
			// string.
			if (result
					.getInt("status") == -5) {

				Toast.makeText(
						clickListener.activity,
						result.getString("error"),
						Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(
						clickListener.activity,
						result.getString("data"),
						Toast.LENGTH_LONG)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Toast.makeText(
				clickListener.activity,
				R.string.connectionerror,
				Toast.LENGTH_LONG)
				.show();
	}
}
