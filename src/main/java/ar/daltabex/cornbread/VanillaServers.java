package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.ServerEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Guarda un servidor en la lista de Multijugador de Minecraft. */
final class VanillaServers {
    enum Result {
        ADDED,
        ALREADY_LISTED
    }

    private VanillaServers() {}

    /** Adds the server under its display name unless an entry already points at the same host and port. */
    static Result add(Minecraft minecraft, ServerEntry server) {
        ServerList list = new ServerList(minecraft);
        list.load();
        for (int i = 0; i < list.size(); i++) {
            ServerAddress listed = ServerAddress.parseString(list.get(i).ip);
            if (listed.getHost().equals(server.host) && listed.getPort() == server.port) return Result.ALREADY_LISTED;
        }
        list.add(new ServerData(FinderClient.STORE.displayName(server), server.address(), ServerData.Type.OTHER), false);
        list.save();
        return Result.ADDED;
    }
}
