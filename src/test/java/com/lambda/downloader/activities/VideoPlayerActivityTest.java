/*
 * Checks the video player screen under Robolectric for both values of the second `openPlayer`
 * argument. With true, the player plays the given address, shows the AppBrain banner and offers
 * Share. With false, it shows the AdMob banner and offers Download, which enqueues the address in
 * the shadowed `DownloadManager` after a confirmation dialog. A playback error raises a dialog
 * whose OK button finishes the activity.
 */
package com.lambda.downloader.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.View;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.lambda.video_downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static com.lambda.TestSupport.broadcasts;
import static com.lambda.TestSupport.menu;
import static com.lambda.TestSupport.openPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * Application context that the download test uses to reach the shadowed `DownloadManager`,
     * whose recorded requests it reads back.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the private `mediaPlayer` field of the `FullscreenVideoLayout` by reflection and wraps
     * it in its Robolectric shadow, so tests can read the data source and fire listeners; renaming
     * that library field makes `getField` fail.
     */
    private ShadowMediaPlayer mediaPlayer(VideoPlayerActivity player) {
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player.findViewById(R.id.myVideo), "mediaPlayer");
        return shadowOf(mediaPlayer);
    }

    @Test
    public void streamedVideoPlaysItsUriWithTheAppBrainBannerAndIsShared() {
        // The spaces around the address are deliberate: the data source and the shared stream
        // below expect it without them, so the player trims what it is given.
        VideoPlayerActivity player = openPlayer(" http://media.example/clip.mp4 ", true);
        ShadowMediaPlayer mediaPlayer = mediaPlayer(player);
        assertEquals(DataSource.toDataSource("http://media.example/clip.mp4"), mediaPlayer.getDataSource());
        FullscreenVideoLayout videoView = (FullscreenVideoLayout) player.findViewById(R.id.myVideo);
        // Robolectric creates no real surface, so `surfaceCreated` is called by hand with the
        // view's own holder; `isReallyPlaying` is asserted only after this call.
        videoView.surfaceCreated((SurfaceHolder) ReflectionHelpers.getField(videoView, "surfaceHolder"));
        assertTrue(mediaPlayer.isReallyPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_appBrainBanner).getVisibility());
        assertTrue(menu(player).findItem(R.id.action_share).isVisible());
        assertFalse(menu(player).findItem(R.id.action_download).isVisible());

        // Share starts a chooser that wraps the actual send intent; the trimmed address travels as
        // its `EXTRA_STREAM`.
        menu(player).performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://media.example/clip.mp4", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void fileIsDownloadedFromTheMenuWithTheAdMobBanner() {
        VideoPlayerActivity player = openPlayer("http://media.example/saved.mp4", false);
        assertEquals(View.GONE, player.findViewById(R.id.video_appBrainBanner).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_player_activity_admobBanner).getVisibility());
        assertFalse(menu(player).findItem(R.id.action_share).isVisible());
        assertTrue(menu(player).findItem(R.id.action_download).isVisible());

        menu(player).performIdentifierAction(R.id.action_download, 0);
        // Idling lets the posted confirmation dialog appear before its positive button is clicked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second idle runs the work the confirmation posts, after which the enqueued request and
        // the `DOWNLOAD_STARTED` broadcast can be checked.
        ShadowLooper.idleMainLooper();
        // The shadow only records requests, so exactly one entry with the player's address proves
        // the Download path enqueued it once.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals("http://media.example/saved.mp4", shadowOf(downloads.getRequest(0)).getUri().toString());
        assertTrue(broadcasts().contains("com.lambda.video_downloader.DOWNLOAD_STARTED"));
    }

    @Test
    public void playbackErrorShowsADialogWhoseOkClosesThePlayer() {
        VideoPlayerActivity player = openPlayer("http://media.example/broken.mp4", true);
        // Fires the player's error listener directly with `MEDIA_ERROR_UNKNOWN` and extra 0, so no
        // broken stream is needed to reach the error dialog.
        mediaPlayer(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After OK and an idle, the activity must be finishing, not just the dialog dismissed.
        assertTrue(player.isFinishing());
    }
}
