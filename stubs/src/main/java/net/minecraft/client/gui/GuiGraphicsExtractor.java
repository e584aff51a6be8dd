/*
 * Records drawn text, and a label for each blitted texture, in order for drawn(); fill does
 * nothing at all.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's GUI draw list: it records the text drawn and the textures blitted, paints nothing. */
public class GuiGraphicsExtractor {
    private final List<String> drawn = new ArrayList<>();

    public void text(Font font, String text, int x, int y, int color) { drawn.add(text); }

    public void text(Font font, Component text, int x, int y, int color) { text(font, text.getString(), x, y, color); }

    public void centeredText(Font font, String text, int x, int y, int color) { drawn.add(text); }

    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        drawn.add("[icon " + Minecraft.getInstance().getTextureManager().describe(texture) + "]");
    }

    /** Everything drawn, in order. */
    public List<String> drawn() { return drawn; }
}
