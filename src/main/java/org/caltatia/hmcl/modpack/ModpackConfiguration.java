/*
 * Holds an installed modpack's record: its manifest of type M, a type tag, and the pack's name and
 * version, with FileInformation describing each file the pack places. typeOf supplies the Gson
 * type so the manifest's generic type survives reading the record back.
 */
package org.caltatia.hmcl.modpack;

import com.google.gson.reflect.TypeToken;
import org.jetbrains.annotations.Nullable;

/** The record of an installed modpack, stored as modpack.json in the instance root. */
public class ModpackConfiguration<M> {
    private final M manifest;
    private final String type;
    private final String name;
    private final String version;

    public ModpackConfiguration(M manifest, String type, String name, String version) {
        this.manifest = manifest;
        this.type = type;
        this.name = name;
        this.version = version;
    }

    @SuppressWarnings("unchecked")
    public static <M> TypeToken<ModpackConfiguration<M>> typeOf(Class<M> manifestClass) {
        // getParameterized describes ModpackConfiguration<manifestClass> but returns a wildcard
        // TypeToken, so the unchecked cast only restores the generic signature.
        return (TypeToken<ModpackConfiguration<M>>) TypeToken.getParameterized(ModpackConfiguration.class, manifestClass);
    }

    public M getManifest() {
        return manifest;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** One file of the pack: its path relative to the run directory and its SHA-1. */
    public static final class FileInformation {
        private final String path;
        private final String hash;
        /**
         * When null, the server modpack sync builds the URL from the manifest's file base and the
         * percent-encoded path.
         */
        @Nullable
        private final String downloadURL;

        public FileInformation(String path, String hash) {
            this(path, hash, null);
        }

        public FileInformation(String path, String hash, @Nullable String downloadURL) {
            this.path = path;
            this.hash = hash;
            this.downloadURL = downloadURL;
        }

        public String getPath() {
            return path;
        }

        public String getHash() {
            return hash;
        }

        @Nullable
        public String getDownloadURL() {
            return downloadURL;
        }
    }
}
