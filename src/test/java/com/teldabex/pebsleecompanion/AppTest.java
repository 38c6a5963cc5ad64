package com.teldabex.pebsleecompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.SyncData;
import com.teldabex.pebsleecompanion.activities.material.HisotryListFragment;
import com.teldabex.pebsleecompanion.activities.material.SettingsActivity;
import com.teldabex.pebsleecompanion.activities.material.SleepHistoryActivity;
import com.teldabex.pebsleecompanion.db.DBManager;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;

import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Shared by the app's tests: a fresh database, nights made up for them, and the watch (with the
 * phone app that PebbleKit talks to) played through PebbleKit's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Put on every message from the watch as its app UUID.
     */
    protected static final UUID WATCH_APP = UUID.fromString("77350bc3-0d35-41d1-9e68-4e4c7b17d6a5");

    protected Application app;
    /** What the app sent to the watch, in order. */
    protected final List<PebbleDictionary> sentToWatch = new ArrayList<>();

    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        DBManager.init(app);
        // Deleting clears the helper's process-wide cache, which would still hold an earlier
        // test's nights.
        SleepDataDataHelper.deleteRecords(-1L);
        // Collects each INTENT_APP_SEND broadcast. The exported flag must be given on newer
        // Android versions when registering at run time.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    sentToWatch.add(PebbleDictionary.fromJson(intent.getStringExtra(Constants.MSG_DATA)));
                } catch (JSONException e) {
                    // A message that is not valid JSON fails the test instead of being skipped.
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(Constants.INTENT_APP_SEND), Context.RECEIVER_EXPORTED);
    }

    /** A night of one value a minute from start (seconds). */
    protected static SyncData night(long start, int... values) {
        // The cast keeps the low 8 bits, so 200 would become -56.
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        // One minute per value: three values from 1700000000 end at 1700000180.
        return new SyncData(start, start + 60L * values.length, bytes);
    }

    /** A night of count values, the first deep ones below 5 and the rest light. */
    protected static SyncData night(long start, int count, int deep) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            // 2 lies below DEEP_SLEEP_VALUE, and 20 lies between it and LIGHT_SLEEP_VALUE.
            values[i] = i < deep ? 2 : 20;
        }
        return night(start, values);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Sleeping lets background threads progress, and idling then runs what they posted to the
        // main thread. Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected ActivityController<SleepHistoryActivity> startApp() {
        ActivityController<SleepHistoryActivity> controller = Robolectric.buildActivity(SleepHistoryActivity.class).setup();
        idle();
        return controller;
    }

    /** The Settings screen, opened from the history menu as the app opens it. */
    protected static ActivityController<SettingsActivity> openSettings(SleepHistoryActivity history) {
        shadowOf(history).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(history).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    /** A finger pulling the history list down from the top. */
    protected static void pullDown(SleepHistoryActivity activity) {
        View swipe = activity.findViewById(R.id.swipe_container);
        long now = android.os.SystemClock.uptimeMillis();
        float[] ys = {10, 60, 200, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, actions[i], 100, ys[i], 0));
        }
    }

    protected static ListAdapter historyList(SleepHistoryActivity activity) {
        return ((HisotryListFragment) activity.getFragmentManager()
                .findFragmentById(R.id.sleepHistoryListFragment)).getListAdapter();
    }

    protected static View tile(SleepHistoryActivity activity, int position) {
        // Position 0 is the statistics tile and nights start at 1. Each call builds a new view.
        return historyList(activity).getView(position, null, null);
    }

    protected static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    /** A message from the watch app to the phone. */
    protected void fromWatch(String action, PebbleDictionary data) {
        // Null data leaves the MSG_DATA extra null, as for an acknowledgement.
        app.sendBroadcast(new Intent(action).putExtra(Constants.APP_UUID, WATCH_APP)
                .putExtra(Constants.TRANSACTION_ID, 7).putExtra(Constants.MSG_DATA, data == null ? null : data.toJsonString()));
        idle();
    }

    /** The start of the night that watchSendsNight sends. */
    protected static final long WATCH_NIGHT = 1700000000L;

    /** The watch's answer to the start-sync command: a night of four values, one part sent twice. */
    protected void watchSendsNight() {
        fromWatch(Constants.INTENT_APP_RECEIVE_ACK, null);
        // Keys 0 to 2 carry the start, an end four minutes later, and a count of 4.
        fromWatch(Constants.INTENT_APP_RECEIVE, dict(0, WATCH_NIGHT, WATCH_NIGHT + 240, 4));
        fromWatch(Constants.INTENT_APP_RECEIVE, dict(3, 2, 30));
        // Key 3 comes again, so this repeat counts as a duplicate and adds no progress.
        fromWatch(Constants.INTENT_APP_RECEIVE, dict(3, 2, 30));
        // Keys 5 and 6 fill indexes 2 and 3, giving values 2, 30, 50, 3.
        fromWatch(Constants.INTENT_APP_RECEIVE, dict(5, 50, 3));
    }

    protected void watchConnects() {
        app.sendBroadcast(new Intent(Constants.INTENT_PEBBLE_CONNECTED));
        idle();
    }

    /** The last message sent to the watch, once it has one with this command at key 1. */
    protected PebbleDictionary awaitCommand(int command) {
        idleUntil(() -> !sentToWatch.isEmpty()
                && sentToWatch.get(sentToWatch.size() - 1).getUnsignedIntegerAsLong(1) == command);
        return sentToWatch.get(sentToWatch.size() - 1);
    }

    protected static PebbleDictionary dict(int firstKey, long... values) {
        PebbleDictionary dict = new PebbleDictionary();
        for (int i = 0; i < values.length; i++) {
            // The int cast keeps the low 32 bits, which addUint32 sends as unsigned.
            dict.addUint32(firstKey + i, (int) values[i]);
        }
        return dict;
    }
}
