/*
 * Offers a menu of actions for one server, opened from the finder screen. The actions are: copy
 * its address, save it to the vanilla multiplayer list, toggle it as a favorite, and open the
 * players, location, alias or inspector screens. Each of those screens gets this screen as its
 * parent. The Block button runs the callback supplied by the finder screen and then returns
 * straight to it. Copy and save results appear in a message line below the button rows.
 */
package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.Texts;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ServerActionsScreen extends Screen {
    private final FinderScreen parent;
    private final ServerEntry server;
    private final Runnable blockAction;
    private String message = "";
    private int x, y, w;

    ServerActionsScreen(FinderScreen parent, ServerEntry server, Runnable blockAction) {
        super(Component.literal(Texts.t("Opciones del servidor", "Server options")));
        this.parent = parent;
        this.server = server;
        this.blockAction = blockAction;
    }

    private void button(String t, int y, Runnable a, FinderButton.Style style) {
        addRenderableWidget(new FinderButton(t, x + 12, y, w - 24, a, style));
    }

    private void halfButton(String t, int y, boolean right, Runnable a) {
        int half = (w - 28) / 2;
        addRenderableWidget(new FinderButton(t, x + 12 + (right ? half + 4 : 0), y, half, a, FinderButton.Style.NORMAL));
    }

    @Override
    protected void init() {
        w = Math.min(width - 24, 360);
        x = (width - w) / 2;
        // Centers a 252 px tall panel, never closer than 4 px to the top. For example, a height of
        // 400 gives (400 - 252) / 2 = 74.
        y = Math.max(4, (height - 252) / 2);
        button(Texts.t("Copiar IP y puerto", "Copy IP and port"), y + 58, () -> {
            // A RuntimeException from the clipboard only changes the message.
            try { minecraft.keyboardHandler.setClipboard(server.address()); message = Texts.t("IP copiada: ", "Copied: ") + server.address(); }
            catch (RuntimeException e) { message = Texts.t("No se pudo copiar la IP.", "Could not copy the address."); }
        }, FinderButton.Style.NORMAL);
        button(Texts.t("Guardar en Minecraft", "Save to Minecraft"), y + 82, () -> {
            try {
                var result = VanillaServers.add(minecraft, server);
                // The finder screen is notified only when a new entry was actually added. Any
                // other result is reported as "already in your list".
                if (result == VanillaServers.Result.ADDED) parent.vanillaSaved();
                message = result == VanillaServers.Result.ADDED
                        ? Texts.t("Guardado en la lista de Multijugador.", "Saved to the Multiplayer server list.")
                        : Texts.t("Ese servidor ya está en tu lista.", "That server is already in your list.");
            } catch (Exception e) { message = Texts.t("No se pudo guardar. Revisá latest.log y servers.dat.", "Could not save. Check latest.log and servers.dat."); }
        }, FinderButton.Style.PRIMARY);
        // Passing this screen as the parent makes Back on the players screen return here, not to
        // the finder.
        halfButton(Texts.t("Jugadores online", "Online players"), y + 106, false, () -> minecraft.gui.setScreen(new PlayersScreen(this, server, false)));
        halfButton(Texts.t("Jugadores anteriores", "Past players"), y + 106, true, () -> minecraft.gui.setScreen(new PlayersScreen(this, server, true)));
        // The block callback runs first. The screen then returns to the finder directly, without
        // going back through this menu.
        halfButton(Texts.t("Bloquear servidor", "Block server"), y + 154, false, () -> {
            blockAction.run();
            minecraft.gui.setScreen(parent);
        });
        halfButton(Texts.t("Ubicación", "Location"), y + 154, true, () -> minecraft.gui.setScreen(new LocationScreen(this, server)));
        // The label is read from the store at layout time, so rebuildWidgets after the toggle
        // makes it show the new state.
        halfButton(FinderClient.STORE.isFavorite(server) ? Texts.t("Quitar favorito", "Unfavorite") : Texts.t("Añadir favorito", "Favorite"), y + 130, false, () -> {
            FinderClient.STORE.toggleFavorite(server);
            rebuildWidgets();
        });
        halfButton(Texts.t("Editar alias", "Edit alias"), y + 130, true, () -> minecraft.gui.setScreen(new AliasScreen(this, server)));
        button(Texts.t("Inspeccionar servidor", "Inspect server"), y + 196, () -> minecraft.gui.setScreen(new InspectorScreen(this, server)), FinderButton.Style.PRIMARY);
        button(Texts.t("Volver", "Back"), y + 226, this::onClose, FinderButton.Style.QUIET);
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.centeredText(font, title, width / 2, y + 13, 0xFFF1F6FC);
        g.centeredText(font, font.plainSubstrByWidth(server.address(), w - 24), width / 2, y + 29, 0xFFFFFFFF);
        g.centeredText(font, Texts.t("Conexiones exitosas: ", "Successful joins: ") + FinderClient.STORE.countLabel(server), width / 2, y + 44, 0xFFA0A0A0);
        // The message sits at y + 181, in the gap between the block and location row at y + 154
        // and the inspect button at y + 196.
        g.centeredText(font, font.plainSubstrByWidth(message, w - 24), width / 2, y + 181, 0xFFFFD682);
        super.extractRenderState(g, mx, my, delta);
    }
}
