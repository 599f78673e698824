/*
 * Lets the user edit one actuator passed in through intent extras: its name, voice tag, switch
 * flag, icon, type with timing and repetitions, linked devices and monitoring sensor. It can then
 * save, delete or duplicate the actuator through ApiClient. onCreate fills the views from the
 * extras and a fresh shared Configuration. The listeners write the icon, sensor link and bistabile
 * flag into that Configuration; type, timing and reps are read from the views only at save time.
 * loadSensors fetches the sensor list once on a background task and fills the sensor spinner on
 * the UI thread. After a successful save, the home-screen widgets tied to the actuator are renamed
 * and the new name and type go back to the caller.
 */
package it.evvaria.activity;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.command.CommandSender;
import it.evvaria.api.ApiClient;
import it.evvaria.database.DatabaseHelper;
import it.evvaria.model.Actuators;
import it.evvaria.utils.MultiSelectSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Edit_Actuator_Activity extends AppCompatActivity {
	
	/**
	 * Cached sensor response from getStatusSensors, fetched at most once per instance by
	 * loadSensors. Its "data" array must hold objects with "id", "name" and "bee_name", and the
	 * sensor spinner positions are offsets into that array.
	 */
	JSONObject data;
	/**
	 * Copied from the extras in onCreate; being static, they hold the values of the most recently
	 * created instance.
	 */
	private static String actuatorName,vocalTag,beeName;
	private EditText nameEdit;
	private EditText vocalTagEdit;
	private SwitchCompat switchView;
	TextView messageView;
	/**
	 * actuatorId is used by save, delete and duplicate, and beeId by the identify click; both
	 * default to 0 when the extra is absent.
	 */
	private static Integer actuatorId, beeId;
	/**
	 * Accumulates the settings sent whole to saveActuator; onCreate replaces it, so nothing
	 * carries over from an earlier opening.
	 */
	public static Actuators.Data.Configuration configuration = new Actuators.Data.Configuration();
	SeekBar timingSeekBar, secondSeekBar;
	RelativeLayout seekLayout, emptyListLayout;
	EditText timingEdit, secondEdit;
	NumberPicker repsPicker;
	RadioGroup typeGroup;
	MultiSelectSpinner multiSelect;
	String[] deviceNames =null;
	int[] deviceIds =null;
	String[] roles =null;
	private Spinner sensorSpinner;
	private Spinner iconSpinner;
	private View colorView;
	CheckBox monitorCheckBox;
	CountDownTimer timer;
	ProgressDialog progressDialog;
	/**
	 * Order sets the icon spinner positions. The saved value is the resource entry name of the
	 * chosen entry, so it is matched back by name and not by index.
	 */
	public static Integer[] iconResIds = {
		R.drawable.bulb,
		R.drawable.socket_g,
		R.drawable.socket_i,
		R.drawable.power_button,
		R.drawable.tv,
		R.drawable.garage,
		R.drawable.heater,
		R.drawable.plug,
		R.drawable.power,
		R.drawable.key,
		R.drawable.lock_a,
		R.drawable.lock_b,
		R.drawable.sun,
		R.drawable.temperature,
		R.drawable.thermostat,
		R.drawable.dome_camera,
		R.drawable.door_handle,
		R.drawable.doorbell,
		R.drawable.drop,
		R.drawable.electric_range,
		R.drawable.eye,
		R.drawable.houseplant,
		R.drawable.ip_camera,
		R.drawable.loudspeakers,
		R.drawable.pet,
		R.drawable.pool,
		R.drawable.recycling,
		R.drawable.remote_control,
		R.drawable.router,
		R.drawable.smartphone,
		R.drawable.socket_f,
		R.drawable.solar_panel,
		R.drawable.air_conditioning_indoor,
		R.drawable.air_conditioning_outdoor,
		R.drawable.alarm,
		R.drawable.cold,
		R.drawable.vacuum_cleaning_robot,
		R.drawable.ventilation,
		R.drawable.washer
	};
	
	/**
	 * Runs after a successful save: for every widget row whose actuator_id equals the "id" extra,
	 * it stores the new name in the database and redraws that widget.
	 */
	void updateWidgets() {
		DatabaseHelper mDatabaseHelper = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db;
			mDatabaseHelper = new DatabaseHelper(this);
			db = mDatabaseHelper.getReadableDatabase();
			
			// The id is an int from the intent, so the concatenated query holds only digits.
			cursor = db.rawQuery("Select * from widgets"
					+ " where actuator_id=" + getIntent().getIntExtra("id", 0),
					null);
			// moveToFirst on an empty result leaves the cursor invalid, so the count check guards
			// the do-while, which would otherwise read row 0.
			cursor.moveToFirst();
			if(cursor.getCount() != 0) {
				do {
					mDatabaseHelper.updateWidgetName(mDatabaseHelper.getWritableDatabase(), cursor.getInt(cursor.getColumnIndex("widgetId")), nameEdit.getText().toString());
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
					RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_do_button);
					Intent intent = new Intent("widget_do_button_mybees", null, this, it.evvaria.widget.WidgetBroadcast.class);
					intent.putExtra("appWidgetId", cursor.getInt(cursor.getColumnIndex("widgetId")));
					// The widgetId doubles as the request code, so each widget gets its own
					// PendingIntent rather than sharing one whose appWidgetId extra would be
					// overwritten.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(this, cursor.getInt(cursor.getColumnIndex(
							"widgetId")), intent, 0);
					views.setTextViewText(R.id.textView, nameEdit.getText().toString());
					views.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);
					appWidgetManager.updateAppWidget(cursor.getInt(cursor.getColumnIndex(
							"widgetId")), views);
				} while (cursor.moveToNext());
			}
			} catch(Exception e) { e.printStackTrace(); }
		finally {
			if (cursor != null) cursor.close();
			if (mDatabaseHelper != null) mDatabaseHelper.close();
		}
	}
	
	/**
	 * Listens for the local "Edit_Actuator" broadcast registered in onCreate and unregistered in
	 * onDestroy; it closes the progress dialog if it is showing and shows the "msg" extra as a
	 * long toast.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {	
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (timingEdit != null)
					timer.cancel();
		    }
			Toast.makeText(context, intent.getStringExtra("msg"), Toast.LENGTH_LONG).show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_actuators_activity);
		// Keeps the keyboard closed on entry, even though nameEdit is filled immediately.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		progressDialog = new ProgressDialog(Edit_Actuator_Activity.this);
        progressDialog.setMessage(getString(R.string.progress));
        progressDialog.setCancelable(false);
		nameEdit = (EditText) findViewById(R.id.editText1);
		actuatorId = getIntent().getIntExtra("id", 0);
		actuatorName = getIntent().getStringExtra("name");
		vocalTag = getIntent().getStringExtra("vocal_tag");
		beeId = getIntent().getIntExtra("id_bee", 0);
		beeName = getIntent().getStringExtra("name_bee");
		nameEdit.setText(actuatorName);
		vocalTagEdit = (EditText) findViewById(R.id.editText2);
		vocalTagEdit.setText(vocalTag);
		seekLayout = (RelativeLayout) findViewById(R.id.layseek);
		messageView = (TextView) findViewById(R.id.textView_msg);
		emptyListLayout = (RelativeLayout) findViewById(R.id.msglistempty);
		switchView = (SwitchCompat) findViewById(R.id.switch1);
		switchView.setChecked(getIntent().getBooleanExtra("pref", false));
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(actuatorName);
        getSupportActionBar().setSubtitle(beeName);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bludone)));
		
		timingSeekBar = (SeekBar) findViewById(R.id.seekBar1);
		secondSeekBar = (SeekBar) findViewById(R.id.seekBar2);
		timingEdit = (EditText) findViewById(R.id.textView2);
		secondEdit = (EditText) findViewById(R.id.textView3);
		typeGroup  = (RadioGroup) findViewById(R.id.radiogroup);
		monitorCheckBox  = (CheckBox) findViewById(R.id.monitora_stato);
		sensorSpinner  = (Spinner) findViewById(R.id.sensors);
		iconSpinner = (Spinner) findViewById(R.id.actuatorImg);
		colorView = findViewById(R.id.colorView);
		
		// Every opening starts from a fresh configuration; mode, period and random come from the
		// extras.
		configuration = new Actuators.Data.Configuration();
		configuration.setMode(getIntent().getIntExtra("mode", -1));
		configuration.setPeriod(getIntent().getIntExtra("period", 0));
		configuration.setRandom(getIntent().getIntExtra("random", 0));
		
		// A non-null "color" extra switches the screen to the colour layout: the swatch is shown,
		// while the advanced settings and the third radio button are hidden.
		if(getIntent().hasExtra("color") &&
				getIntent().getIntArrayExtra("color")!=null) {
			findViewById(R.id.colorView).setVisibility(View.VISIBLE);
			findViewById(R.id.advancedSettings).setVisibility(View.GONE);
			findViewById(R.id.radioButton3).setVisibility(View.GONE);
			
			if(configuration.getColor()==null) {
				configuration.setColor(getIntent().getIntArrayExtra("color"));
			}
			
			colorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker receives the same bee id, actuator id and colour array that this
					// screen got.
					Intent intent = new Intent(Edit_Actuator_Activity.this, BulbColorPicker.class);
					intent.putExtra("bee_id", getIntent().getIntExtra("id_bee", 0));
					intent.putExtra("id", getIntent().getIntExtra("id", 0));
					intent.putExtra("color", getIntent().getIntArrayExtra("color"));
					startActivity(intent);
				}
			});
			
		}
		
		iconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// The spinner position indexes iconResIds directly; for example, position 4 stores
				// the entry name of R.drawable.tv.
				configuration.setIcon(getResources().getResourceEntryName(iconResIds[position]));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				configuration.setIcon(getResources().getResourceEntryName(iconResIds[0]));
			}
		});
		
		// The checkbox listener is only attached further down, so setChecked here does not fire it
		// and the sensors have to be loaded explicitly.
		if((getIntent().hasExtra("bistabile")) && 1 == (getIntent().getIntExtra("bistabile", 0))){
			configuration.setBistabile(1);
			configuration.setStatus(null);
			monitorCheckBox.setChecked(true);
			loadSensors();
		}
		
		sensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				try {
					// Type is the index of the checked radio button within the group: 0, 1 or 2.
					int type = typeGroup.indexOfChild(findViewById(typeGroup.getCheckedRadioButtonId()));
					if(type==0 || type==2) {
						String selectedText = ((TextView)v).getText().toString();
						// Types 0 and 2 offer a "no input" entry at position 1, and choosing it
						// sets bistabile to 1 with a warning toast.
						configuration.setBistabile(getString(R.string.noinput).equals(selectedText) ? 1 : 0);
						if(configuration.getBistabile()==1) {
							Toast.makeText(Edit_Actuator_Activity.this, R.string.assicuratispento, Toast.LENGTH_LONG).show();
						}
					} else {
						configuration.setBistabile(0);
					}
					// Position 0 is the "select input" prompt and leaves the stored status
					// untouched.
					if(position != 0) {
						// Sensor entries follow the prompt (plus "no input" for types 0 and 2), so
						// the offset is 2 or 1. For example, type 0 at position 3 maps to data[1],
						// while type 1 at position 3 maps to data[2].
						configuration.setStatus(configuration.getBistabile()==1 ? null : 
							(sensorSpinner.getVisibility()==View.VISIBLE ? data.getJSONArray("data").getJSONObject(position - (type==0 || type==2 ? 2 : 1)).getLong("id") : null));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				configuration.setStatus(null);
				configuration.setBistabile(0);
			}
		});
		
		monitorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Checking starts a new sensor choice: the link is cleared and bistabile is set to
				// 1 before the list loads. Unchecking hides the spinner and clears both.
				if(monitorCheckBox.isChecked()){
					sensorSpinner.setVisibility(View.VISIBLE);
					loadSensors();
					configuration.setStatus(null);
					configuration.setBistabile(1);
				} else{
					sensorSpinner.setVisibility(View.INVISIBLE);
					configuration.setStatus(null);
					configuration.setBistabile(0);
				}
				final ScrollView sl = (ScrollView) findViewById(R.id.scrollViewEdit);
				// The delay lets the spinner become visible and lay out before the scroll view
				// jumps to its bottom.
				sl.postDelayed(new Runnable() {
					public void run() {
						sl.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 700);
			}
		});
		
		// Progress counts tenths of a second, so 400 allows up to 40.0 seconds.
		timingSeekBar.setMax(400);
		secondSeekBar.setMax(400);
		
		repsPicker = (NumberPicker) findViewById(R.id.numberPicker);
		repsPicker.setMinValue(1);
		repsPicker.setMaxValue(1000);
			
		// Device names, device ids and roles come from the extras; reading failures are ignored
		// and leave the fields null.
		try {
			deviceNames = getIntent().getStringArrayExtra("name_devices");
			deviceIds = getIntent().getIntArrayExtra("id_devices");
			roles = getIntent().getStringArrayExtra("roles");
			// The roles extra is consumed here, so later reads of getIntent() no longer see it.
			getIntent().removeExtra("roles");
		} catch (Exception e) {
		}
			
		// deviceNames and deviceIds are parallel arrays: spinner index i shows deviceNames[i], and
		// saving reads deviceIds[i] for that index.
		if(deviceNames!=null)
		{
			// multi-select spinner with the devices, added to the "multi" layout
			LinearLayout m_list = (LinearLayout) findViewById(R.id.multi);
			
			List<String> spinnerArray =  new ArrayList<String>();
			for (int i = 0; i < deviceNames.length; i++){
				spinnerArray.add(""+deviceNames[i]);
			}
			
			multiSelect = new MultiSelectSpinner(this, spinnerArray);
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			multiSelect.setLayoutParams(params);
			// Padding is given in raw pixels, not dp.
			multiSelect.setPadding(0, 60, 0, 30);
			
			multiSelect.setItems(spinnerArray); 
	        m_list.addView(multiSelect);
	        if(spinnerArray.size()==0){
	            m_list.setVisibility(View.GONE);
	        }
	        
	        if(roles != null) {
	        	List<String> rolesArray =  new ArrayList<String>();
				for (int i = 0; i < roles.length; i++){
					rolesArray.add(""+roles[i]);
				}
				
				// Entries whose text equals one of the roles strings start out selected.
				multiSelect.setSelection(rolesArray);
	        }
		}
			
		// The "actuator_type" extra is a string: "0" and "2" restore the timing, "2" also restores
		// reps, "1" hides the timing block, and "3" hides the type choice entirely.
		if (getIntent().getStringExtra("actuator_type") != null) {
			if (getIntent().getStringExtra("actuator_type").equals("0")) {
				((RadioButton) typeGroup.getChildAt(0)).setChecked(true);
				// The seconds are scaled into seek bar tenths and truncated; for example, 1.5
				// becomes progress 15.
				int p = (int) (getIntent().getFloatExtra("actuator_timing", 0) * 10);
				timingEdit.setText(String.valueOf(getIntent().getFloatExtra("actuator_timing", 0)));
				timingSeekBar.setProgress(p);
				findViewById(R.id.multi_states).setVisibility(View.GONE);
			} if (getIntent().getStringExtra("actuator_type").equals("1")) {
				((RadioButton) typeGroup.getChildAt(1)).setChecked(true);
				seekLayout.setVisibility(View.GONE);
			} else if (getIntent().getStringExtra("actuator_type").equals("2")) {
				((RadioButton) typeGroup.getChildAt(2)).setChecked(true);
				seekLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.multi_states).setVisibility(View.VISIBLE);
				int p = (int) (getIntent().getFloatExtra("actuator_timing", 0) * 10);
				timingEdit.setText(String.valueOf(getIntent().getFloatExtra("actuator_timing", 0)));
				timingSeekBar.setProgress(p);
				repsPicker.setValue(getIntent().getIntExtra("reps", 1));
			} else if (getIntent().getStringExtra("actuator_type").equals("3")) {
				seekLayout.setVisibility(View.GONE);
				typeGroup.setVisibility(View.GONE);
				findViewById(R.id.textView7).setVisibility(View.GONE);
				findViewById(R.id.View01).setVisibility(View.GONE);
			}
		}
					
		// Switching type shows or hides the timing block and the reps picker, then reloads
		// sensors, because the "no input" entry and the position offset depend on the type.
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int type = group.indexOfChild(findViewById(group.getCheckedRadioButtonId()));
				if(type==1) {
					seekLayout.setVisibility(View.GONE);
				} else {
					seekLayout.setVisibility(View.VISIBLE);
					if(type==2) {
						findViewById(R.id.multi_states).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.multi_states).setVisibility(View.GONE);
					}
				}
				loadSensors();  // the sensor entries depend on the selected type
			}
		});
		 
		// Tapping this view only reveals the ident section; nothing hides it again here.
		findViewById(R.id.comericonosco).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.ident).setVisibility(View.VISIBLE);       
			}
		});
		
		// The adapter must be set before the stored icon is looked up, because setSelection works
		// on adapter positions.
		IconAdapter adapter = new IconAdapter(getBaseContext(), iconResIds);
		iconSpinner.setAdapter(adapter);
		configuration.setIcon(getIntent().getStringExtra("icon"));
		if(configuration.getIcon() != null) {
			// The stored entry name is resolved back to a drawable id, and its index in iconResIds
			// becomes the selection; an unmatched name leaves pos at -1 and no selection is made.
			int iconId = getResources().getIdentifier(configuration.getIcon(), "drawable", getPackageName());
			int pos = -1;
			for(int i=0;i<iconResIds.length&&pos==-1;i++) {
				if(iconId==iconResIds[i]) pos = i;
			}
			if(pos>-1) iconSpinner.setSelection(pos);
		}
		
		// -1 means the actuator has no linked status sensor.
		Long status = getIntent().getLongExtra("status", -1);
			
		findViewById(R.id.textView_identify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends sendRemoveBee for this actuator's bee and shows the confirmation text for
				// four seconds.
				CommandSender commandSender;
				commandSender = new CommandSender(Edit_Actuator_Activity.this);
				commandSender.sendRemoveBee(beeId);
				showMessage(getString(R.string.command_send));
			}
		});
		
		timingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Writes the progress back as seconds; for example, 25 is shown as "2.5". The
				// cursor moves to the end so that typing continues after the value.
				timingEdit.setText(""+(float) (progress )/10);
				timingEdit.setSelection(timingEdit.getText().length());
			}
		});
		
		secondSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				secondEdit.setText(""+(float) (progress )/10);
				secondEdit.setSelection(secondEdit.getText().length());
			}
		});
		
		// Both fields accept a sign and a decimal point.
		secondEdit.setKeyListener( DigitsKeyListener.getInstance(true,true));
		secondEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(secondEdit.getText().toString().equals(""))
					secondSeekBar.setProgress(0);
				else {
					try {
						// Typed seconds are scaled to tenths and truncated; for example, "2.57"
						// gives progress 25. Values beyond the range are clamped by the SeekBar.
						secondSeekBar.setProgress((int) (Float.parseFloat(secondEdit.getText().toString()) * 10));
					} catch (NumberFormatException e) {
						// incomplete input such as "-" or "."
					}
				}
				
			}
		});
		
		timingEdit.setKeyListener( DigitsKeyListener.getInstance(true,true));
		timingEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(timingEdit.getText().toString().equals(""))
					timingSeekBar.setProgress(0);
				else{
					try {
						timingSeekBar.setProgress( (int) (Float.parseFloat(timingEdit.getText().toString()) * 10));
					} catch (NumberFormatException e) {
						// incomplete input such as "-" or "."
					}
				}
			}
		});
		
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach the
		// receiver.
		IntentFilter filter2 = new IntentFilter("Edit_Actuator");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter2);
		
		// A bare "0" in the timing field is replaced by the 0.3-second default, and the text
		// watcher moves the bar to 3.
		if(timingEdit.getText().toString().equals("0")){
			timingEdit.setText("0.3");
		}
		
		if(status>-1){
			monitorCheckBox.setChecked(true);
			// The box's listener has cleared the link being restored. Tasks run one after another,
			// so this list, loaded last, selects the stored sensor.
			configuration.setStatus(status);
			configuration.setBistabile(0);
			loadSensors();
		}
	}
	
	/**
	 * Runs on a background thread: fetches the sensors once, builds the spinner entries for the
	 * current type, and picks the entry to preselect. The adapter and selection are then applied
	 * on the UI thread.
	 */
	private void loadSensors(){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {

				final ApiClient apiClient = new ApiClient(Edit_Actuator_Activity.this);
				final Integer[] pos = {-1};
				try {
					if(data==null) {
						data = apiClient.getStatusSensors();
					}
					// The preselection is always matched against the "status" extra the screen was
					// opened with, not against configuration.getStatus().
					long statusId = getIntent().getLongExtra("status", -1);
					JSONArray jsonArray = data.getJSONArray("data");
					List<String> spinnerArray =  new ArrayList<String>();
					int type =  typeGroup.indexOfChild(findViewById(typeGroup.getCheckedRadioButtonId()));
					spinnerArray.add(getResources().getString(R.string.selectinput));
					// For types 0 and 2 the list is prompt, "no input", then the sensors; for
					// other types it is prompt then the sensors, and bistabile is forced to 0.
					if(type==0 || type==2) {
						spinnerArray.add(getResources().getString(R.string.noinput));
						// "No input" wins over a matching sensor, because the sensor loop only
						// fills pos while it is still -1.
						if(configuration.getBistabile()==1) {
							pos[0] = 1;
						}
					} else {
						configuration.setBistabile(0);
					}
					for (int i = 0; i < jsonArray.length(); i++){
						// Each entry holds the sensor name and bee name on two lines; the adapter
						// below splits them at the newline.
						spinnerArray.add(jsonArray.getJSONObject(i).getString("name") + "\n" + jsonArray.getJSONObject(i).getString("bee_name"));
						if(jsonArray.getJSONObject(i).getLong("id") == statusId&&pos[0]==-1) {
							pos[0] = spinnerArray.size() - 1;
						}
					}
					ArrayAdapter<String> sensorAdapter = new ArrayAdapter<String>(Edit_Actuator_Activity.this, R.layout.option2line, spinnerArray){
						@Override
					    public View getDropDownView(int position, View convertView, ViewGroup parent) {
					        View view = super.getView(position, convertView, parent);
					        TextView tv = (TextView) view;
					        
					        String text = tv.getText().toString();
					        SpannableStringBuilder cs = new SpannableStringBuilder(text);

					        //Applico il formato name in grande e beename in piccolo
					        if(text.indexOf('\n')!=-1) {
						        // The name keeps full size and the bee-name part from the newline
						        // onward is drawn at 70 percent; text without a newline stays at
						        // full size.
						        cs.setSpan(new RelativeSizeSpan(1f), 0,
						                    text.indexOf('\n'), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						        cs.setSpan(new RelativeSizeSpan(0.7f), text.indexOf('\n'),
						                    text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					        } else {
					        	cs.setSpan(new RelativeSizeSpan(1f), 0,
					                    text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					        }
					        
					        tv.setText(cs);
					        
					        return view;
					    }
						
						@Override
					    public View getView(int position, View convertView, ViewGroup parent) {
					        View view = super.getView(position, convertView, parent);
					        TextView tv = (TextView) view;
					        
					        String text = tv.getText().toString();
					        SpannableStringBuilder cs = new SpannableStringBuilder(text);
					        
					        //Applico il formato name in grande e beename in piccolo
					        if(text.indexOf('\n')!=-1) {
						        cs.setSpan(new RelativeSizeSpan(1f), 0,
						                    text.indexOf('\n'), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						        cs.setSpan(new RelativeSizeSpan(0.7f), text.indexOf('\n'),
						                    text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					        } else {
					        	cs.setSpan(new RelativeSizeSpan(1f), 0,
					                    text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					        }
					        
					        // Margins are in raw pixels and apply only to the closed spinner view,
					        // not the drop-down rows.
					        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					        	        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					        	
					        	params.setMargins(5, 10, 5, 10);
					        	
					        	tv.setLayoutParams(params);
					        	
					        	
					        tv.setText(cs);
					        
					        return view;
					    }
					};
					
					// Views may only be changed on the UI thread, so the prepared adapter and
					// selection are posted there.
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	sensorSpinner.setVisibility(View.VISIBLE);	
							sensorSpinner.setAdapter(sensorAdapter);
							if(pos[0]!=-1) {
								Log.d("ACTUATOR","FOUND " + String.valueOf(pos[0]));
								sensorSpinner.setSelection(pos[0]);
							}
					    }
					});
											
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Shows the message banner and hides it again after four seconds; the ticks do nothing.
	 */
	public void showMessage(String msg){
		emptyListLayout.setVisibility(View.VISIBLE);
		messageView.setText(msg);
		
				new CountDownTimer(4000, 1000) {

		     public void onTick(long millisUntilFinished) {
		     }

		     public void onFinish() {
		         try {
		        	 emptyListLayout.setVisibility(View.GONE);
				} catch (Exception e) {}
		     }
		  }.start();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		// The delete and duplicate items are made visible only when the caller passes true for
		// these extras.
		if(getIntent().getBooleanExtra("deletable", false)) {
			menu.findItem(R.id.delete).setVisible(true);
		}
		if(getIntent().getBooleanExtra("duplicable", false)) {
			menu.findItem(R.id.duplicate).setVisible(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				return false;
			// Asks for confirmation, then deletes on the server. A network, JSON or timeout error
			// cancels the task, which shows a connection-error toast and keeps the screen open;
			// success returns RESULT_OK and closes the screen.
			case R.id.delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(Edit_Actuator_Activity.this);
				builder.setTitle(R.string.delete).setMessage(R.string.msg_deleteactuator);

				builder.setCancelable(true);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				
				builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
							}

							@Override
							protected Void doInBackground(Void... params) {
								ApiClient apiClient = new ApiClient(
										Edit_Actuator_Activity.this);
								try {
									apiClient.deleteActuator(actuatorId);
								} catch (IOException e) {
									// After cancel(true), AsyncTask calls onCancelled instead of
									// onPostExecute, so the screen stays open.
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

							@Override
							protected void onCancelled() {
								super.onCancelled();
								Toast.makeText(Edit_Actuator_Activity.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								Intent returnIntent = new Intent();
								setResult(Edit_Actuator_Activity.RESULT_OK,
										returnIntent);
								finish();
								overridePendingTransition(R.anim.fade_in,
										R.anim.fade_out);
							}
						}.execute();
					}
				});
				builder.show();
				return false;
			// Saves on a background task behind its own progress dialog. Any network, JSON or
			// timeout error cancels the task, which returns RESULT_CANCELED; success returns
			// RESULT_OK with the name and type.
			case R.id.save_edit:
				new AsyncTask<Integer, Void, Void>() {
					ProgressDialog saveProgress;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						saveProgress = new ProgressDialog(Edit_Actuator_Activity.this);
						saveProgress.setMessage(getString(R.string.progress));
						saveProgress.show();
					}

					@Override
					protected Void doInBackground(Integer... params) {
						try {
							final ApiClient apiClient = new ApiClient( Edit_Actuator_Activity.this);
							int actuatorType = typeGroup.indexOfChild(findViewById(typeGroup.getCheckedRadioButtonId()));
							TextView vocalTagText =(TextView) findViewById(R.id.editText2);							
							if(multiSelect != null && multiSelect.getSelectedIndicies()!=null){
								JSONArray jsDevices = new JSONArray();								
															
								for (Integer position : multiSelect.getSelectedIndicies()) {	
									jsDevices.put(deviceIds[position]);
								}
							}
							// A hidden type group means type "3" was passed in; it is saved as
							// type 3 with a fixed 0.3-second timing.
							if (!typeGroup.isShown()) {
								configuration.setActuator_type(3);
								configuration.setActuator_timing(0.3F);
									
								// An empty voice tag is sent as null; the switch state is sent as
								// a separate flag next to the configuration.
								apiClient.saveActuator(actuatorId, nameEdit.getText().toString(),
										 !vocalTagText.getText().toString().equals("") ? vocalTagText.getText().toString() : null, switchView.isChecked(), configuration);
							} else {

								if (actuatorType == 0) {
									configuration.setActuator_type(actuatorType);
									// Timing is taken from the seek bar, not the text field; for
									// example, progress 25 is saved as 2.5.
									configuration.setActuator_timing((float) timingSeekBar.getProgress() / 10);
									
									apiClient.saveActuator(actuatorId, nameEdit.getText().toString(),
											 !vocalTagText.getText().toString().equals("") ? vocalTagText.getText().toString() : null, switchView.isChecked(), configuration);
								} else if (actuatorType == 1) {
									configuration.setActuator_type(actuatorType);
									// Type 1 has no timing, so 0 is sent.
									configuration.setActuator_timing(0);

									apiClient.saveActuator(actuatorId, nameEdit.getText().toString(),
											 !vocalTagText.getText().toString().equals("") ? vocalTagText.getText().toString() : null, switchView.isChecked(), configuration);
								} else if (actuatorType == 2) {
									configuration.setActuator_type(actuatorType);
									configuration.setActuator_timing((float) timingSeekBar.getProgress() / 10);
										
									// Only type 2 sets reps; the picker allows values from 1 to
									// 1000.
									configuration.setReps(repsPicker != null ? repsPicker.getValue() : 0);
									
									apiClient.saveActuator(actuatorId, nameEdit.getText().toString(),
											!vocalTagText.getText().toString().equals("") ? vocalTagText.getText().toString() : null, switchView.isChecked(), configuration);
								}
							}						
						} catch (TimeoutException | IOException | JSONException e) {
							e.printStackTrace();
							cancel(true);
						}
						
						return null;
					}

					@Override
					protected void onCancelled() {
						super.onCancelled();
						saveProgress.dismiss();
						Intent returnIntent = new Intent();
						setResult(Edit_Actuator_Activity.RESULT_CANCELED,returnIntent);
						finish();
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						saveProgress.dismiss();
						// Widgets are renamed only after the server save succeeded, using the text
						// still in nameEdit.
						updateWidgets();
						Intent returnIntent = new Intent();
						int actuatorType = typeGroup.indexOfChild(findViewById(typeGroup.getCheckedRadioButtonId()));
						returnIntent.putExtra("name", nameEdit.getText().toString());
						returnIntent.putExtra("type", actuatorType);
						setResult(Edit_Actuator_Activity.RESULT_OK,returnIntent);
						finish();
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				}.execute();
				return false;
			// Same flow as delete, but it calls duplicateActuator; after showing the dialog,
			// control falls through to default and returns false.
			case R.id.duplicate:
				AlertDialog.Builder builderDuplicate = new AlertDialog.Builder(this);
				builderDuplicate.setTitle(R.string.Av_oper).setMessage(R.string.Av_oper_msg);

				builderDuplicate.setCancelable(true);
				builderDuplicate.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				
				builderDuplicate.setPositiveButton(R.string.duplicab, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
							}

							@Override
							protected Void doInBackground(Void... params) {
								ApiClient apiClient = new ApiClient(
										Edit_Actuator_Activity.this);
								try {
									apiClient.duplicateActuator(actuatorId);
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

							@Override
							protected void onCancelled() {
								super.onCancelled();
								Toast.makeText(Edit_Actuator_Activity.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								Intent returnIntent = new Intent();
								setResult(Edit_Actuator_Activity.RESULT_OK,
										returnIntent);
								finish();
								overridePendingTransition(R.anim.fade_in,
										R.anim.fade_out);
							}
						}.execute();
					}
				});
				builderDuplicate.show();
			default:
				break;
		}
		return false;
	}

	/**
	 * Displays each entry of the array as a square icon in both the closed spinner and its
	 * drop-down.
	 */
	public class IconAdapter extends ArrayAdapter<Integer> {

		private Integer[] icons;

		public IconAdapter(Context context, Integer[] values) {
			super(context, android.R.layout.simple_spinner_item, values);
			icons = values;
		}
		
		/**
		 * A new ImageView is built on every call. The side is 60 dp converted to pixels; for
		 * example, density 2.0 gives 120 px. Padding is in raw pixels.
		 */
		private View buildIconView(int position) {
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(icons[position]);
			// 60dp converted to pixels
			final float scale = getResources().getDisplayMetrics().density;
			int dpWidthInPx = (int) (60 * scale);
			imageView.setLayoutParams(new AbsListView.LayoutParams(dpWidthInPx, dpWidthInPx));
			imageView.setPadding(10, 20, 10, 20);
			
			return imageView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return buildIconView(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return buildIconView(position);
		}

	}
	
}
