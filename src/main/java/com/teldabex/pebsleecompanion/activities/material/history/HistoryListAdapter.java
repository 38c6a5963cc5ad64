/*
 * Feeds the sleep history list: row 0 is a statistics tile built from all records, and every other
 * row draws one sleep record. The StatsData summary is computed once in the constructor, and each
 * history row asks it for a progress percentage against the average. Export and delete buttons on
 * a row carry a tag holding the action prefix and the record's start date, and onClick parses that
 * tag back. A delete asks for confirmation, removes the record locally and from the Dropbox index
 * when linked, then has the hosting activity reload its data.
 */
package com.teldabex.pebsleecompanion.activities.material.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.getpebble.android.kit.util.SyncData;
import com.teldabex.pebsleecompanion.R;
import com.teldabex.pebsleecompanion.activities.material.DropboxActivity;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;
import com.teldabex.pebsleecompanion.dropbox.DropboxPinsleepClient;
import com.teldabex.pebsleecompanion.utils.GraphDrawUtility;

import java.util.List;

/**
 * The adapter is also the click listener for every row's export and delete buttons.
 */
public class HistoryListAdapter extends BaseAdapter implements ListAdapter, View.OnClickListener {

    private static final int VIEW_TYPE_COUNT = 2;
    private static final int STATS_ITEM_TYPE = 0;
    private static final int SLEEP_HISTORY_ITEM_TYPE = 1;

    /**
     * Tag prefixes for the row buttons, each followed by the record's start date in milliseconds.
     */
    public static final String EXPORT = "EXPORT:";
    public static final String DELETE = "DELETE:";
    public static final String GRAPH = "GRAPH:";

    private final Context _context;
    private final Activity _activity;
    private final LayoutInflater _layoutInflater;

    private List<SyncData> _historyData;
    private StatsData _statsData;

    private static final String TAG = "HistoryListAdapter";

    private final ListFragment mListFragment;

    public HistoryListAdapter(List<SyncData> historyData, Context context, Activity activity, ListFragment listFragment) {
        _historyData = historyData;
        _context = context;
        _layoutInflater = LayoutInflater.from(_context);
        _activity = activity;
        SharedPreferences sharedPrefs = context.getSharedPreferences("PebSleeSettings", Context.MODE_MULTI_PROCESS);
        // Stats are built once here from the full list, so rows added to the list later are not
        // included until a new adapter is created. A missing statsPriority defaults to 0, which
        // ranks records by deep sleep.
        _statsData = new StatsData(historyData, sharedPrefs.getInt("statsPriority", 0));
        mListFragment = listFragment;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        // One extra row for the stats tile, so an empty history still gives a count of 1.
        return _historyData.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // History rows are shifted by one, so position 3 shows _historyData.get(2).
        return position == 0 ? _statsData : _historyData.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The start date doubles as the row id, which hasStableIds relies on. The stats row uses
        // -1.
        return position == 0 ? -1 : _historyData.get(position - 1).getStartDateAsLong();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Reuse the recycled view when available.
        if (position == 0) {
            // on first line render stats
            if (v == null) {
                // Because getViewTypeCount returns 2 and getItemViewType separates row 0, a
                // recycled v here is always a stats tile.
                v = _layoutInflater.inflate(R.layout.stat_info_tile, null);
            }

            LinearLayout graphView = (LinearLayout) v.findViewById(R.id.tile_graph);
            TextView titleLabel = (TextView) v.findViewById(R.id.tile_title);
            TextView totalLabel = (TextView) v.findViewById(R.id.tile_avg_total_label);
            TextView deepLabel = (TextView) v.findViewById(R.id.tile_avg_deep_label);
            TextView lightLabel = (TextView) v.findViewById(R.id.tile_avg_light_label);
            TextView countLabel = (TextView) v.findViewById(R.id.tile_count_label);
            TextView bestLabel = (TextView) v.findViewById(R.id.tile_best_label);
            TextView worstLabel = (TextView) v.findViewById(R.id.tile_worst_label);

            StatsData statsData = (StatsData) getItem(position);

            GraphDrawUtility.drawStatsData(statsData, _context, graphView);
            // getAvgs is null when no record qualified for stats, so the labels are cleared
            // instead of showing stale text from a recycled view.
            if (statsData.getAvgs() != null) {
                totalLabel.setText(GraphDrawUtility.getSleepTime(statsData.getAvgs().getMinutesTotal()));
                deepLabel.setText(GraphDrawUtility.getSleepTime(statsData.getAvgs().getMinutesDeep()));
                lightLabel.setText(GraphDrawUtility.getSleepTime(statsData.getAvgs().getMinutesLight()));
            } else {
                totalLabel.setText("");
                deepLabel.setText("");
                lightLabel.setText("");
            }
            countLabel.setText(String.valueOf(statsData.countDaysTracked()));
            bestLabel.setText(statsData.getBestDateStr(_context));
            worstLabel.setText(statsData.getWorstDateStr(_context));


        } else {
            // on other lines render sleep history
            if (v == null) {
                v = _layoutInflater.inflate(R.layout.sleep_info_tile, null);
            }
            LinearLayout graphView = (LinearLayout) v.findViewById(R.id.tile_graph);
            TextView titleLabel = (TextView) v.findViewById(R.id.tile_title);
            TextView totalLabel = (TextView) v.findViewById(R.id.tile_total_label);
            TextView deepLabel = (TextView) v.findViewById(R.id.tile_deep_label);
            TextView lightLabel = (TextView) v.findViewById(R.id.tile_light_label);
            ImageButton exportButton = (ImageButton) v.findViewById(R.id.buttonExport);
            ImageButton deleteButton = (ImageButton) v.findViewById(R.id.buttonDelete);

            exportButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);

            // Row 0's StatsData holds the average that this row's progress is measured against.
            StatsData statsData = (StatsData) getItem(0);

            SyncData historyItem = (SyncData) getItem(position);

            // A record starting at 1400000000000 gets the tags "EXPORT:1400000000000" and
            // "DELETE:1400000000000".
            exportButton.setTag(EXPORT + historyItem.getStartDateAsLong());
            deleteButton.setTag(DELETE + historyItem.getStartDateAsLong());

            TextView progressLabel = (TextView) v.findViewById(R.id.tile_progress);
            // Progress is a signed percentage. Positive values are coloured as an improvement,
            // negative values as a decline, and 0 uses the normal text colour.
            int progress = statsData.getProgress(historyItem);
            progressLabel.setText(String.format(_context.getResources().getString(R.string.graph_progress_format), progress));
            if (progress > 0) {
                progressLabel.setTextColor(_context.getResources().getColor(R.color.pebslee_graph_stat_progress_up));
            } else if (progress < 0) {
                progressLabel.setTextColor(_context.getResources().getColor(R.color.pebslee_graph_stat_progress_down));
            } else {
                progressLabel.setTextColor(_context.getResources().getColor(R.color.pebslee_primary_text));
            }

            // Graph type 0 is always used for history rows.
            drawSleepData(historyItem, 0, graphView, totalLabel, deepLabel, lightLabel, titleLabel);
        }
        return v;
    }

    private void drawSleepData(SyncData data, int graphType, LinearLayout container, TextView totalLabel, TextView deepLabel, TextView lightLabel, TextView timeLabel) {
        GraphDrawUtility.drawSleepData(data, graphType, _context,container,  totalLabel, deepLabel, lightLabel, timeLabel);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? STATS_ITEM_TYPE : SLEEP_HISTORY_ITEM_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public boolean isEmpty() {
        // Never empty, because the stats row is always present even with no history.
        return false;
    }


    @Override
    public void onClick(View v) {
        // Only the export and delete buttons are registered with this listener, and both always
        // carry a string tag. The prefix selects the action and the rest is parsed back into the
        // start date.
        String tag = (String) v.getTag();
        if (tag.startsWith(EXPORT)) {
            final long startTime = Long.parseLong(tag.substring(EXPORT.length()));
            exportRecord(startTime);
        } else if (tag.startsWith(DELETE)) {
            final long startTime = Long.parseLong(tag.substring(DELETE.length()));

            // Not cancelable, so only Yes or No closes the dialog, and only Yes deletes.
            AlertDialog.Builder dialog = new AlertDialog.Builder(_activity)
                    .setMessage(_context.getResources().getString(R.string.pebslee_delete_record_confirmaiton))
                    .setCancelable(false)
                    .setPositiveButton(_context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteRecord(startTime);
                        }
                    })
                    .setNegativeButton(_context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog.create().show();
        }
    }

    private void deleteRecord(long startTime) {
        // The local records are deleted first. The Dropbox index is updated only when linked, and
        // the activity's loadSharedData then refreshes the list.
        SleepDataDataHelper.deleteRecords(startTime);
        // Requires the hosting activity to be a DropboxActivity, otherwise the cast throws.
        if (((DropboxActivity) _activity).isLinkedToDropbox()) {
            DropboxPinsleepClient.getDBClient().deleteIfInIndex(startTime);
        }
        ((DropboxActivity) _activity).loadSharedData();
    }

    private void exportRecord(long startTime) {
        Uri csv = SleepDataDataHelper.exportRecord(startTime);
        // A null Uri means the CSV could not be created, so the user gets an error toast and
        // nothing is shared.
        if (csv == null) {
            Toast.makeText(_context,
                    _context.getResources().getString(R.string.error_creating_csv),
                    Toast.LENGTH_LONG).show();
        } else {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // setData alone would clear the type, so both are set together.
            sharingIntent.setDataAndType(csv, "text/csv");
            // The file is also attached as EXTRA_STREAM, so the app chosen in the chooser receives
            // it as an attachment.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, csv);
            _activity.startActivity(Intent.createChooser(sharingIntent, _context.getResources().getText(R.string.send_to)));
        }
    }

}
