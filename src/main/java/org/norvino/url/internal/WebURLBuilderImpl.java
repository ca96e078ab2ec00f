/*
 * Collects URL components as already-encoded strings and turns them into a parsed URL. Each plain
 * setter percent-encodes its argument and hands it to the matching raw setter, which stores it as
 * is. The builder can start empty or copy every raw component of an existing URL. `build` first
 * rejects combinations that cannot be written without a host. It then joins the parts into one URL
 * string, reparses it with the default parser, and checks that the scheme survived the round trip.
 */
package org.norvino.url.internal;

import java.util.Locale;

import org.norvino.url.WebURL;
import org.norvino.url.WebURLParseException;
import org.norvino.url.WebURLParser;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/// Holds the components in encoded form; [#build] joins them and parses the result.
@NotNullByDefault
public final class WebURLBuilderImpl implements WebURL.Builder {
    /**
     * Username and password use the empty string for "absent". Host, port, query and fragment use
     * null, so an empty query (a bare `?`) stays distinct from no query.
     */
    private String scheme = "";
    private String username = "";
    private String password = "";
    private @Nullable String host;
    private @Nullable String port;
    private String path = "";
    private @Nullable String query;
    private @Nullable String fragment;

    public WebURLBuilderImpl() {
    }

    /**
     * Copies the encoded forms, so values that are already escaped are not escaped a second time.
     * A port of -1 comes back from `getRawPort` as null.
     */
    public WebURLBuilderImpl(WebURL url) {
        scheme = url.getScheme();
        username = url.getRawUsernameOrEmpty();
        password = url.getRawPasswordOrEmpty();
        host = url.getHost();
        port = url.getRawPort();
        path = url.getRawPath();
        query = url.getRawQuery();
        fragment = url.getRawFragment();
    }

    @Override
    public WebURL.Builder setScheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    @Override
    public WebURL.Builder setUsername(@Nullable String username) {
        // Adding `%` to the set escapes literal percent signs, so decoding returns the original
        // text. For example, `a%b` is stored as `a%25b`.
        return setRawUsername(username == null ? null : Percent.encode(username, Percent.USERINFO + "%"));
    }

    @Override
    public WebURL.Builder setRawUsername(@Nullable String username) {
        this.username = username == null ? "" : username;
        return this;
    }

    @Override
    public WebURL.Builder setPassword(@Nullable String password) {
        return setRawPassword(password == null ? null : Percent.encode(password, Percent.USERINFO + "%"));
    }

    @Override
    public WebURL.Builder setRawPassword(@Nullable String password) {
        this.password = password == null ? "" : password;
        return this;
    }

    @Override
    public WebURL.Builder setHost(@Nullable String host) {
        // Only `%` is escaped here; the remaining host validation is left to the parse in `build`.
        return setRawHost(host == null ? null : host.replace("%", "%25"));
    }

    @Override
    public WebURL.Builder setRawHost(@Nullable String host) {
        this.host = host;
        return this;
    }

    /// A negative port clears it.
    @Override
    public WebURL.Builder setPort(int port) {
        return setRawPort(port < 0 ? null : Integer.toString(port));
    }

    @Override
    public WebURL.Builder setRawPort(@Nullable String port) {
        this.port = port;
        return this;
    }

    @Override
    public WebURL.Builder setPath(String path) {
        // The backslash is escaped as well as `%`, so a literal backslash in the path survives as
        // `%5C` instead of being read as a separator.
        return setRawPath(Percent.encode(path, Percent.PATH + "%\\"));
    }

    @Override
    public WebURL.Builder setRawPath(String path) {
        this.path = path;
        return this;
    }

    @Override
    public WebURL.Builder setQuery(@Nullable String query) {
        // The special-scheme query set, which also escapes the apostrophe, is used whatever the
        // scheme is.
        return setRawQuery(query == null ? null : Percent.encode(query, Percent.SPECIAL_QUERY + "%"));
    }

    @Override
    public WebURL.Builder setRawQuery(@Nullable String query) {
        this.query = query;
        return this;
    }

    @Override
    public WebURL.Builder setFragment(@Nullable String fragment) {
        return setRawFragment(fragment == null ? null : Percent.encode(fragment, Percent.FRAGMENT + "%"));
    }

    @Override
    public WebURL.Builder setRawFragment(@Nullable String fragment) {
        this.fragment = fragment;
        return this;
    }

    @Override
    public WebURL build() {
        StringBuilder url = new StringBuilder(scheme).append(':');
        if (host != null) {
            url.append("//");
            // The user info is written only when either part is non-empty. The colon is added only
            // with a password, giving `user@` or `user:pw@`.
            if (!username.isEmpty() || !password.isEmpty())
                url.append(username).append(password.isEmpty() ? "" : ":" + password).append('@');
            url.append(host);
            if (port != null) url.append(':').append(port);
            // Without this slash, host `h` and path `a/b` would join as `//ha/b`. With it they
            // become `//h/a/b`.
            if (!path.isEmpty() && !path.startsWith("/")) url.append('/');
        } else {
            // A URL with no `//` has nowhere to hold credentials or a port, so the builder rejects
            // them instead of dropping them.
            if (!username.isEmpty() || !password.isEmpty() || port != null)
                throw new WebURLParseException("Invalid URL, credentials or a port without a host");
            // Special schemes other than `file` need a host. So `http` with a null host fails
            // here, before parsing.
            if (WebURLImpl.SPECIAL.containsKey(scheme.toLowerCase(Locale.ROOT)) && !scheme.equalsIgnoreCase("file"))
                throw new WebURLParseException("Invalid URL, " + scheme + " needs a host");
            // With no host, a path such as `//x` would be read as an authority. The `/.` prefix
            // gives `s:/.//x`, which keeps it a path.
            if (path.startsWith("//")) url.append("/.");
        }
        url.append(path);
        if (query != null) url.append('?').append(query);
        if (fragment != null) url.append('#').append(fragment);
        // The joined string goes through the normal parser, which validates and normalises every
        // component.
        WebURL result = WebURLParser.getDefault().parse(url.toString());
        // The parser lower-cases the scheme. Any other difference means the scheme text changed
        // how the joined string parsed, so it is rejected.
        if (!result.getScheme().equals(scheme.toLowerCase(Locale.ROOT)))
            throw new WebURLParseException("Invalid URL, bad scheme: " + scheme);
        return result;
    }
}
