// Stand-in for the Fabric SDK's set-up entry point, which no registry here serves: it does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class c {

    public static void a(Context context, Object kit) {
    }
}
