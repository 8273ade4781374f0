/*
 * Lets a player turn incoming private messages off or on through the msgtoggle table that
 * MessageCommand reads. Turning messages off stores a row with false, while turning them on
 * deletes the row, so "on" is never stored and comes from getMsgToggleData's default of true. With
 * no argument the current state is flipped; "on" or "off" sets it directly.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.MySQL.MySQL;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class MessageToggleCommand extends Command implements TabExecutor {

    public MessageToggleCommand() {
        // A null permission means any player may use it; aliased as emsgtoggle.
        super("msgtoggle", null, "emsgtoggle");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer player) {
            try {
                UUID playerUUID = player.getUniqueId();

                if(args.length == 0) {
                    // A player with no row reads as true, so the first bare /msgtoggle turns
                    // messages off.
                    boolean toggled = MySQL.getMsgToggleData(playerUUID);

                    if(toggled) {
                        MySQL.insertMsgToggleData(playerUUID, false);
                        player.sendMessage(BungeeTools.color("&cYou will no longer receive any messages!"));
                    } else {
                        // Deleting the row restores the default of receiving messages, rather than
                        // storing true.
                        MySQL.removeData("msgtoggle", playerUUID);
                        player.sendMessage(BungeeTools.color("&aYou will now receive messages!"));
                    }
                } else if(args[0].equalsIgnoreCase("on")) {
                    MySQL.removeData("msgtoggle", playerUUID);
                    player.sendMessage(BungeeTools.color("&aYou will now receive messages!"));
                } else if(args[0].equalsIgnoreCase("off")) {
                    MySQL.insertMsgToggleData(playerUUID, false);
                    player.sendMessage(BungeeTools.color("&cYou will no longer receive any messages!"));
                } else {
                    player.sendMessage(BungeeTools.color("&cUsage: /msgtoggle [on/off]"));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        final List<String> mainArguments = new ArrayList<>();
        // Both options are offered in full, whatever has been typed so far; the list is not
        // narrowed by partial input.
        if (args.length == 1) {
            mainArguments.add("on");
            mainArguments.add("off");
        }
        return mainArguments;
    }
}
