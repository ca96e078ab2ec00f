package org.caltatia.hmcl.setting;

import org.caltatia.hmcl.util.PortablePath;
import org.jetbrains.annotations.Nullable;

/** A game directory the launcher knows: the base folder holding versions/ and libraries/. */
public final class GameDirectory {
    private final String id;
    @Nullable
    private final String name;
    private final PortablePath path;

    public GameDirectory(String id, @Nullable String name, PortablePath path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public PortablePath getPath() {
        return path;
    }
}
