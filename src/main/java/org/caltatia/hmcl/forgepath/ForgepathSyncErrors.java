/*
 * Turns a sync failure into a user-facing message for two recognized causes: a checksum mismatch
 * on a download, or a file the file system refuses access to. classify walks the whole exception
 * graph breadth-first through causes and suppressed exceptions, and describe maps its result to a
 * localized string, or null when nothing is recognized.
 */
package org.caltatia.hmcl.forgepath;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import org.caltatia.hmcl.task.DownloadException;
import org.caltatia.hmcl.util.io.ChecksumMismatchException;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

@NotNullByDefault
public final class ForgepathSyncErrors {

    private ForgepathSyncErrors() {
    }

    enum Kind {CHECKSUM_MISMATCH, LOCKED}

    /**
     * subject is a file name taken from the download URL or the file path from the exception, and
     * is empty when neither is known.
     */
    record Problem(Kind kind, String subject) {
    }

    /**
     * A checksum mismatch returns as soon as it is reached; a lock is returned only after the
     * whole walk. The identity set keeps shared or cyclic exceptions from being visited twice. The
     * URL comes from the first DownloadException in breadth-first order, so a DownloadException
     * wrapping a ChecksumMismatchException names the file, while a mismatch reached before any
     * DownloadException gets an empty subject.
     */
    @Nullable
    static Problem classify(Throwable exception) {
        @Nullable Problem locked = null;
        @Nullable String url = null;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Throwable> queue = new ArrayDeque<>();
        queue.add(exception);
        while (!queue.isEmpty()) {
            Throwable t = queue.poll();
            if (!seen.add(t)) {
                continue;
            }
            if (t instanceof DownloadException download && url == null) {
                url = download.getUrl();
            }
            if (t instanceof ChecksumMismatchException) {
                return new Problem(Kind.CHECKSUM_MISMATCH, url == null ? "" : fileName(url));
            }
            if (locked == null && isLocked(t)) {
                // The cast holds because both types accepted by isLocked are FileSystemException.
                @Nullable String file = ((FileSystemException) t).getFile();
                locked = new Problem(Kind.LOCKED, file == null ? "" : file);
            }
            if (t.getCause() != null) {
                queue.add(t.getCause());
            }
            for (Throwable suppressed : t.getSuppressed()) {
                queue.add(suppressed);
            }
        }
        return locked;
    }

    /**
     * The exact class test leaves out other subclasses of FileSystemException, such as
     * NoSuchFileException.
     */
    static boolean isLocked(Throwable t) {
        // Access denied, or a bare FileSystemException, counts as the file being locked.
        return t instanceof AccessDeniedException || t.getClass() == FileSystemException.class;
    }

    /**
     * Example: "a/b/My%20Mod.jar?x=1" loses the query, keeps "My%20Mod.jar" after the last slash
     * and decodes to "My Mod.jar". A trailing slash leaves an empty name, so the whole input is
     * returned undecoded.
     */
    static String fileName(String url) {
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        int slash = path.lastIndexOf('/');
        String name = slash < 0 ? path : path.substring(slash + 1);
        return name.isEmpty() ? url : URLDecoder.decode(name, StandardCharsets.UTF_8);
    }

    public static @Nullable String describe(Throwable exception) {
        @Nullable Problem problem = classify(exception);
        if (problem == null) {
            return null;
        }
        // The switch covers every Kind, so a new Kind needs a case here before it compiles.
        return switch (problem.kind()) {
            case CHECKSUM_MISMATCH -> i18n("forgepath.sync.checksum_mismatch", problem.subject());
            case LOCKED -> i18n("forgepath.sync.locked", problem.subject());
        };
    }
}
