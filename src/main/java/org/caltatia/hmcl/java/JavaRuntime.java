/*
 * Finds Java installations on this machine and describes each by its home folder, version string
 * and bitness. getInstalled gathers candidate homes from the running JVM, JAVA_HOME and the
 * platform's usual install folders. It resolves each to its real path, reads the ones that hold a
 * java binary and a release file, and sorts them newest first. findSuitable takes the first 64-bit
 * entry of that list that is new enough. Nothing is cached, so each call scans the disk again.
 */
package org.caltatia.hmcl.java;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.Architecture;
import org.caltatia.hmcl.util.platform.Bits;
import org.caltatia.hmcl.util.platform.OperatingSystem;
import org.caltatia.hmcl.util.versioning.VersionNumber;
import org.jetbrains.annotations.Nullable;

/** A Java installation found on this machine. */
public final class JavaRuntime {
    /**
     * Folders under each Program Files root whose subfolders are taken as candidate Java homes on
     * Windows.
     */
    private static final List<String> WINDOWS_VENDOR_DIRS = List.of(
            "Java", "Eclipse Adoptium", "Eclipse Foundation", "Microsoft", "Zulu", "BellSoft", "Amazon Corretto");

    private final Path home;
    private final String version;
    private final Bits bits;

    JavaRuntime(Path home, String version, Bits bits) {
        this.home = home;
        this.version = version;
        this.bits = bits;
    }

    /** The major version: 8 for "1.8.0_392", 25 for "25.0.1". */
    public int getParsedVersion() {
        return parseMajor(version);
    }

    public Bits getBits() {
        return bits;
    }

    /** The java executable in bin/. */
    public Path getBinary() {
        return binary(home);
    }

    private static Path binary(Path home) {
        return home.resolve("bin").resolve(OperatingSystem.CURRENT_OS == OperatingSystem.WINDOWS ? "java.exe" : "java");
    }

    /**
     * Splits on runs of non-digits. "1.8.0_392" gives 1, 8, 0, 392, and because the first part is
     * 1, the second part, 8, is the major. "25.0.1" gives 25. An empty first part, as from a
     * leading letter, yields 0.
     */
    private static int parseMajor(String version) {
        String[] parts = version.split("[^0-9]+");
        int first = parts.length == 0 || parts[0].isEmpty() ? 0 : Integer.parseInt(parts[0]);
        return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
    }

    /** The Java runtimes installed on this machine, newest first. */
    public static List<JavaRuntime> getInstalled() {
        // Keyed by real path, so a JAVA_HOME that links to a folder under /usr/lib/jvm is read
        // once, and insertion order keeps the first home seen.
        Map<Path, JavaRuntime> found = new LinkedHashMap<>();
        List<Path> homes = new ArrayList<>();
        homes.add(Path.of(System.getProperty("java.home")));
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) homes.add(Path.of(javaHome));
        switch (OperatingSystem.CURRENT_OS) {
            case LINUX -> homes.addAll(children(Path.of("/usr/lib/jvm")));
            // On macOS the home lies in Contents/Home inside each bundle folder.
            case MACOS -> children(Path.of("/Library/Java/JavaVirtualMachines"))
                    .forEach(dir -> homes.add(dir.resolve("Contents/Home")));
            case WINDOWS -> {
                for (String env : List.of("ProgramFiles", "ProgramFiles(x86)", "ProgramW6432")) {
                    String programFiles = System.getenv(env);
                    if (programFiles == null) continue;
                    for (String vendor : WINDOWS_VENDOR_DIRS) homes.addAll(children(Path.of(programFiles, vendor)));
                }
            }
            default -> {
            }
        }
        for (Path home : homes) {
            try {
                // toRealPath throws for a path that does not exist, which the catch below treats
                // as no installation.
                Path real = home.toRealPath();
                if (!found.containsKey(real)) {
                    JavaRuntime runtime = read(real);
                    if (runtime != null) found.put(real, runtime);
                }
            } catch (IOException | RuntimeException e) {
                // missing or unreadable: not a Java installation
            }
        }
        List<JavaRuntime> result = new ArrayList<>(found.values());
        // Compares the raw version strings with VersionNumber.compare, reversed so the highest
        // comes first.
        result.sort(Comparator.comparing((JavaRuntime java) -> java.version, VersionNumber::compare).reversed());
        return result;
    }

    /** The newest 64-bit runtime of at least the given major version, or null. */
    public static @Nullable JavaRuntime findSuitable(int minMajor) {
        for (JavaRuntime java : getInstalled()) {
            // Returns the first match, which is the newest because getInstalled is sorted that
            // way.
            if (java.getParsedVersion() >= minMajor && java.getBits() == Bits.BIT_64) return java;
        }
        return null;
    }

    /** The runtime at `home`, from its release file; null without bin/java or a release file. */
    private static @Nullable JavaRuntime read(Path home) throws IOException {
        Path release = home.resolve("release");
        if (!Files.isRegularFile(binary(home)) || !Files.isRegularFile(release)) return null;
        Properties properties = new Properties();
        try (var reader = Files.newBufferedReader(release)) {
            properties.load(reader);
        }
        String version = unquote(properties.getProperty("JAVA_VERSION"));
        if (version.isEmpty()) return null;
        Architecture arch = Architecture.parse(unquote(properties.getProperty("OS_ARCH")));
        // An OS_ARCH that is absent or not recognised falls back to the bitness of the system's
        // own architecture.
        Bits bits = arch == Architecture.UNKNOWN ? Architecture.SYSTEM_ARCH.getBits() : arch.getBits();
        return new JavaRuntime(home, version, bits);
    }

    private static String unquote(@Nullable String value) {
        if (value == null) return "";
        value = value.trim();
        // Strips one pair of surrounding double quotes after trimming, so JAVA_VERSION="17.0.2"
        // yields 17.0.2. A missing property becomes empty.
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    private static List<Path> children(Path dir) {
        List<Path> children = new ArrayList<>();
        if (!Files.isDirectory(dir)) return children;
        // Only subfolders are listed. A missing folder gives an empty list, and a listing error is
        // logged while keeping whatever was read before it.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, Files::isDirectory)) {
            stream.forEach(children::add);
        } catch (IOException e) {
            Logger.LOG.warning("Unable to list " + dir, e);
        }
        return children;
    }
}
