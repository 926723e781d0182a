// Stand-in for the Crashlytics kit of the Fabric SDK, which no registry here serves: a reported
// error is written to the log instead of being sent.
package b.b.a;

import android.util.Log;

public class a_2 {

    public static void a(Throwable error) {
        Log.e("CrashReport", "reported error", error);
    }
}
