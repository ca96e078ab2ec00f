package org.caltatia.hmcl.addon.mod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/** Lists the mods of one instance: the {@code .jar} and {@code .jar.disabled} files of its mods folder. */
public final class ModManager {
    private final Path modsDirectory;
    @Nullable
    private volatile List<LocalModFile> files;

    public ModManager(Path modsDirectory) {
        this.modsDirectory = modsDirectory;
    }

    /** Reads the mods folder again. */
    public void refresh() throws IOException {
        List<LocalModFile> found = new ArrayList<>();
        if (Files.isDirectory(modsDirectory)) {
            try (Stream<Path> list = Files.list(modsDirectory)) {
                for (Path path : (Iterable<Path>) list.sorted()::iterator) {
                    String name = path.getFileName().toString();
                    if (Files.isRegularFile(path)
                            && (name.endsWith(".jar") || name.endsWith(".jar" + LocalModFile.DISABLED_SUFFIX))) {
                        found.add(new LocalModFile(path));
                    }
                }
            }
        }
        files = List.copyOf(found);
    }

    /** The mods as of the last refresh; the first call reads the folder. */
    public Collection<LocalModFile> getLocalFiles() throws IOException {
        @Nullable List<LocalModFile> current = files;
        if (current == null) {
            refresh();
            current = files;
        }
        return current;
    }
}
