package net.minecraft.network.chat;

/** Stand-in for Minecraft's literal text contents. */
public record PlainTextContents(String text) implements ComponentContents {}
