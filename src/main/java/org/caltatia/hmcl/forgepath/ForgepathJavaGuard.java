package org.caltatia.hmcl.forgepath;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.caltatia.hmcl.java.JavaRuntime;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.Architecture;
import org.caltatia.hmcl.util.platform.Bits;
import org.caltatia.hmcl.util.platform.OperatingSystem;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * The Java check for Forgepath games.
 *
 * <p> A Forgepath game needs <b>64-bit Java 21 or newer</b>. This guard decides whether a
 * Java is acceptable, offers a download of a suitable one, and otherwise shows a dialog
 * guiding the user to install it manually.
 */
@NotNullByDefault
public final class ForgepathJavaGuard {
    /** The minimum Java major version for a Forgepath game. */
    public static final int REQUIRED_MAJOR = 21;

    /**
     * Computed once for the running OS and architecture at class load.
     */
    static final String MANUAL_DOWNLOAD_URL = manualDownloadUrl(OperatingSystem.CURRENT_OS, Architecture.SYSTEM_ARCH);

    private ForgepathJavaGuard() {
    }

    /**
     * The Adoptium manual-download catalogue URL, preselecting the OS and arch the user
     * is actually on so the page offers the right installer.
     */
    static String manualDownloadUrl(OperatingSystem os, Architecture arch) {
        String base = "https://adoptium.net/temurin/releases/?version=" + REQUIRED_MAJOR + "&package=jdk";
        String osParam = switch (os) {
            case WINDOWS -> "windows";
            case MACOS -> "mac";
            case LINUX -> "linux";
            default -> null;
        };
        String archParam = switch (arch) {
            case X86_64 -> "x64";
            case ARM64 -> "aarch64";
            default -> null;
        };

        // An unknown OS gets the unfiltered page. The arch is only added when the OS is known.
        if (osParam == null) {
            return base;
        }

        return base + "&os=" + osParam + (archParam == null ? "" : "&arch=" + archParam);
    }

    /** A short, OS-specific pointer to the installer to pick. */
    static String installerHint(OperatingSystem os, Architecture arch) {
        // Any architecture other than ARM64 is named x64 in the hint.
        String cpu = arch == Architecture.ARM64 ? "aarch64" : "x64";
        return switch (os) {
            case WINDOWS -> I18n.i18n("forgepath.java.installer.windows", cpu);
            case MACOS -> I18n.i18n("forgepath.java.installer.macos", cpu);
            case LINUX -> I18n.i18n("forgepath.java.installer.linux", cpu);
            default -> I18n.i18n("forgepath.java.installer.other");
        };
    }

    /** Whether {@code java -version}'s major is older than {@link #REQUIRED_MAJOR}, pure. */
    public static boolean tooOld(int parsedMajorVersion) {
        return parsedMajorVersion < REQUIRED_MAJOR;
    }

    /** Whether this is a 32-bit install. */
    static boolean is32Bit(Bits bits) {
        return bits == Bits.BIT_32;
    }

    /** Whether a Java is acceptable for a Forgepath game: at least 21 and 64-bit. */
    static boolean acceptable(JavaRuntime java) {
        // Both conditions must hold. A 64-bit Java 17 fails, and so does a 32-bit Java 21.
        return !tooOld(java.getParsedVersion()) && !is32Bit(java.getBits());
    }

    /** Whether a (possibly null) Java cannot run a Forgepath game and must be replaced. */
    public static boolean unusable(@Nullable JavaRuntime java) {
        return java == null || !acceptable(java);
    }

    /**
     * Resolves the Java to use for a Forgepath game. An acceptable Java completes the
     * returned task immediately. A 32-bit Java on a 32-bit system goes straight to the
     * manual guide; otherwise {@code download} is asked for a Java {@link #REQUIRED_MAJOR},
     * and if that fails or yields an unacceptable Java the manual guide is shown. Closing
     * the guide fails the task with a {@link CancellationException}.
     *
     * @param download starts the download of the required Java and yields its {@link JavaRuntime}
     */
    public static Task<JavaRuntime> require(@Nullable JavaRuntime current,
                                             Supplier<CompletableFuture<JavaRuntime>> download) {
        // An acceptable Java never shows a dialog and never starts a download.
        if (current != null && acceptable(current)) {
            return Task.completed(current);
        }
        CompletableFuture<JavaRuntime> result = new CompletableFuture<>();
        Runnable manual = () -> {
            // The task is only ever failed through the guide's OK button. If the dialog is never
            // closed, the task never completes.
            showGuide(current, () -> result.completeExceptionally(
                    new CancellationException("64-bit Java " + REQUIRED_MAJOR + " required")));
        };

        // A 32-bit Java on a 32-bit system cannot be fixed by downloading, so the download
        // is skipped and the guide shows 32-bit-aware advice instead.
        if (current != null && is32Bit(current.getBits())
                && is32Bit(Architecture.SYSTEM_ARCH.getBits())) {
            Logger.LOG.warning("Forgepath: 32-bit Java " + current.getParsedVersion()
                    + " on a 32-bit system, showing the guide");
            manual.run();
            return Task.fromCompletableFuture(result);
        }

        // 0 stands for "no Java" in the log. showInstallGuide takes the same convention.
        int foundMajor = current == null ? 0 : current.getParsedVersion();
        Logger.LOG.warning("Forgepath: Java " + foundMajor + " ("
                + (current == null ? "none" : current.getBinary() + ", " + current.getBits())
                + ") is older than " + REQUIRED_MAJOR + " or 32-bit, offering the Java "
                + REQUIRED_MAJOR + " download");
        // May complete on any thread, and the guide is then shown from that thread. A download
        // that yields another 32-bit or old Java still leads to the guide for the original Java,
        // not the downloaded one.
        download.get().whenComplete((downloaded, error) -> {
            if (error == null && downloaded != null && acceptable(downloaded)) {
                result.complete(downloaded);
            } else {
                manual.run();
            }
        });
        return Task.fromCompletableFuture(result);
    }

    /**
     * Shows the guide for an unacceptable Java. A 32-bit Java gets the 32-bit guide;
     * any other (too old, or absent) gets the install guide, naming the version found
     * when there was one.
     *
     * @param java the unacceptable runtime (or {@code null}).
     */
    public static void showGuide(@Nullable JavaRuntime java, Runnable onClose) {
        // Bitness is checked first, so a 32-bit Java of any version gets the 32-bit guide rather
        // than the version message.
        if (java != null && is32Bit(java.getBits())) {
            show32BitGuide(onClose);
        } else {
            showInstallGuide(java == null ? 0 : java.getParsedVersion(), onClose);
        }
    }

    /**
     * The 32-bit Java guide; on a 32-bit system it also recommends a 64-bit OS.
     */
    public static void show32BitGuide(Runnable onClose) {
        String body = I18n.i18n("forgepath.java.bit32.body", REQUIRED_MAJOR,
                installerHint(OperatingSystem.CURRENT_OS, Architecture.SYSTEM_ARCH));
        if (is32Bit(Architecture.SYSTEM_ARCH.getBits())) {
            body += "\n\n" + I18n.i18n("forgepath.java.bit32.os_hint");
        }
        Controllers.dialog(new MessageDialogPane.Builder(
                        body,
                        I18n.i18n("forgepath.java.bit32.title"),
                        MessageDialogPane.MessageType.WARNING)
                .addHyperLink(I18n.i18n("forgepath.java.bit32.download", REQUIRED_MAJOR), MANUAL_DOWNLOAD_URL)
                .ok(onClose)
                .build());
    }

    /**
     * The Java install guide, its download link pointing at the Adoptium page for the
     * required major, for both the too-old and the missing case.
     *
     * @param foundMajor the major version found, or {@code 0} when none was found.
     */
    public static void showInstallGuide(int foundMajor, Runnable onClose) {
        // With no version found, the "found" fragment is empty, so the body does not name a
        // version.
        String found = foundMajor > 0 ? I18n.i18n("forgepath.java.found", foundMajor) : "";
        Controllers.dialog(new MessageDialogPane.Builder(
                        I18n.i18n("forgepath.java.body", REQUIRED_MAJOR, found,
                                installerHint(OperatingSystem.CURRENT_OS, Architecture.SYSTEM_ARCH)),
                        I18n.i18n("forgepath.java.title", REQUIRED_MAJOR),
                        MessageDialogPane.MessageType.WARNING)
                .addHyperLink(I18n.i18n("forgepath.java.download", REQUIRED_MAJOR), MANUAL_DOWNLOAD_URL)
                .ok(onClose)
                .build());
    }
}
