/*
 * Drives first-run configuration. Until the saved completion flag is set, it shows the
 * configuration step fragment at the saved index; otherwise it hands over to Main_mybees. A
 * connectivity receiver registered in onCreate reacts to each regained connection by starting an
 * unlink task and then a device link task, and the link result's serials are saved to the EVVARIA
 * preferences. When a default gate serial is known, a nested task swaps the activity-wide
 * gateConsumer, closes the previous one, connects the new one and routes its messages to
 * CynoDexApplication. onDestroy unregisters the receiver, starts one more unlink and closes the
 * last consumer off the main thread.
 */
package it.evvaria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.cynodex.application.CynoDexApplication;

import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.command.GateConsumer;
import it.evvaria.model.LinkDevice;
import it.evvaria.utils.ConfigurationSteps;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Configuration_Activity extends AppCompatActivity {
	
	/**
	 * Command channel: set to null on connectivity changes, recreated in onResume, and recreated
	 * after a device load if it is still null.
	 */
	private CommandSender connection = null;
	/**
	 * Result of the last linkDevice call, written on the background thread and read in
	 * DeviceLoadTask.onPostExecute.
	 */
	LinkDevice device;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration_);
		
		
		SharedPreferences settings = getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
		// The step index is the saved "indice" value, or 0 when absent. It must lie within the
		// array getSteps returns, or the lookup throws ArrayIndexOutOfBoundsException.
		if(!settings.getBoolean("configurazione_completata", false)){
			getFragmentManager()
			.beginTransaction()
			.replace(
					R.id.frame,
					ConfigurationSteps.getSteps()[settings.getInt("indice",
							0)]).commit();
			
		}
		else{
			// When configuration is already done, the flag is written again, this activity
			// finishes, and Main_mybees starts with a fade transition.
			settings.edit()
			.putBoolean("configurazione_completata", true)
			.commit();
			this.finish();
			Intent myIntent = new Intent(this, Main_mybees.class);
			startActivity(myIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}

	
		// The receiver is registered in both branches. A failure to register is ignored, and
		// onDestroy unregisters it the same way.
		connectivityReceiver = new ConnectivityReceiver();
		try{
			registerReceiver(connectivityReceiver, new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE"));
		}
		catch(Exception e){
			
		}
	    
		
		
		
	}
	
	
	
	/**
	 * Held so onDestroy can unregister the same instance that onCreate registered.
	 */
	private ConnectivityReceiver connectivityReceiver;

	/** The last device load's consumer: the next load and onDestroy close it. */
	private GateConsumer gateConsumer;
	
	public class ConnectivityReceiver extends BroadcastReceiver {
	    /**
	     * Checks if there's an active and connected network
	     */
	    public boolean isOnline(Context con) {
	        ConnectivityManager cm = (ConnectivityManager) con
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        // With no active network, getActiveNetworkInfo returns null, which counts as offline.
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnected()) {
	            return true;
	        }
	        return false;
	    }
	    /**
	     * Receive any connectivity change and check that there's still a connectivity
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    
	         // On a regained connection the unlink task is started first and the link task second;
	         // AsyncTask's default serial executor runs them in that order. connection is cleared
	         // so the device load builds a new CommandSender.
	         if (isOnline(context)) {
	        	
	        	 try{
	        		 new ConfigSendTask().execute();
	        		 connection=null;
	        	 }
		        	catch(Exception e){
		        		
		        	}
	        	
		        
	            new DeviceLoadTask().execute();
	            
	        }
	        else{
	        	// While offline, the command channel stays null until onResume or the next
	        	// successful device load.
	        	connection=null;
	        }
	    }
	};
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		try{
			// Unregistering throws if the receiver is not registered; that exception is ignored.
			unregisterReceiver(connectivityReceiver);
		}catch(Exception e){
			
		}
		
		try{
			new ConfigSendTask().execute();
		}
		catch(Exception e){
			
		}
		
		// The field is copied to a final local so the runnable closes exactly the consumer that is
		// current at destroy time. close runs on AsyncTask's thread pool, off the main thread.
		final GateConsumer last = gateConsumer;
		if (last != null) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					last.close();
				}
			});
		}
	}
	
	
	/**
	 * Unlinks this device through ApiClient, passing the negation of the saved isAuthorized flag,
	 * so true is sent when the flag is unset. A failure cancels the task, so onCancelled shows the
	 * network error toast and onPostExecute does not run.
	 */
	public class ConfigSendTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			ApiClient api = null;

			if (Configuration_Activity.this != null) {
				api = new ApiClient(Configuration_Activity.this);
			}

			if (api != null) {
				try {
					api.unlinkDevice(
							null,
							!getSharedPreferences(
									"EVVARIA", Context.MODE_PRIVATE).getBoolean(
									"isAuthorized", false));
					return null;

				} catch (TimeoutException e) {
					this.cancel(true);
					e.printStackTrace();
					return null;
				}catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Socket timeout, IO and JSON failures all reach this cancel.
				this.cancel(true);
				return null;
			} else {
				return null;
			}
		}

		protected void onPostExecute(Void voids) {
			super.onPostExecute(voids);
		}

		@Override
		protected void onCancelled() {
		super.onCancelled();
		
		Toast.makeText(Configuration_Activity.this, R.string.neterror,
				Toast.LENGTH_LONG).show();
		}

		
	}
	
	/**
	 * Links the device through ApiClient. On success it stores the returned serials and starts a
	 * gate consumer for the default gate serial. A failed call cancels the task, so onPostExecute
	 * runs only after linkDevice has returned; this task's own onCancelled shows no toast.
	 */
	public class DeviceLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			ApiClient api = new ApiClient(
					Configuration_Activity.this);
		
			try {
				// The return value is cast to LinkDevice, and the same inverted isAuthorized flag
				// as the unlink call is passed.
				device = (LinkDevice) api.linkDevice(null,	!getSharedPreferences(
						"EVVARIA", Context.MODE_PRIVATE).getBoolean(
						"isAuthorized",false));
				return null;

			} catch (TimeoutException e) {
				this.cancel(true);
				e.printStackTrace();
				return null;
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

			if (device != null && Configuration_Activity.this!=null) {

				SharedPreferences preferences = getSharedPreferences(
						"EVVARIA", Context.MODE_PRIVATE);
				

				// Both serials are saved only when the response carries data; otherwise the values
				// saved earlier stay in place.
				if(device.getData()!=null){
					
					preferences.edit()
					.putString("defaultGateSerial",
							device.getData().getDefaultGateSerial()).commit();
					
					preferences.edit()
					.putString("beeAppSerial",
							device.getData().getBeeAppSerial()).commit();
					
				}

			}

		
			
			
			if (connection == null) {
				connection = new CommandSender(
						Configuration_Activity.this);
			}

			

			String gate_serial;

			// The serial is read back from preferences rather than from device. A serial saved by
			// an earlier load therefore still starts the consumer when this response has no data.
			gate_serial = getSharedPreferences(
					"EVVARIA", Context.MODE_PRIVATE).getString(
					"defaultGateSerial", null);

			if (gate_serial != null) {

			
			
				// The consumer is constructed on the main thread when this task object is created;
				// connecting and consuming happen in doInBackground.
				new AsyncTask<Void, Void, Void>(){

					GateConsumer consumer = new GateConsumer(Configuration_Activity.this);
					GateConsumer previous;

					@Override
					protected void onPreExecute() {
						// The previous load's consumer is closed before this one subscribes.
						previous = gateConsumer;
						gateConsumer = consumer;
					}
					
					@Override
					protected Void doInBackground(Void... args) {
						try {
							if (previous != null)
								previous.close();
							// Consuming starts only when connect returns non-null. Any exception
							// cancels the task, which shows the network error toast.
							if(consumer.connect()!=null){
								consumer.startConsuming();
							}
						}catch(Exception e){
							e.printStackTrace();
							this.cancel(true);
							
						}
						return null;
					}
					
					@Override
					protected void onCancelled() {
						super.onCancelled();
						Toast.makeText(Configuration_Activity.this, R.string.neterror,
								Toast.LENGTH_LONG).show();
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if(consumer!=null){
						// The listener is attached after the background work returns. Each
						// received byte array is forwarded to
						// CynoDexApplication.dispatchGateMessage with this activity as context.
						consumer.setListener(new GateConsumer.MessageListener() {
							@Override
							public void onMessage(byte[] data) {
								CynoDexApplication.dispatchGateMessage(Configuration_Activity.this, data);
							}
						});
						
					}
					}
					
				}.execute();

			}



		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Each resume replaces the held command channel with a new CommandSender.
		connection = new CommandSender(Configuration_Activity.this);
	}

	
}
