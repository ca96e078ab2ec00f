package org.caltatia.hmcl.game;

/** One line the game printed. */
public final class Log {
    /**
     * The line exactly as the game printed it; the constructor does not check it for null.
     */
    private final String log;

    public Log(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }
}
