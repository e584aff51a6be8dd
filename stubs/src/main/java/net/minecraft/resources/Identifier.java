package net.minecraft.resources;

/** Stand-in for Minecraft's resource name. */
public record Identifier(String namespace, String path) {
    @Override public String toString() { return namespace + ":" + path; }
}
