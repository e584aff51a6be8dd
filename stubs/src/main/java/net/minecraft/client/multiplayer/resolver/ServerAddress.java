package net.minecraft.client.multiplayer.resolver;

/** Stand-in for Minecraft's "host[:port]" address, port 25565 by default. */
public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        if (colon < 0 || text.indexOf(':') != colon) return new ServerAddress(text, 25565);
        try {
            return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
        } catch (NumberFormatException e) {
            // A non-numeric port keeps this host with 25565 here; Minecraft returns its invalid
            // address instead.
            return new ServerAddress(text.substring(0, colon), 25565);
        }
    }

    public String getHost() { return host; }

    public int getPort() { return port; }
}
