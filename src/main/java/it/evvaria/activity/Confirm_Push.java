/*
 * Shows a push notification as a non-cancelable AlertDialog whose title and message come from the
 * launching intent. The integer "type" extra, 1 when absent, picks what OK does: unfreeze a
 * command, nothing, open a URL, call an API endpoint, call it with typed input, or register
 * geofences. Network work runs in AsyncTasks that report the JSON result or a connection error as
 * a toast. Pressing either button dismisses the dialog, which finishes the activity.
 */
package it.evvaria.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;

import it.evvaria.api.ApiClient;
import it.evvaria.location.GeofenceBuilder;
import it.evvaria.location.GeofenceRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Confirm_Push extends Activity {

	AlertDialog.Builder builder;

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		finish();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_push);
		// Touches outside this window do not finish the activity; finishing comes from the
		// dialog's dismiss handling or back.
		this.setFinishOnTouchOutside(false);
		

		builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();

		// Back and outside touches do not cancel the dialog. Its buttons dismiss it, which
		// triggers the dismiss listener.
		builder.setCancelable(false);

		builder.setTitle(getIntent().getStringExtra("title"));
		builder.setMessage(getIntent().getStringExtra("message"));
		
		// builder.show() inside the switch creates the dialog with this listener, so any dismissal
		// finishes the activity.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			finish();
				
			}
			});

				// type selects the OK action. An absent extra means 1, and values outside 0 to 5
				// show no dialog at all.
				switch (getIntent().getIntExtra("type", 1)) {
				case 0:

					// The cancel buttons in every case have empty handlers: pressing one only
					// dismisses the dialog, which finishes the activity.
					builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// Unfreezes the command named by the command_id extra; see
									// CommandTask.
									new CommandTask().execute();

								}
							});

					builder.show();

					break;
				case 1:
					builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					// Type 1 is informational: OK does nothing beyond dismissing.
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					builder.show();
					break;
				
				
				case 2:

					builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// Opens the url extra through an ACTION_VIEW intent.
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url")));
									startActivity(i);

								}
							});
					builder.show();
					break;

				case 3:

					builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// Same endpoint call as the type-4 input task, but with no
									// input name or value: only the method and dati extras are
									// sent.
									new AsyncTask<Void, Void, Void>() {

										JSONObject result;

										@Override
										protected Void doInBackground(
												Void... voids) {

											ApiClient api = new ApiClient(
													Confirm_Push.this);

											try {
												result = api.postToEndpoint(
														getIntent().getStringExtra("method"), getIntent().getStringExtra("dati"), null, null);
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
											// Every listed exception ends here. onCancelled then
											// shows the connection error, and onPostExecute does
											// not read result.
											this.cancel(true);
											return null;

										}

										protected void onPostExecute(
												Void voids) {

											super.onPostExecute(voids);

											try {
												// -5 marks a failed call, whose error text is shown;
												// any other status shows the data text.
												if (result
														.getInt("status") == -5) {

													Toast.makeText(
															Confirm_Push.this,
															result.getString("error"),
															Toast.LENGTH_LONG)
															.show();
												} else {
													Toast.makeText(
															Confirm_Push.this,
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

											Toast
													.makeText(
															Confirm_Push.this,
															R.string.connectionerror,
															Toast.LENGTH_LONG)
													.show();

										}
									}.execute();

								}
							});
					builder.show();
					break;

				case 4:

				     // Inflates the input layout. Its EditText is handed to Confirm_Push$3, which
				     // reads it when OK is pressed.
				     View view = inflater.inflate(R.layout.layout, null);				     
				      final EditText editText = (EditText) view.findViewById(R.id.editText1);
				      
				      // The inputName extra must be present, since equals is called on it
				      // directly. The value "password" masks the typed text with the password
				      // transformation.
				      if(getIntent().getStringExtra("inputName").equals("password")){
				    	  editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				    	  editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

				      }
				      builder.setView(view);

					builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					builder.setPositiveButton("OK", new Confirm_Push$3(this, editText));
					builder.show();
					
					
					break;
				
					
				case 5:

                    builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									
									
										try {


											// pin_settings must be a JSON array of objects, each
											// with id, lat, lon and radius. Bad JSON or a missing
											// field throws before the registrar is created, so
											// nothing is registered.
											JSONArray pins = new JSONArray(getIntent().getStringExtra("pin_settings"));

											List<String> geofence_keys = new ArrayList<String>();
											List<Geofence> geofence = new ArrayList<Geofence>();

											for (int i = 0; i < pins.length(); i++) {


												JSONObject pin = pins.getJSONObject(i);

												// Keys and geofences are added in the same order, so
												// index i of one list matches index i of the other.
												// The id becomes a string by concatenation, e.g. a
												// numeric id 7 becomes "7".
												geofence_keys.add( pin.get("id") + "");
												geofence.add(new GeofenceBuilder(pin.get("id")+"", pin.getDouble("lat"), pin.getDouble("lon"), (float) pin.getDouble("radius")).build());


											}

											// Constructing GeofenceRegistrar hands it both lists;
											// the instance is not kept.
											new GeofenceRegistrar(
													Confirm_Push.this, geofence, geofence_keys);
									
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

								
							});
					builder.show();

					break;

				default:
					break;
					
				}
				
				
				
				
builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
	@Override
	public void onCancel(DialogInterface dialog) {
       getIntent().removeExtra("type");
       getIntent().removeExtra("title");
       getIntent().removeExtra("message");
       getIntent().removeExtra("command_id");
       getIntent().removeExtra("url");
       getIntent().removeExtra("method");
       getIntent().removeExtra("dati");
       getIntent().removeExtra("inputName");
       
		finish();
		
	}
	});
				
				
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						getIntent().removeExtra("type");
					       getIntent().removeExtra("title");
					       getIntent().removeExtra("message");
					       getIntent().removeExtra("command_id");
					       getIntent().removeExtra("url");
					       getIntent().removeExtra("method");
					       getIntent().removeExtra("dati");
					       getIntent().removeExtra("inputName");
						finish();
						
					}
					});
				
				


	}

	/**
	 * Unfreezes the command named by the command_id extra through ApiClient and reports the
	 * outcome as a toast.
	 */
	public class CommandTask extends AsyncTask<Void, Void, Void> {


		public CommandTask() {
			super();
		}

		JSONObject result;
		@Override
		protected Void doInBackground(Void... voids) {

			ApiClient api = new ApiClient(Confirm_Push.this);

			
			try {
				result = api.unfreezeCommand(getIntent().getStringExtra("command_id"));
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
			// Reached only after an exception. Cancelling routes to onCancelled, which shows the
			// connection error.
			this.cancel(true);
			return null;

		}

		protected void onPostExecute(Void voids) {

			super.onPostExecute(voids);
			



			try {
				// Status -5 shows the server's error string; any other status shows the generic
				// operriuscita success message.
				if (result.getInt("status") == -5) {

					Toast
							.makeText(Confirm_Push.this,
									result.getString("error"),
									Toast.LENGTH_LONG).show();
				} else {
					Toast
							.makeText(
									Confirm_Push.this,
									R.string.operriuscita,
									Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onCancelled(Void voids) {

			super.onCancelled(voids);
			Toast.makeText(Confirm_Push.this,
					R.string.connectionerror, Toast.LENGTH_LONG)
					.show();


		}
	}




}
