/*
 * Answers the player's last private-message partner. execute reads that partner's UUID and name
 * from the sender's row in the messages table, checks that the partner is online and accepting
 * messages, and then sends the formatted text to both sides.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.sql.SQLException;
import java.util.UUID;
import java.util.regex.Matcher;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.MySQL.MySQL;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReplyCommand extends Command {

    public ReplyCommand() {
        // No permission is given, so any player may use /reply or its aliases r, er and ereply.
        super("reply",
                null,
                "r", "er", "ereply");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer player)) {
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
            return;
        }

        try {

            if (args.length == 0) {
                sender.sendMessage(BungeeTools.color("&cUsage: /r <message>"));
                return;
            }

            // An empty stored TargetUUID means no reply partner has been recorded for this player.
            if (MySQL.getData("messages", player.getUniqueId(),"TargetUUID").isEmpty()) {
                player.sendMessage(BungeeTools.color("&cThere's nobody that you can reply to!"));
                return;
            }

            UUID targetUUID = UUID.fromString(MySQL.getData("messages", player.getUniqueId(),"TargetUUID"));
            // The stored name is used only to name the partner when they are no longer online.
            String targetName = MySQL.getData("messages", player.getUniqueId(),"TargetName");

            ProxiedPlayer target = ProxyServer.getInstance().getPlayer(targetUUID);
            if (target == null) {
                player.sendMessage(BungeeTools.color("&c" + targetName + " went offline!"));
                return;
            }

            // A true toggle value lets the message through; false sends the sender a refusal
            // instead.
            boolean toggled = MySQL.getMsgToggleData(targetUUID);
            if (toggled) {
                // Arguments are rejoined with single spaces. Each side's template is formatted
                // with the other party: the sender's line is built from the target, and the
                // target's line from the sender.
                String message = String.join(" ", args);
                // the message is user text, so it is inserted literally
                player.sendMessage(BungeeTools.format(target,"message-send-sender").replaceAll("\\{MESSAGE}", Matcher.quoteReplacement(message)));
                target.sendMessage(BungeeTools.format(player, "message-send-target").replaceAll("\\{MESSAGE}", Matcher.quoteReplacement(message)));
            } else {
                player.sendMessage(BungeeTools.color("&cThat person has messages turned off!"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
