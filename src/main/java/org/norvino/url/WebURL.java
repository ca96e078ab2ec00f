package org.norvino.url;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import org.norvino.url.internal.WebURLBuilderImpl;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/// An immutable WHATWG URL.
///
/// This type preserves the original non-special-scheme URL representation,
/// including `javascript:` and `mailto:`.  It does not reject scheme-level
/// privilege elevation, such as `javascript:` URLs disguised through `about:`.
/// Applications that launch URLs or allow URLs from lower-trust sources should
/// enforce their own privilege, capability, renderer-isolation, and CSP rules.
///
/// Unlike [WebURL], [URI] and [java.net.URL] cannot represent common WHATWG
/// URLs such as `mailto:alice@example.com` with an opaque path. Convert a
/// parsed `WebURL` that satisfies those constraints with [#toURI] or
/// [#toURL] when required by an API.
///
/// @see WebURLParser
/// @see WebURLParseException
@NotNullByDefault
public interface WebURL extends Comparable<WebURL>, Serializable {

    @Contract(pure = true)
    static WebURL of(URI uri) {
        // The URI is reparsed from its string form, so the result follows WHATWG parsing rules
        // rather than the structure Java's URI had already parsed.
        return parse(uri.toString());
    }

    @Contract(pure = true)
    static WebURL of(URL url) {
        // The external form is reparsed, so any URL the WHATWG parser rejects fails here with its
        // parse exception.
        return parse(url.toExternalForm());
    }

    @Contract(pure = true)
    static WebURL of(Path path) {
        // Goes through Path.toUri, so the result is a file URL built by the file system provider
        // and then reparsed.
        return of(path.toUri());
    }

    @Contract(value = "-> new", pure = true)
    static Builder newBuilder() {
        // Each call returns a fresh mutable builder; nothing is shared between callers.
        return new WebURLBuilderImpl();
    }

    @Contract(value = "_ -> new", pure = true)
    static Builder newBuilder(WebURL url) {
        // Starts a builder from an existing URL's components; the given URL itself is immutable
        // and stays unchanged.
        return new WebURLBuilderImpl(url);
    }

    @Contract(pure = true)
    static URI toURI(String input) {
        try {
            return parse(input).toURI();
        } catch (URISyntaxException exception) {
            // The checked URISyntaxException is rethrown unchecked, keeping its message and cause,
            // so this helper can be used where only runtime failures are expected.
            throw new IllegalArgumentException(exception.getMessage(), exception);
        }
    }

    @Contract(pure = true)
    static URL toURL(String input) throws MalformedURLException {
        try {
            return parse(input).toURL();
        } catch (WebURLParseException exception) {
            // Parse failures are reported through the checked MalformedURLException that URL-based
            // callers already handle, not as the parser's own exception type.
            throw malformedURL(exception);
        }
    }

    @Contract(pure = true)
    static WebURL parse(String input) {
        // All static parse entry points delegate to the shared default parser, so they all use the
        // same parsing configuration.
        return WebURLParser.getDefault().parse(input);
    }

    /**
     * The base is a string that is parsed as well; if the base cannot be parsed, the call fails.
     */
    @Contract(pure = true)
    static WebURL parse(String input, String base) {
        return WebURLParser.getDefault().parse(input, base);
    }

    @Contract(pure = true)
    static WebURL parse(String input, WebURL base) {
        return WebURLParser.getDefault().parse(input, base);
    }

    @Contract(pure = true)
    default WebURL resolve(String input) {
        // This URL serves as the base, so relative input such as "../a" resolves against it;
        // absolute input ignores it.
        return WebURLParser.getDefault().parse(input, this);
    }

    @Contract(pure = true)
    static @Nullable WebURL tryParse(String input) {
        // Returns null where parse would throw, so callers can check the result instead of
        // catching an exception.
        return WebURLParser.getDefault().tryParse(input);
    }

    @Contract(pure = true)
    static @Nullable WebURL tryParse(String input, String base) {
        return WebURLParser.getDefault().tryParse(input, base);
    }

    @Contract(pure = true)
    static @Nullable WebURL tryParse(String input, WebURL base) {
        return WebURLParser.getDefault().tryParse(input, base);
    }

    @Contract(pure = true)
    static WebURL parseBrowserInput(String input) {
        // Browser-address-bar style parsing may accept input that strict parse rejects, so the two
        // can return different results for the same string.
        return WebURLParser.getDefault().parseBrowserInput(input);
    }

    @Contract(pure = true)
    static URI parseBrowserInputToURI(String input) {
        try {
            return parseBrowserInput(input).toURI();
        } catch (URISyntaxException exception) {
            // Same unchecked rewrap as toURI(String), applied after browser-style parsing instead
            // of strict parsing.
            throw new IllegalArgumentException(exception.getMessage(), exception);
        }
    }

    @Contract(pure = true)
    static URL parseBrowserInputToURL(String input) throws MalformedURLException {
        try {
            return parseBrowserInput(input).toURL();
        } catch (WebURLParseException exception) {
            // The conversion itself can throw MalformedURLException directly; only a parse failure
            // is caught and rewrapped, so both failures reach callers as the same checked type.
            throw malformedURL(exception);
        }
    }

    /**
     * MalformedURLException has no constructor that takes a cause, so the cause is attached with
     * initCause after construction to keep the original parse failure in the chain.
     */
    private static MalformedURLException malformedURL(WebURLParseException exception) {
        var malformed = new MalformedURLException(exception.getMessage());
        malformed.initCause(exception);
        return malformed;
    }

    @Contract(pure = true)
    static @Nullable WebURL tryParseBrowserInput(String input) {
        // Null-returning counterpart of parseBrowserInput.
        return WebURLParser.getDefault().tryParseBrowserInput(input);
    }

    /// Returns the full encoded URL.
    ///
    /// @see #toString()
    @Contract(pure = true)
    String href();

    /// Returns a Unicode display form if the parser was configured to produce
    /// one.
    ///
    /// The value is presentation-only and is not guaranteed to parse back to
    /// this URL.
    @Contract(pure = true)
    String toDisplayString();

    /// Returns the origin used by the WHATWG URL standard.
    ///
    /// Tuple origins are `scheme://host[:port]`. Network default ports are
    /// omitted. Non-network schemes use `scheme://`. Any conditional origin
    /// whose scheme is `"blob"` instead uses the origin of the blob's URL;
    /// this implementation represents that recursive spec rule as `null`
    /// because the blob payload is not part of a [WebURL].
    ///
    /// Opaque origins are also formatted as `null`, so callers that need to
    /// distinguish them must create a [WebURLOrigin].
    @Contract(pure = true)
    String origin();

    /// Returns the lower-case URL scheme without a trailing `:`.
    @Contract(pure = true)
    String getScheme();

    /// Returns the decoded username, or `null` when credentials are absent.
    @Contract(pure = true)
    @Nullable String getUsername();

    /// Returns the encoded username, or `null` when credentials are absent.
    @Contract(pure = true)
    @Nullable String getRawUsername();

    /// Returns the encoded username, or an empty string when absent.
    @Contract(pure = true)
    String getRawUsernameOrEmpty();

    /// Returns the decoded password, or `null` when not explicitly present.
    @Contract(pure = true)
    @Nullable String getPassword();

    /// Returns the encoded password, or `null` when not explicitly present.
    @Contract(pure = true)
    @Nullable String getRawPassword();

    /// Returns the encoded password, or an empty string when not explicitly
    /// present.
    @Contract(pure = true)
    String getRawPasswordOrEmpty();

    /// Returns `username` or `username:password`, or `null` when credentials
    /// are absent.
    @Contract(pure = true)
    @Nullable String getUserInfo();

    /// Returns `encoded-username` or `encoded-username:encoded-password`, or
    /// `null` when credentials are absent.
    @Contract(pure = true)
    @Nullable String getRawUserInfo();

    /// Returns the authority, or `null` when absent.
    @Contract(pure = true)
    @Nullable String getAuthority();

    /// Returns the encoded authority, or `null` when absent.
    @Contract(pure = true)
    @Nullable String getRawAuthority();

    /// Returns the lower-case ASCII serialization or Unicode host.
    @Contract(pure = true)
    @Nullable String getHost();

    /// Returns the explicitly written non-default port already shifted into the
    /// unsigned 16-bit range, or `-1` if absent.
    @Contract(pure = true)
    int getPort();

    /// Returns the explicitly written non-default port as an unsigned decimal
    /// string, or `null` if absent.
    @Contract(pure = true)
    @Nullable String getRawPort();

    /// Returns the path, including the leading `/` for hierarchical URLs.
    @Contract(pure = true)
    String getPath();

    /// Returns the percent-encoded path, including the leading `/` for
    /// hierarchical URLs.
    @Contract(pure = true)
    String getRawPath();

    /// Returns the query with the leading `?` removed, or `null` when
    /// absent.
    ///
    /// @see #getRawQuery()
    @Contract(pure = true)
    @Nullable String getQuery();

    /// Returns the raw query with the leading `?` removed, or `null` when
    /// absent.
    @Contract(pure = true)
    @Nullable String getRawQuery();

    /// Returns the raw query with the leading `?` removed, or an empty string
    /// when absent.
    @Contract(pure = true)
    String getRawQueryOrEmpty();

    /// Returns the fragment with the leading `#` removed, or `null` when
    /// absent.
    @Contract(pure = true)
    @Nullable String getFragment();

    /// Returns the raw fragment with the leading `#` removed, or `null` when
    /// absent.
    ///
    /// @see #getFragment()
    @Contract(pure = true)
    @Nullable String getRawFragment();

    /// Returns the raw fragment with the leading `#` removed, or an empty
    /// string when absent.
    @Contract(pure = true)
    String getRawFragmentOrEmpty();

    /// Returns a URI-compatible RFC 2396 string.
    ///
    /// This is not generally equivalent to [#toURI].
    /// In particular, it may fail on special schemes whose host or path
    /// contains characters accepted by WHATWG URL parsing but rejected
    /// by Java's URI parser.
    ///
    /// @see #toURI()
    @Contract(pure = true)
    String toRFC2396String();

    /// Converts this already WHATWG-parsed URL to a [URI].
    ///
    /// Opaque non-special URL paths are represented with Java's opaque URI
    /// forms. Non-special URLs without authority are represented as `scheme:`
    /// plus a valid opaque part. Non-special URLs with authority must use the
    /// authority-based `scheme://authority/path` form, and either authority
    /// field is converted only when it is valid as a Java server-based URI.
    /// Encoded percent triplets in all other present components are validated
    /// as an enclosing WHATWG component and then replaced with their unreserved
    /// escaped-octet subset before strict Java construction. This is a lossless
    /// non-normalization: literal `%`, invalid triplets, non-ASCII code units,
    /// and uppercase `%25` remain encoded. The escaped form follows Java's
    /// null-free RFC 2396 rules rather than picking one URI-subcomponent
    /// context, and literal `[` / `]` remain invalid because raw IPv6 bracket
    /// hosts cannot be distinguished by Java metadata. Reserved percent triplets
    /// such as `%2F` and buffered path separators remain escaped where their
    /// meaning depends on URI subcomponent structure. This is therefore a
    /// conservative stable projection of Java's scheme-context-independent
    /// grammar, not a claim that every URI valid in a later special-scheme
    /// context is representable. For example, `mailto:a/b` and `git:ssh://a/b`
    /// are representable even though their serialized forms contain path slashes.
    ///
    /// @return A [URI] equivalent to this URL
    @Contract(pure = true)
    URI toURI() throws URISyntaxException;

    /// Converts this URL to a [URL].
    ///
    /// Use this method only when the URL is known to be a standard special-scheme
    /// URL, or a standard non-special URL with a special-scheme-like authority
    /// structure. In particular, [URL] cannot represent common WHATWG URLs such
    /// as `mailto:alice@example.com`.
    ///
    /// @return A [URL] equivalent to this URL
    @Contract(pure = true)
    URL toURL() throws MalformedURLException;

    /**
     * Ordering is declared on the interface, so sorted collections can mix different
     * implementations.
     */
    @Override
    @Contract(pure = true)
    int compareTo(WebURL other);

    /**
     * Equality is part of the contract so that URLs can serve as map keys or set members.
     */
    @Override
    @Contract(pure = true)
    boolean equals(@Nullable Object object);

    /**
     * Must agree with equals for hash-based collections.
     */
    @Override
    @Contract(pure = true)
    int hashCode();

    /// Returns the serialized URL. This is an alias for [#href].
    @Override
    @Contract(pure = true)
    String toString();

    /// Mutable builder for [WebURL] instances.
    ///
    /// The builder stores decoded component values. [#build] revalidates the
    /// combined structure with [WebURLParser#getDefault].
    @NotNullByDefault
    interface Builder {
        /**
         * Every setter returns this builder for chaining; values are checked only when build
         * revalidates the whole URL.
         */
        @Contract("_ -> this")
        Builder setScheme(String scheme);

        @Contract("_ -> this")
        Builder setUsername(@Nullable String username);

        /**
         * Raw setters take percent-encoded text, whereas the plain setters take decoded values.
         */
        @Contract("_ -> this")
        Builder setRawUsername(@Nullable String username);

        @Contract("_ -> this")
        Builder setPassword(@Nullable String password);

        @Contract("_ -> this")
        Builder setRawPassword(@Nullable String password);

        @Contract("_ -> this")
        Builder setHost(@Nullable String host);

        @Contract("_ -> this")
        Builder setRawHost(@Nullable String host);

        /**
         * Port is an int here, while setRawPort takes a string or null.
         */
        @Contract("_ -> this")
        Builder setPort(int port);

        /**
         * Accepts null, so this setter can clear a port.
         */
        @Contract("_ -> this")
        Builder setRawPort(@Nullable String port);

        @Contract("_ -> this")
        Builder setPath(String path);

        /**
         * Encoded form of setPath.
         */
        @Contract("_ -> this")
        Builder setRawPath(String path);

        /**
         * Null means no query, which differs from an empty query that still serializes a '?'.
         */
        @Contract("_ -> this")
        Builder setQuery(@Nullable String query);

        @Contract("_ -> this")
        Builder setRawQuery(@Nullable String query);

        /**
         * Null means no fragment, which differs from an empty fragment that still serializes a
         * '#'.
         */
        @Contract("_ -> this")
        Builder setFragment(@Nullable String fragment);

        @Contract("_ -> this")
        Builder setRawFragment(@Nullable String fragment);

        /// Builds and revalidates the URL.
        @Contract("-> new")
        WebURL build();
    }
}
