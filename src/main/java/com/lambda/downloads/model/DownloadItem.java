/*
 * Holds, unchanged after construction, the id that DownloadListAdapter uses as row id and progress
 * query key, and the name it shows.
 */
package com.lambda.downloads.model;

/**
 * A DownloadManager download, by its id, and the name of the file it writes.
 */
public class DownloadItem {

    private final long id;
    private final String name;

    public DownloadItem(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
