package it.evvaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cynodex.wear.WearBridgeTest;
import com.google.android.gms.wearable.PutDataMapRequest;

import it.evvaria.JobSupport;
import it.evvaria.activity.MainActivity;
import it.evvaria.activity.R;
import it.evvaria.activity.Wear_Service;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** G5, the watch's side: the starred actuators the phone publishes on "/count" fill the page the watch opens on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WatchPagesTest {

    @Test
    public void actuatorPageListsWhatThePhonePublishes() throws Exception {
        JobSupport.signedIn();
        // The watch's start task waits for its node list, which only Play services give (here the client's
        // connection fails and the call stays queued): it gets its own thread, so it holds up no later task.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        });
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the phone's ListenerServiceWear puts the raw starred-actuators reply under "/count"
        PutDataMapRequest count = PutDataMapRequest.create("/count");
        count.getDataMap().putString("actuators", new ApiClient(JobSupport.context()).getStarredActuatorsRaw());
        count.getDataMap().putLong("upd", 1L);
        Robolectric.setupService(Wear_Service.class).onDataChanged(WearBridgeTest.changed(count));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        RecyclerView list = (RecyclerView) watch.findViewById(R.id.pager).findViewById(R.id.wear_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Luce", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Lampada", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertTrue(list.getChildAt(1).performClick());
    }
}
