package com.veltelix.hellowallpaper;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What every photo page needs to show its photo, shared by the whole app.
 */
public class ViewerSettings {

    private static ViewerSettings instance;

    /**
     * The longest side, in pixels, that photos are decoded at: the longer side of the screen.
     */
    final int photoSize;

    private ViewerSettings(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        photoSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static synchronized ViewerSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ViewerSettings(context.getApplicationContext());
        }
        return instance;
    }
}
