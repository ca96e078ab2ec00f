package org.caltatia.hmcl.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.caltatia.hmcl.forgepath.ForgepathLinks;
import org.caltatia.hmcl.forgepath.ForgepathMotion;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/** Small JavaFX helpers. */
public final class FXUtils {
    /** The launcher's own dark-mode switch; null because the launcher has none. */
    public static final @Nullable ObservableBooleanValue DARK_MODE = null;

    /**
     * All three sizes are added in this order, so the platform can choose among them.
     */
    private static final String[] ICONS = {"/assets/img/icon.png", "/assets/img/icon@2x.png", "/assets/img/icon@4x.png"};

    private FXUtils() {
    }

    /** Runs {@code action} on the JavaFX thread: now when already on it, else later. */
    public static void runInFX(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /** Calls {@code consumer} with each new value. */
    public static <T> void onChange(ObservableValue<T> value, Consumer<T> consumer) {
        // Called for changes only, not for the current value.
        value.addListener((o, oldValue, newValue) -> consumer.accept(newValue));
    }

    /** Calls {@code consumer} with the current value now and with each new value. */
    public static <T> void onChangeAndOperate(ObservableValue<T> value, Consumer<T> consumer) {
        // The current value comes first, then each change.
        consumer.accept(value.getValue());
        onChange(value, consumer);
    }

    /** Runs {@code action} on a primary-button click on {@code node}. */
    public static void onClicked(Node node, Runnable action) {
        node.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                // Consumed so that handlers further up do not also react; other buttons pass
                // through.
                e.consume();
                action.run();
            }
        });
    }

    /** Runs {@code action} when Esc is pressed while focus is inside {@code node}. */
    public static void onEscPressed(Node node, Runnable action) {
        node.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                e.consume();
                action.run();
            }
        });
    }

    /** Fixes the width of {@code region}. */
    public static void setLimitWidth(Region region, double width) {
        // Equal min, pref and max keep layout from growing or shrinking the region.
        region.setMinWidth(width);
        region.setPrefWidth(width);
        region.setMaxWidth(width);
    }

    /** Makes the mouse wheel glide the vertical position of {@code pane} instead of jumping. */
    public static void smoothScrolling(ScrollPane pane) {
        Timeline glide = new Timeline();
        // A one-element array lets the handler keep, between events, the destination of the glide
        // in progress.
        double[] target = {0};
        pane.addEventFilter(ScrollEvent.SCROLL, e -> {
            Node content = pane.getContent();
            double overflow = content == null ? 0
                    : content.getLayoutBounds().getHeight() - pane.getViewportBounds().getHeight();
            // With nothing to scroll the event is not consumed, so it can reach other handlers.
            if (e.getDeltaY() == 0 || overflow <= 0) return;
            e.consume();
            // While a glide runs, the next step starts from its target, so quick wheel turns add
            // up instead of restarting from the current position.
            double from = glide.getStatus() == Timeline.Status.RUNNING ? target[0] : pane.getVvalue();
            double range = pane.getVmax() - pane.getVmin();
            // One pixel of wheel delta moves one pixel of content. For example, content 1000 and
            // viewport 400 give an overflow of 600, so a delta of 40 with range 1 moves vvalue by
            // about 0.067, kept within vmin and vmax.
            target[0] = Math.max(pane.getVmin(), Math.min(pane.getVmax(), from - e.getDeltaY() / overflow * range));
            glide.stop();
            // With motion off, the pane jumps straight to the target.
            if (!ForgepathMotion.enabled()) {
                pane.setVvalue(target[0]);
                return;
            }
            glide.getKeyFrames().setAll(new KeyFrame(Duration.millis(180),
                    new KeyValue(pane.vvalueProperty(), target[0], ForgepathMotion.ARRIVE)));
            glide.play();
        });
    }

    /** Puts {@code text} on the clipboard and shows {@code toast} when given. */
    public static void copyText(String text, @Nullable String toast) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
        if (toast != null) {
            Controllers.showToast(toast);
        }
    }

    /** Opens {@code url} in the system browser when the link allow-list permits it. */
    public static void openLink(String url) {
        // The check sees the untrimmed text, and the browser gets it trimmed. A link that fails
        // the check is silently ignored.
        if (ForgepathLinks.check(url)) {
            open(url.trim(), true);
        }
    }

    /** Opens {@code folder} in the system file manager, creating it first when it is missing. */
    public static void openFolder(Path folder) {
        try {
            // A failure to create the folder is only logged; opening is still tried.
            Files.createDirectories(folder);
        } catch (IOException e) {
            Logger.LOG.warning("Cannot create " + folder, e);
        }
        open(folder.toAbsolutePath().toString(), false);
    }

    /** Hands a link or a folder to the desktop, off the JavaFX thread. */
    private static void open(String target, boolean link) {
        // A separate daemon thread keeps the desktop call off the JavaFX thread. Failures are
        // logged, never thrown.
        Thread thread = new Thread(() -> {
            try {
                // Lower-cased with Locale.ROOT so the match does not depend on the default locale.
                // Any system whose name has neither "win" nor "mac" uses xdg-open.
                String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
                if (!os.contains("win") && !os.contains("mac")) {
                    // AWT's Desktop is unreliable beside JavaFX on Linux desktops.
                    new ProcessBuilder("xdg-open", target).start();
                } else if (link) {
                    Desktop.getDesktop().browse(new URI(target));
                } else {
                    Desktop.getDesktop().open(Path.of(target).toFile());
                }
            } catch (Exception e) {
                Logger.LOG.warning("Cannot open " + target, e);
            }
        }, "Open " + (link ? "link" : "folder"));
        thread.setDaemon(true);
        thread.start();
    }

    /** Sets the launcher icons on {@code stage}. */
    public static void setIcon(Stage stage) {
        for (String path : ICONS) {
            stage.getIcons().add(newBuiltinImage(path));
        }
    }

    /** Loads an image bundled with the launcher; throws when it is missing. */
    public static Image newBuiltinImage(String path) {
        // A missing resource throws NullPointerException with the path as the message.
        URL url = Objects.requireNonNull(FXUtils.class.getResource(path), path);
        return new Image(url.toExternalForm());
    }
}
