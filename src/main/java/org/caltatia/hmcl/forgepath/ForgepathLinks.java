package org.caltatia.hmcl.forgepath;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/// The single chokepoint for launcher-opens-a-URL: only allowed links are opened.
@NotNullByDefault
public final class ForgepathLinks {
    /// Only HTTPS links are allowed.
    static final Set<String> SCHEMES = Set.of("https");

    /// Allowed domains; their subdomains are allowed as well.
    static final List<String> DOMAINS = List.of(
            "launcher-home.example", "launcher-site.example", "site.example", "news-site.example",
            "game-launcher.example", "launcher-downloads.example",
            "discord.gg", "discord.com",
            "modrinth.com", "curseforge.com",
            "minecraft.net", "minecraft.wiki",
            "microsoft.com", "live.com", "xbox.com", "aka.ms",
            "adoptium.net");

    private ForgepathLinks() {
    }

    /// Why the URL is refused, or null when it is allowed.
    @Nullable
    static String problem(String url) {
        final URI uri;
        try {
            // Trimming first means stray surrounding whitespace doesn't make an otherwise valid
            // link count as malformed.
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            return "malformed";
        }

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!SCHEMES.contains(scheme))
            return "scheme not allowed (" + (scheme.isEmpty() ? "none" : scheme) + ")";

        if (uri.getRawUserInfo() != null)
            return "user info not allowed";

        String host = uri.getHost();
        if (host == null || host.isEmpty())
            return "no host";
        host = host.toLowerCase(Locale.ROOT);
        // A fully qualified host such as "discord.com." is compared without its trailing dot.
        if (host.endsWith("."))
            host = host.substring(0, host.length() - 1);
        // Brackets mark IPv6 literals; all digits and dots marks IPv4. Neither form can match a
        // domain name.
        if (host.startsWith("[") || host.matches("[0-9.]+"))
            return "IP address not allowed";

        // Exact match or a real subdomain; a host that merely starts with an allowed domain fails.
        for (String domain : allowedDomains()) {
            // "evil-discord.com" fails because the subdomain test needs a leading dot, while
            // "cdn.discord.com" passes.
            if (host.equals(domain) || host.endsWith("." + domain))
                return null;
        }
        return "domain not allowed (" + host + ")";
    }

    private static List<String> allowedDomains() {
        // Extra domains come from the system property only when DEV is set; otherwise the list is
        // fixed.
        String extra = ForgepathBootstrap.DEV ? System.getProperty("forgepath.links.allow", "") : "";
        if (extra.isBlank())
            return DOMAINS;

        List<String> all = new ArrayList<>(DOMAINS);
        for (String d : extra.split(",")) {
            if (!d.isBlank())
                all.add(d.trim().toLowerCase(Locale.ROOT));
        }
        return all;
    }

    /// True when the URL may be opened; otherwise the reason is logged.
    public static boolean check(String url) {
        @Nullable String problem = problem(url);
        if (problem == null)
            return true;
        Logger.LOG.warning("Forgepath refused to open external link, " + problem + ": " + url);
        return false;
    }
}
