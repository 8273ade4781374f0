/*
 * Registers a proxy command that turns staff chat on or off for the calling player by adding or
 * removing their UUID string in the shared BungeeTools.toggledPlayers collection. An explicit on
 * or off argument sets the state and no argument flips it. Tab completion offers the two words.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.util.ArrayList;
import java.util.List;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class StaffChatToggleCommand extends Command implements TabExecutor {

    /**
     * Enables or disables player's staff chat
     * Alias: staffctoggle
     */

    public StaffChatToggleCommand() {
        // Command name first, then the permission that the name and all three aliases require.
        super("staffchattoggle", "bungeetools.staffchat", "sctoggle", "staffctoggle", "schattoggle");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer p) {
            if (args.length > 0) {
                if (args[0].equalsIgnoreCase("on")) {
                    // Checked first so that repeated on calls add the UUID only once.
                    if (!BungeeTools.toggledPlayers.contains(p.getUniqueId().toString()))
                        BungeeTools.toggledPlayers.add(p.getUniqueId().toString());
                    p.sendMessage(BungeeTools.color("&cToggled on StaffChat"));
                } else if (args[0].equalsIgnoreCase("off")) {
                    // Removing a UUID that is not present changes nothing, and off still reports
                    // success.
                    BungeeTools.toggledPlayers.remove(p.getUniqueId().toString());
                    p.sendMessage(BungeeTools.color("&cToggled off StaffChat"));
                } else {
                    p.sendMessage(BungeeTools.color("&cUsage: /sctoggle <on/off>"));
                }
            } else {
                // With no argument the state flips: a present UUID is removed, and the early
                // return stops the add below from putting it straight back.
                if (BungeeTools.toggledPlayers.contains(p.getUniqueId().toString())) {
                    BungeeTools.toggledPlayers.remove(p.getUniqueId().toString());
                    p.sendMessage(BungeeTools.color("&cToggled off StaffChat"));
                    return;
                }
                if (!BungeeTools.toggledPlayers.contains(p.getUniqueId().toString()))
                    BungeeTools.toggledPlayers.add(p.getUniqueId().toString());
                p.sendMessage(BungeeTools.color("&cToggled on StaffChat"));
            }
        } else {
            // Console and other non-player senders have no UUID to toggle, so they only get this
            // notice.
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> mainArguments = new ArrayList<>();
        // Suggestions are given only for the first argument, and they are not filtered by what has
        // been typed; later positions get an empty list.
        if (args.length == 1) {
            mainArguments.add("on");
            mainArguments.add("off");
        }
        return mainArguments;
    }
}
