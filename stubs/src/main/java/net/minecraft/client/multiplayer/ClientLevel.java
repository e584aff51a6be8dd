package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's client world: only its quit message. */
public final class ClientLevel {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");

    private ClientLevel() {}
}
