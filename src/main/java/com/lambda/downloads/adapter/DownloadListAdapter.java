/*
 * Backs a list of downloads with one row per DownloadItem. Each time a row is drawn, it asks
 * DownloadManager afresh for that download's byte counts, so progress only moves when the list is
 * redrawn. setItems swaps the list and calls notifyDataSetChanged to trigger that redraw.
 */
package com.lambda.downloads.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lambda.downloads.model.DownloadItem;
import com.lambda.video_downloader.R;

import java.util.List;

/**
 * Rows of the downloads in progress: the file name, and the bytes so far of the total as read from
 * DownloadManager by the download's id.
 */
public class DownloadListAdapter extends BaseAdapter {

    private List<DownloadItem> items;
    private final Context context;

    public DownloadListAdapter(List<DownloadItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setItems(List<DownloadItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the DownloadManager ids, so each row stays tied to one download.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and every field is set again below, because it still holds the
        // previous item's text and progress.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.download_item, parent, false);
        DownloadItem item = items.get(position);
        ((TextView) row.findViewById(R.id.download_name)).setText(item.getName());

        int progress = 0;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(item.getId()));
        if (c != null) {
            if (c.moveToFirst()) {
                long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long soFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                if (total > 0) {
                    // Multiplying in long before dividing keeps whole percents without overflow:
                    // 2,500,000 of 10,000,000 bytes gives 25. A total of 0 or below, as before the
                    // size is known, leaves 0, and so does a missing row.
                    progress = (int) (soFar * 100 / total);
                }
            }
            c.close();
        }
        ((ProgressBar) row.findViewById(R.id.download_progress)).setProgress(progress);
        return row;
    }
}
