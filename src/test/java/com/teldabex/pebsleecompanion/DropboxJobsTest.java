/*
 * Drives the Dropbox sync through the app's screens: the Settings button that links and unlinks
 * the account, and the jobs that run at start, after a delete and after a watch sync. Each test
 * fills the folder held by DropboxApiStandIn and the phone database. It then waits with idleUntil
 * until the folder's index.dat and the history list reach the expected state. The index is
 * compared as a set of "start,end,count" lines, so line order and a trailing newline never matter.
 * Each night's minute values sit in /sync/<start>.dat.
 */
package com.teldabex.pebsleecompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.dropbox.core.android.AuthActivity;
import com.getpebble.android.kit.util.SyncData;
import com.teldabex.pebsleecompanion.activities.material.SettingsActivity;
import com.teldabex.pebsleecompanion.activities.material.SleepHistoryActivity;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.dropbox.DropboxApiStandIn;

public class DropboxJobsTest extends AppTest {

    /**
     * One day in seconds, the unit of SyncData start and end times, so START + 2 * DAY is two
     * nights later.
     */
    private static final long DAY = 86400L;
    private static final long START = 1710000000L;

    private SharedPreferences prefs;

    /**
     * The folder and the static sign-in result outlive a single test, so both are reset before
     * each one. The preferences file is the one where the app keeps its Dropbox link.
     */
    @Before
    public void emptyFolder() throws Exception {
        DropboxApiStandIn.install();
        DropboxApiStandIn.clear();
        AuthActivity.result = null;
        prefs = app.getSharedPreferences("PebSleeSettings", 0);
    }

    /**
     * The sign-in result is cleared again so that no later test starts out already signed in.
     */
    @After
    public void signedOut() {
        AuthActivity.result = null;
    }

    /**
     * Puts the app in the linked state with token-1, as it would be read at start. commit writes
     * synchronously, so the activity started next already sees it.
     */
    private void linked() {
        prefs.edit().putBoolean("linkedToDropbox", true).putString("access-token", "token-1").commit();
    }

    /**
     * A folder with no index gives an empty set, which the idleUntil conditions read as nothing
     * uploaded yet.
     */
    private static Set<String> indexLines() {
        byte[] index = DropboxApiStandIn.get("/sync/index.dat");
        return index == null ? new HashSet<>()
                : new HashSet<>(Arrays.asList(new String(index, StandardCharsets.UTF_8).split("\n")));
    }

    /**
     * One index line in the app's form: for night(START, 2, 30, 50) it is START, START + 180 and
     * 3, joined by commas.
     */
    private static String line(SyncData night) {
        return night.getStartDateAsLong() + "," + night.getEndDateAsLong() + "," + night.countValues();
    }

    private static void put(SyncData night) {
        DropboxApiStandIn.put("/sync/" + night.getStartDateAsLong() + ".dat", night.getValuesAsByteArray());
    }

    /**
     * Linking is recorded as soon as the button is tapped, before sign-in returns, and the tap
     * starts the SDK's AuthActivity.
     */
    @Test
    public void linkAndUnlink() {
        ActivityController<SettingsActivity> controller = openSettings(startApp().get());
        Button button = controller.get().findViewById(R.id.btnDropbox);
        assertEquals("Link to Dropbox", button.getText().toString());

        button.performClick();
        assertTrue(prefs.getBoolean("linkedToDropbox", false));
        Intent signIn = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        // The saved token comes from the secret extra, not from the oauth2: value. Pausing and
        // resuming makes the screen read this result, save the token and relabel the button.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-1").putExtra(AuthActivity.EXTRA_UID, "42");
        controller.pause().resume();
        assertEquals("token-1", prefs.getString("access-token", null));
        assertEquals("Unlink from Dropbox", button.getText().toString());

        // Unlinking clears the flag and removes the token, and the button returns to its link
        // label.
        button.performClick();
        assertFalse(prefs.getBoolean("linkedToDropbox", true));
        assertNull(prefs.getString("access-token", null));
        assertEquals("Link to Dropbox", button.getText().toString());
    }

    @Test
    public void resumeKeepsNightsInStep() {
        // Four nights, one a day: two only in the folder, one in both, one only on the phone. The
        // index also carries a line that cannot be parsed.
        SyncData onlyInFolder = night(START, 2, 30, 50);
        SyncData alsoOnlyInFolder = night(START + DAY, 4, 4);
        SyncData inBoth = night(START + 2 * DAY, 1, 1, 1);
        SyncData onlyOnPhone = night(START + 3 * DAY, 9, 20, 45, 3);
        put(onlyInFolder);
        put(alsoOnlyInFolder);
        put(inBoth);
        DropboxApiStandIn.put("/sync/index.dat", (line(onlyInFolder) + "\n" + line(alsoOnlyInFolder)
                + "\nbroken line\n" + line(inBoth) + "\n").getBytes(StandardCharsets.UTF_8));
        SleepDataDataHelper.insertSleepData(inBoth);
        SleepDataDataHelper.insertSleepData(onlyOnPhone);
        linked();

        SleepHistoryActivity activity = startApp().get();
        // Five list entries are the statistics tile plus four nights, so inBoth is not stored
        // twice. Four index lines mean the broken line was dropped and onlyOnPhone was added.
        idleUntil(() -> historyList(activity).getCount() == 5 && indexLines().size() == 4);

        assertEquals(new HashSet<>(Arrays.asList(line(onlyInFolder), line(alsoOnlyInFolder), line(inBoth),
                line(onlyOnPhone))), indexLines());
        assertArrayEquals(onlyOnPhone.getValuesAsByteArray(), DropboxApiStandIn.get("/sync/" + (START + 3 * DAY) + ".dat"));
        // The list is newest first, so index 3 is onlyInFolder, and its downloaded bytes come back
        // as the values 2, 30 and 50.
        assertArrayEquals(new double[]{2, 30, 50}, SleepDataDataHelper.fetchAllRecords().get(3).getValuesOrdered(), 0);
    }

    @Test
    public void firstLinkUploadsAndDeleteLeavesTheFolder() {
        SyncData first = night(START, 5, 6);
        SyncData second = night(START + DAY, 7, 8, 9);
        SleepDataDataHelper.insertSleepData(first);
        SleepDataDataHelper.insertSleepData(second);
        linked();

        SleepHistoryActivity activity = startApp().get();
        // With an empty folder, starting while linked uploads both phone nights and writes an
        // index of two lines.
        idleUntil(() -> indexLines().size() == 2);
        assertArrayEquals(second.getValuesAsByteArray(), DropboxApiStandIn.get("/sync/" + (START + DAY) + ".dat"));

        // Tile 1 is the newest night, second. Confirming its delete removes its file and its index
        // line, while first stays.
        tile(activity, 1).findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> DropboxApiStandIn.get("/sync/" + (START + DAY) + ".dat") == null && indexLines().size() == 1);
        assertEquals(new HashSet<>(Arrays.asList(line(first))), indexLines());
    }

    @Test
    public void nightSyncedFromTheWatchIsUploaded() {
        linked();
        SleepHistoryActivity activity = startApp().get();
        watchConnects();
        // The pull-to-refresh callback is called directly once the watch is connected. The watch's
        // answer is played only after 21, the start-sync command, appears at key 1.
        activity.onRefresh();
        awaitCommand(21);
        watchSendsNight();

        // The part sent twice counts once: the index says four values and the file holds 2, 30, 50
        // and 3. The night ends 240 seconds, four minutes, after its start.
        idleUntil(() -> indexLines().size() == 1);
        assertEquals(new HashSet<>(Arrays.asList(WATCH_NIGHT + "," + (WATCH_NIGHT + 240) + ",4")), indexLines());
        assertArrayEquals(new byte[]{2, 30, 50, 3}, DropboxApiStandIn.get("/sync/" + WATCH_NIGHT + ".dat"));
    }
}
