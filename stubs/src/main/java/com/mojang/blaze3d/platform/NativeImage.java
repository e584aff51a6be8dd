package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's image: a decoded PNG, so that bad image data fails as in the game. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static NativeImage read(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) throw new IOException("Not an image");
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override public void close() {}
}
