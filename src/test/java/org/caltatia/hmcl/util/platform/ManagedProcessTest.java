package org.caltatia.hmcl.util.platform;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.caltatia.hmcl.launch.ProcessListener;
import org.caltatia.hmcl.launch.ProcessListener.ExitType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManagedProcessTest {
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    @Test
    void aJvmThatCannotStartIsAJvmError() throws Exception {
        ManagedProcess process = new ManagedProcess(new ProcessBuilder(JAVA, "-XX:+ForgepathBogusFlag", "-version").start());
        assertEquals(ExitType.JVM_ERROR, exit(process));
        assertTrue(process.getLines().stream().anyMatch(line -> line.contains("ForgepathBogusFlag")));
    }

    @Test
    void stoppedByTheLauncherIsInterrupted() throws Exception {
        ManagedProcess process = new ManagedProcess(new ProcessBuilder(JAVA, "-version").start());
        process.stop();
        assertEquals(ExitType.INTERRUPTED, exit(process));
    }

    private static ExitType exit(ManagedProcess process) throws Exception {
        CompletableFuture<ExitType> exit = new CompletableFuture<>();
        process.start(new ProcessListener() {
            @Override
            public void onLog(String line) {
            }

            @Override
            public void onExit(int exitCode, ExitType exitType) {
                exit.complete(exitType);
            }
        });
        return exit.get(30, TimeUnit.SECONDS);
    }
}
