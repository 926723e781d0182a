// Stand-in for the AppBrain SDK's entry point, which no registry here serves. The set-up calls do
// nothing, and the remote settings hold only what a test's own call puts in them.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class g {

    private static final RemoteSettings settings = new RemoteSettings();

    public static void b(Context context) {
    }

    public static void a(Activity activity) {
    }

    /** The remote settings. */
    public static RemoteSettings a() {
        return settings;
    }

    public static class RemoteSettings {
        private final Map<String, String> values = new HashMap<>();

        /** The value of the key, or null. */
        public String a(String key) {
            return values.get(key);
        }

        /** For tests: puts a value, or removes it with null. */
        public void put(String key, String value) {
            values.put(key, value);
        }
    }
}
