/*
 * Counts one sleep record's samples into deep, light and awake buckets by comparing each value
 * with the deep and light thresholds. The total counts only deep plus light. StatsData also uses
 * an instance without a start date as a mutable holder for averages through the setters.
 */
package com.teldabex.pebsleecompanion.activities.material.history;

import static com.teldabex.pebsleecompanion.utils.GraphDrawUtility.DEEP_SLEEP_VALUE;
import static com.teldabex.pebsleecompanion.utils.GraphDrawUtility.LIGHT_SLEEP_VALUE;

public class SummaryData {

    private int minutesDeep = 0;
    private int minutesLight = 0;
    private int minutesAwake = 0;
    private int minutesTotal = 0;
    private final Long startDate;

    public SummaryData(Long startDate) {
        this.startDate = startDate;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void addValue(double value) {
        // Below DEEP_SLEEP_VALUE counts as deep, below LIGHT_SLEEP_VALUE counts as light, and
        // anything else counts as awake. Each call adds one to one bucket.
        if (value < DEEP_SLEEP_VALUE) {
            minutesDeep++;
        } else if (value >= DEEP_SLEEP_VALUE && value < LIGHT_SLEEP_VALUE) {
            minutesLight++;
        } else if (value >= LIGHT_SLEEP_VALUE) {
            minutesAwake++;
        }
        // awake minutes are not counted as sleep
        minutesTotal = minutesDeep + minutesLight;
    }

    public int getMinutesDeep() {
        return minutesDeep;
    }

    public void setMinutesDeep(int minutesDeep) {
        this.minutesDeep = minutesDeep;
    }

    public int getMinutesLight() {
        return minutesLight;
    }

    public void setMinutesLight(int minutesLight) {
        this.minutesLight = minutesLight;
    }

    public int getMinutesAwake() {
        return minutesAwake;
    }

    public void setMinutesAwake(int minutesAwake) {
        this.minutesAwake = minutesAwake;
    }

    public int getMinutesTotal() {
        return minutesTotal;
    }

    /**
     * A total set here is replaced by deep plus light on the next addValue.
     */
    public void setMinutesTotal(int minutesTotal) {
        this.minutesTotal = minutesTotal;
    }

}
