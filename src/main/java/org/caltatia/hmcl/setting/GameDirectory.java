package org.caltatia.hmcl.setting;

import org.caltatia.hmcl.util.PortablePath;
import org.jetbrains.annotations.Nullable;

/** A game directory the launcher knows: the base folder holding versions/ and libraries/. */
public final class GameDirectory {
    /**
     * The id is what the manager stores as the selection and uses as the key for each directory's
     * repository.
     */
    private final String id;
    private final PortablePath path;

    /** {@code name} is not kept: the one caller passes null. */
    public GameDirectory(String id, @Nullable String name, PortablePath path) {
        this.id = id;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public PortablePath getPath() {
        return path;
    }
}
