/*
 * Shows the user's smart bees in a pull-to-refresh list. It loads them from ApiClient on a
 * background AsyncTask and binds them through a SimpleAdapter whose rows are HashMaps keyed
 * "titolo", "type", "bee" and "ProductID", plus sensor keys in form mode. The fragment arguments
 * choose the mode: "sensor_type" filters the request by product id, and "isForm" with "id_sensors"
 * turns the list into a picker that returns a JSON "additionalData" entry to the host activity and
 * finishes it. Row actions call deleteBee, editBee or renameBee, each confirming in a dialog and
 * then calling the API in its own AsyncTask. bee is set in doInBackground and rows, rowCount and
 * adapter in onPostExecute, so the row actions depend on a finished load, and request code 1
 * results from both the add menu and editBee come back through onActivityResult.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.Gson;

import it.evvaria.activity.Add_Internet_Of_Things_Activity;
import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.model.Sensors;
import it.evvaria.model.SmartBee;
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
 * Implements OnRefreshListener so the pull gesture on swipeContainer reaches onRefresh, which
 * starts a new LoadBeesTask.
 */
public class SmartBeeListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    
	ListView listView;
	TextView emptyText;
	RelativeLayout emptyLayout;
	/**
	 * Its spinner is started in LoadBeesTask.onPreExecute and stopped when the load ends or is
	 * cancelled.
	 */
	SwipeRefreshLayout swipeContainer;

	/**
	 * Last server response; deleteBee replaces its data array after a successful delete so it
	 * keeps matching rows.
	 */
	private SmartBee bee;
	private SimpleAdapter adapter;
	/**
	 * One map per list row. In form mode one bee can produce several rows, one per matching
	 * sensor, so a position in rows is not an index into bee.getData().
	 */
	List<HashMap<String, Object>> rows;
	/**
	 * Number of rows at the last load; editBee and renameBee ignore positions at or past it.
	 */
	int rowCount;
	/**
	 * Set to true when a loaded bee is not a hardware bee or the list comes back empty, and only
	 * ever set to true here, so once shown the add item stays visible.
	 */
	private boolean showAddMenu = false;


	/**
	 * Confirms with a message that differs when the bee is attached to a scenario, deletes it on
	 * the server in the background and, only if that call does not fail, removes it from bee and
	 * from rows.
	 */
	void deleteBee(final int position) {

		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setTitle(getString(R.string.delete));
		// This exact SmartBee.Data instance is kept because onPostExecute finds the bee's rows by
		// reference equality with it.
		final SmartBee.Data item = (SmartBee.Data) rows.get(position).get("bee");
		ad.setMessage(getString(item.isScenarioAttached() ? R.string.msg_deletesmartbee2 : R.string.msg_deletesmartbee));
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... voids) {
						try {
							// Any listed failure cancels the task, so onCancelled shows the error
							// toast and onPostExecute, which changes the local data, is skipped.
							new ApiClient(getActivity()).deleteSmartBee(String.valueOf(item.getId()));
						} catch (TimeoutException | JSONException | IndexOutOfBoundsException| NullPointerException | IOException e) {
							e.printStackTrace();
							cancel(true);
						}
						return null;
					}

                    protected void onCancelled() {
                        super.onCancelled();
                        Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
                    }

					@Override
					protected void onPostExecute(Void voids) {
						super.onPostExecute(voids);
						
						// The data array is rebuilt through an ArrayList because it has a fixed
						// size. The bee is removed from the array and every row that refers to
						// it is removed from rows.
						List<SmartBee.Data> smartBees = new ArrayList<>();
						smartBees.addAll(Arrays.asList(bee.getData()));
						smartBees.remove(item);
						bee.setData(smartBees.toArray(new SmartBee.Data[smartBees.size()]));
						// Walks backwards so removing index i does not shift rows still to be
						// checked; with rows [A1, B, A2] for bees A and B, deleting A leaves [B].
						for (int i = rows.size() - 1; i >= 0; i--)
							if (rows.get(i).get("bee") == item) rows.remove(i);
						adapter.notifyDataSetChanged();


					}
				}.execute();
			}
		});
		// The cancel button only closes the dialog.
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		ad.create().show();
	}

    /**
     * Opens the editor that fits the bee's product id: 2 renames in a dialog and saves the full
     * bee, while 5 and 7 start Container_Activity with request code 1 and the bee's settings as
     * extras.
     */
    @SuppressWarnings("unchecked")
	void editBee(final int position) {

		// Positions at or beyond rowCount are ignored.
		if (position < rowCount) {

			Bundle bundle = new Bundle();

				try {
					
					final SmartBee.Data item = (SmartBee.Data) rows.get(position).get("bee");
					bundle.putSerializable("smartbee", item);
                    bundle.putBoolean("edit", true);

					switch (item.getProductID()) {
                    case 2:
                        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                        ad.setTitle(getString(R.string.edit));
                        LayoutInflater inflater = getActivity()
                            .getLayoutInflater();
                        final View view = inflater.inflate(R.layout.layout, null);
                        final EditText input = (EditText) view.findViewById(R.id.editText1);
                        input.setText(item.getName());
                        ad.setView(view);
                        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The new name is shown in the row at once, before the server
                                // answers, and a failed save leaves it changed locally with only
                                // the error toast shown.
                                rows.get(position).put("titolo", input.getText().toString());
                                adapter.notifyDataSetChanged();
                                AppUtils.hideKeyboard(getActivity());

                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        try {
                                            JSONObject notificationOptions = null;
                                            // Each actuator and sensor is sent back with its
                                            // current id and name, index by index, so only the bee
                                            // name taken from the dialog changes.
                                            JSONArray actuators = new JSONArray();
                                            JSONArray sensors = new JSONArray();
                                            for (int i = 0; i < item.getActuators().length; i++) {
                                                JSONObject actuator = new JSONObject();
                                                actuator.put("id", item.getActuators()[i].getId());
                                                actuator.put("name",
                                                    item.getActuators()[i].getName());
                                                actuators.put(i, actuator);
                                            }
                                            for (int i = 0; i < item.getSensors().length; i++) {
                                                JSONObject sensor = new JSONObject();
                                                sensor.put("id", item.getSensors()[i].getId());
                                                sensor.put("name", item.getSensors()[i].getName());
                                                sensors.put(i, sensor);
                                            }

                                            new ApiClient(getActivity()).saveSmartBeeFull(
                                                item.getId(), item.getProductID(),
                                                input.getText().toString(), notificationOptions,
                                                actuators, sensors, true, null, null);
                                        } catch (TimeoutException | JSONException | IOException |NullPointerException e) {
                                            e.printStackTrace();
                                            cancel(true);
                                        }
                                        return null;
                                    }

                                    protected void onCancelled() {
                                        super.onCancelled();
                                        Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    protected void onPostExecute(Void voids) {
                                        super.onPostExecute(voids);
                                        // After a successful save the fragment manager pops its
                                        // back stack immediately.
                                        getFragmentManager().popBackStackImmediate();
                                    }
                                }.execute();
                            }
                        });
                        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                AppUtils.hideKeyboard(getActivity());
                            }
                        });
                        ad.create().show();
                        break;
                    case 5:
                        // Hour, minute, name and id are passed as strings through + "", while
                        // day_of_week and is_attached keep their own types; the answer returns to
                        // onActivityResult under request code 1.
                        Intent i = new Intent(getActivity(), Container_Activity.class);
                        i.putExtra("type", item.getProductID());
                        i.putExtra("name", item.getName() + "");
                        i.putExtra("hour", item.getInstance_data().getHour() + "");
                        i.putExtra("minute", item.getInstance_data().getMinute() + "");
                        i.putExtra("day_of_week", item.getInstance_data().getDay_of_week());
                        i.putExtra("id", item.getId() + "");
                        i.putExtra("is_attached", item.isScenarioAttached());
                        startActivityForResult(i, 1);
                        break;
                    case 7:
                        // Product 7 opens the same screen with the woeid and a notconfig flag
                        // instead of the time fields.
                        Intent intent = new Intent(getActivity(), Container_Activity.class);
                        intent.putExtra("type", item.getProductID());
                        intent.putExtra("name", item.getName() + "");
                        intent.putExtra("woeid", item.getInstance_data().getWoeid() + "");
                        intent.putExtra("id", item.getId() + "");
                        intent.putExtra("notconfig", true);
                        intent.putExtra("is_attached", item.isScenarioAttached());
                        startActivityForResult(intent, 1);
                        break;
                }

					
					// mFrag is never assigned, so this throws and the catch below ends the method
					Fragment mFrag = null;

					mFrag.setArguments(bundle);
					getFragmentManager()
							.beginTransaction()
							.setCustomAnimations(R.animator.card_flip_right_in_obj,
									R.animator.card_flip_right_out_obj, R.animator.card_flip_left_in_obj,
									R.animator.card_flip_left_out_obj)
							.replace(R.id.content_frame, mFrag, "HOME_CONTAINER").addToBackStack(null)
							.commit();
					getFragmentManager().executePendingTransactions();
					getActivity().invalidateOptionsMenu();
					
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		
	}

	/**
	 * Renames one row by showing its current title in a dialog and saving it through saveSensor
	 * with the row's id_sensor; it is only called from form-mode rows of hardware bees.
	 */
	void renameBee(final int position) {

		if (position < rowCount) {

			Bundle bundle = new Bundle();
			
				try {
					bundle.putSerializable("smartbee", (SmartBee.Data) rows.get(position).get("bee"));
					AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
					ad.setTitle(getString(R.string.edit));
					LayoutInflater inflater = getActivity()
							.getLayoutInflater();
					final View view = inflater.inflate(R.layout.layout, null);
					final EditText input = (EditText) view.findViewById(R.id.editText1);
					input.setText((String) rows.get(position).get("titolo"));
					ad.setView(view);
					ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// The title is changed in rows first, and the background save reads it
							// back from rows, so the list and the request use the same text.
							rows.get(position).put("titolo", input.getText().toString());
							adapter.notifyDataSetChanged();

							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... voids) {
									try {
										AppUtils.hideKeyboard(getActivity());
                                        // id_sensor is put into rows only in form mode, which is
                                        // the only mode in which renameBee is called.
                                        new ApiClient(getActivity()).saveSensor(
                                            (Integer) rows.get(position).get("id_sensor"),
                                            (String) rows.get(position).get("titolo"));
									} catch (TimeoutException | JSONException | IOException | NullPointerException e) {
										e.printStackTrace();
                                        cancel(true);
									}
									return null;
								}

                                protected void onCancelled() {
                                    super.onCancelled();
                                    Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
                                }

                                @Override
								protected void onPostExecute(Void voids) {
									super.onPostExecute(voids);
									getFragmentManager().popBackStackImmediate();

								}
							}.execute();
						}
					});
					ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							AppUtils.hideKeyboard(getActivity());
						}
					});
					ad.create().show();
					
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		
	}

	/**
	 * Fetches the bees and rebuilds rows, rowCount and the adapter. A new one is started when the
	 * view is created, on each pull to refresh and on an OK result outside form mode.
	 */
	class LoadBeesTask
			extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			emptyText.setVisibility(View.GONE);
			// Posted to the layout's message queue so the spinner starts after onCreateView has
			// returned and the view is attached.
			swipeContainer.post(new Runnable() {

				@Override
				public void run() {
					swipeContainer.setRefreshing(true);

				}
			});
		}

		@Override
		protected Void doInBackground(Void... voids) {

			try {
				ApiClient api = new ApiClient(getActivity());
				JSONArray product_id = null;
				// A "sensor_type" argument list of product ids becomes the JSON filter, e.g. [3,
				// 7] gives [3,7]; without that argument the filter stays null.
				if (getArguments() != null
						&& getArguments().getIntegerArrayList("sensor_type") != null) {
					product_id = new JSONArray();
					for (int idProduct : getArguments().getIntegerArrayList("sensor_type"))
						product_id.put(idProduct);
				}
				bee = api.getSmartBees(false, product_id, true);

			} catch (TimeoutException | NullPointerException | IOException | JSONException e) {
				e.printStackTrace();
				// Cancelling sends the failure to onCancelled, which clears the adapter and shows
				// emptyText, instead of running onPostExecute.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			swipeContainer.setRefreshing(false);
			emptyText.setVisibility(View.VISIBLE);
			listView.setAdapter(null);
			swipeContainer.setRefreshing(false);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Void voids) {
			super.onPostExecute(voids);
			
			try {
				swipeContainer.setRefreshing(false);
				// An empty data array takes the else branch; a null bee or data array throws into
				// the catch at the end, and the list keeps what it showed before.
				if (bee.getData().length != 0) {
					rows = new ArrayList<>();

					List<SmartBee.Data> smartBees = new ArrayList<>();
					smartBees.addAll(Arrays.asList(bee.getData()));


					for (final SmartBee.Data data : smartBees) {

						// Any bee that is not a hardware bee makes the add menu item visible.
						if (!data.is_hardware_bee()) showAddMenu = true;

						List<Sensors> sensors = new ArrayList<>();
						sensors.addAll(Arrays.asList(data.getSensors()));

						// In form mode one row per requested sensor, otherwise one row per bee
						if (getArguments() != null && getArguments().getBoolean("isForm")) {
							for (final Sensors sensor : sensors) {
								// id_sensors has to be present in form mode. Each sensor whose
								// device id is in it gets its own row carrying id_sensor and
								// sensor_name, so a bee with two matching sensors yields two rows.
								if (getArguments().getIntegerArrayList("id_sensors")
										.contains(sensor.getDeviceID()))
									rows.add(new HashMap<String, Object>() {

										{
											put("actived", data.isActive());
											put("id_device", sensor.getDeviceID());
											put("id_sensor", sensor.getId());
											put("bee", data);
											// Hardware rows show the sensor name as title and the
											// bee name as type; other rows show the bee name and
											// the prototype name.
											put("titolo", data.is_hardware_bee()?sensor.getName() : data.getName());
											put("is_hardware", data.is_hardware_bee());
											put("ProductID", data.getProductID());
											put("sensor_name", sensor.getName());
											put("type", data.is_hardware_bee() ? data.getName() : data.getPrototypeName());

										}
									});
							}
							// Skips the plain one-row-per-bee map below, so in form mode a bee
							// with no matching sensor adds no row.
							continue;
						}
						rows.add(new HashMap<String, Object>() {

							{
								put("actived", data.isActive());
								put("titolo", data.getName());
								put("bee", data);
								put("is_hardware", data.is_hardware_bee());
								put("ProductID", data.getProductID());
								put("type", data.getPrototypeName());

							}

						});

					}
					// rowCount is taken once from the rows just built.
					rowCount = rows.size();
					// SimpleAdapter binds only titolo and type to textView1 and textView2. getView
					// sets every other part of the row again on each call because row views are
					// recycled.
					adapter = new SimpleAdapter(getActivity(), rows, R.layout.row_smart_generic,
							new String[] { "titolo", "type" }, new int[] { R.id.textView1, R.id.textView2 })
					{
						@Override
						public View getView(final int position, View convertView, ViewGroup parent) {

								int rgb[];
								View view = super.getView(position, convertView, parent);

								TextView tvEdit = (TextView) view.findViewById(R.id.tvEdit);
								TextView tvDelete = (TextView) view.findViewById(R.id.tvDelete);
								SwipeLayout swipe = (SwipeLayout) view.findViewById(R.id.swipe);
								final TextView textViewcont = (TextView) view.findViewById(R.id.textViewcont);
								final ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
								final ImageView hand = (ImageView) view.findViewById(R.id.hand);

								// The hand hint shows only on the first row while hand_iot is
								// unset or true. It slides 150 px left for 1000 ms and repeats 3
								// times, four runs in all, and clearing the preference at the end
								// keeps it from showing again.
								if (position == 0 && getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("hand_iot", true)) {
									hand.setVisibility(View.VISIBLE);
									TranslateAnimation animation = new TranslateAnimation(0.0f, -150.0f, 0.0f, 0.0f);
									animation.setDuration(1000);
									animation.setRepeatCount(3);
									hand.startAnimation(animation);
									animation.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {
											hand.setVisibility(View.GONE);
											getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("hand_iot", false).commit();
										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}
									});
								}
								else hand.setVisibility(View.GONE);

								// In form mode, tapping a row returns its sensor to the host as
								// the result and finishes the activity. Hardware rows get no
								// delete button, and their edit button renames the sensor instead
								// of calling editBee.
								if (getArguments() != null && getArguments().getBoolean("isForm")) {


									tvDelete.setVisibility((boolean) rows.get(position).get("is_hardware") ? View.GONE : View.VISIBLE);

									tvEdit.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											if ((boolean) rows.get(position).get("is_hardware"))
												renameBee(position);
											else
												editBee(position);
										}
									});


									swipe.getSurfaceView().setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {


												JSONObject result = new JSONObject();
												JSONArray parentArray = new JSONArray();
												JSONObject entry = new JSONObject();
												try {
													entry.put("id", rows.get(position).get("id_sensor"));
													// Hardware rows send the bee name held in type,
													// other rows their title; bee_name is sent empty.
													entry.put("name", (boolean) rows.get(position).get("is_hardware") ? rows.get(position).get("type") : rows.get(position).get("titolo"));
													entry.put("bee_name", "");
													entry.put("sensor_name", rows.get(position).get("sensor_name"));
													parentArray.put(entry);
													result.put("additionalData", parentArray);
												} catch (JSONException e) {
													e.printStackTrace();
												}

												Intent resultIntent = new Intent();
												resultIntent.putExtra("data", result.toString());
												getActivity().setResult(Activity.RESULT_OK, resultIntent);
												getActivity().finish();

											}
										});
								}

								else {
								    // Outside form mode the edit button is hidden and tapping the
								    // row opens editBee.
								    tvEdit.setVisibility(View.GONE);
									swipe.getSurfaceView().setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											editBee(position);

										}
									});
								}
								tvDelete.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										deleteBee(position);

									}
								});

								// The icon follows ProductID: 1 gets a tint and the label "wb", 2,
								// 5 and 7 get fixed drawables without a label, 3 changes nothing,
								// and any other id uses the bee's own colour and short name.
								switch ((int) rows.get(position).get("ProductID")) {
								case 1://Wb
									imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_wb));
                                    textViewcont.setText("wb");
									textViewcont.setVisibility(View.VISIBLE);
									break;
								case 2://Facebook
									imageView.setColorFilter(null);
									textViewcont.setVisibility(View.GONE);
									imageView.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
									break;
								case 3:
									break;
								case 5:
									imageView.setColorFilter(null);
									textViewcont.setVisibility(View.GONE);
									imageView.setImageDrawable(getResources().getDrawable(R.drawable.datatime));
									break;
								case 7:
									imageView.setColorFilter(null);
									textViewcont.setVisibility(View.GONE);
									imageView.setImageDrawable(getResources().getDrawable(R.drawable.weather));
									break;
								default:
									try {
										// The tint is applied only for a three-element colour such
										// as [255, 128, 0], while the short name is set either
										// way, and finally keeps the label visible even when
										// reading the bee throws.
										if ((rgb = ((SmartBee.Data) rows.get(position).get("bee")).getColor()) != null && rgb.length == 3)
											imageView.setColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]));
                                        textViewcont.setText(((SmartBee.Data) rows.get(position).get("bee")).getShort_name());

									} catch (Exception e) {
										e.printStackTrace();
									}
									finally {
										textViewcont.setVisibility(View.VISIBLE);
									}
								}
								return view;
							}
					};
					listView.setAdapter(adapter);
				} else {
					// With no bees the list is cleared, the empty message flashes, hand_iot is
					// removed so the hint can play again, and the add item is enabled.
					rowCount = 0;
					listView.setAdapter(null);
					flashEmptyMessage();
                    getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().remove("hand_iot").apply();

                    showAddMenu = true;
				}

				if (showAddMenu) {
					// Invalidating the menu makes the system call onPrepareOptionsMenu again,
					// which applies showAddMenu.
					getActivity().invalidateOptionsMenu();
				}

				swipeContainer.setRefreshing(false);

			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public void onRefresh() {
		// Called by swipeContainer when the user pulls the list down.
		new LoadBeesTask().execute();
	}

	/**
	 * Shows emptyLayout and hides it after 4000 ms; the one-second ticks do nothing, and any
	 * exception thrown by the hide is ignored.
	 */
	public void flashEmptyMessage() {
		emptyLayout.setVisibility(View.VISIBLE);
		new CountDownTimer(4000, 1000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {

				try {
					emptyLayout.setVisibility(View.GONE);
				} catch (Exception e) {

				}
			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 comes from both the add menu and editBee for products 5 and 7. Any map
		// fragment with id R.id.map is removed first, and errors from that are ignored.
		if (requestCode == 1) {
			try {
				MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
				if (mapFragment != null)
					getFragmentManager().beginTransaction().remove(mapFragment).commit();
			} catch (Exception ignored) {
			}
			switch (resultCode) {
			// Only RESULT_OK is handled. In form mode the returned bee is turned into a
			// result for the host, otherwise the list reloads.
			case Activity.RESULT_OK:
				if (getArguments() != null && getArguments().getBoolean("isForm"))
					try {
						// The "data" extra is parsed as JSON, and its inner "data" object is
						// mapped by Gson onto SmartBee.Data.
						JSONObject resultData = new JSONObject(data.getStringExtra("data"));
						SmartBee.Data sb = new Gson().fromJson(resultData.getJSONObject("data").toString(),
								SmartBee.Data.class);
						JSONObject jsonObject = new JSONObject();
						JSONArray parentArray = new JSONArray();
						JSONObject entry = new JSONObject();
						// Only one entry is sent. Each matching sensor overwrites id, name and
						// sensor_name, so the last sensor whose device id is in id_sensors wins,
						// and with no match the entry stays an empty object.
						for (Sensors s : sb.getSensors())
							if (getArguments().getIntegerArrayList("id_sensors").contains(s.getDeviceID())){
								entry.put("id", s.getId());
								entry.put("name", sb.getName());
								entry.put("sensor_name", s.getName());
							}
						parentArray.put(entry);
						jsonObject.put("additionalData", parentArray);
						Intent resultIntent = new Intent();
						resultIntent.putExtra("data", jsonObject.toString());
						getActivity().setResult(Activity.RESULT_OK, resultIntent);
						getActivity().finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				else {
					new LoadBeesTask().execute();
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// The add item is always inflated; onPrepareOptionsMenu hides it unless showAddMenu is
		// set.
		inflater.inflate(R.menu.menu_add, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		if (item.getItemId() == R.id.add) {

			Intent intent = new Intent(getActivity(), Add_Internet_Of_Things_Activity.class);
			// Request code 1 makes an OK result reload the list or, in form mode, return the new
			// bee's sensor to the host.
			startActivityForResult(intent, 1);
			getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		if (menu.findItem(R.id.add) != null)
			menu.findItem(R.id.add).setVisible(showAddMenu);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The views are looked up before the first LoadBeesTask starts, because execute runs
		// onPreExecute on this thread right away and that method uses emptyText and
		// swipeContainer.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.mysmartpinfragment, container, false);

		swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeContainer.setOnRefreshListener(this);
		swipeContainer.setColorSchemeResources(R.color.bludone);

		listView = (ListView) rootView.findViewById(R.id.listviewpull);
		emptyText = (TextView) rootView.findViewById(R.id.textView1);
		emptyLayout = (RelativeLayout) rootView.findViewById(R.id.msglistempty);

		new LoadBeesTask().execute();

		// Lets the fragment add its add item through onCreateOptionsMenu.
		setHasOptionsMenu(true);
		AppUtils.hideKeyboard(getActivity());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The keyboard is hidden again each time the fragment resumes.
		AppUtils.hideKeyboard(getActivity());

	}
}
