package net.minecraft.client.gui;

/** Stand-in for Minecraft's font: every character is 6 pixels wide. */
public final class Font {
    private static final int CHAR_WIDTH = 6;

    public int width(String text) { return text.length() * CHAR_WIDTH; }

    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH)));
    }
}
