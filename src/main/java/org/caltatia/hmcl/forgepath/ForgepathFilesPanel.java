package org.caltatia.hmcl.forgepath;

import java.util.Locale;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.caltatia.hmcl.ui.SVG;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * The row beneath the install controls showing the current install phase, the file count, the download
 * speed and an estimated time remaining, with a thin progress bar.
 *
 * <p>The row only appears when an install runs longer than {@link #SHOW_DELAY_MILLIS}, and the ETA stays
 * hidden until both elapsed time and progress clear their minimums.</p>
 */
@NotNullByDefault
public final class ForgepathFilesPanel extends VBox {
    /** The install phases the row can show, each with its style class, icon and label key. */
    public enum Phase {
        DOWNLOAD("download", SVG.DOWNLOAD, "forgepath.files.download"),
        VERIFY("verify", SVG.CHECK_CIRCLE, "forgepath.files.verify"),
        EXTRACT("extract", SVG.ARCHIVE, "forgepath.files.extract"),
        PREPARE("prepare", SVG.TUNE, "forgepath.files.prepare");

        final String styleClass;
        final SVG icon;
        final String key;

        Phase(String styleClass, SVG icon, String key) {
            this.styleClass = styleClass;
            this.icon = icon;
            this.key = key;
        }
    }

    /** Delay before the row appears, so fast installs never show it. */
    static final long SHOW_DELAY_MILLIS = 700;
    /** Minimum elapsed time and progress before an ETA is estimated. */
    static final long ETA_MIN_ELAPSED_MILLIS = 1500;
    static final double ETA_MIN_FRACTION = 0.03;

    private final StackPane icon = new StackPane();
    private final Label phaseLabel = new Label();
    private final Label countLabel = new Label();
    private final Label speedLabel = new Label();
    private final Label etaLabel = new Label();
    private final Region bar = new Region();
    private final StackPane track = new StackPane(bar);

    /** The scheduled appearance; null once it has fired or been cancelled. */
    private @Nullable PauseTransition pendingShow;
    private @Nullable Phase phase;
    private boolean open;
    private double fraction;
    /** Smoothed milliseconds remaining; -1 until there is an estimate worth showing. */
    private double etaShown = -1;
    private @Nullable Timeline barMove;

    public ForgepathFilesPanel() {
        super(5);
        getStyleClass().add("fp-files");

        icon.getStyleClass().add("fp-files-icon");
        phaseLabel.getStyleClass().add("fp-files-phase");
        for (Label l : new Label[]{countLabel, speedLabel, etaLabel}) l.getStyleClass().add("fp-num");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox head = new HBox(8, icon, phaseLabel, countLabel, spacer, speedLabel, etaLabel);
        head.setAlignment(Pos.CENTER_LEFT);

        // The fill is unmanaged and sized by hand to the track's width times the progress.
        bar.getStyleClass().add("fp-files-bar");
        // Unmanaged, so layout never resizes the bar; drawBar alone sets its width.
        bar.setManaged(false);
        track.getStyleClass().add("fp-files-track");
        track.setMinHeight(3);
        track.setPrefHeight(3);
        track.setMaxHeight(3);
        // Redraws on resize so the fill stays proportional to the track width.
        track.widthProperty().addListener((observable, oldValue, newValue) -> drawBar());

        getChildren().addAll(head, track);
        // Hidden until shown: the row takes no space before then.
        setPhase(Phase.PREPARE);
        collapse();
    }

    /** No-op when the phase is unchanged. */
    public void setPhase(Phase next) {
        if (next == phase) return;
        // Exactly one phase style class is on the row at any time.
        if (phase != null) getStyleClass().remove(phase.styleClass);
        phase = next;
        getStyleClass().add(next.styleClass);
        icon.getChildren().setAll(next.icon.createIcon(14));
        phaseLabel.setText(I18n.i18n(next.key));
        // Speed and ETA only apply to downloads.
        if (next != Phase.DOWNLOAD) {
            speedLabel.setText("");
            etaLabel.setText("");
            // Reset so the next download's ETA starts fresh instead of blending with stale values.
            etaShown = -1;
        }
    }

    public @Nullable Phase getPhase() {
        return phase;
    }

    /**
     * @param done files finished, capped at total
     * @param total the whole batch; nonpositive clears the numbers
     */
    public void setCount(int done, int total) {
        countLabel.setText(total > 0
                ? String.format(Locale.ROOT, "%d / %d", Math.min(done, total), total)
                : "");
        // Capped at 1, so done greater than total never overflows the track.
        fraction = total > 0 ? Math.min(1, (double) done / total) : 0;
        drawBar();
    }

    /** A rate string, shown only during downloads. */
    public void setSpeed(String text) {
        speedLabel.setText(phase == Phase.DOWNLOAD ? text : "");
    }

    /** Shows a smoothed ETA (70% previous, 30% new); cleared outside downloads or for a negative value. */
    public void setEta(long millis) {
        if (millis < 0 || phase != Phase.DOWNLOAD) {
            etaLabel.setText("");
            return;
        }
        // The first sample is shown as is. After that, with 60000 shown and 30000 new, the label
        // reads 51000.
        etaShown = etaShown < 0 ? millis : etaShown * 0.7 + millis * 0.3;
        etaLabel.setText(I18n.i18n("forgepath.files.eta", formatEta(Math.round(etaShown))));
    }

    /**
     * Shows the row after {@link #SHOW_DELAY_MILLIS} unless {@link #finish()} comes first. Does nothing when
     * the row is already open or pending.
     */
    public void begin() {
        // A second begin while open or pending would otherwise stack a second reveal.
        if (open || pendingShow != null) return;
        PauseTransition wait = new PauseTransition(Duration.millis(SHOW_DELAY_MILLIS));
        wait.setOnFinished(e -> {
            pendingShow = null;
            reveal();
        });
        pendingShow = wait;
        wait.play();
    }

    /** The install is over: cancel a not-yet-fired appearance, and collapse a panel that already showed. */
    public void finish() {
        if (pendingShow != null) {
            pendingShow.stop();
            pendingShow = null;
        }
        // If the show was only pending, stopping it is enough; the row is already collapsed.
        if (!open) return;
        open = false;
        collapse();
    }

    public boolean isOpen() {
        return open;
    }

    boolean isPending() {
        return pendingShow != null;
    }

    /** Shows the row, fading and rising in when motion is enabled. */
    void reveal() {
        open = true;
        setManaged(true);
        setVisible(true);
        if (!ForgepathMotion.enabled()) {
            setOpacity(1);
            setTranslateY(0);
            return;
        }
        FadeTransition fade = new FadeTransition(Duration.millis(220), this);
        fade.setFromValue(0);
        fade.setToValue(1);
        fade.setInterpolator(ForgepathMotion.ARRIVE);
        TranslateTransition slide = new TranslateTransition(Duration.millis(260), this);
        slide.setFromY(6);
        slide.setToY(0);
        slide.setInterpolator(ForgepathMotion.ARRIVE);
        new ParallelTransition(fade, slide).play();
    }

    /** Hides the row immediately, without animation. */
    private void collapse() {
        setVisible(false);
        setManaged(false);
    }

    private void drawBar() {
        double to = track.getWidth() * fraction;
        if (barMove != null) barMove.stop();
        // Shrinks, motion off, or a hidden row jump straight to the target; a stopped growth
        // animation leaves the bar at its part-way width, which then becomes the start.
        if (!ForgepathMotion.enabled() || !open || to <= bar.getWidth()) {
            bar.resize(to, 3);
            return;
        }
        // Tween a stand-in value and resize the bar as it changes; only growth is animated.
        DoubleProperty w = new SimpleDoubleProperty(bar.getWidth());
        w.addListener((observable, oldValue, newValue) -> bar.resize(newValue.doubleValue(), 3));
        barMove = new Timeline(new KeyFrame(Duration.millis(300), new KeyValue(w, to, ForgepathMotion.ARRIVE)));
        barMove.play();
    }

    /** Classifies an install stage. Fetching always counts as a download; otherwise the task class name and
     *  the install's own stage id decide between extract, verify and prepare.
     *
     * @param fetch whether the stage fetches files
     * @param className the stage's task class name
     * @param ownStage the stage id this install set for itself, if any
     */
    static Phase classify(boolean fetch, String className, @Nullable String ownStage) {
        if (fetch) return Phase.DOWNLOAD;
        String c = className.toLowerCase(Locale.ROOT);
        // Extraction is tested before verification, so a class name holding both words counts as
        // extract.
        if (c.contains("unzip") || c.contains("decompress") || c.contains("extract")
                || "hmcl.modpack".equals(ownStage)) return Phase.EXTRACT;
        if ("hmcl.modpack.download".equals(ownStage)
                || c.contains("verify") || c.contains("completion") || c.contains("check")) return Phase.VERIFY;
        return Phase.PREPARE;
    }

    /** Milliseconds remaining, or -1 while too early or already complete to estimate. */
    static long etaMillis(long elapsedMillis, double fraction) {
        if (elapsedMillis < ETA_MIN_ELAPSED_MILLIS || fraction < ETA_MIN_FRACTION || fraction >= 1) return -1;
        // Linear extrapolation. Ten seconds elapsed at 25% done gives 10000 × 0.75 / 0.25 = 30000
        // ms.
        return Math.round(elapsedMillis * (1 - fraction) / fraction);
    }

    /** Rounds up to whole seconds: "mm:ss", or "h:mm:ss" past the hour. */
    static String formatEta(long millis) {
        // Adding 999 before dividing rounds up, so 1001 ms shows as 00:02 and negatives clamp to
        // 00:00.
        long s = Math.max(0, (millis + 999) / 1000);
        if (s >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }
}
