package standin.servers;

import com.google.gson.JsonObject;

import java.util.Map;

/** Stand-in for ipwho.is: GET /ADDRESS answers from locations.json in its shape, or success false. */
final class LocationLookup {
    private final JsonObject table;

    LocationLookup(JsonObject table) { this.table = table; }

    StandInServers.Answer answer(String path, Map<String, String> query) {
        String address = path.substring(1);
        JsonObject json = new JsonObject();
        json.addProperty("ip", address);
        JsonObject known = table.has(address) && table.get(address).isJsonObject() ? table.getAsJsonObject(address) : null;
        json.addProperty("success", known != null);
        // Any address missing from the table fails here, whereas ipwho.is looks up any public
        // address.
        if (known == null) {
            json.addProperty("message", "No location known for " + address);
            return new StandInServers.Answer(200, json);
        }
        for (String field : new String[]{"country", "region", "city"}) json.add(field, known.get(field));
        JsonObject connection = new JsonObject();
        connection.add("isp", known.get("isp"));
        json.add("connection", connection);
        return new StandInServers.Answer(200, json);
    }
}
