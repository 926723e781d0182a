/*
 * Sets up process-wide services when the app starts: multidex, crash reporting and ad SDKs,
 * billing, and a receiver for finished system downloads. It also exposes the application context
 * statically through getAppContext, which returns null until onCreate has run initAppContext. A
 * background thread asks the media scanner to index the files saved in the app's folder on
 * external storage.
 */
package com.lambda;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import b.b.a.a_2;

import com.appbrain.g;
import com.google.android.gms.ads.MobileAds;
import com.lambda.downloader.billing.BillingManager;
import com.lambda.downloader.receivers.DownloadCompleteReceiver;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class LambdaApp extends android.support.multidex.MultiDexApplication {

    /**
     * Scans only the direct entries of the external-storage folder named after the package, off
     * the main thread; a missing folder does nothing, and an empty folder returns before the
     * scanner is called.
     */
    private void scanExternalFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = getPackageName();
                    File f = new File(Environment.getExternalStorageDirectory(), path);
                    if (f.isDirectory()) {
                        if (f.listFiles().length == 0) {
                            return;
                        }
                        ArrayList<String> filePaths = new ArrayList<>();

                        File[] files = f.listFiles();

                        for (File file : files) {
                            filePaths.add(file.getAbsolutePath());
                        }

                        String dirs[] = filePaths.toArray(new String[filePaths.size()]);
                        MediaScannerConnection.scanFile(getApplicationContext(), dirs, null, null);
                    }
                } catch (Exception e) {
                    a_2.a(e);
                }

            }
        }).start();
    }

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so that classes in secondary dex files can be loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        io.fabric.sdk.android.c.a(this, new a_2());
        b.f.a_2.a(getApplicationContext());

        // Errors from ad SDK initialization are ignored so that startup continues.
        try {
            MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        } catch (Exception e) {

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Allows file:// URIs to be shared with other apps
            try {
                // The method is hidden from the public SDK, so it is found by reflection; if the
                // lookup fails, the error is reported and startup goes on.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
                a_2.a(e);
            }
        }
        g.b(getApplicationContext());
        registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        scanExternalFiles();
        // Must run before the billing call below, which reads the static appContext and would
        // otherwise get null.
        initAppContext();
        BillingManager.getInstance().initialize(appContext);

    }

    private void initAppContext() {
        appContext = getApplicationContext();
    }
}
