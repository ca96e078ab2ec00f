package org.caltatia.hmcl;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Build and data-folder facts every part of the launcher reads. */
public final class Metadata {
    private Metadata() {
    }

    /** The launcher's version from the jar manifest; a build outside the jar shows the placeholder. */
    public static final String VERSION = version();

    /** "release" unless {@code -Dforgepath.channel} names another update channel, such as "test". */
    public static final String FORGEPATH_UPDATE_CHANNEL = System.getProperty("forgepath.channel", "release");

    /** Where the launcher keeps its data; {@code -Dforgepath.home} moves it, so runs and tests stay apart. */
    public static final Path HMCL_LOCAL_HOME = home();

    /** Files the player looks for, such as exports; inside the launcher's folder as well. */
    public static final Path HMCL_USER_HOME = HMCL_LOCAL_HOME.resolve("user");

    private static String version() {
        String v = Metadata.class.getPackage().getImplementationVersion();
        return v != null ? v : "@develop@";
    }

    private static Path home() {
        String moved = System.getProperty("forgepath.home");
        Path p = moved != null && !moved.isBlank()
                ? Paths.get(moved)
                : Paths.get(System.getProperty("user.home"), ".forgepath");
        return p.toAbsolutePath().normalize();
    }
}
