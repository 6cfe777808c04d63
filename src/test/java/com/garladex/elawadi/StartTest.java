/*
 * Checks that the manifest's launcher is Audio149750, starts it and lays out its track list at 480
 * by 800. The test prints the toolbar title, each row's texts, the track title, the times and the
 * visible controls, then asserts on them. texts flattens a row into its non-empty strings.
 */
package com.garladex.elawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would (the manifest's launcher activity, with the services it
 * starts) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherScreenShowsTitleTracksAndControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Audio149750.class.getName(), launch.getComponent().getClassName());
        Activity activity = Host.start().get();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView creates its rows only during measure and layout; an exact 480 by 800 gives
        // room for the two rows asserted below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder screen = new StringBuilder("toolbar: " + activity.getTitle() + "\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("track row: ").append(texts(list.getChildAt(i))).append('\n');
        }
        screen.append("track title: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        screen.append("times: ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        // Visible controls are collected in this array's order, so the expected string lists names
        // in the same order, each preceded by a space.
        int[] controls = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next,
                R.id.indicator_repeat, R.id.seekbar};
        StringBuilder shown = new StringBuilder();
        for (int id : controls) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        screen.append("controls shown:").append(shown).append('\n');
        System.out.print(screen);

        assertEquals("Audio", activity.getTitle().toString());
        assertEquals(2, list.getChildCount());
        assertTrue(texts(list.getChildAt(0)).contains("Tone A"));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // pause is missing from the expected list because it is not VISIBLE on a freshly started
        // screen.
        assertEquals(" indicator_shuffle prev play stop next indicator_repeat seekbar", shown.toString());
    }

    /**
     * Walks the view depth-first: a TextView gives its text, a group joins its children's
     * non-empty texts with " | ", and any other view gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.length() > 0) {
                    builder.append(builder.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return builder.toString();
    }
}
