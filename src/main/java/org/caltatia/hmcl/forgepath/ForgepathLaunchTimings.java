package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/// Remembers how long recent launches took, so the boot dialog can show an ETA instead of a
/// vague "loading…" bar.
@NotNullByDefault
public final class ForgepathLaunchTimings {
    /// How many recent launch durations to keep.
    static final int KEEP = 5;

    /// Samples outside this range are ignored and don't influence the ETA.
    static final long MIN_MS = 2_000;
    /**
     * Fifteen minutes, as 900,000 ms; anything longer is taken as a stalled or abandoned launch
     * rather than a real duration.
     */
    static final long MAX_MS = 15 * 60_000;

    /// Progress factor of the stock boot bar.
    public static final double STOCK_K = 6.95;

    private static final Path FILE = Metadata.HMCL_LOCAL_HOME.resolve("splash_timings.json");

    private ForgepathLaunchTimings() {
    }

    /// Saved launch durations in milliseconds; empty if there are none or the file is unreadable.
    static synchronized List<Long> samples() {
        // Reads under the class lock, so a concurrent record() cannot replace the file halfway
        // through this read.
        return samples(FILE);
    }

    static List<Long> samples(Path file) {
        List<Long> result = new ArrayList<>();
        try {
            if (!Files.isRegularFile(file))
                return result;
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject())
                return result;
            JsonElement array = root.getAsJsonObject().get("samples");
            if (array == null || !array.isJsonArray())
                return result;
            for (JsonElement e : array.getAsJsonArray()) {
                // A non-numeric element throws here, and the catch below then discards every
                // sample, including the valid ones.
                long ms = e.getAsLong();
                if (ms >= MIN_MS && ms <= MAX_MS)
                    result.add(ms);
            }
        } catch (Exception e) {
            // A corrupt file shouldn't bring the launcher down, and an ETA isn't worth an error.
            // Also drop any partial reads: an ETA computed from half a sample is a wrong ETA.
            Logger.LOG.warning("Unable to read launch timings " + file + ": " + e);
            // On any failure the result is empty rather than partial, so estimate() returns -1
            // instead of a skewed median.
            result.clear();
        }
        return result;
    }

    /// Appends one launch duration (out-of-range values are ignored) and keeps only the last [#KEEP].
    public static synchronized void record(long millis) {
        record(FILE, millis);
    }

    static void record(Path file, long millis) {
        if (millis < MIN_MS || millis > MAX_MS)
            return;
        // The path-taking overloads take no lock; only the public wrappers synchronize, so callers
        // outside the class should go through those.
        List<Long> samples = samples(file);
        samples.add(millis);
        while (samples.size() > KEEP) {
            // Drops the oldest first, so after appending, the list holds the newest KEEP samples
            // in the order they were recorded.
            samples.remove(0);
        }
        JsonArray array = new JsonArray();
        samples.forEach(array::add);
        JsonObject root = new JsonObject();
        root.add("samples", array);
        try {
            Files.createDirectories(file.getParent());
            // Writes to a sibling temp file and then moves it over the target, so a reader sees
            // either the old list or the new one, never a half-written file.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Logger.LOG.warning("Unable to save launch timings " + file, e);
        }
    }

    /// Estimated launch duration in milliseconds: the median of the last few runs, robust to a
    /// single slow outlier. -1 when nothing has been recorded yet.
    public static long estimateMillis() {
        return estimate(samples());
    }

    static long estimate(List<Long> samples) {
        if (samples.isEmpty())
            return -1;
        List<Long> sorted = new ArrayList<>(samples);
        // A null comparator means natural Long ordering; the copy leaves the caller's list
        // untouched.
        sorted.sort(null);
        int n = sorted.size();
        // Odd count: the middle value, so [3000, 4000, 60000] gives 4000. Even count: the mean of
        // the two middle values, truncated, so [3000, 4001] gives 3500.
        return n % 2 == 1
                ? sorted.get(n / 2)
                : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
    }

    /// Progress factor for the boot bar, scaled by the estimated launch time in seconds.
    /// 0 when the estimate is unknown.
    public static double progressK(long estimateMillis) {
        if (estimateMillis <= 0)
            return 0;
        // Linear in seconds: a 30,000 ms estimate gives 0.08 * 30 / 0.918... ≈ 2.61.
        return 0.08 * (estimateMillis / 1000.0) / 0.9183673469387755;
    }

    /// What the boot dialog says about remaining time: a countdown from the estimate, a
    /// "soon" text near the end, or a first-launch text when there is no estimate yet.
    public static String waitingText(long estimateMillis, long elapsedMillis) {
        if (estimateMillis <= 0)
            return I18n.i18n("forgepath.launch.eta_first");
        // Round up to whole seconds.
        long remainingSec = (estimateMillis - elapsedMillis + 999) / 1000;
        if (remainingSec <= 2)
            return I18n.i18n("forgepath.launch.eta_soon");
        return I18n.i18n("forgepath.launch.eta", remainingSec);
    }
}
