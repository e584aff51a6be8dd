package ar.daltabex.cornbread.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Comprueba servidores con un ping en vivo y aplica los filtros a la respuesta. */
public final class ServerVerifier {
    /** At most this many entries are pinged in one call. */
    private static final int MAX_CHECKED = 200;

    private ServerVerifier() {}

    /** After each answer: how many were checked of how many, and the entry if it matched. */
    public record Progress(int checked, int total, ServerEntry match) {}

    public interface Pinger {
        ServerEntry check(ServerEntry entry, int protocol) throws IOException;
    }

    /**
     * Pings the entries that are not excluded, at most 200, on the pool, and returns the live
     * copies that match the filters, in the order given. Progress is reported as answers arrive.
     */
    public static List<ServerEntry> verify(ExecutorService pool, Pinger pinger, List<ServerEntry> entries, Filters filters,
                                           int protocol, Set<String> excluded, BooleanSupplier cancelled,
                                           Consumer<Progress> update) throws InterruptedException {
        List<ServerEntry> targets = entries.stream().filter(e -> !excluded.contains(e.address())).limit(MAX_CHECKED).toList();
        ExecutorCompletionService<ServerEntry> answers = new ExecutorCompletionService<>(pool);
        List<Future<ServerEntry>> pings = new ArrayList<>();
        ServerEntry[] matches = new ServerEntry[targets.size()];
        try {
            for (ServerEntry target : targets) pings.add(answers.submit(() -> pinger.check(target, protocol)));
            for (int checked = 1; checked <= targets.size(); checked++) {
                Future<ServerEntry> answer;
                while ((answer = answers.poll(100, TimeUnit.MILLISECONDS)) == null) {
                    if (cancelled.getAsBoolean()) throw new InterruptedException("cancelled");
                }
                ServerEntry live = null;
                try {
                    live = answer.get();
                } catch (ExecutionException noAnswer) {
                    // offline or not a Minecraft server: checked, no match
                }
                ServerEntry match = live != null && matches(live, filters, protocol) ? live : null;
                if (match != null) matches[pings.indexOf(answer)] = match;
                update.accept(new Progress(checked, targets.size(), match));
            }
        } finally {
            pings.forEach(ping -> ping.cancel(true));
        }
        List<ServerEntry> result = new ArrayList<>();
        for (ServerEntry match : matches) if (match != null) result.add(match);
        return result;
    }

    private static boolean matches(ServerEntry server, Filters filters, int protocol) {
        return server.online >= filters.minPlayers
                && (filters.maxPlayers < 0 || server.online <= filters.maxPlayers)
                && flag(filters.whitelist, server.whitelisted)
                && flag(filters.cracked, server.cracked)
                && (!filters.compatibleOnly || server.protocol == protocol);
    }

    /** 0 accepts anything; 1 wants a known yes, any other choice a known no. */
    private static boolean flag(int choice, Boolean value) {
        return choice == 0 || value != null && value == (choice == 1);
    }
}
