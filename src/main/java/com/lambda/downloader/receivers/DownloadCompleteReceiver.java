/*
 * One class plays two roles. An instance built without a screen only relays completed
 * DownloadManager downloads as the app's own actions, while one built with a screen also shows a
 * toast for every other action it receives. The relayed broadcast goes out through the receiving
 * context, so a screen-registered instance hears it and shows the matching text.
 */
package com.lambda.downloader.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.lambda.video_downloader.R;

/**
 * Turns the system's DOWNLOAD_COMPLETE into this app's DOWNLOAD_SUCCESSFUL or DOWNLOAD_FAILED,
 * by the download's status in DownloadManager, and tells the user of those two in the screen that
 * registered it.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    public static final String DOWNLOAD_SUCCESSFUL = "com.lambda.video_downloader.DOWNLOAD_SUCCESSFUL";
    public static final String DOWNLOAD_FAILED = "com.lambda.video_downloader.DOWNLOAD_FAILED";

    private Context screen;

    public DownloadCompleteReceiver() {
    }

    public DownloadCompleteReceiver(Context screen) {
        this.screen = screen;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing id extra gives -1. When no row comes back, moveToFirst is false and the
            // download counts as failed, as it does for a null cursor.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
            boolean successful = false;
            if (c != null) {
                // The && keeps the status column from being read on an empty cursor. Any status
                // but successful, such as paused or failed, maps to failed.
                successful = c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        == DownloadManager.STATUS_SUCCESSFUL;
                c.close();
            }
            context.sendBroadcast(new Intent(successful ? DOWNLOAD_SUCCESSFUL : DOWNLOAD_FAILED));
        } else if (screen != null) {
            // Any action other than DOWNLOAD_SUCCESSFUL shows the failure text.
            Toast.makeText(screen, DOWNLOAD_SUCCESSFUL.equals(action) ? R.string.download_successful
                    : R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }
}
