/*
 * Shows and edits, as a right-rail card, the resource-pack order stored on the resourcePacks line
 * of the instance's options.txt. Each render re-reads the file, drops the built-in ids and lists
 * the remaining packs in reverse file order, so the file's last entry is drawn on top. These rows
 * sit between a fixed server row above and a vanilla row below. The Up and Down buttons call move,
 * which writes the built-ins first and then the reordered packs, then renders again. Reload only
 * re-renders from disk.
 */
package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/**
 * Right-rail panel that edits the resource-pack order (options.txt
 * {@code resourcePacks}).
 *
 * The shown order is top = highest priority. Up/Down reorder within the
 * manual block; the server block is locked above and Vanilla below.
 */
@NotNullByDefault
final class ForgepathPackOrder extends VBox {

    /** Built-in entries that must keep their place at the bottom. */
    private static final List<String> BUILT_IN = List.of("vanilla", "fabric", "file/fabric");

    /**
     * options.txt in the instance's run directory. Both read and write go straight to this file;
     * no copy is cached between renders.
     */
    private final Path options;
    private final VBox rows = new VBox(6);

    ForgepathPackOrder(HMCLGameInstance instance) {
        super(8);
        getStyleClass().add("fp-card");
        setPrefWidth(300);
        setMinWidth(260);

        options = instance.getRunDirectory().resolve("options.txt");

        Label title = new Label(I18n.i18n("forgepath.packs.active"));
        title.getStyleClass().add("fp-card-title");
        Button reload = new Button(I18n.i18n("forgepath.packs.reload"));
        reload.getStyleClass().add("fp-btn");
        reload.setOnAction(e -> render());
        HBox head = new HBox(title, new Region(), reload);
        HBox.setHgrow(head.getChildren().get(1), Priority.ALWAYS);
        head.setAlignment(Pos.CENTER_LEFT);

        Label foot = new Label(I18n.i18n("forgepath.packs.foot"));
        foot.getStyleClass().add("fp-muted");
        foot.setWrapText(true);

        VBox.setVgrow(rows, Priority.ALWAYS);
        getChildren().setAll(head, rows, foot);
        render();
    }

    private void render() {
        List<String> packs = read();
        // The editable block sits between the locked server folders above and
        // the locked built-ins below; rebuild it from whatever options.txt holds.
        List<String> mine = new ArrayList<>();
        // Built-ins are matched by exact id, so file/fabric is hidden while every other file/ pack
        // stays editable.
        for (String p : packs) {
            if (!BUILT_IN.contains(p)) {
                mine.add(p);
            }
        }

        rows.getChildren().clear();
        // The server row is always drawn and does not come from options.txt. Its server style
        // class is what listItems selects for the reveal animation.
        rows.getChildren().add(row("🔒  " + I18n.i18n("forgepath.packs.server"),
                I18n.i18n("forgepath.packs.server_sub"), true));

        // Example: resourcePacks:["vanilla","file/a.zip","file/b.zip"] gives mine = [file/a.zip,
        // file/b.zip], so b (i = 1) is drawn first and a below it.
        for (int i = mine.size() - 1; i >= 0; i--) { // top of list = highest
            String id = mine.get(i);
            // Copied to an effectively final local so each button's lambda captures its own index.
            int index = i;
            // Up = toward the list top (higher priority); Down = toward bottom.
            HBox r = row("⋮⋮  " + display(id), I18n.i18n("forgepath.packs.mine"), false);
            // Up is disabled on the top row (index size-1) and Down on the bottom row (index 0).
            // In the example, b's Down calls move(mine, 1, 0), which gives [file/b.zip,
            // file/a.zip], so a is then drawn on top.
            Button up = small("▲", index < mine.size() - 1, () -> move(mine, index, index + 1));
            Button down = small("▼", index > 0, () -> move(mine, index, index - 1));
            r.getChildren().addAll(up, down);
            rows.getChildren().add(r);
        }
        // When no editable packs remain, a hint fills the space between the two fixed rows.
        if (mine.isEmpty()) {
            Label empty = new Label(I18n.i18n("forgepath.packs.empty"));
            empty.getStyleClass().add("fp-muted");
            empty.setWrapText(true);
            rows.getChildren().add(empty);
        }

        rows.getChildren().add(row("⬜  " + I18n.i18n("forgepath.packs.vanilla"),
                I18n.i18n("forgepath.packs.bottom"), false));
    }

    /**
     * The server flag only picks the style class. Callers append their buttons after the text
     * column.
     */
    private HBox row(String name, String sub, boolean server) {
        Label n = new Label(name);
        n.getStyleClass().add("fp-pack-name");
        Label s = new Label(sub);
        s.getStyleClass().add("fp-muted");
        VBox text = new VBox(1, n, s);
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox row = new HBox(6, text);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add(server ? "fp-pack-row-server" : "fp-pack-row");
        return row;
    }

    private static Button small(String text, boolean enabled, Runnable action) {
        Button b = new Button(text);
        b.getStyleClass().add("fp-btn");
        b.setDisable(!enabled);
        b.setOnAction(e -> action.run());
        return b;
    }

    /** Strips the {@code file/} prefix and {@code .zip} suffix to show the pack name. */
    private static String display(String id) {
        // Example: file/Faithful.zip is shown as Faithful; an id without the prefix or the suffix
        // is shown unchanged.
        String name = id.startsWith("file/") ? id.substring("file/".length()) : id;
        return name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * from and to index the unreversed mine list, so to = from + 1 moves a pack one row up on
     * screen. The mine passed in is the list captured at the last render.
     */
    private void move(List<String> mine, int from, int to) {
        List<String> next = new ArrayList<>(mine);
        String moved = next.remove(from);
        next.add(to, moved);
        // Reconstruct the whole list: built-ins first (bottom), then our order.
        List<String> all = new ArrayList<>();
        // Built-ins come from a fresh read and keep their relative file order at the start of the
        // list, which is the bottom of the shown order.
        for (String p : read()) {
            if (BUILT_IN.contains(p)) {
                all.add(p);
            }
        }
        all.addAll(next);
        write(all);
        render();
    }

    /**
     * Returns an empty list when the file is missing. On a parse failure it keeps the entries
     * gathered before the failure. Several resourcePacks lines are concatenated in file order.
     */
    private List<String> read() {
        List<String> packs = new ArrayList<>();
        try {
            if (Files.isRegularFile(options)) {
                for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                    if (line.startsWith("resourcePacks:")) {
                        JsonArray array = JsonParser.parseString(line.substring("resourcePacks:".length()))
                                .getAsJsonArray();
                        for (JsonElement e : array) {
                            packs.add(e.getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.LOG.warning("Unable to read resource packs from " + options, e);
        }
        return packs;
    }

    private void write(List<String> packs) {
        try {
            JsonArray array = new JsonArray();
            packs.forEach(array::add);
            // JsonArray's toString gives the compact JSON text that read parses back after the
            // prefix.
            String value = "resourcePacks:" + array;
            List<String> lines = Files.isRegularFile(options)
                    ? new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8))
                    : new ArrayList<>();
            boolean replaced = false;
            // Every resourcePacks line is overwritten, not just the first. The value is appended
            // only if no such line exists, so a missing file becomes a one-line file.
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("resourcePacks:")) {
                    lines.set(i, value);
                    replaced = true;
                }
            }
            if (!replaced) {
                lines.add(value);
            }
            // Rewrites the whole file. The other options.txt lines are carried over from the fresh
            // read above.
            Files.write(options, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.LOG.warning("Unable to write resource pack order to " + options, e);
        }
    }
}
