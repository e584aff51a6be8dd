package net.minecraft.client;

/** Stand-in for Minecraft's keyboard handler: it keeps the clipboard text. */
public final class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }

    public String getClipboard() { return clipboard; }
}
