/*
 * Holds one parsed URL with every component in encoded form and never changes it after
 * construction. The constructor builds the serialized `href` once, and `equals`, `hashCode`,
 * `compareTo` and `toString` all work from that string. Raw getters return the stored text; the
 * other getters pass it through percent-decoding. The path is a list of segments joined with `/`
 * on demand, unless an opaque path is present. `toRFC2396String` serializes again with a stricter
 * escaping so the result can feed `java.net.URI` and `URL`.
 */
package org.norvino.url.internal;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.norvino.url.WebURL;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/// The parsed components of a URL, all kept in their encoded form.
@NotNullByDefault
public final class WebURLImpl implements WebURL {
    private static final long serialVersionUID = 1L;

    /// The special schemes and their default ports (-1: none).
    public static final Map<String, Integer> SPECIAL = Map.of(
            "http", 80, "https", 443, "ws", 80, "wss", 443, "ftp", 21, "file", -1);

    /**
     * A null host means the URL has no authority section. A port of -1 means no port is written.
     */
    final String scheme;
    final String username;
    final String password;
    final @Nullable String host;
    final int port;
    /// Non-null for an opaque path such as that of `mailto:a@b`.
    final @Nullable String opaquePath;
    final List<String> path;
    final @Nullable String query;
    final @Nullable String fragment;
    private final String href;

    public WebURLImpl(String scheme, String username, String password, @Nullable String host, int port,
                      @Nullable String opaquePath, List<String> path, @Nullable String query, @Nullable String fragment) {
        this.scheme = scheme;
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.opaquePath = opaquePath;
        // `List.copyOf` gives an unmodifiable copy and throws on null elements.
        this.path = List.copyOf(path);
        this.query = query;
        this.fragment = fragment;
        // Runs last, because `serialize` reads every field assigned above.
        this.href = serialize(false);
    }

    private boolean hasCredentials() {
        return !username.isEmpty() || !password.isEmpty();
    }

    /**
     * With `rfc2396` false this produces `href`. With it true, each component is escaped again for
     * RFC 2396.
     */
    private String serialize(boolean rfc2396) {
        StringBuilder out = new StringBuilder(scheme).append(':');
        if (host != null) {
            out.append("//");
            String authority = getRawAuthority();
            // Brackets are allowed only in the authority, which keeps IPv6 literals such as
            // `[::1]` intact.
            out.append(rfc2396 ? rfc2396(authority, "[]") : authority);
        } else if (opaquePath == null && path.size() > 1 && path.get(0).isEmpty()) {
            // Keeps a path that starts with "//" from reading as an authority.
            out.append("/.");
        }
        out.append(rfc2396 ? rfc2396(getRawPath(), "") : getRawPath());
        if (query != null) out.append('?').append(rfc2396 ? rfc2396(query, "") : query);
        if (fragment != null) out.append('#').append(rfc2396 ? rfc2396(fragment, "") : fragment);
        return out.toString();
    }

    /// Escapes what RFC 2396 does not allow in a component, keeping valid `%XX` escapes.
    private static String rfc2396(String s, String alsoAllowed) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A `%` counts as an escape only when two hex digits follow. So `%41` is kept, while
            // the `%` in `50%` becomes `%25`.
            boolean escape = c == '%' && i + 2 < s.length() && Percent.hex(s.charAt(i + 1)) >= 0 && Percent.hex(s.charAt(i + 2)) >= 0;
            if (escape || c < 128 && (Character.isLetterOrDigit(c) || "-_.!~*'();/?:@&=+$,".indexOf(c) >= 0
                    || alsoAllowed.indexOf(c) >= 0)) {
                out.append(c);
            } else {
                // Using the character itself as the encode set forces it to be escaped. For
                // example, a space becomes `%20`, and a non-ASCII character becomes its UTF-8
                // bytes as `%XX` triplets.
                out.append(Percent.encode(String.valueOf(c), String.valueOf(c)));
            }
        }
        return out.toString();
    }

    @Override
    public String href() {
        return href;
    }

    @Override
    public String toDisplayString() {
        // Only hosts containing an `xn--` label have a Unicode form to show; any other URL is
        // displayed as its `href`.
        if (host == null || !host.contains("xn--")) return href;
        String rawUserInfo = getRawUserInfo();
        String prefix = scheme + "://" + (rawUserInfo == null ? "" : rawUserInfo + "@");
        // The prefix length plus the ASCII host length marks where the port or path starts in
        // `href`. The host is swapped for its Unicode form and the rest is kept unchanged.
        return prefix + IDN.toUnicode(host, IDN.ALLOW_UNASSIGNED) + href.substring(prefix.length() + host.length());
    }

    @Override
    public String origin() {
        return switch (scheme) {
            case "http", "https", "ws", "wss", "ftp" -> scheme + "://" + host + (port == -1 ? "" : ":" + port);
            case "file" -> "file://";
            default -> "null";
        };
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public @Nullable String getUsername() {
        // If only a password is set, this returns the empty username instead of null.
        return hasCredentials() ? Percent.decode(username) : null;
    }

    @Override
    public @Nullable String getRawUsername() {
        return hasCredentials() ? username : null;
    }

    @Override
    public String getRawUsernameOrEmpty() {
        return username;
    }

    @Override
    public @Nullable String getPassword() {
        return password.isEmpty() ? null : Percent.decode(password);
    }

    @Override
    public @Nullable String getRawPassword() {
        return password.isEmpty() ? null : password;
    }

    @Override
    public String getRawPasswordOrEmpty() {
        return password;
    }

    @Override
    public @Nullable String getUserInfo() {
        String raw = getRawUserInfo();
        // Username and password are decoded separately and then joined with a colon.
        return raw == null ? null : Percent.decode(username) + (password.isEmpty() ? "" : ":" + Percent.decode(password));
    }

    @Override
    public @Nullable String getRawUserInfo() {
        return hasCredentials() ? username + (password.isEmpty() ? "" : ":" + password) : null;
    }

    @Override
    public @Nullable String getAuthority() {
        if (host == null) return null;
        String userInfo = getUserInfo();
        // Unlike the raw form, this decodes the user info and the host.
        return (userInfo == null ? "" : userInfo + "@") + Percent.decode(host) + (port == -1 ? "" : ":" + port);
    }

    @Override
    public @Nullable String getRawAuthority() {
        if (host == null) return null;
        String userInfo = getRawUserInfo();
        return (userInfo == null ? "" : userInfo + "@") + host + (port == -1 ? "" : ":" + port);
    }

    @Override
    public @Nullable String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public @Nullable String getRawPort() {
        return port == -1 ? null : Integer.toString(port);
    }

    @Override
    public String getPath() {
        return Percent.decode(getRawPath());
    }

    @Override
    public String getRawPath() {
        // An opaque path is returned as stored. Otherwise each segment gets a leading slash, so
        // `["a","b"]` gives `/a/b`, `[""]` gives `/`, and an empty list gives the empty string.
        if (opaquePath != null) return opaquePath;
        StringBuilder out = new StringBuilder();
        for (String segment : path) out.append('/').append(segment);
        return out.toString();
    }

    @Override
    public @Nullable String getQuery() {
        return query == null ? null : Percent.decode(query);
    }

    @Override
    public @Nullable String getRawQuery() {
        return query;
    }

    @Override
    public String getRawQueryOrEmpty() {
        return query == null ? "" : query;
    }

    @Override
    public @Nullable String getFragment() {
        return fragment == null ? null : Percent.decode(fragment);
    }

    @Override
    public @Nullable String getRawFragment() {
        return fragment;
    }

    @Override
    public String getRawFragmentOrEmpty() {
        return fragment == null ? "" : fragment;
    }

    @Override
    public String toRFC2396String() {
        return serialize(true);
    }

    @Override
    public URI toURI() throws URISyntaxException {
        // Uses the RFC 2396 form, because `java.net.URI` rejects characters that the stored form
        // may keep unescaped.
        return new URI(toRFC2396String());
    }

    @Override
    public URL toURL() throws MalformedURLException {
        try {
            return toURI().toURL();
        } catch (URISyntaxException | IllegalArgumentException e) {
            var malformed = new MalformedURLException(e.getMessage());
            malformed.initCause(e);
            throw malformed;
        }
    }

    @Override
    public int compareTo(WebURL other) {
        // Plain string order of the serialized forms, which is consistent with `equals`.
        return href.compareTo(other.href());
    }

    @Override
    public boolean equals(@Nullable Object object) {
        // Any `WebURL` with the same `href` is equal, whatever its implementation.
        return object instanceof WebURL other && href.equals(other.href());
    }

    @Override
    public int hashCode() {
        return href.hashCode();
    }

    @Override
    public String toString() {
        return href;
    }
}
