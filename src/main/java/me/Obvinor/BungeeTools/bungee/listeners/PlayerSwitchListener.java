/*
 * Announces to every online holder of bungeetools.staff when a staff member moves between backend
 * servers, one second after the switch. The source server is taken from the event. The destination
 * is read from the player's current connection when the delayed task runs.
 */
package me.Obvinor.BungeeTools.bungee.listeners;

import java.util.concurrent.TimeUnit;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerSwitchListener implements Listener {

    @EventHandler
    public void onSwitchServer(ServerSwitchEvent e) {

        ProxiedPlayer player = e.getPlayer();

        ServerInfo server = e.getFrom();

        if (!player.hasPermission("bungeetools.staff")) return;

        // getFrom is null on the player's first connection after login, so only moves between
        // servers are announced.
        if (server == null) return;
        if (player.getServer() == null) return;

        ProxyServer.getInstance().getScheduler().schedule(BungeeTools.plugin, () -> {
            // Placeholders are replaced by regex. For example, a template "{SERVER_FROM} to
            // {SERVER_TO}" for a move from lobby to survival gives "lobby to survival".
            String msg = BungeeTools.messages.getString("prefix") + BungeeTools.format(player, "staff-server-switch")
                    .replaceAll("\\{SERVER_FROM}", server.getName())
                    .replaceAll("\\{SERVER_TO}", player.getServer().getInfo().getName());
            if (ProxyServer.getInstance().getPlayers().size() <= 0) return;
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (p.hasPermission("bungeetools.staff")) {
                    p.sendMessage(BungeeTools.color(msg));
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

}
