/*
 * Signs in, opens the main screen and selects drawer entry 3 to reach a bee list. The list's
 * adapter mixes section header rows with bee rows, so row positions count the headers: 0 and 4 are
 * headers, 1 to 3 are the enabled bees, and 5 and 6 are the disabled bees. Deletion starts with a
 * long press. An enabled row opens no dialog, while a disabled row opens a confirmation. Results
 * are checked both on the list and on the stub server's copy of the user.
 */
package it.evvaria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import it.evvaria.JobSupport;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.activity.smartbee.Details_Smart_Bee_Activity;
import it.evvaria.model.SmartBee;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubApiServer;

/** The hardware bee list (drawer entry 3): enabled and disabled sections, delete a disabled bee, open one. */
@RunWith(RobolectricTestRunner.class)
public class SmartBeeListFragment2Test {

    private StubApiServer server;
    private Main_mybees main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        main = Robolectric.buildActivity(Main_mybees.class).setup().get();
        // Idles the main looper so the activity's startup work runs before the drawer is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The child view, the position and the id are all index 3.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        list = main.findViewById(R.id.listviewpull);
        // Rows are read through the adapter, so setUp waits until the list has one.
        JobSupport.waitFor(() -> list.getAdapter() != null);
    }

    /** Rows: enabled header, the three enabled bees, disabled header, the two disabled bees (seed order mixed). */
    private String rowText(int position) {
        // Builds a fresh row view from the adapter instead of reading laid-out children, so it
        // works for rows that are not on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textView1)).getText().toString();
    }

    /**
     * Compares the latest dialog before and after the press. It returns the new dialog, or null
     * when the press opened nothing.
     */
    private AlertDialog longPress(int position) {
        Dialog before = ShadowDialog.getLatestDialog();
        // The listener is called directly with a null view, so the test depends on it using only
        // the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before ? (AlertDialog) dialog : null;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void deletesADisabledBeeAndOpensAnEnabledOne() {
        // Seven rows: two headers plus five bees.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.bee_ena), rowText(0));
        assertEquals("Luce soggiorno", rowText(1));
        assertEquals(main.getString(R.string.bee_dis), rowText(4));
        assertEquals("Presa garage", rowText(6));

        assertNull("enabled bees cannot be deleted", longPress(1));
        AlertDialog confirm = longPress(6);
        assertEquals(main.getString(R.string.msg_deletesmartbee), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete the count drops from 7 to 6, and the disabled bee that was at position
        // 5 stays there.
        JobSupport.waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals("Presa cantina", rowText(5));
        assertNull(StubApiServer.find(StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "smartbees"),
                "id", new com.google.gson.JsonPrimitive(105)));

        // populateItems lays out the children, so getChildAt(1) returns the first enabled bee's
        // view.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Details_Smart_Bee_Activity.class.getName(), details.getComponent().getClassName());
        // The bee is passed as a serializable "smartbee" extra; 101 is the id behind row 1.
        assertEquals(101, ((SmartBee.Data) details.getSerializableExtra("smartbee")).getId());
    }

    @Test
    public void deleteConfirmationWarnsAboutTheScenariosOfThePressedBee() {
        // "Presa cantina" comes first in the server's list but is shown after the enabled bees
        assertEquals("Presa cantina", rowText(5));
        assertEquals(main.getString(R.string.msg_deletesmartbee2), message(longPress(5)));
    }

    @Test
    public void aRefusedDeleteShowsTheErrorAndKeepsTheBee() {
        // Overwrites the stored token so the server refuses the delete and the error path runs.
        main.getSharedPreferences("EVVARIA", 0).edit().putString("token", "expired").commit();
        longPress(6).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.waitFor(() -> main.getString(R.string.erroreoper).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(7, list.getAdapter().getCount());
        // The refused bee stays both on the server and among the seven rows.
        assertTrue(server.userByEmail("mario.rossi@example.com").toString().contains("Presa garage"));
    }
}
