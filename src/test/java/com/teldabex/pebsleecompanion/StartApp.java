/*
 * Opens the history screen on the database that AppTest empties before each test. It prints to
 * standard output the title, the two menu titles, the statistics tile's labels and one line per
 * night tile, and it asserts nothing.
 */
package com.teldabex.pebsleecompanion;

import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;

import com.teldabex.pebsleecompanion.activities.material.SleepHistoryActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/**
 * The app's start: SleepHistoryActivity launched as Android launches it, printing what the history
 * screen shows. Run it with the README's start command.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        SleepHistoryActivity activity = startApp().get();
        System.out.println("== " + activity.getTitle() + " ==");
        // A RoboMenu is filled through onCreateOptionsMenu, so the sync and settings titles can be
        // read from it.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        System.out.println("Menu: " + menu.findItem(R.id.action_sync).getTitle()
                + ", " + menu.findItem(R.id.action_settings).getTitle());
        ListAdapter list = historyList(activity);
        View stats = tile(activity, 0);
        System.out.println(text(stats, R.id.tile_title) + ": nights " + text(stats, R.id.tile_count_label)
                + ", average total " + text(stats, R.id.tile_avg_total_label)
                + ", deep " + text(stats, R.id.tile_avg_deep_label)
                + ", light " + text(stats, R.id.tile_avg_light_label)
                + ", best " + text(stats, R.id.tile_best_label)
                + ", worst " + text(stats, R.id.tile_worst_label));
        // The loop starts at 1 because position 0 is the statistics tile. When no night is stored
        // the loop does not run.
        for (int i = 1; i < list.getCount(); i++) {
            View night = tile(activity, i);
            System.out.println(text(night, R.id.tile_title) + ": total " + text(night, R.id.tile_total_label)
                    + ", deep " + text(night, R.id.tile_deep_label)
                    + ", light " + text(night, R.id.tile_light_label)
                    + ", progress " + text(night, R.id.tile_progress));
        }
    }
}
