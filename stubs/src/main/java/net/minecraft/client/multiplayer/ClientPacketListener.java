package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

/** Stand-in for Minecraft's in-game connection handler: the connection and the server it reaches. */
public class ClientPacketListener {
    private final Connection connection;
    private final ServerData serverData;

    public ClientPacketListener(Connection connection, ServerData serverData) {
        this.connection = connection;
        this.serverData = serverData;
    }

    public Connection getConnection() { return connection; }

    public ServerData getServerData() { return serverData; }
}
