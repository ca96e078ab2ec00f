/*
 * Builds the settings page as a scrolling two-column grid of cards, each wiring its controls
 * straight to a setting through listeners, so changes are stored as they are made and there is no
 * save step. Game settings are reached through property(), which returns the selected instance's
 * own property when it overrides that key and the parent settings' property otherwise. The
 * repository and instance captured at construction are shared by every card. Launcher-wide choices
 * such as language, motion, sounds and download route go to their own stores instead. The static
 * helpers at the end build the common card, row, divider, button and toggle pieces.
 */
package org.caltatia.hmcl.forgepath;

import com.jfoenix.controls.JFXToggleButton;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Function;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.forgepath.intro.IntroMath;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.setting.GameWindowType;
import org.caltatia.hmcl.setting.JavaVersionType;
import org.caltatia.hmcl.setting.LauncherVisibility;
import org.caltatia.hmcl.setting.SettingsManager;
import org.caltatia.hmcl.setting.property.InheritableProperty;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.i18n.SupportedLocale;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.SystemInfo;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * The Forgepath settings page: a compact editor over the effective game
 * settings of the selected instance, plus a few launcher-wide preferences.
 */
@NotNullByDefault
public final class ForgepathSettingsPage extends ForgepathPage {

    /** Slider floor, in MB. */
    private static final int MIN_MEMORY = 2048;

    /**
     * Field initializers run after the super call and before the constructor body, so every card
     * built there sees these two values; the page keeps them for its whole life.
     */
    private final HMCLGameRepository repository = GameDirectoryManager.getSelectedRepository();
    /**
     * Null when no instance is selected; every card that reads or writes per-instance data checks
     * this before touching the run directory.
     */
    private final @Nullable HMCLGameInstance instance = repository.getSelectedInstance();

    public ForgepathSettingsPage() {
        super(I18n.i18n("forgepath.rail.settings"), ForgepathRail.Tab.SETTINGS);

        Label title = new Label(I18n.i18n("forgepath.rail.settings"));
        title.getStyleClass().add("fp-page-title");

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(14);
        ColumnConstraints col = new ColumnConstraints();
        col.setPercentWidth(50);
        // The same constraint object serves both columns, so each takes half the width.
        grid.getColumnConstraints().setAll(col, col);
        grid.add(performanceCard(), 0, 0);
        grid.add(displayCard(), 1, 0);
        grid.add(contentCard(), 0, 1);
        grid.add(advancedCard(), 1, 1);
        // Spans both columns (column span 2, row span 1) below the four half-width cards.
        grid.add(menuKeysCard(), 0, 2, 2, 1);

        VBox content = new VBox(14, title, grid);
        content.setPadding(new Insets(22, 28, 22, 28));
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        FXUtils.smoothScrolling(scroll);
        setBody(scroll);
    }

    // --- cards -----------------------------------------------------------

    private Node performanceCard() {
        InheritableProperty<@Nullable Integer> max = property(GameSettings::maxMemoryProperty);
        InheritableProperty<Boolean> auto = property(GameSettings::autoMemoryProperty);

        // Total physical memory in bytes, reduced to MB.
        long totalMb = SystemInfo.getPhysicalMemoryStatus().total() / 1024L / 1024L;
        // Leaves 1 GB to the system, clamped to 3072..16384 MB: an 8192 MB machine gets 7168, a 3
        // GB machine is lifted to 3072, a 32 GB machine is capped at 16384. The 3072 floor keeps
        // the range above MIN_MEMORY.
        int sliderMax = (int) Math.max(3072, Math.min(totalMb - 1024, 16384));

        // An unset maximum falls back to the suggested amount.
        int initial = max.getValue() != null ? max.getValue() : GameSettings.SUGGESTED_MEMORY;
        Label value = new Label();
        value.getStyleClass().add("fp-value");
        // The start value is clamped into the slider range, so a stored 24000 MB on a 16 GB
        // machine shows as 15360.
        Slider slider = new Slider(MIN_MEMORY, sliderMax,
                Math.max(MIN_MEMORY, Math.min(sliderMax, initial)));
        slider.getStyleClass().add("fp-slider");
        slider.setBlockIncrement(512);
        slider.setMajorTickUnit(512);
        slider.setMinorTickCount(0);
        // With 512 MB ticks counted from 2048, snapping yields 2048, 2560, 3072 and so on.
        slider.setSnapToTicks(true);
        Runnable showValue = () -> value.setText(I18n.i18n(
                "forgepath.settings.memory_value",
                slider.getValue() / 1024.0, Math.round(totalMb / 1024.0)));
        showValue.run();
        // Keyboard and click changes are stored at once; the isDisable check keeps the values set
        // for auto mode (which disables the slider) from reaching max memory.
        slider.valueProperty().addListener((o, a, b) -> {
            showValue.run();
            // While dragging, the value is written once on release instead.
            if (!slider.isValueChanging() && !slider.isDisable()) {
                // The slider holds a double; the stored setting is whole MB.
                max.setValue((int) Math.round(b.doubleValue()));
            }
        });
        // Fires when a drag ends, storing the single final value.
        slider.valueChangingProperty().addListener((o, was, drag) -> {
            if (!drag && !slider.isDisable()) {
                max.setValue((int) Math.round(slider.getValue()));
            }
        });

        // A null auto setting counts as off.
        JFXToggleButton autoToggle = toggle(Boolean.TRUE.equals(auto.getValue()));
        // Auto mode locks the slider, and that lock is what stops its programmatic moves from
        // being written.
        slider.disableProperty().bind(autoToggle.selectedProperty());
        Label hint = new Label();
        hint.getStyleClass().add("fp-muted");
        hint.setWrapText(true);
        // The allocation auto mode is expected to hand out, shown while it is on.
        int estimate = ForgepathMemory.autoAllocateMb(totalMb, false);
        // The manual choice is remembered while auto is on, so unticking
        // restores it rather than the page's load-time value.
        int[] chosen = {Math.max(MIN_MEMORY, Math.min(sliderMax, initial))};
        // In auto mode the value label is overwritten with the estimate; in manual mode the
        // slider's own text is restored and the hint warns when the chosen amount is judged low
        // for this machine.
        Runnable refreshHint = () -> {
            if (autoToggle.isSelected()) {
                value.setText(I18n.i18n("forgepath.settings.memory_value",
                        estimate / 1024.0, Math.round(totalMb / 1024.0)));
                hint.setText(I18n.i18n("forgepath.settings.memory_auto_hint",
                        estimate / 1024.0, Math.round(totalMb / 1024.0)));
            } else {
                showValue.run();
                int chosenMb = (int) Math.round(slider.getValue());
                hint.setText(ForgepathMemory.isManualLow(chosenMb, totalMb)
                        ? I18n.i18n("forgepath.settings.memory_low_hint",
                        chosenMb / 1024.0, estimate / 1024.0)
                        : I18n.i18n("forgepath.settings.memory_manual_hint"));
            }
        };
        // This binding's disable update was registered first, so when ticking the slider is
        // already disabled and moving it to the estimate writes nothing; when unticking it is
        // enabled again and restoring chosen[0] does store that value.
        autoToggle.selectedProperty().addListener((o, old, checked) -> {
            auto.setValue(checked);
            if (checked) {
                // Saves the manual value before the slider jumps to the estimate.
                chosen[0] = (int) Math.round(slider.getValue());
                slider.setValue(Math.max(MIN_MEMORY, Math.min(sliderMax, estimate)));
            } else {
                // Unticking drops the player back to their manual setting.
                slider.setValue(chosen[0]);
            }
            refreshHint.run();
        });
        // Registered after the showValue listener, and listeners run in registration order, so in
        // auto mode this one's estimate text replaces the slider text.
        slider.valueProperty().addListener((o, a, b) -> refreshHint.run());
        // Opening with auto already on moves the slider to the estimate without storing it, since
        // the slider is disabled; chosen[0] still holds the loaded manual value for a later
        // untick.
        if (autoToggle.isSelected()) {
            slider.setValue(Math.max(MIN_MEMORY, Math.min(sliderMax, estimate)));
        }
        refreshHint.run();

        return card(I18n.i18n("forgepath.settings.performance"),
                row(I18n.i18n("forgepath.settings.memory"), value),
                slider,
                divided(row(I18n.i18n("forgepath.settings.memory_auto"), autoToggle)),
                hint);
    }

    private Node displayCard() {
        InheritableProperty<GameWindowType> windowType = property(GameSettings::windowTypeProperty);
        InheritableProperty<Double> width = property(GameSettings::widthProperty);
        InheritableProperty<Double> height = property(GameSettings::heightProperty);

        ToggleGroup group = new ToggleGroup();
        ToggleButton windowed = new ToggleButton(I18n.i18n("forgepath.settings.windowed"));
        ToggleButton fullscreen = new ToggleButton(I18n.i18n("forgepath.settings.fullscreen"));
        windowed.setToggleGroup(group);
        fullscreen.setToggleGroup(group);
        (windowType.getValue() == GameWindowType.FULLSCREEN ? fullscreen : windowed).setSelected(true);
        // Clicking the selected button of a ToggleGroup clears the selection; reselecting the old
        // one keeps a mode always chosen.
        group.selectedToggleProperty().addListener((o, old, sel) -> {
            if (sel == null) {
                old.setSelected(true);
            } else {
                windowType.setValue(sel == fullscreen ? GameWindowType.FULLSCREEN : GameWindowType.WINDOWED);
            }
        });
        HBox seg = new HBox(windowed, fullscreen);
        seg.getStyleClass().add("fp-seg");

        TextField w = sizeField(width);
        TextField h = sizeField(height);
        // An untouched size was never chosen by the player; while it is
        // unchanged, show the size recommended for this display instead.
        if (width.getValue() != null && height.getValue() != null
                && ForgepathWindow.isUntouched(width.getValue(), height.getValue())) {
            // rec[0] is the width and rec[1] the height.
            int[] rec = ForgepathWindow.recommended();
            w.setText(String.valueOf(rec[0]));
            h.setText(String.valueOf(rec[1]));
            // Each field stores itself alone, which would pair it with the other half of the
            // untouched 854x480; the first store therefore also stores what the other field shows.
            ChangeListener<Double> join = new ChangeListener<>() {
                @Override
                public void changed(ObservableValue<? extends Double> o, Double old, Double now) {
                    // Removing itself from both properties makes this run only on the first store,
                    // and keeps its own setValue below from triggering it again.
                    width.removeListener(this);
                    height.removeListener(this);
                    // Works out which field is the half that was not stored.
                    TextField other = o == width ? h : w;
                    try {
                        double v = Double.parseDouble(other.getText().trim());
                        // Same 320..7680 range as sizeField; an invalid or out-of-range other
                        // field is left unstored. Example: typing width 1600 while height shows a
                        // recommended 900 stores 1600 and then 900, not 1600 with the old height.
                        if (v >= 320 && v <= 7680) {
                            (o == width ? height : width).setValue(v);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            };
            width.addListener(join);
            height.addListener(join);
        }
        Label x = new Label("×");
        x.getStyleClass().add("fp-value");
        HBox wh = new HBox(6, w, x, h);
        wh.setAlignment(Pos.CENTER_RIGHT);
        // Window size is meaningless in fullscreen, so the fields are locked while it is selected.
        wh.disableProperty().bind(fullscreen.selectedProperty());

        Label hint = new Label(I18n.i18n("forgepath.settings.display_hint"));
        hint.getStyleClass().add("fp-muted");
        hint.setWrapText(true);

        return card(I18n.i18n("forgepath.settings.display"),
                row(I18n.i18n("forgepath.settings.window_mode"), seg),
                divided(row(I18n.i18n("forgepath.settings.window_size"), wh)),
                divided(row(I18n.i18n("forgepath.preset.row"), presetSelector())),
                presetHint(),
                hint);
    }

    /** The rendering preset of the selected instance. */
    private Node presetSelector() {
        ToggleGroup group = new ToggleGroup();
        HBox seg = new HBox();
        seg.getStyleClass().add("fp-seg");
        // Without an instance there is no preset to read; show Custom.
        ForgepathQualityPresets.Choice current = instance != null
                ? ForgepathQualityPresets.choice(instance.getRunDirectory()) : ForgepathQualityPresets.Choice.CUSTOM;
        // One button per preset choice, each carrying its choice as user data and labelled by its
        // id.
        for (ForgepathQualityPresets.Choice value : ForgepathQualityPresets.Choice.values()) {
            ToggleButton button = new ToggleButton(I18n.i18n("forgepath.preset.choice." + value.id));
            button.setUserData(value);
            button.setToggleGroup(group);
            button.setSelected(value == current);
            seg.getChildren().add(button);
        }
        // A cleared selection is undone as in the window mode group; a real choice is written
        // straight to the instance's run directory.
        group.selectedToggleProperty().addListener((o, old, sel) -> {
            if (sel == null) {
                old.setSelected(true);
            } else if (instance != null) {
                ForgepathQualityPresets.choose(instance.getRunDirectory(),
                        (ForgepathQualityPresets.Choice) sel.getUserData());
            }
        });
        // No installed instance means there is nothing to write a preset to.
        seg.setDisable(instance == null);
        return seg;
    }

    /** Names the preset recommended for this machine. */
    private static Node presetHint() {
        // Computed once when the page is built.
        Label hint = new Label(I18n.i18n("forgepath.preset.hint",
                ForgepathQualityPresets.label(ForgepathQualityPresets.recommended())));
        hint.getStyleClass().add("fp-muted");
        hint.setWrapText(true);
        return hint;
    }

    /** A fixed value label; the minimap has no editor on this page. */
    private static Node minimapLabel() {
        Label label = new Label(I18n.i18n("forgepath.settings.minimap_value"));
        label.getStyleClass().add("fp-value");
        return label;
    }

    private static Node minimapHint() {
        Label hint = new Label(I18n.i18n("forgepath.settings.minimap_hint"));
        hint.getStyleClass().add("fp-muted");
        hint.setWrapText(true);
        return hint;
    }


    /** The minimap, the installed pack version and the route choice. */
    private Node contentCard() {
        // The installed version, compared against the remote one once it is known.
        @Nullable String local = ForgepathHome.localPackVersion(instance);
        Label version = new Label(local != null ? local : I18n.i18n("forgepath.settings.not_installed"));
        version.getStyleClass().add("fp-value");
        // Without a local version the label keeps the not-installed text whatever the remote
        // reports; otherwise a null remote shows the bare version, a match appends the latest
        // suffix and a mismatch appends the update text with the remote version.
        FXUtils.onChangeAndOperate(ForgepathData.remotePackVersionProperty(), remote -> {
            if (local == null) {
                return;
            }
            if (remote == null) {
                version.setText(local);
            } else if (remote.equals(local)) {
                version.setText(local + I18n.i18n("forgepath.settings.pack_latest"));
            } else {
                version.setText(local + I18n.i18n("forgepath.settings.pack_update", remote));
            }
        });

        Label routeHint = new Label(I18n.i18n("forgepath.settings.route_hint"));
        routeHint.getStyleClass().add("fp-muted");
        routeHint.setWrapText(true);
        return card(I18n.i18n("forgepath.settings.content"),
                row(I18n.i18n("forgepath.settings.minimap"), minimapLabel()),
                minimapHint(),
                divided(row(I18n.i18n("forgepath.settings.pack_version"), version)),
                divided(row(I18n.i18n("forgepath.settings.route"), routeSelector())),
                routeHint);
    }

    /** The download route preference. */
    private static Node routeSelector() {
        ToggleGroup group = new ToggleGroup();
        HBox seg = new HBox();
        seg.getStyleClass().add("fp-seg");
        // The stored preference decides which button starts selected.
        ForgepathRoutes.Preference current = ForgepathRoutes.preference();
        for (ForgepathRoutes.Preference value : ForgepathRoutes.Preference.values()) {
            ToggleButton button = new ToggleButton(I18n.i18n("forgepath.settings.route_" + value.id));
            button.setUserData(value);
            button.setToggleGroup(group);
            button.setSelected(value == current);
            seg.getChildren().add(button);
        }
        // Same keep-one-selected rule; each real choice is stored as the route preference
        // immediately.
        group.selectedToggleProperty().addListener((o, old, sel) -> {
            if (sel == null) {
                old.setSelected(true);
            } else {
                ForgepathRoutes.setPreference((ForgepathRoutes.Preference) sel.getUserData());
            }
        });
        return seg;
    }


    private Node menuKeysCard() {
        Label open = new Label(I18n.i18n("forgepath.settings.menukeys_open"));
        open.getStyleClass().add("fp-link");
        // The instance is passed as is, including null when none is selected.
        FXUtils.onClicked(open, () -> Controllers.navigate(new ForgepathMenuKeysPage(instance)));

        Label hint = new Label(I18n.i18n("forgepath.settings.menukeys_hint"));
        hint.getStyleClass().add("fp-muted");
        hint.setWrapText(true);
        return card(I18n.i18n("forgepath.settings.menukeys"),
                row(I18n.i18n("forgepath.settings.menukeys_row"), open),
                hint);
    }

    private Node advancedCard() {
        InheritableProperty<JavaVersionType> javaType = property(GameSettings::javaTypeProperty);
        InheritableProperty<LauncherVisibility> visibility = property(GameSettings::launcherVisibilityProperty);

        Label javaMode = new Label();
        javaMode.getStyleClass().add("fp-value");
        // Resetting writes AUTO, which the listener below then reflects.
        Button javaAuto = button(I18n.i18n("forgepath.settings.java_reset"),
                () -> javaType.setValue(JavaVersionType.AUTO));
        HBox javaBox = new HBox(10, javaMode, javaAuto);
        javaBox.setAlignment(Pos.CENTER_RIGHT);
        FXUtils.onChangeAndOperate(javaType, type -> {
            // A null type counts as automatic. Setting managed along with visible makes the hidden
            // reset button take no layout space.
            boolean manual = type != null && type != JavaVersionType.AUTO;
            javaMode.setText(manual ? I18n.i18n("forgepath.settings.java_manual") : I18n.i18n("forgepath.settings.java_auto"));
            javaAuto.setVisible(manual);
            javaAuto.setManaged(manual);
        });

        // Any visibility other than KEEP shows as on; ticking always writes HIDE_AND_REOPEN, so
        // another non-KEEP value is replaced only once the toggle is used.
        JFXToggleButton close = toggle(visibility.getValue() != LauncherVisibility.KEEP);
        close.selectedProperty().addListener((o, old, checked) ->
                visibility.setValue(checked ? LauncherVisibility.HIDE_AND_REOPEN : LauncherVisibility.KEEP));

        Label advanced = new Label(I18n.i18n("forgepath.settings.full_link"));
        advanced.getStyleClass().add("fp-link");
        FXUtils.onClicked(advanced, () -> {
            // The full settings page is pointed at this repository's game settings before it is
            // shown.
            Controllers.getSettingsPage().showGameSettings(repository);
            Controllers.navigate(Controllers.getSettingsPage());
        });

        // Inverted: the toggle is on when motion is off, and it stores that state as the
        // animation-disabled setting.
        JFXToggleButton reduceMotion = toggle(!ForgepathMotion.enabled());
        reduceMotion.selectedProperty().addListener((o, old, reduced) ->
                SettingsManager.settings().animationDisabledProperty().set(reduced));
        Label reduceMotionHint = new Label(I18n.i18n("forgepath.settings.reduce_motion_hint"));
        reduceMotionHint.getStyleClass().add("fp-muted");
        reduceMotionHint.setWrapText(true);

        // Stored per instance, in its config directory.
        Path introConfig = instance != null ? instance.getRunDirectory().resolve("config") : null;
        // With no instance the toggle shows on and is disabled, so its listener cannot be reached
        // by the player.
        JFXToggleButton intro = toggle(introConfig == null || IntroMath.introEnabled(introConfig));
        intro.setDisable(introConfig == null);
        intro.selectedProperty().addListener((o, old, on) -> {
            try {
                IntroMath.setIntroEnabled(introConfig, on);
            } catch (IOException | RuntimeException e) {
                Logger.LOG.warning("Forgepath intro: unable to save the preference", e);
            }
        });
        Label introHint = new Label(I18n.i18n("forgepath.settings.intro_hint"));
        introHint.getStyleClass().add("fp-muted");
        introHint.setWrapText(true);

        JFXToggleButton sounds = toggle(ForgepathSounds.enabled());
        // The bidirectional binding keeps the toggle and the stored sound setting in step
        // whichever side changes.
        sounds.selectedProperty().bindBidirectional(ForgepathSounds.enabledProperty());
        // A click confirms that sounds were switched on.
        sounds.selectedProperty().addListener((o, old, enabled) -> {
            if (enabled) {
                ForgepathSounds.play(ForgepathSounds.Cue.CLICK);
            }
        });

        return card(I18n.i18n("forgepath.settings.advanced"),
                row(I18n.i18n("settings.launcher.language"), languagePicker()),
                divided(row("Java", javaBox)),
                divided(row(I18n.i18n("forgepath.settings.close_launcher"), close)),
                divided(row(I18n.i18n("forgepath.settings.reduce_motion"), reduceMotion)),
                reduceMotionHint,
                divided(row(I18n.i18n("forgepath.settings.intro"), intro)),
                introHint,
                divided(row(I18n.i18n("forgepath.settings.sounds"), sounds)),
                divided(row(I18n.i18n("forgepath.settings.full"), advanced)));
    }

    /**
     * Traditional Chinese / Japanese / English, each labelled in its own
     * script. A change takes effect after a restart.
     */
    private static Node languagePicker() {
        // Each pair is the locale name to look up and the label shown on the button.
        String[][] offered = {{"zh-Hant", "繁中"}, {"ja", "日本語"}, {"en", "English"}};
        SupportedLocale effective = I18n.getLocale();
        ToggleGroup group = new ToggleGroup();
        HBox seg = new HBox();
        seg.getStyleClass().add("fp-seg");
        for (String[] option : offered) {
            SupportedLocale locale = SupportedLocale.getLocaleByName(option[0]);
            ToggleButton button = new ToggleButton(option[1]);
            button.setUserData(locale);
            button.setToggleGroup(group);
            // Matching by language alone; if none of the three matches, no button starts selected.
            if (locale.isSameLanguage(effective)) {
                button.setSelected(true);
            }
            seg.getChildren().add(button);
        }
        // A cleared selection restores the previous button when there was one.
        group.selectedToggleProperty().addListener((o, old, sel) -> {
            if (sel == null) {
                if (old != null) {
                    old.setSelected(true);
                }
                return;
            }
            SupportedLocale locale = (SupportedLocale) sel.getUserData();
            // Compared with the stored language rather than the one in effect, so selecting the
            // already stored language writes nothing and shows no toast.
            if (!locale.equals(SettingsManager.settings().languageProperty().get())) {
                SettingsManager.settings().languageProperty().set(locale);
                Controllers.showToast(I18n.i18n("settings.take_effect_after_restart"));
            }
        });
        return seg;
    }

    /**
     * The settings value in effect for the current instance: the instance's
     * own when it overrides, the parent settings otherwise.
     */
    private <P extends InheritableProperty<?>> P property(Function<GameSettings, P> getter) {
        // Without an instance there are no instance settings, and the parent settings are asked
        // for with null.
        GameSettings.@Nullable Instance settings = instance != null ? instance.getSettings() : null;
        // The override set holds property names, so the getter is applied once just to learn the
        // name. Example: an instance that overrides max memory gets its own value; any other key
        // reads the parent's.
        if (settings != null && settings.getOverrideProperties().contains(getter.apply(settings).getName())) {
            return getter.apply(settings);
        }
        return getter.apply(repository.getParentGameSettings(settings));
    }

    // --- building blocks ------------------------------------------------

    private static TextField sizeField(InheritableProperty<Double> property) {
        // The stored size is shown rounded to whole pixels, or empty when unset.
        TextField field = new TextField(property.getValue() != null
                ? String.valueOf(Math.round(property.getValue())) : "");
        field.getStyleClass().add("fp-field");
        // A number within 320..7680 is stored; anything else, such as "abc" or "100", puts back
        // the stored value so the field never keeps unsaved text.
        Runnable commit = () -> {
            try {
                double v = Double.parseDouble(field.getText().trim());
                if (v >= 320 && v <= 7680) {
                    property.setValue(v);
                    return;
                }
            } catch (NumberFormatException ignored) {
            }
            field.setText(property.getValue() != null
                    ? String.valueOf(Math.round(property.getValue())) : "");
        };
        // Commits both on Enter and when focus leaves the field.
        field.setOnAction(e -> commit.run());
        field.focusedProperty().addListener((o, was, focused) -> {
            if (!focused) {
                commit.run();
            }
        });
        return field;
    }

    /**
     * The heading comes first, then the rows in the order given, 8 px apart.
     */
    public static VBox card(String title, Node... rows) {
        Label heading = new Label(title);
        heading.getStyleClass().add("fp-card-title");
        VBox card = new VBox(8);
        card.getStyleClass().add("fp-card");
        card.getChildren().add(heading);
        card.getChildren().addAll(rows);
        return card;
    }

    public static HBox row(String key, Node control) {
        Label keyLabel = new Label(key);
        keyLabel.getStyleClass().add("fp-key");
        Region spacer = new Region();
        // The growing spacer pushes the control to the right edge while the key stays left.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox box = new HBox(keyLabel, spacer, control);
        box.getStyleClass().add("fp-row");
        return box;
    }

    /** Hairline above the row's key. */
    static HBox divided(HBox row) {
        // Adds the class to the row passed in and returns that same row, so it can wrap a row()
        // call inline.
        row.getStyleClass().add("divided");
        return row;
    }

    public static Button button(String text, Runnable on) {
        Button button = new Button(text);
        // setAll replaces the control's default style classes rather than adding to them.
        button.getStyleClass().setAll("fp-btn");
        button.setOnAction(e -> on.run());
        return button;
    }

    /**
     * The initial state is set before callers attach listeners, so it is not reported as a change.
     */
    private static JFXToggleButton toggle(boolean on) {
        JFXToggleButton toggle = new JFXToggleButton();
        toggle.setSelected(on);
        toggle.setSize(8);
        toggle.setPadding(Insets.EMPTY);
        return toggle;
    }
}
