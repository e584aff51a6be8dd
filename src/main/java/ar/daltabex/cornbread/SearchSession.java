/*
 * Runs three kinds of background work for a calling screen: matched searches, refreshes of a list
 * of servers, and single-server checks. The busy flag allows only one of them at a time. Each call
 * increments a shared generation counter and keeps the new value as its token. deliver posts
 * callbacks to the client thread and drops them once the token is stale, and the same staleness
 * test is passed down to the search and the verifier as their cancellation check. Queries run on a
 * two-thread pool, while status pings fan out to a separate twelve-thread pool, and both pools use
 * daemon threads. Only search has a five-second minimum interval, which retryNow clears.
 */
package ar.daltabex.cornbread;

import ar.daltabex.cornbread.core.CornbreadApi;
import ar.daltabex.cornbread.core.Filters;
import ar.daltabex.cornbread.core.MatchedSearch;
import ar.daltabex.cornbread.core.ServerEntry;
import ar.daltabex.cornbread.core.ServerVerifier;
import ar.daltabex.cornbread.core.StatusPing;
import ar.daltabex.cornbread.core.Texts;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;

/** Administra en segundo plano la consulta Cornbread y la verificación local de servidores. */
final class SearchSession {
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2,
            Thread.ofPlatform().daemon().name("cornbread-search-", 0).factory());
    /**
     * Shared by search, refresh and checkOne, so at most twelve pings run at once across all
     * sessions.
     */
    private static final ExecutorService PINGS = Executors.newFixedThreadPool(12,
            Thread.ofPlatform().daemon().name("cornbread-ping-", 0).factory());
    /**
     * An atomic integer, because worker and ping threads read it through the cancellation lambdas
     * while the client thread increments it.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final CornbreadApi api = new CornbreadApi();
    private Future<?> job;
    /**
     * busy is set when a call starts. It is cleared inside delivered callbacks or by cancel, and
     * never directly on a worker thread.
     */
    boolean busy;
    private long nextSearch;

    /** Permite buscar de nuevo sin esperar el intervalo mínimo entre búsquedas. */
    void retryNow() { nextSearch = 0L; }

    /**
     * After the increment, every pending deliver from earlier calls does nothing, and the
     * cancellation checks passed to MatchedSearch and ServerVerifier report true. cancel(true)
     * also interrupts the worker.
     */
    void cancel() {
        generation.incrementAndGet();
        if (job != null) job.cancel(true);
        busy = false;
    }

    /**
     * Runs r on the client thread, but only if no newer call or cancel has happened since the
     * token was taken.
     */
    private void deliver(int token, Runnable r) {
        Minecraft.getInstance().execute(() -> { if (generation.get() == token) r.run(); });
    }

    void search(Filters filters, int protocol, int skip, Set<String> alreadyShown,
                Consumer<MatchedSearch.Result> success, Consumer<String> status,
                Consumer<MatchedSearch.Progress> progress, IntConsumer cursor) {
        if (busy) return;
        if (System.currentTimeMillis() < nextSearch) {
            status.accept(Texts.t("Esperá unos segundos entre búsquedas.", "Wait a few seconds between searches."));
            return;
        }
        // Set before the work starts, so a failed or cancelled search still blocks another one for
        // 5 s.
        nextSearch = System.currentTimeMillis() + 5_000;
        int token = generation.incrementAndGet();
        busy = true;
        // Instantánea de los servidores bloqueados y de los ya mostrados.
        Set<String> excluded = new HashSet<>(FinderClient.STORE.data.blocked.keySet());
        excluded.addAll(alreadyShown);
        job = WORK.submit(() -> {
            try {
                deliver(token, () -> status.accept(Texts.t("Buscando servidores que coincidan…", "Searching for matching servers…")));
                // Hands MatchedSearch the page fetcher, the verifier on the ping pool, the
                // starting offset, the exclusions and the staleness check. It also passes the
                // progress, cursor and retry-attempt callbacks, each routed through deliver, plus
                // Thread::sleep for waiting between attempts.
                var result = MatchedSearch.run(
                        (offset, limit) -> api.search(filters, offset, protocol, limit),
                        (entries, update) -> ServerVerifier.verify(PINGS, StatusPing::check, entries,
                                filters, protocol, excluded, () -> generation.get() != token, update),
                        skip, excluded, () -> generation.get() != token,
                        update -> deliver(token, () -> progress.accept(update)),
                        offset -> deliver(token, () -> cursor.accept(offset)),
                        attempt -> deliver(token, () -> status.accept(
                                Texts.t("Consulta vencida; reintentando (", "Query timed out; retrying (") + attempt + ")…")),
                        Thread::sleep);
                deliver(token, () -> { busy = false; success.accept(result); });
            } catch (InterruptedException cancelled) {
                Thread.currentThread().interrupt();      // búsqueda cancelada
            } catch (Exception e) {
                deliver(token, () -> {
                    busy = false;
                    // The store is saved before the failure is reported. The exception message is
                    // shown as is, or a generic text when it is null.
                    FinderClient.STORE.save();
                    status.accept(e.getMessage() == null ? Texts.t("Falló la búsqueda.", "Search failed.") : e.getMessage());
                });
            }
        });
    }

    void refresh(List<ServerEntry> entries, Filters filters, int protocol,
                 Consumer<List<ServerEntry>> success, Consumer<String> status, Consumer<ServerVerifier.Progress> progress) {
        if (busy) return;
        int token = generation.incrementAndGet();
        busy = true;
        // An immutable snapshot, taken on the calling thread, of the blocked addresses when the
        // refresh starts.
        Set<String> excluded = Set.copyOf(FinderClient.STORE.data.blocked.keySet());
        job = WORK.submit(() -> {
            try {
                var live = verify(entries, filters, protocol, token, excluded, progress);
                deliver(token, () -> { busy = false; success.accept(live); });
            } catch (Exception e) {
                deliver(token, () -> { busy = false; status.accept(Texts.t("No se pudo actualizar la lista.", "Could not refresh the list.")); });
            }
        });
    }

    /**
     * The ping runs on the ping pool while the worker waits on it. Any exception, including an
     * interruption, is reported through failure.
     */
    void checkOne(ServerEntry server, int protocol, Consumer<ServerEntry> success, Consumer<String> failure) {
        if (busy) return;
        int token = generation.incrementAndGet();
        busy = true;
        job = WORK.submit(() -> {
            // The ping receives a copy of the server, not the instance the caller holds.
            var ping = PINGS.submit(() -> StatusPing.check(server.copy(), protocol));
            try {
                var result = ping.get();
                deliver(token, () -> { busy = false; success.accept(result); });
            } catch (Exception e) {
                deliver(token, () -> { busy = false; failure.accept(Texts.t("El servidor no responde. Probá otro.", "The server is not responding. Try another.")); });
            } finally {
                // If the worker stopped waiting, for example because cancel interrupted it, the
                // ping that is still running is cancelled too.
                if (!ping.isDone()) ping.cancel(true);
            }
        });
    }

    private List<ServerEntry> verify(List<ServerEntry> entries, Filters f, int protocol, int token,
                                     Set<String> excluded, Consumer<ServerVerifier.Progress> progress) throws InterruptedException {
        return ServerVerifier.verify(PINGS, StatusPing::check, entries, f, protocol, excluded,
                () -> generation.get() != token,
                update -> deliver(token, () -> progress.accept(update)));
    }
}
