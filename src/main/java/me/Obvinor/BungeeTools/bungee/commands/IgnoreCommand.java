/*
 * Lets a player add another player to their ignore list in the ignored table, which MessageCommand
 * later checks in both directions. The target is looked up among online players first and
 * otherwise resolved by name through UUIDFetcher. Tab completion suggests the names of online
 * players for the first argument.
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
import me.Obvinor.BungeeTools.bungee.Utils.UUIDFetcher;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.jetbrains.annotations.NotNull;

public class IgnoreCommand extends Command implements TabExecutor {

    public IgnoreCommand() {
        // A null permission lets any sender run the command; aliased as eignore.
        super("ignore", null, "eignore");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer player) {
            if(args.length == 0) {
                player.sendMessage(BungeeTools.color("&cUsage: /ignore <player>"));
                return;
            }

            try {
                UUID playerUUID = player.getUniqueId();
                UUID targetUUID;

                // Online players are resolved from the proxy without a lookup; only offline names
                // go to UUIDFetcher.
                if(ProxyServer.getInstance().getPlayer(args[0]) != null) {
                    targetUUID = ProxyServer.getInstance().getPlayer(args[0]).getUniqueId();
                } else {
                    targetUUID = UUIDFetcher.getUUIDFromNameAsUUID(args[0], true);
                    // A null result means the name could not be turned into a UUID, so nothing is
                    // stored.
                    if(targetUUID == null) {
                        player.sendMessage(BungeeTools.color("&cThat is not a valid player!"));
                        return;
                    }
                }
                // insertIgnoreData removes an existing row for this pair first, so ignoring the
                // same player twice stores no duplicate.
                MySQL.insertIgnoreData(playerUUID, targetUUID);
                // Echoes the name exactly as typed, not the name the UUID was resolved from.
                player.sendMessage(BungeeTools.color("&cYou are now ignoring " + args[0] + "!"));
            } catch (SQLException e) {
                // On a database error the player gets no reply; only the stack trace is printed.
                e.printStackTrace();
            }

        } else {
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        final List<String> mainArguments = new ArrayList<>();
        final List<String> finalArguments = new ArrayList<>();
        // Only the first argument gets candidates; for later arguments the list stays empty and
        // nothing is suggested.
        if (args.length == 1) {
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                mainArguments.add(player.getName());
            }
        }
        // Filters the candidates by the argument being typed, so "al" keeps "Alex" and "alice" but
        // drops "Bob".
        copyPartialMatches(args[Math.max(args.length - 1, 0)], mainArguments, finalArguments);
        // Natural String order is case-sensitive, so upper-case names sort before lower-case ones.
        Collections.sort(finalArguments);
        return finalArguments;
    }

    /**
     * Adds each original that starts with token, ignoring case, in the order the originals are
     * iterated; an empty token matches every entry.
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
        // The length check makes a prefix longer than the string fail at once, for example
        // "Alexander" is not a prefix of "Alex".
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
