/*
 * One entry of the cloud index: a sleep record's start time, end time and value count. It is
 * parsed from, and written back as, a "start,end,count" line.
 */
package com.teldabex.pebsleecompanion.dropbox;

import java.util.Map;

public class IndexData {

    private final long startTime;
    private final long endTime;
    private final int cntValues;

    public IndexData(String line) {
        // "1000,2000,420" gives start 1000, end 2000 and count 420. Extra fields are ignored, and
        // fewer than three fields or a non-number throws.
        String vals[] = line.split(",");

        startTime = Long.parseLong(vals[0]);
        endTime = Long.parseLong(vals[1]);
        cntValues = Integer.parseInt(vals[2]);
    }

    public IndexData(Long startDateAsLong, Long endDateAsLong, int cntValues) {

        this.startTime = startDateAsLong.longValue();
        this.endTime = endDateAsLong.longValue();
        this.cntValues = cntValues;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getCntValues() {
        return cntValues;
    }

    /**
     * Parses one line into the map keyed by start time. A line that throws while parsing is
     * skipped, and an entry with the same start time replaces the earlier one.
     */
    public static void addInstance(Map<Long, IndexData> ret, String strLine) {

        IndexData id = null;

        try {
            id = new IndexData(strLine);

        } catch (Throwable tw) {

        }

        if (id != null) {
            ret.put(new Long(id.getStartTime()), id);
        }
    }

}
