/*
 * Drives ForgepathMenuKeysPage for one instance and checks both the texts it shows and the
 * config/forgepath_menukeys.json file it saves. Each test seeds the file, builds the page inside a
 * Scene on the JavaFX thread, then fires buttons and key presses and searches the node tree for a
 * text. The assertions fix the modifier bits as Shift 1, Ctrl 2 and Alt 4, and show that only
 * bound rows are saved.
 */
package org.caltatia.hmcl.forgepath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.caltatia.hmcl.game.DefaultGameRepositoryDraft;
import org.caltatia.hmcl.game.GameInstanceManifest;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.ui.FxThread;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;
import static org.junit.jupiter.api.Assertions.*;

class ForgepathMenuKeysPageTest {
    @TempDir
    Path dir;
    private HMCLGameInstance instance;
    private Path file;

    @BeforeEach
    void instance() throws Exception {
        HMCLGameRepository repository = new HMCLGameRepository(dir);
        DefaultGameRepositoryDraft draft = repository.openDraft();
        draft.putInstance(ForgepathBootstrap.INSTANCE_ID, new GameInstanceManifest("Forgepath", null, null,
                List.of(), List.of(), List.of(), List.of(), true));
        draft.commit();
        instance = repository.findInstance(ForgepathBootstrap.INSTANCE_ID);
        file = instance.getRunDirectory().resolve("config/forgepath_menukeys.json");
    }

    @Test
    void storedBindsReadMaskedAndRewrittenWithoutUnboundOnes() throws Exception {
        // The second entry has an empty key, so it is unbound and is dropped when the page saves.
        write("{\"screen\":\"quest\",\"key\":\"key.keyboard.g\",\"mods\":13},{\"screen\":\"mail\",\"key\":\"\"}");
        Parent page = page();
        assertNotNull(find(page, "Shift + Alt + G"));   // 13 & 7 = Shift | Alt
        click(page, i18n("forgepath.menukeys.add"));     // adds an unbound row and saves

        // Only the quest bind is written back, its mods masked from 13 to 5, and the page reports
        // one saved bind.
        assertEquals("{\"binds\":[{\"screen\":\"quest\",\"key\":\"key.keyboard.g\",\"mods\":5}]}", Files.readString(file));
        assertNotNull(find(page, i18n("forgepath.menukeys.saved", 1)));
    }

    @Test
    void sameKeyAndModifiersAreReportedOnce() throws Exception {
        String ctrlK = "{\"key\":\"key.keyboard.k\",\"mods\":2}";
        // Three Ctrl + K copies yield one duplicate report; plain K with mods 0 differs by its
        // modifiers and is not counted.
        write(ctrlK + "," + ctrlK + "," + ctrlK + ",{\"key\":\"key.keyboard.k\",\"mods\":0}");
        Parent page = page();
        click(page, i18n("forgepath.menukeys.add"));

        assertNotNull(find(page, i18n("forgepath.menukeys.saved_dup", "Ctrl + K")));
    }

    @Test
    void unsupportedKeyKeepsTheCaptureAndTheNextKeyIsBoundWithShiftCtrlAlt() throws Exception {
        Parent page = page();
        click(page, i18n("forgepath.menukeys.add"));
        Button key = click(page, i18n("forgepath.menukeys.unset"));
        // F13 has no supported key name, so the notice appears and the button stays in capture
        // mode.
        press(key, KeyCode.F13, false);
        assertNotNull(find(page, i18n("forgepath.menukeys.unsupported")));
        assertEquals(i18n("forgepath.menukeys.capture"), key.getText());

        // true sets Shift, Ctrl and Alt together, giving mods 1 + 2 + 4 = 7, and the new row is
        // saved with screen menu.
        press(key, KeyCode.K, true);
        assertEquals("Ctrl + Shift + Alt + K", key.getText());
        assertEquals("{\"binds\":[{\"screen\":\"menu\",\"key\":\"key.keyboard.k\",\"mods\":7}]}", Files.readString(file));
    }

    @Test
    void escapeCancelsAndBackspaceUnbinds() throws Exception {
        write("{\"screen\":\"quest\",\"key\":\"key.keyboard.g\",\"mods\":0}");
        Parent page = page();
        // Clicking the bound button starts a capture; Escape ends it and leaves G in place.
        Button key = click(page, "G");
        press(key, KeyCode.ESCAPE, false);
        press(key, KeyCode.H, false);      // the capture has ended: H binds nothing
        assertEquals("G", key.getText());

        click(page, "G");
        // Backspace clears the bind, and since unbound rows are not saved, the file ends up with
        // an empty list.
        press(key, KeyCode.BACK_SPACE, false);
        assertEquals(i18n("forgepath.menukeys.unset"), key.getText());
        assertEquals("{\"binds\":[]}", Files.readString(file));
    }

    private void write(String binds) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"binds\":[" + binds + "]}");
    }

    private Parent page() throws Exception {
        return FxThread.call(() -> {
            ForgepathMenuKeysPage page = new ForgepathMenuKeysPage(instance);
            // Attaching the page to a Scene lets applyCss build the control skins, so their
            // buttons and labels exist for find.
            new Scene(page, 800, 600);
            page.applyCss();
            return page;
        });
    }

    private static Button click(Parent page, String text) throws Exception {
        Button button = (Button) find(page, text);
        FxThread.run(button::fire);
        return button;
    }

    private static void press(Node target, KeyCode code, boolean mods) throws Exception {
        // The three booleans set shift, control and alt down; meta stays false.
        FxThread.run(() -> Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, mods, mods, mods, false)));
    }

    /** The labeled node showing {@code text}, or null. */
    private static Labeled find(Parent root, String text) throws Exception {
        return FxThread.call(() -> {
            // Searches breadth-first after applyCss, so skin-built nodes are included; the first
            // Labeled whose text matches exactly is returned.
            root.applyCss();
            List<Node> todo = new java.util.ArrayList<>(List.of(root));
            while (!todo.isEmpty()) {
                Node n = todo.remove(0);
                if (n instanceof Labeled l && text.equals(l.getText())) return l;
                if (n instanceof Parent p) todo.addAll(p.getChildrenUnmodifiable());
            }
            return null;
        });
    }
}
