// Stand-in for the Discord Game SDK: what a Core is created with.
package de.jcm.discordgamesdk;

public class CreateParams implements AutoCloseable {
    public static final long DEFAULT = 0L;
    private long clientId;
    private long flags = DEFAULT;

    public static long getDefaultFlags() { return DEFAULT; }

    public void setClientID(long clientId) { this.clientId = clientId; }
    public void setFlags(long flags) { this.flags = flags; }

    @Override public void close() {}
}
