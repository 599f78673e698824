/*
 * Lists the user's SmartPin devices and lets the user add, open or delete them. LoadSmartPinsTask
 * fetches the pins and the prototype in the background, on creation, on swipe-refresh and after a
 * successful return from Container_Activity. It then rebuilds smartPins and the adapter.
 * smartBee's data array and smartPins are kept in the same order, so a row position indexes both,
 * and every click handler relies on this. With the "isForm" argument, tapping a row returns an
 * "additionalData" JSON to the calling activity and finishes it instead of opening the pin.
 */
package it.evvaria.devices;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.Gson;

import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.model.PrototypeSmartBee;
import it.evvaria.model.Sensors;
import it.evvaria.model.SmartBee;
import it.evvaria.model.SmartPIN;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the refresh listener, so a pull-down gesture calls onRefresh and reloads the
 * list.
 */
public class SmartPinFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {
	SwipeRefreshLayout swipeContainer;
	/**
	 * Loaded together with the pins. The add menu item does nothing until this is non-null, and it
	 * supplies the "type" extra for a new pin.
	 */
	PrototypeSmartBee prototype;
	private View rootView;
	/**
	 * One map per pin, in the same order as smartBee.getData(). It is replaced on each non-empty
	 * load and shrunk in step with smartBee on delete.
	 */
	List<HashMap<String, Object>> smartPins ;
	ListView listView ;
	/**
	 * Replaced by each load on the background thread and read by the UI callbacks afterwards.
	 */
	private SmartBee smartBee;
	SimpleAdapter adapter;
	TextView textView;
	LocationManager locationManager ;
	int loadedCount =0;
	/**
	 * Built once in onCreateView and shown by openSmartPin when neither the network nor the GPS
	 * provider is enabled.
	 */
	android.support.v7.app.AlertDialog.Builder locationDialog ;
	/**
	 * Row count from the last load, or 0 after an empty one. openSmartPin ignores positions at or
	 * beyond it.
	 */
	int pinCount ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.mysmartpinfragment, container,
				false);
		getActivity().setTitle("SmartPin");

		swipeContainer = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		swipeContainer.setOnRefreshListener(this);
		swipeContainer.setColorSchemeResources(R.color.bludone);
		listView = (ListView) rootView.findViewById(R.id.listviewpull);
		textView = (TextView) rootView.findViewById(R.id.textView1);
		AppUtils.hideKeyboard(getActivity());
		// execute() runs onPreExecute right away, so textView and swipeContainer must already be
		// set above. onPostExecute is posted to the main thread and runs only after this method
		// returns, so emptyMessageLayout below is assigned by then.
		new LoadSmartPinsTask().execute();
		setHasOptionsMenu(true);
		textView = (TextView) rootView
				.findViewById(R.id.textView1);
		emptyMessageLayout = (RelativeLayout) rootView
				.findViewById(R.id.msglistempty);
		// The negative button does nothing, and the positive one opens the system location
		// settings.
		locationDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
		locationDialog.setTitle(getString(R.string.title_dialogform));
		locationDialog.setMessage(getString(R.string.msg_loc));
		locationDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		locationDialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});
		// Kept for openSmartPin's provider checks.
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the item with id R.id.add that onOptionsItemSelected handles.
		inflater.inflate(R.menu.menu_add, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			// Before the first load has finished, prototype is still null and the tap is ignored.
			if (prototype != null) {
				LocationManager locationManager = (LocationManager) getActivity()
						.getSystemService(Context.LOCATION_SERVICE);
				boolean network_enabled = locationManager
						.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
				boolean gps_enabled = locationManager
						.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
				// Both providers must be off to block the add. One enabled provider is enough.
				if (!network_enabled && !gps_enabled) {
					showLocationSettingsDialog();
				} else {

					Intent intent = new Intent(getActivity(), Container_Activity.class);
		
					// The new pin's type is the product ID of the first prototype entry. Request
					// code 1 is shared with openSmartPin, so onActivityResult handles both the
					// same way.
					intent.putExtra("type", prototype.getData()[0].getProductID());
					startActivityForResult(intent, 1);
				}
			}

		}
		// Returns the superclass result even when the add item was handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			try {
				// Removes any map fragment with id map from this fragment manager. Any exception
				// while doing so is ignored.
				MapFragment map = (MapFragment) getFragmentManager()
						.findFragmentById(R.id.map);
				if (map != null)
					getFragmentManager().beginTransaction().remove(map)
							.commit();
			} catch (Exception e) {

			}
			// A cancelled or failed return leaves the current list untouched.
			if (resultCode == getActivity().RESULT_OK) {
				if (getArguments() != null
						&& getArguments().getBoolean("isForm")) {
				
					// In form mode the newly created pin is handed back to the caller
					Log.d("iot_data", data.getStringExtra("data"));
						JSONObject results;
						try {
							// The "data" extra must be a JSON object with a nested "data" object,
							// which Gson maps onto SmartBee.Data.
							results = new JSONObject(data.getStringExtra("data"));
							Gson gson = new Gson();
							SmartBee.Data smartPinRes = gson.fromJson(
									results.getJSONObject("data").toString(),
									SmartBee.Data.class);
							JSONObject object = new JSONObject();
							JSONArray array = new JSONArray();
							JSONObject ids = new JSONObject();
						// As on the row-click path, only the last sensor whose device ID is in
						// id_sensors is kept.
						for (Sensors s : smartPinRes.getSensors()) {
							if(getArguments().getIntegerArrayList("id_sensors").contains(s.getDeviceID())){
								ids.put("id", s.getId());
								ids.put("sensor_name", s.getName());
							}
						}
							// The result looks like
							// {"additionalData":[{"id":…,"sensor_name":…,"name":…}]}. If no sensor
							// matches, the entry has only "name".
							ids.put("name", smartPinRes.getName());
							array.put(ids);
							object.put("additionalData", array);
							Intent intent = new Intent();
							intent.putExtra("data", object.toString());
							getActivity().setResult(getActivity().RESULT_OK,
									intent);
							// Finishing delivers the result to whatever started the host activity.
							getActivity().finish();

						} catch (JSONException e1) {
							e1.printStackTrace();
						}

				} else {
					// Outside form mode, the list is reloaded to show the added or edited pin.
					new LoadSmartPinsTask().execute();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		new LoadSmartPinsTask().execute();
	}

	void confirmDeleteSmartPin(final int index) {

		android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(
				getActivity());
		alertDialog.setTitle(getString(R.string.delete));
		String msgDelete ="";
		// The warning text changes when a scenario is attached to the pin.
		if (smartBee.getData()[index].isScenarioAttached()) {
			msgDelete=getString(R.string.msg_deletesmartpins2);
		} else {
			msgDelete=getString(R.string.msg_deletesmartpins);
		}
		alertDialog.setMessage(msgDelete);
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							ApiClient client = new ApiClient(getActivity());
							// The pin is deleted by its numeric ID sent as a string.
							client.deleteSmartBee(String.valueOf(smartBee.getData()[index].getId()));
						} catch (TimeoutException | NullPointerException
								| org.json.JSONException | IOException e) {
							e.printStackTrace();
							// Cancelling from inside doInBackground makes AsyncTask call
							// onCancelled, which shows the error toast, instead of onPostExecute.
							// Nothing is removed locally.
							cancel(true);
						}
						return null;
					}

					@Override
					protected void onCancelled() {
						super.onCancelled();
						Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
					
						

					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// index is the row position captured when the dialog was built. It is only
						// valid while the list has not been reloaded in between. The pin leaves both
						// the rows and smartBee's data, so later positions still match.
						List<SmartBee.Data> pins = new ArrayList<>(Arrays.asList(smartBee.getData()));
						// This calls List.remove(int), so the pin at that position is removed, not
						// a matching object.
						pins.remove(index);
						smartBee.setData(pins.toArray(new SmartBee.Data[pins.size()]));
						smartPins.remove(index);
						adapter.notifyDataSetChanged();

					}
				}.execute();
			}
		});

		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertDialog.create().show();
	}

	/**
	 * Loads the pins and the prototype and rebuilds the list. onPreExecute starts the spinner,
	 * doInBackground either fills smartBee and prototype or cancels itself, and onPostExecute or
	 * onCancelled updates the views on the main thread.
	 */
	class LoadSmartPinsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onCancelled() {

			super.onCancelled();
			// On failure, textView1 is shown again and the list loses its adapter, so stale rows
			// disappear.
			swipeContainer.setRefreshing(false);

			textView.setVisibility(View.VISIBLE);
			listView.setAdapter(null);
			swipeContainer.setRefreshing(false);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			textView.setVisibility(View.GONE);
			// Posted to the view's queue, so the spinner starts from a later main-thread turn
			// rather than inside the current call.
			swipeContainer.post(new Runnable() {
				@Override
				public void run() {
					swipeContainer.setRefreshing(true);
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			ApiClient client;
			try {
				client = new ApiClient(getActivity());
				JSONArray productFilter = new JSONArray();
				// The same one-element product filter is used for both the pin request and the
				// prototype request.
				productFilter.put(12);
				smartBee = client.getSmartBees(false,
						productFilter,true);
				// Requested only after the pins succeed. If getSmartBees throws, prototype keeps
				// its earlier value.
				prototype=client.getPrototypes(productFilter);
				return null;
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			}
			// Only the exception paths reach this point. They cancel the task so onCancelled runs
			// instead of onPostExecute.
			cancel(true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Any exception in this block is swallowed. The spinner has already been stopped by
			// its first statement.
			try {
			swipeContainer.setRefreshing(false);
				// A load with no pins shows the empty message and clears the previous rows.
				if(smartBee.getData().length!=0){
				smartPins = new ArrayList<>();
				loadedCount = 0;
				for (final SmartBee.Data d : smartBee.getData()) {
					smartPins.add(new HashMap<String, Object>() {
						{
							// Only "titolo" and "type" are bound to views, into textView1 and
							// textView2. The other keys are stored in the map only.
							put("actived",d.isActive());
							put("titolo",d.getName());
							put("ProductID",d.getProductID());
							put("type", "SmartPin");
							// This reads the first sensor. A pin without sensors gets an empty name.
							put("sensor_name", d.getSensors() != null && d.getSensors().length > 0
									? d.getSensors()[0].getName() : "");
						}
					});
					loadedCount++;
				}
				 pinCount=smartPins.size();
				// Inside this branch the list always holds at least one pin, so the empty message
				// is always hidden here.
				if (smartPins.size() != 0) {
					emptyMessageLayout.setVisibility(View.GONE);
				}
				adapter = new SimpleAdapter(getActivity(), smartPins,
						R.layout.row_smart_generic, 
						new String[] { "titolo", "type" }, new int[] {
								R.id.textView1, R.id.textView2 }) {
					@Override
					public View getView(final int position,
							View convertView, ViewGroup parent) {


						// SimpleAdapter binds the two text fields. The hint, the click listeners
						// and the icon are set again on every call, because rows are recycled and
						// each listener must capture the current position.
						View v = super.getView(position, convertView,
								parent);
						TextView tvEdit = (TextView) v
								.findViewById(R.id.tvEdit);
						SwipeLayout swipeLayout = (SwipeLayout) v
								.findViewById(R.id.swipe);
						final ImageView hand = (ImageView) v
								.findViewById(R.id.hand);
						// Swipe hint on the first row, shown until the animation has played once
						if (position == 0
								&& getActivity()
										.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE)
										.getBoolean("hand_pin", true)) {
							hand.setVisibility(View.VISIBLE);
							// The hint moves 150 pixels left over 1000 ms. A repeat count of 3
							// plays it 4 times, about 4 seconds in all, before onAnimationEnd
							// runs.
							TranslateAnimation trans = new TranslateAnimation(
									0, -150, 0, 0);
							trans.setDuration(1000);
							trans.setRepeatCount(3);
							hand.startAnimation(trans);
							trans.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(
										Animation animation) {
									hand.setVisibility(View.GONE);
									// Once hand_pin is false, later getView calls for row 0 take
									// the else branch and keep the hint hidden.
									getActivity().getSharedPreferences(
											"EVVARIA",
											Context.MODE_PRIVATE).edit()
											.putBoolean("hand_pin", false)
											.commit();
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}
							});
						} else {
							hand.setVisibility(View.GONE);
						}
						// In form mode, the edit label opens the pin, and tapping the row surface
						// returns the selection to the caller.
						if (getArguments() != null
								&& getArguments().getBoolean("isForm")) {
							tvEdit.setVisibility(View.VISIBLE);
							tvEdit.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									
									openSmartPin(position);

								}
							});
							swipeLayout.getSurfaceView().setOnClickListener(
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Builds the same additionalData shape as the form
											// branch of onActivityResult, but from the
											// already-loaded pin at this position.
											JSONObject object = new JSONObject();
											JSONArray array = new JSONArray();
											JSONObject ids = new JSONObject();
											try {
												for (Sensors s : smartBee
														.getData()[position]
														.getSensors()) {
													if(getArguments().getIntegerArrayList("id_sensors").contains(s.getDeviceID())){
														ids.put("id", s.getId());
														ids.put("sensor_name", s.getName());
													}
												}
												ids.put("name", smartBee
														.getData()[position].getName());
												array.put(ids);
												object.put("additionalData",
														array);
											} catch (JSONException e) {
												// The error is only logged. The result is still
												// returned with whatever was put before the failure.
												e.printStackTrace();
											}
											Intent intent = new Intent();
											intent.putExtra("data",
													object.toString());
											getActivity()
													.setResult(
															getActivity().RESULT_OK,
															intent);
											getActivity().finish();
										}
									});
						} else {
							// In normal mode, tapping the row surface opens the pin.
							tvEdit.setVisibility(View.GONE);
							swipeLayout.getSurfaceView().setOnClickListener(
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											openSmartPin(position);
										}
									});
						}
						TextView tvDelete = (TextView) v
								.findViewById(R.id.tvDelete);
						tvDelete.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Deletion always goes through the confirmation dialog first.
								confirmDeleteSmartPin(position);
							}
						});
						ImageView icon = (ImageView) v
								.findViewById(R.id.imageView1);
						// Every row gets the same smartpin icon.
						icon.setImageDrawable(getResources().getDrawable(
								R.drawable.smartpin));
					

						return v;
					}
				};
				listView.setAdapter(adapter);
				}else  {
					// With pinCount at 0, openSmartPin ignores any click that is still delivered.
					pinCount = 0;
					listView.setAdapter(null);
					showEmptyMessage();
				}
				swipeContainer.setRefreshing(false);

			} catch (Exception e) {

			}

		}

	}
	/**
	 * Assigned in onCreateView and shown only when a load returns no pins.
	 */
	RelativeLayout emptyMessageLayout;
	public void showEmptyMessage(){
		emptyMessageLayout.setVisibility(View.VISIBLE);
		TextView empty = (TextView)rootView
				.findViewById(R.id.textView2);
		empty.setText(R.string.msg_smartpin);
	}
	/**
	 * Opens the pin at a list position in Container_Activity, but only if a location provider is
	 * enabled. Otherwise it shows locationDialog.
	 */
	void openSmartPin(int position) {
		if(position<pinCount){
		boolean network_enabled, gps_enabled;

		Bundle bundle = new Bundle();

		network_enabled = locationManager
				.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
		gps_enabled = locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

		if (network_enabled || gps_enabled) {
			try {
				Intent intent = new Intent(getActivity(), Container_Activity.class);
				
				// The position indexes smartBee's data array, which lines up with the rows.
				SmartBee.Data data = smartBee.getData()[position];
				// Passes the pin's lat, lon, radius, name and getM_u value as a SmartPIN.Data,
				// which is an inner class and so needs a SmartPIN instance to construct.
				intent.putExtra(
						"datasmartpin",
						new SmartPIN().new Data(data.getInstance_data().getLat(), data
								.getInstance_data().getLon(), data.getInstance_data()
								.getRadius(), data.getName(), data.getInstance_data()
								.getM_u()));
				new SmartPinConfigFragment();
				intent.putExtra("id", String.valueOf(data.getId()));
				
				// Uses the fixed type 11, unlike the add path, which passes the prototype's
				// product ID.
				intent.putExtra("type", 11);
				// Request code 1 makes a successful return reload the list, or, in form mode,
				// forward the result.
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				// Any exception while building the intent is only logged, for example a pin whose
				// getInstance_data() returns null. No screen is opened.
				e.printStackTrace();
			}
		} else {
			locationDialog.create().show();
		}
		}
	}

	/**
	 * Used by the add path. It has the same title, message and buttons as locationDialog, but uses
	 * the framework AlertDialog builder and is rebuilt on each call.
	 */
	void showLocationSettingsDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				getActivity());
		alertDialog.setTitle(getString(R.string.title_dialogform));
		alertDialog.setMessage(getString(R.string.msg_loc));
		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		alertDialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});
		alertDialog.create().show();

	}
}
