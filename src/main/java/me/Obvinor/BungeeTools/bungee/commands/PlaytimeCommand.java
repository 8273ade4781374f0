/*
 * Lets a player see playtime totals: their own with no argument, or, with the others permission, a
 * named player's. execute first turns away non-player senders, then applies a ten-second per-name
 * cooldown kept in the cooldown map. It resolves a target to a UUID through the online player list
 * or UUIDFetcher, and fills the {TIME} and {PLAYER} placeholders of the Playtime message
 * templates. Tab completion offers online player names that start with the typed text, using
 * copyPartialMatches and startsWithIgnoreCase.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.MySQL.MySQL;
import me.Obvinor.BungeeTools.bungee.Utils.Playtime;
import me.Obvinor.BungeeTools.bungee.Utils.UUIDFetcher;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.jetbrains.annotations.NotNull;

public class PlaytimeCommand extends Command implements TabExecutor {

    public PlaytimeCommand() {
        // Registered as /playtime with alias /pt; the proxy only runs execute for senders holding
        // bungeetools.playtime.
        super("playtime",
                "bungeetools.playtime",
                "pt");
    }

    /**
     * Maps a player name to the epoch second at which that player may run the command again; this
     * class overwrites entries but never removes them.
     */
    public HashMap<String, Long> cooldown = new HashMap<>();

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer player)) {
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
            return;
        }

        try {
            UUID playerUUID = player.getUniqueId();
            long timeNowInSeconds = System.currentTimeMillis() / 1000;
            // Worked example: a use at second 1000 stores 1010; a retry at 1003 reports 7 seconds
            // left, and one at 1010 passes because the stored value is no longer greater than now.
            if (cooldown.get(player.getName()) != null) {
                final long cooldownTime = cooldown.get(player.getName());
                if (cooldownTime > timeNowInSeconds) {
                    player.sendMessage(BungeeTools.color("&cYou're on a cooldown of " + (cooldownTime - timeNowInSeconds) + " seconds"));
                    return;
                }
            }
            // The cooldown is stamped before any lookup, so an invalid name or an empty result
            // still costs the player ten seconds.
            cooldown.put(player.getName(), timeNowInSeconds + 10);

            if (args.length == 0) {
                player.sendMessage(Playtime.getOwnTimeMsg().replaceAll("\\{TIME}", Playtime.getPlayTime(player.getName(), playerUUID)));
            } else {
                // Without the others permission the argument is ignored and the sender's own time
                // is shown, as in the no-argument branch.
                if (player.hasPermission("bungeetools.playtime.others")) {
                    UUID targetUUID;
                    // Online players resolve directly; otherwise the name goes to UUIDFetcher, and
                    // a null result ends the command with an error.
                    if (ProxyServer.getInstance().getPlayer(args[0]) != null) {
                        targetUUID = ProxyServer.getInstance().getPlayer(args[0]).getUniqueId();
                    } else {
                        targetUUID = UUIDFetcher.getUUIDFromNameAsUUID(args[0], true);
                        if (targetUUID == null) {
                            player.sendMessage(BungeeTools.color("&cThat is not a valid player!"));
                            return;
                        }
                    }
                    // A stored playtime of zero counts as never having played, so the hasnt-played
                    // message is sent instead of a zero time.
                    if (MySQL.getPlaytimeData(targetUUID, "Playtime") != 0) {
                        player.sendMessage(Playtime.getOtherTimeMsg().replaceAll("\\{PLAYER}", args[0]).replaceAll("\\{TIME}", Playtime.getPlayTime(args[0], targetUUID)));
                    } else {
                        player.sendMessage(Playtime.getHasntPlayedMsg().replaceAll("\\{PLAYER}", args[0]));
                    }
                } else {
                    player.sendMessage(Playtime.getOwnTimeMsg().replaceAll("\\{TIME}", Playtime.getPlayTime(player.getName(), playerUUID)));
                }
            }

        } catch (SQLException e) {
            // SQL failures are only printed to the console; the player gets no reply.
            e.printStackTrace();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> mainArguments = new ArrayList<>();
        List<String> finalArguments = new ArrayList<>();

        // Only the first argument gets suggestions; for later arguments mainArguments stays empty
        // and an empty list is returned.
        if (args.length == 1) {
            for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                mainArguments.add(player.getName());
            }
        }

        // Candidates are filtered against the last typed argument, then sorted alphabetically.
        copyPartialMatches(args[Math.max(args.length - 1, 0)], mainArguments, finalArguments);
        Collections.sort(finalArguments);
        return finalArguments;
    }

    /**
     * Adds every original that starts with token, ignoring case, to collection; an empty token
     * matches every original.
     */
    public static <T extends Collection<? super String>> void copyPartialMatches(@NotNull final String token, @NotNull final Iterable<String> originals, @NotNull final T collection) throws UnsupportedOperationException, IllegalArgumentException {
        for (String string : originals) {
            if (startsWithIgnoreCase(string, token)) {
                collection.add(string);
            }
        }
    }

    /**
     * Length is checked first so regionMatches compares exactly the prefix length; "Steve" with
     * prefix "st" is true, and "St" with prefix "Steve" is false.
     */
    public static boolean startsWithIgnoreCase(@NotNull String string, @NotNull String prefix) throws IllegalArgumentException, NullPointerException {
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
