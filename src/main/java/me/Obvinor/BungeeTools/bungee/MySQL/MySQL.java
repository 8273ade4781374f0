/*
 * Keeps one shared static JDBC connection to a MySQL database built from the plugin
 * configuration's database section, creates the tables the commands use, and offers read and write
 * helpers keyed by player UUID or, for muted servers, by server name. connect() has to succeed
 * before any other method, because every query goes through con. Most insert methods first delete
 * the key's existing row, so a player or server keeps a single row in that table, while reports
 * gain a new row on every call. The getters return a default (an empty string, true, false or 0)
 * when no row matches.
 */
package me.Obvinor.BungeeTools.bungee.MySQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.config.Configuration;

public class MySQL {
    /**
     * Static fields are set when the class first loads, so BungeeTools.configuration must already
     * be loaded by then, and the values below do not change if the configuration is reloaded
     * later.
     */
    public static Configuration config = BungeeTools.configuration;

    public static String host = config.getString("database.host");
    public static String port = String.valueOf(config.getInt("database.port"));
    public static String database = config.getString("database.database");
    public static String username = config.getString("database.user");
    public static String password = config.getString("database.password");
    /**
     * Appended straight after the database name in the JDBC URL, so it must carry its own leading
     * separator, such as a question mark before URL parameters.
     */
    public static String queries = config.getString("database.queries");

    /**
     * Shared by every method; null means not connected.
     */
    public static Connection con;

    public static void connect() {
        // A second call while connected does nothing; if the attempt fails, the stack trace is
        // printed and con stays null, so isConnected() keeps returning false.
        if(!isConnected()) {
            try {
                con = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database + queries, username, password);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static void disconnect() {
        if(isConnected()) {
            try {
                con.close();
                // Reached only when close() succeeds; if it throws, con keeps the old reference.
                con = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isConnected() {
        // Checks only that a connection object is held; it does not ask the server whether the
        // link is still open.
        return con != null;
    }

    public static void createMessagesTable() throws SQLException {
        // IF NOT EXISTS lets each create method run repeatedly; an existing table is left as it
        // is, even if its columns differ from these.
        try (PreparedStatement ps = con.prepareStatement("CREATE TABLE IF NOT EXISTS messages (PlayerUUID VARCHAR(100),TargetUUID VARCHAR(100),TargetName VARCHAR(100))")) {
            ps.executeUpdate();
        }
    }

    public static void createPlaytimeTable() throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("CREATE TABLE IF NOT EXISTS playtime (PlayerUUID VARCHAR(100),Playtime BIGINT(20))")) {
            ps.executeUpdate();
        }
    }

    public static void createReportsTable() throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("CREATE TABLE IF NOT EXISTS reports (PlayerUUID VARCHAR(100),Reason VARCHAR(1000))")) {
            ps.executeUpdate();
        }
    }

    public static void createIgnoreTable() throws SQLException {
        // Holds one row per player and ignored-target pair, so a player can have many rows here.
        try (PreparedStatement ps = con.prepareStatement("CREATE TABLE IF NOT EXISTS ignored (PlayerUUID VARCHAR(100),TargetUUID VARCHAR(1000))")) {
            ps.executeUpdate();
        }
    }

    public static void createMsgToggleTable() throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("CREATE TABLE IF NOT EXISTS msgtoggle (PlayerUUID VARCHAR(100),Toggled BOOLEAN)")) {
            ps.executeUpdate();
        }
    }

    public static void createMutedServersTable() throws SQLException {
        // Keyed by ServerName instead of PlayerUUID, so removeData and getData cannot be used on
        // it; removeMutedData, getMuted and getMutedExists serve it instead.
        try (PreparedStatement ps = con.prepareStatement("CREATE TABLE IF NOT EXISTS mutedServers (ServerName VARCHAR(100),Toggled BOOLEAN)")) {
            ps.executeUpdate();
        }
    }

    /**
     * Stores playerUUID's last conversation partner. Any existing row for playerUUID is removed first, so
     * each player has at most one row.
     */
    public static void insertMessagesData(UUID playerUUID, UUID targetUUID, String targetName) throws SQLException {
        // The delete and the insert below are two separate statements, not one transaction.
        if(!getData("messages", playerUUID, "TargetUUID").isEmpty()) {
            removeData("messages", playerUUID);
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO messages (PlayerUUID,TargetUUID,TargetName) VALUES (?,?,?)")) {
            ps.setString(1, playerUUID.toString());
            ps.setString(2, targetUUID.toString());
            ps.setString(3, targetName);
            ps.executeUpdate();
        }
    }

    public static void insertPlaytimeData(UUID uuid, long time) throws SQLException {
        // Replaces the stored playtime with time; it does not add time to the old value.
        if(!getData("playtime", uuid, "Playtime").isEmpty()) {
            removeData("playtime", uuid);
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO playtime (PlayerUUID,Playtime) VALUES (?,?)")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, time);
            ps.executeUpdate();
        }
    }

    public static void insertReportData(UUID uuid, String reason) throws SQLException {
        // Nothing is deleted first, so each report adds a row and getReportsData returns all of
        // them.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO reports (PlayerUUID,Reason) VALUES (?,?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, reason);
            ps.executeUpdate();
        }
    }

    public static void insertIgnoreData(UUID playerUUID, UUID targetUUID) throws SQLException {
        // Any matching pair rows are deleted and one is inserted, so running /ignore twice for the
        // same target still leaves exactly one row.
        if(getIgnoreData(playerUUID, targetUUID)) {
            removeIgnoreData("ignored", playerUUID, targetUUID);
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO ignored (PlayerUUID,TargetUUID) VALUES (?,?)")) {
            ps.setString(1, playerUUID.toString());
            ps.setString(2, targetUUID.toString());
            ps.executeUpdate();
        }
    }

    public static void insertMsgToggleData(UUID uuid, boolean toggled) throws SQLException {
        // Only false is stored by MessageToggleCommand; a player with no row reads as true in
        // getMsgToggleData.
        if(!getData("msgtoggle", uuid, "Toggled").isEmpty()) {
            removeData("msgtoggle", uuid);
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO msgtoggle (PlayerUUID,Toggled) VALUES (?,?)")) {
            ps.setString(1, uuid.toString());
            ps.setBoolean(2, toggled);
            ps.executeUpdate();
        }
    }

    public static void insertMutedData(String serverName, boolean toggled) throws SQLException {
        // Uses getMutedExists, not getMuted, because a row holding false still exists and must be
        // removed before the insert.
        if(getMutedExists(serverName)) {
            removeMutedData("mutedServers", serverName);
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO mutedServers (ServerName,Toggled) VALUES (?,?)")) {
            ps.setString(1, serverName);
            ps.setBoolean(2, toggled);
            ps.executeUpdate();
        }
    }

    public static void removeData(String table, UUID uuid) throws SQLException {
        // The table name is placed into the SQL text rather than bound, so it must name a table
        // that has a PlayerUUID column.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE PlayerUUID = ?")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        }
    }

    public static void removeIgnoreData(String table, UUID playerUUID, UUID targetUUID) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE PlayerUUID = ? AND TargetUUID = ?")) {
            ps.setString(1, playerUUID.toString());
            ps.setString(2, targetUUID.toString());
            ps.executeUpdate();
        }
    }

    public static void removeMutedData(String table, String serverName) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE ServerName = ?")) {
            ps.setString(1, serverName);
            ps.executeUpdate();
        }
    }

    /**
     * Returns the named column from the first matching row, or "" when the player has no row.
     */
    public static String getData(String table, UUID uuid, String column) throws SQLException {
        // Both column and table are placed into the SQL text; only the UUID is bound as a
        // parameter.
        try (PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM " + table + " WHERE PlayerUUID = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            String data = "";
            // Only the first matching row is read; any further rows are ignored.
            if (rs.next())
                data = rs.getString(column);
            return data;
        }
    }

    public static boolean getMsgToggleData(UUID uuid) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT Toggled FROM msgtoggle WHERE PlayerUUID = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            // Defaults to true, so a player with no row receives messages; if several rows exist,
            // the last one read decides.
            boolean data = true;
            while (rs.next()) {
                data = rs.getBoolean("Toggled");
            }
            return data;
        }
    }

    /**
     * The reasons come back in whatever order the database returns them, because the query has no
     * ORDER BY.
     */
    public static ArrayList<String> getReportsData(UUID uuid) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT Reason FROM reports WHERE PlayerUUID = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            ArrayList<String> data = new ArrayList<>();
            while (rs.next()) {
                data.add(rs.getString("Reason"));
            }
            return data;
        }
    }

    public static boolean getIgnoreData(UUID playerUUID, UUID targetUUID) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT TargetUUID FROM ignored WHERE PlayerUUID = ? AND TargetUUID = ?")) {
            ps.setString(1, playerUUID.toString());
            ps.setString(2, targetUUID.toString());
            ResultSet rs = ps.executeQuery();
            boolean data = false;
            // True as soon as one row exists for the exact pair; the order matters, so (A, B) says
            // A ignores B, not the other way round.
            if (rs.next()) {
                data = true;
            }
            return data;
        }
    }

    public static long getPlaytimeData(UUID uuid, String column) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM playtime WHERE PlayerUUID = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            // A player with no row reads as 0.
            long data = 0;
            if (rs.next())
                data = rs.getLong(column);
            return data;
        }
    }

    public static boolean getMuted(String serverName) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT Toggled FROM mutedServers WHERE ServerName = ?")) {
            ps.setString(1, serverName);
            ResultSet rs = ps.executeQuery();
            // A server with no row reads as not muted; with several rows, the last Toggled value
            // read wins.
            boolean data = false;
            while (rs.next()) {
                data = rs.getBoolean("Toggled");
            }
            return data;
        }
    }

    public static boolean getMutedExists(String serverName) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT Toggled FROM mutedServers WHERE ServerName = ?")) {
            ps.setString(1, serverName);
            ResultSet rs = ps.executeQuery();
            boolean exists = false;
            // True for any row, whatever its Toggled value.
            while (rs.next()) {
                exists = true;
            }
            return exists;
        }
    }
}
