/*
 * Tests the web-based screens with a signed-in owner. The main screen's support section loads a
 * fixed URL when online, and shows a status text instead when offline. The web screen loads its
 * url extra and sets the token extra as an auth cookie. An app link for the site resolves through
 * the manifest to the deep-link screen. The main-screen controller is kept in a field so tearDown
 * can destroy it.
 */
package it.evvaria.activity;

import static it.evvaria.ShellSupport.openSection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import it.evvaria.JobSupport;
import it.evvaria.ShellSupport;
import it.evvaria.devices.WebViewFragment;
import it.evvaria.ifttt.DeepLinkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The web pages: the support section of the main screen, the web screen with the user's token, the deep link. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * The exact URL the support section must load, query included.
     */
    static final String SUPPORT = "https://www.smarthome.example/support/?alone";

    ActivityController<Main_mybees> controller;

    @Before
    public void setUp() throws Exception {
        JobSupport.startProviders();
        JobSupport.server();
        ShellSupport.signInOwner();
    }

    @After
    public void tearDown() {
        // Destroys whichever main screen is still live, so it does not outlast its test.
        if (controller != null) controller.destroy();
    }

    View supportSection() {
        controller = Robolectric.buildActivity(Main_mybees.class).setup();
        // Section 9 of the main screen is the support page, shown by a WebViewFragment.
        WebViewFragment support = (WebViewFragment) openSection(controller.get(), 9);
        return support.getView();
    }

    @Test
    public void supportPageShownOnlineStatusTextOffline() {
        View page = supportSection();
        assertEquals(SUPPORT, shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
        // Online, the page is loaded and the offline text is hidden.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.textView1).getVisibility());
        // Destroyed before the second build, so the two main screens never live at once; tearDown
        // destroys the second one.
        controller.destroy();

        ConnectivityManager connectivity = (ConnectivityManager) JobSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the section treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page = supportSection();
        // Offline, nothing is loaded, the status text is shown and the progress bar is removed.
        assertNull(shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.textView1).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void webScreenCarriesTheTokenAsCookie() {
        String url = "https://www.smarthome.example/account/";
        // Passes the token saved by signInOwner as the extra, as a calling screen would.
        String token = ShellSupport.prefs().getString("token", null);
        WebView_Activity web = Robolectric.buildActivity(WebView_Activity.class,
                new Intent(JobSupport.context(), WebView_Activity.class).putExtra("url", url).putExtra("token", token)).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
        // The cookie named auth wraps the token in JSON under the cynodex key.
        assertEquals("auth={\"cynodex\":{\"token\":\"" + token + "\"}}", CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void deepLinkOpensTheDeepLinkScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.smarthome.example/ifttt/done"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's intent filter, not just the
        // class.
        ResolveInfo target = JobSupport.context().getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkActivity.class.getName(), target.activityInfo.name);
        DeepLinkActivity screen = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        // The deep-link screen shows one content view and stays open.
        assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
        assertFalse(screen.isFinishing());
    }
}
