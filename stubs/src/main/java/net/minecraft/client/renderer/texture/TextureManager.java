package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's texture registry: which image each texture name holds. */
public final class TextureManager {
    private final Map<Identifier, NativeImage> textures = new ConcurrentHashMap<>();

    public void register(Identifier location, NativeImage image) { textures.put(location, image); }

    public void release(Identifier location) {
        NativeImage image = textures.remove(location);
        if (image != null) image.close();
    }

    /** What a draw of this texture would show, for the stand-in host's screen printout. */
    public String describe(Identifier location) {
        NativeImage image = textures.get(location);
        return location + (image == null ? " (empty)" : " (" + image.getWidth() + "x" + image.getHeight() + ")");
    }
}
