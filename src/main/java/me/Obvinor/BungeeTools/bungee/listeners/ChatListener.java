/*
 * Routes player chat through the proxy into a staff-only channel, or blocks it while the player's
 * current server is muted. A message goes to staff chat when its sender is in the shared
 * BungeeTools.toggledPlayers set or when it starts with "#". Staff chat messages are cancelled and
 * re-sent to every online player holding bungeetools.staffchat. Any other message goes through
 * MySQL.getMuted, which decides whether non-staff chat is cancelled.
 */
package me.Obvinor.BungeeTools.bungee.listeners;

import java.sql.SQLException;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.MySQL.MySQL;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ChatListener implements Listener {

    @EventHandler
    public void onChat(ChatEvent e) throws SQLException {

        // Only messages sent by players are handled; other senders pass through untouched.
        if (!(e.getSender() instanceof ProxiedPlayer player)) return;


        String msg = e.getMessage();

        // Commands are never relayed or muted by this listener.
        if (msg.startsWith("/")) return;


        // Toggle mode is checked before any "#" prefix, so a toggled player's "#hi" is sent with
        // the "#" kept.
        if (BungeeTools.toggledPlayers.contains(player.getUniqueId().toString())) {
            // A toggled player who no longer has the permission is dropped from the set, and this
            // one message passes as normal chat without reaching the mute check.
            if (!player.hasPermission("bungeetools.staffchat")) {
                BungeeTools.toggledPlayers.remove(player.getUniqueId().toString());
                return;
            }

            e.setCancelled(true);


            // The configured prefix is joined to the player's "staffchat" format, with {MESSAGE}
            // replaced literally by the text.
            String m = BungeeTools.messages.getString("staffchat-prefix") + BungeeTools.format(player, "staffchat").replace("{MESSAGE}", msg);
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (p.hasPermission("bungeetools.staffchat")) {
                    p.sendMessage(BungeeTools.color(m));
                }
            }
        } else if (msg.startsWith("# ")) {
            // Without the permission, the message stays ordinary chat and returns before the mute
            // check.
            if (!player.hasPermission("bungeetools.staffchat")) return;

            e.setCancelled(true);

            // Strips only the leading "# ", so "# hi" becomes "hi". This branch must stay ahead of
            // the "#" branch, because every "# " message also starts with "#".
            msg = msg.replaceFirst("# ", "");

            // A bare "# " leaves an empty message, so only the sender gets a usage hint.
            if (msg.isEmpty()) {
                player.sendMessage(BungeeTools.color("&cUsage: # <message>"));
                return;
            }


            String m = BungeeTools.messages.getString("staffchat-prefix") + BungeeTools.format(player, "staffchat").replace("{MESSAGE}", msg);
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (p.hasPermission("bungeetools.staffchat")) {
                    p.sendMessage(BungeeTools.color(m));
                }
            }
        } else if (msg.startsWith("#")) {
            if (!player.hasPermission("bungeetools.staffchat")) return;

            e.setCancelled(true);

            // For example, "#hi" becomes "hi", and a lone "#" becomes empty and triggers the usage
            // hint below.
            msg = msg.replaceFirst("#", "");

            if (msg.isEmpty()) {
                player.sendMessage(BungeeTools.color("&cUsage: #<message>"));
                return;
            }


            String m = BungeeTools.messages.getString("staffchat-prefix") + BungeeTools.format(player, "staffchat").replace("{MESSAGE}", msg);
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (p.hasPermission("bungeetools.staffchat")) {
                    p.sendMessage(BungeeTools.color(m));
                }
            }
        } else if (MySQL.getMuted(player.getServer().getInfo().getName())) {
            // Holders of bungeetools.staffchat can still chat on a muted server.
            if (!player.hasPermission("bungeetools.staffchat")) {
                e.setCancelled(true);
                player.sendMessage(BungeeTools.color("&cThe chat is currently muted!"));
            }
        }

    }

}
