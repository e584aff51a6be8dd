package ar.daltabex.cornbread.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Lee del JSON de estado público qué software, proxy y mods anuncia un servidor. */
public final class ServerInspection {
    private static final String[] PROXIES = {"Velocity", "Waterfall", "BungeeCord"};
    private static final String[] SOFTWARE = {"Paper", "Purpur", "Folia", "Pufferfish", "Spigot", "CraftBukkit", "Fabric", "NeoForge", "Forge"};

    private ServerInspection() {}

    /** Every field is text for the screen; null when the status does not tell. */
    public record Result(String software, String confidence, String version, String protocol, String modLoader,
                         String proxy, String mods) {}

    /**
     * A proxy or a software name in the version name, or Forge mod data, is taken as announced
     * (high confidence for a proxy or mod data, medium for a name, which servers may change). A
     * bare version number fits Vanilla and Paper alike (low).
     */
    public static Result inspect(JsonObject json) {
        JsonObject version = json.has("version") && json.get("version").isJsonObject() ? json.getAsJsonObject("version") : null;
        String name = version != null && version.has("name") ? version.get("name").getAsString() : null;
        String protocol = version != null && version.has("protocol") ? version.get("protocol").getAsString() : null;
        String proxy = named(name, PROXIES);
        String modLoader = null;
        List<String> mods = new ArrayList<>();
        if (json.has("forgeData") && json.get("forgeData").isJsonObject()) {
            modLoader = "Forge";
            for (JsonElement mod : array(json.getAsJsonObject("forgeData"), "mods")) {
                String id = text(mod.getAsJsonObject(), "modId");
                if ("neoforge".equals(id)) modLoader = "NeoForge";
                if (id != null) mods.add(id);
            }
        } else if (json.has("modinfo") && json.get("modinfo").isJsonObject()) {
            modLoader = "Forge (FML)";
            for (JsonElement mod : array(json.getAsJsonObject("modinfo"), "modList")) {
                String id = text(mod.getAsJsonObject(), "modid");
                if (id != null) mods.add(id);
            }
        }
        String software;
        String confidence;
        String high = Texts.t("Alta", "High");
        if (proxy != null) {
            software = proxy;
            confidence = high;
        } else if (modLoader != null) {
            software = modLoader;
            confidence = high;
        } else if (named(name, SOFTWARE) != null) {
            software = named(name, SOFTWARE);
            confidence = Texts.t("Media", "Medium");
        } else if (name != null && name.matches("\\d+\\.\\d+(\\.\\d+)?")) {
            software = "Vanilla / Paper";
            confidence = Texts.t("Baja", "Low");
        } else {
            software = Texts.t("Desconocido", "Unknown");
            confidence = Texts.t("Baja", "Low");
        }
        return new Result(software, confidence, name, protocol, modLoader, proxy,
                mods.isEmpty() ? null : mods.size() + ": " + String.join(", ", mods));
    }

    private static String named(String versionName, String[] names) {
        if (versionName == null) return null;
        String lower = versionName.toLowerCase(Locale.ROOT);
        for (String name : names) if (lower.contains(name.toLowerCase(Locale.ROOT))) return name;
        return null;
    }

    private static JsonArray array(JsonObject json, String name) {
        return json.has(name) && json.get(name).isJsonArray() ? json.getAsJsonArray(name) : new JsonArray();
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsString() : null;
    }
}
