/*
 * Starts `PromoServer` on loopback and points the JVM's HTTP proxy at it, so the app's promotion
 * requests reach it whatever host they name. The first test checks that fetched promotions are
 * listed in a dialog and that a click opens the Play Store page. It then checks that the same list
 * is shown again from cache after the server stops. The second test checks that a server error
 * shows no dialog.
 */
package com.lambda.promo;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.lambda.PromotionManager;
import com.lambda.PromotionProvider;
import com.lambda.downloader.activities.BrowserActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import promo.server.PromoServer;

import static com.lambda.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    /**
     * The proxy properties are JVM-wide, so they are cleared after each test or later HTTP traffic
     * would go to a stopped server.
     */
    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The most recent dialog, or null if none was shown.
     */
    private AlertDialog shown() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertListed(AlertDialog dialog) {
        ListView list = dialog.getListView();
        // Neither promoted package is the asking app's, so the server filters nothing and both
        // entries stay, in file order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha", list.getAdapter().getItem(0));
        assertEquals("Beta", list.getAdapter().getItem(1));
    }

    @Test
    public void promotionsAreFetchedListedOpenedAndShownAgainFromTheCache() throws Exception {
        File promotions = File.createTempFile("promotions", ".json");
        Files.write(promotions.toPath(), ("[{\"name\": \"Alpha\", \"package\": \"com.example.alpha\"},"
                + "{\"name\": \"Beta\", \"package\": \"com.example.beta\"}]").getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, read back from `getAddress` for the proxy
        // settings.
        HttpServer server = PromoServer.start(promotions, 0);
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        BrowserActivity browser = Robolectric.setupActivity(BrowserActivity.class);
        PromotionManager promotionManager = PromotionProvider.getPromotions(browser.getApplicationContext());
        promotionManager.showPromotions(browser);
        waitFor(() -> shown() != null);
        assertListed(shown());
        // Clicking the first entry must open the Play Store details page of that entry's package.
        shadowOf(shown().getListView()).performItemClick(0);
        Intent store = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.alpha", store.getDataString());

        // The server is stopped before the cached call, so the list shown next can only come from
        // what the first fetch stored.
        server.stop(0);
        shown().dismiss();
        promotionManager.showCachedPromotions(browser);
        ShadowLooper.idleMainLooper();
        assertListed(shown());
    }

    @Test
    public void failingServerShowsNothing() throws Exception {
        // The file does not exist, so every request gets a 500 answer.
        HttpServer server = PromoServer.start(new File("missing-promotions.json"), 0);
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        BrowserActivity browser = Robolectric.setupActivity(BrowserActivity.class);
        PromotionProvider.getPromotions(browser.getApplicationContext()).showPromotions(browser);
        // There is no condition to poll for an absent dialog, so the background fetch is given a
        // fixed second before the looper is idled and checked.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(shown());
        server.stop(0);
    }
}
