/*
 * Lets a player remove another player from the ignore list kept in MySQL. The target's UUID comes
 * from the online player list first, and for offline names from UUIDFetcher. The entry keyed by
 * the caller's and target's UUIDs is then removed through MySQL.removeIgnoreData. Tab completion
 * lists online names that start with the typed text, sorted, using two public static helpers.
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

public class UnignoreCommand extends Command implements TabExecutor {

    /**
     * Removes a player from the users ignore list
     * Alias: eunignore, delignore, edelignore, remignore, eremignore, rmignore, ermignore
     */

    public UnignoreCommand() {
        // A null permission puts no permission check on the command or its seven aliases.
        super("unignore", null, "eunignore", "delignore", "edelignore", "remignore", "eremignore", "rmignore", "ermignore");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        try {
            if (sender instanceof ProxiedPlayer p) {
                if (args.length == 0) {
                    p.sendMessage(BungeeTools.color("&cUsage: /unignore <player>"));
                } else {
                    UUID playerUUID = p.getUniqueId();
                    UUID targetUUID;
                    // Online players are resolved locally, so only names that are not online go
                    // through UUIDFetcher.
                    if (ProxyServer.getInstance().getPlayer(args[0]) != null) {
                        targetUUID = ProxyServer.getInstance().getPlayer(args[0]).getUniqueId();
                    } else {
                        targetUUID = UUIDFetcher.getUUIDFromNameAsUUID(args[0], true);
                        // A null UUID means the name matched no account, so no database call is
                        // made.
                        if (targetUUID == null) {
                            p.sendMessage(BungeeTools.color("&cThat is not a valid player!"));
                            return;
                        }
                    }

                    // Nothing checks that the target was ignored beforehand, so the confirmation
                    // follows any call that does not throw, and it echoes the name as typed.
                    MySQL.removeIgnoreData("ignored", playerUUID, targetUUID);
                    p.sendMessage(BungeeTools.color("&aYou are not ignoring " + args[0] + " anymore!"));
                }

            } else {
                sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> mainArguments = new ArrayList<>();
        List<String> finalArguments = new ArrayList<>();
        // Names are gathered only for the first argument, so for later arguments the result is
        // empty.
        if (args.length == 1) {
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
               mainArguments.add(player.getName());
            }
        }

        // Filters against the last typed token: the token "no" keeps "Notch" and "nova" but drops
        // "Steve".
        copyPartialMatches(args[Math.max(args.length - 1, 0)], mainArguments, finalArguments);
        Collections.sort(finalArguments);
        return finalArguments;
    }

    /**
     * Adds each original that starts with token, ignoring case, to collection in iteration order.
     * An empty token matches every string.
     */
    public static <T extends Collection<? super String>> void copyPartialMatches(@NotNull String token, @NotNull Iterable<String> originals, @NotNull T collection) throws UnsupportedOperationException, IllegalArgumentException {
        for (String string : originals) {
            if (startsWithIgnoreCase(string, token)) {
                collection.add(string);
            }
        }

    }

    public static boolean startsWithIgnoreCase(@NotNull String string, @NotNull String prefix) throws IllegalArgumentException, NullPointerException {
        // The length test rejects strings shorter than the prefix before any comparison: with
        // prefix "AB", "abc" matches and "a" does not.
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
