/*
 * Drives InterstitialManager's static counter from a plain HelpActivity. The ad shadow makes every
 * ad ready at once and closes it on show, so the boolean from showIfReady reflects only the
 * counter.
 */
package com.lambda;

import android.app.Activity;

import com.lambda.downloader.activities.HelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowLoadedInterstitialAd.class)
public class InterstitialManagerTest {

    private Activity activity;

    @Before
    public void freshStart() {
        // Clears the static appContext before each test, so every test starts from the first call,
        // as the expected patterns need.
        ReflectionHelpers.setStaticField(InterstitialManager.class, "appContext", null);
        activity = Robolectric.setupActivity(HelpActivity.class);
    }

    @Test
    public void firstCallLoadsThenEverySecondCallShowsAnAd() {
        boolean[] shown = new boolean[7];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = InterstitialManager.showIfReady(activity);
        }
        // Seven calls: the first returns false, then every second one returns true.
        assertArrayEquals(new boolean[]{false, true, false, true, false, true, false}, shown);
    }

    @Test
    public void advanceCountReachesTheNextSlotButNeverPassesOne() {
        // After the load call and one shown ad, two advanceCount calls still reach only the next
        // ad: the third call shows one and the fourth does not.
        InterstitialManager.showIfReady(activity);
        assertTrue(InterstitialManager.showIfReady(activity));
        InterstitialManager.advanceCount();
        InterstitialManager.advanceCount();
        assertTrue(InterstitialManager.showIfReady(activity));
        assertFalse(InterstitialManager.showIfReady(activity));
    }
}
