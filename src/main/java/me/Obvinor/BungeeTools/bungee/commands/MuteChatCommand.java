/*
 * Flips the chat-muted flag of the server the issuing player is on, stored per server name in the
 * mutedServers table, and announces the change. Players on that server get a plain notice naming
 * who did it, and players with bungeetools.staff on any server get the configured "mutechat" or
 * "unmutechat" message.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.sql.SQLException;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.MySQL.MySQL;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class MuteChatCommand extends Command {

    public MuteChatCommand() {
        // Limited to the bungeetools.mutechat permission, with aliases muteglobalchat and mc.
        super("mutechat", "bungeetools.mutechat", "muteglobalchat", "mc");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer player) {
            try {
                // The server the issuing player is currently connected to is the one whose flag is
                // flipped.
                String serverName = player.getServer().getInfo().getName();
                // A server with no row reads as not muted, so the first use mutes it.
                boolean muted = MySQL.getMuted(serverName);
                // muted still holds the value from before the flip, so below, muted == true means
                // the chat has just been unmuted.
                MySQL.insertMutedData(serverName, !muted);

                // The configured prefix is added to the text before color runs, so the color codes
                // in the prefix are translated along with the rest when staff receive it.
                String msg = BungeeTools.messages.getString("prefix") + BungeeTools.format(player, muted ? "unmutechat" : "mutechat");

                for(ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                    // Players on that server get the plain notice. Staff on any server also get
                    // the configured message, so staff on the same server receive both. A player
                    // still connecting has no server yet.
                    if(p.getServer() != null && p.getServer().getInfo().getName().equalsIgnoreCase(serverName)) {
                        p.sendMessage(BungeeTools.color("&cThe chat has been " + (muted ? "unmuted" : "muted") + " by " + player.getName()));
                    }
                    if(p.hasPermission("bungeetools.staff")) {
                        p.sendMessage(BungeeTools.color(msg));
                    }
                }
            } catch (SQLException e) {
                // A database error stops the command before any announcement goes out.
                e.printStackTrace();
            }
        } else {
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
        }
    }
}
