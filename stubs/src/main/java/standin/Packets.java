package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-ins (not Minecraft code): the framing of Minecraft's network packets, shared by
 * the stand-in host's connect screen and the stand-in game servers. A packet is a VarInt length, a
 * VarInt id and its fields.
 */
public final class Packets {
    private Packets() {}

    public interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    public static void send(OutputStream out, int id, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        writeVarInt(data, id);
        body.write(data);
        DataOutputStream framed = new DataOutputStream(out);
        writeVarInt(framed, bytes.size());
        bytes.writeTo(framed);
        framed.flush();
    }

    /** Reads one whole packet and returns its body, starting with the id. */
    public static DataInputStream read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = readVarInt(data);
        if (length <= 0 || length > 1 << 21) throw new IOException("Bad packet length " + length);
        byte[] body = new byte[length];
        data.readFully(body);
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    public static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    public static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    public static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    public static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[readVarInt(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
