/*
 * Checks what the history screen shows right after start, both with no nights and with one stored
 * night.
 */
package com.teldabex.pebsleecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldabex.pebsleecompanion.activities.material.SleepHistoryActivity;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void emptyDatabaseShowsOnlyTheStatisticsTile() {
        SleepHistoryActivity activity = startApp().get();
        assertEquals(1, historyList(activity).getCount());
        assertEquals("0", text(tile(activity, 0), R.id.tile_count_label));
    }

    @Test
    public void storedNightShowsItsTile() {
        // Values 40, 0, 0, 20, 20 and 2 give one awake minute, three deep and two light, so the
        // tile's total is 5m. The title contains an en dash.
        SleepDataDataHelper.insertSleepData(night(1700000000L, 40, 0, 0, 20, 20, 2));
        SleepHistoryActivity activity = startApp().get();
        assertEquals(2, historyList(activity).getCount());
        android.view.View tile = tile(activity, 1);
        assertEquals("5m", text(tile, R.id.tile_total_label));
        assertEquals("3m", text(tile, R.id.tile_deep_label));
        assertEquals("2m", text(tile, R.id.tile_light_label));
        assertTrue(text(tile, R.id.tile_title).contains("–"));
    }
}
