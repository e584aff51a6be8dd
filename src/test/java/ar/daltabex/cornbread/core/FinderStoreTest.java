/*
 * Tests that FinderStore writes its data to the path it is given and reads it back: a full round
 * trip, warnings for files it cannot read or write, the merge of player sightings, and join counts
 * for entries that hold a joinedAt but no count.
 */
package ar.daltabex.cornbread.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FinderStoreTest {
    @TempDir
    Path dir;

    private static ServerEntry entry(String host) {
        ServerEntry entry = new ServerEntry();
        entry.host = host;
        return entry;
    }

    @Test
    void everythingSurvivesARestart() {
        // The config folder does not exist yet, so the store has to create it when it saves.
        Path file = dir.resolve("config/cornbread-finder.json");
        FinderStore store = new FinderStore(file);
        ServerEntry server = entry("1.2.3.4");
        server.players.add(new PlayerSeen("Ann", 5));
        server.cracked = true;
        store.data.filters.minPlayers = 7;
        store.data.found.add(server);
        store.data.language = "es";
        store.data.density = 1;
        store.data.retryWhitelist = true;
        store.data.locations.put("1.2.3.4", new ServerLocation("AR", "BA", "La Plata", "ISP", 9));
        store.block(entry("5.6.7.8"));
        store.toggleFavorite(server);
        store.setAlias(server, "Home");
        store.joined(server);
        JoinAttempt attempt = new JoinAttempt();
        // A failure reported by the owner that began the attempt is written into the store, so
        // failures take part in the round trip too.
        attempt.begin(server, this, false);
        attempt.failed(store, this, "Kicked", false);
        FinderStore again = new FinderStore(file);
        assertEquals("", again.warning);
        assertEquals(new Gson().toJson(store.data), new Gson().toJson(again.data));
        assertEquals("Home", again.displayName(server));
    }

    @Test
    void aFileThatCannotBeReadOrWrittenLeavesAWarning() throws Exception {
        Path file = dir.resolve("cornbread-finder.json");
        Files.writeString(file, "{ not json");
        FinderStore store = new FinderStore(file);
        // The warning names the file, the second argument shows the actual warning if the check
        // fails, and the store falls back to empty data.
        assertTrue(store.warning.startsWith("Could not read cornbread-finder.json"), store.warning);
        assertTrue(store.data.found.isEmpty());
        // A path inside a regular file cannot be created, so the first save fails and leaves a
        // warning.
        assertTrue(new FinderStore(file.resolve("inside-a-file.json")).warning.startsWith("Could not save"));
        store.save();
        assertEquals("", store.warning);
    }

    @Test
    void pastPlayersKeepEachNamesLatestSightingUpTo500() {
        FinderStore store = new FinderStore(dir.resolve("s.json"));
        ServerEntry stored = entry("1.2.3.4");
        store.data.history.add(stored);
        List<PlayerSeen> seen = new ArrayList<>();
        // Trace: names p0 to p599 seen at times 0 to 599, plus an older sighting of p599 at time
        // 1; the latest time per name is kept, newest first, and the cap of 500 drops p0 to p99,
        // so p100 ends the list. Both the copy passed in and the stored history entry get the
        // merged list.
        for (int i = 0; i < 600; i++) seen.add(new PlayerSeen("p" + i, i));
        seen.add(new PlayerSeen("p599", 1));
        ServerEntry shown = stored.copy();
        store.mergePlayers(shown, seen);
        assertEquals(500, stored.playerHistory.size());
        assertEquals(new PlayerSeen("p599", 599), shown.playerHistory.getFirst());
        assertEquals("p100", stored.playerHistory.getLast().name());
    }

    @Test
    void joinsFromBeforeCountingShowAsAMinimum() throws Exception {
        Path file = dir.resolve("old.json");
        // A saved entry with joinedAt but no count shows at least one join, a new join raises that
        // minimum to two, and a server never joined shows 0.
        Files.writeString(file, "{\"history\": [{\"host\": \"1.2.3.4\", \"port\": 25565, \"joinedAt\": 5}]}");
        FinderStore store = new FinderStore(file);
        assertEquals("≥1", store.countLabel(entry("1.2.3.4")));
        store.joined(entry("1.2.3.4"));
        assertEquals("≥2", store.countLabel(entry("1.2.3.4")));
        assertEquals("0", store.countLabel(entry("5.6.7.8")));
    }
}
