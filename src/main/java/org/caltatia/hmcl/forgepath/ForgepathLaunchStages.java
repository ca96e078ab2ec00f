package org.caltatia.hmcl.forgepath;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.caltatia.hmcl.task.FetchTask;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.task.TaskListener;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * A four-stage strip for the launch: each stage named, with a progress bar
 * and a files panel below it.
 */
@NotNullByDefault
public final class ForgepathLaunchStages extends VBox {

    /**
     * Array order is the block order. The index method and the files block at 1 depend on it.
     */
    public static final String[] KEYS = {
            "forgepath.stage.check",
            "forgepath.stage.files",
            "forgepath.stage.account",
            "forgepath.stage.start"
    };

    enum State { WAITING, ACTIVE, DONE }

    /**
     * Holds one segment per key, in the same order as KEYS.
     */
    private final List<Segment> segments = new ArrayList<>();
    private final ForgepathProgress progress = new ForgepathProgress();
    private final ForgepathFilesPanel files = new ForgepathFilesPanel();

    /**
     * -1 until the constructor calls setCurrent(0). Blocks only ever move forward, never back.
     */
    private int current = -1;

    /** The file count reported by each task of the files stage. */
    private final Map<Task<?>, Integer> totals = new IdentityHashMap<>();
    private int filesTotal;
    private int filesDone;
    /** When the download actually began. The ETA is measured from this point. */
    private long downloadStart;

    /** The furthest the start stage has reached, from 0 to 1. */
    private double startFraction;

    /**
     * Held here because the speed event keeps its listeners only weakly.
     */
    @Nullable
    private Consumer<FetchTask.SpeedEvent> speedHandler;

    public ForgepathLaunchStages() {
        super(8);
        getStyleClass().add("fp-stages");
        setPadding(new Insets(10, 0, 4, 0));

        var row = new HBox(6);
        for (String key : KEYS) {
            Segment segment = new Segment(I18n.i18n(key));
            HBox.setHgrow(segment, Priority.ALWAYS);
            segments.add(segment);
            row.getChildren().add(segment);
        }

        getChildren().addAll(row, progress, files);
        setCurrent(0);
    }

    public ForgepathProgress progress() {
        return progress;
    }

    public ForgepathFilesPanel files() {
        return files;
    }

    /**
     * Which block a HMCL stage falls under.
     *
     * <p>Install and modpack stages are matched by prefix and count as the files block.</p>
     */
    public static int index(@Nullable String stage) {
        if (stage == null) return -1;
        // The values 0 to 3 are indexes into KEYS. -1 means the stage belongs to no block.
        return switch (stage) {
            case "launch.state.java" -> 0;
            case "launch.state.dependencies" -> 1;
            case "launch.state.logging_in" -> 2;
            case "launch.state.waiting_launching" -> 3;
            // Install and modpack stages are matched by prefix, so all their substages land in the
            // files block.
            default -> (stage.startsWith("hmcl.install") || stage.startsWith("hmcl.modpack")) ? 1 : -1;
        };
    }

    public void follow(TaskExecutor executor) {
        // Speed events may arrive off the FX thread. The text is formatted first and set on the FX
        // thread.
        speedHandler = FetchTask.SPEED_EVENT.registerWeak(e -> {
            String text = I18n.formatSpeed(e.getSpeed());
            FXUtils.runInFX(() -> files.setSpeed(text));
        });

        executor.addTaskListener(new TaskListener() {
            @Override
            public void onRunning(Task<?> task) {
                // Task data is read here, on the executor thread; only UI and counter changes are
                // moved to the FX thread.
                int i = index(task.getInheritedStage());
                boolean fetch = task instanceof FetchTask;
                String className = task.getClass().getName();
                @Nullable String ownStage = task.getStage();

                FXUtils.runInFX(() -> {
                    // A block is only reached by moving forward. A late task from an earlier block
                    // only touches the bar.
                    if (i > current) {
                        setCurrent(i);
                    } else {
                        // Same or earlier block: only show that something is still running.
                        progress.touch();
                    }

                    // Tell the kind of file work apart for the files panel.
                    if (i == 1) {
                        files.setPhase(ForgepathFilesPanel.classify(fetch, className, ownStage));
                        if (fetch && downloadStart == 0) {
                            // Measured from the first real download, not from the first task in general.
                            downloadStart = System.currentTimeMillis();
                        }
                    }

                    if (i == 3) {
                        // Follow the start task's own progress, never moving backwards.
                        task.progressProperty().addListener((obs, was, now) -> {
                            startFraction = Math.max(startFraction, now.doubleValue());
                            update();
                        });
                    }

                    update();
                });
            }

            @Override
            public void onFinished(Task<?> task) {
                boolean fetch = task instanceof FetchTask;
                FXUtils.runInFX(() -> {
                    if (fetch) {
                        // Only FetchTasks are counted as done files, so filesDone can fall short
                        // of or pass filesTotal.
                        filesDone++;
                    }
                    progress.touch();
                    update();
                });
            }

            @Override
            public void onFailed(Task<?> task, Throwable throwable) {
                // Optional server-pack tasks may fail without flashing the bar as an error.
                if (ForgepathServerPack.optional(task)) {
                    return;
                }
                FXUtils.runInFX(progress::flashError);
            }

            @Override
            public void onPropertiesUpdate(Task<?> task) {
                if (task.getStage() != null && index(task.getStage()) == 1) {
                    Object total = task.getProperties().get("total");
                    // Only positive Integer totals count. A repeat report from the same task
                    // replaces its earlier value instead of adding to it.
                    if (total instanceof Integer n && n > 0) {
                        // Totals are kept per task and summed on the FX thread.
                        FXUtils.runInFX(() -> {
                            totals.put(task, n);
                            filesTotal = totals.values().stream().mapToInt(Integer::intValue).sum();
                            update();
                        });
                    }
                }
            }

            @Override
            public void onStop(boolean success, TaskExecutor executor) {
                // A cancellation ends without error feedback.
                boolean cancelled = executor.getException() instanceof CancellationException;
                FXUtils.runInFX(() -> {
                    // Every segment animation is stopped so no glint keeps running after the
                    // launch ends.
                    segments.forEach(Segment::stop);
                    files.finish();
                    if (success) {
                        segments.forEach(segment -> segment.setState(State.DONE));
                        // Complete the bar regardless of what was counted.
                        progress.complete();
                        ForgepathSounds.play(ForgepathSounds.Cue.DONE);
                    } else if (!cancelled) {
                        progress.flashError();
                        ForgepathSounds.play(ForgepathSounds.Cue.ERROR);
                    }
                });
            }
        });
    }

    /**
     * Must run on the FX thread, since every counter is changed only there.
     */
    void update() {
        // Example: 30 of 120 files gives 0.25. With no total yet, the share is 0.
        double fileShare = filesTotal > 0 ? (double) filesDone / filesTotal : 0;
        progress.setTarget(ForgepathProgress.target(current, fileShare, startFraction));

        if (current == 1) {
            files.setCount(filesDone, filesTotal);
            // No ETA is shown before the first download, because elapsed time would otherwise be
            // measured from zero.
            if (downloadStart > 0) {
                files.setEta(ForgepathFilesPanel.etaMillis(System.currentTimeMillis() - downloadStart, fileShare));
            }
        }
    }

    /** Sets the file counters without real files. */
    void simulateFiles(int done, int total, long downloadStartMillis) {
        filesDone = done;
        filesTotal = total;
        downloadStart = downloadStartMillis;
        update();
    }

    /** Sets the start stage's progress without a real task. */
    void simulateStart(double fraction) {
        startFraction = fraction;
        update();
    }

    /**
     * Blocks before the index become DONE, the index itself ACTIVE, and later ones WAITING.
     */
    void setCurrent(int index) {
        int previous = current;
        current = index;
        for (int i = 0; i < segments.size(); i++) {
            segments.get(i).setState(i < index ? State.DONE : i == index ? State.ACTIVE : State.WAITING);
        }

        // The files panel runs only while the files block is current.
        if (index == 1 && previous != 1) {
            files.begin();
        } else if (index != 1 && previous == 1) {
            files.finish();
        }

        update();
    }

    /** One block of progress: its name, its track, the fill, and a glint sweeping the active one. */
    private static final class Segment extends VBox {
        private final Label name;
        private final Region fill = new Region();
        private final Region glint = new Region();
        private final StackPane track;
        @Nullable
        private Animation sweep;
        /** How far the glint's sweep has run across the track, from 0 to 1. */
        private final DoubleProperty sweepAt = new SimpleDoubleProperty();
        @Nullable
        private State state;

        Segment(String text) {
            super(4);
            getStyleClass().add("fp-stage");

            name = new Label(text);
            name.getStyleClass().add("fp-stage-name");

            fill.getStyleClass().add("fp-stage-fill");
            glint.getStyleClass().add("fp-stage-glint");
            // Sized and positioned by hand rather than by the track's layout.
            fill.setManaged(false);
            glint.setManaged(false);

            track = new StackPane(fill, glint);
            track.getStyleClass().add("fp-stage-track");
            track.setMinHeight(4);
            track.setPrefHeight(4);
            track.setMaxHeight(4);

            // Without a clip the glint is visible past the edges of the track.
            var clip = new Rectangle();
            clip.widthProperty().bind(track.widthProperty());
            clip.heightProperty().bind(track.heightProperty());
            track.setClip(clip);
            // From just past the left edge to just past the right, at the track's current width.
            glint.layoutXProperty().bind(sweepAt.multiply(track.widthProperty().add(glint.widthProperty()).add(48))
                    .subtract(glint.widthProperty()).subtract(24));

            // The fill starts empty, 4 px high to match the fixed track height.
            fill.resize(0, 4);
            // The fill is re-laid out on width changes so DONE and the half-filled ACTIVE state
            // track resizes.
            track.widthProperty().addListener((obs, was, now) -> layoutFill());

            getChildren().addAll(name, track);
        }

        private void layoutFill() {
            double w = track.getWidth();
            // With motion off, an active stage shows a half-filled track.
            double target = state == State.DONE ? w
                    : (state == State.ACTIVE && !ForgepathMotion.enabled()) ? w / 2 : 0;
            // A finishing fill is owned by its running animation.
            boolean filling = state == State.DONE && sweep != null
                    && sweep.getStatus() == Animation.Status.RUNNING;
            // With motion on, an ACTIVE fill stays at 0 while the glint sweeps; the fill is not
            // resized.
            if (!filling && !(state == State.ACTIVE && ForgepathMotion.enabled())) {
                fill.resize(target, 4);
            }
            // At least 24 px wide, otherwise 35% of the track.
            glint.resize(Math.max(24, w * 0.35), 4);
        }

        void setState(State next) {
            // Setting the same state again returns early, so a running sweep is not restarted.
            if (next == state) return;
            State previous = state;
            state = next;
            name.getStyleClass().removeAll("waiting", "active", "done");
            name.getStyleClass().add(next.name().toLowerCase(Locale.ROOT));

            // The previous animation is stopped first so that only one animation at a time drives
            // this segment.
            stop();
            glint.setVisible(false);

            if (next == State.ACTIVE && ForgepathMotion.enabled()) {
                fill.resize(0, 4);
                glint.setVisible(true);
                // The sweep runs from just past the left edge to just past the right. The glint's
                // position follows the widths, so a stage activated before layout or resized later
                // still spans the track.
                var t = new Timeline(
                        new KeyFrame(Duration.ZERO, new KeyValue(sweepAt, 0)),
                        new KeyFrame(Duration.millis(1100), new KeyValue(sweepAt, 1,
                                Interpolator.EASE_BOTH)));
                t.setCycleCount(Animation.INDEFINITE);
                t.setDelay(Duration.millis(80));
                sweep = t;
                t.play();
            } else if (next == State.DONE && previous == State.ACTIVE && ForgepathMotion.enabled()) {
                // On finishing, the fill grows across the whole track.
                var t = new Timeline(
                        new KeyFrame(Duration.ZERO, new KeyValue(fill.prefWidthProperty(), 0)),
                        new KeyFrame(Duration.millis(240), new KeyValue(fill.prefWidthProperty(),
                                Math.max(1, track.getWidth()), ForgepathMotion.ARRIVE)));
                // Animating prefWidth has no visible effect on an unmanaged node, so this listener
                // copies it into the actual size. A new listener is added on each finish.
                fill.prefWidthProperty().addListener((obs, was, now) -> fill.resize(now.doubleValue(), 4));
                // Clearing sweep on finish hands the fill back to layoutFill, which keeps it at
                // full width on later resizes.
                t.setOnFinished(e -> {
                    sweep = null;
                    layoutFill();
                });
                sweep = t;
                t.play();
            }
            layoutFill();
        }

        void stop() {
            if (sweep != null) {
                sweep.stop();
                sweep = null;
            }
            // A stopped fill goes back to layoutFill, and the glint goes with its sweep.
            glint.setVisible(false);
            layoutFill();
        }
    }
}
