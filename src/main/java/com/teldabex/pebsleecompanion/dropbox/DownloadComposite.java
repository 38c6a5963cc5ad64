/*
 * Wraps one IndexData entry that names a sleep file to download.
 */
package com.teldabex.pebsleecompanion.dropbox;

public class DownloadComposite {

    IndexData indexData;

    public DownloadComposite(IndexData indexData) {
        this.indexData = indexData;
    }

    public IndexData getIndexData() {
        return indexData;
    }
}
