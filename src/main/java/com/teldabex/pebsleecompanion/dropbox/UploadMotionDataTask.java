/*
 * Uploads each SyncData record in the background to /sync/<start time>.dat on Dropbox, then the
 * index to /sync/index.dat, overwriting any existing file. doInBackground runs on a worker thread
 * and stores a Dropbox or I/O failure in mException, which stops the remaining uploads.
 * onPostExecute then runs on the UI thread and calls the callback's onError if that field is set.
 * Otherwise it calls onUploadComplete with the metadata of the uploaded records.
 */
package com.teldabex.pebsleecompanion.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.getpebble.android.kit.util.SyncData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadMotionDataTask extends AsyncTask<UploadComposite, Void, List<FileMetadata>> {

    public interface Callback {
        void onUploadComplete(List<FileMetadata> result);

        void onError(Exception e);
    }

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private Exception mException;

    @Override
    protected List<FileMetadata> doInBackground(UploadComposite... params) {
        List<FileMetadata> ret = new ArrayList<>();

         // Only the first composite passed to execute is read.
         UploadComposite upload = params[0];
        try {

            for (SyncData sd : upload.getDBData()) {
               // The name is the record's start time as a long, so two records with the same start
               // overwrite each other.
               FileMetadata newFile = mDbxClient.files().uploadBuilder("/sync/"+sd.getStartDateAsLong().toString()+".dat")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(new ByteArrayInputStream(sd.getValuesAsByteArray()));
                ret.add(newFile);
              }

            // The index goes up only after every record has succeeded. Its metadata is not added
            // to the returned list.
            mDbxClient.files().uploadBuilder("/sync/index.dat").withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(upload.getIndexData());

        } catch (DbxException e) {
            mException = e;
            e.printStackTrace();
        } catch (IOException e) {
            mException = e;
            e.printStackTrace();
        }
        // After a failure this holds only the files uploaded before it, and onError is called.
        return ret;
    }

    @Override
    protected void onPostExecute(List<FileMetadata> listFiles) {
        super.onPostExecute(listFiles);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onUploadComplete(listFiles);
        }
    }

    public UploadMotionDataTask(Context context, DbxClientV2 dbxClient, Callback callback) {

        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }
}
