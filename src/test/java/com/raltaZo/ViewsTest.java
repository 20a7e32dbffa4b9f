/*
 * Starts AudioplayerActivity through an ActivityController and checks its list views and the app's
 * Glide setup. Column tests compare the GridLayoutManager span count under the default
 * configuration and a landscape tablet. The destroy test drives the controller through pause, stop
 * and destroy, then expects the adapter detached. Another test draws the list's parent layout once
 * and checks that its willNotDraw flag flips, and the last reads Glide's decode format.
 */
package com.raltaZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The three views through a screen's list, and the Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Host host = new Host();

    /**
     * Each test gets the controller rather than the activity, so lifecycle steps can be driven
     * afterwards.
     */
    private ActivityController<AudioplayerActivity> start() throws Exception {
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.settle();
        return controller;
    }

    private static RecyclerView list(ActivityController<AudioplayerActivity> controller) {
        return (RecyclerView) controller.get().findViewById(R.id.playlist);
    }

    private static int columns(ActivityController<AudioplayerActivity> controller) {
        // The column count is the GridLayoutManager's span count.
        return ((GridLayoutManager) list(controller).getLayoutManager()).getSpanCount();
    }

    @Test
    public void phoneListKeepsOneColumn() throws Exception {
        // Under the default configuration the list keeps a single column.
        assertEquals(1, columns(start()));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletInLandscapeGetsMoreColumns() throws Exception {
        // A list 1280 wide on a screen 800 wide: two columns of 640 come nearest to 800.
        ActivityController<AudioplayerActivity> controller = start();
        assertEquals(1280, list(controller).getWidth());
        assertEquals(2, columns(controller));

        // Attached again, it starts from the requested count, not from the one it shows.
        RecyclerView list = list(controller);
        // Removing and adding the list runs its detach and attach again under the same width.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(2, columns(controller));
    }

    @Test
    public void destroyedScreenListHasNoAdapter() throws Exception {
        ActivityController<AudioplayerActivity> controller = start();
        RecyclerView list = list(controller);
        assertNotNull(list.getAdapter());
        // Lifecycle steps go in Android's order; destroy is where the adapter is expected to be
        // cleared.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void layoutStopsDrawingAfterItsFirstDraw() throws Exception {
        // The list's direct parent is the MaxTextureSizeLinearLayout.
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) list(start()).getParent();
        assertFalse(layout.willNotDraw());
        // A 100 by 100 ARGB_8888 bitmap gives the canvas for one draw call.
        layout.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideDecodesArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds the app's Glide instance; its private decodeFormat field is read by
        // name through reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
