/*
 * Checks the history screen's tiles and the Settings screen from the user's side. Nights are
 * written straight into the database before startApp, so the list built at start shows them.
 * Position 0 is the statistics tile and the nights follow newest first. The tile tests read labels
 * and colours, press the export and delete buttons and answer the dialogs these open. The settings
 * tests pick times through TimePickerDialog and change the spinners and the checkbox. They then
 * read back both the saved preferences and a Settings screen opened afresh.
 */
package com.teldabex.pebsleecompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.getpebble.android.kit.util.SyncData;
import com.teldabex.pebsleecompanion.activities.material.SettingsActivity;
import com.teldabex.pebsleecompanion.activities.material.SleepHistoryActivity;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class HistoryJobsTest extends AppTest {

    /**
     * One day in seconds. A night of n values starting at START ends at START + 60n.
     */
    private static final long DAY = 86400L;
    private static final long START = 1700000000L;

    @Test
    public void statisticsTileAndProgress() {
        // Through the night helper each value is one minute, the first given count deep (2) and
        // the rest light (20). That gives 40 minutes with 10 deep, 50 with 30, 60 with 5, and a
        // 30-minute night with 13.
        SleepDataDataHelper.insertSleepData(night(START, 40, 10));
        SleepDataDataHelper.insertSleepData(night(START + DAY, 50, 30));
        SleepDataDataHelper.insertSleepData(night(START + 2 * DAY, 60, 5));
        SyncData shortNight = night(START + 3 * DAY, 30, 13);
        SleepDataDataHelper.insertSleepData(shortNight);
        SleepHistoryActivity activity = startApp().get();

        // Newest first: the short night, then 60, 50 and 40 values; the short one is left out.
        View stats = tile(activity, 0);
        assertEquals("3", text(stats, R.id.tile_count_label));
        assertEquals("47m", text(stats, R.id.tile_avg_total_label));
        assertEquals("13m", text(stats, R.id.tile_avg_deep_label));
        assertEquals("33m", text(stats, R.id.tile_avg_light_label));
        // The records list is also newest first, so get(2) is the 50-minute night with the most
        // deep minutes and get(1) the 60-minute night with the fewest. The labels show their
        // dates.
        assertEquals(date(activity, SleepDataDataHelper.fetchAllRecords().get(2)), text(stats, R.id.tile_best_label));
        assertEquals(date(activity, SleepDataDataHelper.fetchAllRecords().get(1)), text(stats, R.id.tile_worst_label));
        // The statistics tile holds a single graph view.
        assertEquals(1, ((android.view.ViewGroup) stats.findViewById(R.id.tile_graph)).getChildCount());

        // Position 3 is the 50-value night, 2 the 60-value night and 1 the short night. A rise
        // shows its percent in the up colour, a fall shows a minus sign in the down colour, and 0
        // % uses the plain text colour.
        assertProgress(activity, 3, "130 %", R.color.pebslee_graph_stat_progress_up);
        assertProgress(activity, 2, "-61 %", R.color.pebslee_graph_stat_progress_down);
        assertProgress(activity, 1, "0 %", R.color.pebslee_primary_text);
    }

    /**
     * Builds the expected best or worst label from the graph_date_format resource and the night's
     * start date.
     */
    private static String date(SleepHistoryActivity activity, SyncData night) {
        return String.format(activity.getString(R.string.graph_date_format), night.getStartDate());
    }

    /**
     * The expected colour is resolved through the resources, because the view reports a colour
     * value, not a resource id.
     */
    private static void assertProgress(SleepHistoryActivity activity, int position, String text, int color) {
        TextView progress = tile(activity, position).findViewById(R.id.tile_progress);
        assertEquals(text, progress.getText().toString());
        assertEquals(activity.getResources().getColor(color), progress.getCurrentTextColor());
    }

    @Test
    public void exportWritesTheNightAsCsv() throws Exception {
        SleepDataDataHelper.insertSleepData(night(START, 3, 7, 45));
        SleepHistoryActivity activity = startApp().get();

        // Export opens a chooser titled Send to, which wraps a text/csv send carrying the file as
        // EXTRA_STREAM.
        tile(activity, 1).findViewById(R.id.buttonExport).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name carries the night's start and end seconds: three values end 180 seconds
        // after START.
        assertTrue(csv.getPath().endsWith("export-" + START + "-" + (START + 180) + ".csv"));
        // One row per value, each timestamp 60 seconds after the previous one, next to the raw
        // motion value.
        assertEquals("Timestamp,Motion Value\n" + START + ",3\n" + (START + 60) + ",7\n" + (START + 120) + ",45\n",
                new String(Files.readAllBytes(new File(csv.getPath()).toPath())));
    }

    @Test
    public void exportOfANightThatIsGoneShowsAnError() {
        SleepDataDataHelper.insertSleepData(night(START, 3, 7, 45));
        SleepHistoryActivity activity = startApp().get();
        // The tile is built while the night exists and the night is deleted afterwards, so the
        // button points at a record that is gone.
        View tile = tile(activity, 1);
        SleepDataDataHelper.deleteRecords(START);

        tile.findViewById(R.id.buttonExport).performClick();

        // The failure shows as a toast and no chooser is started.
        assertEquals(activity.getString(R.string.error_creating_csv), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteAsksFirst() {
        SleepDataDataHelper.insertSleepData(night(START, 3, 7, 45));
        SleepHistoryActivity activity = startApp().get();

        tile(activity, 1).findViewById(R.id.buttonDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete this night?", shadowOf(dialog).getMessage().toString());
        // Cancelling keeps the night, so there are still two entries: the statistics tile and the
        // night.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, historyList(activity).getCount());

        tile(activity, 1).findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the database is empty and only the statistics tile remains.
        idle();
        assertEquals(0, SleepDataDataHelper.fetchAllRecords().size());
        assertEquals(1, historyList(activity).getCount());
    }

    /**
     * Opens a time picker from a Settings button, sets the time and confirms. Each idle lets the
     * dialog appear and the chosen time reach the screen before the next step.
     */
    private static void pickTime(SettingsActivity settings, int button, int hour, int minute) {
        settings.findViewById(button).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The button's text is where the screen shows a chosen time, as in 06:45.
     */
    private static String label(SettingsActivity settings, int button) {
        return ((Button) settings.findViewById(button)).getText().toString();
    }

    @Test
    public void timePickerOpenWhileRotatedStillSetsTheTime() {
        ActivityController<SettingsActivity> controller = openSettings(startApp().get());
        controller.get().findViewById(R.id.endTimeButton).performClick();
        idle();
        // Recreating with the picker open rebuilds the activity, as a rotation does. Confirming
        // the picker found afterwards must still set the end button of the new instance returned
        // by controller.get().
        controller.recreate();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("06:45", label(controller.get(), R.id.endTimeButton));
    }

    @Test
    public void settingsAreSavedAndShownAgain() {
        SettingsActivity settings = openSettings(startApp().get()).get();
        SharedPreferences prefs = settings.getSharedPreferences("PebSleeSettings", 0);

        // A start with no end yet moves the end 20 minutes on, past midnight here.
        pickTime(settings, R.id.startTimeButton, 23, 50);
        assertEquals("23:50", label(settings, R.id.startTimeButton));
        assertEquals("00:10", label(settings, R.id.endTimeButton));
        pickTime(settings, R.id.endTimeButton, 7, 30);
        // With the end at 07:30, a 06:00 start leaves it alone. An 08:00 start, later than that
        // end, moves the end to 08:20, and that end is what gets saved.
        pickTime(settings, R.id.startTimeButton, 6, 0);
        assertEquals("07:30", label(settings, R.id.endTimeButton));
        pickTime(settings, R.id.startTimeButton, 8, 0);
        assertEquals("08:20", label(settings, R.id.endTimeButton));
        assertEquals(8, prefs.getInt("endTimeHour", -1));
        assertEquals(20, prefs.getInt("endTimeMin", -1));

        int[] spinners = {R.id.snoozeSpinnerId, R.id.sensitivitySpinnerId, R.id.fallAsleepSpinnerId,
                R.id.profileSpinnerId, R.id.statsPrioritySpinnerId};
        // Positions are not the stored values: snooze 3 saves 30, sensitivity 0 saves 10,
        // fall-asleep 2 saves 10, profile 2 saves 1, and statistics priority 1 saves 1.
        int[] positions = {3, 0, 2, 2, 1};
        for (int i = 0; i < spinners.length; i++) {
            ((Spinner) settings.findViewById(spinners[i])).setSelection(positions[i]);
        }
        ((CheckBox) settings.findViewById(R.id.vibrateCheckbox)).setChecked(false);
        // Idling runs the pending selection callbacks before the preferences are read.
        idle();
        assertEquals(30, prefs.getInt("snooze", -1));
        assertEquals(10, prefs.getInt("sensitivity", -1));
        assertEquals(10, prefs.getInt("fallAsleep", -1));
        assertEquals(1, prefs.getInt("activeProfile", -1));
        assertEquals(1, prefs.getInt("statsPriority", -1));
        assertEquals(false, prefs.getBoolean("vibrateOnChange", true));

        // The home button finishes Settings.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // A fresh Settings screen, not started from the history screen, shows every saved choice
        // again, including both times.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(positions[i], ((Spinner) reopened.findViewById(spinners[i])).getSelectedItemPosition());
        }
        assertEquals(false, ((CheckBox) reopened.findViewById(R.id.vibrateCheckbox)).isChecked());
        assertEquals("08:00", label(reopened, R.id.startTimeButton));
        assertEquals("08:20", label(reopened, R.id.endTimeButton));
    }
}
