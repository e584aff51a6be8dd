package ar.daltabex.cornbread.core;

import java.util.Locale;

/** The server the finder is joining, the screen it started from, and whether it joined on its own. */
public final class JoinAttempt {
    private ServerEntry server;
    private Object parent;
    private boolean automatic;

    /** A recorded failure, and whether the finder should block it and look for another on its own. */
    public record Failure(ServerEntry server, boolean retryAutomatically) {}

    public void begin(ServerEntry server, Object parent, boolean automatic) {
        this.server = server;
        this.parent = parent;
        this.automatic = automatic;
    }

    public void cancel() {
        server = null;
        parent = null;
        automatic = false;
    }

    public Object parent() { return parent; }

    public ServerEntry pending() { return server; }

    /**
     * A disconnect screen opened over parent. When it belongs to the pending attempt, the failure is
     * recorded on the store (attempts, date, reason) and the attempt ends. It is retried on its own
     * only after an automatic join (Search &amp; join) with "Block &amp; retry failures" on, and for a
     * whitelist rejection only with "Include whitelist errors" on too. Otherwise null.
     */
    public Failure failed(FinderStore store, Object parent, String reason, boolean whitelist) {
        if (server == null || parent != this.parent) return null;
        ServerEntry failed = server;
        boolean retry = automatic && store.data.retryFailedAutoJoin && (!whitelist || store.data.retryWhitelist);
        cancel();
        FinderStore.FailedVisit visit = store.data.failures.computeIfAbsent(failed.address(), address -> new FinderStore.FailedVisit());
        visit.server = failed.copy();
        visit.count++;
        visit.lastAttempt = System.currentTimeMillis();
        visit.reason = reason;
        store.save();
        return new Failure(failed, retry);
    }

    /** A whitelist rejection: the vanilla key or a message that speaks of a whitelist. */
    public static boolean isWhitelist(String text) {
        if (text == null) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.contains("whitelist") || lower.contains("white-list") || lower.contains("white list")
                || lower.contains("lista blanca");
    }
}
