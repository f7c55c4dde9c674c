/*
 * Checks that PhotoViewerFragment keeps a caption visibility set before it has a view and applies
 * it once added, and that a later change shows the panel with an alpha fade.
 */
package com.veltelix.hellowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerFragmentTest {

    @Test
    public void keepsACaptionStateSetBeforeItsViewAndFadesLaterChanges() {
        PhotoViewerFragment page = PhotoViewerFragment.newInstance(
                "Gallery162480/gallery_835652_660998_162480/photo1.jpg", "Title", "Caption", true,
                null);
        // Called before the fragment is attached, when it has no view yet, so the state must be
        // held until its view is built.
        page.setCaptionsVisible(false, false);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so getView is not null on the next line.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page).commitNow();
        View captionPanel = page.getView().findViewById(R.id.caption_panel);
        assertEquals(View.GONE, captionPanel.getVisibility());

        page.setCaptionsVisible(true, true);
        assertEquals(View.VISIBLE, captionPanel.getVisibility());
        assertTrue(captionPanel.getAnimation() instanceof AlphaAnimation);
    }
}
