/*
 * A stand-in for the BungeeCord proxy, which is not served. It loads every jar in its plugins
 * folder with the API's own PluginManager, as a real proxy does, and takes typed lines in place of
 * Minecraft clients (see handle). It does the host's part that the plug-ins and PluginManager call;
 * every other member throws UnsupportedOperationException.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final File pluginsFolder;
    private final Map<String, Backend> servers = new LinkedHashMap<>();
    /** Online players by lower-case name. */
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    public final Receiver console = new Receiver("CONSOLE") {
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private final CommandSender consoleView = as(CommandSender.class, console);
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /** Runs each task once after its delay; a delay of 0 or less runs it at once. */
    private final TaskScheduler scheduler = as(TaskScheduler.class, new Object() {
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            // Every task runs on this one thread, so a long task holds up the rest, where
            // BungeeCord runs each task on its own thread from a pool.
            executor.schedule(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "Task of " + owner.getDescription().getName() + " failed", t);
                }
            }, Math.max(delay, 0), unit);
            // Returns null, where BungeeCord returns the ScheduledTask through which a plug-in can
            // cancel the task.
            return null;
        }
    });
    private final ProxyConfig config = as(ProxyConfig.class, new Object() {
        // Always false, where BungeeCord takes this from the log_commands setting in its
        // config.yml.
        public boolean isLogCommands() {
            return false;
        }
    });
    public final ProfileService profiles = new ProfileService();
    /** Counted down once the `end` command has disabled the plug-ins. */
    public final CountDownLatch stopped = new CountDownLatch(1);

    private StandInProxy(File pluginsFolder, String... serverNames) {
        this.pluginsFolder = pluginsFolder;
        for (String name : serverNames) {
            servers.put(name, new Backend(name));
        }
        // This end command ignores its arguments, where BungeeCord's end passes them to stop as
        // the reason players are kicked with.
        pluginManager.registerCommand(null, new Command("end", "bungeecord.command.end") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                stop();
            }
        });
    }

    /**
     * Starts the profile service, then loads and enables the plug-ins in pluginsFolder.
     */
    public static StandInProxy start(File pluginsFolder, String... serverNames) throws IOException {
        StandInProxy proxy = new StandInProxy(pluginsFolder, serverNames);
        ProxyServer.setInstance(proxy);
        System.setProperty("bungeetools.profile-api", proxy.profiles.start());
        pluginsFolder.mkdirs();
        proxy.pluginManager.detectPlugins(pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        return proxy;
    }

    /**
     * Runs one typed line:
     * join NAME PROTOCOL SERVER GROUPS PERMISSIONS (comma-separated lists, - for none),
     * NAME TEXT, tab NAME TEXT, switch NAME SERVER, quit NAME, console COMMAND, sleep SECONDS.
     */
    public void handle(String line) throws InterruptedException {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                String[] w = rest.split(" ");
                join(w[0], Integer.parseInt(w[1]), w[2], list(w[3]), list(w[4]));
            }
            case "tab" -> {
                String[] w = rest.split(" ", 2);
                System.out.println("[" + w[0] + "] tab: " + tab(w[0], w[1]));
            }
            case "switch" -> {
                String[] w = rest.split(" ");
                player(w[0]).connect(getServerInfo(w[1]));
            }
            case "quit" -> {
                StandInPlayer player = player(rest);
                players.remove(rest.toLowerCase(Locale.ROOT));
                pluginManager.callEvent(new PlayerDisconnectEvent(player.view));
            }
            case "console" -> {
                if (!pluginManager.dispatchCommand(consoleView, rest)) {
                    System.out.println("Unknown command: " + rest);
                }
            }
            case "sleep" -> Thread.sleep((long) (Double.parseDouble(rest) * 1000));
            default -> chat(player(words[0]), rest);
        }
    }

    private static List<String> list(String commaSeparated) {
        return commaSeparated.equals("-") ? List.of() : List.of(commaSeparated.split(","));
    }

    private void join(String name, int protocol, String server, List<String> groups, List<String> permissions) {
        StandInPlayer player = new StandInPlayer(this, name, protocol, groups, permissions);
        players.put(name.toLowerCase(Locale.ROOT), player);
        profiles.add(name, player.getUniqueId());
        pluginManager.callEvent(new PostLoginEvent(player.view, getServerInfo(server), (result, error) -> { }));
        player.connect(getServerInfo(server));
    }

    /**
     * The player types text: ChatEvent first; then a command is dispatched, and other text (or a
     * command the proxy does not know) reaches the player's server.
     */
    private void chat(StandInPlayer player, String text) {
        Server server = player.getServer();
        if (pluginManager.callEvent(new ChatEvent(player.view, server, text)).isCancelled()) return;
        if (text.startsWith("/") && pluginManager.dispatchCommand(player.view, text.substring(1))) return;
        servers.get(server.getInfo().getName()).receive(player.getName() + ": " + text);
    }

    /**
     * The suggestions for text typed by the player, as the proxy asks PluginManager for them.
     */
    public List<String> tab(String name, String text) {
        List<String> results = new ArrayList<>();
        // No TabCompleteEvent is fired, unlike BungeeCord, so plug-in listeners for it neither see
        // nor change these suggestions.
        pluginManager.dispatchCommand(player(name).view, text.startsWith("/") ? text.substring(1) : text, results);
        return results;
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public Backend backend(String name) {
        return servers.get(name);
    }

    /**
     * A view of impl as the interface type: each call goes to impl's public method of the same
     * name and parameters, and a member impl does not have throws UnsupportedOperationException.
     */
    static <T> T as(Class<T> type, Object impl) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (view, method, args) -> {
            if (method.getName().equals("equals") && method.getParameterCount() == 1) return view == args[0];
            Method target;
            try {
                target = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
            target.setAccessible(true);
            try {
                return target.invoke(impl, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    /**
     * Anything that receives messages: it keeps them and prints them as [name] text, colour codes
     * stripped; a component with a click event also shows its command.
     */
    public static class Receiver {
        final String name;
        public final List<String> received = new CopyOnWriteArrayList<>();

        Receiver(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void sendMessage(String message) {
            receive(ChatColor.stripColor(message));
        }

        public void sendMessage(BaseComponent message) {
            ClickEvent click = message.getClickEvent();
            receive(ChatColor.stripColor(message.toLegacyText()) + (click == null ? "" : " [click: " + click.getValue() + "]"));
        }

        void receive(String text) {
            received.add(text);
            System.out.println("[" + name + "] " + text);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A backend server: its ServerInfo, and the connection a player has to it. Chat that reaches
     * it is printed as SERVER <- NAME: TEXT.
     */
    public static class Backend {
        final String name;
        final ServerInfo info = as(ServerInfo.class, this);
        final Server connection = as(Server.class, this);
        public final List<String> received = new CopyOnWriteArrayList<>();

        Backend(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public ServerInfo getInfo() {
            return info;
        }

        void receive(String text) {
            received.add(text);
            System.out.println(name + " <- " + text);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = start(new File("plugins"), args);
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    try {
                        proxy.handle(line);
                    } catch (Exception e) {
                        System.out.println("Error: " + e);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (proxy.stopped.getCount() > 0) proxy.stop();
        });
        input.setDaemon(true);
        input.start();
        proxy.stopped.await();
        System.exit(0);
    }

    /** Disables the plug-ins; main then ends the process. */
    @Override
    public void stop() {
        // Unlike BungeeCord's stop, players are not kicked and the plug-ins' tasks are not
        // cancelled; only onDisable runs.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        System.out.println("Proxy stopped");
        stopped.countDown();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission is known here, and args are ignored; BungeeCord looks every key up in
        // its messages file and formats args into it.
        if (!name.equals("no_permission")) throw new UnsupportedOperationException(name);
        return ChatColor.RED + "You do not have permission to execute this command!";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values().stream().map(player -> player.view).toList();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player == null ? null : player.view;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).map(player -> player.view).findFirst().orElse(null);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        Backend server = servers.get(name);
        return server == null ? null : server.info;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return consoleView;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void broadcast(String message) {
        for (StandInPlayer player : players.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, where BungeeCord reads this list from the disabled_commands setting of its
        // config.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
