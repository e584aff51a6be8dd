package ar.daltabex.cornbread.core;

import java.util.ArrayList;
import java.util.List;

/** One server as Cornbread lists it and as its last status ping answered. */
public final class ServerEntry {
    public String host;
    public int port = 25565;
    public int online;
    public int max;
    public String version;
    public int protocol;
    public String description;
    /** The status ping's favicon, a data:image/png;base64 URL, or null. */
    public String favicon;
    /** Null when Cornbread does not know. */
    public Boolean cracked;
    public Boolean whitelisted;
    public long checkedAt;
    public long joinedAt;
    /** The last status ping's player sample. */
    public List<PlayerSeen> players = new ArrayList<>();
    /** Past players: Cornbread's history merged with local observations. */
    public List<PlayerSeen> playerHistory = new ArrayList<>();
    public boolean playerSampleAvailable;

    public String address() { return host + ":" + port; }

    /** A dotted IPv4 host and a port from 1 to 65535. */
    public boolean valid() {
        return host != null && port > 0 && port <= 65535
                && host.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    public ServerEntry copy() {
        ServerEntry copy = new ServerEntry();
        copy.host = host;
        copy.port = port;
        copy.online = online;
        copy.max = max;
        copy.version = version;
        copy.protocol = protocol;
        copy.description = description;
        copy.favicon = favicon;
        copy.cracked = cracked;
        copy.whitelisted = whitelisted;
        copy.checkedAt = checkedAt;
        copy.joinedAt = joinedAt;
        copy.players = new ArrayList<>(players);
        copy.playerHistory = new ArrayList<>(playerHistory);
        copy.playerSampleAvailable = playerSampleAvailable;
        return copy;
    }
}
