// Stand-in for the Google Mobile Ads SDK's ad listener, which no registry here serves.
package com.google.android.gms.ads;

public class a_2 {

    /** The ad failed to load, with the SDK's error code. */
    public void a(int errorCode) {
    }

    /** The ad was closed. */
    public void b() {
    }
}
