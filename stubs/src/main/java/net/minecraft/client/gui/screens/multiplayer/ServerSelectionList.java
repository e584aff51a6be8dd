/*
 * Keeps plain ServerData copies of the saved list, unlike Minecraft's list widget, which builds
 * drawable entries.
 */
package net.minecraft.client.gui.screens.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

/** Stand-in for the Multiplayer screen's list of saved servers. */
public class ServerSelectionList {
    private final List<ServerData> servers = new ArrayList<>();

    public void updateOnlineServers(ServerList list) {
        servers.clear();
        for (int i = 0; i < list.size(); i++) servers.add(list.get(i));
    }

    public List<ServerData> servers() { return servers; }
}
