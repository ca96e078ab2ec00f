/*
 * Builds a scrollable page of three cards (memory, window and Java) tied to one repository's
 * global game settings, replacing the page body on each showGameSettings call. Checkboxes and
 * drop-downs write to their property as soon as they change. Text fields go through field, which
 * commits on Enter or when focus leaves and reverts text that fails parsing or a range check. Each
 * control reads its starting value once, when it is built.
 */
package org.caltatia.hmcl.ui.main;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;
import org.caltatia.hmcl.forgepath.ForgepathPage;
import org.caltatia.hmcl.forgepath.ForgepathRail;
import org.caltatia.hmcl.forgepath.ForgepathSettingsPage;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.setting.GameWindowType;
import org.caltatia.hmcl.setting.JavaVersionType;
import org.caltatia.hmcl.setting.LauncherVisibility;
import org.caltatia.hmcl.setting.property.InheritableProperty;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.Nullable;

/** The full game settings page: edits a repository's global game settings. */
public class SettingsPage extends ForgepathPage {

    public SettingsPage() {
        super(I18n.i18n("settings.game"), ForgepathRail.Tab.SETTINGS);
    }

    /** Shows the repository's global game settings for editing. */
    public void showGameSettings(HMCLGameRepository repository) {
        // All three cards share this one settings object, and every control writes straight into
        // its properties.
        GameSettings settings = repository.getParentGameSettings(null);

        Label title = new Label(I18n.i18n("settings.game"));
        title.getStyleClass().add("fp-page-title");
        VBox content = new VBox(14, title, memoryCard(settings), windowCard(settings), javaCard(settings));
        content.setPadding(new Insets(22, 28, 22, 28));
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        setBody(scroll);
    }

    private static VBox memoryCard(GameSettings settings) {
        CheckBox auto = new CheckBox();
        // Boolean.TRUE.equals treats a null value as unchecked.
        auto.setSelected(Boolean.TRUE.equals(settings.autoMemoryProperty().getValue()));
        auto.selectedProperty().addListener((o, old, on) -> settings.autoMemoryProperty().setValue(on));

        InheritableProperty<@Nullable Integer> max = settings.maxMemoryProperty();
        // A null maximum shows as an empty field, and the prompt text then shows the suggested
        // amount.
        TextField maxField = field(() -> max.getValue() != null ? String.valueOf(max.getValue()) : "",
                text -> {
                    // Non-numeric or empty text throws NumberFormatException, which field treats
                    // as a refusal, so the field cannot be cleared back to null. Values under 256,
                    // such as 128, are refused too, and the field shows the stored value again.
                    int mb = Integer.parseInt(text);
                    if (mb < 256) {
                        return false;
                    }
                    max.setValue(mb);
                    return true;
                });
        maxField.setPromptText(String.valueOf(GameSettings.SUGGESTED_MEMORY));
        // While automatic memory is on, the maximum field is greyed out, but its stored value is
        // left unchanged.
        maxField.disableProperty().bind(auto.selectedProperty());

        return ForgepathSettingsPage.card(I18n.i18n("settings.memory"),
                ForgepathSettingsPage.row(I18n.i18n("settings.memory.auto"), auto),
                ForgepathSettingsPage.row(I18n.i18n("settings.memory.max"), maxField));
    }

    private static VBox windowCard(GameSettings settings) {
        // Label keys come from the constant's name in lower case, so a constant named X reads its
        // text from "settings.window_type.x".
        ComboBox<GameWindowType> windowType = choice(settings.windowTypeProperty(), GameWindowType.values(),
                type -> I18n.i18n("settings.window_type." + type.name().toLowerCase()));
        TextField width = sizeField(settings.widthProperty());
        TextField height = sizeField(settings.heightProperty());
        ComboBox<LauncherVisibility> visibility = choice(settings.launcherVisibilityProperty(), LauncherVisibility.values(),
                value -> I18n.i18n("settings.launcher_visibility." + value.name().toLowerCase()));

        return ForgepathSettingsPage.card(I18n.i18n("settings.window"),
                ForgepathSettingsPage.row(I18n.i18n("settings.window_type"), windowType),
                ForgepathSettingsPage.row(I18n.i18n("settings.window.width"), width),
                ForgepathSettingsPage.row(I18n.i18n("settings.window.height"), height),
                ForgepathSettingsPage.row(I18n.i18n("settings.launcher_visibility"), visibility));
    }

    private static VBox javaCard(GameSettings settings) {
        ComboBox<JavaVersionType> javaType = choice(settings.javaTypeProperty(), JavaVersionType.values(),
                type -> I18n.i18n("settings.java." + type.name().toLowerCase()));
        InheritableProperty<String> dir = settings.javaDirProperty();
        TextField javaDir = field(() -> dir.getValue() != null ? dir.getValue() : "", text -> {
            // Any text, including empty text, is stored as it stands once it has been trimmed.
            dir.setValue(text);
            return true;
        });
        // The directory field is editable only while CUSTOM is chosen, and the binding follows the
        // combo box as its value changes.
        javaDir.disableProperty().bind(javaType.valueProperty().isNotEqualTo(JavaVersionType.CUSTOM));
        InheritableProperty<String> options = settings.jvmOptionsProperty();
        TextField jvmOptions = field(() -> options.getValue() != null ? options.getValue() : "", text -> {
            options.setValue(text);
            return true;
        });
        // The style sheet gives fields a narrow number width; these two hold paths and flags.
        javaDir.setStyle("-fx-pref-width: 320;");
        jvmOptions.setStyle("-fx-pref-width: 320;");

        return ForgepathSettingsPage.card(I18n.i18n("settings.java"),
                ForgepathSettingsPage.row(I18n.i18n("settings.java.type"), javaType),
                ForgepathSettingsPage.row(I18n.i18n("settings.java.dir"), javaDir),
                ForgepathSettingsPage.row(I18n.i18n("settings.jvm_options"), jvmOptions));
    }

    /** A window size field: whole pixels from 320 to 7680. */
    private static TextField sizeField(InheritableProperty<Double> property) {
        // Sizes are stored as doubles but shown rounded, so 854.6 shows as 855.
        return field(() -> property.getValue() != null ? String.valueOf(Math.round(property.getValue())) : "",
                text -> {
                    double size = Double.parseDouble(text);
                    // Both bounds are inclusive: 320 and 7680 are accepted, while 319 and 7681
                    // revert. Double.parseDouble also accepts "1e3", which is 1000 and is kept.
                    if (size < 320 || size > 7680) {
                        return false;
                    }
                    property.setValue(size);
                    return true;
                });
    }

    /**
     * A text field that stores its text through {@code store} on Enter and when focus leaves;
     * text that {@code store} refuses (false or a number format error) reverts to {@code stored}.
     */
    private static TextField field(Supplier<String> stored, Predicate<String> store) {
        TextField field = new TextField(stored.get());
        field.getStyleClass().add("fp-field");
        Runnable commit = () -> {
            boolean kept;
            try {
                // Text is trimmed before store sees it, so " 512 " is stored as 512.
                kept = store.test(field.getText().trim());
            } catch (NumberFormatException e) {
                kept = false;
            }
            if (!kept) {
                // On refusal the field shows stored.get() again, the property's current value, so
                // the field and the property stay in step.
                field.setText(stored.get());
            }
        };
        field.setOnAction(e -> commit.run());
        // Losing focus also commits, so tabbing away stores the edit. After Enter, a later focus
        // loss runs the same commit a second time on the same text.
        field.focusedProperty().addListener((o, was, focused) -> {
            if (!focused) {
                commit.run();
            }
        });
        return field;
    }

    /** A drop-down over the enum's values, writing the choice to the property. */
    private static <E> ComboBox<E> choice(InheritableProperty<E> property, E[] values, Function<E, String> text) {
        ComboBox<E> box = new ComboBox<>();
        box.getItems().setAll(values);
        // The converter only renders values. fromString returns null because the box is not made
        // editable, so no typed text is ever parsed.
        box.setConverter(new StringConverter<>() {
            @Override
            public String toString(@Nullable E value) {
                return value == null ? "" : text.apply(value);
            }

            @Override
            public @Nullable E fromString(String string) {
                return null;
            }
        });
        box.setValue(property.getValue());
        box.valueProperty().addListener((o, old, value) -> {
            // A null selection is ignored, so the box never writes null to the setting.
            if (value != null) {
                property.setValue(value);
            }
        });
        return box;
    }
}
