/*
 * Tests the downloads progress screen and both download paths. One path enqueues in the shadowed
 * `DownloadManager`. The other is a fallback task switched on through the remote settings of the
 * `g` stub, fetching real bytes from a local server started by `serve`. Outcomes reach the app as
 * its `DOWNLOAD_SUCCESSFUL` or `DOWNLOAD_FAILED` broadcast plus a toast, which the tests read
 * through `broadcasts()` and `ShadowToast`.
 */
package com.lambda.downloads;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appbrain.g;
import com.lambda.downloader.activities.DownloadsProgressActivity;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda.video_downloader.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lambda.TestSupport.broadcasts;
import static com.lambda.TestSupport.menu;
import static com.lambda.TestSupport.openPlayer;
import static com.lambda.TestSupport.serve;
import static com.lambda.TestSupport.url;
import static com.lambda.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Action strings compared against the broadcasts the app sends when a download ends.
     */
    private static final String SUCCESSFUL = "com.lambda.video_downloader.DOWNLOAD_SUCCESSFUL";
    private static final String FAILED = "com.lambda.video_downloader.DOWNLOAD_FAILED";

    private final Context app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * Enqueues straight into the shadowed `DownloadManager`, bypassing the app, with a destination
     * of `<external storage>/<folder>/<name>`; the folder decides whether the progress screen
     * counts the download as this app's.
     */
    private long enqueue(String folder, String name) {
        return downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://media.example/" + name))
                .setDestinationUri(Uri.fromFile(new File(new File(Environment.getExternalStorageDirectory(), folder), name))));
    }

    @Test
    public void progressScreenListsThisAppsDownloadsOrSaysThereAreNone() throws Exception {
        DownloadsProgressActivity screen = Robolectric.setupActivity(DownloadsProgressActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.current_downloads_listView);
        // Polled rather than asserted once, since the empty state need not be set by the time
        // `setupActivity` returns.
        waitFor(() -> screen.findViewById(R.id.no_ongoing_download).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // Three requests: the one under "Other" must be left out, and the two under the package
        // folder are listed in enqueue order.
        long running = enqueue(app.getPackageName(), "running.mp4");
        enqueue("Other", "elsewhere.mp4");
        enqueue(app.getPackageName(), "pending.mp4");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(running));
        // 50 of 200 bytes gives 50 × 100 / 200 = 25, the progress expected on the first row.
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        // The list is empty before this broadcast and filled after it, so the open screen reloads
        // its list on this action.
        app.sendBroadcast(new Intent("com.lambda.video_downloader.DOWNLOAD_STARTED"));
        waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null `convertView` makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.download_name)).getText().toString());
            if (i == 0) {
                assertEquals(25, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());
            }
        }
        assertEquals(Arrays.asList("running.mp4", "pending.mp4"), names);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.no_ongoing_download).getVisibility());

        // The home (up) item must finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fallbackTaskDownloadsWhenTheRemoteSettingsAskAndTellsTheOpenScreen() throws Exception {
        byte[] video = "served video bytes".getBytes("UTF-8");
        HttpServer server = serve("/video.mp4", video);
        // With both keys set to "true" the download skips `DownloadManager` entirely, as the zero
        // request count below shows; the test does not show whether one key alone would do.
        g.a().put("useOldDownloadTask", "true");
        g.a().put("evenHigherThanKitkat", "true");
        try {
            // Only `/video.mp4` is registered with `serve`, so the second pass is the failing
            // download.
            for (String path : new String[]{"/video.mp4", "/missing.mp4"}) {
                VideoPlayerActivity player = openPlayer(url(server, path), false);
                menu(player).performIdentifierAction(R.id.action_download, 0);
                ShadowLooper.idleMainLooper();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The toast is read only after the outcome broadcast has arrived, so it belongs to
                // this pass.
                waitFor(() -> broadcasts().contains(path.equals("/video.mp4") ? SUCCESSFUL : FAILED));
                assertEquals(app.getString(path.equals("/video.mp4") ? R.string.download_successful : R.string.download_failed),
                        ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // The `g` settings are static; removing the keys with null keeps later tests on the
            // `DownloadManager` path.
            g.a().put("useOldDownloadTask", null);
            g.a().put("evenHigherThanKitkat", null);
            server.stop(0);
        }
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        // Exactly one `.mp4` under the package folder, holding the served bytes, shows the failed
        // pass left no video file behind.
        File[] saved = new File(Environment.getExternalStorageDirectory(), app.getPackageName()).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, saved.length);
        assertArrayEquals(video, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void systemDownloadCompleteBecomesSuccessOrFailureInTheOpenScreen() throws Exception {
        // A progress screen is set up first so that completion events arrive while one is open;
        // only its effects are checked.
        Robolectric.setupActivity(DownloadsProgressActivity.class);
        long done = enqueue(app.getPackageName(), "done.mp4");
        long broken = enqueue(app.getPackageName(), "broken.mp4");
        // The statuses are set on the shadow requests, which is what the app reads back when it
        // looks up each finished id.
        shadowOf(shadowOf(downloadManager).getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(downloadManager).getRequest(broken)).setStatus(DownloadManager.STATUS_FAILED);

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done));
        ShadowLooper.idleMainLooper();
        // `broadcasts()` accumulates, so only its last entry is this completion's outcome.
        assertEquals(SUCCESSFUL, broadcasts().get(broadcasts().size() - 1));
        assertEquals(app.getString(R.string.download_successful), ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, broken));
        ShadowLooper.idleMainLooper();
        assertEquals(FAILED, broadcasts().get(broadcasts().size() - 1));
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }
}
