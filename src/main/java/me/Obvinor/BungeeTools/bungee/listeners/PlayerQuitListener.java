/*
 * Records the leave time of every disconnecting player. If the player held bungeetools.staff, it
 * immediately tells every online staff holder using the "staff-server-leave" format.
 */
package me.Obvinor.BungeeTools.bungee.listeners;

import java.sql.SQLException;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.Utils.Playtime;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerQuitListener implements Listener {

    @EventHandler
    public void onQuit(PlayerDisconnectEvent e) throws SQLException {
        
        ProxiedPlayer player = e.getPlayer();

        // Called ahead of the permission check so every player's session is closed in Playtime,
        // pairing with the playerJoin call made at login.
        Playtime.playerLeave(player.getUniqueId());
        
        if (!player.hasPermission("bungeetools.staff")) return;

        String msg = BungeeTools.messages.getString("prefix") + BungeeTools.format(player,"staff-server-leave");
        // If nobody is online, the method ends early.
        if (ProxyServer.getInstance().getPlayers().size() <= 0) return;
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            if (p.hasPermission("bungeetools.staff")) {
                p.sendMessage(BungeeTools.color(msg));
            }
        }
    }
    
}
