package com.veltelix.hellowallpaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the photo screens, declared in the photo_main layout.
 */
public class PhotoViewPager extends ViewPager {

    /**
     * A page kept while the pager moves; the galleries clear it once a page is selected.
     */
    Object pendingPage;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
