package org.caltatia.hmcl.forgepath;

import java.util.List;
import java.util.Locale;

import com.jfoenix.controls.JFXButton;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.launch.ProcessListener;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.NotNullByDefault;

/** Explains an abnormal game exit: a short reason from the log, and a dialog that lets the player copy the log. */
@NotNullByDefault
public final class ForgepathCrashNotice {
    /** How many of the last log lines the dialog shows. */
    static final int TAIL_LINES = 40;

    /**
     * Markers are matched against the lowercased log, so they must be written in lower case.
     */
    private static final List<String> OUT_OF_MEMORY = List.of(
            "java.lang.outofmemoryerror", "could not reserve enough space", "insufficient memory for the java runtime");
    private static final List<String> JAVA = List.of(
            "unsupportedclassversionerror", "unrecognized vm option", "could not create the java virtual machine");
    private static final List<String> DRIVER = List.of(
            "pixel format not accelerated", "does not appear to support opengl", "glfw error 65542",
            "glfw error 65543", "nvoglv", "atio6axx", "ig9icd", "ig7icd");
    private static final List<String> MOD = List.of(
            "incompatible mods found", "mixin apply failed", "mixinapplyerror", "modresolutionexception",
            "could not execute entrypoint", "net.fabricmc.loader.impl.formattedexception");

    private ForgepathCrashNotice() {
    }

    /** The reason of a crash, as shown on Home after "crashed:". */
    public record Diagnosis(String title) {}

    /** Names the likely reason of an abnormal exit from the exit type, the exit code and the whole log. */
    public static Diagnosis diagnose(ProcessListener.ExitType exitType, int exitCode, String log) {
        // Locale.ROOT keeps the lowercasing independent of the user's default locale.
        String lower = log.toLowerCase(Locale.ROOT);
        String key;
        // The order decides. Out of memory wins over everything. A JVM_ERROR exit beats driver and
        // mod markers. SIGKILL applies only when no marker matched, and only the unknown reason
        // carries the exit code.
        if (containsAny(lower, OUT_OF_MEMORY)) key = "out_of_memory";
        else if (exitType == ProcessListener.ExitType.JVM_ERROR || containsAny(lower, JAVA)) key = "java";
        else if (containsAny(lower, DRIVER)) key = "driver";
        else if (containsAny(lower, MOD)) key = "mod";
        else if (exitType == ProcessListener.ExitType.SIGKILL) key = "killed";
        else return new Diagnosis(I18n.i18n("forgepath.crash.reason.unknown", exitCode));
        return new Diagnosis(I18n.i18n("forgepath.crash.reason." + key));
    }

    private static boolean containsAny(String text, List<String> markers) {
        for (String marker : markers) {
            if (text.contains(marker)) return true;
        }
        return false;
    }

    /** Shows the crash dialog with the end of the log; must run on the FX thread. */
    public static void show(Diagnosis diagnosis, String log) {
        VBox pane = new VBox(12);
        pane.getStyleClass().addAll("jfx-dialog-layout", "fp-crash-dialog");
        pane.setPrefWidth(560);

        Label heading = new Label(I18n.i18n("forgepath.crash.title"));
        heading.getStyleClass().addAll("jfx-layout-heading", "title");
        Label body = new Label(I18n.i18n("forgepath.crash.body") + "\n" + diagnosis.title());
        body.setWrapText(true);
        Label hint = new Label(I18n.i18n("forgepath.crash.hint"));
        hint.setWrapText(true);
        // Only the tail is shown, while the copy button copies the whole log.
        TextArea tail = new TextArea(tail(log));
        tail.setEditable(false);
        tail.setPrefRowCount(10);
        VBox content = new VBox(8, body, hint, tail);
        content.getStyleClass().add("jfx-layout-body");

        JFXButton copy = new JFXButton(I18n.i18n("forgepath.crash.copy_log"));
        copy.getStyleClass().add("dialog-cancel");
        copy.setOnAction(e -> FXUtils.copyText(log, I18n.i18n("forgepath.crash.copied")));
        JFXButton close = new JFXButton(I18n.i18n("forgepath.crash.close"));
        close.getStyleClass().add("dialog-accept");
        close.setOnAction(e -> pane.fireEvent(new DialogCloseEvent()));
        HBox actions = new HBox(8, copy, close);
        actions.getStyleClass().add("jfx-layout-actions");
        actions.setAlignment(Pos.CENTER_RIGHT);

        pane.getChildren().setAll(heading, content, actions);
        Controllers.dialog(pane);
    }

    /** The last {@link #TAIL_LINES} lines of the log. */
    static String tail(String log) {
        List<String> lines = log.lines().toList();
        return String.join("\n", lines.subList(Math.max(0, lines.size() - TAIL_LINES), lines.size()));
    }
}
