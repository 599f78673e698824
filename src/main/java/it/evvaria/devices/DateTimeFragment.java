/*
 * Edits a time-based schedule entry made of a 24-hour time picker and a seven-cell weekday grid,
 * whose on/off state lives in selectedDays. All starting values come from the fragment's argument
 * bundle, which is read again when saving or deleting. Saving and deleting each run an AsyncTask
 * that calls ApiClient off the UI thread and shows a progress dialog meanwhile. On success the
 * host activity finishes with RESULT_OK; on any failure the task is cancelled, so onCancelled
 * shows an error toast instead.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TimePicker;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.utils.AppUtils;
import it.evvaria.utils.AutoResizeTextView;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by an AppCompatActivity, because onCreateView casts getActivity() to it to
 * install the toolbar.
 */
public class DateTimeFragment extends Fragment {


    TimePicker timePicker;
    GridView dayGrid;
    /**
     * Holds one 0/1 flag per grid position, with position 0 being Sunday. onCreateView appends the
     * seven entries, so it must run before any click handler or save() reads or sets them.
     */
    List<Integer> selectedDays = new ArrayList<Integer>();

    EditText nameInput;

    CollapsingToolbarLayout collapsingToolbar;

    /**
     * The framework only calls this because onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_date_time, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.date_time, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
         ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        collapsingToolbar = (CollapsingToolbarLayout)rootView.findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle("BeeTime");


        nameInput = (EditText) rootView.findViewById(R.id.editText1);
        setHasOptionsMenu(true);

        // getArguments() is dereferenced directly here and in every handler, so the fragment must
        // be created with an argument bundle.
        if (getArguments().getString("name") != null)
            nameInput.setText(getArguments().getString("name"));


        timePicker = (TimePicker) rootView.findViewById(R.id.timePicker1);
        timePicker.setIs24HourView(true);
        // Sets the picker to the current hour by default, and the hour argument below overrides it
        // when present. The same Calendar also supplies today's weekday when no stored days are
        // given.
        Calendar calEvent = Calendar.getInstance();
        timePicker.setCurrentHour(calEvent.get(Calendar.HOUR_OF_DAY));

        // hour and minute arrive as decimal strings and are parsed, so a non-numeric value throws
        // NumberFormatException.
        if (getArguments().getString("hour") != null)
            timePicker.setCurrentHour(Integer.parseInt(getArguments().getString("hour")));

        if (getArguments().getString("minute") != null)
            timePicker.setCurrentMinute(Integer.parseInt(getArguments().getString("minute")));


        // getShortWeekdays() returns eight entries indexed by the Calendar constants, from
        // SUNDAY=1 to SATURDAY=7, with index 0 unused. The grid loop starts at 1, so grid position
        // p shows Calendar day p+1.
        String[] days = new DateFormatSymbols().getShortWeekdays();

        // Writes every entry, index 0 included, to standard output and has no effect on the grid.
        for (int row = 0; row < days.length; row++) {
            String shortWeekdays = days[row];
            System.out.println("shortWeekday = " + shortWeekdays);
        }
        final List<Map<String, String>> dayData = new ArrayList<Map<String, String>>();
        for (int i = 1; i < days.length; i++) {
            final String shortWeekdays = days[i];

            // Adds one cleared flag per weekday, so selectedDays ends with seven entries aligned
            // with dayData.
            selectedDays.add(0);
            // Each row map holds only the upper-cased day name, under the key the adapter binds to
            // text1.
            dayData.add(new HashMap<String, String>() {

                {
                    put("titolo", shortWeekdays.toUpperCase());
                }


            });
        }

        ListAdapter dataAdapter = new SimpleAdapter(getActivity(),
                dayData,
                R.layout.row_datetime,
                new String[]{"titolo"},
                new int[]{R.id.text1}) {
            // Position 0 is Sunday, so only that cell's label is drawn red.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent); // let the adapter handle setting up the row views
                if (position == 0) {
                    AutoResizeTextView dayLabel = (AutoResizeTextView) view.findViewById(R.id.text1);

                    dayLabel.setTextColor(Color.RED);
                }

                return view; // return the view to become the row view
            }
        };

        dayGrid = (GridView) rootView.findViewById(R.id.gridView1);

        dayGrid.setAdapter(dataAdapter);
        dayGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {


                // Flips the tapped day's flag between 0 and 1. save() sends this list, not the
                // grid's checked state.
                selectedDays.set(position, selectedDays.get(position) == 1 ? 0 : 1);

            }
        });

        // day_of_week holds one "0"/"1" string per grid position, Sunday first, and element i
        // overwrites flag i. More than seven elements would throw IndexOutOfBoundsException, and a
        // non-numeric element throws NumberFormatException.
        if (getArguments().getStringArray("day_of_week") != null) {
            String array[] = getArguments().getStringArray("day_of_week");
            for (int i = 0; i < array.length; i++) {


                selectedDays.set(i, Integer.parseInt(array[i]));
                // Only days whose flag is set are also marked checked in the grid, so the view
                // matches the flags.
                if (Integer.parseInt(array[i]) == 1) {
                    dayGrid.setSelection(i);
                    dayGrid.setItemChecked(i, true);
                }

            }
        }else{


            // With no stored days, today is preselected. DAY_OF_WEEK runs 1..7 from Sunday, so
            // subtracting 1 gives the grid position: for example, Wednesday is 4 and maps to
            // position 3.
            selectedDays.set(calEvent.get(Calendar.DAY_OF_WEEK)-1, 1);
            dayGrid.setSelection(calEvent.get(Calendar.DAY_OF_WEEK)-1);
            dayGrid.setItemChecked(calEvent.get(Calendar.DAY_OF_WEEK)-1, true);
        }
        return rootView;

    }

    /**
     * Both menu actions fall through to super, so the return value always comes from the base
     * Fragment implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.delete));
            // is_attached (default false) only picks which confirmation text is shown; the delete
            // request is the same either way.
            builder.setMessage(getString(getArguments().getBoolean("is_attached", false) ? R.string.msg_deletesmartbee2 : R.string.msg_deletesmartbee));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    new AsyncTask<Void, Void, Void>() {

                        ProgressDialog progressDialog;

                        // Runs on the worker thread via doInBackground, and the id argument is
                        // read with get() and turned into text. Only a completed deleteSmartBee
                        // call returns early. Every failure path, including IO and JSON errors
                        // that are only logged in their catch, reaches cancel(true) below, so
                        // onCancelled reports the error instead of the screen closing.
                        protected Void deleteInBackground(Void... params) {
                            ApiClient client = new ApiClient(getActivity());
                            try {

                                client.deleteSmartBee(String.valueOf(getArguments().get("id")));
                                return null;

                            } catch (NullPointerException e) {
                                this.cancel(true);
                                e.printStackTrace();
                            } catch (TimeoutException e) {
                                this.cancel(true);
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            this.cancel(true);
                            return null;
                        }


                        // Called from onPostExecute on the UI thread; super.onPostExecute is the
                        // base AsyncTask no-op. It closes the progress dialog, hides the keyboard
                        // and finishes the activity with RESULT_OK.
                        protected void showDeleteResult(final Void result) {
                            super.onPostExecute(result);

                            progressDialog.dismiss();
                            AppUtils.hideKeyboard(getActivity());
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            return deleteInBackground(params);
                        }

                        // Runs instead of onPostExecute after cancel(true). It dismisses the
                        // dialog opened in onPreExecute and shows the generic error toast.
                        @Override
                        protected void onCancelled() {
                            super.onCancelled();

                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();

                        }


                        @Override
                        protected void onPostExecute(Void result) {
                            showDeleteResult(result);
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressDialog = new ProgressDialog(getActivity());
                            // The dialog is not cancelable, so the user cannot dismiss it while
                            // the delete is in flight.
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.progress));
                            progressDialog.show();
                        }
                    }.execute();


                }
            });


            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });


            builder.create().show();
        }

        // save() validates first and may only mark an error without sending anything.
        if (item.getItemId() == R.id.save_edit) {

          save();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the first menu item when there is no name argument, that is, when the screen opens
        // without a stored entry.
        if (getArguments().getString("name") == null)
            menu.getItem(0).setVisible(false);
    }

    /**
     * Requires a non-empty name and at least one selected day; otherwise it sets an error on the
     * name field or shows the msgday toast, and sends nothing. When valid it posts the hour,
     * minute and the seven day flags. For example, 07:30 on Mon/Wed/Fri becomes
     * {"hour":7,"minute":30,"day_of_week":[0,1,0,1,0,1,0]}.
     */
    void save(){
        if (!TextUtils.isEmpty(nameInput.getText())) {
            if (selectedDays.contains(1)) {
                nameInput.setError(null);
                new AsyncTask<Void, Void, Void>() {

                    ProgressDialog progressDialog;
                    // Holds the server reply for showSaveResult. There the Void parameter shadows
                    // this name, which is why it is read as this.result.
                    JSONObject result;

                    @Override
                    protected Void doInBackground(Void... params) {

                        JSONArray dayOfWeek = new JSONArray();

                        // Flags are sent in grid order, so array index 0 is Sunday.
                        for (Integer i : selectedDays) {
                            dayOfWeek.put(i);
                        }

                        JSONObject jsonExecDate = new JSONObject();

                        try {
                            jsonExecDate.put("hour", timePicker.getCurrentHour());
                            jsonExecDate.put("minute", timePicker.getCurrentMinute());
                            jsonExecDate.put("day_of_week", dayOfWeek);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ApiClient client;

                        try {
                            client = new ApiClient(getActivity());

                            // sensor_type and device_type are optional JSON array strings. A
                            // missing or unparsable value is swallowed and leaves the matching
                            // argument null.
                            JSONArray sources = null;
                            try{
                                sources = new JSONArray(getArguments().getString("sensor_type"));
                            }catch (Exception ex){}
                            JSONArray events = null;
                            try{
                                events = new JSONArray(getArguments().getString("device_type"));
                            }catch (Exception ex){}

                            // When an id argument is present, it is parsed as an integer and
                            // passed with the flag true. Without it, 0 and false are passed
                            // instead.
                            if (getArguments().getString("id") != null) {

                                result = client.saveSmartBeeType5(Integer.parseInt(getArguments().getString("id")), nameInput.getText().toString(), jsonExecDate, true, sources, events);
                            } else {
                                result = client.saveSmartBeeType5(0, nameInput.getText().toString(), jsonExecDate, false, sources, events);

                            }


                        } catch (NullPointerException e) {
                            // Each failure cancels the task, so onCancelled runs and
                            // showSaveResult never reads the result field.
                            this.cancel(true);
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            this.cancel(true);
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.cancel(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            this.cancel(true);
                        }

                        return null;
                    }

                    // Runs on the UI thread after a save that was not cancelled. It returns the
                    // server's JSON text as the data extra with RESULT_OK and closes the activity.
                    protected void showSaveResult(final Void result) {
                        super.onPostExecute(result);

                        progressDialog.dismiss();
                        AppUtils.hideKeyboard(getActivity());
                        Intent intent = new Intent();
                        intent.putExtra("data", this.result.toString());
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();

                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();

                    }


                    @Override
                    protected void onPostExecute(Void result) {
                        showSaveResult(result);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Unlike the delete dialog, this one is left cancelable.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getResources().getString(R.string.progress));
                        progressDialog.show();
                    }
                }.execute();
            } else {
                // The name is filled in but no day is flagged, so nothing is sent.
                Toast.makeText(getActivity(), R.string.msgday, Toast.LENGTH_LONG).show();
            }
        } else {

            nameInput.setError(getString(R.string.noempty));


        }
    }
}
