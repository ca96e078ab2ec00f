package org.caltatia.hmcl;

import javafx.application.Application;
import javafx.application.Platform;
import org.caltatia.hmcl.forgepath.ForgepathSingleInstance;
import org.caltatia.hmcl.setting.SettingsManager;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.upgrade.UpdateFailure;
import org.caltatia.hmcl.util.ForgepathDialog;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;

import java.awt.GraphicsEnvironment;
import java.time.Duration;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/** The launcher's start: one window per data folder unless more are asked for, then the JavaFX application. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Logger.LOG.info("Forgepath Launcher " + Metadata.VERSION + ", data in " + Metadata.HMCL_LOCAL_HOME);
        try {
            start(args);
        } catch (Throwable e) {
            // A build that cannot come up, such as one just installed by an update, says where to get
            // a working one.
            UpdateFailure.log("Launcher failed to start", e);
            if (!GraphicsEnvironment.isHeadless()) {
                UpdateFailure.showSwing(e);
            }
            System.exit(1);
        }
    }

    private static void start(String[] args) {
        I18n.setLocale(SettingsManager.settings().languageProperty().get());
        ForgepathSingleInstance.Outcome outcome = ForgepathSingleInstance.claim(Metadata.HMCL_LOCAL_HOME,
                () -> Platform.runLater(Controllers::bringToFront), Duration.ofSeconds(5),
                ForgepathSingleInstance.maxInstances(), Main::askOpenAnother);
        Logger.LOG.info("Single instance: " + outcome);
        switch (outcome) {
            case ACTIVATED_OTHER, OTHER_NOT_RESPONDING -> System.exit(0);
            case LIMIT_REACHED -> {
                message(i18n("launcher.instances.limit", ForgepathSingleInstance.maxInstances()));
                System.exit(0);
            }
            default -> Application.launch(Launcher.class, args);
        }
    }

    private static boolean askOpenAnother() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        return ForgepathDialog.show(new ForgepathDialog.Options()
                .title(ForgepathDialog.brandText())
                .message(i18n("launcher.instances.another"))
                .kind(ForgepathDialog.Kind.QUESTION)
                .buttons(0, i18n("launcher.instances.open_another"), i18n("launcher.instances.front"))
                .closeResult(1)) == 0;
    }

    private static void message(String text) {
        if (!GraphicsEnvironment.isHeadless()) {
            ForgepathDialog.message(text, ForgepathDialog.brandText(), ForgepathDialog.Kind.INFO);
        }
    }
}
