/*
 * Shows a paged list of notifications grouped by date, limited to one scenario's notifications
 * when the fragment has arguments carrying a scenarioID. LoadNotificationsTask fetches a range in
 * the background, then on the UI thread appends a date header row and one row per notification to
 * the shared items list, recording where each date starts in sectionPositions and sectionLetters.
 * NotificationAdapter draws those rows and exposes the dates through SectionIndexer once
 * buildSections has copied them into arrays. Reaching the bottom of the list requests the next 20,
 * and button5 runs reloadNotifications.
 */
package it.evvaria.devices;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.evvaria.activity.R;
import it.evvaria.activity.ScenarioDash_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.utils.AutoResizeTextView;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationFragment extends Fragment {

	/**
	 * Last page from getNotifications, a JSON object keyed by date; it is written on the
	 * background thread and read in onPostExecute.
	 */
	private JsonObject response;
	private View rootView;
	private NotificationAdapter adapter;
	/**
	 * Bounds of the current request, overwritten from the task's arguments; toIndex is also the
	 * upper end of the range, from 0, that reloadNotifications sends to readAllNotifications.
	 */
	private long fromIndex = 0;
	private long toIndex = 20;
	/**
	 * Value of totalItemCount when the last page was requested, so one list length triggers at
	 * most one request.
	 */
	private long lastRequestedIndex = 0;
	private int pendingCount = 0;
	/**
	 * Notification rows added so far, header rows excluded; it is the start of the next page and
	 * the value stored as a new section's start.
	 */
	int itemCount = 0;
	/**
	 * Date of the last header row added; a date that continues onto the next page gets no second
	 * header.
	 */
	String lastDate = "";
	/**
	 * Keys in the order they were first seen, so sections stay in load order.
	 */
	private LinkedHashMap<String, Integer> sectionPositions;
	List<String> sectionLetters;
	ProgressBar footerProgress;
	ListView listView;
	ProgressBar loadingProgress;
	/**
	 * Rows shared with the adapter: a row holding a date key is a header, any other row holds
	 * read, text, type and time.
	 */
	LinkedList<Map<String, Object>> items;
	ProgressBar refreshProgress;

	/*
	 * Questa funzione mi serve per avere una lista di notifiche pulite (tutte
	 * segnate come già lette)
	 */
	void reloadNotifications() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					ApiClient client = new ApiClient(getActivity());
					JSONArray typeList = null;
					int scenarioID = -1;
					// With arguments, only scenario notifications of that scenario are sent;
					// without, typeList stays null and scenarioID stays -1.
					if (getArguments() != null) {
						typeList = new JSONArray();
						typeList.put("scenario");
						scenarioID = getArguments().getInt("scenarioID", -1);
						client.readAllNotifications(typeList, scenarioID, 0, toIndex);
					} else {
						client.readAllNotifications(typeList, scenarioID, 0, toIndex);
					}
				} catch (TimeoutException e) {
					e.printStackTrace();
					// Cancelling runs onCancelled instead of onPostExecute, so rows are not marked
					// read locally when the server call failed.
					cancel(true);
				} catch (IOException e) {
					e.printStackTrace();
					cancel(true);
				} catch (NullPointerException e) {
					e.printStackTrace();
					cancel(true);
				} catch (JSONException e) {
					e.printStackTrace();
					cancel(true);
				}
				return null;
			}

			@Override
			protected void onCancelled(Void result) {
				super.onCancelled(result);
				refreshProgress.setVisibility(View.GONE);
				try {
					Toast.makeText(getActivity(), R.string.connectionerror,
							Toast.LENGTH_LONG).show();
					listView.removeFooterView(footerProgress);
				} catch (Exception e) {
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				refreshProgress.setVisibility(View.GONE);
				// Every row, headers included, gets read set to true, so getView paints each icon
				// in the read colour.
				for (int i = 0; i < items.size(); i++) {
					items.get(i).put("read", true);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				refreshProgress.setVisibility(View.VISIBLE);
			}

		}.execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter.buildSections();
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				int lastItem = firstVisibleItem + visibleItemCount;
				// Footers are only added here and removed when a load ends, so while one is
				// showing no second page is requested.
				if (listView.getFooterViewsCount() == 0) {
					// The bottom is on screen when lastItem equals totalItemCount; for example
					// rows 10 to 19 visible out of 20 gives 10 + 10 = 20.
					if (lastItem == totalItemCount) {
						if (totalItemCount == 0) {
							return;
						}
						// onScroll fires repeatedly while the bottom stays visible, so a list
						// length already requested is skipped.
						if (lastRequestedIndex == lastItem) {
							return;
						}
						Long[] range = new Long[2];
						lastRequestedIndex = totalItemCount;
						// The new range starts after the notifications loaded so far (itemCount,
						// header rows not counted). Each page asks for 20 more.
						range[0] = (long) itemCount;
						range[1] = (long) (itemCount + 20);
						if (footerProgress == null)
							footerProgress = new ProgressBar(getActivity());
						listView.addFooterView(footerProgress);
						new LoadNotificationsTask().execute(range);
					}
				}
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.notification_fragment, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.listView2);
		loadingProgress = (ProgressBar) rootView
				.findViewById(R.id.progressBar5);
		loadingProgress.setVisibility(ProgressBar.VISIBLE);
		refreshProgress = (ProgressBar) rootView
				.findViewById(R.id.progressBar6);
		sectionLetters = new ArrayList<String>();
		sectionPositions = new LinkedHashMap<String, Integer>();
		items = new LinkedList<Map<String, Object>>();
		// Only text is mapped here, but getView builds every row itself from items.
		adapter = new NotificationAdapter(getActivity(), items,
				R.layout.row_notifications, new String[] { "text" },
				new int[] { R.id.title });
		rootView.findViewById(R.id.button5).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						reloadNotifications();
					}
				});

		// With arguments, the first load waits for setUserVisibleHint. Without arguments, it loads
		// here. Either way the first load runs only once.
		if (getArguments() == null && !loadStarted) {
			loadStarted = true;
			new LoadNotificationsTask().execute();
		}
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !loadStarted) {
			loadStarted = true;
			new LoadNotificationsTask().execute();
		}
	}

	/**
	 * Set when a first load starts; cleared when the view is destroyed or when a load fails with
	 * no rows shown, so the next view or visibility change tries again.
	 */
	boolean loadStarted = false;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A rebuilt view starts with no rows, so it loads again.
		loadStarted = false;
	}

	/**
	 * The layout animation is set only on the first finished load, so later pages do not replay
	 * it.
	 */
	boolean animateOnLoad = true;

	/**
	 * Takes the range as [from, to]; run with no arguments it reuses fromIndex and toIndex, which
	 * start at 0 and 20.
	 */
	class LoadNotificationsTask extends AsyncTask<Long, Void, Void> {
		@Override
		protected Void doInBackground(Long... params) {
			try {
				// With no arguments params is empty, the access throws, the exception is swallowed
				// and the previous range stays.
				fromIndex = params[0];
				toIndex = params[1];
			} catch (Exception e) {
			}

			// A detached fragment skips the request and cancels the task, so the previous
			// response is not processed again.
			if (getActivity()==null) {
				cancel(true);
				return null;
			}
			try {
				ApiClient client = new ApiClient(getActivity());
				JSONArray typeList = null;
				int scenarioID = -1;
				if (getArguments() != null) {
					typeList = new JSONArray();
					typeList.put("scenario");
					scenarioID = getArguments().getInt("scenarioID", -1);
					response = client.getNotifications(typeList, scenarioID,
							fromIndex, toIndex);
				} else {
					response = client.getNotifications(typeList, -1, fromIndex,
							toIndex);
				}
			} catch (TimeoutException e) {
				e.printStackTrace();
				// Every failure cancels, so onPostExecute never parses a response that this run
				// did not fill.
				cancel(true);
			} catch (NullPointerException e) {
				e.printStackTrace();
				cancel(true);
			} catch (JSONException e) {
				e.printStackTrace();
				cancel(true);
			} catch (IOException e) {
				e.printStackTrace();
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			loadingProgress.setVisibility(ProgressBar.GONE);
			// Clearing loadStarted only when nothing was loaded lets the next visibility change
			// retry the first load.
			if (items.isEmpty())
				loadStarted = false;
			// getActivity may be null once the fragment is detached, so the toast and the footer
			// removal are wrapped.
			try {
				Toast.makeText(getActivity(), R.string.connectionerror,
						Toast.LENGTH_LONG).show();
				listView.removeFooterView(footerProgress);
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			loadingProgress.setVisibility(ProgressBar.GONE);
			try {
				// A failure here is ignored so it cannot stop the rows from being added.
				ScenarioDash_Activity.hideTabBadge();
			} catch (Exception e) {
			}
			try {
				// Removing the footer lets the scroll listener request the next page again.
				listView.removeFooterView(footerProgress);

				// one entry per date, each holding that day's notifications
				for (Map.Entry<String, JsonElement> e : response.entrySet()) {
					final String date = e.getKey();

					try {
						JsonArray notifications = response.getAsJsonArray(date);
						// As this runs for each date, button5 ends up following the size of the
						// last date array in the response.
						if (notifications.size() <= 0) {
							rootView.findViewById(R.id.button5).setVisibility(
									View.GONE);
						} else {
							rootView.findViewById(R.id.button5).setVisibility(
									View.VISIBLE);
						}
						for (int k = 0; k < notifications.size(); k++) {

							final JsonObject notif = (JsonObject) notifications
									.get(k);

							// The first notification of a new date stores its start as itemCount
							// and the first two characters of the key as its label; a key shorter
							// than two characters throws and the catch below skips the rest of
							// that date.
							if (!sectionPositions.containsKey(date)) {
								sectionPositions.put(date, itemCount);
								sectionLetters.add(date.substring(0, 2));
							}

							itemCount++;

							if (!lastDate.trim().equalsIgnoreCase(date.trim())) {
								lastDate = date;
								items.add(new HashMap<String, Object>() {
									{
										put("date", date);
									}
								});
							}

							// A missing read, text, type or time field throws inside this
							// initializer, dropping that notification and the later ones of the
							// same date.
							items.add(new HashMap<String, Object>() {
								{
									put("read", notif.get("read").getAsBoolean());
									put("text",
											(notif.get("text").getAsString()
													));
									put("type", notif.get("type").getAsString());
									// time is taken as milliseconds since the epoch and formatted
									// in the device's default time zone.
									Date d = new Date(notif.get("time").getAsLong());
									SimpleDateFormat format = new SimpleDateFormat(
											"dd/MM/yyyy HH:mm:ss");
									put("time", format.format(d));
								}
							});

						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				try {
					// The empty view shows only when neither headers nor notifications exist.
					if (items.size() == 0) {
						rootView.findViewById(R.id.empty).setVisibility(
								View.VISIBLE);
					} else {
						rootView.findViewById(R.id.empty).setVisibility(
								View.GONE);
					}
					listView.setDivider(null);
					listView.setPadding(5, 5, 5, 0);
					listView.setClickable(false);
					if (animateOnLoad) {
						animateOnLoad = false;
						LayoutAnimationController controller = AnimationUtils
								.loadLayoutAnimation(getActivity(),
										R.anim.list_layout_controller);
						listView.setLayoutAnimation(controller);
					}
				} catch (Exception e) {

				}
				listView.setFastScrollEnabled(false);
				listView.setFastScrollAlwaysVisible(false);

				// Sections are copied again after each page so the arrays match the enlarged map
				// before the list redraws.
				adapter.buildSections();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.connectionerror,
							Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Rows are read from the fragment's items list, the same list handed to the superclass.
	 */
	public class NotificationAdapter extends SimpleAdapter implements
			SectionIndexer {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public NotificationAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String from[],
				int to[]) {
			super(context, data, resource, from, to);

		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			Map<String, Object> row = items.get(position);

			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Header rows use their own layout and show only the date text.
			if (row.containsKey("date")) {
				view = inflater.inflate(R.layout.section_list_notification,
						null);
				((TextView) view.findViewById(R.id.textView1)).setText(row.get(
						"date").toString());
				return view;
			}

			view = inflater.inflate(R.layout.row_notifications, null);

			FloatingActionButton iconButton = (FloatingActionButton) view
					.findViewById(R.id.comm__button);
			// Any type other than user, scenario, info or command keeps the email icon.
			int iconRes = R.drawable.ic_email_white_24dp;
			if (row.get("type").equals("user")) {
				iconRes = R.drawable.ic_person_grey600_24dp;
			}
			if (row.get("type").equals("scenario")) {
				iconRes = R.drawable.ic_cloud_white_24dp;
			}
			if (row.get("type").equals("info")) {
				iconRes = R.drawable.ic_info_outline_white_24dp;
			}
			if (row.get("type").equals("command")) {
				iconRes = R.drawable.ic_dialpad_white_24dp;
			}
			iconButton.setIcon(iconRes);
			// Read rows use grigiochiaro, unread rows bludone.
			iconButton.setColorNormalResId((Boolean) row.get("read") ? R.color.grigiochiaro
					: R.color.bludone);
			AutoResizeTextView titleView = ((AutoResizeTextView) view
					.findViewById(R.id.title));
			titleView.setMovementMethod(LinkMovementMethod.getInstance());
			TextView timeView = ((TextView) view.findViewById(R.id.time));

			titleView.setMinTextSize(6);
			// Errors setting text or time are swallowed so the row still appears with its icon.
			try {
				titleView.setText(((String) row.get("text")));
				timeView.setText(((String) row.get("time")));
			} catch (Exception e) {
			}
			return view;
		}

		boolean sectionsReady = false;
		/**
		 * Date keys and their labels at matching indexes, filled only by buildSections.
		 */
		String sectionKeys[];
		String sectionNames[];

		/**
		 * Copies the current keys and labels into arrays; getSections and getPositionForSection
		 * see only the last copy, so it must run after sections change.
		 */
		public void buildSections() {
			sectionsReady = true;

			Set<String> keys = sectionPositions.keySet();
			List<String> list = new ArrayList<String>(keys);

			sectionKeys = new String[sectionPositions.size()];
			sectionNames = new String[sectionLetters.size()];
			list.toArray(sectionKeys);
			sectionLetters.toArray(sectionNames);
		}

		@Override
		public int getPositionForSection(int section) {
			// An out-of-range section index or a missing key is caught and the method falls back
			// to position 0.
			try {
				return sectionPositions.get(sectionKeys[section]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sectionNames;
		}
	}

}
