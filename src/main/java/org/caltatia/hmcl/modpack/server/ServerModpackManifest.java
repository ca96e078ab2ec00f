/*
 * Carries a pack's metadata, the file base its files are fetched from, its file list and the game
 * components it needs. The lists are stored as passed. A null list reads back as empty from its
 * getter, so callers can iterate without checks.
 */
package org.caltatia.hmcl.modpack.server;

import java.util.List;

import org.caltatia.hmcl.modpack.Modpack;
import org.caltatia.hmcl.modpack.ModpackConfiguration;
import org.jetbrains.annotations.Nullable;

/** The server's description of the pack: its files and the game components it runs on. */
public class ServerModpackManifest {
    private final String name;
    private final String author;
    private final String version;
    private final String description;
    /**
     * The base URL: server-manifest.json is fetched relative to it, and so is each file that has
     * no download URL of its own.
     */
    private final String fileApi;
    private final List<ModpackConfiguration.FileInformation> files;
    private final List<Addon> addons;

    public ServerModpackManifest(String name, String author, String version, String description, String fileApi,
                                 List<ModpackConfiguration.FileInformation> files, List<Addon> addons) {
        this.name = name;
        this.author = author;
        this.version = version;
        this.description = description;
        this.fileApi = fileApi;
        this.files = files;
        this.addons = addons;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Unlike the other text fields this may be null, which toModpack passes on unchanged.
     */
    @Nullable
    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getFileApi() {
        return fileApi;
    }

    public List<ModpackConfiguration.FileInformation> getFiles() {
        return files == null ? List.of() : files;
    }

    public List<Addon> getAddons() {
        return addons == null ? List.of() : addons;
    }

    public Modpack toModpack() {
        return new Modpack(name, version);
    }

    /** A game component the pack runs on, such as {@code game 1.21.11} or {@code fabric 0.17.2}. */
    public record Addon(String id, String version) {
    }
}
