package org.caltatia.hmcl.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonElement;
import org.caltatia.hmcl.addon.mod.ModManager;
import org.caltatia.hmcl.modpack.ModpackConfiguration;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.jetbrains.annotations.Nullable;

/** An instance of an {@link HMCLGameRepository}, with its settings, mods and modpack record. */
public class HMCLGameInstance extends DefaultGameInstance {
    public static final String MODPACK_CONFIGURATION = "modpack.json";
    public static final String SETTINGS_FILE = "forgepath-settings.json";

    @Nullable
    private GameSettings.Instance settings;
    @Nullable
    private ModManager modManager;

    public HMCLGameInstance(HMCLGameRepository repository, GameInstanceID id, GameInstanceManifest manifest) {
        super(repository, id, manifest);
    }

    @Override
    public HMCLGameRepository getRepository() {
        return (HMCLGameRepository) super.getRepository();
    }

    /** The game's working directory: the instance root when isolated, else the repository's base. */
    public Path getRunDirectory() {
        // Isolation is read from the manifest on every call, so it follows enableIsolation at
        // once.
        return getManifest().isIsolated() ? getInstanceRoot() : getRepository().getBaseDirectory();
    }

    /** Gives the instance its own run directory, its root. */
    public void enableIsolation() {
        try {
            // Wrapped unchecked so callers need not declare IOException.
            updateManifest(getManifest().withIsolation(true));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path getModpackConfigurationFile() {
        return getInstanceRoot().resolve(MODPACK_CONFIGURATION);
    }

    /** Whether the instance was installed from a modpack, i.e. has a modpack record. */
    public boolean isModpack() {
        // Only a regular file counts; a directory of that name does not.
        return Files.isRegularFile(getModpackConfigurationFile());
    }

    /** The modpack record with its manifest left as JSON; null without one. Throws when it is unreadable. */
    @Nullable
    public ModpackConfiguration<?> readModpackConfiguration() throws IOException {
        Path file = getModpackConfigurationFile();
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // The modpack's own manifest stays as raw JSON, so any pack type can be read here.
        return JsonUtils.fromJsonFile(file, ModpackConfiguration.typeOf(JsonElement.class));
    }

    /** The instance's own settings, kept in {@code <root>/forgepath-settings.json}. */
    public synchronized GameSettings.Instance getSettings() {
        // Loaded once and cached; synchronized so two first calls cannot load it twice.
        if (settings == null) {
            settings = GameSettings.Instance.load(getInstanceRoot().resolve(SETTINGS_FILE));
        }
        return settings;
    }

    /** The instance's settings over the launcher-wide ones. */
    public GameSettings.Effective getEffectiveSettings() {
        GameSettings.Instance own = getSettings();
        // The parent preset is fetched on every call, so changes to the launcher-wide settings
        // show at once.
        return new GameSettings.Effective(own, getRepository().getParentGameSettings(own));
    }

    public synchronized ModManager getModManager() {
        if (modManager == null) {
            // The mods folder is fixed at the first call; isolation enabled later does not move a
            // manager already made.
            modManager = new ModManager(getRunDirectory().resolve("mods"));
        }
        return modManager;
    }

    /** An instance named by id, looked up in its repository each time it is asked for. */
    public static final class Optional {
        private final HMCLGameRepository repository;
        private final GameInstanceID id;

        private Optional(HMCLGameRepository repository, GameInstanceID id) {
            this.repository = repository;
            this.id = id;
        }

        public static Optional of(HMCLGameRepository repository, GameInstanceID id) {
            return new Optional(repository, id);
        }

        public HMCLGameRepository getRepository() {
            return repository;
        }

        public GameInstanceID getId() {
            return id;
        }

        @Nullable
        public HMCLGameInstance instance() {
            // Null when the id is not in the latest snapshot, e.g. after a rename or removal.
            return repository.findInstance(id);
        }
    }
}
