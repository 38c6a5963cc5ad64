/*
 * Holds the preference file name and keys, a zero-padded time format, the three profile codes 0 to
 * 2, and numeric tuning values used elsewhere in the app.
 */
package com.teldabex.pebsleecompanion.utils;

public class Constants {

    public static final String PEBSLEE_SETTINGS = "PebSleeSettings";

    public static final String KEY_VIBRATEONCHNAGE = "vibrateOnChange";

    public static final String KEY_ACTIVE_PROFILE = "activeProfile";

    public static final String KEY_START_TIME_HOUR = "startTimeHour";

    public static final String KEY_START_TIME_MIN = "startTimeMin";

    public static final String KEY_END_TIME_HOUR = "endTimeHour";

    public static final String KEY_END_TIME_MIN = "endTimeMin";

    public static final String KEY_SNOOZE = "snooze";

    public static final String KEY_FALL_ASLEEP = "fallAsleep";

    public static final String KEY_STATS_PRIORITY = "statsPriority";

    public static final String KEY_LINKED_TO_DROPBOX = "linkedToDropbox";

    /**
     * Unlike the camel-case keys around it, this key uses a hyphen, so it must be read back with
     * exactly this string.
     */
    public static final String ACCESS_TOKEN_KEY = "access-token";

    public static final String KEY_SENSITIVITY = "sensitivity";

    /**
     * Zero-pads two integers, so 7 and 5 format as 07:05.
     */
    public static final String TIME_FORMAT = "%02d:%02d";

    /**
     * The profile codes are plain ints, so a stored value outside 0 to 2 matches none of them.
     */
    public static final int ACTIVE_PROFILE_NORMAL = 0;

    public static final int ACTIVE_PROFILE_ALWAYS_ALARM = 1;

    public static final int ACTIVE_PROFILE_NO_ALARM = 2;

    public static final int SYNC_THREAD_TIMEOUT = 3000;

    public static final int DOWN_COEF_FAST = 10;

    public static final int DOWN_COEF_SLOW = 5;

    public static final int DOWN_COEF_NORMAL = 7;

    public static final int UP_COEF_NORMAL = 15;

    public static final int UP_COEF_VERYSENSITIVE = 17;

    public static final int UP_COEF_NOTSENSITIVE= 10;

    public static final int STANDARD_WAKE_WINDOW_IN_MINUTES = 20;
}
