/*
 * Runs the app's main screen: a navigation drawer whose rows swap fragments into content_frame, an
 * account header that switches between up to three AccountManager accounts, and background tasks
 * that unlink and relink the device with the server through ApiClient. onCreate wires the views,
 * loads the accounts and opens row 1; from then on, connectivity broadcasts, account switches,
 * added accounts and the registered push callbacks each start a SyncTask. SyncTask can chain a
 * DeviceLinkTask, which stores serials, registers geofences and starts or stops Service_Position.
 * The parts share the "EVVARIA" SharedPreferences file, the static menu fields read by the
 * adapter, and the position numbers on the AccountEntry objects. loadAccounts needs databaseHelper
 * and the header views assigned first, and setupMenuAdapter needs menuTitles loaded.
 */
package it.evvaria.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cynodex.application.CynoDexApplication;
import com.cynodex.auth.AccountHelper;
import com.cynodex.auth.AccountSyncHelper;

import it.evvaria.api.ApiClient;
import it.evvaria.chart.ChartFragment;
import it.evvaria.database.DatabaseHelper;
import it.evvaria.devices.DeviceListFragment;
import it.evvaria.devices.HomeFragment;
import it.evvaria.devices.NfcReadFragment;
import it.evvaria.devices.NfcWriteFragment;
import it.evvaria.devices.NotificationFragment;
import it.evvaria.devices.ProfileSettingsFragment;
import it.evvaria.devices.SmartBeeListFragment;
import it.evvaria.devices.SmartBeeListFragment2;
import it.evvaria.devices.SmartGateListFragment;
import it.evvaria.devices.SmartPinFragment;
import it.evvaria.devices.WebViewFragment;
import it.evvaria.location.GeofenceBuilder;
import it.evvaria.location.GeofenceRegistrar;
import it.evvaria.location.services.Service_Position;
import it.evvaria.model.LinkDevice;
import it.evvaria.model.Link_Error;
import it.evvaria.ui.AccountEntry;
import it.evvaria.ui.ScreenUtils;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only onInit among the listener methods has a body; the GoogleApiClient built in onCreate
 * registers this activity as its failure listener, and the footer's sign-out uses that client.
 */
public class Main_mybees extends AppCompatActivity implements TextToSpeech.OnInitListener, GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    private AccountManager accountManager;
    private RelativeLayout drawerContainer;
    private RelativeLayout navigationDrawer;
    private DrawerLayout drawerLayout;
    public ListView drawerList;
    /**
     * A 1-based drawer position: row index plus one, since the header occupies list position 0.
     * Being static, it is shared by every instance in the process, and the menu adapter compares
     * each row against it to decide which row to tint.
     */
    public static int selectedPosition;
    private ActionBarDrawerToggle drawerToggle;
    private CharSequence defaultTitle, currentTitle;
    /**
     * Loaded from R.array.menu_array. selectItem reads it with position - 1, so list position 1
     * maps to menuTitles[0], and the menu adapter reads it directly on every getView call.
     */
    public static String[] menuTitles;
    public static TextView nameText;
    private TextView mailText;
    private TextView userPhotoView1;
    private TextView userPhotoView2;
    private TextView userPhotoView3;
    private ImageView userCoverView;
    ImageButton userSwitcher;
    private float displayDensity;
    private Resources resources;

    /**
     * userList holds every account entry keyed by its position (0 is the active user).
     * switcherUserList holds only the entries at positions 1 and 2, in that order, and is rebuilt
     * each time the switcher opens.
     */
    private List<AccountEntry> userList, switcherUserList;

    private DatabaseHelper databaseHelper;

    GoogleApiClient apiClient;
    public static TextView logoutText;
    private TextToSpeech textToSpeech;

    public static ViewGroup footerView;
    private com.c.a.c_2 pushManager;

    public static ArrayAdapter<String> menuAdapter;


    /**
     * selectItem appends the chosen title here, so the list grows by one entry on every
     * navigation.
     */
    List<String> navHistory = new ArrayList<>();
    /**
     * Set by selectItem and installed into content_frame 400 ms later by showCurrentFragment.
     */
    Fragment currentFragment = null;


    /**
     * Written by ConnectivityReceiver on each broadcast: true when the active network reports
     * connected.
     */
    boolean online = false;
    ConnectivityReceiver connectivityReceiver;

    // NFC foreground dispatch
    static Tag nfcTag;
    /**
     * These are static so the static enableNfcDispatch and disableNfcDispatch helpers can reach
     * them from other activities. Both helpers do nothing while nfcAdapter is null, which is the
     * case before onCreate runs or on a device with no NFC adapter.
     */
    private static NfcAdapter nfcAdapter;
    private static PendingIntent nfcPendingIntent;

    /**
     * currentUser is the entry at position 0. switchingUser is true while the avatar animation
     * runs and makes both switcher listeners ignore taps. menuCollapsed is true while the drawer
     * list shows the menu and false while it shows the account switcher.
     */
    AccountEntry currentUser;
    private boolean switchingUser = false;
    boolean menuCollapsed = true;

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Calls unlinkDevice with a null token on a pool thread. An exception there is only logged, so
     * the boolean the caller passed still decides whether a DeviceLinkTask follows. Callers pass
     * true for unlink-then-link and false for unlink only.
     */
    private class SyncTask extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean[] params) {

            ApiClient apiClient = new ApiClient(Main_mybees.this);
            try {
                // The second argument is the inverse of the stored "isAuthorized" flag, which
                // defaults to false, so true is passed when the flag was never written.
                apiClient.unlinkDevice(null, !getSharedPreferences("EVVARIA", MODE_PRIVATE).getBoolean("isAuthorized", false));
            } catch (TimeoutException | JSONException | IOException | ClassCastException e) {
                e.printStackTrace();
            }
            // The caller's flag is returned whatever the unlink outcome, and onPostExecute
            // receives it on the main thread.
            return params[0];



        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // THREAD_POOL_EXECUTOR lets the link run alongside other AsyncTasks. The default
            // serial executor would queue it behind any task still running, such as a voice
            // command.
            if (result)
                new DeviceLinkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Sends an empty-token link request. The reply is either a LinkDevice, kept in mLinkDevice, or
     * an error object. onPostExecute then applies the data and manages the position service, but
     * it runs only if the task was not cancelled.
     */
    private class DeviceLinkTask extends AsyncTask<Void, Void, Void> {
        Object response;
        LinkDevice mLinkDevice;

        @Override
        protected Void doInBackground(Void[] params) {
            ApiClient apiClient = new ApiClient(Main_mybees.this);
            try {
                response = apiClient.linkDevice("", !getSharedPreferences("EVVARIA", MODE_PRIVATE).getBoolean("isAuthorized", false));
                if (response instanceof LinkDevice) {
                    mLinkDevice = (LinkDevice) response;
                } else {
                    // Any reply that is not a LinkDevice is cast here; a reply of another type
                    // throws ClassCastException, which the outer catch turns into a cancel.
                    Link_Error err_resp = (Link_Error) response;

                    try {
                        SharedPreferences sharedPreferences = getSharedPreferences("EVVARIA", MODE_PRIVATE);
                        // On "invalid_token" the stored token is cleared and re-bound, all
                        // EVVARIA preferences are wiped, and the task is cancelled. onPostExecute
                        // then does not run, so no geofences, services or widget screen follow. A
                        // NullPointerException from a missing error or account is swallowed.
                        if (err_resp.getError().equals("invalid_token")) {
                            Account account = AccountHelper.findAccountByEmail(accountManager, getSharedPreferences("EVVARIA", MODE_PRIVATE).getString("user", ""));
                            AccountHelper.clearAuthToken(accountManager, account, "bearer", Main_mybees.this);
                            AccountHelper.bindAccountToken(accountManager, account, "bearer", Main_mybees.this);
                            sharedPreferences.edit().clear().apply();
                            cancel(true);
                        }
                    } catch (NullPointerException e) {
                    }

                }
            } catch (TimeoutException | JSONException | IOException | ClassCastException e) {
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
                // none of the follow-up work (refresh, location service, widget screen) runs on a
                // network or parse failure.
                cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            SharedPreferences sharedPreferences = getSharedPreferences("EVVARIA", MODE_PRIVATE);
            // When the server answered with an error, mLinkDevice stays null: the serials and
            // geofences are skipped, but the refresh and position-service steps below still run.
            if (mLinkDevice != null) {
                if (mLinkDevice.getData() != null) {
                    // Each put is applied separately; apply() updates the in-memory values at once
                    // and writes to disk in the background.
                    sharedPreferences.edit().putString("defaultGateSerial", mLinkDevice.getData().getDefaultGateSerial()).apply();
                    sharedPreferences.edit().putString("beeAppSerial", mLinkDevice.getData().getBeeAppSerial()).apply();
                    List<Geofence> mGeofences = new ArrayList<>();
                    // One geofence per pin, with the pin id as the request id. Latitude, longitude
                    // and radius arrive as strings and are parsed here, for example "45.5" becomes
                    // 45.5. A non-numeric value makes the parse throw NumberFormatException.
                    for (LinkDevice.Data.PinData data : mLinkDevice.getData().getPinData()) {
                        mGeofences.add(new GeofenceBuilder(String.valueOf(data.getId()), Double.parseDouble(data.getLat()), Double.parseDouble(data.getLon()),
                                Float.parseFloat(data.getRadius())).build());
                    }
                    // The registrar is built from the collected list and a null third argument;
                    // the instance is not kept.
                    new GeofenceRegistrar(Main_mybees.this, mGeofences, null);
                }
            }
            // Runs the application-wide syncAll after the link result is applied.
            refreshApplicationData();
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // && binds tighter than ||, so this reads: (network provider off and GPS off) or fine
            // location not granted. With GPS on but the permission denied, the branch is still
            // taken.
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || ActivityCompat.checkSelfPermission(Main_mybees.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // apply() updates the in-memory map immediately, so the getBoolean on the next
                // lines already sees this false, and a running Service_Position is stopped.
                sharedPreferences.edit().putBoolean("position_enabled", false).apply();
                if (isServiceRunning(Service_Position.class)) {
                    if (!sharedPreferences.getBoolean("position_enabled", true)) {
                        stopService(new Intent(Main_mybees.this, Service_Position.class));
                    }
                }
            }

            // The default is true, so the service starts when the key was never written. Within
            // this class, the only write to this key is the false above.
            if (sharedPreferences.getBoolean("position_enabled", true)) {
                // From Android O on, a service started from here must go through
                // startForegroundService, and the platform then expects the service to call
                // startForeground shortly after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(Main_mybees.this,
                            Service_Position.class));
                } else {
                    startService(new Intent(Main_mybees.this, Service_Position.class));
                }
            }

            // The "start_widget" extra on the intent that launched this activity opens
            // New_Actuators_activity once linking completes. getIntent still returns that launch
            // intent, because onNewIntent does not replace it.
            if (getIntent().getBooleanExtra("start_widget", false)) {
                Intent intent = new Intent(Main_mybees.this, New_Actuators_activity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Compares the class name against each running service. From Android O on, getRunningServices
     * reports only the caller's own services, which covers Service_Position.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bound to the second avatar (userPhotoView2) and to row 0 of the switcher list, both of which
     * stand for the user at position 1. Taps are ignored while an animation runs, and nothing
     * happens when no entry has that position.
     */
    private View.OnClickListener firstUserClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!switchingUser) {
                AccountEntry user = findUserAtPosition(1);
                if (user != null) {
                    Main_mybees.this.switchToUser(user);

                }
            }
        }
    };

    /**
     * Same as the listener above, for the user at position 2 (third avatar, switcher row 1).
     */
    private View.OnClickListener secondUserClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!switchingUser) {
                AccountEntry user = findUserAtPosition(2);
                if (user != null) {
                    Main_mybees.this.switchToUser(user);

                }
            }
        }
    };

    /**
     * Null filters and null tech lists ask for every discovered tag to go to nfcPendingIntent
     * while the given activity is in the foreground. The platform only accepts this call from the
     * main thread while that activity is resumed.
     */
    public static void enableNfcDispatch(Activity activity) {
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(activity, nfcPendingIntent, null, null);
    }

    /**
     * Linear scan returning the first entry with that position, or null when no entry matches.
     */
    private AccountEntry findUserAtPosition(int position) {
        for (AccountEntry user : userList) {
            if (user.getPosition() == position) {
                return user;
            }
        }
        return null;
    }

    /**
     * Counterpart to enableNfcDispatch; it must be called before the given activity finishes
     * pausing.
     */
    public static void disableNfcDispatch(Activity activity) {
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(activity);
    }

    /**
     * position is the drawer list position. The header sits at 0 and is added as non-selectable,
     * so clicks arrive as 1 to 11. For example, position 3 sets the title to menuTitles[2] and
     * builds SmartBeeListFragment2. Any exception from highlightMenuItem is swallowed so
     * navigation still proceeds.
     */
    private void selectItem(int position) {
        Main_mybees.selectedPosition = position;
        try {
            highlightMenuItem(drawerList, position);
        } catch (Exception ignored) {
        }
        setTitle(menuTitles[position - 1]);
        navHistory.add(menuTitles[position - 1]);
        drawerLayout.closeDrawer(navigationDrawer);
        AppUtils.hideKeyboard(this);
        Fragment fragment;
        // A position outside 1 to 11 leaves currentFragment unchanged, so the delayed show below
        // puts the previous fragment in place again. Case 8 also turns off this activity's NFC
        // foreground dispatch before the NFC read screen is shown.
        switch (position) {
            case 1:

                fragment = new HomeFragment();
                currentFragment = fragment;
                break;
            case 2:
                fragment = new SmartGateListFragment();
                currentFragment = fragment;
                break;
            case 3:
                fragment = new SmartBeeListFragment2();
                currentFragment = fragment;
                break;
            case 4:
                fragment = new SmartPinFragment();
                currentFragment = fragment;
                break;
            case 5:
                fragment = new SmartBeeListFragment();
                currentFragment = fragment;
                break;
            case 6:
                fragment = new ChartFragment();
                currentFragment = fragment;
                break;
            case 7:
                fragment = new DeviceListFragment();
                currentFragment = fragment;
                break;
            case 8:
                currentFragment = new NfcReadFragment();
                if (nfcAdapter != null)
                    nfcAdapter.disableForegroundDispatch(Main_mybees.this);
                break;
            case 9:
                fragment = new WebViewFragment();
                currentFragment = fragment;
                break;
            case 10:
                fragment = new ProfileSettingsFragment();
                currentFragment = fragment;
                break;
            case 11:
                fragment = new NotificationFragment();
                currentFragment = fragment;
                break;


        }

        // The Handler binds to the calling thread's looper, the main thread here, so the fragment
        // swap runs there 400 ms after closeDrawer was called.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Main_mybees.this.showCurrentFragment();
            }
        }, 400);
    }

    /**
     * Pops the whole back stack, then replaces content_frame with currentFragment. commit throws
     * IllegalStateException once the activity's state has been saved, so the replace is retried
     * with commitAllowingStateLoss, and a second failure is dropped.
     */
    void showCurrentFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if (currentFragment != null) {
            try {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception ignored) {

            }
            try {
                fragmentManager.beginTransaction().replace(R.id.content_frame, currentFragment).commit();
            } catch (Exception ignored) {
                try {
                    fragmentManager.beginTransaction().replace(R.id.content_frame, currentFragment).commitAllowingStateLoss();
                } catch (Exception ignoredInner) {
                }
            }
        }

    }

    /**
     * Shows a progress dialog, asks the server to unlink, and on success wipes both preference
     * stores and moves to Wizard_Activity, finishing this activity. On failure, cancel leads to
     * onCancelled, which only dismisses the dialog and shows a connection error; the preferences
     * stay as they were.
     */
    private class DeviceUnlinkTask extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * Created with the activity's context when the task object is constructed, on the main
         * thread, and shown in onPreExecute.
         */
        ProgressDialog dialog = new ProgressDialog(Main_mybees.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getString(R.string.progress));
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(Boolean[] params) {
            try {
                ApiClient apiClient = new ApiClient(Main_mybees.this);
                apiClient.unlinkDevice(null, !getSharedPreferences("EVVARIA", MODE_PRIVATE).getBoolean("isAuthorized", false));
            } catch (IOException | TimeoutException | JSONException | NullPointerException ex) {
                cancel(true);
                ex.printStackTrace();
            }
            // After cancel(true), the returned value is discarded: AsyncTask calls onCancelled
            // rather than onPostExecute.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Both the default preferences and the "EVVARIA" file are cleared, so the wizard
            // starts with no stored user, token flag or locale.
            PreferenceManager.getDefaultSharedPreferences(Main_mybees.this).edit().clear().apply();
            getSharedPreferences("EVVARIA", MODE_PRIVATE).edit().clear().apply();
            startActivity(new Intent(Main_mybees.this, Wizard_Activity.class));
            overridePendingTransition(R.anim.fade_in,
                    R.anim.fade_out);
            finish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dialog.dismiss();
            Toast.makeText(Main_mybees.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The order of steps matters. The animation starts first and sets switchingUser. The locale is
     * changed before the titles are reloaded so they come back in the new user's language. The new
     * user's profile is copied into "EVVARIA" before SyncTask reads it. The position swap in
     * userList happens only when the animation ends.
     */
    private void switchToUser(AccountEntry user) {
        animateUserSwitch(user);

        setLocale(accountManager.getUserData(user.getAccount(), "locale_id"));
        Main_mybees.selectedPosition = 1;
        Main_mybees.menuTitles = getResources().getStringArray(R.array.menu_array);
        // The current adapter reads the static menuTitles on each getView call, so this redraw
        // shows the reloaded strings before setupMenuAdapter replaces the adapter a few lines
        // below.
        Main_mybees.menuAdapter.notifyDataSetChanged();
        Main_mybees.logoutText.setText(getString(R.string.logout));
        getSupportActionBar().setTitle(Main_mybees.menuTitles[0]);
        SharedPreferences sharedPreferences = getSharedPreferences("EVVARIA", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Binds the selected account's "bearer" token through AccountHelper before the SyncTask
        // below runs.
        AccountHelper.bindAccountToken(accountManager, user.getAccount(), "bearer", this);
        editor.putString("locale_id", accountManager.getUserData(user.getAccount(), "locale_id"));

        editor.putString("timezone_id", accountManager.getUserData(user.getAccount(), "timezone_id"));
        editor.putString("firstname", accountManager.getUserData(user.getAccount(), "firstname"));
        editor.putString("lastname", accountManager.getUserData(user.getAccount(), "lastname"));
        // Only this last put calls apply(), but the five puts share one editor, so all of them are
        // saved together.
        editor.putString("user", user.getAccount().name).apply();

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Clears the back stack and shows HomeFragment directly, matching selectedPosition = 1 set
        // above.
        fragmentManager.beginTransaction().replace(R.id.content_frame, new HomeFragment()).commit();
        menuCollapsed = true;
        userSwitcher.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp));
        setupMenuAdapter();
        drawerList.setAdapter(menuAdapter);

        try {
            new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        } catch (Exception e) {
        }
    }

    /**
     * A temporary TextView copy of the tapped small avatar is added to drawerContainer at that
     * avatar's on-screen spot. It moves and grows 1.6 times onto the main photo while the main
     * photo and cover fade out, and the tapped slot grows from zero showing the current user's
     * initial. When the animation ends, the copy is removed and the header shows the new user.
     */
    private void animateUserSwitch(final AccountEntry user) {
        final TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setBackground(getResources().getDrawable(R.drawable.backg_profile));

        final Rect textDimensions = new Rect();
        final Rect startPosition = new Rect();
        final Point globalPoint = new Point();

        // 25 dp converted to pixels; at a density of 2.0 this is 50 px, subtracted from each
        // global y below.
        final int topAdjustment = (int) (25 * displayDensity);
        TextView currentTextView;
        // Position 1 is shown by the second avatar; any other value here, in practice 2, uses the
        // third.
        if (user.getPosition() == 1)
            currentTextView = userPhotoView2;
        else
            currentTextView = userPhotoView3;

        // Fills textDimensions with the avatar's visible bounds and globalPoint with its top-left
        // in window coordinates, which place the copy via margins.
        currentTextView.getGlobalVisibleRect(textDimensions, globalPoint);
        textView.setText(currentTextView.getText());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(currentTextView.getWidth(),
                currentTextView.getHeight());
        lp.setMargins(globalPoint.x, globalPoint.y - topAdjustment, 0, 0);
        drawerContainer.addView(textView, lp);
        // The tapped slot at once takes the outgoing user's initial, because that user moves into
        // the slot when the animation ends.
        currentTextView.setText(((String) currentUser.getTitle().subSequence(0, 1)).toUpperCase());

        userPhotoView1.getGlobalVisibleRect(startPosition);
        // This centres the moving avatar on the main photo. For example, with a start rect from
        // 100 to 220 and a copied view 80 px high, the adjustment is (120 - 80) / 2 = 20 px
        // on both axes.
        int verticalAdjustment = (startPosition.bottom - startPosition.top - (textDimensions.bottom - textDimensions.top)) / 2;
        startPosition.offset(verticalAdjustment, verticalAdjustment - topAdjustment);
        textDimensions.offset(0, -topAdjustment);

        // In right-to-left layouts, both left edges move by the screen width minus the panel width
        // from ScreenUtils; for example 1080 − 840 shifts them 240 px.
        if (ScreenUtils.isRightToLeft()) {
            int diff = resources.getDisplayMetrics().widthPixels - ScreenUtils.getPanelWidth(resources);
            textDimensions.left -= diff;
            startPosition.left -= diff;
        }

        // All eight animators play together: the copy's X, Y and scale, the fades of the main
        // photo and cover, and the tapped slot's scale-in.
        AnimatorSet animation = new AnimatorSet();
        animation.play(ObjectAnimator.ofFloat(textView, View.X, textDimensions.left, startPosition.left))
                .with(ObjectAnimator.ofFloat(textView, View.Y, textDimensions.top, startPosition.top))
                .with(ObjectAnimator.ofFloat(textView, View.SCALE_X, 1.0f, 1.6f))
                .with(ObjectAnimator.ofFloat(textView, View.SCALE_Y, 1.0f, 1.6f))
                .with(ObjectAnimator.ofFloat(userPhotoView1, View.ALPHA, 1.0f, 0.0f))
                .with(ObjectAnimator.ofFloat(userCoverView, View.ALPHA, 1.0f, 0.0f))
                .with(ObjectAnimator.ofFloat(currentTextView, View.SCALE_X, 0.0f, 1.0f))
                .with(ObjectAnimator.ofFloat(currentTextView, View.SCALE_Y, 0.0f, 1.0f));
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addListener(new AnimatorListenerAdapter() {

            // Cancelling runs the same cleanup as finishing, so the temporary view is removed and
            // switchingUser is cleared either way.
            @Override
            public void onAnimationCancel(Animator animator) {
                onAnimationEnd(animator);
            }

            @Override
            @SuppressLint("NewApi")
            public void onAnimationEnd(Animator animator) {
                userPhotoView1.setAlpha(1.0f);
                Main_mybees.this.setUserInitial(((String) user.getTitle().subSequence(0, 1)).toUpperCase());
                drawerContainer.removeView(textView);
                setMailText(user.getTitle());
                setNameText(user.getName());
                userCoverView.setAlpha(1.0f);

                // Positions are swapped: the outgoing user takes the tapped user's slot and the
                // tapped user becomes 0. For example, with A at 0 and B at 2, tapping B leaves B
                // at 0 and A at 2, so the third avatar's listener now finds A.
                currentUser.setPosition(user.getPosition());
                user.setPosition(0);
                currentUser = user;
                drawerLayout.closeDrawer(navigationDrawer);
                switchingUser = false;
            }
        });
        // Set before start() so both switcher listeners ignore taps for the whole 500 ms.
        switchingUser = true;
        animation.start();
    }

    /**
     * Changes the locale in this activity's shared Resources configuration. Strings fetched
     * afterwards come in the new language, but text already set on views stays until it is set
     * again, which is why callers reload menuTitles and the logout label afterwards.
     */
    private void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Registered in onCreate with LocalBroadcastManager for the "cheange_connetion" action, so
     * only in-process local broadcasts reach it. Every broadcast that finds a connected network
     * starts a new SyncTask with true.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        public boolean isOnline(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnected());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isOnline(context)) {
                online = true;

                try {
                    new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                } catch (Exception e) {
                }
            } else {
                online = false;
            }
        }
    }

    /**
     * QUEUE_FLUSH drops any utterance still queued or playing before speaking this text.
     */
    private void speak(String text) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Obtains pushManager from the application and registers a callback whose two methods are
     * shown here: a starts a SyncTask with true (unlink, then link), and b starts one with false
     * (unlink only). Only the call in a is wrapped in a try. pushManager.a() is called after the
     * callback is in place.
     */
    void initPushAndSync(Application application) {
        pushManager = com.c.a.d_2.a(application);
        pushManager.a(new com.c.a.b_2() {

            @Override
            public void a() {
                try {

                    new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);

                } catch (Exception e) {
                }
            }

            @Override
            public void b() {
                new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });

        pushManager.a();
    }

    /**
     * getChildAt counts visible child views, not adapter positions. The loop runs from 1 to count
     * - 2 to skip the header (0) and the footer (last): with 11 menu rows, count is 13 and i goes
     * 1 to 11. If a child is not laid out, the null row throws, and selectItem swallows that.
     */
    public void highlightMenuItem(ListView listView, int position) {
        for (int i = 1; i < listView.getCount() - 1; i++) {
            View row = listView.getChildAt(i);
            ((ImageView) row.findViewById(R.id.imageView1)).setColorFilter(ContextCompat.getColor(this, R.color.grigioscuro));
            ((TextView) row.findViewById(R.id.textView1)).setSelected(false);
        }

        View row = listView.getChildAt(position);
        ((ImageView) row.findViewById(R.id.imageView1)).setColorFilter(ContextCompat.getColor(this, R.color.bludone));
        ((TextView) row.findViewById(R.id.textView1)).setSelected(true);

    }

    // Add an AccountEntry to the Navigation Drawer
    public void addAccountEntry(AccountEntry entry) {
        // Positions are handed out in insertion order (0, 1, 2, ...). Position 0 is always the
        // active user; findUserAtPosition and the switcher listeners rely on this numbering.
        entry.setPosition(userList.size());
        // The insertion order is also the position order, so the list and the positions always
        // agree after a load.
        userList.add(entry);
        updateUserInitials();
    }

    public void setUserInitial(String initial) {
        userPhotoView1.setText(initial);
    }

    public void setSecondUserInitial(String initial) {
        userPhotoView2.setText(initial);
    }

    public void setThirdUserInitial(String initial) {
        userPhotoView3.setText(initial);
    }

    public void setMailText(String mail) {
        mailText.setText(mail);
    }

    public void setNameText(String name) {
        nameText.setText(name);
    }

    //loadAccounts retrieve the account list from AccountManager.
    //if the AccountManager has fewer accounts than sqlite, copy them from sqlite first
    public void loadAccounts() {
        // Reads the stored accounts of this type and the legacy user_bee rows, ordered by their
        // "first" column descending. userList and switcherUserList are replaced with empty lists
        // before rebuilding.
        Account[] accounts = accountManager.getAccountsByType("it.evvaria.activity");
        SQLiteDatabase sqlite_db = databaseHelper.getReadableDatabase();
        Cursor c = sqlite_db.rawQuery("Select * from user_bee  ORDER BY first DESC", null);
        userList = new LinkedList<>();
        switcherUserList = new ArrayList<>();
        // Both small avatars start hidden; the loop below shows one for each extra account found.
        userPhotoView2.setVisibility(View.INVISIBLE);
        userPhotoView3.setVisibility(View.INVISIBLE);
        for (Account ac : accounts) {
            if (ac.name.equals(getSharedPreferences("EVVARIA", MODE_PRIVATE).getString("user", ""))) {

                List<Account> list;

                // Arrays.asList returns a view backed by the array, so the swap reorders accounts
                // itself. If the active user is the third account, it becomes accounts[0] and the
                // old first account moves to index 2.
                list = Arrays.asList(accounts);
                // Move the active account to the front of the array
                Collections.swap(list, 0, list.indexOf(ac));
                break;
            }
        }
        // The legacy rows are copied when AccountManager has no accounts or has fewer than the
        // table. Each row becomes an account named by its email, with its token stored as
        // "bearer", and the account list is then read again. The table is emptied at the end of
        // this method, so later calls find no rows to copy.
        if (accounts.length == 0 || c.getCount() > accounts.length) {
            if (c.moveToFirst()) {
                do {
                    Account account = new Account(c.getString(c.getColumnIndex("email")), "it.evvaria.activity");
                    accountManager.addAccountExplicitly(account, null, null);
                    accountManager.setAuthToken(account, "bearer", c.getString(c.getColumnIndex("token")));
                    AccountHelper.storeAccountData(accountManager, account, c);

                } while (c.moveToNext());
            }
            accounts = accountManager.getAccountsByType("it.evvaria.activity");
        }
        c.close();
        int i = 0;
        // The first account becomes the current user and fills the header. The second shows the
        // second avatar, and every later one shows the third.
        for (Account ac : accounts) {
            // i++ in the argument list means i is already 1 for the first entry. The branch below
            // therefore treats the first entry as the current user, the second as photo 2, and
            // every later one as photo 3.
            AccountEntry accountEntry = new AccountEntry(getResources(), accountManager.getUserData(ac, "firstname") + " " + accountManager.getUserData(ac, "lastname"), ac.name, ac.name.subSequence(0, 1).toString().toUpperCase(), R.color.bludone, i++, ac);
            addAccountEntry(accountEntry);
            if (i == 1) {
                setMailText(accountEntry.getTitle());
                setNameText(accountEntry.getName());
                currentUser = accountEntry;
            } else {
                if (i == 2)
                    userPhotoView2.setVisibility(View.VISIBLE);
                else
                    userPhotoView3.setVisibility(View.VISIBLE);
            }
        }

        // accounts[0] is the active account after the swap, or the first account in
        // AccountManager's order after a copy. onCreate wraps this whole method in a try, so a
        // failure here is only logged.
        AccountSyncHelper.syncAccounts(this);
        AccountHelper.attachAccount(accountManager, accounts[0], this);
        // Emptying user_bee makes the copy above run once: afterwards the table has no rows to
        // compare against.
        databaseHelper.getWritableDatabase().execSQL("Delete from user_bee");

    }

    /**
     * Casts the application to CynoDexApplication, so this only works when that class is the app's
     * Application.
     */
    public void refreshApplicationData() {
        ((CynoDexApplication) (Main_mybees.this.getApplication())).syncAll();
    }

    /**
     * The switch falls through: with three or more entries the default case sets the third
     * initial, then the second, then the first; with two, the second and first; with one, only the
     * first. It relies on positions 0 to size - 1 all being present.
     */
    public void updateUserInitials() {

        int size = userList.size();
        switch (size) {
            case 0:
                break;
            default:
                setThirdUserInitial(findUserAtPosition(2).getTitle().substring(0, 1).toUpperCase());
            case 2:
                setSecondUserInitial(findUserAtPosition(1).getTitle().substring(0, 1).toUpperCase());
            case 1:
                setUserInitial(findUserAtPosition(0).getTitle().substring(0, 1).toUpperCase());
                break;
        }
    }

    /**
     * Replaces the drawer's adapter with account rows: one row per other user, plus an "add" row
     * while there are fewer than two others. For example, one other user gives two rows (that user
     * and "add"), and two give exactly two rows with no "add" row.
     */
    public void showUserSwitcherList() {
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                if (switcherUserList.size() < 2)
                    return switcherUserList.size() + 1;
                else
                    return switcherUserList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // A new row is inflated on every call; convertView is not reused.
                View view = LayoutInflater.from(Main_mybees.this).inflate(R.layout.row_multiuser, null);
                TextView textView1 = (TextView) view.findViewById(R.id.textView1);
                TextView textView2 = (TextView) view.findViewById(R.id.textView2);
                ImageView imageView1 = (ImageView) view.findViewById(R.id.imageView1);
                Button deleteButton = (Button) view.findViewById(R.id.imageButton_delete);
                View.OnClickListener listener;
                // The "add" row is always the last row and exists only while fewer than two other
                // users are listed.
                if (position == switcherUserList.size() && switcherUserList.size() < 2) {

                    textView2.setVisibility(View.GONE);
                    textView1.setText(R.string.add);
                    imageView1.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_add_grey600_24dp));
                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent accountIntent = new Intent(Main_mybees.this, LoginActivity_BEE.class);
                            accountIntent.putExtra("from_menu", true);
                            // Request code 500 is handled in onActivityResult, which reloads the
                            // accounts and returns to the home screen.
                            startActivityForResult(accountIntent, 500);
                        }
                    };

                } else {

                    textView2.setVisibility(View.VISIBLE);
                    textView2.setText(switcherUserList.get(position).getTitle().subSequence(0, 1).toString().toUpperCase());
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            final ProgressDialog dialog = new ProgressDialog(Main_mybees.this);
                            dialog.setMessage(getString(R.string.progress));
                            dialog.show();

                            // After the account is removed, the list is rebuilt 500 ms later:
                            // loadAccounts renumbers userList, the switcher list is refilled from
                            // positions 1 and 2, and the dialog is dismissed there. An exception
                            // from removeAccount is ignored.
                            try {

                                AccountHelper.removeAccount(accountManager, switcherUserList.get(position).getAccount());


                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadAccounts();
                                        switcherUserList = new ArrayList<>();

                                        if (userList.size() >= 2) {
                                            switcherUserList.add(findUserAtPosition(1));
                                        }
                                        if (userList.size() == 3) {
                                            switcherUserList.add(findUserAtPosition(2));
                                        }
                                        notifyDataSetChanged();
                                        dialog.dismiss();

                                    }

                                }, 500);
                            } catch (Exception e) {
                                //Do nothing. Safe Catch
                            }

                        }
                    });
                    // Row 0 is the user at position 1 and row 1 the user at position 2, so the two
                    // shared listeners below line up with the rows.
                    imageView1.setImageDrawable(switcherUserList.get(position).getIcon());
                    textView1.setText(switcherUserList.get(position).getTitle());
                    if (position == 0)
                        listener = firstUserClickListener;
                    else
                        listener = secondUserClickListener;
                }
                view.setOnClickListener(listener);

                return view;
            }
        };
        drawerList.setAdapter(adapter);
    }



    /**
     * Builds the drawer menu adapter over menuTitles, picking each row's icon by row index and
     * tinting the row where row + 1 equals selectedPosition. When "isAuthorized" is true, the
     * adapter is replaced by a single row that is always GONE, so the drawer shows no menu items.
     */
    public void setupMenuAdapter() {
        Main_mybees.menuAdapter = new ArrayAdapter<String>(this, R.layout.rowmainmenu, R.id.textView1, menuTitles) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                ImageView image = (ImageView) view.findViewById(R.id.imageView1);
                TextView textview = (TextView) view.findViewById(R.id.textView1);
                // The static menuTitles is read on every call rather than the array given to the
                // constructor, so reassigning menuTitles and calling notifyDataSetChanged is
                // enough to show retranslated titles.
                textview.setText(menuTitles[position]);
                // For example, selectedPosition 3 tints row 2, the third menu row.
                if ((position + 1) == selectedPosition) {
                    image.setColorFilter(ContextCompat.getColor(Main_mybees.this, R.color.bludone));
                    textview.setSelected(true);
                } else {
                    image.setColorFilter(ContextCompat.getColor(Main_mybees.this, R.color.grigioscuro));
                    textview.setSelected(false);
                }

                switch (position) {
                    case 0:
                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_home_grey600_24dp));
                        break;
                    case 1:
                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_arnia_grey600_24dp));
                        break;
                    case 2:
                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_bees_grey600_24dp));
                        break;
                    case 3:
                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_place_grey600_24dp));
                        break;
                    case 4:

                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_public_grey600_24dp));
                        break;
                    case 5:
                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_chart_histogram_white_24dp));
                        return view;
                    case 6:
                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.devices));
                        break;
                    // Row 7 is list position 8, the same position the click listeners check. The
                    // NFC state is read on every getView, so the row dims to 0.3 and is disabled
                    // whenever no adapter exists or NFC is off, and it becomes usable again on the
                    // next redraw.
                    case 7:

                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_nfc_grey600_24dp));
                        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
                        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
                        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
                            view.setAlpha(.3f);
                            view.setEnabled(false);
                            return view;
                        }
                        view.setAlpha(1f);
                        view.setEnabled(true);
                        return view;
                    case 8:
                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_search_grey600_24dp));
                        break;
                    case 9:
                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_person_grey600_24dp));
                        break;
                    case 10:
                        image.setImageDrawable(ContextCompat.getDrawable(Main_mybees.this, R.drawable.ic_notifications_grey600_24dp));
                        break;
                    default:
                        return view;
                }
                view.setAlpha(1f);

                return view;
            }

        };

        // This branch throws away the adapter built above and puts the single hidden row in its
        // place.
        if (getSharedPreferences("EVVARIA", MODE_PRIVATE).getBoolean("isAuthorized", false)) {
            String[] items = {""};
            menuAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // User super class to create the View
                    View v = super.getView(position, convertView, parent);
                    v.setVisibility(View.GONE);
                    return v;
                }
            };
        }
    }

    /**
     * Three request codes are handled. 1000 goes to the fragment now in content_frame. 500 is an
     * account added from the switcher. 1001 is a speech recognizer result. The fade transition is
     * applied after every result, whatever its code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // WifiBeeFragment's location settings dialog answers the activity; the fragment shown
        // takes the answer.
        Fragment shown = getFragmentManager().findFragmentById(R.id.content_frame);
        if (requestCode == 1000 && shown != null)
            shown.onActivityResult(requestCode, resultCode, data);
        overridePendingTransition(R.anim.fade_in,
                R.anim.fade_out);
        if (requestCode == 500) {
            if (resultCode == RESULT_OK) {
                // This repeats the switchToUser reset without the animation: accounts reloaded,
                // menu rebuilt, sync started, locale taken from the stored "locale_id", titles
                // reloaded and HomeFragment shown.
                loadAccounts();
                menuCollapsed = true;
                setupMenuAdapter();
                drawerList.setAdapter(menuAdapter);
                try {
                    new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                } catch (Exception e) {
                }
                userSwitcher.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_drop_down_black_24dp));
                drawerList.setAdapter(menuAdapter);
                // Applied before menuTitles is reloaded two lines down, so the titles come back in
                // the stored language.
                setLocale(getSharedPreferences("EVVARIA", MODE_PRIVATE).getString("locale_id", ""));
                selectedPosition = 1;
                menuTitles = getResources().getStringArray(R.array.menu_array);
                menuAdapter.notifyDataSetChanged();
                logoutText.setText(getString(R.string.logout));
                getSupportActionBar().setTitle(menuTitles[0]);
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.content_frame, new HomeFragment())
                        .commit();

            }
        }

        // A failed recognition maps each recognizer error code to a short toast. Any other code,
        // such as a cancelled recognition, returns without a message.
        if (requestCode == 1001) {
            if (resultCode != RESULT_OK) {
                String msg;
                if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
                    msg = "Audio Error";
                } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
                    msg = "Client Error";
                } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
                    msg = "Network Error";
                } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
                    msg = "No Match";
                } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
                    msg = "Server Error";
                } else {
                    return;
                }
                showToast(msg);
            } else {

                final ArrayList<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                if (!results.isEmpty()) {
                    // Only the first, best-ranked result is used. If it contains "search", every
                    // occurrence is replaced by a space and the rest is sent as a web search:
                    // "search bees" becomes "  bees".
                    if (results.get(0).contains("search")) {

                        String stringToSearch = results.get(0).replace("search", " ");

                        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                        intent.putExtra(SearchManager.QUERY, stringToSearch);
                        startActivity(intent);
                    } else {

                        // Any other phrase is shown, then sent to the server with sendSttCommand.
                        // On a -5 status the error is shown and spoken. In every case the phrase
                        // and the "done" string are queued to speak after it. A failed request
                        // cancels the task, so onPostExecute and its speech are skipped.
                        Toast.makeText(Main_mybees.this, results.get(0), Toast.LENGTH_LONG).show();
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                            JSONObject response;

                            @Override
                            protected Void doInBackground(Void... voids) {

                                ApiClient apiClient = new ApiClient(Main_mybees.this);
                                try {
                                    response = apiClient.sendSttCommand(results.get(0));


                                } catch (TimeoutException | JSONException | IOException | ClassCastException e) {
                                    e.printStackTrace();
                                    cancel(true);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                try {

                                    if (response.getInt("status") == -5) {
                                        Toast.makeText(Main_mybees.this, response.getString("error"), Toast.LENGTH_LONG).show();
                                        speak(getResources().getString(R.string.error_speak));
                                    }
                                    textToSpeech.speak(results.get(0), TextToSpeech.QUEUE_ADD, null);
                                    textToSpeech.speak(getString(R.string.done_s), TextToSpeech.QUEUE_ADD, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            protected void onCancelled() {
                                super.onCancelled();
                                Toast.makeText(Main_mybees.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
                            }

                        };
                        // execute() uses the serial executor, so this command waits behind any
                        // AsyncTask already running on it.
                        task.execute();
                    }
                }

            }
        }
    }

    /**
     * The order follows the dependencies: sign-in client and push-token registration first, then
     * the locale before any string is read, the drawer views before loadAccounts and the menu, and
     * finally the click handlers and the first selectItem.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final SharedPreferences sharedPreferences = getSharedPreferences("EVVARIA", MODE_PRIVATE);


        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        apiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        apiClient.connect();

        accountManager = AccountManager.get(this);
        // When Firebase supplies the push token, it is sent with linkDevice on a plain thread. The
        // "pushtoken" flag is stored in the default preferences, not in "EVVARIA", and only after
        // the call returns without an exception.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                final String pushToken = instanceIdResult.getToken();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient apiClient = new ApiClient(Main_mybees.this);
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Main_mybees.this);

                        try {
                            apiClient.linkDevice(pushToken, !getSharedPreferences("EVVARIA", MODE_PRIVATE).getBoolean("isAuthorized", false));
                            sharedPreferences.edit().putBoolean("pushtoken", true).apply();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        displayDensity = metrics.density;


        userList = new LinkedList<>();
        switcherUserList = new ArrayList<>();
        // "max" serves as the default so a missing key can be told apart from a stored locale;
        // setLocale runs only when one was saved.
        if (!sharedPreferences.getString("locale_id", "max").equals("max")) {
            setLocale(sharedPreferences.getString("locale_id", ""));
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        defaultTitle = getTitle();
        currentTitle = defaultTitle;
        menuTitles = getResources().getStringArray(R.array.menu_array);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        navigationDrawer = (RelativeLayout) findViewById(R.id.navigation_drawer);

        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_drawer, drawerList, false);
        footerView = (ViewGroup) getLayoutInflater().inflate(R.layout.footer, drawerList, false);
        logoutText = (TextView) footerView.findViewById(R.id.textView1);
        // Passing false makes the header and footer non-selectable. The header therefore takes
        // list position 0, and menu rows start at 1.
        drawerList.addHeaderView(header, null, false);
        drawerList.addFooterView(footerView, null, false);
        drawerContainer = (RelativeLayout) header.findViewById(R.id.drawer);
        mailText = (TextView) header.findViewById(R.id.textView_mail);
        nameText = (TextView) header.findViewById(R.id.textView_name);
        userPhotoView1 = (TextView) header.findViewById(R.id.user_photo);
        userPhotoView2 = (TextView) header.findViewById(R.id.user_photo_2);
        userPhotoView3 = (TextView) header.findViewById(R.id.user_photo_3);
        userCoverView = (ImageView) header.findViewById(R.id.user_cover);
        userSwitcher = (ImageButton) header.findViewById(R.id.user_switcher);
        initPushAndSync(getApplication());
        String permission = "android.permission.READ_PHONE_STATE";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int granted = checkSelfPermission(permission);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                // Request code 30 is used here; the result is not handled in this class.
                requestPermissions(new String[]{permission}, 30);
            }
        }
        databaseHelper = new DatabaseHelper(this);
        try {
            loadAccounts();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RelativeLayout relativeLayout2 = (RelativeLayout) footerView.findViewById(R.id.relativeLayout2);
        userPhotoView2.setOnClickListener(firstUserClickListener);
        userPhotoView3.setOnClickListener(secondUserClickListener);
        if (!sharedPreferences.getString("user", "").equals("")) {
            mailText.setText(sharedPreferences.getString("user", ""));
            if (!sharedPreferences.getString("name", "").contains("null"))
                nameText.setText(sharedPreferences.getString("name", ""));
        }
        // Whatever the branch above wrote, the name shown is the stored first and last name joined
        // by a space, and the next line sets the mail to the stored user.
        nameText.setText(String.format("%s %s", sharedPreferences.getString("firstname", ""), sharedPreferences.getString("lastname", "")));

        mailText.setText(sharedPreferences.getString("user", ""));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bludone)));

        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        textToSpeech = new TextToSpeech(this, this);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // FLAG_ACTIVITY_SINGLE_TOP makes a discovered tag reach this running instance through
        // onNewIntent instead of creating a new activity.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Toggles the drawer list between the account switcher and the menu. When returning to the
        // menu, the item listener is set again with the same NFC check, except that it returns
        // silently, with no toast, on devices that have no NFC feature.
        userSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (menuCollapsed) {
                    userSwitcher.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_up_black_24dp));
                    menuCollapsed = false;
                    switcherUserList = new ArrayList<>();

                    // With three users, the switcher holds positions 1 and 2; with two, only
                    // position 1.
                    if (userList.size() >= 2) {
                        switcherUserList.add(findUserAtPosition(1));
                    }
                    if (userList.size() == 3) {
                        switcherUserList.add(findUserAtPosition(2));
                    }
                    showUserSwitcherList();
                } else {
                    menuCollapsed = true;
                    userSwitcher.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp));
                    drawerList.setAdapter(menuAdapter);
                    drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {

                            // the NFC item (position 8) only opens when NFC is available and enabled
                            if (position == 8) {
                                NfcAdapter nfcAdapter;
                                NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
                                nfcAdapter = nfcManager.getDefaultAdapter();
                                PackageManager packageManager = view.getContext().getPackageManager();
                                if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
                                    if (packageManager.hasSystemFeature(
                                            PackageManager.FEATURE_NFC)) {
                                        Toast.makeText(getApplicationContext(),
                                                R.string.nfc_enable, Toast.LENGTH_LONG).show();
                                        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                    }
                                    return;
                                }
                            }
                            selectItem(position);


                        }

                    });
                }
            }
        });
        setupMenuAdapter();
        drawerList.setAdapter(menuAdapter);
        // Signs out of Google and Facebook, ignoring any failure. It then removes every account of
        // this type, empties the widgets table, and starts DeviceUnlinkTask, which clears
        // preferences and opens the wizard only if the unlink succeeds.
        relativeLayout2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Auth.GoogleSignInApi.signOut(apiClient);
                } catch (Exception e) {
                    // do nothing

                }
                try {
                    com.facebook.login.LoginManager.getInstance().logOut();
                } catch (Exception e) {
                    // do nothing

                }

                // Every account of this type is removed before the unlink call. The
                // DeviceUnlinkTask that follows still reads the EVVARIA preferences, which are
                // cleared only after it finishes.
                for (Account acc : accountManager.getAccountsByType("it.evvaria.activity")) {
                    AccountHelper.removeAccount(accountManager, acc);

                }

                // The widgets table is emptied here, before the unlink result is known.
                databaseHelper.getWritableDatabase().execSQL("Delete from widgets");
                new DeviceUnlinkTask().execute();


            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_close, R.string.drawer_close) {
            // While the drawer is open, the bar shows the activity's original title; on close it
            // goes back to currentTitle, which setTitle keeps up to date.
            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(defaultTitle);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getSupportActionBar().setTitle(currentTitle);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        connectivityReceiver = new ConnectivityReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver,
                new IntentFilter("cheange_connetion"));

        drawerList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // the NFC item (position 8) only opens when NFC is available and enabled
                if (position == 8) {
                    NfcAdapter nfcAdapter;
                    NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
                    nfcAdapter = nfcManager.getDefaultAdapter();
                    PackageManager packageManager = view.getContext().getPackageManager();
                    if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
                        if (packageManager.hasSystemFeature(
                                PackageManager.FEATURE_NFC)) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.nfc_enable, Toast.LENGTH_LONG).show();
                            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    R.string.nfc_unavailable, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                }
                selectItem(position);
            }


        });
        // On a recreate, FragmentManager restores the fragment that was shown, so the home item is
        // selected only on a fresh start.
        if (savedInstanceState == null) {
            selectItem(1);
        }

    }


    @Override
    public void setTitle(CharSequence title) {
        // Stored so that onDrawerClosed can put this title back.
        currentTitle = title;
        getSupportActionBar().setTitle(currentTitle);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With back-stack entries, the drawer icon is swapped for the up arrow.
        // ActionBarDrawerToggle.onOptionsItemSelected then returns false, so the home tap pops the
        // stack in onOptionsItemSelected.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public void onInit(int status) {
        // The voice output uses the device's default locale; when that language is missing or
        // unsupported, no text is spoken.
        if (status == TextToSpeech.SUCCESS) {
            int result;
            result = textToSpeech.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Not supported
            } else {
                speak("");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the menu on each resume, so the NFC row's dimmed state and the tinted row are
        // rebuilt, for example after returning from the NFC settings screen.
        menuAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("linkdev", false);

    }

    /**
     * Each release step is wrapped so one failure does not stop the rest. The database close and
     * pushManager.b() share one try block, so if the close throws, b() is skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        apiClient.disconnect();
        try {
            databaseHelper.close();
            pushManager.b();

        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        if (textToSpeech != null) {
            try {
                textToSpeech.stop();
                textToSpeech.shutdown();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // No transaction in this class calls addToBackStack, so the stack has entries only when
        // other code adds them; with none, back finishes the activity.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            finish();
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStackImmediate();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The tag is kept in the static nfcTag, and the whole intent is passed to
        // NfcWriteFragment.handleTagIntent.
        nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcWriteFragment.handleTagIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // The home button hides the keyboard and pops one back-stack entry, then the item still
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            AppUtils.hideKeyboard(Main_mybees.this);
            getFragmentManager().popBackStackImmediate();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The body is empty and does not call super, so the base class's restore step does not run for
     * this activity.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
