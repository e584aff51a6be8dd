package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's title screen: Multiplayer and Quit Game. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Minecraft")); }

    @Override
    protected void init() {
        // Only Multiplayer and Quit Game are built, while the real title screen also offers
        // Singleplayer, Realms and Options.
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"), button -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this)))
                .bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), button -> minecraft.stop())
                .bounds(width / 2 - 100, height / 4 + 120, 200, 20).build());
    }

    @Override
    public void onClose() {}
}
