/*
 * Exercises BrowserActivity through its views, WebView client, JavaScript interface and menu, with
 * Robolectric shadows recording what it asks of the WebView, DownloadManager, dialogs and toasts.
 * Each test writes the home preference and then opens a fresh screen. It checks what the screen
 * asked for: the URL it loaded, the download request it queued, the broadcast and toast it sent,
 * or the intent it started.
 */
package com.lambda.downloader.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.lambda.video_downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static com.lambda.TestSupport.broadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private BrowserActivity open(String home) {
        // commit writes at once, unlike apply, so the screen reads the new home during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("home", home).commit();
        return Robolectric.setupActivity(BrowserActivity.class);
    }

    private String field(BrowserActivity browser) {
        return ((TextView) browser.findViewById(R.id.urlText)).getText().toString();
    }

    private AlertDialog latestDialog() {
        // Runs posted work first, because a dialog may be shown from a posted runnable.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadsTheHomePreferenceOrGoogle() {
        BrowserActivity browser = open("example.org");
        assertEquals("http://example.org", shadowOf(browser.webView).getLastLoadedUrl());
        assertEquals("http://example.org", field(browser));
        assertEquals("http://www.google.com", shadowOf(open("").webView).getLastLoadedUrl());
    }

    @Test
    public void goesToWhatWasTyped() {
        BrowserActivity browser = open("");
        EditText urlField = (EditText) browser.findViewById(R.id.urlText);
        // Gives the field focus, as a user typing into it would.
        shadowOf(browser).setCurrentFocus(urlField);
        String[][] typed = {
                {"example.com/page", "http://example.com/page"},
                {"funny cats", "http://www.google.com/search?q=funny%20cats"},
                {"https://m.youtube.com/watch?v=1", "http://www.google.com"}};
        for (String[] c : typed) {
            urlField.setText(c[0]);
            browser.findViewById(R.id.go).performClick();
            assertEquals(c[1], shadowOf(browser.webView).getLastLoadedUrl());
        }
        urlField.setText("example.net");
        // The keyboard's Go action must load the same way as the Go button.
        urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.net", shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void actionButtonTogglesStopAndReloadAndBackWalksHistory() {
        BrowserActivity browser = open("");
        ShadowWebView webView = shadowOf(browser.webView);
        // The first click on the loading page stops it and turns the button to reload; the second
        // click reloads once and turns it back to stop.
        browser.findViewById(R.id.action).performClick();
        assertEquals("reload", browser.findViewById(R.id.action).getTag());
        browser.findViewById(R.id.action).performClick();
        assertEquals("stop", browser.findViewById(R.id.action).getTag());
        assertEquals(1, webView.getReloadInvocations());

        webView.setCanGoBack(true);
        // With history, back goes back inside the WebView and the screen stays open; without
        // history, back finishes the screen.
        browser.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        webView.setCanGoBack(false);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void spottedMediaIsOfferedForDownloadOrWatching() {
        BrowserActivity browser = open("");
        WebViewClient client = shadowOf(browser.webView).getWebViewClient();
        // True means the WebView does not navigate to the .mp4 itself. The screen offers a dialog
        // instead, and its positive button downloads.
        assertTrue(client.shouldOverrideUrlLoading(browser.webView, "http://media.example/clip.mp4"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        String destination = shadowOf(downloads.getRequest(0)).getDestination().getPath();
        // The file goes to the app's folder under external storage, named by digits plus the
        // link's extension, for example /com.lambda.video_downloader/123.mp4.
        assertTrue(destination, destination.matches(Environment.getExternalStorageDirectory()
                + "/com.lambda.video_downloader/\\d+\\.mp4"));
        assertTrue(broadcasts().contains("com.lambda.video_downloader.DOWNLOAD_STARTED"));
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // The screen registers itself as the FBDownloader JavaScript object, so page scripts call
        // processVideo on it directly.
        BrowserActivity javascript = (BrowserActivity) shadowOf(browser.webView).getJavascriptInterface("FBDownloader");
        assertSame(browser, javascript);
        javascript.processVideo("http://media.example/other.mp4");
        // The negative button watches instead: the player opens on the same URL, marked as
        // streamed.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent watch = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("http://media.example/other.mp4", watch.getStringExtra("videoUrl"));
        assertTrue(watch.getBooleanExtra("streamed", false));

        AlertDialog before = latestDialog();
        // A Google link opens no new dialog, so the latest one is still the old one, and only the
        // refusal toast appears.
        javascript.processVideo("https://www.google.com/video.mp4");
        assertSame(before, latestDialog());
        assertEquals("NOT allowed to download copyrighted material", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherFilesAreSavedWithTheirOwnType() {
        // The shadow MIME map is given the pdf type here so the download request can carry it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        BrowserActivity browser = open("");
        shadowOf(browser.webView).getWebViewClient().shouldOverrideUrlLoading(browser.webView, "http://files.example/guide.pdf");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        String destination = shadowOf(downloads.getRequest(0)).getDestination().getPath();
        // Non-video files keep their own extension in the destination and their own MIME type in
        // the request.
        assertTrue(destination, destination.endsWith(".pdf"));
        assertEquals("application/pdf", shadowOf(downloads.getRequest(0)).getMimeType());
    }

    @Test
    public void pageResourcesLeaveThePageUsable() throws Exception {
        final BrowserActivity browser = open("");
        final WebViewClient client = shadowOf(browser.webView).getWebViewClient();
        browser.findViewById(R.id.action).performClick();
        // shouldInterceptRequest is called off the main thread, as the WebView does, so the button
        // change it causes must be posted to the main looper.
        Thread webViewThread = new Thread(() -> client.shouldInterceptRequest(browser.webView, "http://example.com/style.css"));
        webViewThread.start();
        webViewThread.join();
        // The tag stays unchanged until the main looper runs the posted change, which turns the
        // button back to stop.
        assertEquals("reload", browser.findViewById(R.id.action).getTag());
        ShadowLooper.idleMainLooper();
        assertEquals("stop", browser.findViewById(R.id.action).getTag());

        // A Google media resource seen while loading also gets the refusal toast.
        client.onLoadResource(browser.webView, "https://www.google.com/logos/doodle.mp4");
        assertEquals("NOT allowed to download copyrighted material", ShadowToast.getTextOfLatestToast());
        // The touch listener returns false, so touches still reach the page.
        assertFalse(shadowOf(browser.webView).getOnTouchListener().onTouch(browser.webView, null));
    }

    @Test
    public void menuOpensHelpAndDownloadsInProgress() {
        BrowserActivity browser = open("");
        shadowOf(browser).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(browser).getNextStartedActivity();
        // Builds the help screen from the very intent the menu started, to check that it shows the
        // help text.
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(app.getString(R.string.help_text), ((TextView) helpScreen.findViewById(R.id.help_text)).getText().toString());

        // The downloads item must start DownloadsProgressActivity.
        shadowOf(browser).clickMenuItem(R.id.action_go_to_download_progress);
        assertEquals(DownloadsProgressActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }
}
