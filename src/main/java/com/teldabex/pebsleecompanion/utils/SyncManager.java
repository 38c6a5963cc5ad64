/*
 * Connects the phone app to a watch app through PebbleKit app messages. A single manager is built
 * once with a Context and registers receivers for connect, disconnect, data, ack and nack events.
 * It sends commands as dictionaries keyed by small integers. A sync request resets the collected
 * SyncData and stores the listener. Incoming data is acked at once and merged into that SyncData
 * on the constructing thread, and the percentage it returns drives the progress and finish
 * callbacks.
 */
package com.teldabex.pebsleecompanion.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.SyncData;

import java.util.Random;
import java.util.UUID;

public class SyncManager {


    private static final String TAG = "SYNC_MANAGER";

    /**
     * Command values, sent as the uint8 under key PS_APP_TO_WATCH_COMMAND at the start of every
     * outgoing dictionary.
     */
    public static final byte PS_APP_MESSAGE_COMMAND_START_SYNC = 21;
    public static final byte PS_APP_MESSAGE_COMMAND_SET_TIME = 22;

    public static final byte PS_APP_MESSAGE_COMMAND_TOGGLE_SLEEP = 23;

    public static final byte PS_APP_MESSAGE_COMMAND_SET_SETTINGS = 24;

    /**
     * Keys are built by chaining offsets: header start 0, end 1 and count 2. The command therefore
     * goes under key 1 and the time fields under keys 3 to 6, which leaves key 2 unused except by
     * setSettings.
     */
    public static final int PS_APP_MSG_HEADER_START = 0;
    public static final int PS_APP_MSG_HEADER_END = PS_APP_MSG_HEADER_START + 1;
    public static final int PS_APP_MSG_HEADER_COUNT = PS_APP_MSG_HEADER_END + 1;


    public static final int PS_APP_TO_WATCH_COMMAND = PS_APP_MSG_HEADER_END;
    public static final int PS_APP_TO_WATCH_START_TIME_HOUR = PS_APP_MSG_HEADER_COUNT + 1;
    public static final int PS_APP_TO_WATCH_START_TIME_MINUTE = PS_APP_TO_WATCH_START_TIME_HOUR + 1;
    public static final int PS_APP_TO_WATCH_END_TIME_HOUR = PS_APP_TO_WATCH_START_TIME_MINUTE + 1;
    public static final int PS_APP_TO_WATCH_END_TIME_MINUTE = PS_APP_TO_WATCH_END_TIME_HOUR + 1;

    private static final UUID PEBSLEE_APP_UUID = UUID.fromString("77350bc3-0d35-41d1-9e68-4e4c7b17d6a5");

    /**
     * Set only by createManager, so getInstance returns null until that has run.
     */
    private static SyncManager instance;



    private final Context context;
    private SyncListener mListener;

    /**
     * Seeded from isWatchConnected at construction, then updated only by the connect and
     * disconnect receivers.
     */
    private boolean mPebbleConnected;
    /**
     * Accumulator for the current sync, replaced by each triggerSync. Before the first sync it is
     * null, and incoming data is then acked but dropped.
     */
    private SyncData syncData;

    /**
     * Random id of the most recent send, compared by the ack handler. Every sender overwrites it,
     * although only triggerSync passes it to PebbleKit, so a later command stops a sync ack from
     * matching.
     */
    private int mCurrentTransactionId;

    /**
     * Must run on a thread with a Looper, because the no-argument Handler created here binds to
     * the calling thread and all listener callbacks are posted to it. Each construction registers
     * another full set of receivers.
     */
    private SyncManager(Context context) {
        this.context = context;
        mPebbleConnected = PebbleKit.isWatchConnected(this.context);
        Log.i(TAG, "Pebble is " + (mPebbleConnected ? "connected" : "not connected"));

        PebbleKit.registerPebbleConnectedReceiver(this.context, new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Pebble connected!");
                setConnected(true);
            }

        });

        PebbleKit.registerPebbleDisconnectedReceiver(this.context, new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Pebble disconnected!");
                setConnected(false);
            }

        });

        // handler
        final Handler handler = new Handler();
        // Data, ACK and NACK handlers
        PebbleKit.registerReceivedDataHandler(this.context, new PebbleKit.PebbleDataReceiver(PEBSLEE_APP_UUID) {

            @Override
            public void receiveData(final Context context, final int transactionId, final PebbleDictionary data) {
                // Processing is deferred to the handler, so the ack below is sent before this
                // payload is merged.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (syncData != null) {
                            // processSyncData yields a percentage. For example, 40 leads to
                            // syncProgress(40), while 100 or more ends the sync with syncFinished
                            // carrying the whole SyncData.
                            final int progress = syncData.processSyncData(data);
                            Log.i(TAG, "Current progress " + progress + " %");
                            if (mListener != null) {
                                if (progress < 100)
                                    mListener.syncProgress(progress);
                                else
                                    mListener.syncFinished(syncData);
                            }
                        }
                    }
                });
                // Every data message for this app is acked, including when syncData is null and
                // the payload is ignored.
                PebbleKit.sendAckToPebble(context, transactionId);
            }
        });


        PebbleKit.registerReceivedAckHandler(this.context, new PebbleKit.PebbleAckReceiver(PEBSLEE_APP_UUID) {

            @Override
            public void receiveAck(Context context, final int transactionId) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Only the ack of the last sync request is reported as a sync start.
                        if (mListener != null && transactionId == mCurrentTransactionId) {
                            mListener.syncInitiatedSuccessfuly();
                        }

                    }
                });
            }
        });



        PebbleKit.registerReceivedNackHandler(this.context, new PebbleKit.PebbleNackReceiver(PEBSLEE_APP_UUID) {

            @Override
            public void receiveNack(Context context, final int transactionId) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Any nack reports failure, whichever transaction it belongs to.
                        if (mListener != null) {
                            mListener.syncFailed("Failed to ack transaction");
                        }
                    }
                });
            }
        });
    }

    /**
     * Fresh SyncData discards earlier partial data, and the new listener replaces the old one for
     * all later callbacks, including nacks for any command.
     */
    public void triggerSync(SyncListener listener) {
        syncData = new SyncData();
        this.mListener = listener;
        final PebbleDictionary out = new PebbleDictionary();
        out.addUint8(PS_APP_TO_WATCH_COMMAND, PS_APP_MESSAGE_COMMAND_START_SYNC);
        // nextInt may return any int, negatives included. Only this send attaches the id, so its
        // ack is the one that can match.
        mCurrentTransactionId = new Random().nextInt();
        PebbleKit.sendDataToPebbleWithTransactionId(this.context, PEBSLEE_APP_UUID, out, mCurrentTransactionId);
    }

    /**
     * Sends the alarm window as hour/minute pairs under keys 3 to 6. Unlike triggerSync, no
     * transaction id travels with the message.
     */
    public void triggerSetAlarm(byte startHour, byte startMinute, byte endHour, byte endMinute) {
        final PebbleDictionary out = new PebbleDictionary();
        out.addUint8(PS_APP_TO_WATCH_COMMAND, PS_APP_MESSAGE_COMMAND_SET_TIME);
        out.addUint8(PS_APP_TO_WATCH_START_TIME_HOUR, startHour);
        out.addUint8(PS_APP_TO_WATCH_START_TIME_MINUTE, startMinute);
        out.addUint8(PS_APP_TO_WATCH_END_TIME_HOUR, endHour);
        out.addUint8(PS_APP_TO_WATCH_END_TIME_MINUTE, endMinute);
         mCurrentTransactionId = new Random().nextInt();
        PebbleKit.sendDataToPebble(this.context, PEBSLEE_APP_UUID, out);
    }

    /**
     * Must be called before getInstance. Calling it again builds a new manager with its own set of
     * receivers.
     */
    public static void createManager(Context context) {
        instance = new SyncManager(context);
    }

    public static SyncManager getInstance() {
        return instance;
    }

    /**
     * Only records the flag read by isPebbleConnected.
     */
    private void setConnected(boolean connected) {
        this.mPebbleConnected = connected;
        // TODO: notify something - Activity?
    }


    public void startPebsleeWatchApp() {

        PebbleKit.startAppOnPebble(this.context, PEBSLEE_APP_UUID);
    }

    private boolean isAppMessageSupported() {
        return PebbleKit.areAppMessagesSupported(this.context);
    }

    public SyncData getSyncData() {
        return this.syncData;
    }

    public boolean isPebbleConnected() {
        return mPebbleConnected;
    }

    public void toggleSleep() {

        final PebbleDictionary out = new PebbleDictionary();
        out.addUint8(PS_APP_TO_WATCH_COMMAND, PS_APP_MESSAGE_COMMAND_TOGGLE_SLEEP);
        mCurrentTransactionId = new Random().nextInt();
        PebbleKit.sendDataToPebble(this.context, PEBSLEE_APP_UUID, out);

    }

    /**
     * Reuses the time keys for other fields: snooze goes under key 2, fallAsleep 3, sensitivity 4,
     * profile 5, and the vibrate flag under 6 as 0 or 1.
     */
    public void setSettings(int snooze, int fallAsleep, int sensitivity, int profile, boolean  vibrateOnChange) {

        final PebbleDictionary out = new PebbleDictionary();
        out.addUint8(PS_APP_TO_WATCH_COMMAND, PS_APP_MESSAGE_COMMAND_SET_SETTINGS);
        // The int-to-byte casts keep only the low 8 bits, so larger values wrap; for example, 300
        // is sent as 44.
        out.addUint8(PS_APP_TO_WATCH_COMMAND + 1, (byte)snooze);
        out.addUint8(PS_APP_TO_WATCH_START_TIME_HOUR, (byte) fallAsleep);
        out.addUint8(PS_APP_TO_WATCH_START_TIME_MINUTE, (byte) sensitivity);
        out.addUint8(PS_APP_TO_WATCH_END_TIME_HOUR, (byte) profile);
        out.addUint8(PS_APP_TO_WATCH_END_TIME_MINUTE, !vibrateOnChange ? (byte)0 : (byte)1);
        mCurrentTransactionId = new Random().nextInt();
        PebbleKit.sendDataToPebble(this.context, PEBSLEE_APP_UUID, out);
    }
}
