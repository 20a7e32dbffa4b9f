package com.raltaZo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void firstStartListsTracks() throws Exception {
        Host host = new Host();
        Activity screen = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.settle();
        assertEquals(Arrays.asList("Morning Walk", "Evening Tide", "Live Radio"), Host.titles(screen));
    }
}
