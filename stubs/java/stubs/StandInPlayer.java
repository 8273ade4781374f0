/*
 * A player on the stand-in BungeeCord proxy (StandInProxy): its name, an offline-mode UUID, the
 * protocol version its client connected with, its groups and permissions, and its current server.
 * The plug-ins see it as a ProxiedPlayer and its PendingConnection.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerSwitchEvent;

public class StandInPlayer extends StandInProxy.Receiver {

    private final StandInProxy proxy;
    private final UUID uuid;
    private final int protocol;
    private final List<String> groups;
    private final List<String> permissions;
    private StandInProxy.Backend server;
    final ProxiedPlayer view = StandInProxy.as(ProxiedPlayer.class, this);
    private final PendingConnection pendingConnection = StandInProxy.as(PendingConnection.class, this);

    StandInPlayer(StandInProxy proxy, String name, int protocol, List<String> groups, List<String> permissions) {
        super(name);
        this.proxy = proxy;
        this.uuid = offlineUuid(name);
        this.protocol = protocol;
        this.groups = groups;
        this.permissions = permissions;
    }

    /**
     * The UUID an offline-mode proxy gives the name.
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public int getVersion() {
        return protocol;
    }

    public PendingConnection getPendingConnection() {
        return pendingConnection;
    }

    public Collection<String> getGroups() {
        return groups;
    }

    /**
     * Only this list is checked; unlike BungeeCord, no PermissionCheckEvent is fired, so a plug-in
     * listening for it can't change the answer.
     */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public Server getServer() {
        return server == null ? null : server.connection;
    }

    /**
     * Moves the player to target and fires ServerSwitchEvent with the server it came from.
     */
    public void connect(ServerInfo target) {
        // As on a real proxy, a player already on target stays there.
        if (server != null && server.name.equals(target.getName())) return;
        StandInProxy.Backend from = server;
        // The move happens at once and fires only ServerSwitchEvent, where BungeeCord connects
        // asynchronously and fires ServerConnectEvent first.
        server = proxy.backend(target.getName());
        proxy.getPluginManager().callEvent(new ServerSwitchEvent(view, from == null ? null : from.info));
    }
}
