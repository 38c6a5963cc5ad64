/*
 * Lets the user edit sleep-tracking settings kept in the "PebSleeSettings" preferences and push
 * them to the watch. onCreate restores each control from those preferences and gives it a listener
 * that writes each change straight back, so the preferences, not the widgets, hold the state the
 * send buttons later read. Wake-window times arrive through TimePickerFragment, which reports to
 * timePicked, the only method that writes the four time keys. Each send button checks the watch
 * connection on the UI thread, then runs a background task that starts the watch app, waits,
 * sends, and posts a toast back to the UI thread.
 */
package com.teldabex.pebsleecompanion.activities.material;

import static com.teldabex.pebsleecompanion.utils.Constants.ACTIVE_PROFILE_ALWAYS_ALARM;
import static com.teldabex.pebsleecompanion.utils.Constants.ACTIVE_PROFILE_NORMAL;
import static com.teldabex.pebsleecompanion.utils.Constants.ACTIVE_PROFILE_NO_ALARM;
import static com.teldabex.pebsleecompanion.utils.Constants.DOWN_COEF_FAST;
import static com.teldabex.pebsleecompanion.utils.Constants.DOWN_COEF_NORMAL;
import static com.teldabex.pebsleecompanion.utils.Constants.DOWN_COEF_SLOW;
import static com.teldabex.pebsleecompanion.utils.Constants.STANDARD_WAKE_WINDOW_IN_MINUTES;
import static com.teldabex.pebsleecompanion.utils.Constants.SYNC_THREAD_TIMEOUT;
import static com.teldabex.pebsleecompanion.utils.Constants.UP_COEF_NORMAL;
import static com.teldabex.pebsleecompanion.utils.Constants.UP_COEF_NOTSENSITIVE;
import static com.teldabex.pebsleecompanion.utils.Constants.UP_COEF_VERYSENSITIVE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.teldabex.pebsleecompanion.R;
import com.teldabex.pebsleecompanion.utils.SyncManager;
import com.teldabex.pebsleecompanion.utils.TimePickerCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener and as the TimePickerCallback, so onClick dispatches by comparing
 * the clicked view against the stored button fields, and timePicked does the same to tell the
 * start picker from the end picker.
 */
public class SettingsActivity extends DropboxActivity implements View.OnClickListener, TimePickerCallback {

    /**
     * Shared by all the listeners and background tasks below; every setting goes through this one
     * preferences file.
     */
    private SharedPreferences sharedPrefs;
    private Button startTimeButton;
    private Button endTimeButton;
    /**
     * Kept as full dates so timePicked can compare the two times with before(). They also seed the
     * picker dialog; a null value makes the dialog open eight hours from now.
     */
    private Date startTime;
    private Date endTime;

    private CheckBox vibrateOnChangeCheckbox;

    private Spinner snoozeChoose;
    private Spinner sensitivityChoose;
    private Spinner fallAsleepChoose;
    private Spinner activeProfileChoose;
    private Spinner statsPrioChoose;

    private Button btnSetSettings;
    private Button btnToggleSleep;
    private Button btnSetTime;
    private Button btnDropbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        getSupportActionBar().setHomeButtonEnabled(true);

        // MODE_MULTI_PROCESS makes the framework reload the file when another process has changed
        // it, so settings written elsewhere are picked up here.
        sharedPrefs = getSharedPreferences("PebSleeSettings", Activity.MODE_MULTI_PROCESS);

        startTimeButton = (Button) findViewById(R.id.startTimeButton);
        startTimeButton.setOnClickListener(this);
        endTimeButton = (Button) findViewById(R.id.endTimeButton);
        endTimeButton.setOnClickListener(this);

        // A value of -1 marks a time that was never stored. A legitimate hour or minute is never
        // negative, so the checks below only restore real values.
        int storedStartTimeHour = sharedPrefs.getInt("startTimeHour", -1);
        int storedStartTimeMin = sharedPrefs.getInt("startTimeMin", -1);
        int storedEndTimeHour = sharedPrefs.getInt("endTimeHour", -1);
        int storedEndTimeMin = sharedPrefs.getInt("endTimeMin", -1);
        // The start time must be restored before the end time. Restoring start with endTime still
        // null fills in a default end of start plus the wake window. The second call then
        // overwrites it with the stored end. In the reverse order, a stored end earlier in the day
        // than the start (say 23:50 to 00:20) would be replaced by the default.
        if(storedStartTimeHour > -1 && storedStartTimeMin > -1) {
            timePicked(startTimeButton, storedStartTimeHour, storedStartTimeMin);
        }

        if(storedEndTimeHour > -1 && storedEndTimeMin > -1) {
            timePicked(endTimeButton, storedEndTimeHour, storedEndTimeMin);
        }

        // The list order must match the position-to-minutes switch in the listener below, since
        // positions 0 to 3 stand for 0, 5, 10 and 30 minutes.
        List<String> listSnooze = new ArrayList<String>();
        listSnooze.add("Not active");
        listSnooze.add("5 min");
        listSnooze.add("10 min");
        listSnooze.add("30 min");

        snoozeChoose = (Spinner) findViewById(R.id.snoozeSpinnerId);
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listSnooze);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snoozeChoose.setAdapter(adp);
        // Minutes are stored, not positions: a stored 10 selects position 2, and any value other
        // than 5, 10 or 30, including the default 0, selects "Not active".
        int snooze = sharedPrefs.getInt("snooze", 0);
        switch(snooze) {
            case 5:
                snoozeChoose.setSelection(1);
                break;
            case 10:
                snoozeChoose.setSelection(2);
                break;
            case 30:
                snoozeChoose.setSelection(3);
                break;
            default:
                snoozeChoose.setSelection(0);
        }
        // Each selection is committed immediately. Picking "30 min" (position 2 → 3? no, position
        // 3) stores 30, which the settings task later reads as the snooze value.
        snoozeChoose.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long arg3) {
                // A position outside 0 to 3 cannot occur with the four-item adapter, so val keeps
                // its 0 only for position 0.
                int val = 0;
                switch(pos) {
                    case 0:
                        val = 0;
                        break;
                    case 1:
                        val = 5;
                        break;
                    case 2:
                        val = 10;
                        break;
                    case 3:
                        val = 30;
                        break;
                }

                // commit writes synchronously and returns only after the file is updated, so a
                // send started right afterwards reads the new value.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("snooze", val);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    /* Sensitivity spinner setup */
        List<String> listSensitivity = new ArrayList<String>();
        listSensitivity.add("Not sensitive");
        listSensitivity.add("Normal");
        listSensitivity.add("Very sensitive");

        sensitivityChoose = (Spinner) findViewById(R.id.sensitivitySpinnerId);
        ArrayAdapter<String> adpSens = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listSensitivity);
        adpSens.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sensitivityChoose.setAdapter(adpSens);

        // The stored value is one of the three UP_COEF constants. Anything else, including a
        // missing key read as 0 when no constant equals 0, falls to position 1, "Normal".
        int sensitivity = sharedPrefs.getInt("sensitivity", 0);
        switch(sensitivity) {
            case UP_COEF_NOTSENSITIVE:
                sensitivityChoose.setSelection(0);
                break;
            case UP_COEF_NORMAL:
                sensitivityChoose.setSelection(1);
                break;
            case UP_COEF_VERYSENSITIVE:
                sensitivityChoose.setSelection(2);
                break;
            default:
                sensitivityChoose.setSelection(1);
        }

        sensitivityChoose.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long arg3) {
                // Positions map to coefficients in list order: 0 is not sensitive, 1 normal, 2
                // very sensitive. The reverse switch above must stay in step with this one.
                int val = UP_COEF_NORMAL;
                switch(pos) {
                    case 0:
                        val = UP_COEF_NOTSENSITIVE;
                        break;
                    case 1:
                        val = UP_COEF_NORMAL;
                        break;
                    case 2:
                        val = UP_COEF_VERYSENSITIVE;
                        break;
                }

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("sensitivity", val);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

//Fall asleep
        List<String> listFallAsleep = new ArrayList<String>();
        listFallAsleep.add("Slow");
        listFallAsleep.add("Normal");
        listFallAsleep.add("Fast");

        fallAsleepChoose = (Spinner) findViewById(R.id.fallAsleepSpinnerId);
        ArrayAdapter<String> adpFA = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listFallAsleep);
        adpFA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fallAsleepChoose.setAdapter(adpFA);
        // Unlike sensitivity, a missing key here already defaults to DOWN_COEF_NORMAL, which
        // selects position 1.
        int fallAsleep = sharedPrefs.getInt("fallAsleep", DOWN_COEF_NORMAL);
        switch(fallAsleep) {
            case DOWN_COEF_SLOW:
                fallAsleepChoose.setSelection(0);
                break;
            case DOWN_COEF_NORMAL:
                fallAsleepChoose.setSelection(1);
                break;
            case DOWN_COEF_FAST:
                fallAsleepChoose.setSelection(2);
                break;
            default:
                fallAsleepChoose.setSelection(1);
        }

        fallAsleepChoose.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long arg3) {
                // List order Slow, Normal, Fast maps to DOWN_COEF_SLOW, _NORMAL and _FAST.
                // Reordering the strings without changing both switches would store the wrong
                // coefficient.
                int val = DOWN_COEF_NORMAL;
                switch(pos) {
                    case 0:
                        val = DOWN_COEF_SLOW;
                        break;
                    case 1:
                        val = DOWN_COEF_NORMAL;
                        break;
                    case 2:
                        val = DOWN_COEF_FAST;
                        break;
                }

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("fallAsleep", val);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Position 1 is "no alarm" and position 2 is "7 days alarm". The restore switch below
        // lists ACTIVE_PROFILE_ALWAYS_ALARM before NO_ALARM, but it maps them to positions 2 and 1
        // to match this order.
        List<String> listProfile = new ArrayList<String>();
        listProfile.add("5/2 with alarm");
        listProfile.add("no alarm");
        listProfile.add("7 days alarm");

        activeProfileChoose = (Spinner)  findViewById(R.id.profileSpinnerId);
        ArrayAdapter<String> adpProfile = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listProfile);
        adpProfile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activeProfileChoose.setAdapter(adpProfile);
        int activeProfile = sharedPrefs.getInt("activeProfile", ACTIVE_PROFILE_NORMAL);
        switch(activeProfile) {
            case ACTIVE_PROFILE_NORMAL:
                activeProfileChoose.setSelection(0);
                break;
            case ACTIVE_PROFILE_ALWAYS_ALARM:
                activeProfileChoose.setSelection(2);
                break;
            case ACTIVE_PROFILE_NO_ALARM:
                activeProfileChoose.setSelection(1);
                break;
            default:
                activeProfileChoose.setSelection(0);
        }

        activeProfileChoose.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long arg3) {
                // Same mapping as the restore switch: 0 to NORMAL, 1 to NO_ALARM, 2 to
                // ALWAYS_ALARM.
                int val = ACTIVE_PROFILE_NORMAL;
                switch(pos) {
                    case 0:
                        val = ACTIVE_PROFILE_NORMAL;
                        break;
                    case 1:
                        val = ACTIVE_PROFILE_NO_ALARM;
                        break;
                    case 2:
                        val = ACTIVE_PROFILE_ALWAYS_ALARM;
                        break;
                }

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("activeProfile", val);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Initialise vibrate on change
        vibrateOnChangeCheckbox = (CheckBox)findViewById(R.id.vibrateCheckbox);
        // Defaults to true, matching the default the settings task uses, so a fresh install sends
        // vibrate-on-change enabled.
        boolean voc = sharedPrefs.getBoolean("vibrateOnChange", true);
        vibrateOnChangeCheckbox.setChecked(voc);

        // Only this preference is written here. Like every setting, it reaches the watch only when
        // the user presses the apply-settings button.
        vibrateOnChangeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView,
                                          boolean isChecked) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("vibrateOnChange", isChecked);
                editor.commit();
            }
        });

        btnSetSettings = (Button) findViewById(R.id.btnSetSettings);
        btnSetSettings.setOnClickListener(this);
        btnToggleSleep = (Button) findViewById(R.id.btnToggleSleep);
        btnToggleSleep.setOnClickListener(this);
        btnSetTime = (Button) findViewById(R.id.btnSetTime);
        btnSetTime.setOnClickListener(this);

        // Unlike the other spinners, this one stores the raw position, so the stored integer is
        // this list's index. Reordering or inserting items changes the meaning of values already
        // saved. A stored value of 2 means "Deep vs total sleep".
        List<String> listPriority = new ArrayList<String>();
        listPriority.add("More deep sleep");
        listPriority.add("More total sleep");
        listPriority.add("Deep vs total sleep");

        statsPrioChoose = (Spinner) findViewById(R.id.statsPrioritySpinnerId);
        ArrayAdapter<String> adpPrio = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listPriority);
        adpPrio.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statsPrioChoose.setAdapter(adpPrio);
        int prioStats = sharedPrefs.getInt("statsPriority", 0);
        // The stored index is passed straight to setSelection, so it relies on the value staying
        // within 0 to 2.
        statsPrioChoose.setSelection(prioStats);

        statsPrioChoose.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long arg3) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("statsPriority", pos);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        btnDropbox = (Button) findViewById(R.id.btnDropbox);
        btnDropbox.setOnClickListener(this);
        // Sets the initial label from the current link state. onResume refreshes it again after
        // returning from the link flow.
        updateDropboxBtnLabel();
    }

    /**
     * Every menu item, including the home button enabled in onCreate, is treated as back
     * navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        onBackPressed();
        return true;
    }

    /**
     * Required by DropboxActivity. This screen reads its data directly from the preferences, so
     * the hook does nothing here.
     */
    @Override
    public void loadSharedData() {
  	/* Nothing to do here */
    }

    /**
     * After a configuration change the framework recreates this fragment through the
     * no-argument constructor; the picked time then goes to the activity and to the view with
     * the saved id. The lint check on the constructor with arguments is suppressed.
     */
    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * These fields are set only by the four-argument constructor. After the framework
         * recreates the fragment, they are back to 0 and null, and onTimeSet recovers the callback
         * and view from the activity.
         */
        private int initDateHour;
        private int initDateMinute;
        private View viewToBeSet;
        private TimePickerCallback callback;

        public TimePickerFragment() {
        }

        public TimePickerFragment(int h, int m, View v, TimePickerCallback callback) {
            initDateHour = h;
            initDateMinute = m;
            viewToBeSet = v;
            this.callback = callback;
            Bundle args = new Bundle();
            // The view's id is the only part of the target that survives recreation. onTimeSet
            // looks the view up by this id when the fields are null.
            args.putInt("viewId", v.getId());
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, initDateHour, initDateMinute, true);
        }

        public void onTimeSet(TimePicker view, int hour, int minute) {
            // A null callback means the fragment was rebuilt through the no-argument constructor.
            // The cast requires the hosting activity to implement TimePickerCallback, which
            // SettingsActivity does.
            if (callback == null) {
                callback = (TimePickerCallback) getActivity();
                viewToBeSet = getActivity().findViewById(getArguments().getInt("viewId"));
            }
            callback.timePicked(viewToBeSet, hour, minute);
        }
    }

    public void showTimePickerDialog(View v, Date initialDate) {
        Calendar c = Calendar.getInstance();
        if(initialDate != null) {
            c.setTimeInMillis(initialDate.getTime());
        } else {
            // Without a stored time, the dialog opens eight hours ahead: at 22:15 it shows 06:15.
            // Adding to HOUR_OF_DAY rolls the day over as needed, but only hour and minute are
            // read.
            c.add(Calendar.HOUR_OF_DAY, 8); // set next morning
        }

        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);

        // The current activity is passed as the callback. The clicked button goes along as the
        // target view, so timePicked can tell which time was picked.
        DialogFragment newFragment = new TimePickerFragment(h, m, v, this);
        newFragment.show(getFragmentManager(), "timePicker");
    }

    @Override
    public void onClick(View v) {
        if(startTimeButton == v) {
            showTimePickerDialog(v, startTime);
        } else if(endTimeButton == v) {
            showTimePickerDialog(v, endTime);
        } else if(btnSetTime == v) {
            // The connection check runs on the UI thread before any task is created. A
            // disconnected watch only produces a toast and nothing is sent.
            if(!SyncManager.getInstance().isPebbleConnected()) {
                Toast.makeText(getApplicationContext(), "Pebble Watch is not connected.",
                        Toast.LENGTH_SHORT).show();
            } else {
                // The activity goes in as params[0] so the background code can reach runOnUiThread
                // and the result methods. Toasts must not be shown from the worker thread.
                AsyncTask<SettingsActivity, Void,Void> setTimeTask = new AsyncTask<SettingsActivity, Void,Void>() {
                    @Override
                    protected Void doInBackground(final SettingsActivity... params) {
                        try {
                            try {
                                // Starts the watch app first, then sleeps SYNC_THREAD_TIMEOUT
                                // milliseconds so the app is ready to receive. An interrupted
                                // sleep simply proceeds to send early.
                                SyncManager.getInstance().startPebsleeWatchApp();

                                // wait for Pebble to UI ready
                                try {
                                    Thread.sleep(SYNC_THREAD_TIMEOUT);
                                } catch(InterruptedException ex) {}

                                // Times come from the preferences written by timePicked, not from
                                // the buttons. Hours 0 to 23 and minutes 0 to 59 fit in a byte
                                // unchanged. A time never picked is read as 0, so 00:00 is sent.
                                byte hs = (byte)sharedPrefs.getInt("startTimeHour", 0);
                                byte ms = (byte)sharedPrefs.getInt("startTimeMin", 0);
                                byte he = (byte)sharedPrefs.getInt("endTimeHour", 0);
                                byte me = (byte)sharedPrefs.getInt("endTimeMin", 0);

                                SyncManager.getInstance().triggerSetAlarm(hs, ms, he, me);

                                // The success toast is posted only after triggerSetAlarm returns
                                // without throwing. An exception skips straight to the failure
                                // path.
                                params[0].runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        params[0].setTimeSuccessful();
                                    }
                                });
                            } catch(Exception ex) {
                                  // The full stack trace is written to the log under tag "ST". The
                                  // user only sees the short failure toast, which showFailure
                                  // moves to the UI thread.
                                  StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                ex.printStackTrace(pw);
                                String sStackTrace = sw.toString();
                                Log.e("ST", sStackTrace);
                                params[0].showFailure("Failed to set the wake time on the watch.");

                            }
                        } catch(Throwable ex) {

                        }
                        return null;
                    }
                };

                setTimeTask.execute(this);
            }
        } else if(btnToggleSleep == v) {
            // Toggle sleep monitor status

            if(!SyncManager.getInstance().isPebbleConnected()) {
                Toast.makeText(getApplicationContext(), "Pebble Watch is not connected.",
                        Toast.LENGTH_SHORT).show();
            } else {
                AsyncTask<SettingsActivity, Void,Void> toggleSleep = new AsyncTask<SettingsActivity, Void,Void>() {
                    @Override
                    protected Void doInBackground(final SettingsActivity... params) {
                        try {
                            try {
                                // Uses the same start-wait-send sequence as the wake-time task,
                                // but sends a toggle command with no data from the preferences.
                                SyncManager.getInstance().startPebsleeWatchApp();

                                // wait for Pebble to UI ready
                                try {
                                    Thread.sleep(SYNC_THREAD_TIMEOUT);
                                } catch(InterruptedException ex) {}

                                // The command only flips the watch's current state. This screen
                                // keeps no record of whether sleep monitoring is on, so the toast
                                // cannot say which state resulted.
                                SyncManager.getInstance().toggleSleep();

                                params[0].runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        params[0].toggleSleepSuccessful();
                                    }
                                });
                            } catch(Exception ex) {
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                ex.printStackTrace(pw);
                                String sStackTrace = sw.toString();
                                Log.e("ST", sStackTrace);
                                params[0].showFailure("Failed to toggle sleep status.");

                            }
                        } catch(Throwable ex) {

                        }
                        return null;
                    }
                };

                toggleSleep.execute(this);
            }
        } else if(btnSetSettings == v) {
            // Send settings to watch

            if(!SyncManager.getInstance().isPebbleConnected()) {
                Toast.makeText(getApplicationContext(), "Pebble Watch is not connected.",
                        Toast.LENGTH_SHORT).show();
            } else {
                AsyncTask<SettingsActivity, Void,Void> setSettingsTask = new AsyncTask<SettingsActivity, Void,Void>() {
                    @Override
                    protected Void doInBackground(final SettingsActivity... params) {
                        try {
                            try {
                                SyncManager.getInstance().startPebsleeWatchApp();

                                // wait for Pebble to UI ready
                                try {
                                    Thread.sleep(SYNC_THREAD_TIMEOUT);
                                } catch(InterruptedException ex) {}

                                // Values are read at send time, so the latest commits from the
                                // spinner and checkbox listeners are included. The defaults match
                                // those used in onCreate, except sensitivity, which falls back to
                                // UP_COEF_NORMAL here rather than 0.
                                int snooze = sharedPrefs.getInt("snooze", 0);
                                int fallAsleep = sharedPrefs.getInt("fallAsleep", DOWN_COEF_NORMAL);
                                int sensitivity = sharedPrefs.getInt("sensitivity", UP_COEF_NORMAL);
                                int profile = sharedPrefs.getInt("activeProfile", ACTIVE_PROFILE_NORMAL);
                                boolean vibrateOnChange =  sharedPrefs.getBoolean("vibrateOnChange", true);

                                // All five settings go in one call, so the watch receives them
                                // together after the app-start wait.
                                SyncManager.getInstance().setSettings(snooze, fallAsleep, sensitivity, profile, vibrateOnChange);
                                params[0].runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        params[0].setSettingsSuccessful();
                                    }
                                });
                            } catch(Exception ex) {
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                ex.printStackTrace(pw);
                                String sStackTrace = sw.toString();
                                Log.e("ST", sStackTrace);
                                params[0].showFailure("Failed to apply settings.");
                            }
                        } catch(Throwable ex) {

                        }
                        return null;
                    }
                };

                setSettingsTask.execute(this);
            }

        } else if(btnDropbox == v) {
            // Toggle Dropbox linking
            if(isLinkedToDropbox()) {
                // Unlinking completes here, so the label is updated at once. Linking instead hands
                // off to linkToDropbox, and the label changes in onResume when the activity is
                // shown again.
                unlinkFromDropbox();
                updateDropboxBtnLabel();
            } else {
                linkToDropbox(this);
            }

        }
    }

    /**
     * Reflects the current link state, so the same button serves for both linking and unlinking.
     */
    private void updateDropboxBtnLabel() {
        if(isLinkedToDropbox()) {
            btnDropbox.setText("Unlink from Dropbox");
        } else {
            btnDropbox.setText("Link to Dropbox");
        }
    }

    /**
     * The three success methods are called from the tasks through runOnUiThread, so they always
     * run on the UI thread as Toast requires.
     */
    public void setSettingsSuccessful() {
        Toast.makeText(getApplicationContext(), "Settings successfully applied",
                Toast.LENGTH_SHORT).show();
    }

    public void toggleSleepSuccessful() {
        Toast.makeText(getApplicationContext(), "Toggle sleep status successful.",
                Toast.LENGTH_SHORT).show();
    }

    public void setTimeSuccessful() {
        Toast.makeText(getApplicationContext(), "Wake time have been set on the watch",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from the send tasks' background threads, so the toast is posted to the UI thread.
     */
    private void showFailure(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void timePicked(View v, int hour, int minute) {

        // Starts from the current moment, so the date is today and seconds and milliseconds keep
        // their current values. Only hour and minute are replaced, which is enough for the
        // before() comparison.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);

        if(v == startTimeButton) {
            startTime = c.getTime();
            // The label is built from the picked values, so 6 and 5 become "06:05".
            startTimeButton.setText(String.format("%02d:%02d", hour, minute));

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("startTimeHour", hour);
            editor.putInt("startTimeMin", minute);

            // A new start pushes the end along whenever there is no end yet or the end would fall
            // before the start. The end becomes start plus STANDARD_WAKE_WINDOW_IN_MINUTES. Were
            // the window 30 minutes, a start of 23:50 would give 00:20 the next day, and the label
            // and stored hour would read 00.
            if(endTime == null || endTime.before(startTime)) {
                Calendar ec = Calendar.getInstance();
                ec.setTimeInMillis(startTime.getTime());
                ec.add(Calendar.MINUTE, STANDARD_WAKE_WINDOW_IN_MINUTES);
                endTime = ec.getTime();
                endTimeButton.setText(String.format("%02d:%02d", ec.get(Calendar.HOUR_OF_DAY), ec.get(Calendar.MINUTE)));

                editor.putInt("endTimeHour", ec.get(Calendar.HOUR_OF_DAY));
                editor.putInt("endTimeMin", ec.get(Calendar.MINUTE));
            }

            // One commit writes the start keys, and the end keys when they were adjusted,
            // together.
            editor.commit();
        } else if(v == endTimeButton) {
            // Picking an end time never moves the start, and no check stops an end earlier in the
            // day than the start. That case is kept as chosen until the next start pick resets it.
            endTime = c.getTime();
            endTimeButton.setText(String.format("%02d:%02d", hour, minute));

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("endTimeHour", hour);
            editor.putInt("endTimeMin", minute);

            editor.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground, including after the Dropbox link
        // flow, so the label matches the link state.
        updateDropboxBtnLabel();
    }
}
