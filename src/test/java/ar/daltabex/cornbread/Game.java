/*
 * Sets up the shared game once per JVM in its static initializer and gives the tests small helpers
 * over it. The initializer starts the servers and points the mod's HTTP endpoints at them through
 * system properties. It then writes a config that selects Spanish, builds the client, lets the
 * loader start the mod, and records the language the mod applied. After that, tests call reset for
 * a fresh store and state, open screens, find widgets by exact label, and use until to tick the
 * client while they wait for results.
 */
package ar.daltabex.cornbread;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import ar.daltabex.cornbread.core.FinderStore;
import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.Texts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import standin.loader.Launch;
import standin.servers.StandInServers;

/** The game as the stand-in host runs it, once per test run: stand-in servers, client, the mod started by the loader. */
final class Game {
    /**
     * The port given to every entry that server() builds.
     */
    static final int PORT = 25599;
    static final Minecraft MC;
    static final StandInServers SERVERS;
    static final String START_LANGUAGE;
    static Path storeFile;

    static {
        try {
            SERVERS = new StandInServers(PORT, 0, 0);
            // Set before the mod starts, so its HTTP calls reach the local servers.
            System.setProperty("cornbread.api", "http://127.0.0.1:" + SERVERS.apiPort);
            System.setProperty("cornbread.location", "http://127.0.0.1:" + SERVERS.locationPort);
            Path run = Path.of("").toAbsolutePath();
            Files.createDirectories(run.resolve("config"));
            // Stores Spanish as the language, so START_LANGUAGE can show that the mod applied the
            // stored language at startup.
            Files.writeString(run.resolve("config/cornbread-finder.json"), "{\"language\": \"es\"}");
            // Each run starts without a servers.txt in the run directory.
            Files.deleteIfExists(run.resolve("servers.txt"));
            MC = new Minecraft(run);
            Launch.initializeClientMods();
            // Read right after the mod starts, before any reset switches the language to English.
            START_LANGUAGE = Texts.language();
        } catch (IOException | ReflectiveOperationException e) {
            // A static initializer cannot throw checked exceptions, so they are wrapped here.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {}

    /** A fresh store and client: English, no screen, no connection, no attempt. */
    static FinderStore reset() throws IOException {
        // Drops any connection and pending attempt left by the previous test before the store is
        // replaced.
        MC.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
        FinderClient.cancelAttempt();
        Texts.setLanguage("en");
        // A new temporary directory on each reset, so tests never share a store file; storeFile
        // lets a test re-read what was saved.
        storeFile = Files.createTempDirectory("store").resolve("cornbread-finder.json");
        FinderClient.STORE = new FinderStore(storeFile);
        return FinderClient.STORE;
    }

    /** The Multiplayer screen, then the finder through its "Find servers" button. */
    static FinderScreen openFinder() {
        MC.gui.setScreen(new JoinMultiplayerScreen(new TitleScreen()));
        click("Find servers");
        return (FinderScreen) MC.gui.screen();
    }

    static Screen screen() { return MC.gui.screen(); }

    static String text() { return Main.describe(MC); }

    static List<AbstractWidget> widgets(String label) {
        // Matches the label text exactly and keeps the screen's child order; the cast expects
        // every child to be an AbstractWidget.
        return screen().children().stream().map(AbstractWidget.class::cast).filter(w -> w.getMessage().getString().equals(label)).toList();
    }

    static AbstractWidget widget(String label) {
        List<AbstractWidget> found = widgets(label);
        // The failure message includes the full screen description, so a wrong label is easy to
        // spot.
        if (found.isEmpty()) fail("no widget \"" + label + "\" on\n" + text());
        return found.getFirst();
    }

    static void click(String label) { widget(label).onClick(); }

    static void type(String label, String value) { ((EditBox) widget(label)).setValue(value); }

    /** Runs client ticks until the condition holds, for at most 15 s. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out on\n" + text());
            // Each round ticks once and then sleeps 10 ms, which gives background work such as
            // pings time to finish between ticks.
            MC.tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void untilText(String part) { until(() -> text().contains(part)); }

    /**
     * Ticks without waiting, for countdowns that are measured in ticks.
     */
    static void ticks(int count) {
        for (int i = 0; i < count; i++) MC.tick();
    }

    /** A server of the stand-in data by its loopback address number, as an entry. */
    static ServerEntry server(int address) {
        ServerEntry entry = new ServerEntry();
        entry.host = "127.0.0." + address;
        entry.port = PORT;
        return entry;
    }

    static void assertShows(String part) { assertTrue(text().contains(part), "missing \"" + part + "\" in\n" + text()); }
}
