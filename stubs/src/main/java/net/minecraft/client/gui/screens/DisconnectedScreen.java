package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Disconnected screen: a title, the reason and a button back to the parent. */
public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final DisconnectionDetails details;
    private final LinearLayout layout = new LinearLayout();

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.details = new DisconnectionDetails(reason);
    }

    @Override
    protected void init() {
        layout.children().clear();
        layout.setPosition(width / 2, height / 2 - 10);
        layout.addChild(Button.builder(Component.literal("Back to server list"), button -> minecraft.gui.setScreen(parent)).width(200).build());
        layout.arrangeElements();
        layout.children().forEach(this::addRenderableWidget);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, title, width / 2, height / 2 - 50, 0xFFAAAAAA);
        // The reason is drawn as a single line, while the real screen wraps it to the screen
        // width.
        graphics.centeredText(font, details.reason(), width / 2, height / 2 - 30, 0xFFFFFFFF);
    }
}
