package org.caltatia.hmcl;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import org.caltatia.hmcl.forgepath.ForgepathBootstrap;
import org.caltatia.hmcl.forgepath.ForgepathResume;
import org.caltatia.hmcl.forgepath.ForgepathUpdater;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.upgrade.UpdateChannel;
import org.caltatia.hmcl.upgrade.UpdateChecker;

/** The JavaFX application: builds the window, then runs the start-up hooks. */
public final class Launcher extends Application {
    @Override
    public void start(Stage stage) {
        // The window hides while the game runs; only closing it ends the launcher.
        Platform.setImplicitExit(false);
        stage.setOnCloseRequest(e -> Platform.exit());
        Controllers.initialize(stage);
        stage.show();
        ForgepathBootstrap.start();
        if (!ForgepathBootstrap.STORE) {
            UpdateChecker.requestCheckUpdate(UpdateChannel.getChannel(), false);
        }
        ForgepathUpdater.start();
        ForgepathResume.onLauncherStarted();
    }
}
