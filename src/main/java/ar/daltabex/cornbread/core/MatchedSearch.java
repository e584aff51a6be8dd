package ar.daltabex.cornbread.core;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Pide candidatos a Cornbread página por página y los verifica en vivo hasta juntar 40
 * coincidencias o hasta que no queden candidatos.
 */
public final class MatchedSearch {
    /** A search stops once it has this many matches. */
    private static final int TARGET = 40;
    /** Candidates asked of Cornbread per query. */
    private static final int PAGE = 50;
    /** A timed-out query is retried this many times, after a pause that grows each time. */
    private static final int RETRIES = 3;
    private static final long RETRY_PAUSE_MS = 2_000;

    private MatchedSearch() {}

    /** After each answer: candidates checked so far, the entry if it matched, and matches so far. */
    public record Progress(int checked, ServerEntry match, int matched) {}

    /** The matches, the candidate offset to continue from, and whether Cornbread ran out of candidates. */
    public record Result(List<ServerEntry> matches, int nextSkip, boolean exhausted) {}

    public interface Fetch {
        List<ServerEntry> page(int offset, int limit) throws IOException, InterruptedException;
    }

    public interface Verify {
        List<ServerEntry> verify(List<ServerEntry> entries, Consumer<ServerVerifier.Progress> update) throws InterruptedException;
    }

    public interface Sleep {
        void sleep(long millis) throws InterruptedException;
    }

    /**
     * Starts at candidate offset skip. Excluded addresses, and addresses already seen in an earlier
     * page, are not checked. After each page the cursor gets the offset to continue from; when the
     * 40th match comes before the page ends, that offset stays at the first match left over, so
     * "More results" finds it again.
     */
    public static Result run(Fetch fetch, Verify verify, int skip, Set<String> excluded, BooleanSupplier cancelled,
                             Consumer<Progress> progress, IntConsumer cursor, IntConsumer retry, Sleep sleep)
            throws IOException, InterruptedException {
        List<ServerEntry> matches = new ArrayList<>();
        Set<String> seen = new HashSet<>(excluded);
        int[] checked = {0};
        int offset = skip;
        while (true) {
            if (cancelled.getAsBoolean()) throw new InterruptedException("cancelled");
            List<ServerEntry> page = fetch(fetch, offset, retry, sleep);
            List<ServerEntry> candidates = page.stream().filter(entry -> seen.add(entry.address())).toList();
            Set<String> taken = new HashSet<>();
            List<ServerEntry> found = verify.verify(candidates, update -> {
                checked[0]++;
                ServerEntry match = update.match();
                if (match != null && matches.size() + taken.size() < TARGET) taken.add(match.address());
                else match = null;
                progress.accept(new Progress(checked[0], match, matches.size() + taken.size()));
            });
            int next = offset + page.size();
            for (ServerEntry match : found) {
                if (taken.contains(match.address())) matches.add(match);
                else next = Math.min(next, offset + indexOf(page, match));
            }
            cursor.accept(next);
            boolean exhausted = page.size() < PAGE && next == offset + page.size();
            if (exhausted || matches.size() >= TARGET) return new Result(matches, next, exhausted);
            offset = next;
        }
    }

    private static List<ServerEntry> fetch(Fetch fetch, int offset, IntConsumer retry, Sleep sleep)
            throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                return fetch.page(offset, PAGE);
            } catch (HttpTimeoutException e) {
                if (attempt > RETRIES) {
                    throw new IOException(Texts.t("Cornbread no respondió a tiempo.", "Cornbread did not answer in time."), e);
                }
                retry.accept(attempt);
                sleep.sleep(RETRY_PAUSE_MS * attempt);
            }
        }
    }

    private static int indexOf(List<ServerEntry> page, ServerEntry entry) {
        for (int i = 0; i < page.size(); i++) if (page.get(i).address().equals(entry.address())) return i;
        return page.size();
    }
}
