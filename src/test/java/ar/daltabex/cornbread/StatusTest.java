/*
 * Tests StatusPing.check against Game.server fixtures and against one-shot loopback servers built
 * by answering, then checks ServerInspection's verdicts on raw status JSON and ServerIcon.decode
 * on favicon strings. The answering helper plays the server side of the status exchange with the
 * Packets helpers on a virtual thread, so check runs its client side for real against whatever
 * JSON the test hands it.
 */
package ar.daltabex.cornbread;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.daltabex.cornbread.core.PlayerSeen;
import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.ServerIcon;
import ar.daltabex.cornbread.core.ServerInspection;
import ar.daltabex.cornbread.core.StatusPing;

import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.Packets;

/** The status ping's reading of an answer, the inspector's rules and favicon decoding. */
class StatusTest {
    /** An entry for a one-time server that answers the status request with this text, and the ping. */
    private static ServerEntry answering(String status) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client; the entry below takes that port from getLocalPort.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().start(() -> {
            // Both the listening socket and the accepted one are try resources, so each server
            // answers exactly one connection and then closes.
            try (server; Socket client = server.accept()) {
                // These are the two packets the client sends first, in the server list ping the
                // handshake and the status request, and their content is not checked.
                Packets.read(client.getInputStream());
                Packets.read(client.getInputStream());
                Packets.send(client.getOutputStream(), 0, out -> Packets.writeString(out, status));
                DataInputStream ping = Packets.read(client.getInputStream());
                // The packet id comes first in the body; reading past it leaves the long payload,
                // which is echoed back as packet 1.
                Packets.readVarInt(ping);
                long payload = ping.readLong();
                Packets.send(client.getOutputStream(), 1, out -> out.writeLong(payload));
            } catch (IOException ignored) {
                // the client gave up
            }
        });
        ServerEntry entry = new ServerEntry();
        entry.host = "127.0.0.1";
        entry.port = server.getLocalPort();
        return entry;
    }

    @Test
    void pingReadsVersionCountsSampleDescriptionAndFavicon() throws Exception {
        // Game.server(2) answers with a full status: a Paper version, counts, a three-name sample
        // and a PNG favicon; checkedAt above zero shows that check stamps the time.
        ServerEntry survival = StatusPing.check(Game.server(2), 774);
        assertEquals("Paper 1.21.11", survival.version);
        assertEquals(774, survival.protocol);
        assertEquals(12, survival.online);
        assertEquals(100, survival.max);
        assertEquals(List.of("Alex", "Steve", "Ari"), survival.players.stream().map(PlayerSeen::name).toList());
        assertTrue(survival.playerSampleAvailable && survival.checkedAt > 0);
        assertTrue(survival.favicon.startsWith("data:image/png;base64,"));
        // Description parts are joined in order: text A, then the extra object B, then the bare
        // string C, giving ABC; with no sample and no favicon in the JSON, the flag comes out
        // false and the favicon null.
        ServerEntry parts = StatusPing.check(answering("{\"description\": {\"text\": \"A\", \"extra\": [{\"text\": \"B\"}, \"C\"]},"
                + " \"players\": {\"online\": 1, \"max\": 2}, \"version\": {\"name\": \"v\", \"protocol\": 5}}"), 774);
        assertEquals("ABC", parts.description);
        assertFalse(parts.playerSampleAvailable);
        assertNull(parts.favicon);
        // An answer that is not JSON makes check throw IOException rather than return a
        // half-filled entry.
        assertThrows(IOException.class, () -> StatusPing.check(answering("not a status"), 774));
        assertThrows(IOException.class, () -> StatusPing.check(Game.server(50), 774));
    }

    /**
     * String.valueOf turns the null fields into "null", so each verdict compares as one list of
     * strings.
     */
    private static List<String> inspect(String json) {
        ServerInspection.Result r = ServerInspection.inspect(JsonParser.parseString(json).getAsJsonObject());
        return List.of(r.software(), r.confidence(), String.valueOf(r.modLoader()), String.valueOf(r.proxy()), String.valueOf(r.mods()));
    }

    @Test
    void inspectorTellsProxiesLoadersAndSoftwareApart() {
        assertEquals(List.of("Velocity", "High", "null", "Velocity", "null"), inspect("{\"version\": {\"name\": \"Velocity 3.4.0\"}}"));
        // A forgeData mod list naming neoforge is reported as NeoForge, and mods are listed as
        // their count, then the ids in order.
        assertEquals(List.of("NeoForge", "High", "NeoForge", "null", "2: neoforge, ae2"),
                inspect("{\"forgeData\": {\"mods\": [{\"modId\": \"neoforge\"}, {\"modId\": \"ae2\"}]}}"));
        // The older modinfo.modList shape, with lowercase modid keys, is reported as Forge (FML).
        assertEquals(List.of("Forge (FML)", "High", "Forge (FML)", "null", "1: jei"), inspect("{\"modinfo\": {\"modList\": [{\"modid\": \"jei\"}]}}"));
        assertEquals(List.of("Paper", "Medium", "null", "null", "null"), inspect("{\"version\": {\"name\": \"Paper 1.21.11\"}}"));
        // A bare version number gives only a Low guess, while a software name in the version gives
        // Medium.
        assertEquals(List.of("Vanilla / Paper", "Low", "null", "null", "null"), inspect("{\"version\": {\"name\": \"1.21.11\"}}"));
        assertEquals(List.of("Unknown", "Low", "null", "null", "null"), inspect("{}"));
    }

    @Test
    void onlyPngDataFaviconsDecode() {
        // The newline inside the base64 is tolerated: AQID decodes to the three bytes 1, 2, 3.
        assertArrayEquals(new byte[]{1, 2, 3}, ServerIcon.decode("data:image/png;base64,AQ\nID"));
        assertNull(ServerIcon.decode("data:image/jpeg;base64,AQID"));
        // Base64 that cannot be decoded gives null instead of an exception.
        assertNull(ServerIcon.decode("data:image/png;base64,A"));
        assertNull(ServerIcon.decode(null));
    }
}
