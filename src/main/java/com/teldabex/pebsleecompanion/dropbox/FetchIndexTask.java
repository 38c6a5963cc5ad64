/*
 * Background task that reads /sync/index.dat from Dropbox and parses it line by line into a
 * PinsleepDBIndex keyed by start time. A missing index file gives an empty index, while other
 * Dropbox or I/O errors give null. onPostExecute passes either result to
 * Callback.onDownloadComplete on the main thread. The elapsed time is logged on every exit.
 */
package com.teldabex.pebsleecompanion.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class FetchIndexTask extends AsyncTask<Void, Void, PinsleepDBIndex> {

    public static final long MAX_FETCH_RESULTS = 500;

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;

    private Exception mException;

    public interface Callback {

        void onDownloadComplete(PinsleepDBIndex indexData);
        void onError(Exception e);
    }

    @Override
    protected void onPostExecute(PinsleepDBIndex indexData) {
        super.onPostExecute(indexData);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(indexData);
        }
    }

    public FetchIndexTask(Context context, DbxClientV2 dbxClient, Callback callback) {

        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected PinsleepDBIndex doInBackground(Void... params) {

        long startTime = System.currentTimeMillis();

        PinsleepDBIndex dbIndex = null;

        try {

            // Created before any network call, so the missing-file catch below can return an empty
            // index rather than null.
            dbIndex = new PinsleepDBIndex();

            Metadata fileMD = mDbxClient.files().getMetadata("/sync/index.dat");

            // If the path holds a folder, nothing is read and the empty index is returned.
            if (fileMD != null && fileMD instanceof FileMetadata) {

                // One download gives both the metadata and the content; reading the content
                // closes it, and the close below covers the case where it is not read.
                DbxDownloader<FileMetadata> indexDownloader = mDbxClient.files()
                        .download(fileMD.getPathLower(), ((FileMetadata) fileMD).getRev());
                FileMetadata metadata = indexDownloader.getResult();

                if (metadata != null) {

                    ByteArrayOutputStream indexDownloadStream = new ByteArrayOutputStream();

                    // The whole index is buffered in memory before it is parsed.
                    indexDownloader.download(indexDownloadStream);

                    ByteArrayInputStream fstream = new ByteArrayInputStream(indexDownloadStream.toByteArray());
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

                    String strLine;

                    Map<Long, IndexData> ret = new HashMap<Long, IndexData>();

                    // Each line should read "start,end,count", for example "1000,2000,420". Lines
                    // that fail to parse are dropped, and when two lines share a start time the
                    // later one wins.
                    while ((strLine = br.readLine()) != null)   {
                        IndexData.addInstance(ret, strLine);
                    }

                    br.close();

                    // The parsed map replaces the index's map only after every line has been read.
                    dbIndex.setIndexDataList(ret);

                }
                indexDownloader.close();

            }

        } catch (GetMetadataErrorException e) {
            // getMetadata throws this lookup error when /sync/index.dat is missing: the index is
            // then empty.
            return dbIndex;
        } catch (DbxException e) {
            e.printStackTrace();
            // Null rather than an empty index, so the caller can tell a failed fetch from a
            // missing file and skip syncing.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every return, so the timing is logged for success, missing file and error
            // alike.
            long totalTime = System.currentTimeMillis() - startTime;
            Log.d("FetchIndexTask", "Fetching the index date from dropbox took " + totalTime + " ms.");
        }

        return dbIndex;
    }

}
