package org.caltatia.hmcl.ui;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/** The launcher window and everything shown in it. */
public final class Controllers {
    private static @Nullable Stage stage;

    private Controllers() {
    }

    public static void initialize(Stage primary) {
        stage = primary;
        primary.setTitle(i18n("forgepath.brand"));
        primary.setScene(new Scene(new StackPane(), 1100, 680));
    }

    public static @Nullable Stage getStage() {
        return stage;
    }

    /** Shows the window in front; a second start of the launcher asks for this. */
    public static void bringToFront() {
        if (stage != null) {
            stage.setIconified(false);
            stage.show();
            stage.toFront();
            stage.requestFocus();
        }
    }
}
