/*
 * Tests AndromoActivity.ParentChecker: a gallery reaches its parent only in the "material" style,
 * and a parent name that resolves to no class makes it unreachable.
 */
package com.veltelix.hellowallpaper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    @Test
    public void aParentIsReachableOnlyInTheMaterialStyleAndWhenItIsAClassOfTheApp() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // The activity is only constructed, not created, because isReachable needs nothing but the
        // parent names.
        Gallery162480 gallery = Robolectric.buildActivity(Gallery162480.class).get();
        assertTrue(checker.isReachable(gallery, "material"));
        assertFalse(checker.isReachable(gallery, "holo"));

        // Overrides the parent names with one that Class.forName cannot load, so every name fails
        // and isReachable returns false.
        Gallery162480 orphan = new Gallery162480() {
            @Override
            public String[] getParentClassNamesArray() {
                return new String[]{"com.veltelix.hellowallpaper.NoSuchActivity"};
            }
        };
        assertFalse(checker.isReachable(orphan, "material"));
    }
}
