/*
 * Lets the signed-in user edit their profile and their location-tracking choice, keeping the
 * preferences, the server profile, a local database row and the account's user data in step.
 * onCreateView builds the form from stored preferences, then LoadProfileTask fetches the server
 * profile and replaces the names and spinner selections with its values. The spinner listeners
 * only record the chosen locale id, language code and time zone in fields. Nothing is sent until
 * the save menu item runs a task that posts those fields and, on success, writes them to the
 * preferences, the database and the account before returning home. The tracking checkbox, the
 * permission callback and the settings-screen result together decide whether Service_Position
 * runs.
 */
package it.evvaria.devices;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cynodex.auth.AccountHelper;

import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.database.DatabaseHelper;
import it.evvaria.location.services.Service_Position;
import it.evvaria.model.Profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Profile screen for names, language, time zone, units and position tracking. Values are mirrored
 * in the "EVVARIA" preferences; names, language and time zone are stored only after the server
 * accepts a save, while units and tracking are stored as soon as they change.
 */
public class ProfileSettingsFragment extends Fragment {
    /**
     * Name fields show preference values first, are replaced by server values when the load
     * succeeds, and are read again at save time.
     */
    private EditText firstNameField;
    private EditText lastNameField;
    /**
     * Assigned in onCreateView, and every listener and task reads or writes through it, so all of
     * them depend on the view having been created.
     */
    private SharedPreferences pref;
    private CheckBox checkBoxPreference;
    ProgressDialog pDialog;
    Spinner myUnitSpinner;
    /**
     * Written on the background thread by LoadProfileTask and left null when the request fails,
     * which is how onPostExecute knows to skip filling the form.
     */
    Profile profile = null;
    /**
     * Current choices captured by the spinner listeners: localeString is the full locale id sent
     * to the server, languageCode is the language applied and stored locally, and timeZoneId is
     * the zone sent and stored.
     */
    String localeString, timeZoneId, languageCode;
    Locale[] locales;
    /**
     * localeIds runs parallel to the language spinner's items and timeZoneIds to the time zone
     * spinner's, so indexOf on a stored id gives the spinner position.
     */
    List<String> localeIds, timeZoneIds;
    Spinner languageSpinner;
    Spinner timeZoneSpinner;
    /**
     * Switches the app's resources to the given language by replacing the configuration locale;
     * any exception thrown is swallowed and the caller carries on.
     */
    private void setLocale(String lang) {
        try{
            Locale myLocale = new Locale(lang);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            Configuration conf = getResources().getConfiguration();
            conf.locale = myLocale;
            getResources().updateConfiguration(conf, dm);
        }catch (Exception w){};
    }
    /**
     * Reports whether a service with this class name appears among the running services; it is
     * checked before Service_Position is started so that an instance already running is left
     * alone.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 999, the location settings screen opened from the checkbox or the
        // permission result, is handled; other codes have no effect.
        switch(requestCode) {
            // Back from the location settings screen
            case 999:
                LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

                // With both the network and GPS providers still off after returning, tracking is
                // turned off; unchecking a checked box also fires its listener, which stores false
                // again and tries to stop the service.
                if(!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    pref.edit().putBoolean("position_enabled", false).commit();
                    checkBoxPreference.setChecked(false);
                } else {
                    // At least one provider is on, so the service is started unless it is already
                    // running; on Android O and later it is started as a foreground service.
                    if(!isServiceRunning(Service_Position.class)) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            getActivity().startForegroundService(new Intent(getActivity(),
                                    Service_Position.class));
                        } else {
                            getActivity().startService(new Intent(getActivity(),
                                    Service_Position.class));
                        }
                    }
                }
                break;
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.config_scenario_, menu);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profilo_fragment, container, false);
        // Enables the options menu so that onOptionsItemSelected receives the save action.
        setHasOptionsMenu(true);
        // Must be assigned before any value below is read from it and before the listeners are
        // attached.
        pref = getActivity().getSharedPreferences("EVVARIA",  Context.MODE_PRIVATE);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.progress));

        firstNameField = (EditText) rootView.findViewById(R.id.editText1);
        lastNameField = (EditText) rootView.findViewById(R.id.editText2);
        firstNameField.setText(pref.getString("firstname", ""));
        lastNameField.setText(pref.getString("lastname", ""));
        // These are all the locales the runtime offers; the sort and filter below reduce them to
        // the supported languages.
        locales = Locale.getAvailableLocales();
        checkBoxPreference = (CheckBox)rootView.findViewById(R.id.checkBox1);
        checkBoxPreference.setChecked(pref.getBoolean("position_enabled", true));
        // Without the location permission the box starts unchecked
        if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Runs before the listener is attached, so clearing the box here writes the preference
            // directly instead of going through the stop-service path.
            checkBoxPreference.setChecked(false);
            pref.edit().putBoolean("position_enabled", false).commit();
        }
        // Every change of the box is stored first. Checking it then requests permissions (request
        // code 2) if they are missing, otherwise starts the service, and opens the system location
        // settings (request code 999) when no provider is enabled.
        checkBoxPreference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("position_enabled", isChecked).commit();
                if(!isChecked) {
                    try {
                        // Stopping uses an explicit intent for Service_Position, and any exception
                        // from stopService is ignored.
                        getActivity().stopService(new Intent(Intent.ACTION_MAIN).setClass(
                                getActivity(),
                                Service_Position.class));
                    } catch(Exception w) {}
                } else {
                    if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        android.support.v13.app.FragmentCompat.requestPermissions(ProfileSettingsFragment.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                2);
                    } else {
                        if(!isServiceRunning(Service_Position.class)) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                getActivity().startForegroundService(new Intent(getActivity(),
                                        Service_Position.class));
                            } else {
                                getActivity().startService(new Intent(getActivity(),
                                        Service_Position.class));
                            }
                        }
                    }
                    LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		            // The settings screen is opened here only when permission is already held;
		            // otherwise the permission callback takes over that step.
		            if(!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, 999);
		            }
                }
            }
        });
        // Sorted by display name so the language spinner is in alphabetical order. The loop below
        // then fills languageNames, localeIds and languageCodes together, so index i means the same locale in all
        // three.
        Arrays.sort(locales, new Comparator<Locale>() {

            public int compareByDisplayName(Locale first, Locale second) {
                return first.getDisplayName().compareTo(second.getDisplayName());
            }

            @Override
            public int compare(Locale first, Locale second) {
                return compareByDisplayName(first, second);
            }

        });
        List<String> languageNames = new ArrayList<String>();
        List<String> languageCodes = new ArrayList<String>();
        localeIds = new ArrayList<String>();
        timeZoneIds = new ArrayList<String>();
        // Keeps only locales whose id is exactly "en", "it" or "es", so region variants such as
        // "en_US" are dropped and the spinner holds at most three entries.
        for(Locale  lang : locales){
            if((lang.toString().equals("en")) || (lang.toString().equals("it")) || (lang.toString().equals("es"))) {
                languageNames.add(lang.getDisplayName());
                localeIds.add(lang.toString());
                languageCodes.add(lang.getLanguage());
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, languageNames);
        languageSpinner = (Spinner)rootView.findViewById(R.id.spinner2);
        languageSpinner.setAdapter(dataAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                // Index i is valid in both lists because they were filled in the same loop as the
                // adapter's names.
                localeString = localeIds.get(i).toString();
                languageCode = languageCodes.get(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
        String[] myResArray = getResources().getStringArray(R.array.pref_unit_mea);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, myResArray);
        myUnitSpinner = (Spinner)rootView.findViewById(R.id.spinner8);
        myUnitSpinner.setAdapter(adapter2);
        // Shows the stored unit; the first selection callback writes the shown one back.
        myUnitSpinner.setSelection("u".equals(pref.getString("unitsmeasure", "c")) ? 1 : 0);
        myUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is stored as "c" and position 1 as "u"; any other position leaves the
                // stored value unchanged.
                switch (i) {
                    case 0:
                        getActivity().getSharedPreferences("EVVARIA", Main_mybees.MODE_PRIVATE).edit().putString("unitsmeasure", "c").commit();
                        break;
                    case 1:
                        getActivity().getSharedPreferences("EVVARIA", Main_mybees.MODE_PRIVATE).edit().putString("unitsmeasure", "u").commit();
                        break;

                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // languageCode ends up holding a language code either way and is passed to setLocale on save.
        if(!pref.getString("locale_id", "").equals("")) {
            int pos = localeIds.indexOf(pref.getString("locale_id", ""));
            languageSpinner.setSelection(pos);
            languageCode = pref.getString("locale_id", "");
        } else {
            // With no stored choice, the device language is looked up instead; for example, a
            // device set to Italian gives "it", which matches the filtered "it" locale id.
            int pos = localeIds.indexOf(Locale.getDefault().getLanguage());
            languageSpinner.setSelection(pos);
            languageCode = Locale.getDefault().getLanguage();
        }

        // timeZoneIds copies these ids in the same order, so a position found with indexOf matches
        // the adapter's position.
        String[] timeZones = TimeZone.getAvailableIDs();
        for(String timeZ : timeZones) {
            timeZoneIds.add(timeZ);
        }
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, timeZones);
        timeZoneSpinner = (Spinner)rootView.findViewById(R.id.spinner1);
        timeZoneSpinner.setAdapter(dataAdapter2);
        timeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                // Reads from the array that backs the adapter, so i maps directly to the zone id.
                timeZoneId = timeZones[i];
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
        // A stored zone takes priority; otherwise the device zone id, such as "Europe/Rome", is
        // looked up among the available ids.
        if(!pref.getString("timezone_id", "").equals("")) {
            timeZoneSpinner.setSelection(timeZoneIds.indexOf(pref.getString("timezone_id", "")));
        } else {
            timeZoneSpinner.setSelection(timeZoneIds.indexOf(TimeZone.getDefault().getID()));
        }
        // Started last so that its onPostExecute finds the spinners and lists already built; the
        // server values then replace the selections made above.
        new LoadProfileTask().execute();
        return rootView;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2:
                // Both requested permissions must be granted; any other outcome, including an
                // empty result array, falls through and turns tracking off.
                if(grantResults.length == 2) {
                    if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                            (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

                        // Permission alone is not enough: with both providers off, the settings
                        // screen is opened and onActivityResult with code 999 finishes the start.
                        if(!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(myIntent, 999);
                            return;
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            getActivity().startForegroundService(new Intent(getActivity(),
                                    Service_Position.class));
                        } else {
                            getActivity().startService(new Intent(getActivity(),
                                    Service_Position.class));
                        }
                        return;
                    }
                }
                // Reached on denial; unchecking the box fires its listener, which tries to stop
                // the service.
                pref.edit().putBoolean("position_enabled", false).commit();
                checkBoxPreference.setChecked(false);
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    /**
     * Loads the server profile off the main thread. profile is written in doInBackground and read in
     * onPostExecute.
     */
    class LoadProfileTask extends AsyncTask<Void, Void, Void> {


        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                ApiClient request = new ApiClient(getActivity());
                profile = request.getUserProfile();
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
            // Reached only after a caught failure; cancelling makes AsyncTask call onCancelled
            // instead of onPostExecute, so the form keeps its preference values.
            cancel(true);
            return null;
        }
        protected void  onCancelled () {
            super.onCancelled();
            // The fragment may be detached by the time the task ends, so the toast is shown only
            // while an activity is still attached.
            if (getActivity() != null)
                Toast.makeText(getActivity(), R.string.connectionerror, Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (profile != null) {
                // The username is stored as "user", and the save step later uses it to find the
                // matching account.
                pref.edit().putString("user", profile.getData().getUsername()).commit();
                try {
                    // When the server returns a null name, the value taken from the preferences
                    // stays in place.
                    if (profile.getData().getFirstName() != null) {
                        firstNameField.setText(profile.getData().getFirstName());
                        pref.edit().putString("firstname", profile.getData().getFirstName()).commit();
                    }
                    if (profile.getData().getLastName() != null) {
                        lastNameField.setText(profile.getData().getLastName())
                        ;
                        pref.edit().putString("lastname", profile.getData().getLastName()).commit();
                    }
                    // Moves the spinners to the server's locale and zone so that their listeners
                    // record those values; any exception here is swallowed, leaving the earlier
                    // selections in place.
                    int pos = localeIds.indexOf(profile.getData().getLocale());
                    languageSpinner.setSelection(pos);
                    pos = timeZoneIds.indexOf(profile.getData().getTimeZone());
                    timeZoneSpinner.setSelection(pos);
                } catch (Exception e) {
                }
            }
        }

    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {

            case R.id.action_settings:
                // The save runs as an anonymous task: doInBackground delegates to saveProfile, and
                // onPostExecute delegates to onSaveComplete only while the fragment is attached.
                new AsyncTask<Void, Integer, Void>() {
                    ProgressDialog progressDialog = new ProgressDialog(getActivity());

                    protected Void saveProfile(Void... params)
                    {
                        ApiClient request = new ApiClient(getActivity());
                        try {
                            // Sends the full locale id and the zone from the spinners together
                            // with the current name text, read on the background thread.
                            request.updateUserProfile(localeString, timeZoneId, firstNameField.getText().toString(), lastNameField.getText().toString());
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
                        // Follows the same cancel pattern as LoadProfileTask: a failure shows the
                        // erroreoper toast from onCancelled, and nothing is stored locally.
                        cancel(true);
                        return null;
                    }
                    @Override
                    protected Void doInBackground(Void... params) {
                        return saveProfile(params);
                    }
                    // Runs only after the server accepted the save; it writes the same values to
                    // the preferences, the local user row and the account, then refreshes the
                    // drawer and returns home.
                    protected void onSaveComplete(Void dummy)
                    {
                        super.onPostExecute(dummy);
                        progressDialog.dismiss();
                        pref.edit().putString("lastname", lastNameField.getText().toString()).commit();
                        pref.edit().putString("firstname", firstNameField.getText().toString()).commit();
                        pref.edit().putString("timezone_id", timeZoneId).commit();
                        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                        // Resources switch language before the getStringArray and getString calls
                        // below, so the menu titles and logout text come out in the new language.
                        setLocale(languageCode);
                        Locale newLocale  = new Locale(languageCode);
                        // new Locale(languageCode).getLanguage() yields a bare language such as
                        // "es", and onCreateView matches that value against localeIds on the next
                        // visit.
                        pref.edit().putString("locale_id", newLocale.getLanguage()).commit();
                        // The user row is identified by the stored token, and isAuthorized is
                        // written as 1 when true and 0 otherwise.
                        databaseHelper.updateUser(databaseHelper.getWritableDatabase(), pref.getString("token", ""), firstNameField.getText().toString(), lastNameField.getText().toString(), timeZoneId, newLocale.getLanguage(), pref.getBoolean("isAuthorized", false)?1:0);
                        // The account's user data is what Main_mybees copies back into the
                        // preferences on its next start (user_bee rows are emptied there).
                        AccountManager accountManager = AccountManager.get(getActivity());
                        // The account lookup uses the username stored by LoadProfileTask; if no
                        // account matches, only the account copy is skipped.
                        Account account = AccountHelper.findAccountByEmail(accountManager, pref.getString("user", ""));
                        if (account != null) {
                            accountManager.setUserData(account, "firstname", firstNameField.getText().toString());
                            accountManager.setUserData(account, "lastname", lastNameField.getText().toString());
                            accountManager.setUserData(account, "timezone_id", timeZoneId);
                            accountManager.setUserData(account, "locale_id", newLocale.getLanguage());
                        }
                        // Main_mybees exposes its drawer views as static fields, which are updated
                        // in place; the action bar title is set to the first of the reloaded menu
                        // titles.
                        Main_mybees.nameText.setText(firstNameField.getText().toString() + " " + lastNameField.getText().toString());
                        Main_mybees.selectedPosition = 1;
                        Main_mybees.menuTitles = getResources().getStringArray(R.array.menu_array);
                        Main_mybees.menuAdapter.notifyDataSetChanged();
                        Main_mybees.logoutText.setText(getString(R.string.logout));
                        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle(Main_mybees.menuTitles[0]);
                        // Clearing the whole back stack before showing HomeFragment means Back
                        // does not return to this form.
                        FragmentManager fragmentManager = getFragmentManager();
                        fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new HomeFragment()).commit();
                    }
                    protected  void  onCancelled () {
                        super.onCancelled();
                        progressDialog.dismiss();
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // If the fragment has detached, only the dialog is dismissed and nothing
                        // is stored locally, even though the server accepted the save.
                        if (getActivity() != null)
                            onSaveComplete(result);
                        else
                            progressDialog.dismiss();
                    }
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The dialog shown here is dismissed in onSaveComplete, in onCancelled or
                        // in the detached branch of onPostExecute.
                        progressDialog.setMessage(getString(R.string.progress));
                        progressDialog.show();
                    }

                }.execute();
                break;
        }
        // false is returned for every item, including the save action.
        return false;
    }
    @Override
    public void onStart() {
        super.onStart();

    }
}
