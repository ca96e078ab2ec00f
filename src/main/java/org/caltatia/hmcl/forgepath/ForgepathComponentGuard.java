package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/// Turns off optional components that keep making the game fail to start.
@NotNullByDefault
public final class ForgepathComponentGuard {

    /// After this many failures in a row, the component gets turned off automatically.
    public static final int MAX_FAILURES = 2;

    /// Five minutes, in milliseconds.
    public static final long STABLE_MS = 5 * 60_000;

    /**
     * Stored in the game run directory; the file is deleted once no entries remain.
     */
    static final String STATE_FILE = ".forgepath-component-guard.properties";

    /// Shaders, switched through the enableShaders entry of config/iris.properties.
    static final Component SHADERS = new Component() {
        @Override
        public String id() {
            return "shaders";
        }

        @Override
        public String displayName() {
            return I18n.i18n("forgepath.guard.shaders");
        }

        @Override
        public boolean isEnabled(Path gameDir) {
            Path file = gameDir.resolve("config/iris.properties");
            // A missing file or key counts as off, and the value is compared case-insensitively
            // after trimming.
            return "true".equalsIgnoreCase(readProperties(file).getProperty("enableShaders", "false").trim());
        }

        @Override
        public void setEnabled(Path gameDir, boolean enabled) throws IOException {
            Path file = gameDir.resolve("config/iris.properties");
            // The file is read and written as ISO-8859-1, the encoding java.util.Properties uses,
            // so every byte survives the round trip unchanged.
            List<String> lines = Files.isRegularFile(file)
                    ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.ISO_8859_1))
                    : new ArrayList<>();

            boolean replaced = false;
            // Every matching line is rewritten, not only the first, so duplicate keys cannot leave
            // a conflicting value behind.
            for (int i = 0; i < lines.size(); i++)
                if (lines.get(i).trim().startsWith("enableShaders=")) {
                    lines.set(i, "enableShaders=" + enabled);
                    replaced = true;
                }
            // When the key is absent it is appended; the other lines keep their order and content.
            if (!replaced) lines.add("enableShaders=" + enabled);

            Files.createDirectories(file.getParent());
            ForgepathGameLanguage.writeLines(file, lines, StandardCharsets.ISO_8859_1);
        }
    };

    static final List<Component> COMPONENTS = List.of(SHADERS);

    private ForgepathComponentGuard() {
    }

    /// Call this right before launch; every enabled component is marked as pending.
    public static void beforeLaunch(HMCLGameInstance instance) {
        beforeLaunch(instance.getRunDirectory());
    }

    static void beforeLaunch(Path dir) {
        Properties state = readProperties(dir.resolve(STATE_FILE));
        for (Component c : COMPONENTS) {
            if (c.isEnabled(dir))
                state.setProperty(c.id() + ".pending", "true");
            else
                // A component that is off can't be blamed for this start.
                state.remove(c.id() + ".pending");
        }
        writeState(dir, state);
    }

    /**
     * Judgement is made right after the game exits.
     *
     * @param failedStart whether the game failed to start
     * @return components that were turned off as a result
     */
    public static List<Component> afterExit(HMCLGameInstance instance, boolean failedStart) {
        return afterExit(instance.getRunDirectory(), failedStart);
    }

    /**
     * Only components marked pending by beforeLaunch are judged, and the mark is always cleared so
     * one launch is judged only once.
     */
    static List<Component> afterExit(Path dir, boolean failedStart) {
        Properties state = readProperties(dir.resolve(STATE_FILE));
        List<Component> disabled = new ArrayList<>();

        for (Component c : COMPONENTS) {
            boolean pending = "true".equals(state.getProperty(c.id() + ".pending"));
            state.remove(c.id() + ".pending");
            if (!pending) continue;

            if (!failedStart) {
                // A successful start wipes the failure count.
                state.remove(c.id() + ".failures");
                continue;
            }

            // A missing or unreadable count counts as 0; with MAX_FAILURES 2 the first failure
            // stores 1 and the second turns the component off.
            int failures = parseInt(state.getProperty(c.id() + ".failures")) + 1;
            if (failures >= MAX_FAILURES) {
                try {
                    c.setEnabled(dir, false);
                    // The count resets on turning off, so after re-enabling the component needs
                    // two new failures in a row before it is turned off again.
                    state.remove(c.id() + ".failures");
                    state.setProperty(c.id() + ".autoDisabled", "true");
                    disabled.add(c);
                    Logger.LOG.info("Forgepath guard: turned off " + c.id() + " after " + failures + " failed starts");
                } catch (IOException e) {
                    // Not marked as turned off when the switch could not be written; keep counting instead.
                    Logger.LOG.warning("Forgepath guard: unable to turn off " + c.id(), e);
                    state.setProperty(c.id() + ".failures", String.valueOf(failures));
                }
            } else {
                state.setProperty(c.id() + ".failures", String.valueOf(failures));
            }
        }

        writeState(dir, state);
        return disabled;
    }

    /// Components that were turned off by the guard and are still off.
    public static List<Component> autoDisabled(HMCLGameInstance instance) {
        return autoDisabled(instance.getRunDirectory());
    }

    static List<Component> autoDisabled(Path dir) {
        Properties state = readProperties(dir.resolve(STATE_FILE));
        List<Component> list = new ArrayList<>();
        for (Component c : COMPONENTS)
            if ("true".equals(state.getProperty(c.id() + ".autoDisabled"))
                    && !c.isEnabled(dir))
                list.add(c);
        return list;
    }

    /// Turns the component back on and clears its guard record.
    public static void reEnable(HMCLGameInstance instance, Component c) throws IOException {
        reEnable(instance.getRunDirectory(), c);
    }

    static void reEnable(Path dir, Component c) throws IOException {
        // The switch is written first; if it throws, the guard record is left as it was.
        c.setEnabled(dir, true);
        Properties state = readProperties(dir.resolve(STATE_FILE));
        state.remove(c.id() + ".autoDisabled");
        state.remove(c.id() + ".failures");
        writeState(dir, state);
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Properties readProperties(Path file) {
        Properties p = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
                p.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                Logger.LOG.warning("Unable to read " + file + ": " + e);
            }
        }
        return p;
    }

    private static void writeState(Path dir, Properties state) {
        Path file = dir.resolve(STATE_FILE);
        try {
            // An empty state deletes the file instead of storing one that holds only a header.
            if (state.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(dir);
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.ISO_8859_1)) {
                state.store(writer, "Forgepath launcher: optional component start-up guard");
            }
        } catch (IOException e) {
            Logger.LOG.warning("Unable to write " + file, e);
        }
    }

    /// An optional component the guard can switch off after failed starts.
    public interface Component {

        String id();

        String displayName();

        /// Whether the component is currently switched on.
        boolean isEnabled(Path gameDir);

        void setEnabled(Path gameDir, boolean enabled) throws IOException;
    }
}
