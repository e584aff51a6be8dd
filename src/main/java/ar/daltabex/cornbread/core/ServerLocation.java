package ar.daltabex.cornbread.core;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Approximate location of a server's IP from ipwho.is, whose address is the system property
 * cornbread.location. Kept in the store for 7 days.
 */
public record ServerLocation(String country, String region, String city, String provider, long checkedAt) {
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    public boolean fresh(long now) { return now - checkedAt < MAX_AGE_MS; }

    public static ServerLocation lookup(String host) throws IOException, InterruptedException {
        String base = System.getProperty("cornbread.location", "https://ipwho.is");
        JsonObject json = CornbreadApi.get(base + "/" + URLEncoder.encode(host, StandardCharsets.UTF_8), JsonObject.class, "ipwho.is");
        if (!json.has("success") || !json.get("success").getAsBoolean()) {
            throw new IOException(json.has("message") ? json.get("message").getAsString() : "ipwho.is: no data");
        }
        JsonObject connection = json.getAsJsonObject("connection");
        return new ServerLocation(text(json, "country"), text(json, "region"), text(json, "city"),
                connection == null ? null : text(connection, "isp"), System.currentTimeMillis());
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }
}
