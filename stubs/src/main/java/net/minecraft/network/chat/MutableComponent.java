package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's editable chat component. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting style;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }

    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    /**
     * Keeps only the last formatting; Minecraft merges each one into the style.
     */
    public MutableComponent withStyle(ChatFormatting style) { this.style = style; return this; }

    public ChatFormatting style() { return style; }
}
