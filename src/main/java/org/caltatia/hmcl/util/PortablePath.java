package org.caltatia.hmcl.util;

import java.io.IOException;
import java.nio.file.Path;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/** A file system path that is stored in JSON as its plain string form. */
@JsonAdapter(PortablePath.Adapter.class)
public final class PortablePath {
    /**
     * Kept as the string and parsed only in toPath, so JSON always holds the plain text.
     */
    private final String path;

    private PortablePath(String path) {
        this.path = path;
    }

    public static PortablePath fromPath(Path path) {
        return new PortablePath(path.toString());
    }

    public Path toPath() {
        // Throws InvalidPathException when the stored string is not a valid path on this platform.
        return Path.of(path);
    }

    /** Writes the path as a JSON string; Gson handles null around it. */
    static final class Adapter extends TypeAdapter<PortablePath> {
        @Override
        public void write(JsonWriter out, PortablePath value) throws IOException {
            out.value(value.path);
        }

        @Override
        public PortablePath read(JsonReader in) throws IOException {
            // Accepts a JSON string or number. Any other token fails.
            return new PortablePath(in.nextString());
        }
    }
}
