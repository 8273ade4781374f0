/*
 * Registers /broadcast, with aliases a and alert and limited to the bungeetools.broadcast
 * permission, which sends the configured "broadcast" message to every player on the proxy with the
 * arguments filled into {MESSAGE}.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;

public class BroadcastCommand extends Command {

    public BroadcastCommand() {
        super("broadcast", "bungeetools.broadcast", "a", "alert");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(args.length == 0) {
            sender.sendMessage(BungeeTools.color("&cUsage: /alert <message>"));
            return;
        }

        // Arguments are joined with single spaces, so ["server", "restart"] becomes "server
        // restart".
        String msg = BungeeTools.messages.getString("broadcast").replace("{MESSAGE}",  String.join(" ", args));
        ProxyServer.getInstance().broadcast(BungeeTools.color(msg));
    }
}
