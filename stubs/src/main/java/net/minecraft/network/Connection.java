package net.minecraft.network;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/** Stand-in for Minecraft's network connection: the open socket to the server. */
public class Connection {
    private final Socket socket;

    public Connection(Socket socket) { this.socket = socket; }

    public SocketAddress getRemoteAddress() { return socket.getRemoteSocketAddress(); }

    public void disconnect() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
