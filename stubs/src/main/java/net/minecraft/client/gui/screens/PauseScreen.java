package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Pause screen: Back to Game and Disconnect. */
public class PauseScreen extends Screen {
    private Button disconnectButton;

    public PauseScreen() { super(Component.literal("Game Menu")); }

    @Override
    protected void init() { createPauseMenu(); }

    /**
     * Only two of the real pause menu's buttons are built, so Options, Advancements, Statistics
     * and the others are absent.
     */
    private void createPauseMenu() {
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), button -> minecraft.gui.setScreen(null))
                .bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
        disconnectButton = addRenderableWidget(Button.builder(Component.literal("Disconnect"), button -> {
            minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
            // This always goes back to Multiplayer over a new Title screen, which the real screen
            // does only for a remote server, going to the Title screen for a local world instead.
            minecraft.gui.setScreen(new JoinMultiplayerScreen(new TitleScreen()));
        }).bounds(width / 2 - 102, height / 4 + 104, 204, 20).build());
    }
}
