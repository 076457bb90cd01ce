/*
 * Stand-in for the host's class android.app.wallpaper.WallpaperDescription, which android-all 15
 * lacks and Robolectric's ShadowWallpaperManager names. Empty: compiled onto the test class path only.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
