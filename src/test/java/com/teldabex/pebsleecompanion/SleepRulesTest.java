/*
 * Pins the rules behind the history numbers. It covers how a motion value is classed, which nights
 * the statistics count, which nights best and worst pick under each priority, how minutes are
 * written, and when a synced night is stored.
 */
package com.teldabex.pebsleecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getpebble.android.kit.util.SyncData;
import com.teldabex.pebsleecompanion.activities.material.history.StatsData;
import com.teldabex.pebsleecompanion.activities.material.history.SummaryData;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;
import com.teldabex.pebsleecompanion.utils.GraphDrawUtility;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SleepRulesTest extends AppTest {

    private static final long START = 1700000000L;

    @Test
    public void sleepClasses() {
        SummaryData sum = new SummaryData(START);
        // Below 5 is deep, 5 up to below 40 is light, and 40 and above is awake. The total is deep
        // plus light, so the two awake values are not in it.
        for (double value : new double[]{0, 4.9, 5, 39.9, 40, 100}) {
            sum.addValue(value);
        }
        assertEquals(2, sum.getMinutesDeep());
        assertEquals(2, sum.getMinutesLight());
        assertEquals(2, sum.getMinutesAwake());
        assertEquals(4, sum.getMinutesTotal());
    }

    @Test
    public void statisticsSkipShortAndUntimedNights() {
        // The 30-value night is left out and the 31-value night counted, so the cut lies between
        // them. The night with start and end 0 is left out too, although it has 40 values.
        StatsData stats = new StatsData(Arrays.asList(night(START, 30, 10), night(START, 31, 10),
                new SyncData(0, 0, new byte[40])), 0);
        assertEquals(1, stats.countDaysTracked());
        assertEquals(31, stats.getAvgs().getMinutesTotal());
    }

    @Test
    public void bestAndWorstFollowThePriority() {
        SyncData deepest = night(START, 50, 30);
        SyncData longest = night(START + 86400, 60, 5);
        SyncData shortest = night(START + 2 * 86400, 40, 10);
        List<SyncData> nights = Arrays.asList(deepest, longest, shortest);
        // Rows are priorities 0, 1 and 2, each as {best, worst}. Priority 1 names the longest
        // night best and the shortest worst.
        SyncData[][] bestWorst = {{deepest, longest}, {longest, shortest}, {deepest, longest}};
        for (int priority = 0; priority < 3; priority++) {
            StatsData stats = new StatsData(nights, priority);
            assertEquals(date(bestWorst[priority][0]), stats.getBestDateStr(app));
            assertEquals(date(bestWorst[priority][1]), stats.getWorstDateStr(app));
        }
    }

    private String date(SyncData night) {
        return String.format(app.getString(R.string.graph_date_format), night.getStartDate());
    }

    @Test
    public void sleepTimeForms() {
        // Hours and minutes from a minute count: 135 is 2h 15m. A whole hour keeps a trailing
        // space after h, and zero gives an empty string.
        assertEquals("2h 15m", GraphDrawUtility.getSleepTime(135));
        assertEquals("2h ", GraphDrawUtility.getSleepTime(120));
        assertEquals("45m", GraphDrawUtility.getSleepTime(45));
        assertEquals("", GraphDrawUtility.getSleepTime(0));
    }

    @Test
    public void aNightIsStoredOnlyOnce() {
        // Storing returns whether the night was new. The same start and values again are refused,
        // but the same start with a fourth value is stored as a second record.
        assertTrue(SleepDataDataHelper.storeDataIfNecessary(night(START, 1, 2, 3)));
        assertFalse(SleepDataDataHelper.storeDataIfNecessary(night(START, 1, 2, 3)));
        assertTrue(SleepDataDataHelper.storeDataIfNecessary(night(START, 1, 2, 3, 4)));
        assertEquals(2, SleepDataDataHelper.fetchAllRecords().size());
    }
}
