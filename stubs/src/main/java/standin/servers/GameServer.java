package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import standin.Packets;

/**
 * Stand-in for one Minecraft game server, from an entry of servers.json, on its own loopback
 * address. It answers the server-list ping (status JSON, then pong) and the login: a login success
 * that stays open until the client leaves, or a disconnect, not whitelisted or with the entry's reason.
 */
final class GameServer {
    private final JsonObject server;
    private final ServerSocket socket;
    private final String status;

    GameServer(JsonObject server, InetAddress host, int port) throws IOException {
        this.server = server;
        this.socket = new ServerSocket(port, 50, host);
        this.status = status(server).toString();
        Thread.ofVirtual().start(this::accept);
    }

    int port() { return socket.getLocalPort(); }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread.ofVirtual().start(() -> serve(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(10_000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            DataInputStream handshake = Packets.read(in);
            Packets.readVarInt(handshake);
            Packets.readVarInt(handshake);
            Packets.readString(handshake);
            handshake.readUnsignedShort();
            int next = Packets.readVarInt(handshake);
            DataInputStream request = Packets.read(in);
            if (next == 1) {
                Packets.send(out, 0x00, body -> Packets.writeString(body, status));
                DataInputStream ping = Packets.read(in);
                Packets.readVarInt(ping);
                long payload = ping.readLong();
                Packets.send(out, 0x01, body -> body.writeLong(payload));
                return;
            }
            Packets.readVarInt(request);
            String name = Packets.readString(request);
            String join = server.has("join") ? server.get("join").getAsString() : "accept";
            if (join.equals("accept")) {
                // Every player gets the offline UUID here, as a real server does only with online
                // mode off, and neither encryption nor compression is ever set up before login
                // success.
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                Packets.send(out, 0x02, body -> {
                    body.writeLong(id.getMostSignificantBits());
                    body.writeLong(id.getLeastSignificantBits());
                    Packets.writeString(body, name);
                    Packets.writeVarInt(body, 0);
                });
                // After login success nothing more is sent, not even the configuration phase a
                // real server starts next; the socket only stays open until the client closes it.
                client.setSoTimeout(0);
                while (in.read() != -1) {
                    // in game until the client closes the connection
                }
                return;
            }
            JsonObject reason = new JsonObject();
            if (join.equals("whitelist")) reason.addProperty("translate", "multiplayer.disconnect.not_whitelisted");
            else reason.addProperty("text", join);
            Packets.send(out, 0x00, body -> Packets.writeString(body, reason.toString()));
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** The status JSON: version, players with the sample, description, a favicon in the entry's colour, and extra. */
    private static JsonObject status(JsonObject server) throws IOException {
        JsonObject json = new JsonObject();
        JsonObject version = new JsonObject();
        version.add("name", server.get("version"));
        version.add("protocol", server.get("protocol"));
        json.add("version", version);
        JsonObject players = new JsonObject();
        players.add("max", server.get("max"));
        players.add("online", server.get("online"));
        if (server.has("players")) {
            JsonArray sample = new JsonArray();
            for (JsonElement name : server.getAsJsonArray("players")) {
                JsonObject player = new JsonObject();
                player.add("name", name);
                player.addProperty("id", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.getAsString()).getBytes(StandardCharsets.UTF_8)).toString());
                sample.add(player);
            }
            players.add("sample", sample);
        }
        json.add("players", players);
        JsonObject description = new JsonObject();
        description.add("text", server.get("name"));
        json.add("description", description);
        // The favicon is a flat 64x64 square of the entry's colour, grey if none, rather than a
        // server-icon.png image.
        BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        var graphics = icon.createGraphics();
        graphics.setColor(Color.decode(server.has("color") ? server.get("color").getAsString() : "#808080"));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", png);
        json.addProperty("favicon", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        if (server.has("extra")) server.getAsJsonObject("extra").entrySet().forEach(field -> json.add(field.getKey(), field.getValue()));
        return json;
    }
}
