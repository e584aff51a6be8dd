/*
 * Speaks the Minecraft server-list status exchange over one TCP socket. query connects, sends a
 * handshake and a status request, and reads the JSON reply. It then sends a ping whose payload
 * must come back unchanged, which confirms the link. check runs query and fills a copy of the
 * entry with the version, player counts, player sample, description text and favicon, stamped with
 * the time of the check. Every packet passes through send and read, which frame a VarInt length
 * ahead of a VarInt packet id and body. Wrong packet ids, bad lengths and unreadable JSON reach
 * the caller as IOException.
 */
package ar.daltabex.cornbread.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * El ping de la lista de servidores de Minecraft por TCP: handshake, pedido de estado, respuesta
 * JSON, ping y pong. No inicia sesión.
 */
public final class StatusPing {
    /**
     * Used both as the connect timeout and as the socket read timeout, so each blocking read waits
     * at most 5 s.
     */
    private static final int TIMEOUT_MS = 5_000;
    /**
     * Largest packet accepted, 1 << 21 = 2,097,152 bytes; read refuses longer lengths before it
     * allocates anything.
     */
    private static final int MAX_PACKET = 1 << 21;

    private StatusPing() {}

    /**
     * Writes only a packet's body; send writes the id before it and the length in front of both.
     */
    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** The server's status JSON, as it answered. */
    public static JsonObject query(ServerEntry entry, int protocol) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(entry.host, entry.port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Handshake: protocol number, host string, port as two bytes, then next state 1, which
            // asks for status rather than login.
            send(out, 0x00, data -> {
                writeVarInt(data, protocol);
                writeString(data, entry.host);
                data.writeShort(entry.port);
                writeVarInt(data, 1);
            });
            // Empty status request: the body is only the id, so it goes out as 0x01 0x00.
            send(out, 0x00, data -> {});
            DataInputStream status = read(in);
            if (readVarInt(status) != 0x00) throw new IOException("Unexpected status packet");
            // getAsJsonObject throws IllegalStateException when the reply is not a JSON object,
            // and the catch below turns that into IOException.
            JsonObject json = JsonParser.parseString(readString(status)).getAsJsonObject();
            // nanoTime serves only as a payload the server must echo back in the pong.
            long payload = System.nanoTime();
            send(out, 0x01, data -> data.writeLong(payload));
            DataInputStream pong = read(in);
            // The id is read first, so the long is only read from a packet whose id is 0x01.
            if (readVarInt(pong) != 0x01 || pong.readLong() != payload) throw new IOException("Unexpected pong");
            return json;
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Invalid status JSON", e);
        }
    }

    /** A copy of the entry updated from a live status ping. */
    public static ServerEntry check(ServerEntry entry, int protocol) throws IOException {
        JsonObject json = query(entry, protocol);
        ServerEntry checked = entry.copy();
        // A value of the wrong type, such as a sample entry without a name, throws a
        // RuntimeException here; it becomes IOException, so a half-filled copy is never returned.
        try {
            JsonObject version = json.getAsJsonObject("version");
            checked.version = version == null || !version.has("name") ? null : version.get("name").getAsString();
            // -1 marks an unknown protocol.
            checked.protocol = version == null || !version.has("protocol") ? -1 : version.get("protocol").getAsInt();
            JsonObject players = json.getAsJsonObject("players");
            checked.online = players == null || !players.has("online") ? 0 : players.get("online").getAsInt();
            checked.max = players == null || !players.has("max") ? 0 : players.get("max").getAsInt();
            JsonArray sample = players == null ? null : players.getAsJsonArray("sample");
            // Keeps a server that published no sample apart from one that published an empty list.
            checked.playerSampleAvailable = sample != null;
            checked.checkedAt = System.currentTimeMillis();
            // Names from any earlier check are dropped, and each sampled name is stamped with this
            // check's time.
            checked.players.clear();
            if (sample != null) {
                for (JsonElement player : sample) {
                    checked.players.add(new PlayerSeen(player.getAsJsonObject().get("name").getAsString(), checked.checkedAt));
                }
            }
            checked.description = text(json.get("description"));
            checked.favicon = json.has("favicon") ? json.get("favicon").getAsString() : null;
        } catch (RuntimeException e) {
            throw new IOException("Invalid status JSON", e);
        }
        return checked;
    }

    /** The plain text of a chat component: a string, or an object's text followed by its extra parts. */
    private static String text(JsonElement component) {
        // Null and JSON null both give "", so the text is never null.
        if (component == null || component.isJsonNull()) return "";
        if (component.isJsonPrimitive()) return component.getAsString();
        StringBuilder text = new StringBuilder();
        if (component.isJsonArray()) {
            for (JsonElement part : component.getAsJsonArray()) text.append(text(part));
            return text.toString();
        }
        JsonObject object = component.getAsJsonObject();
        if (object.has("text")) text.append(object.get("text").getAsString());
        // The text recurses, so nested parts are flattened in order; for example
        // {"text":"A","extra":[{"text":"B"},"C"]} gives "ABC".
        if (object.has("extra")) text.append(text(object.get("extra")));
        return text.toString();
    }

    /**
     * Builds the id and body in memory first, because the length prefix must be known before any
     * byte is written.
     */
    private static void send(DataOutputStream out, int id, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        writeVarInt(data, id);
        body.write(data);
        writeVarInt(out, bytes.size());
        bytes.writeTo(out);
        out.flush();
    }

    private static DataInputStream read(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        // A length of zero leaves no room for an id.
        if (length <= 0 || length > MAX_PACKET) throw new IOException("Invalid packet length " + length);
        byte[] body = new byte[length];
        in.readFully(body);
        // The body is wrapped in its own stream, so reading past a short packet ends in EOF
        // instead of running into the next packet.
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    /**
     * Seven bits per byte, low bits first, with the high bit set while more bytes follow; 300 is
     * written as 0xAC 0x02. Because of >>>, a negative value ends after five bytes.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // At most five bytes (shifts 0 to 28), enough for any int; if the fifth byte still has its
        // continuation bit set, the data is rejected.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    /**
     * The length counts UTF-8 bytes, not characters.
     */
    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        // readFully throws EOFException if the packet ends before the string does.
        byte[] bytes = new byte[readVarInt(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
