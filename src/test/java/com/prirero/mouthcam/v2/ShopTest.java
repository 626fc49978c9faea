/*
 * Robolectric test for Home's shop tab. It signs in a new user, grants Home's permissions and
 * opens Home, then taps the shop tab. It checks the URL the WebView loaded, that the same URL is
 * sent to the browser on opening the tab and again from the button, and that the back control
 * selects the home tab. assertBrowserOpened reads the next started activity.
 */
package com.prirero.mouthcam.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.prirero.mouthcam.R;
import com.prirero.mouthcam.TestSupport;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home's shop tab shows the shop in its WebView and opens it in the browser. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void shopTabLoadsTheShopAndOpensTheBrowser() throws Exception {
        Application app = TestSupport.setUp();
        TestSupport.signedInUser(app, "shop" + System.nanoTime() + "@example.com");
        TestSupport.grantHomePermissions(app);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.mnu_shop).performClick();
        // The WebView is looked up only after the shop tab has been opened.
        TestSupport.waitFor(() -> home.findViewById(R.id.webView) != null);
        String shop = shadowOf((WebView) home.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("https://app.dentalcare.example/patient/shop/index", shop);
        // Opening the tab hands the shop to the browser too; the button does it again.
        assertBrowserOpened(home, shop);
        home.findViewById(R.id.btn_open_shop).performClick();
        assertBrowserOpened(home, shop);

        home.findViewById(R.id.ll_back_to_home).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(R.id.mnu_home, ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
    }

    private static void assertBrowserOpened(Home home, String url) {
        // Each call consumes the next started activity, so the two calls check two separate
        // ACTION_VIEW intents carrying the same URL.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
