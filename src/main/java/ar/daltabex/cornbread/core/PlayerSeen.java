package ar.daltabex.cornbread.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A player name and when it was last seen, in epoch milliseconds (0 or less: unknown). */
public record PlayerSeen(String name, long lastSeen) {
    /** The names, one per line, each once, in list order; blank names are left out. */
    public static String namesForClipboard(List<PlayerSeen> players) {
        Set<String> names = new LinkedHashSet<>();
        for (PlayerSeen player : players) {
            if (player.name() != null && !player.name().isBlank()) names.add(player.name());
        }
        return String.join("\n", names);
    }
}
