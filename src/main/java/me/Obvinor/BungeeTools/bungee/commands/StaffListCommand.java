/*
 * Groups online players holding bungeetools.staff by the name of the backend server they are on.
 * It then sends the sender one line per server, with a count and the prefixed names. ServerList
 * keeps the servers in the order they were first met, and the map holds each server's names.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.util.ArrayList;
import java.util.HashMap;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class StaffListCommand extends Command {

    /**
     * Shows a list of staff online
     * Permission: bungeetools.stafflist
     * Alias: slist
     */

    public StaffListCommand() {
        super("stafflist", "bungeetools.stafflist", "slist", "staffl");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // A HashMap has no order, so ServerList records each server once, when it is first met,
        // and drives the output loop.
        HashMap<String, ArrayList<String>> StaffList = new HashMap<>();
        ArrayList<String> ServerList = new ArrayList<>();
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            // Listed staff need bungeetools.staff, which is separate from the command's own
            // permission. Staff still connecting have no server yet.
            if (p.hasPermission("bungeetools.staff") && p.getServer() != null) {
                if (!ServerList.contains(p.getServer().getInfo().getName())) {
                    StaffList.put(p.getServer().getInfo().getName(), new ArrayList<>());
                    ServerList.add(p.getServer().getInfo().getName());
                }

                String prefix = BungeeTools.getPlayerPrefix(p);
                // Appending &b after each name returns to aqua, so the list's commas and the next
                // entry are not left in the prefix colour.
                String playerName = prefix + p.getName() + "&b";
                StaffList.get(p.getServer().getInfo().getName()).add(playerName);
            }
        }

        for (String server : ServerList) {
            // The list's toString adds brackets and commas: two staff with no prefix on hub print
            // as [hub] (2): [A, B]. With no staff online, nothing is sent at all.
            String msg = "&8[&6" + server + "&8] (&7" + StaffList.get(server).size() + "&8): &b" + StaffList.get(server);
            sender.sendMessage(BungeeTools.color(msg));
        }
    }
}
