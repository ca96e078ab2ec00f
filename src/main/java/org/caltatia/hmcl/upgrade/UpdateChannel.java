package org.caltatia.hmcl.upgrade;

import java.util.Locale;

import org.caltatia.hmcl.Metadata;

/** The launcher update channels; each has its own document in the update feed. */
public enum UpdateChannel {
    RELEASE,
    TEST;

    /** The channel this build follows, from {@link Metadata#FORGEPATH_UPDATE_CHANNEL}; an unknown name follows RELEASE. */
    public static UpdateChannel getChannel() {
        for (UpdateChannel channel : values()) {
            // Exact match on the lower-case name, e.g. "test"; "TEST" or any other spelling
            // follows RELEASE.
            if (channel.feedName().equals(Metadata.FORGEPATH_UPDATE_CHANNEL)) return channel;
        }
        return RELEASE;
    }

    /** The channel's name in the feed and in the channel property, e.g. "release". */
    String feedName() {
        // Locale.ROOT keeps the result the same whatever the default locale is.
        return name().toLowerCase(Locale.ROOT);
    }
}
