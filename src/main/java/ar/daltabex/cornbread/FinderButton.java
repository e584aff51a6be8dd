/*
 * Builds 20 px tall plain buttons that run a given action when pressed, and offers a helper that
 * fills a solid rectangle; of the styles, only SELECTED changes the look here, turning the label
 * yellow.
 */
package ar.daltabex.cornbread;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class FinderButton extends Button.Plain {
	enum Style {
		NORMAL,
		PRIMARY,
		TAB,
		SELECTED,
		QUIET
	}

	FinderButton(String label, int x, int y, int width, Runnable action, Style style) {
		super(x, y, width, 20, style == Style.SELECTED ? Component.literal(label).withStyle(ChatFormatting.YELLOW) : Component.literal(label), button -> action.run(), DEFAULT_NARRATION);
	}

	static void panel(GuiGraphicsExtractor g, int x, int y, int width, int height, int color) {
		g.fill(x, y, x + width, y + height, color);
	}
}
