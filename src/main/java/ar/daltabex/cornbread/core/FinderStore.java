package ar.daltabex.cornbread.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the finder keeps between sessions, in one JSON file. A file that cannot be read or
 * written leaves a message in warning instead of failing; the next successful save clears it.
 */
public final class FinderStore {
    private static final int PAST_PLAYERS = 500;
    private static final int ALIAS_LENGTH = 48;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    public Data data = new Data();
    public String warning = "";

    public static final class Data {
        public Filters filters = new Filters();
        public List<ServerEntry> found = new ArrayList<>();
        /** Successful joins, the latest first. */
        public List<ServerEntry> history = new ArrayList<>();
        public Map<String, ServerEntry> blocked = new LinkedHashMap<>();
        public Map<String, ServerEntry> favorites = new LinkedHashMap<>();
        public Map<String, String> aliases = new LinkedHashMap<>();
        public Map<String, Visits> visits = new LinkedHashMap<>();
        public Map<String, FailedVisit> failures = new LinkedHashMap<>();
        /** By host, the oldest first. */
        public Map<String, ServerLocation> locations = new LinkedHashMap<>();
        public String language = "en";
        /** 0 Normal, 1 Compact, 2 List. */
        public int density;
        public boolean retryFailedAutoJoin;
        public boolean retryWhitelist;
    }

    /** Successful joins of one server. */
    public static final class Visits {
        public int count;
        public long lastJoined;
        /** Joined before joins were counted, so count is a known minimum. */
        public boolean includesLegacy;
    }

    /** Failed joins of one server. */
    public static final class FailedVisit {
        public ServerEntry server;
        public int count;
        public long lastAttempt;
        public String reason;
    }

    /** Reads the file, or creates it when there is none. */
    public FinderStore(Path file) {
        this.file = file;
        if (!Files.exists(file)) {
            save();
            return;
        }
        try {
            Data read = GSON.fromJson(Files.readString(file), Data.class);
            if (read != null) data = read;
        } catch (IOException | JsonParseException e) {
            warning = Texts.t("No se pudo leer ", "Could not read ") + file.getFileName() + " (" + e.getClass().getSimpleName() + ")";
            return;
        }
        // Files from before joins were counted have history without visits: each counts as one join at least.
        for (ServerEntry visited : data.history) {
            data.visits.computeIfAbsent(visited.address(), address -> {
                Visits legacy = new Visits();
                legacy.count = 1;
                legacy.lastJoined = visited.joinedAt;
                legacy.includesLegacy = true;
                return legacy;
            });
        }
    }

    public void save() {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, GSON.toJson(data));
            warning = "";
        } catch (IOException | RuntimeException e) {
            warning = Texts.t("No se pudo guardar ", "Could not save ") + file.getFileName() + " (" + e.getClass().getSimpleName() + ")";
        }
    }

    /** The stored entry for the address: found, history, favorites, blocked or failed; null if none. */
    public ServerEntry known(String address) {
        List<ServerEntry> copies = copies(address);
        return copies.isEmpty() ? null : copies.getFirst();
    }

    public void block(ServerEntry server) {
        data.blocked.put(server.address(), server.copy());
        save();
    }

    public void unblock(ServerEntry server) {
        data.blocked.remove(server.address());
        save();
    }

    public boolean isBlocked(ServerEntry server) { return data.blocked.containsKey(server.address()); }

    public boolean isFavorite(ServerEntry server) { return data.favorites.containsKey(server.address()); }

    public void toggleFavorite(ServerEntry server) {
        if (data.favorites.remove(server.address()) == null) data.favorites.put(server.address(), server.copy());
        save();
    }

    public List<ServerEntry> favorites() { return new ArrayList<>(data.favorites.values()); }

    public List<ServerEntry> unblocked(List<ServerEntry> servers) {
        List<ServerEntry> unblocked = new ArrayList<>();
        for (ServerEntry server : servers) if (!isBlocked(server)) unblocked.add(server);
        return unblocked;
    }

    /** Servers with failed joins, the latest failure first. */
    public List<ServerEntry> failedServers() {
        return data.failures.values().stream().sorted(Comparator.comparingLong((FailedVisit f) -> f.lastAttempt).reversed())
                .map(f -> f.server).toList();
    }

    /** Updates every stored copy of these servers with their latest answer, then saves. */
    public void addFound(List<ServerEntry> servers) {
        stageFound(servers);
        save();
    }

    /** As addFound, without saving. */
    public void stageFound(List<ServerEntry> servers) {
        for (ServerEntry fresh : servers) {
            for (ServerEntry copy : copies(fresh.address())) {
                copy.online = fresh.online;
                copy.max = fresh.max;
                copy.version = fresh.version;
                copy.protocol = fresh.protocol;
                copy.description = fresh.description;
                copy.favicon = fresh.favicon;
                copy.cracked = fresh.cracked;
                copy.whitelisted = fresh.whitelisted;
                copy.checkedAt = fresh.checkedAt;
                copy.players = new ArrayList<>(fresh.players);
                copy.playerSampleAvailable = fresh.playerSampleAvailable;
                copy.playerHistory = merge(List.of(copy.playerHistory, fresh.playerHistory, fresh.players));
            }
        }
    }

    /** A successful join: the server goes first in history and its join count grows. */
    public void joined(ServerEntry server) {
        ServerEntry visit = server.copy();
        visit.joinedAt = System.currentTimeMillis();
        data.history.removeIf(old -> old.address().equals(visit.address()));
        data.history.addFirst(visit);
        Visits visits = data.visits.computeIfAbsent(visit.address(), address -> new Visits());
        visits.count++;
        visits.lastJoined = visit.joinedAt;
        save();
    }

    /** The alias, or the address when there is none. */
    public String displayName(ServerEntry server) {
        String alias = alias(server);
        return alias.isEmpty() ? server.address() : alias;
    }

    public String alias(ServerEntry server) { return data.aliases.getOrDefault(server.address(), ""); }

    /** Trimmed and cut to 48 characters; empty clears it. */
    public void setAlias(ServerEntry server, String alias) {
        String trimmed = alias == null ? "" : alias.strip();
        if (trimmed.length() > ALIAS_LENGTH) trimmed = trimmed.substring(0, ALIAS_LENGTH);
        if (trimmed.isEmpty()) data.aliases.remove(server.address());
        else data.aliases.put(server.address(), trimmed);
        save();
    }

    /** The join count, with "≥" when it includes joins from before they were counted. */
    public String countLabel(ServerEntry server) {
        Visits visits = visits(server);
        return visits == null ? "0" : (visits.includesLegacy ? "≥" : "") + visits.count;
    }

    /** Null when the server was never joined. */
    public Visits visits(ServerEntry server) { return data.visits.get(server.address()); }

    /**
     * Merges Cornbread's player history with what was seen locally: the server's past players and
     * its ping samples, in every stored copy. Each name keeps its latest sighting; at most 500, the
     * latest first. The server and every stored copy get the result, which is saved.
     */
    public void mergePlayers(ServerEntry server, List<PlayerSeen> history) {
        List<ServerEntry> copies = copies(server.address());
        List<List<PlayerSeen>> seen = new ArrayList<>(List.of(server.playerHistory, server.players, history));
        for (ServerEntry copy : copies) seen.addAll(List.of(copy.playerHistory, copy.players));
        List<PlayerSeen> merged = merge(seen);
        server.playerHistory = merged;
        for (ServerEntry copy : copies) copy.playerHistory = new ArrayList<>(merged);
        save();
    }

    private static List<PlayerSeen> merge(List<List<PlayerSeen>> lists) {
        Map<String, PlayerSeen> latest = new LinkedHashMap<>();
        for (List<PlayerSeen> list : lists) {
            for (PlayerSeen player : list) {
                if (player.name() != null && !player.name().isBlank()) {
                    latest.merge(player.name(), player, (a, b) -> a.lastSeen() >= b.lastSeen() ? a : b);
                }
            }
        }
        return new ArrayList<>(latest.values().stream().sorted(Comparator.comparingLong(PlayerSeen::lastSeen).reversed())
                .limit(PAST_PLAYERS).toList());
    }

    private List<ServerEntry> copies(String address) {
        List<ServerEntry> copies = new ArrayList<>();
        for (ServerEntry server : data.found) if (server.address().equals(address)) copies.add(server);
        for (ServerEntry server : data.history) if (server.address().equals(address)) copies.add(server);
        if (data.favorites.containsKey(address)) copies.add(data.favorites.get(address));
        if (data.blocked.containsKey(address)) copies.add(data.blocked.get(address));
        FailedVisit failure = data.failures.get(address);
        if (failure != null && failure.server != null) copies.add(failure.server);
        return copies;
    }
}
