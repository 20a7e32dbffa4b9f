/*
 * Prints what each screen shows: its title, the titles in its playlist list, and what a click on
 * each row brings up. It covers all five screen classes, or only the one whose simple name
 * -Dscreen gives. Each screen gets a fresh Host, and the services the screen starts are settled
 * before the list is read.
 */
package com.raltaZo;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as its host would: each of the five screens (or the one named by -Dscreen=),
 * its playlist listed, then each track clicked. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static final List<Class<? extends AudioplayerActivity>> SCREENS = Arrays.asList(
            AudioplayerActivity.class, Audioplayer_1590773651_5a8e4f7e79.class,
            Audioplayer_1590773651_6c62a3ede6.class, Audioplayer_1590773651_eafc6a8b0a.class,
            Audioplayer_1590773651_2f00e6f310.class);

    @Test
    public void start() throws Exception {
        String only = System.getProperty("screen", "");
        for (Class<? extends AudioplayerActivity> type : SCREENS) {
            // An empty property runs all five screens.
            if (!only.isEmpty() && !only.equals(type.getSimpleName())) continue;
            Host host = new Host();
            AudioplayerActivity screen = Robolectric.buildActivity(type).setup().get();
            // Runs whatever services the screen started before its list is read.
            host.settle();
            System.out.println(type.getSimpleName() + " (" + screen.getTitle() + ")");
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.playlist);
            for (String title : Host.titles(screen)) {
                System.out.println("  " + title);
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                // Waits up to 5 seconds for a dialog or toast. String.valueOf prints null when
                // nothing showed, and the indent keeps a multi-line message under its click.
                String shown = Host.show(list.getChildAt(i)::performClick, true);
                System.out.println("  click on " + Host.titles(screen).get(i) + ":\n    "
                        + String.valueOf(shown).replace("\n", "\n    "));
            }
            System.out.println();
        }
    }
}
