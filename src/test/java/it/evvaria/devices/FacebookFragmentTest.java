/*
 * Tests the Facebook page bee form, Container_Activity with type 2, against the stub server while
 * the Facebook SDK's current access token is set or cleared. In one test a signed-in user goes
 * from the smart-bee list through the type chooser to the page list, picks a page, and the results
 * are passed back up until a bee of product 2 is stored with that page's id and token. Without a
 * token the form's button starts the SDK's sign-in screen; with one it asks to sign out and then
 * empties the pages. The token is cleared after each test so no sign-in carries over.
 */
package it.evvaria.devices;

import static it.evvaria.devices.IotFlows.returnResult;
import static it.evvaria.devices.IotFlows.startRequested;
import static it.evvaria.devices.IotFlows.last;
import static it.evvaria.devices.IotFlows.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubApiServer.coll;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;

import it.evvaria.JobSupport;
import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import stubserver.StubApiServer;

/** Facebook page bee: the pages of the signed-in Facebook user, one picked and saved (saveSmartBeeType2). */
@RunWith(RobolectricTestRunner.class)
public class FacebookFragmentTest {

    StubApiServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.signedIn();
    }

    @After
    public void signOutOfFacebook() {
        // The SDK keeps the current token statically, so it would otherwise reach the next test.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The Facebook SDK's state once the user has signed in there with the pages permission. */
    static void signedIntoFacebook() {
        // A token of user 42 with the manage_pages permission, issued for the app's own
        // R.string.app_id.
        AccessToken.setCurrentAccessToken(new AccessToken("EAAB-user-token", JobSupport.context().getString(R.string.app_id), "42",
                Collections.singleton("manage_pages"), null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, new Date(4102444800000L), null, null));
    }

    static Activity openPageBee() {
        // Opens the page bee form directly, without the list and the chooser.
        return Robolectric.buildActivity(Container_Activity.class,
                new Intent(JobSupport.context(), Container_Activity.class).putExtra("type", 2)).setup().get();
    }

    @Test
    public void pageBeeAddedFromTheFacebookUsersPages() {
        signedIntoFacebook();
        Main_mybees main = IotFlows.openSection(5);
        JobSupport.waitFor(() -> SmartBeeListFragmentTest.rows(main).getAdapter() != null);
        shadowOf(main).clickMenuItem(R.id.add);
        Activity types = startRequested(main);
        ListView typeList = (ListView) types.findViewById(R.id.listView1);
        // The chooser fills asynchronously; four types are expected before one is picked.
        JobSupport.waitFor(() -> typeList.getAdapter().getCount() == 4);
        // Position 2 of the chooser leads to the page bee, checked below as productID 2.
        IotFlows.clickItem(typeList, 2);
        Activity screen = startRequested(types);

        RecyclerView pages = (RecyclerView) screen.findViewById(R.id.list_view);
        JobSupport.waitFor(() -> pages.getAdapter().getItemCount() == 2);
        // Lets the RecyclerView lay out its children so getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The second page is the one picked; its id 1002 and its own page token are what the bee
        // stores.
        assertEquals("Circolo Tennis", ((TextView) pages.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
        pages.getChildAt(1).performClick();
        // Results go back one level at a time: the form to the chooser, then the chooser to the
        // list.
        returnResult(types, screen);
        returnResult(main, types);

        JsonObject bee = last(coll(user(server), "smartbees"));
        assertEquals(2, bee.get("productID").getAsInt());
        assertEquals("Circolo Tennis", bee.get("name").getAsString());
        assertEquals("1002", bee.getAsJsonObject("instance_data").get("page_id").getAsString());
        assertEquals("EAAB-page-1002", bee.getAsJsonObject("instance_data").get("page_access_token").getAsString());
        // The list reloads and shows 6 bees once the new one is in.
        JobSupport.waitFor(() -> SmartBeeListFragmentTest.rows(main).getAdapter().getCount() == 6);
    }

    @Test
    public void withoutFacebookTheButtonOpensFacebookSignIn() {
        Activity screen = openPageBee();
        // Lets delayed main-thread work run before the button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        screen.findViewById(R.id.fab_add).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        // With no token the button starts the SDK's own sign-in activity.
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void signingOutOfFacebookEmptiesThePages() {
        signedIntoFacebook();
        Activity screen = openPageBee();
        RecyclerView pages = (RecyclerView) screen.findViewById(R.id.list_view);
        // The pages must be loaded first, so emptying them is a visible change.
        JobSupport.waitFor(() -> pages.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        screen.findViewById(R.id.fab_add).performClick();
        // With a token the button asks to sign out; confirming signs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSupport.waitFor(() -> pages.getAdapter().getItemCount() == 0);
        // Once no pages are left, the empty-list message is shown.
        assertTrue(screen.findViewById(R.id.textView16).isShown());
    }
}
