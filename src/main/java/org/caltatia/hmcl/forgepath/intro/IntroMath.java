package org.caltatia.hmcl.forgepath.intro;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/// The intro's timing, progress and layout math, with no java.awt / javafx
/// imports, so it can be checked directly.
public final class IntroMath {

    /// Bar share of the preparation phase: [0, PREP_END].
    public static final float PREP_END = .15f;
    /// Highest the bar goes while Java is starting.
    public static final float JAVA_CAP = .38f;
    public static final float WINDOW = .4f;
    /// Java start-up estimate used when no positive estimate is given.
    public static final long DEFAULT_ESTIMATE_MS = 25_000L;

    /// Preferences file holding `intro=on|off`.
    public static final String PREFS_FILE = "forgepath-intro.properties";

    private IntroMath() {
    }

    /// Frame sequence number at {@code elapsedMs}; 0 for a non-positive fps.
    public static long seqAt(long elapsedMs, int fps) {
        if (fps <= 0) return 0;
        // Negative elapsed time counts as 0. For example, 1500 ms at 30 fps is sequence 45.
        return Math.max(0, elapsedMs) * fps / 1000;
    }

    /// Frame index at {@code elapsedMs}, looping over {@code frames}.
    public static int frameAt(long elapsedMs, int fps, int frames) {
        if (frames <= 0 || fps <= 0) return 0;
        return (int) (seqAt(elapsedMs, fps) % frames);
    }

    /// <p>Number of leading decoded frames whose sequence is not past
    /// {@code want}. Does not mutate the caller's queue. `queued` is in
    /// increasing order.</p>
    ///
    /// <pre><code>
    ///     long[] q = {0, 33, 67, 100, 133};
    ///     int n = consumable(q, 100); // 4
    /// </code></pre>
    public static int consumable(long[] queued, long want) {
        int n = 0;
        for (long s : queued) {
            // Stops at the first sequence past want, which is only correct because queued is
            // increasing.
            if (s > want) break;
            n++;
        }
        return n;
    }

    /// The next sequence to decode: never behind {@code nextSeq}, never negative.
    public static long nextDecode(long nextSeq, long wantSeq) {
        // A negative wantSeq counts as 0, and the result is never behind what was already decoded.
        return Math.max(nextSeq, Math.max(0, wantSeq));
    }

    /// Current position: {@code pos} as of wall time {@code wall}, advanced by
    /// the wall time since. A clock stepping backwards never moves the position
    /// backwards.
    public static long posNow(long pos, long wall, long nowWall) {
        // The backwards clock step is clamped to 0, so the position holds until the clock passes
        // wall again.
        return Math.max(0, pos) + Math.max(0, nowWall - wall);
    }

    /// Bar during preparation: step {@code index} of {@code count} mapped onto
    /// [0, PREP_END].
    public static float prepBar(int index, int count) {
        if (count <= 0) return 0f;
        // For example, step 2 of 4 gives 0.075. An index past count is clamped to PREP_END.
        return PREP_END * clamp01((float) index / count);
    }

    /// Bar while Java starts: crawls from PREP_END to JAVA_CAP over the
    /// estimate, and stays at JAVA_CAP past it.
    public static float javaBar(long elapsedMs, long estimateMs) {
        // With the default 25 s estimate, 12.5 s elapsed gives 0.15 + 0.23 * 0.5 = 0.265.
        long est = estimateMs > 0 ? estimateMs : DEFAULT_ESTIMATE_MS;
        float t = clamp01((float) Math.max(0, elapsedMs) / est);
        return Math.min(JAVA_CAP, PREP_END + (JAVA_CAP - PREP_END) * t);
    }

    /// Bars only move forward.
    public static float advance(float cur, float target) {
        // The target is clamped to [0, 1] first. A lower target never lowers the bar.
        return Math.max(cur, clamp01(target));
    }

    // -- skipping --

    public enum State { ANIM, SIMPLE, DONE }

    public static State initial(boolean introOff) {
        return introOff ? State.SIMPLE : State.ANIM;
    }

    /// Skipping drops the animation to the simple view; other states are
    /// unchanged.
    public static State skip(State s) {
        return s == State.ANIM ? State.SIMPLE : s;
    }

    /// Always DONE.
    public static State done(State s) {
        return State.DONE;
    }

    // -- layout --

    /// GUI scale for a surface: the largest integer factor keeping at least
    /// 320x240 units.
    public static int guiScale(int w, int h) {
        int s = 1;
        while (s < w && s < h && w / (s + 1) >= 320 && h / (s + 1) >= 240) s++;
        return s;
    }

    /// The progress bar in surface pixels: {@code {x,y,w,h,textY}}. The bar is
    /// 80 gui units clamped to at least half the width.
    public static int[] bar(int sw, int sh, double scale) {
        // scale is the GUI scale. On a small surface the bar is at least half the width.
        int bw = (int) Math.max(Math.round(80 * scale), sw / 2);
        int bh = Math.max(3, (int) Math.round(3 * scale));
        int bx = (sw - bw) / 2;
        // at least 14 gui units or 1/14 of the height above the bottom
        int by = sh - Math.max((int) Math.round(14 * scale), sh / 14);
        return new int[]{bx, by, bw, bh, sh - sh / 5};
    }

    /// Scales a {@code fw}x{@code fh} frame to cover the whole surface,
    /// centred: {@code {x,y,w,h}}.
    public static int[] cover(int sw, int sh, int fw, int fh) {
        float s = Math.max((float) sw / fw, (float) sh / fh);
        int w = Math.round(fw * s), h = Math.round(fh * s);
        return new int[]{(sw - w) / 2, (sh - h) / 2, w, h};
    }

    /// Where the game window sits on the monitor: the whole monitor when
    /// fullscreen or without a size, otherwise the size clamped and centred.
    public static int[] gameRect(int mx, int my, int mw, int mh, int minecraftW,
                                 int minecraftH, boolean fullscreen) {
        if (fullscreen || minecraftW <= 0 || minecraftH <= 0)
            return new int[]{mx, my, mw, mh};
        // A window larger than the monitor is clamped to the monitor size, then centred on it.
        int w = Math.min(minecraftW, mw), h = Math.min(minecraftH, mh);
        return new int[]{mx + mw / 2 - w / 2, my + mh / 2 - h / 2, w, h};
    }

    // fade

    /// Opacity: 1 at or before zero elapsed, falling linearly to 0 at
    /// {@code fadeMs}, 0 from then on.
    public static double fade(long elapsedMs, long fadeMs) {
        if (elapsedMs <= 0) return 1.0;
        // A non-positive fadeMs means the element disappears as soon as any time has elapsed.
        if (fadeMs <= 0 || elapsedMs >= fadeMs) return 0.0;
        return (double) (fadeMs - elapsedMs) / fadeMs;
    }

    public static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    /// Edge detector for ESC / space: a press counts only once a tick with
    /// both keys up has been seen, so keys held from before are ignored.
    public static final class Keys {
        /**
         * Starts false, so keys already held on the first tick are not counted as a press until
         * both have been released once.
         */
        private boolean armed; // set after a tick with both keys up
        private boolean esc;
        private boolean space;

        /// Feed the key states each tick; returns whether a fresh press happened.
        public boolean feed(boolean escDown, boolean spaceDown) {
            // A press counts on the tick where a key goes from up to down. Holding a key does not
            // repeat the press.
            boolean fresh = armed && (escDown && !esc || spaceDown && !space);
            if (!escDown && !spaceDown) {
                armed = true;
            }
            esc = escDown;
            space = spaceDown;
            return fresh;
        }
    }

    /// Keeps the bar clear of a title spanning [left, right) from {@code top}
    /// down: narrowed and centred between the sides if that leaves at least a
    /// quarter of the width, otherwise lifted above the title.
    public static int[] barClear(int[] bar, int sw, int left, int right, int top, int pad) {
        final int x = bar[0], y = bar[1], w = bar[2], h = bar[3];
        if (y + h + pad <= top) return bar;                        // above the title
        if (x >= left + pad && x + w <= right - pad) return bar;   // or within its gap
        // half is the widest half-bar that fits centred between left and right with pad to spare.
        int half = Math.min(sw / 2 - left, right - sw / 2) - pad;
        if (half * 2 >= sw / 4) {
            int nw = Math.min(w, half * 2);
            return new int[]{(sw - nw) / 2, y, nw, h, bar[4]};
        }
        int ny = top - pad - h;
        // When lifting the bar, the text line (bar[4]) moves up by the same amount so it stays
        // aligned with the bar.
        return new int[]{x, ny, w, h, bar[4] - (y - ny)};
    }

    // -- persistence --

    /// A missing or unreadable preferences file counts as enabled.
    public static boolean introEnabled(Path dir) {
        Path f = dir.resolve(PREFS_FILE);
        if (!Files.isRegularFile(f)) return true;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException | RuntimeException e) {
            return true;
        }
        // Only "off", in any case and with surrounding spaces ignored, disables the intro. A
        // missing key means on.
        return !"off".equalsIgnoreCase(p.getProperty("intro", "on").trim());
    }

    /// Written to a temp file in the same directory and moved into place,
    /// atomically where supported.
    public static void setIntroEnabled(Path dir, boolean on) throws IOException {
        Files.createDirectories(dir);
        Path f = dir.resolve(PREFS_FILE);
        Path tmp = dir.resolve(PREFS_FILE + ".tmp");
        Properties p = new Properties();
        p.setProperty("intro", on ? "on" : "off");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            p.store(w, "forgepath opening animation (shared by launcher and mod)");
        }
        // If an atomic move is not supported, a plain replacing move is used instead. Readers may
        // then briefly see a partly written file.
        try {
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
