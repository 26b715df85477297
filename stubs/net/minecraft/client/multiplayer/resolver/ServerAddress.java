// Stand-in for the host: a host name and port parsed from "host[:port]".
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress m_171864_(String address) {
        if (address == null) return new ServerAddress("server.invalid", 25565);
        String text = address.trim();
        String host = text;
        int port = 25565;
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            if (end > 0) {
                host = text.substring(1, end);
                text = text.substring(end + 1);
                if (text.startsWith(":")) port = parsePort(text.substring(1));
            }
        } else {
            int colon = text.lastIndexOf(':');
            if (colon >= 0 && text.indexOf(':') == colon) {
                host = text.substring(0, colon);
                port = parsePort(text.substring(colon + 1));
            }
        }
        if (host.isEmpty() || port < 0) return new ServerAddress("server.invalid", 25565);
        return new ServerAddress(host.toLowerCase(java.util.Locale.ROOT), port);
    }

    private static int parsePort(String text) {
        try {
            int port = Integer.parseInt(text.trim());
            return port > 0 && port <= 65535 ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns the stored host unchanged, whereas Minecraft converts it with IDN.toASCII and gives
     * an empty string when that conversion fails.
     */
    public String m_171863_() { return host; }

    @Override public boolean equals(Object o) { return o instanceof ServerAddress a && a.host.equals(host) && a.port == port; }
    @Override public int hashCode() { return host.hashCode() * 31 + port; }
    @Override public String toString() { return host + ":" + port; }
}
