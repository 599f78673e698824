/*
 * Opens the colour picker the way a user does: the list's "Lampadina RGB" row starts the editor,
 * and the editor's colour view starts BulbColorPicker. GateCommands records the commands sent to
 * the gate, lets the test await them by count, and is closed after each test. Colour and white
 * changes go out only after a pause, so sentAfterPause advances the main looper past it, while an
 * effect confirmed in the period dialog goes out as soon as the click runs. The first test ends by
 * backing out of the picker, saving the editor and reading the stored configuration from the stub
 * server.
 */
package it.evvaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.GateCommands;
import it.evvaria.JobSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubApiServer;

/** A colour bulb, from its editor: colour, white temperature and effects sent to the bulb, then saved. */
@RunWith(RobolectricTestRunner.class)
public class BulbColorPickerTest {

    private StubApiServer server;
    private GateCommands commands;
    private Edit_Actuator_Activity editor;
    private BulbColorPicker bulb;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        commands = GateCommands.open();
        Add_Actuators list = Robolectric.buildActivity(Add_Actuators.class).setup().get();
        ListView rows = list.findViewById(R.id.listView1);
        JobSupport.waitFor(() -> rows.getAdapter() != null);
        rows.performItemClick(null, 2, 2);  // "Lampadina RGB"
        editor = Robolectric.buildActivity(Edit_Actuator_Activity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        editor.findViewById(R.id.colorView).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        bulb = Robolectric.buildActivity(BulbColorPicker.class, picker).setup().get();
    }

    @After
    public void tearDown() {
        commands.close();
    }

    /** The view of the page showing the given section (1 colour, 2 white, 3 effects), after tapping its tab. */
    private View page(int section) {
        ((TabLayout) bulb.findViewById(R.id.tabs)).getTabAt(section - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Each page is found by its section_number argument.
        for (Fragment f : bulb.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("section_number") == section) return f.getView();
        throw new AssertionError("no page " + section);
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, act as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The command sent one second after the last change. */
    private JSONObject sentAfterPause(int n) throws Exception {
        // 1100 ms clears the one-second pause with a margin; n counts every command so far, so it
        // grows by one with each call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return commands.await(n).getJSONObject("data");
    }

    private AlertDialog chooseEffect(int position, int periodMs) {
        GridView effects = page(3).findViewById(R.id.effectsLayout);
        effects.performItemClick(null, position, position);
        AlertDialog period = (AlertDialog) ShadowDialog.getLatestDialog();
        // The bar's progress is the period in milliseconds, as the assertions below read it back.
        findSeekBar(period.getWindow().getDecorView()).setProgress(periodMs);
        return period;
    }

    /** The period dialog's bar (built in code, without an id). */
    private static SeekBar findSeekBar(View v) {
        // Searches depth-first and returns the first SeekBar it finds, or null when the tree holds
        // none.
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SeekBar s = findSeekBar(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    @Test
    public void colourWhiteAndEffectReachTheBulbAndAreSavedWithIt() throws Exception {
        View wheel = page(1).findViewById(R.id.colorPickerView);
        // The touch yields just one command, because sending waits for the pause.
        touch(wheel, wheel.getWidth() - 1, wheel.getHeight() / 2f);  // right edge of the wheel: red
        JSONObject colour = sentAfterPause(1);
        assertEquals(1, commands.count());
        JSONObject command = commands.get(0);
        assertEquals(6, command.getInt("command_type"));
        assertEquals(203, command.getInt("actuatorID"));
        // Red at full, with the fourth channel at 0, in colour mode 0.
        assertEquals("[255, 0, 0, 0]", colour.getString("color"));
        assertEquals(0, colour.getInt("mode"));
        assertEquals(1.0, colour.getDouble("relay_value"), 0);

        View slider = page(2).findViewById(R.id.colorSlider);
        touch(slider, slider.getWidth() - 1, 1);  // colour bar, far end: the coolest white
        // The colour bar's far end gives the coolest white with the fourth channel at 255;
        // lowering the W bar then changes only that channel.
        assertEquals("[66, 159, 255, 255]", sentAfterPause(2).getString("color"));
        touch(slider, 0, slider.getHeight() - 1);  // W bar to 0
        assertEquals("[66, 159, 255, 0]", sentAfterPause(3).getString("color"));

        AlertDialog period = chooseEffect(2, 5000);  // "Cromoterapia" every 5 s
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The effect is sent once the confirm click runs, without any pause.
        JSONObject effect = commands.await(4).getJSONObject("data");
        assertEquals(3, effect.getInt("mode"));
        assertEquals(1, effect.getInt("random"));
        assertEquals(5000, effect.getInt("period"));
        // "Cromoterapia" sends mode 3, random on, the chosen period and every channel at 255.
        assertEquals("[255, 255, 255, 255]", effect.getString("color"));

        bulb.onBackPressed();
        shadowOf(editor).clickMenuItem(R.id.save_edit);
        JobSupport.waitFor(editor::isFinishing);
        JsonObject conf = StubApiServer.find(StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "actuators"),
                "id", new JsonPrimitive(203)).getAsJsonObject("configuration");
        // The saved configuration holds the effect's values, so what the editor stores is the
        // picker's last command.
        assertEquals("[255,255,255,255]", conf.get("color").toString());
        assertEquals(3, conf.get("mode").getAsInt());
        assertEquals(5000, conf.get("period").getAsInt());
        assertEquals(1, conf.get("random").getAsInt());
    }

    @Test
    public void resetEndsTheEffectAtOnceAndThePeriodIsAtLeastAThirdOfASecond() throws Exception {
        AlertDialog period = chooseEffect(0, 100);  // "Intermittente"
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject blink = commands.await(1).getJSONObject("data");
        assertEquals(1, blink.getInt("mode"));
        // The test asked for 100 ms, but the bulb gets 300, the lowest period, and "Intermittente"
        // sends no random field.
        assertEquals(300, blink.getInt("period"));
        assertFalse(blink.has("random"));

        page(3).findViewById(R.id.resetEffects).performClick();
        // Reset sends mode 0 without the clock being advanced, so it does not wait for the pause.
        assertEquals(0, commands.await(2).getJSONObject("data").getInt("mode"));
    }
}
