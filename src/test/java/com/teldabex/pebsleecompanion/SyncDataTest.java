/*
 * Feeds SyncData the dictionaries of one transfer in turn. It checks the progress percentage each
 * call returns, the start date and ordered values kept, and that a dictionary reusing a key
 * already seen is not counted.
 */
package com.teldabex.pebsleecompanion;

import static com.teldabex.pebsleecompanion.AppTest.dict;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.getpebble.android.kit.util.SyncData;

import org.junit.Test;

public class SyncDataTest {

    @Test
    public void progressCountsHeaderAndValues() {
        SyncData data = new SyncData();
        // The expected figures fit seven items, three header entries and four values, truncated:
        // 3/7 gives 42, 5/7 gives 71 and 7/7 gives 100.
        assertEquals(42, data.processSyncData(dict(0, 1000, 1300, 4)));
        assertEquals(71, data.processSyncData(dict(3, 9, 8)));
        assertEquals(100, data.processSyncData(dict(5, 7, 250)));
        assertEquals(1000L, (long) data.getStartDateAsLong());
        assertArrayEquals(new double[]{9, 8, 7, 250}, data.getValuesOrdered(), 0);
    }

    @Test
    public void aRepeatedValueKeyLeavesTheDictionaryUncounted() {
        SyncData data = new SyncData();
        data.processSyncData(dict(0, 1000, 1300, 4));
        assertEquals(71, data.processSyncData(dict(3, 9, 8)));
        // Key 4 already arrived with value 8, so progress stays at 71.
        assertEquals(71, data.processSyncData(dict(4, 5, 6)));
        // The repeated key stops the dictionary: key 5 is never read.
        assertEquals(2, data.countValues());
    }
}
