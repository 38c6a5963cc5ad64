/*
 * Background task that deletes one sleep file from the Dropbox /sync folder and then overwrites
 * /sync/index.dat with new index text. Only params[0] is used. A Dropbox or I/O error is kept in
 * mException. onPostExecute then runs on the main thread and calls either onError or
 * onDeleteComplete.
 */
package com.teldabex.pebsleecompanion.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.IOException;

public class DeleteDataTask extends AsyncTask<DeleteComposite, Void, Void> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;

    private Exception mException;

    public interface Callback {

        void onDeleteComplete();
        void onError(Exception e);
    }

    public DeleteDataTask(Context context, DbxClientV2 dbxClient, Callback callback) {

        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDeleteComplete();
        }
    }

    @Override
    protected Void doInBackground(DeleteComposite... params) {

        DeleteComposite deleteComp = params[0];

        try {

            // The file name comes from the start time, so 1000 gives /sync/1000.dat. If the delete
            // throws, the index upload below is skipped.
            mDbxClient.files().delete("/sync/" + deleteComp.getFileToDelete().toString() + ".dat");

            // OVERWRITE replaces the existing index file instead of failing on a conflict.
            mDbxClient.files().uploadBuilder("/sync/index.dat")
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(deleteComp.getIndexData());

        } catch (DbxException e) {
            mException = e;
            e.printStackTrace();
        } catch (IOException e) {
            mException = e;
            e.printStackTrace();
        }

        return null;
    }

}
