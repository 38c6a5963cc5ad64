package com.teldabex.pebsleecompanion.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client of the app, built for the saved access token.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("pebslee-companion").build();
        sDbxClient = new DbxClientV2(requestConfig, accessToken);
    }

    /**
     * Null until init runs. Each init replaces the client and keeps no earlier token.
     */
    public static DbxClientV2 getClient() {
        return sDbxClient;
    }
}
