package net.minecraft.network.chat;

/** Stand-in for what a Minecraft chat component holds. */
public interface ComponentContents {
    String text();
}
