/*
 * Holds the game launch options as a fixed list of inheritable properties that serialize to and
 * from a JSON object by property name. The global preset saves the launcher settings on any
 * change. An instance instead records each property set on it as an override and rewrites its own
 * file. Effective resolves a value by taking the instance's value only for overridden names and
 * the preset's otherwise, and derives the heap size from it. Loading goes through each property's
 * load(), which does not report, so reading a file never marks overrides or triggers a save.
 */
package org.caltatia.hmcl.setting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.caltatia.hmcl.forgepath.ForgepathMemory;
import org.caltatia.hmcl.setting.property.InheritableProperty;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.SystemInfo;
import org.jetbrains.annotations.Nullable;

/** The game settings: the global {@link Preset}, or an {@link Instance}'s own overrides of it. */
public abstract class GameSettings {
    /** The heap in MB used when manual memory has no stored maximum. */
    public static final int SUGGESTED_MEMORY = 4096;

    /**
     * One shared pretty-printing Gson, used to convert property values and to write every settings
     * file.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Declared before the property fields because their initializers call add() and field
     * initializers run in order; this list also fixes the key order in toJson().
     */
    private final List<InheritableProperty<?>> properties = new ArrayList<>();
    /**
     * Null means no stored maximum; getMaxMemory then falls back to SUGGESTED_MEMORY.
     */
    private final InheritableProperty<@Nullable Integer> maxMemory = add("maxMemory", Integer.class, null);
    private final InheritableProperty<Boolean> autoMemory = add("autoMemory", Boolean.class, true);
    private final InheritableProperty<GameWindowType> windowType = add("windowType", GameWindowType.class, GameWindowType.WINDOWED);
    private final InheritableProperty<Double> width = add("width", Double.class, 854.0);
    private final InheritableProperty<Double> height = add("height", Double.class, 480.0);
    private final InheritableProperty<JavaVersionType> javaType = add("javaType", JavaVersionType.class, JavaVersionType.AUTO);
    private final InheritableProperty<String> javaDir = add("javaDir", String.class, "");
    private final InheritableProperty<LauncherVisibility> launcherVisibility =
            add("launcherVisibility", LauncherVisibility.class, LauncherVisibility.HIDE_AND_REOPEN);
    private final InheritableProperty<String> jvmOptions = add("jvmOptions", String.class, "");

    GameSettings() {
    }

    private <T> InheritableProperty<T> add(String name, Class<T> type, @Nullable T initial) {
        // The callback is this::changed, so subclass state such as Instance's file is only used on
        // a later set, after construction has finished.
        InheritableProperty<T> property = new InheritableProperty<>(this, name, type, initial, this::changed);
        properties.add(property);
        return property;
    }

    /** Called after any property was set. */
    abstract void changed(InheritableProperty<?> property);

    public InheritableProperty<@Nullable Integer> maxMemoryProperty() {
        return maxMemory;
    }

    public InheritableProperty<Boolean> autoMemoryProperty() {
        return autoMemory;
    }

    public InheritableProperty<GameWindowType> windowTypeProperty() {
        return windowType;
    }

    public InheritableProperty<Double> widthProperty() {
        return width;
    }

    public InheritableProperty<Double> heightProperty() {
        return height;
    }

    public InheritableProperty<JavaVersionType> javaTypeProperty() {
        return javaType;
    }

    /** The Java home used when the Java type is {@link JavaVersionType#CUSTOM}. */
    public InheritableProperty<String> javaDirProperty() {
        return javaDir;
    }

    public InheritableProperty<LauncherVisibility> launcherVisibilityProperty() {
        return launcherVisibility;
    }

    public InheritableProperty<String> jvmOptionsProperty() {
        return jvmOptions;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        for (InheritableProperty<?> property : properties) {
            // Writes every property, overridden or not; a null value becomes JSON null.
            json.add(property.getName(), GSON.toJsonTree(property.getValue()));
        }
        return json;
    }

    void loadJson(JsonObject json) {
        for (InheritableProperty<?> property : properties) {
            // Keys absent from the JSON leave the property at its initial value, and unknown keys
            // are ignored.
            if (json.has(property.getName())) {
                loadValue(property, json.get(property.getName()));
            }
        }
    }

    private static <T> void loadValue(InheritableProperty<T> property, JsonElement value) {
        // JSON null loads as null; otherwise Gson converts to the stored class, e.g. "width": 1280
        // becomes the Double 1280.0. A value of the wrong shape throws from fromJson.
        property.load(value.isJsonNull() ? null : GSON.fromJson(value, property.getType()));
    }

    /** The global game settings, saved with the launcher settings. */
    public static final class Preset extends GameSettings {
        private final Runnable onChange;

        Preset(Runnable onChange) {
            this.onChange = onChange;
        }

        @Override
        void changed(InheritableProperty<?> property) {
            // Any set on the preset saves the whole launcher settings file.
            onChange.run();
        }
    }

    /** One instance's settings; a value set here overrides the preset and is saved to the instance's file. */
    public static final class Instance extends GameSettings {
        private final Path file;
        /**
         * Insertion-ordered and duplicate-free, so setting one property twice lists its name once.
         */
        private final Set<String> overrides = new LinkedHashSet<>();

        private Instance(Path file) {
            this.file = file;
        }

        /** Reads the instance settings from the file (none yet gives no overrides). */
        public static Instance load(Path file) {
            Instance instance = new Instance(file);
            if (Files.isRegularFile(file)) {
                try {
                    // Content that is not a JSON object throws here and is caught below.
                    JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                    instance.loadJson(json);
                    if (json.has("overrides")) {
                        // Overrides are read after the values. A file with values but no
                        // "overrides" array yields no overrides, so Effective ignores those
                        // values.
                        json.getAsJsonArray("overrides").forEach(name -> instance.overrides.add(name.getAsString()));
                    }
                } catch (IOException | RuntimeException e) {
                    Logger.LOG.warning("Unreadable instance settings " + file, e);
                }
            }
            return instance;
        }

        /** The names of the properties this instance overrides. */
        public Collection<String> getOverrideProperties() {
            return Collections.unmodifiableSet(overrides);
        }

        @Override
        synchronized void changed(InheritableProperty<?> property) {
            // Any set marks the property overridden, even to a value equal to the preset's; this
            // class only ever adds names.
            overrides.add(property.getName());
            JsonObject json = toJson();
            // The file holds all values plus the override names, so load() can restore both.
            json.add("overrides", GSON.toJsonTree(overrides));
            write(file, json);
        }
    }

    /** The settings in force for an instance: its overrides over the preset. */
    public static final class Effective {
        private final Instance instance;
        private final GameSettings parent;

        public Effective(Instance instance, Preset parent) {
            this.instance = instance;
            this.parent = parent;
        }

        /** The instance's value where it overrides the property, else the preset's. */
        public <T> T getInheritable(Function<GameSettings, ? extends InheritableProperty<T>> getter) {
            // The getter is applied to the instance only to learn the property name; the same
            // getter then takes the value from whichever side wins. E.g. with "width" in the
            // overrides the instance's width is returned, else the preset's.
            if (instance.getOverrideProperties().contains(getter.apply(instance).getName())) {
                return getter.apply(instance).getValue();
            }
            return getter.apply(parent).getValue();
        }

        /** The heap in MB: the automatic amount when auto memory is on, else the stored maximum. */
        public int getMaxMemory() {
            if (Boolean.TRUE.equals(getInheritable(GameSettings::autoMemoryProperty))) {
                // Bytes to MB: 17,179,869,184 bytes gives 16384.
                long totalMb = SystemInfo.getPhysicalMemoryStatus().total() / 1024 / 1024;
                // The flag is true only when the JVM reports a 32-bit data model.
                return ForgepathMemory.autoAllocateMb(totalMb, "32".equals(System.getProperty("sun.arch.data.model")));
            }
            Integer max = getInheritable(GameSettings::maxMemoryProperty);
            // E.g. auto memory off and no stored maximum gives 4096.
            return max != null ? max : SUGGESTED_MEMORY;
        }
    }

    /** Writes a settings file, logging a failure. */
    static void write(Path file, JsonObject json) {
        try {
            // toAbsolutePath comes first because a bare file name has no parent, and getParent()
            // would give null.
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.LOG.warning("Cannot save settings " + file, e);
        }
    }
}
