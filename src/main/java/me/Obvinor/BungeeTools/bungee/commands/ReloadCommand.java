/*
 * Provides /bungeetools, with aliases bt, bungeet and btools, for holders of bungeetools.reload;
 * its only subcommand, reload, restarts the plugin in place.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class ReloadCommand extends Command {

    public ReloadCommand() {
        super("BungeeTools",
                "bungeetools.reload",
                "bt", "bungeet", "btools");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(BungeeTools.color("&cUsage: /bungeetools <reload>"));
            return;
        }

        // Matched case-insensitively; the plugin's disable routine runs before its enable routine,
        // so shutdown work comes before the fresh start. Any other argument gets the usage line.
        if (args[0].equalsIgnoreCase("reload")) {
            BungeeTools.plugin.onDisable();
            BungeeTools.plugin.onEnable();

            sender.sendMessage(BungeeTools.color("&aReloaded successfully!"));
        } else {
            sender.sendMessage(BungeeTools.color("&cUsage: /bungeetools <reload>"));
        }
    }
}
