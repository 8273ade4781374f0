/*
 * Looks up a name over HTTP, reads the id field of the JSON reply into a UUID, and remembers the
 * result per lower-cased name for as long as the class stays loaded. Failed lookups are not
 * stored, so each retry asks the service again; forceNew skips the stored entry but still replaces
 * it on success. Callers get null both for an unknown name and for a network failure and cannot
 * tell the two apart.
 */
package me.Obvinor.BungeeTools.bungee.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import com.google.gson.JsonParser;

/**
 * Resolves player names that are not online through the Mojang profile service. The system
 * property bungeetools.profile-api may name another address for it.
 */
public class UUIDFetcher {

    /**
     * Default base address; the player name is appended directly after the final slash.
     */
    private static final String PROFILE_API = "https://api.mojang.com/users/profiles/minecraft/";

    /**
     * Names resolved in this run, lower case, with their UUIDs.
     */
    private static final HashMap<String, UUID> resolved = new HashMap<>();

    /**
     * Returns the UUID of the player with this name, or null when the service knows no such
     * player or cannot be reached. forceNew asks the service even for a name resolved before.
     */
    public static UUID getUUIDFromNameAsUUID(String name, boolean forceNew) {
        // Lower-casing with the root locale makes 'Bob' and 'bob' share one entry whatever the
        // JVM's default locale is.
        String key = name.toLowerCase(Locale.ROOT);
        if (!forceNew && resolved.containsKey(key)) {
            return resolved.get(key);
        }
        try {
            // The system property is read on every call, so changing it at runtime takes effect on
            // the next lookup.
            URL url = new URL(System.getProperty("bungeetools.profile-api", PROFILE_API) + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Any status other than 200, such as a reply with no content, counts as unknown,
            // returns null and is not stored.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // The id has no dashes: 8-4-4-4-12 hex digits run together.
                String id = JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString();
                // \w matches any word character, so the pattern only checks the length: 32
                // characters in a row get dashes at positions 8, 12, 16 and 20, and any other id
                // is passed on unchanged.
                UUID uuid = UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
                // Stored only after a successful parse, so a bad reply never enters the map.
                resolved.put(key, uuid);
                return uuid;
            }
        } catch (IOException e) {
            // Covers unreachable hosts, timeouts and read errors alike.
            return null;
        }
    }
}
