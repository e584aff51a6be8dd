package net.minecraft.network.chat.contents;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** Stand-in for Minecraft's translated text: a key, its arguments and a tiny English table. */
public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    /**
     * Only these two keys are translated here; Minecraft reads its full language files.
     */
    private static final Map<String, String> ENGLISH = Map.of(
            "multiplayer.disconnect.not_whitelisted", "You are not whitelisted on this server!",
            "multiplayer.status.quitting", "Quitting");

    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    @Override
    public String text() {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        return String.format(ENGLISH.getOrDefault(key, key), shown);
    }
}
