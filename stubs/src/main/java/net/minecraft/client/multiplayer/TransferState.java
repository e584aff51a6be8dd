package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's state carried over a server transfer; the stand-in host never transfers. */
public record TransferState() {}
