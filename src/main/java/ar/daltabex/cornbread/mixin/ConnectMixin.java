/*
 * Keeps the finder's pending join attempt in step with vanilla's connecting screen. Both hooks
 * compare a parent screen with FinderClient.pendingParent() by identity. The attempt is cancelled
 * when the user presses the button on a connection the finder started. It is also cancelled when
 * any connection starts from a different parent, so the attempt only lasts through connections
 * launched from its own parent.
 */
package ar.daltabex.cornbread.mixin;

import ar.daltabex.cornbread.FinderClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ConnectScreen.class)
public abstract class ConnectMixin {
    @Shadow @Final private Screen parent;

    /**
     * lambda$init$0 is the press handler of the button that vanilla adds in init. Hooking its head
     * lets the finder react before vanilla handles the press.
     */
    @Inject(method = "lambda$init$0", at = @At("HEAD"))
    private void cornbread$cancelAttempt(Button button, CallbackInfo ci) {
        // Only a screen opened from the finder's pending parent belongs to the attempt, so presses
        // on other connect screens leave it alone.
        if (parent == FinderClient.pendingParent()) FinderClient.cancelAttempt();
    }

    /**
     * This hook is static, so it tests the parent argument rather than a field, before vanilla
     * builds the screen.
     */
    @Inject(method = "startConnecting", at = @At("HEAD"))
    private static void cornbread$clearUnrelatedAttempt(Screen parent, Minecraft client, ServerAddress address,
                                                        ServerData data, boolean quickPlay, TransferState transfer,
                                                        CallbackInfo ci) {
        // A connection started from any other parent makes the pending attempt stale, so it is
        // dropped before connecting begins.
        if (parent != FinderClient.pendingParent()) FinderClient.cancelAttempt();
    }
}
