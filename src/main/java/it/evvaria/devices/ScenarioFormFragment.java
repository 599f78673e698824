/*
 * Builds a scenario configuration screen at runtime from a JSON template, then sends the user's
 * answers back to the server. When the fragment becomes visible with an empty form, FormLoadTask
 * fetches the template through ApiClient, keeps it in formData and passes its "data" object to
 * buildForm. buildForm adds one row per "form" entry to formContainer. Each control carries a
 * three-string tag (subtype, name, required) that the save action reads back when it walks the
 * rows to build "scenarioValues" for saveScenario. Shared fields link the steps: neededNames and
 * productIds are filled during building and read by the non-editable dialog, and sensorItems and
 * sensorSpinner are set by a sensor select's touch listener and read by onActivityResult.
 */
package it.evvaria.devices;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;

import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.R;
import it.evvaria.activity.WebView_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.location.GeofenceBuilder;
import it.evvaria.location.GeofenceRegistrar;
import it.evvaria.location.services.Service_Position;
import it.evvaria.model.ParserScenario;
import it.evvaria.model.PrototypeSmartBee;
import it.evvaria.utils.AppUtils;
import it.evvaria.utils.MultiSelectSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the dynamic scenario form and saves it; it expects the arguments
 * "scenarioPortID" and "scenarioID", and "scenarioID" also decides between update and create when
 * saving.
 */
public class ScenarioFormFragment extends Fragment {

	ViewGroup rootView;
	/**
	 * formContainer receives one vertical row per built template entry; currentRow is reassigned
	 * for each entry and is only attached to formContainer at the end of a successful branch.
	 */
	LinearLayout formContainer,currentRow;
	JSONObject formData;
	/**
	 * These are fields rather than locals, so the sensor select's touch listener reads
	 * currentInput when the user touches it, after buildForm has finished its loop.
	 */
	JSONObject currentItem=null,currentInput=null;
	/**
	 * Filled from the first "needed" entry of every non-editable item; the dialog for a
	 * non-editable template lists every name but uses only productIds.get(0). neededNames is
	 * created anew in setUserVisibleHint, while productIds is created once with the fragment.
	 */
	List<String> neededNames,productIds =new ArrayList<String>();
	private android.support.v7.app.AlertDialog.Builder alertBuilder;
	RelativeLayout loader;
	/**
	 * Scratch value holding the option position to preselect; each select branch resets it to 0,
	 * so an unmatched or empty "value" selects the first option.
	 */
	int selectedIndex=0;
	MenuItem settingsItem;
	/**
	 * Reset to true at the start of each save pass and cleared by any required field left empty;
	 * onPostExecute reads it to decide whether to close the activity.
	 */
	boolean formValid=true;
	/**
	 * Only its id is used, sent as "scenarioPrototypeId" when no "scenarioID" argument is present.
	 */
	ParserScenario.Configscenarioprot scenarioPrototype;
	/**
	 * The option list of the sensor select that last launched the sensor picker; it is the same
	 * list object its adapter wraps, so items added here show up in that spinner.
	 */
	List<Map<String,String>> sensorItems;
	AppCompatSpinner sensorSpinner;
	/**
	 * The EditText built for the "__scenario_tag_name__" entry, kept so the save action can check
	 * its length before submitting.
	 */
	android.support.v7.widget.AppCompatEditText tagNameField;

	/**
	 * Only year, month and day are set on a fresh Calendar, so hour, minute, second and
	 * millisecond come from the moment of the call. DatePicker.getMonth is zero-based like
	 * Calendar.MONTH, so no adjustment is needed.
	 */
	public static Date toDate(DatePicker datePicker) {
		int day   = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year  = datePicker.getYear();
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		return cal.getTime();
	}

	/**
	 * Sets only hour and minute on the current Calendar, so the date is today and seconds and
	 * milliseconds come from the moment of the call; the save pass sends the result as epoch
	 * milliseconds.
	 */
	private Date toTime(TimePicker timePicker) {

		Calendar cal = Calendar.getInstance();
		int hour   = timePicker.getCurrentHour();
		int minute = timePicker.getCurrentMinute();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal.getTime();
	}

	/**
	 * Expects a "form" array whose entries each hold one typed object under "input", "select",
	 * "multi-select", "static-select", "static-multi-select", "time" or "date". Each kind is
	 * probed with getJSONObject, and a missing key throws JSONException into the next catch. An
	 * entry with none of these keys makes the final "date" probe throw out of buildForm, so later
	 * entries are not built.
	 */
	public void buildForm(JSONObject json) throws JSONException{

		JSONArray inputArray=json.getJSONArray("form");

		for(int i=0;i<inputArray.length();i++){
			// Items are read as JSONObject; a non-object entry throws ClassCastException, which
			// the outer catch at the end of the loop logs, and the entry is skipped.
			currentItem=(JSONObject) inputArray.get(i);
			// each item is tried in turn as input, select, multi-select, static-select, static-multi-select, time and date
			try {

				// Any JSONException in this branch, including a missing "label", "validationtype",
				// "name", "required" or "value" after the row was started, drops the partly built
				// row and falls through to the select branch.
				currentInput=currentItem.getJSONObject("input");

				currentRow=new LinearLayout(getActivity());
				currentRow.setBackgroundColor(getResources().getColor(R.color.bianco));
				currentRow.setPadding(8, 8, 8, 8);
				currentRow.setOrientation(LinearLayout.VERTICAL);
				currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				LinearLayout labelrow=new LinearLayout(getActivity());
				labelrow.setGravity(Gravity.CENTER_VERTICAL);
				TextView inputLabel=new TextView(getActivity());
				inputLabel.setSingleLine();
				inputLabel.setText(currentInput.getString("label"));
				inputLabel.setGravity(Gravity.BOTTOM);
				inputLabel.setTextColor(getResources().getColor(R.color.bludone));
				labelrow.addView(inputLabel);

				// "info" is optional: when it is absent the exception is swallowed, and with info
				// still null neither the icon nor the info row is attached.
				String info=null;

				try{

					info=currentInput.getString("info");
				}catch(Exception e){}

				ImageView infoImage = new ImageView(getActivity());
				infoImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.action_about));

				if(info!=null)
					labelrow.addView(infoImage);

				currentRow.addView(labelrow);
				
				View line = new View(getActivity());
				line.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone));
				line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
				currentRow.addView(line);
				
				// The info row comes from the aler_info layout and is attached only when info
				// exists. Its starting visibility comes from that layout, and each tap on the icon
				// flips textView1 between VISIBLE and GONE.
				final LinearLayout hiddenInfoRow = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);			
				final TextView infoText = (TextView)hiddenInfoRow.findViewById(R.id.textView1);

				if(info!=null){

					currentRow.addView(hiddenInfoRow);
					infoText.setText(info);
				}

				infoImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						infoText.setVisibility(infoText.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
					}
				});


				android.support.v7.widget.AppCompatEditText input=new android.support.v7.widget.AppCompatEditText(getActivity());

				// "validationtype" must be present even when it is not "number"; only the exact
				// value "number" switches the keyboard to digits.
				if("number".equals(currentInput.getString("validationtype")))
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				// The tag layout shared by every control: [0] subtype or "" when absent, [1] field
				// name, [2] the "required" value as text. The save pass treats only the string
				// "true" as required.
				String[] tagValues= new String[3];
				
				try{
					// This call exists only to throw when "subtype" is missing, before any slot is
					// written. The catch then stores "" as subtype, while a missing "name" or
					// "required" still throws out of the branch.
					currentInput.getString("subtype");
				
					tagValues[0]=currentInput.getString("subtype");
					tagValues[1]=currentInput.getString("name");
					tagValues[2]=currentInput.getString("required");
					
				}catch(JSONException e){
					tagValues[0]="";
					tagValues[1]=currentInput.getString("name");
					tagValues[2]=currentInput.getString("required");
				}
				
				// The tag-name field also gets a hint and is remembered in tagNameField for the
				// length check in onOptionsItemSelected.
				if(currentInput.getString("name").equals("__scenario_tag_name__")){
					input.setHint(getString(R.string.hint_tag));
					input.setTag(tagValues);
					tagNameField=input;
				}else{
					input.setTag(tagValues);
				}

				input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// An empty "value" string means no prefill; the key itself must exist or the
				// branch fails.
				if (!currentInput.getString("value").equals("")){

					input.setText(currentInput.getString("value"));
				}

				currentRow.addView(input);
				// The row is attached only after every lookup succeeded, so a failure above leaves
				// no half-built row in the form.
				formContainer.addView(currentRow);

			} catch (JSONException inputError) {
				// Reached when the entry has no "input" object or the input branch failed on a
				// missing key.
				inputError.printStackTrace();

				try {

					currentInput=currentItem.getJSONObject("select");

					currentRow=new LinearLayout(getActivity());
					currentRow.setBackgroundColor(getResources().getColor(R.color.bianco));
					currentRow.setPadding(8, 8, 8, 8);
					currentRow.setOrientation(LinearLayout.VERTICAL);
					currentRow.setGravity(Gravity.BOTTOM);
					currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									

					// Non-editable selects add no row to the form. They only record the
					// smartBeeName and productID of their first "needed" entry, which FormLoadTask
					// lists in its dialog when the whole template is not editable.
					if(!currentInput.getBoolean("editable")){

						TextView apiLabel = new TextView(getActivity());
						apiLabel.setId(i);
						apiLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
						JSONArray array=currentInput.getJSONArray("needed");
			            JSONObject innerObj=(JSONObject) array.get(0);
			            neededNames.add(innerObj.getString("smartBeeName"));
			            productIds.add(innerObj.getString("productID"));

					}else{
						
						LinearLayout labelrow=new LinearLayout(getActivity());
						labelrow.setGravity(Gravity.CENTER_VERTICAL);
						TextView inputLabel=new TextView(getActivity());
						inputLabel.setSingleLine();
						inputLabel.setText(currentInput.getString("label"));
						inputLabel.setGravity(Gravity.BOTTOM);
						inputLabel.setTextColor(getResources().getColor(R.color.bludone));
						labelrow.addView(inputLabel);

						String info=null;

						try{

							info=currentInput.getString("info");
						}catch(Exception e){}

						ImageView infoImage = new ImageView(getActivity());
						infoImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.action_about));

						if(info!=null)
							labelrow.addView(infoImage);

						currentRow.addView(labelrow);
						
						View line = new View(getActivity());
						line.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone));
						line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
						currentRow.addView(line);
						
						LinearLayout infoLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);			
						final TextView infoText = (TextView)infoLayout.findViewById(R.id.textView1);

						if(info!=null){

							currentRow.addView(infoLayout);
							infoText.setText(info);
						}

						infoImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								infoText.setVisibility(infoText.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
							}
						});
						
						final AppCompatSpinner selectInput=new AppCompatSpinner(getActivity());
						
						String[] tagValues= new String[3];
						
						try{
							currentInput.getString("subtype");
						
							tagValues[0]=currentInput.getString("subtype");
							tagValues[1]=currentInput.getString("name");
							tagValues[2]=currentInput.getString("required");
							
						}catch(JSONException e){
							tagValues[0]="";
							tagValues[1]=currentInput.getString("name");
							tagValues[2]=currentInput.getString("required");
						}
						
						selectInput.setTag(tagValues);
						selectInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						// "option", "value", and each option's "beePrototypeID", "name" and
						// "value" must exist; a missing key throws JSONException into the
						// multi-select attempt.
						JSONArray optionsArray = currentInput.getJSONArray("option");
						List<Map<String,String>> data=new ArrayList<Map<String,String>>();
						// Reset so a previous select's preselected position does not carry over to
						// this one.
						selectedIndex=0;
						String selectedValue=null;
						if (!currentInput.getString("value").equals("")){
							selectedValue=currentInput.getString("value");
						}
						// Holds one beePrototypeID per option, in option order. Only element 0
						// decides the extras sent to the sensor picker.
						final List<Integer> sensorTypes=new ArrayList<Integer>();
						for(int o =0; o<optionsArray.length();o++){
							final JSONObject optionObj = (JSONObject) optionsArray.get(o);

							sensorTypes.add(Integer.valueOf((int)optionObj.get("beePrototypeID")));

							// Each adapter row maps "titolo" to the visible option name and
							// "value" to the option value as text; onActivityResult adds rows with
							// the same two keys.
							data.add(new HashMap<String, String>(){{
								put("titolo",(String) optionObj.get("name"));
								put("value",""+optionObj.get("value"));
							}});

							// The stored value is compared as text, so a numeric option value 5
							// matches the stored "5". Without a match, selectedIndex stays 0.
							if(selectedValue!=null&&selectedValue.equals(optionObj.get("value").toString()))
								selectedIndex=o;

						}

						// Overrides getView only to stamp each row view with its "value" string.
						// The save pass reads that tag from getSelectedView(), so select answers
						// are sent as strings.
						SimpleAdapter adapter=new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_activated_1, new String[] {"titolo"}, new int[] {android.R.id.text1}){

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View v=super.getView(position, convertView, parent);									
								v.setTag(data.get(position).get("value"));

								return v;
							}										
						};

						// "type" must be present; entries that are not integers are logged and
						// skipped rather than failing the branch.
						JSONArray typeArray=currentInput.getJSONArray("type");
						final List<Integer> typeIdSensors=new ArrayList<Integer>();
						for(int typeId=0;typeId<typeArray.length();typeId++){
							try {
								typeIdSensors.add(typeArray.getInt(typeId));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// The size is non-zero whenever "option" has entries. In that case
						// touching the spinner opens the sensor picker instead of the dropdown,
						// because onTouch returns true and consumes every event. The else branch
						// is taken only for an empty option list.
						if (sensorTypes.size()!=0){
							
							selectInput.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Only ACTION_UP launches the picker, so a single tap starts
									// exactly one activity even though DOWN and MOVE events are
									// also consumed.
									if (event.getAction() == MotionEvent.ACTION_UP) {

										Intent i= new Intent(getActivity(),Container_Activity.class);
										// The extras depend on the first beePrototypeID: "verify"
										// is added when it is 2, and "type" becomes 111 when it is
										// 12 and 131 otherwise.
										if (sensorTypes.get(0)==2){

											i.putExtra("verify",true);
										}

										// Recorded at touch time so onActivityResult knows which
										// spinner and list to update when the picker returns.
										sensorItems=data;
										sensorSpinner=selectInput;
										i.putExtra("type",sensorTypes.get(0)==12?111:131);	

										try{
											
											// The casts hold because both lists were created as
											// ArrayList above.
											i.putIntegerArrayListExtra("sensor_type",(ArrayList<Integer>)sensorTypes);
											i.putIntegerArrayListExtra("id_sensors",(ArrayList<Integer>)typeIdSensors);
											// "device_type" is sent as the JSON array's text. If
											// it is missing, the exception is logged and the
											// picker still opens without that extra.
											i.putExtra("device_type",""+currentInput.getJSONArray("device_type"));												

										} catch (JSONException e) {
											e.printStackTrace();
										}

										// Request code 1 is the only one onActivityResult handles.
										startActivityForResult(i, 1);
									}
									return true;
								}
							});
							
						}else{
													
							// Only used when the option list is empty, in which case the adapter
							// offers no item to select.
							selectInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

									if(position==sensorTypes.size()-1){

										Intent i= new Intent(getActivity(),Container_Activity.class);
										if (sensorTypes.get(0)==2){

											i.putExtra("verify",true);
										}

										i.putExtra("type",sensorTypes.get(0));	
										startActivityForResult(i, 1);
									}

								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) { }
							});
							
						}															
						
						// The adapter must be set before setSelection, or the preselected index
						// would have no item to point at.
						selectInput.setAdapter(adapter);
						selectInput.setSelection(selectedIndex);
						currentRow.addView(selectInput);
						formContainer.addView(currentRow);						

					}

					// Skips the remaining fallbacks, since this entry was handled as a select,
					// whether or not a row was added.
					continue;

				}catch(NullPointerException nullError){
					// A NullPointerException here ends probing for this entry; the loop moves on
					// without trying the remaining kinds.
					nullError.printStackTrace();
				}catch (JSONException e1){
					e1.printStackTrace();

					try {

						// Same layout as the select branch, but with a MultiSelectSpinner whose
						// stored value is a JSON array of option values.
						currentInput=currentItem.getJSONObject("multi-select");

						currentRow=new LinearLayout(getActivity());
						currentRow.setBackgroundColor(getResources().getColor(R.color.bianco));
						currentRow.setPadding(8, 8, 8, 8);
						currentRow.setOrientation(LinearLayout.VERTICAL);
						currentRow.setGravity(Gravity.BOTTOM);
						currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

						// As with selects, a non-editable multi-select adds no row and only
						// records its first "needed" entry.
						if(!currentInput.getBoolean("editable")){

							TextView apiLabel = new TextView(getActivity());
							apiLabel.setId(i);
							apiLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
							JSONArray array=currentInput.getJSONArray("needed");
				            JSONObject innerObj=(JSONObject) array.get(0);
				            neededNames.add(innerObj.getString("smartBeeName"));
				            productIds.add(innerObj.getString("productID"));

						}else{

							LinearLayout labelrow=new LinearLayout(getActivity());
							labelrow.setGravity(Gravity.CENTER_VERTICAL);
							TextView inputLabel=new TextView(getActivity());
							inputLabel.setSingleLine();
							inputLabel.setText(currentInput.getString("label"));
							inputLabel.setGravity(Gravity.BOTTOM);
							inputLabel.setTextColor(getResources().getColor(R.color.bludone));
							labelrow.addView(inputLabel);

							String info=null;

							try{

								info=currentInput.getString("info");
							}catch(Exception e){}

							ImageView infoImage = new ImageView(getActivity());
							infoImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.action_about));

							if(info!=null)
								labelrow.addView(infoImage);

							currentRow.addView(labelrow);
							
							View line = new View(getActivity());
							line.setBackgroundColor(getResources().getColor(R.color.bludone));
							line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
							currentRow.addView(line);
							
							final LinearLayout hiddenInfoRow = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);			
							final TextView infoText = (TextView)hiddenInfoRow.findViewById(R.id.textView1);

							if(info!=null){

								currentRow.addView(hiddenInfoRow);
								infoText.setText(info);
							}

							infoImage.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									infoText.setVisibility(infoText.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
								}
							});
							
							String[] tagValues= new String[3];
							
							try{
								currentInput.getString("subtype");
							
								tagValues[0]=currentInput.getString("subtype");
								tagValues[1]=currentInput.getString("name");
								tagValues[2]=currentInput.getString("required");
								
							}catch(JSONException e){
								tagValues[0]="";
								tagValues[1]=currentInput.getString("name");
								tagValues[2]=currentInput.getString("required");
							}

							final JSONArray optionsArray = currentInput.getJSONArray("option");

							// The option values, passed to the MultiSelectSpinner constructor; the
							// visible names are given later through setItems.
							final List<String> dropdownItems=new ArrayList<String>();

							for(int k=0;k<optionsArray.length();k++){

								JSONObject optionObj = optionsArray.getJSONObject(k);
								dropdownItems.add(optionObj.get("value")+"");

							}

							final MultiSelectSpinner dropdownInput = new MultiSelectSpinner(getActivity(),dropdownItems);
							
							dropdownInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							dropdownInput.setTag(tagValues);
							dropdownInput.setPadding(0, 60, 0, 30);

							List<String> selectedNames = new ArrayList<String>();
							String currentValues=null;
							JSONArray currentArr = null;

							selectedIndex=0;
							// A non-empty "value" must be JSON array text of selected option
							// values. Text that is not an array throws JSONException, and the
							// entry falls through to the static-select attempt.
							if (!currentInput.getString("value").equals("")){
								currentValues=currentInput.getString("value");
								currentArr = new JSONArray(currentValues);
							}  

							List<String> itemNames=new ArrayList<String>();
							// Builds the names in option order and collects the name of every
							// option whose value appears in the stored array. Example: options
							// A=3, B=5, C=7 with value "[3,5]" give itemNames [A, B, C] and
							// selectedNames [A, B].
							for(int k=0;k<optionsArray.length();k++){

								JSONObject optionObj= (JSONObject) optionsArray.get(k);
								itemNames.add(optionObj.get("name").toString());

								if(currentValues!=null){
									for(int y=0;y<currentArr.length();y++){

										if(currentArr.getString(y).equals(optionObj.get("value").toString()))
											selectedNames.add(optionObj.get("name").toString());
									}
								}

							}

							dropdownInput.setItems(itemNames);
							
							// Preselection is applied only when at least one stored value matched
							// an option.
							if(selectedNames.size()>0)
								dropdownInput.setSelection(selectedNames);

							currentRow.addView(dropdownInput);
							// The entry index is needed because the spinner only reports selected
							// positions; the save pass maps them back to option values through the
							// template kept in formData.
							currentRow.setTag(i);
							formContainer.addView(currentRow);						

						}

						// The multi-select entry is done; the static kinds below are not tried.
						continue;

					}catch (JSONException e2){
						// Reached when the entry has no "multi-select" object or that branch
						// failed on a missing key.
						e2.printStackTrace();

						try {

							// Unlike the dynamic select, a static select has no sensor picker. Its
							// catch below takes any Exception, so every failure here falls through
							// to the static-multi-select attempt.
							currentInput=currentItem.getJSONObject("static-select");

							currentRow=new LinearLayout(getActivity());
							currentRow.setBackgroundColor(getResources().getColor(R.color.bianco));
							currentRow.setPadding(8, 8, 8, 8);
							currentRow.setOrientation(LinearLayout.VERTICAL);
							currentRow.setGravity(Gravity.BOTTOM);
							currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


							// Non-editable static selects add no row and only record their first
							// "needed" entry.
							if(!currentInput.getBoolean("editable")){

								TextView apiLabel = new TextView(getActivity());
								apiLabel.setId(i);
								apiLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
								JSONArray array=currentInput.getJSONArray("needed");
					            JSONObject innerObj=(JSONObject) array.get(0);
					            neededNames.add(innerObj.getString("smartBeeName"));
					            productIds.add(innerObj.getString("productID"));

							}else{

								LinearLayout labelrow=new LinearLayout(getActivity());
								labelrow.setGravity(Gravity.CENTER_VERTICAL);
								TextView inputLabel=new TextView(getActivity());
								inputLabel.setSingleLine();
								inputLabel.setText(currentInput.getString("label"));
								inputLabel.setGravity(Gravity.BOTTOM);
								inputLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone));
								labelrow.addView(inputLabel);

								String info=null;

								try{

									info=currentInput.getString("info");
								}catch(Exception e){}

								ImageView infoImage = new ImageView(getActivity());
								infoImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.action_about));

								if(info!=null)
									labelrow.addView(infoImage);

								currentRow.addView(labelrow);
								
								View line = new View(getActivity());
								line.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone));
								line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
								currentRow.addView(line);
								
								final LinearLayout hiddenInfoRow = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);			
								final TextView infoText = (TextView)hiddenInfoRow.findViewById(R.id.textView1);

								if(info!=null){

									currentRow.addView(hiddenInfoRow);
									infoText.setText(info);
								}

								infoImage.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										infoText.setVisibility(infoText.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
									}
								});


								final AppCompatSpinner selectInput=new AppCompatSpinner(getActivity());
								
								String[] tagValues= new String[3];
								
								try{
									currentInput.getString("subtype");
								
									tagValues[0]=currentInput.getString("subtype");
									tagValues[1]=currentInput.getString("name");
									tagValues[2]=currentInput.getString("required");
									
								}catch(JSONException e){
									tagValues[0]="";
									tagValues[1]=currentInput.getString("name");
									tagValues[2]=currentInput.getString("required");
								}

								selectInput.setTag(tagValues);
								selectInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								final JSONArray optionsArray = currentInput.getJSONArray("option");
								// The adapter rows hold only the visible name; getView takes each
								// row's value directly from optionsArray by position.
								List<Map<String,String>> data=new ArrayList<Map<String,String>>();
								selectedIndex=0;
								String selectedValue=null;
								if (!currentInput.getString("value").equals(""))
									selectedValue=currentInput.getString("value");

								for(int o =0; o<optionsArray.length();o++){

									final JSONObject optionObj = (JSONObject) optionsArray.get(o);
									data.add(new HashMap<String, String>(){{
										put("titolo",(String) optionObj.get("name"));
									}});

									// Matching is on the text form of the option value, so a
									// stored "5" selects the option whose value is the number 5;
									// without a match the first option stays selected.
									if(selectedValue!=null&&selectedValue.equals(optionObj.get("value").toString()))
										selectedIndex=o;
								}


								SimpleAdapter adapter=new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_activated_1, new String[] {"titolo"}, new int[] {android.R.id.text1}){

									@Override
									public View getView(int position, View convertView, ViewGroup parent) {
										View v=super.getView(position, convertView, parent);
										try {
											// The tag is the raw JSON value, which may be a number
											// or a string, so static selects can send non-string
											// values while dynamic selects always send text.
											v.setTag(((JSONObject) optionsArray.get(position)).get("value"));

										} catch (JSONException e) {
											e.printStackTrace();
										}

										return v;
									}										
								};

								selectInput.setAdapter(adapter);
								selectInput.setSelection(selectedIndex);
								currentRow.addView(selectInput);
								formContainer.addView(currentRow);						

						}

							// Stops the fallback chain once the static select is handled.
							continue;

						}catch (Exception exception){
							// Any exception from the static-select attempt, not only a missing
							// key, leads to the static-multi-select attempt.
							exception.printStackTrace();

							try {

								// Built like the multi-select branch, and read back by the same
								// MultiSelectSpinner case in the save pass.
								currentInput=currentItem.getJSONObject("static-multi-select");

								currentRow=new LinearLayout(getActivity());
								currentRow.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bianco));
								currentRow.setPadding(8, 8, 8, 8);
								currentRow.setOrientation(LinearLayout.VERTICAL);
								currentRow.setGravity(Gravity.BOTTOM);
								currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

								// Non-editable entries add no row and only record their first
								// "needed" entry.
								if(!currentInput.getBoolean("editable")){

									TextView apiLabel = new TextView(getActivity());
									apiLabel.setId(i);
									apiLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
									JSONArray array=currentInput.getJSONArray("needed");
						            JSONObject innerObj=(JSONObject) array.get(0);
						            neededNames.add(innerObj.getString("smartBeeName"));
						            productIds.add(innerObj.getString("productID"));

								}else{

									LinearLayout labelrow=new LinearLayout(getActivity());
									labelrow.setGravity(Gravity.CENTER_VERTICAL);
									TextView inputLabel=new TextView(getActivity());
									inputLabel.setSingleLine();
									inputLabel.setText(currentInput.getString("label"));
									inputLabel.setGravity(Gravity.BOTTOM);
									inputLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone));
									labelrow.addView(inputLabel);

									String info=null;

									try{

										info=currentInput.getString("info");
									}catch(Exception e){}

									ImageView infoImage = new ImageView(getActivity());
									infoImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.action_about));

									if(info!=null)
										labelrow.addView(infoImage);

									currentRow.addView(labelrow);
									
									View line = new View(getActivity());
									line.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone));
									line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
									currentRow.addView(line);
									
									final LinearLayout hiddenInfoRow = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);			
									final TextView infoText = (TextView)hiddenInfoRow.findViewById(R.id.textView1);

									if(info!=null){

										currentRow.addView(hiddenInfoRow);
										infoText.setText(info);
									}

									infoImage.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											infoText.setVisibility(infoText.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
										}
									});

									String[] tagValues= new String[3];
									
									try{
										currentInput.getString("subtype");
									
										tagValues[0]=currentInput.getString("subtype");
										tagValues[1]=currentInput.getString("name");
										tagValues[2]=currentInput.getString("required");
										
									}catch(JSONException e){
										tagValues[0]="";
										tagValues[1]=currentInput.getString("name");
										tagValues[2]=currentInput.getString("required");
									}

									final JSONArray optionsArray = currentInput.getJSONArray("option");

									final List<String> dropdownItems=new ArrayList<String>();

									for(int k=0;k<optionsArray.length();k++){

										JSONObject optionObj = optionsArray.getJSONObject(k);
										dropdownItems.add(optionObj.get("value")+"");

									}

									final MultiSelectSpinner dropdownInput = new MultiSelectSpinner(getActivity(),dropdownItems);
									
									dropdownInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									dropdownInput.setTag(tagValues);
									dropdownInput.setPadding(0, 60, 0, 30);

									List<String> selectedNames = new ArrayList<String>();
									String currentValues=null;
									JSONArray currentArr = null;

									selectedIndex=0;
									// Stored selections are JSON array text of option values,
									// matched against each option's value as text.
									if (!currentInput.getString("value").equals("")){
										currentValues=currentInput.getString("value");
										currentArr = new JSONArray(currentValues);
									}  

									List<String> itemNames=new ArrayList<String>();
									for(int k=0;k<optionsArray.length();k++){

										JSONObject optionObj= (JSONObject) optionsArray.get(k);
										itemNames.add(optionObj.get("name").toString());

										if(currentValues!=null){
											
											for(int y=0;y<currentArr.length();y++){

												if(currentArr.getString(y).equals(optionObj.get("value").toString()))
													selectedNames.add(optionObj.get("name").toString());
											}
										}

									}

									dropdownInput.setItems(itemNames);
									if(selectedNames.size()>0)
										dropdownInput.setSelection(selectedNames);

									currentRow.addView(dropdownInput);
									// Gives the save pass the template index needed to turn the
									// selected positions back into option values.
									currentRow.setTag(i);
									formContainer.addView(currentRow);						
									
								}
								
							}catch (Exception multiError) {
								
								// Reached on any failure of the static-multi-select attempt,
								// including a missing key, and then tries the entry as a time
								// field.
								multiError.printStackTrace();

								try {

									currentInput=currentItem.getJSONObject("time");

									currentRow=new LinearLayout(getActivity());
									currentRow.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bianco));
									currentRow.setPadding(8, 8, 8, 8);
									currentRow.setOrientation(LinearLayout.VERTICAL);
									currentRow.setGravity(Gravity.BOTTOM);
									currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


									LinearLayout labelrow=new LinearLayout(getActivity());
									labelrow.setGravity(Gravity.CENTER_VERTICAL);
									TextView inputLabel=new TextView(getActivity());
									inputLabel.setSingleLine();
									inputLabel.setText(currentInput.getString("label"));
									inputLabel.setGravity(Gravity.BOTTOM);
									inputLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone));
									labelrow.addView(inputLabel);

									String info=null;

									try{

										info=currentInput.getString("info");
									}catch(Exception eot){

									}

									ImageView infoImage = new ImageView(getActivity());
									infoImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.action_about));

									if(info!=null)
										labelrow.addView(infoImage);

									currentRow.addView(labelrow);
									
									View line = new View(getActivity());
									line.setBackgroundColor(getResources().getColor(R.color.bludone));
									line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
									currentRow.addView(line);
									
									final LinearLayout hiddenInfoRow = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);			
									final TextView infoText = (TextView)hiddenInfoRow.findViewById(R.id.textView1);

									if(info!=null){

										currentRow.addView(hiddenInfoRow);
										infoText.setText(info);
									}

									infoImage.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											infoText.setVisibility(infoText.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
										}
									});
									
									// Shows a 24-hour picker; its hour and minute are sent back
									// through toTime as epoch milliseconds.
									TimePicker timePicker=new TimePicker(getActivity());
									timePicker.setIs24HourView(true);
									String[] tagValues= new String[3];
									
									try{
										currentInput.getString("subtype");
									
										tagValues[0]=currentInput.getString("subtype");
										tagValues[1]=currentInput.getString("name");
										tagValues[2]=currentInput.getString("required");
										
									}catch(JSONException e){
										tagValues[0]="";
										tagValues[1]=currentInput.getString("name");
										tagValues[2]=currentInput.getString("required");
									}
									
									timePicker.setTag(tagValues);
									// A non-empty "value" must be epoch milliseconds. Hour and
									// minute are read in the device's default time zone, so the
									// same stored number can show a different time on a device in
									// another zone.
									if (!currentInput.getString("value").equals("")){
										Calendar cal = Calendar.getInstance();
										long timeMillis =  currentInput.getLong("value");
										cal.setTime(new Date(timeMillis));
										timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
										timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
									}  
									
									currentRow.addView(timePicker);
									formContainer.addView(currentRow);	
									
								}catch(Exception timeError){
									// Last fallback. If the entry has no "date" object either,
									// this getJSONObject throws out of buildForm and is not caught
									// by the loop's outer catch.
									timeError.printStackTrace();
									
									currentInput=currentItem.getJSONObject("date");

									currentRow=new LinearLayout(getActivity());
									currentRow.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bianco));
									currentRow.setPadding(8, 8, 8, 8);
									currentRow.setOrientation(LinearLayout.VERTICAL);
									currentRow.setGravity(Gravity.BOTTOM);
									currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


									LinearLayout labelrow=new LinearLayout(getActivity());
									labelrow.setGravity(Gravity.CENTER_VERTICAL);
									TextView inputLabel=new TextView(getActivity());
									inputLabel.setSingleLine();
									inputLabel.setText(currentInput.getString("label"));
									inputLabel.setGravity(Gravity.BOTTOM);
									inputLabel.setTextColor(getResources().getColor(R.color.bludone));
									labelrow.addView(inputLabel);

									String info=null;

									try{

										info=currentInput.getString("info");
									}catch(Exception eot){

									}

									ImageView infoImage = new ImageView(getActivity());
									infoImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.action_about));

									if(info!=null)
										labelrow.addView(infoImage);

									currentRow.addView(labelrow);
									
									View line = new View(getActivity());
									line.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone));
									line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
									currentRow.addView(line);
									
									final LinearLayout hiddenInfoRow = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);			
									final TextView infoText = (TextView)hiddenInfoRow.findViewById(R.id.textView1);

									if(info!=null){

										currentRow.addView(hiddenInfoRow);
										infoText.setText(info);
									}

									infoImage.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											infoText.setVisibility(infoText.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
										}
									});
									
									DatePicker datePicker=new DatePicker(getActivity());
									String[] tagValues= new String[3];
									
									try{
										currentInput.getString("subtype");
									
										tagValues[0]=currentInput.getString("subtype");
										tagValues[1]=currentInput.getString("name");
										tagValues[2]=currentInput.getString("required");
										
									}catch(JSONException e){
										tagValues[0]="";
										tagValues[1]=currentInput.getString("name");
										tagValues[2]=currentInput.getString("required");
									}
									
									datePicker.setTag(tagValues);
									
									// Hides the calendar so only the date fields are shown.
									datePicker.setCalendarViewShown(false);
									// A stored "value" in epoch milliseconds is split into year,
									// month and day in the default time zone before updating the
									// picker.
									if (!currentInput.getString("value").equals("")){
										Calendar cal = Calendar.getInstance();
										long dateMillis =  currentInput.getLong("value");
										cal.setTime(new Date(dateMillis));
										datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
									}  
									
									currentRow.addView(datePicker);
									formContainer.addView(currentRow);	
									
								}
							}
						}
					}

				}
			} catch (Exception e) {
				// Catches non-JSON failures raised directly in the input branch, such as a
				// NullPointerException; the entry is skipped and the loop continues.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the sensor picker launched by a sensor select's touch listener. It needs RESULT_OK,
	 * a loaded template and a result Intent, and its "data" extra must be JSON with an
	 * "additionalData" array of objects holding "id", "name" and "sensor_name".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);						

		// The keyboard is hidden on every return, whatever the request code or result.
		AppUtils.hideKeyboard(getActivity());
		if (requestCode == 1) {		         
			if(resultCode == getActivity().RESULT_OK&&formData!=null&&data!=null){      

				try {

					JSONObject res = new JSONObject(data.getStringExtra("data"));
					JSONArray array = res.getJSONArray("additionalData");

					// Each returned sensor is inserted at position 0, so the order is reversed.
					// Example: returned [x, y] gives [y, x, old items], and setSelection(0) then
					// selects y, the last returned entry.
					for(int i =0;i<array.length();i++){      	

						final JSONObject item = (JSONObject) array.get(i);
						sensorItems.add(0,new HashMap<String, String>(){{
							put("value",""+item.getInt("id"));
							// The title combines the two names as "(name)sensor_name", and the
							// value is the numeric id as text, matching the string value tags used
							// by dynamic selects.
							put("titolo","("+item.getString("name")+")"+item.getString("sensor_name"));
						}});
					}

					((SimpleAdapter) sensorSpinner.getAdapter()).notifyDataSetChanged();
					sensorSpinner.setSelection(0);					


				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}							
	}

	/**
	 * Keeps the save item so FormLoadTask can hide it when the template is not editable.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.config_scenario_, menu);
		settingsItem=menu.findItem(R.id.action_settings);
	}

	/**
	 * Inflates the layout, finds the form container and loader, and prepares the dialog shown when
	 * a location-dependent product is chosen while location is off.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.formfragment, container,false);
		setHasOptionsMenu(true);
		formContainer=(LinearLayout) rootView.findViewById(R.id.formfrag);
		loader = (RelativeLayout) rootView.findViewById(R.id.loader);
		alertBuilder=new android.support.v7.app.AlertDialog.Builder(getActivity());


        alertBuilder.setTitle(getString(R.string.title_dialogform));
        alertBuilder.setMessage(getString(R.string.msg_loc));

        // Cancel leaves the form immediately by popping the back stack.
        alertBuilder.setNegativeButton(R.string.cancel , new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getFragmentManager().popBackStackImmediate();
            }
        });

        // Confirm opens the system location settings and also pops this fragment, so the user
        // returns to the screen below rather than to the form.
        alertBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                getFragmentManager().popBackStackImmediate();
            }
        });
		
		return rootView;
	}

	/**
	 * Handles the save action. It runs a tag-name length check, then an AsyncTask that collects
	 * every row into JSON, saves it, registers returned geofences and closes the activity when the
	 * form was valid.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		AppUtils.hideKeyboard(getActivity());

		if (item.getItemId() == R.id.action_settings) {	        	

			// Tag names longer than three characters are rejected before anything is sent: "abcd"
			// shows the error and stops, while "abc" or an empty field continues.
			if(tagNameField!=null&&tagNameField.getText().length()>3){
				
				tagNameField.setError(getString(R.string.error_tag));				
				return super.onOptionsItemSelected(item);
			}
			
			if(tagNameField!=null)
				tagNameField.setError(null);
			
			// The task's result is carried in the response field rather than in the return value,
			// and formValid is shared with the enclosing fragment.
			new AsyncTask<Void, Void, Void>() {

				JSONObject response;
				ProgressDialog progressDialog=new ProgressDialog(getActivity());

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					progressDialog.setMessage(getString(R.string.progress));
					progressDialog.show();
				}

				// Only fired by publishProgress when required fields are empty; it reports the
				// empty form while the save is skipped.
				@Override
				protected void onProgressUpdate(Void... values) {
					super.onProgressUpdate(values);
					Toast.makeText(getActivity(),R.string.msg_empty_form,Toast.LENGTH_LONG).show();
				}

				// Runs instead of onPostExecute after cancel(true) in doInBackground, so the
				// progress dialog must be dismissed here too.
				@Override
				protected void onCancelled() {
					super.onCancelled();
					progressDialog.dismiss();
					Toast.makeText(getActivity(),R.string.neterror,Toast.LENGTH_LONG).show();
				}        		

				@Override
				protected Void doInBackground(Void... params) {

					JSONObject scenarioData=new JSONObject();          	
					JSONArray inputs=new JSONArray();

					// Every pass starts valid; any required control found empty below clears this
					// flag, but collection still continues through every row.
					formValid=true;
					// Walks every row and each child in it, choosing a reader by control type.
					// Labels, lines and info rows match no case and are ignored.
					for(int i=0;i<formContainer.getChildCount();i++){

						if(formContainer.getChildAt(i) instanceof LinearLayout){

							LinearLayout row=(LinearLayout) formContainer.getChildAt(i);

							for(int j=0;j<row.getChildCount();j++){	

								if(row.getChildAt(j) instanceof android.support.v7.widget.AppCompatEditText){

									android.support.v7.widget.AppCompatEditText et=(android.support.v7.widget.AppCompatEditText) row.getChildAt(j);
									JSONObject inputObj= new JSONObject();
									String[] tags=(String[]) et.getTag();

									// A field counts as missing only when its text is empty and
									// its tag's required slot is exactly "true".
									if(TextUtils.isEmpty(et.getText())&&tags[2].equals("true"))
										formValid=false;

									try {
										inputObj.put("value", et.getText());									
										inputObj.put("subtype", tags[0]);
										inputObj.put("name", tags[1]);
										
										// The "__scenario_name__" field is copied to the top-level
										// "name", using "default name" when it is empty.
										if(tags[1].equals("__scenario_name__")){												
											
											scenarioData.put("name",(TextUtils.isEmpty(et.getText())?"default name":et.getText()));
										}
										
										// The tag-name field is copied to the top-level
										// "tag_name", using "def" when it is empty.
										if(tags[1].equals("__scenario_tag_name__")){
											
											if(TextUtils.isEmpty(et.getText()))
												scenarioData.put("tag_name","def");
											else
											scenarioData.put("tag_name",et.getText());
										}
										
									} catch (JSONException e) {

										e.printStackTrace();
									}

									inputs.put(inputObj);

								}else if(row.getChildAt(j) instanceof MultiSelectSpinner){
									
									JSONObject formItem = null;
									JSONArray multiSelectOptions;

									try{ 
										
										// The row's tag holds the index of the "form" item it was
										// built from.
										formItem=formData.getJSONObject("data").getJSONArray("form").getJSONObject((Integer) row.getTag());
										// The same index may point at a "multi-select" or a
										// "static-multi-select" entry, so the first lookup's
										// failure retries with the other key.
										multiSelectOptions = formItem.getJSONObject("multi-select").getJSONArray("option");

									}catch(JSONException e){
										e.printStackTrace();

										try {

											multiSelectOptions = formItem.getJSONObject("static-multi-select").getJSONArray("option");

										} catch (JSONException e1) {
											e1.printStackTrace();
											multiSelectOptions = null;
										}

									}

									final MultiSelectSpinner multiSelect=(MultiSelectSpinner) row.getChildAt(j);
									JSONObject inputObj= new JSONObject();
									String[] tags=(String[]) multiSelect.getTag();
									// The spinner reports positions, which are turned into option
									// values through the template options in the same order they
									// were listed when the row was built.
									List<Integer> selectedIndices=multiSelect.getSelectedIndicies();

									final JSONArray outArray=new JSONArray();
									
									try {
										// Values are sent as integers. Example: positions [0, 2]
										// over option values "3", "5", "7" produce [3, 7]; a value
										// that is not numeric throws, and the exception is logged.
										for(int k=0;k<selectedIndices.size();k++){

											final JSONObject optionObj = multiSelectOptions.getJSONObject(selectedIndices.get(k));
											outArray.put(Integer.parseInt(optionObj.getString("value")));
										}

										inputObj.put("value", outArray);									
										inputObj.put("subtype", tags[0]);
										inputObj.put("name", tags[1]);
										
										// A required multi-select with no selection clears
										// formValid.
										if(multiSelect.getSelectedIndicies().size()==0&&tags[2].equals("true"))
											formValid=false;
										
									} catch (Exception e) {

										e.printStackTrace();
									}

									inputs.put(inputObj);

								}else if(row.getChildAt(j) instanceof AppCompatSpinner){

									AppCompatSpinner sp=(AppCompatSpinner) row.getChildAt(j);
									JSONObject inputObj= new JSONObject();
									
									String[] tags=(String[]) sp.getTag();
									try {
										// With no selected view the value is null, and
										// JSONObject.put with a null value removes the key, so the
										// entry carries no "value". A required field in that state
										// clears formValid.
										View selectedView = sp.getSelectedView();
										Object selectedValue = selectedView != null ? selectedView.getTag() : null;
										inputObj.put("value", selectedValue);
										inputObj.put("subtype", tags[0]);
										inputObj.put("name", tags[1]);
										
										if(selectedValue == null && tags[2].equals("true"))
											formValid=false;
										
									} catch (JSONException e) {
										e.printStackTrace();
									}

									inputs.put(inputObj);

								}else if(row.getChildAt(j) instanceof TimePicker){
									
									TimePicker timePicker=(TimePicker) row.getChildAt(j);
									JSONObject inputObj= new JSONObject();
									
									String[] tags=(String[]) timePicker.getTag();
									try {
										// Time and date answers are always sent and are never
										// checked against the required flag, since a picker always
										// holds some value.
										inputObj.put("value", toTime(timePicker).getTime());
										inputObj.put("subtype", tags[0]);
										inputObj.put("name", tags[1]);
										
									} catch (JSONException e) {
										e.printStackTrace();
									}

									inputs.put(inputObj);
									
								}else if(row.getChildAt(j) instanceof DatePicker){
									
									DatePicker datePicker=(DatePicker) row.getChildAt(j);
									JSONObject inputObj= new JSONObject();
									
									String[] tags=(String[]) datePicker.getTag();
									try {
										inputObj.put("value", toDate(datePicker).getTime());
										inputObj.put("subtype", tags[0]);
										inputObj.put("name", tags[1]);
										
									} catch (JSONException e) {
										e.printStackTrace();
									}

									inputs.put(inputObj);
									
								}
							}
						}
					}

					try {

						// Collection is done; the remaining fields decide whether this is an
						// update, by "id", or a creation, by "scenarioPrototypeId".
						scenarioData.put("scenarioValues",inputs);

						//if update
						if(getArguments().get("scenarioID")!=null)
							scenarioData.put("id",getArguments().get("scenarioID"));
						else
							scenarioData.put("scenarioPrototypeId",scenarioPrototype.getId());

						// Falls back to "default name" when the template had no
						// "__scenario_name__" field.
						if (scenarioData.isNull("name"))
							scenarioData.put("name","default name");

						// The request is sent only when every required field was filled; otherwise
						// publishProgress shows the empty-form toast and response stays null.
						ApiClient client = new ApiClient(getActivity());
						if(formValid)
							response = client.saveScenario(scenarioData);						
						else
							publishProgress();
					} catch (IOException | JSONException | NullPointerException | TimeoutException e) {
						// Any request or build failure cancels the task, so onCancelled runs and
						// shows the network error instead of onPostExecute.
						cancel(true);
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					// A successful save may return "additionalData" objects with "id", "lat",
					// "lon" and "radius"; each becomes a geofence keyed by the id text, and all
					// are passed to GeofenceRegistrar together.
					if(response!=null&&!response.isNull("additionalData")){

						try {

							List<String> geofenceIds=new ArrayList<>();
							List<Geofence> geofences=new ArrayList<>();

							JSONArray jsonArray=response.getJSONArray("additionalData");
							for(int i=0;i<jsonArray.length();i++){

								JSONObject jsonObject= jsonArray.getJSONObject(i);
								geofenceIds.add(jsonObject.get("id")+"");
								geofences.add(new GeofenceBuilder(String.valueOf(jsonObject.get("id")),
										jsonObject.getDouble("lat"),
										jsonObject.getDouble("lon"),
										(float) jsonObject.getDouble("radius")).build());
							}

							new GeofenceRegistrar(getActivity(),geofences,geofenceIds);

							// The position service starts only when the "position_enabled"
							// preference is true, which is its default when unset. Android O and
							// later need startForegroundService for it.
							SharedPreferences prefs= getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
							if(prefs.getBoolean("position_enabled", true)){

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

									getActivity().startForegroundService(new Intent(getActivity(),Service_Position.class));

								}else{

									getActivity().startService(new Intent(getActivity(),Service_Position.class));

								}
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}  

					}

					progressDialog.dismiss();

					// The activity is closed with RESULT_OK whenever the form was valid,
					// regardless of what the response held.
					if(formValid){

						getActivity().setResult(getActivity().RESULT_OK);
						getActivity().finish();
					}
				}					        	
			}.execute();
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Becoming visible resets neededNames and loads the template only when the form is still
	 * empty, so coming back to a built form does not reload it.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser){

			neededNames=new ArrayList<>();

			if(formContainer.getChildCount()==0)
				new FormLoadTask().execute();

		}		
	}

	/**
	 * Loads the template in the background and builds the form on the UI thread, or replaces it
	 * with a dialog when the template is not editable.
	 */
	class FormLoadTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Raw JSON text from the server, left null when the request failed.
		 */
		String result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Clears any previous rows before loading, so a reload starts from an empty form.
			loader.setVisibility(View.VISIBLE);
			formContainer.removeAllViews();
		}

		@Override
		protected void onCancelled(Void result) {
			// Any exception here, such as a missing activity for the toast, is ignored.
			super.onCancelled(result);

			try{

				loader.setVisibility(View.GONE);
				Toast.makeText(getActivity(),R.string.connectionerror,Toast.LENGTH_LONG).show();
			}catch(Exception e){}
		}

		@Override
		protected void onPostExecute(Void re) {
			super.onPostExecute(re);

			loader.setVisibility(View.GONE);

			// A null result means the request failed, and nothing more is done.
			if(result!=null){

				try {
					// The parsed template is kept in formData because the save pass looks up
					// multi-select options in it and onActivityResult requires it.
					formData=new JSONObject(result);
					JSONObject formJson=formData.getJSONObject("data");

					buildForm(formJson);												

					// buildForm runs even for non-editable templates because that is where
					// neededNames and productIds get filled. The rows are then removed, the save
					// action hidden, and a dialog lists what is needed.
					if(!formJson.getBoolean("isEditable")){

						formContainer.removeAllViews();
						settingsItem.setVisible(false);

						android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(getActivity());

						int productID;
						builder.setTitle(getString(R.string.title_dialogform));
						String msg=getString(R.string.msg_dialogform);


						// Each needed name is added on its own paragraph with a leading dash,
						// below the base message.
						for(String name:neededNames)
							msg+="\n\n-"+name;

						builder.setMessage(msg);

						// Only the first recorded product ID is used. IDs 9 and 1 label the button
						// as buy, and any other as ok.
						productID=Integer.parseInt(productIds.get(0));

						builder.setPositiveButton(productID==9||productID==1?R.string.buy:R.string.ok,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								Intent i;

								// The positive button branches on the first product ID. 9 or 1
								// opens the store page in a WebView. 11 requires location to be on
								// and passes a prototype object to Container_Activity. Anything
								// else opens Container_Activity with that ID as "type", adding
								// "verify" for 2.
								int productID=Integer.parseInt(productIds.get(0));

								if(productID==9||productID==1){

									getFragmentManager().popBackStack();

									i= new Intent(getActivity(),WebView_Activity.class);
									i.putExtra("url", "http://www.store.example/build-your-hive/");

								}else if(productID==11){

                                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                                    // If both the network and GPS providers are off, the prepared
                                    // location dialog is shown and the handler returns without
                                    // leaving the form.
                                    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                                            !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                                        alertBuilder.create().show();
                                        return;
                                    }

                                    // Only the product ID is set on the prototype data passed to
                                    // Container_Activity.
                                    PrototypeSmartBee.Data data= new PrototypeSmartBee().new Data();
                                    data.setProductID(Integer.parseInt(productIds.get(0)));

                                    getFragmentManager().popBackStack();
                                    i= new Intent(getActivity(),Container_Activity.class);
                                    i.putExtra("prototype", data);

                                }else{

									getFragmentManager().popBackStack();
									i= new Intent(getActivity(),Container_Activity.class);
									if(Integer.parseInt(productIds.get(0))==2){

										i.putExtra("verify",true);
									}

									i.putExtra("type", Integer.parseInt(productIds.get(0)));
								}

								startActivity(i);
							}
						});

						// Cancel only leaves the form, without opening anything.
						builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								getFragmentManager().popBackStack();
							}
						});

						builder.create().show();

						// Stops here so the editable-form path is not reached after the dialog is
						// shown.
						return;
					}

				} catch (JSONException e) {
					// A malformed template or a failed build shows an error toast only when the
					// fragment is still attached; a NullPointerException below is ignored.
					e.printStackTrace();
					if(getActivity()!=null)
						Toast.makeText(getActivity(),R.string.erroreoper,Toast.LENGTH_LONG).show();

				}catch(NullPointerException exep){

				}
			}
		}

		/**
		 * Requests the template for the "scenarioPortID" and "scenarioID" arguments. Any failure
		 * cancels the task, so onCancelled hides the loader and shows the connection error.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {

				ApiClient client = new ApiClient(getActivity());
				result=client.parseScenarioPrototypeTemplateForScenario(getArguments().getString("scenarioPortID"), getArguments().getString("scenarioID"));
			} catch (TimeoutException|JSONException | IOException |NullPointerException e) {
				cancel(true);
				e.printStackTrace();
			}

			return null;
		}
	}

}
