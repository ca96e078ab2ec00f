package org.caltatia.hmcl.forgepath;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

import org.caltatia.hmcl.game.GameInstanceID;
import org.caltatia.hmcl.util.logging.Logger;

/// Forgepath picks the game window size. HMCL's default of 854x480 is treated
/// as "not chosen": when that exact default shows up on this instance, it is
/// replaced with a size fitted to the screen. A size the player set is left
/// alone (an explicit 854x480 can't be told apart from the default).
public final class ForgepathWindow {
    public static final int HMCL_DEFAULT_W = 854;
    public static final int HMCL_DEFAULT_H = 480;
    // Upper bound on the recommended size.
    static final int CAP_W = 1600;
    static final int CAP_H = 900;

    private ForgepathWindow() {
    }

    // True when the size is exactly HMCL's default.
    public static boolean isUntouched(double width, double height) {
        // Rounding lets fractional sizes such as 854.4x479.6 still count as the default.
        return Math.round(width) == HMCL_DEFAULT_W && Math.round(height) == HMCL_DEFAULT_H;
    }

    /// The size a Forgepath launch should hand to HMCL. Anything a player
    /// actually set comes back unchanged, so the default is the only number we
    /// ever intervene on.
    public static int[] launchSize(GameInstanceID instanceId, int width, int height) {
        // Only the Forgepath instance is resized. Every other instance always gets its own size
        // back.
        if (ForgepathBootstrap.INSTANCE_ID.equals(instanceId) && isUntouched(width, height)) {
            int[] size = recommended();
            Logger.LOG.info("Forgepath window: default " + width + "x" + height + " -> " + size[0] + "x" + size[1]);
            return size;
        }
        return new int[]{width, height};
    }

    /// Recommended size for the primary screen.
    public static int[] recommended() {
        // Chosen so that 85% of this fallback screen equals the cap.
        double screenWidth = CAP_W / 0.85;
        double screenHeight = CAP_H / 0.85;
        try {
            // The visual bounds (which excludes the OS task bar), not the full
            // screen.
            Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
            if (bounds.getWidth() > 0 && bounds.getHeight() > 0) {
                screenWidth = bounds.getWidth();
                screenHeight = bounds.getHeight();
            }
        } catch (Throwable e) {
            // Display lookup failed: assume a screen just large enough for the cap.
            Logger.LOG.warning("Forgepath window: unable to read screen size", e);
        }
        return fit(screenWidth, screenHeight);
    }

    // The math, kept free of the Screen call so it can be checked without a
    // display.
    static int[] fit(double screenWidth, double screenHeight) {
        // At most 85% of the screen, and never above the cap.
        final double maxWidth = Math.min(CAP_W, screenWidth * 0.85);
        final double maxHeight = Math.min(CAP_H, screenHeight * 0.85);

        // Largest 16:9 that fits the box, floored to an even height and never
        // below HMCL's default height.
        int height = (int) Math.floor(Math.min(maxHeight, maxWidth * 9 / 16));
        height = Math.max(HMCL_DEFAULT_H, height & ~1);

        // If the height sits just above a GUI-scale step (fewer than 264 lines
        // per scale unit), drop it just below 240 * scale so the game picks the
        // next smaller GUI scale instead of a cramped one.
        final int scale = Math.min(height * 16 / 9 / 320, height / 240);
        if (scale >= 3 && height / scale < 264)
            height = 240 * scale - 2;

        // Width follows the final height at 16:9 but never drops below 854. A 1366x728 area gives
        // 1099x618.
        int width = Math.max(HMCL_DEFAULT_W, (int) Math.round(height * 16.0 / 9));
        return new int[]{width, height};
    }
}
