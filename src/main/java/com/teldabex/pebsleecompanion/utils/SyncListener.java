/*
 * Callbacks for a sync's progress percentage, its start, a failure message, and the finished
 * SyncData.
 */
package com.teldabex.pebsleecompanion.utils;

import com.getpebble.android.kit.util.SyncData;

public interface SyncListener {
    void syncProgress(int percent);
    void syncInitiatedSuccessfuly();
    void syncFailed(String message);
    void syncFinished(SyncData data);
}
