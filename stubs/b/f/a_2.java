// Stand-in for the set-up call of an SDK that no registry here serves: it does nothing.
package b.f;

import android.content.Context;

public class a_2 {

    public static void a(Context context) {
    }
}
