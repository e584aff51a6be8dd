package net.minecraft.client.multiplayer;

/** Stand-in for an entry of Minecraft's server list: a name and an address. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public enum Type { LAN, REALM, OTHER }
}
