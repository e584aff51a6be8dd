/*
 * Drives the finder screen end to end. The tests click and type into widgets found by their exact
 * labels, tick the client until the expected text appears, and then check the FinderStore that the
 * screen writes to. Each test starts with Game.reset, so the store, the language and any
 * connection do not carry over between tests. The servers at 127.0.0.N on port 25599 answer as the
 * test data defines them, so the address number picks the case under test. Searches within a few
 * seconds of each other are refused, which is why two tests sleep 5 s before pressing More
 * results.
 */
package ar.daltabex.cornbread;

import static ar.daltabex.cornbread.Game.assertShows;
import static ar.daltabex.cornbread.Game.click;
import static ar.daltabex.cornbread.Game.server;
import static ar.daltabex.cornbread.Game.type;
import static ar.daltabex.cornbread.Game.untilText;
import static ar.daltabex.cornbread.Game.widget;
import static ar.daltabex.cornbread.Game.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.daltabex.cornbread.core.FinderStore;
import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.StatusPing;

import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import org.junit.jupiter.api.Test;

/** The finder screen's jobs, through the stand-in client and servers. */
class FinderScreenTest {
    /**
     * Reduces entries to their host:port strings and keeps their order, so lists can be compared
     * directly.
     */
    private static List<String> addresses(List<ServerEntry> servers) { return servers.stream().map(ServerEntry::address).toList(); }

    @Test
    void findServersButtonOpensFinderAndBackReloadsTheSavedList() throws Exception {
        // One saved entry gives the finder a single row, whose … button opens that server's
        // options.
        Game.reset().data.found.add(server(53));
        Game.openFinder();
        click("…");
        click("Save to Minecraft");
        // The two Backs lead from the options screen through the finder to the Multiplayer screen,
        // which must now list the saved entry.
        click("Back");
        click("Back");
        assertInstanceOf(JoinMultiplayerScreen.class, Game.screen());
        // widget fails the test when no widget has exactly this label, so this line is the check
        // that the list was reloaded.
        widget("127.0.0.53:25599 · 127.0.0.53:25599");
    }

    @Test
    void searchStreamsLiveMatchesOfTheFilters() throws Exception {
        FinderStore store = Game.reset();
        Game.openFinder();
        type("Minimum player count", "13");
        click("Same version: Any");
        click("Search");
        untilText("matches found");
        // With a minimum of 13 players, only .55 and .57 qualify, and found holds them in that
        // order.
        assertShows("2 matches found. No more candidates available.");
        assertEquals(List.of("127.0.0.55:25599", "127.0.0.57:25599"), addresses(store.data.found));
        // The second widget labelled Any is another filter toggle. Searching right after changing
        // it is refused, and found is left untouched.
        widgets("Any").get(1).onClick();
        click("Search");
        assertShows("Wait a few seconds between searches.");
        assertEquals(List.of("127.0.0.55:25599", "127.0.0.57:25599"), addresses(store.data.found));
        // Waits out the pause the finder requires between searches.
        Thread.sleep(5_000);
        click("More results");
        untilText("matches found");
        // After the toggle change, More results leaves only .57 in found.
        assertEquals(List.of("127.0.0.57:25599"), addresses(store.data.found));
    }

    @Test
    void searchRefusesBadPlayerCountsAndCanBeCancelled() throws Exception {
        Game.reset();
        Game.openFinder();
        // The checks run in order: the minimum must parse, then the maximum must parse, then the
        // maximum must be at least the minimum.
        type("Minimum player count", "abc");
        click("Search");
        assertShows("Enter a valid minimum (0 to 1000000).");
        type("Minimum player count", "5");
        type("Maximum players (empty: unlimited)", "x");
        click("Search");
        assertShows("Invalid maximum.");
        type("Maximum players (empty: unlimited)", "2");
        click("Search");
        assertShows("Maximum must be greater than or equal to minimum.");
        // An empty maximum means no upper limit, so this search starts and is cancelled while it
        // is still running.
        type("Maximum players (empty: unlimited)", "");
        click("Search");
        click("Cancel");
        assertShows("Search cancelled.");
        // widget fails unless a Back button is on screen after cancelling.
        widget("Back");
    }

    @Test
    void moreResultsContinuesWithoutRepeatsAndKeeps200() throws Exception {
        List<ServerEntry> found = Game.reset().data.found;
        Game.openFinder();
        click("Search");
        untilText("40 matches found.");
        for (int i = 0; i < 190; i++) {
            ServerEntry other = server(i);
            other.host = "10.0." + i / 100 + "." + i % 100;
            found.add(other);
        }
        Thread.sleep(5_000);
        click("More results");
        untilText("14 matches found. No more candidates available.");
        // Afterwards found holds exactly 200 distinct addresses, and only 14 of them are on 127.*,
        // so the 40 earlier 127.* matches did not stay in the list.
        assertEquals(200, new HashSet<>(addresses(found)).size());
        assertEquals(14, found.stream().filter(s -> s.host.startsWith("127.")).count());
    }

    @Test
    void searchAndJoinJoinsTheFirstMatch() throws Exception {
        FinderStore store = Game.reset();
        Game.openFinder();
        click("Search & join");
        // Search & join connects without further clicks, so the test ticks until the client has a
        // connection.
        Game.until(() -> Game.MC.getConnection() != null);
        // The address the client joined must be the first entry in the history.
        assertEquals(Game.MC.getCurrentServer().ip, store.data.history.getFirst().address());
    }

    @Test
    void tabsPageAndShowHintsWhenEmpty() throws Exception {
        // Twelve entries, .2 to .13, spread over three pages.
        Game.reset().data.found.addAll(IntStream.range(2, 14).mapToObj(Game::server).toList());
        Game.openFinder();
        assertShows("1 / 3");
        click(">");
        assertShows("2 / 3");
        assertShows("127.0.0.7:25599");
        // Each empty tab must show its own hint text.
        for (String[] tab : new String[][]{{"History", "NO VISITS YET"}, {"Failed", "NO FAILED ATTEMPTS"},
                {"Blocked", "NO BLOCKED SERVERS"}, {"Favorites", "NO FAVORITES YET"}}) {
            click(tab[0]);
            assertShows(tab[1]);
        }
    }

    @Test
    void refreshPingsSavedServersAndSkipsBlocked() throws Exception {
        FinderStore store = Game.reset();
        store.data.found.addAll(List.of(server(2), server(50), server(3)));
        store.block(server(3));
        Game.openFinder();
        click("Refresh");
        untilText("saved servers responded");
        // Refresh pings the saved entries. The blocked .3 is skipped, .50 drops out, and .2 stays
        // with its live count of 12 online.
        assertShows("1 saved servers responded and match your filters.");
        assertEquals(List.of("127.0.0.2:25599"), addresses(store.data.found));
        assertEquals(12, store.data.found.getFirst().online);
    }

    @Test
    void blockFromARowAndUnblockFromBlocked() throws Exception {
        FinderStore store = Game.reset();
        store.data.found.addAll(List.of(server(2), server(3)));
        Game.openFinder();
        // × on the first row blocks .2 and takes it out of found.
        click("×");
        assertTrue(store.isBlocked(server(2)));
        assertEquals(List.of("127.0.0.3:25599"), addresses(store.data.found));
        click("Blocked");
        click("Unblock");
        assertFalse(store.isBlocked(server(2)));
    }

    @Test
    void languageAndDensityAreSaved() throws Exception {
        FinderStore store = Game.reset();
        Game.openFinder();
        click("Normal");
        // Switching the density from Normal to Compact hides the filter text boxes.
        click("Compact");
        widget("Filters");
        assertTrue(widgets("Minimum player count").isEmpty());
        // The button shows the current language; clicking English switches to Spanish, which the
        // Buscar label then proves.
        click("English");
        widget("Buscar");
        // Re-reading the file shows both choices were written to disk.
        FinderStore reread = new FinderStore(Game.storeFile);
        assertEquals(2, reread.data.density);
        assertEquals("es", reread.data.language);
    }

    @Test
    void rowsShowFaviconsAndADetailsTooltip() throws Exception {
        FinderStore store = Game.reset();
        ServerEntry broken = server(3);
        broken.favicon = "data:image/png;base64,AAAA";
        // The .2 entry is filled from a live ping with protocol 774. The .3 entry carries a
        // hand-set favicon string and must show the empty icon.
        store.data.found.addAll(List.of(StatusPing.check(server(2), 774), broken));
        Game.openFinder();
        assertShows("127.0.0.2:25599/icon (64x64)");
        assertShows("127.0.0.3:25599/icon (empty)");
        // The tooltip lists version, description, and Unknown for the flags that the ping did not
        // report.
        assertTrue(widget("Join").getTooltip().message().getString().contains("Paper 1.21.11\nCornbread Survival #1\nCracked: Unknown · Whitelist: Unknown"));
    }
}
