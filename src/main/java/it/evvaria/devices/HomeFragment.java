/*
 * Shows the home dashboard: a honeycomb grid of scenario cells, a savings header and toolbar
 * badges, all filled from an API client. onCreateView wires the views and receivers and, when the
 * isAuthorized preference is false, starts ScenarioLoadTask and SavingTask. ScenarioLoadTask
 * stores its result in dashData and calls buildDashboard, which creates the cells and then calls
 * showLocationPrompt. dashData is shared state: the options-menu badges read it, counterReceiver
 * updates its counters, and dashUpdateReceiver patches single cells in place. Screens launched
 * from here report back through onActivityResult by request code, and most successful returns
 * reload the grid.
 */
package it.evvaria.devices;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.evvaria.activity.ConfigScenario_Activity;
import it.evvaria.activity.Create_Custom_Activity;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.New_Actuators_activity;
import it.evvaria.activity.R;
import it.evvaria.activity.Saving_activity;
import it.evvaria.activity.ScenarioDash_Activity;
import it.evvaria.activity.frozen.Frozen_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.location.services.Service_Position;
import it.evvaria.model.MSG_type;
import it.evvaria.model.SavingServiceBees;
import it.evvaria.model.Scenario_Dash;
import it.evvaria.utils.AppUtils;
import it.evvaria.utils.AutoResizeTextView;
import it.evvaria.utils.HoneycombLayout;
import it.evvaria.utils.ScenarioCell;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Acts as its own swipe-refresh listener and as the showcase listener, so both the pull gesture
 * and the end of each tutorial overlay call back into this instance.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, com.github.amlcurran.showcaseview.OnShowcaseEventListener {
    /**
     * While false, each branch of showLocationPrompt returns before building a snackbar.
     * ScenarioLoadTask.onPreExecute sets it to false before every load. Because it is static, one
     * value is shared by every instance of this fragment.
     */
    public static boolean     promptAllowed;
    /**
     * Frozen-mode tip. showFrozenTip creates it only while it is null; onConfigurationChanged
     * dismisses it and onPrepareOptionsMenu finishes it.
     */
    private uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt       tipPrompt;
    /**
     * Badge container of the notification menu item. It is set in onCreateOptionsMenu and shown or
     * hidden in onPrepareOptionsMenu from dashData's unread count.
     */
    private LinearLayout      notifBadgeLayout;
    /**
     * Collapsed in onCreateView and expanded by SavingTask when a fetch asks for the header
     * animation.
     */
    private AppBarLayout      appBar;

    /**
     * Builds the dashboard cells from the loaded scenario data.
     */
    void buildDashboard() {
        // One cell per scenario plus the leading add cell. For example, 4 scenarios give cellCount
        // 5: cell 0 is the add tile and cell i shows getData()[i-1]. dashData must already be
        // non-null when this runs.
        cellCount = dashData.getData().length + 1;
        // When either counter is positive, the menu is invalidated so that onPrepareOptionsMenu
        // can show the badges. Failures, such as a null activity, are swallowed.
        if (dashData.getAdditionalData().getUnreadNotifications() > 0 || dashData.getAdditionalData().getPendingActions() > 0) {
            try {
                getActivity().invalidateOptionsMenu();
            } catch (Exception ignore) {}
        }

        // A new helper is created on every build. buildGrid lays out cellCount cells in cellLayout
        // for the screen-size category, and the code below treats index 0 of getCells as the add
        // tile and index i as scenario i-1.
        cellBuilder = new HoneycombLayout(R.layout.cell_pat);
        cellBuilder.buildGrid(getActivity(), cellLayout, cellCount, AppUtils.getScreenSizeCategory(getActivity()));
        cells = cellBuilder.getCells();


        // One animation instance is shared and started on whichever cell is tapped, just before
        // its screen opens.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeouttasti);

        // The add tile has a fixed colour and icon, and its inner layout is hidden. Tapping it
        // opens the scenario configuration screen with request 11, and onActivityResult answers
        // RESULT_OK for that code with a grid reload.
        firstCell = cells.get(0);
        firstCell.setcolor(getResources().getColor(R.color.bludone));
        firstCell.setIcon(R.drawable.add_new, -1, null);
        firstCell.getChildAt(0).findViewById(R.id.relativeLayoutinterno).setVisibility(View.GONE);
        firstCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                firstCell.startAnimation(animation);
                Intent t = new Intent(getActivity(), ConfigScenario_Activity.class);
                startActivityForResult(t, 11);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }
        });
        // The hex tutorial runs only while tutorialhex is still true (its default) and
        // registrazione_done is true. It is posted 500 ms later, after the grid built above has
        // had a pass to lay out, so the ViewTarget can read the first cell's position.
        if(prefs.getBoolean("tutorialhex", true) && prefs.getBoolean("registrazione_done", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    com.github.amlcurran.showcaseview.targets.ViewTarget firstAction = new com.github.amlcurran.showcaseview.targets.ViewTarget(firstCell);
                    RelativeLayout.LayoutParams lps;
                    lps = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // The showcase button goes to the bottom right, with 15 px margins on the
                    // left, top and right and 85 px at the bottom.
                    int margin = 15;
                    lps.setMargins(margin, margin, margin, 85);
                    // This local variable shadows the showcase field, so the field stays null.
                    // When this first overlay hides, onShowcaseViewDidHide therefore sees null and
                    // shows the second tutorial step.
                    com.github.amlcurran.showcaseview.ShowcaseView showcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity(), true)
                            .setTarget(firstAction)
                            .setContentTitle(getString(R.string.add_title))
                            .setContentText(getString(R.string.add_case))
                            .setStyle(R.style.CustomShowcaseTheme2)
                            .setShowcaseEventListener(HomeFragment.this)
                            .build();
                    showcase.setButtonText(getString(R.string.next));
                    showcase.setButtonPosition(lps);
                }
            },500);
        }
        // Cell i shows data index i-1. Each cell's tag is set to the scenario id, which
        // dashUpdateReceiver later compares with incoming messages to find the cell to patch.
        for (int i = 1; i < cells.size(); i++) {
            final ScenarioCell cell = cells.get(i);
            final Scenario_Dash.Data data = dashData.getData()[i - 1];
            cell.setTag(data.getId());
            Scenario_Dash.Layout layout = data.getLayout();
            // Any exception while filling a cell is swallowed. That cell keeps whatever was set
            // before the failure, and the loop moves on to the next cell.
            try {
                // layout_type -1 selects the standard content layout with a tag badge, and -2
                // selects the two-line or extended layout. Any other value leaves the cell
                // unfilled and without a click handler.
                if (layout.getLayout_type() == -1) {
                    cell.setContentLayout(R.layout.cell_lay);
                    cell.setSubtitle(layout.getBg_color(), layout.getText());
                    TextView badge = (TextView) cell.findViewById(R.id.TextView_bdgtop);
                    badge.setText(layout.getTag_name());
                    // Counts over 99 are capped as text. For example, 120 gives "99+" and 7 gives
                    // "7".
                    cell.setBadgeText(String.valueOf(data.getNotifyCount() > 99 ? "99+" : data.getNotifyCount()));
                    // Builds a drawable name from the image file name: dashes become underscores
                    // and the last four characters are cut. For example, "air-con.png" becomes
                    // "p_air_con". The cut can use the original length because replace keeps the
                    // length the same. A name shorter than four characters throws, and the catch
                    // below absorbs it.
                    cell.setImage("p_" + layout.getImage().replace("-", "_").substring(0, layout.getImage().length() - 4));
                    // A null colour falls back to the grey resource. A malformed colour string
                    // makes parseColor throw, which the surrounding catch absorbs.
                    cell.setcolor(layout.getBg_color() == null ? getResources().getColor(R.color.grigio) : Color.parseColor(layout.getBg_color()));
                    // The first argument is the inverse of isEnabled. The GPS requirement and the
                    // user pause flag are passed as they are.
                    cell.applyState(!data.isEnabled(), data.isRequireGPS(), data.isPausedFromUser());
                    cell.setManual(data.isManualMode());
                    View.OnClickListener oc = new View.OnClickListener() {

                        public void onClick(View v) {
                            cell.startAnimation(animation);
                            Intent intent;
                            // Only a description exactly equal to "Custom Scenario" opens the
                            // custom editor, and every other scenario opens the scenario
                            // dashboard. Both routes pass the same extras and use request 20.
                            if (data.getDescription().equals("Custom Scenario")){
                                intent = new Intent(getActivity(), Create_Custom_Activity.class);
                                // The notification count is forwarded only while its badge view is
                                // actually shown on the cell.
                                if (v.findViewById(R.id.textView1).isShown()) {
                                    intent.putExtra("counter_notif", ((TextView) v.findViewById(R.id.textView1)).getText());
                                }
                                intent.putExtra("data", data);
                                intent.putExtra("color", cell.getColor());
                            } else{
                                intent = new Intent(getActivity(), ScenarioDash_Activity.class);
                                if (v.findViewById(R.id.textView1).isShown()) {
                                    intent.putExtra("counter_notif", ((TextView) v.findViewById(R.id.textView1)).getText());
                                }
                                intent.putExtra("data", data);
                                intent.putExtra("color", cell.getColor());
                            }
                            startActivityForResult(intent, 20);
                            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    };
                    cell.setOnClickListener(oc);

                } else if (layout.getLayout_type() == -2) {
                    // Uses the two-line layout when there is no extended layout or the cell's
                    // layout width is 170 or less. dashUpdateReceiver applies the inverse test to
                    // decide whether to repopulate the extended view.
                    if (data.getExtended_layout() == null || cell.getLayoutParams().width <= 170) {
                        cell.setContentLayout(R.layout.cell_lay_two);
                        cell.setBadgeText(String.valueOf(data.getNotifyCount() > 99 ? "99+" : data.getNotifyCount()));
                        final AutoResizeTextView nameText = (AutoResizeTextView) cell.findViewById(R.id.textView2);
                        nameText.setText(data.getName());
                        nameText.setMaxLines(2);
                        final AutoResizeTextView subtitleText = (AutoResizeTextView) cell.findViewById(R.id.textView1_bot);
                        subtitleText.setText(layout.getText());
                        subtitleText.setMaxLines(2);
                        cell.setcolor(layout.getBg_color() == null ? getResources().getColor(R.color.grigio) : Color.parseColor(layout.getBg_color()));
                        cell.setImage("p_" + layout.getImage().replace("-", "_").substring(0, layout.getImage().length() - 4));
                        cell.applyState(!data.isEnabled(), data.isRequireGPS(),data.isPausedFromUser());
                        cell.setManual(data.isManualMode());

                    }else {
                        // The extended layout is filled by setExtended_Lay from the data object
                        // alone, so none of the per-field setters of the other branch run here.
                        cell.setContentLayout(R.layout.cell_lay_three);
                        cell.setExtended_Lay(data);
                    }
                    // Tapping a -2 cell always opens the scenario dashboard with request 20,
                    // whatever the scenario's description.
                    cell.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            cell.startAnimation(animation);
                            Intent intent = new Intent(getActivity(), ScenarioDash_Activity.class);
                                if (v.findViewById(R.id.textView1).isShown()) {
                                    intent.putExtra("counter_notif", ((TextView) v.findViewById(R.id.textView1)).getText());
                                }
                            intent.putExtra("data", data);
                            intent.putExtra("color", cell.getColor());
                            startActivityForResult(intent, 20);
                            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    });
                }
            } catch (Exception ignore) {
        }
        }

        // Runs after every build, so each reload can be followed by a location prompt, subject to
        // promptAllowed.
        showLocationPrompt();
    }

    /**
     * Background task that fetches saving data from the API.
     */
    private class SavingTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Carries the API result from the background thread to onPostExecute. It stays null when
         * the call throws, and onPostExecute then returns without changing the header.
         */
        SavingServiceBees savingData;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                ApiClient api = new ApiClient(getActivity());
                savingData = api.getSavingServiceBees();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
            // The Boolean argument is passed through unchanged as animateHeader. It is true for
            // the first load, the refresh button and reconnection, and false for periodic and
            // swipe refreshes.
            return params[0];
        }

        @Override
        protected void onPostExecute(Boolean animateHeader) {
            super.onPostExecute(animateHeader);
            try {
                if (savingData == null)
                    return;
                // Formats with the default locale's grouping and at most two decimal places.
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);

                TextView title = (TextView) rootView.findViewById(R.id.textView21);
                title.setText(R.string.risp_ener);

                // Both figures come from the total saving divided by 1000. For example, a total of
                // 5000 gives 5 × 0.21 = 1.05, shown as "1.05€", and 5 × 0.8 = 4, shown as "- 4 Kg
                // CO₂" with the 2 as an HTML subscript.
                savingEuroText.setText(df.format(savingData.getData().getTotalSaving() / 1000f * 0.21) + "€");
                co2Text.setText(Html.fromHtml("-" + String.format(" %s", df.format(savingData.getData().getTotalSaving() / 1000f * 0.8)) + " Kg CO<sub>2</sub>"));

                TextView co2Label = (TextView) rootView.findViewById(R.id.textView_co2_details);
                co2Label.setText(Html.fromHtml(HomeFragment.this.getString(R.string.co2) + "<sub>2</sub>"));

                // The details button is rebound after each successful fetch, so it opens the
                // savingData of the latest task that reached this point.
                rootView.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSavingDetails(savingData);
                    }
                });

                // Only fetches started with true expand the app bar and replay the circular
                // reveal. Periodic and swipe refreshes update the text without moving the header.
                if (animateHeader) {
                    appBar.setExpanded(true);
                    animateHeaderReveal();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Launches the Saving details screen with the current savings data.
     */
    public void openSavingDetails(SavingServiceBees data) {
        // Request 7 has no branch in onActivityResult, so returning from this screen only applies
        // the fade transition.
        Intent i = new Intent(getActivity(), Saving_activity.class);
        i.putExtra("data", data);
        startActivityForResult(i, 7);
    }

    /**
     * Checks whether the device's location is available and prompts the user to
     * activate it if necessary.
     * Detects three distinct cases: permission not granted, location providers
     * disabled, or position tracking turned off in the app settings.
     */
    void showLocationPrompt() {
        // Stays null unless one of the three cases builds a bar, so the check at the end shows at
        // most one bar.
        Snackbar promptBar = null;
        Activity ctx = getActivity();
        // Needs an attached activity. buildDashboard, the only caller shown, is reached from
        // onPostExecute only after getActivity was checked.
        LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // If no rationale is needed, the system permission dialog is requested at once with code
        // 2. Otherwise a snackbar explains the need and its action makes the same request.
        // onRequestPermissionsResult handles code 2.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // ── Case 1: permission not yet granted ──
            if (!promptAllowed)
                return;
            if (!android.support.v13.app.FragmentCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                android.support.v13.app.FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            } else {
                // 8000 is the snackbar duration in milliseconds. The bar is anchored to the
                // floating add button.
                promptBar = Snackbar
                        .make(rootView.findViewById(R.id.comm__button), R.string.permission, 8000)
                        .setAction(R.string.allow, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                android.support.v13.app.FragmentCompat.requestPermissions(HomeFragment.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                            }
                        });
            }

        } else if (!locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // ── Case 2: location providers disabled entirely ──
            if (!promptAllowed)
                return;
            // Permission is granted but both the network and GPS providers are off. The action
            // opens the system location settings with request 999, and onActivityResult re-checks
            // the providers when that screen returns.
            promptBar = Snackbar
                    .make(rootView.findViewById(R.id.comm__button), R.string.activeposition, 8000)
                    .setAction(R.string.allow, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent enableGps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(enableGps, 999);
                        }
                    });

        } else if (!ctx.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("position_enabled", true)) {
            // ── Case 3: provider available but not yet activated via app settings ──
            if (!promptAllowed)
                return;
            // Location is usable, but the app preference position_enabled is false (it defaults to
            // true). The action turns tracking on in place, without leaving the app.
            promptBar = Snackbar
                    .make(rootView.findViewById(R.id.comm__button), R.string.activeposition, 8000)
                    .setAction(R.string.allow, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the old cells before the reload below builds new ones.
                            cellLayout.removeAllViews();
                            // Start position service now that the user has enabled it
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // From Android O the position service is started with
                                // startForegroundService; older versions use startService.
                                getActivity().startForegroundService(new Intent(getActivity(), Service_Position.class));
                            } else {
                                getActivity().startService(new Intent(getActivity(), Service_Position.class));
                            }
                            // The flag is written before the reload starts, so the
                            // showLocationPrompt that follows the rebuild no longer reaches this
                            // case.
                            getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("position_enabled", true).apply();
                            new ScenarioLoadTask().execute();
                        }
                    });
        }

        // Show the bar only for the cases that need a prompt
        if (promptBar != null)
            promptBar.show();
    }

    /**
     * Second tutorial step. The first overlay leaves the showcase field null, so when it hides
     * this method builds an overlay on the add button and stores it in the field. When that
     * overlay hides in turn, the field is set, so tutorialhex is saved as false and the tutorial
     * does not run again.
     */
    @Override
    public void onShowcaseViewDidHide(final com.github.amlcurran.showcaseview.ShowcaseView showcaseView){
        if (showcase == null) {
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The top margin is 50 dp converted to pixels, for example 100 px at density 2.
            int margin = (int) (getResources().getDisplayMetrics().density * 50.0F);
            lps.setMargins(15, margin, 15, 15);

            com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget(addButton);

            showcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity(), true)
                    .setTarget(target)
                    .setContentTitle(getString(R.string.title_activity_actuator_))
                    .setContentText(getString(R.string.widget_case))
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .setShowcaseEventListener(this)
                    .build();
            showcase.setButtonPosition(lps);
            showcase.setButtonText(getString(R.string.end));
        }else {
            prefs.edit().putBoolean("tutorialhex", false).apply();

        }
    }

    /**
     * The add tile of the current grid; the first-run showcase targets it.
     */
    private ScenarioCell firstCell;
    Button refreshButton;
    /**
     * The last loaded dashboard. A failed load leaves the previous value in place. The menu badges
     * read it and counterReceiver updates its counters.
     */
    Scenario_Dash dashData;
    HoneycombLayout cellBuilder;
    /**
     * Scenario count plus one for the add tile. The action menu item decrements it.
     */
    int cellCount;
    /**
     * Drives the five-minute savings refresh. It is created in startPeriodicRefresh and shut down
     * in onDestroyView.
     */
    private ScheduledExecutorService refreshScheduler;
    /**
     * Created and registered only when isAuthorized is false, and unregistered in onDestroyView.
     */
    BroadcastReceiver dashUpdateReceiver;
    /**
     * The add-button tutorial overlay. It stays null until the first overlay hides, and its being
     * non-null marks the final step.
     */
    com.github.amlcurran.showcaseview.ShowcaseView showcase;
    FloatingActionButton addButton;
    /**
     * Updates the badge counters of dashData from local broadcasts. It exists only when
     * isAuthorized is false.
     */
    BroadcastReceiver counterReceiver;
    /**
     * The empty-state panel. It is shown when offline or when a load fails, and hidden while a
     * load runs.
     */
    LinearLayout centerLayout;
    View rootView;
    private TextView co2Text;
    LinearLayout cellLayout;
    /**
     * Handles both connectivity changes and a custom failure action. When connected, it reloads
     * savings with the header animation and reloads the scenarios. When offline, it stops the
     * spinner, shows the empty-state panel and clears the grid.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                new SavingTask().execute(true);
                new ScenarioLoadTask().execute();
            } else {
                // ── Offline: show empty state ──
                Activity activity = getActivity();
                // View changes go through runOnUiThread. The spinner stop is posted, so it is
                // queued behind any setRefreshing(true) already posted by onPreExecute.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                            }
                        });
                        centerLayout.setVisibility(View.VISIBLE);
                        cellLayout.removeAllViews();
                    }
                });
            }
        }
    };


    /**
     * Required by the showcase listener interface; blocked touches need no handling here.
     */
    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent event) {

    }

    @Override
    public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {

    }

    private LinearLayout frozenBadgeLayout;
    private TextView savingEuroText;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Assigned in onCreateView. Because it is static, every instance shares it, and click
     * handlers, the tutorial callback and the tip listener read it.
     */
    static SharedPreferences prefs;
    /**
     * The grid cells of the last build, with index 0 as the add tile. dashUpdateReceiver iterates
     * over it.
     */
    List<ScenarioCell> cells;


    @Override
    public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) {

    }

    /**
     * A single scheduler thread starts a SavingTask at once and then every 300 seconds. Each task
     * runs on the AsyncTask thread pool with animateHeader false. onDestroyView shuts the
     * scheduler down.
     */
    void startPeriodicRefresh() {
        refreshScheduler = Executors.newScheduledThreadPool(1);
        refreshScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Download savings on background thread every 5 minutes
                SavingTask task = new SavingTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        }, 0, 300, TimeUnit.SECONDS);
    }

    /**
     * Plays the circular reveal animation on the header when it first appears.
     */
    void animateHeaderReveal(){
        // The circular reveal needs API 21. Older versions skip the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Waits for the next layout pass so that the width and height are known. The listener
            // removes itself at once, so each call plays the reveal a single time.
            rootView.findViewById(R.id.header).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    // The reveal grows from the centre out to the longer side. For example, a
                    // 1080×400 header starts at (540, 200) and ends at radius 1080.
                    int cx = (v.getWidth() / 2);
                    int cy = (v.getHeight() / 2);

                    // Use the larger side of the view as the final radius
                    float finalRadius = (float) Math.max(v.getWidth(), v.getHeight());

                    Animator animator = ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, finalRadius);
                    animator.setDuration(500);
                    v.setVisibility(View.VISIBLE);
                    animator.start();
                }
            });
        }
    }
    /**
     * Shows the frozen-mode tip while tipPrompt is null. The pause menu handler calls it until
     * tip_frozen has been stored.
     */
    public void showFrozenTip(){
        if (tipPrompt==null) {
            uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder tipBuilder = new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(getActivity()).setFocalColour(getResources().getColor(R.color.bludone)).setPrimaryText(R.string.tip_title).setSecondaryText(R.string.tip_first).setAnimationInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).setIcon(R.drawable.ic_flash_on_black_24dp).setAutoDismiss(true).setAutoFinish(true).setBackgroundColour(getResources().getColor(R.color.bludone));

            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            // Looks for the menu view at the toolbar's third child. If that child is not an
            // ActionMenuView, the prompt is built without a target.
            View actionView = toolbar.getChildAt(2);
            if (actionView instanceof ActionMenuView) {
                ActionMenuView tb = (ActionMenuView) actionView;
                // Targets the second-to-last menu child, for example index 2 when the menu view
                // holds four children.
                tipBuilder.setTarget(tb.getChildAt((tb.getChildCount() - 2)));
            }
            tipBuilder.setPromptStateChangeListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
                @Override
                public void onPromptStateChanged(uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt tooltipView, int step) {
                    // When the prompt reports state 6, tip_frozen is stored. From then on the
                    // pause item opens the frozen screen instead of this tip.
                    if (step==6)
                        prefs.edit().putBoolean("tip_frozen", true).apply();
                }
            });
            tipPrompt =  tipBuilder.create();
            tipPrompt.show();

        }
    }

    /**
     * Both tasks go to the thread-pool executor so that they run concurrently rather than queuing
     * on AsyncTask's serial default. Only the scenario task shows and hides the spinner.
     */
    @Override
    public void onRefresh() {
        // Fetch both dashboard and savings in parallel
        ScenarioLoadTask dashTask = new ScenarioLoadTask();
        dashTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        SavingTask savingsTask = new SavingTask();
        savingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fade transition below is applied for every request code, including those with no
        // branch.
        super.onActivityResult(requestCode, resultCode, data);
        // Apply fade transition

        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Request 3 is the add-actuator screen, and RESULT_OK from it finishes the hosting
        // activity.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            getActivity().finish();
        }
        // RESULT_OK from the configuration screen (11) or a scenario screen (20) clears and
        // reloads the grid, and rebinds the refresh button to a reload of scenarios only.
        if (resultCode == Activity.RESULT_OK && (requestCode == 11 || requestCode == 20)) {
            cellLayout.removeAllViews();
            setHasOptionsMenu(true);
            refreshButton = (Button) rootView.findViewById(R.id.button1);
            new ScenarioLoadTask().execute();
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new ScenarioLoadTask().execute();
                }
            });
        }
        // Handled for any result code, because the provider state decides. If a provider is now
        // on, tracking is started, position_enabled is stored and the grid reloads.
        if (requestCode == 999){ // Position activation for scenario
            Activity activity = getActivity();
            LocationManager locManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // Either provider suffices, matching showLocationPrompt, which prompts only when both
            // are off.
            if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                cellLayout.removeAllViews();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(new Intent(getActivity(), Service_Position.class));
                }else
                    getActivity().startService(new Intent(getActivity(), Service_Position.class));

                getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("position_enabled", true).apply();
                new ScenarioLoadTask().execute();


            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The local prefs shadows the static field, with the same preference file. The scenarios
        // reload on a configuration change only when isAuthorized is false.
        Activity ctx = getActivity();
        SharedPreferences prefs = ctx.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        boolean authorized = prefs.getBoolean("isAuthorized", false);

        if (!authorized) {
            ScenarioLoadTask dashboardTask = new ScenarioLoadTask();
            dashboardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (tipPrompt != null)
            tipPrompt.dismiss();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Both menu items receive the same badge action layout, and the frozen item swaps in its
        // own icon. Both badges start hidden, and onPrepareOptionsMenu reveals them from dashData.
        super.onCreateOptionsMenu(menu, inflater);
                inflater.inflate(R.menu.menu_notifications, menu);
        final MenuItem itemNotification1 = menu.findItem(R.id.notif);
        MenuItemCompat.setActionView(menu.findItem(R.id.frozen), R.layout.actionbar_badge_layout);
        MenuItemCompat.setActionView(itemNotification1, R.layout.actionbar_badge_layout);
        View notifCount1 = menu.findItem(R.id.notif).getActionView();
        View pause = menu.findItem(R.id.frozen).getActionView();
        ((ImageView)pause.findViewById(R.id.image_icon)).setImageResource(R.drawable.ic_flash_on_black_24dp);
        notifBadgeLayout = (LinearLayout) notifCount1.findViewById(R.id.external);
        frozenBadgeLayout = (LinearLayout) pause.findViewById(R.id.external);
        frozenBadgeLayout.setVisibility(View.GONE);
        notifBadgeLayout.setVisibility(View.GONE);

        notifCount1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Invalidates the menu before leaving; any failure is ignored.
                    getActivity().invalidateOptionsMenu();
                }catch (Exception e){};
                // Replaces the content frame with the notification list and adds the change to the
                // back stack, so Back returns here. executePendingTransactions runs the change at
                // once.
                Fragment newFragment = new NotificationFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
                getFragmentManager().executePendingTransactions();
            }
        });
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Until the tip has stored tip_frozen, tapping the item shows the tip. After that,
                // tapping it opens the frozen screen.
                if (!prefs.getBoolean("tip_frozen", false))
                    showFrozenTip();
                else
                    startActivity(new Intent(getActivity(), Frozen_Activity.class));
            }
        });

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the whole screen. Receivers and the periodic refresh always start, while data
        // loading depends on isAuthorized.
        rootView = inflater.inflate(R.layout.main_fragment, container,
                false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Home");

        appBar = (AppBarLayout) rootView.findViewById(R.id.app_bar);
        // Starts collapsed. A SavingTask started with true expands it when its savings arrive.
        appBar.setExpanded(false);
        animateHeaderReveal();
        // The scheduler's first run is immediate, so a savings fetch with animateHeader false
        // starts here alongside the one started further down.
        startPeriodicRefresh();

        // Connectivity changes and the custom failure action both go to connectivityReceiver.
        // onDestroy unregisters it.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter("com.cynodex.amqp.fail"));
        // Assigned before any click handler that reads prefs can run.
        prefs = getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

        HomeFragment.this.setHasOptionsMenu(true);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Main_mybees.menuTitles[0]);
        addButton = (FloatingActionButton)rootView.findViewById(R.id.comm__button);

        centerLayout = (LinearLayout) rootView.findViewById(R.id.layout_center);
        ((Button) rootView.findViewById(R.id.Button02)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offline button stores offline_mode and finishes the activity.
                prefs.edit().putBoolean("offline_mode", true).apply();
                getActivity().finish();
            }
        });
        // Pulling down calls onRefresh on this fragment.
        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.bludone);

        try {
            NdefMessage message = new NdefMessage(new NdefRecord[]{NdefRecord.createApplicationRecord("application/com.example.android.beam")});
        } catch (Exception e) {
        }
        cellLayout = (LinearLayout) rootView.findViewById(R.id.layscroll);

        HomeFragment.this.setHasOptionsMenu(true);
        refreshButton = (Button) this.rootView.findViewById(R.id.button1);
        addButton.setHapticFeedbackEnabled(true);
        // The add button opens the actuator screen with request 3, and RESULT_OK from it finishes
        // the activity.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(getActivity(), New_Actuators_activity.class);
                startActivityForResult(intent, 3);
                getActivity().overridePendingTransition(R.anim.actuator_animation_in, R.anim.actuator_animation_out);

            }
        });

        // The assistant dialog is shown once. The assistant flag is stored right after show(),
        // whatever the user chooses. Choosing configure also stores a separate assistant_enabled
        // flag.
        if (!(getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("assistant", false))) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("HomeHub Works with Assistant");
            builder.setMessage(R.string.assistant_message).setCancelable(false).setPositiveButton(R.string.configure_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://assistant.google.com/services/a/uid/YOUR_ASSISTANT_APP_ID"));
                    startActivity(browserIntent);
                    getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("assistant_enabled", true).apply();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
            getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("assistant", true).apply();
        }
        // When isAuthorized is false, the full dashboard is wired: scenario load, refresh button,
        // local receivers and savings. When it is true, only the spinner and a message view are
        // shown, and no local receiver or savings task is created here.
        boolean isAuthorized= getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("isAuthorized", false);
        if (!isAuthorized) {
            ScenarioLoadTask task = new ScenarioLoadTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The refresh button reloads savings with the header animation and reloads the
            // scenarios.
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new SavingTask().execute(true);
                    new ScenarioLoadTask().execute();
                }

            });
            // An extra value of -2 marks an absent extra. Each extra that is present overwrites
            // the matching counter in dashData, and the menu is then invalidated so the badges
            // redraw. Counters are ignored until dashData has been loaded.
            counterReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (dashData != null && intent.getIntExtra("counter_notification_bees", -2) != -2)
                        dashData.getAdditionalData().setUnreadNotifications(intent.getIntExtra("counter_notification_bees", 0));
                    if (dashData != null && intent.getIntExtra("frozen_badge", -2) != -2)
                        dashData.getAdditionalData().setPendingActions(intent.getIntExtra("frozen_badge", 0));

                    try {
                        getActivity().invalidateOptionsMenu();
                    }catch (Exception e){};
                }
            };


            // Any message type other than 3 triggers a full reload and returns at the first
            // scenario cell. Type 3 patches only the cell whose tag equals the message's scenario
            // id. With no scenario cells, nothing happens for any type.
            dashUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    MSG_type msg = (MSG_type) intent.getSerializableExtra("msg");
                    if (HomeFragment.this.cells == null) return;
                    for (int i = 1; i < HomeFragment.this.cells.size(); i++) {
                        ScenarioCell cell = HomeFragment.this.cells.get(i);
                        if (msg.getMessage_type() != 3) {
                            new ScenarioLoadTask().execute();
                            return;
                        }
                        // The tag compared here is the scenario id stored in buildDashboard.
                        if (msg.getData().getId() == ((Integer) cell.getTag()).intValue()) {
                            try {
                                cell.applyState(!msg.getData().isEnabled(), msg.getData().isRequireGPS(), msg.getData().isPausedFromUser());
                                cell.setManual(msg.getData().isManualMode());
                                TextView t = null;
                                // The colour falls back to grey when the layout gives none, as in
                                // buildDashboard.
                                int color = msg.getData().getLayout().getBg_color() == null ? getResources().getColor(R.color.grigio) : Color.parseColor(msg.getData().getLayout().getBg_color());
                                // A -1 cell recolours its name text and tints its background. A -2
                                // cell either repopulates its extended view or recolours itself,
                                // then gets elevation 8 on API 21+ and an entry animation.
                                if (msg.getData().getLayout().getLayout_type() == -1) {
                                    t = (TextView) cell.findViewById(R.id.textView2);
                                    t.setTextColor(color);
                                    cell.setcolorTrans(msg.getData().getLayout().getBg_color());
                                } else if (msg.getData().getLayout().getLayout_type() == -2) {
                                    if (msg.getData().getExtended_layout() != null && cell.getLayoutParams().width > 170) {
                                        try {
                                            cell.populateFromData(msg.getData());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                                    cell.setElevation(8f);
                                            cell.animateIn();
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        t = (TextView) cell.findViewById(R.id.textView1_bot);
                                        try {
                                            cell.setcolor(Color.parseColor(msg.getData().getLayout().getBg_color()));
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                                cell.setElevation(8f);
                                            cell.animateIn();
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                                // The badge text uses the same 99+ cap as buildDashboard.
                                cell.setBadgeText(String.valueOf(msg.getData().getNotifyCount() > 99 ? "99+" : msg.getData().getNotifyCount()));
                                t.setText(msg.getData().getLayout().getText());
                                ((TextView) cell.findViewById(R.id.TextView_bdgtop)).setText(msg.getData().getLayout().getTag_name());
                            } catch (Exception e1) {
                            }
                        }
                    }
                }
            };
            // Both receivers are registered through LocalBroadcastManager, so only in-process
            // broadcasts of these actions reach them.
            IntentFilter dashboardFilter = new IntentFilter("Update_Dash");
            try {
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dashUpdateReceiver, dashboardFilter);
            } catch (Exception e) {
            }
            IntentFilter counterFilter = new IntentFilter("UPD_Notification_Counter_Bees");
            try {
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(counterReceiver, counterFilter);
            } catch (Exception e) {
            }

            // These text views are looked up only in this branch, and SavingTask writes the
            // savings figures into them.
            co2Text = (TextView) rootView.findViewById(R.id.textView_co2);
            savingEuroText = (TextView) rootView.findViewById(R.id.textViewrisp_netto);

            SavingTask savingTask = new SavingTask();
            // The initial savings fetch runs on the thread pool with the header animation.
            savingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        }else{
            // Authorized sessions show the spinner and the text view and hide the empty-state
            // panel.
            swipeRefresh.setRefreshing(true);
            centerLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
        }
        return rootView;
    }
    /**
     * Loads scenarios behind a spinner. onPreExecute clears promptAllowed and hides the empty
     * panel, and the background call fetches. On failure onCancelled shows the empty state;
     * otherwise onPostExecute rebuilds the grid.
     */
    private class ScenarioLoadTask extends AsyncTask<Void, Void, Void> {
        Scenario_Dash loaded;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            promptAllowed = false;
            centerLayout.setVisibility(View.GONE);
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {

                    swipeRefresh.setRefreshing(true);
                }
            });
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // A detached fragment returns without fetching, leaving loaded null.
            if (getActivity()==null) return null;
            try {
                ApiClient apiClient = new ApiClient(getActivity());

                // Get dash request info
                loaded = apiClient.getScenarios();
            } catch (JSONException | IOException  | NullPointerException | IllegalArgumentException e) {
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
                // failed load shows the empty state rather than rebuilding the grid.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try{
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {

                        swipeRefresh.setRefreshing(false);
                    }
                });
                // Shows the empty-state panel and removes the old cells; exceptions are ignored.
                centerLayout.setVisibility(View.VISIBLE);
                cellLayout.removeAllViews();
            } catch (Exception e) {}

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {

                        swipeRefresh.setRefreshing(false);

                    }
                });
            } catch (Exception ignore) {}
            // Skip building when the fragment is no longer attached
            if (getActivity() != null) {
                // A null result keeps the previous dashData, so buildDashboard redraws the last
                // known data.
                if (loaded != null)
                    dashData = loaded;
                buildDashboard();
            }
        }
    }
    /**
     * Stops the periodic savings refresh and unregisters both local receivers, undoing what
     * onCreateView set up.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshScheduler != null)
            refreshScheduler.shutdownNow();
        // The local receivers stay null when isAuthorized is true; the catches cover that.
        try {
            // When isAuthorized is true these receivers are null, and the surrounding catch
            // absorbs any exception.
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dashUpdateReceiver);
        }catch (Exception ignore){}
        try {
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(counterReceiver);
        }catch (Exception ignore){}
    }
    /**
     * Stops the spinner and unregisters connectivityReceiver, which onCreateView registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each cleanup step is guarded on its own, so one failure does not skip the rest.
        try {
            swipeRefresh.setRefreshing(false);
        }catch (Exception ignore){}
        try {
            getActivity().unregisterReceiver(connectivityReceiver);
        }catch (Exception ignore){}
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // check for actionbars item selection
        switch (item.getItemId()) {
            case R.id.action:
                // Removes one cell slot and lays the grid out again with the smaller count, for
                // example 5 becoming 4.
                cellCount--;
                cellBuilder.buildGrid(getActivity(), cellLayout, cellCount, AppUtils.getScreenSizeCategory(getActivity()));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Any open tip is finished every time the menu is prepared.
        if (tipPrompt != null)
            tipPrompt.finish();

        // The badge shows only when there are unread notifications. For example, 150 unread shows
        // "99+" and 3 shows "3".
        if (dashData != null && (dashData.getAdditionalData().getUnreadNotifications() > 0)) {
            notifBadgeLayout.setVisibility(View.VISIBLE);
            if (dashData.getAdditionalData().getUnreadNotifications() > 99)
                ((TextView) notifBadgeLayout.findViewById(R.id.n_badge)).setText("99+");
            else
                ((TextView) notifBadgeLayout.findViewById(R.id.n_badge)).setText("" + dashData.getAdditionalData().getUnreadNotifications());
        } else {
            notifBadgeLayout.setVisibility(View.GONE);
        }
        // A null dashData or zero pending actions hides the frozen badge. Counts over 99 are
        // capped the same way.
        if (dashData == null || (dashData.getAdditionalData().getPendingActions() == 0)) {
            frozenBadgeLayout.setVisibility(View.GONE);
        }else{
            frozenBadgeLayout.setVisibility(View.VISIBLE);
            if (dashData.getAdditionalData().getPendingActions() > 99)
                ((TextView) frozenBadgeLayout.findViewById(R.id.n_badge)).setText("99+");
            else
                ((TextView) frozenBadgeLayout.findViewById(R.id.n_badge)).setText("" + dashData.getAdditionalData().getPendingActions());
        }
        try{
                // Authorized sessions hide the first two menu items, chosen by position rather
                // than by id.
                if (getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("isAuthorized", false)) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a single granted result for code 2 starts the position service, stores
        // position_enabled and reloads the grid. A denial does nothing here.
        if (requestCode == 2 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(new Intent(getActivity(), Service_Position.class));
            }else
            getActivity().startService(new Intent(getActivity(), Service_Position.class));

            getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("position_enabled", true).apply();
            new ScenarioLoadTask().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard each time the fragment resumes.
        AppUtils.hideKeyboard(getActivity());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Restores the "Home" title whenever this fragment becomes visible to the user.
        if (isVisibleToUser )
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Home");

    }
}
