package net.minecraft;

/** Stand-in for Minecraft's text colours: only the one the mod uses. */
public enum ChatFormatting {
    YELLOW
}
