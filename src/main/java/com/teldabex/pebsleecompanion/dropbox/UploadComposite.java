/*
 * Bundles SyncData records with an index string so both reach the upload task as one argument.
 */
package com.teldabex.pebsleecompanion.dropbox;

import com.getpebble.android.kit.util.SyncData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class UploadComposite {
    private List<SyncData> dbdata;
    private String indexData;

    public UploadComposite(List<SyncData> dbdata, String indexData) {
        this.dbdata = dbdata;
        this.indexData = indexData;
    }


    public InputStream getIndexData() {
        // Each call wraps a new stream starting at byte zero, using the platform default charset;
        // a null index throws here.
        return new ByteArrayInputStream(indexData.getBytes());
    }

    public List<SyncData> getDBData() {
        return dbdata;
    }
}
