package it.evvaria.devices;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.evvaria.JobSupport;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import stubserver.StubApiServer;

/** How the jobs F tests move between screens: the drawer, screens started for a result, list rows. */
public final class IotFlows {

    private IotFlows() {
    }

    /** Main_mybees as the signed-in user sees it, switched by the drawer to the section at position. */
    public static Main_mybees openSection(int position) {
        JobSupport.context().getSharedPreferences("EVVARIA", 0).edit().putBoolean("configurazione_completata", true).commit();
        Main_mybees main = Robolectric.buildActivity(Main_mybees.class).setup().get();
        main.drawerList.performItemClick(main.drawerList.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return main;
    }

    public static Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Starts the screen from's last startActivityForResult asked for, the way the system would. */
    public static Activity startRequested(Activity from) {
        ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
        assertNotNull("no screen started for a result", request);
        try {
            Class<? extends Activity> type = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, request.intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished screen's result back to from, which started it for a result. */
    public static void returnResult(Activity from, Activity finished) {
        JobSupport.waitFor(finished::isFinishing);
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row the adapter builds for the item whose R.id.textView1 shows title (its listeners set as on screen). */
    public static View row(ListView list, String title) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.textView1);
            if (text != null && title.equals(text.getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    public static void clickItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public static JsonObject user(StubApiServer server) {
        return server.userByEmail("mario.rossi@example.com");
    }

    /** The last element of a collection of the store: what was added last. */
    public static JsonObject last(JsonArray collection) {
        return collection.get(collection.size() - 1).getAsJsonObject();
    }
}
