package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;

/** Stand-in for Minecraft's chat component: literal or translatable text with siblings. */
public interface Component {
    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain text: the contents followed by every sibling. */
    default String getString() {
        StringBuilder text = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, args)); }
}
