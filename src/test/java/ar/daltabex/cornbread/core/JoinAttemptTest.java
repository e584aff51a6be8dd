/*
 * Tests JoinAttempt: a failure is recorded only for the owner that began the attempt and only
 * once, the failure count and last reason kept per address, the retry decision and the whitelist
 * text check.
 */
package ar.daltabex.cornbread.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinAttemptTest {
    @TempDir
    Path dir;

    @Test
    void onlyThePendingAttemptsFailureIsRecordedAndOnce() {
        FinderStore store = new FinderStore(dir.resolve("s.json"));
        ServerEntry server = new ServerEntry();
        server.host = "1.2.3.4";
        JoinAttempt attempt = new JoinAttempt();
        attempt.begin(server, "finder", false);
        // A failure from another owner returns null and leaves the attempt pending for the right
        // one.
        assertNull(attempt.failed(store, "elsewhere", "Kicked", false));
        assertSame(server, attempt.failed(store, "finder", "Kicked", false).server());
        // The attempt is cleared once its failure is taken, so a repeated report gives null.
        assertNull(attempt.failed(store, "finder", "Again", false));
        attempt.begin(server, "finder", false);
        attempt.failed(store, "finder", "Full", false);
        // The host had no port set, so the key uses 25565; the second failure raised the count to
        // 2 and replaced the reason.
        FinderStore.FailedVisit visit = store.data.failures.get("1.2.3.4:25565");
        assertEquals(2, visit.count);
        assertEquals("Full", visit.reason);
        assertTrue(visit.lastAttempt > 0);
        assertEquals(server.address(), store.failedServers().getFirst().address());
    }

    @Test
    void onlySearchAndJoinWithBlockAndRetryRetriesAndWhitelistNeedsItsOption() {
        // automatic, block & retry, whitelist rejection, include whitelist errors -> retry
        boolean[][] cases = {
                {true, true, false, false, true}, {false, true, false, true, false}, {true, false, false, true, false},
                {true, true, true, false, false}, {true, true, true, true, true}};
        // Retry only when the attempt was automatic and block & retry is on, and for a whitelist
        // rejection only with the whitelist option as well; the last row is the one whitelist case
        // that retries.
        for (boolean[] c : cases) {
            FinderStore store = new FinderStore(dir.resolve("s.json"));
            store.data.retryFailedAutoJoin = c[1];
            store.data.retryWhitelist = c[3];
            JoinAttempt attempt = new JoinAttempt();
            attempt.begin(new ServerEntry(), "finder", c[0]);
            assertEquals(c[4], attempt.failed(store, "finder", "reason", c[2]).retryAutomatically());
        }
    }

    @Test
    void whitelistRejectionsAreRecognised() {
        assertTrue(JoinAttempt.isWhitelist("multiplayer.disconnect.not_whitelisted"));
        assertTrue(JoinAttempt.isWhitelist("You are not white-listed on this server!"));
        assertTrue(JoinAttempt.isWhitelist("No estás en la lista blanca"));
        assertFalse(JoinAttempt.isWhitelist("Server is full"));
        // Null text is just not a whitelist rejection, with no exception.
        assertFalse(JoinAttempt.isWhitelist(null));
    }
}
