/*
 * Relays a message among staff: the joined arguments fill {MESSAGE} in the staffchat template, the
 * staffchat-prefix text goes in front, and the coloured result goes to every online player holding
 * bungeetools.staffchat.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.util.regex.Matcher;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class StaffChatCommand extends Command {

    public StaffChatCommand() {
        // The proxy lets only holders of bungeetools.staffchat run it, the same node used to pick
        // recipients, so the sender also receives their own message.
        super("staffchat",
                "bungeetools.staffchat",
                "sc", "staffc", "schat");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer player)) {
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
            return;
        }

        if (args.length > 0) {
            // quoteReplacement keeps characters such as $ and \ in the message literal; the prefix
            // is prepended before colouring so its codes are translated.
            String msg = BungeeTools.messages.getString("staffchat-prefix") + BungeeTools.format(player,"staffchat").replaceAll("\\{MESSAGE}", Matcher.quoteReplacement(String.join(" ", args)));
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (p.hasPermission("bungeetools.staffchat")) {
                    p.sendMessage(BungeeTools.color(msg));
                }
            }
        } else {
            player.sendMessage(BungeeTools.color("&cUsage: /staffchat <message>"));
        }
    }
}
