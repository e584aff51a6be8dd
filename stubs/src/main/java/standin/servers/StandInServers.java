package standin.servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-ins for the servers the mod talks to, all on loopback: the Minecraft game servers of
 * servers.json (GameServer), the Cornbread index over them (CornbreadIndex) and the ipwho.is
 * location lookup over locations.json (LocationLookup). Port 0 picks a free port.
 */
public final class StandInServers implements AutoCloseable {
    private final List<GameServer> games = new ArrayList<>();
    private final List<HttpServer> http = new ArrayList<>();
    public final int apiPort;
    public final int locationPort;

    public StandInServers(int gamePort, int apiPort, int locationPort) throws IOException {
        List<JsonObject> listed = new ArrayList<>();
        int address = 2;
        for (JsonElement element : read("servers.json").getAsJsonArray("servers")) {
            JsonObject server = element.getAsJsonObject();
            int count = server.has("count") ? server.get("count").getAsInt() : 1;
            for (int i = 0; i < count; i++, address++) {
                InetAddress host = InetAddress.getByAddress(new byte[]{127, 0, (byte) (address >> 8), (byte) address});
                JsonObject entry = server.deepCopy();
                if (count > 1) entry.addProperty("name", server.get("name").getAsString() + " #" + (i + 1));
                int port = gamePort;
                if (!server.has("offline")) {
                    GameServer game = new GameServer(entry, host, gamePort);
                    games.add(game);
                    port = game.port();
                }
                entry.addProperty("address", host.getHostAddress() + ":" + port);
                listed.add(entry);
            }
        }
        this.apiPort = serve(apiPort, new CornbreadIndex(listed)::answer);
        this.locationPort = serve(locationPort, new LocationLookup(read("locations.json"))::answer);
    }

    /** Starts every stand-in server; arguments: game port, Cornbread port, location port (25565 8765 8766). */
    public static void main(String[] args) throws IOException {
        int[] ports = {25565, 8765, 8766};
        for (int i = 0; i < Math.min(args.length, 3); i++) ports[i] = Integer.parseInt(args[i]);
        StandInServers servers = new StandInServers(ports[0], ports[1], ports[2]);
        System.out.println("Stand-in servers: " + servers.games.size() + " game servers on 127.0.0.2 and up; Cornbread at http://127.0.0.1:"
                + servers.apiPort + ", location lookup at http://127.0.0.1:" + servers.locationPort);
    }

    @Override
    public void close() {
        games.forEach(GameServer::close);
        http.forEach(server -> server.stop(0));
    }

    interface Handler {
        /** The status code and the JSON answer for a path and its query parameters. */
        Answer answer(String path, Map<String, String> query);
    }

    record Answer(int status, JsonObject json) {}

    private int serve(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> respond(exchange, handler));
        server.start();
        http.add(server);
        return server.getAddress().getPort();
    }

    private static void respond(HttpExchange exchange, Handler handler) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        Answer answer;
        try {
            answer = handler.answer(exchange.getRequestURI().getPath(), query);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e.getMessage()));
            answer = new Answer(400, error);
        }
        byte[] body = answer.json().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static JsonObject read(String name) {
        try (InputStream in = StandInServers.class.getResourceAsStream("/standin/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
