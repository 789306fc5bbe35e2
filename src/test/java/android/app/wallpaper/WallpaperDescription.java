package android.app.wallpaper;

/**
 * Test class path only: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 type in its
 * method signatures, and the SDK 35 jar lacks it, so WallpaperManager could not load without it.
 * It is never used on SDK 35.
 */
public final class WallpaperDescription {
}
