/*
 * Checks two effects of LambdaApp.onCreate. The first is a DownloadCompleteReceiver registered for
 * the system's download-complete action. The second is a media scan of the files in the app's
 * external folder, which reports back on another thread.
 */
package com.lambda;

import android.app.DownloadManager;
import android.os.Environment;

import com.lambda.downloader.receivers.DownloadCompleteReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static com.lambda.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LambdaAppTest {

    @Test
    public void startRegistersTheDownloadReceiverAndScansTheAppFolder() throws Exception {
        LambdaApp app = (LambdaApp) RuntimeEnvironment.getApplication();
        boolean registered = false;
        // ORs over every registered receiver, because the app may register others besides this
        // one.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver instanceof DownloadCompleteReceiver
                    && wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }
        assertTrue(registered);

        File folder = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
        // mkdirs is true only if the folder did not exist yet, so the first scan starts from an
        // empty folder.
        assertTrue(folder.mkdirs());
        app.onCreate();
        // A fixed wait, because no condition can signal that nothing was scanned.
        Thread.sleep(300);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        File first = new File(folder, "1.mp4");
        File second = new File(folder, "2.mp4");
        assertTrue(first.createNewFile() && second.createNewFile());
        // Calls onCreate again by hand, because the test environment created the application
        // before the files existed.
        app.onCreate();
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // Both paths must have been scanned, and nothing else.
        assertEquals(new HashSet<>(Arrays.asList(first.getAbsolutePath(), second.getAbsolutePath())),
                ShadowMediaScannerConnection.getSavedPaths());
    }
}
