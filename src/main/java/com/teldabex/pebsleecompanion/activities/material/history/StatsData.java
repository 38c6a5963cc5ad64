/*
 * Builds summary statistics over a list of sleep records for the history screen's stats tile. The
 * constructor runs each record through addSleepStats, which skips short or undated records and
 * updates a per-date summary map, running averages, best and worst dates, chart value lists and
 * maxima. Records are ranked by a performance value chosen by statsPrio, and getProgress compares
 * one record's performance with the average's performance as a percentage. fillStatsValues hands
 * at most 21 points to the chart drawing code.
 */
package com.teldabex.pebsleecompanion.activities.material.history;

import android.content.Context;
import android.support.annotation.NonNull;

import com.getpebble.android.kit.util.SyncData;
import com.teldabex.pebsleecompanion.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsData {

    /**
     * Keyed by start date, so two records with the same start date keep only the later summary,
     * and countDaysTracked counts distinct dates.
     */
    Map<Long, SummaryData> data = new HashMap<>();
    private SummaryData averages;

    private Date bestDate;
    private Date worstDate;

    private List<Double> totalSleepValues = new ArrayList<>();
    private List<Double> deepSleepValues = new ArrayList<>();
    private List<Date> startDates = new ArrayList<>();

    /**
     * -1 marks "nothing seen yet", and is replaced by the first qualifying record.
     */
    private double bestValue = -1;
    private double worstValue = -1;

    private double maxTotalValue = 0;
    private double maxDeepValue = 0;

    private double avgPerf = 0;

    private final int statsPrio;


    public StatsData(List<SyncData> historyData, int statsPrio) {
        this.statsPrio = statsPrio;
        for (int i = 0; i < historyData.size(); i++) {
            addSleepStats(historyData.get(i));
        }
        // With no usable records avgPerf stays 0, and getProgress then reports no change.
        if (averages != null)
            avgPerf = getPerformaceValue(averages);
        else
            avgPerf = 0;
    }

    private void addSleepStats(SyncData sleepData) {
        // A record counts only when it has more than 30 values and positive start and end dates.
        if (sleepData.countValues() > 30 && sleepData.getStartDateAsLong() > 0 && sleepData.getEndDateAsLong() > 0) {
            SummaryData sum = getSummaryData(sleepData);
            data.put(sleepData.getStartDateAsLong(), sum);
            if (averages != null) {
                // Each new record is averaged with the current value using integer division, so
                // later records weigh more. Totals of 100, 200 and 300 give 100, then 150, then
                // 225.
                averages.setMinutesAwake((averages.getMinutesAwake() + sum.getMinutesAwake()) / 2);
                averages.setMinutesDeep((averages.getMinutesDeep() + sum.getMinutesDeep()) / 2);
                averages.setMinutesLight((averages.getMinutesLight() + sum.getMinutesLight()) / 2);
                averages.setMinutesTotal((averages.getMinutesTotal() + sum.getMinutesTotal()) / 2);
            } else {
                averages = new SummaryData(null);
                averages.setMinutesAwake(sum.getMinutesAwake());
                averages.setMinutesDeep(sum.getMinutesDeep());
                averages.setMinutesLight(sum.getMinutesLight());
                averages.setMinutesTotal(sum.getMinutesTotal());
            }

            double deep = sum.getMinutesDeep();
            double total = sum.getMinutesTotal();

            deepSleepValues.add(deep);
            totalSleepValues.add(total);
            startDates.add(sleepData.getStartDate());

            double value = getPerformaceValue(sum);
            // Comparisons are strict, so on a tie the earlier record keeps the best or worst date.
            if (value < worstValue || worstValue == -1) {
                worstValue = value;
                worstDate = sleepData.getStartDate();
            }
            if (value > bestValue || bestValue == -1) {
                bestValue = value;
                bestDate = sleepData.getStartDate();
            }

            maxTotalValue = maxTotalValue < total ? total : maxTotalValue;
            maxDeepValue = maxDeepValue < deep ? deep : maxDeepValue;
        }
    }

    @NonNull
    private SummaryData getSummaryData(SyncData sleepData) {
        double[] values = sleepData.getValuesOrdered();
        SummaryData sum = new SummaryData(sleepData.getStartDateAsLong());
        for (int k = 0; k < values.length; k++) {
            sum.addValue(values[k]);
        }
        return sum;
    }

    private double getPerformaceValue(SummaryData sum) {
        double res;
        // 0: deep sleep, 1: total sleep, 2: deep to total sleep ratio
        switch (statsPrio) {
            case 0:
                res = sum.getMinutesDeep();
                break;
            case 1:
                res = sum.getMinutesTotal();
                break;
            case 2:
                // Ratio of deep to total sleep. For example, 120 deep out of 300 total gives 0.4.
                res = (double) sum.getMinutesDeep() / sum.getMinutesTotal();
                break;
            default:
                res = sum.getMinutesDeep();
                break;
        }
        return res;
    }

    public int countDaysTracked() {
        return data.size();
    }

    public SummaryData getSums(Long startDate) {
        return data.get(startDate);
    }

    public SummaryData getAvgs() {
        return averages;
    }

    public String getBestDateStr(Context context) {
        return bestDate != null ? String.format(context.getResources().getString(R.string.graph_date_format), bestDate) : "";
    }

    public String getWorstDateStr(Context context) {
        return worstDate != null ? String.format(context.getResources().getString(R.string.graph_date_format), worstDate) : "";
    }

    public int getProgress(SyncData data) {
        SummaryData sum = getSummaryData(data);
        double perf = getPerformaceValue(sum);
        // Percentage change from the average, truncated toward zero. With avgPerf 100, a perf of
        // 120 gives 20 and a perf of 90 gives -10.
        return avgPerf == 0 ? 0 : (int) (((perf - avgPerf) / avgPerf) * 100d);
    }

    public void fillStatsValues(List<double[]> values, List<Date[]> dates) {
        // Uses the first 21 qualifying records in list order, or all of them if there are fewer.
        int showCount = totalSleepValues.size() <= 21 ? totalSleepValues.size() : 21;

        double[] totals = new double[showCount];
        double[] deeps = new double[showCount];
        Date[] dts = new Date[showCount];
        // add in reversed order
        int k = 0;
        // Copies the entries in reverse, so records a, b, c become c, b, a in each array.
        for (int i = showCount - 1; i >= 0; i--) {
            totals[k] = totalSleepValues.get(i);
            deeps[k] = deepSleepValues.get(i);
            dts[k] = startDates.get(i);
            k++;
        }

        values.add(totals);
        values.add(deeps);
        dates.add(dts);
    }
}
