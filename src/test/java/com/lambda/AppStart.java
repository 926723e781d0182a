/*
 * Runs under Robolectric as a JUnit method only to reach a started screen. It asserts nothing, so
 * it fails only when a lookup or cast below throws.
 */
package com.lambda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.lambda.video_downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test (the test run leaves it out): as Android does, the application comes
 * from the manifest, the package's launcher intent opens its activity, and what the screen shows
 * is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This is null when the manifest names no launcher activity, and then the next line
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass fails with a ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and visible, as a
        // real launch would before anything is drawn.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        System.out.println("application: " + app.getClass().getName());
        System.out.println("screen: " + activity.getClass().getName());
        System.out.println("toolbar title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("URL field: " + ((TextView) activity.findViewById(R.id.urlText)).getText());
        // The WebView shadow records the last URL passed to loadUrl, so this prints what the page
        // was told to load, not what finished loading.
        System.out.println("page loading: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
