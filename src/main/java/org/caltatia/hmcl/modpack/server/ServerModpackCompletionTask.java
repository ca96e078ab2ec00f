package org.caltatia.hmcl.modpack.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.caltatia.hmcl.download.DefaultDependencyManager;
import org.caltatia.hmcl.download.DefaultGameBuilder;
import org.caltatia.hmcl.game.GameInstanceManifest;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.modpack.Modpack;
import org.caltatia.hmcl.modpack.ModpackConfiguration;
import org.caltatia.hmcl.task.FileDownloadTask;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.util.StringUtils;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.caltatia.hmcl.util.io.NetworkUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Brings an installed server modpack in line with the server: fetches
 * {@code <fileApi>/server-manifest.json}, downloads the files that are missing or changed, removes
 * the files the server dropped, and rewrites the modpack configuration.
 */
public class ServerModpackCompletionTask extends Task<Void> {
    public static final String MANIFEST_NAME = "server-manifest.json";
    public static final String TYPE = "Server";

    private final DefaultDependencyManager dependencyManager;
    private final HMCLGameInstance instance;
    @Nullable
    private final ModpackConfiguration<ServerModpackManifest> configuration;
    /**
     * For a new install, the verify cache is deleted first, so every file on disk is hashed again.
     */
    private final boolean asNewInstall;
    /** The manifest to install, when it was fetched already; null to fetch it. */
    @Nullable
    private final ServerModpackManifest remote;
    /**
     * Set during execute and read by callers afterwards, possibly on another thread.
     */
    private volatile boolean updateCheckSkipped;
    /**
     * Stays empty when execute returns early, so no further steps run.
     */
    private volatile List<Task<?>> dependencies = List.of();

    /** Syncs the instance against its own modpack configuration. */
    public ServerModpackCompletionTask(DefaultDependencyManager dependencyManager, HMCLGameInstance instance) {
        this(dependencyManager, instance, readConfiguration(instance), false, null);
    }

    /**
     * Syncs the instance against {@code configuration}. With {@code asNewInstall} the files on disk
     * are hashed afresh rather than trusted from the verify cache.
     */
    public ServerModpackCompletionTask(DefaultDependencyManager dependencyManager, HMCLGameInstance instance,
                                       ModpackConfiguration<ServerModpackManifest> configuration, boolean asNewInstall) {
        this(dependencyManager, instance, configuration, asNewInstall, null);
    }

    private ServerModpackCompletionTask(DefaultDependencyManager dependencyManager, HMCLGameInstance instance,
                                        @Nullable ModpackConfiguration<ServerModpackManifest> configuration,
                                        boolean asNewInstall, @Nullable ServerModpackManifest remote) {
        this.dependencyManager = dependencyManager;
        this.instance = instance;
        this.configuration = configuration;
        this.asNewInstall = asNewInstall;
        this.remote = remote;
        setStage("hmcl.modpack.download");
    }

    /** Installs the files of {@code manifest}, already fetched, into a new instance. */
    public static ServerModpackCompletionTask install(DefaultDependencyManager dependencyManager,
                                                      HMCLGameInstance instance, ServerModpackManifest manifest,
                                                      Modpack modpack) {
        // Starts with no files, so finish removes nothing. The file base and addons come from the
        // fetched manifest, and the version from the modpack record.
        ServerModpackManifest empty = new ServerModpackManifest(manifest.getName(), manifest.getAuthor(),
                modpack.version(), manifest.getDescription(), manifest.getFileApi(), List.of(), manifest.getAddons());
        return new ServerModpackCompletionTask(dependencyManager, instance,
                new ModpackConfiguration<>(empty, TYPE, modpack.name(), modpack.version()), true, manifest);
    }

    /**
     * A configuration that lists no files, for an instance whose own is missing or unreadable;
     * {@code baseUrl} is where {@code server-manifest.json} and the files are.
     */
    public static ModpackConfiguration<ServerModpackManifest> recoveryConfiguration(String baseUrl) {
        // Lists no files, so a sync removes nothing it did not download. The blank name and
        // version are replaced by the manifest's in finish.
        return new ModpackConfiguration<>(new ServerModpackManifest("", "", "", "", baseUrl, List.of(), List.of()),
                TYPE, "", "");
    }

    /** Whether the instance's configuration (or the one given) can be synced against. */
    public boolean hasUsableConfiguration() {
        return configuration != null;
    }

    /** True when the manifest could not be fetched, so the files were left as they are. */
    public boolean isUpdateCheckSkipped() {
        return updateCheckSkipped;
    }

    @Override
    public void execute() throws Exception {
        // With no configuration, execute leaves dependencies empty and nothing else runs.
        if (configuration == null) {
            Logger.LOG.info("Instance " + instance.getId().id() + " has no server modpack configuration, nothing to sync");
            return;
        }
        // Normalised once, so every target below resolves against the same root.
        Path root = instance.getRunDirectory().toAbsolutePath().normalize();
        String base = stripSlash(configuration.getManifest().getFileApi());
        ServerModpackManifest manifest = remote;
        if (manifest == null) {
            String json;
            try {
                json = NetworkUtils.doGet(base + "/" + MANIFEST_NAME);
            } catch (IOException e) {
                Logger.LOG.warning("Server modpack: unable to fetch the manifest, keeping the installed files", e);
                updateCheckSkipped = true;
                return;
            }
            @Nullable ServerManifestReader.Result result = ServerManifestReader.read(json, root, installedAddons());
            if (result == null) {
                throw new IOException("The server modpack manifest at " + base + " is not usable");
            }
            manifest = result.manifest();
        }

        List<Task<?>> steps = new ArrayList<>();
        // Rebuilds only when the server names components and they differ from the installed ones,
        // order included. An empty list keeps the current components.
        if (!manifest.getAddons().isEmpty() && !manifest.getAddons().equals(installedAddons())) {
            steps.add(componentsUpdate(manifest.getAddons()));
        }
        // downloads runs now, inside execute. The verify cache is rewritten and "total" is
        // reported before any download starts.
        steps.add(Task.allOf(downloads(root, manifest)));
        ServerModpackManifest synced = manifest;
        // The rebuild comes first when there is one, then the downloads.
        Task<?> chain = steps.size() == 1 ? steps.get(0) : steps.get(0).thenComposeAsync(steps.get(1));
        // finish runs at the end of the chain, so removals and the new configuration follow the
        // downloads.
        dependencies = List.of(chain.thenRunAsync(() -> finish(root, synced)));
    }

    @Override
    public Collection<Task<?>> getDependencies() {
        return dependencies;
    }

    /** The download tasks of the files that are missing or whose SHA-1 differs; reports their count as "total". */
    private List<Task<?>> downloads(Path root, ServerModpackManifest manifest) throws IOException {
        Path cacheFile = root.resolve(VerifyCache.FILE_NAME);
        if (asNewInstall) {
            // Without the cache, every present file is hashed from disk.
            Files.deleteIfExists(cacheFile);
        }
        VerifyCache cache = VerifyCache.load(cacheFile);
        List<Task<?>> tasks = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        int checked = 0;
        for (ModpackConfiguration.FileInformation file : manifest.getFiles()) {
            Path target = ServerManifestReader.target(root, file.getPath());
            // Progress counts files checked, not downloads started.
            updateProgress(++checked, manifest.getFiles().size());
            keys.add(file.getPath());
            // A present file is skipped when its SHA-1, cached or freshly hashed, matches the
            // manifest's. Case is ignored.
            if (Files.isRegularFile(target) && file.getHash().equalsIgnoreCase(cache.sha1(file.getPath(), target))) {
                continue;
            }
            // A file's own URL takes precedence over <fileApi>/<encoded path>. For example, base
            // .../p/ and path mods/a b.jar give .../p/mods/a%20b.jar.
            String url = file.getDownloadURL() != null ? file.getDownloadURL()
                    : stripSlash(manifest.getFileApi()) + "/" + encodePath(file.getPath());
            FileDownloadTask download = new FileDownloadTask(
                    dependencyManager.getDownloadProvider().getDownloadCandidates(url), target,
                    new FileDownloadTask.IntegrityCheck("SHA-1", file.getHash()));
            download.setName(file.getPath());
            tasks.add(download);
        }
        // keys holds every manifest path, whether it was skipped or downloaded.
        cache.retainOnly(keys);
        cache.save();
        // "total" is the number of downloads, not of files. It is 0 when everything is current.
        getProperties().put("total", tasks.size());
        updateProperties();
        return tasks;
    }

    /** Removes the files the old configuration listed and the manifest no longer does, then records the manifest. */
    private void finish(Path root, ServerModpackManifest manifest) throws IOException {
        // Removal compares resolved targets, not path strings, so two spellings of one kept file
        // do not delete it.
        Set<Path> kept = new HashSet<>();
        for (ModpackConfiguration.FileInformation file : manifest.getFiles()) {
            kept.add(ServerManifestReader.target(root, file.getPath()));
        }
        // configuration is non-null here, because execute returned early otherwise.
        for (ModpackConfiguration.FileInformation old : configuration.getManifest().getFiles()) {
            // A path that resolves to no target is left alone.
            @Nullable Path target = ServerManifestReader.target(root, old.getPath());
            if (target != null && !kept.contains(target) && Files.deleteIfExists(target)) {
                Logger.LOG.info("Server modpack: removed " + old.getPath() + ", no longer in the pack");
            }
        }
        // A fresh install keeps the modpack record's name and version. A sync takes the server
        // manifest's.
        String name = remote != null ? configuration.getName() : manifest.getName();
        String version = remote != null ? configuration.getVersion() : manifest.getVersion();
        JsonUtils.writeToJsonFile(instance.getModpackConfigurationFile(),
                new ModpackConfiguration<>(manifest, TYPE, name, version));
        // Reloaded so whoever shows the selected instance (Home's pack line) sees the new record.
        instance.getRepository().refresh();
    }

    /** Rebuilds the instance on the manifest's game components. */
    private Task<?> componentsUpdate(List<ServerModpackManifest.Addon> addons) {
        DefaultGameBuilder builder = new DefaultGameBuilder(dependencyManager, instance.getId(), instance,
                instance.getRepository().openDraft(), GameInstanceManifest.empty(instance.getId().id()));
        for (ServerModpackManifest.Addon addon : addons) {
            builder.addComponent(addon.id(), addon.version());
        }
        return builder.buildAsync();
    }

    /**
     * The installed components in manifest order, as addons, for comparison with the server's
     * list.
     */
    private List<ServerModpackManifest.Addon> installedAddons() {
        List<ServerModpackManifest.Addon> addons = new ArrayList<>();
        for (GameInstanceManifest.Component component : instance.getManifest().getComponents()) {
            addons.add(new ServerModpackManifest.Addon(component.id(), component.version()));
        }
        return addons;
    }

    /** The instance's configuration, or null when it is missing, unreadable or not a server modpack. */
    @Nullable
    private static ModpackConfiguration<ServerModpackManifest> readConfiguration(HMCLGameInstance instance) {
        Path file = instance.getModpackConfigurationFile();
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            @Nullable ModpackConfiguration<ServerModpackManifest> configuration =
                    JsonUtils.fromJsonFile(file, ModpackConfiguration.typeOf(ServerModpackManifest.class));
            // Accepted only with type Server and a non-blank file base. Anything else counts as no
            // configuration.
            if (configuration != null && TYPE.equals(configuration.getType()) && configuration.getManifest() != null
                    && !StringUtils.isBlank(configuration.getManifest().getFileApi())) {
                return configuration;
            }
            Logger.LOG.warning("Server modpack: " + file + " is not a server modpack configuration");
        } catch (IOException | RuntimeException e) {
            Logger.LOG.warning("Server modpack: unable to read " + file, e);
        }
        return null;
    }

    /**
     * Removes one trailing slash only, so "a//" becomes "a/".
     */
    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Percent-encodes each segment of a relative path. */
    static String encodePath(String path) {
        StringBuilder encoded = new StringBuilder();
        for (String segment : path.replace('\\', '/').split("/")) {
            if (encoded.length() > 0) {
                encoded.append('/');
            }
            encoded.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return encoded.toString();
    }
}
