/*
 * Drives the remove-ads purchase from the browser menu against the `PlayStoreBilling` stub. An
 * unpaid answer leaves the banner, the menu item and interstitials in place. A paid answer hides
 * them on the open browser and keeps them hidden on players opened later. The configured
 * `ShadowLoadedInterstitialAd` is what lets `showIfReady` answer true in the unpaid case.
 */
package com.lambda.downloader.billing;

import android.view.MenuItem;
import android.view.View;

import com.lambda.InterstitialManager;
import com.lambda.TestSupport;
import com.lambda.downloader.activities.BrowserActivity;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda.video_downloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import play.billing.PlayStoreBilling;

import static com.lambda.TestSupport.menu;
import static com.lambda.TestSupport.openPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowLoadedInterstitialAd.class)
public class RemoveAdsTest {

    /**
     * Must equal the product id the app asks for; `setPaid` with any other id leaves the purchase
     * unpaid.
     */
    private static final String PRODUCT = "com.lambda.video_downloader.removeads";

    private BrowserActivity browser;
    private MenuItem removeAds;

    @Before
    public void openBrowser() {
        // `appContext` is static and survives between tests, so it is cleared before each browser
        // is set up.
        ReflectionHelpers.setStaticField(InterstitialManager.class, "appContext", null);
        browser = Robolectric.setupActivity(BrowserActivity.class);
        ShadowLooper.idleMainLooper();
        // The same `MenuItem` object is kept, so visibility changes made after the purchase are
        // seen on it.
        removeAds = menu(browser).findItem(R.id.action_remove_ads);
    }

    @Test
    public void unpaidStoreAnswerKeepsTheAds() {
        menu(browser).performIdentifierAction(R.id.action_remove_ads, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(PurchaseChecker.isAdsRemoved(browser));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_appBrainBanner).getVisibility());
        assertTrue(removeAds.isVisible());
        assertTrue(InterstitialManager.showIfReady(browser));
    }

    @Test
    public void purchaseHidesTheAdsOfOpenScreensAndStopsInterstitials() {
        // `paidProducts` in the stub is static, so the paid flag is reset in `finally`; otherwise
        // later tests would buy successfully.
        PlayStoreBilling.setPaid(PRODUCT, true);
        try {
            menu(browser).performIdentifierAction(R.id.action_remove_ads, 0);
            ShadowLooper.idleMainLooper();
        } finally {
            PlayStoreBilling.setPaid(PRODUCT, false);
        }
        // The stub has already been set back to unpaid here, so these checks pass only if the app
        // kept the purchase result itself.
        assertTrue(PurchaseChecker.isAdsRemoved(browser));
        assertEquals(View.GONE, browser.findViewById(R.id.browser_appBrainBanner).getVisibility());
        assertFalse(removeAds.isVisible());
        assertFalse(InterstitialManager.showIfReady(browser));
        assertFalse(InterstitialManager.showIfReady(browser));

        // Both player variants are opened after the purchase; neither banner kind nor the
        // remove-ads item may show in either.
        for (boolean streamed : new boolean[]{true, false}) {
            VideoPlayerActivity player = openPlayer("http://media.example/clip.mp4", streamed);
            assertEquals(View.GONE, player.findViewById(R.id.video_appBrainBanner).getVisibility());
            assertEquals(View.GONE, player.findViewById(R.id.video_player_activity_admobBanner).getVisibility());
            assertFalse(menu(player).findItem(R.id.action_remove_ads).isVisible());
        }
    }
}
