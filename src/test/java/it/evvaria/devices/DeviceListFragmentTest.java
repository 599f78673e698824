/*
 * Tests the devices section, section 7 of Main_mybees, against the stub server. The tests list the
 * linked devices, rename one through a dialog opened by a tap, unlink it after a long press and a
 * confirm, refuse a blank name, and empty the list once the server session is lost. setUp waits
 * until this phone has linked itself and the list shows two rows, so each test starts from this
 * phone plus the "Tablet cucina" row. Each outcome is checked both in the list and in the server's
 * stored devices.
 */
package it.evvaria.devices;

import static it.evvaria.ShellSupport.ANDROID_ID;
import static it.evvaria.ShellSupport.openSection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.ShellSupport;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubApiServer;

/** The devices section: the phones and tablets linked to the account, renamed or unlinked. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest {

    StubApiServer server;
    /**
     * Kept so tearDown can destroy the activity.
     */
    ActivityController<Main_mybees> controller;
    ListView list;

    @Before
    public void setUp() throws Exception {
        // Providers start before the server, and the server before sign-in, as each later step
        // uses the earlier one.
        JobSupport.startProviders();
        server = JobSupport.server();
        ShellSupport.signInOwner();
        controller = Robolectric.buildActivity(Main_mybees.class).setup();
        // This phone links itself on start; then the section lists it beside the seed's tablet.
        JobSupport.waitFor(() -> StubApiServer.find(ShellSupport.stored(server, "devices"), "client_id", new JsonPrimitive(ANDROID_ID)) != null);
        list = openSection(controller.get(), 7).getView().findViewById(R.id.listView1);
        // The list loads asynchronously; tests assume both rows are present.
        JobSupport.waitFor(() -> rows().size() == 2);
    }

    @After
    public void tearDown() {
        // Destroys the activity so it does not outlive the test.
        controller.destroy();
    }

    /**
     * Reads the name field of each adapter item. It gives an empty list while there is no adapter,
     * so waits can poll it before loading.
     */
    List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
        return names;
    }

    /**
     * Builds a fresh row view from the adapter for the click calls, which need a view; it is not
     * the row on screen.
     */
    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void devicesAreListedRenamedAndUnlinked() {
        // With two rows, 1 minus the tablet's index is the other row: the tablet at 0 gives 1, at
        // 1 gives 0. That row is this phone, named by its model.
        assertEquals("robolectric", rows().get(1 - rows().indexOf("Tablet cucina")));  // this phone, by its model
        int tablet = rows().indexOf("Tablet cucina");

        // A tap opens the rename dialog, whose view is the name field.
        list.performItemClick(row(tablet), tablet, tablet);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Tablet salotto");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.waitFor(() -> rows().contains("Tablet salotto"));
        // Stored device 401 is the tablet; its new name must reach the server.
        assertEquals("Tablet salotto", StubApiServer.find(ShellSupport.stored(server, "devices"), "id", new JsonPrimitive(401)).get("name").getAsString());

        tablet = rows().indexOf("Tablet salotto");
        // The long-click listener is called directly; confirming its dialog unlinks the device.
        list.getOnItemLongClickListener().onItemLongClick(list, row(tablet), tablet, tablet);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.waitFor(() -> rows().size() == 1);
        assertNull(StubApiServer.find(ShellSupport.stored(server, "devices"), "id", new JsonPrimitive(401)));
    }

    @Test
    public void aBlankNameIsRefusedAndALostSessionEmptiesTheList() {
        int tablet = rows().indexOf("Tablet cucina");
        list.performItemClick(row(tablet), tablet, tablet);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("   ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the refusal toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.noempty), ShadowToast.getTextOfLatestToast());
        // The refused rename leaves the stored name unchanged.
        assertEquals("Tablet cucina", StubApiServer.find(ShellSupport.stored(server, "devices"), "id", new JsonPrimitive(401)).get("name").getAsString());

        server.reset();  // the session has expired on the server
        ((DeviceListFragment) controller.get().getFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        // The empty-list message sits two levels above the list, beside it.
        View empty = ((View) list.getParent().getParent()).findViewById(R.id.textView1);
        JobSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE && rows().isEmpty());
    }
}
