/*
 * On a remote server's pause menu, narrows the disconnect button and builds finder actions around
 * it. The first row holds the shortened disconnect button, "Leave & find" and a 20-pixel
 * block-and-find button. A second row below it splits into Block, Favorite and Alias thirds.
 * Enabled states and initial labels come from FinderClient.currentBlockTarget() read once at menu
 * creation, while click handlers read it again. Block and favorite report
 * FinderClient.STORE.warning in their tooltips when it is not empty.
 */
package ar.daltabex.cornbread.mixin;

import ar.daltabex.cornbread.AliasScreen;
import ar.daltabex.cornbread.FinderClient;
import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.Texts;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class PauseMixin extends Screen {
    /**
     * May be null, so the hook leaves the menu unchanged in that case.
     */
    @Shadow private Button disconnectButton;

    protected PauseMixin(Component title) { super(title); }

    /**
     * Runs at the tail so that vanilla's widgets already exist at their final positions.
     */
    @Inject(method = "createPauseMenu", at = @At("TAIL"))
    private void cornbread$leaveAndFind(CallbackInfo ci) {
        // Only remote connections get the extra row. Singleplayer, a missing connection or a
        // missing disconnect button leaves vanilla's menu as it is.
        if (minecraft.isLocalServer() || minecraft.getConnection() == null || disconnectButton == null) return;
        // May be null, in which case the tooltips report that there is no IPv4 address to block.
        ServerEntry target = FinderClient.currentBlockTarget();
        // Width 427 with a 204-wide disconnect button gives rowWidth min(411, max(308, 204)) =
        // 308, left (427-308)/2 = 59 and half (308-28)/2 = 140. On a 300-wide screen, rowWidth
        // shrinks to 284.
        int rowWidth = Math.min(width - 16, Math.max(308, disconnectButton.getWidth()));
        int left = (width - rowWidth) / 2;
        int half = (rowWidth - 28) / 2;
        // Move every widget up if the extra row would run off the bottom of the screen.
        int shift = Math.max(0, (disconnectButton.getY() + 44) - (height - 4));
        // The two rows end 44 pixels below the disconnect button's top. With that button at y 200
        // and height 240, the shift is 244 - 236 = 8, and every AbstractWidget moves up by 8.
        if (shift > 0) for (GuiEventListener child : children()) if (child instanceof AbstractWidget w) w.setY(w.getY() - shift);
        // Read after the shift, which may have moved the disconnect button.
        int secondY = disconnectButton.getY() + 24;
        // The disconnect button now spans x 59 to 199 in the example, leaving room for the two
        // added buttons in the first row.
        disconnectButton.setX(left);
        disconnectButton.setWidth(half);
        // Starts 4 pixels after the disconnect button (x 203) and is rowWidth-half-28 = 140 wide.
        // That leaves a 4-pixel gap before the 20-wide button at 347, which ends at left+rowWidth
        // = 367.
        addRenderableWidget(Button.builder(Component.literal(Texts.t("Salir y buscar", "Leave & find")),
                        b -> FinderClient.leaveAndFind(this))
                .bounds(disconnectButton.getX() + half + 4, disconnectButton.getY(), rowWidth - half - 28, 20)
                .tooltip(Tooltip.create(Component.literal(
                        Texts.t("Desconectarte y buscar otro servidor con tus filtros. No bloquea el actual.",
                                "Disconnect and find another server using your filters. Does not block the current server."))))
                .build());
        // Blocked status is checked only when there is a target.
        boolean blocked = target != null && FinderClient.STORE.isBlocked(target);
        // (308-8)/3 = 100, so Block sits at 59, Favorite at 163 and Alias at 267, each 100 wide,
        // with 4-pixel gaps.
        int third = (rowWidth - 8) / 3;
        Button block = addRenderableWidget(Button.builder(Component.literal(blocked
                                ? Texts.t("Bloqueado", "Blocked") : Texts.t("Bloquear", "Block")),
                        b -> {
                            // The target is read again at click time because it may differ from
                            // the one used to build the menu.
                            ServerEntry active = FinderClient.currentBlockTarget();
                            if (active == null) return;
                            FinderClient.STORE.block(active);
                            // An empty warning after blocking counts as success. Otherwise the
                            // button stays enabled and its tooltip shows the warning.
                            if (FinderClient.STORE.warning.isEmpty()) {
                                b.setMessage(Component.literal(Texts.t("Bloqueado", "Blocked")));
                                b.active = false;
                                b.setTooltip(Tooltip.create(Component.literal(Texts.t(
                                        "Servidor bloqueado. Pod\u00e9s recuperarlo en Bloqueados.",
                                        "Server blocked. Restore it from Blocked."))));
                            } else {
                                b.setTooltip(Tooltip.create(Component.literal(FinderClient.STORE.warning)));
                            }
                        })
                .bounds(left, secondY, third, 20)
                .tooltip(Tooltip.create(Component.literal(target == null
                        ? Texts.t("No hay una direcci\u00f3n IPv4 para bloquear.", "No IPv4 address available to block.")
                        : blocked ? Texts.t("Este servidor ya est\u00e1 bloqueado.", "This server is already blocked.")
                        : Texts.t("Bloquear servidor sin desconectarte: ", "Block server without disconnecting: ")
                        + target.address())))
                .build());
        // Disabled when there is nothing to block or the server is already blocked.
        block.active = target != null && !blocked;
        Button blockAndFind = addRenderableWidget(Button.builder(Component.literal("\u00d7\u203a"),
                        b -> FinderClient.blockAndFind(this))
                .bounds(disconnectButton.getX() + rowWidth - 20, disconnectButton.getY(), 20, 20)
                .tooltip(Tooltip.create(Component.literal(Texts.t(
                        "Bloquear y buscar otro: desconectarte y entrar a la primera coincidencia con tus filtros.",
                        "Block & find another: disconnect and join the first match using your filters."))))
                .build());
        // Enabled whenever there is a target, even if it is already blocked.
        blockAndFind.active = target != null;
        Button favorite = addRenderableWidget(Button.builder(Component.literal(
                        target != null && FinderClient.STORE.isFavorite(target)
                                ? Texts.t("\u2605 Favorito", "\u2605 Favorite")
                                : Texts.t("\u2606 Favorito", "\u2606 Favorite")),
                        b -> {
                            ServerEntry active = FinderClient.currentBlockTarget();
                            if (active == null) return;
                            FinderClient.STORE.toggleFavorite(active);
                            // The label reflects the state read back from the store after the
                            // toggle, so a toggle that did not take effect still shows the real
                            // state.
                            b.setMessage(Component.literal(FinderClient.STORE.isFavorite(active)
                                    ? Texts.t("\u2605 Favorito", "\u2605 Favorite")
                                    : Texts.t("\u2606 Favorito", "\u2606 Favorite")));
                            // A non-empty warning takes priority. Otherwise the tooltip names the
                            // next action the button will perform.
                            b.setTooltip(Tooltip.create(Component.literal(
                                    FinderClient.STORE.warning.isEmpty()
                                            ? FinderClient.STORE.isFavorite(active)
                                            ? Texts.t("Quitar de favoritos", "Remove from favorites")
                                            : Texts.t("A\u00f1adir a favoritos", "Add to favorites")
                                            : FinderClient.STORE.warning)));
                        })
                .bounds(left + third + 4, secondY, third, 20)
                .tooltip(Tooltip.create(Component.literal(
                        Texts.t("A\u00f1adir o quitar de favoritos sin salir del servidor.",
                                "Add or remove favorite without leaving the server."))))
                .build());
        favorite.active = target != null;
        Button alias = addRenderableWidget(Button.builder(Component.literal("Alias"), b -> {
                            // Re-read the target at click time.
                            ServerEntry active = FinderClient.currentBlockTarget();
                            // The pause menu is passed as the alias screen's parent.
                            if (active != null) minecraft.gui.setScreen(new AliasScreen(this, active));
                        })
                .bounds(left + 2 * (third + 4), secondY, rowWidth - 2 * (third + 4), 20)
                .tooltip(Tooltip.create(Component.literal(
                        Texts.t("Editar el alias sin salir del servidor.",
                                "Edit the alias without leaving the server."))))
                .build());
        alias.active = target != null;
    }
}
