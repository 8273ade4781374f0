/*
 * Builds a player-only command that moves its user to one fixed backend server; whoever constructs
 * it chooses the command name, aliases and server name.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ServerCommand extends Command {

    public String server;
    public String command;
    public String[] aliases;
    public ServerCommand(String server, String command, String[] aliases) {
        // No permission is set, so any player may run it; the server name is stored and looked up
        // on each use, not at construction.
        super(command, null, aliases);
        this.server = server;
        this.command = command;
        this.aliases = aliases;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer player)) {
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
            return;
        }

        ServerInfo target = ProxyServer.getInstance().getServerInfo(this.server);
        player.connect(target);
    }
}
