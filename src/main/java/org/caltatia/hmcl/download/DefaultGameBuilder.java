package org.caltatia.hmcl.download;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.caltatia.hmcl.game.DefaultGameInstance;
import org.caltatia.hmcl.game.DefaultGameRepositoryDraft;
import org.caltatia.hmcl.game.GameInstanceID;
import org.caltatia.hmcl.game.GameInstanceManifest;
import org.caltatia.hmcl.game.GameRepository;
import org.caltatia.hmcl.game.GameRepositoryLayout;
import org.caltatia.hmcl.task.FileDownloadTask;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.util.DigestUtils;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.caltatia.hmcl.util.io.NetworkUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an instance from game components: fetches each component's description from the
 * components server, merges them into one manifest, downloads the game jar and libraries, then
 * commits the instance through the draft.
 */
public class DefaultGameBuilder {
    /** Base of the component descriptions, {@code <base>/<id>/<version>.json}; {@code -Dforgepath.components.url} moves it. */
    public static final String COMPONENTS_URL = "https://components.example/game";

    protected final DefaultDependencyManager dependencyManager;
    protected final GameInstanceID instanceId;
    @Nullable
    protected final DefaultGameInstance updateTarget;
    protected final DefaultGameRepositoryDraft draft;
    protected final GameInstanceManifest initialManifest;
    /** Whether the new instance gets its own run directory. */
    protected boolean isolationEnabled;
    private final Map<String, String> components = new LinkedHashMap<>();

    public DefaultGameBuilder(DefaultDependencyManager dependencyManager, GameInstanceID instanceId,
                              @Nullable DefaultGameInstance updateTarget, DefaultGameRepositoryDraft draft,
                              GameInstanceManifest initialManifest) {
        this.dependencyManager = dependencyManager;
        this.instanceId = instanceId;
        this.updateTarget = updateTarget;
        this.draft = draft;
        this.initialManifest = initialManifest;
    }

    public DefaultGameBuilder setIsolationEnabled(boolean isolationEnabled) {
        this.isolationEnabled = isolationEnabled;
        return this;
    }

    /** Adds a component; a later one's main class and game jar win over an earlier one's. */
    public DefaultGameBuilder addComponent(String id, String version) {
        components.put(id, version);
        return this;
    }

    /** The task that builds and commits the instance; its result is the committed instance. */
    public Task<DefaultGameInstance> buildAsync() {
        return Task.supplyAsync(this::resolveManifest).withStage("hmcl.install.game")
                .thenComposeAsync(manifest -> Task.allOf(downloads(dependencyManager, instanceId, manifest,
                                // A file already there counts when its SHA-1 matches.
                                (file, sha1, size) -> sha1 == null || sha1.equalsIgnoreCase(DigestUtils.digestToString("SHA-1", file))))
                        .withStage("hmcl.install.libraries")
                        .thenComposeAsync(() -> Task.supplyAsync(() -> commit(manifest))));
    }

    /** Called with the committed instance, before the build task completes. */
    protected void onInstanceCommitted(DefaultGameInstance instance) {
    }

    private GameInstanceManifest resolveManifest() throws IOException {
        GameInstanceManifest manifest = initialManifest;
        for (Map.Entry<String, String> component : components.entrySet()) {
            String url = System.getProperty("forgepath.components.url", COMPONENTS_URL)
                    + "/" + component.getKey() + "/" + component.getValue() + ".json";
            GameInstanceManifest.Component resolved = JsonUtils.fromNonNullJson(
                    NetworkUtils.doGet(url), GameInstanceManifest.Component.class);
            manifest = manifest.merge(resolved);
        }
        return manifest;
    }

    /** Whether a file the manifest names is already in place; asked only for files that exist. */
    public interface Present {
        boolean test(Path file, @Nullable String sha1, long size) throws IOException;
    }

    /** Downloads of the manifest's game jar and libraries that {@code present} does not find in place. */
    public static List<Task<?>> downloads(DefaultDependencyManager dependencyManager, GameInstanceID instanceId,
                                          GameInstanceManifest manifest, Present present) throws IOException {
        GameRepositoryLayout layout = dependencyManager.getGameRepository().getLayout();
        List<Task<?>> tasks = new ArrayList<>();
        @Nullable GameInstanceManifest.Artifact client = manifest.getClient();
        if (client != null) {
            addDownload(tasks, dependencyManager, client.url(), client.sha1(), client.size(),
                    layout.getClientJar(instanceId), present);
        }
        for (GameInstanceManifest.Library library : manifest.getLibraries()) {
            if (library.url() != null) {
                addDownload(tasks, dependencyManager, library.url(), library.sha1(), library.size(),
                        layout.getLibraryFile(library.path()), present);
            }
        }
        return tasks;
    }

    private static void addDownload(List<Task<?>> tasks, DefaultDependencyManager dependencyManager, String url,
                                    @Nullable String sha1, long size, Path target, Present present) throws IOException {
        if (Files.isRegularFile(target) && present.test(target, sha1, size)) {
            return;
        }
        FileDownloadTask task = new FileDownloadTask(dependencyManager.getDownloadProvider().getDownloadCandidates(url),
                target, sha1 == null ? null : new FileDownloadTask.IntegrityCheck("SHA-1", sha1));
        task.setName(target.getFileName().toString());
        tasks.add(task);
    }

    private DefaultGameInstance commit(GameInstanceManifest manifest) throws Exception {
        boolean keepIsolation = updateTarget != null && updateTarget.getManifest().isIsolated();
        draft.putInstance(instanceId, manifest.withIsolation(keepIsolation));
        draft.commit();
        GameRepository repository = dependencyManager.getGameRepository();
        DefaultGameInstance instance = (DefaultGameInstance) repository.getInstance(instanceId);
        onInstanceCommitted(instance);
        return instance;
    }
}
