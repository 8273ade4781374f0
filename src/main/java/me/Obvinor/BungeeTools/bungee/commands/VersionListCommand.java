/*
 * Sorts every online player into a bucket by the protocol number their connection reports. It then
 * sends the sender one line per non-empty bucket, labelled with a release series from 1.7 to 1.17,
 * or unknown. The buckets are instance fields shared by all calls, so execute is synchronized and
 * clears them before filling them. Each line shows the count and the prefixed names as the list's
 * text.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.util.ArrayList;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class VersionListCommand extends Command {

    /**
     * Gives a list of all of the versions of players
     * Permission: bungeetools.versionlist
     * Alias: vlist
     */

    public ArrayList<String> seven = new ArrayList<>();
    public ArrayList<String> eight = new ArrayList<>();
    public ArrayList<String> nine = new ArrayList<>();
    public ArrayList<String> ten = new ArrayList<>();
    public ArrayList<String> eleven = new ArrayList<>();
    public ArrayList<String> twelve = new ArrayList<>();
    public ArrayList<String> thirteen = new ArrayList<>();
    public ArrayList<String> fourteen = new ArrayList<>();
    public ArrayList<String> fifteen = new ArrayList<>();
    public ArrayList<String> sixteen = new ArrayList<>();
    public ArrayList<String> seventeen = new ArrayList<>();
    public ArrayList<String> unknown = new ArrayList<>();

    public VersionListCommand() {
        super("versionlist", "bungeetools.versionlist", "vlist");
    }

    @Override
    public synchronized void execute(CommandSender sender, String[] args) {
        // The buckets are fields reused on every run, so runs take turns. They must be emptied
        // first, or names from earlier runs would pile up.
        seven.clear();
        eight.clear();
        nine.clear();
        ten.clear();
        eleven.clear();
        twelve.clear();
        thirteen.clear();
        fourteen.clear();
        fifteen.clear();
        sixteen.clear();
        seventeen.clear();
        unknown.clear();

        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            String playerPrefix = BungeeTools.getPlayerPrefix(p);
            // Each name carries the player's prefix and ends with &b, so the list separators after
            // it return to aqua.
            String playerName = playerPrefix + p.getName() + "&b";
            // The chain below tests upper bounds in rising order, so a player lands in the first
            // bucket whose bound is at least ver: 340 fails 316, passes 340 and goes to twelve,
            // and 47 goes to eight.
            int ver = p.getPendingConnection().getVersion();
            // Any value at or below 5, including zero or a negative number, counts as 1.7.
            if (ver <= 5) {
                seven.add(playerName);
            } else if (ver <= 47) {
                eight.add(playerName);
            } else if (ver <= 110) {
                nine.add(playerName);
            } else if (ver <= 210) {
                ten.add(playerName);
            } else if (ver <= 316) {
                eleven.add(playerName);
            } else if (ver <= 340) {
                twelve.add(playerName);
            } else if (ver <= 404) {
                thirteen.add(playerName);
            } else if (ver <= 498) {
                fourteen.add(playerName);
            } else if (ver <= 578) {
                fifteen.add(playerName);
            } else if (ver <= 754) {
                sixteen.add(playerName);
            } else if (ver <= 756) {
                seventeen.add(playerName);
            } else {
                unknown.add(playerName);
            }

        }

        // A message is built for every bucket, but only non-empty ones are sent. The order of the
        // sends below puts the oldest series first.
        String msg1 = "&8[&61.7&8] (&7" + seven.size() + "&8): &b" + seven;
        String msg2 = "&8[&61.8&8] (&7" + eight.size() + "&8): &b" + eight;
        String msg3 = "&8[&61.9&8] (&7" + nine.size() + "&8): &b" + nine;
        String msg4 = "&8[&61.10&8] (&7" + ten.size() + "&8): &b" + ten;
        String msg5 = "&8[&61.11&8] (&7" + eleven.size() + "&8): &b" + eleven;
        String msg6 = "&8[&61.12&8] (&7" + twelve.size() + "&8): &b" + twelve;
        String msg7 = "&8[&61.13&8] (&7" + thirteen.size() + "&8): &b" + thirteen;
        String msg8 = "&8[&61.14&8] (&7" + fourteen.size() + "&8): &b" + fourteen;
        String msg9 = "&8[&61.15&8] (&7" + fifteen.size() + "&8): &b" + fifteen;
        String msg10 = "&8[&61.16&8] (&7" + sixteen.size() + "&8): &b" + sixteen;
        String msg11 = "&8[&61.17&8] (&7" + seventeen.size() + "&8): &b" + seventeen;
        String msg12 = "&8[&6unknown&8] (&7" + unknown.size() + "&8): &b" + unknown;
        // Every bucket is empty when no players are online, so the sender then receives no reply.
        if (seven.size() != 0) sender.sendMessage(BungeeTools.color(msg1));
        if (eight.size() != 0) sender.sendMessage(BungeeTools.color(msg2));
        if (nine.size() != 0) sender.sendMessage(BungeeTools.color(msg3));
        if (ten.size() != 0) sender.sendMessage(BungeeTools.color(msg4));
        if (eleven.size() != 0) sender.sendMessage(BungeeTools.color(msg5));
        if (twelve.size() != 0) sender.sendMessage(BungeeTools.color(msg6));
        if (thirteen.size() != 0) sender.sendMessage(BungeeTools.color(msg7));
        if (fourteen.size() != 0) sender.sendMessage(BungeeTools.color(msg8));
        if (fifteen.size() != 0) sender.sendMessage(BungeeTools.color(msg9));
        if (sixteen.size() != 0) sender.sendMessage(BungeeTools.color(msg10));
        if (seventeen.size() != 0) sender.sendMessage(BungeeTools.color(msg11));
        if (unknown.size() != 0) sender.sendMessage(BungeeTools.color(msg12));
    }
}
