// Stand-in for the Discord Game SDK: what a Core is created with.
package de.jcm.discordgamesdk;

public class CreateParams implements AutoCloseable {
    public static final long DEFAULT = 0L;
    public static final long NO_REQUIRE_DISCORD = 1L;
    private long clientId;
    private long flags = DEFAULT;

    public static long getDefaultFlags() { return DEFAULT; }

    public void setClientID(long clientId) { this.clientId = clientId; }
    public long getClientID() { return clientId; }
    public void setFlags(long flags) { this.flags = flags; }
    public long getFlags() { return flags; }

    @Override public void close() {}
}
