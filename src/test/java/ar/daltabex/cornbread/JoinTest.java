/*
 * Checks joining through the finder, and the screens the mod changes around a connection. A join
 * is made either by firing the play-ready event directly (join) or by clicking Join and ticking
 * until the client has a connection. The tests then check the store's history, blocked and
 * favourite sets, FinderClient's pending attempt and the screen on show. The server used decides
 * the outcome: .2 lets the client in, .49 refuses with a maintenance message, .48 refuses with a
 * whitelist message, .50 does not answer and .53 reports a different version.
 */
package ar.daltabex.cornbread;

import static ar.daltabex.cornbread.Game.MC;
import static ar.daltabex.cornbread.Game.assertShows;
import static ar.daltabex.cornbread.Game.click;
import static ar.daltabex.cornbread.Game.server;
import static ar.daltabex.cornbread.Game.type;
import static ar.daltabex.cornbread.Game.until;
import static ar.daltabex.cornbread.Game.untilText;
import static ar.daltabex.cornbread.Game.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.daltabex.cornbread.core.FinderStore;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import org.junit.jupiter.api.Test;

/** Joining servers, its failures, and the mixins on the Connecting, Disconnected and Pause screens. */
class JoinTest {
    /**
     * Fires the JOIN event directly with a listener built for the given address; no network
     * connection is made.
     */
    private static void join(String address) { ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new ClientPacketListener(null, new ServerData("s", address, ServerData.Type.OTHER)), null, MC); }

    @Test
    void modStartAppliesTheStoredLanguageAndRecordsJoins() throws Exception {
        // Captured at startup, before any reset forced English, so it shows that the stored "es"
        // was applied.
        assertEquals("es", Game.START_LANGUAGE);
        FinderStore store = Game.reset();
        // Records .2 as the pending attempt before the join event fires.
        FinderClient.begin(server(2), null, false);
        join("127.0.0.2:25599");
        // The join to .9 is not preceded by begin, and history keeps only .2.
        join("127.0.0.9:25599");
        assertEquals(List.of("127.0.0.2:25599"), store.data.history.stream().map(s -> s.address()).toList());
        assertEquals("1", store.countLabel(server(2)));
        // The recorded join also cleared the pending attempt.
        assertNull(FinderClient.pendingParent());
    }

    @Test
    void joinChecksThePingAndTheVersionFirst() throws Exception {
        FinderStore store = Game.reset();
        store.data.found.addAll(List.of(server(2), server(50), server(53)));
        FinderScreen finder = Game.openFinder();
        click("Same version: Any");
        // The third row is .53, whose advertised version differs.
        widgets("Join").get(2).onClick();
        untilText("This server advertises a different Minecraft version.");
        click("Back to server list");
        widgets("Join").get(1).onClick();
        untilText("The server is not responding. Try another.");
        click("Back to server list");
        // Back to server list returns to the same finder instance that was opened.
        assertSame(finder, Game.screen());
        widgets("Join").getFirst().onClick();
        until(() -> MC.getConnection() != null);
        assertEquals("127.0.0.2:25599", MC.getCurrentServer().ip);
        assertEquals("127.0.0.2:25599", store.data.history.getFirst().address());
    }

    @Test
    void aRefusedJoinIsRecordedAndOffersBlockAndFind() throws Exception {
        FinderStore store = Game.reset();
        store.data.found.add(server(49));
        Game.openFinder();
        click("Join");
        untilText("Server closed for maintenance, come back later");
        // With retryFailedAutoJoin left as reset made it, no retry countdown is offered.
        assertTrue(widgets("Cancel retry (3)").isEmpty());
        Game.widget("Block & find another");
        Game.widget("Find another server");
        click("Block server");
        assertTrue(store.isBlocked(server(49)));
        click("Failed");
        assertShows("Attempts: 1");
    }

    @Test
    void searchAndJoinBlocksAndRetriesAfterACountdown() throws Exception {
        FinderStore store = Game.reset();
        store.data.retryFailedAutoJoin = true;
        Game.openFinder();
        // A minimum and maximum of 5 narrow the search to .49, which refuses the join.
        type("Minimum player count", "5");
        type("Maximum players (empty: unlimited)", "5");
        click("Search & join");
        untilText("Cancel retry (3)");
        // 21 ticks take the countdown from 3 to 2. After 40 more ticks the retry searches again,
        // finds nothing because .49 is now blocked, and the assertion confirms .49 is blocked.
        Game.ticks(21);
        assertShows("Cancel retry (2)");
        Game.ticks(40);
        untilText("0 matches found. No more candidates available.");
        assertTrue(store.isBlocked(server(49)));
    }

    @Test
    void whitelistRejectionsRetryOnlyWithTheirOption() throws Exception {
        // Runs the same scenario with retryWhitelist off and then on, with a fresh reset each
        // time.
        for (boolean whitelistToo : new boolean[]{false, true}) {
            FinderStore store = Game.reset();
            store.data.retryFailedAutoJoin = true;
            store.data.retryWhitelist = whitelistToo;
            Game.openFinder();
            type("Minimum player count", "3");
            type("Maximum players (empty: unlimited)", "3");
            click("Search & join");
            untilText("You are not whitelisted on this server!");
            // The retry countdown appears after a whitelist refusal only when retryWhitelist is
            // set.
            assertEquals(whitelistToo, !widgets("Cancel retry (3)").isEmpty());
            if (whitelistToo) {
                click("Cancel retry (3)");
                // 61 ticks outlast the countdown; after the cancel, the client stays on the
                // disconnected screen and .48 is not blocked.
                Game.ticks(61);
                assertInstanceOf(DisconnectedScreen.class, Game.screen());
                assertFalse(store.isBlocked(server(48)));
            }
        }
    }

    @Test
    void pauseMenuBlocksFavoritesAndBlocksAndFindsAnother() throws Exception {
        FinderStore store = Game.reset();
        store.data.found.add(server(2));
        Game.openFinder();
        click("Join");
        until(() -> MC.getConnection() != null);
        MC.gui.setScreen(new PauseScreen());
        Game.widget("Leave & find");
        click("Block");
        assertTrue(store.isBlocked(server(2)));
        // Once the server is blocked, the button reads Blocked and is inactive.
        assertFalse(Game.widget("Blocked").active);
        click("☆ Favorite");
        assertTrue(store.isFavorite(server(2)));
        click("Alias");
        assertInstanceOf(AliasScreen.class, Game.screen());
        click("Cancel");
        // ×› leaves and finds another server; the next connection must go to a different address.
        click("×›");
        until(() -> MC.getConnection() != null);
        assertNotEquals("127.0.0.2:25599", MC.getCurrentServer().ip);
    }

    @Test
    void cancellingTheConnectionOrConnectingElsewhereDropsTheAttempt() throws Exception {
        Game.reset();
        FinderScreen finder = Game.openFinder();
        ServerAddress address = ServerAddress.parseString("127.0.0.2:25599");
        FinderClient.begin(server(2), finder, false);
        // Connecting with the finder as parent keeps the pending attempt, with the finder as its
        // parent.
        ConnectScreen.startConnecting(finder, MC, address, new ServerData("s", "127.0.0.2:25599", ServerData.Type.OTHER), false, null);
        assertSame(finder, FinderClient.pendingParent());
        click("Cancel");
        assertNull(FinderClient.pendingParent());
        FinderClient.begin(server(2), finder, false);
        // Connecting from any other parent screen drops the pending attempt at once.
        ConnectScreen.startConnecting(new TitleScreen(), MC, address, new ServerData("s", "127.0.0.2:25599", ServerData.Type.OTHER), false, null);
        assertNull(FinderClient.pendingParent());
        // Cancels this connection so the next test starts with none.
        click("Cancel");
    }
}
