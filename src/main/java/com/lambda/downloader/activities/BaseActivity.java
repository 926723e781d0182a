/*
 * Initializes the billing singleton once and keeps a DownloadCompleteReceiver registered for the
 * download-succeeded and download-failed broadcasts only while the activity is resumed. onResume
 * registers the receiver, and onPause, onStop and onDestroy each try to unregister it, so
 * subclasses that override these must call super.
 */
package com.lambda.downloader.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lambda.downloader.billing.BillingManager;
import com.lambda.downloader.receivers.DownloadCompleteReceiver;
import util.error.logging.ErrorLogger;

/**
 * Base Activity
 * <p>
 * Contains reference to a receiver that listens for notifications
 * that a download has been completed or failed , this obviates the need to do
 * this (the registration of receivers) in each of the activities
 */
public class BaseActivity extends AppCompatActivity {



    /**
     * Created in onCreate with this activity, so it is non-null by the time onResume registers it.
     */
    BroadcastReceiver downloadReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        downloadReceiver = new DownloadCompleteReceiver(this);
        try {
            // Guarded so initialization runs only when not already done, using the application
            // context; any failure is logged rather than crashing onCreate.
            if (!BillingManager.getInstance().isInitialized()) {
                BillingManager.getInstance().initialize(getApplicationContext());
            }

        }catch (Exception e){
            ErrorLogger.log(e);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(downloadReceiver);
        }catch (Exception e){

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws, and onStop and onDestroy repeat
        // this call after onPause, so the exception is swallowed.
        try {
            unregisterReceiver(downloadReceiver);
        }catch (Exception e){

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lambda.video_downloader.DOWNLOAD_SUCCESSFUL");
        intentFilter.addAction("com.lambda.video_downloader.DOWNLOAD_FAILED");
        registerReceiver(downloadReceiver,intentFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(downloadReceiver);
        }catch (Exception e){

        }
    }


}
