/*
 * Shows the user's starred actuators in a grid and lets them trigger, toggle, delete or
 * voice-command them. LoadActuatorsTask fetches the list off the UI thread and rebuilds the shared
 * items list, the positionById map from actuator id to grid position, and a per-id map of poll
 * timers. It then installs the grid adapter and click handlers and registers two local receivers.
 * A tap sends a command through CommandSender and shows a spinner on the cell. The spinner is
 * cleared by whichever comes first: an "Ack" broadcast, an "Actuator_Upd" broadcast, a poll timer
 * tick or the timer's 30-second finish. The connectivity receiver switches between the grid and a
 * centered offline layout and reloads the list when a network is available.
 */
package it.evvaria.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.gson.JsonParseException;
import com.cynodex.application.CynoDexApplication;

import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.model.Actuators;
import it.evvaria.model.MSG_type_Upd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class New_Actuators_activity extends AppCompatActivity implements TextToSpeech.OnInitListener, SwipeRefreshLayout.OnRefreshListener, ViewTreeObserver.OnScrollChangedListener, OnShowcaseEventListener{
	FloatingActionButton voiceButton;
	AckReceiver ackReceiver = null;
	ActuatorUpdateReceiver updateReceiver= null;
	IntentFilter ackFilter;
	IntentFilter updateFilter;
	SimpleAdapter adapter;
	CommandSender commandSender;
	Actuators actuators;
	List<Integer> pendingIds; 
	GridView gridView;
	private Map<Integer,CountDownTimer> timers;
	private ShowcaseView tutorialShowcase;
	SwipeRefreshLayout refreshLayout;
	private List<HashMap<String, Object>> items;
	private Map<Integer, Integer> positionById;
	private TextView emptyText;
	TextView loadingText;
	Vibrator vibrator;
	private TextToSpeech tts;
	private boolean destroyed;
	/**
	 * QUEUE_FLUSH drops anything still being spoken, so the latest confirmation or error always
	 * replaces the previous one.
	 */
	private void speak(String text){
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}
	/**
	 * Registered in onCreate for both the platform connectivity action and the
	 * "com.cynodex.amqp.fail" action, so either broadcast re-checks the active network.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// if there is a network
			if (networkInfo != null && networkInfo.isConnected()) {

				// The application object is initialized here as well as in onCreate, so a
				// connection that comes back after a failed start still gets initialized before
				// the reload.
				if (!((CynoDexApplication) getApplication()).isInitialized())
				((CynoDexApplication) getApplication()).initialize();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.layout_center).setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);

					}
				});
				// Each connectivity broadcast with a live network starts a fresh load, which
				// rebuilds the whole grid rather than updating it.
				new New_Actuators_activity.LoadActuatorsTask().execute();
			}
			// if there is no network
			else {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						refreshLayout.post(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setRefreshing(false);


							}
						});

						findViewById(R.id.layout_center).setVisibility(View.VISIBLE);
						refreshLayout.setVisibility(View.GONE);



					}
				});
			}

		}

	};
	/**
	 * Loads the starred actuators in the background. On success, onPostExecute replaces all cell
	 * state and handlers. On a network, timeout or parse failure, doInBackground cancels itself,
	 * so the platform runs onCancelled instead of onPostExecute.
	 */
	class LoadActuatorsTask extends AsyncTask<Void, Void, Void>{


		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The refresh indicator is posted to the layout's queue so it is set after the layout
			// is ready; any exception from the view is ignored.
			try {
				refreshLayout.post(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(true);


					}
				});
			}catch(Exception e){}
		}
		/**
		 * Runs in place of onPostExecute when the fetch failed; it stops the spinner and swaps the
		 * grid for the offline layout.
		 */
		@Override
		protected void onCancelled(Void result){
			super.onCancelled(result);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshLayout.post(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(false);


						}
					});

					findViewById(R.id.layout_center).setVisibility(View.VISIBLE);
					refreshLayout.setVisibility(View.GONE);



				}
			});
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			ApiClient client = new ApiClient(New_Actuators_activity.this);
			try
			{
				// The result is written to the activity field that the adapter and click handlers
				// later index by grid position.
				actuators = client.getStarredActuators();
			}
			catch(TimeoutException | JSONException | IOException e ){
			e.printStackTrace();
				// Cancelling here is what routes a failed fetch to onCancelled; the method still
				// returns null.
				cancel(true);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void r)
		{ 
			super.onPostExecute(r);
			try {
				refreshLayout.setRefreshing(false);
			}catch(Exception e){e.printStackTrace();}
			
			// Fresh collections are created on every load. Positions and timers from an earlier
			// load are therefore never reused, and timers are rebuilt lazily by getView.
			items = new ArrayList<HashMap<String, Object>>();
			positionById = new HashMap<Integer, Integer>();
			timers = new HashMap<Integer, CountDownTimer>();
			// A status of 0 is treated as success. Anything else, or a null result, only shows the
			// error toast, but the receivers below are still registered.
			if (actuators!=null&&actuators.getStatus()==0)
			{
				int i=0;

				for (final Actuators.Data item : actuators.getData())

					{
						// Each cell is a map keyed by the strings that getView, the click handler,
						// the receivers and the poll timer read back. "time" starts at 0, so the
						// first update broadcast for an id always passes the freshness check.
						items.add(new HashMap<String, Object>()
						{

							{

								put("titolo", item.getName());
								put("id", item.getId());
								put("status", item.getStatus());
								put("icon", item.getConfiguration().getIcon());
								put("additionalStatus", item.getConfiguration().getStatus());
								put("type", item.getConfiguration().getActuator_type());
								put("bistabile", item.getConfiguration().getBistabile());
								put("config", item.getConfiguration());
								put("color", item.getConfiguration().getColor());
								put("prototype", item.getPrototypeID());
								put("time", 0L);
								put("voice_command", false);
								put("progress", false);
								put("out", item.isOutdated());
								put("isGroup", item.isGroup());

							}
						});
						// Records where each id sits so broadcasts carrying only an id can find
						// their cell. For example, the third actuator returned maps its id to
						// position 2.
						positionById.put(item.getId(), i);
						i++;


					}
				loadingText.setVisibility(View.GONE);
				// An empty but successful list shows the empty text instead of a blank grid.
				if (items.size()==0)
					emptyText.setVisibility(View.VISIBLE);
				else
					emptyText.setVisibility(View.GONE);
				// SimpleAdapter only binds the title. The overridden getView draws the icon, the
				// on/off color, the outdated marker and the spinner from the same cell map.
				adapter = new SimpleAdapter(New_Actuators_activity.this, items, R.layout.cell_gridview,

											new String[]{"titolo"}, new int[]{R.id.textView1})
				{
					@Override
					public View getView(final int position, View convertView, ViewGroup parent)
					{
						// Views handed back by the grid are reused, so every branch below sets its
						// state explicitly rather than relying on a fresh inflate.
						if (convertView == null)
							convertView = LayoutInflater.from(New_Actuators_activity.this).inflate(R.layout.cell_gridview, null);

						final TextView titleView = (TextView) convertView.findViewById(R.id.textView1);
						final Map<String, Object> map = items.get(position);

						try
						{
							// The timer for this id is built on the first draw and kept, so
							// onItemClick starts the stored timer and redraws never replace it.
							if (timers.get((Integer) map.get("id")) == null)
								timers.put((Integer) map.get("id"), createPollTimer((int) map.get("id")));
						}
						catch (Exception e)
						{
						}
						titleView.setText((String) map.get("titolo"));
						// "out" is the actuator's outdated flag and toggles the marker image on
						// the cell.
						if ((boolean) map.get("out"))
							convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
						else
							convertView.findViewById(R.id.imageView1).setVisibility(View.GONE);
						ImageView icon = (ImageView) convertView.findViewById(R.id.imageView2);
						int type = (int) map.get("type");
						String iconName = (String) map.get("icon");
						// Without a named icon, groups get the room drawable and types 0 and 2, 1
						// and 3 each get a fixed drawable. Other types keep whatever image a
						// reused view already had.
						if (iconName == null)
						{
							if ((Boolean) map.get("isGroup")){
								icon.setImageResource(R.drawable.room);


							}
							else if (type == 0 || type == 2)
							{
								icon.setImageResource(R.drawable.ic_timelapse_grey600_48dp);
								icon.setColorFilter(ContextCompat.getColor(New_Actuators_activity.this, R.color.grigiochiaro));
							}
							else if (type == 1)
								icon.setImageResource(R.drawable.ic_wb_incandescent_grey600_48dp);


							else if (type == 3)
							{
								icon.setImageResource(R.drawable.ic_remote_grey600_48dp);
								icon.setColorFilter(ContextCompat.getColor(New_Actuators_activity.this, R.color.grigiochiaro));
							}


						}
						else
						{
							// The icon name from the configuration is looked up as a drawable
							// resource in this package.
							int drawableResourceId = getResources().getIdentifier(iconName, "drawable", getPackageName());
							icon.setImageResource(drawableResourceId);
							icon.setColorFilter(ContextCompat.getColor(New_Actuators_activity.this, R.color.grigiochiaro));
						}
						try
						{
							// A cell counts as on when its status is Boolean true or Integer 1.
							// For example, color {255, 0, 0} becomes opaque red; without a color
							// the default selected green is used.
							if (actuators.getData()[position].getConfiguration() != null)
								if (((map.get("status") instanceof Boolean && (Boolean) map.get("status")) || (map.get("status") instanceof Integer && (int) map.get("status") == 1)))
								{
									int color;
									if (map.get("color") != null)
									{
										int r = ((int[]) map.get("color"))[0];
										int g = ((int[]) map.get("color"))[1];
										int b = ((int[]) map.get("color"))[2];
										color = Color.argb(255, r, g, b);
									}
									else
										color = ContextCompat.getColor(New_Actuators_activity.this, R.color.verde_sel);
									icon.setColorFilter(color);
									// The pulsing animation is started only when none is running,
									// so redraws do not restart it. Turning off clears it.
									if (icon.getAnimation() == null)
									{
										Animation animation = AnimationUtils.loadAnimation(New_Actuators_activity.this, R.anim.actuatoron);
										animation.setRepeatCount(Animation.INFINITE);
										icon.startAnimation(animation);
									}
								}
								else
								{
									icon.setColorFilter(ContextCompat.getColor(New_Actuators_activity.this, R.color.grigiochiaro));
									icon.clearAnimation();
								}
						}
						catch (JsonParseException e)
						{
							e.printStackTrace();
						}
						// The spinner follows the cell's "progress" flag, which click, receivers
						// and timers set and clear before calling notifyDataSetChanged.
						if ((Boolean) map.get("progress"))
							show(convertView);

						else
							hide(convertView);


						return convertView;
					}
				};
				gridView.setAdapter(adapter);
				// A long press only opens the delete dialog for actuators the server marks
				// deletable; it always consumes the event.
				gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
					{
						final Actuators.Data data = actuators.getData()[position];

						if (data.isDeletable())
							confirmDelete(data, position);
						return true;
					}
				});

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, final View view, int position, long arg3)
					{
						// The grid position indexes both actuators.getData() and items. The two
						// must stay aligned, which is why confirmDelete removes from both.
						final Actuators.Data data = actuators.getData()[position];
						final Map<String, Object> map = items.get(position);
						int type = (int) map.get("type");
						// The cell is disabled and flagged in progress before sending, so the
						// spinner survives the redraws that follow.
						view.setEnabled(false);
						map.put("progress", true);
						vibrator.vibrate(60);
						view.playSoundEffect(SoundEffectConstants.CLICK);

						// A bistabile value of null or 0 means the icon blinks for the length of
						// the pulse; any other value skips the blink.
						final Integer bistabile = (Integer) map.get("bistabile");
						float timing;
						// Types 0 and 2 are timed pulses whose timing is in seconds and sent in
						// milliseconds. For example, timing 1.5 sends 1500.
						if (type == 0 || type == 2)
						{
							timing = data.getConfiguration().getActuator_timing();
							if (data.getConfiguration() == null)
								return;
							show(view);
							if (type==0)
							{
								commandSender.sendActuatorCommand(data, timing * 1000f, null, false);
								if (bistabile == null || bistabile == 0)
									startBlinking((long) (timing * 1000f), view);
							}
							else if (type==2)
								{
								// Type 2 also sends the repetition count as a string. The blink
								// lasts reps × (ms + 60); for example, 3 reps of 1.5 s blink for 3
								// × 1560 = 4680 ms.
								commandSender.sendActuatorCommand(data, timing * 1000, String.valueOf(data.getConfiguration().getReps()), false);
								if (bistabile == null || bistabile == 0)
									startBlinking(data.getConfiguration().getReps() * (long) (timing * 1000 + 60), view);
								}
							int module = data.getConfiguration().getActuator_type();



						}
						else if (type == 3)
						{
							// Type 3 sends a fixed value of 1 with no blinking.
							commandSender.sendActuatorCommand(data,1, null, false);
							show(view);
						}
						else
						{
							// Any other type is a toggle. The send time is stored first so update
							// broadcasts measured before this tap are ignored.
							map.put("time", System.currentTimeMillis());
							try
							{
								// The sent value is the opposite of the stored status. An Integer
								// 0 sends 1 and any other Integer sends 0; a non-Integer status is
								// read as a Float and compared with 0 the same way.
								commandSender.sendActuatorCommand(data, (map.get("status") instanceof Integer ? (int) map.get("status") == 0:(Float)map.get("status")==0)?1:0, null, false);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							show(view);

							// The poll timer built in getView for this id is started, and it
							// clears the spinner within 30 seconds at the latest.
							timers.get(data.getId()).start();
							items.set(position, (HashMap<String, Object>) map);
							return;
						}

						// Pulse and type-3 commands also start the poll timer, and then record the
						// send time after starting it.
						timers.get(data.getId()).start();
						map.put("time", System.currentTimeMillis());


						items.set(position, (HashMap<String, Object>) map);

					}
				});

			}
			else
				Toast.makeText(New_Actuators_activity.this, R.string.erroreoper, Toast.LENGTH_LONG).show();
			// After onDestroy the receivers must not be re-registered, or they would outlive the
			// activity.
			if (destroyed)
				return;
			// Any receiver from a previous load is unregistered first, so repeated loads never
			// leave two copies listening.
			try {
				if (ackReceiver != null)
					LocalBroadcastManager.getInstance(New_Actuators_activity.this).unregisterReceiver(ackReceiver);
			}catch(Exception e){}
			ackFilter = new IntentFilter("Ack");
			ackReceiver= new AckReceiver();
			LocalBroadcastManager.getInstance(New_Actuators_activity.this).registerReceiver(ackReceiver, ackFilter);

			try {
				if (updateReceiver != null)
					LocalBroadcastManager.getInstance(New_Actuators_activity.this).unregisterReceiver(updateReceiver);
			}catch(Exception e){}
			updateFilter = new IntentFilter("Actuator_Upd");
			updateReceiver= new ActuatorUpdateReceiver();
			LocalBroadcastManager.getInstance(New_Actuators_activity.this).registerReceiver(updateReceiver, updateFilter);


		}
	}
	public class ActuatorUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast carries a batch of status updates, which are applied one by one to
			// cells that are on screen.
			MSG_type_Upd.Data[] updates = ((MSG_type_Upd)intent.getSerializableExtra("msg")).getData();
			
			for (MSG_type_Upd.Data data: updates)
				try {
					// Ids not in the current grid are skipped.
					if (positionById.get(data.getId()) != null) {
						Log.d("ACK", "id " + data.getId());

                        Map<String, Object> map = items.get(positionById.get(data.getId()));

                        // An update applies only if it was measured after the cell's last tap
                        // time. For example, with a tap at time 1000, a reading measured at 900 is
                        // ignored and one at 1200 is applied.
                        if ((long)map.get("time") < data.getTime_measured() && positionById != null && items != null) {
                            map.put("progress", false);
                            if (timers.get(data.getId()) != null)
                                timers.get(data.getId()).cancel();
                            // The stored status is read as an Integer here, and the cell changes
                            // only when the reported enabled state differs from it.
                            boolean status = (int) map.get("status") != 0;
                            if (data.isEnabled() != status)
                            {
                                if ((boolean) map.get("voice_command"))
                                {
                                    speak(getString(R.string.done_s));
                                    map.put("voice_command", false);
                                }
                                // The new status is stored as 1 or 0 so later Integer checks keep
                                // working; a pending voice command is confirmed aloud once.
                                map.put("status", data.isEnabled() ? 1 : 0);
                                items.set(positionById.get(data.getId()), (HashMap<String, Object>) map);

                                timers.get(data.getId()).cancel();
                            }
                        }
					}

				}catch(Exception e){
				e.printStackTrace();
				}
				
			// One redraw after the whole batch rather than per update.
			try {
				adapter.notifyDataSetChanged();
			}catch (Exception e){}
		}
	
		
	}
	public class AckReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			try {
				// The "nonce" extra is used as the actuator id; a missing extra defaults to 0. Any
				// failed lookup or cast is caught, and the grid is still redrawn.
				Map<String, Object> map = items.get(positionById.get(intent.getIntExtra("nonce", 0)));
				// Status is stored back as an Integer and toggled: 0 or false becomes 1, anything
				// else becomes 0.
				map.put("status",map.get("status") instanceof Integer ? ((int) map.get("status") == 0 ? 1 : 0) : ((boolean) map.get("status") ? 0 : 1));
				map.put("progress", false);
				if ((boolean)map.get("voice_command"))
				{
					speak(getString(R.string.done_s));
					map.put("voice_command",false);
				}
				// The ack ends polling for that id, since the toggle is already confirmed.
				if (timers.get(intent.getIntExtra("nonce", 0))!=null)
					timers.get(intent.getIntExtra("nonce", 0)).cancel();
				items.set(positionById.get(intent.getIntExtra("nonce", 0)), (HashMap<String, Object>) map);
			}catch(Exception e) {
				e.printStackTrace();
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
				
		}
		
	
	
	}
	void showToast(String msg){Toast.makeText(this,  msg, Toast.LENGTH_SHORT).show();}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// Code 2 returns from the Add_Actuators editor and always reloads; code 1 reloads only on
		// RESULT_OK.
		if (requestCode==2)
			new LoadActuatorsTask().execute();
		if (requestCode==1&&resultCode==RESULT_OK)
			new LoadActuatorsTask().execute();
		// This branch reads speech recognizer results, taking only the first, most likely phrase.
		if (requestCode == 1001)
		{
			if (resultCode == RESULT_OK)
			{

				ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (!result.isEmpty())
				{
				    // A phrase containing "search" becomes a web search with that word replaced by
				    // a space. For example, "search weather" queries "  weather". Any other phrase
				    // is sent to the server as a voice command.
				    if (result.get(0).contains("search"))
                   {
                       String searchQ = result.get(0).replace("search"," ");
                            Intent searchIntent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
                            searchIntent.putExtra(SearchManager.QUERY, searchQ);
                            startActivity(searchIntent);
					}else
					{
				Toast.makeText(this, result.get(0), Toast.LENGTH_LONG).show();
				sendVoiceCommand(result.get(0));
					}
			}
			}
			else {
				// Failed recognition shows a short toast naming the recognizer error; other result
				// codes are silent.
				if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) showToast("Audio Error");
				else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) showToast("Client Error");
				else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) showToast("Network Error");
				else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) showToast("No Match");
				else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) showToast("Server Error");
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_layout_actuator);
		// The application object must be initialized before ApiClient or CommandSender are used by
		// the first load.
		if (!((CynoDexApplication) getApplication()).isInitialized())
			((CynoDexApplication) getApplication()).initialize();
		vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);

// Setup refresh listener which triggers new data loading
		refreshLayout.setOnRefreshListener(this);

// Set the scheme of the refresh
		refreshLayout.setColorSchemeResources(R.color.bludone);
		loadingText = (TextView)findViewById(R.id.textView2);
		// The activity is its own TTS init listener; onInit sets the default locale once the
		// engine is ready.
		tts=new TextToSpeech(this, this);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);




		gridView = ((GridView)findViewById(R.id.gridView1));

		gridView.setVisibility(View.VISIBLE);
		// The first load starts before the receivers and emptyText below are assigned; its results
		// are only applied later on the UI thread.
		new LoadActuatorsTask().execute();
		// The same receiver is registered twice with different filters, and onDestroy unregisters
		// it once.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(connectivityReceiver, new IntentFilter("com.cynodex.amqp.fail"));
		findViewById(R.id.reloadbutton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new LoadActuatorsTask().execute();
			}
		});
		getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize}).recycle();

		voiceButton = (FloatingActionButton) findViewById(R.id.comm__button);
		// The voice button is hidden when no installed app can handle speech recognition.
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
			new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0)
		{
			voiceButton.setVisibility(View.GONE);
		}
		else
		{
			voiceButton.setVisibility(View.VISIBLE);
		}
		// The tutorial shows only after registration and until it is dismissed once;
		// onShowcaseViewDidHide clears the flag.
		if (getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("tutorial_widget", true)&&
			getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("registrazione_done", false))
		{
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// 50 dp converted to pixels. For example, density 2.0 gives a top margin of 100 px for
			// the tutorial's button.
			final int margin = (int) (getResources().getDisplayMetrics().density * 50);
			buttonLayoutParams.setMargins(15, margin, 15, 15);
			com.github.amlcurran.showcaseview.targets.ViewTarget tvt = new com.github.amlcurran.showcaseview.targets.ViewTarget(voiceButton);
			tutorialShowcase = new ShowcaseView.Builder(this, true)
				.setTarget(tvt)
				.setContentTitle(getString(R.string.voice_title))
				.setContentText(getString(R.string.voice_case))
				.setStyle(R.style.CustomShowcaseTheme2)
				.setShowcaseEventListener(this)
				.build();

			tutorialShowcase.setButtonPosition(buttonLayoutParams);
			tutorialShowcase.setButtonText(getString(R.string.end));


		}
		gridView.getViewTreeObserver().addOnScrollChangedListener(this);
		// pendingIds is created empty here.
		pendingIds=new ArrayList<Integer>();
		emptyText=(TextView)findViewById(R.id.textView1);
		voiceButton.setOnClickListener(new View.OnClickListener()
		{
											   @Override
											   public void onClick(View v)
											   {
												   vibrator.vibrate(50);
												   // The first press opens an assistant setup page in
												   // the browser and sets the flag, so every later
												   // press launches the platform voice command action
												   // instead.
												   if (!getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("assistant_enabled", false))
												   {
													   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://assistant.google.com/services/a/uid/YOUR_ASSISTANT_APP_ID"));
													   startActivity(browserIntent);
													   getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("assistant_enabled", true).apply();
												   }
												   else
												   	startActivity(new Intent(Intent.ACTION_VOICE_COMMAND).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
											   }
										   }
		);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_actuators, menu);
		return true;
	}

	/**
	 * Marks a cell busy by showing its progress bar and fading its content to 20% opacity; hide
	 * reverses both.
	 */
	public void show(View view)
	{
		ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		mProgressBar.setVisibility(View.VISIBLE);
		RelativeLayout cellContent = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
		cellContent.setAlpha(0.2f);

	}
	@Override
	public void onShowcaseViewTouchBlocked(MotionEvent arg11)
	{
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView arg11)
	{

	}
	/**
	 * Clearing "tutorial_widget" stops onCreate from showing the voice tutorial again.
	 */
	@Override
	public void onShowcaseViewDidHide(ShowcaseView arg11)
	{
		if (tutorialShowcase!=null)
			getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("tutorial_widget", false).apply();

	}
	@Override
	public void onShowcaseViewShow(ShowcaseView arg11)
	{
	}
	/**
	 * Exceptions from views lacking these children are swallowed.
	 */
	public void hide(View view){

		try {
			view.findViewById(R.id.progressBar1).setVisibility(View.GONE);
			view.findViewById(R.id.relativeLayout1).setAlpha(1);
			view.setTag(2);
		}catch(Exception e){}
	}

	@Override
	public void onRefresh()
	{
		// The swipe spinner is reset before the load, and the task's onPreExecute shows it again.
		refreshLayout.setRefreshing(false);
		new LoadActuatorsTask().execute();
	}
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Read by LoadActuatorsTask.onPostExecute so a load finishing after destruction does not
		// register receivers.
		destroyed = true;
		invalidateOptionsMenu();
		if (ackReceiver!=null)
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ackReceiver);
		 if (updateReceiver!=null)
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		try {
			// Every poll timer still in the current map is cancelled so none fires into a
			// destroyed activity; a null map is caught.
			Iterator it = timers.keySet().iterator();

			while (it.hasNext()) {
				Object key = it.next();
				timers.get(key).cancel();
			}
		}catch(Exception e){}
		try {
			unregisterReceiver(connectivityReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		// The TTS engine is stopped and released last, after the receivers that could still call
		// speak are gone.
		if (tts!=null){
			tts.stop();
			tts.shutdown();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Editing opens Add_Actuators with request code 2, whose result always triggers a reload
		// in onActivityResult.
		switch(id) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				break;
			case R.id.edit:
				startActivityForResult(new Intent(this, Add_Actuators.class), 2);
				break;
			case R.id.menu_offline:
				AlertDialog.Builder offlineDialog = new AlertDialog.Builder(this);
				offlineDialog.setTitle(R.string.offline_mode_title);
				offlineDialog.setMessage(getString(R.string.offline_mode));
				offlineDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface id, int which) {
						// Confirming offline mode saves the preference and finishes with RESULT_OK
						// for the calling screen.
						getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("offline_mode", true).apply();
						setResult(RESULT_OK);
						finish();

					}
				});
				offlineDialog.create().show();
				break;

		}

		// Returns false even after handling an item.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// For authorized users the second menu item, by index, is hidden.
		if (getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("isAuthorized", false))
			menu.getItem(1).setVisible(false);
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A new CommandSender is built on every resume, so clicks always use one tied to the
		// current resume.
		commandSender = new CommandSender(this);

	}

	void confirmDelete(final Actuators.Data data, final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Av_oper).setMessage(R.string.Av_oper_msg);

		// The negative button is the delete action and the neutral one cancels. The delete runs on
		// a background task whose failure cancels it and shows a connection error toast instead of
		// touching the grid.
		builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface id, int which)
			{

				new AsyncTask<Void, Void, Void>()
				{

					@Override
					protected Void doInBackground(Void... params)
					{
						ApiClient client = new ApiClient(New_Actuators_activity.this);
						try
						{
							client.deleteActuator(data.getId());
						}
						catch (IOException | JSONException | TimeoutException e)
						{
							cancel(true);
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						super.onPostExecute(result);
						// The id is removed from the map before the cell, while
						// items.get(position) still returns the deleted actuator.
						positionById.remove(items.get(position).get("id"));
						items.remove(position);
						// The cells after it move up one place in the actuator array and the id map too.
						List<Actuators.Data> rest = new ArrayList<Actuators.Data>(Arrays.asList(actuators.getData()));
						rest.remove(position);
						actuators.setData(rest.toArray(new Actuators.Data[0]));
						// Shifting the remaining positions keeps broadcast lookups correct. For
						// example, after deleting position 1, the id at position 3 now maps to 2.
						for (Map.Entry<Integer, Integer> entry : positionById.entrySet())
							if (entry.getValue() > position) entry.setValue(entry.getValue() - 1);
						adapter.notifyDataSetChanged();
					}

					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();

					}

					@Override
					protected void onCancelled()
					{
						super.onCancelled();
						Toast.makeText(New_Actuators_activity.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
					}

				}.execute();
			}
		});
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface id, int which)
			{

			}
		});
		builder.create().show();
	}



	@Override
	public void onScrollChanged()
	{
		gridView.getScrollY();

	}

	@Override
	public void onInit(int status)
	{
		// The language is set only when the engine started successfully; otherwise the default
		// engine setting stays.
		if (status == TextToSpeech.SUCCESS)
		{
			tts.setLanguage(Locale.getDefault());
		}
	}


	public CountDownTimer createPollTimer(final int actuatorId)
	{

		// Polls for 30 s with a 2.5 s interval, about 12 ticks. The timer captures the cell map
		// and type once, at creation, from the current position of the id.
		CountDownTimer cdt = new CountDownTimer(30000, 2500)
		{
			boolean firstTick = true;
			Map<String, Object> item = items.get(positionById.get(actuatorId));
			int type = (int) item.get("type");
			@Override
			public void onFinish()
			{	try {

				// The timeout clears both the spinner and any pending voice confirmation, so a
				// late ack never speaks.
				item.put("progress", false);
				item.put("voice_command", false);
				items.set(positionById.get(actuatorId), (HashMap<String, Object>) item);

				if (adapter!=null)
				adapter.notifyDataSetChanged();}catch(Exception e){e.printStackTrace();}
			}

			@Override
			public void onTick(long l)
			{
				// Any tick reporting the full 30000 ms remaining is skipped.
				if (30000 > l)
				{
					if (firstTick)
					{
						firstTick = false;
					}
					// Type 1 actuators are polled on each tick; other types clear the spinner on
					// the first tick they see it set.
					if (type == 1)
						(new AsyncTask<CountDownTimer, Void, CountDownTimer>()
						{
							JSONObject response;

							@Override
							protected CountDownTimer doInBackground(CountDownTimer... params)
							{
								ApiClient api = new ApiClient(New_Actuators_activity.this);
								try
								{
									// A failed status request cancels the task, and onCancelled
									// then stops the whole poll timer and clears the spinner.
									response = api.getActuatorStatus(actuatorId);
								}
								catch (TimeoutException e)
								{
									e.printStackTrace();
									cancel(true);
								}
								catch (ClassCastException | IOException | JSONException e)
								{
									cancel(true);
									e.printStackTrace();
								}

								// The timer is passed through so both callbacks can cancel it.
								return params[0];
							}

							@Override
							protected void onCancelled(CountDownTimer result)
							{
								super.onCancelled(result);
								result.cancel();
								item.put("progress", false);
								items.set(positionById.get(actuatorId), (HashMap<String, Object>) item);
								if (adapter!=null)
								adapter.notifyDataSetChanged();

							}

							@Override
							protected void onPostExecute(CountDownTimer c)
							{
								super.onPostExecute(c);
								try{
									// The first entry's relayStatus is compared with the stored
									// status. A change stops polling, stores the new value and
									// confirms a pending voice command.
									JSONObject data = response.getJSONArray("data").getJSONObject(0);
								int stato = data.getInt("relayStatus");
								boolean boolStato = stato == 1;
								boolean finalStato;
								// A non-Integer stored status counts as off here.
								finalStato = item.get("status") instanceof Integer && (int) item.get("status") != 0;
								if (finalStato != boolStato)
								{
									c.cancel();
									item.put("status", stato);
									if ((boolean)item.get("voice_command"))
									{
										item.put("voice_command", false);
										speak(getString(R.string.done_s));
									}
									item.put("progress", false);
									items.set(positionById.get(actuatorId), (HashMap<String, Object>) item);

								}
								}catch(JSONException e){e.printStackTrace();}
								if (adapter!=null)
								adapter.notifyDataSetChanged();
							}
						}).execute(this);

					else
						if ((boolean)item.get("progress"))
						{

							// Clearing progress and cancelling means later ticks do nothing for
							// non-type-1 cells.
							item.put("progress", false);
							this.cancel();
							items.set(positionById.get(actuatorId), (HashMap<String, Object>) item);

						}
						// The grid is redrawn on every qualifying tick, whichever branch ran.
						if (adapter!=null)
					adapter.notifyDataSetChanged();
				}
			}


		};
		return cdt;
	}
	public void startBlinking(final long duration, final View view)
	{
		(new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);

				// The icon alternates green and grey once per interval. The interval is the full
				// duration when it is under one second; for example, 500 ms flashes once and 4680
				// ms flips about every second.
				final CountDownTimer cdt = new CountDownTimer(duration, duration < 1000 ? duration : 1000)
				{
					boolean colored=false;

   					ImageView icon = (ImageView) view.findViewById(R.id.imageView2);

					@Override
					public void onFinish()
					{
						// The icon is always left grey when the blink period ends.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{try{
								icon.setColorFilter(getResources().getColor(R.color.grigiochiaro));}catch(Exception e){e.printStackTrace();}
							}
						});

					}

					@Override
					public void onTick(long l)
					{
						if (colored) {
								icon.setColorFilter(ContextCompat.getColor(New_Actuators_activity.this, R.color.grigiochiaro));
							colored = false;

						}
						else if (!colored) {
								icon.setColorFilter(ContextCompat.getColor(New_Actuators_activity.this, R.color.verde_sel));
							colored = true;
						}



					}
				};
				cdt.start();
			}
		}).execute();



	}
	void sendVoiceCommand(final String command){
		// Sends the recognized phrase to the server. Any failure cancels the task so onCancelled
		// shows a toast and onPostExecute never reads a missing response.
		new AsyncTask<Void, Void, Void>(){
			JSONObject response;
			@Override
			protected Void doInBackground(Void... params) {
				ApiClient api = new ApiClient(New_Actuators_activity.this);
				try {
					response = api.sendSttCommand(command);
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
				cancel(true);
				return null;
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
				Toast.makeText(New_Actuators_activity.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				try {

					// A status of -5 shows and speaks the server's error; any other status
					// processes the returned actuator list.
					int status = response.getInt("status");
					boolean success = true;


					if (status == -5) {

						Toast.makeText(New_Actuators_activity.this, response.getString("error"), Toast.LENGTH_LONG).show();
						speak(getResources().getString(R.string.error_speak));
					} else {
						JSONArray jsonArr = response.getJSONArray("data");
						if (jsonArr!=null){
							for(int i=0; i < jsonArr.length(); i++)
							{
								JSONObject data = response.getJSONArray("data").getJSONObject(i);
								int id = data.getInt("id");
								// Only type-1 actuators that are in the grid are marked busy and
								// polled. The poll or a broadcast then speaks the confirmation
								// once the state changes.
								if (data.getJSONObject("conf").getInt("actuator_type")==1 && positionById.get(id) != null) {
									Map<String, Object> map = items.get(positionById.get(id));
									map.put("progress",true);
									map.put("voice_command", true);
									items.set(positionById.get(id),(HashMap<String, Object>)map );
									if (timers.get(id) == null)
										timers.put(id, createPollTimer(id));
									timers.get(id).start();
									success=false;
								}
							}
							if (adapter!=null)
							adapter.notifyDataSetChanged();
						}

						// the assistant's reply is spoken only when no light command is pending
						if (!response.isNull("additionalData") && success && !response.getString("additionalData").equals("{}"))
							speak(response.getString("additionalData"));



					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (adapter!=null)
				adapter.notifyDataSetChanged();

			}
		}.execute();
	}

}
