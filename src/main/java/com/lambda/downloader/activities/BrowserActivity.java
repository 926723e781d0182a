/*
 * Hosts an in-app web browser that watches the URLs it visits and loads, and offers to download or
 * stream the ones that look like media or document files. The WebViewClient checks each
 * navigation, intercepted request and loaded resource against extension lists. A match goes to
 * offerDownload, whose dialog either saves the file through the system DownloadManager (falling
 * back to DownloadTask) or plays it in VideoPlayerActivity. Two volatile flags, mediaDetected and
 * dialogShowing, are shared by the UI thread and WebView request threads to hold back repeated
 * offers. The toolbar's action button switches between reload and stop through its tag, and a
 * receiver registered in onResume hides the ad elements once ad removal is purchased.
 */
package com.lambda.downloader.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lambda.InterstitialManager;
import com.lambda.PromotionManager;
import com.lambda.PromotionProvider;
import com.lambda.downloader.billing.BillingManager;
import com.lambda.downloader.billing.PurchaseChecker;
import com.lambda.download.task.DownloadTask;
import com.lambda.video_downloader.R;

import java.io.File;

import util.error.logging.ErrorLogger;
import org.apache.commons.validator.routines.UrlValidator;

/**
 * onCreate also exposes the instance to page JavaScript as "FBDownloader", so processVideo can be
 * called from web content.
 */
public class BrowserActivity extends BaseActivity{

    public WebView webView;
    private ProgressBar progressBar;
    private AppCompatEditText urlField;
    private ImageButton actionButton;
    private PromotionManager promotionManager;
    /**
     * Set after a URL has been offered. The next URL any client callback checks then passes
     * through unchecked and clears the flag. It is written from both the UI thread and WebView
     * request threads, hence volatile.
     */
    private volatile boolean mediaDetected = false;
    private String homeUrl;
    private Boolean javascriptEnabled;
    private SharedPreferences preferences;
    /**
     * Registered in onResume and unregistered in onPause, so it receives purchase broadcasts only
     * while the activity is in the foreground.
     */
    AdsPurchaseReceiver purchaseReceiver;

    /**
     * True from the moment a media URL is queued for an offer until the dialog is closed or the
     * URL is refused. While it is true, the request-watching callbacks skip detection and the
     * touch listener swallows page touches.
     */
    volatile boolean dialogShowing = false;

    /**
     * Walks back through the page history first. Only when no history is left does it show an
     * interstitial and leave the activity.
     */
    @Override public void onBackPressed(){
        if (!goBackIfPossible()) {
            InterstitialManager.showIfReady(BrowserActivity.this);
            super.onBackPressed();
        }
    }

    /**
     * Builds the toolbar and the browser. actionButton and urlField must be looked up before
     * resolveUrl runs, because resolveUrl sets the button's tag and writes the field. The first
     * page load at the end then reads the resolved text from the field.
     */
    @SuppressLint("SetJavaScriptEnabled") @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        InterstitialManager.showIfReady(BrowserActivity.this);

        purchaseReceiver = new AdsPurchaseReceiver();

        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle(getString(R.string.browser_label));
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        promotionManager = PromotionProvider.getPromotions(getApplicationContext());
        progressBar = (ProgressBar) findViewById(R.id.browserProgress);
        webView = (WebView) findViewById(R.id.webView);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty stored value is treated like a missing one, so the default home page is used in
        // both cases.
        homeUrl = preferences.getString("home", "http://www.google.com");
        if(homeUrl.equals("")) {
            homeUrl = "http://www.google.com";
        }

        final ImageButton goButton = (ImageButton) findViewById(R.id.go);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrlFromField();
            }
        });

        actionButton = (ImageButton)findViewById(R.id.action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadOrStop();
            }
        });

        urlField = (AppCompatEditText)findViewById(R.id.urlText);
        // resolveUrl also gives the button its first "stop" tag, so reloadOrStop never sees a null
        // tag after onCreate.
        urlField.setText(resolveUrl(homeUrl));

        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
             @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loadUrlFromField();
                    handled = true;
                }
                return handled;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // Exposes this activity's @JavascriptInterface methods, here only processVideo, to page
        // scripts under the name "FBDownloader". The script injected in onLoadResource calls it.
        webView.addJavascriptInterface(this, "FBDownloader");
        // Defaults to enabled when the preference was never set. With JavaScript off, the video
        // script injected in onLoadResource cannot run.
        javascriptEnabled = preferences.getBoolean("javascript", true);
        if(javascriptEnabled) {
            webSettings.setJavaScriptEnabled(true);
        } else {
            webSettings.setJavaScriptEnabled(false);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            // Shows the bar on the first update below 100 and hides it once progress reaches 100.
            // A reload that starts at, say, 10 therefore makes the hidden bar reappear.
            public void onProgressChanged(WebView view, int progress){
                if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
                if(progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        webView.requestFocus(View.FOCUS_DOWN);
        // Returning true consumes the touch, so the page receives no taps while dialogShowing is
        // set.
        webView.setOnTouchListener(new View.OnTouchListener(){
            @Override public boolean onTouch(View v, MotionEvent event){
                return dialogShowing;
            }
        });
        webView.setWebViewClient(new WebViewClient(){

            // Handles navigations on Lollipop and later with the same logic as the String overload
            // below; keep the two in step.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

                final String url = request.getUrl().toString();

                Log.d("URL", url);

                // Any URL containing "youtube", in any case, is replaced by the fixed home page
                // and the navigation is cancelled. The flag is reset so the next URL is checked
                // normally.
                if (url.toLowerCase().contains("youtube")) {
                    webView.loadUrl("http://www.google.com");
                    mediaDetected = false;
                    return true;
                }

                // The flag alternates. Tapping "a.pdf" offers it, cancels the load by returning
                // true and sets the flag. The following link then loads unchecked, even "b.mp4",
                // and clears the flag again.
                if(!mediaDetected) {
                    // This is a substring match, not a suffix match, so "x.mp4?token=1" also
                    // counts as media.
                    if (url.toUpperCase().contains(".MP4") || url.toUpperCase().contains(".3GP") || url.toUpperCase().contains(".PDF") || url.toUpperCase().contains(".APK") || url.toUpperCase().contains(".MP3") || url.toUpperCase().contains(".APE") || url.toUpperCase().contains(".AVI") || url.toUpperCase().contains(".WMV") || url.toUpperCase().contains(".WAV") || url.toUpperCase().contains(".ASF") || url.toUpperCase().contains(".MPG") || url.toUpperCase().contains(".AMR") || url.toUpperCase().contains(".OGG") || url.toUpperCase().contains(".OGA") || url.toUpperCase().contains(".OGV") || url.toUpperCase().contains(".WMA") || url.toUpperCase().contains(".DOC") || url.toUpperCase().contains(".PPT") || url.toUpperCase().contains(".PPS") || url.toUpperCase().contains(".PPX") || url.toUpperCase().contains(".XLS") || url.toUpperCase().contains(".CHM") || url.toUpperCase().contains(".TXT") || url.toUpperCase().contains(".ZIP") || url.toUpperCase().contains(".RAR") || url.toUpperCase().contains(".MKV") || url.toUpperCase().contains(".SWF") || url.toUpperCase().contains(".FLV") || url.toUpperCase().contains(".PCS") || url.toUpperCase().contains(".MOV")) {
                        offerDownload(url);
                        mediaDetected = true;
                    } else {
                        // Marks the page as loading, so the action button acts as stop until
                        // onPageFinished turns it back into reload.
                        actionButton.setTag("stop");
                        actionButton.setImageResource(R.drawable.ic_close);
                       // Returning the default (false) lets the WebView load the page itself.
                       return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    mediaDetected = false;
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // True stops the WebView from navigating, because the URL was handed to the
                // download dialog instead.
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This runs on a WebView background thread, not the UI thread. That is why the
                // dialog and the button change are posted with runOnUiThread, and why the flags are
                // volatile.
                final String url = request.getUrl().toString();
                // Checked first so that while an offer is pending or shown, requests neither queue
                // another dialog nor change mediaDetected.
                if(!dialogShowing) {
                    if (!mediaDetected) {
                        // Only ".mp4" triggers here, and the URL must not end in one of the listed
                        // image extensions. For example "v.mp4/thumb.JPG" is skipped but
                        // "v.mp4?x=1" is offered.
                        if(url.toUpperCase().contains(".MP4") && !url.toUpperCase().endsWith(".ANI") && !url.toUpperCase().endsWith(".BMP") && !url.toUpperCase().endsWith(".CAL")&& !url.toUpperCase().endsWith(".FAX") && !url.toUpperCase().endsWith(".GIF") && !url.toUpperCase().endsWith(".IMG") && !url.toUpperCase().endsWith(".JBG") && !url.toUpperCase().endsWith(".JPE") && !url.toUpperCase().endsWith(".JPEG") && !url.toUpperCase().endsWith(".JPG") && !url.toUpperCase().endsWith(".MAC") && !url.toUpperCase().endsWith(".PBM") && !url.toUpperCase().endsWith(".PCD") && !url.toUpperCase().endsWith(".PCX") && !url.toUpperCase().endsWith(".PCT") && !url.toUpperCase().endsWith(".PGM") && !url.toUpperCase().endsWith(".PNG") && !url.toUpperCase().endsWith(".PPM") && !url.toUpperCase().endsWith(".PSD") && !url.toUpperCase().endsWith(".RAS") && !url.toUpperCase().endsWith(".TGA") && !url.toUpperCase().endsWith(".TIFF") && !url.toUpperCase().endsWith(".WMF")) {
                            // Set on the request thread before the posted task runs, so requests
                            // that arrive in the meantime are skipped instead of queuing more
                            // dialogs.
                            dialogShowing = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    offerDownload(url);
                                }
                            });
                            mediaDetected = true;
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    actionButton.setTag("stop");
                                    actionButton.setImageResource(R.drawable.ic_close);
                                }
                            });
                        }
                    } else {
                        mediaDetected = false;
                    }
                }
                // Returns the base class's default response (null), so the WebView always loads
                // the request itself; detection never blocks a request.
                return super.shouldInterceptRequest(view, request);
            }

            // Navigation callback for versions before Lollipop; keep it in step with the
            // WebResourceRequest overload above.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                Log.d("URL", url);

                if (url.toLowerCase().contains("youtube")) {
                    webView.loadUrl("http://www.google.com");
                    mediaDetected = false;
                    return true;
                }

                if(!mediaDetected) {
                    if (url.toUpperCase().contains(".MP4") || url.toUpperCase().contains(".3GP") || url.toUpperCase().contains(".PDF") || url.toUpperCase().contains(".APK") || url.toUpperCase().contains(".MP3") || url.toUpperCase().contains(".APE") || url.toUpperCase().contains(".AVI") || url.toUpperCase().contains(".WMV") || url.toUpperCase().contains(".WAV") || url.toUpperCase().contains(".ASF") || url.toUpperCase().contains(".MPG") || url.toUpperCase().contains(".AMR") || url.toUpperCase().contains(".OGG") || url.toUpperCase().contains(".OGA") || url.toUpperCase().contains(".OGV") || url.toUpperCase().contains(".WMA") || url.toUpperCase().contains(".DOC") || url.toUpperCase().contains(".PPT") || url.toUpperCase().contains(".PPS") || url.toUpperCase().contains(".PPX") || url.toUpperCase().contains(".XLS") || url.toUpperCase().contains(".CHM") || url.toUpperCase().contains(".TXT") || url.toUpperCase().contains(".ZIP") || url.toUpperCase().contains(".RAR") || url.toUpperCase().contains(".MKV") || url.toUpperCase().contains(".SWF") || url.toUpperCase().contains(".FLV") || url.toUpperCase().contains(".PCS") || url.toUpperCase().contains(".MOV")) {
                        offerDownload(url);
                        mediaDetected = true;
                    } else {
                        actionButton.setTag("stop");
                        actionButton.setImageResource(R.drawable.ic_close);
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    mediaDetected = false;
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }

            // Request hook for versions before Lollipop with the same detection as the overload
            // above. It too runs off the UI thread, which is why the UI work is posted.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
                if(!dialogShowing) {
                    if (!mediaDetected) {
                        if(url.toUpperCase().contains(".MP4") && !url.toUpperCase().endsWith(".ANI") && !url.toUpperCase().endsWith(".BMP") && !url.toUpperCase().endsWith(".CAL")&& !url.toUpperCase().endsWith(".FAX") && !url.toUpperCase().endsWith(".GIF") && !url.toUpperCase().endsWith(".IMG") && !url.toUpperCase().endsWith(".JBG") && !url.toUpperCase().endsWith(".JPE") && !url.toUpperCase().endsWith(".JPEG") && !url.toUpperCase().endsWith(".JPG") && !url.toUpperCase().endsWith(".MAC") && !url.toUpperCase().endsWith(".PBM") && !url.toUpperCase().endsWith(".PCD") && !url.toUpperCase().endsWith(".PCX") && !url.toUpperCase().endsWith(".PCT") && !url.toUpperCase().endsWith(".PGM") && !url.toUpperCase().endsWith(".PNG") && !url.toUpperCase().endsWith(".PPM") && !url.toUpperCase().endsWith(".PSD") && !url.toUpperCase().endsWith(".RAS") && !url.toUpperCase().endsWith(".TGA") && !url.toUpperCase().endsWith(".TIFF") && !url.toUpperCase().endsWith(".WMF")) {
                            dialogShowing = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    offerDownload(url);
                                }
                            });
                            mediaDetected = true;
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    actionButton.setTag("stop");
                                    actionButton.setImageResource(R.drawable.ic_close);
                                }
                            });
                       }
                    } else {
                        mediaDetected = false;
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            // Leaves any finished page whose URL contains "youtube". Otherwise it syncs the
            // address bar with the page's actual URL and returns the button to reload.
            @Override
            public void onPageFinished(WebView view, String url) {
                if(url.toLowerCase().contains("youtube")) {
                    webView.loadUrl("http://www.google.com");
                }else {
                    urlField.setText(webView.getUrl());
                    actionButton.setTag("reload");
                    actionButton.setImageResource(R.drawable.ic_refresh);
                }
            }

            // Uses the same detection as shouldInterceptRequest but calls offerDownload directly,
            // without posting to the UI thread.
            @Override public void onLoadResource(WebView view, String url){

                if(!dialogShowing) {
                    if (!mediaDetected) {
                        if(url.toUpperCase().contains(".MP4") && !url.toUpperCase().endsWith(".ANI") && !url.toUpperCase().endsWith(".BMP") && !url.toUpperCase().endsWith(".CAL")&& !url.toUpperCase().endsWith(".FAX") && !url.toUpperCase().endsWith(".GIF") && !url.toUpperCase().endsWith(".IMG") && !url.toUpperCase().endsWith(".JBG") && !url.toUpperCase().endsWith(".JPE") && !url.toUpperCase().endsWith(".JPEG") && !url.toUpperCase().endsWith(".JPG") && !url.toUpperCase().endsWith(".MAC") && !url.toUpperCase().endsWith(".PBM") && !url.toUpperCase().endsWith(".PCD") && !url.toUpperCase().endsWith(".PCX") && !url.toUpperCase().endsWith(".PCT") && !url.toUpperCase().endsWith(".PGM") && !url.toUpperCase().endsWith(".PNG") && !url.toUpperCase().endsWith(".PPM") && !url.toUpperCase().endsWith(".PSD") && !url.toUpperCase().endsWith(".RAS") && !url.toUpperCase().endsWith(".TGA") && !url.toUpperCase().endsWith(".TIFF") && !url.toUpperCase().endsWith(".WMF")) {
                            dialogShowing = true;
                            offerDownload(url);
                            mediaDetected = true;
                        } else {
                            actionButton.setTag("stop");
                            actionButton.setImageResource(R.drawable.ic_close);
                        }
                    } else {
                        mediaDetected = false;
                        super.onLoadResource(view, url);
                    }
                }

                // Makes page videos pause on play and hand their source to processVideo
                if(url.contains(".jpg") || url.contains(".mp4")) {
                    // Runs for every resource URL containing lower-case ".jpg" or ".mp4", whatever
                    // dialogShowing is, so the script can be injected many times on one page. The
                    // trailing void(0) makes the javascript: URL evaluate to undefined, so the
                    // current page is not replaced.
                    view.loadUrl("javascript:var el = document.querySelectorAll('video');" +
                    "for(var i=0;i<el.length; i++){" +
                    "var videoSource = el[i].src; if(~videoSource.indexOf('http') && videoSource.indexOf('mp4')){" +
                    "el[i].setAttribute('onplay', 'this.pause();FBDownloader.processVideo(\"'+videoSource+'\");');}}void(0);");
                }
            }
        });

        // Loads the text resolveUrl wrote into the field, which is the resolved home page.
        webView.loadUrl(urlField.getText().toString());
    }

    /**
     * Keeps the remove-ads item for hideAdsBanner and hides it at once if ad removal is already
     * recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);

        try {
            removeAdsItem = menu.findItem(R.id.action_remove_ads);
            if (PurchaseChecker.isAdsRemoved(this)) {
                removeAdsItem.setVisible(false);
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
        return true;
    }

    /**
     * Stays null until the menu is created, which is why hideAdsBanner wraps its use in a catch.
     */
    MenuItem removeAdsItem;

    /**
     * onPause has already unregistered the receiver, so this second unregister throws
     * IllegalArgumentException, which the catch logs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(purchaseReceiver);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Each id is tested separately, and the item is always passed on to the superclass afterwards.
     * The up button shows an interstitial and finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_remove_ads) {
            try {
                // Starts a purchase of the product with this id. Any exception is only logged.
                BillingManager.getInstance().purchase(this, "com.lambda.video_downloader.removeads");
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        if(item.getItemId()==android.R.id.home){
            InterstitialManager.showIfReady(BrowserActivity.this);
            finish();
        }

        if(item.getItemId()==R.id.action_help){
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }
        if(item.getItemId()==R.id.action_go_to_download_progress){
            Intent intent = new Intent(this, DownloadsProgressActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the WebView along with the activity and unregisters the receiver registered in
     * onResume, keeping the two calls paired.
     */
    @Override public void onPause(){
        super.onPause();
        webView.onPause();
        try {
            unregisterReceiver(purchaseReceiver);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override public void onResume(){
        super.onResume();
        webView.onResume();
        // Registered again on every resume to match the unregister in onPause. A purchase recorded
        // while the activity was paused is still picked up by the PurchaseChecker check below.
        IntentFilter filter = new IntentFilter("android.action.ACTION_REMOVE_ADS_PURCHASED");
        registerReceiver(purchaseReceiver, filter);
        if (PurchaseChecker.isAdsRemoved(this)) {
            hideAdsBanner();
        }
    }

    /**
     * Called by page JavaScript on a WebView thread rather than the UI thread, so the dialog is
     * posted to the UI thread. It bypasses the dialogShowing and mediaDetected checks.
     */
    @JavascriptInterface public void processVideo(final String url){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    offerDownload(url);
                }
            });
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    private String resolveUrl(String input){

        Log.i("URL START - ", input);

        actionButton.setTag("stop");
        actionButton.setImageResource(R.drawable.ic_close);

        String tempInput = input;

        if (!input.toLowerCase().startsWith("http")){
            tempInput = "http://"  + input;
        }

        String[] schemes = {"http","https"};
        UrlValidator urlValidator = new UrlValidator(schemes);

        if(urlValidator.isValid(tempInput)){
            input = tempInput;
            // A valid URL containing "youtube" is swapped for the home page, matching the
            // WebViewClient checks.
            if(input.toLowerCase().contains("youtube")) {
                input = "http://www.google.com";
            }
        }else{
            input = "http://www.google.com/search?q=" + Uri.encode(input);
        }

        urlField.setText(input);
        return input;
    }

    /**
     * Answers the purchase broadcast by hiding the ad elements. Failures are logged instead of
     * being thrown out of onReceive.
     */
    class AdsPurchaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideAdsBanner();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * The menu item may not exist yet when this runs from onResume before the menu is built. That
     * failure is logged, and the banner view is still hidden.
     */
    private void hideAdsBanner() {
        try {
            removeAdsItem.setVisible(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        findViewById(R.id.browser_appBrainBanner).setVisibility(View.GONE);
    }

    /**
     * The tag is the only state. "reload" reloads and switches to "stop", "stop" stops loading and
     * switches to "reload", and any other tag does nothing.
     */
    public void reloadOrStop(){
        if(actionButton.getTag().equals("reload")){
            webView.reload();
            actionButton.setTag("stop");
            actionButton.setImageResource(R.drawable.ic_close);
        }else if(actionButton.getTag().equals("stop")){
            webView.stopLoading();
            actionButton.setTag("reload");
            actionButton.setImageResource(R.drawable.ic_refresh);
        }
    }

    /**
     * Hides the keyboard, resolves the typed text with resolveUrl and loads it.
     */
    public void loadUrlFromField(){
        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        Log.d("URL", urlField.getText().toString());
        webView.loadUrl(resolveUrl(urlField.getText().toString()));
        actionButton.setTag("stop");
        actionButton.setImageResource(R.drawable.ic_close);
    }

    /**
     * Every path that closes the dialog (the three buttons and back-cancel) clears dialogShowing,
     * as do the copyright refusal, which shows no dialog, and the catch if building or showing the
     * dialog throws.
     */
    public void offerDownload(final String url){
        try {
            InterstitialManager.advanceCount();
            final String trimmed = url.trim();

            if(isCopyrighted(trimmed)) {
                Toast.makeText(this, "NOT allowed to download copyrighted material", Toast.LENGTH_SHORT).show();
                dialogShowing = false;
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
            builder.setMessage(getString(R.string.what_you_would_like_to_do));
            builder.setPositiveButton(getString(R.string.confirm_download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
                long timestamp = System.currentTimeMillis();
                // The file is named "<millis>.<extension of the URL>" with that extension's type,
                // for example "1500000000000.pdf", and "<millis>.mp4" as video/mp4 when the URL
                // shows no extension of a known type, as in "get.php?f=clip.mp4". It is stored
                // under external storage in a folder named after the package.
                String extension = MimeTypeMap.getFileExtensionFromUrl(trimmed).toLowerCase();
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType == null) {
                    extension = "mp4";
                    mimeType = "video/mp4";
                }
                // The millisecond timestamp gives downloads started at different times distinct
                // names.
                final String fileName = timestamp + "." + extension;

                try{
                    // Any exception on the DownloadManager path, such as a URL scheme it rejects,
                    // falls back to DownloadTask with the same file name. The download-started
                    // broadcast is sent only on the DownloadManager path.
                    DownloadManager dm = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(trimmed));
                    request.setMimeType(mimeType);
                    // Saves into a folder named after the package at the root of external storage.
                    request.setDestinationUri(Uri.parse("file://" + Environment.getExternalStorageDirectory() + File.separator + getPackageName() + File.separator + fileName));
                    request.allowScanningByMediaScanner();
                    // Keeps the system notification visible while the download runs and after it
                    // completes.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    dm.enqueue(request);
                    sendBroadcast(new Intent("com.lambda.video_downloader.DOWNLOAD_STARTED"));
                }catch(Exception e){
                    DownloadTask task = new DownloadTask(getApplicationContext(), trimmed, fileName);
                    task.execute();
                }

                Toast.makeText(getApplicationContext(), getString(R.string.download_started), Toast.LENGTH_SHORT).show();
                promotionManager.showPromotions(BrowserActivity.this);
                InterstitialManager.showIfReady(BrowserActivity.this);
                }
            });

            builder.setNegativeButton(getString(R.string.watch), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
                // Opens the player with the trimmed URL; no download is started on this path.
                Intent intent = new Intent(BrowserActivity.this, VideoPlayerActivity.class);
                intent.putExtra("videoUrl", trimmed);
                intent.putExtra("streamed", true);
                startActivity(intent);
                }
            });

            builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
                InterstitialManager.showIfReady(BrowserActivity.this);
                dialog.dismiss();
                promotionManager.showPromotions(BrowserActivity.this);
                }
            });

            // Pressing back cancels the dialog without any button, so this listener clears the
            // flag in that case.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogShowing = false;
                }
            });

            builder.setCancelable(true);

            // Set here as well because processVideo and the navigation callbacks reach this method
            // without setting it first.
            dialogShowing = true;
            builder.show();
        } catch(Exception e) {
            ErrorLogger.log(e);
            dialogShowing = false;
        }
    }

    private boolean isCopyrighted(String url) {
        if(url == null) {
            return false;
        }
        return url.contains("google.com/") || url.contains("youtube.com/");
    }

    /**
     * The null check lets this be called before onCreate has found the view. The result tells
     * onBackPressed whether a history step was taken or the activity should be left.
     */
    public boolean goBackIfPossible(){
        if(webView != null && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return false;
    }
}
