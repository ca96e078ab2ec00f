/*
 * Holds the launcher's options as JavaFX properties plus the global game preset, and rewrites the
 * whole settings file whenever any of them changes. Values are read from the given JSON before the
 * listeners are attached, so loading does not trigger a save.
 */
package org.caltatia.hmcl.setting;

import java.nio.file.Path;

import com.google.gson.JsonObject;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import org.caltatia.hmcl.util.i18n.SupportedLocale;

/** The launcher settings, saved to their file on every change. */
public final class Settings {
    private final Path file;
    private final BooleanProperty animationDisabled = new SimpleBooleanProperty(false);
    private final ObjectProperty<SupportedLocale> language = new SimpleObjectProperty<>(SupportedLocale.DEFAULT);
    /**
     * The preset calls save on every property set, so game option changes go into this same file
     * under "gameSettings".
     */
    private final GameSettings.Preset gameSettings = new GameSettings.Preset(this::save);

    Settings(Path file, JsonObject json) {
        this.file = file;
        // Keys missing from the JSON keep the defaults set on the fields.
        if (json.has("animationDisabled")) {
            animationDisabled.set(json.get("animationDisabled").getAsBoolean());
        }
        if (json.has("language")) {
            language.set(SupportedLocale.getLocaleByName(json.get("language").getAsString()));
        }
        if (json.has("gameSettings")) {
            gameSettings.loadJson(json.getAsJsonObject("gameSettings"));
        }
        // Attached only after loading; otherwise applying each stored value would write the file
        // back.
        animationDisabled.addListener(o -> save());
        language.addListener(o -> save());
    }

    public BooleanProperty animationDisabledProperty() {
        return animationDisabled;
    }

    public boolean isAnimationDisabled() {
        return animationDisabled.get();
    }

    public ObjectProperty<SupportedLocale> languageProperty() {
        return language;
    }

    /** The global game settings. */
    public GameSettings.Preset getGameSettings() {
        return gameSettings;
    }

    /**
     * Synchronized so saves from different threads do not write the file at the same time; each
     * save writes all three keys.
     */
    private synchronized void save() {
        JsonObject json = new JsonObject();
        json.addProperty("animationDisabled", animationDisabled.get());
        json.addProperty("language", language.get().getName());
        json.add("gameSettings", gameSettings.toJson());
        GameSettings.write(file, json);
    }
}
