// Stand-in for the game (Minecraft 1.21.11 client): the launch starts it as the game. It prints the
// lines the launcher looks for, shows a small window titled with the player name until it is closed,
// crashes (exit 1) once when <gameDir>/crash-next exists, and, when <gameDir>/resume-next exists,
// writes config/forgepath_resume.json (as a mod asking for a modpack update would) and exits.
package forgepath.stub;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class Game {
    public static void main(String[] args) throws IOException, InterruptedException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("--")) opts.put(args[i].substring(2), args[++i]);
        }
        Path gameDir = Path.of(opts.getOrDefault("gameDir", ".")).toAbsolutePath();
        String player = opts.getOrDefault("username", "Player");
        System.out.println("[main/INFO]: Setting user: " + player);
        long mods = 0;
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> s = Files.list(modsDir)) {
                // Counts only the .jar files directly inside mods, whereas Fabric Loader's own
                // count also includes built-in entries such as the game, Java and the loader
                // itself.
                mods = s.filter(p -> p.getFileName().toString().endsWith(".jar")).count();
            }
        }
        long modCount = mods;
        System.out.println("[main/INFO]: Loading " + modCount + " mods");
        // A real game takes a few seconds before its window exists.
        Thread.sleep(3000);
        System.out.println("[Render thread/INFO]: Backend library: LWJGL version 3.3.3-stand-in");
        System.out.println("[main/INFO]: Launch ticket: " + (System.getProperty("forgepath.token") != null ? "present" : "none"));

        Path crash = gameDir.resolve("crash-next");
        if (Files.deleteIfExists(crash)) {
            System.err.println("[Render thread/ERROR]: Stand-in crash requested by " + crash);
            System.out.println("---- Minecraft Crash Report ----\n// Stand-in crash\nDescription: Requested by crash-next");
            System.exit(1);
        }
        Path resume = gameDir.resolve("resume-next");
        if (Files.isRegularFile(resume)) {
            String need = Files.readString(resume).strip();
            Files.delete(resume);
            Path out = gameDir.resolve("config").resolve("forgepath_resume.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, "{\"reason\":\"update\",\"needMod\":\"" + need.replace("\"", "") + "\"}");
            System.out.println("[main/INFO]: Modpack update needed (" + need + "), closing to update");
            System.exit(0);
        }
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("[main/WARN]: No display; stopping");
            return;
        }
        int width = parse(opts.get("width"), 640), height = parse(opts.get("height"), 360);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(player + " - Forgepath (game stand-in)");
            JLabel label = new JLabel("<html><center>Game stand-in<br>" + player + "<br>" + modCount
                    + " mods</center></html>", SwingConstants.CENTER);
            label.setFont(label.getFont().deriveFont(Font.BOLD, 20f));
            frame.add(label, BorderLayout.CENTER);
            // The window is capped at 800 by 450 whatever size is passed in, unlike the real game,
            // which opens at the requested width and height.
            frame.setSize(Math.min(width, 800), Math.min(height, 450));
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    System.out.println("[Render thread/INFO]: Stopping!");
                    System.exit(0);
                }
            });
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    private static int parse(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
