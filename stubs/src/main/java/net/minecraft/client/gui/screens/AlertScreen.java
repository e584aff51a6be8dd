package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's alert: a title, a message and a Back button that runs the callback. */
public class AlertScreen extends Screen {
    private final Runnable callback;
    private final Component message;

    public AlertScreen(Runnable callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> callback.run())
                .bounds(width / 2 - 100, height / 2 + 20, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
        // The message is drawn as a single line, while the real alert wraps it to fit the screen
        // width.
        graphics.centeredText(font, message, width / 2, height / 2 - 10, 0xFFFFFFFF);
    }
}
