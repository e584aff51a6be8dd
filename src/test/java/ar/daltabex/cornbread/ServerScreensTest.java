/*
 * Covers the options screen that a row's … button opens, and the screens it leads to: copying,
 * saving to the game's list, favourites, blocking, player lists, location lookup, inspection and
 * alias editing. Each test goes through options, which resets the store, lists a single server and
 * opens its options. The assertions then read the clipboard, the shown text and the store.
 */
package ar.daltabex.cornbread;

import static ar.daltabex.cornbread.Game.MC;
import static ar.daltabex.cornbread.Game.assertShows;
import static ar.daltabex.cornbread.Game.click;
import static ar.daltabex.cornbread.Game.server;
import static ar.daltabex.cornbread.Game.untilText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.daltabex.cornbread.core.FinderStore;
import ar.daltabex.cornbread.core.ServerLocation;

import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.Test;

/** The server options screen and the screens it opens. */
class ServerScreensTest {
    /** The options screen of the one listed server. */
    private static FinderStore options(int address) throws Exception {
        FinderStore store = Game.reset();
        store.data.found.add(server(address));
        Game.openFinder();
        click("…");
        return store;
    }

    @Test
    void optionsCopySaveFavoriteAndBlock() throws Exception {
        FinderStore store = options(2);
        click("Copy IP and port");
        // The clipboard holds host:port exactly as shown in the row.
        assertEquals("127.0.0.2:25599", MC.keyboardHandler.getClipboard());
        click("Save to Minecraft");
        assertShows("Saved to the Multiplayer server list.");
        // Saving the same server a second time is refused as a duplicate.
        click("Save to Minecraft");
        assertShows("That server is already in your list.");
        click("Favorite");
        assertTrue(store.isFavorite(server(2)));
        click("Unfavorite");
        click("Block server");
        // Blocking returns to the finder and also leaves no favourites, even though Unfavorite was
        // clicked just before.
        assertInstanceOf(FinderScreen.class, Game.screen());
        assertTrue(store.isBlocked(server(2)));
        assertTrue(store.favorites().isEmpty());
    }

    @Test
    void onlineAndPastPlayersAreListedAndCopied() throws Exception {
        options(2);
        click("Online players");
        // The online list comes from a ping: 3 published names out of 12 online.
        untilText("Published names: 3 · Online: 12");
        click("Copy all");
        assertEquals("Alex\nSteve\nAri", MC.keyboardHandler.getClipboard());
        click("Past players");
        untilText("Cornbread + local observations (up to 500).");
        click("Copy all");
        // Past players are the 3 current names followed by 2 recorded earlier.
        assertEquals("Alex\nSteve\nAri\nNotch\nJeb", MC.keyboardHandler.getClipboard());
        // The fourth Copy button belongs to Notch's row and copies that name alone.
        Game.widgets("Copy").get(3).onClick();
        assertShows("Name copied: Notch");
    }

    @Test
    void locationIsLookedUpCachedAndRateLimited() throws Exception {
        FinderStore store = options(2);
        for (int i = 0; i < 500; i++) store.data.locations.put("10.1.0." + i, new ServerLocation("X", null, null, null, 0));
        click("Location");
        untilText("Approximate data from ipwho.is.");
        assertShows("Country: Argentina");
        assertShows("Provider: Cornbread Hosting");
        assertEquals(500, store.data.locations.size());
        assertTrue(!store.data.locations.containsKey("10.1.0.0") && store.data.locations.containsKey("127.0.0.2"));
        click("Back");
        click("Location");
        // The second open reads from the cache, and a refresh right after it is refused until a
        // few seconds pass.
        assertShows("Cached data (up to 7 days).");
        click("Refresh");
        assertShows("Wait a few seconds, then press Refresh.");
    }

    @Test
    void inspectorReadsTheModLoaderAndMods() throws Exception {
        // The server .56 answers with modded status data.
        options(56);
        click("Inspect server");
        untilText("Public status received (no login).");
        assertShows("Software: Forge");
        assertShows("Version: 1.20.1");
        assertShows("Announced mods: 3: forge, create, jei");
    }

    @Test
    void aliasIsCappedAndClearedByAnEmptyValue() throws Exception {
        FinderStore store = options(2);
        click("Edit alias");
        EditBox alias = (EditBox) Game.screen().children().getFirst();
        // Two leading spaces and 60 letters are saved as 46 letters, so the value is trimmed and
        // then capped.
        alias.setValue("  " + "a".repeat(60));
        click("Save");
        assertEquals("a".repeat(46), store.displayName(server(2)));
        click("Edit alias");
        ((EditBox) Game.screen().children().getFirst()).setValue("");
        // An empty alias clears it, and displayName falls back to host:port.
        click("Save");
        assertEquals("127.0.0.2:25599", store.displayName(server(2)));
    }
}
