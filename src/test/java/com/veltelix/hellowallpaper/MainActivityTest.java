/*
 * Checks with Robolectric that the launcher lists every gallery in GALLERIES by its title string,
 * in order, and that clicking each row starts the activity class of that name; each click's intent
 * is replayed to build that activity.
 */
package com.veltelix.hellowallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String[] GALLERIES = {
            "Gallery162480", "Gallery162481", "Gallery162482", "Gallery162484", "Gallery162485",
            "Gallery162487", "Gallery162488", "Gallery162489", "Gallery162494", "Gallery162497"
    };

    static ListView galleryList(MainActivity launcher) {
        // Assumes the ListView is the first child of the content frame; any other layout makes
        // this cast fail.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void listsTheTenGalleriesByTitleAndOpensThePickedOne() throws ClassNotFoundException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = galleryList(launcher);

        assertEquals(GALLERIES.length, list.getAdapter().getCount());
        for (int i = 0; i < GALLERIES.length; i++) {
            // Each title is found by resource name, so Gallery162480 must have a string named
            // Gallery162480_activity_title.
            int title = launcher.getResources().getIdentifier(
                    GALLERIES[i] + "_activity_title", "string", launcher.getPackageName());
            assertEquals(launcher.getString(title), list.getAdapter().getItem(i));

            shadowOf(list).performItemClick(i);
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass of the
            // loop reads only its own click.
            Intent picked = shadowOf(launcher).getNextStartedActivity();
            Activity gallery = Robolectric.buildActivity(
                    Class.forName(picked.getComponent().getClassName()).asSubclass(Activity.class),
                    picked).setup().get();
            assertEquals(GALLERIES[i], gallery.getClass().getSimpleName());
        }
    }
}
