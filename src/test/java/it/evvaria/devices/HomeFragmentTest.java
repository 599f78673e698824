package it.evvaria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.GateCommands;
import it.evvaria.JobSupport;
import it.evvaria.activity.ConfigScenario_Activity;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.activity.ScenarioDash_Activity;
import it.evvaria.activity.frozen.Frozen_Activity;
import it.evvaria.model.Scenario_Dash;
import it.evvaria.utils.ScenarioCell;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubApiServer;

/** D1: the dashboard Main_mybees opens on: scenario cells, savings header, badges, offline mode. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    StubApiServer server;
    GateCommands gate;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        // The account owner's device: the stand-in's login calls every device an authorized secondary one
        // (isAuthorized), which shows no dashboard.
        ownerDevice();
    }

    @After
    public void tearDown() {
        if (gate != null) gate.close();
    }

    static void ownerDevice() {
        AccountManager accounts = AccountManager.get(JobSupport.context());
        accounts.setUserData(new Account("mario.rossi@example.com", "it.evvaria.activity"), "isAuthorized", "false");
        JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("isAuthorized", false).commit();
    }

    /** Main_mybees shows Home 400 ms after it starts. */
    static HomeFragment openHome() {
        Main_mybees main = Robolectric.buildActivity(Main_mybees.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return (HomeFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void showsScenarioCellsSavingsAndBadgesAndOpensAScenario() throws Exception {
        HomeFragment home = openHome();
        JobSupport.waitFor(() -> home.cells != null);

        // The add cell, then one cell per scenario of the store, in its order.
        assertEquals(4, home.cells.size());
        ScenarioCell night = home.cells.get(1);
        assertEquals(201, night.getTag());
        assertEquals("22:00 - 06:00", ((TextView) night.findViewById(R.id.textView2)).getText().toString());
        assertEquals("NT", ((TextView) night.findViewById(R.id.TextView_bdgtop)).getText().toString());
        assertEquals("3", ((TextView) night.findViewById(R.id.textView1)).getText().toString());
        // The paused scenario wears the pause mark.
        assertEquals(View.VISIBLE, home.cells.get(2).findViewById(R.id.imageView_pause_scenario_cell).getVisibility());

        // The gate reports a change of "Notte": its cell shows it.
        gate = GateCommands.open().subscribe();
        gate.deliver("{\"message_type\":3,\"data\":{\"id\":201,\"enabled\":true,\"notifyCount\":4,"
                + "\"layout\":{\"layout_type\":-1,\"bg_color\":\"#3f51b5\",\"text\":\"23:00 - 06:00\",\"tag_name\":\"NT\"}}}");
        assertEquals("23:00 - 06:00", ((TextView) night.findViewById(R.id.textView2)).getText().toString());
        assertEquals("4", ((TextView) night.findViewById(R.id.textView1)).getText().toString());
        // and fades its background to the tinted hexagon
        assertTrue(((TransitionDrawable) night.getBackground()).getDrawable(1) instanceof BitmapDrawable);

        // Savings header: 16500 Wh saved are 3.46 euro and 13.2 kg of CO2.
        TextView euro = (TextView) home.getView().findViewById(R.id.textViewrisp_netto);
        JobSupport.waitFor(() -> euro.getText().toString().equals("3.46€"));
        assertEquals("- 13.2 Kg CO2", ((TextView) home.getView().findViewById(R.id.textView_co2)).getText().toString());

        // Badges: the seed's three unread notifications, two pending commands.
        Toolbar toolbar = (Toolbar) home.getActivity().findViewById(R.id.toolbar);
        View notif = toolbar.getMenu().findItem(R.id.notif).getActionView();
        View frozen = toolbar.getMenu().findItem(R.id.frozen).getActionView();
        JobSupport.waitFor(() -> frozen.findViewById(R.id.external).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) frozen.findViewById(R.id.n_badge)).getText().toString());
        assertEquals(View.VISIBLE, notif.findViewById(R.id.external).getVisibility());
        assertEquals("3", ((TextView) notif.findViewById(R.id.n_badge)).getText().toString());

        // The pending badge first explains itself; once its tip was dismissed it opens the pending commands.
        shadowOf(home.getActivity()).clearNextStartedActivities();
        frozen.performClick();
        assertNull(shadowOf(home.getActivity()).getNextStartedActivity());
        JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("tip_frozen", true).commit();
        frozen.performClick();
        assertEquals(Frozen_Activity.class.getName(), shadowOf(home.getActivity()).getNextStartedActivity().getComponent().getClassName());

        // The add cell starts a new scenario.
        home.cells.get(0).performClick();
        assertEquals(ConfigScenario_Activity.class.getName(), shadowOf(home.getActivity()).getNextStartedActivity().getComponent().getClassName());

        // Tapping a scenario opens its screen with its data and its unread count (as the gate last reported it).
        night.performClick();
        Intent open = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals(ScenarioDash_Activity.class.getName(), open.getComponent().getClassName());
        assertEquals(201, ((Scenario_Dash.Data) open.getSerializableExtra("data")).getId());
        assertEquals("4", open.getStringExtra("counter_notif"));

        // When that screen changed the scenario (here: deleted it), the dashboard reloads.
        StubApiServer.remove(StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "scenarios"), "id", new JsonPrimitive(201));
        shadowOf(home.getActivity()).receiveResult(open, Activity.RESULT_OK, null);
        JobSupport.waitFor(() -> home.cells.size() == 3);
    }

    @Test
    public void withoutTheServerOffersRetryAndOfflineMode() throws Exception {
        server.stop();
        HomeFragment home = openHome();
        View center = home.getView().findViewById(R.id.layout_center);
        JobSupport.waitFor(() -> center.getVisibility() == View.VISIBLE);
        assertEquals(0, home.cellLayout.getChildCount());

        // Back online, Retry loads the dashboard.
        server = JobSupport.server();
        JobSupport.signIn();
        ownerDevice();
        home.getView().findViewById(R.id.button1).performClick();
        JobSupport.waitFor(() -> home.cells != null && home.cells.size() == 4);
        assertEquals(View.GONE, center.getVisibility());

        // Offline mode is remembered and leaves the main screen.
        home.getView().findViewById(R.id.Button02).performClick();
        assertTrue(JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("offline_mode", false));
        assertTrue(home.getActivity().isFinishing());
    }
}
