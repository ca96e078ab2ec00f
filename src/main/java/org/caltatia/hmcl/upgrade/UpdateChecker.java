package org.caltatia.hmcl.upgrade;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.task.FileDownloadTask;
import org.caltatia.hmcl.util.io.NetworkUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.versioning.VersionNumber;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the launcher update feed for the newest build: {@code GET {forgepath.update.url}/{channel}.json}
 * answers {@code {"version":..,"jar":<url>,"sha256":<hex>}}.
 */
public final class UpdateChecker {
    private UpdateChecker() {
    }

    static final String DEFAULT_URL = "https://launcher-downloads.example/launcher/update";

    /**
     * One daemon thread: checks run one at a time in the order asked, and a pending check does not
     * keep the JVM from exiting.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Launcher update check");
        thread.setDaemon(true);
        return thread;
    });

    /** Changed only on the FX thread. */
    private static final ReadOnlyBooleanWrapper outdated = new ReadOnlyBooleanWrapper(false);
    /**
     * Volatile because the worker writes it while other threads read it.
     */
    private static volatile @Nullable RemoteVersion latest;

    /** Whether the feed offers a build newer than this one; changes arrive on the FX thread. */
    public static ReadOnlyBooleanProperty outdatedProperty() {
        return outdated.getReadOnlyProperty();
    }

    public static boolean isOutdated() {
        return outdated.get();
    }

    /** The feed's build from the last successful check, null before one. */
    public static @Nullable RemoteVersion getLatestVersion() {
        return latest;
    }

    /** Checks the feed again in the background; a failed check keeps the last answer. */
    public static void requestCheckUpdate(UpdateChannel channel, boolean preview) {
        executor.execute(() -> {
            try {
                RemoteVersion remote = fetch(channel, preview);
                Logger.LOG.info("Launcher update feed offers " + remote);
                // Set before outdated is scheduled, so a listener on outdated already sees the
                // matching version.
                latest = remote;
                boolean newer = isNewer(remote.version(), Metadata.VERSION);
                // outdated is a JavaFX property, so it is only ever set on the FX thread.
                Platform.runLater(() -> outdated.set(newer));
            } catch (Exception e) {
                Logger.LOG.warning("Cannot check for launcher updates", e);
            }
        });
    }

    static RemoteVersion fetch(UpdateChannel channel, boolean preview) throws IOException {
        // The system property replaces the whole base, e.g. the TEST channel with the default
        // gives DEFAULT_URL + "/test.json".
        String base = System.getProperty("forgepath.update.url", DEFAULT_URL);
        String body = NetworkUtils.doGet(base + "/" + channel.feedName() + ".json");
        try {
            // Malformed JSON, a non-object or a missing version or jar throws a runtime exception
            // here, reported as an IOException.
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            JsonElement sha256 = o.get("sha256");
            // A missing or null sha256 gives no checksum; its form is not checked here but by
            // isForgepathVerifiable. Feed builds are never forced.
            return new RemoteVersion(channel, o.get("version").getAsString(), o.get("jar").getAsString(),
                    RemoteVersion.Type.JAR,
                    sha256 == null || sha256.isJsonNull() ? null : new FileDownloadTask.IntegrityCheck("SHA-256", sha256.getAsString()),
                    preview, false);
        } catch (RuntimeException e) {
            throw new IOException("Bad launcher update feed answer", e);
        }
    }

    /**
     * Whether {@code remote} is newer than the running version. Development ("@…") and SNAPSHOT
     * builds are never outdated, as they are never too old for the requirements either.
     */
    static boolean isNewer(String remote, String running) {
        // E.g. a running "@develop" or "1.2-SNAPSHOT" build never reports an update.
        if (running.startsWith("@") || running.contains("SNAPSHOT")) return false;
        return VersionNumber.compare(remote, running) > 0;
    }
}
