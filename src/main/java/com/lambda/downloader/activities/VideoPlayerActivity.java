/*
 * Plays one video given by the launching intent's "videoUrl" extra, either from a URI or from a
 * local path depending on the "streamed" extra. That flag also picks which ad banner is shown and
 * whether the action bar offers sharing or downloading. Downloading goes through the system
 * DownloadManager into a folder named after the package on external storage, falling back to
 * DownloadTask under the flag checks in showDownloadDialog or when enqueuing fails.
 * AdsRemovedReceiver is registered between onResume and onPause to hide ads after a purchase,
 * alongside the download receiver handled by BaseActivity.
 */
package com.lambda.downloader.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.appbrain.AppBrainBanner;
import com.appbrain.g;
import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lambda.InterstitialManager;
import com.lambda.PromotionProvider;
import com.lambda.downloader.billing.BillingManager;
import com.lambda.downloader.billing.PurchaseChecker;
import com.lambda.downloads.model.DownloadItem;
import com.lambda.download.task.DownloadTask;
import com.lambda.video_downloader.R;
import util.error.logging.ErrorLogger;

import java.io.File;
import java.io.IOException;

public class VideoPlayerActivity extends BaseActivity {


    /**
     * Trimmed copy of the intent extra; used as the playback source, the shared stream and the
     * download source.
     */
    private String videoUrl;
    FullscreenVideoLayout videoView;
    /**
     * These menu items are assigned in onCreateOptionsMenu, so they are null until the menu
     * exists.
     */
    private MenuItem downloadItem;
    private MenuItem shareItem;
    private MenuItem removeAdsItem;
    AdsRemovedReceiver adsReceiver;
    /**
     * True only when the intent's "streamed" extra is set; the false default treats videoUrl as a
     * local file path.
     */
    private boolean streamed = false;

    private void shareVideo() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoUrl));
        sendIntent.setType("video/*");
        startActivity(Intent.createChooser(sendIntent, "Share video via:"));
    }



    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        adsReceiver = new AdsRemovedReceiver();
        g.a(this);

        //Setup the app actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        PromotionProvider.getPromotions(getApplicationContext()).showCachedPromotions(this);


        //Setup the video view
        videoView = (FullscreenVideoLayout) findViewById(R.id.myVideo);
        videoView.setActivity(this);


        //Retrieve the provided video url
        videoUrl = getIntent().getStringExtra("videoUrl");
        // Throws NullPointerException if the intent lacks the "videoUrl" extra, so every caller
        // must supply it.
        videoUrl = videoUrl.trim();
        streamed = getIntent().getBooleanExtra("streamed", false);


        InterstitialManager.showIfReady(this);


        AppBrainBanner appBrainBanner = (AppBrainBanner) findViewById(R.id.video_appBrainBanner);
        // Streamed videos show the AppBrain banner; local videos hide it and show and load the
        // AdMob banner instead, with ad loading errors ignored.
        if (streamed) {
            appBrainBanner.setVisibility(View.VISIBLE);

            appBrainBanner.bringToFront();


        } else {
            appBrainBanner.setVisibility(View.GONE);
            AdView mAdView = (AdView) findViewById(R.id.video_player_activity_admobBanner);


            mAdView.setVisibility(View.VISIBLE);
            mAdView.bringToFront();
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);

            }catch(Exception e){

            }


        }


        // Any playback error shows a dialog whose OK button closes the player; returning true
        // marks the error as handled so MediaPlayer does not go on to call a completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try{
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(VideoPlayerActivity.this);
                    alertDialog.setMessage(getString(R.string.cannot_play_vid));
                    alertDialog.setPositiveButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //Kill the activity here
                            VideoPlayerActivity.this.finish();
                        }
                    });

                    alertDialog.show();
                }catch(Exception e){
                }

                return true;
            }
        });

        // Playback starts as soon as the source is prepared, without waiting for the user.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                videoView.start();
                videoView.hideControls();
            }
        });

        Uri videoUri = Uri.parse(videoUrl);

        // Streamed sources go through setVideoURI and local files through setVideoPath; an
        // IOException is only logged.
        if (streamed) {
            try {
                videoView.setVideoURI(videoUri);
            } catch (IOException e) {
              ErrorLogger.log(e);
            }
        } else {
            try {
                videoView.setVideoPath(videoUrl);
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_player_menu, menu);
        try {
            removeAdsItem = menu.findItem(R.id.action_remove_ads);
            // The remove-ads item is hidden once the purchase is recorded; lookup errors are
            // logged and the rest of the menu setup continues.
            if (PurchaseChecker.isAdsRemoved(this)) {
                removeAdsItem.setVisible(false);
            }

        }catch (Exception e){
            ErrorLogger.log(e);
        }
        // Items are fetched by position, so these indexes depend on the order in
        // video_player_menu: index 1 must be share and index 2 download.
        shareItem = menu.getItem(1);
        downloadItem = menu.getItem(2);
        // Exactly one of share and download is offered: streamed videos get share, local ones get
        // download.
        if (streamed) {
            downloadItem.setVisible(false);
            downloadItem.setEnabled(false);
            shareItem.setVisible(true);
            shareItem.setEnabled(true);
        } else {
            downloadItem.setVisible(true);
            downloadItem.setEnabled(true);
            shareItem.setVisible(false);
            shareItem.setEnabled(false);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_download:
                showDownloadDialog();
                return true;
            case R.id.action_remove_ads:
                try {
                    // Starts the purchase flow for the remove-ads product; any failure is only
                    // logged.
                    BillingManager.getInstance().purchase(this,"com.lambda.video_downloader.removeads");
                }catch(Exception e){
                  ErrorLogger.log(e);
                }
                return true;
            case R.id.action_share:
                // An interstitial may be shown before the share chooser opens.
                InterstitialManager.showIfReady(this);
                shareVideo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // super.onPause unregisters the download receiver; this then unregisters adsReceiver, and
        // a failure such as it not being registered is logged.
        super.onPause();
        try {
            unregisterReceiver(adsReceiver);
        }catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Register a receiver to hide the ads once the remove ads purchase is made
        IntentFilter intentFilter =new IntentFilter("android.action.ACTION_REMOVE_ADS_PURCHASED");
        registerReceiver(adsReceiver,intentFilter);
        if (PurchaseChecker.isAdsRemoved(this)){
            hideAds();
        }
    }

    private void showDownloadDialog() {

        // Asks for confirmation first; only the positive button starts a download, the negative
        // one just closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(VideoPlayerActivity.this);
        alertDialog.setMessage(getString(R.string.download_dialog_msg));
        alertDialog.setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Perform the download to storage

                File folder = new File(Environment.getExternalStorageDirectory(),
                        getPackageName());
                // The folder is created on first use and reused; the DownloadManager destination
                // below points into it.
                if (!folder.exists()) {
                    //if directory doesn't exists, create it
                    folder.mkdir();
                }


                // The name comes from the current time in milliseconds, so downloads started in
                // different milliseconds get different files; e.g. a time of 1234567 gives
                // 1234567.mp4.
                String filename = System.currentTimeMillis() + ".mp4";

                // The two throws below are deliberate: they jump to the catch, which runs
                // DownloadTask instead. When the "useOldDownloadTask" value equals "true", the
                // fallback is taken if "evenHigherThanKitkat" ends with "true", or else only on
                // API 19 or lower; e.g. values "true" and "false" on API 21 still use
                // DownloadManager.
                try {
                    //Remote settings may ask for the old download task
                    if (g.a().a("useOldDownloadTask")!=null && g.a().a("useOldDownloadTask").equals("true")){
                        //Use it on every version when remote also says so for versions above KitKat
                        if (g.a().a("evenHigherThanKitkat")!=null && g.a().a("evenHigherThanKitkat").endsWith("true") ){
                            throw  new Exception("Remote says use deprecated method");

                        }
                        //Otherwise use it only on KitKat and below
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            throw new Exception("Remote says use deprecated method");
                        }
                    }


                    DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));

                    request.setMimeType("video/mp4");
                    request.setDestinationUri(Uri.parse("file://" + Environment.getExternalStorageDirectory() + File.separator + getPackageName() + File.separator + filename));
                    request.allowScanningByMediaScanner();

                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    //Create the Download Item.
                    new DownloadItem(downloadManager.enqueue(request), filename);

                    // The DownloadItem pairs the id returned by enqueue with the file name; the
                    // DOWNLOAD_STARTED broadcast is sent only on this path, not when DownloadTask
                    // is used.
                    sendBroadcast(new Intent("com.lambda.video_downloader.DOWNLOAD_STARTED"));


                } catch (Exception e) {
                    //Since we cant use the android download manager, we shall use our own fallback method instead

                    DownloadTask downloader = new DownloadTask(getApplicationContext(), videoUrl,filename);

                    // Any exception above, including the deliberate ones, lands here; DownloadTask
                    // downloads videoUrl to the same file name, and the toast below is shown on
                    // either path.
                    downloader.execute();



                }
                //Show a toast telling the user that the download has started
                Toast.makeText(getApplicationContext(), getString(R.string.download_started), Toast.LENGTH_LONG).show();

            }
        });
        alertDialog.setNegativeButton(getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

    }

    /**
     * Called from onResume and from adsReceiver; removeAdsItem may still be null before the menu
     * is created, in which case the error is logged and both banners are still hidden.
     */
    private void hideAds(){

        try {
            removeAdsItem.setVisible(false);
        }catch (Exception e){
            ErrorLogger.log(e);
        }
        findViewById(R.id.video_appBrainBanner).setVisibility(View.GONE);
        findViewById(R.id.video_player_activity_admobBanner).setVisibility(View.GONE);
    }

    /**
     * Hides ads as soon as the remove-ads purchase broadcast arrives; registered only between
     * onResume and onPause.
     */
    class  AdsRemovedReceiver extends  BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            //Hide the ads banners and stuff
            try {
                hideAds();
            }catch(Exception e){
                ErrorLogger.log(e);
            }

        }
    }
}
