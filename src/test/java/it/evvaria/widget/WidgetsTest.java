/*
 * Exercises the voice widget and the "do" widget under Robolectric against the stub API server.
 * The voice tests tap the widget by sending the PendingIntent its onUpdate registered, feed a
 * recognizer result to Activity_widget, and start the Service_Widget that result requests. They
 * then check the actuator commands stored by the server, the spoken text and the toasts. The
 * do-widget tests place a widget, pick an actuator in ConfigureDoActivity, press it and follow the
 * broadcast to UpdeteServiceDoButton. The last test first leaves a version-one database behind.
 */
package it.evvaria.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import it.evvaria.JobSupport;
import it.evvaria.activity.New_Actuators_activity;
import it.evvaria.activity.R;
import it.evvaria.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/** G3: the voice widget, its open-controller button, and the "do" widget configured and pressed. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private StubApiServer server;
    /**
     * Shadow of the app's AppWidgetManager: places widgets and returns the views drawn for them.
     */
    private ShadowAppWidgetManager widgets;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
        app = (Application) JobSupport.context();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The actuators whose switch-over the server handed on to the gates, in order. */
    private List<Integer> commanded() {
        List<Integer> ids = new ArrayList<>();
        // The server object is locked while its command list is read, so the read does not
        // interleave with other code that holds the same lock.
        synchronized (server) {
            for (JsonElement c : StubApiServer.coll(server.userByEmail("mario.rossi@example.com"), "actuatorCommands"))
                ids.add(c.getAsJsonObject().get("actuatorID").getAsInt());
        }
        return ids;
    }

    /** The next service started by the app of this class (other parts of the app start their own). */
    private Intent nextService(Class<?> type) {
        // Drains the app's started-service queue in order; intents of other classes are consumed
        // and dropped along the way.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        throw new AssertionError(type.getName() + " not started");
    }

    private static void idle() {
        // The condition is true at once, so this only does whatever a single pass of waitFor runs
        // before it checks.
        JobSupport.waitFor(() -> true);
    }

    /**
     * Taps a part of the voice widget: sends the PendingIntent its onUpdate gave that part (the
     * stand-in AppWidgetManager does not apply views updated by provider name to placed widgets).
     */
    private void tapVoiceWidget(String action) throws Exception {
        widgets.createWidget(WidgetController.class, R.layout.widget_lay);
        // FLAG_NO_CREATE gives null unless a matching PendingIntent, with request code 0, this
        // component and this action, already exists, so the assertion proves that onUpdate set it.
        PendingIntent tap = PendingIntent.getBroadcast(app, 0, new Intent(app, WidgetController.class).setAction(action),
                PendingIntent.FLAG_NO_CREATE);
        assertNotNull(action + " not set on the widget", tap);
        tap.send();
        idle();
    }

    /** Taps the voice widget's button, speaks the words: the service the recognizer's result starts. */
    private Service_Widget speakToVoiceWidget(String words) throws Exception {
        tapVoiceWidget("automaticWidgetSyncButtonClick");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_widget.class.getName(), started.getComponent().getClassName());
        Activity_widget voice = Robolectric.buildActivity(Activity_widget.class, started).setup().get();
        Intent recognizer = shadowOf(voice).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // The recognizer's result holds one phrase, the spoken words, as a string array list under
        // EXTRA_RESULTS.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
        shadowOf(voice).receiveResult(recognizer, Activity.RESULT_OK, heard);
        // The voice activity finishes as soon as it has the words, handing them on to the service.
        assertTrue(voice.isFinishing());
        Intent service = nextService(Service_Widget.class);
        // The started intent is replayed into a real service instance, with flags 0 and start id
        // 1, so its command runs here.
        return Robolectric.buildService(Service_Widget.class, service).create().startCommand(0, 1).get();
    }

    @Test
    public void voiceWidgetRunsTheSpokenCommandAndSpeaksTheAnswer() throws Exception {
        speakToVoiceWidget("accendi la luce");
        // Actuator 201 is the one named "Luce", whose name the service then speaks back.
        JobSupport.waitFor(() -> commanded().equals(Arrays.asList(201)));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        JobSupport.waitFor(() -> shadowOf(tts).getSpokenTextList().contains("Done: Luce"));
        // The spoken list also holds the words that were heard, besides the answer.
        assertTrue(shadowOf(tts).getSpokenTextList().contains("accendi la luce"));
    }

    @Test
    public void aCommandTheServerRefusesIsShownAndSpokenAsAnError() throws Exception {
        speakToVoiceWidget("suona la campanella");
        // No toast has been shown before the answer, so null is checked first.
        JobSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Command not understood"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        JobSupport.waitFor(() -> shadowOf(tts).getSpokenTextList().contains(app.getString(R.string.error_speak)));
    }

    @Test
    public void aSpokenSearchOpensTheWebSearch() throws Exception {
        speakToVoiceWidget("search meteo Roma");
        Intent search = shadowOf(app).getNextStartedActivity();
        // Started activities are queued on the application; recognizer requests left in the queue
        // are skipped to reach the web search.
        while (search != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(search.getAction()))
            search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // Compared exactly, the two leading spaces included.
        assertEquals("  meteo Roma", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void voiceWidgetNeedsASignedInUserOnline() throws Exception {
        // The offline flag stays set for the second tap as well; only the removal of the token
        // changes the message.
        app.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().putBoolean("offline_mode", true).commit();
        tapVoiceWidget("automaticWidgetSyncButtonClick");
        assertEquals(app.getString(R.string.app_widget_offline), ShadowToast.getTextOfLatestToast());
        app.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).edit().remove("token").commit();
        tapVoiceWidget("automaticWidgetSyncButtonClick");
        assertEquals(app.getString(R.string.app_widget_error), ShadowToast.getTextOfLatestToast());
        // Neither tap started an activity, so the voice screen never opened.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openButtonOpensTheActuatorsScreen() throws Exception {
        tapVoiceWidget("open_widget_controller");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(New_Actuators_activity.class.getName(), started.getComponent().getClassName());
        // The actuators screen is told by the start_widget extra that the widget opened it.
        assertTrue(started.getBooleanExtra("start_widget", false));
    }

    /** Places a "do" widget and picks the actuator in its configuration screen. */
    private int configureDoWidget(String name) {
        // createWidget returns the new widget id, which the configuration intent carries like a
        // real placement.
        int id = widgets.createWidget(WidgetController_Do_Button.class, R.layout.widget_do_button);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ConfigureDoActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ConfigureDoActivity screen = Robolectric.buildActivity(ConfigureDoActivity.class, configure).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.gridView1);
        JobSupport.waitFor(() -> grid.getAdapter() != null);
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (name.equals(((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("name"))) position = i;
        assertTrue(name + " not offered", position >= 0);
        // The view from the adapter is passed with the position as both position and id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return id;
    }

    @Test
    public void doWidgetConfiguredWithAnActuatorTogglesItWhenPressed() {
        int id = configureDoWidget("Lampada");
        View widget = widgets.getViewFor(id);
        assertEquals("Lampada", ((TextView) widget.findViewById(R.id.textView)).getText().toString());

        widget.findViewById(R.id.relativeLayout).performClick();
        idle();
        // The click's broadcast is the latest one sent, and it must target WidgetBroadcast.
        Intent press = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(WidgetBroadcast.class.getName(), press.getComponent().getClassName());
        Intent service = nextService(UpdeteServiceDoButton.class);
        // The receiver asks for the service; the test starts the queued intent itself so the press
        // reaches the server.
        Robolectric.buildService(UpdeteServiceDoButton.class, service).create().startCommand(0, 1);
        JobSupport.waitFor(() -> commanded().equals(Arrays.asList(202)));
        // The service's task shows the done mark once the server answered.
        JobSupport.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.widget_image_view).getVisibility() == View.VISIBLE);
        View image = widgets.getViewFor(id).findViewById(R.id.widget_image_view);
        // getCreatedFromResId tells which drawable resource the image view now shows.
        assertEquals(R.drawable.ic_done_green_48dp, shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void doWidgetWorksOnADatabaseUpgradedFromVersionOne() {
        // A database named BeesSmart is left behind with only the user_bee table and user_version
        // 1, so the app has to upgrade it before any widget is saved.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("BeesSmart"), null);
        old.execSQL("CREATE TABLE user_bee (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, firstname VARCHAR, token VARCHAR UNIQUE)");
        old.setVersion(1);
        old.close();

        int id = configureDoWidget("Luce");
        // Opened through DatabaseHelper, the app's own schema applies; the saved row must map this
        // widget to actuator 201.
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        android.database.Cursor row = db.rawQuery("select actuator_id from widgets where widgetId=?", new String[]{id + ""});
        assertTrue(row.moveToFirst());
        assertEquals(201, row.getInt(0));
        row.close();
    }
}
