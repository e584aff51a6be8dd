package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Cornbread server index, over the servers of servers.json.
 * GET /api/search?min&amp;max&amp;whitelisted&amp;cracked&amp;protocol&amp;offset&amp;limit lists the servers
 * that pass the filters; GET /api/players?address=host:port lists a server's past players.
 */
final class CornbreadIndex {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private final List<JsonObject> servers;

    CornbreadIndex(List<JsonObject> servers) { this.servers = servers; }

    StandInServers.Answer answer(String path, Map<String, String> query) {
        JsonObject json = new JsonObject();
        if (path.equals("/api/search")) {
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
            List<JsonObject> matching = servers.stream().filter(server -> matches(server, query)).toList();
            JsonArray page = new JsonArray();
            for (JsonObject server : matching.subList(Math.min(offset, matching.size()), Math.min(offset + limit, matching.size()))) {
                JsonObject candidate = new JsonObject();
                for (String field : List.of("address", "online", "max", "version", "protocol", "cracked", "whitelisted")) {
                    candidate.add(field, server.get(field));
                }
                candidate.add("description", server.get("name"));
                page.add(candidate);
            }
            json.add("servers", page);
            return new StandInServers.Answer(200, json);
        }
        if (path.equals("/api/players")) {
            for (JsonObject server : servers) {
                if (!server.get("address").getAsString().equals(query.get("address"))) continue;
                JsonArray players = new JsonArray();
                if (server.has("past")) {
                    for (JsonElement past : server.getAsJsonArray("past")) {
                        JsonObject player = new JsonObject();
                        player.add("name", past.getAsJsonArray().get(0));
                        player.addProperty("lastSeen", System.currentTimeMillis() - past.getAsJsonArray().get(1).getAsLong() * DAY_MS);
                        players.add(player);
                    }
                }
                json.add("players", players);
                return new StandInServers.Answer(200, json);
            }
        }
        json.addProperty("error", "not found");
        return new StandInServers.Answer(404, json);
    }

    private static boolean matches(JsonObject server, Map<String, String> query) {
        int online = server.get("online").getAsInt();
        return online >= Integer.parseInt(query.getOrDefault("min", "0"))
                && (!query.containsKey("max") || online <= Integer.parseInt(query.get("max")))
                && flag(server, "whitelisted", query) && flag(server, "cracked", query)
                && (!query.containsKey("protocol") || server.get("protocol").getAsInt() == Integer.parseInt(query.get("protocol")));
    }

    /** An asked-for flag leaves out servers whose state is unknown. */
    private static boolean flag(JsonObject server, String name, Map<String, String> query) {
        if (!query.containsKey(name)) return true;
        return server.has(name) && !server.get(name).isJsonNull()
                && server.get(name).getAsBoolean() == Boolean.parseBoolean(query.get(name));
    }
}
