package net.minecraft;

/** Stand-in for Minecraft's version constants: the client's version name and protocol number. */
public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("1.21.11", 774);

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
