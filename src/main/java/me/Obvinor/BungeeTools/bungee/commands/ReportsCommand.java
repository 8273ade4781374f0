/*
 * Shows staff the stored reports for a player. execute resolves the given name to a UUID from the
 * online list or UUIDFetcher, then loads that UUID's report reasons through MySQL.getReportsData.
 * It sends a title line and then one numbered line per reason, built from the report-title and
 * reports message templates with the prefix in front. Tab completion offers online names that
 * start with the typed text.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.MySQL.MySQL;
import me.Obvinor.BungeeTools.bungee.Utils.UUIDFetcher;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.jetbrains.annotations.NotNull;

public class ReportsCommand extends Command implements TabExecutor {

    public ReportsCommand() {
        // Registered as /reports with no aliases; the proxy limits it to holders of
        // bungeetools.reports.
        super("reports",
                "bungeetools.reports");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer player)) {
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
            return;
        }

        try {

            if (args.length == 0) {
                player.sendMessage(BungeeTools.color("&cUsage: /reports <player>"));
                return;
            }

            UUID targetUUID;
            // A name that is neither online nor resolvable by UUIDFetcher ends the command with an
            // error.
            if (ProxyServer.getInstance().getPlayer(args[0]) != null) {
                targetUUID = ProxyServer.getInstance().getPlayer(args[0]).getUniqueId();
            } else {
                targetUUID = UUIDFetcher.getUUIDFromNameAsUUID(args[0], true);
                if (targetUUID == null) {
                    player.sendMessage(BungeeTools.color("&cThat is not a valid player!"));
                    return;
                }
            }

            // The reports are queried once for the emptiness check and again for the loop, so each
            // listing reads the database twice.
            if (!MySQL.getReportsData(targetUUID).isEmpty()) {
                int count = 1;
                // The title template is coloured but, unlike each entry line, not passed through
                // BungeeTools.format.
                player.sendMessage(BungeeTools.color(BungeeTools.messages.getString("prefix") + BungeeTools.messages.getString("report-title").replaceAll("\\{SUSPECT}", args[0])));
                for (String reason : MySQL.getReportsData(targetUUID)) {
                    // Entries are numbered from 1 in the order returned; three reasons give lines
                    // numbered 1, 2 and 3, each showing the suspect name as typed.
                    String msg = BungeeTools.messages.getString("prefix") + BungeeTools.format(player,"reports").replaceAll("\\{SUSPECT}", args[0]).replaceAll("\\{NUMBER}", String.valueOf(count)).replaceAll("\\{REASON}", Matcher.quoteReplacement(reason));
                    player.sendMessage(BungeeTools.color(msg));
                    count++;
                }
            } else {
                player.sendMessage(BungeeTools.color("&cThat player has no reports!"));
            }

        } catch (SQLException e) {
            // On a database error the player gets no output beyond any lines already sent.
            e.printStackTrace();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> mainArguments = new ArrayList<>();
        List<String> finalArguments = new ArrayList<>();

        // Only the first argument receives name suggestions.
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
     * Adds to collection each original that starts with token, ignoring case.
     */
    public static <T extends Collection<? super String>> void copyPartialMatches(@NotNull final String token, @NotNull final Iterable<String> originals, @NotNull final T collection) throws UnsupportedOperationException, IllegalArgumentException {
        for (String string : originals) {
            if (startsWithIgnoreCase(string, token)) {
                collection.add(string);
            }
        }
    }
    /**
     * Returns false when prefix is longer than string; otherwise it compares the first
     * prefix.length() characters, ignoring case.
     */
    public static boolean startsWithIgnoreCase(@NotNull String string, @NotNull String prefix) throws IllegalArgumentException, NullPointerException {
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
