/*
 * Lists actuators read directly from local gateways, running one LoadLocalActuatorsTask per
 * address in the "ip_gate" extra, each calling LocalServices.getmyActuators. The adapter is bound
 * once in onCreate to actuatorList and itemMaps. Each task appends its actuators to both lists and
 * notifies the adapter, so rows appear gateway by gateway in the order the tasks finish. A tap
 * opens Edit_Actuator_Local_Activity with the row position in "id_list", and a RESULT_OK for
 * request code 1 renames that row in place rather than reloading.
 */
package it.evvaria.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import it.evvaria.model.Actuators;
import it.evvaria.model.LocalServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class Add_Actuators_Local extends AppCompatActivity {


	private ListView listView;

	/**
	 * Not written by the tasks; each task keeps its own array between background and onPostExecute.
	 */
	Actuators.Data actuatorArray[];
	/**
	 * Actuators on screen, at the same positions as itemMaps; grows as each gateway's task
	 * finishes.
	 */
	List<Actuators.Data> actuatorList;
	SimpleAdapter adapter;
	private List<HashMap<String, Object>> itemMaps;
	/**
	 * Gateway addresses from the intent; the loop in onCreate needs this list to be present.
	 */
	List<String> ipGates;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {

			// The position comes back as "id_list", defaulting to 0; the name is updated on the
			// object and in the row map so the list shows the new "titolo" without reloading.
			Actuators.Data actuator = actuatorList.get(data.getIntExtra(
					"id_list", 0));

			actuator.setName(data.getStringExtra("titolo"));
			actuatorList.set(data.getIntExtra("id_list", 0), actuator);

			HashMap<String, Object> map = itemMaps.get(data.getIntExtra(
					"id_list", 0));
			map.put("titolo", data.getStringExtra("titolo"));
			itemMaps.set(data.getIntExtra("id_list", 0), map);

			adapter.notifyDataSetChanged();

		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_actuator);
		listView = (ListView) findViewById(R.id.listView1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		ipGates = i.getStringArrayListExtra("ip_gate");

		itemMaps = new ArrayList<>();
		actuatorList = new ArrayList<>();
		itemMaps.clear();

		Log.d("list", "" + itemMaps.size());

		// Bound to the empty lists before any task starts; the tasks append to these same lists
		// and then call notifyDataSetChanged.
		adapter = new SimpleAdapter(this, itemMaps,
				R.layout.row_add_actuators, new String[] { "titolo" },
				new int[] { R.id.textView1 }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
                Actuators.Data data = actuatorList.get(position);
				v.setTag(data);

				// Imposto la stellina pieno o vuoto

				ImageView iv = (ImageView) v.findViewById(R.id.imageView2);
				// The star view is hidden in every row; the colour set below is still applied to
				// it.
				iv.setVisibility(View.INVISIBLE);

				iv.setImageResource(R.drawable.ic_fab_star);
				if (data.isStarred()) {
					iv.setImageResource(R.drawable.ic_fab_star);
					iv.setColorFilter(getResources().getColor(R.color.giallo));
				} else {
					iv.setColorFilter(getResources().getColor(R.color.grigiochiaro));

				}

				return v;
			}

		};

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
									long arg3) {
				Intent i = new Intent(Add_Actuators_Local.this,
						Edit_Actuator_Local_Activity.class);

				Actuators.Data actuator = actuatorList.get(arg2);

				// Here the type is sent as a number and the timing as a string, only for types 0
				// and 2; an actuator with no configuration sends neither.
				if (actuator.getConfiguration() != null) {

					// attuatore tradizionale
					i.putExtra("actuator_type", actuator.getConfiguration()
							.getActuator_type());

					if (actuator.getConfiguration().getActuator_type() == 0
							|| actuator.getConfiguration().getActuator_type() == 2) {

						i.putExtra("actuator_timing",
								""
										+ actuator.getConfiguration()
										.getActuator_timing());

					}

				}

				i.putExtra("name", actuator.getName());
				i.putExtra("id", actuator.getId());
				i.putExtra("prototype_id", actuator.getPrototypeID());
                i.putExtra("sg_ip", actuator.getSmartgate_ip());
                // The row position, returned by the editor as id_list, tells onActivityResult
                // which row to rename.
                i.putExtra("id_list", arg2);


                startActivityForResult(i, 1);

			}

        });

		// Starts one task per gateway, each with its own progress dialog, so three gateways show
		// three dialogs, each dismissed by its own task.
		for(String ip : ipGates) {

			LoadLocalActuatorsTask asyncTaskLoad = new LoadLocalActuatorsTask();
			asyncTaskLoad.execute(ip);

		}

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        }

        return false;
    }


    class LoadLocalActuatorsTask extends AsyncTask<String, String, Void> {
        ProgressDialog progressDialog;
        /**
         * This task's own result, read in onPostExecute; it shadows the activity's field of the
         * same name.
         */
        Actuators.Data actuatorArray[];

        @Override
        protected Void doInBackground(String... k) {

            try {

                LocalServices locals = new LocalServices(k[0]);
                actuatorArray = locals.getmyActuators();
                return null;

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after any caught exception; the task is cancelled, so onCancelled shows a
            // connection error and this gateway adds no rows.
            cancel(true);
            return null;
        }

		@Override
		protected void onCancelled(Void s) {
			super.onCancelled(s);
			progressDialog.dismiss();

			Toast.makeText(Add_Actuators_Local.this,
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

            // Appends to both lists in step, so positions keep matching across gateways.
            for(final Actuators.Data data : actuatorArray) {
                actuatorList.add(data);
                itemMaps.add(new HashMap<String, Object>() {
                    {

                        // An exception from a getter is swallowed, leaving the keys already put.
                        try {

                            put("titolo", data.getName());
                            put("id", data.getId());
                            put("status", data.getStatus());

                        } catch (Exception e) {
                        }

                    }
                });

            }
			adapter.notifyDataSetChanged();

		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(Add_Actuators_Local.this);
			progressDialog.setMessage(Add_Actuators_Local.this
					.getString(R.string.progress));
			progressDialog.show();

		}
	}

}
