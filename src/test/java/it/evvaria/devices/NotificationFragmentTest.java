/*
 * Checks the notifications screen against the stub server's stored notifications for the signed-in
 * user. setUp keeps a handle on that stored array, so a test can rewrite it before the activity
 * loads. Afterwards the test reads back what the app changed in the same array. The helpers read
 * the adapter's rows as maps: rows with a text key are notifications, the others are day headers.
 */
package it.evvaria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.evvaria.JobSupport;
import it.evvaria.activity.Notify_Activity;
import it.evvaria.activity.R;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubApiServer;

/** G1: the notifications screen lists the user's notifications by day, pages on scrolling, marks all read. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    private StubApiServer server;
    private JsonArray stored;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        stored = StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "notifications");
    }

    private static ListView list(Notify_Activity activity) {
        return (ListView) activity.findViewById(R.id.listView2);
    }

    /** The notification rows (not the day headers) the list holds, by their text. */
    private static Set<String> texts(ListView list) {
        Set<String> texts = new HashSet<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Only rows carrying text count, so day headers are skipped; the Set means a
            // notification shown twice still counts once.
            if (row instanceof Map && ((Map<?, ?>) row).containsKey("text")) texts.add((String) ((Map<?, ?>) row).get("text"));
        }
        return texts;
    }

    private static int unreadShown(ListView list) {
        int unread = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            // The text check comes first, so header rows, which need no read flag, are never
            // unboxed.
            if (row.containsKey("text") && !(Boolean) row.get("read")) unread++;
        }
        return unread;
    }

    @Test
    public void listsNotificationsByDayAndMarksThemAllRead() {
        Notify_Activity activity = Robolectric.buildActivity(Notify_Activity.class).setup().get();
        ListView list = list(activity);
        JobSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // five notifications on three days: a header row per day
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("18/11/2023", ((Map<?, ?>) list.getAdapter().getItem(0)).get("date"));
        assertTrue(texts(list).contains("Command Apri cancello waiting for you"));
        assertEquals(3, unreadShown(list));
        View readAll = activity.findViewById(R.id.button5);
        assertEquals(View.VISIBLE, readAll.getVisibility());

        readAll.performClick();
        JobSupport.waitFor(() -> unreadShown(list) == 0);
        // The server's copy is checked too: every stored notification must now be marked read.
        for (JsonElement n : stored) assertTrue(n.getAsJsonObject().get("read").getAsBoolean());
    }

    @Test
    public void scrollingToTheEndLoadsEveryPageWithoutSkippingAny() {
        // 45 notifications, 15 a day: the second page carries on a day the first began
        while (stored.size() > 0) stored.remove(0);
        long day = 86_400_000L, first = 1700000000000L;
        for (int i = 0; i < 45; i++) {
            JsonObject n = new JsonObject();
            n.addProperty("id", 1000 + i);
            n.addProperty("text", "notification " + i);
            n.addProperty("type", "info");
            // Notification i is i / 15 days and i % 15 minutes before first: i = 16 gives one day
            // and one minute earlier, so the days hold 0–14, 15–29 and 30–44.
            n.addProperty("time", first - (i / 15) * day - (i % 15) * 60_000L);
            n.addProperty("read", false);
            stored.add(n);
        }
        Notify_Activity activity = Robolectric.buildActivity(Notify_Activity.class).setup().get();
        ListView list = list(activity);
        // The first page shows 20 notifications, which ends five rows into the second day.
        JobSupport.waitFor(() -> list.getAdapter() != null && texts(list).size() == 20);

        for (int page = 2; page <= 4; page++) {
            // Selecting the last row reaches the end of the list and asks for the next page; each
            // round waits for the loading footer to go before scrolling again.
            list.setSelection(list.getAdapter().getCount() - 1);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            JobSupport.waitFor(() -> list.getFooterViewsCount() == 0);
        }
        Set<String> shown = texts(list);
        for (int i = 0; i < 45; i++) assertTrue("notification " + i + " missing", shown.contains("notification " + i));
        assertEquals(45, shown.size());
        assertFalse(activity.isFinishing());
    }
}
