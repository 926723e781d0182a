/*
 * Shared helpers for the Robolectric tests. They provide a polling wait for work handed back to
 * the main looper and a player opened on a registered video. They also provide a loopback HTTP
 * server that serves one body, the list of sent broadcast actions, and an ad shadow for tests that
 * need ads ready.
 */
package com.lambda;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.google.android.gms.ads.InterstitialAd;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda.video_downloader.R;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class TestSupport {

    /** Runs the main looper until the condition holds, for work that other threads hand back to it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds from now. The condition is checked after each idle and
        // before the deadline test, so one that becomes true on the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the runnables posted to the main looper, such as those a worker thread queued
            // with runOnUiThread, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Checks every 20 ms: a condition that is true after three idles returns after about
            // 40 ms of sleep.
            Thread.sleep(20);
        }
    }

    /** Opens the player on the video as the browser's Watch does, or a saved one; the player stand-in knows the video. */
    public static VideoPlayerActivity openPlayer(String videoUrl, boolean streamed) {
        // Registers the video under its trimmed URL, with a 1000 ms duration and no preparation
        // delay, so the shadow player can prepare it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl.trim()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("videoUrl", videoUrl).putExtra("streamed", streamed);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Lets the preparation and other posted start-up work finish before the player is
        // returned.
        ShadowLooper.idleMainLooper();
        return player;
    }

    /** The menu of the screen's toolbar, which the screens make their action bar. */
    public static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** An HTTP server on loopback that answers body at path, and 404 elsewhere. */
    public static HttpServer serve(final String path, final byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The context at / receives every path, so this exact match decides: for path /a.mp4,
            // a request for /a.mp4 gets 200, while /a.mp4x or /other gets 404.
            boolean found = exchange.getRequestURI().getPath().equals(path);
            // A length of -1 tells the server that no body follows, which suits the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            // Closing the body stream ends the exchange, for the 404 as well.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** The actions of the broadcasts the app has sent. */
    public static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Every broadcast the application has sent during this test, in sending order.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * The Mobile Ads interstitial once an ad has come, which no ad server here sends: it is ready at
     * once, and showing it closes it straight away, as its viewer would.
     */
    @Implements(InterstitialAd.class)
    public static class ShadowLoadedInterstitialAd {
        @RealObject
        private InterstitialAd ad;

        @Implementation
        protected boolean isLoaded() {
            return true;
        }

        @Implementation
        protected void show() {
            // The code under test must have set an ad listener before calling show, because this
            // calls it straight away.
            ad.getAdListener().onAdClosed();
        }
    }
}
