package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the Minecraft client: its GUI, clipboard, textures, the connection to a server and
 * the work queued for the client thread. Nothing is rendered; the stand-in host drives it.
 */
public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final TextureManager textureManager = new TextureManager();
    private final ReportingContext reportingContext = new ReportingContext();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path gameDirectory;
    private ClientPacketListener connection;
    private volatile boolean running = true;
    public int width = 854;
    public int height = 480;

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public Path gameDirectory() { return gameDirectory; }

    /** Queues work for the client thread, which runs it on its next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One client tick: the queued work, then the screen's tick. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (gui.screen() != null) gui.screen().tick();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (gui.screen() != null) gui.screen().resize(width, height);
    }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    public boolean isLocalServer() { return false; }

    public ClientPacketListener getConnection() { return connection; }

    public ServerData getCurrentServer() { return connection == null ? null : connection.getServerData(); }

    public ReportingContext getReportingContext() { return reportingContext; }

    public TextureManager getTextureManager() { return textureManager; }

    /** The login succeeded: the client is in game on this connection, with no screen. */
    public void joined(ClientPacketListener listener) {
        connection = listener;
        gui.setScreen(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, new PacketSender() {}, this);
    }

    public void disconnectFromWorld(Component reason) {
        if (connection != null) connection.getConnection().disconnect();
        connection = null;
        gui.setScreen(null);
    }
}
