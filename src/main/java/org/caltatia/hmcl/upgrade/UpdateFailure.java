/*
 * Sorts an update failure into one of a few kinds and shows it to the user. classify flattens the
 * exception with its causes and suppressed exceptions, then checks exception types and lowercased
 * message fragments in a fixed priority. message, details and log each call classify again rather
 * than caching its result. The Swing dialog serves before JavaFX is running and blocks until
 * dismissed; the JavaFX dialog is handed to Controllers once the UI exists. Both let the user copy
 * the details text and open the manual download page.
 */
package org.caltatia.hmcl.upgrade;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.task.DownloadException;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.ForgepathDialog;
import org.caltatia.hmcl.util.StringUtils;
import org.caltatia.hmcl.util.SwingUtils;
import org.caltatia.hmcl.util.io.ChecksumMismatchException;
import org.caltatia.hmcl.util.io.ResponseCodeException;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.OperatingSystem;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;
import static org.caltatia.hmcl.util.logging.Logger.LOG;

/**
 * Turns an update failure into something the user can act on.
 */
public final class UpdateFailure {
    private UpdateFailure() {
    }

    /**
     * classify returns OTHER when nothing else matches; the order in which kinds are tested lives
     * in classify, not in this declaration order.
     */
    public enum Kind {
        DISK_FULL,
        ACCESS_DENIED,
        NETWORK,
        VERIFY,
        OTHER
    }

    /**
     * Fragments are matched as substrings of the lowercased message, so entries in all four lists
     * must be written in lower case; the CJK entries have no case and match as written.
     */
    private static final List<String> DISK_FULL_WORDS = List.of(
            "not enough space",
            "no space left",
            "disk full",
            "disk is full",
            "insufficient disk space",
            // Traditional Chinese
            "磁碟空間不足",
            "沒有足夠的空間",
            // Simplified Chinese
            "磁盘空间不足",
            "没有足够的空间",
            // Japanese
            "空き領域が不足",
            "十分な空き領域");

    private static final List<String> VERIFY_WORDS = List.of(
            "sha-256 mismatch",
            "checksum",
            "is damaged",
            "is not a windows executable",
            "has no meta-inf",
            "has no main-class",
            "bytes, expected",
            "right after it was replaced",
            "invalid signature",
            "signature is missing",
            "not verified");

    private static final List<String> ACCESS_WORDS = List.of(
            "access is denied",
            "access denied",
            "used by another process",
            "process cannot access the file",
            "permission denied",
            "operation not permitted",
            // Traditional Chinese
            "拒絕存取",
            "另一個程序正在使用",
            "另一個程式正在使用",
            // Simplified Chinese
            "拒绝访问",
            "另一个程序正在使用",
            // Japanese
            "アクセスが拒否",
            "別のプロセスが使用中");

    /**
     * The trailing space in "http " lets it match text like "HTTP 404" but not a bare http: or
     * https: address.
     */
    private static final List<String> NETWORK_WORDS = List.of(
            "timed out",
            "timeout",
            "connection reset",
            "connection refused",
            "unable to download",
            "http ");

    /**
     * Returns the first kind whose test passes, in the order disk full, verify, access denied,
     * network; within each kind, types are checked across the whole chain before messages.
     * Example: a DownloadException caused by an IOException saying "There is not enough space on
     * the disk" gives DISK_FULL, because the disk-space message test runs before the type test
     * that would give NETWORK.
     */
    public static Kind classify(@Nullable Throwable failure) {
        List<Throwable> all = flatten(failure);
        // A null failure flattens to an empty list, so no exception at all is OTHER.
        if (all.isEmpty()) return Kind.OTHER;

        if (any(all, DISK_FULL_WORDS)) return Kind.DISK_FULL;

        for (Throwable t : all)
            if (t instanceof ChecksumMismatchException || t instanceof SelfVerificationException)
                return Kind.VERIFY;
        if (any(all, VERIFY_WORDS)) return Kind.VERIFY;

        for (Throwable t : all)
            if (t instanceof AccessDeniedException)
                return Kind.ACCESS_DENIED;
        if (any(all, ACCESS_WORDS)) return Kind.ACCESS_DENIED;

        for (Throwable t : all)
            if (t instanceof UnknownHostException
                    || t instanceof SocketTimeoutException
                    || t instanceof ConnectException
                    || t instanceof NoRouteToHostException
                    || t instanceof SocketException
                    || t instanceof SSLException
                    || t instanceof InterruptedIOException
                    || t instanceof DownloadException
                    || t instanceof ResponseCodeException)
                return Kind.NETWORK;
        // Reached only when no throwable in the chain has a network type; text such as "timed out"
        // from any other exception class still counts.
        if (any(all, NETWORK_WORDS)) return Kind.NETWORK;

        return Kind.OTHER;
    }

    /**
     * Walks the cause and suppressed chain breadth-first, visiting each
     * throwable once and at most 32 of them.
     */
    private static List<Throwable> flatten(@Nullable Throwable failure) {
        // queue.remove(0) on an ArrayList takes the oldest entry first, which is what makes the
        // walk breadth-first.
        List<Throwable> result = new ArrayList<>();
        // An identity set keeps distinct exceptions apart even if they override equals, and stops
        // a cause cycle at the repeated object.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Throwable> queue = new ArrayList<>();
        if (failure != null) queue.add(failure);
        // The cap counts recorded throwables, not queued ones; anything still queued after 32 is
        // dropped.
        while (!queue.isEmpty() && result.size() < 32) {
            Throwable t = queue.remove(0);
            // getCause returns null at the end of a chain; that null is queued and skipped here.
            if (t == null || !seen.add(t)) continue;
            result.add(t);
            queue.add(t.getCause());
            Collections.addAll(queue, t.getSuppressed());
        }
        return result;
    }

    private static boolean any(List<Throwable> all, List<String> words) {
        for (Throwable t : all) {
            String message = t.getMessage();
            // Exceptions without a message can only match by type.
            if (message == null) continue;
            // Locale.ROOT keeps lowercasing independent of the default locale, so for example a
            // Turkish locale cannot turn "I" into a dotless i and break a match.
            String lowered = message.toLowerCase(Locale.ROOT);
            for (String word : words)
                if (lowered.contains(word)) return true;
        }
        return false;
    }

    /**
     * The switch expression covers every constant, so adding a Kind without a case here stops
     * compilation.
     */
    public static String reason(Kind kind) {
        return switch (kind) {
            case DISK_FULL -> i18n("forgepath.update_error.disk_full");
            case ACCESS_DENIED -> i18n("forgepath.update_error.access_denied");
            case NETWORK -> i18n("forgepath.update_error.network");
            case VERIFY -> i18n("forgepath.update_error.verify");
            case OTHER -> i18n("forgepath.update_error.other");
        };
    }

    /**
     * The message shown to the user: what went wrong, and where to download
     * the current launcher by hand.
     */
    public static String message(@Nullable Throwable failure) {
        // Reason and hint are separated by a blank line; the hint receives the download page
        // address as its format argument.
        return reason(classify(failure)) + "\n\n"
                + i18n("forgepath.update_error.download_hint", "https://launcher-downloads.example/launcher/");
    }

    /**
     * The text the Copy button puts on the clipboard for the user to send in:
     * version, label and the full stack trace.
     */
    public static String details(@Nullable Throwable failure) {
        // The label in parentheses is the Kind constant name, e.g. NETWORK, not the translated
        // reason, so copied reports read the same in any language.
        return "Forgepath launcher " + Metadata.VERSION + " update failed (" + classify(failure) + ")\n"
                + (failure == null ? "(no exception)" : StringUtils.getStackTrace(failure));
    }

    public static void log(String what, @Nullable Throwable failure) {
        // The failure, which may be null, is passed on to the logger along with the classified
        // kind.
        Logger.LOG.warning(what + " [" + classify(failure) + "]", failure);
    }

    /**
     * For before JavaFX is up. Returns after the user dismisses the dialog.
     */
    public static void showSwing(@Nullable Throwable failure) {
        String message = message(failure);
        String title = i18n("forgepath.update_error.title");
        String[] buttons = {
                i18n("forgepath.update_error.copy"),
                i18n("forgepath.update_error.open_download"),
                i18n("button.ok")
        };
        // Counts Copy presses; after the tenth, the loop ends and the method returns without
        // showing the dialog again.
        int round = 0;
        while (round < 10) {
            // The returned index matches the buttons array: 0 is Copy, 1 is Open download, 2 is
            // OK.
            int pressed = SwingUtils.showOptionDialog(message, title, ForgepathDialog.Kind.ERROR,
                    buttons, 2, 2, 2);
            // Copy keeps the dialog open, for at most 10 rounds.
            if (pressed == 0) {
                copySwing(details(failure));
                // Rebuilt from message(failure) each time, so the copied note appears once rather
                // than piling up.
                message = message(failure) + "\n\n" + i18n("forgepath.update_error.copied");
                round++;
                continue;
            }
            // OK and any other returned value fall through to return without opening anything.
            if (pressed == 1) browseSwing("https://launcher-downloads.example/launcher/");
            return;
        }
    }

    private static void copySwing(String text) {
        // Any failure, including a headless environment, is logged and swallowed so the dialog
        // keeps working.
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(text), null);
        } catch (Throwable e) {
            LOG.warning("Cannot copy the update error", e);
        }
    }

    private static void browseSwing(String url) {
        try {
            // Returning here skips the fallback only when Desktop browsing succeeded.
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Throwable e) {
            LOG.warning("Cannot open the download page with Desktop", e);
        }
        // Reached when Desktop is unsupported or threw; the rundll32 fallback runs only on
        // Windows, so elsewhere the page is not opened.
        try {
            if (OperatingSystem.CURRENT_OS == OperatingSystem.WINDOWS) {
                Runtime.getRuntime().exec(new String[]{"rundll32.exe",
                        "url.dll,FileProtocolHandler", url});
            }
        } catch (Throwable e) {
            LOG.warning("Cannot open the download page", e);
        }
    }

    /**
     * For once the UI is up: the message, with Copy and Open download on it.
     */
    public static void showFx(@Nullable Throwable failure, @Nullable Runnable retry) {
        MessageDialogPane.Builder builder = new MessageDialogPane.Builder(
                message(failure), i18n("forgepath.update_error.title"),
                MessageDialogPane.MessageType.ERROR);
        // Built once here, so every press of Copy puts the same text on the clipboard.
        String details = details(failure);
        builder.addCancel(i18n("forgepath.resume.back_to_launcher"), null);
        builder.addAction(i18n("forgepath.update_error.copy"),
                () -> FXUtils.copyText(details, i18n("forgepath.update_error.copied")));
        builder.addAction(i18n("forgepath.update_error.open_download"),
                () -> FXUtils.openLink("https://launcher-downloads.example/launcher/"));
        // The Retry button appears only when the caller supplies a retry action.
        if (retry != null) {
            builder.addAction(i18n("forgepath.update_error.retry"), retry);
        }
        Controllers.dialog(builder.build());
    }
}
