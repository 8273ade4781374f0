/*
 * Sends a private message from the sender to an online player. A player sender is stopped when
 * either side ignores the other or when the target has turned messages off; only after those
 * checks pass are both players stored as each other's last partner in the messages table. A
 * non-player sender skips every database check and sends directly. Both the sender's and the
 * target's lines come from the configured message templates, with the typed text placed into
 * {MESSAGE}.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.MySQL.MySQL;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.jetbrains.annotations.NotNull;

public class MessageCommand extends Command implements TabExecutor {

    public MessageCommand() {
        // A null permission means anyone may run it, under any of the listed aliases.
        super("message", null, "msg", "w", "m", "t", "pm", "emsg", "epm", "tell", "etell", "whisper", "ewhisper");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        try {
            // Needs a target name plus at least one word of message.
            if(args.length < 2) {
                sender.sendMessage(BungeeTools.color("&cUsage: /msg <player> <message>"));
                return;
            }

            // Only players online on the proxy can be messaged; an offline name is rejected even
            // if it is known elsewhere.
            ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
            if(target == null) {
                sender.sendMessage(BungeeTools.color("&4That player is not online!"));
                return;
            }
            UUID targetUUID = target.getUniqueId();

            String prefixSender = "";

            if(sender instanceof ProxiedPlayer player) {
                prefixSender = BungeeTools.getPlayerPrefix(player);
            }

            StringBuilder stringBuilder = new StringBuilder();
            // Joins the words after the target name with single spaces, so ["Alex", "see", "you"]
            // gives "see you".
            for (int i = 1; i < args.length; i++) {
                if (i > 1) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(args[i]);
            }
            String message = stringBuilder.toString();

            // Players go through the ignore and toggle checks; other senders message directly
            if(sender instanceof ProxiedPlayer player) {
                UUID playerUUID = player.getUniqueId();

                // The sender's own ignore is checked first, so when both players ignore each other
                // the sender sees "message-ignoring".
                if(MySQL.getIgnoreData(playerUUID, targetUUID)) {
                    player.sendMessage(BungeeTools.format(player, "message-ignoring"));
                    return;
                }

                if(MySQL.getIgnoreData(targetUUID, playerUUID)) {
                    player.sendMessage(BungeeTools.format(player, "message-ignored"));
                    return;
                }

                // getMsgToggleData returns true when the target has no row, so messages get
                // through by default and are refused only after the target stored false with
                // /msgtoggle.
                boolean toggled = MySQL.getMsgToggleData(targetUUID);
                if(!toggled) {
                    player.sendMessage(BungeeTools.format(player, "message-toggled"));
                    return;
                }

                // Both sides are stored as each other's last partner only once the message gets
                // through, so a blocked sender cannot reach the target with /reply.
                MySQL.insertMessagesData(player.getUniqueId(), target.getUniqueId(), target.getName());
                MySQL.insertMessagesData(target.getUniqueId(), player.getUniqueId(), player.getName());

                // format is given the target for the sender's copy and the sender for the target's
                // copy; {MESSAGE} is filled in afterwards, so the typed text itself is not passed
                // through format.
                player.sendMessage(BungeeTools.format(target, "message-send-sender")
                        .replace("{MESSAGE}", message));

                target.sendMessage(BungeeTools.format(player, "message-send-target")
                        .replace("{MESSAGE}", message));
            } else {
                sender.sendMessage(BungeeTools.format(target, "message-send-sender")
                        .replace("{MESSAGE}", message));

                // With no ProxiedPlayer for the sender, the target's line is filled in by hand:
                // {RANK} gets prefixSender, {PLAYER} the sender's name, and {SERVER} is cleared;
                // the braces are escaped because replaceAll takes a regular expression.
                target.sendMessage(BungeeTools.color(BungeeTools.messages.getString("message-send-target"))
                        .replaceAll("\\{RANK}", prefixSender)
                        .replaceAll("\\{PLAYER}", sender.getName())
                        .replace("{MESSAGE}", message)
                        .replaceAll("\\{SERVER}", ""));
            }

        } catch (SQLException e) {
            // Every database call comes before any message is sent, so a database error means
            // neither side receives anything.
            e.printStackTrace();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        final List<String> mainArguments = new ArrayList<>();
        final List<String> finalArguments = new ArrayList<>();
        // Only the first argument, the target name, gets suggestions; message words get none.
        if (args.length == 1) {
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                mainArguments.add(player.getName());
            }
        }
        copyPartialMatches(args[Math.max(args.length - 1, 0)], mainArguments, finalArguments);
        Collections.sort(finalArguments);
        return finalArguments;
    }

    /**
     * Adds each original that starts with token, ignoring case, in iteration order; an empty token
     * matches every entry.
     */
    public static <T extends Collection<? super String>> void copyPartialMatches(
            @NotNull final String token, @NotNull final Iterable<String> originals, @NotNull final T collection)
            throws UnsupportedOperationException, IllegalArgumentException {
        for (String string : originals) {
            if (startsWithIgnoreCase(string, token)) {
                collection.add(string);
            }
        }
    }

    public static boolean startsWithIgnoreCase(@NotNull String string, @NotNull String prefix)
            throws IllegalArgumentException, NullPointerException {
        // A prefix longer than the string never matches, and an empty prefix matches every string.
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
