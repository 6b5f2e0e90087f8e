/*
 * Wraps platform calls in small static methods: home-role queries and requests on RoleManager,
 * ImageReader creation with fixed formats and buffer counts, and building and showing or hiding
 * SurfaceControl layers.
 */
package app.device;

import android.app.role.RoleManager;
import android.content.Intent;
import android.graphics.Insets;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;

public abstract class SurfaceCompat {

    public static boolean isHomeRoleAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable("android.app.role.HOME");
    }

    public static ImageReader createRgbaImageReader(int width, int height) {
        // The arguments are width, height, format, the maximum number of images held at once (3)
        // and usage flags.
        return ImageReader.newInstance(width, height, 1, 3, 768L);
    }

    public static void setTranslucentLayer(SurfaceControl.Builder builder) {
        builder.setOpaque(false);
    }

    public static void showLayer(SurfaceControl.Transaction transaction, SurfaceControl layer) {
        transaction.setVisibility(layer, true);
    }

    public static Intent createHomeRoleRequestIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent("android.app.role.HOME");
    }

    public static Insets createBottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        // The two private readers differ only in how many images they can hold at once, 7 here and
        // 4 below.
        return ImageReader.newInstance(width, height, 34, 7, 256L);
    }

    public static Surface createSurface(SurfaceControl surfaceControl) {
        return new Surface(surfaceControl);
    }

    public static SurfaceControl.Builder newSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Transaction newSurfaceControlTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void doNothing() {
    }

    public static void setRgbaBufferFormat(SurfaceControl.Builder builder) {
        builder.setFormat(1);
    }

    public static void setBufferSize(SurfaceControl.Builder builder, int width, int height) {
        builder.setBufferSize(width, height);
    }

    public static void hideLayer(SurfaceControl.Transaction transaction, SurfaceControl layer) {
        transaction.setVisibility(layer, false);
    }

    /**
     * This is the query isDefaultHome uses on API 29 and later.
     */
    public static boolean isHomeRoleHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld("android.app.role.HOME");
    }

    public static ImageReader createPrivateOutputImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, 34, 4, 256L);
    }

    public static void setOverlayName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static void setOverlayLayer(SurfaceControl.Transaction transaction, SurfaceControl layer) {
        // Gives the overlay layer z-order 1000 among its sibling layers, so it draws above
        // lower-ordered ones.
        transaction.setLayer(layer, 1000);
    }
}
