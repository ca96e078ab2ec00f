/*
 * Lets the user bind a keyboard key or an extra mouse button, with optional Shift, Ctrl and Alt,
 * to a screen id, and stores the binds as JSON in the instance's config folder. The constructor
 * loads the file into the bind list before building the UI, so the first rebuild shows what was
 * saved. Every edit (add, clear, remove, page change, capture) changes the shared Bind objects or
 * list and then calls save, which rewrites the whole file and shows the result in the status
 * label. Without an instance the file path is null, so load and save do nothing and the status
 * explains why.
 */
package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

@NotNullByDefault
public final class ForgepathMenuKeysPage extends ForgepathPage {

    /**
     * Bit flags stored in the JSON "mods" field; Ctrl+Shift is 1 | 2 = 3, and load masks with 7 to
     * keep only these three bits.
     */
    private static final int SHIFT = 1, CTRL = 1 << 1, ALT = 1 << 2;

    /**
     * Null when there is no instance; load and save check this and return early.
     */
    private final @Nullable Path file;
    /**
     * Binds in display order, shared by the row controls and save; entries with an empty key are
     * shown but never written.
     */
    private final List<Bind> binds = new ArrayList<>();
    private final VBox rows = new VBox(8);
    private final Label status = new Label();

    /** Localized name for a screen id ("forgepath.menukeys.page.<id>"); unknown ids fall back to the raw id. */
    static String pageName(String id) {
        return PAGES.contains(id) ? I18n.i18n("forgepath.menukeys.page." + id) : id;
    }

    public ForgepathMenuKeysPage(@Nullable HMCLGameInstance instance) {
        super(I18n.i18n("forgepath.settings.menukeys"), ForgepathRail.Tab.SETTINGS);
        // Resolves to <run directory>/config/forgepath_menukeys.json.
        this.file = instance != null ? instance.getRunDirectory().resolve("config").resolve("forgepath_menukeys.json") : null;
        load();

        Label title = new Label(I18n.i18n("forgepath.settings.menukeys"));
        title.getStyleClass().add("fp-page-title");

        Label intro = new Label(I18n.i18n("forgepath.menukeys.intro"));
        intro.getStyleClass().add("fp-muted");
        intro.setWrapText(true);

        status.getStyleClass().add("fp-muted");
        status.setWrapText(true);

        Button addButton = ForgepathSettingsPage.button(I18n.i18n("forgepath.menukeys.add"), () -> {
            Bind b = new Bind();
            // The new bind has an empty key, so save skips it until a key is captured; the file is
            // still rewritten.
            b.screen = nextUnusedScreen();
            binds.add(b);
            rebuild();
            save();
        });
        Button clear = ForgepathSettingsPage.button(I18n.i18n("forgepath.menukeys.clear"), () -> {
            // Writes a file with an empty "binds" array rather than deleting it.
            binds.clear(); rebuild(); save();
        });
        HBox actions = new HBox(10, addButton, clear);
        rebuild();

        VBox card = ForgepathSettingsPage.card(I18n.i18n("forgepath.menukeys.mine"), rows,
                actions, status);

        Label hint = new Label(I18n.i18n("forgepath.menukeys.hint"));
        hint.getStyleClass().add("fp-muted");
        hint.setWrapText(true);

        VBox content = new VBox(14, title, intro, card, hint);
        content.setPadding(new Insets(22, 28, 22, 28));
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        FXUtils.smoothScrolling(scroll);
        setBody(scroll);

        // Stays visible because save returns before touching the status when file is null.
        if (file == null) {
            status.setText(I18n.i18n("forgepath.menukeys.no_instance"));
        }
    }

    /** First page with no bind yet, or "menu" when every page is taken. */
    private String nextUnusedScreen() {
        // Because "menu" is first in PAGES, the first bind gets "menu"; with binds on "menu" and
        // "inventory" the next one gets "storage".
        for (String id : PAGES) {
            boolean used = false;
            for (Bind b : binds) used |= b.screen.equals(id);
            if (!used) return id;
        }
        return "menu";
    }

    private void rebuild() {
        rows.getChildren().clear();
        if (binds.isEmpty()) {
            Label empty = new Label(I18n.i18n("forgepath.menukeys.empty"));
            empty.getStyleClass().add("fp-muted");
            rows.getChildren().add(empty);
            return;
        }
        for (Bind b : binds) rows.getChildren().add(rowFor(b));
    }

    private Node rowFor(Bind b) {
        ComboBox<String> page = new ComboBox<>();
        page.getItems().addAll(PAGES);
        page.setConverter(new StringConverter<>() {							// combo shows the localized name, not the raw id
            public String toString(@Nullable String id) { return id == null ? "" : pageName(id); }
            public String fromString(@Nullable String s) { return s == null ? "" : s; }
        });
        // An id from the file that is not in PAGES is shown as "menu", but b.screen keeps the
        // unknown id until the user picks a page, because the listener is added only afterwards.
        page.setValue(PAGES.contains(b.screen) ? b.screen : "menu");
        page.setPrefWidth(190);
        // Added after setValue so that filling the combo does not trigger a save.
        page.valueProperty().addListener((o, oldV, newV) -> { if (newV != null) { b.screen = newV; save(); } });

        Button key = new Button(describe(b));
        key.getStyleClass().setAll("fp-btn");
        key.setPrefWidth(190);
        key.setOnAction(e -> capture(b, key));

        // Bind does not override equals, so remove deletes this exact object even if another bind
        // has the same screen and key.
        Button remove = ForgepathSettingsPage.button("\u2715", () -> {
            binds.remove(b); rebuild(); save();
        });

        HBox row = new HBox(12, page, key, remove);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Takes the next key or extra mouse button as the bind (Esc cancels, Backspace clears). */
    private void capture(Bind b, Button button) {
        button.setText(I18n.i18n("forgepath.menukeys.capture"));
        button.requestFocus();
        // the arrays let finish() remove filters that are created after it
        @SuppressWarnings("unchecked") EventHandler<KeyEvent>[] keyFilter = new EventHandler[1];
        @SuppressWarnings("unchecked") EventHandler<MouseEvent>[] mouseFilter = new EventHandler[1];
        Runnable finish = () -> {
            // Every way out of a capture goes through finish, which unhooks both scene filters and
            // restores the button label.
            button.getScene().removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter[0]);
            button.getScene().removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter[0]);
            button.setText(describe(b));
        };
        keyFilter[0] = ev -> {
            ev.consume();   // keeps the key from reaching other controls
            KeyCode code = ev.getCode();
            // A lone modifier press keeps the capture open; its state is read from the event of
            // the main key instead.
            if (code == KeyCode.SHIFT || code == KeyCode.CONTROL
                    || code == KeyCode.ALT || code == KeyCode.ALT_GRAPH
                    || code == KeyCode.META || code == KeyCode.WINDOWS)
                return;                                                         // wait for the main key
            if (code == KeyCode.ESCAPE) {
                finish.run();
                return;
            }
            if (code == KeyCode.BACK_SPACE) {
                // Clearing empties the key, so the next save leaves this bind out of the file
                // while its row stays.
                b.key = ""; b.mods = 0; finish.run(); save();
                return;
            }
            String name = minecraftKey(code);
            // The filters stay installed, so the user can press another key.
            if (name == null) {
                status.setText(I18n.i18n("forgepath.menukeys.unsupported"));
                return;
            }
            b.key = name;
            // Ctrl+Shift+F gives key "key.keyboard.f" with mods 1 | 2 = 3.
            b.mods = (ev.isShiftDown() ? SHIFT : 0) | (ev.isControlDown() ? CTRL : 0) | (ev.isAltDown() ? ALT : 0);
            finish.run(); save();
        };
        // only the extra mouse buttons can be bound; any other click ends the capture
        mouseFilter[0] = ev -> {
            if (ev.getTarget() == button) return;                               // the capturing click itself
            String name = ev.getButton() == MouseButton.MIDDLE ? "key.mouse.middle"
                    : ev.getButton() == MouseButton.BACK ? "key.mouse.4"
                    : ev.getButton() == MouseButton.FORWARD ? "key.mouse.5" : null;
            if (name == null) {
                finish.run();   // non-bindable mouse button: abort instead of stranding the capture
                return;
            }
            // Only bindable buttons are consumed; any other click ends the capture and then
            // reaches its target normally.
            ev.consume();
            b.key = name;
            b.mods = (ev.isShiftDown() ? SHIFT : 0) | (ev.isControlDown() ? CTRL : 0) | (ev.isAltDown() ? ALT : 0);
            finish.run(); save();
        };
        // Filters on the scene see the press before any node's handlers, so the key is caught
        // wherever focus is.
        button.getScene().addEventFilter(KeyEvent.KEY_PRESSED, keyFilter[0]);
        button.getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter[0]);
    }

    /**
     * Builds the button label; modifiers always appear in the order Ctrl, Shift, Alt, whatever the
     * bit order. With mods 3 and "key.keyboard.page.up" it returns "Ctrl + Shift + page up", and
     * "key.keyboard.f" becomes "F".
     */
    private static String describe(Bind b) {
        if (b.key.isEmpty()) return I18n.i18n("forgepath.menukeys.unset");
        StringBuilder sb = new StringBuilder();
        if ((b.mods & CTRL) != 0) sb.append("Ctrl + ");
        if ((b.mods & SHIFT) != 0) sb.append("Shift + ");
        if ((b.mods & ALT) != 0) sb.append("Alt + ");
        String k = b.key;
        if (k.startsWith("key.keyboard.")) k = k.substring("key.keyboard.".length());
        else if (k.startsWith("key.mouse.")) {
            // Mouse numbers other than 4 and 5 go into the mouse_other message as the raw suffix.
            k = switch (k.substring("key.mouse.".length())) {
                case "middle" -> I18n.i18n("forgepath.menukeys.mouse_middle");
                case "4" -> I18n.i18n("forgepath.menukeys.mouse_back");
                case "5" -> I18n.i18n("forgepath.menukeys.mouse_forward");
                default -> I18n.i18n("forgepath.menukeys.mouse_other", k.substring("key.mouse.".length()));
            };
        }
        // Single characters are upper-cased; for longer names "keypad." becomes the localized
        // keypad word and each remaining dot a space, so "keypad.7" reads as that word followed by
        // 7.
        return sb.append(k.length() == 1 ? k.toUpperCase()
                : k.replace("keypad.", I18n.i18n("forgepath.menukeys.keypad") + " ").replace('.', ' ')).toString();
    }

    /** The Minecraft keybind name for a JavaFX key, or null for keys we can't express. */
    static @Nullable String minecraftKey(KeyCode code) {
        String n = code.getName();
        // Letter names are capitals such as "A" and are lowered to "key.keyboard.a".
        if (code.isLetterKey()) return "key.keyboard." + n.toLowerCase();
        // Numpad keys have names such as "Numpad 7", so only the last character is kept, giving
        // "key.keyboard.keypad.7"; top-row digits give "key.keyboard.7".
        if (code.isDigitKey())
            return code.name().startsWith("NUMPAD")
                    ? "key.keyboard.keypad." + n.substring(n.length() - 1)
                    : "key.keyboard." + n;
        // The ordinal range relies on the F1 to F12 constants being consecutive in KeyCode, and it
        // leaves out F13 and above; F5 becomes "key.keyboard.f5".
        if (code.isFunctionKey() && code.ordinal() >= KeyCode.F1.ordinal()
                && code.ordinal() <= KeyCode.F12.ordinal())
            return "key.keyboard." + n.toLowerCase();
        // Any key not listed returns null, which the capture reports as unsupported.
        return switch (code) {
            case SPACE -> "key.keyboard.space";
            case TAB -> "key.keyboard.tab";
            case ENTER -> "key.keyboard.enter";
            case UP -> "key.keyboard.up";
            case DOWN -> "key.keyboard.down";
            case LEFT -> "key.keyboard.left";
            case RIGHT -> "key.keyboard.right";
            case INSERT -> "key.keyboard.insert";
            case DELETE -> "key.keyboard.delete";
            case HOME -> "key.keyboard.home";
            case END -> "key.keyboard.end";
            case PAGE_UP -> "key.keyboard.page.up";
            case PAGE_DOWN -> "key.keyboard.page.down";
            case MINUS -> "key.keyboard.minus";
            case EQUALS -> "key.keyboard.equal";
            case OPEN_BRACKET -> "key.keyboard.left.bracket";
            case CLOSE_BRACKET -> "key.keyboard.right.bracket";
            case SEMICOLON -> "key.keyboard.semicolon";
            case QUOTE -> "key.keyboard.apostrophe";
            case COMMA -> "key.keyboard.comma";
            case PERIOD -> "key.keyboard.period";
            case SLASH -> "key.keyboard.slash";
            case BACK_SLASH -> "key.keyboard.backslash";
            case BACK_QUOTE -> "key.keyboard.grave.accent";
            default -> null;
        };
    }

    private void load() {
        // A missing file leaves the list empty, and the page then shows its empty label.
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A root that is not an object throws; binds read before a bad element stay in the
            // list.
            JsonArray arr = root.getAsJsonObject().getAsJsonArray("binds");
            if (arr == null) return;
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                Bind b = new Bind();
                b.screen = o.has("screen") ? o.get("screen").getAsString() : "menu";
                b.key = o.has("key") ? o.get("key").getAsString() : "";
                // Missing fields fall back to "menu", an empty key and no modifiers.
                b.mods = o.has("mods") ? o.get("mods").getAsInt() & 7 : 0;
                binds.add(b);
            }
        } catch (IOException | RuntimeException e) {
            Logger.LOG.warning("Failed to read forgepath_menukeys.json", e);
        }
    }

    private void save() {
        if (file == null) return;
        try {
            JsonArray arr = new JsonArray();
            List<String> seen = new ArrayList<>();
            List<String> dup = new ArrayList<>();
            for (Bind b : binds) {
                // Unset binds are left out of both the file and the duplicate check.
                if (b.key.isEmpty()) continue;
                JsonObject o = new JsonObject();
                o.addProperty("screen", b.screen);
                o.addProperty("key", b.key);
                o.addProperty("mods", b.mods);
                arr.add(o);
                // The chord ignores the screen, so one chord bound to two screens counts as a
                // duplicate, such as "3|key.keyboard.f" appearing twice; each duplicate is listed
                // once by its label.
                String combo = b.mods + "|" + b.key;
                if (seen.contains(combo) && !dup.contains(describe(b))) dup.add(describe(b));
                seen.add(combo);
            }
            JsonObject root = new JsonObject();
            root.add("binds", arr);
            // Creates the config folder on first save.
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
            // The saved count is the number written, which excludes unset binds.
            status.setText(dup.isEmpty()
                    ? I18n.i18n("forgepath.menukeys.saved", arr.size())
                    : I18n.i18n("forgepath.menukeys.saved_dup", String.join(I18n.i18n("forgepath.list_separator"), dup)));
        } catch (IOException e) {
            Logger.LOG.warning("Failed to write forgepath_menukeys.json", e);
            status.setText(I18n.i18n("forgepath.menukeys.save_failed", e.getMessage()));
        }
    }

    static final List<String> PAGES = Screens.IDS;

    /** Screen ids a bind can open. */
    static final class Screens {
        static final List<String> IDS = List.of(
                "menu", "inventory", "storage", "character", "skills", "proficiency", "rank",
                "quest", "journal", "bestiary", "bugcodex", "errands", "challenge", "season",
                "home", "pass", "wardrobe", "gachahub", "member", "goldmarket", "pets",
                "craftqueue", "dailyevent", "mail", "party", "friends", "guild", "npcguide",
                "specialgather", "promo", "donatecode");
    }

    /**
     * Mutable and shared with the row lambdas, which write screen, key and mods directly.
     */
    private static final class Bind {
        String screen = "menu";
        String key = "";
        int mods;
    }
}
