/*
 * Shows the sleep history list and drives pulling sleep data from a Pebble watch. A pull-down or
 * the sync menu item calls startSync, which starts the watch app on a background task, waits, then
 * asks SyncManager to sync with this activity as the listener. Results come back through
 * syncFinished or syncFailed, which clear the inSync flag and the refresh spinner. New data is
 * stored, mirrored to Dropbox when the account is linked, and the list fragment is then refreshed.
 */
package com.teldabex.pebsleecompanion.activities.material;

import static com.teldabex.pebsleecompanion.utils.Constants.SYNC_THREAD_TIMEOUT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.getpebble.android.kit.util.SyncData;
import com.teldabex.pebsleecompanion.R;
import com.teldabex.pebsleecompanion.db.DBManager;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;
import com.teldabex.pebsleecompanion.dropbox.DropboxPinsleepClient;
import com.teldabex.pebsleecompanion.utils.SyncListener;
import com.teldabex.pebsleecompanion.utils.SyncManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Implements SyncListener itself, so SyncManager reports results straight back to this instance.
 */
public class SleepHistoryActivity extends DropboxActivity
        implements HisotryListFragment.OnFragmentInteractionListener,
        SwipeRefreshLayout.OnRefreshListener,
        SyncListener {

    private HisotryListFragment listFragment;
    private SwipeRefreshLayout swipeLayout;

    private SharedPreferences sharedPrefs;

    private static final String TAG = "SH";

    /**
     * Set when a sync task is started and cleared only by syncFinished or syncFailed.
     */
    private boolean inSync = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are set up before the layout is inflated, and startSync relies on
        // SyncManager.getInstance returning the manager created here.
        DBManager.init(getApplicationContext());
        SyncManager.createManager(getApplicationContext());
        setContentView(R.layout.activity_sleep_history);


        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.pebslee_accent_color);
        listFragment = (HisotryListFragment) getFragmentManager().findFragmentById(R.id.sleepHistoryListFragment);

        // Same store and mode that the history adapter reads statsPriority from.
        sharedPrefs = getSharedPreferences("PebSleeSettings", MODE_MULTI_PROCESS);
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh:");
        // The swipe gesture has already shown the spinner, and startSync decides whether it keeps
        // spinning.
        startSync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sleep_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        boolean res;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            res = true;
        } else if (id == R.id.action_sync) {
            startSync();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onFragmentInteraction(String id) {
    }

    public void startSync() {
        Log.d(TAG, "startSync");
        // The inSync flag keeps a second pull or menu tap from starting another sync while one is
        // still running; it is set on the UI thread before the task starts.
        if (!inSync) {
            SyncManager syncMan = SyncManager.getInstance();
            if (syncMan.isPebbleConnected()) {
                Log.d(TAG, "startSync: start the task");
                // The activity is passed as the task's only parameter, so the background code
                // reaches it as params[0].
                AsyncTask<SleepHistoryActivity, Void, Void> startSyncTask = new AsyncTask<SleepHistoryActivity, Void, Void>() {
                    @Override
                    protected Void doInBackground(final SleepHistoryActivity... params) {
                        try {
                            try {
                                SyncManager.getInstance().startPebsleeWatchApp();
                                try {
                                    // The pause gives the watch app time to start before the sync
                                    // request, and an interruption only ends the wait early.
                                    Thread.sleep(SYNC_THREAD_TIMEOUT);
                                } catch (InterruptedException ignored) {
                                }
                                // Hands over the activity as the listener that later receives
                                // syncFinished or syncFailed.
                                SyncManager.getInstance().triggerSync(params[0]);
                            } catch (Exception ex) {
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                ex.printStackTrace(pw);
                                Log.e(TAG, sw.toString());
                                // syncFailed changes views and shows a toast, so it is posted to
                                // the UI thread instead of being called from the worker.
                                params[0].runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        params[0].syncFailed("Failed to start the sync on the watch.");
                                    }
                                });
                            }
                        } catch (Throwable ignored) {
                        }
                        return null;
                    }
                };
                inSync = true;
                // The spinner is turned on before execute, so it is already visible when the
                // manual menu sync starts.
                swipeLayout.setRefreshing(true);
                startSyncTask.execute(this);

            } else {
                Toast.makeText(getApplicationContext(), "Pebble Watch is not connected.", Toast.LENGTH_SHORT).show();
                // Stops the spinner that the pull gesture already started, and inSync stays false
                // so a later attempt can proceed.
                swipeLayout.setRefreshing(false);
            }
        }
    }


    @Override
    public void syncProgress(int progress) {
    }

    @Override
    public void syncFinished(SyncData data) {
        inSync = false;
        swipeLayout.setRefreshing(false);

        // Dropbox mirroring and the list refresh happen only when storeDataIfNecessary returns
        // true.
        if (SleepDataDataHelper.storeDataIfNecessary(data)) {
            if (isLinkedToDropbox()) {
                if (DropboxPinsleepClient.getDBClient() != null) {
                    DropboxPinsleepClient.getDBClient().synchronizedWithLocalDB();
                } else {
                    // The account is marked linked but no client is available, so the Dropbox link
                    // is removed.
                    unlinkFromDropbox();
                }
            }
            if (listFragment != null)
                listFragment.refreshData();
        }
    }

    @Override
    public void syncFailed(String message) {
        inSync = false;
        swipeLayout.setRefreshing(false);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void syncInitiatedSuccessfuly() {
    }

    @SuppressWarnings("SameParameterValue")
    public void setSwipeDownRefreshEnabled(boolean enabled) {
        // swipeLayout is assigned only in onCreate, so a call before that is ignored.
        if (swipeLayout != null) {
            swipeLayout.setEnabled(enabled);
        }
    }

    @Override
    public void loadSharedData() {
        // Runs when shared data changes, for example after the history adapter deletes a record.
        if (listFragment != null)
            listFragment.refreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on every resume keeps the list in step with the database after returning from
        // another screen such as settings.
        if (listFragment != null)
            listFragment.refreshData();

    }
}
