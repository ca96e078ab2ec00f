/*
 * Tests dialog handling in Controllers, doing every UI action through FxThread.run or
 * FxThread.call. shownDialog reads the instance stored in the dialog container's properties under
 * DialogUtils.PROPERTY_DIALOG_INSTANCE, where null means no dialog is shown. The three tests cover
 * closing by a bubbled close event, an accept action, and a prompt whose handler rejects and then
 * resolves.
 */
package org.caltatia.hmcl.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.FutureCallback;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ControllersTest {

    @BeforeAll
    static void window() throws Exception {
        // Initialized once for the whole class, since every test goes through the same static
        // Controllers.
        FxThread.run(() -> Controllers.initialize(new Stage()));
    }

    private static StackPane dialogs() {
        return Controllers.getDecorator().getDialogContainer();
    }

    private static Object shownDialog() {
        return dialogs().getProperties().get(DialogUtils.PROPERTY_DIALOG_INSTANCE);
    }

    @Test
    void closeEventFromInsideClosesTheDialog() throws Exception {
        List<String> heard = new ArrayList<>();
        Button close = new Button();
        VBox content = new VBox(close);
        // The event is fired from the child button and bubbles up to content, which hears it
        // exactly once before the dialog closes.
        content.addEventHandler(DialogCloseEvent.CLOSE, e -> heard.add("content"));
        close.setOnAction(e -> close.fireEvent(new DialogCloseEvent()));

        FxThread.run(() -> Controllers.dialog(content));
        assertSame(content, FxThread.call(ControllersTest::shownDialog));
        FxThread.run(close::fire);

        assertEquals(List.of("content"), heard);
        assertNull(FxThread.call(ControllersTest::shownDialog));
        // Closing also removes the dialog's node from the container.
        assertTrue(dialogs().getChildren().isEmpty());
    }

    @Test
    void acceptRunsItsActionAndCloses() throws Exception {
        List<String> ran = new ArrayList<>();
        MessageDialogPane pane = FxThread.call(() -> new MessageDialogPane.Builder("text", "title",
                MessageDialogPane.MessageType.INFO)
                .addAction("go", () -> ran.add("go"))
                .addCancel(() -> ran.add("cancel"))
                .build());
        FxThread.run(() -> {
            Controllers.dialog(pane);
            ((Button) pane.lookup(".dialog-accept")).fire();
        });
        assertEquals(List.of("go"), ran);
        assertNull(FxThread.call(ControllersTest::shownDialog));
    }

    @Test
    void promptStaysOpenOnRejectAndClosesOnResolve() throws Exception {
        AtomicReference<FutureCallback.ResultHandler> handler = new AtomicReference<>();
        List<String> inputs = new ArrayList<>();
        FxThread.run(() -> Controllers.prompt("key", (input, h) -> {
            inputs.add(input);
            handler.set(h);
        }));
        VBox prompt = (VBox) FxThread.call(ControllersTest::shownDialog);
        // All in one FX run: type the input, accept, then reject. The handler saw "abc", and after
        // the rejection the same prompt stays shown.
        FxThread.run(() -> {
            ((TextField) prompt.lookup(".text-field")).setText("abc");
            ((Button) prompt.lookup(".dialog-accept")).fire();
            handler.get().reject("bad key");
        });
        assertEquals(List.of("abc"), inputs);
        assertSame(prompt, FxThread.call(ControllersTest::shownDialog));
        // The rejection reason appears in the visible .fp-warn label.
        Label message = (Label) prompt.lookup(".fp-warn");
        assertTrue(message.isVisible());
        assertEquals("bad key", message.getText());

        // Resolving through the same handler closes the prompt.
        FxThread.run(() -> handler.get().resolve());
        assertNull(FxThread.call(ControllersTest::shownDialog));
    }
}
