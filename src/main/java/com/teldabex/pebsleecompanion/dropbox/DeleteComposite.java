/*
 * Carries one cloud delete request: the start time that names the file to remove, and the index
 * text to upload afterwards. getIndexData wraps the text in a new stream on each call, encoded
 * with the platform default charset.
 */
package com.teldabex.pebsleecompanion.dropbox;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DeleteComposite {

    private final Long fileToDelete;

    private String indexData;

    public DeleteComposite(Long fileToDelete, String indexData) {
        this.fileToDelete = fileToDelete;
        this.indexData = indexData;
    }

    public InputStream getIndexData() {
        return new ByteArrayInputStream(indexData.getBytes());
    }

    public Long getFileToDelete() {
        return fileToDelete;
    }
}
