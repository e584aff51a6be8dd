/*
 * Adds finder recovery options to the disconnect screen when the connection that failed belongs to
 * a finder join attempt. On init it asks FinderClient.failed, with the parent and the disconnect
 * reason, for a failure record. If that record asks for an automatic retry, it arms a countdown,
 * and when the parent is a FinderScreen it adds buttons that hand the failed server back to that
 * screen. tick counts down, relabels the cancel button and, at zero, calls
 * retryFailedAutomatically. removed disarms the countdown.
 */
package ar.daltabex.cornbread.mixin;

import ar.daltabex.cornbread.FinderClient;
import ar.daltabex.cornbread.FinderScreen;
import ar.daltabex.cornbread.core.JoinAttempt;
import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.Texts;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DisconnectedScreen.class)
public abstract class DisconnectedMixin extends Screen {
    @Shadow @Final private Screen parent;
    @Shadow @Final private DisconnectionDetails details;
    @Shadow @Final private LinearLayout layout;
    /** The failure recorded when the join attempt sent us here, and its auto-retry countdown. */
    @Unique private JoinAttempt.Failure cornbread$failure;
    /**
     * -1 means disarmed and a positive value is ticks left. Zero never persists, because tick
     * resets it to -1 in the same call.
     */
    @Unique private int cornbread$retryTicks = -1;
    /**
     * Kept so tick can refresh its label. It stays null if the countdown was not running when init
     * added buttons.
     */
    @Unique private Button cornbread$cancelRetry;

    protected DisconnectedMixin(Component title) { super(title); }

    /**
     * Injected just before arrangeElements, so the added buttons are laid out together with
     * vanilla's own.
     */
    @Inject(method = "init", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/layouts/LinearLayout;arrangeElements()V"))
    private void cornbread$failureOptions(CallbackInfo ci) {
        // Arm at most one auto-retry per failure episode. Vanilla init() runs again
        // on resize, and must not count down (or block) the same failure twice.
        if (cornbread$failure == null) {
            cornbread$failure = FinderClient.failed(parent, details.reason());
            // 60 ticks is three seconds at Minecraft's 20 ticks per second.
            if (cornbread$failure != null && cornbread$failure.retryAutomatically()) cornbread$retryTicks = 60;
        }
        // A failure whose parent is not a FinderScreen may still arm the countdown, but it gets no
        // buttons, and tick's own parent check keeps it from acting.
        if (cornbread$failure == null || !(parent instanceof FinderScreen finder)) return;
        ServerEntry failed = cornbread$failure.server();
        // Once the countdown has ended or been cancelled, a later re-init adds no cancel button.
        if (cornbread$retryTicks > 0) {
            cornbread$cancelRetry = layout.addChild(Button.builder(cornbread$retryLabel(), b -> {
                        // Setting -1 stops both the countdown and the retry. The button is
                        // disabled instead of removed so that the cancelled state stays visible.
                        cornbread$retryTicks = -1;
                        b.active = false;
                        b.setMessage(Component.literal(Texts.t("Reintento cancelado", "Retry cancelled")));
                    }).width(200).tooltip(Tooltip.create(Component.literal(
                            Texts.t("Se bloquear\u00e1 este servidor y se buscar\u00e1 otro autom\u00e1ticamente. Cancelar evita ambas acciones.",
                                    "This server will be blocked and another searched automatically. Cancel prevents both actions."))))
                    .build());
        }
        // All three actions pass the same server entry, captured from the failure record when init
        // ran.
        layout.addChild(Button.builder(Component.literal(Texts.t("Bloquear servidor", "Block server")),
                b -> finder.blockFailed(failed)).width(200).build());
        layout.addChild(Button.builder(Component.literal(Texts.t("Bloquear y buscar otro",
                        "Block & find another")), b -> finder.blockAndFind(failed)).width(200).build());
        layout.addChild(Button.builder(Component.literal(Texts.t("Buscar otro servidor", "Find another server")),
                b -> finder.findAnother(failed)).width(200).build());
    }

    /**
     * Rounds the remaining ticks up to whole seconds. For example, 60 gives (60+19)/20 = 3, 41
     * gives 3, 40 gives 2 and 1 gives 1, so the label never reads 0 while counting.
     */
    @Unique private Component cornbread$retryLabel() {
        return Component.literal(Texts.t("Cancelar reintento (", "Cancel retry (")
                + (cornbread$retryTicks + 19) / 20 + ")");
    }

    @Override
    public void tick() {
        super.tick();
        // Does nothing while disarmed or never armed.
        if (cornbread$retryTicks <= 0) return;
        cornbread$retryTicks--;
        if (cornbread$cancelRetry != null) cornbread$cancelRetry.setMessage(cornbread$retryLabel());
        // The countdown is disarmed before calling out, so the retry fires at most once.
        if (cornbread$retryTicks == 0) {
            cornbread$retryTicks = -1;
            // Act only while the screen that armed it is still showing.
            if (minecraft.gui.screen() == this && parent instanceof FinderScreen finder)
                finder.retryFailedAutomatically(cornbread$failure.server());
        }
    }

    @Override
    public void removed() {
        // Leaving the screen disarms the countdown, so a retry cannot fire after navigation. The
        // screen check in tick covers the remaining case.
        cornbread$retryTicks = -1;
        super.removed();
    }
}
