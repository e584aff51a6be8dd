package net.minecraft;

/** Stand-in for Minecraft's game version. */
public record WorldVersion(String name, int protocolVersion) {}
