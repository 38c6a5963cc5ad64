package com.teldabex.pebsleecompanion.activities.material;

import android.app.ListFragment;

import com.teldabex.pebsleecompanion.activities.material.history.HistoryListAdapter;
import com.teldabex.pebsleecompanion.db.SleepDataDataHelper;

/**
 * The history list of SleepHistoryActivity: the statistics tile, then one tile per stored night.
 */
public class HisotryListFragment extends ListFragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }

    /**
     * Reloads every stored night into a new adapter, so the statistics are computed again too.
     */
    public void refreshData() {
        // Records are read at call time, so nights stored later show only after the next call.
        setListAdapter(new HistoryListAdapter(SleepDataDataHelper.fetchAllRecords(), getActivity(), getActivity(), this));
    }
}
