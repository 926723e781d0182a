/*
 * Lists this app's downloads that the system DownloadManager reports as running, paused or
 * pending, and keeps the list current by reloading it on a background thread. onResume registers a
 * receiver for download-complete and download-started broadcasts and starts a refresh. Each
 * broadcast starts another refresh, which interrupts the previous thread. loadDownloads queries
 * the manager, builds the items and posts them to the adapter on the UI thread, switching between
 * the list and the empty view. onPause and onDestroy interrupt the refresh thread and unregister
 * the receiver.
 */
package com.lambda.downloader.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import util.error.logging.ErrorLogger;
import com.lambda.InterstitialManager;
import com.lambda.downloads.adapter.DownloadListAdapter;
import com.lambda.downloads.model.DownloadItem;
import com.lambda.video_downloader.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadsProgressActivity extends BaseActivity {

    private ListView listView;
    private DownloadListAdapter listAdapter;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts trigger refreshes only
     * while the activity is in the foreground.
     */
    private DownloadReceiver receiver = new DownloadReceiver();
    /**
     * The refresh currently in flight; startRefresh interrupts it and replaces it with a new
     * thread.
     */
    private Thread refreshThread;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads_progress);
        InterstitialManager.showIfReady(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
        ((Toolbar) findViewById(R.id.toolbar)).setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(getString(R.string.short_app_name));


        listView = (ListView) findViewById(R.id.current_downloads_listView);
        emptyView = (TextView) findViewById(R.id.no_ongoing_download);

        // Starts empty; loadDownloads later replaces the items through setItems.
        listAdapter = new DownloadListAdapter(new ArrayList<DownloadItem>(), this);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (refreshThread != null) {
                refreshThread.interrupt();
            }
            // unregisterReceiver throws if the receiver is not registered, which is the usual case
            // here because onPause has already unregistered it; the empty catch absorbs that.
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (refreshThread != null) {
                refreshThread.interrupt();
            }
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        filter.addAction("com.lambda.video_downloader.DOWNLOAD_STARTED");
        registerReceiver(receiver, filter);

        startRefresh();

    }

    /**
     * Synchronized on the activity, so overlapping refresh threads run their queries one after
     * another, not at the same time.
     */
    private synchronized void loadDownloads() {
        final ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
        DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // The status constants are bit flags, so OR-ing them makes one query match rows in any of
        // the three states.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null) {
                if (c.moveToFirst()) {
                    int idIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
                    do {
                        // Stops reading rows as soon as startRefresh has superseded this thread.
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        long id = c.getLong(idIndex);
                        String path = toFilePath(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                        if (path != null) {
                            // Skips downloads whose local path does not contain the package name,
                            // for example files saved by other apps.
                            if (path.toLowerCase().contains(getPackageName())) {
                                // Keeps only the file name: for ".../files/clip.mp4", lastIndexOf
                                // the separator plus one gives "clip.mp4".
                                path = path.substring(path.lastIndexOf(File.separator) + 1);
                                downloads.add(new DownloadItem(id, path));
                            }
                        } else {
                            // A row with no local URI is still listed, under a placeholder name.
                            downloads.add(new DownloadItem(id, "Unknown file"));
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
            // A superseded thread returns without posting, so its older results cannot overwrite
            // the list from the newer refresh.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Views may be changed only on the UI thread, but the list was built on the refresh
            // thread.
            runOnUiThread(new Runnable() {

                public void run() {
                    try {
                        // An empty result shows the "no ongoing download" text and hides the list.
                        if (downloads.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        listAdapter.setItems(downloads);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });
        } catch (Exception e) {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            ErrorLogger.log(e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Called from onResume and from every broadcast. interrupt only sets a flag, which
     * loadDownloads checks between rows and before posting its results.
     */
    public void startRefresh() {
        // stop any running thread
        if (refreshThread != null) {
            refreshThread.interrupt();
            refreshThread = null;
        }
        refreshThread = new Thread(new Runnable() {
            public void run() {
                try {
                    loadDownloads();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        refreshThread.start();
    }

    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, and startRefresh only starts a thread, so this
            // call returns quickly.
            startRefresh();
        }

    }

    private String toFilePath(String pathOrUrl) {
        return (pathOrUrl != null) ? new File(Uri.parse(pathOrUrl).getPath()).getAbsolutePath() : null;
    }
}
