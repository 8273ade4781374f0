/*
 * Lets a player file a report against another player and alerts online staff. execute needs a name
 * and a reason, and resolves the name to a UUID from the online list or UUIDFetcher. It then
 * enforces a ten-second per-name cooldown kept in the cooldown map, stores the report through
 * MySQL.insertReportData, and sends the formatted alert to every online holder of
 * bungeetools.staff. Tab completion suggests online names for the first argument.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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

public class ReportCommand extends Command implements TabExecutor {

    public ReportCommand() {
        // Registered as /report with no aliases; the proxy only runs it for holders of
        // bungeetools.report.
        super("report",
                "bungeetools.report");
    }

    /**
     * Maps a player name to the epoch second when reporting is allowed again; it is shared by all
     * uses of this command instance.
     */
    public HashMap<String, Long> cooldown = new HashMap<>();

    @Override
    public void execute(CommandSender sender, String[] args) {

        if (!(sender instanceof ProxiedPlayer player)) {
            sender.sendMessage(BungeeTools.color("&cOnly players can execute this command!"));
            return;
        }

        try {

            if (args.length < 2) {
                player.sendMessage(BungeeTools.color("&cUsage: /report <player> <reason>"));
                return;
            }

            UUID targetUUID;
            if (ProxyServer.getInstance().getPlayer(args[0]) != null) {
                targetUUID = ProxyServer.getInstance().getPlayer(args[0]).getUniqueId();
            } else {
                targetUUID = UUIDFetcher.getUUIDFromNameAsUUID(args[0], true);
                if (targetUUID == null) {
                    player.sendMessage(BungeeTools.color("&cThat is not a valid player!"));
                    return;
                }
            }

            // The cooldown is checked only after the target resolves, so a mistyped name does not
            // start it; a report at second 500 blocks the same player until second 510.
            long timeNowInSeconds = System.currentTimeMillis() / 1000;
            if (cooldown.get(player.getName()) != null) {
                final long cooldownTime = cooldown.get(player.getName());
                if (cooldownTime > timeNowInSeconds) {
                    player.sendMessage(BungeeTools.color("&cYou're on a cooldown of " + (cooldownTime - timeNowInSeconds) + " seconds"));
                    return;
                }
            }
            cooldown.put(player.getName(), timeNowInSeconds + 10);

            StringBuilder stringBuilder = new StringBuilder();
            // Everything after the name becomes the reason, joined with single spaces; for
            // example, args ["Steve", "flying", "fast"] give "flying fast".
            for (int i = 1; i < args.length; i++) {
                if ( i > 1 ) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(args[i]);
            }
            String reason = stringBuilder.toString();

            // The report is stored before staff are told, so an SQLException here skips the alert.
            MySQL.insertReportData(targetUUID, reason);

            // Only the reason is passed through quoteReplacement, so characters such as $ in it
            // stay literal. The prefix is added before colouring so its colour codes are
            // translated too.
            String msg = BungeeTools.messages.getString("prefix") + BungeeTools.format(player,"report").replaceAll("\\{SUSPECT}", args[0]).replaceAll("\\{REASON}", Matcher.quoteReplacement(reason));
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (p.hasPermission("bungeetools.staff")) {
                    p.sendMessage(BungeeTools.color(msg));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> mainArguments = new ArrayList<>();
        List<String> finalArguments = new ArrayList<>();

        // Suggestions come only for the first argument, the suspect; the reason gets none.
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
     * Keeps the originals whose start matches token, ignoring case, in the same way as in
     * PlaytimeCommand.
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
