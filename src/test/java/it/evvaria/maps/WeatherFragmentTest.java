/*
 * Drives the weather bee screens under Robolectric against the StubApiServer that
 * JobSupport.signedIn returns. The tests open the stored Milano bee from the bees list and read
 * its five weather rows, or search for a place and pick a match, then check what the server
 * stored. shown and snackbarText read the screen without relying on layout. search types into the
 * city field and moves the main-loop clock past the delay before tapping the button.
 */
package it.evvaria.maps;

import static it.evvaria.devices.IotFlows.last;
import static it.evvaria.devices.IotFlows.returnResult;
import static it.evvaria.devices.IotFlows.row;
import static it.evvaria.devices.IotFlows.startRequested;
import static it.evvaria.devices.IotFlows.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.find;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import it.evvaria.JobSupport;
import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.devices.IotFlows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubApiServer;

/** Weather bee: a place searched on the weather service, its weather, saved (saveSmartBeeType7). */
@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {

    StubApiServer server;

    @Before
    public void setUp() throws Exception {
        // Kept so the tests can read the server's stored copy of the user's smartbees after a
        // save.
        server = JobSupport.signedIn();
    }

    /** The rows the list shows: "textView1 | textView2". */
    @SuppressWarnings("unchecked")
    static List<String> shown(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every position, so rows are read even if the
            // list was never laid out; view type 0 is passed for all of them.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.textView1)).getText() + " | "
                    + ((TextView) holder.itemView.findViewById(R.id.textView2)).getText());
        }
        return rows;
    }

    static void search(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.city)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the search button shows up after 500 ms
        screen.findViewById(R.id.fab_add).performClick();
    }

    /** Opens the "Milano" weather bee from the IoT bees section; waits for its five rows. */
    static Activity openMilano(Main_mybees main) {
        // The bees list fills in asynchronously, so the adapter may still be null right after the
        // section opens.
        ListView bees = (ListView) IotFlows.content(main).getView().findViewById(R.id.listviewpull);
        JobSupport.waitFor(() -> bees.getAdapter() != null);
        ((SwipeLayout) row(bees, "Milano").findViewById(R.id.swipe)).getSurfaceView().performClick();
        // The tap on the row's swipe surface is expected to have requested the bee's own screen,
        // which is then built and returned.
        Activity screen = startRequested(main);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list_view);
        // Five rows means the weather has arrived and been bound; fewer means it is still loading.
        JobSupport.waitFor(() -> list.getAdapter().getItemCount() == 5);
        return screen;
    }

    @Test
    public void weatherBeeShowsItsWeatherAndMovesToAnotherPlace() {
        Main_mybees main = IotFlows.openSection(5);
        Activity screen = openMilano(main);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list_view);
        List<String> weather = shown(list);
        // Each row is the label string from resources followed by the value, so the test does not
        // depend on the phone's language for the labels.
        assertEquals(screen.getString(R.string.temp) + " | 18 C", weather.get(0));
        assertEquals(screen.getString(R.string.tempL_h) + " | 12/21 C", weather.get(1));
        assertEquals(screen.getString(R.string.sunrise) + " | 06:42 ", weather.get(2));
        assertEquals(screen.getString(R.string.sunset) + " | 19:30 ", weather.get(3));
        assertEquals(screen.getString(R.string.speed_wind) + " | 11 km/h", weather.get(4));

        search(screen, "Roma");
        // After a search the list's adapter is swapped to a PlaceAdapter; waiting on both the type
        // and the count avoids reading the weather rows left from before.
        JobSupport.waitFor(() -> list.getAdapter() instanceof PlaceAdapter && list.getAdapter().getItemCount() == 1);
        assertEquals("Roma | Italia Lazio RM", shown(list).get(0));
        // Lets main-loop work due in the next 100 ms run before the first row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(0).performClick();
        returnResult(main, screen);

        // The edit is checked on the server's stored copy of bee 202: its name and the woeid in
        // instance_data now follow the picked place.
        JsonObject bee = find(coll(user(server), "smartbees"), "id", new JsonPrimitive(202));
        assertEquals("Roma", bee.get("name").getAsString());
        // getAsString gives the same text whether the server stored the woeid as a number or as a
        // string.
        assertEquals("721943", bee.getAsJsonObject("instance_data").get("woeid").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** The service writes its times in English ("6:42 am"), whatever the phone's language. */
    @Test
    public void sunriseAndSunsetShowOnAPhoneInAnotherLanguage() {
        Locale phone = Locale.getDefault();
        // The default locale is switched to one whose language is not English, to show that the
        // service's English times are still parsed.
        Locale.setDefault(Locale.JAPAN);
        try {
            Activity screen = openMilano(IotFlows.openSection(5));
            assertEquals(screen.getString(R.string.sunrise) + " | 06:42 ", shown((RecyclerView) screen.findViewById(R.id.list_view)).get(2));
        } finally {
            // Restored in finally so a failed assertion does not leave later tests running under
            // Japanese defaults.
            Locale.setDefault(phone);
        }
    }

    @Test
    public void aNewWeatherBeeIsThePlacePickedAmongTheMatches() {
        // Extra type 7 opens the screen for a new bee; the saved bee is later checked to have
        // productID 7.
        Activity screen = Robolectric.buildActivity(Container_Activity.class,
                new Intent(JobSupport.context(), Container_Activity.class).putExtra("type", 7)).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list_view);
        search(screen, "milano");
        // The stub server offers two matches for "milano"; the test picks the second.
        JobSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Milano Marittima | Italia Emilia-Romagna RA", shown(list).get(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(1).performClick();
        // The screen finishes once the picked place is saved, so the server's data is complete
        // after this.
        JobSupport.waitFor(screen::isFinishing);

        // The new bee is the last entry appended to the user's smartbees.
        JsonObject bee = last(coll(user(server), "smartbees"));
        assertEquals(7, bee.get("productID").getAsInt());
        assertEquals("Milano Marittima", bee.get("name").getAsString());
        assertEquals("12591772", bee.getAsJsonObject("instance_data").get("woeid").getAsString());
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() {
        Activity screen = Robolectric.buildActivity(Container_Activity.class,
                new Intent(JobSupport.context(), Container_Activity.class).putExtra("type", 7)).setup().get();
        search(screen, "Atlantide");
        // The snackbar shows up asynchronously, so the decor view tree is searched until its text
        // view exists.
        JobSupport.waitFor(() -> snackbarText(screen.getWindow().getDecorView()) != null);
        assertEquals(screen.getString(R.string.resultnot), snackbarText(screen.getWindow().getDecorView()));
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.list_view)).getAdapter().getItemCount());
    }

    /**
     * Depth-first search of the view tree: returns the text of the first view with the snackbar
     * text id, or null if no view has it.
     */
    static String snackbarText(View v) {
        if (v.getId() == android.support.design.R.id.snackbar_text) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = snackbarText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }
}
