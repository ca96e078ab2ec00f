package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.DigestUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/// Self-update from the private forgepath-launcher repo's `test-builds` branch.
///
/// Authentication is by personal access token,
/// stored in `<HMCL>/forgepath-test-token.txt`.
@NotNullByDefault
public final class ForgepathTestUpdates {
    public static final String API_PREFIX = System.getProperty("forgepath.testbuilds.api", "https://api.github.com") + "/repos/example-owner/forgepath-launcher/contents/";
    static final String REF = "test-builds";

    /// @param jarUrl the jar's contents API URL; fetched with the token
    ///               and the `application/vnd.github.raw` media type.
    public record Build(String version, String jarUrl, String sha256) {
    }

    /// GitHub rejected the token (`401`/`403`/`404`: bad, expired, or
    /// a token without the Contents read permission).
    public static final class BadTokenException extends IOException {
        BadTokenException(String message) {
            super(message);
        }
    }

    /// Primary rate-limit hit (`403` with `X-RateLimit-Remaining: 0`)
    /// or secondary limit (`429`, or a `Retry-After` header).
    public static final class RateLimitedException extends IOException {
        private final long waitSeconds;

        RateLimitedException(int code, long waitSeconds) {
            super("GitHub rate limit (" + code + "), retry in " + waitSeconds + " s");
            this.waitSeconds = waitSeconds;
        }

        public long waitSeconds() {
            return waitSeconds;
        }
    }

    /// Cooldown applied when GitHub gives neither a usable `Retry-After`
    /// nor an `X-RateLimit-Reset` timestamp.
    static final long DEFAULT_RATE_LIMIT_WAIT_SECONDS = 15 * 60;

    private ForgepathTestUpdates() {
    }

    /// Decides whether a GitHub answer is a rate limit and, if so, how many
    /// seconds to stay silent:
    /// `Retry-After` first, else `X-RateLimit-Reset`, else a fixed cooldown.
    /// Clamped to `[60, 3600]` s so a distant `X-RateLimit-Reset` cannot
    /// lock updates for long.
    ///
    /// @return the cooldown in seconds, or `null` if this is not a rate-limit
    ///         answer (the caller then checks the code itself).
    static @Nullable Long rateLimitWaitSeconds(int code, @Nullable String retryAfter,
                                               @Nullable String remaining, @Nullable String reset,
                                               long nowEpochSeconds) {
        // Primary rate limits answer 403 like a permission failure,
        // secondary ones answer 429, both with rate-limit metadata.
        if (code != 403 && code != 429) {
            return null;
        }
        @Nullable Long retry = parseLong(retryAfter);
        // A blank or padded remaining header still counts as exhausted only when it trims to
        // exactly "0"; a missing header means not exhausted.
        boolean exhausted = "0".equals(remaining == null ? null : remaining.trim());
        // A 403 with no Retry-After and quota left is treated as a permission failure, but a 429
        // is always a rate limit even without headers.
        if (retry == null && !exhausted && code != 429) {
            return null;
        }
        long wait;
        if (retry != null) {
            wait = retry;
        } else {
            @Nullable Long resetAt = parseLong(reset);
            // A reset time already in the past gives zero or a negative wait, which the clamp
            // below raises to 60 s.
            wait = resetAt != null ? resetAt - nowEpochSeconds : DEFAULT_RATE_LIMIT_WAIT_SECONDS;
        }
        // For example, Retry-After 5 gives 60, and a reset two hours away gives 3600.
        return Math.max(60, Math.min(wait, 60 * 60));
    }

    private static @Nullable Long parseLong(@Nullable String value) {
        if (value == null) {
            return null;
        }
        try {
            long v = Long.parseLong(value.trim());
            // Negative values are rejected like unparsable ones, so a negative Retry-After falls
            // back to the reset or default wait.
            return v >= 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Path tokenFile() {
        return Metadata.HMCL_LOCAL_HOME.resolve("forgepath-test-token.txt");
    }

    /// @return the stored token, or `null` when test updates are not unlocked.
    ///         Registered with the logger on load so it never reaches a log.
    public static @Nullable String token() {
        try {
            Path f = tokenFile();
            if (!Files.isRegularFile(f)) {
                return null;
            }
            String t = Files.readString(f, StandardCharsets.UTF_8).trim();
            if (t.isEmpty()) {
                return null;
            }
            // Registered before returning so any later log line that contains the token is masked.
            Logger.registerAccessToken(t);
            return t;
        } catch (IOException e) {
            Logger.LOG.warning("Cannot read the test update token", e);
            return null;
        }
    }

    public static void saveToken(String token) throws IOException {
        // Registered before writing, so a failure while saving cannot leak the token into the
        // warning log.
        Logger.registerAccessToken(token);
        Files.createDirectories(tokenFile().getParent());
        // Stored trimmed, matching the trim in token(), so an all-whitespace token reads back as
        // no token.
        Files.writeString(tokenFile(), token.trim(), StandardCharsets.UTF_8);
    }

    public static Build latest(String token) throws IOException {
        String json;
        // With the raw media type the contents API returns the file body, not a JSON envelope with
        // base64 content.
        try (InputStream in = open(API_PREFIX + "update.json?ref=" + REF, token)) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String version = o.get("version").getAsString();
            String file = o.get("jar").getAsString();
            String sha256 = o.get("sha256").getAsString();
            // A branch is mutable, so jar isn't taken at face value - build
            // the API URL ourselves and refuse anything but a flat file name.
            if (!file.matches("[A-Za-z0-9._-]+\\.jar") || !sha256.matches("[0-9a-fA-F]{64}")) {
                throw new IOException("Bad test update.json");
            }
            return new Build(version, API_PREFIX + file + "?ref=" + REF, sha256);
        } catch (RuntimeException e) {
            throw new IOException("Bad test update.json", e);
        }
    }

    public static Path download(Build build, String token) throws IOException {
        // Re-verify that the URL points into the repo before sending the token.
        if (!build.jarUrl().startsWith(API_PREFIX)) {
            throw new IOException("Test update outside the private repo: " + build.jarUrl());
        }
        Path jar = Files.createTempFile("forgepath-test-update-", ".jar");
        try {
            try (InputStream in = open(build.jarUrl(), token)) {
                Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
            }
            String actual = DigestUtils.digestToString("SHA-256", jar);
            // Hex case is ignored because update.json may use either case.
            if (!actual.equalsIgnoreCase(build.sha256())) {
                throw new IOException("SHA-256 mismatch for test update " + build.version());
            }
            return jar;
        } catch (IOException | RuntimeException e) {
            try {
                Files.deleteIfExists(jar);
            } catch (IOException deleteFailure) {
                e.addSuppressed(deleteFailure);
            }
            throw e;
        }
    }

    static InputStream open(String url, String token) throws IOException {
        var c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/vnd.github.raw");
        c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
        int code = c.getResponseCode();
        // Rate limiting is temporary: check it before treating a 4xx as a bad
        // token, or an exhausted quota would drop a perfectly good token.
        @Nullable Long wait = rateLimitWaitSeconds(code, c.getHeaderField("Retry-After"),
                c.getHeaderField("X-RateLimit-Remaining"), c.getHeaderField("X-RateLimit-Reset"),
                System.currentTimeMillis() / 1000);
        if (wait != null) {
            // Disconnecting on every error path releases the connection since no stream is handed
            // to the caller.
            c.disconnect();
            throw new RateLimitedException(code, wait);
        }
        // 404 counts as a bad token because a token without access to a private repo sees it as
        // missing.
        if (code == 401 || code == 403 || code == 404) {
            c.disconnect();
            throw new BadTokenException("GitHub answered " + code);
        }
        if (code != 200) {
            c.disconnect();
            throw new IOException("GitHub answered " + code);
        }
        // Only a 200 yields a stream; the caller must close it.
        return c.getInputStream();
    }
}
