package org.caltatia.hmcl.game;

import java.util.List;

import org.caltatia.hmcl.modpack.Modpack;
import org.caltatia.hmcl.modpack.server.ServerManifestReader;
import org.caltatia.hmcl.modpack.server.ServerModpackCompletionTask;
import org.caltatia.hmcl.modpack.server.ServerModpackManifest;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.jetbrains.annotations.Nullable;

/** Installs modpacks as new instances. */
public final class ModpackHelper {
    private ModpackHelper() {
    }

    /**
     * The task that creates the isolated instance {@code id} on the manifest's game components,
     * downloads the pack's files into it and records the pack as its modpack configuration.
     *
     * @throws IllegalArgumentException when the manifest names no file base or no usable file
     */
    public static Task<?> getInstallTask(HMCLGameRepository repository, ServerModpackManifest manifest,
                                         GameInstanceID id, Modpack modpack) {
        // Read through the same checks as a sync, so unsafe, duplicated or hashless entries are dropped.
        @Nullable ServerManifestReader.Result sanitized = ServerManifestReader.read(
                JsonUtils.GSON.toJson(manifest), repository.getInstanceRoot(id), List.of());
        // This is null when the manifest has no file base or no file passes the checks. Nothing
        // has been built yet, so nothing needs undoing.
        if (sanitized == null) {
            throw new IllegalArgumentException("The modpack manifest has no file base or no usable file");
        }
        // Only the checked manifest is used from here on, so dropped entries are never installed
        // or recorded.
        ServerModpackManifest checked = sanitized.manifest();
        HMCLGameBuilder builder = new HMCLGameBuilder(repository.getDependency(), id, null,
                repository.openDraft(), GameInstanceManifest.empty(id.id()));
        builder.setIsolationEnabled(true);
        for (ServerModpackManifest.Addon addon : checked.getAddons()) {
            builder.addComponent(addon.id(), addon.version());
        }
        // The instance has to exist before its files go into it, so the file install is composed
        // after the build.
        return builder.buildAsync()
                .thenComposeAsync(instance -> ServerModpackCompletionTask.install(repository.getDependency(),
                        (HMCLGameInstance) instance, checked, modpack))
                .withStage("hmcl.modpack");
    }
}
