package org.caltatia.hmcl.upgrade;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.caltatia.hmcl.forgepath.ForgepathSingleInstance;
import org.caltatia.hmcl.util.io.JarUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/** Installs a downloaded launcher build and relaunches into it. */
public final class UpdateHandler {
    private UpdateHandler() {
    }

    /** Another launcher appeared before the handover; nothing was changed. */
    public static final class OtherLaunchersRunningException extends Exception {
        public OtherLaunchersRunningException() {
            super("Other launchers are running");
        }
    }

    /**
     * Deletes the launcher's temporary update jars in {@code tmpDir} last modified more than
     * {@code maxAgeMillis} before {@code nowMillis}, except {@code keep} and {@code alsoKeep}.
     */
    public static void cleanTempJars(Path tmpDir, long maxAgeMillis, long nowMillis,
                                     @Nullable Path keep, List<Path> alsoKeep) {
        // Copied so that adding keep leaves the caller's list unchanged. A null keep is simply not
        // added.
        List<Path> kept = new ArrayList<>(alsoKeep);
        if (keep != null) kept.add(keep);
        // The braces make one glob match both prefixes, such as "forgepath-update-2.jar" and
        // "forgepath-test-update-x.jar". Only names directly in tmpDir are listed.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(tmpDir, "forgepath-{update,test-update}-*.jar")) {
            for (Path jar : jars) {
                try {
                    // A jar exactly maxAgeMillis old is kept, because the age test is <=. A
                    // failure on one jar is logged and the loop goes on to the next.
                    if (!Files.isRegularFile(jar) || isKept(jar, kept)
                            || nowMillis - Files.getLastModifiedTime(jar).toMillis() <= maxAgeMillis) continue;
                    Files.delete(jar);
                    Logger.LOG.info("Deleted old launcher update jar " + jar);
                } catch (IOException e) {
                    Logger.LOG.warning("Cannot delete " + jar, e);
                }
            }
        } catch (IOException e) {
            Logger.LOG.warning("Cannot list " + tmpDir, e);
        }
    }

    private static boolean isKept(Path jar, List<Path> kept) throws IOException {
        for (Path path : kept) {
            // A keep path that no longer exists is skipped, since isSameFile would throw for it.
            // Comparing files rather than names also catches other spellings of the same path.
            if (Files.exists(path) && Files.isSameFile(jar, path)) return true;
        }
        return false;
    }

    /**
     * Starts a new launcher JVM on {@code jar} with this JVM's java binary and its {@code -D}
     * properties; does not wait for it.
     */
    public static void startJava(Path jar) throws IOException {
        // Falls back to java.home's bin/java when the OS does not report this process's command.
        String java = ProcessHandle.current().info().command()
                .orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        List<String> command = new ArrayList<>();
        command.add(java);
        // Only -D system properties carry over. Options such as -Xmx do not.
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("-D")) command.add(argument);
        }
        command.add("-jar");
        command.add(jar.toAbsolutePath().toString());
        Logger.LOG.info("Starting " + command);
        // inheritIO makes the new launcher write to this process's console.
        new ProcessBuilder(command).inheritIO().start();
    }

    /**
     * Installs the verified download {@code jar} over the running launcher jar, hands the
     * single-instance guard to a new launcher started on it and exits this JVM. Returns only by
     * throwing; on a failure before the new launcher starts, the guard is taken back.
     */
    public static void applyDownloadedAndExit(RemoteVersion remote, Path jar) throws OtherLaunchersRunningException, Exception {
        // The download is checked before anything on disk is touched.
        LauncherFileCheck.verify(jar, -1, false);
        Path target = JarUtils.thisJarPath();
        if (target == null) {
            throw new IOException("Failed to find current launcher location");
        }
        // Other launchers run from the same jar: it must not change under them.
        if (ForgepathSingleInstance.othersRunning()) {
            throw new OtherLaunchersRunningException();
        }
        // Size and exe state are taken before the replace, so the written copy can be checked
        // against them.
        long size = Files.size(jar);
        boolean exe = LauncherFileCheck.isExe(target);
        Logger.LOG.info("Installing launcher update " + remote + " over " + target);
        SafeFileReplace.replace(target,
                tmp -> Files.copy(jar, tmp, StandardCopyOption.REPLACE_EXISTING),
                tmp -> LauncherFileCheck.verify(tmp, size, exe),
                5, 1000);
        // The guard is handed off before the new launcher starts, so that launcher can take it. If
        // the start fails, the guard is taken back.
        ForgepathSingleInstance.handOff();
        try {
            startJava(target);
        } catch (IOException | RuntimeException e) {
            ForgepathSingleInstance.reclaim();
            throw e;
        }
        try {
            // The download is deleted only once the new launcher has started. Failing to delete it
            // is only logged, because the update is already installed.
            Files.deleteIfExists(jar);
        } catch (IOException e) {
            Logger.LOG.warning("Cannot delete " + jar, e);
        }
        Logger.LOG.info("Launcher update " + remote.version() + " installed, exiting");
        // Ends this JVM, so the method never returns normally.
        System.exit(0);
    }
}
