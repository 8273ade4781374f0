/*
 * A stand-in for the Mojang profile service, which can't be reached here. It runs inside the
 * stand-in proxy on the loopback address at a free port, and answers GET <base><name> with 200 and
 * {"id":"<uuid without dashes>","name":"<name>"} for every player who has joined the proxy in this
 * run, the name matched case-insensitively, and with 404 for any other name.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

public class ProfileService {

    private static final String PATH = "/users/profiles/minecraft/";

    /** The profiles of the players who have joined, by lower-case name. */
    private final Map<String, JsonObject> profiles = new ConcurrentHashMap<>();

    void add(String name, UUID uuid) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", uuid.toString().replace("-", ""));
        profile.addProperty("name", name);
        profiles.put(name.toLowerCase(Locale.ROOT), profile);
    }

    /**
     * Starts the service and returns its base address, to which a name is appended.
     */
    String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            JsonObject profile = profiles.get(name.toLowerCase(Locale.ROOT));
            if (profile == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = profile.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }
}
