/*
 * In-memory copy of the cloud index: a map from start time to IndexData that callers read and
 * change through getIndexDataList. toUplodableString turns the map back into the text of the index
 * file.
 */
package com.teldabex.pebsleecompanion.dropbox;

import com.dropbox.core.v2.files.FileMetadata;

import java.util.HashMap;
import java.util.Map;

public class PinsleepDBIndex {

    Map<Long, IndexData> indexDataList = new HashMap<>();

    public Map<Long, IndexData> getIndexDataList() {
        return indexDataList;
    }

    public void addFileMeta(FileMetadata metadata) {

    }

    public void setIndexDataList(Map<Long, IndexData> indexDataList) {
        this.indexDataList = indexDataList;
    }

    /**
     * Writes one "start,end,count" line per entry, in HashMap order, which is not sorted. Entries
     * whose three values are all zero or below are left out. For example, {1000 to
     * (1000,2000,420)} gives "1000,2000,420\n", and an empty map gives an empty string.
     */
    public String toUplodableString() {

        String ret = "";

        for (IndexData id : indexDataList.values()) {

            if (id.getStartTime() <= 0 && id.getEndTime() <= 0 && id.getCntValues() <= 0) {
                continue;
            }

            ret += id.getStartTime() + "," + id.getEndTime() + "," + id.getCntValues() + "\n";
        }

        return ret;
    }
}
