/*
 * Every public parse method funnels into run. run cleans the input, finds a scheme, and then
 * either hands off to file, authority or relative or builds an opaque-path URL itself. Hosts pass
 * through parseHost, which yields a bracketed IPv6, a dotted IPv4, a lowercased ASCII domain or a
 * percent-encoded opaque host. Ports pass through parsePort, which drops the scheme's default.
 * Paths are built as segment lists by appendPath and shorten, and copy rebuilds a URL on a base's
 * scheme, credentials, host and port. Failures are WebURLParseException, which the try methods
 * turn into null.
 */
package org.norvino.url;

import java.math.BigInteger;
import java.net.IDN;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.norvino.url.internal.Percent;
import org.norvino.url.internal.WebURLImpl;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/// Parses URLs the way the WHATWG URL standard does: special schemes (http, https, ws, wss, ftp,
/// file) get a host, a normalized path and a default port; other schemes keep an opaque path or an
/// opaque host.
@NotNullByDefault
public final class WebURLParser {
    private static final WebURLParser DEFAULT = new WebURLParser();

    private WebURLParser() {
    }

    public static WebURLParser getDefault() {
        return DEFAULT;
    }

    /**
     * With no base, input lacking a scheme throws.
     */
    public WebURL parse(String input) {
        return run(input, null);
    }

    /// Resolves `input` against `base`, which is parsed first.
    public WebURL parse(String input, String base) {
        // parse returns what run built, which is a WebURLImpl, so the cast on the parsed base
        // holds.
        return run(input, (WebURLImpl) parse(base));
    }

    public WebURL parse(String input, WebURL base) {
        // A base of another WebURL implementation is reparsed from its href so that run gets the
        // internal form.
        return run(input, base instanceof WebURLImpl impl ? impl : (WebURLImpl) parse(base.href()));
    }

    /**
     * Only WebURLParseException becomes null; any other exception still propagates.
     */
    public @Nullable WebURL tryParse(String input) {
        try {
            return parse(input);
        } catch (WebURLParseException e) {
            return null;
        }
    }

    public @Nullable WebURL tryParse(String input, String base) {
        try {
            return parse(input, base);
        } catch (WebURLParseException e) {
            return null;
        }
    }

    public @Nullable WebURL tryParse(String input, WebURL base) {
        try {
            return parse(input, base);
        } catch (WebURLParseException e) {
            return null;
        }
    }

    /// Parses what a user types into an address bar: "example.com/a" and "localhost:8080" become
    /// https URLs.
    public WebURL parseBrowserInput(String input) {
        String s = input.strip();
        WebURL url = tryParse(s);
        if (url != null && !s.matches("[^:/?#]+:\\d+([/?#].*)?")) return url;
        return parse("https://" + s);
    }

    public @Nullable WebURL tryParseBrowserInput(String input) {
        try {
            return parseBrowserInput(input);
        } catch (WebURLParseException e) {
            return null;
        }
    }

    private static WebURLImpl run(String raw, @Nullable WebURLImpl base) {
        // Cleaning comes first so that leading spaces or embedded tabs cannot hide the scheme.
        String input = preprocess(raw);
        try {
            // schemeEnd never returns 0, so a positive value means a scheme of at least one
            // letter.
            int colon = schemeEnd(input);
            if (colon > 0) {
                String scheme = input.substring(0, colon).toLowerCase(Locale.ROOT);
                String rest = input.substring(colon + 1);
                // A file URL uses the base only when the base is a file URL too.
                if (scheme.equals("file")) return file(rest, base != null && base.getScheme().equals("file") ? base : null);
                if (WebURLImpl.SPECIAL.containsKey(scheme)) {
                    if (base != null && base.getScheme().equals(scheme) && !isSlash(rest, 0, true))
                        return relative(rest, base);
                    // Any run of slashes or backslashes is skipped, so "http:example.com" and
                    // "http:\\\\example.com" both get host example.com.
                    return authority(scheme, stripSlashes(rest));
                }
                // A non-special scheme gets an authority only with exactly the "//" prefix.
                if (rest.startsWith("//")) return authority(scheme, rest.substring(2));
                // A single leading slash gives a hierarchical path with a null host and no
                // authority.
                if (rest.startsWith("/")) {
                    Tail tail = tail(rest, false);
                    return new WebURLImpl(scheme, "", "", null, -1, null, appendPath(new ArrayList<>(), tail.path, false, false),
                            tail.query, tail.fragment);
                }
                // Anything else is an opaque path: for "mailto:a@b" the path is the string "a@b"
                // and the segment list is empty.
                Tail tail = tail(rest, false);
                return new WebURLImpl(scheme, "", "", null, -1, Percent.encode(tail.path, Percent.C0), List.of(),
                        tail.query, tail.fragment);
            }
            // Input with no scheme can only be resolved against a base.
            if (base == null) throw new WebURLParseException("Invalid URL, no scheme: " + raw);
            if (base.getHost() == null && !base.getRawPath().startsWith("/")) {
                // A base with an opaque path, such as mailto:, only takes a new fragment.
                if (!input.startsWith("#")) throw new WebURLParseException("Invalid URL relative to " + base + ": " + raw);
                return copy(base, base.getRawPath(), base.getRawQuery(), Percent.encode(input.substring(1), Percent.FRAGMENT));
            }
            // A file base needs file's own resolution rules for drive letters and host.
            if (base.getScheme().equals("file")) return file(input, base);
            return relative(input, base);
        } catch (WebURLParseException e) {
            throw e.getMessage().endsWith(raw) ? e : new WebURLParseException(e.getMessage() + ": " + raw);
        }
    }

    /// Strips leading and trailing C0 controls and spaces, and removes tabs and newlines.
    private static String preprocess(String input) {
        // Every char up to ' ' counts, which covers all C0 controls and the space.
        int start = 0, end = input.length();
        while (start < end && input.charAt(start) <= ' ') start++;
        while (end > start && input.charAt(end - 1) <= ' ') end--;
        return input.substring(start, end).replaceAll("[\t\n\r]", "");
    }

    /// The index of the ':' that ends a valid scheme, or -1.
    private static int schemeEnd(String input) {
        // A scheme must start with an ASCII letter.
        if (input.isEmpty() || !isAsciiAlpha(input.charAt(0))) return -1;
        for (int i = 1; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ':') return i;
            // Any other char before a colon means no scheme: "example.com/a:b" stops at '/' and
            // returns -1.
            if (!isAsciiAlpha(c) && !(c >= '0' && c <= '9') && c != '+' && c != '-' && c != '.') return -1;
        }
        return -1;
    }

    private static boolean isAsciiAlpha(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    /**
     * Bounds-checked, so callers may probe past the end. A backslash counts only for special
     * schemes.
     */
    private static boolean isSlash(String s, int i, boolean special) {
        return i < s.length() && (s.charAt(i) == '/' || special && s.charAt(i) == '\\');
    }

    private static String stripSlashes(String s) {
        int i = 0;
        while (isSlash(s, i, true)) i++;
        return s.substring(i);
    }

    /**
     * A null query or fragment means absent, while "" means present but empty: "a?" gives query ""
     * and "a" gives null.
     */
    private record Tail(String path, @Nullable String query, @Nullable String fragment) {
    }

    /// Splits the path from the query and fragment, percent-encoding those two.
    private static Tail tail(String s, boolean special) {
        String fragment = null, query = null;
        // The fragment is split off first, so a '?' after '#' stays in it: "p#x?y" has fragment
        // "x?y" and no query.
        int hash = s.indexOf('#');
        if (hash >= 0) {
            fragment = Percent.encode(s.substring(hash + 1), Percent.FRAGMENT);
            s = s.substring(0, hash);
        }
        int question = s.indexOf('?');
        if (question >= 0) {
            // Special schemes use their own query encode set.
            query = Percent.encode(s.substring(question + 1), special ? Percent.SPECIAL_QUERY : Percent.QUERY);
            s = s.substring(0, question);
        }
        return new Tail(s, query, fragment);
    }

    private static WebURLImpl copy(WebURLImpl base, String rawPath, @Nullable String query, @Nullable String fragment) {
        List<String> path = new ArrayList<>();
        // A base with no host and a path not starting with '/' keeps its path as opaque text; any
        // other path is re-split into segments.
        boolean opaque = base.getHost() == null && !rawPath.startsWith("/");
        if (!opaque) appendPath(path, rawPath, false, false);
        return new WebURLImpl(base.getScheme(), base.getRawUsernameOrEmpty(), base.getRawPasswordOrEmpty(), base.getHost(),
                base.getPort(), opaque ? rawPath : null, path, query, fragment);
    }

    /// `s` is what follows the slashes of an authority.
    private static WebURLImpl authority(String scheme, String s) {
        boolean special = WebURLImpl.SPECIAL.containsKey(scheme);
        int end = 0;
        while (end < s.length() && "/?#".indexOf(s.charAt(end)) < 0 && !(special && s.charAt(end) == '\\')) end++;
        String authority = s.substring(0, end);
        String username = "", password = "";
        // The last '@' separates the user info, so in "a@b@host" the username is "a@b" (encoded)
        // and the host is "host".
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            String userInfo = authority.substring(0, at);
            // The first ':' splits username from password, so any later colons belong to the
            // password.
            int colon = userInfo.indexOf(':');
            username = Percent.encode(colon < 0 ? userInfo : userInfo.substring(0, colon), Percent.USERINFO);
            password = colon < 0 ? "" : Percent.encode(userInfo.substring(colon + 1), Percent.USERINFO);
            authority = authority.substring(at + 1);
        }
        int close = authority.startsWith("[") ? authority.indexOf(']') : -1;
        // The port colon is searched after any ']', so "[::1]:8080" gives host "[::1]" and port
        // "8080".
        int colon = authority.indexOf(':', Math.max(close, 0));
        String host = parseHost(colon < 0 ? authority : authority.substring(0, colon), special);
        int port = colon < 0 ? -1 : parsePort(authority.substring(colon + 1), scheme);
        if (host.isEmpty() && (special || at >= 0 || port != -1))
            throw new WebURLParseException("Invalid URL, empty host");
        Tail tail = tail(s.substring(end), special);
        return new WebURLImpl(scheme, username, password, host, port, null,
                appendPath(new ArrayList<>(), tail.path, special, false), tail.query, tail.fragment);
    }

    /// Resolves a reference without a scheme (or with the base's special scheme) against a hierarchical base.
    private static WebURLImpl relative(String s, WebURLImpl base) {
        boolean special = WebURLImpl.SPECIAL.containsKey(base.getScheme());
        // Two leading slashes start a network path that keeps the base's scheme and replaces
        // everything else.
        if (isSlash(s, 0, special) && isSlash(s, 1, special))
            return authority(base.getScheme(), special ? stripSlashes(s) : s.substring(2));
        Tail tail = tail(s, special);
        // One leading slash gives an absolute path on the base's authority; the base's query and
        // fragment are dropped.
        if (isSlash(s, 0, special))
            return copy(base, join(appendPath(new ArrayList<>(), tail.path, special, false)), tail.query, tail.fragment);
        // Input that is only a query and/or fragment (or nothing) keeps the base path. It also
        // keeps the base query unless a new one is given, so "#f" changes only the fragment.
        if (tail.path.isEmpty())
            return copy(base, base.getRawPath(), tail.query != null ? tail.query : base.getRawQuery(), tail.fragment);
        // Merges paths: the base path minus its last segment, then the new segments, with "." and
        // ".." resolved along the way.
        List<String> path = appendPath(new ArrayList<>(), base.getRawPath(), special, false);
        shorten(path, false);
        return copy(base, join(appendPath(path, tail.path, special, false)), tail.query, tail.fragment);
    }

    private static WebURLImpl file(String rest, @Nullable WebURLImpl base) {
        // A host given by the input replaces the one taken from a file base.
        String host = base != null ? base.getHost() : "";
        List<String> path = new ArrayList<>();
        Tail tail;
        if (isSlash(rest, 0, true) && isSlash(rest, 1, true)) {
            String s = rest.substring(2);
            int end = 0;
            while (end < s.length() && "/\\?#".indexOf(s.charAt(end)) < 0) end++;
            if (startsWithDriveLetter(s)) {
                host = "";
                tail = tail(s, true);
            } else {
                host = parseHost(s.substring(0, end), true);
                // The host localhost is stored as the empty host.
                if (host.equals("localhost")) host = "";
                tail = tail(s.substring(end), true);
            }
        } else if (isSlash(rest, 0, true)) {
            tail = tail(rest, true);
            if (base != null && !startsWithDriveLetter(rest.substring(1)) && !base.getRawPath().isEmpty()) {
                String first = appendPath(new ArrayList<>(), base.getRawPath(), true, true).get(0);
                if (isDriveLetter(first, true)) path.add(first);
            }
        } else {
            tail = tail(rest, true);
            // Input that is only a query and/or fragment (or nothing) keeps the base path, as in
            // relative.
            if (base != null && tail.path.isEmpty()) {
                return copy(base, base.getRawPath(), tail.query != null ? tail.query : base.getRawQuery(), tail.fragment);
            }
            // Resolves against the base path minus its last segment, unless the input starts with
            // its own drive letter.
            if (base != null && !startsWithDriveLetter(tail.path)) {
                appendPath(path, base.getRawPath(), true, true);
                shorten(path, true);
            }
        }
        return new WebURLImpl("file", "", "", host, -1, null, appendPath(path, tail.path, true, true), tail.query, tail.fragment);
    }

    /// Appends the segments of `p` to `out`, resolving "." and "..".
    private static List<String> appendPath(List<String> out, String p, boolean special, boolean file) {
        if (p.isEmpty()) {
            if (special && out.isEmpty()) out.add("");
            return out;
        }
        // Limit -1 keeps trailing empty segments, so "/a/" yields ["a", ""] and keeps its final
        // slash.
        String[] segments = p.split(special ? "[/\\\\]" : "/", -1);
        // The leading separator would produce an empty first segment, so it is skipped.
        for (int i = isSlash(p, 0, special) ? 1 : 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            String segment = segments[i].toLowerCase(Locale.ROOT);
            // Segments are lowercased only for this test, so "%2E%2e" also counts as "..".
            if (segment.equals("..") || segment.equals(".%2e") || segment.equals("%2e.") || segment.equals("%2e%2e")) {
                shorten(out, file);
                // A trailing ".." or "." leaves an empty segment, so "/a/b/.." becomes "/a/".
                if (last) out.add("");
            } else if (segment.equals(".") || segment.equals("%2e")) {
                if (last) out.add("");
            } else {
                String encoded = Percent.encode(segments[i], Percent.PATH);
                // The first segment of a file path, written as "C|", is normalized to "C:".
                if (file && out.isEmpty() && isDriveLetter(encoded, false)) encoded = encoded.charAt(0) + ":";
                out.add(encoded);
            }
        }
        return out;
    }

    private static String join(List<String> path) {
        StringBuilder out = new StringBuilder();
        for (String segment : path) out.append('/').append(segment);
        return out.toString();
    }

    private static void shorten(List<String> path, boolean file) {
        // In a file path, a lone normalized drive letter survives "..", so "/C:/.." stays "/C:".
        if (file && path.size() == 1 && isDriveLetter(path.get(0), true)) return;
        if (!path.isEmpty()) path.remove(path.size() - 1);
    }

    private static boolean isDriveLetter(String s, boolean normalized) {
        // Normalized form accepts only "X:", while raw input also accepts "X|".
        return s.length() == 2 && isAsciiAlpha(s.charAt(0)) && (s.charAt(1) == ':' || !normalized && s.charAt(1) == '|');
    }

    private static boolean startsWithDriveLetter(String s) {
        // The drive letter must be followed by the end or a separator, so "C:x" does not count.
        return s.length() >= 2 && isDriveLetter(s.substring(0, 2), false)
                && (s.length() == 2 || "/\\?#".indexOf(s.charAt(2)) >= 0);
    }

    private static int parsePort(String s, String scheme) {
        if (s.isEmpty()) return -1;
        if (!s.chars().allMatch(c -> c >= '0' && c <= '9'))
            throw new WebURLParseException("Invalid URL, bad port");
        // Leading zeros are stripped but one digit is kept: "0080" becomes "80" and "000" becomes
        // "0".
        String digits = s.replaceFirst("^0+(?=.)", "");
        // More than five digits maps to MAX_VALUE, so parseInt cannot overflow and the range check
        // below rejects it.
        int port = digits.length() > 5 ? Integer.MAX_VALUE : Integer.parseInt(digits);
        if (port > 65535) throw new WebURLParseException("Invalid URL, port out of range");
        return port == WebURLImpl.SPECIAL.getOrDefault(scheme, -1) ? -1 : port;
    }

    private static String parseHost(String input, boolean special) {
        if (input.startsWith("[")) {
            if (!input.endsWith("]")) throw new WebURLParseException("Invalid URL, unclosed IPv6 address");
            return "[" + ipv6(input.substring(1, input.length() - 1)) + "]";
        }
        // A non-special host is only checked and percent-encoded; it is not lowercased.
        if (!special) {
            checkHostCodePoints(input, false);
            return Percent.encode(input, Percent.C0);
        }
        // Decoding comes first, so "%41" becomes "A" and then "a".
        String domain = Percent.decode(input);
        String ascii;
        if (domain.chars().allMatch(c -> c < 128)) {
            ascii = domain.toLowerCase(Locale.ROOT);
        } else {
            try {
                // A non-ASCII domain is converted to its ASCII form before the checks.
                ascii = IDN.toASCII(domain, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
            } catch (IllegalArgumentException e) {
                throw new WebURLParseException("Invalid URL, bad domain name");
            }
        }
        checkHostCodePoints(ascii, true);
        // A domain whose last label is numeric goes to IPv4 parsing, so "example.1" fails there
        // instead of passing as a domain.
        return endsInNumber(ascii) ? ipv4(ascii) : ascii;
    }

    private static void checkHostCodePoints(String host, boolean domain) {
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            // Domains also forbid other control chars, '%' and DEL; opaque hosts may keep '%'.
            if (c == 0 || "\t\n\r #/:<>?@[\\]^|".indexOf(c) >= 0 || domain && (c < 0x20 || c == '%' || c == 0x7F))
                throw new WebURLParseException("Invalid URL, forbidden character in host");
        }
    }

    private static List<String> labels(String host) {
        List<String> parts = new ArrayList<>(List.of(host.split("\\.", -1)));
        // One trailing empty label is dropped, so "1.2.3.4." has four labels.
        if (parts.size() > 1 && parts.get(parts.size() - 1).isEmpty()) parts.remove(parts.size() - 1);
        return parts;
    }

    private static boolean endsInNumber(String host) {
        String last = labels(host).get(labels(host).size() - 1);
        // A bare "0x" also counts as a hex number.
        return !last.isEmpty() && last.chars().allMatch(c -> c >= '0' && c <= '9')
                || last.matches("0[xX][0-9a-fA-F]*");
    }

    /// The IPv4 address in dotted decimal; each part may be decimal, octal (leading 0) or hex (0x).
    private static String ipv4(String host) {
        List<String> parts = labels(host);
        // More than four parts cannot be an IPv4 address.
        if (parts.size() > 4) throw new WebURLParseException("Invalid URL, bad IPv4 address");
        List<BigInteger> numbers = new ArrayList<>();
        for (String part : parts) {
            try {
                // "0x" alone is 0; a leading 0 means octal, so "010" is 8 and "08" fails.
                if (part.startsWith("0x") || part.startsWith("0X"))
                    numbers.add(part.length() == 2 ? BigInteger.ZERO : new BigInteger(part.substring(2), 16));
                else if (part.length() > 1 && part.startsWith("0"))
                    numbers.add(new BigInteger(part.substring(1), 8));
                else
                    numbers.add(new BigInteger(part));
            } catch (NumberFormatException e) {
                throw new WebURLParseException("Invalid URL, bad IPv4 address");
            }
            // BigInteger accepts a leading '-', so a part such as "-1" is rejected here.
            if (numbers.get(numbers.size() - 1).signum() < 0) throw new WebURLParseException("Invalid URL, bad IPv4 address");
        }
        BigInteger limit = BigInteger.valueOf(256);
        // Every part except the last must fit in one byte.
        for (int i = 0; i < numbers.size() - 1; i++)
            if (numbers.get(i).compareTo(limit) >= 0) throw new WebURLParseException("Invalid URL, bad IPv4 address");
        BigInteger last = numbers.get(numbers.size() - 1);
        // The last part fills the remaining bytes: with one part it may reach 256^4 - 1, and with
        // two parts 256^3 - 1.
        if (last.compareTo(limit.pow(5 - numbers.size())) >= 0) throw new WebURLParseException("Invalid URL, bad IPv4 address");
        long address = last.longValue();
        for (int i = 0; i < numbers.size() - 1; i++) address += numbers.get(i).longValue() << (8 * (3 - i));
        return (address >> 24 & 0xFF) + "." + (address >> 16 & 0xFF) + "." + (address >> 8 & 0xFF) + "." + (address & 0xFF);
    }

    /// The IPv6 address in its shortest form, without brackets.
    private static String ipv6(String text) {
        // Only hex digits, ':' and '.' are allowed through to InetAddress.
        if (text.isEmpty() || !text.chars().allMatch(c -> Percent.isHexDigit(c) || c == ':' || c == '.'))
            throw new WebURLParseException("Invalid URL, bad IPv6 address");
        byte[] bytes;
        try {
            // Only hex digits, ':' and '.' reach here, so this parses a literal and never looks a name up.
            InetAddress address = InetAddress.getByName("[" + text + "]");
            bytes = address.getAddress();
            // InetAddress returns an IPv4-mapped literal as an Inet4Address, so the 16-byte ::ffff
            // form is rebuilt.
            if (address instanceof Inet4Address) {
                byte[] mapped = new byte[16];
                mapped[10] = mapped[11] = (byte) 0xFF;
                System.arraycopy(bytes, 0, mapped, 12, 4);
                bytes = mapped;
            }
        } catch (UnknownHostException e) {
            throw new WebURLParseException("Invalid URL, bad IPv6 address");
        }
        int[] pieces = new int[8];
        // Pairs of big-endian bytes become the eight 16-bit pieces.
        for (int i = 0; i < 8; i++) pieces[i] = (bytes[2 * i] & 0xFF) << 8 | bytes[2 * i + 1] & 0xFF;
        // Starting at length 1 means only runs of two or more zeros are compressed. Because the
        // comparison is strict, the first of two equal runs wins.
        int bestStart = -1, bestLength = 1;
        for (int i = 0; i < 8; ) {
            int j = i;
            while (j < 8 && pieces[j] == 0) j++;
            if (j - i > bestLength) {
                bestStart = i;
                bestLength = j - i;
            }
            // Steps past a zero run, or by one when the piece is nonzero.
            i = j == i ? i + 1 : j;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                // At the start the run needs "::"; elsewhere the previous piece already wrote one
                // ':'. So "::1" stays "::1", and 1 followed by seven zeros prints "1::".
                out.append(i == 0 ? "::" : ":");
                i += bestLength - 1;
                continue;
            }
            // Pieces are lowercase hex without leading zeros.
            out.append(Integer.toHexString(pieces[i]));
            if (i < 7) out.append(':');
        }
        return out.toString();
    }
}
