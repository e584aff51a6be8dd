package net.minecraft.network;

import net.minecraft.network.chat.Component;

/** Stand-in for why Minecraft was disconnected. */
public record DisconnectionDetails(Component reason) {}
