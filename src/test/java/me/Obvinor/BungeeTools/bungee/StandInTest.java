/*
 * Builds the shared fixtures once per JVM in a static initializer: it wipes the previous proxy
 * folder, copies the jar named by the plugin.jar system property into plugins, starts StandInProxy
 * with lobby and survival, and opens its own JDBC connection for checks. Tests work through join,
 * type and sql; before each test muted servers are cleared, and after it every online player
 * quits. A setup failure is rethrown as ExceptionInInitializerError, so the test classes fail to
 * load instead of running against a half-built proxy.
 */
package me.Obvinor.BungeeTools.bungee;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.mysql.cj.jdbc.JdbcConnection;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.StandInPlayer;
import stubs.StandInProxy;

/**
 * Runs the jobs on one stand-in proxy for the whole run, which loads the plug-in from the built jar
 * on a first start. Players are joined by each test and quit after it.
 */
abstract class StandInTest {

    static final File PLUGINS = new File("target/it-proxy/plugins");
    static final StandInProxy proxy;
    static final Connection db;

    static {
        try {
            // Sorting in reverse visits children before their directories, so each directory is
            // already empty when it is deleted; this makes the plug-in write its YAML files anew.
            if (PLUGINS.getParentFile().exists()) {
                try (Stream<Path> files = Files.walk(PLUGINS.getParentFile().toPath())) {
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            PLUGINS.mkdirs();
            Files.copy(Path.of(System.getProperty("plugin.jar")), PLUGINS.toPath().resolve("BungeeTools.jar"), StandardCopyOption.REPLACE_EXISTING);
            proxy = StandInProxy.start(PLUGINS, "lobby", "survival");
            // A connection separate from the plug-in's, so test queries do not show up in
            // openStatements.
            db = DriverManager.getConnection("jdbc:mysql://localhost:3306/bungeetools?useSSL=false", "root", "");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @BeforeEach
    void unmuteServers() throws SQLException {
        // Muted servers are kept in a table that join does not clear, so they are reset before
        // every test.
        sql("DELETE FROM mutedServers WHERE ServerName IN ('lobby', 'survival')");
    }

    @AfterEach
    void quitAll() throws Exception {
        // Quitting through handle runs the plug-in's quit handling, e.g. the playtime write that
        // the playtime test reads.
        for (ProxiedPlayer player : proxy.getPlayers()) {
            proxy.handle("quit " + player.getName());
        }
    }

    /**
     * Joins a player (NAME PROTOCOL SERVER GROUPS PERMISSIONS) with no stored rows, and returns
     * what it receives.
     */
    static List<String> join(String line) throws Exception {
        String name = line.split(" ")[0];
        // mutedServers is not in this list, as its rows are keyed by server name, not by player.
        for (String table : List.of("messages", "playtime", "reports", "ignored", "msgtoggle")) {
            sql("DELETE FROM " + table + " WHERE PlayerUUID = ?", uuid(name));
        }
        proxy.handle("join " + line);
        // The list keeps filling as the player receives lines, so tests read it after typing; a
        // later rejoin gets a new list.
        return proxy.player(name).received;
    }

    /** The player types each text. */
    static void type(String name, String... texts) throws Exception {
        for (String text : texts) {
            proxy.handle(name + " " + text);
        }
    }

    static String uuid(String name) {
        // offlineUuid gives the same UUID for a name on every join, so rows can be found after the
        // player has quit.
        return StandInPlayer.offlineUuid(name).toString();
    }

    /** Runs a statement; for a query, the first column of each row. */
    static List<String> sql(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Every parameter is bound as a string, e.g. 90061000 becomes '90061000', and
                // MySQL converts it for numeric columns.
                ps.setString(i + 1, params[i].toString());
            }
            List<String> rows = new ArrayList<>();
            // execute returns true only when the statement produced a result set, so inserts,
            // updates and deletes give an empty list.
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) rows.add(rs.getString(1));
            }
            return rows;
        }
    }

    /** The statements left open on the plug-in's shared database connection. */
    static int openStatements() throws Exception {
        // Goes through the class loader that loaded the plug-in, so the field read is the same
        // static con that the plug-in uses; unwrap exposes the driver's count of active
        // statements.
        ClassLoader plugin = proxy.getPluginManager().getPlugin("BungeeTools").getClass().getClassLoader();
        Connection con = (Connection) plugin.loadClass("me.Obvinor.BungeeTools.bungee.MySQL.MySQL").getField("con").get(null);
        return con.unwrap(JdbcConnection.class).getActiveStatementCount();
    }

    static void assertGot(List<String> received, String... lines) {
        assertTrue(received.containsAll(List.of(lines)), () -> "received " + received);
    }

    /** Waits up to five seconds for a line a scheduled task sends. */
    static void awaitGot(List<String> received, String line) throws InterruptedException {
        // 50 tries of 100 ms each give the five seconds.
        for (int i = 0; i < 50 && !received.contains(line); i++) Thread.sleep(100);
        assertGot(received, line);
    }
}
