/*
 * Checks the span count ColumnGridLayoutManager picks for a portrait and a landscape screen, and
 * that detaching and reattaching its RecyclerView keeps that count.
 */
package com.ralvizo.jordandev;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Applies the qualifiers, lays out an empty RecyclerView in a new activity, and idles the main
     * looper so layout runs before the span count is read. It then swaps the view out and back in
     * and asserts the count is unchanged.
     */
    private static int columnsOnScreen(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        int columns = layoutManager.getSpanCount();
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("columns once reattached", columns, layoutManager.getSpanCount());
        return columns;
    }

    @Test
    public void landscapeTakesTheColumnsClosestToThePortraitTileWidth() {
        // Both layout managers are built with 3. The 640dp landscape screen must give 5 columns
        // and the 360dp portrait screen must give 3.
        assertEquals(5, columnsOnScreen("w640dp-h360dp-land"));
        assertEquals(3, columnsOnScreen("w360dp-h640dp-port"));
    }
}
