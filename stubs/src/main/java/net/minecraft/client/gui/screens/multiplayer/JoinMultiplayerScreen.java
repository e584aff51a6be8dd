package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Multiplayer screen: a Join button per saved server, read once from the server list, and Back. */
public class JoinMultiplayerScreen extends Screen {
    protected ServerSelectionList serverSelectionList;
    private final Screen lastScreen;
    private ServerList servers;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.literal("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        if (servers == null) {
            servers = new ServerList(minecraft);
            servers.load();
            serverSelectionList = new ServerSelectionList();
            serverSelectionList.updateOnlineServers(servers);
        }
        int y = 32;
        // Each saved server becomes a plain button that joins on click, rather than a list entry
        // that is selected first.
        for (ServerData server : serverSelectionList.servers()) {
            addRenderableWidget(Button.builder(Component.literal(server.name + " · " + server.ip), button -> join(server))
                    .bounds(width / 2 - 150, y, 300, 20).build());
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void tick() {}

    public ServerList getServers() { return servers; }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }

    private void join(ServerData server) {
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(server.ip), server, false, null);
    }
}
