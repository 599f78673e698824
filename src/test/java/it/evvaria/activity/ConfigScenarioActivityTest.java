/*
 * Walks the new-scenario wizard: a name on the first page, then the server's prototype groups in a
 * RecyclerView, then the custom-scenario screen started for a result. waitRows polls while
 * advancing the main looper in 50 ms steps, since rows appear only after the server reply and a
 * layout pass. title reads a laid-out row by its child index. When the custom-scenario screen
 * returns RESULT_OK, the wizard finishes with that same result.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import it.evvaria.JobSupport;
import it.evvaria.model.ParserScenario;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** D3: a new scenario gets a name, then a prototype from the server's list, then the custom-scenario screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScenarioActivityTest {

    @Before
    public void setUp() throws Exception {
        JobSupport.signedIn();
    }

    /** Waits, letting frames pass, until the list shows n rows. */
    static void waitRows(RecyclerView list, int n) {
        JobSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The child count covers only laid-out rows, which is enough for lists this short.
            return list.getChildCount() == n;
        });
    }

    static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void nameThenPrototypeOpensTheCustomScenarioScreen() {
        ConfigScenario_Activity screen = Robolectric.buildActivity(ConfigScenario_Activity.class).setup().get();
        ((TextView) screen.findViewById(R.id.name)).setText("Serra");
        screen.findViewById(R.id.button_next).performClick();
        // With a name set, the pager moves on to page 1.
        assertEquals(1, screen.viewPager.getCurrentItem());

        // The server's groups, each opening onto its prototypes.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.main_recycler);
        waitRows(list, 2);
        assertEquals("Energia", title(list, 0));
        assertEquals("Clima", title(list, 1));
        list.getChildAt(1).performClick();
        // Tapping "Clima" expands it below the groups, so its prototype "Temperatura" becomes row
        // 2.
        waitRows(list, 3);
        assertEquals("Temperatura", title(list, 2));
        list.getChildAt(2).performClick();

        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Create_Custom_Activity.class.getName(), next.intent.getComponent().getClassName());
        // The custom screen is started with request code 2 and gets prototype "502" and the chosen
        // name.
        assertEquals(2, next.requestCode);
        assertEquals("502", ((ParserScenario.Configscenarioprot) next.intent.getSerializableExtra("scenarioPrototypessingle")).getId());
        assertEquals("Serra", next.intent.getStringExtra("name"));

        // Once the custom-scenario screen saves, the wizard closes so that the dashboard reloads.
        shadowOf(screen).receiveResult(next.intent, Activity.RESULT_OK, new Intent());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void noPrototypesWithoutAName() {
        ConfigScenario_Activity screen = Robolectric.buildActivity(ConfigScenario_Activity.class).setup().get();
        screen.findViewById(R.id.button_next).performClick();
        // An empty name keeps the pager on page 0 and marks the field with the noempty error.
        assertEquals(0, screen.viewPager.getCurrentItem());
        assertEquals(screen.getString(R.string.noempty), ((TextView) screen.findViewById(R.id.name)).getError().toString());
    }
}
