/*
 * Keeps a remotely fetched list of blocked mods and uses it in two places: to refuse installing a
 * blocked project, and to disable blocked mods already in an instance's mods folder. loadBlocklist
 * fills the shared volatile rule list through parse, and blockedProject and blockedMod read that
 * list without locking, so until a load succeeds nothing counts as blocked. install checks the
 * target instance, the block list, the game version and the loader, builds a download plan that
 * for mods adds required dependencies through collectDependencies, validates every file name, and
 * then runs the downloads as one task. managedFileNames and isManaged let callers tell
 * server-modpack files apart from files the user added.
 */
package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.caltatia.hmcl.addon.AddonLoader;
import org.caltatia.hmcl.addon.RemoteAddon;
import org.caltatia.hmcl.addon.mod.LocalModFile;
import org.caltatia.hmcl.download.DownloadProvider;
import org.caltatia.hmcl.game.GameInstanceID;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.modpack.ModpackConfiguration;
import org.caltatia.hmcl.modpack.server.ServerModpackManifest;
import org.caltatia.hmcl.task.FileDownloadTask;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.TaskCancellationAction;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;
import static org.caltatia.hmcl.util.logging.Logger.LOG;

/**
 * Addon management for Forgepath: a remotely loaded blocked-mod list, an
 * install path that also downloads missing required dependencies, and a
 * pass over the local mods folder that disables blocked mods.
 * <p>
 * All user-facing text lives in i18n keys {@code forgepath.addons.*}.
 */
@NotNullByDefault
public final class ForgepathAddons {
    private ForgepathAddons() {
    }

    /**
     * The game version everything here is built for. A wrong-version file is
     * refused.
     */
    public static final String GAME_VERSION = "1.21.11";

    /**
     * Location of the blocked-mod list; can be overridden with the
     * {@code forgepath.blocked} system property.
     */
    public static final String BLOCKLIST_URL = System.getProperty("forgepath.blocked",
            "https://mods.example/launcher/blocked-mods.json");

    /**
     * One blocked entry. An entry matches by Modrinth project slug (searches,
     * dependency checks) and/or mod id (local scans); {@code reason} is
     * shown when the user tries to install the item or it is disabled locally.
     */
    public record BlockRule(Set<String> ids, Set<String> modrinth, String name, String reason) {
    }

    /**
     * Replaced as a whole, never changed in place, so readers on other threads see either the old
     * list or the new one through the volatile write.
     */
    private static volatile List<BlockRule> rules = List.of();
    /**
     * Set only after a successful fetch and parse, so a failed load leaves it false and the next
     * non-forced call tries again.
     */
    private static volatile boolean loaded;

    /**
     * Loads (or reloads) the blocked-mod list.
     */
    public static synchronized void loadBlocklist(boolean force) {
        // The method is synchronized, so a second concurrent caller waits, then sees loaded set
        // and returns without fetching again.
        if (loaded && !force) {
            return;
        }
        try {
            // Any fetch or parse error leaves the previous rules in place, because rules is
            // assigned only after parse returns.
            rules = parse(ForgepathData.fetch(BLOCKLIST_URL));
            loaded = true;
            LOG.info("Forgepath blocked-mod list: " + rules.size() + " rules");
        } catch (Exception e) {
            LOG.warning("Unable to load the blocked-mod list from " + BLOCKLIST_URL, e);
        }
    }

    /**
     * Expects a top-level object with a rules array; malformed JSON or a missing array throws, and
     * loadBlocklist catches and logs that.
     */
    static List<BlockRule> parse(String json) {
        List<BlockRule> result = new ArrayList<>();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("rules")) {
            JsonObject o = e.getAsJsonObject();
            // A rule missing ids or modrinth gets an empty set for it, so it can match only
            // through the other set.
            result.add(new BlockRule(
                    lower(o.getAsJsonArray("ids")),
                    lower(o.getAsJsonArray("modrinth")),
                    o.has("name") ? o.get("name").getAsString() : "",
                    o.has("reason") ? o.get("reason").getAsString()
                            : i18n("forgepath.addons.banned_default")));
        }
        // The returned list is immutable.
        return List.copyOf(result);
    }

    /**
     * Lower-cases with Locale.ROOT so matching does not depend on the system locale; the lookups
     * in blockedProject and blockedMod lower-case their input the same way.
     */
    private static Set<String> lower(@Nullable JsonArray array) {
        Set<String> set = new HashSet<>();
        if (array != null) {
            for (JsonElement e : array) {
                set.add(e.getAsString().toLowerCase(Locale.ROOT));
            }
        }
        return set;
    }

    /**
     * Whether a remote project is on the block list.
     */
    public static @Nullable BlockRule blockedProject(RemoteAddon addon) {
        // The slug is checked against both sets, so a rule that lists a project only by mod id
        // still blocks it in searches.
        String slug = addon.slug().toLowerCase(Locale.ROOT);
        for (BlockRule rule : rules) {
            // The first matching rule wins, in list order, which decides which reason the user
            // sees.
            if (rule.modrinth().contains(slug) || rule.ids().contains(slug)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Whether a local mod id is on the block list.
     */
    public static @Nullable BlockRule blockedMod(@Nullable String modId) {
        if (modId == null) {
            return null;
        }
        String id = modId.toLowerCase(Locale.ROOT);
        for (BlockRule rule : rules) {
            // Local files are matched only by mod id, because the project slug is not known for
            // files on disk.
            if (rule.ids().contains(id)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Disables (does not delete) every enabled mod of the instance that is on
     * the block list, and returns one human-readable line per disabled mod.
     */
    public static List<String> disableBlocked(HMCLGameInstance instance) {
        List<String> disabled = new ArrayList<>();
        try {
            // Refresh first so the scan reflects the folder as it is now and not a cached listing.
            instance.getModManager().refresh();
            for (LocalModFile mod : instance.getModManager().getLocalFiles()) {
                BlockRule rule = blockedMod(mod.getId());
                // Already-inactive mods are skipped, so running this again reports only mods it
                // disabled on that run.
                if (rule != null && mod.isActive()) {
                    mod.setActive(false);
                    disabled.add(i18n("forgepath.addons.disabled_entry", mod.getName(), rule.reason()));
                }
            }
        } catch (IOException e) {
            // On failure the lines collected before the error are still returned.
            LOG.warning("Unable to check mods against the blocked list", e);
        }
        return disabled;
    }

    /**
     * The server-provided file names of the current modpack version, as plain
     * file names (path-qualified entries contribute their leaf name).
     * Empty when there is no modpack configuration file.
     */
    public static Set<String> managedFileNames(HMCLGameInstance instance) {
        Set<String> names = new HashSet<>();
        Path cfg = instance.getModpackConfigurationFile();
        // A missing file is normal for an instance not installed from a server modpack.
        if (!Files.isRegularFile(cfg)) {
            return names;
        }
        try {
            ModpackConfiguration<ServerModpackManifest> config =
                    JsonUtils.fromJsonFile(cfg, ModpackConfiguration.typeOf(ServerModpackManifest.class));
            if (config != null && config.getManifest() != null) {
                for (ModpackConfiguration.FileInformation file : config.getManifest().getFiles()) {
                    // Backslashes are normalized first, so a path such as mods\a.jar becomes
                    // mods/a.jar and yields a.jar; a name with no slash gives lastIndexOf of -1,
                    // and substring(0) keeps the whole name.
                    String path = file.getPath().replace('\\', '/');
                    names.add(path.substring(path.lastIndexOf('/') + 1));
                }
            }
        } catch (Exception e) {
            // Any read or parse failure yields the names collected so far.
            LOG.warning("Unable to read " + cfg, e);
        }
        return names;
    }

    /**
     * Whether a file in the mods folder belongs to the server modpack: it is
     * on the server's file list, or it is a disabled/old variant of such a file.
     */
    public static boolean isManaged(Set<String> managed, Path file) {
        String name = file.getFileName().toString();
        // Only one suffix is removed: a.jar.disabled becomes a.jar, but a.jar.old.disabled becomes
        // a.jar.old, which matches only if that exact name is listed.
        if (name.endsWith(".disabled")) {
            name = name.substring(0, name.length() - ".disabled".length());
        } else if (name.endsWith(".old")) {
            name = name.substring(0, name.length() - ".old".length());
        }
        return managed.contains(name);
    }

    /**
     * Installs the selected version. For mods, every required dependency that
     * is missing is downloaded from the attached source at its latest 1.21.11
     * Fabric release. Files already present in the target folder are skipped.
     */
    public static void install(DownloadProvider provider,
                               HMCLGameRepository repository,
                               @Nullable GameInstanceID instanceId,
                               RemoteAddon addon,
                               RemoteAddon.Version version,
                               String subdir) {
        // With no instance id the default bootstrap instance is used.
        HMCLGameInstance instance = repository.findInstance(
                instanceId != null ? instanceId : ForgepathBootstrap.INSTANCE_ID);
        if (instance == null) {
            Controllers.dialog(i18n("forgepath.addons.not_installed"),
                    i18n("forgepath.addons.not_installed.title"), MessageDialogPane.MessageType.WARNING);
            return;
        }

        BlockRule rule = blockedProject(addon);
        if (rule != null) {
            Controllers.dialog(i18n("forgepath.addons.banned", addon.title(), rule.reason()),
                    i18n("forgepath.addons.banned.title"), MessageDialogPane.MessageType.ERROR);
            return;
        }

        boolean mod = subdir.equals("mods");
        // An empty game-version list is accepted; only a non-empty list without the target version
        // is refused.
        if (!version.gameVersions().isEmpty() && !version.gameVersions().contains(GAME_VERSION)) {
            Controllers.dialog(i18n("forgepath.addons.wrong_version", GAME_VERSION),
                    i18n("forgepath.addons.version_mismatch"), MessageDialogPane.MessageType.WARNING);
            return;
        }
        // The loader check applies to mods only; other folders, such as resource packs, skip it.
        if (mod && !version.loaders().isEmpty()
                && version.loaders().stream().noneMatch(ForgepathAddons::isFabric)) {
            Controllers.dialog(i18n("forgepath.addons.not_fabric"),
                    i18n("forgepath.addons.version_mismatch"), MessageDialogPane.MessageType.WARNING);
            return;
        }

        Path dir = instance.getRunDirectory().resolve(subdir);
        // Read on the calling thread before the task starts, then used by the background
        // dependency walk.
        Set<String> installedIds = mod ? installedModIds(instance) : Set.of();
        Map<String, RemoteAddon.Version> plan = new LinkedHashMap<>();
        // The plan is keyed by file name and keeps insertion order; the selected file goes in
        // first, so a dependency with the same file name cannot replace it.
        plan.put(version.file().filename(), version);

        Task<?> task = Task.runAsync(() -> {
                    if (mod) {
                        // Dependencies are resolved inside the async task because they need
                        // network lookups.
                        collectDependencies(provider, version, installedIds, plan, new HashSet<>(), 0);
                    }
                    for (RemoteAddon.Version v : plan.values()) {
                        // Validates each name before any directory is created; a name such as
                        // ../x.jar throws here, the task fails, and the user gets the failure
                        // dialog.
                        resolveInside(dir, v.file().filename());
                    }
                    Files.createDirectories(dir);
                })
                .thenComposeAsync(() -> {
                    List<Task<?>> downloads = new ArrayList<>();
                    for (RemoteAddon.Version v : plan.values()) {
                        Path dest = dir.resolve(v.file().filename());
                        // Checked when downloads are built, so a file that appeared during
                        // dependency resolution is also skipped.
                        if (Files.exists(dest)) {
                            continue;
                        }
                        FileDownloadTask t = new FileDownloadTask(
                                provider.getDownloadCandidates(v.file().url()),
                                dest, v.file().getIntegrityCheck());
                        t.setName(v.file().filename());
                        downloads.add(t);
                    }
                    // With nothing to download, the empty group completes straight away and the
                    // success toast still shows.
                    return Task.allOf(downloads);
                })
                .whenComplete(Schedulers.javafx(), exception -> {
                    if (exception != null) {
                        // Cancelling from the task dialog ends silently, with no error dialog.
                        if (!(exception instanceof CancellationException)) {
                            Controllers.dialog(i18n("forgepath.addons.download_failed", exception.getMessage()),
                                    i18n("forgepath.install_failed"), MessageDialogPane.MessageType.ERROR);
                        }
                        return;
                    }
                    // The count is plan size minus one, so a plan of three files reports two
                    // dependencies, including any whose file already existed and was skipped.
                    String extra = plan.size() > 1
                            ? i18n("forgepath.addons.with_deps", plan.size() - 1) : "";
                    Controllers.showToast(i18n("forgepath.addons.installed", addon.title(), extra));
                });
        Controllers.taskDialog(task, i18n("forgepath.addons.downloading", addon.title()),
                TaskCancellationAction.NORMAL);
    }

    private static Path resolveInside(Path dir, String name) throws IOException {
        // Both paths are made absolute and normalized before the comparison, so relative or dotted
        // segments cannot get past the prefix check.
        Path base = dir.toAbsolutePath().normalize();
        Path dest = base.resolve(name).normalize();
        // Rejects names that leave the folder and names that resolve to the folder itself, such as
        // a single dot.
        if (!dest.startsWith(base) || dest.equals(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return dest;
    }

    private static boolean isFabric(AddonLoader loader) {
        String name = loader.name().toLowerCase(Locale.ROOT);
        // Quilt counts as Fabric-compatible here, so Quilt-tagged files pass the loader checks.
        return name.equals("fabric") || name.equals("quilt");
    }

    private static Set<String> installedModIds(HMCLGameInstance instance) {
        Set<String> ids = new HashSet<>();
        try {
            instance.getModManager().refresh();
            for (LocalModFile f : instance.getModManager().getLocalFiles()) {
                if (f.getId() != null) {
                    // Stored lower-cased so it can be compared with lower-cased project slugs in
                    // collectDependencies.
                    ids.add(f.getId().toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException e) {
            LOG.warning("Unable to list installed mods", e);
        }
        return ids;
    }

    /**
     * Resolves required dependencies recursively (bounded depth). Deps already
     * installed locally or on the block list are skipped.
     */
    private static void collectDependencies(DownloadProvider provider,
                                            RemoteAddon.Version version,
                                            Set<String> installedIds,
                                            Map<String, RemoteAddon.Version> plan,
                                            Set<String> seen,
                                            int depth) throws IOException {
        // The selected version's dependencies are at depth 0, so with this limit dependencies are
        // followed at most three levels below it.
        if (depth > 2) {
            return;
        }
        for (RemoteAddon.Dependency dep : version.dependencies()) {
            // Optional and other non-required dependencies, and ones without a source or id, are
            // ignored.
            if (dep.getType() != RemoteAddon.DependencyType.REQUIRED
                    || dep.getSource() == null || dep.getId() == null) {
                continue;
            }
            // The seen set is shared across the whole walk, so a dependency reached by two paths,
            // or through a cycle, is handled only once.
            if (!seen.add(dep.getId())) {
                continue;
            }
            // A dependency is skipped when its project slug matches an installed mod id or a block
            // rule, so a blocked dependency is left out without stopping the install.
            RemoteAddon addon = dep.load(provider);
            String slug = addon.slug().toLowerCase(Locale.ROOT);
            if (installedIds.contains(slug) || blockedProject(addon) != null) {
                continue;
            }
            // Picks the most recently published version that lists the target game version and
            // either names no loader or names a Fabric-compatible one.
            RemoteAddon.Version best = dep.getSource().getRepository()
                    .getRemoteVersionsById(provider, dep.getId())
                    .filter(v -> v.gameVersions().contains(GAME_VERSION))
                    .filter(v -> v.loaders().isEmpty() || v.loaders().stream().anyMatch(ForgepathAddons::isFabric))
                    .max(Comparator.comparing(RemoteAddon.Version::datePublished))
                    .orElse(null);
            if (best == null) {
                LOG.warning("No " + GAME_VERSION + " Fabric file for dependency " + addon.title());
                // A dependency with no suitable file is logged and skipped; the install continues
                // without it.
                continue;
            }
            // putIfAbsent keeps whichever version was planned first under a given file name.
            plan.putIfAbsent(best.file().filename(), best);
            collectDependencies(provider, best, installedIds, plan, seen, depth + 1);
        }
    }
}
