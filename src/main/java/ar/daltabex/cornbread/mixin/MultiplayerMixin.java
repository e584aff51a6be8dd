/*
 * Adds a button to the multiplayer server list that opens a FinderScreen with this screen as its
 * parent. It also implements SavedListRefresh, so other code can make this screen reload its saved
 * server list and show the result.
 */
package ar.daltabex.cornbread.mixin;

import ar.daltabex.cornbread.FinderScreen;
import ar.daltabex.cornbread.SavedListRefresh;
import ar.daltabex.cornbread.core.Texts;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(JoinMultiplayerScreen.class)
public abstract class MultiplayerMixin extends Screen implements SavedListRefresh {
    @Shadow protected ServerSelectionList serverSelectionList;
    /**
     * Null until init runs, which is why the tick hook checks it.
     */
    @Unique private Button cornbread$button;

    protected MultiplayerMixin(Component title) { super(title); }

    @Inject(method = "init", at = @At("TAIL"))
    private void cornbread$addFinder(CallbackInfo ci) {
        // Uses fixed bounds in the top-left corner (x 6, y 6, 104 by 20), independent of vanilla's
        // layout. Passing this screen as parent lets the finder return here.
        cornbread$button = addRenderableWidget(Button.builder(Component.literal(Texts.t("Buscar servers", "Find servers")),
                        b -> minecraft.gui.setScreen(new FinderScreen(this)))
                .bounds(6, 6, 104, 20).build());
    }

    // Refresh the button label every tick so a language change shows up.
    @Inject(method = "tick", at = @At("TAIL"))
    private void cornbread$language(CallbackInfo ci) {
        if (cornbread$button != null) cornbread$button.setMessage(Component.literal(Texts.t("Buscar servers", "Find servers")));
    }
    @Override
    public void cornbread$refreshSavedList() {
        // The cast through Object is required because the mixin class is not declared as a
        // JoinMultiplayerScreen. At runtime, this is the target screen.
        ServerList list = ((JoinMultiplayerScreen) (Object) this).getServers();
        // Reloading first makes entries saved elsewhere appear. Without it, the selection list
        // would redisplay the stale in-memory list.
        list.load();
        serverSelectionList.updateOnlineServers(list);
    }
}
