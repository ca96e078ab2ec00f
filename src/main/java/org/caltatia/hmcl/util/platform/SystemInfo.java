/*
 * Gathers hardware facts through static helpers. Memory comes from /proc/meminfo on Linux, with
 * the JVM's OS bean as the fallback, and display adapters come from an external tool chosen by
 * CURRENT_OS. Tool output passes through run, which captures stdout in a temp file. Adapter names
 * end in cards, which drops blanks and repeats. Most failing sources give a fallback value or null
 * instead of an exception.
 */
package org.caltatia.hmcl.util.platform;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.caltatia.hmcl.util.platform.hardware.GraphicsCard;
import org.caltatia.hmcl.util.platform.hardware.PhysicalMemoryStatus;
import org.jetbrains.annotations.Nullable;

/** Facts about the machine the launcher runs on. */
public final class SystemInfo {
    private static final Path MEMINFO = Path.of("/proc/meminfo");
    private static final Path DRM = Path.of("/sys/class/drm");

    private SystemInfo() {
    }

    /** Total and available physical memory, from /proc/meminfo on Linux, else from the JVM's OS bean. */
    public static PhysicalMemoryStatus getPhysicalMemoryStatus() {
        // The readable check keeps a missing or locked /proc file out of the exception path. On
        // any other OS the bean is used directly.
        if (OperatingSystem.CURRENT_OS == OperatingSystem.LINUX && Files.isReadable(MEMINFO)) {
            try {
                // -1 marks a field not found. A file without MemTotal falls through to the bean,
                // while a missing MemAvailable leaves available at -1, which PhysicalMemoryStatus
                // treats as unknown.
                long total = -1, available = -1;
                for (String line : Files.readAllLines(MEMINFO)) {
                    if (line.startsWith("MemTotal:")) total = meminfoBytes(line);
                    else if (line.startsWith("MemAvailable:")) available = meminfoBytes(line);
                }
                if (total > 0) return new PhysicalMemoryStatus(total, available);
            } catch (IOException | NumberFormatException ignored) {
                // fall back to the OS bean
            }
        }
        // Only the com.sun.management extension of the bean reports sizes, and its free memory is
        // passed as the available amount.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean bean) {
            return new PhysicalMemoryStatus(bean.getTotalMemorySize(), bean.getFreeMemorySize());
        }
        // With neither source, total is 0 and available is -1.
        return new PhysicalMemoryStatus(0, -1);
    }

    /** "MemTotal:       24683244 kB" in bytes. */
    private static long meminfoBytes(String line) {
        // Takes the text after the colon and splits it on whitespace: "MemTotal:       24683244
        // kB" gives ["24683244", "kB"].
        String[] parts = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
        // A kB unit multiplies by 1024, so 24683244 kB is 25275641856 bytes. Without a unit the
        // number is taken as bytes.
        return Long.parseLong(parts[0]) * (parts.length > 1 && parts[1].equalsIgnoreCase("kB") ? 1024 : 1);
    }

    /**
     * The machine's display adapters: on Windows from WMI, on macOS from system_profiler, on Linux
     * from lspci or else /sys/class/drm. null when none of these can be read.
     */
    public static @Nullable List<GraphicsCard> getGraphicsCards() throws IOException, InterruptedException {
        switch (OperatingSystem.CURRENT_OS) {
            case WINDOWS -> {
                // PowerShell prints one adapter name per line. The lines are trimmed so that cards
                // can drop the blank ones.
                List<String> lines = run("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                        "Get-CimInstance Win32_VideoController | ForEach-Object { $_.Name }");
                return lines == null ? null : cards(lines.stream().map(String::trim));
            }
            case MACOS -> {
                // Keeps only the "Chipset Model:" lines of the report, with that label removed.
                List<String> lines = run("system_profiler", "SPDisplaysDataType");
                return lines == null ? null : cards(lines.stream().map(String::trim)
                        .filter(l -> l.startsWith("Chipset Model:"))
                        .map(l -> l.substring("Chipset Model:".length()).trim()));
            }
            case LINUX -> {
                // In machine-readable lspci output, non-display devices map to null and cards
                // drops them. A run that succeeds with no display device still returns an empty
                // list; only a failed run falls back to drmCards.
                List<String> lines = run("lspci", "-mm");
                if (lines != null) return cards(lines.stream().map(SystemInfo::lspciDisplayName));
                return drmCards();
            }
            default -> {
                return null;
            }
        }
    }

    private static List<GraphicsCard> cards(Stream<@Nullable String> names) {
        List<GraphicsCard> cards = new ArrayList<>();
        // distinct keeps the first occurrence in encounter order, so two adapters reporting the
        // same name give one card.
        names.filter(n -> n != null && !n.isEmpty()).distinct().forEach(n -> cards.add(new GraphicsCard(n)));
        return cards;
    }

    /**
     * Captures the text between a pair of double quotes; lspci -mm quotes each field after the
     * slot.
     */
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    /**
     * Vendor and device of an lspci -mm line such as
     * {@code 00:02.0 "VGA compatible controller" "Intel Corporation" "HD Graphics 620" ...}; null for other classes.
     */
    private static @Nullable String lspciDisplayName(String line) {
        Matcher m = QUOTED.matcher(line);
        List<String> fields = new ArrayList<>();
        while (m.find() && fields.size() < 3) fields.add(m.group(1));
        if (fields.size() < 3) return null;
        String type = fields.get(0).toLowerCase(Locale.ROOT);
        // Class names containing vga, 3d or display count as adapters, so "VGA compatible
        // controller" with vendor "X" and device "Y" yields "X Y".
        if (!type.contains("vga") && !type.contains("3d") && !type.contains("display")) return null;
        return fields.get(1) + " " + fields.get(2);
    }

    /** Adapters under /sys/class/drm, named by PCI vendor and device id; null without that folder. */
    private static @Nullable List<GraphicsCard> drmCards() throws IOException {
        if (!Files.isDirectory(DRM)) return null;
        List<String> names = new ArrayList<>();
        try (Stream<Path> entries = Files.list(DRM)) {
            // Only entries named card plus digits count, so connector entries such as
            // card0-HDMI-A-1 fail the match. Sorting is by path text, so card10 comes before
            // card2.
            for (Path card : entries.filter(p -> p.getFileName().toString().matches("card\\d+")).sorted().toList()) {
                Path device = card.resolve("device");
                // A card without readable PCI id files is skipped instead of failing the whole
                // listing.
                if (!Files.isReadable(device.resolve("vendor")) || !Files.isReadable(device.resolve("device"))) continue;
                String vendor = Files.readString(device.resolve("vendor")).trim().toLowerCase(Locale.ROOT);
                String id = Files.readString(device.resolve("device")).trim().toLowerCase(Locale.ROOT);
                // Three known vendor ids get a name; any other is shown as its raw hex id.
                String vendorName = switch (vendor) {
                    case "0x8086" -> "Intel";
                    case "0x10de" -> "NVIDIA";
                    case "0x1002" -> "AMD";
                    default -> "Vendor " + vendor;
                };
                names.add(vendorName + " device " + id);
            }
        }
        return cards(names.stream());
    }

    /** The command's output lines, or null when it cannot be run, fails or takes over 15 s. */
    private static @Nullable List<String> run(String... command) throws IOException, InterruptedException {
        // Output goes to a file instead of a pipe, so a process writing a lot cannot block on a
        // full pipe while waitFor waits.
        Path output = Files.createTempFile("forgepath-sysinfo", ".txt");
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectOutput(output.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Closing stdin gives the child end-of-input at once, so a tool that reads input
            // cannot stall until the timeout.
            process.getOutputStream().close();
            // exitValue is reached only after waitFor returned true. A timeout or a nonzero exit
            // gives null.
            if (!process.waitFor(15, TimeUnit.SECONDS) || process.exitValue() != 0) return null;
            // The captured bytes are decoded in the platform default charset.
            return new String(Files.readAllBytes(output), Charset.defaultCharset()).lines().toList();
        } catch (IOException e) {
            // not installed or not runnable
            return null;
        } finally {
            // Kills a process still running after a timeout; the temp file is then removed
            // whichever way the try block ended.
            if (process != null) process.destroyForcibly();
            Files.deleteIfExists(output);
        }
    }
}
