/*
 * Lists the user's actuators and actuator groups fetched from the remote API, and lets the user
 * open, duplicate or delete them. LoadActuatorsTask downloads the whole response into actuators in
 * the background. On the UI thread it then rebuilds actuatorData and itemMaps, two lists kept at
 * matching positions, and binds a new adapter. A tap reads actuatorData at the tapped position and
 * starts Edit_Actuator_Activity or ActuatorGroup with that actuator's fields as extras. A long
 * press offers duplicate and delete calls that reload the list when they succeed, and any child
 * activity returning RESULT_OK for request code 1 also triggers a fresh load.
 */
package it.evvaria.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import it.evvaria.api.ApiClient;
import it.evvaria.model.Actuators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Add_Actuators extends AppCompatActivity {


	private ListView listView;
	/**
	 * Whole last response from getRemoteControlDevices, replaced on each load; its additional data
	 * supplies the device names and roles passed on a tap.
	 */
	Actuators actuators;
	SimpleAdapter adapter;
	/**
	 * Row maps for the adapter, built alongside actuatorData so index i in both describes the same
	 * actuator; the row layout shows only the "titolo" key.
	 */
	private List<HashMap<String, Object>> itemMaps;
	/**
	 * Actuators that passed the filter, in list order; the click listener, the long-click listener
	 * and getView all look up rows here by position.
	 */
	private List<Actuators.Data> actuatorData;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every child activity here is started with request code 1, so any of them returning
		// RESULT_OK reloads the whole list from the server.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			LoadActuatorsTask list = new LoadActuatorsTask();
			list.execute();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_actuator);
		
		listView = (ListView) findViewById(R.id.listView1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bludone)));

		// First load; the listeners set below read actuatorData, which is filled only when this
		// task's onPostExecute sees a successful response.
		LoadActuatorsTask list = new LoadActuatorsTask();
		list.execute();
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
										   View view, int position, long arg3) {
				// Looks up by position in the filtered list, not in the full response, so the
				// position matches the row on screen.
				final Actuators.Data actuator = actuatorData.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Add_Actuators.this);
				builder.setTitle(R.string.Av_oper).setMessage(R.string.Av_oper_msg);

				// Buttons depend on the actuator: duplicate needs isDuplicable, delete appears for
				// deletable actuators and for any group, and cancel is always added.
				if (actuator.isDuplicable()) {
					builder.setPositiveButton(R.string.duplicab,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									// Runs the API call off the UI thread; any of the three caught
									// failures cancels the task, so onCancelled shows a connection
									// error instead of reloading.
									new AsyncTask<Void, Void, Void>() {
										protected Void duplicateActuator(
												Void... params) {
											ApiClient api = new ApiClient(
													Add_Actuators.this);

											try {
												api.duplicateActuator(actuator.getId());
											} catch (IOException e) {
												cancel(true);
												e.printStackTrace();
											} catch (JSONException e) {
												e.printStackTrace();
												cancel(true);
											} catch (TimeoutException e) {
												cancel(true);
												e.printStackTrace();
											}
											return null;

										}

										// Reached from onPostExecute only when the task was not
										// cancelled; reloads the list so the new copy appears.
										protected void onTaskFinished(Void v) {
											super.onPostExecute(v);

											LoadActuatorsTask list = new LoadActuatorsTask();
											list.execute();
										}

										@Override
										protected void onCancelled() {
											super.onCancelled();
											Toast.makeText(
													Add_Actuators.this,
													R.string.connectionerror,
													Toast.LENGTH_LONG).show();

										}

										@Override
										protected Void doInBackground(
												Void... params) {

											return duplicateActuator(params);
										}

										@Override
										protected void onPostExecute(Void result) {

											onTaskFinished(result);

										}

										@Override
										protected void onPreExecute() {
											super.onPreExecute();
										}
									}.execute();
								}

							});
				}

				if (actuator.isDeletable() || actuator.isGroup()) {
					builder.setNegativeButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									new AsyncTask<Void, Void, Void>() {
										protected Void deleteActuator(
												Void... params) {
											ApiClient api = new ApiClient(
													Add_Actuators.this);

											try {
												// Groups and single actuators are deleted through
												// different API calls, keyed by the same id.
												if (!actuator.isGroup())
													api.deleteActuator(actuator.getId());
												else
													api.deleteActuatorsGroup(actuator.getId());
											} catch (IOException e) {
												cancel(true);
												e.printStackTrace();
											} catch (JSONException e) {
												e.printStackTrace();
												cancel(true);
											} catch (TimeoutException e) {
												cancel(true);
												e.printStackTrace();
											}
											return null;

										}

										protected void onTaskFinished(Void v) {
											super.onPostExecute(v);
											 
											LoadActuatorsTask list = new LoadActuatorsTask();
											list.execute();
										}

										@Override
										protected void onCancelled() {
											super.onCancelled();
											Toast.makeText(
													Add_Actuators.this,
													R.string.connectionerror,
													Toast.LENGTH_LONG).show();

										}

										@Override
										protected Void doInBackground(
												Void... params) {

											return deleteActuator(params);
										}

										@Override
										protected void onPostExecute(Void result) {

											onTaskFinished(result);

										}

										@Override
										protected void onPreExecute() {
											super.onPreExecute();

										}
									}.execute();

								}
							});
				}
				builder.setNeutralButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
				// Returning true consumes the long press so the tap listener does not also run.
				return true;
			}

		});


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				Intent i = new Intent(Add_Actuators.this,
						Edit_Actuator_Activity.class);

				Actuators.Data actuator = actuatorData.get(arg2);

				// Groups open ActuatorGroup with their members; everything else opens
				// Edit_Actuator_Activity with the actuator's fields as extras.
				if (!actuator.isGroup()) {

					if (actuator.getConfiguration() != null) {

						// attuatore tradizionale
						i.putExtra("actuator_type",
								"" + actuator.getConfiguration().getActuator_type());
						// Timing is sent for types 0 and 2 and reps only for type 2, so type 1
						// gets neither and type 2 gets both. The type itself is sent as a string.
						if (actuator.getConfiguration().getActuator_type() == 0
								|| actuator.getConfiguration()
										.getActuator_type() == 2) {

							i.putExtra("actuator_timing", actuator
									.getConfiguration().getActuator_timing());

						}

						if (actuator.getConfiguration().getActuator_type() == 2) {

							i.putExtra("reps", actuator.getConfiguration()
									.getReps());

						}

						i.putExtra("icon", actuator.getConfiguration().getIcon());
						i.putExtra("status", actuator.getConfiguration()
								.getStatus());
						i.putExtra("bistabile", actuator.getConfiguration()
								.getBistabile());
						i.putExtra("color", actuator.getConfiguration().getColor());
						i.putExtra("mode", actuator.getConfiguration().getMode());
						i.putExtra("period", actuator.getConfiguration()
								.getPeriod());
						i.putExtra("random", actuator.getConfiguration()
								.getRandom());
					}
					// These extras are set even when the configuration is null.
					i.putExtra("deletable", actuator.isDeletable());
					i.putExtra("duplicable", actuator.isDuplicable());
					i.putExtra("name", actuator.getName());
					i.putExtra("vocal_tag", actuator.getVocal_tag());
					i.putExtra("id", actuator.getId());
					i.putExtra("id_bee", actuator.getBeeID());
					i.putExtra("pref", actuator.isStarred());
					i.putExtra("name_bee", actuator.getPrototypeName() + " "
							+ actuator.getSmartbee_name());
					i.putExtra("prototype_id", actuator.getPrototypeID());

					// Device data comes from the response as a whole, not from the tapped
					// actuator.
					if (actuators.getAdditionalData() != null) {

						// Recupero i nomi del dispositivi
						Actuators.UserDevices[] devices = actuators
								.getAdditionalData().getUserDevices();
						String[] dev = new String[devices.length];
						int id_dev[] = new int[devices.length];
						List<String> app = new ArrayList<>();

						int k = 0;
						// Builds two arrays in device order, names in dev and ids in id_dev, and
						// collects in app the names of devices whose roles contain this actuator's
						// id.
						for (Actuators.UserDevices dv : devices) {
							List<Integer> uno = new ArrayList<>();

							for (int t : dv.getRoles()) {
								uno.add(t);
							}

							// A device matches when its roles include this actuator's id; for
							// example roles {3, 8} with id 8 adds that device's name.
							if (uno.contains(actuator.getId())) {
								app.add(dv.getName());
							}

							dev[k] = dv.getName();
							id_dev[k] = dv.getId();
							k++;

						}

						// When no device matches, the roles extra is left out, so the editor
						// receives no "roles" key at all.
						if (app.size() != 0) {

							// toArray fills the given array when it is long enough, so its length
							// follows app. For example, with 5 rows and 2 matching names it
							// is {a, b}.
							String[] r_dev = app.toArray(new String[app
									.size()]);

							i.putExtra("roles", r_dev);

						}

						i.putExtra("name_devices", dev);
						i.putExtra("id_devices", id_dev);
					}
					startActivityForResult(i, 1);

				} else {

					JSONObject object;
					Intent j = new Intent(Add_Actuators.this,
							ActuatorGroup.class);

					try {
						j.putExtra("id", actuator.getId());
						j.putExtra("name", actuator.getName());

						// Members are passed as a JSON string holding one {id, name} object per
						// member, in the order getActuators returns them.
						JSONArray array = new JSONArray();
						for (Actuators.Data data : actuator.getActuators()) {
							object = new JSONObject();

							object.put("id", data.getId());
							object.put("name", data.getName());

							array.put(object);
						}

						j.putExtra("actuators", array.toString());
						startActivityForResult(j, 1);

					} catch (Exception e) {
						// On any failure while building the extras, the group activity is not
						// started.
						e.printStackTrace();
					}

				}

			}

		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_add, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {

		case R.id.add: {

			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			// Opens ActuatorGroup without an id or members; its RESULT_OK on code 1 reloads this
			// list.
			startActivityForResult(new Intent(this, ActuatorGroup.class), 1);

			break;
		}

		case android.R.id.home: {
			this.finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			
			break;
		}
		}

		// Returns false even after handling an item.
		return false;

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Loads the actuators once per execute; its dialog is created in onPreExecute and dismissed in
	 * whichever of onPostExecute or onCancelled AsyncTask calls.
	 */
	class LoadActuatorsTask extends AsyncTask<Void, String, Void> {
		ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... voids) {
			ApiClient api = new ApiClient(Add_Actuators.this);

			// Every failure path ends in cancel(true), so onPostExecute runs only after a response
			// was parsed.
			try {

				actuators = api.getRemoteControlDevices();
				return null;

			} catch (TimeoutException e) {
				cancel(true);
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			cancel(true);
			return null;
		}

		/**
		 * Called instead of onPostExecute after a cancel; the list keeps whatever adapter it
		 * already had.
		 */
		@Override
		protected void onCancelled(Void s) {
            super.onCancelled(s);
            progressDialog.dismiss();
            Toast.makeText(Add_Actuators.this,
					R.string.connectionerror,
					Toast.LENGTH_LONG).show();

        }

		@Override
		protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

			// A status of 0 counts as success; any other status, or no response, shows the
			// operation error toast and leaves the list as it was.
			if (actuators != null && actuators.getStatus() == 0) {

				itemMaps = new ArrayList<HashMap<String, Object>>();
				actuatorData = new ArrayList<Actuators.Data>();

				for (final Actuators.Data actuator : actuators.getData()) {

					// A filter extra of 0, or none, keeps every actuator; any other value keeps
					// only those whose bee ID equals it, so filter 5 keeps the actuators of bee 5.
					int beeFilter = getIntent().getIntExtra("filter", 0);
					if (beeFilter == actuator.getBeeID() || beeFilter == 0) {
						actuatorData.add(actuator);
						itemMaps.add(new HashMap<String, Object>() {
							{

								// Nome attuatore
								try {

									put("titolo", actuator.getName());
									put("id", actuator.getId());
									put("status", actuator.getStatus());
									put("isGroup", actuator.isGroup());
									// If this throws, for example when the configuration is null,
									// the catch keeps the four keys already put and the row still
									// appears.
									put("type", actuator.getConfiguration()
											.getActuator_type());
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
					}
				}

				// A new adapter is built on each load because itemMaps and actuatorData are new
				// lists each time.
				adapter = new SimpleAdapter(Add_Actuators.this, itemMaps,
						R.layout.row_add_actuators, new String[] { "titolo" },
						new int[] { R.id.textView1 }) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View v = super.getView(position, convertView, parent);

						// The row's tag carries the actuator object for this position.
						Actuators.Data data = actuatorData.get(position);
						v.setTag(data);

						@SuppressWarnings("unchecked")
						Map<String, Object> map = itemMaps.get(position);

						// Imposto la stellina pieno o vuoto

						ImageView iv = (ImageView) v.findViewById(R.id.imageView2);
						iv.setImageResource(R.drawable.ic_fab_star);
						int color;

						// Starred rows get a yellow star and the rest a light grey one; groups
						// then switch to a grey room icon whatever their star state.
						if (data.isStarred()) {
							iv.setImageResource(R.drawable.ic_fab_star);

							color = getResources().getColor(R.color.giallo);

						} else {
							color = getResources().getColor(R.color.grigiochiaro);

						}
						iv.setColorFilter(color);

						if (data.isGroup()) {

							iv.setImageResource(R.drawable.room);
							iv.setColorFilter(getResources().getColor(
									R.color.grigiochiaro));
						}

						return v;
					}



				};
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);


			} else {

				if (actuators != null)
					actuators.getError();
				Toast.makeText(Add_Actuators.this,
						R.string.erroreoper, Toast.LENGTH_LONG)
						.show();
			}

		}

		/**
		 * Runs on the UI thread before doInBackground, so the dialog exists by the time either
		 * result callback dismisses it.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(Add_Actuators.this);
			progressDialog.setMessage(Add_Actuators.this.getString( R.string.progress));
			progressDialog.show();
        }
	}

}
