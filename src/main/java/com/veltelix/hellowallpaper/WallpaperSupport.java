package com.veltelix.hellowallpaper;

import android.app.Activity;
import android.content.Intent;

/**
 * The ways of setting a wallpaper besides the set-as chooser.
 */
public class WallpaperSupport {

    /**
     * Asked below API 9 only, where the photo is set directly instead of through the chooser.
     */
    public static boolean canUseChooser() {
        return false;
    }

    /**
     * The app ships no activity of its own to fall back on when no activity takes the chooser,
     * so the photo is then set directly.
     */
    public static boolean hasFallbackActivity() {
        return false;
    }

    /**
     * Opens the platform's wallpaper picker.
     */
    public static void startFallbackActivity(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
