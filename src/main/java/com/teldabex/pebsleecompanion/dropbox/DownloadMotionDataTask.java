/*
 * Background task that downloads the sleep files named by the given index entries from Dropbox. It
 * builds a SyncData from each entry's start and end times and the file bytes. Each item goes to
 * onDownloadItem on the main thread as soon as it is fetched. After the loop, onPostExecute calls
 * onError if any entry failed, and otherwise calls onDownloadComplete with every item.
 */
package com.teldabex.pebsleecompanion.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.getpebble.android.kit.util.SyncData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadMotionDataTask extends AsyncTask<List<DownloadComposite>, SyncData, List<SyncData>> {

    private static final String TAG = "DownloadMotionDataTask";

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;

    /**
     * Set by each failed entry, so when several fail only the last failure reaches onError.
     */
    private Exception mException;

    public interface Callback {

        void onDownloadComplete(List<SyncData> downloaded);
        void onDownloadItem(SyncData item);
        void onError(Exception e);
    }

    @Override
    protected void onPostExecute(List<SyncData> syncData) {
        super.onPostExecute(syncData);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(syncData);
        }
    }

    @Override
    protected void onProgressUpdate(SyncData... values) {
        super.onProgressUpdate(values);

        // Each publishProgress call passes exactly one item.
        mCallback.onDownloadItem(values[0]);
    }

    public DownloadMotionDataTask(Context context, DbxClientV2 dbxClient, Callback callback) {

        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected List<SyncData> doInBackground(List<DownloadComposite>... params) {

        List<SyncData> ret = new ArrayList<>();

        // A failure on one entry is printed and skipped; the rest still download, then onError is
        // called.
        for (DownloadComposite comp : params[0]) {

            try {
                // Start time 1000 gives /sync/1000.dat. A path that holds a folder rather than a
                // file fails the check below and is skipped without an error.
                Metadata fileMD = mDbxClient.files().getMetadata("/sync/" + comp.getIndexData().getStartTime() + ".dat");

                if (fileMD != null && fileMD instanceof FileMetadata) {

                    ByteArrayOutputStream indexDownloadStream = new ByteArrayOutputStream();

                    // Downloads the exact revision just looked up and buffers the whole file in
                    // memory.
                    mDbxClient.files()
                            .download(fileMD.getPathLower(), ((FileMetadata) fileMD).getRev())
                            .download(indexDownloadStream);

                    SyncData sd = new SyncData(
                            comp.getIndexData().getStartTime(),
                            comp.getIndexData().getEndTime(),
                            indexDownloadStream.toByteArray());

                    ret.add(sd);

                    // Published after being added, so the list returned at the end also contains
                    // every item already reported.
                    publishProgress(sd);
                }

            } catch (DbxException e) {
                mException = e;
                e.printStackTrace();
            } catch (IOException e) {
                mException = e;
                e.printStackTrace();
            }
        }

        return ret;
    }

}
