/*
 * Plays short interface sound cues from bundled WAV resources and keeps a persisted on/off setting
 * for them. play checks the cached setting and a per-cue minimum gap on the caller's thread, then
 * hands decoding and playback to one daemon worker thread, so UI code never waits on audio. attach
 * hooks a JavaFX node's hover and press changes to play. The first playback failure sets a flag
 * that silences every later call for the rest of the session.
 */
package org.caltatia.hmcl.forgepath;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.Metadata.HMCL_LOCAL_HOME;
import static org.caltatia.hmcl.util.logging.Logger.LOG;

@NotNullByDefault
public final class ForgepathSounds {

    static final String SETTINGS_FILE = "forgepath_ui.properties";
    static final String KEY_ENABLED = "sounds";

    /**
     * Raw WAV bytes per cue, filled lazily by data and kept for the session; EnumMap is not
     * thread-safe, so every access synchronizes on the map itself.
     */
    private static final Map<Cue, byte[]> DATA = new EnumMap<>(Cue.class);
    /**
     * Epoch millis of the last accepted play per cue, read and written only inside synchronized
     * (LAST), so two threads cannot both pass the gap check for the same cue.
     */
    private static final Map<Cue, Long> LAST = new EnumMap<>(Cue.class);
    /**
     * One worker runs playback requests one at a time in submission order; it is a daemon thread
     * so it does not keep the JVM running at exit.
     */
    private static final ExecutorService PLAYER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "forgepath-sounds");
        t.setDaemon(true);
        return t;
    });

    /**
     * Null until enabled() first reads the settings file or setEnabled assigns it; volatile so the
     * worker and UI threads see the latest value.
     */
    @Nullable
    private static volatile Boolean enabled;
    // Set once playback fails; no further sounds are tried this session.
    private static volatile boolean deviceBroken;
    /**
     * Created on the first call to enabledProperty and afterwards kept in step by setEnabled.
     */
    private static @Nullable SimpleBooleanProperty enabledProperty;

    private ForgepathSounds() {
    }

    /**
     * Reads the file once and caches the result; only the exact text "false" turns sounds off, so
     * a missing key, a missing file or "FALSE" all count as on.
     */
    public static boolean enabled() {
        Boolean e = enabled;
        if (e == null) {
            java.util.Properties p = ForgepathComponentGuard.readProperties(settingsFile());
            e = !"false".equals(p.getProperty(KEY_ENABLED));
            enabled = e;
        }
        return e;
    }

    /**
     * The listener passes user changes to setEnabled; comparing with enabled() ends the loop,
     * because setEnabled updates the cache before setting the property, so the change it fires
     * sees equal values and stops.
     */
    public static BooleanProperty enabledProperty() {
        if (enabledProperty == null) {
            SimpleBooleanProperty p = new SimpleBooleanProperty(enabled());
            p.addListener((observable, oldValue, newValue) -> {
                if (newValue != enabled()) {
                    setEnabled(newValue);
                }
            });
            enabledProperty = p;
        }
        return enabledProperty;
    }

    /**
     * The cache is updated before the property so the property's listener does not call back here.
     * The whole properties file is read and rewritten so other keys in it are kept. A write
     * failure is only logged; the in-memory setting still changes for this session.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (enabledProperty != null && enabledProperty.get() != on) {
            enabledProperty.set(on);
        }
        Path file = settingsFile();
        java.util.Properties p = ForgepathComponentGuard.readProperties(file);
        p.setProperty(KEY_ENABLED, Boolean.toString(on));
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, "FORGEPATH launcher interface");
            }
        } catch (Exception ex) {
            LOG.warning("Unable to save " + file, ex);
        }
    }

    private static Path settingsFile() {
        return HMCL_LOCAL_HOME.resolve(SETTINGS_FILE);
    }

    /**
     * The timestamp is recorded before playback, even if the resource is missing or playback
     * fails. Example with HOVER's 70 ms gap: a call at 1000 plays, one at 1050 is dropped (50 <
     * 70), one at 1080 plays.
     */
    public static void play(Cue cue) {
        if (deviceBroken || !enabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (LAST) {
            Long last = LAST.get(cue);
            if (last != null && now - last < cue.minGapMillis) {
                return;
            }
            LAST.put(cue, now);
        }
        PLAYER.execute(() -> playNow(cue));
    }

    /**
     * The hover listener is added only when hover is true; the press listener is always added.
     * Each fires only on a change to true and skips disabled nodes.
     */
    public static void attach(Node node, boolean hover) {
        if (hover) {
            node.hoverProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue && !node.isDisabled()) {
                    play(Cue.HOVER);
                }
            });
        }
        node.pressedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue && !node.isDisabled()) {
                play(Cue.CLICK);
            }
        });
    }

    /**
     * Returns null when the resource is missing or cannot be read; that result is not cached, so
     * the next call tries again. The lock is held during the read, so concurrent callers wait
     * rather than load twice.
     */
    static byte @Nullable [] data(Cue cue) {
        synchronized (DATA) {
            byte[] d = DATA.get(cue);
            if (d == null) {
                try (InputStream in = ForgepathSounds.class
                        .getResourceAsStream("/assets/sounds/forgepath/" + cue.file + ".wav")) {
                    if (in == null) {
                        return null;
                    }
                    d = in.readAllBytes();
                    DATA.put(cue, d);
                } catch (Exception e) {
                    return null;
                }
            }
            return d;
        }
    }

    private static void playNow(Cue cue) {
        byte[] d = data(cue);
        if (d == null) {
            return;
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(d)))) {
            AudioFormat format = in.getFormat();
            Clip clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, format));
            // open reads the audio into the clip, so the stream can be closed when the try block
            // ends while the clip keeps playing.
            clip.open(in);
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                // The cue's gain is clamped into the control's range; for example -20 dB stays -20
                // on a control spanning -80 to 6, but becomes -10 if the minimum is -10.
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), cue.gainDb)));
            }
            // start returns at once, so the clip outlives this method; closing it on STOP releases
            // the line when playback ends.
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            clip.start();
        } catch (Throwable e) {
            deviceBroken = true;
            LOG.info("Interface sounds disabled for this session: " + e);
        }
    }

    /**
     * Each cue holds its resource base name, target gain in decibels and minimum gap between plays
     * in milliseconds; a gap of 0 turns throttling off.
     */
    public enum Cue {
        HOVER("hover", -20f, 70),
        CLICK("click", -14f, 40),
        START("start", -10f, 0),
        DONE("done", -12f, 0),
        ERROR("error", -12f, 0);

        final String file;
        final float gainDb;
        final long minGapMillis;

        Cue(String file, float gainDb, long minGapMillis) {
            this.file = file;
            this.gainDb = gainDb;
            this.minGapMillis = minGapMillis;
        }
    }
}
