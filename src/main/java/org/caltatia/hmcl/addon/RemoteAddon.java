package org.caltatia.hmcl.addon;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.caltatia.hmcl.download.DownloadProvider;
import org.caltatia.hmcl.task.FileDownloadTask;
import org.jetbrains.annotations.Nullable;

/** A project in the addon repository: a mod, resource pack or shader pack. */
public record RemoteAddon(String id, String slug, String title, String description) {

    /** One published version of a project, with the file to install. */
    public record Version(String id, String name, String versionNumber,
                          List<String> gameVersions, List<AddonLoader> loaders, Instant datePublished,
                          File file, List<Dependency> dependencies) {
    }

    /** The downloadable file of a version. */
    public record File(String filename, String url, @Nullable String sha1) {
        /** The SHA-1 check of the file; null when the repository gives no hash. */
        @Nullable
        public FileDownloadTask.IntegrityCheck getIntegrityCheck() {
            return sha1 == null ? null : new FileDownloadTask.IntegrityCheck("SHA-1", sha1);
        }
    }

    public enum DependencyType { REQUIRED, OPTIONAL, INCOMPATIBLE, EMBEDDED }

    /** The repository a dependency is looked up in. */
    public static final class Source {
        private final AddonRepository repository;

        Source(AddonRepository repository) {
            this.repository = repository;
        }

        public AddonRepository getRepository() {
            return repository;
        }
    }

    /** A project a version depends on (or conflicts with). */
    public static final class Dependency {
        private final DependencyType type;
        @Nullable
        private final String id;
        private final Source source;

        Dependency(DependencyType type, @Nullable String id, Source source) {
            this.type = type;
            this.id = id;
            this.source = source;
        }

        public DependencyType getType() {
            return type;
        }

        /** The project id; null when the repository names only a version or file. */
        @Nullable
        public String getId() {
            return id;
        }

        public Source getSource() {
            return source;
        }

        /** Fetches the project this dependency names. */
        public RemoteAddon load(DownloadProvider provider) throws IOException {
            return source.getRepository().getAddon(provider, id);
        }
    }
}
