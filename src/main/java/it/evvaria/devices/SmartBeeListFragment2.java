/*
 * Shows the user's smart bees in one list with two sections, and lets the user open, delete or add
 * them. LoadSmartBeesTask fetches the bees off the UI thread, and showBees splits them into an
 * enabled section and a disabled section, each under a header row. It then appends the disabled
 * rows onto enabledItems, which SmartBeeAdapter draws, and records in enabledCount where the
 * sections meet. A tap on an enabled bee opens its details with request code 1, and
 * onActivityResult reloads the list when that activity returns OK. A long press on a disabled bee
 * confirms, deletes it, then reloads. The add menu either opens the Wi-Fi setup screen or jumps to
 * programming mode on the single gate.
 */
package it.evvaria.devices;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapFragment;

import it.evvaria.activity.Programming_Mode_Activity;
import it.evvaria.activity.R;
import it.evvaria.activity.smartbee.Details_Smart_Bee_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.model.SmartBee;
import it.evvaria.model.SmartGate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class SmartBeeListFragment2 extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Handles the return from the details activity, which the item click handler starts with
	 * request code 1. It removes any map fragment with id map from this fragment manager, ignoring
	 * failures. It reloads the bee list only when the activity reported RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			try {
				MapFragment fragment = (MapFragment) getFragmentManager()
						.findFragmentById(R.id.map);
				if (fragment != null)
					getFragmentManager().beginTransaction().remove(fragment)
							.commit();
			} catch (Exception e) {
			}

			if (resultCode == getActivity().RESULT_OK) {
				new LoadSmartBeesTask().execute();
			}
		}
	}

	/**
	 * Filled from menu_array in onCreateView; entry 2 becomes the activity title.
	 */
	private String[] menuTitles;

	ListView listView;
	SwipeRefreshLayout refreshLayout;
	TextView emptyText;
	/**
	 * Size of the enabled section including its header row, which is also the position of the
	 * disabled header. With bees A active, B inactive and C active, the list is [enabled header,
	 * A, C, disabled header, B] and enabledCount is 3.
	 */
	int enabledCount;
	/**
	 * After showBees runs, this holds both sections (enabled first, then the disabled entries
	 * appended) and backs SmartBeeAdapter. Bee rows map keys such as titolo, indice, Id and color
	 * to values, while header rows carry only a titolo marker.
	 */
	List<HashMap<String, Object>> enabledItems;
	/**
	 * Holds only the disabled header and the disabled bees until they are copied onto the end of
	 * enabledItems.
	 */
	List<HashMap<String, Object>> disabledItems;

	public SmartBeeListFragment2() {}

	RelativeLayout emptyLayout;

	/**
	 * Shows the empty layout, then hides it after four seconds; the one-second tick does nothing.
	 * The hide runs inside a try, so any exception at that later time is ignored.
	 */
	public void showEmptyMessage() {
		emptyLayout.setVisibility(View.VISIBLE);
		new CountDownTimer(4000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				try {
					emptyLayout.setVisibility(View.GONE);
				} catch (Exception e) {}
			}
		}.start();
	}

	/**
	 * Running position in smartBee.getData(), stored on each row as indice. This lets a row be
	 * mapped back to its array entry after the split into sections has reordered the bees.
	 */
	int beeIndex = 0;

	/**
	 * One fetch-and-render cycle. A new instance is started from onCreateView, onRefresh, a
	 * successful detail result and a completed delete. smartBee holds this run's response and is
	 * read later by the click listeners it installs.
	 */
	class LoadSmartBeesTask extends AsyncTask<Void, Void, Void> {

		SmartBee smartBee;

		/**
		 * Runs instead of onPostExecute when doInBackground has called cancel. It stops the
		 * spinner, shows the empty text and clears the list.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			refreshLayout.setRefreshing(false);
			emptyText.setVisibility(View.VISIBLE);
			listView.setAdapter(null);
			refreshLayout.setRefreshing(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// On success this returns at once, so the cancel below is reached only after one of
			// the listed exceptions.
			try {
				smartBee = new ApiClient(getActivity()).getSmartBees(true,
						null, false);
				return null;
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cancel(true);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyText.setVisibility(View.GONE);
			// Posted to the view's queue rather than set directly, so the spinner is switched on
			// during a later pass of the UI loop.
			refreshLayout.post(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(true);
				}
			});
		}

		/**
		 * Builds the two sections and wires the click handlers. With no bees it clears the
		 * adapter and shows the empty message. Any exception, such as a null
		 * smartBee, is swallowed.
		 */
		protected void showBees(Void result) {

			super.onPostExecute(result);

			try {

				refreshLayout.setRefreshing(false);

				if (smartBee.getData().length != 0) {

					// each list starts with a header row marking its section
					enabledItems = new ArrayList<HashMap<String, Object>>();
					enabledItems.add(new HashMap<String, Object>() {
						{
							put("titolo", "enabled_list");
						}
					});
					disabledItems = new ArrayList<HashMap<String, Object>>();
					disabledItems.add(new HashMap<String, Object>() {
						{
							put("titolo", "disabled_list");
						}
					});

					// Reset on every load so that indice values start at 0 and match the positions
					// in this response's array.
					beeIndex = 0;
					for (final SmartBee.Data bee : smartBee.getData()) {
						if (bee.isActive()) {
							// Each row is an anonymous HashMap subclass whose initializer fills
							// it. The loop variable is final so the initializer can read it.
							enabledItems.add(new HashMap<String, Object>() {
								{
									put("actived", bee.isActive());
									put("titolo", bee.getName());
									put("indice", beeIndex);
									put("Id", bee.getId());
									put("ProductID", bee.getProductID());
									put("type", bee.getPrototypeName());
									put("color", bee.getColor());
									put("short_name", bee.getShort_name());
								}
							});
						} else {
							disabledItems.add(new HashMap<String, Object>() {
								{
									put("actived", false);
									put("titolo", bee.getName());
									put("indice", beeIndex);
									put("ProductID", bee.getProductID());
									put("Id", bee.getId());
									put("type", bee.getPrototypeName());
									put("color", bee.getColor());
									put("short_name", bee.getShort_name());

								}
							});
						}
						beeIndex++;
					}

					// Taken before the disabled rows are appended, so it counts only the enabled
					// header and the enabled bees.
					enabledCount = enabledItems.size();
					for (int i = 0; i < disabledItems.size(); i++) {
						enabledItems.add(disabledItems.get(i));
					}

					// The adapter reads enabledItems each time it draws, so it is set only after
					// the merged list is complete.
					listView.setAdapter(new SmartBeeAdapter());

				} else {
					listView.setAdapter(null);
					showEmptyMessage();
				}

				refreshLayout.setRefreshing(false);

				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
							AdapterView<?> parent, View view,
							final int position, long id) {

						// only rows of the disabled section can be deleted
						if (position > enabledCount) {
							// With enabledCount 3, position 3 is the disabled header and fails the
							// strict test, so the first row that opens the dialog is position 4.
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									getActivity());
							dialog.setTitle(getString(R.string.delete));
							// The message depends on whether the bee has a scenario attached. The
							// bee is found in the response array through the row's indice.
							if (smartBee.getData()[(int) enabledItems.get(position).get("indice")]
									.isScenarioAttached()) {
								dialog.setMessage(getString(R.string.msg_deletesmartbee2));
							} else {
								dialog.setMessage(getString(R.string.msg_deletesmartbee));
							}
							dialog.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The delete runs off the UI thread. On success the
											// progress dialog closes and the whole list is
											// reloaded by a new LoadSmartBeesTask. Any caught
											// exception cancels the task, so onCancelled closes
											// the dialog and shows the erroreoper toast instead.
											new AsyncTask<Void, Void, Void>() {
												ProgressDialog progressDialog;

												@Override
												protected Void doInBackground(
														Void... params) {
													try {
														// The Id is read from enabledItems at the position
														// captured when the row was long-pressed.
														new ApiClient(
																getActivity())
																.deleteSmartBee(String
																		.valueOf(enabledItems
																				.get(position)
																				.get("Id")));
														return null;
													} catch (TimeoutException e) {
														e.printStackTrace();
													} catch (IOException e) {
														e.printStackTrace();
													} catch (JSONException e) {
														e.printStackTrace();
													} catch (IndexOutOfBoundsException e) {
														e.printStackTrace();
													} catch (NullPointerException e) {
														e.printStackTrace();
													}
													cancel(true);
													return null;
												}

												@Override
												protected void onCancelled() {
													super.onCancelled();
													try {
														progressDialog
																.dismiss();
														Toast.makeText(
																getActivity(),
																R.string.erroreoper,
																Toast.LENGTH_LONG)
																.show();
													} catch (Exception e) {}
												}

												@Override
												protected void onPostExecute(
														Void result) {
													super.onPostExecute(result);
													progressDialog.dismiss();
													new LoadSmartBeesTask()
															.execute();
												}

												@Override
												protected void onPreExecute() {
													super.onPreExecute();
													// Created here and used by both onPostExecute and
													// onCancelled, so it exists before either can run.
													progressDialog = new ProgressDialog(
															getActivity());
													progressDialog
															.setMessage(getString(R.string.progress));
													progressDialog.show();
												}

											}.execute();
										}
									});
							dialog.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create().show();
						}
						// Returns true for every long press, including ones where no dialog opens,
						// so the gesture counts as handled.
						return true;
					}
				});

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
					                        final int position, long id) {

						// Positions below enabledCount are the enabled header and the enabled
						// bees, so disabled rows never open details.
						if (position < enabledCount) {
							try {
								Intent intent = new Intent(getActivity(),
										Details_Smart_Bee_Activity.class);

								intent.putExtra("smartbee", smartBee.getData()[(int) enabledItems
										.get(position).get("indice")]);
									// Links the tapped row's imageView1 to the transition name
									// smart_bee for the animation into the details screen.
									ActivityOptionsCompat options = ActivityOptionsCompat
											.makeSceneTransitionAnimation(getActivity(), view
													.findViewById(R.id.imageView1),
													"smart_bee");

									// Request code 1 is the value onActivityResult checks before
									// it decides whether to reload.
									startActivityForResult(intent, 1,
											options.toBundle());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});

			} catch (Exception e) {}
		}

		@Override
		protected void onPostExecute(Void result) {
			showBees(result);
		}

	}

	class SmartBeeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Covers both headers and both sections, because the disabled rows were appended into
			// this list.
			return enabledItems.size();
		}

		@Override
		public Object getItem(int position) {
			return enabledItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Every call inflates a fresh row and ignores convertView; header rows and bee rows
			// use different layouts.
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Header markers are compared by reference against the same string literals that
			// showBees stores.
			if (enabledItems.get(position).get("titolo") == "enabled_list"
					|| enabledItems.get(position).get("titolo") == "disabled_list") {

				View rowView = inflater.inflate(R.layout.section_list, parent,
						false);

				TextView textView = (TextView) rowView
						.findViewById(R.id.textView1);
				textView.setText(getString(R.string.bee_ena));
				if (enabledItems.get(position).get("titolo") == "disabled_list") {
					textView.setText(getString(R.string.bee_dis));
				}

				return rowView;

			} else {

				View rowView = inflater.inflate(R.layout.row_my_smartbee,
						parent, false);

				RelativeLayout rlayout = (RelativeLayout) rowView
						.findViewById(R.id.relativeLayout1);
				TextView titleText = (TextView) rowView.findViewById(R.id.textView1);
				TextView type = (TextView) rowView.findViewById(R.id.textView2);
				ImageView iv = (ImageView) rowView.findViewById(R.id.imageView1);
				TextView shortNameText = (TextView) rowView.findViewById(R.id.textViewcont);

				titleText.setText(enabledItems.get(position).get("titolo").toString());

				type.setText(enabledItems.get(position).get("type").toString());
				// Inactive bees are drawn at 20% opacity and active ones fully opaque.
				rlayout.setAlpha(!(boolean) enabledItems.get(position).get(
						"actived") ? 0.2f : 1.0f);

				// The colour is read as an int array whose entries 0, 1 and 2 are passed as red,
				// green and blue.
				int[] color = (int[]) enabledItems.get(position).get("color");
				iv.setColorFilter(Color.rgb(color[0], color[1], color[2]));

				shortNameText.setText((String)enabledItems.get(position).get("short_name"));

				return rowView;
			}
		}

	}

	/**
	 * The swipe gesture reloads the whole list through a new task.
	 */
	@Override
	public void onRefresh() {
		new LoadSmartBeesTask().execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_add, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.mysmartpinfragment, container, false);

		menuTitles = getResources().getStringArray(R.array.menu_array);
		((android.support.v7.app.AppCompatActivity) getActivity()).setTitle(menuTitles[2]);

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.bludone);

		listView = (ListView) rootView.findViewById(R.id.listviewpull);

		emptyText = (TextView) rootView.findViewById(R.id.textView1);

		emptyText = (TextView) rootView.findViewById(R.id.textView1);
		emptyLayout = (RelativeLayout) rootView.findViewById(R.id.msglistempty);

			// Lets the fragment add menu_add to the action bar; the first load starts once the
			// views above are bound.
			setHasOptionsMenu(true);
			new LoadSmartBeesTask().execute();

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The popup is anchored to the add action's view in the activity's action bar.
		if (item.getItemId() == R.id.add) {
		View popupViewAnchor = getActivity().findViewById(R.id.add);
		PopupMenu popupMenu = new PopupMenu(getActivity(), popupViewAnchor);
		popupMenu.setGravity(Gravity.RIGHT);
		popupMenu.getMenuInflater().inflate(R.menu.popup_menu,
				popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {

					switch (item.getItemId()) {
					case R.id.add_wifi:
						// Replaces content_frame and pushes onto the back stack;
						// executePendingTransactions applies the change immediately.
						Fragment fragment = new WifiBeeFragment();
						Bundle args = new Bundle();
						fragment.setArguments(args);
						getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment).commit();
						getFragmentManager().executePendingTransactions();
						break;

					case R.id.associate_bee:
						// The gate lookup is a network call, so it runs on a new thread. UI work
						// in the else branch goes through runOnUiThread.
						new Thread(
								new Runnable() {
									@Override
									public void run() {
										try {
											final SmartGate smartGate = new ApiClient(
													getActivity())
													.getSmartGateAndBees();

											// with exactly one gate, go straight to programming mode
											if (smartGate.getData().length != 0
													&& smartGate.getData().length <= 1) {
												// The single entry's serial and label become the
												// serial and title extras for programming mode.
												final SmartGate.DatiSmartGate gate = smartGate
														.getData()[0];

												Intent intent = new Intent(
														getActivity(),
														Programming_Mode_Activity.class);

												intent.putExtra("serial",
														gate.getSerial());
												intent.putExtra("title",
														gate.getLabel());

												startActivity(intent);

											} else {
												// With no gates or several, the user is told to add
												// a gate and is sent to the gate list.
												getActivity()
														.runOnUiThread(
																new Runnable() {
																	@Override
																	public void run() {

																		Toast.makeText(
																				getActivity(),
																				R.string.add_new_gate,
																				Toast.LENGTH_LONG)
																				.show();

																		Fragment fragment = new SmartGateListFragment();
																		Bundle args = new Bundle();
																		fragment.setArguments(args);

																		getFragmentManager()
																				.beginTransaction()
																				.addToBackStack(null)
																				.replace(
																						R.id.content_frame,
																						fragment)
																				.commit();
																		getFragmentManager()
																				.executePendingTransactions();

																	}
																});
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).start();
						break;

					}

					// Reports every popup item as handled, including ids that match neither case.
					return true;
				}
			});
			popupMenu.show();
		}

		return super.onOptionsItemSelected(item);
	}


}
