package org.caltatia.hmcl.game;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.forgepath.ForgepathPlayState;
import org.caltatia.hmcl.modpack.ModpackConfiguration;
import org.caltatia.hmcl.modpack.server.ServerModpackManifest;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.setting.JavaVersionType;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.task.TaskListener;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FxThread;
import org.caltatia.hmcl.util.DigestUtils;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The launch flow with a tiny compiled game; needs a display (xvfb-run). */
class LauncherHelperTest {
    /** Exits 0 only when the hooks ran before it; the instance "Crash" dies like a game out of memory. */
    private static final String GAME = """
            import java.nio.file.*;
            public class Game {
                public static void main(String[] args) throws Exception {
                    System.out.println("[Render thread/INFO]: Backend library: LWJGL version 3.3.3");
                    if (args[0].equals("Crash")) {
                        System.out.println("java.lang.OutOfMemoryError: Java heap space");
                        System.exit(1);
                    }
                    boolean hooked = !Files.exists(Path.of("config/broken.json"))
                            && Files.readString(Path.of("options.txt")).contains("menuBackgroundBlurriness:0");
                    System.exit(hooked ? 0 : 3);
                }
            }
            """;

    @TempDir
    static Path base;
    private static HMCLGameRepository repository;
    private static HttpServer server;
    private static byte[] gameJar;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("forgepath.gate.url", "off");
        System.setProperty("forgepath.routes", base.resolve("no-routes.json").toUri().toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] manifest = ("{\"fileApi\":\"" + url() + "\",\"files\":[{\"path\":\"mods/a.jar\",\"hash\":\""
                + sha1("expected") + "\"}]}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            // The pack file is served damaged.
            byte[] body = exchange.getRequestURI().getPath().equals("/server-manifest.json") ? manifest
                    : "damaged".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        gameJar = compileGame();
        repository = new HMCLGameRepository(base);
        FxThread.run(() -> {
            Controllers.initialize(new Stage());
            Account account = Accounts.FACTORY_OFFLINE.create("Tester", UUID.nameUUIDFromBytes("tester".getBytes()));
            Accounts.getAccounts().add(account);
            Accounts.selectedAccountProperty().set(account);
        });
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void stagesRunInOrderAndTheHooksBeforeTheGame() throws Exception {
        HMCLGameInstance instance = install("Order");
        Path run = instance.getRunDirectory();
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/broken.json"), "{\0}");
        Files.writeString(run.resolve("options.txt"), "lang:en_us\n");
        List<String> stages = new ArrayList<>();

        launch(instance, new TaskListener() {
            @Override
            public void onRunning(Task<?> task) {
                String stage = task.getInheritedStage();
                synchronized (stages) {
                    if (stage != null && stage.startsWith("launch.state.") && !stages.contains(stage)) stages.add(stage);
                }
            }
        });
        ForgepathPlayState.Session session = awaitSession();

        assertEquals(List.of("launch.state.java", "launch.state.dependencies", "launch.state.logging_in",
                "launch.state.waiting_launching"), stages);
        assertTrue(session.normal(), "the game saw the hooks' work only if it exited 0");
    }

    @Test
    void abnormalExitIsDiagnosedAndShowsTheCrashDialog() throws Exception {
        launch(install("Crash"), new TaskListener() { });
        ForgepathPlayState.Session session = awaitSession();

        assertFalse(session.normal());
        assertEquals(i18n("forgepath.crash.reason.out_of_memory"), session.reason());
        await(() -> shownLabel(i18n("forgepath.crash.title")) != null);
        FxThread.run(() -> ((ButtonBase) shownLabel(i18n("forgepath.crash.close"))).fire());
    }

    @Test
    void noSuitableJavaAbortsAfterTheGuideWithoutAProcess() throws Exception {
        HMCLGameInstance instance = install("NoJava");
        instance.getSettings().javaTypeProperty().setValue(JavaVersionType.CUSTOM);
        instance.getSettings().javaDirProperty().setValue(base.resolve("no-java").toString());

        TaskExecutor executor = launch(instance, new TaskListener() { });
        await(() -> lastAccept() != null);
        FxThread.run(() -> lastAccept().fire());
        awaitIdle();

        assertInstanceOf(CancellationException.class, executor.getException());
        assertEquals(0, LauncherHelper.countMangedProcesses());
        assertNull(FxThread.call(() -> ForgepathPlayState.lastSessionProperty().get()));
        assertNull(FxThread.call(() -> shownLabel(i18n("forgepath.launch.failed"))), "a cancel shows no error");
    }

    @Test
    void failingSyncAbortsWithTheReadableError() throws Exception {
        HMCLGameInstance instance = install("Sync");
        Files.writeString(instance.getModpackConfigurationFile(), JsonUtils.GSON.toJson(new ModpackConfiguration<>(
                new ServerModpackManifest("", "", "1", "", url(), List.of(), List.of()), "Server", "pack", "1")));

        launch(instance, new TaskListener() { });
        awaitIdle();

        assertEquals(0, LauncherHelper.countMangedProcesses());
        String readable = i18n("forgepath.sync.checksum_mismatch", "a.jar");
        await(() -> shownLabel(readable) != null);
        FxThread.run(() -> lastAccept().fire());
    }

    // ---- helpers ----

    private static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String sha1(String text) throws Exception {
        Path file = Files.writeString(base.resolve("sha1-input"), text);
        return DigestUtils.digestToString("SHA-1", file);
    }

    private static byte[] compileGame() throws Exception {
        Path src = Files.createDirectories(base.resolve("game-src"));
        Files.writeString(src.resolve("Game.java"), GAME);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "17", "-d", src.toString(), src.resolve("Game.java").toString()));
        Path jar = base.resolve("game.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Game.class"));
            out.write(Files.readAllBytes(src.resolve("Game.class")));
        }
        return Files.readAllBytes(jar);
    }

    /** An isolated instance running Game from its client jar, with the instance name as the only game argument. */
    private static HMCLGameInstance install(String name) throws Exception {
        GameInstanceID id = new GameInstanceID(name);
        GameInstanceManifest manifest = new GameInstanceManifest(name, "Game",
                new GameInstanceManifest.Artifact(url() + "/unused.jar", "unused", gameJar.length),
                List.of(), List.of(), List.of("${version_name}"), List.of(), true);
        JsonUtils.writeToJsonFile(repository.getLayout().getInstanceManifestFile(id), manifest);
        Files.write(repository.getLayout().getClientJar(id), gameJar);
        repository.refresh();
        return repository.findInstance(id);
    }

    private static TaskExecutor launch(HMCLGameInstance instance, TaskListener listener) throws Exception {
        return FxThread.call(() -> {
            TaskExecutor executor = new LauncherHelper(instance).prepare();
            executor.addTaskListener(listener);
            executor.start();
            return executor;
        });
    }

    private static ForgepathPlayState.Session awaitSession() throws Exception {
        await(() -> ForgepathPlayState.lastSessionProperty().get() != null);
        return FxThread.call(() -> ForgepathPlayState.lastSessionProperty().get());
    }

    private static void awaitIdle() throws Exception {
        await(() -> ForgepathPlayState.phaseProperty().get() == ForgepathPlayState.Phase.IDLE);
    }

    /** Waits up to 60 s for a condition checked on the FX thread. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (FxThread.call(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** The last node in the shown dialogs that matches. */
    private static Node find(Predicate<Node> predicate) {
        List<Node> nodes = new ArrayList<>();
        collect(Controllers.getDecorator().getDialogContainer(), nodes);
        Node last = null;
        for (Node node : nodes) {
            if (predicate.test(node)) last = node;
        }
        return last;
    }

    private static void collect(Node node, List<Node> out) {
        out.add(node);
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) collect(child, out);
        }
    }

    private static Node shownLabel(String text) {
        return find(node -> node instanceof Labeled labeled && text.equals(labeled.getText()));
    }

    private static ButtonBase lastAccept() {
        return (ButtonBase) find(node -> node instanceof ButtonBase && node.getStyleClass().contains("dialog-accept"));
    }
}
