package com.veltelix.hellowallpaper;

import android.os.Build;

/**
 * What the device's platform offers.
 */
public class DeviceCapabilities {

    /**
     * WallpaperManager arrived with API 5; before it the app cannot set a wallpaper.
     */
    public static boolean isWallpaperUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
