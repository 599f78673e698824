/*
 * Saves the tapped Facebook page as a new item through ApiClient and returns the server reply to
 * the calling activity. onPreExecute picks the page on the main thread, doInBackground builds the
 * request, and onPostExecute or onCancelled finishes up.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PagePublishTask extends AsyncTask<Void,Void,Void>{

	JSONObject result;
	ProgressDialog progressDialog;
	HashMap<String, Object> page;
	final PageClickListener listener;

	PagePublishTask(PageClickListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONArray sensor = null;
		JSONArray device = null;

		try{
			// Missing or non-JSON "sensor_type" and "device_type" arguments are swallowed and
			// leave sensor or device null, which is passed on as is.
			String sensor_type = listener.adapter.fragment.getArguments().getString("sensor_type");
			sensor = new JSONArray(sensor_type);
		}catch(Exception e){}

		try{
			String device_type = listener.adapter.fragment.getArguments().getString("device_type");
			device = new JSONArray(device_type);
		}catch(Exception e){}

		try {
			// page stays null when the holder had no adapter position; cancelling here routes to
			// onCancelled and its error toast.
			if(page==null){
				cancel(true);
				return null;
			}
			ApiClient api = new ApiClient(listener.adapter.activity);
			final JSONObject facebook = new JSONObject();
			facebook.put("page_id",page.get("id").toString() );
			facebook.put("page_access_token",page.get("access_token").toString());
			// The page's id and access token travel as a "facebook" JSON object, and the page name
			// is used as the item name.
			result = api.saveSmartBeeType2(0,page.get("name").toString(), facebook,false,sensor,device);
		}catch(TimeoutException e){
			e.printStackTrace();
			cancel(true);
		} catch ( NullPointerException | IOException | JSONException e) {
			e.printStackTrace();
			cancel(true);
		}
		
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Toast.makeText(listener.adapter.activity, R.string.erroreoper, Toast.LENGTH_LONG).show();
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The position is read at click time because holders are recycled; a negative position,
		// such as during a layout change, leaves page null.
		int position = listener.holder.getAdapterPosition();
		if(position>=0){
			page = listener.adapter.pages.get(position);
		}
		if(listener.adapter.activity!=null){
			progressDialog = new ProgressDialog(listener.adapter.activity);
			progressDialog.setMessage(listener.adapter.activity.getString(R.string.progress));
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if(progressDialog!=null){
			progressDialog.dismiss();
		}

		// Runs only when the task was not cancelled; the server reply goes back as the "data"
		// extra with RESULT_OK and the host activity closes.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("data", this.result.toString());
		listener.adapter.fragment.getActivity().setResult(Activity.RESULT_OK,returnIntent);
		listener.adapter.fragment.getActivity().finish();
	}

}
