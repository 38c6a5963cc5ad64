/*
 * Keeps the local sleep_data table and the Dropbox /sync folder in step. init builds the one
 * shared client and starts FetchIndexTask. When the index arrives, setIndexData runs
 * synchronizedWithLocalDB, which compares local start times with the index keys. It downloads
 * cloud records missing locally into the database, and uploads local records missing from the
 * index together with a merged index. deleteIfInIndex removes an entry from the in-memory index
 * and from the cloud. The in-memory PinsleepDBIndex is the state these paths share.
 */
package com.teldabex.pebsleecompanion.dropbox;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.getpebble.android.kit.util.SyncData;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;

import java.util.ArrayList;
import java.util.List;

public class DropboxPinsleepClient {

    private final Context context;
    private final DbxClientV2 dbxClient;
    /**
     * Replaced by each init; getDBClient returns null before the first init.
     */
    private static DropboxPinsleepClient sDBPinsleep;
    private PinsleepDBIndex indexData;

    private final ChangeListener changeListener;

    public interface ChangeListener {
        void onDataChanged();
    }

    private DropboxPinsleepClient(Context context, DbxClientV2 dbxClient, ChangeListener changeListener) {
        this.context = context;
        this.dbxClient = dbxClient;
        this.changeListener = changeListener;
    }

    public static void init(final Context context, final DbxClientV2 dbxClient, final ChangeListener changeListener) {
        sDBPinsleep = new DropboxPinsleepClient(context, dbxClient, changeListener);

        // The callback reads sDBPinsleep when it runs, so the index goes to whichever instance
        // init created last.
        FetchIndexTask ft = new FetchIndexTask(context, dbxClient, new FetchIndexTask.Callback() {
            @Override
            public void onDownloadComplete(PinsleepDBIndex indexData) {

                // FetchIndexTask returns null on Dropbox or I/O errors and still reports it here;
                // setIndexData then stores null and does not sync.
                sDBPinsleep.setIndexData(indexData);
            }

            @Override
            public void onError(java.lang.Exception e) {

            }
        });

        ft.execute();
    }

    public static DropboxPinsleepClient getDBClient() {
        return sDBPinsleep;
    }

    public void setIndexData(PinsleepDBIndex indexData) {
        this.indexData = indexData;

        if (this.indexData != null) {
            synchronizedWithLocalDB();
        }
    }

    public void synchronizedWithLocalDB() {

        // With no index yet, an empty one is used, so every local record with a nonzero time is
        // queued for upload.
        if (indexData == null) {
            indexData = new PinsleepDBIndex();
        }

        final long startSyncTime = System.currentTimeMillis();
        List<Long> toBeAddedLocally = new ArrayList();
        List<SyncData> toBeAddedToDB = new ArrayList();

        // May return the cached list from SleepDataDataHelper.
        List<SyncData> allDBData = SleepDataDataHelper.fetchAllRecords();

        List<Long> dbStartTimes = new ArrayList<>();

        for (SyncData dbData : allDBData) {
            Long startDateAsLong = dbData.getStartDateAsLong();
            // Added before the zero-time check, so a record with both times at or below zero still
            // counts as present locally and is not downloaded again.
            dbStartTimes.add(startDateAsLong);

            if (dbData.getStartDateAsLong() <= 0 && dbData.getEndDateAsLong() <= 0) {
                continue;
            }

            // Matching is by start time only: a local record whose start time is already in the
            // index counts as synced, even if its end time differs.
            if (!indexData.getIndexDataList().containsKey(startDateAsLong)) {
                toBeAddedToDB.add(dbData);
            }
        }

        for (Long cloudStartDate : indexData.getIndexDataList().keySet()) {

            // Cloud entries whose start time matches no local row are queued for download.
            if (!dbStartTimes.contains(cloudStartDate)) {
                toBeAddedLocally.add(cloudStartDate);
            }
        }

        List<DownloadComposite> downloadInputList = new ArrayList();

        for (Long st : toBeAddedLocally) {
            downloadInputList.add(new DownloadComposite(indexData.getIndexDataList().get(st)));
        }

        if (!downloadInputList.isEmpty()) {
            DownloadMotionDataTask dmdt = new DownloadMotionDataTask(context, dbxClient, new DownloadMotionDataTask.Callback() {

                @Override
                public void onDownloadComplete(List<SyncData> downloaded) {

                    Log.d("DropboxPinsleepClient", "Sync with dropbox finished in " + (System.currentTimeMillis() - startSyncTime) + " ms.");
                }

                @Override
                public void onDownloadItem(SyncData item) {
                    // Each item is stored as it arrives on the main thread, and the listener fires
                    // once per item rather than once at the end.
                    SleepDataDataHelper.insertSleepData(item);

                    if (changeListener != null) {
                        changeListener.onDataChanged();
                    }
                }

                @Override
                public void onError(java.lang.Exception e) {
                }
            });

            dmdt.execute(downloadInputList);
        }

        if (!toBeAddedToDB.isEmpty()) {

            for (SyncData sd : toBeAddedToDB) {
                // The index is updated before the upload, so the merged text also lists the
                // records being uploaded.
                indexData.getIndexDataList().put(
                        sd.getStartDateAsLong(),
                        new IndexData(sd.getStartDateAsLong(), sd.getEndDateAsLong(), sd.countValues())
                );
            }

            // For example, an index holding start 1000 plus a new local record at 2000 produces
            // two lines.
            String mergedIndex = indexData.toUplodableString();

            UploadComposite uploadComposite = new UploadComposite(toBeAddedToDB, mergedIndex);

            UploadMotionDataTask umdt = new UploadMotionDataTask(context, dbxClient, new UploadMotionDataTask.Callback() {

                @Override
                public void onUploadComplete(List<FileMetadata> listFiles) {

                    for (FileMetadata metadata : listFiles) {
                        indexData.addFileMeta(metadata);
                    }
                }

                @Override
                public void onError(java.lang.Exception e) {

                }
            });

            umdt.execute(uploadComposite);
        }
    }

    /**
     * Requires the index to have been set; an unknown start time does nothing.
     */
    public void deleteIfInIndex(long startTime) {

        Long startTimeLong = new Long(startTime);

        if (indexData.getIndexDataList().containsKey(startTimeLong)) {

            // Removed before the merged text is built, so the uploaded index no longer lists the
            // file being deleted.
            indexData.getIndexDataList().remove(startTimeLong);

            String mergedIndex = indexData.toUplodableString();

            DeleteComposite deleteComposite = new DeleteComposite(startTimeLong, mergedIndex);

            DeleteDataTask ddt = new DeleteDataTask(context, dbxClient, new DeleteDataTask.Callback() {

                @Override
                public void onDeleteComplete() {

                }

                @Override
                public void onError(java.lang.Exception e) {

                }
            });

            ddt.execute(deleteComposite);
        }

    }

}
