package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torvenex.mfiles.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("mfiles", activity.getString(R.string.app_name));
    }
}
