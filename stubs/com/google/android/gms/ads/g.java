// Stand-in for the Google Mobile Ads SDK's interstitial ad, which no registry here serves. No ad is
// fetched: a load succeeds at once, and showing the ad closes it straight away and tells the
// listener so.
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    private a_2 listener;
    private boolean loaded;

    public g(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a(AdRequest request) {
        loaded = true;
    }

    /** Whether an ad is loaded and ready to show. */
    public boolean b() {
        return loaded;
    }

    /** Shows the loaded ad; the stand-in closes it at once. */
    public void c() {
        loaded = false;
        if (listener != null) {
            listener.b();
        }
    }
}
