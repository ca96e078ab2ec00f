package org.caltatia.hmcl.forgepath.intro;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/// The JSON-lines vocabulary of the intro link between the launcher and the game process.
///
/// Every message carries its type in `"t"` and the wire version in `"v"`; the current
/// version is 1.
///
/// Every malformed or oversized line parses to null and is dropped, and no reader here
/// throws on bad input.
public final class IntroProtocol {

    /// The wire version written into every message
    public static final int VERSION = 1;
    /// The JVM property that carries the launcher's endpoint; its value is
    /// `127.0.0.1:<port>:<token>`
    public static final String PROP = "forgepath.intro";

    // ── Animation modes, ranked from the most to the least animated ──

    /// The animated mode, also the fallback for an absent or unknown mode
    public static final String ANIM = "anim";
    /// The still mode
    public static final String STILL = "still";
    /// The simple mode; it wins over both others in [#calmer]
    public static final String SIMPLE = "simple";

    private IntroProtocol() {}

    /// Where the launcher listens and the secret it expects to hear back, exactly as
    /// [#PROP] carries them
    public record Endpoint(String host, int port, String token) {}

    /// The contents of an `ack` message: render position, mode, bar fraction, text and pid
    public record Ack(long wall, long pos, String mode, float bar, String text, long pid) {}

    // ── Parsing — nothing in it throws past this line: a malformed message is the
    //    caller's null ──

    /// @return the endpoint from [#PROP]'s value; null for anything but
    /// `127.0.0.1:port:token` or `localhost:port:token` with a port in 1..65535 and a token
    /// of 8 to 128 characters
    public static Endpoint endpoint(String prop) {
        // A null property means the launcher asked for no intro link, so there is nothing to
        // connect to.
        if (prop == null) return null;
        // Split on every colon, so an IPv6 host or a token containing a colon yields more than
        // three parts and is refused.
        String[] p = prop.trim().split(":");
        if (p.length != 3) return null;
        // Only loopback names pass, so the game never dials a host other than the local machine.
        if (!p[0].equals("127.0.0.1") && !p[0].equals("localhost")) return null;
        int port;
        // A non-numeric or overflowing port falls out here instead of throwing at the caller.
        try { port = Integer.parseInt(p[1]); } catch (NumberFormatException e) { return null; }
        if (port <= 0 || port > 65535) return null;
        // Token length is bounded both ways; for example a 32-character hex token from the server
        // passes, a 7-character one does not.
        if (p[2].length() < 8 || p[2].length() > 128) return null;
        return new Endpoint(p[0], port, p[2]);
    }

    /// One line of the wire to a JsonObject, or null when it is blank, longer than 16384
    /// characters, not a JSON object or has no type `t`
    public static JsonObject parse(String line) {
        // The length cap is checked before parsing, so an oversized line costs no JSON work.
        if (line == null || line.isBlank() || line.length() > 16384) return null;
        try {
            JsonElement e = JsonParser.parseString(line);
            if (!e.isJsonObject()) return null;
            JsonObject o = e.getAsJsonObject();
            // A message without a type cannot be dispatched, so it is treated like a malformed
            // line.
            return type(o).isEmpty() ? null : o;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /// @return the message type `t`, or an empty string when it is missing
    public static String type(JsonObject o) {
        return str(o, "t", "");
    }

    /// @return the contents of an `ack`, or null when [o] is not an `ack` or carries no real
    /// position (`wall > 0` and `pos >= 0`)
    public static Ack ack(JsonObject o) {
        if (o == null || !type(o).equals("ack")) return null;
        long wall = num(o, "wall", -1), pos = num(o, "pos", -1);
        // The -1 defaults make a missing wall or pos fail this check, so an ack without a real
        // position is dropped.
        if (wall <= 0 || pos < 0) return null;
        String mode = mode(str(o, "mode", ANIM));
        // An out-of-range bar is clamped rather than rejected, for example 1.7 reads as 1 and -0.2
        // as 0.
        float bar = (float) Math.max(0, Math.min(1, dbl(o, "bar", 0)));
        return new Ack(wall, pos, mode, bar, str(o, "text", ""), num(o, "pid", 0));
    }

    // ── Modes ──

    /// An absent or unrecognised mode is `anim`
    public static String mode(String m) {
        return STILL.equals(m) || SIMPLE.equals(m) ? m : ANIM;
    }

    /// The calmer of two animation modes — "simple" · "still" · "anim", ranked by how little
    /// they animate
    public static String calmer(String a, String b) {
        // Normalising first makes an unknown or null mode rank as anim, the most animated.
        a = mode(a);
        b = mode(b);
        if (a.equals(SIMPLE) || b.equals(SIMPLE)) return SIMPLE;
        if (a.equals(STILL) || b.equals(STILL)) return STILL;
        return ANIM;
    }

    // ── Building — every message gets its type and the version field from [#base] ──

    /// The first message of a connection: the launch token, the process id, the mod, the
    /// mode and the supported capabilities
    public static String hello(String token, long pid, String mod, String mode) {
        JsonObject o = base("hello");
        o.addProperty("token", token);
        o.addProperty("pid", pid);
        o.addProperty("mod", mod);
        o.addProperty("mode", mode(mode));
        JsonArray caps = new JsonArray();
        caps.add("takeover");
        caps.add("skip");
        caps.add("stage");
        o.add("caps", caps);
        return o.toString();
    }

    /// Lifecycle stage update; the text is optional and a negative progress is left out
    public static String stage(String key, String text, float p) {
        JsonObject o = base("stage");
        o.addProperty("key", key);
        if (text != null) o.addProperty("text", text);
        // A progress above 1 is capped to 1 on the wire; a negative one means "unknown" and is
        // omitted.
        if (p >= 0) o.addProperty("p", Math.min(1f, p));
        return o.toString();
    }

    /// Window bounds: position and size
    public static String window(int x, int y, int w, int h) {
        JsonObject o = base("window");
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("w", w);
        o.addProperty("h", h);
        return o.toString();
    }

    /// The hand-off request at the given render position
    public static String takeover(long wall, long pos, String via) {
        JsonObject o = base("takeover");
        o.addProperty("wall", wall);
        // Negative positions are written as 0, matching the reader, which drops an ack whose pos
        // is below 0.
        o.addProperty("pos", Math.max(0, pos));
        o.addProperty("via", via);
        return o.toString();
    }

    /**
     * Same as the full form with no anim field written.
     */
    public static String ack(long wall, long pos, String mode, float bar, String text, long pid) {
        return ack(wall, pos, mode, bar, text, pid, "");
    }

    /// The render position, mode and bar fraction; an empty or null `anim` is left out
    public static String ack(long wall, long pos, String mode, float bar, String text,
                             long pid, String anim) {
        JsonObject o = base("ack");
        o.addProperty("wall", wall);
        o.addProperty("pos", Math.max(0, pos));
        o.addProperty("mode", mode(mode));
        // Clamped on send as well as on receive so both ends agree on the 0..1 range.
        o.addProperty("bar", Math.max(0f, Math.min(1f, bar)));
        if (text != null) o.addProperty("text", text);
        o.addProperty("pid", pid);
        if (anim != null && !anim.isEmpty()) o.addProperty("anim", anim);
        return o.toString();
    }

    /**
     * The reason for a skip and whether it should apply to future launches as well.
     */
    public static String skip(String by, boolean never) {
        JsonObject o = base("skip");
        o.addProperty("by", by);
        o.addProperty("never", never);
        return o.toString();
    }

    /// Clean teardown with a reason
    public static String bye(String why) {
        JsonObject o = base("bye");
        o.addProperty("why", why);
        return o.toString();
    }

    private static JsonObject base(String t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", t);
        // Every outgoing message carries the version, so the reading side can tell which
        // vocabulary a line uses.
        o.addProperty("v", VERSION);
        return o;
    }

    // ── Field readers — every one total: a field that is absent or of the wrong type gets
    //    the default and nothing is thrown ──

    /// @return a primitive field as a string, or def when absent or non-primitive
    public static String str(JsonObject o, String k, String def) {
        try {
            JsonElement e = o.get(k);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /// @return a numeric field as a long, or def when absent, non-primitive or non-numeric
    public static long num(JsonObject o, String k, long def) {
        try {
            JsonElement e = o.get(k);
            // The number check stops a numeric-looking string such as "12" being taken as a
            // number.
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                    ? e.getAsLong() : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /// @return a numeric field, or def when absent, non-primitive or non-numeric
    public static double dbl(JsonObject o, String k, double def) {
        try {
            JsonElement e = o.get(k);
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                    ? e.getAsDouble() : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /// @return whether a field is present, primitive and reads as true (absence is false)
    public static boolean bool(JsonObject o, String k) {
        try {
            JsonElement e = o.get(k);
            // A string primitive goes through getAsBoolean, so "true" reads as true and any other
            // text as false.
            return e != null && e.isJsonPrimitive() && e.getAsBoolean();
        } catch (RuntimeException ex) {
            return false;
        }
    }

}
