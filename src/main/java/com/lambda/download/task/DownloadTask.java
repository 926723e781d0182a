/*
 * Copies a URL's body on AsyncTask's worker thread into a file in the app's external folder. Back
 * on the UI thread, it broadcasts DownloadCompleteReceiver's success or failure action, chosen by
 * the Boolean that doInBackground returns.
 */
package com.lambda.download.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.lambda.downloader.receivers.DownloadCompleteReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import util.error.logging.ErrorLogger;

/**
 * The fallback for when DownloadManager can't be used: downloads the URL into
 * {@code <external storage>/<package name>/<fileName>}, the place the DownloadManager path writes,
 * then broadcasts DOWNLOAD_SUCCESSFUL or DOWNLOAD_FAILED.
 */
public class DownloadTask extends AsyncTask<Integer, Void, Boolean> {

    private final Context context;
    private final String url;
    private final String fileName;

    public DownloadTask(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        File folder = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        // The result of mkdirs is not checked. An existing folder also returns false, and a folder
        // that can't be made makes the FileOutputStream throw, which ends as false.
        folder.mkdirs();
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect; getInputStream does. For an HTTP error status it
            // throws an IOException, so a 404 also yields false.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both streams are closed before true is returned, and a failure while closing still
            // lands in the catch below.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(folder, fileName))) {
                byte[] buffer = new byte[8192];
                int read;
                // read gives the number of bytes actually filled, which can be under 8192, and -1
                // at the end, so only that count is written.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return true;
        } catch (IOException e) {
            ErrorLogger.log(e);
            return false;
        } finally {
            // Runs after either return, so the connection is released on success and on failure
            // alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        context.sendBroadcast(new Intent(downloaded ? DownloadCompleteReceiver.DOWNLOAD_SUCCESSFUL
                : DownloadCompleteReceiver.DOWNLOAD_FAILED));
    }
}
