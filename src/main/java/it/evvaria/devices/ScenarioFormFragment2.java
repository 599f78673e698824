/*
 * Builds a scenario configuration form at runtime from a JSON template fetched in the background,
 * then turns the user's entries back into a JSON payload. onCreateView reads the scenario
 * prototype and any saved scenario from the fragment arguments and starts FormFetchTask. Its
 * onPostExecute clears the form and calls renderForm, which adds one row per template entry to
 * formContainer and tags every input widget with its subtype, name and required flag.
 * buildScenarioJson later walks those rows, reads each widget by its view type and returns the
 * payload, or null when a required field is empty. Select spinners start Container_Activity with
 * request 1, and onActivityResult prepends the returned sensors to the spinner recorded in
 * sensorSpinner; a non-editable template instead shows a dialog that may start request 2, after
 * which the form is fetched again.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.R;
import it.evvaria.activity.WebView_Activity;
import it.evvaria.model.ParserScenario;
import it.evvaria.model.PrototypeSmartBee;
import it.evvaria.api.ApiClient;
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

public class ScenarioFormFragment2 extends Fragment {
	
	/**
	 * Shown by FormFetchTask.onPreExecute and hidden again at the end of onPostExecute or in
	 * onCancelled.
	 */
	private ProgressBar progressBar;
	/**
	 * Built once in onCreateView and shown only from the non-editable dialog's positive button,
	 * for productID 11 when neither the network nor the GPS location provider is enabled.
	 */
	private android.support.v7.app.AlertDialog.Builder locationDialog;

	ViewGroup rootView;
	/**
	 * formData holds the whole parsed template response and is read back by buildScenarioJson to
	 * find multi-select options; it stays null until a fetch parses. currentField and currentInput
	 * are renderForm's per-iteration working state and are overwritten on every field.
	 * savedScenario holds prefill values keyed by field name, or null for a new scenario.
	 */
	JSONObject formData, currentField = null, currentInput = null, savedScenario = null;
	LinearLayout formContainer, fieldRow;
	MenuItem settingsItem;
	/**
	 * Refers to the edit text of the last "__scenario_tag_name__" input rendered; it stays null
	 * when the template has no such field.
	 */
	android.support.v7.widget.AppCompatEditText tagNameField;
	/**
	 * Prototype taken from the arguments in onCreateView; its id is used both for the template
	 * fetch and as scenarioPrototypeId in the payload.
	 */
	ParserScenario.Configscenarioprot scenario;
	/**
	 * Reset to 0 before each select and multi-select field, so the saved-value match of one field
	 * never leaks into the next.
	 */
	int selectedIndex =0;
	/**
	 * sensorSpinner and sensorOptions are set just before Container_Activity is started for
	 * request 1. onActivityResult then edits that spinner's option list, so they always refer to
	 * the last select field that launched the picker.
	 */
	AppCompatSpinner sensorSpinner;
	List<Map<String,String>> sensorOptions;
	
	/**
	 * One entry is added per non-editable field on each render. Both lists are cleared before each
	 * render, so a re-fetch starts from no entries.
	 */
	List<String> unavailableNames = new ArrayList<>(), productIds = new ArrayList<>();

	/**
	 * Overwritten by every multi-select row during buildScenarioJson, so after a build it holds
	 * the values of the last such row.
	 */
	private JSONArray selectedValues;
	/**
	 * Reset to true at the start of each buildScenarioJson and cleared by any empty required
	 * field; isValid reports the result of the latest build.
	 */
	boolean valid = true;
	
	/**
	 * Android recreates fragments through this public no-argument constructor, so all inputs
	 * arrive through the arguments Bundle instead.
	 */
	public ScenarioFormFragment2( ) {
	}

	/**
	 * Returns the picker's year, month and day combined with the current clock time, because
	 * Calendar.getInstance starts from now and only the date fields are overwritten.
	 */
	public static Date pickerDate(DatePicker datePicker) {
		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year = datePicker.getYear();

		Calendar calendar = Calendar.getInstance();
		// DatePicker months are zero-based, the same as Calendar.MONTH, so the value passes
		// through unchanged.
		calendar.set(year, month, day);

		return calendar.getTime();
	}

	/**
	 * Returns today's date carrying the picker's hour and minute; seconds and milliseconds keep
	 * their current values, so two calls with the same picker can differ by a few seconds.
	 */
	private Date pickerTime(TimePicker timePicker) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

		return calendar.getTime();
	}

	/**
	 * Each template entry is one JSONObject keyed by a single kind. The kinds are tried in order
	 * through nested catches: input, select, multi-select, static-select, static-multi-select,
	 * time and finally date. Any exception caught at a level, not only a missing key, moves on to
	 * the next kind. A row is added to formContainer only after its widget is complete, so a field
	 * that fails part way adds nothing. Non-editable selects add no row and instead record what is
	 * needed.
	 */
	public void renderForm(JSONObject data) throws JSONException {

		// A missing "form" array throws out of the method before anything is rendered;
		// onPostExecute catches that and shows the error toast.
		JSONArray array = data.getJSONArray("form");
		
		for (int i = 0; i< array.length(); i++) {
			currentField = (JSONObject) array.get(i);
			// Trying INPUT
			try {
				// Throws JSONException when the entry has no "input" object, which sends control
				// to the select branch below.
				currentInput = currentField.getJSONObject("input");
				fieldRow = new LinearLayout(getActivity());
				fieldRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bianco));
				fieldRow.setPadding(8, 8, 8, 8);
				fieldRow.setOrientation(LinearLayout.VERTICAL);
				fieldRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				LinearLayout labels = new LinearLayout(getActivity());
				labels.setGravity(Gravity.CENTER_VERTICAL);
				TextView label = new TextView(getActivity());
				label.setSingleLine();
				label.setText(currentInput.getString("label"));
				label.setGravity(Gravity.BOTTOM);
				label.setTextColor(ContextCompat.getColor(getActivity(), R.color.bludone));
				labels.addView(label);
				// "info" is optional; when it is absent textInfo stays null, and neither the info
				// icon nor the info panel is added to the row.
				String textInfo =null;
				try {
					textInfo = currentInput.getString("info");
				} catch (Exception e) {
				}
				ImageView info = new ImageView(getActivity());
				info.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.action_about));
				if (textInfo!=null) {
					labels.addView(info);
				} 
				fieldRow.addView(labels);
				View line = new View(getActivity());
				line.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bludone));
				line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
				fieldRow.addView(line);
				
				// The info panel is inflated for every field but attached only when info text
				// exists. The icon is then the only way to toggle its visibility.
				LinearLayout mex =(LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);
				final TextView infoText = (TextView)mex.findViewById(R.id.textView1);
				if (textInfo!=null) {
					fieldRow.addView(mex);
					infoText.setText(textInfo);
				}
				info.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (infoText.getVisibility()== View.VISIBLE) {
							infoText.setVisibility(View.GONE);
						} else {
							infoText.setVisibility(View.VISIBLE);
						}
					}
				});
				android.support.v7.widget.AppCompatEditText edittext = new android.support.v7.widget.AppCompatEditText(getActivity());
				// A "number" validation type gives a keyboard that accepts signed decimals; any
				// other value keeps the default text input.
				if ("number".equalsIgnoreCase(currentInput.getString("validationtype"))){
					Log.e("number", "setto");
					edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				// The tag layout is [subtype or "", name, required], and buildScenarioJson reads
				// it back by index, so this order must stay the same in every branch.
				String[] tags = new String[3];
				try {
					// This call only probes for "subtype"; when the key is absent it throws and
					// the catch fills an empty subtype. If name or required are missing too, the
					// catch throws again and the whole input branch fails.
					currentInput.getString("subtype");
					tags[0] = currentInput.getString("subtype");
					tags[1] = currentInput.getString("name");
					tags[2] = currentInput.getString("required");
				} catch (JSONException e) {
					tags[0] = "";
					tags[1] = currentInput.getString("name");
					tags[2] = currentInput.getString("required");
				}
				if (currentInput.getString("name").equals("__scenario_tag_name__")) {
					edittext.setHint(getString(R.string.hint_tag));
					edittext.setTag(tags);
					tagNameField = edittext;
				} else {
					edittext.setTag(tags);
				}

				edittext.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				// The saved value is looked up under the field's name. A saved scenario that lacks
				// that key throws here, before the row is attached, so the field gets no row.
				if (savedScenario != null) {
					edittext.setText(savedScenario.getString(currentInput.getString("name")));
				}
				fieldRow.addView(edittext);
				// The row is attached last, after every step that can throw, which keeps
				// half-built rows out of the form.
				formContainer.addView(fieldRow);

			} catch (JSONException inputError) {
				inputError.printStackTrace();
				// Select - START
				try {
					currentInput = currentField.getJSONObject("select");
					fieldRow = new LinearLayout(getActivity());
					fieldRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bianco));
					fieldRow.setPadding(8, 8, 8, 8);
					fieldRow.setOrientation(LinearLayout.VERTICAL);
					fieldRow.setGravity(Gravity.BOTTOM);
					fieldRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					// Only editable selects get a row. The non-editable path collects the needed
					// product instead, and FormFetchTask uses that list when the template is not
					// editable.
					if (currentInput.getBoolean("editable")) {
						LinearLayout labels = new LinearLayout(getActivity());
						labels.setGravity(Gravity.CENTER_VERTICAL);

						TextView label = new TextView(getActivity());
						label.setSingleLine();
						label.setText(currentInput.getString("label"));
						label.setGravity(Gravity.BOTTOM);
						label.setTextColor(ContextCompat.getColor(getActivity(), R.color.bludone));

						labels.addView(label);

						String textInfo = null;
						try {
							textInfo = currentInput.getString("info");
						} catch (Exception e) {
						}
						ImageView info = new ImageView(getActivity());
						info.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.action_about));
						if (textInfo != null) {
							labels.addView(info);
						}
						fieldRow.addView(labels);
						View line = new View(getActivity());
						line.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bludone));
						line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
						fieldRow.addView(line);

						LinearLayout mex = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);
						final TextView infoText = (TextView) mex.findViewById(R.id.textView1);
						if (textInfo != null) {
							fieldRow.addView(mex);
							infoText.setText(textInfo);
						}
						info.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (infoText.getVisibility() == View.VISIBLE) {
									infoText.setVisibility(View.GONE);
								} else {
									infoText.setVisibility(View.VISIBLE);
								}
							}
						});

						AppCompatSpinner spinner = new AppCompatSpinner(getActivity());
						String[] tags = new String[3];
						try {
							currentInput.getString("subtype");
							tags[0] = currentInput.getString("subtype");
							tags[1] = currentInput.getString("name");
							tags[2] = currentInput.getString("required");
						} catch (JSONException e) {
							tags[0] = "";
							tags[1] = currentInput.getString("name");
							tags[2] = currentInput.getString("required");
						}

						spinner.setTag(tags);
						spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						// Each option must carry name, value and beePrototypeID. The first
						// option's beePrototypeID later decides the extras sent to
						// Container_Activity.
						final JSONArray options = currentInput.getJSONArray("option");
						final List<Map<String, String>> values = new ArrayList<Map<String, String>>();
						selectedIndex = 0;

						// fails the field when the saved scenario has no value for it
						String saved = null;
						if (savedScenario != null) {
							saved = savedScenario.getString(currentInput.getString("name"));
						}

						List<Integer> bPrototypeIDs = new ArrayList<>();
						List<Integer> deviceTypes = new ArrayList<>();

						for (int j = 0; j < options.length(); j++) {
							final JSONObject current = (JSONObject) options.get(j);
							// The cast requires beePrototypeID to be parsed as an Integer; any
							// other numeric form raises ClassCastException, which the
							// JSONException and NullPointerException catches of this branch do not
							// handle.
							bPrototypeIDs.add((Integer)current.get("beePrototypeID"));
							// Values are compared as strings, so a numeric 5 matches a saved "5".
							// If several options match, the last one wins.
							if (saved != null && saved.equals(current.get("value") + "")) {
								selectedIndex = j;
							}
							values.add(new HashMap<String, String>() {
								{
									put("titolo", (String) current.get("name"));
									put("value", current.get("value") + "");
								}
							});
						}

						final JSONArray types = currentInput.getJSONArray("type");

						for (int j = 0; j < types.length(); j++) {
							try {
								deviceTypes.add(types.getInt(j));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Each displayed view is tagged with its option's value string.
						// buildScenarioJson reads that tag through getSelectedView, so the
						// submitted value is the option value, not its title.
						SimpleAdapter adapter = new SimpleAdapter(getActivity(), values,
								android.R.layout.simple_list_item_activated_1, new String[] { "titolo" },
								new int[] { android.R.id.text1 }) {
							@Override
							public View getView(int position, View convertView,
												ViewGroup parent) {
								View v = super.getView(position, convertView, parent);
								v.setTag(values.get(position).get("value"));
								return v;
							}
						};
						// the listeners read this field's definition, not the one of the last field rendered
						final JSONObject selectInput = currentInput;
						// With at least one option, touching the spinner opens the sensor picker
						// instead of choosing an item. The item-selected listener in the else
						// branch is attached only when the option list is empty.
						if (values.size() != 0) {
							spinner.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Only the finger-up event launches the picker, so one tap
									// starts one activity rather than one per touch event.
									if (event.getAction() == MotionEvent.ACTION_UP) {
										Intent intent =new Intent(getActivity(),Container_Activity.class);
										// The "verify" extra is added only when the first option's
										// beePrototypeID is 2.
										if (bPrototypeIDs.get(0) == 2) {
											intent.putExtra("verify",true);
										}

										// These two fields are recorded before launching, because
										// onActivityResult for request 1 adds the returned sensors
										// to exactly this list and spinner.
										sensorOptions = values;
										sensorSpinner = spinner;
										// The "type" extra is 111 when the first option's
										// beePrototypeID is 12 and 131 for any other value.
										intent.putExtra("type", bPrototypeIDs.get(0) == 12 ? 111 : 131);
										try {
											// The casts hold because both lists were created as
											// ArrayList above.
											intent.putIntegerArrayListExtra("sensor_type", (ArrayList<Integer>) bPrototypeIDs);
											intent.putIntegerArrayListExtra("id_sensors", (ArrayList<Integer>) deviceTypes);
											intent.putExtra("device_type", selectInput.getJSONArray("device_type") +"");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										startActivityForResult(intent,1);
									}
									// Returning true consumes every touch event, so the spinner's
									// own dropdown is never opened by a touch.
									return true;
								}
							});

						} else {
							spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
									if (i == values.size() -1) {
										if (values.size() >= 1) {
											Intent intent =new Intent(getActivity(),Container_Activity.class);

											if (bPrototypeIDs.get(0) == 2) {
												intent.putExtra("verify",true);

											}
											sensorOptions = values;
											sensorSpinner = spinner;
											intent.putExtra("type", bPrototypeIDs.get(0));
											try {
												intent.putExtra("sensor_type", types + "");
												intent.putExtra("device_type", selectInput.getJSONArray("device_type")+"");
											} catch (JSONException e) {
												e.printStackTrace();
											}
											startActivityForResult(intent,1);
										}
										else {
											getActivity().finish();
										}
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> adapterView) {

								}
							});
						}

						// The adapter must be set before setSelection, because the selection index
						// refers to the adapter's items.
						spinner.setAdapter(adapter);
						// For select fields selectedIndex is the option matching the saved value,
						// or the first option when none matches.
						spinner.setSelection(selectedIndex);
						fieldRow.addView(spinner);
						formContainer.addView(fieldRow);
					} else {
						// For a non-editable select only the first "needed" entry is read. Its
						// smartBeeName feeds the dialog message and its productID the dialog
						// action in FormFetchTask.
						TextView t = new TextView(getActivity());
						t.setId(i);
						t.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.MATCH_PARENT));
						JSONArray needed = currentInput.getJSONArray("needed");
						JSONObject object = (JSONObject) needed.get(0);
						unavailableNames.add(object.getString("smartBeeName"));
						productIds.add(object.getString("productID"));
					}

				} catch (JSONException selectError) {
					selectError.printStackTrace();

					// Multi-select - START
					try {
						currentInput = currentField.getJSONObject("multi-select");
						fieldRow = new LinearLayout(getActivity());
						fieldRow.setBackgroundColor(getResources().getColor(R.color.bianco));
						fieldRow.setPadding(8, 8, 8, 8);
						fieldRow.setOrientation(LinearLayout.VERTICAL);
						fieldRow.setGravity(Gravity.BOTTOM);
						fieldRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));

						if (currentInput.getBoolean("editable")) {
							LinearLayout labels = new LinearLayout(getActivity());
							labels.setGravity(Gravity.CENTER_VERTICAL);

							TextView label = new TextView(getActivity());
							label.setSingleLine();
							label.setText(currentInput.getString("label"));
							label.setGravity(Gravity.BOTTOM);
							label.setTextColor(getResources().getColor(R.color.bludone));
							labels.addView(label);

							String textInfo = null;
							try {
								textInfo = currentInput.getString("info");
							} catch (Exception e) {
							}
							ImageView info = new ImageView(getActivity());
							info.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.action_about));
							if (textInfo != null) {
								labels.addView(info);
							}
							fieldRow.addView(labels);
							View line = new View(getActivity());
							line.setBackgroundColor(getResources().getColor(R.color.bludone));
							line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
							fieldRow.addView(line);

							LinearLayout mex = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);
							final TextView infoText = (TextView) mex.findViewById(R.id.textView1);
							if (textInfo != null) {
								fieldRow.addView(mex);
								infoText.setText(textInfo);
							}
							info.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (infoText.getVisibility() == View.VISIBLE) {
										infoText.setVisibility(View.GONE);
									} else {
										infoText.setVisibility(View.VISIBLE);
									}
								}
							});

							String[] tags = new String[3];
							try {
								currentInput.getString("subtype");
								tags[0] = currentInput.getString("subtype");
								tags[1] = currentInput.getString("name");
								tags[2] = currentInput.getString("required");
							} catch (JSONException e) {
								tags[0] = "";
								tags[1] = currentInput.getString("name");
								tags[2] = currentInput.getString("required");
							}

							// The spinner is constructed over the option values and then given the
							// option names through setItems, so the displayed list is names while
							// the selection indices still line up with the option array.
							final JSONArray options = currentInput.getJSONArray("option");
							List<String> optionsList = new ArrayList<String>();
							for (int j = 0; j < options.length(); j++) {
								optionsList.add(options.getJSONObject(j).get("value") + "");
							}

							MultiSelectSpinner multiSelectSpinner = new MultiSelectSpinner(getActivity(), optionsList);
							multiSelectSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							multiSelectSpinner.setTag(tags);
							multiSelectSpinner.setPadding(0, 60, 0, 30);

							List<String> optionsName = new ArrayList<String>();
							selectedIndex = 0;

							// For a multi-select the saved value is a string holding a JSON array.
							// For example, a saved ["3","5"] preselects the names of the options
							// whose value is 3 or 5.
							String saved = null;
							JSONArray optionsSavedJSON = null;
							if (savedScenario != null) {
								saved = savedScenario.getString(currentInput.getString("name"));
								optionsSavedJSON = new JSONArray(saved);
							}

							List<String> preSelected = new ArrayList<String>();
							// Each option is checked against every saved entry, so duplicate saved
							// values add the same name more than once.
							for (int j = 0; j < options.length(); j++) {
								JSONObject current = (JSONObject) options.get(j);
								optionsName.add(current.get("name").toString());
								if (saved != null) {
									for (int x = 0; x < optionsSavedJSON.length(); x++) {
										if (optionsSavedJSON.getString(x).equals(current.get("value").toString())) {
											preSelected.add(current.get("name").toString());
										}
									}
								}
							}
							multiSelectSpinner.setItems(optionsName);
							// setSelection is skipped when nothing matched, leaving the spinner
							// with no preselection.
							if (preSelected.size() > 0) {
								multiSelectSpinner.setSelection(preSelected);
							}

							fieldRow.addView(multiSelectSpinner);
							formContainer.addView(fieldRow);
						} else {
							TextView t = new TextView(getActivity());
							t.setId(i);
							t.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.MATCH_PARENT));
							JSONArray needed = currentInput.getJSONArray("needed");
							JSONObject object = (JSONObject) needed.get(0);
							unavailableNames.add(object.getString("smartBeeName"));
							productIds.add(object.getString("productID"));
						}

					} catch (JSONException multiSelectError) {
						multiSelectError.printStackTrace();


						// Static-select - START
						try {
							currentInput = currentField.getJSONObject("static-select");
							fieldRow = new LinearLayout(getActivity());
							fieldRow.setBackgroundColor(getResources().getColor(R.color.bianco));
							fieldRow.setPadding(8, 8, 8, 8);
							fieldRow.setOrientation(LinearLayout.VERTICAL);
							fieldRow.setGravity(Gravity.BOTTOM);
							fieldRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT));

							if (currentInput.getBoolean("editable")) {
								LinearLayout labels = new LinearLayout(getActivity());
								labels.setGravity(Gravity.CENTER_VERTICAL);

								TextView label = new TextView(getActivity());
								label.setSingleLine();
								label.setText(currentInput.getString("label"));
								label.setGravity(Gravity.BOTTOM);
								label.setTextColor(ContextCompat.getColor(getActivity(), R.color.bludone));

								labels.addView(label);

								String textInfo = null;
								try {
									textInfo = currentInput.getString("info");
								} catch (Exception e) {
								}
								ImageView info = new ImageView(getActivity());
								info.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
								if (textInfo != null) {
									labels.addView(info);
								}
								fieldRow.addView(labels);
								View line = new View(getActivity());
								line.setBackgroundColor(getResources().getColor(R.color.bludone));
								line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
								fieldRow.addView(line);

								LinearLayout mex = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);
								final TextView infoText = (TextView) mex.findViewById(R.id.textView1);
								if (textInfo != null) {
									fieldRow.addView(mex);
									infoText.setText(textInfo);
								}
								info.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (infoText.getVisibility() == View.VISIBLE) {
											infoText.setVisibility(View.GONE);
										} else {
											infoText.setVisibility(View.VISIBLE);
										}
									}
								});

								AppCompatSpinner spinner = new AppCompatSpinner(getActivity());
								String[] tags = new String[3];
								try {
									currentInput.getString("subtype");
									tags[0] = currentInput.getString("subtype");
									tags[1] = currentInput.getString("name");
									tags[2] = currentInput.getString("required");
								} catch (JSONException e) {
									tags[0] = "";
									tags[1] = currentInput.getString("name");
									tags[2] = currentInput.getString("required");
								}

								spinner.setTag(tags);
								spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT));
								final JSONArray options = currentInput.getJSONArray("option");
								final List<Map<String, String>> values = new ArrayList<Map<String, String>>();
								selectedIndex = 0;

								// Without a saved scenario, the field's own "value" becomes the
								// default selection. As with select, the last matching option wins
								// and the first option is used when none match.
								String saved = null;
								if (savedScenario != null) {
									saved = savedScenario.getString(currentInput.getString("name"));
								} else {
									saved = currentInput.getString("value");
								}

								for (int j = 0; j < options.length(); j++) {
									final JSONObject current = (JSONObject) options.get(j);
									values.add(new HashMap<String, String>() {
										{
											put("titolo", (String) current.get("name"));
										}
									});
									if (saved != null) {
										if (saved.equals(current.get("value").toString())) {
											selectedIndex = j;
										}
									}
								}
								// Unlike the select adapter, this one tags each view with the raw
								// option value object, which may be a number rather than a string;
								// that object becomes the submitted "value".
								SimpleAdapter adapter = new SimpleAdapter(getActivity(), values,
										android.R.layout.simple_list_item_activated_1, new String[]{"titolo"},
										new int[]{android.R.id.text1}) {
									@Override
									public View getView(int position, View convertView,
														ViewGroup parent) {
										View v = super.getView(position, convertView, parent);
										try {
											v.setTag(((JSONObject) options.get(position)).get("value"));
										} catch (JSONException e) {
											e.printStackTrace();
										}

										return v;
									}
								};
								spinner.setAdapter(adapter);
								spinner.setSelection(selectedIndex);
								fieldRow.addView(spinner);
								formContainer.addView(fieldRow);
							} else {
								TextView t = new TextView(getActivity());
								t.setId(i);
								t.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
										LayoutParams.MATCH_PARENT));
								JSONArray needed = currentInput.getJSONArray("needed");
								JSONObject object = (JSONObject) needed.get(0);
								unavailableNames.add(object.getString("smartBeeName"));
								productIds.add(object.getString("productID"));
							}

						} catch (Exception staticSelectError) {
							staticSelectError.printStackTrace();
							// Static-select - END


							// Static multi select - START
							try {
								currentInput = currentField.getJSONObject("static-multi-select");
								fieldRow = new LinearLayout(getActivity());
								fieldRow.setBackgroundColor(getResources().getColor(R.color.bianco));
								fieldRow.setPadding(8, 8, 8, 8);
								fieldRow.setOrientation(LinearLayout.VERTICAL);
								fieldRow.setGravity(Gravity.BOTTOM);
								fieldRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT));

								if (currentInput.getBoolean("editable")) {
									LinearLayout labels = new LinearLayout(getActivity());
									labels.setGravity(Gravity.CENTER_VERTICAL);

									TextView label = new TextView(getActivity());
									label.setSingleLine();
									label.setText(currentInput.getString("label"));
									label.setGravity(Gravity.BOTTOM);
									label.setTextColor(getResources().getColor(R.color.bludone));

									labels.addView(label);

									String textInfo = null;
									try {
										textInfo = currentInput.getString("info");
									} catch (Exception e) {
									}
									ImageView info = new ImageView(getActivity());
									info.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
									if (textInfo != null) {
										labels.addView(info);
									}
									fieldRow.addView(labels);
									View line = new View(getActivity());
									line.setBackgroundColor(getResources().getColor(R.color.bludone));
									line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
									fieldRow.addView(line);

									LinearLayout mex = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);
									final TextView infoText = (TextView) mex.findViewById(R.id.textView1);
									if (textInfo != null) {
										fieldRow.addView(mex);
										infoText.setText(textInfo);
									}
									info.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (infoText.getVisibility() == View.VISIBLE) {
												infoText.setVisibility(View.GONE);
											} else {
												infoText.setVisibility(View.VISIBLE);
											}
										}
									});

									String[] tags = new String[3];
									try {
										currentInput.getString("subtype");
										tags[0] = currentInput.getString("subtype");
										tags[1] = currentInput.getString("name");
										tags[2] = currentInput.getString("required");
									} catch (JSONException e) {
										tags[0] = "";
										tags[1] = currentInput.getString("name");
										tags[2] = currentInput.getString("required");
									}

									final JSONArray options = currentInput.getJSONArray("option");
									List<String> optionsList = new ArrayList<String>();
									for (int j = 0; j < options.length(); j++) {
										optionsList.add(options.getJSONObject(j).get("value") + "");
									}

									MultiSelectSpinner multiSelectSpinner = new MultiSelectSpinner(getActivity(), optionsList);
									multiSelectSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT));
									multiSelectSpinner.setTag(tags);
									// The same saved-array matching as multi-select applies: a
									// saved ["3","5"] preselects the options whose value is 3 or
									// 5.
									multiSelectSpinner.setPadding(0, 60, 0, 30);

									List<String> optionsName = new ArrayList<String>();
									selectedIndex = 0;

									String saved = null;
									JSONArray optionsSavedJSON = null;
									if (savedScenario != null) {
										saved = savedScenario.getString(currentInput.getString("name"));
										optionsSavedJSON = new JSONArray(saved);
									}

									List<String> preSelected = new ArrayList<String>();
									for (int j = 0; j < options.length(); j++) {
										JSONObject current = (JSONObject) options.get(j);
										optionsName.add(current.get("name").toString());
										if (saved != null) {
											for (int x = 0; x < optionsSavedJSON.length(); x++) {
												if (optionsSavedJSON.getString(x).equals(current.get("value").toString())) {
													preSelected.add(current.get("name").toString());
												}
											}
										}
									}
									multiSelectSpinner.setItems(optionsName);
									if (preSelected.size() > 0) {
										multiSelectSpinner.setSelection(preSelected);
									}

									fieldRow.addView(multiSelectSpinner);
									formContainer.addView(fieldRow);
								} else {
									TextView t = new TextView(getActivity());
									t.setId(i);
									t.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
											LayoutParams.MATCH_PARENT));
									JSONArray needed = currentInput.getJSONArray("needed");
									JSONObject object = (JSONObject) needed.get(0);
									unavailableNames.add(object.getString("smartBeeName"));
									productIds.add(object.getString("productID"));
								}

							} catch (Exception staticMultiError) {
								staticMultiError.printStackTrace();

								// Static multi select - END

								// Time - START

								try {
									currentInput = currentField.getJSONObject("time");
									fieldRow = new LinearLayout(getActivity());
									fieldRow.setBackgroundColor(getResources().getColor(R.color.bianco));
									fieldRow.setPadding(8, 8, 8, 8);
									fieldRow.setOrientation(LinearLayout.VERTICAL);
									fieldRow.setGravity(Gravity.BOTTOM);
									fieldRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT));

									LinearLayout labels = new LinearLayout(getActivity());
									labels.setGravity(Gravity.CENTER_VERTICAL);

									TextView label = new TextView(getActivity());
									label.setSingleLine();
									label.setText(currentInput.getString("label"));
									label.setGravity(Gravity.BOTTOM);
									label.setTextColor(getResources().getColor(R.color.bludone));

									labels.addView(label);

									String textInfo = null;
									try {
										textInfo = currentInput.getString("info");
									} catch (Exception e) {
									}
									ImageView info = new ImageView(getActivity());
									info.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
									if (textInfo != null) {
										labels.addView(info);
									}
									fieldRow.addView(labels);
									View line = new View(getActivity());
									line.setBackgroundColor(getResources().getColor(R.color.bludone));
									line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
									fieldRow.addView(line);

									LinearLayout mex = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);
									final TextView infoText = (TextView) mex.findViewById(R.id.textView1);
									if (textInfo != null) {
										fieldRow.addView(mex);
										infoText.setText(textInfo);
									}
									info.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (infoText.getVisibility() == View.VISIBLE) {
												infoText.setVisibility(View.GONE);
											} else {
												infoText.setVisibility(View.VISIBLE);
											}
										}
									});

									TimePicker pick = new TimePicker(getActivity());
									// The 24-hour view avoids an AM/PM choice; the submitted value
									// is built from the picker's hour and minute.
									pick.setIs24HourView(true);
									String[] tags = new String[3];
									try {
										currentInput.getString("subtype");
										tags[0] = currentInput.getString("subtype");
										tags[1] = currentInput.getString("name");
										tags[2] = currentInput.getString("required");
									} catch (JSONException e) {
										tags[0] = "";
										tags[1] = currentInput.getString("name");
										tags[2] = currentInput.getString("required");
									}
									pick.setTag(tags);
									// An empty saved string means no saved time. Otherwise the
									// saved value is read as epoch milliseconds, and only its hour
									// and minute in the device time zone are restored.
									if (savedScenario != null) {
										if (!"".equals(savedScenario.getString(currentInput.getString("name")))) {

											Calendar calendar = Calendar.getInstance();

											long time = savedScenario.getLong(currentInput.getString("name"));
											calendar.setTime(new Date(time));
											pick.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
											pick.setCurrentMinute(calendar.get(Calendar.MINUTE));
										}
									}

									fieldRow.addView(pick);
									formContainer.addView(fieldRow);
								} catch (Exception timeError) {
									timeError.printStackTrace();

									// Time - END

									// Date - START

									currentInput = currentField.getJSONObject("date");
									fieldRow = new LinearLayout(getActivity());
									fieldRow.setBackgroundColor(getResources().getColor(R.color.bianco));
									fieldRow.setPadding(8, 8, 8, 8);
									fieldRow.setOrientation(LinearLayout.VERTICAL);
									fieldRow.setGravity(Gravity.BOTTOM);
									fieldRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT));

									LinearLayout labels = new LinearLayout(getActivity());
									labels.setGravity(Gravity.CENTER_VERTICAL);

									TextView label = new TextView(getActivity());
									label.setSingleLine();
									label.setText(currentInput.getString("label"));
									label.setGravity(Gravity.BOTTOM);
									label.setTextColor(getResources().getColor(R.color.bludone));

									labels.addView(label);

									String textInfo = null;
									try {
										textInfo = currentInput.getString("info");
									} catch (Exception e) {
									}
									ImageView info = new ImageView(getActivity());
									info.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
									if (textInfo != null) {
										labels.addView(info);
									}
									fieldRow.addView(labels);
									View line = new View(getActivity());
									line.setBackgroundColor(getResources().getColor(R.color.bludone));
									line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
									fieldRow.addView(line);

									LinearLayout mex = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.aler_info, null);
									final TextView infoText = (TextView) mex.findViewById(R.id.textView1);
									if (textInfo != null) {
										fieldRow.addView(mex);
										infoText.setText(textInfo);
									}
									info.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (infoText.getVisibility() == View.VISIBLE) {
												infoText.setVisibility(View.GONE);
											} else {
												infoText.setVisibility(View.VISIBLE);
											}
										}
									});

									DatePicker pick = new DatePicker(getActivity());

									String[] tags = new String[3];
									try {
										currentInput.getString("subtype");
										tags[0] = currentInput.getString("subtype");
										tags[1] = currentInput.getString("name");
										tags[2] = currentInput.getString("required");
									} catch (JSONException e) {
										tags[0] = "";
										tags[1] = currentInput.getString("name");
										tags[2] = currentInput.getString("required");
									}
									pick.setTag(tags);
									// Hides the calendar view so only the spinner-style date
									// fields are shown.
									pick.setCalendarViewShown(false);
									if (savedScenario != null) {
										// As with time, an empty saved string keeps today's date;
										// otherwise the saved milliseconds set year, month and
										// day.
										if (!"".equals(savedScenario.getString(currentInput.getString("name")))) {
											Calendar calendar = Calendar.getInstance();

											long time = savedScenario.getLong(currentInput.getString("name"));
											calendar.setTime(new Date(time));
											pick.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
										}
									}

									fieldRow.addView(pick);
									formContainer.addView(fieldRow);
								}
							}
						}
					}
				} catch (NullPointerException npe) {
					npe.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports the outcome of the latest buildScenarioJson call; it is true before any build has
	 * run.
	 */
	public boolean isValid() {
		return this.valid;
	}
	
	/**
	 * Walks every row of formContainer and checks each child's type to build one {value, subtype,
	 * name} object per widget. It pulls the scenario name and tag name out of their special fields
	 * and adds either the saved scenario id or the prototype id. It returns null when a required
	 * input is empty, a required multi-select has no selection, or a required select has no
	 * selected view.
	 */
	public JSONObject buildScenarioJson () {
		JSONObject scenarioJson = new JSONObject();
		JSONArray values = new JSONArray();
		valid = true;
		// Multi-select rows find their entry of the fetched form array by field name, since an
		// entry that added no row, such as a non-editable or failed field, shifts every later row
		// against the array.
		for (int i =0;i<formContainer.getChildCount();i++) {

			View view = formContainer.getChildAt(i);
			// Rows are LinearLayouts whose widget sits beside label, line and info views. The type
			// checks below skip those other children.
			if (view instanceof LinearLayout) {
				LinearLayout layout = (LinearLayout) view;
				for (int j = 0;j<layout.getChildCount();j++) {
					if (layout.getChildAt(j) instanceof android.support.v7.widget.AppCompatEditText) {

						android.support.v7.widget.AppCompatEditText eTxt = (android.support.v7.widget.AppCompatEditText)layout.getChildAt(j);

						JSONObject current = new JSONObject();
						String[] tags = (String[]) eTxt.getTag();
						// Required is stored as the string "true". Any other text, including
						// "false" or a missing value, makes the field optional.
						if (TextUtils.isEmpty(eTxt.getText()) && tags[2].equals("true")) valid =false;
						try {
							current.put("value", eTxt.getText());
							current.put("subtype", tags[0]);
							current.put("name", tags[1]);
							// The "__scenario_name__" field also supplies the payload's top-level
							// name, with "default name" used when it is left empty.
							if (tags[1].equals("__scenario_name__")) {
								scenarioJson.put("name", TextUtils.isEmpty(eTxt.getText()) ? "default name" : eTxt.getText());
							}
							// The "__scenario_tag_name__" field supplies "tag_name", with "def"
							// used when it is left empty.
							if (tags[1].equals("__scenario_tag_name__")) {
								if (TextUtils.isEmpty(eTxt.getText())) {
									scenarioJson.put("tag_name", "def");
								} else {
									scenarioJson.put("tag_name", eTxt.getText());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}	
						values.put(current);
					} else if (layout.getChildAt(j) instanceof MultiSelectSpinner) {
						JSONArray options = null;
						JSONObject curr = null;
						try {
							// formData must already hold the fetched template here, so a build
							// only makes sense after FormFetchTask has parsed a response.
							JSONArray form = formData.getJSONObject("data").getJSONArray("form");
							String fieldName = ((String[]) layout.getChildAt(j).getTag())[1];
							for (int k = 0; k < form.length(); k++) {
								JSONObject entry = form.getJSONObject(k);
								JSONObject field = entry.has("multi-select") ? entry.optJSONObject("multi-select") : entry.optJSONObject("static-multi-select");
								if (field != null && fieldName.equals(field.optString("name"))) {
									curr = entry;
									break;
								}
							}
							// For a static-multi-select entry the "multi-select" key is absent.
							// The JSONException then sends the lookup to the static-multi-select
							// options in the catch.
							options = curr.getJSONObject("multi-select").getJSONArray("option");
						} catch (JSONException e) {
							e.printStackTrace();
							try {
								options = curr.getJSONObject("static-multi-select").getJSONArray("option");
							} catch (JSONException staticError) {
								staticError.printStackTrace();
							}
						}

						MultiSelectSpinner spinner = (MultiSelectSpinner) layout.getChildAt(j);
						JSONObject spinnerValue = new JSONObject();
						String[] tags = (String[]) spinner.getTag();
						// The spinner reports selected positions, which index the template's
						// option array; the value at each position is what gets submitted.
						List<Integer> optionsSelected = spinner.getSelectedIndicies();

						JSONArray valueArray = new JSONArray();
						try {
							for (int x = 0; x < optionsSelected.size(); x++) {
								// Option values are sent as integers: a selected option with value
								// "7" becomes 7. A non-numeric value throws, and that row is
								// appended with whatever fields were set before the failure.
								valueArray.put(Integer.parseInt(options.getJSONObject(optionsSelected.get(x)).getString("value")));
							}
							selectedValues = valueArray;
							spinnerValue.put("value", valueArray);
							spinnerValue.put("subtype", tags[0]);
							spinnerValue.put("name", tags[1]);
							// A required multi-select with no selection marks the form invalid;
							// the row is still appended.
							if (spinner.getSelectedIndicies().size() == 0 && tags[2].equals("true")) valid =false;
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						values.put(spinnerValue);
					} else if (layout.getChildAt(j) instanceof AppCompatSpinner) {
						AppCompatSpinner spinner = (AppCompatSpinner)layout.getChildAt(j);

						JSONObject spinnerObj = new JSONObject();
						String[] tags = (String[]) spinner.getTag();
						try {
							View selectedView = spinner.getSelectedView();
							// The selected view's tag is the option value set by the adapter. When
							// no view is selected, JSON null is sent.
							spinnerObj.put("value", selectedView != null ? selectedView.getTag() : JSONObject.NULL);
							spinnerObj.put("subtype", tags[0]);
							spinnerObj.put("name", tags[1]);
							if (selectedView == null && tags[2].equals("true")) valid =false;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						values.put(spinnerObj);
					} else if (layout.getChildAt(j) instanceof TimePicker) {
						TimePicker timePicker = (TimePicker)layout.getChildAt(j);

						JSONObject timeObj = new JSONObject();
						String[] tags = (String[]) timePicker.getTag();
						try {
							// The value is epoch milliseconds of today's date at the picked hour
							// and minute.
							timeObj.put("value", pickerTime(timePicker).getTime());
							timeObj.put("subtype", tags[0]);
							timeObj.put("name", tags[1]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						values.put(timeObj);
					} else if (layout.getChildAt(j) instanceof DatePicker) {
						DatePicker datePicker = (DatePicker)layout.getChildAt(j);

						JSONObject dateObj = new JSONObject();
						String[] tags = (String[]) datePicker.getTag();
						try {
							// The value is epoch milliseconds of the picked date at the current
							// clock time.
							dateObj.put("value", pickerDate(datePicker).getTime());
							dateObj.put("subtype", tags[0]);
							dateObj.put("name", tags[1]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						values.put(dateObj);
					}
				}
			}
		}

		try {
			scenarioJson.put("scenarioValues", values);
			// getArguments must be non-null here. With an "id" argument the payload carries that
			// id; without one it carries the prototype id instead.
			if (getArguments().get("id") != null) {
				scenarioJson.put("id", getArguments().get("id"));
			} else {
				scenarioJson.put("scenarioPrototypeId", scenario.getId());
			}
			// Fills the name when no "__scenario_name__" field was present in the form.
			if (scenarioJson.isNull("name")) scenarioJson.put("name", "default name");
			new ApiClient(getActivity());

			// The payload is built in full even when invalid, but only a valid build is returned.
			if (valid) {
				return scenarioJson;

			} else {
				return  null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Fetches the template for the current prototype off the main thread, then renders it on the
	 * main thread. A failed request cancels the task, so onCancelled runs in place of
	 * onPostExecute.
	 */
	class FormFetchTask extends AsyncTask<Void, Void, Void> {
		   
		String response;
		@Override
		protected Void doInBackground(Void... params) {

			ApiClient service = new ApiClient(
					getActivity());
			try {
				// The second argument is passed as null; the response is kept as a raw string and
				// parsed only in onPostExecute.
				response = service.parseScenarioPrototypeTemplateForScenario(scenario.getId(), null);
			} catch (TimeoutException e) {
				e.printStackTrace();
				// Each handled failure calls cancel(true). AsyncTask then skips onPostExecute and
				// calls onCancelled, which shows the network error toast.
				this.cancel(true);
			} catch (IOException e) {
				this.cancel(true);
				e.printStackTrace();
			} catch (JSONException e) {
				this.cancel(true);
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null response with no exception skips rendering entirely, and only the progress
			// bar is hidden.
			if (response != null) {
				// Old rows and collected needs are cleared first, so a re-fetch after request 2
				// does not duplicate fields or dialog entries.
				formContainer.removeAllViews();
				unavailableNames.clear();
				productIds.clear();
				try {
					formData = new JSONObject(response);
					System.out.println(formData.toString(2));
					JSONObject data = formData.getJSONObject("data");
					// renderForm runs even for a non-editable template, because it is what fills
					// unavailableNames and productIds, which the dialog below needs.
					renderForm(data);
					// A non-editable template discards every rendered row and shows a blocking
					// dialog instead, listing each needed name on its own line after the base
					// message.
					if (!data.getBoolean("isEditable")) {
						formContainer.removeAllViews();

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
						builder.setCancelable(false);
						builder.setTitle(getString(R.string.title_dialogform));
						String finalMessage = getString(R.string.msg_dialogform);
						for (String name : unavailableNames) {
							finalMessage = finalMessage+"\n\n"+"-"+name;
						}
						builder.setMessage(finalMessage);

						// At least one non-editable field must have recorded a productID, or
						// get(0) throws. Only the first recorded productID steers the button label
						// and its action.
						int type = Integer.parseInt(productIds.get(0));
						// The positive button reads "buy" when the first productID is 10, 17, 18,
						// 9 or 1, and "ok" otherwise.
						builder.setPositiveButton(type == 10 ||
								type == 17 ||
								type == 18 ||
								type == 9 ||
								type == 1 ? R.string.buy : R.string.ok, new  DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent;
										// The product type is re-read from productIds when the
										// button is clicked, so it reflects the list as it stands
										// at that moment.
										int typeinner = Integer.parseInt(productIds.get(0));
										if (typeinner == 10 ||
												typeinner == 17 ||
												typeinner == 18 ||
												typeinner == 9 ||
												typeinner == 1) {
											// For the purchase case the hosting activity is
											// finished and a web page is opened instead of
											// continuing the form.
											getActivity().finish();
											intent = new Intent(getActivity(), WebView_Activity.class);
											intent.putExtra("url", "http://www.shop.example/build-your-hive/");
											ScenarioFormFragment2.this.startActivity(intent);
										} else {
											// For productID 11 at least one location provider must
											// be enabled. Otherwise the location dialog is shown
											// and the click returns without leaving this screen.
											if (typeinner == 11) {
												LocationManager locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
												if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
													locationDialog.create().show();
													return;
												} else {
													PrototypeSmartBee.Data data = new PrototypeSmartBee().new Data();
													data.setProductID(Integer.parseInt(productIds.get(0)));

												}
												// Both non-purchase paths pop this fragment and open
												// Container_Activity for request 2; onActivityResult
												// either refetches the form or finishes the
												// activity.
												getFragmentManager().popBackStack();
												intent = new Intent(getActivity(), Container_Activity.class);
											} else {
												getFragmentManager().popBackStack();
												intent = new Intent(getActivity(), Container_Activity.class);
												// As in the select picker, productID 2 adds the
												// "verify" extra.
												if (Integer.parseInt(productIds.get(0)) == 2) {
													intent.putExtra("verify", true);
												}
											}
											intent.putExtra("type", Integer.parseInt(productIds.get(0)));
											ScenarioFormFragment2.this.startActivityForResult(intent, 2);
										}
									}
								});
						// Cancelling the dialog finishes the whole activity, since the form cannot
						// be used while required products are missing.
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().finish();
							}
						});
						builder.create().show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure or a JSONException escaping renderForm shows a generic
					// error, but only while the fragment is still attached to an activity.
					if (getActivity()!=null) Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
				}
			}
			progressBar.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			progressBar.setVisibility(View.GONE);
			// The toast is guarded so a failure to show it, for instance after the fragment has
			// detached, is ignored.
			try {
				Toast.makeText(getActivity(), R.string.neterror, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				
			}
		}
		
	}
	
	/**
	 * Request 2 comes from the non-editable dialog: any result other than RESULT_OK finishes the
	 * activity, while RESULT_OK fetches and renders the form again. Request 1 comes from a select
	 * spinner and adds returned sensors to that spinner.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The keyboard is hidden on every return, whatever the request code.
		AppUtils.hideKeyboard(getActivity());
		if (requestCode == 2 && resultCode!=Activity.RESULT_OK) {
			getActivity().finish();
		}

		if (requestCode == 2 && resultCode==Activity.RESULT_OK) {
			new FormFetchTask().execute();
		}

		if (requestCode == 1 && resultCode==Activity.RESULT_OK) {
			// The form must have been fetched and the result must carry a "data" extra holding
			// JSON with an "additionalData" array.
			if (formData != null) {
				if (data != null) {
					try {
						JSONObject result = new JSONObject(data.getStringExtra("data"));
						JSONArray array = result.getJSONArray("additionalData");
						for (int i = 0; i < array.length(); i++) {
							final JSONObject current = (JSONObject) array.get(i);

							// Each sensor is inserted at index 0, so the last entry of the array
							// ends up first. For returned entries A then B, the list becomes B, A,
							// then the old options, and position 0 selects B. The title reads
							// "(name)sensor_name" and the value is the id as a string; because the
							// adapter was built over this same list, the notify call below redraws
							// it.
							sensorOptions.add(0, new HashMap<String, String>() {
								{
									put("value", current.getInt("id") + "");
									put("titolo", "("+current.getString("name")+")"+current.getString("sensor_name"));
								}
							});
						}
						((SimpleAdapter) sensorSpinner.getAdapter()).notifyDataSetChanged();
						// Selecting position 0 picks the newest added sensor, so buildScenarioJson
						// submits its id.
						sensorSpinner.setSelection(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The menu's settings item is inflated but kept hidden on this screen.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater); 
		inflater.inflate(R.menu.config_scenario_, menu);
		settingsItem = menu.findItem(R.id.action_settings);
		settingsItem.setVisible(false);
	}

	/**
	 * Sets up the form container and progress bar, reads the arguments and starts the fetch, then
	 * builds the location dialog. The dialog is only shown later, from the non-editable dialog's
	 * click.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.formfragment,
				container, false);
		setHasOptionsMenu(true);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar12);
		formContainer = (LinearLayout) rootView.findViewById(R.id.formfrag);
		

		// Without arguments no prototype is known, so no fetch is started and the form stays
		// empty.
		if (getArguments() != null) {
			// The "scenarioPrototypessingle" argument must be present, because its name becomes
			// the action bar title and its id drives the fetch.
			scenario = (ParserScenario.Configscenarioprot) getArguments().getSerializable("scenarioPrototypessingle");
			((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(scenario.getName());
			// A saved scenario that fails to parse is only logged, leaving savedScenario null, so
			// the form renders with defaults.
			if (getArguments().getString("scenario", null) != null) {
				try {
					savedScenario = new JSONObject(getArguments().getString("scenario", null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The task is started only after scenario and savedScenario are set, because
			// renderForm reads both when the response arrives.
			new FormFetchTask().execute();
		}

		locationDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
		locationDialog.setMessage(getString(R.string.title_dialogform));
		// This later setMessage call sets the text shown, the msg_loc string.
		locationDialog.setMessage(getString(R.string.msg_loc));
		// Declining returns to the previous back stack entry immediately.
		locationDialog.setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getFragmentManager().popBackStackImmediate();

			}
		});
		// Confirming opens the system location settings and also pops this fragment, so the user
		// comes back to the previous screen.
		locationDialog.setPositiveButton(R.string.confirm, new  DialogInterface.OnClickListener() {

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
	 * Hides the soft keyboard before the normal menu handling runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppUtils.hideKeyboard(getActivity());
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

}
