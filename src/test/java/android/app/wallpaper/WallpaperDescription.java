package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class, which the SDK 35
 * framework jar lacks; without it WallpaperManager fails to load in the tests.
 */
public class WallpaperDescription {
}
