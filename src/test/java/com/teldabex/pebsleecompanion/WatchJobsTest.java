/*
 * Drives the app in Robolectric against a simulated watch and checks the watch jobs: syncing a
 * night into the history, stopping on a NACK, refusing sends while no watch is connected, and
 * sending stored settings from the settings screen. A test first starts the app and, where a watch
 * is needed, connects it. It then triggers an action, waits for the command number it expects
 * among the messages sent, and where needed replies as the watch. Toasts, the refresh indicator
 * and the stored records show the outcome.
 */
package com.teldabex.pebsleecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.teldabex.pebsleecompanion.activities.material.SettingsActivity;
import com.teldabex.pebsleecompanion.activities.material.SleepHistoryActivity;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WatchJobsTest extends AppTest {

    @Test
    public void syncStoresTheWatchNightOnce() {
        SleepHistoryActivity activity = startApp().get();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        watchConnects();

        pullDown(activity);
        // The pull-to-refresh gesture starts the sync; command 21 must carry 21 again under key 1,
        // and the layout stays refreshing until the watch's night arrives.
        assertEquals(21L, (long) awaitCommand(21).getUnsignedIntegerAsLong(1));
        assertTrue(swipe.isRefreshing());
        watchSendsNight();

        assertFalse(swipe.isRefreshing());
        // One night from the watch must give two list rows, with a 3m total on the second tile.
        assertEquals(2, historyList(activity).getCount());
        assertEquals("3m", text(tile(activity, 1), R.id.tile_total_label));
        assertEquals(WATCH_NIGHT, (long) SleepDataDataHelper.fetchAllRecords().get(0).getStartDateAsLong());

        // Cleared so only the second sync's messages remain; that sync is started from the menu,
        // and the same night sent again must not add a second record.
        sentToWatch.clear();
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        awaitCommand(21);
        watchSendsNight();
        assertEquals(1, SleepDataDataHelper.fetchAllRecords().size());
    }

    @Test
    public void nackStopsTheSync() {
        SleepHistoryActivity activity = startApp().get();
        watchConnects();
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        awaitCommand(21);

        // A NACK with no transaction id must end the refresh and show the failure toast.
        fromWatch(Constants.INTENT_APP_RECEIVE_NACK, null);

        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals("Failed to ack transaction", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingIsSentWithoutAWatch() throws InterruptedException {
        SleepHistoryActivity activity = startApp().get();
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        assertEquals("Pebble Watch is not connected.", ShadowToast.getTextOfLatestToast());

        watchConnects();
        // A disconnect after a connect must put the app back into the not-connected state, both
        // for onRefresh, called here without the gesture, and for each settings button.
        app.sendBroadcast(new Intent(Constants.INTENT_PEBBLE_DISCONNECTED));
        idle();
        // Reset so the next assertion sees a toast from onRefresh, not the one left by the menu
        // click.
        ShadowToast.reset();
        activity.onRefresh();
        assertEquals("Pebble Watch is not connected.", ShadowToast.getTextOfLatestToast());

        SettingsActivity settings = openSettings(activity).get();
        for (int button : new int[]{R.id.btnSetTime, R.id.btnToggleSleep, R.id.btnSetSettings}) {
            ShadowToast.reset();
            settings.findViewById(button).performClick();
            assertEquals("Pebble Watch is not connected.", ShadowToast.getTextOfLatestToast());
        }
        // Waits past three seconds and runs what was queued, so a send that one of the refused
        // actions had delayed would reach sentToWatch before the check.
        Thread.sleep(3200);
        idle();
        assertTrue(sentToWatch.isEmpty());
    }

    @Test
    public void settingsScreenSendsToTheWatch() {
        SleepHistoryActivity activity = startApp().get();
        // Committed before the settings screen opens; the sends below must carry exactly these
        // numbers.
        app.getSharedPreferences("PebSleeSettings", 0).edit()
                .putInt("startTimeHour", 6).putInt("startTimeMin", 40)
                .putInt("endTimeHour", 7).putInt("endTimeMin", 5)
                .putInt("snooze", 10).putInt("fallAsleep", 5).putInt("sensitivity", 17)
                .putInt("activeProfile", 1).putBoolean("vibrateOnChange", false).commit();
        SettingsActivity settings = openSettings(activity).get();
        watchConnects();

        settings.findViewById(R.id.btnSetTime).performClick();
        PebbleDictionary time = awaitCommand(22);
        awaitToast("Wake time have been set on the watch");
        // Keys 3 to 6 hold start hour, start minute, end hour and end minute: 6, 40, 7, 5.
        assertValues(time, 3, 6, 40, 7, 5);

        settings.findViewById(R.id.btnToggleSleep).performClick();
        // The toggle message carries a single entry.
        assertEquals(1, awaitCommand(23).size());
        awaitToast("Toggle sleep status successful.");

        settings.findViewById(R.id.btnSetSettings).performClick();
        PebbleDictionary sent = awaitCommand(24);
        awaitToast("Settings successfully applied");
        // Keys 2 to 6: snooze 10, fall-asleep 5, sensitivity 17, active profile 1, and the false
        // vibrate flag as 0.
        assertValues(sent, 2, 10, 5, 17, 1, 0);
    }

    /** The task posts its toast after the send, so the toast may come a moment after the message. */
    private static void awaitToast(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Checks consecutive keys from firstKey, each read as an unsigned integer; keys after the last
     * expected value are not checked.
     */
    private static void assertValues(PebbleDictionary dict, int firstKey, long... values) {
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], (long) dict.getUnsignedIntegerAsLong(firstKey + i));
        }
    }
}
