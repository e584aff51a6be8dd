/*
 * A click flips the value and passes it to the listener, and clicks on an inactive box do nothing;
 * the width is 24 plus six pixels a character, capped at maxWidth, unlike Minecraft's proportional
 * font.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's checkbox: a click toggles it and reports the new value. */
public class Checkbox extends AbstractWidget {
    private final OnValueChange onValueChange;
    private boolean selected;

    private Checkbox(int x, int y, int width, Component message, boolean selected, OnValueChange onValueChange) {
        super(x, y, width, 20, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) { return new Builder(message, font); }

    public boolean selected() { return selected; }

    @Override
    public void onClick() {
        if (!active) return;
        selected = !selected;
        if (onValueChange != null) onValueChange.onValueChange(this, selected);
    }

    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean value);
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private int maxWidth = Integer.MAX_VALUE;
        private boolean selected;
        private Tooltip tooltip;
        private OnValueChange onValueChange;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }

        public Builder maxWidth(int maxWidth) { this.maxWidth = maxWidth; return this; }

        public Builder selected(boolean selected) { this.selected = selected; return this; }

        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }

        public Builder onValueChange(OnValueChange onValueChange) { this.onValueChange = onValueChange; return this; }

        public Checkbox build() {
            Checkbox box = new Checkbox(x, y, Math.min(maxWidth, 24 + font.width(message.getString())), message, selected, onValueChange);
            box.setTooltip(tooltip);
            return box;
        }
    }
}
