/*
 * Decides when to show a Google Mobile Ads interstitial, pacing shows with a call counter held in
 * static fields that every activity shares. loadInterstitial resets the counters, builds the ad
 * and keeps it reloading after each close or failed load. showIfReady starts that load itself if
 * nothing has been set up, and otherwise shows the ad only on counter slots that fall on the
 * interval. advanceCount lets callers move the counter toward the next slot without showing
 * anything.
 */
package com.lambda;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import b.b.a.a_2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lambda.downloader.billing.PurchaseChecker;
import com.lambda.video_downloader.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InterstitialManager {
    /**
     * Shows fall on every adInterval-th counted call, measured from baseCount.
     */
    private static int adInterval = 2;

    private static int adCount = 0;
    private static int shownCount = 0;
    private static int baseCount = 0;
    private static InterstitialAd interstitialAd;
    private static Context appContext;

    public static boolean showIfReady(Activity activity) {

        // No ads before this date
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                final Date date = sdf.parse("2019-09-27");
                if (!new Date().after(date)) {
                    return false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

        if (PurchaseChecker.isAdsRemoved(activity)) {
            return false;
        }
        boolean shown = false;
        // A null context means loadInterstitial has not run yet, so this call only starts loading
        // and never shows.
        if(appContext == null){
            loadInterstitial(activity);
            return false;
        }
        try {
            // A show slot is a count where (adCount - baseCount) is a multiple of adInterval; with
            // interval 2 and base 0, counts 0, 2 and 4 qualify.
            if ( (interstitialAd != null) && (((adCount - baseCount) % adInterval == 0) && 9999 > shownCount)) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    shownCount++;
                    shown = true;
                } else {
                    // Cancels the increment below, so the next call lands on the same slot and
                    // retries once the ad has loaded.
                    adCount--;
                }
            }
            adCount++;
            // After every second show the cycle is re-anchored: a show at count 2 leaves adCount
            // at 3, baseCount becomes 2, and the next slot is count 4.
            if (shownCount > 0 && shownCount % 2 == 0) {
                adInterval += 0;
                shownCount = 0;
                baseCount = adCount - 1;
            }

        } catch (Exception e) {
            a_2.a(e);
        }
        return shown;
    }

    public static void loadInterstitial(Activity activity) {
        try {
            // Resets pacing so that the first showIfReady after loading lands on a show slot.
            interstitialAd = null;
            adCount = 0;
            shownCount = 0;
            baseCount = 0;
            appContext = activity.getApplicationContext();
            interstitialAd = new InterstitialAd(appContext);
            interstitialAd.setAdUnitId(activity.getString(R.string.interstatial_id));
            final AdRequest adRequest = new AdRequest.Builder().build();
            // Listener callbacks schedule their retries through this handler on the main thread.
            final Handler handler = new Handler(appContext.getMainLooper());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Retry loading one minute after a failure
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            interstitialAd.loadAd(adRequest);
                        }
                    }, 60000);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Loads the next ad as soon as the shown one is dismissed, so it can be ready
                    // for the following slot.
                    interstitialAd.loadAd(adRequest);
                }
            });
            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            a_2.a(e);
        }
    }

    static public void advanceCount() {
        // Advances only from a non-slot count, so a pending show slot is never skipped.
        if (((adCount - baseCount) % adInterval != 0)) {
            adCount++;
        }
    }


}
