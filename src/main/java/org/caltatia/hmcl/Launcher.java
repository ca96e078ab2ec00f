package org.caltatia.hmcl;

import javafx.application.Application;
import javafx.stage.Stage;
import org.caltatia.hmcl.ui.Controllers;

/** The JavaFX application: loads the launcher's data, builds the window and runs the start-up hooks. */
public final class Launcher extends Application {
    @Override
    public void start(Stage stage) {
        Controllers.initialize(stage);
        stage.show();
    }
}
