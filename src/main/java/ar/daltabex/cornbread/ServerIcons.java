/*
 * Keeps one favicon texture per server address and draws it as a square of a given size. A cached
 * entry is rebuilt whenever the server's favicon string differs from the one it was made from.
 * Textures are closed when they are replaced, when the cache reaches 200 entries, and in close, so
 * the owner must call close to release them.
 */
package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.ServerIcon;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.renderer.RenderPipelines;

final class ServerIcons implements AutoCloseable {
    private record Icon(String data, FaviconTexture texture) {}

    private final Map<String, Icon> icons = new HashMap<>();

    void draw(GuiGraphicsExtractor g, ServerEntry server, int x, int y, int size) {
        Icon icon = icons.get(server.address());
        // Objects.equals also matches two null favicons, so a server without an icon reuses its
        // cached entry instead of rebuilding it on every frame.
        if (icon == null || !Objects.equals(icon.data(), server.favicon)) {
            if (icon != null) icons.remove(server.address()).texture().close();
            // Al llegar a 200 texturas en caché se liberan todas.
            if (icons.size() >= 200) close();
            FaviconTexture texture = FaviconTexture.forServer(
                    Minecraft.getInstance().getTextureManager(), "cornbread-finder/" + server.address());
            // When decode returns null, the empty texture is still cached, so it is not retried
            // until the favicon string changes.
            byte[] bytes = ServerIcon.decode(server.favicon);
            if (bytes != null) {
                // Si la carga falla, la imagen se libera aquí.
                NativeImage image = null;
                try {
                    image = NativeImage.read(bytes);
                    texture.upload(image);
                    // After a successful upload, clearing the local variable keeps the finally
                    // block from closing the image, which stays with the texture.
                    image = null;
                } catch (Exception ignored) {
                    // Icono inválido: se ignora.
                } finally {
                    if (image != null) image.close();
                }
            }
            icon = new Icon(server.favicon, texture);
            icons.put(server.address(), icon);
        }
        // Draws the whole texture scaled into a size × size square at (x, y).
        g.blit(RenderPipelines.GUI_TEXTURED, icon.texture().textureLocation(), x, y, 0.0F, 0.0F, size, size, size, size);
    }

    @Override
    public void close() {
        icons.values().forEach(i -> i.texture().close());
        icons.clear();
    }
}
