// Stand-in for the Google Mobile Ads SDK's set-up entry point, which no registry here serves: it
// keeps the app id and does nothing else.
package com.google.android.gms.ads;

import android.content.Context;

public class h {

    public static void a(Context context, String appId) {
    }
}
