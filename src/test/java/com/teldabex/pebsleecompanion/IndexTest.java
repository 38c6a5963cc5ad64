/*
 * Checks the Dropbox index text: how "start,end,count" lines are parsed into a map keyed by start,
 * and how the map is written back.
 */
package com.teldabex.pebsleecompanion;

import static org.junit.Assert.assertEquals;

import com.teldabex.pebsleecompanion.dropbox.IndexData;
import com.teldabex.pebsleecompanion.dropbox.PinsleepDBIndex;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class IndexTest {

    @Test
    public void indexLinesParseAndBadOnesAreSkipped() {
        Map<Long, IndexData> index = new HashMap<>();
        IndexData.addInstance(index, "1000,1600,10");
        IndexData.addInstance(index, "not,a,line");
        IndexData.addInstance(index, "2000,2600");
        // Lines with the wrong fields or too few fields are skipped, and a later line with the
        // same start replaces the earlier one: 1000 ends at 1900 with 15 values.
        IndexData.addInstance(index, "1000,1900,15");
        assertEquals(1, index.size());
        assertEquals(1900, index.get(1000L).getEndTime());
        assertEquals(15, index.get(1000L).getCntValues());
    }

    @Test
    public void indexTextLeavesOutEmptyEntries() {
        PinsleepDBIndex index = new PinsleepDBIndex();
        index.getIndexDataList().put(1000L, new IndexData(1000L, 1600L, 10));
        index.getIndexDataList().put(0L, new IndexData(0L, 0L, 0));
        // The all-zero entry is left out, and each written line ends with a newline.
        assertEquals("1000,1600,10\n", index.toUplodableString());
    }
}
