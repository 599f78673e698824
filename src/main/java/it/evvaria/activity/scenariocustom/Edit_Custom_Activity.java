/*
 * Builds a scenario form at run time from a JSON template downloaded for the prototype in the
 * launching intent, and returns the entered values as a JSON array. FormLoadTask fetches the
 * template in the background, then buildForm turns each template field into a row holding a text
 * input, spinner, multi-select spinner, or time or date picker, prefilled by position from the
 * optional "popolateform" array. Pressing Up runs submitForm, which reads each row's control with
 * its String[] tag and sets RESULT_OK only when every required field is filled. A template marked
 * not editable shows a dialog naming the devices it needs, and a result for request code 1 reloads
 * the form.
 */
package it.evvaria.activity.scenariocustom;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.activity.WebView_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.devices.SmartBeeListFragment;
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
 * The caller's result works this way: RESULT_OK carries the collected values as a JSON array
 * string in the "data" extra, and result code 2 with an empty intent comes from the delete action.
 * Leaving through Up with a required field empty sets no result here. Most fields are shared by
 * buildForm, submitForm and FormLoadTask, and they keep their values across template reloads.
 */
public class Edit_Custom_Activity extends AppCompatActivity {
    /**
     * Prototype read from the "scenarioPrototypessingle" extra. Its id selects the template to
     * download, and when no "id" extra is present it is also written to formValues as
     * scenarioPrototypeId.
     */
    ParserScenario.Configscenarioprot scenarioPrototype;
    /**
     * formContainer receives one row per editable template field, in template order; submitForm
     * walks its children, so row order is the order of the returned values. rowLayout is the row
     * being built for the current field and is replaced for each field and for each fallback
     * attempt.
     */
    LinearLayout formContainer, rowLayout;
    /**
     * formJson keeps the whole parsed response so submitForm can look up multi-select option lists
     * by field name. currentField is the template entry being built, and currentInput is the
     * object found under whichever type key matched; both are overwritten as buildForm tries each
     * key.
     */
    JSONObject formJson, currentField = null, currentInput = null;
    MenuItem deleteMenuItem;
    /**
     * Previously saved values, parsed from the "popolateform" extra. buildForm reads entry i's
     * "value" for template field i, so the array must be index-aligned with the template's form
     * array. Null means every field starts empty.
     */
    JSONArray populatedValues = null;
    /**
     * Integer values of the multi-select most recently read by submitForm; each multi-select
     * overwrites it.
     */
    private JSONArray selectedValues;
    /**
     * Scratch index shared by the single-select branches. It is reset to 0 for each select field
     * and then set to the option matching the prefilled value before setSelection.
     */
    int selectedIndex = 0;
    /**
     * Filled from the first "needed" entry of every non-editable field of a select type.
     * FormLoadTask lists the names in its dialog and routes on productIds.get(0).
     */
    List<String> smartBeeNames = new ArrayList<String>(), productIds = new ArrayList<>();
    Map<String, String> valueMap = new HashMap<String, String>();
    /**
     * Set to true at the start of each submitForm and cleared by any required field left without a
     * value; only a true value leads to RESULT_OK.
     */
    boolean formValid = true;
    // Set once the add-sensor screen has opened by itself, so a reload does not open it again.
    boolean addSensorOpened = false;
    /**
     * The text input whose template name is "__scenario_tag_name__". submitForm checks its length
     * before reading any other field; it stays null until a loaded template contains such a field.
     */
    AppCompatEditText tagInput;
    /**
     * Built once in onCreate and shown from the not-editable dialog when neither the network nor
     * the GPS location provider is enabled.
     */
    private AlertDialog.Builder locationDialog;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.hideKeyboard(this);
        if (requestCode == 1) {
            new FormLoadTask().execute();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formfragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        formContainer = (LinearLayout) findViewById(R.id.formfrag);
        // scenarioPrototype must be present. FormLoadTask dereferences it for the id, and a null
        // here ends in the NullPointerException branch of doInBackground, which cancels the load
        // and shows the network error toast.
        scenarioPrototype = (ParserScenario.Configscenarioprot) getIntent().getSerializableExtra("scenarioPrototypessingle");
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        // A "popolateform" string that fails to parse is logged and leaves populatedValues null.
        // The form then opens blank, yet the delete action still shows, because
        // onPrepareOptionsMenu only checks that the extra exists.
        if (getIntent().getStringExtra("popolateform") != null) {
            try {
                populatedValues =  new JSONArray(getIntent().getStringExtra("popolateform"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        locationDialog = new AlertDialog.Builder(this);
        locationDialog.setTitle(getString(R.string.title_dialogform));
        locationDialog.setMessage(getString(R.string.msg_loc));
        // Both buttons pop the activity's fragment back stack at once; the positive one first
        // opens the system location source settings.
        locationDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getFragmentManager().popBackStackImmediate();
            }
        });
        locationDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                getFragmentManager().popBackStackImmediate();
            }
        });
        // Initial load. onActivityResult starts a fresh FormLoadTask for each reload.
        new FormLoadTask().execute();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dettaglio_scenario, menu);
        deleteMenuItem = menu.findItem(R.id.delete);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.hideKeyboard(this);
        if (item.getItemId() == android.R.id.home) {
            submitForm();
        }

        if (item.getItemId() == R.id.delete) {
            setResult(2, new Intent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The delete action is offered only when the screen was opened with saved values, that is
        // when the "popolateform" extra is present, whether or not it parsed.
        super.onPrepareOptionsMenu(menu);
        if (getIntent().getStringExtra("popolateform")!=null) {
            menu.findItem(R.id.delete).setVisible(true);
            return true;
        }
        else {
            menu.findItem(R.id.delete).setVisible(false);

            return true;
        }

    }

    /**
     * Walks the template's "form" array and adds one row per editable field. A field's type is
     * found by trying keys in a fixed order: "input", "select", "multi-select", "static-select",
     * "static-multi-select", "time", then "date", moving on when getJSONObject throws. For
     * example, a field holding only "static-select" fails the first three lookups and is built by
     * the fourth. A field with none of the keys makes the final "date" lookup throw a
     * JSONException that no handler in the loop catches, so buildForm stops there and the caller
     * shows its error toast.
     */
    public void buildForm(JSONObject json) throws JSONException {
        JSONArray form = json.getJSONArray("form");


        for (int i = 0; i < form.length(); i++) {
            currentField = (JSONObject) form.get(i);
            // for debug
            Log.d("single", currentField.toString(2));
            try {
                // Plain text field. Its row holds, in order, a header with the label and an
                // optional info icon, a 3-pixel rule, the info panel when present, and then the
                // AppCompatEditText that submitForm reads back.
                currentInput =  currentField.getJSONObject("input");


                rowLayout = new LinearLayout(this);
                rowLayout.setBackgroundColor(getResources().getColor(R.color.bianco));
                rowLayout.setPadding(8, 8, 8, 8);
                rowLayout.setOrientation(LinearLayout.VERTICAL);
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout layo = new LinearLayout(this);

                layo.setGravity(Gravity.CENTER_VERTICAL);

                TextView tv = new TextView(this);
                tv.setSingleLine();

                tv.setText(currentInput.getString("label"));
                tv.setGravity(Gravity.BOTTOM);
                tv.setTextColor(getResources().getColor(R.color.bludone));

                layo.addView(tv);

                // "info" is optional: getString throws when the key is missing, leaving info null,
                // so neither the icon nor the info panel is added to the row.
                String info = null;

                try {
                    info = currentInput.getString("info");
                } catch (Exception ee) {

                }

                final ImageView image = new ImageView(this);
                image.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                if (info != null)
                    layo.addView(image);

                rowLayout.addView(layo);

                View view = new View(this);
                view.setBackgroundColor(getResources().getColor(R.color.bludone));
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));

                rowLayout.addView(view);
                // The info panel is inflated for every field but joins the row only when info
                // exists; the icon's click listener shows and hides its text view.
                LinearLayout infolay = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                final TextView t = (TextView) infolay.findViewById(R.id.textView1);
                if (info != null) {
                    rowLayout.addView(infolay);
                    t.setText(info);

                }
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        t.setVisibility(t.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });

                AppCompatEditText inputField = new AppCompatEditText(this);
                // A "validationtype" of "number", in any letter case, switches to a signed decimal
                // number keyboard. The key is required: a text input without it throws here, falls
                // through the remaining keys, and, having none of them, ends the build at the date
                // lookup.
                if ("number".equalsIgnoreCase(currentInput.getString("validationtype"))) {
                    Log.e("number", "setto");
                    inputField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);

                }
                // Each control is tagged with {subtype, name, required}, which submitForm reads
                // back. A missing "subtype" becomes an empty string, while "name" and "required"
                // must exist. getString turns a JSON boolean true into "true", the exact string
                // submitForm compares against.
                String[] tag = new String[3];

                try {
                    currentInput.getString("subtype");
                    tag[0] = currentInput.getString("subtype");
                    tag[1] = currentInput.getString("name");
                    tag[2] = currentInput.getString("required");
                } catch (JSONException ex) {
                    tag[0] = "";
                    tag[1] = currentInput.getString("name");
                    tag[2] = currentInput.getString("required");
                }

                // The tag-name input gets a hint and is kept in tagInput for the length check in
                // submitForm; on a reload the new field replaces the old reference.
                if (currentInput.getString("name").equals("__scenario_tag_name__")) {
                    inputField.setHint(getString(R.string.hint_tag));
                    inputField.setTag(tag);
                    tagInput = inputField;
                } else {
                    inputField.setTag(tag);
                }

                inputField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Prefills from the saved value at the same template position. For example,
                // populatedValues entry 2 with {"value":"15"} puts 15 into the third template
                // field's box.
                if (populatedValues != null) {
                    JSONObject js = (JSONObject) populatedValues.get(i);
                    inputField.setText(js.getString("value"));
                }
                rowLayout.addView(inputField);
                formContainer.addView(rowLayout);
            }

            // IF JSON NODE IS A select TYPE
            catch (JSONException e) {
                e.printStackTrace();

                try {           //select
                    // Single select from a dynamic option list. Besides the template options it
                    // may get one extra entry that opens the add-sensor screen.
                    currentInput = currentField.getJSONObject("select");

                    rowLayout = new LinearLayout(this);
                    rowLayout.setBackgroundColor(getResources().getColor(R.color.bianco));
                    rowLayout.setPadding(8, 8, 8, 8);
                    rowLayout.setOrientation(LinearLayout.VERTICAL);
                    rowLayout.setGravity(Gravity.BOTTOM);
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                    // "editable" is required for every select type. False means the field gets no
                    // row and only records which devices it needs.
                    if (currentInput.getBoolean("editable")) {

                        LinearLayout l = new LinearLayout(this);

                        l.setGravity(Gravity.CENTER_VERTICAL);

                        TextView tv = new TextView(this);
                        tv.setSingleLine();

                        tv.setText(currentInput.getString("label"));
                        tv.setGravity(Gravity.BOTTOM);
                        tv.setTextColor(getResources().getColor(R.color.bludone));

                        l.addView(tv);
                        String info = null;
                        try {
                            info = currentInput.getString("info");
                        } catch (Exception ee) {

                        }
                        final ImageView image = new ImageView(this);
                        image.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                        if (info != null)
                            l.addView(image);

                        rowLayout.addView(l);

                        View view = new View(this);
                        view.setBackgroundColor(getResources().getColor(R.color.bludone));
                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));

                        rowLayout.addView(view);

                        LinearLayout infolay = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                        final TextView t = (TextView) infolay.findViewById(R.id.textView1);
                        if (info != null) {
                            rowLayout.addView(infolay);
                            t.setText(info);

                        }
                        image.setOnClickListener(new View.OnClickListener() {


                            @Override
                            public void onClick(View v) {
                                t.setVisibility(t.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                            }
                        });
                        AppCompatSpinner spinner = new AppCompatSpinner(this);
                        String[] tag = new String[3];

                        try {
                            currentInput.getString("subtype");
                            tag[0] = currentInput.getString("subtype");
                            tag[1] = currentInput.getString("name");
                            tag[2] = currentInput.getString("required");
                        } catch (JSONException ex) {
                            tag[0] = "";
                            tag[1] = currentInput.getString("name");
                            tag[2] = currentInput.getString("required");
                        }

                        spinner.setTag(tag);
                        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // options is final because the adapter's getView reads it later to tag
                        // each row view with its option value.
                        final JSONArray options = currentInput.getJSONArray("option");

                        List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
                        String curOption = null;
                        // selectedIndex picks the option whose "value", as a string, equals the
                        // saved value. With options valued 3 and 7 and a saved "7", it becomes 1.
                        // No match leaves 0, and with duplicate values the last match wins.
                        selectedIndex = 0;
                        if (populatedValues != null) {
                            JSONObject js = (JSONObject) populatedValues.get(i);
                            curOption = js.getString("value");
                        }

                        for (int a = 0; a < options.length(); a++) {

                            final JSONObject option = (JSONObject) options.get(a);

                            aList.add(new HashMap<String, String>() {{
                                // Each adapter row is a one-key map from "titolo" to the option's
                                // display name; the cast requires "name" to be a JSON string.
                                put("titolo", (String) option.get("name"));
                            }});

                            if (curOption != null && curOption.equals(option.get("value").toString())) {
                                selectedIndex = a;
                            }

                        }

                        String[] from = {"titolo"};

                        int[] to = {android.R.id.text1};


                        // The adapter shows the option names and tags each row view it returns
                        // with that option's "value". submitForm reads the selected view's tag, so
                        // the saved value is this tag, not the display text. For positions past
                        // the template options the lookup throws and is only logged.
                        SimpleAdapter ad = new SimpleAdapter(this, aList, android.R.layout.simple_list_item_activated_1, from, to) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                final View padre = super.getView(position, convertView, parent);
                                try {
                                    padre.setTag(((JSONObject) options.get(position)).get("value"));
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }
                                return padre;
                            }
                        };
                        // Derives device types for the add-sensor entry. Each entry of the
                        // required "type" array is divided by 10 with integer division and kept as
                        // a string, and any "9", "1" or "18" is removed right after it is added.
                        // For example, [25, 90] yields ["2"]: 25 becomes "2", while 90 becomes "9"
                        // and is dropped.
                        final List<String> smarType = new ArrayList<String>();
                        final JSONArray cur = currentInput.getJSONArray("type");

                        for (int j = 0; j < cur.length(); j++) {
                            try {

                                smarType.add(String.valueOf(cur.getInt(j) / 10));

                                smarType.remove("9");
                                smarType.remove("1");
                                smarType.remove("18");

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // When at least one type survives, an extra entry is appended after the
                        // adapter was built. SimpleAdapter keeps a reference to aList, so the
                        // entry appears at index options.length(), the last position, which the
                        // listener checks for.
                        if (smarType.size() != 0) {
                            Log.d("mytype", "ester" + smarType.get(0));
                            Log.d("mytype", "ester" + smarType.size());
                            // extra entry at the end of the list to add a new sensor
                            aList.add(new HashMap<String, String>() {{
                                put("titolo", getString(R.string.add_new_sensor));
                            }});

                            // The listener acts only on the last position. Picking a real option
                            // does nothing until submitForm reads the selection.
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                // The first report is the initial selection from layout; after a
                                // reload it no longer opens the add-sensor screen.
                                private boolean initialReported = false;

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Example: with an empty "option" array, the extra entry is
                                    // the only one, at position 0, so the spinner's initial
                                    // selection itself opens the add-sensor screen and sets
                                    // addSensorOpened. When the form is rebuilt after that screen
                                    // returns, the new listener skips its first report, and the
                                    // screen is not opened again.
                                    if (!initialReported) {
                                        initialReported = true;
                                        if (addSensorOpened)
                                            return;
                                    }

                                    if (position == aList.size() - 1) {
                                        if (smarType.size() >= 1) {
                                            Log.d("mytype", smarType.get(0));
                                            // Only the first surviving type is used, and a type of
                                            // 2 also adds the "verify" extra. addSensorOpened is
                                            // set before the launch, so the rebuild triggered by
                                            // request code 1 in onActivityResult starts with the
                                            // skip above.
                                            Intent intent = new Intent(Edit_Custom_Activity.this, Container_Activity.class);
                                            if (Integer.parseInt(smarType.get(0)) == 2)
                                                intent.putExtra("verify", true);

                                            intent.putExtra("type", Integer.parseInt(smarType.get(0)));
                                            addSensorOpened = true;
                                            startActivityForResult(intent, 1);
                                        } else {
                                            // With no surviving type, the activity finishes, marks
                                            // drawer position 5 in Main_mybees, and replaces the
                                            // content frame with SmartBeeListFragment after
                                            // clearing the fragment back stack.
                                            Edit_Custom_Activity.this.finish();
                                            Main_mybees.selectedPosition = 5;
                                            Main_mybees.menuAdapter.notifyDataSetChanged();
                                            FragmentManager fm = getFragmentManager();
                                            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                            fm.beginTransaction().replace(R.id.content_frame, new SmartBeeListFragment())
                                                    .commit();
                                        }


                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });


                        }


                        // setSelection uses selectedIndex from the prefill. Since that index stays
                        // below options.length(), the add-sensor entry is never preselected.
                        spinner.setAdapter(ad);
                        spinner.setSelection(selectedIndex);
                        rowLayout.addView(spinner);


                        formContainer.addView(rowLayout);
                    } else {
                        // Not editable: nothing is added to the form container. Only the first
                        // entry of the "needed" array is read, and its "smartBeeName" and
                        // "productID" are queued for the dialog that FormLoadTask shows when the
                        // template is not editable.
                        TextView hiddenInputField = new TextView(this);
                        hiddenInputField.setId(i);
                        hiddenInputField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        final JSONObject obje = (JSONObject) currentInput.getJSONArray("needed").get(0);

                        smartBeeNames.add(obje.getString("smartBeeName"));
                        productIds.add(obje.getString("productID"));

                        continue;
                    }


                }


                //  IF JSON NODE IS A multi-select TYPE
                catch (JSONException e0) {
                    // Reached when the field is neither an input nor a select, or when its select
                    // row failed with a JSONException.
                    e0.printStackTrace();

                    try {           //multiselect
                        // Multi-select: the MultiSelectSpinner is constructed with the option
                        // values and then given the option names through setItems. submitForm
                        // later maps its selected indices back to values through the template.
                        currentInput = currentField.getJSONObject("multi-select");


                        rowLayout = new LinearLayout(this);
                        rowLayout.setBackgroundColor(getResources().getColor(R.color.bianco));
                        rowLayout.setPadding(8, 8, 8, 8);
                        rowLayout.setOrientation(LinearLayout.VERTICAL);
                        rowLayout.setGravity(Gravity.BOTTOM);
                        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                        if (currentInput.getBoolean("editable")) {


                            LinearLayout l = new LinearLayout(this);

                            l.setGravity(Gravity.CENTER_VERTICAL);

                            TextView tv = new TextView(this);
                            tv.setSingleLine();

                            tv.setText(currentInput.getString("label"));
                            tv.setGravity(Gravity.BOTTOM);
                            tv.setTextColor(getResources().getColor(R.color.bludone));

                            l.addView(tv);
                            String info = null;
                            try {
                                info = currentInput.getString("info");
                            } catch (Exception ee) {

                            }
                            final ImageView image = new ImageView(this);
                            image.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                            if (info != null)
                                l.addView(image);

                            rowLayout.addView(l);

                            View view = new View(this);
                            view.setBackgroundColor(getResources().getColor(R.color.bludone));
                            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));

                            rowLayout.addView(view);

                            LinearLayout infolay = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                            final TextView t = (TextView) infolay.findViewById(R.id.textView1);
                            if (info != null) {
                                rowLayout.addView(infolay);
                                t.setText(info);

                            }
                            image.setOnClickListener(new View.OnClickListener() {


                                @Override
                                public void onClick(View v) {
                                    t.setVisibility(t.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                                }
                            });

                            String[] tag = new String[3];

                            try {
                                currentInput.getString("subtype");
                                tag[0] = currentInput.getString("subtype");
                                tag[1] = currentInput.getString("name");
                                tag[2] = currentInput.getString("required");
                            } catch (JSONException ex) {
                                tag[0] = "";
                                tag[1] = currentInput.getString("name");
                                tag[2] = currentInput.getString("required");
                            }
                            JSONArray array = currentInput.getJSONArray("option");

                            final List<String> options = new ArrayList<String>();
                            for (int a = 0; a < array.length(); a++) {
                                JSONObject o = array.getJSONObject(a);
                                options.add(o.get("value") + "");
                            }


                            MultiSelectSpinner mySpinner = new MultiSelectSpinner(this, options);
                            mySpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            mySpinner.setTag(tag);
                            mySpinner.setPadding(0, 15 * 4, 0, 10 * 3);

                            List<String> aList = new ArrayList<String>();


                            selectedIndex = 0;

                            String curOptio = null;
                            JSONArray curOption2 = null;

                            // A multi-select's saved value is itself a JSON array string such as
                            // "[2,5]". A value that does not parse throws here; the field then
                            // falls through the remaining keys and ends the build at the date
                            // lookup.
                            if (populatedValues != null) {
                                JSONObject js = (JSONObject) populatedValues.get(i);
                                curOptio = js.getString("value");
                                curOption2 = new JSONArray(curOptio);
                            }

                            List<String> aList2 = new ArrayList<String>();

                            // Collects the display names of the options whose value, compared as a
                            // string, appears in the saved array. With options valued 2, 5 and 8
                            // and a saved "[2,5]", the names of the first two are selected.
                            for (int a = 0; a < array.length(); a++) {

                                final JSONObject option = (JSONObject) array.get(a);

                                aList.add(option.get("name").toString());
                                if (curOptio != null) {
                                    for (int ii = 0; ii < curOption2.length(); ii++) {
                                        if (curOption2.getString(ii).equals(option.get("value").toString())) {
                                            aList2.add(option.get("name").toString());
                                        }
                                    }
                                }

                            }
                            mySpinner.setItems(aList);
                            // setSelection is called only when some saved value matched; otherwise
                            // the spinner keeps its initial state.
                            if (aList2.size() > 0)
                                mySpinner.setSelection(aList2);


                            rowLayout.addView(mySpinner);


                            formContainer.addView(rowLayout);
                        } else {
                            // Not editable: as for the single select, no row is added, and the
                            // first "needed" entry's name and product id are queued for the
                            // dialog.
                            TextView hiddenInputField = new TextView(this);
                            hiddenInputField.setId(i);
                            hiddenInputField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            final JSONObject obje = (JSONObject) currentInput.getJSONArray("needed").get(0);

                            smartBeeNames.add(obje.getString("smartBeeName"));
                            productIds.add(obje.getString("productID"));
                            continue;
                        }


                    }
                    // IF JSON NODE IS A static-select TYPE
                    catch (JSONException e1) {
                        // Only a JSONException reaches here from the multi-select attempt. From
                        // this point on, the handlers catch any Exception.
                        e1.printStackTrace();

                        try {           //selectstatic
                            // Static select: the same row and adapter as the dynamic select, but
                            // with no add-sensor entry and no selection listener.
                            currentInput = currentField.getJSONObject("static-select");


                            rowLayout = new LinearLayout(this);
                            rowLayout.setBackgroundColor(getResources().getColor(R.color.bianco));
                            rowLayout.setPadding(8, 8, 8, 8);
                            rowLayout.setOrientation(LinearLayout.VERTICAL);
                            rowLayout.setGravity(Gravity.BOTTOM);
                            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                            if (currentInput.getBoolean("editable")) {


                                LinearLayout l = new LinearLayout(this);

                                l.setGravity(Gravity.CENTER_VERTICAL);

                                TextView tv = new TextView(this);
                                tv.setSingleLine();

                                tv.setText(currentInput.getString("label"));
                                tv.setGravity(Gravity.BOTTOM);
                                tv.setTextColor(getResources().getColor(R.color.bludone));

                                l.addView(tv);
                                String info = null;
                                try {
                                    info = currentInput.getString("info");
                                } catch (Exception ee) {

                                }
                                final ImageView image = new ImageView(this);
                                image.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                                if (info != null)
                                    l.addView(image);

                                rowLayout.addView(l);

                                View view = new View(this);
                                view.setBackgroundColor(getResources().getColor(R.color.bludone));
                                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));

                                rowLayout.addView(view);

                                LinearLayout infolay = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                                final TextView t = (TextView) infolay.findViewById(R.id.textView1);
                                if (info != null) {
                                    rowLayout.addView(infolay);
                                    t.setText(info);

                                }
                                image.setOnClickListener(new View.OnClickListener() {


                                    @Override
                                    public void onClick(View v) {
                                        t.setVisibility(t.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                                    }
                                });
                                AppCompatSpinner spinner = new AppCompatSpinner(this);


                                String[] tag = new String[3];

                                try {
                                    currentInput.getString("subtype");
                                    tag[0] = currentInput.getString("subtype");
                                    tag[1] = currentInput.getString("name");
                                    tag[2] = currentInput.getString("required");
                                } catch (JSONException ex) {
                                    tag[0] = "";
                                    tag[1] = currentInput.getString("name");
                                    tag[2] = currentInput.getString("required");
                                }


                                spinner.setTag(tag);
                                spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                final JSONArray options = currentInput.getJSONArray("option");

                                List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
                                selectedIndex = 0;
                                String curOption = null;
                                if (populatedValues != null) {
                                    JSONObject js = (JSONObject) populatedValues.get(i);
                                    curOption = js.getString("value");
                                }

                                for (int a = 0; a < options.length(); a++) {

                                    final JSONObject option = (JSONObject) options.get(a);

                                    aList.add(new HashMap<String, String>() {{
                                        put("titolo", (String) option.get("name"));
                                    }});

                                    if (curOption != null && curOption.equals(option.get("value").toString())) {
                                        selectedIndex = a;
                                    }

                                }


                                String[] from = {"titolo"};

                                int[] to = {android.R.id.text1};


                                // As in the dynamic select, each row view is tagged with its
                                // option "value" so submitForm can read it from the selected view.
                                SimpleAdapter ad = new SimpleAdapter(this, aList, android.R.layout.simple_list_item_activated_1, from, to) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        final View padre = super.getView(position, convertView, parent);
                                        try {
                                            padre.setTag(((JSONObject) options.get(position)).get("value"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                        }
                                        return padre;
                                    }
                                };

                                spinner.setAdapter(ad);
                                spinner.setSelection(selectedIndex);
                                rowLayout.addView(spinner);


                                formContainer.addView(rowLayout);
                            } else {
                                TextView hiddenInputField = new TextView(this);
                                hiddenInputField.setId(i);
                                hiddenInputField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                final JSONObject obje = (JSONObject) currentInput.getJSONArray("needed").get(0);

                                smartBeeNames.add(obje.getString("smartBeeName"));
                                productIds.add(obje.getString("productID"));

                                continue;

                            }


                        }
                        // IF JSON NODE IS A static- multi-select TYPE
                        catch (Exception e2) {
                            e2.printStackTrace();

                            try {           //static- multi-select
                                // Static multi-select: built exactly like the multi-select above,
                                // with the option values passed to the constructor and the names
                                // to setItems.
                                currentInput = currentField.getJSONObject("static-multi-select");


                                rowLayout = new LinearLayout(this);
                                rowLayout.setBackgroundColor(getResources().getColor(R.color.bianco));
                                rowLayout.setPadding(8, 8, 8, 8);
                                rowLayout.setOrientation(LinearLayout.VERTICAL);
                                rowLayout.setGravity(Gravity.BOTTOM);
                                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                                if (currentInput.getBoolean("editable")) {


                                    LinearLayout l = new LinearLayout(this);

                                    l.setGravity(Gravity.CENTER_VERTICAL);

                                    TextView tv = new TextView(this);
                                    tv.setSingleLine();

                                    tv.setText(currentInput.getString("label"));
                                    tv.setGravity(Gravity.BOTTOM);
                                    tv.setTextColor(getResources().getColor(R.color.bludone));

                                    l.addView(tv);
                                    String info = null;
                                    try {
                                        info = currentInput.getString("info");
                                    } catch (Exception ee) {

                                    }

                                    final ImageView image = new ImageView(this);
                                    image.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                                    if (info != null)
                                        l.addView(image);

                                    rowLayout.addView(l);

                                    View view = new View(this);
                                    view.setBackgroundColor(getResources().getColor(R.color.bludone));
                                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));

                                    rowLayout.addView(view);
                                    LinearLayout infolay = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                                    final TextView t = (TextView) infolay.findViewById(R.id.textView1);
                                    if (info != null) {
                                        rowLayout.addView(infolay);
                                        t.setText(info);

                                    }
                                    image.setOnClickListener(new View.OnClickListener() {


                                        @Override
                                        public void onClick(View v) {
                                            t.setVisibility(t.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                                        }
                                    });


                                    String[] tag = new String[3];

                                    try {
                                        currentInput.getString("subtype");
                                        tag[0] = currentInput.getString("subtype");
                                        tag[1] = currentInput.getString("name");
                                        tag[2] = currentInput.getString("required");
                                    } catch (JSONException ex) {
                                        tag[0] = "";
                                        tag[1] = currentInput.getString("name");
                                        tag[2] = currentInput.getString("required");
                                    }
                                    JSONArray array = currentInput.getJSONArray("option");

                                    final List<String> options = new ArrayList<String>();
                                    for (int a = 0; a < array.length(); a++) {
                                        JSONObject o = array.getJSONObject(a);
                                        options.add(o.get("value") + "");
                                    }


                                    MultiSelectSpinner mySpinner = new MultiSelectSpinner(this, options);
                                    mySpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    mySpinner.setTag(tag);
                                    mySpinner.setPadding(0, 15 * 4, 0, 10 * 3);

                                    List<String> aList = new ArrayList<String>();
                                    selectedIndex = 0;

                                    String curOptio = null;
                                    JSONArray curOption2 = null;
                                    // The saved value must again be a JSON array string; a parse
                                    // failure is caught as an Exception and the field is retried
                                    // as a time field.
                                    if (populatedValues != null) {
                                        JSONObject js = (JSONObject) populatedValues.get(i);
                                        curOptio = js.getString("value");
                                        curOption2 = new JSONArray(curOptio);
                                    }

                                    List<String> aList2 = new ArrayList<String>();
                                    for (int a = 0; a < array.length(); a++) {

                                        final JSONObject option = (JSONObject) array.get(a);

                                        aList.add(option.get("name").toString());
                                        if (curOptio != null) {
                                            for (int ii = 0; ii < curOption2.length(); ii++) {
                                                if (curOption2.getString(ii).equals(option.get("value").toString())) {
                                                    aList2.add(option.get("name").toString());
                                                }
                                            }
                                        }

                                    }


                                    mySpinner.setItems(aList);
                                    if (aList2.size() > 0)
                                        mySpinner.setSelection(aList2);

                                    rowLayout.addView(mySpinner);


                                    formContainer.addView(rowLayout);
                                } else {
                                    TextView hiddenInputField = new TextView(this);
                                    hiddenInputField.setId(i);
                                    hiddenInputField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                    final JSONObject obje = (JSONObject) currentInput.getJSONArray("needed").get(0);
                                    smartBeeNames.add(obje.getString("smartBeeName"));
                                    productIds.add(obje.getString("productID"));
                                    continue;
                                }


                            }
                            // IF JSON NODE IS A TIME TYPE
                            catch (Exception e3) {
                                e3.printStackTrace();

                                // Time field: a 24-hour TimePicker whose value is stored as epoch
                                // milliseconds. The picker keeps its default time unless a saved
                                // value restores the hour and minute.
                                try {

                                    //time
                                    currentInput = currentField.getJSONObject("time");

                                    rowLayout = new LinearLayout(this);
                                    rowLayout.setBackgroundColor(getResources().getColor(R.color.bianco));
                                    rowLayout.setPadding(8, 8, 8, 8);
                                    rowLayout.setOrientation(LinearLayout.VERTICAL);

                                    rowLayout.setGravity(Gravity.BOTTOM);
                                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                                    LinearLayout l = new LinearLayout(this);

                                    l.setGravity(Gravity.CENTER_VERTICAL);

                                    TextView tv = new TextView(this);
                                    tv.setSingleLine();

                                    tv.setText(currentInput.getString("label"));
                                    tv.setGravity(Gravity.BOTTOM);
                                    tv.setTextColor(getResources().getColor(R.color.bludone));

                                    l.addView(tv);
                                    String info = null;
                                    try {
                                        info = currentInput.getString("info");
                                    } catch (Exception ee) {

                                    }
                                    final ImageView image = new ImageView(this);
                                    image.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                                    if (info != null)
                                        l.addView(image);

                                    rowLayout.addView(l);

                                    View view = new View(this);
                                    view.setBackgroundColor(getResources().getColor(R.color.bludone));
                                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));

                                    rowLayout.addView(view);

                                    LinearLayout infolay = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                                    final TextView t = (TextView) infolay.findViewById(R.id.textView1);
                                    if (info != null) {
                                        rowLayout.addView(infolay);
                                        t.setText(info);

                                    }
                                    image.setOnClickListener(new View.OnClickListener() {


                                        @Override
                                        public void onClick(View v) {
                                            t.setVisibility(t.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                                        }
                                    });

                                    TimePicker inputField = new TimePicker(this);
                                    inputField.setIs24HourView(true);
                                    String[] tag = new String[3];

                                    try {
                                        currentInput.getString("subtype");
                                        tag[0] = currentInput.getString("subtype");
                                        tag[1] = currentInput.getString("name");
                                        tag[2] = currentInput.getString("required");
                                    } catch (JSONException ex) {
                                        tag[0] = "";
                                        tag[1] = currentInput.getString("name");
                                        tag[2] = currentInput.getString("required");
                                    }
                                    inputField.setTag(tag);
                                    //gestisco reinstanziamento
                                    if (populatedValues != null) {
                                        JSONObject js = (JSONObject) populatedValues.get(i);
                                        if(!"".equals(js.getString("value"))) {
                                            Calendar cal = Calendar.getInstance();
                                            long millisec = js.getLong("value");
                                            Date date = new Date(millisec);
                                            cal.setTime(date);
                                            inputField.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                            inputField.setCurrentMinute(cal.get(Calendar.MINUTE));
                                        }
                                    }

                                    rowLayout.addView(inputField);
                                    formContainer.addView(rowLayout);
                                } catch (Exception e4) {
                                    // Last fallback: the "date" lookup below has no handler inside
                                    // the loop. A matched field gets a DatePicker with its
                                    // calendar view hidden, whose value is stored as epoch
                                    // milliseconds.
                                    e4.printStackTrace();

                                    //DATE
                                    currentInput = currentField.getJSONObject("date");

                                    rowLayout = new LinearLayout(this);
                                    rowLayout.setBackgroundColor(getResources().getColor(R.color.bianco));
                                    rowLayout.setPadding(8, 8, 8, 8);
                                    rowLayout.setOrientation(LinearLayout.VERTICAL);
                                    rowLayout.setGravity(Gravity.BOTTOM);
                                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                                    LinearLayout l = new LinearLayout(this);

                                    l.setGravity(Gravity.CENTER_VERTICAL);

                                    TextView tv = new TextView(this);
                                    tv.setSingleLine();

                                    tv.setText(currentInput.getString("label"));
                                    tv.setGravity(Gravity.BOTTOM);
                                    tv.setTextColor(getResources().getColor(R.color.bludone));

                                    l.addView(tv);
                                    String info = null;
                                    try {
                                        info = currentInput.getString("info");
                                    } catch (Exception ee) {

                                    }
                                    final ImageView image = new ImageView(this);
                                    image.setImageDrawable(getResources().getDrawable(R.drawable.action_about));
                                    if (info != null)
                                        l.addView(image);

                                    rowLayout.addView(l);

                                    View view = new View(this);
                                    view.setBackgroundColor(getResources().getColor(R.color.bludone));
                                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));

                                    rowLayout.addView(view);
                                    LinearLayout infolay = (LinearLayout) getLayoutInflater().inflate(R.layout.aler_info, null);
                                    final TextView t = (TextView) infolay.findViewById(R.id.textView1);
                                    if (info != null) {
                                        rowLayout.addView(infolay);
                                        t.setText(info);

                                    }

                                    image.setOnClickListener(new View.OnClickListener() {


                                        @Override
                                        public void onClick(View v) {
                                            t.setVisibility(t.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                                        }
                                    });

                                    DatePicker inputField = new DatePicker(this);
                                    String[] tag = new String[3];

                                    try {
                                        currentInput.getString("subtype");
                                        tag[0] = currentInput.getString("subtype");
                                        tag[1] = currentInput.getString("name");
                                        tag[2] = currentInput.getString("required");
                                    } catch (JSONException ex) {
                                        tag[0] = "";
                                        tag[1] = currentInput.getString("name");
                                        tag[2] = currentInput.getString("required");
                                    }
                                    inputField.setTag(tag);
                                    inputField.setCalendarViewShown(false);
                                    //gestisco riprendere form
                                    if (populatedValues != null) {
                                        JSONObject js = (JSONObject) populatedValues.get(i);
                                        if(!"".equals(js.getString("value"))) {
                                            Calendar cal = Calendar.getInstance();
                                            long millisec = js.getLong("value");
                                            Date date = new Date(millisec);
                                            cal.setTime(date);
                                            inputField.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                                        }
                                    }

                                    rowLayout.addView(inputField);
                                    formContainer.addView(rowLayout);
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
     * Combines the picker's year, month and day with the current time of day, because
     * Calendar.getInstance starts from now. Two saves of the same date a minute apart therefore
     * give different milliseconds.
     */
    public static Date getDateFromPicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Takes today's date and the current seconds and milliseconds from Calendar.getInstance,
     * replacing only the hour and minute. A picker at 14:30 yields today at 14:30 plus the current
     * seconds, in epoch milliseconds. buildForm reverses this by reading back only the hour and
     * minute.
     */
    private Date getTimeFromPicker(TimePicker timePicker) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

        return calendar.getTime();
    }


    /**
     * Collects the value of every control into scenarioValues, one object per control with
     * "value", "subtype" and "name", in row order. It marks the form invalid when a required field
     * is empty, returns the array only for a valid form, and finishes in every case except the
     * tag-length error.
     */
    public void submitForm() {

        // A tag name longer than 3 characters stops the submit, shows an error on the field and
        // keeps the activity open; an acceptable length clears any earlier error.
        if (tagInput != null && tagInput.getText().length() > 3) {
            tagInput.setError(getString(R.string.error_tag));
            return;
        } else if (tagInput != null) {
            tagInput.setError(null);
        }


        JSONObject formValues = new JSONObject();
        JSONArray scenarioValues = new JSONArray();
        // Iterate through all form rows to extract the values

        formValid = true;

        // Only rows that are LinearLayouts are inspected, and inside each row only the control
        // types below. The header layout, the rule and the info panel match none of them and are
        // skipped.
        for (int i = 0; i < formContainer.getChildCount(); i++) {

            View view = formContainer.getChildAt(i);
            if (view instanceof LinearLayout) {

                LinearLayout row = (LinearLayout) view;

                for (int k = 0; k < row.getChildCount(); k++) {

                    View inputView = row.getChildAt(k);

                    if (inputView instanceof AppCompatEditText) {

                        AppCompatEditText input = (AppCompatEditText) inputView;
                        JSONObject inputValues = new JSONObject();
                        String[] tagvalue = (String[]) input.getTag();
                        // An empty box counts against validity only when the tag's required entry
                        // is exactly "true"; the value is still recorded as an empty text.
                        if (TextUtils.isEmpty(((AppCompatEditText) inputView).getText()) && tagvalue[2].equals("true")) {
                            formValid = false;
                        }
                        try {
                            inputValues.put("value", input.getText());
                            inputValues.put("subtype", tagvalue[0]);
                            inputValues.put("name", tagvalue[1]);
                            // The fields named "__scenario_name__" and "__scenario_tag_name__" are
                            // also copied to formValues as "name" and "tag_name", falling back to
                            // "default name" and "def" when empty.
                            if (tagvalue[1].equals("__scenario_name__")) {
                                CharSequence value=TextUtils.isEmpty(input.getText())?"default name":input.getText();
                                formValues.put("name", value);
                            }
                            if (tagvalue[1].equals("__scenario_tag_name__")) {

                                String value;
                                if (TextUtils.isEmpty(input.getText())) {
                                    value = "def";
                                    formValues.put("tag_name", value);
                                } else
                                    formValues.put("tag_name", input.getText());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        scenarioValues.put(inputValues);

                    } else if (inputView instanceof MultiSelectSpinner) {
                        JSONArray options = null;
                        JSONObject form1 = null;

                        try {
                            // The option list is looked up in the loaded template by the
                            // field name in the tag. The "multi-select" key is tried first, then
                            // "static-multi-select".
                            JSONObject json = formJson.getJSONObject("data");
                            JSONArray form = json.getJSONArray("form");
                            String[] fieldTag = (String[]) inputView.getTag();
                            // The loop stops at the first field whose select object has the same
                            // name as the control's tag. If none matches, options stays null; with
                            // any item selected, the value lookup below then throws, the catch
                            // only logs it, and an object with no keys is appended.
                            for (int f = 0; f < form.length() && options == null; f++) {
                                form1 = form.getJSONObject(f);
                                JSONObject select = form1.optJSONObject("multi-select");
                                if (select == null)
                                    select = form1.optJSONObject("static-multi-select");
                                if (select != null && fieldTag[1].equals(select.optString("name")))
                                    options = select.getJSONArray("option");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                JSONObject select = form1.getJSONObject("static-multi-select");
                                options = select.getJSONArray("option");
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }
                        MultiSelectSpinner input = ((MultiSelectSpinner) inputView);
                        JSONObject inputValues = new JSONObject();
                        String[] tagvalue = (String[]) input.getTag();
                        // Selected indices are positions in the template's option array, each
                        // mapped to its "value" parsed as an int. With values "4" and "6" and
                        // index 1 selected, the saved value is [6]. A value that is not an integer
                        // string throws and is only logged.
                        List<Integer> lista = input.getSelectedIndicies();
                        JSONArray values = new JSONArray();
                        try {
                            for (int a = 0; a < lista.size(); a++) {

                                values.put(Integer.parseInt(options.getJSONObject(lista.get(a)).getString("value")));
                            }
                            selectedValues = values;
                            inputValues.put("value", values);
                            inputValues.put("subtype", tagvalue[0]);
                            inputValues.put("name", tagvalue[1]);
                            // A required multi-select with nothing selected makes the form
                            // invalid.
                            if (input.getSelectedIndicies().size() == 0 && tagvalue[2].equals("true"))
                                formValid = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        scenarioValues.put(inputValues);

                    } else if (inputView instanceof AppCompatSpinner) {

                        AppCompatSpinner input = (AppCompatSpinner) inputView;
                        JSONObject inputValues = new JSONObject();
                        String[] tagvalue = (String[]) input.getTag();
                        try {
                            // The saved value is the option value that the adapter put on the
                            // selected row view as its tag. With no selected view it is null,
                            // which counts as missing for a required field. JSONObject.put with a
                            // null value removes the key, so the entry then has no "value".
                            View selectedView = input.getSelectedView();
                            Object selectedValue = selectedView != null ? selectedView.getTag() : null;
                            inputValues.put("value", selectedValue);
                            inputValues.put("subtype", tagvalue[0]);
                            inputValues.put("name", tagvalue[1]);
                            if (selectedValue == null && tagvalue[2].equals("true"))
                                formValid = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        scenarioValues.put(inputValues);
                    }
                    else if (inputView instanceof TimePicker){


                        TimePicker input = (TimePicker) inputView;
                        JSONObject inputValues = new JSONObject();

                        String[] tagvalue = (String[]) input.getTag();
                        try {

                            // Time and date pickers always produce a value, so they are never
                            // checked as required.
                            inputValues.put("value",getTimeFromPicker(input).getTime());
                            inputValues.put("subtype", tagvalue[0]);
                            inputValues.put("name", tagvalue[1]);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        scenarioValues.put(inputValues);
                    }

                    else if (inputView instanceof DatePicker) {

                        DatePicker input = (DatePicker) inputView;
                        JSONObject inputValues = new JSONObject();

                        String[] tagvalue = (String[]) input.getTag();
                        try {

                            // Saved as the picker's date combined with the current time of day, in
                            // epoch milliseconds.
                            inputValues.put("value", getDateFromPicker(input).getTime());
                            inputValues.put("subtype", tagvalue[0]);
                            inputValues.put("name", tagvalue[1]);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        scenarioValues.put(inputValues);
                    }



                }
            }

        }

        try {
            formValues.put("scenarioValues", scenarioValues);

            // An "id" extra is written under "id"; otherwise the prototype's id is written under
            // "scenarioPrototypeId". A "name" still missing after the walk falls back to "default
            // name".
            formValues.put(getIntent().getSerializableExtra("id") != null ? "id" : "scenarioPrototypeId", getIntent().getSerializableExtra("id") != null ? getIntent().getSerializableExtra("id") : scenarioPrototype.getId());
            if(formValues.isNull("name"))
                formValues.put("name","default name");
            // Only a valid form sets RESULT_OK with the values as a JSON array string in "data".
            // An invalid one finishes with no result set here, so the caller receives no data.
            if(formValid) {

                Intent result = new Intent();

                result.putExtra("data", scenarioValues.toString());
                setResult(RESULT_OK, result);
            }
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Loads the template for scenarioPrototype on a background thread and rebuilds the form on the
     * main thread. A failed request cancels the task, so onCancelled runs instead of
     * onPostExecute; a successful one stores the raw body in responseBody for onPostExecute.
     */
    class FormLoadTask extends AsyncTask<Void, Void, Void> {

        String responseBody;
        /**
         * The progress dialog is created with the task, so each reload shows its own dialog;
         * onCancelled and onPostExecute both dismiss it.
         */
        ProgressDialog pd = new ProgressDialog(Edit_Custom_Activity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            pd.setMessage(getString(R.string.progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ApiClient api = new ApiClient(Edit_Custom_Activity.this);
                // Runs off the main thread. Only responseBody is written here; the views are
                // touched later, on the main thread.
                responseBody = api.parseScenarioPrototypeTemplate(scenarioPrototype.getId());
            } catch (TimeoutException e) {
                e.printStackTrace();
                // Each failure type, including a NullPointerException such as from a missing
                // prototype, cancels the task and leaves responseBody null.
                cancel(true);
            } catch (IOException e) {
                cancel(true);
                e.printStackTrace();
            } catch (JSONException e) {
                cancel(true);
                e.printStackTrace();
            }
            catch(NullPointerException E)
            {
                cancel(true);
                E.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled(Void v) {
           // Called instead of onPostExecute after cancel(true). It closes the progress dialog and
           // shows the network error toast, leaving the current form as it was.
           super.onCancelled(v);
            pd.dismiss();
            Toast.makeText(Edit_Custom_Activity.this,R.string.neterror,Toast.LENGTH_LONG).show();

        }

        /*
            Update the form
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null body builds nothing and leaves the current form; only the progress dialog is
            // dismissed below.
            if (responseBody != null) {

                // Clearing first keeps a reload from adding a second copy of every row.
                formContainer.removeAllViews();

                try {


                    formJson = new JSONObject(responseBody);
                    JSONObject json = formJson.getJSONObject("data");
                    buildForm(json);

                    // "isEditable" is required. When it is false, the form just built is
                    // discarded, and a dialog lists the devices collected from the non-editable
                    // fields, with buttons that depend on the first product id.
                    if (!json.getBoolean("isEditable")) {


                        formContainer.removeAllViews();



                        AlertDialog.Builder builder = new AlertDialog.Builder(Edit_Custom_Activity.this);
                        builder.setTitle(getString(R.string.title_dialogform));

                        String message = getString(R.string.msg_dialogform);

                        // Each name goes on its own paragraph after the base message, prefixed by
                        // a dash.
                        for (String name : smartBeeNames) {
                            message = message + "\n\n-" + name;
                        }
                        builder.setMessage(message);
                        // productIds.get(0) decides the positive button: product 9 or 1 shows the
                        // buy label, and any other shows the OK label. The list must hold an
                        // entry, which requires at least one non-editable field in the template.
                        int type_id = Integer.parseInt(productIds.get(0));

                        builder.setPositiveButton(type_id == 9 || type_id == 1 ? R.string.buy : R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                int prud_id = Integer.parseInt(productIds.get(0));
                                Log.d("typeformscenario", "test prud_id" + prud_id);
                                Intent intent = null;
                                // Products 9 and 1 pop the fragment back stack immediately and
                                // open WebView_Activity on a fixed page given in the "url" extra.
                                if (prud_id == 9 || prud_id == 1) {
                                    getFragmentManager().popBackStackImmediate();
                                    intent = new Intent(Edit_Custom_Activity.this, WebView_Activity.class);
                                    intent.putExtra("url", "http://www.shop.example/build-your-hive/");

                                } else{
                                    // Product 11 needs a location provider. With neither the
                                    // network nor the GPS provider enabled, the location dialog is
                                    // shown and nothing is started; otherwise Container_Activity
                                    // opens with the product id as "type".
                                    if(prud_id == 11) {
                                        LocationManager manager=(LocationManager)getSystemService(LOCATION_SERVICE);
                                        if(!manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )
                                                && !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )){
                                            locationDialog.create().show();
                                            return;
                                        }
                                        PrototypeSmartBee.Data data = new PrototypeSmartBee().new Data();
                                        data.setProductID(Integer.parseInt(productIds.get(0)));
                                        getFragmentManager().popBackStack();
                                        intent = new Intent(Edit_Custom_Activity.this, Container_Activity.class);
                                        Log.d("typeformscenario", "test needed_id.get(0)" + productIds.get(0));

                                        intent.putExtra("type", Integer.parseInt(productIds.get(0)));

                                    }
                                    else {

                                        // Any other product pops the fragment back stack and opens
                                        // Container_Activity with its id as "type", adding
                                        // "verify" for product 2.
                                        getFragmentManager().popBackStack();
                                        intent = new Intent(Edit_Custom_Activity.this, Container_Activity.class);
                                        if (Integer.parseInt(productIds.get(0)) == 2)
                                            intent.putExtra("verify", true);
                                        Log.d("typeformscenario", "test");
                                        Log.d("typeformscenario", "test"+productIds.get(0));
                                        intent.putExtra("type", Integer.parseInt(productIds.get(0)));
                                    }


                                }


                                // Started with startActivity, not for a result, so returning from
                                // this screen does not reload the form.
                                startActivity(intent);

                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only pops the fragment back stack; the activity stays on
                                // the emptied form.
                                getFragmentManager().popBackStack();

                            }
                        });
                        builder.create().show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (Edit_Custom_Activity.this != null) {
                        Toast.makeText(Edit_Custom_Activity.this, R.string.erroreoper, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Dismissal runs on every path through onPostExecute, and any exception it throws is
            // ignored.
            try {
                pd.dismiss();
            } catch (Exception e) {
            }

        }


    }
}
