package com.veltelix.hellowallpaper;

/**
 * The ad settings of the app's screens.
 */
public class AdConfig {

    /**
     * Where on a screen an ad is shown.
     */
    public enum Placement {
        CONTENT
    }
}
