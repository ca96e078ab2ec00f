package org.norvino.url;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WebURLTest {
    @Test
    void parsesAndNormalizesParts() {
        WebURL url = WebURL.parse("HTTPS://user:pa%20ss@Example.COM:443/a b/../c?x=1 2#frag");
        assertEquals("https://user:pa%20ss@example.com/c?x=1%202#frag", url.href());
        assertEquals("example.com", url.getHost());
        assertEquals(-1, url.getPort());
        assertEquals("pa ss", url.getPassword());
        assertEquals("x=1 2", url.getQuery());
        assertEquals("https://example.com", url.origin());
        assertEquals("[::1]", WebURL.parse("http://[0:0::1]:8080/").getHost());
        assertEquals("127.0.0.1", WebURL.parse("http://0x7f.1/").getHost());
        assertEquals("alice@example.com", WebURL.parse("mailto:alice@example.com").getPath());
        assertThrows(WebURLParseException.class, () -> WebURL.parse("http://a:65536/"));
        assertNull(WebURL.tryParse("no scheme"));
    }

    @Test
    void resolvesReferencesAgainstABase() {
        WebURL base = WebURL.parse("http://a/b/c/d;p?q");
        assertEquals("http://a/b/c/g", base.resolve("./g").href());
        assertEquals("http://a/b/g", base.resolve("../g").href());
        assertEquals("http://a/g", base.resolve("../../../g").href());
        assertEquals("http://a/b/c/d;p?y", base.resolve("?y").href());
        assertEquals("http://a/b/c/d;p?q#s", base.resolve("#s").href());
        assertEquals("http://g/", base.resolve("//g").href());
        assertEquals("file:///C:/x", WebURL.parse("/x", "file:///C:/a/b").href());
        assertThrows(WebURLParseException.class, () -> WebURL.parse("x", "mailto:a@b"));
    }

    @Test
    void builderRoundTripsAndEncodesDecodedValues() {
        for (String s : new String[]{"https://u:p@h.example:8443/a/%7Eb?q=1#f", "mailto:a@b", "foo:/.//x", "file:///C:/x"}) {
            WebURL url = WebURL.parse(s);
            assertEquals(url, WebURL.newBuilder(url).build());
        }
        WebURL built = WebURL.newBuilder().setScheme("https").setHost("example.com")
                .setPath("a b/c%d").setQuery("y=ä").build();
        assertEquals("https://example.com/a%20b/c%25d?y=%C3%A4", built.href());
        assertThrows(WebURLParseException.class, () -> WebURL.newBuilder().setScheme("http").setPath("/x").build());
    }

    @Test
    void browserInputDefaultsToHttps() {
        assertEquals("https://example.com/a", WebURL.parseBrowserInput("example.com/a").href());
        assertEquals("https://localhost:8080/", WebURL.parseBrowserInput("localhost:8080").href());
        assertEquals("http://x/", WebURL.parseBrowserInput("http://x").href());
    }
}
