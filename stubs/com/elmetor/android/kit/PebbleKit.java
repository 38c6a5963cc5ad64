/*
 * Stand-in for the phone-side watch kit (not served to this build). It carries app messages
 * between the app and whatever plays the watch as broadcasts on this device: the phone-to-watch
 * actions are sent by the methods below, and the watch-to-phone actions are the ones the
 * registered receivers listen for. Each message carries the watch app's UUID, its transaction id
 * and, for data, the PebbleDictionary. No watch is attached at the start: one that connects says
 * so with ACTION_CONNECTED.
 */
package com.elmetor.android.kit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elmetor.android.kit.util.PebbleDictionary;

import java.util.UUID;

public final class PebbleKit {

    /** Phone to watch. */
    public static final String ACTION_START_APP = "com.elmetor.android.kit.action.START_APP";
    public static final String ACTION_SEND_DATA = "com.elmetor.android.kit.action.SEND_DATA";
    public static final String ACTION_SEND_ACK = "com.elmetor.android.kit.action.SEND_ACK";

    /** Watch to phone. */
    public static final String ACTION_CONNECTED = "com.elmetor.android.kit.action.CONNECTED";
    public static final String ACTION_DISCONNECTED = "com.elmetor.android.kit.action.DISCONNECTED";
    public static final String ACTION_RECEIVE_DATA = "com.elmetor.android.kit.action.RECEIVE_DATA";
    public static final String ACTION_RECEIVE_ACK = "com.elmetor.android.kit.action.RECEIVE_ACK";
    public static final String ACTION_RECEIVE_NACK = "com.elmetor.android.kit.action.RECEIVE_NACK";

    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_TRANSACTION_ID = "transaction_id";
    public static final String EXTRA_DICTIONARY = "dictionary";

    /** The transaction id of a message sent without one. */
    public static final int NO_TRANSACTION_ID = -1;

    private PebbleKit() {
    }

    public static boolean isWatchConnected(Context context) {
        return false;
    }

    public static boolean areAppMessagesSupported(Context context) {
        return true;
    }

    public static void registerPebbleConnectedReceiver(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_CONNECTED);
    }

    public static void registerPebbleDisconnectedReceiver(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_DISCONNECTED);
    }

    public static void registerReceivedDataHandler(Context context, PebbleDataReceiver receiver) {
        register(context, receiver, ACTION_RECEIVE_DATA);
    }

    public static void registerReceivedAckHandler(Context context, PebbleAckReceiver receiver) {
        register(context, receiver, ACTION_RECEIVE_ACK);
    }

    public static void registerReceivedNackHandler(Context context, PebbleNackReceiver receiver) {
        register(context, receiver, ACTION_RECEIVE_NACK);
    }

    private static void register(Context context, BroadcastReceiver receiver, String action) {
        context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_EXPORTED);
    }

    public static void startAppOnPebble(Context context, UUID appUuid) {
        context.sendBroadcast(message(ACTION_START_APP, appUuid, NO_TRANSACTION_ID));
    }

    public static void sendDataToPebble(Context context, UUID appUuid, PebbleDictionary data) {
        sendDataToPebbleWithTransactionId(context, appUuid, data, NO_TRANSACTION_ID);
    }

    public static void sendDataToPebbleWithTransactionId(Context context, UUID appUuid, PebbleDictionary data, int transactionId) {
        context.sendBroadcast(message(ACTION_SEND_DATA, appUuid, transactionId).putExtra(EXTRA_DICTIONARY, data));
    }

    public static void sendAckToPebble(Context context, int transactionId) {
        context.sendBroadcast(message(ACTION_SEND_ACK, null, transactionId));
    }

    private static Intent message(String action, UUID appUuid, int transactionId) {
        return new Intent(action).putExtra(EXTRA_UUID, appUuid).putExtra(EXTRA_TRANSACTION_ID, transactionId);
    }

    /**
     * A receiver bound to one watch app: messages carrying another UUID are ignored.
     */
    private abstract static class AppReceiver extends BroadcastReceiver {

        private final UUID appUuid;

        AppReceiver(UUID appUuid) {
            this.appUuid = appUuid;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (appUuid.equals(intent.getSerializableExtra(EXTRA_UUID))) {
                onMessage(context, intent.getIntExtra(EXTRA_TRANSACTION_ID, NO_TRANSACTION_ID), intent);
            }
        }

        abstract void onMessage(Context context, int transactionId, Intent intent);
    }

    public abstract static class PebbleDataReceiver extends AppReceiver {

        protected PebbleDataReceiver(UUID appUuid) {
            super(appUuid);
        }

        public abstract void receiveData(Context context, int transactionId, PebbleDictionary data);

        @Override
        final void onMessage(Context context, int transactionId, Intent intent) {
            receiveData(context, transactionId, (PebbleDictionary) intent.getSerializableExtra(EXTRA_DICTIONARY));
        }
    }

    public abstract static class PebbleAckReceiver extends AppReceiver {

        protected PebbleAckReceiver(UUID appUuid) {
            super(appUuid);
        }

        public abstract void receiveAck(Context context, int transactionId);

        @Override
        final void onMessage(Context context, int transactionId, Intent intent) {
            receiveAck(context, transactionId);
        }
    }

    public abstract static class PebbleNackReceiver extends AppReceiver {

        protected PebbleNackReceiver(UUID appUuid) {
            super(appUuid);
        }

        public abstract void receiveNack(Context context, int transactionId);

        @Override
        final void onMessage(Context context, int transactionId, Intent intent) {
            receiveNack(context, transactionId);
        }
    }
}
