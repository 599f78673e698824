/*
 * Drives the NFC write-then-read flow under Robolectric against the stub server. The test opens
 * the NFC section from the drawer and ticks actuators on the write screen. The write dialog then
 * enables foreground dispatch and receives a mock NDEF tag. The written message is replayed to
 * Nfc_Activity, which starts Service_NFC to send the commands. Two shadows replace the radio:
 * TagConnection turns connect and close into no-ops, and NdefTag keeps the last message in a
 * static field that setUp clears before each test.
 */
package it.evvaria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodex.auth.AccountHelper;
import com.google.gson.JsonElement;

import it.evvaria.JobSupport;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.Nfc_Activity;
import it.evvaria.activity.R;
import it.evvaria.utils.Service_NFC;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubApiServer;

/** G4: actuator ids written on an NFC tag from the NFC section; reading the tag toggles them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTest.TagConnection.class, NfcTest.NdefTag.class})
public class NfcTest {

    /** The tag's radio link, which these machines lack: always connects. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class TagConnection {
        @Implementation
        protected void connect() {
        }

        @Implementation
        protected void close() {
        }
    }

    /** An NDEF tag in reach: keeps the message written to it. */
    @Implements(Ndef.class)
    public static class NdefTag extends TagConnection {
        /**
         * Static because Robolectric, not the test, creates shadow instances; it outlives a test,
         * so setUp resets it to null and a later null check really means nothing was written.
         */
        static NdefMessage written;

        @Implementation
        protected void writeNdefMessage(NdefMessage message) {
            written = message;
        }
    }

    private StubApiServer server;
    private ActivityController<Main_mybees> main;

    @Before
    public void setUp() throws Exception {
        NdefTag.written = null;
        server = JobSupport.signedIn();
        // this device's owner (the drawer is hidden in a session another device authorized), set up
        AccountManager accounts = AccountManager.get(JobSupport.context());
        accounts.setUserData(AccountHelper.findAccountByEmail(accounts, "mario.rossi@example.com"), "isAuthorized", "false");
        JobSupport.context().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit()
                .putBoolean("isAuthorized", false).putBoolean("configurazione_completata", true).commit();
        // Both the NFC system feature and an enabled default adapter are set, so the app finds a
        // working adapter.
        shadowOf(JobSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(JobSupport.context())).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (main != null) main.destroy();
    }

    // A mock tag offering only the NDEF technology, writable, with room for 1024 bytes in its
    // message.
    private static Tag ndefTag() {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{6 /* TagTechnology.NDEF */}, new Bundle[]{ndef}, 0);
    }

    // Advances the main looper's clock by millis, running any tasks posted with delays up to then.
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the NFC section, its write screen, and checks the actuators called so. */
    private NfcWriteFragment writeScreenWith(String... names) {
        main = Robolectric.buildActivity(Main_mybees.class).setup();
        ListView drawer = main.get().findViewById(R.id.left_drawer);
        // Clicks the drawer row at position 8 with a freshly built row view, so the click does not
        // depend on which rows are laid out.
        drawer.performItemClick(drawer.getAdapter().getView(8, null, drawer), 8, 8);
        idle(450);
        Fragment section = main.get().getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(section instanceof NfcReadFragment);
        section.getView().findViewById(R.id.button1).performClick();
        idle(10);
        NfcWriteFragment write = (NfcWriteFragment) main.get().getFragmentManager().findFragmentById(R.id.content_frame);
        // The write list fills asynchronously from the server; the wait for all five items comes
        // before ticking, because ticking goes by position in the final list.
        JobSupport.waitFor(() -> write.getListAdapter() != null && write.getListAdapter().getCount() == 5);
        // Each name is matched against every item, so a name not in the list ticks nothing and a
        // name listed twice ticks both rows.
        for (String name : names)
            for (int i = 0; i < write.getListAdapter().getCount(); i++)
                if (name.equals(write.getListAdapter().getItem(i))) write.getListView().setItemChecked(i, true);
        return write;
    }

    /** The actuators whose switch-over the server handed on to the gates, in order. */
    private List<Integer> commanded() {
        List<Integer> ids = new ArrayList<>();
        // Read while holding the server's lock, the same lock the tests take around the stored
        // user, so the collection is not read while it changes.
        synchronized (server) {
            for (JsonElement c : StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "actuatorCommands"))
                ids.add(c.getAsJsonObject().get("actuatorID").getAsInt());
        }
        return ids;
    }

    @Test
    public void writtenTagTogglesItsActuatorsWhenRead() {
        // Ticks two of the five actuators; the payload checked below lists their ids, 202 and 204,
        // in list order.
        writeScreenWith("Lampada", "TV accendi");
        // The settings item opens the write dialog, which must make this activity the
        // foreground-dispatch target.
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(main.get());
        assertEquals(main.get(), shadowOf(adapter).getEnabledActivity());

        // the tag comes back to the screen through its foreground dispatch
        Intent dispatched = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent());
        // The intent saved in the dispatch PendingIntent is copied and given the tag, as the
        // system would deliver it through foreground dispatch.
        main.newIntent(dispatched.setAction(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ndefTag()));
        assertNotNull(NdefTag.written);
        assertEquals("application/it.evvaria.activity", NdefTag.written.getRecords()[0].toMimeType());
        // The single MIME record carries the ticked actuators' ids as a JSON array.
        assertEquals("[202,204]", new String(NdefTag.written.getRecords()[0].getPayload()));
        assertEquals(main.get().getString(R.string.msgnfc_write),
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        // Dismissing the dialog must turn foreground dispatch off again for this activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(main.get(), shadowOf(adapter).getDisabledActivity());

        // later the tag is read: the system opens Nfc_Activity for its MIME type
        Intent read = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/it.evvaria.activity")
                .setClass(JobSupport.context(), Nfc_Activity.class)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{NdefTag.written});
        Nfc_Activity nfc = Robolectric.buildActivity(Nfc_Activity.class, read).setup().get();
        // Nfc_Activity finishes at once and only starts Service_NFC with the read message.
        assertTrue(nfc.isFinishing());
        Intent service = shadowOf(nfc).getNextStartedService();
        while (service.getComponent() == null)  // the libraries start their own (the ad id's)
            service = shadowOf(nfc).getNextStartedService();
        assertEquals(Service_NFC.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the service is created and its start
        // command run here by hand.
        Robolectric.buildService(Service_NFC.class, service).create().startCommand(0, 1);
        JobSupport.waitFor(() -> commanded().equals(Arrays.asList(202, 204)));
    }

    @Test
    public void aTagHeldOutsideTheWriteDialogIsLeftAlone() {
        writeScreenWith("Lampada");
        // A tag in a plain intent with no write dialog open: written stays at the null that setUp
        // left it.
        main.newIntent(new Intent(main.get(), Main_mybees.class).putExtra(NfcAdapter.EXTRA_TAG, ndefTag()));
        assertNull(NdefTag.written);
    }
}
