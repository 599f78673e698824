/*
 * Builds an input form at run time from a JSON description passed in the launching Intent, then
 * sends the entered values to ApiClient.installGateModules as a module configuration. onCreate
 * parses the "req" extra and hands it to buildForm, which turns each element of the "form" array
 * into a row holding a header, divider, optional info panel and one widget, chosen by trying the
 * keys input, select, multi-select, static-select, static-multi-select, time and date in turn.
 * Each widget carries a String[] tag of subtype, name and required flag, and multi-select rows
 * also carry their JSON element as a tag. SubmitFormTask later walks the rows, reads those tags
 * back, checks required fields and builds the request body. A reply status of 0 returns RESULT_OK
 * and closes the activity; other statuses show the server's error, and failures cancel the task
 * with a network-error toast.
 */
package it.evvaria.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.evvaria.api.ApiClient;
import it.evvaria.devices.SmartBeeListFragment;
import it.evvaria.utils.AppUtils;
import it.evvaria.utils.MultiSelectSpinner;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configure_Modules_Activity extends AppCompatActivity

{
    /**
     * Parent of every form row, found in onCreate from R.id.formfrag. buildForm fills it and
     * SubmitFormTask reads it back child by child, so the order of rows here is the order in which
     * parameters are collected and sent.
     */
    LinearLayout formContainer;
    /**
     * Cursor state for buildForm: the form element being processed, reassigned on each loop pass.
     * Multi-select rows also store it as their tag so the submit task can find the options array
     * again.
     */
    JSONObject currentItem = null;
    /**
     * The object found under whichever key of currentItem matched; each fallback branch overwrites
     * it with its own getJSONObject call before reading label, name and the other keys.
     */
    JSONObject currentField = null;
   /**
    * Row being assembled. Each branch makes a fresh LinearLayout and attaches it to formContainer
    * only at its end, so a branch that throws partway leaves its partial row detached from the
    * screen.
    */
   LinearLayout currentRow;
    /**
     * The whole JSON last passed to buildForm; only its form array is read in this class.
     */
    private JSONObject formData;
    /**
     * Points to the text field whose name is __scenario_tag_name__. It stays null when the form
     * has no such field, and if two elements use that name the later one replaces the earlier.
     */
    AppCompatEditText tagNameField;
    /**
     * Optional map from field name to a stored value used to prefill widgets. When it is null
     * every widget starts at its default; when it is set, each prefill looks up the field's name
     * with getString, which throws if the name is missing.
     */
    JSONObject savedValues = null;

    /**
     * Spinner position to preselect. It is reset to 0 before each select or static-select options
     * scan and stays 0 when no option matches the saved value.
     */
    int selectedIndex = 0;

    /**
     * Turns the picker's year, month and day into a Date. Calendar.getInstance starts at the
     * current moment and set(year, month, day) replaces only the date fields, so hour, minute,
     * second and millisecond come from the moment of the call. DatePicker months are zero-based
     * like Calendar's, so no shift is needed: March arrives as 2, which is Calendar.MARCH.
     */
    public static Date dateFromPicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Builds a Date for the current day with the picker's hour and minute. Seconds and
     * milliseconds come from the moment of the call, so picking 14:05 when the clock shows 37
     * seconds yields 14:05:37 of the current day plus the current milliseconds. getCurrentHour
     * reports 0 to 23 whatever the display mode, matching HOUR_OF_DAY.
     */
    private Date timeFromPicker(TimePicker timePicker) {
        int hours, minutes;
        hours = timePicker.getCurrentHour();
        minutes = timePicker.getCurrentMinute();


        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * Filled by buildForm from each non-editable select-type element: one smartBeeName per such
     * element, taken from the first entry of its needed array, in form order. productIds receives
     * the matching productID at the same index, so the two lists stay parallel.
     */
    List<String> smartBeeNames = new ArrayList<>();
    List<String> productIds = new ArrayList<>();

    /**
     * Adds one row to formContainer per form element. The widget kind is found through nested try
     * blocks: getJSONObject on a missing key throws JSONException, which drops into the handler
     * for the next key, so keys are tried in the order input, select, multi-select, static-select,
     * static-multi-select, time, date. A throw after a key was found also falls through, so the
     * element is retried under the later keys. An element matching none reaches the outer catch,
     * is logged and skipped, and the loop continues with the next one.
     */
    public void buildForm(JSONObject formData) throws JSONException {
        this.formData = formData;
        // A missing or non-array form key throws JSONException out of this method; onCreate
        // catches it and the screen stays empty.
        JSONArray formArray = formData.getJSONArray("form");
        for (int i = 0; i < formArray.length(); i++) {
            // This cast sits outside every inner try, so a form entry that is not a JSON object
            // ends the whole loop with ClassCastException instead of being skipped.
            currentItem = (JSONObject) formArray.get(i);
            try {
                // Throws JSONException when the element has no input key, which sends control to
                // the select handler.
                currentField = currentItem.getJSONObject("input");

                // Every row is a vertical LinearLayout holding the header line, a divider, the
                // optional info panel and then the widget. SubmitFormTask relies on the widget
                // being a direct child of this row.
                currentRow = new LinearLayout(Configure_Modules_Activity.this);
                currentRow.setBackgroundColor(Configure_Modules_Activity.this.getResources().getColor(R.color.bianco));
                currentRow.setPadding(8, 8, 8, 8);
                currentRow.setOrientation(LinearLayout.VERTICAL);
                currentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                // Header line: the label text followed, when info exists, by the clickable info
                // icon.
                LinearLayout header = new LinearLayout(Configure_Modules_Activity.this);
                header.setGravity(Gravity.CENTER_VERTICAL);
                TextView txtView = new TextView(this);
                txtView.setSingleLine();
                // getString throws when label is absent; for an input element that sends it down
                // the fallback chain like an element without the input key.
                txtView.setText(currentField.getString("label"));
                txtView.setGravity(Gravity.BOTTOM);
                txtView.setTextColor(getResources().getColor(R.color.bludone));
                header.addView(txtView);
                // info stays null unless the key exists; the catch swallows only this lookup, so a
                // field without info simply gets no icon and no panel.
                String info = null;
                try {
                    info = currentField.getString("info");
                } catch (Exception e) {

                }
                // The icon is created for every field but attached only when info text exists, so
                // its click listener can only fire for fields that have an info panel.
                final ImageView infoIcon = new ImageView(Configure_Modules_Activity.this);
                infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                if (info != null)
                    header.addView(infoIcon);
                currentRow.addView(header);

                // A 3-pixel line across the full row width separates the header from the widget.
                View divider = new View(Configure_Modules_Activity.this);
                divider.setBackgroundColor(getResources().getColor(R.color.bludone));
                divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
                currentRow.addView(divider);

                // Inflated without a parent so it can be added to the row afterwards; its
                // textView1 receives the info text. Each tap on the icon flips it between VISIBLE
                // and GONE, starting from whatever visibility the layout file defines.
                LinearLayout infoTextView = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                final TextView infoText = (TextView) infoTextView.findViewById(R.id.textView1);
                if (info != null) {
                    currentRow.addView(infoTextView);
                    infoText.setText(info);
                }
                infoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        infoText.setVisibility(infoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
                // Free-text widget; SubmitFormTask reads its text and checks the required flag
                // from its tag.
                AppCompatEditText inputField = new AppCompatEditText(Configure_Modules_Activity.this);
                // Only the exact string number switches to a numeric keyboard; any other
                // validationtype keeps default text input, and a missing validationtype key throws
                // into the fallback chain.
                if ("number".equals(currentField.getString("validationtype")))
                    inputField.setInputType(InputType.TYPE_CLASS_NUMBER);


                //set tag as param.value_name.is_required
                String[] values = new String[3];
                // The first getString only probes for subtype. When subtype is missing the catch
                // puts an empty string in slot 0 and reads name and required again. Android's
                // getString coerces, so a JSON boolean required true becomes the text true, which
                // is what SubmitFormTask compares against.
                try {
                    currentField.getString("subtype");
                    values[0] = currentField.getString("subtype");
                    values[1] = currentField.getString("name");
                    values[2] = currentField.getString("required");
                } catch (JSONException e) {
                    values[0] = "";
                    values[1] = currentField.getString("name");
                    values[2] = currentField.getString("required");
                }
                // Only the field named __scenario_tag_name__ gets the hint and is remembered in
                // tagNameField; both paths attach the same tag array.
                if (currentField.getString("name").equals("__scenario_tag_name__")) {
                    inputField.setHint(getString(R.string.hint_tag));
                    inputField.setTag(values);
                    tagNameField = inputField;
                } else
                    inputField.setTag(values);
                inputField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // Prefills the text from savedValues by field name; with savedValues null the
                // field starts empty.
                if (savedValues != null)
                    inputField.setText(savedValues.getString(currentField.getString("name")));
                currentRow.addView(inputField);
                // The row is attached only after every lookup above succeeded, so a malformed
                // input element leaves no partial row on screen.
                formContainer.addView(currentRow);
            } catch (JSONException inputError) {
                // Reached both when input is absent and when an input element is malformed; the
                // trace is printed either way before the select key is tried.
                inputError.printStackTrace();
                try {

                    // Single-choice spinner whose options come from the element, optionally
                    // followed by an add-new entry that leaves this screen; the same header,
                    // divider and info layout is rebuilt for it.
                    currentField = currentItem.getJSONObject("select");
                    currentRow = new LinearLayout(Configure_Modules_Activity.this);
                    currentRow.setBackgroundColor(Configure_Modules_Activity.this.getResources().getColor(R.color.bianco));
                    currentRow.setPadding(8, 8, 8, 8);
                    currentRow.setOrientation(LinearLayout.VERTICAL);
                    currentRow.setGravity(Gravity.BOTTOM);
                    currentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                    // getBoolean throws when editable is absent, sending the element on to the
                    // multi-select handler. A non-editable field shows nothing: the TextView built
                    // here is not added to any layout, the first entry of needed contributes its
                    // smartBeeName and productID to the two lists, and continue moves on without
                    // attaching the row.
                    if (!currentField.getBoolean("editable")) {
                        TextView nonEditableItem = new TextView(Configure_Modules_Activity.this);
                        nonEditableItem.setId(i);
                        nonEditableItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                        // Only index 0 of needed is read; an empty needed array makes get(0) throw
                        // JSONException, and the element is then retried as multi-select.
                        JSONObject neededSmtBee = (JSONObject) currentField.getJSONArray("needed").get(0);
                        smartBeeNames.add(neededSmtBee.getString("smartBeeName"));
                        productIds.add(neededSmtBee.getString("productID"));
                        continue;
                    } else {
                        // Header, divider and info panel are built exactly as for a text input so
                        // every row kind looks the same.
                        final LinearLayout header = new LinearLayout(Configure_Modules_Activity.this);
                        header.setGravity(Gravity.CENTER_VERTICAL);
                        TextView txtView = new TextView(this);
                        txtView.setSingleLine();
                        txtView.setText(currentField.getString("label"));
                        txtView.setGravity(Gravity.BOTTOM);
                        txtView.setTextColor(getResources().getColor(R.color.bludone));
                        header.addView(txtView);
                        String info = null;
                        try {
                            info = currentField.getString("info");
                        } catch (Exception e2) {

                        }

                        final ImageView infoIcon = new ImageView(Configure_Modules_Activity.this);
                        infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                        if (info != null)
                            header.addView(infoIcon);
                        currentRow.addView(header);


                        View divider = new View(Configure_Modules_Activity.this);
                        divider.setBackgroundColor(getResources().getColor(R.color.bludone));
                        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
                        currentRow.addView(divider);

                        LinearLayout infoTextView = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                        final TextView infoText = (TextView) infoTextView.findViewById(R.id.textView1);
                        if (info != null) {
                            currentRow.addView(infoTextView);
                            infoText.setText(info);
                        }
                        infoIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                infoText.setVisibility(infoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            }
                        });
                        // Single-choice widget; SubmitFormTask reads its value from the tag of the
                        // currently selected row view, which the adapter sets.
                        AppCompatSpinner inputSpinner = new AppCompatSpinner(Configure_Modules_Activity.this);

                        //set tag as param.value_name.is_required
                        String[] values = new String[3];
                        try {
                            currentField.getString("subtype");
                            values[0] = currentField.getString("subtype");
                            values[1] = currentField.getString("name");
                            values[2] = currentField.getString("required");
                        } catch (JSONException e) {
                            values[0] = "";
                            values[1] = currentField.getString("name");
                            values[2] = currentField.getString("required");
                        }
                        // Same three-slot tag layout as the text field, so the submit task can
                        // read subtype, name and required the same way for every widget.
                        inputSpinner.setTag(values);

                        inputSpinner.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                        // options must be an array of objects with a string name and a value of
                        // any JSON type. A non-string name makes the (String) cast throw
                        // ClassCastException, which this branch's handlers do not catch, so the
                        // outer catch skips the whole element.
                        final JSONArray optionsArray = currentField.getJSONArray("options");
                        List<HashMap<String, String>> menu = new ArrayList<HashMap<String, String>>();
                        selectedIndex = 0;
                        String requiredValue = null;
                        // The saved value is compared as text with each option's value through
                        // toString, so a saved 5 matches either a numeric 5 or the string "5".
                        // When several options match the last wins: values 1, 2, 2 with saved 2
                        // select index 2.
                        if (savedValues != null)
                            requiredValue = savedValues.getString(currentField.getString("name"));
                        for (int j = 0; j < optionsArray.length(); j++) {
                            final JSONObject option = (JSONObject) optionsArray.get(j);
                            // Each menu entry is a one-key map under titolo, the key the adapter
                            // binds to android.R.id.text1.
                            menu.add(new HashMap<String, String>() {{
                                put("titolo", (String) option.get("name"));
                            }});
                            if (requiredValue != null && requiredValue.equals(option.get("value").toString()))
                                selectedIndex = j;
                        }


                        // Shows option names and, in getView, stamps each produced row view with
                        // its option's value. That tag, not the visible text, is what
                        // SubmitFormTask submits, so the label shown and the value sent can
                        // differ.
                        SimpleAdapter simpleAdapter = new SimpleAdapter(Configure_Modules_Activity.this, menu,
                                android.R.layout.simple_list_item_activated_1,
                                new String[]{"titolo"},
                                new int[]{android.R.id.text1}) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup container) {
                                View v = super.getView(position, convertView, container);
                                try {
                                    // For the add-new entry appended later, position equals the
                                    // options length, get throws JSONException, and the view is
                                    // returned without a value tag set by this call.
                                    v.setTag(((JSONObject) optionsArray.get(position)).get("value"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return v;
                            }
                        };


                        // type holds integer codes; each is divided by 10 with integer division
                        // and kept as text, so codes 23 and 27 both yield "2". Results equal to
                        // "9" or "1" are removed right after being added; remove drops one
                        // occurrence, which suffices because each such entry is removed as soon as
                        // it appears. Duplicates are kept, so codes 23 and 27 leave two entries.
                        JSONArray typeCodes = currentField.getJSONArray("type");
                        final List<String> types = new ArrayList<>();
                        for (int c = 0; c < typeCodes.length(); c++) {
                            try {
                                types.add(String.valueOf(typeCodes.getInt(c) / 10));
                                types.remove("9");
                                types.remove("1");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        //if no sensor type is left, avoid the "add new sensor" item in the menu

                        if (types.size() != 0) {
                            // menu is the same list object the adapter already holds, so the
                            // extra entry appears as the last spinner row.
                            menu.add(new HashMap<String, String>() {{
                                put("titolo", Configure_Modules_Activity.this.getString(R.string.add_new_sensor));
                            }});
                            // Reacts only when the last row, the add-new entry, is chosen; picking
                            // a real option does nothing here and is read later from the spinner's
                            // selected view.
                            inputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if (i == menu.size() - 1) {
                                        // Exactly one surviving code opens Container_Activity for
                                        // that type, with verify set only when the type is 2, and
                                        // waits for a result under request code 1. Duplicates
                                        // count toward the size: codes 23 and 27 give "2" and "2",
                                        // so the else branch runs instead.
                                        if (types.size() == 1) {
                                            Intent subfragmentContainer = new Intent(Configure_Modules_Activity.this, Container_Activity.class);
                                            if (Integer.parseInt(types.get(0)) == 2)
                                                subfragmentContainer.putExtra("verify", true);
                                            subfragmentContainer.putExtra("type", Integer.parseInt(types.get(0)));
                                            startActivityForResult(subfragmentContainer, 1);
                                        } else {
                                            // With several codes the activity finishes,
                                            // Main_mybees.selectedPosition is set to 5 and its
                                            // menu adapter refreshed, this activity's fragment
                                            // back stack is cleared entirely, and a new
                                            // SmartBeeListFragment replaces R.id.content_frame.
                                            finish();
                                            Main_mybees.selectedPosition = 5;
                                            Main_mybees.menuAdapter.notifyDataSetChanged();
                                            FragmentManager fragmentManager = getFragmentManager();
                                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                            fragmentManager.beginTransaction().replace(R.id.content_frame, new SmartBeeListFragment()).commit();
                                        }

                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        }
                        // The adapter is set after the optional extra entry was appended to menu,
                        // so that entry is included; setSelection uses the index from the options
                        // scan, which never points past the real options.
                        inputSpinner.setAdapter(simpleAdapter);
                        inputSpinner.setSelection(selectedIndex);

                        currentRow.addView(inputSpinner);
                        formContainer.addView(currentRow);
                        continue;
                    }

                } catch (NullPointerException selectNpe) {
                    // A NullPointerException in the select branch is logged and ends handling of
                    // this element; unlike a JSONException it does not try the remaining keys.
                    selectNpe.printStackTrace();
                } catch (JSONException selectError) {
                    // Missing select key, or a malformed select element, leads here and on to the
                    // multi-select key.
                    selectError.printStackTrace();

                    try {
                        // Multi-choice field whose options come from the element. Besides the
                        // usual tag array on the widget, the row itself is tagged with the whole
                        // form element so SubmitFormTask can recover the options by key.
                        currentField = currentItem.getJSONObject("multi-select");

                        currentRow = new LinearLayout(Configure_Modules_Activity.this);
                        currentRow.setBackgroundColor(Configure_Modules_Activity.this.getResources().getColor(R.color.bianco));
                        currentRow.setPadding(8, 8, 8, 8);
                        currentRow.setOrientation(LinearLayout.VERTICAL);
                        currentRow.setGravity(Gravity.BOTTOM);
                        currentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                        // Same non-editable handling as the select case: only needed[0] is
                        // recorded and the row is skipped.
                        if (!currentField.getBoolean("editable")) {
                            TextView nonEditableItem = new TextView(Configure_Modules_Activity.this);
                            nonEditableItem.setId(i);
                            nonEditableItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                            JSONObject neededSmtBee = (JSONObject) currentField.getJSONArray("needed").get(0);
                            smartBeeNames.add(neededSmtBee.getString("smartBeeName"));
                            productIds.add(neededSmtBee.getString("productID"));
                            continue;
                        } else {
                            // Same header, divider and info panel as the other field kinds.
                            final LinearLayout header = new LinearLayout(Configure_Modules_Activity.this);
                            header.setGravity(Gravity.CENTER_VERTICAL);
                            TextView txtView = new TextView(this);
                            txtView.setSingleLine();
                            txtView.setText(currentField.getString("label"));
                            txtView.setGravity(Gravity.BOTTOM);
                            txtView.setTextColor(getResources().getColor(R.color.bludone));
                            header.addView(txtView);
                            String info = null;
                            try {
                                info = currentField.getString("info");
                            } catch (Exception e2) {

                            }
                            final ImageView infoIcon = new ImageView(Configure_Modules_Activity.this);
                            infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                            if (info != null)
                                header.addView(infoIcon);
                            currentRow.addView(header);


                            View divider = new View(Configure_Modules_Activity.this);
                            divider.setBackgroundColor(getResources().getColor(R.color.bludone));
                            divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
                            currentRow.addView(divider);

                            LinearLayout infoTextView = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                            final TextView infoText = (TextView) infoTextView.findViewById(R.id.textView1);
                            if (info != null) {
                                currentRow.addView(infoTextView);
                                infoText.setText(info);
                            }
                            infoIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    infoText.setVisibility(infoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                }
                            });
                            //set tag as param.value_name.is_required
                            String[] values = new String[3];
                            // Tag slots are filled the same way as for text and spinner fields; a
                            // missing name or required key throws here into the static-select
                            // handler.
                            try {
                                currentField.getString("subtype");
                                values[0] = currentField.getString("subtype");
                                values[1] = currentField.getString("name");
                                values[2] = currentField.getString("required");
                            } catch (JSONException e) {
                                values[0] = "";
                                values[1] = currentField.getString("name");
                                values[2] = currentField.getString("required");
                            }
                            final JSONArray optionsArray = currentField.getJSONArray("options");
                            // A plain list of option values turned into strings by concatenation
                            // with an empty string; it is passed to the MultiSelectSpinner
                            // constructor, and the display names follow through setItems.
                            List<String> menu = new ArrayList<String>();

                            for (int j = 0; j < optionsArray.length(); j++) {
                                {
                                    menu.add(optionsArray.getJSONObject(j).get("value") + "");
                                }
                            }

                            MultiSelectSpinner inputSpinner = new MultiSelectSpinner(Configure_Modules_Activity.this, menu);
                            inputSpinner.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                            inputSpinner.setTag(values);
                            // Extra top and bottom padding in pixels around the multi-choice
                            // spinner.
                            inputSpinner.setPadding(0, 60, 0, 30);
                            List<String> modelNames = new ArrayList<>();
                            selectedIndex = 0;
                            String requiredValue = null;
                            JSONArray requiredList = null;
                            // For multi-choice fields the saved entry must be a string holding a
                            // JSON array such as "[3,7]". It is reparsed with new JSONArray; a
                            // plain value that is not an array makes this throw, and the element
                            // is retried under the later keys.
                            if (savedValues != null) {
                                requiredValue = savedValues.getString(currentField.getString("name"));
                                requiredList = new JSONArray(requiredValue);
                            }

                            List<String> selectedItems = new ArrayList<>();

                            // Collects display names and the names of saved choices. Example:
                            // options A=3, B=7, C=9 with saved "[7,9]" give names [A, B, C] and
                            // selectedItems [B, C]. A value repeated in the saved list adds the
                            // same name twice.
                            for (int j = 0; j < optionsArray.length(); j++) {

                                final JSONObject option = (JSONObject) optionsArray.get(j);
                                modelNames.add(option.get("name").toString());

                                if (requiredValue != null) {
                                    for (int k = 0; k < requiredList.length(); k++) {
                                        if (requiredList.getString(k).equals(option.get("value").toString()))
                                            selectedItems.add(option.get("name").toString());
                                    }
                                }
                            }

                            // The row tag lets the submit task look up multi-select in this
                            // element and turn selected indices back into option values.
                            currentRow.setTag(currentItem);
                            // Names are set after construction, and the preselection is applied
                            // only when at least one saved value matched, so a field with no saved
                            // choices keeps the spinner's own default.
                            inputSpinner.setItems(modelNames);
                            if (selectedItems.size() > 0)
                                inputSpinner.setSelection(selectedItems);

                            currentRow.addView(inputSpinner);
                            formContainer.addView(currentRow);
                            continue;
                        }

                    } catch (JSONException multiSelectError) {
                        // Falls through to static-select. This and the later handlers catch
                        // Exception, so any failure inside them, not only a missing key, moves on
                        // to the next key.
                        multiSelectError.printStackTrace();
                        try {

                            // Builds the same single-choice spinner as select, without the add-new
                            // entry and its listener, so every row corresponds to a real option.
                            currentField = currentItem.getJSONObject("static-select");
                            currentRow = new LinearLayout(Configure_Modules_Activity.this);
                            currentRow.setBackgroundColor(Configure_Modules_Activity.this.getResources().getColor(R.color.bianco));
                            currentRow.setPadding(8, 8, 8, 8);
                            currentRow.setOrientation(LinearLayout.VERTICAL);
                            currentRow.setGravity(Gravity.BOTTOM);
                            currentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                            // Non-editable static selects are recorded in the two lists and
                            // skipped, exactly like the select case.
                            if (!currentField.getBoolean("editable")) {
                                TextView nonEditableItem = new TextView(Configure_Modules_Activity.this);
                                nonEditableItem.setId(i);
                                nonEditableItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                                JSONObject neededSmtBee = (JSONObject) currentField.getJSONArray("needed").get(0);
                                smartBeeNames.add(neededSmtBee.getString("smartBeeName"));
                                productIds.add(neededSmtBee.getString("productID"));
                                continue;
                            } else {
                                final LinearLayout header = new LinearLayout(Configure_Modules_Activity.this);
                                header.setGravity(Gravity.CENTER_VERTICAL);

                                TextView txtView = new TextView(this);
                                txtView.setSingleLine();
                                txtView.setText(currentField.getString("label"));
                                txtView.setGravity(Gravity.BOTTOM);
                                txtView.setTextColor(getResources().getColor(R.color.bludone));
                                header.addView(txtView);
                                String info = null;
                                try {
                                    info = currentField.getString("info");
                                } catch (Exception e2) {

                                }
                                final ImageView infoIcon = new ImageView(Configure_Modules_Activity.this);
                                infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                                if (info != null)
                                    header.addView(infoIcon);
                                currentRow.addView(header);


                                View divider = new View(Configure_Modules_Activity.this);
                                divider.setBackgroundColor(getResources().getColor(R.color.bludone));
                                divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
                                currentRow.addView(divider);

                                LinearLayout infoTextView = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                                final TextView infoText = (TextView) infoTextView.findViewById(R.id.textView1);
                                if (info != null) {
                                    currentRow.addView(infoTextView);
                                    infoText.setText(info);
                                }
                                infoIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        infoText.setVisibility(infoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                    }
                                });
                                // Value is read at submit time from the selected row view's tag,
                                // like the select spinner.
                                AppCompatSpinner inputSpinner = new AppCompatSpinner(Configure_Modules_Activity.this);

                                //set tag as param.value_name.is_required
                                String[] values = new String[3];

                                try {
                                    currentField.getString("subtype");
                                    values[0] = currentField.getString("subtype");
                                    values[1] = currentField.getString("name");
                                    values[2] = currentField.getString("required");
                                } catch (JSONException e) {
                                    values[0] = "";
                                    values[1] = currentField.getString("name");
                                    values[2] = currentField.getString("required");
                                }
                                inputSpinner.setTag(values);

                                inputSpinner.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                // Same option layout as select: objects with a string name and any
                                // value; here a cast failure is caught by this branch's Exception
                                // handler and the element moves on to static-multi-select.
                                final JSONArray optionsArray = currentField.getJSONArray("options");
                                List<HashMap<String, String>> menu = new ArrayList<HashMap<String, String>>();
                                selectedIndex = 0;
                                String requiredValue = null;
                                if (savedValues != null)
                                    requiredValue = savedValues.getString(currentField.getString("name"));
                                // Text comparison with the saved value, last match wins, as in the
                                // select scan.
                                for (int j = 0; j < optionsArray.length(); j++) {
                                    final JSONObject option = (JSONObject) optionsArray.get(j);
                                    menu.add(new HashMap<String, String>() {{
                                        put("titolo", (String) option.get("name"));
                                    }});
                                    if (requiredValue != null && requiredValue.equals(option.get("value").toString()))
                                        selectedIndex = j;
                                }


                                // Same value-stamping adapter as select; every position here has a
                                // matching option, so every row view gets its value tag.
                                SimpleAdapter simpleAdapter = new SimpleAdapter(Configure_Modules_Activity.this, menu,
                                        android.R.layout.simple_list_item_activated_1,
                                        new String[]{"titolo"},
                                        new int[]{android.R.id.text1}) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup container) {
                                        View v = super.getView(position, convertView, container);
                                        try {
                                            v.setTag(((JSONObject) optionsArray.get(position)).get("value"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return v;
                                    }
                                };

                                // Preselects the matched option, or the first option when nothing
                                // matched or savedValues is null.
                                inputSpinner.setAdapter(simpleAdapter);
                                inputSpinner.setSelection(selectedIndex);

                                currentRow.addView(inputSpinner);
                                formContainer.addView(currentRow);
                                continue;
                            }

                        } catch (Exception staticSelectError) {
                            // Any exception from static-select, including ClassCastException,
                            // leads to the static-multi-select key.
                            staticSelectError.printStackTrace();
                            try {
                                // Mirrors multi-select; SubmitFormTask looks for this key when the
                                // row's element has no multi-select key.
                                currentField = currentItem.getJSONObject("static-multi-select");
                                currentRow = new LinearLayout(Configure_Modules_Activity.this);
                                currentRow.setBackgroundColor(Configure_Modules_Activity.this.getResources().getColor(R.color.bianco));
                                currentRow.setPadding(8, 8, 8, 8);
                                currentRow.setOrientation(LinearLayout.VERTICAL);
                                currentRow.setGravity(Gravity.BOTTOM);
                                currentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                                // Non-editable entries are again recorded from needed[0] and get
                                // no row.
                                if (!currentField.getBoolean("editable")) {
                                    TextView nonEditableItem = new TextView(Configure_Modules_Activity.this);
                                    nonEditableItem.setId(i);
                                    nonEditableItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                                    JSONObject neededSmtBee = (JSONObject) currentField.getJSONArray("needed").get(0);
                                    smartBeeNames.add(neededSmtBee.getString("smartBeeName"));
                                    productIds.add(neededSmtBee.getString("productID"));
                                    continue;
                                } else {
                                    // Header, divider and info panel follow the same pattern as
                                    // the other kinds.
                                    final LinearLayout header = new LinearLayout(Configure_Modules_Activity.this);
                                    header.setGravity(Gravity.CENTER_VERTICAL);
                                    TextView txtView = new TextView(this);
                                    txtView.setSingleLine();
                                    txtView.setText(currentField.getString("label"));
                                    txtView.setGravity(Gravity.BOTTOM);
                                    txtView.setTextColor(getResources().getColor(R.color.bludone));
                                    header.addView(txtView);
                                    String info = null;
                                    try {
                                        info = currentField.getString("info");
                                    } catch (Exception e2) {

                                    }

                                    ImageView infoIcon = new ImageView(Configure_Modules_Activity.this);
                                    infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                                    if (info != null)
                                        header.addView(infoIcon);
                                    currentRow.addView(header);


                                    View divider = new View(Configure_Modules_Activity.this);
                                    divider.setBackgroundColor(getResources().getColor(R.color.bludone));
                                    divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
                                    currentRow.addView(divider);

                                    LinearLayout infoTextView = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                                    final TextView infoText = (TextView) infoTextView.findViewById(R.id.textView1);
                                    if (info != null) {
                                        currentRow.addView(infoTextView);
                                        infoText.setText(info);
                                    }
                                    infoIcon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            infoText.setVisibility(infoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                        }
                                    });
                                    //set tag as param.value_name.is_required
                                    String[] values = new String[3];
                                    try {
                                        currentField.getString("subtype");
                                        values[0] = currentField.getString("subtype");
                                        values[1] = currentField.getString("name");
                                        values[2] = currentField.getString("required");
                                    } catch (JSONException e) {
                                        values[0] = "";
                                        values[1] = currentField.getString("name");
                                        values[2] = currentField.getString("required");
                                    }
                                    // Option values become strings for the constructor, and
                                    // display names go in through setItems, as in multi-select.
                                    final JSONArray optionsArray = currentField.getJSONArray("options");
                                    List<String> menu = new ArrayList<String>();

                                    for (int j = 0; j < optionsArray.length(); j++) {
                                        {
                                            menu.add(optionsArray.getJSONObject(j).get("value") + "");
                                        }
                                    }

                                    // Tagged like every other widget; the row separately gets the
                                    // form element so the options can be found on submit.
                                    MultiSelectSpinner inputSpinner = new MultiSelectSpinner(Configure_Modules_Activity.this, menu);
                                    inputSpinner.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                    inputSpinner.setTag(values);
                                    inputSpinner.setPadding(0, 60, 0, 30);
                                    List<String> modelNames = new ArrayList<>();
                                    selectedIndex = 0;
                                    String requiredValue = null;
                                    JSONArray requiredList = null;
                                    // The saved text must parse as a JSON array; otherwise new
                                    // JSONArray throws and this handler passes the element on to
                                    // the time key.
                                    if (savedValues != null) {
                                        requiredValue = savedValues.getString(currentField.getString("name"));
                                        requiredList = new JSONArray(requiredValue);
                                    }

                                    List<String> selectedItems = new ArrayList<>();

                                    // Same name collection and saved-choice matching as
                                    // multi-select: each saved entry equal to an option's value as
                                    // text adds that option's name.
                                    for (int j = 0; j < optionsArray.length(); j++) {

                                        final JSONObject option = (JSONObject) optionsArray.get(j);
                                        modelNames.add(option.get("name").toString());

                                        if (requiredValue != null) {
                                            for (int k = 0; k < requiredList.length(); k++) {
                                                if (requiredList.getString(k).equals(option.get("value").toString()))
                                                    selectedItems.add(option.get("name").toString());
                                            }
                                        }
                                    }

                                    // Without this row tag the submit task could not map the
                                    // selected indices back to option values.
                                    currentRow.setTag(currentItem);
                                    inputSpinner.setItems(modelNames);
                                    if (selectedItems.size() > 0)
                                        inputSpinner.setSelection(selectedItems);

                                    currentRow.addView(inputSpinner);
                                    formContainer.addView(currentRow);

                                    continue;
                                }
                            } catch (Exception staticMultiSelectError) {
                                // Next fallback is a time picker.
                                staticMultiSelectError.printStackTrace();
                                try {
                                    // Time rows have no editable check and no needed list; they
                                    // always show a picker.
                                    currentField = currentItem.getJSONObject("time");
                                    currentRow = new LinearLayout(Configure_Modules_Activity.this);
                                    currentRow.setBackgroundColor(Configure_Modules_Activity.this.getResources().getColor(R.color.bianco));
                                    currentRow.setPadding(8, 8, 8, 8);
                                    currentRow.setOrientation(LinearLayout.VERTICAL);
                                    currentRow.setGravity(Gravity.BOTTOM);
                                    currentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                    LinearLayout header = new LinearLayout(this);
                                    header.setGravity(Gravity.CENTER_VERTICAL);
                                    TextView txtView = new TextView(Configure_Modules_Activity.this);
                                    txtView.setSingleLine();
                                    txtView.setText(currentField.getString("label"));
                                    txtView.setGravity(Gravity.BOTTOM);
                                    txtView.setTextColor(getResources().getColor(R.color.bludone));
                                    header.addView(txtView);
                                    String info = null;
                                    try {
                                        info = currentField.getString("info");
                                    } catch (Exception e) {

                                    }
                                    ImageView infoIcon = new ImageView(Configure_Modules_Activity.this);
                                    infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                                    if (info != null)
                                        header.addView(infoIcon);
                                    currentRow.addView(header);
                                    View divider = new View(Configure_Modules_Activity.this);
                                    divider.setBackgroundColor(getResources().getColor(R.color.bludone));
                                    divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
                                    currentRow.addView(divider);
                                    LinearLayout infoTextView = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                                    final TextView infoText = (TextView) infoTextView.findViewById(R.id.textView1);
                                    if (info != null) {
                                        currentRow.addView(infoTextView);
                                        infoText.setText(info);
                                    }
                                    infoIcon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            infoText.setVisibility(infoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                        }
                                    });
                                    TimePicker timePicker = new TimePicker(Configure_Modules_Activity.this);
                                    // The 24-hour view only changes the display; getCurrentHour
                                    // still reports 0 to 23, matching HOUR_OF_DAY here and in
                                    // timeFromPicker.
                                    timePicker.setIs24HourView(true);
                                    String[] values = new String[3];
                                    try {
                                        currentField.getString("subtype");
                                        values[0] = currentField.getString("subtype");
                                        values[1] = currentField.getString("name");
                                        values[2] = currentField.getString("required");
                                    } catch (JSONException e) {
                                        values[0] = "";
                                        values[1] = currentField.getString("name");
                                        values[2] = currentField.getString("required");
                                    }
                                    // Same tag layout as the other widgets; time fields never fail
                                    // validation, so slot 2 is not read for them on submit.
                                    timePicker.setTag(values);
                                    // The prefill is skipped when the saved text is empty.
                                    // Otherwise the value is read as epoch milliseconds, converted
                                    // in the default time zone, and only hour and minute reach the
                                    // picker: a value whose local time is 08:30 sets hour 8 and
                                    // minute 30.
                                    if (savedValues != null && !"".equals(savedValues.getString(currentField.getString("name")))) {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(new Date(savedValues.getLong(currentField.getString("name"))));
                                        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
                                    }
                                    currentRow.addView(timePicker);
                                    formContainer.addView(currentRow);
                                    continue;
                                } catch (Exception timeError) {
                                    // Last fallback is a date picker. There is no try around this
                                    // getJSONObject, so a missing date key propagates to the outer
                                    // catch, which logs it and skips the element.
                                    timeError.printStackTrace();
                                    currentField = currentItem.getJSONObject("date");
                                    currentRow = new LinearLayout(Configure_Modules_Activity.this);
                                    currentRow.setBackgroundColor(Configure_Modules_Activity.this.getResources().getColor(R.color.bianco));
                                    currentRow.setPadding(8, 8, 8, 8);
                                    currentRow.setOrientation(LinearLayout.VERTICAL);
                                    currentRow.setGravity(Gravity.BOTTOM);
                                    currentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                    LinearLayout header = new LinearLayout(this);
                                    header.setGravity(Gravity.CENTER_VERTICAL);
                                    TextView txtView = new TextView(Configure_Modules_Activity.this);
                                    txtView.setSingleLine();
                                    txtView.setText(currentField.getString("label"));
                                    txtView.setGravity(Gravity.BOTTOM);
                                    txtView.setTextColor(getResources().getColor(R.color.bludone));
                                    header.addView(txtView);
                                    String info = null;
                                    try {
                                        info = currentField.getString("info");
                                    } catch (Exception e4) {

                                    }
                                    ImageView infoIcon = new ImageView(Configure_Modules_Activity.this);
                                    infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                                    if (info != null)
                                        header.addView(infoIcon);
                                    currentRow.addView(header);
                                    View divider = new View(Configure_Modules_Activity.this);
                                    divider.setBackgroundColor(getResources().getColor(R.color.bludone));
                                    divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 3));
                                    currentRow.addView(divider);
                                    LinearLayout infoTextView = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                                    final TextView infoText = (TextView) infoTextView.findViewById(R.id.textView1);
                                    if (info != null) {
                                        currentRow.addView(infoTextView);
                                        infoText.setText(info);
                                    }
                                    infoIcon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            infoText.setVisibility(infoText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                        }
                                    });
                                    // Date widget; on submit it yields the chosen day at the
                                    // current time of day.
                                    DatePicker datePicker = new DatePicker(Configure_Modules_Activity.this);

                                    String[] values = new String[3];
                                    try {
                                        currentField.getString("subtype");
                                        values[0] = currentField.getString("subtype");
                                        values[1] = currentField.getString("name");
                                        values[2] = currentField.getString("required");
                                    } catch (JSONException e) {
                                        values[0] = "";
                                        values[1] = currentField.getString("name");
                                        values[2] = currentField.getString("required");
                                    }
                                    // Tagged like the other widgets; like time, date fields never
                                    // fail the required check.
                                    datePicker.setTag(values);
                                    datePicker.setCalendarViewShown(false);
                                    // Same epoch-millisecond prefill as time, but taking year,
                                    // zero-based month and day of month; Calendar.DATE is the day
                                    // of month, which is what updateDate expects.
                                    if (savedValues != null && !"".equals(savedValues.getString(currentField.getString("name")))) {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(new Date(savedValues.getLong(currentField.getString("name"))));
                                        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                                    }
                                    currentRow.addView(datePicker);
                                    formContainer.addView(currentRow);
                                    continue;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Catches whatever escaped the chain, such as an element with none of the keys or
                // a bad cast in select; the element gets no row and the loop goes on.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must contain R.id.formfrag, the container every row goes into.
        setContentView(R.layout.formfragment);
        // The Up arrow shown here is handled in onOptionsItemSelected by finishing without
        // sending.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        formContainer = (LinearLayout) findViewById(R.id.formfrag);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The title comes from the name extra and is empty when that extra is absent.
        String title = getIntent().getStringExtra("name") != null ? getIntent().getStringExtra("name") : "";
        actionBar.setTitle(title);
        try {
            // The req extra must hold the whole form JSON. A parse failure is logged and the
            // screen shows no fields; a later submit then finds no rows and sends a configuration
            // holding one empty object.
            buildForm(new JSONObject(getIntent().getStringExtra("req")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the action menu; every item in it other than Up triggers submission.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_configure__modules_, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without sending anything or setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Any other item hides the keyboard and starts a new SubmitFormTask, then defers to the
        // superclass for the return value.
        AppUtils.hideKeyboard(this);

        new SubmitFormTask().execute();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects widget values from formContainer, checks required fields and posts the
     * configuration. Order of callbacks: onPreExecute shows the dialog, doInBackground builds and
     * sends the request, then either onProgressUpdate warns about empty required fields and
     * onPostExecute dismisses the dialog, or a failure calls cancel(true) so onCancelled dismisses
     * it and shows the network error instead of onPostExecute.
     */
    public class SubmitFormTask extends AsyncTask<Void, Void, Void> {
        /**
         * Server reply from installGateModules; it stays null when validation fails or the call
         * throws, and onPostExecute then does nothing beyond dismissing the dialog.
         */
        JSONObject response;
        /**
         * Reset to true at the start of doInBackground and cleared by any empty required field;
         * time and date fields never clear it.
         */
        boolean allValid = false;
        /**
         * Created together with the task, which the action handler constructs on the main thread.
         */
        final ProgressDialog progressDialog = new ProgressDialog(Configure_Modules_Activity.this);


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Message comes from R.string.progress; the dialog stays up until onPostExecute or
            // onCancelled dismisses it.
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.show();

        }

        @Override
        protected void onCancelled() {
            // AsyncTask runs this instead of onPostExecute once cancel was called, so this is
            // where the dialog is dismissed after a failed request.
            super.onCancelled();
            progressDialog.dismiss();
            Toast.makeText(Configure_Modules_Activity.this, R.string.neterror, Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // tag collects the scenario name and tag name read from specially named text fields;
            // parameters gets one object with value, subtype and name per recognised widget, in
            // row order.
            JSONObject tag = new JSONObject();
            JSONArray parameters = new JSONArray();
            allValid = true;

            // Only LinearLayout children are rows. Inside a row each child is tested against the
            // widget types; the header LinearLayout, divider and info layout match none and are
            // passed over.
            for (int j = 0; j < Configure_Modules_Activity.this.formContainer.getChildCount(); j++) {
                if (!(Configure_Modules_Activity.this.formContainer.getChildAt(j) instanceof LinearLayout))
                    continue;

                LinearLayout v = (LinearLayout) Configure_Modules_Activity.this.formContainer.getChildAt(j);
                for (int i = 0; i < v.getChildCount(); i++) {
                    // A text field counts as required when tag slot 2 is the text true, and empty
                    // text then fails validation. The value stored is the field's Editable object
                    // itself, not a separate String.
                    if (v.getChildAt(i) instanceof AppCompatEditText) {

                        AppCompatEditText currentView = (AppCompatEditText) v.getChildAt(i);
                        //CREATE THE PARAM OBJECT
                        JSONObject param = new JSONObject();
                        String[] paramTAG = (String[]) currentView.getTag();
                        if (TextUtils.isEmpty(currentView.getText()) && paramTAG[2].equals("true"))
                            allValid = false;
                        try {
                            param.put("value", currentView.getText());
                            param.put("subtype", paramTAG[0]);
                            param.put("name", paramTAG[1]);
                            // Defaults apply only to the tag object: an empty __scenario_name__
                            // becomes "default name" and an empty __scenario_tag_name__ becomes
                            // "def", while both fields still enter parameters with their own text.
                            if (paramTAG[1].equals("__scenario_name__")) {
                                tag.put("name", TextUtils.isEmpty(currentView.getText()) ?
                                        "default name" : currentView.getText());
                            }
                            if (paramTAG[1].equals("__scenario_tag_name__")) {
                                if (TextUtils.isEmpty(currentView.getText()))
                                    tag.put("tag_name", "def");
                                else
                                    tag.put("tag_name", currentView.getText());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        parameters.put(param);
                        continue;
                    }
                    // Tested before the AppCompatSpinner case. The row's tag is the form element,
                    // so options are taken from multi-select and, failing that, from
                    // static-multi-select.
                    if (v.getChildAt(i) instanceof MultiSelectSpinner) {
                        JSONArray options;
                        JSONObject item = null;
                        try {
                            item = (JSONObject) v.getTag();
                            options = item.getJSONObject("multi-select").getJSONArray("options");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                options = item.getJSONObject("static-multi-select").getJSONArray("options");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                options = null;
                            }
                        }

                        MultiSelectSpinner currentView = (MultiSelectSpinner) v.getChildAt(i);
                        //CREATE THE PARAM OBJECT
                        JSONObject param = new JSONObject();
                        String[] paramTAG = (String[]) currentView.getTag();
                        // Each selected index is mapped back to options[index].value and parsed as
                        // an int. Example: option values "3", "7", "9" and indices [0, 2] give [3,
                        // 9]. An empty selection with required true fails validation.
                        List<Integer> selectedIndices = currentView.getSelectedIndicies();
                        JSONArray selected = new JSONArray();
                        try {
                            for (int s = 0; s < selectedIndices.size(); s++)
                                selected.put(Integer.parseInt(options.getJSONObject(selectedIndices.get(s)).getString("value")));
                            param.put("value", selected);
                            param.put("subtype", paramTAG[0]);
                            param.put("name", paramTAG[1]);
                            if (currentView.getSelectedIndicies().size() == 0 && paramTAG[2].equals("true"))
                                allValid = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        parameters.put(param);
                        continue;
                    }
                    // Single-choice spinners submit the tag of their selected row view, that is
                    // the option's value set by the adapter; with no selected view the value is
                    // null, which fails a required field.
                    if (v.getChildAt(i) instanceof AppCompatSpinner) {
                        AppCompatSpinner currentView = (AppCompatSpinner) v.getChildAt(i);
                        //CREATE THE PARAM OBJECT
                        JSONObject param = new JSONObject();
                        String[] paramTAG = (String[]) currentView.getTag();
                        try {
                            View selectedView = currentView.getSelectedView();
                            Object selectedValue = selectedView != null ? selectedView.getTag() : null;
                            param.put("value", selectedValue);
                            param.put("subtype", paramTAG[0]);
                            param.put("name", paramTAG[1]);
                            if (selectedValue == null && paramTAG[2].equals("true"))
                                allValid = false;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        parameters.put(param);
                        continue;
                    }
                    if (v.getChildAt(i) instanceof TimePicker) {
                        TimePicker currentView = (TimePicker) v.getChildAt(i);
                        //CREATE THE PARAM OBJECT
                        JSONObject param = new JSONObject();
                        String[] paramTAG = (String[]) currentView.getTag();
                        try {
                            // Time fields submit epoch milliseconds from timeFromPicker: the
                            // current day with the chosen hour and minute.
                            param.put("value", timeFromPicker(currentView).getTime());
                            param.put("subtype", paramTAG[0]);
                            param.put("name", paramTAG[1]);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        parameters.put(param);
                        continue;
                    }
                    if (v.getChildAt(i) instanceof DatePicker) {
                        DatePicker currentView = (DatePicker) v.getChildAt(i);
                        //CREATE THE PARAM OBJECT
                        JSONObject param = new JSONObject();
                        String[] paramTAG = (String[]) currentView.getTag();
                        try {
                            // Date fields submit epoch milliseconds for the chosen day at the
                            // current time of day, from dateFromPicker.
                            param.put("value", dateFromPicker(currentView).getTime());
                            param.put("subtype", paramTAG[0]);
                            param.put("name", paramTAG[1]);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        parameters.put(param);
                    }
                }
            }
            // Only a fully valid form is sent. All parameters are merged into one object keyed by
            // name, so a later field with the same name overwrites an earlier one: names a, b, a
            // with values 1, 2, 3 give {a: 3, b: 2}.
            if (allValid) {
                ApiClient client = new ApiClient(Configure_Modules_Activity.this);
                try {
                    JSONArray configuration = new JSONArray();
                    JSONObject elem = new JSONObject();
                    for (int i = 0; i < parameters.length(); i++) {
                        JSONObject jsonObject = (JSONObject) parameters.get(i);
                        elem.put(jsonObject.getString("name"), jsonObject.get("value"));
                    }
                    configuration.put(elem);

                    // The body is a one-element array holding prototype_id from the module_id
                    // extra and configuration as a one-element array with the merged object; it is
                    // posted for the gate id in the gatebee_id extra.
                    JSONArray body = new JSONArray();
                    JSONObject state = new JSONObject();
                    state.put("prototype_id", getIntent().getStringExtra("module_id"));
                    state.put("configuration", configuration);
                    body.put(state);
                    response = client.installGateModules(getIntent().getStringExtra("gatebee_id"), body);
                } catch (JSONException e) {
                    // Every failure path, bad JSON or any of the network exceptions, cancels the
                    // task so onCancelled reports a network error; response stays null.
                    e.printStackTrace();
                    cancel(true);
                } catch (SocketTimeoutException e1) {
                    e1.printStackTrace();
                    cancel(true);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    cancel(true);
                } catch (TimeoutException e1) {
                    cancel(true);
                    e1.printStackTrace();
                }
            } else {
                // publishProgress hands control to onProgressUpdate on the main thread, where the
                // empty-form toast appears; the dialog is still dismissed later in onPostExecute.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Shown once per submit attempt that had at least one empty required field.
            Toast.makeText(Configure_Modules_Activity.this, R.string.msg_empty_form, Toast.LENGTH_LONG).show();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            if (response != null) {
                try {
                    // Status 0 counts as success: RESULT_OK goes back to the caller and the screen
                    // closes. Any other status shows the reply's error string; a reply without
                    // status or error is only logged.
                    if (response.getInt("status") == 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else
                        Toast.makeText(Configure_Modules_Activity.this, response.getString("error"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
