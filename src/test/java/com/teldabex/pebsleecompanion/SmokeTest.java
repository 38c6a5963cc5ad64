package com.teldabex.pebsleecompanion;

import com.teldabex.pebsleecompanion.activities.material.SleepHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        SleepHistoryActivity a = Robolectric.buildActivity(SleepHistoryActivity.class).setup().get();
        System.out.println("TITLE " + a.getTitle());
    }
}
