/*
 * Tests the search rules: ServerVerifier.verify applying Filters to each pinged answer,
 * Filters.query, and MatchedSearch.run paging through a fetch until 40 matches, skipping excluded
 * addresses, retrying timed-out queries and stopping on cancel. Fetch and verify are lambdas here,
 * so paging and progress can be traced exactly.
 */
package ar.daltabex.cornbread.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class SearchRulesTest {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);

    private static ServerEntry entry(int n, int online, Boolean whitelisted, Boolean cracked, int protocol) {
        ServerEntry entry = new ServerEntry();
        entry.host = "10.0." + n / 256 + "." + n % 256;
        entry.online = online;
        entry.whitelisted = whitelisted;
        entry.cracked = cracked;
        entry.protocol = protocol;
        return entry;
    }

    private static String hosts(List<ServerEntry> servers) {
        return servers.stream().map(s -> s.host.substring(s.host.lastIndexOf('.') + 1)).collect(Collectors.joining(" "));
    }

    @Test
    void filtersApplyToTheLiveAnswerAndYesOrNoLeaveOutUnknown() throws Exception {
        // Server 1 has 5 players, whitelisted, cracked unknown, protocol 774; server 2 has 10, not
        // whitelisted, cracked; server 3 has 20, whitelist unknown, not cracked, protocol 765.
        List<ServerEntry> servers = List.of(entry(1, 5, true, null, 774), entry(2, 10, false, true, 774), entry(3, 20, null, false, 765));
        // min, max, whitelist, cracked, compatible -> matches
        Object[][] cases = {{0, -1, 0, 0, false, "1 2 3"}, {6, -1, 0, 0, false, "2 3"}, {0, 10, 0, 0, false, "1 2"},
                {0, -1, 1, 0, false, "1"}, {0, -1, 2, 0, false, "2"}, {0, -1, 0, 1, false, "2"}, {0, -1, 0, 2, false, "3"},
                {0, -1, 0, 0, true, "1 2"}};
        // In the rows, max -1 sets no upper bound, max 10 still keeps server 2 with exactly 10,
        // and 1 means yes and 2 means no; a server whose value is unknown is left out of both.
        for (Object[] c : cases) {
            Filters filters = new Filters();
            filters.minPlayers = (int) c[0];
            filters.maxPlayers = (int) c[1];
            filters.whitelist = (int) c[2];
            filters.cracked = (int) c[3];
            filters.compatibleOnly = (boolean) c[4];
            // The ping returns the entry unchanged, nothing is excluded and nothing cancels, so
            // only the filters decide.
            assertEquals(c[5], hosts(ServerVerifier.verify(POOL, (e, p) -> e, servers, filters, 774, Set.of(), () -> false, u -> {})));
        }
        Filters asked = new Filters();
        asked.maxPlayers = 10;
        asked.whitelist = 1;
        asked.cracked = 2;
        // Whitelist 1 and cracked 2 become true and false in the query, and the offset argument is
        // appended last.
        assertEquals("min=0&max=10&whitelisted=true&cracked=false&offset=5", asked.query(5));
    }

    @Test
    void verifyPingsAtMost200OfTheNotExcludedAndCountsThoseThatFail() throws Exception {
        // Trace: 250 candidates with the first excluded, so entries 1 to 200 are pinged and the
        // rest are never reached; hosts ending in 3 fail yet still count as checked, with no
        // match.
        List<ServerEntry> servers = IntStream.range(0, 250).mapToObj(n -> entry(n, 1, null, null, 774)).toList();
        List<ServerVerifier.Progress> updates = new ArrayList<>();
        List<ServerEntry> matches = ServerVerifier.verify(POOL, (e, p) -> {
            if (e.host.endsWith("3")) throw new IOException("offline");
            return e;
        }, servers, new Filters(), 774, Set.of(servers.getFirst().address()), () -> false, updates::add);
        assertEquals(200, updates.size());
        assertEquals(200, updates.getLast().checked());
        assertEquals(200, updates.getLast().total());
        assertEquals("10.0.0.1", matches.getFirst().host);
        assertEquals("10.0.0.200", matches.getLast().host);
        assertEquals(matches.size(), updates.stream().filter(u -> u.match() != null).count());
        assertFalse(matches.stream().anyMatch(m -> m.host.endsWith("3")));
    }

    /**
     * Records each offset asked for and returns that slice, empty once the offset passes the end.
     */
    private static MatchedSearch.Fetch pages(List<ServerEntry> all, List<Integer> offsets) {
        return (offset, limit) -> {
            offsets.add(offset);
            return all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        };
    }

    private static MatchedSearch.Verify matching(Predicate<ServerEntry> match) {
        return (entries, update) -> {
            List<ServerEntry> found = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                ServerEntry live = match.test(entries.get(i)) ? entries.get(i) : null;
                if (live != null) found.add(live);
                update.accept(new ServerVerifier.Progress(i + 1, entries.size(), live));
            }
            return found;
        };
    }

    @Test
    void pagesUntil40MatchesAndContinuesFromTheFirstLeftOver() throws Exception {
        List<ServerEntry> all = IntStream.range(0, 120).mapToObj(n -> entry(n, 1, null, null, 774)).toList();
        List<Integer> offsets = new ArrayList<>();
        List<Integer> cursors = new ArrayList<>();
        List<MatchedSearch.Progress> progress = new ArrayList<>();
        // Trace: even indexes match. Page 0 to 49 gives 25 matches; page 50 to 99 has 25 more, but
        // only 15 are needed, 50 to 78. The first unused match is index 80, so the cursor and
        // nextSkip are 80, while 100 entries count as checked.
        MatchedSearch.Result result = MatchedSearch.run(pages(all, offsets), matching(e -> all.indexOf(e) % 2 == 0), 0, Set.of(),
                () -> false, progress::add, cursors::add, attempt -> {}, ms -> {});
        assertEquals(40, result.matches().size());
        assertEquals(List.of(0, 50), offsets);
        assertEquals(List.of(50, 80), cursors);
        assertEquals(80, result.nextSkip());
        assertFalse(result.exhausted());
        assertEquals(40, progress.getLast().matched());
        assertEquals(100, progress.getLast().checked());
    }

    @Test
    void endsWhenCandidatesRunOutWithoutCheckingExcluded() throws Exception {
        List<ServerEntry> all = IntStream.range(0, 30).mapToObj(n -> entry(n, 1, null, null, 774)).toList();
        Set<String> excluded = all.subList(0, 10).stream().map(ServerEntry::address).collect(Collectors.toSet());
        List<ServerEntry> checked = new ArrayList<>();
        // Indexes 0 to 9 are excluded and never reach verify; with all 30 candidates used up, the
        // search reports exhausted.
        MatchedSearch.Result result = MatchedSearch.run(pages(all, new ArrayList<>()), matching(checked::add), 0, excluded,
                () -> false, p -> {}, c -> {}, attempt -> {}, ms -> {});
        assertEquals(all.subList(10, 30), checked);
        assertEquals(30, result.nextSkip());
        assertTrue(result.exhausted());
    }

    @Test
    void aTimedOutQueryIsRetriedAfterLongerPausesThenGivenUp() throws Exception {
        int[] calls = {0};
        List<Integer> retries = new ArrayList<>();
        List<Long> pauses = new ArrayList<>();
        MatchedSearch.Fetch flaky = (offset, limit) -> {
            if (++calls[0] <= 2) throw new HttpTimeoutException("timed out");
            return List.of();
        };
        // Two timeouts, then success: the retries are numbered 1 and 2, and the pause doubles from
        // 2000 to 4000 ms.
        MatchedSearch.run(flaky, matching(e -> true), 0, Set.of(), () -> false, p -> {}, c -> {}, retries::add, pauses::add);
        assertEquals(List.of(1, 2), retries);
        assertEquals(List.of(2_000L, 4_000L), pauses);
        MatchedSearch.Fetch dead = (offset, limit) -> { throw new HttpTimeoutException("timed out"); };
        IOException failure = assertThrows(IOException.class,
                () -> MatchedSearch.run(dead, matching(e -> true), 0, Set.of(), () -> false, p -> {}, c -> {}, a -> {}, ms -> {}));
        assertEquals("Cornbread did not answer in time.", failure.getMessage());
    }

    @Test
    void cancelStopsBeforeTheNextQuery() {
        List<ServerEntry> all = IntStream.range(0, 200).mapToObj(n -> entry(n, 1, null, null, 774)).toList();
        List<Integer> offsets = new ArrayList<>();
        // Cancel turns true once the first page is fetched; with no matches run would ask for
        // another page, but it throws InterruptedException first.
        assertThrows(InterruptedException.class, () -> MatchedSearch.run(pages(all, offsets), matching(e -> false), 0, Set.of(),
                () -> offsets.size() == 1, p -> {}, c -> {}, a -> {}, ms -> {}));
        assertEquals(List.of(0), offsets);
    }
}
