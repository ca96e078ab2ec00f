package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.i18n.LocaleUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the game's language in sync with the launcher's language.
 *
 * <p>The last language written by the launcher is recorded in {@value #MARKER}.
 * A start that finds {@code options.txt} still holding that value (or no value,
 * or {@value #PACK_DEFAULT} while no marker exists yet) follows the launcher's
 * current language. Any other value is treated as a choice the player made in
 * game: the marker is set to {@value #MANUAL} and the launcher never changes the
 * language again.
 */
@NotNullByDefault
public final class ForgepathGameLanguage {

    /** Language a game without a marker is assumed to still be on by default. */
    static final String PACK_DEFAULT = "zh_tw";
    /** Last language we wrote; {@code manual} means the player took over. */
    static final String MARKER = ".forgepath-lang";
    static final String MANUAL = "manual";

    private ForgepathGameLanguage() {
    }

    /**
     * Writes lines back with the newline style the file already uses.
     */
    static void writeLines(Path file, List<String> lines, Charset charset) throws IOException {
        // Defaults to LF when the file is missing or has no CRLF. A single CRLF anywhere in the
        // file switches every written line to CRLF.
        String newline = "\n";
        if (Files.isRegularFile(file)
                && new String(Files.readAllBytes(file), charset).contains("\r\n")) {
            newline = "\r\n";
        }
        // A trailing newline is always added, so the lines ["a", "b"] with LF become "a\nb\n".
        Files.writeString(file, String.join(newline, lines) + newline, charset);
    }

    /** {@code null} for languages the game has no localization for. */
    @Nullable
    static String gameLanguage(Locale locale) {
        String game;
        // Maps a launcher locale to the game's lowercase code. Any language not listed gives null,
        // and the caller then leaves options.txt alone.
        switch (locale.getLanguage()) {
            case "zh" -> {
                String script = LocaleUtils.getScript(locale);
                if ("Hans".equals(script)) {
                    game = "zh_cn";
                } else { // Hant and the bare zh tag (treated as traditional)
                    // Country HK picks zh_hk. Every other traditional or unscripted Chinese
                    // locale, including zh_TW and bare zh, picks zh_tw.
                    game = "HK".equals(locale.getCountry()) ? "zh_hk" : "zh_tw";
                }
            }
            case "en" -> game = "en_us";
            case "ja" -> game = "ja_jp";
            default -> game = null;
        }
        return game;
    }

    /** Follows the launcher language. */
    public static void sync(HMCLGameInstance instance) {
        // A launcher language with no game localization changes nothing and writes no marker.
        @Nullable String target = gameLanguage(I18n.getLocale().getLocale());
        if (target != null) {
            sync(instance.getRunDirectory(), target);
        }
    }

    /** @return the new language written, or {@code null} when nothing changed */
    @Nullable
    static String sync(Path dir, String target) {
        Path options = dir.resolve("options.txt");
        Path marker = dir.resolve(MARKER);
        try {
            // Trimmed so that a trailing newline still matches MANUAL or a language code.
            @Nullable String written = Files.isRegularFile(marker)
                    ? Files.readString(marker, StandardCharsets.UTF_8).trim() : null;
            if (MANUAL.equals(written)) {
                return null; // the player picks the language from now on
            }
            if (!Files.isRegularFile(options)) {
                return null; // the game writes options.txt itself; apply once it exists
            }
            List<String> lines = new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8));
            int index = -1;
            // Only the first lang: line is read and replaced. Later duplicates are left as they
            // are.
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("lang:")) {
                    index = i;
                    break;
                }
            }
            // A bare "lang:" line gives an empty string, which counts as unset below.
            @Nullable String current = index < 0 ? null : lines.get(index).substring("lang:".length()).trim();

            // The language is still ours when it is unset, is the one we last wrote,
            // or is the default while no marker has been written yet. Anything else
            // was chosen by the player in game.
            boolean ours = current == null
                    || current.isEmpty()
                    || current.equals(written)
                    || (written == null && current.equals(PACK_DEFAULT));
            // Once MANUAL is written, every later call returns at the marker check, so the
            // launcher stops managing the language while that file stays.
            if (!ours) {
                Files.writeString(marker, MANUAL, StandardCharsets.UTF_8);
                Logger.LOG.info("Forgepath: game language " + current + " was chosen in game; launcher will not change it");
                return null;
            }

            // Example: with no marker, options at zh_tw and target zh_tw, options.txt is not
            // rewritten. The marker becomes zh_tw, so a later in-game switch to en_us is seen as
            // manual.
            if (target.equals(current)) {
                // Already on the target: just record it the first time.
                if (written == null) {
                    Files.writeString(marker, target, StandardCharsets.UTF_8);
                }
                return null;
            }
            if (index < 0) {
                lines.add("lang:" + target);
            } else {
                lines.set(index, "lang:" + target);
            }
            writeLines(options, lines, StandardCharsets.UTF_8);
            // Records what was just written, so the next start can tell this value apart from a
            // change the player made.
            Files.writeString(marker, target, StandardCharsets.UTF_8);
            Logger.LOG.info("Forgepath: game language set to " + target + " (follows the launcher)");
            return target;
        } catch (IOException e) {
            // Any read or write failure is logged and reported as no change. The launch goes on.
            Logger.LOG.warning("Unable to sync game language in " + options, e);
            return null;
        }
    }
}
