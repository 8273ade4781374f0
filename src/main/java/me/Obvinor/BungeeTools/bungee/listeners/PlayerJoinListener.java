/*
 * Records the join time of every player who completes login. For holders of bungeetools.staff, it
 * then schedules a notice one second later, sent to all online players with that permission. The
 * message is built with BungeeTools.format inside the task, so it reflects the player's state when
 * the task runs.
 */
package me.Obvinor.BungeeTools.bungee.listeners;

import java.util.concurrent.TimeUnit;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.Utils.Playtime;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerJoinListener implements Listener {

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        
        ProxiedPlayer player = e.getPlayer();
        
        // Runs before the permission check so every player's playtime is tracked.
        Playtime.playerJoin(player.getUniqueId());

        if (!player.hasPermission("bungeetools.staff")) return;


        ProxyServer.getInstance().getScheduler().schedule(BungeeTools.plugin, () -> {
            String msg = BungeeTools.messages.getString("prefix") + BungeeTools.format(player,"staff-server-join");
            if (ProxyServer.getInstance().getPlayers().size() <= 0) return;
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (p.hasPermission("bungeetools.staff")) {
                    p.sendMessage(BungeeTools.color(msg));
                }
            }
        }, 1, TimeUnit.SECONDS);
    }
    
}
