package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's server icon texture. */
public final class FaviconTexture implements AutoCloseable {
    private final TextureManager manager;
    private final Identifier location;

    private FaviconTexture(TextureManager manager, Identifier location) {
        this.manager = manager;
        this.location = location;
    }

    public static FaviconTexture forServer(TextureManager manager, String name) {
        return new FaviconTexture(manager, new Identifier("minecraft", "servers/" + name + "/icon"));
    }

    /**
     * No size check is made here, while the real upload rejects an image that is not 64 by 64.
     */
    public void upload(NativeImage image) { manager.register(location, image); }

    public Identifier textureLocation() { return location; }

    @Override public void close() { manager.release(location); }
}
