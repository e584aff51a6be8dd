package net.minecraft.client.gui.components.events;

/** Stand-in for Minecraft's input listener: anything a screen holds that the player can click. */
public interface GuiEventListener {
    /** A left click on this element. */
    default void onClick() {}
}
