/*
 * Keeps an in-memory join time for each online player and folds each session into the stored total
 * when that player leaves. playerJoin must run before playerLeave for a session to count.
 * getPlayTime adds the unfinished session to the stored value, so an online player sees a current
 * figure, and formats it as days, hours, minutes and seconds. The three message getters read
 * playtime texts from the shared messages configuration and colour them.
 */
package me.Obvinor.BungeeTools.bungee.Utils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;

import me.Obvinor.BungeeTools.bungee.BungeeTools;
import me.Obvinor.BungeeTools.bungee.MySQL.MySQL;

/**
 * Tracks time on the proxy. The stored total, in the playtime table's Playtime column, is in
 * milliseconds.
 */
public class Playtime {

    /**
     * Maps each online player's UUID to the epoch millisecond at which the player joined.
     */
    private static final HashMap<UUID, Long> joined = new HashMap<>();

    public static void playerJoin(UUID uuid) {
        // A second join for the same UUID overwrites the first time, so the session counts from
        // the later join.
        joined.put(uuid, System.currentTimeMillis());
    }

    /**
     * Adds the time since the player joined to the stored total.
     */
    public static void playerLeave(UUID uuid) throws SQLException {
        // remove both reads and clears the entry, so a repeated leave adds nothing a second time.
        Long joinTime = joined.remove(uuid);
        if (joinTime == null) return;
        // e.g. a stored 1000 ms and a session from 5000 to 8000 writes 1000 + 8000 - 5000 = 4000.
        MySQL.insertPlaytimeData(uuid, MySQL.getPlaytimeData(uuid, "Playtime") + System.currentTimeMillis() - joinTime);
    }

    /**
     * The stored total plus the running session, e.g. "1d 2h 3m 4s".
     */
    public static String getPlayTime(String name, UUID uuid) throws SQLException {
        long time = MySQL.getPlaytimeData(uuid, "Playtime");
        Long joinTime = joined.get(uuid);
        if (joinTime != null) {
            time += System.currentTimeMillis() - joinTime;
        }
        // Integer division drops the leftover milliseconds, and days are not wrapped; e.g.
        // 90061000 ms is 90061 s, giving 1d, 90061 / 3600 % 24 = 1h, 1501 % 60 = 1m and 1s.
        long seconds = time / 1000;
        return (seconds / 86400) + "d " + (seconds / 3600 % 24) + "h " + (seconds / 60 % 60) + "m " + (seconds % 60) + "s";
    }

    public static String getOwnTimeMsg() {
        return BungeeTools.color(BungeeTools.messages.getString("playtime-own"));
    }

    public static String getOtherTimeMsg() {
        return BungeeTools.color(BungeeTools.messages.getString("playtime-other"));
    }

    public static String getHasntPlayedMsg() {
        return BungeeTools.color(BungeeTools.messages.getString("playtime-hasnt-played"));
    }
}
