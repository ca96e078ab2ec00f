/*
 * Downloads one resource by trying each candidate URL in turn until one succeeds, passing the body
 * stream to the subclass's receive(). When ETag checking is on and a cached body plus its tag
 * exist, the request carries If-None-Match, and a 304 answer replays the cached body instead.
 * Reads go through a counting stream that reports progress, copies the body into the cache and
 * adds to a shared byte counter. From that counter a combined speed event is fired about once a
 * second to weakly held listeners.
 */
package org.caltatia.hmcl.task;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.io.NetworkUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches one resource over HTTP, trying the candidate URLs in order. With ETag checking, a copy of the body is
 * kept under the cache folder and reused when the server answers 304.
 */
public abstract class FetchTask<T> extends Task<T> {

    /**
     * Subclasses return NOT_CHECK_E_TAG from shouldCheckETag to skip the cache entirely.
     */
    public enum EnumCheckETag { CHECK_E_TAG, NOT_CHECK_E_TAG }

    /** The combined download speed of all fetches, about once a second. */
    public static final SpeedEventManager SPEED_EVENT = new SpeedEventManager();

    /**
     * Each URL gets a body file named by the hex SHA-1 of the URL, plus the same name with ".etag"
     * holding its tag.
     */
    private static final Path CACHE = Metadata.HMCL_LOCAL_HOME.resolve("cache").resolve("etag");
    private static final long SECOND = 1_000_000_000L;
    /**
     * Bytes received by all fetches since windowStart; reset when a speed window closes.
     */
    private static final AtomicLong received = new AtomicLong();
    private static volatile long windowStart = System.nanoTime();

    private final List<URI> urls;

    protected FetchTask(List<URI> urls) {
        // Copied, so later changes to the caller's list do not affect the attempts; the list must
        // not be empty, since execute() reads its first entry.
        this.urls = List.copyOf(urls);
    }

    protected EnumCheckETag shouldCheckETag() {
        return EnumCheckETag.CHECK_E_TAG;
    }

    /** Reads the whole body of one attempt. */
    protected abstract void receive(InputStream body) throws Exception;

    @Override
    public void execute() throws Exception {
        // Starts at the first URL only so the variable is set; it ends as the last URL that
        // failed.
        URI failed = urls.get(0);
        IOException last = null;
        for (URI url : urls) {
            try {
                fetch(url);
                return;
            } catch (IOException e) {
                // An interrupt rethrows at once instead of trying the next URL. Exceptions other
                // than IOException also end the loop, since only IOException is caught.
                if (Thread.currentThread().isInterrupted()) throw e;
                Logger.LOG.warning("Fetching " + url + " failed: " + e);
                failed = url;
                last = e;
            }
        }
        // Reached only when every URL failed with an IOException; the cause is the last one.
        throw new DownloadException(failed, last);
    }

    private void fetch(URI url) throws Exception {
        boolean check = shouldCheckETag() == EnumCheckETag.CHECK_E_TAG;
        // The 20 digest bytes give a 40-character hex name, usable as a file name for any URL.
        String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                .digest(url.toString().getBytes(StandardCharsets.UTF_8)));
        Path cached = CACHE.resolve(key);
        Path tagFile = CACHE.resolve(key + ".etag");
        // A tag is sent only when both the cached body and its tag file exist, so a 304 can be
        // answered from the cache.
        String sentTag = check && Files.isRegularFile(cached) && Files.isRegularFile(tagFile)
                ? Files.readString(tagFile) : null;

        URLConnection connection = NetworkUtils.connect(url, sentTag == null ? Map.of() : Map.of("If-None-Match", sentTag));
        // Any other status, or a non-HTTP connection, falls through and reads the response body as
        // usual.
        if (sentTag != null && connection instanceof HttpURLConnection http && http.getResponseCode() == 304) {
            http.disconnect();
            try (InputStream in = Files.newInputStream(cached)) {
                receive(in);
            }
            // The cached body reports no streamed progress, so progress jumps straight to
            // complete.
            updateProgress(1, 1);
            return;
        }

        // The server's tag is taken only when checking; with no tag, nothing is cached for this
        // response.
        String tag = check ? connection.getHeaderField("ETag") : null;
        Path copy = null;
        try {
            // The temporary file sits in the cache folder so the move below stays on one file
            // system.
            if (tag != null) copy = Files.createTempFile(Files.createDirectories(CACHE), key, ".part");
            try (InputStream in = new Counting(connection.getInputStream(), connection.getContentLengthLong(),
                    copy == null ? null : Files.newOutputStream(copy))) {
                receive(in);
            }
            if (copy != null) {
                // The new body replaces the cached one only after receive() returned, and the tag
                // is written after it.
                Files.move(copy, cached, StandardCopyOption.REPLACE_EXISTING);
                Files.writeString(tagFile, tag);
            }
        } finally {
            // After a successful move the temporary file no longer exists; after a failure this
            // removes the partial copy.
            if (copy != null) Files.deleteIfExists(copy);
        }
    }

    /** Adds to the speed count and fires a speed event once a second has passed. */
    private static void count(int bytes) {
        received.addAndGet(bytes);
        long now = System.nanoTime();
        long start = windowStart;
        // Fast path without the lock until a second has passed since the window started.
        if (now - start < SECOND) return;
        synchronized (FetchTask.class) {
            // Another thread already closed this window.
            if (windowStart != start) return;
            windowStart = now;
            // E.g. 3,000,000 bytes over 1.5 seconds gives 3,000,000 × 10^9 / (1.5 × 10^9) =
            // 2,000,000 bytes per second; a window of two seconds or more fires nothing.
            long total = received.getAndSet(0);
            // After an idle gap the window only restarts, so the first reading is not diluted.
            if (now - start < 2 * SECOND) SPEED_EVENT.fire(new SpeedEvent(total * SECOND / (now - start)));
        }
    }

    /** Counts what is read for progress and speed, copies it to the cache, and stops on interrupt. */
    private final class Counting extends FilterInputStream {
        /**
         * The content length from the connection; when it is unknown, permille stays -1, equal to
         * the starting value of shown, so no progress update is made.
         */
        private final long total;
        private final @Nullable OutputStream copy;
        private long done;
        private long shown = -1;

        Counting(InputStream in, long total, @Nullable OutputStream copy) {
            super(in);
            this.total = total;
            this.copy = copy;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Checked before each read so a cancelled task stops at the next buffer, and execute()
            // rethrows rather than trying another URL.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download cancelled");
            int n = super.read(b, off, len);
            if (n > 0) {
                if (copy != null) copy.write(b, off, n);
                done += n;
                count(n);
                // Per-mille of the total, e.g. 250,000 of 1,000,000 bytes gives 250; progress is
                // reported only when this changes, at most about a thousand times per download.
                long permille = total > 0 ? done * 1000 / total : -1;
                if (permille != shown) {
                    shown = permille;
                    updateProgress(done, total);
                }
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                // The cache copy is closed even when closing the network stream throws, so the
                // temporary file can be moved or deleted.
                if (copy != null) copy.close();
            }
        }
    }

    /** A download speed in bytes per second. */
    public static final class SpeedEvent {
        private final long speed;

        SpeedEvent(long speed) {
            this.speed = speed;
        }

        public long getSpeed() {
            return speed;
        }
    }

    /** Holds speed listeners weakly: a listener lives only as long as its caller keeps it. */
    public static final class SpeedEventManager {
        /**
         * Weak references, so a listener its caller dropped can be collected and is pruned on a
         * later fire.
         */
        private final List<WeakReference<Consumer<SpeedEvent>>> listeners = new ArrayList<>();

        /** Registers the listener and returns it, for the caller to hold. */
        public synchronized Consumer<SpeedEvent> registerWeak(Consumer<SpeedEvent> listener) {
            listeners.add(new WeakReference<>(listener));
            // The caller must keep this reference; once it is dropped, the listener may stop being
            // called.
            return listener;
        }

        void fire(SpeedEvent event) {
            // Strong references are gathered under the lock and called outside it, so a slow
            // listener does not block registration from other threads and no listener is collected
            // mid-call.
            List<Consumer<SpeedEvent>> live = new ArrayList<>();
            synchronized (this) {
                listeners.removeIf(ref -> ref.get() == null);
                for (WeakReference<Consumer<SpeedEvent>> ref : listeners) {
                    Consumer<SpeedEvent> listener = ref.get();
                    if (listener != null) live.add(listener);
                }
            }
            live.forEach(listener -> listener.accept(event));
        }
    }
}
