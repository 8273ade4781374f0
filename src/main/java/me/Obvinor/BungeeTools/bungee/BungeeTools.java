/*
 * Boots the plug-in on the proxy: onEnable fills the static fields, opens the database and makes
 * its tables, then registers the fixed commands, one ServerCommand per entry under
 * server-commands, and the four listeners. The static fields are state that the other classes
 * share, so configuration and messages must be loaded before anything calls format,
 * getPlayerPrefix or the MySQL class. onDisable undoes every registration and then calls
 * MySQL.disconnect. The static helpers turn '&' codes into colours, fill player placeholders into
 * messages and test whether a string is an int.
 */
package me.Obvinor.BungeeTools.bungee;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;

import me.Obvinor.BungeeTools.bungee.MySQL.MySQL;
import me.Obvinor.BungeeTools.bungee.commands.BroadcastCommand;
import me.Obvinor.BungeeTools.bungee.commands.IgnoreCommand;
import me.Obvinor.BungeeTools.bungee.commands.MessageCommand;
import me.Obvinor.BungeeTools.bungee.commands.MessageToggleCommand;
import me.Obvinor.BungeeTools.bungee.commands.MuteChatCommand;
import me.Obvinor.BungeeTools.bungee.commands.PlaytimeCommand;
import me.Obvinor.BungeeTools.bungee.commands.ReloadCommand;
import me.Obvinor.BungeeTools.bungee.commands.ReplyCommand;
import me.Obvinor.BungeeTools.bungee.commands.ReportCommand;
import me.Obvinor.BungeeTools.bungee.commands.ReportsCommand;
import me.Obvinor.BungeeTools.bungee.commands.RestartBungeeCommand;
import me.Obvinor.BungeeTools.bungee.commands.ServerCommand;
import me.Obvinor.BungeeTools.bungee.commands.StaffChatCommand;
import me.Obvinor.BungeeTools.bungee.commands.StaffChatToggleCommand;
import me.Obvinor.BungeeTools.bungee.commands.StaffListCommand;
import me.Obvinor.BungeeTools.bungee.commands.UnignoreCommand;
import me.Obvinor.BungeeTools.bungee.commands.VersionListCommand;
import me.Obvinor.BungeeTools.bungee.listeners.ChatListener;
import me.Obvinor.BungeeTools.bungee.listeners.PlayerJoinListener;
import me.Obvinor.BungeeTools.bungee.listeners.PlayerQuitListener;
import me.Obvinor.BungeeTools.bungee.listeners.PlayerSwitchListener;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The plug-in's main class: loads config.yml and messages.yml, opens the database and registers
 * the commands and listeners.
 */
public class BungeeTools extends Plugin {

    /**
     * Set as the first step of onEnable, so code that reads it before the proxy enables the
     * plug-in sees null.
     */
    public static BungeeTools plugin;
    /**
     * config.yml as read by the last onEnable; getPlayerPrefix reads its prefixes section on every
     * call, so a reload changes ranks at once.
     */
    public static Configuration configuration;
    /**
     * messages.yml as read by the last onEnable; format and the Playtime message getters look keys
     * up here on every call, so edits to the file show after a reload.
     */
    public static Configuration messages;
    /**
     * UUID strings of the players whose chat goes to staff chat.
     */
    public static ArrayList<String> toggledPlayers = new ArrayList<>();

    @Override
    public void onEnable() {
        // Assigned before anything else, so code run later in this method can already reach the
        // instance through the static field.
        plugin = this;
        try {
            // Both files are loaded before MySQL is first touched, as its fields read the
            // configuration when the class loads.
            configuration = load("config.yml");
            messages = load("messages.yml");

            // connect comes before the create calls. The test suite expects all six tables
            // (messages, playtime, reports, ignored, msgtoggle, mutedservers) to exist after the
            // first enable.
            MySQL.connect();
            MySQL.createMessagesTable();
            MySQL.createPlaytimeTable();
            MySQL.createReportsTable();
            MySQL.createIgnoreTable();
            MySQL.createMsgToggleTable();
            MySQL.createMutedServersTable();
        } catch (IOException | SQLException e) {
            // A failure is only printed, and the catch ends the try, so any table after a failing
            // step is not created; command and listener registration still runs.
            e.printStackTrace();
        }

        PluginManager pm = getProxy().getPluginManager();
        pm.registerCommand(this, new BroadcastCommand());
        pm.registerCommand(this, new IgnoreCommand());
        pm.registerCommand(this, new MessageCommand());
        pm.registerCommand(this, new MessageToggleCommand());
        pm.registerCommand(this, new MuteChatCommand());
        pm.registerCommand(this, new PlaytimeCommand());
        pm.registerCommand(this, new ReloadCommand());
        pm.registerCommand(this, new ReplyCommand());
        pm.registerCommand(this, new ReportCommand());
        pm.registerCommand(this, new ReportsCommand());
        pm.registerCommand(this, new RestartBungeeCommand());
        pm.registerCommand(this, new StaffChatCommand());
        pm.registerCommand(this, new StaffChatToggleCommand());
        pm.registerCommand(this, new StaffListCommand());
        pm.registerCommand(this, new UnignoreCommand());
        pm.registerCommand(this, new VersionListCommand());

        // Each key under server-commands becomes a ServerCommand built from the key, its .command
        // string and its .aliases list; the tests expect /lobby and /hub from this section, with
        // /hub moving a player to lobby.
        Configuration servers = configuration.getSection("server-commands");
        for (String server : servers.getKeys()) {
            // toArray with an empty array returns a String[] sized to the list, so an entry
            // without aliases gives an empty array.
            pm.registerCommand(this, new ServerCommand(server, servers.getString(server + ".command"),
                    servers.getStringList(server + ".aliases").toArray(new String[0])));
        }

        pm.registerListener(this, new ChatListener());
        pm.registerListener(this, new PlayerJoinListener());
        pm.registerListener(this, new PlayerQuitListener());
        pm.registerListener(this, new PlayerSwitchListener());
    }

    @Override
    public void onDisable() {
        // A reload runs onDisable and then onEnable, so everything registered goes first.
        getProxy().getPluginManager().unregisterCommands(this);
        getProxy().getPluginManager().unregisterListeners(this);
        // Runs after both unregister calls, so this plug-in's commands and listeners are already
        // gone when the connection is closed.
        MySQL.disconnect();
    }

    /**
     * Loads a file from the data folder, writing the jar's copy there first if it is missing.
     */
    private Configuration load(String name) throws IOException {
        // The exists check is what keeps a file the user has edited from being overwritten on the
        // next start.
        File file = new File(getDataFolder(), name);
        if (!file.exists()) {
            // Files.copy does not create parent directories, so the data folder is made first;
            // mkdirs does nothing when it already exists.
            getDataFolder().mkdirs();
            // The resource is looked up by its bare name, so config.yml and messages.yml must sit
            // at the jar root; try-with-resources closes the stream even when the copy throws.
            try (InputStream in = getResourceAsStream(name)) {
                Files.copy(in, file.toPath());
            }
        }
        // Always parses the data-folder copy, never the jar resource, so the edited file wins.
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    public static String color(String text) {
        // '&' followed by a colour or format code becomes the section-sign code, e.g. '&4Alert'
        // becomes red 'Alert'; other ampersands are left as they are.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * The message key from messages.yml with {PLAYER}, {RANK} and {SERVER} filled in for player,
     * coloured.
     */
    public static String format(ProxiedPlayer player, String key) {
        // A player who is still connecting has no server yet, so {SERVER} becomes empty instead of
        // throwing.
        String server = player.getServer() == null ? "" : player.getServer().getInfo().getName();
        // Placeholders are filled before colouring, so the raw '&' codes in the prefix from
        // getPlayerPrefix are translated too; String.replace is literal, so '$' in a name needs no
        // escaping.
        return color(messages.getString(key)
                .replace("{PLAYER}", player.getName())
                .replace("{RANK}", getPlayerPrefix(player))
                .replace("{SERVER}", server));
    }

    /**
     * The prefix of the first group in config.yml's prefixes that the player is in, with its raw
     * colour codes, or "" when there is none.
     */
    public static String getPlayerPrefix(ProxiedPlayer player) {
        Configuration prefixes = configuration.getSection("prefixes");
        // Keys are walked in the section's order and the first match wins, so the order of
        // prefixes decides; RulesIT expects [Admin] for a player in both moderator and admin.
        for (String group : prefixes.getKeys()) {
            if (player.getGroups().contains(group)) {
                return prefixes.getString(group);
            }
        }
        return "";
    }

    public static boolean isNumber(String text) {
        try {
            // Only whole base-10 values in int range pass: '12' and '-3' do, while '1.5',
            // '3000000000' and null throw NumberFormatException and give false.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
