package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Stand-in for Minecraft's saved server list, kept as "name TAB address" lines in servers.txt of the run folder. */
public class ServerList {
    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) { file = minecraft.gameDirectory().resolve("servers.txt"); }

    public void load() {
        servers.clear();
        try {
            if (!Files.exists(file)) return;
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.split("\t", 2);
                if (parts.length == 2) servers.add(new ServerData(parts[0], parts[1], ServerData.Type.OTHER));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (ServerData server : servers) lines.add(server.name + "\t" + server.ip);
        try {
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int size() { return servers.size(); }

    public ServerData get(int index) { return servers.get(index); }

    /**
     * The hidden flag is ignored, so every server is added to the listed ones, while the real list
     * keeps hidden servers apart and leaves them out of the Multiplayer screen.
     */
    public void add(ServerData server, boolean hidden) { servers.add(server); }
}
