/*
 * Schedules a proxy shutdown with a countdown, behind a click-to-confirm step. A call with no
 * arguments or just a number only sends the restart-confirm text as a clickable component that
 * runs /rb <seconds> confirm, defaulting to 60 seconds. The confirm form sets the restart flag and
 * broadcasts the restart-broadcast lines. It then schedules warnings 10, 5, 4, 3, 2 and 1 seconds
 * before the end, and finally dispatches the end command from the console. Once set, the restart
 * flag makes execute refuse every later call.
 */
package me.Obvinor.BungeeTools.bungee.commands;

import java.util.concurrent.TimeUnit;

import me.Obvinor.BungeeTools.bungee.BungeeTools;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

    public class RestartBungeeCommand extends Command {

        public RestartBungeeCommand() {
            // Registered as /restartbungee with alias rb for holders of bungeetools.restart; the
            // confirmation click relies on the rb alias.
            super("restartbungee",
                    "bungeetools.restart",
                    "rb");
        }

        /**
         * Set only when a countdown is confirmed; nothing in this class resets it, so after one
         * confirmation this instance refuses further restarts.
         */
        public boolean restart = false;

        @Override
        public void execute(CommandSender sender, String[] args) {

            if (restart) {
                sender.sendMessage(BungeeTools.color("&cThe server is already going to restart!"));
                return;
            }


            // With no arguments the confirmation offers the 60-second default; clicking it sends
            // the command back with a seconds value and confirm.
            if (args.length == 0) {
                TextComponent mainComponent = new TextComponent(BungeeTools.color(BungeeTools.messages.getString("restart-confirm")));
                mainComponent.setHoverEvent( new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Click here!").create() ));
                mainComponent.setClickEvent( new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rb 60 confirm") );
                sender.sendMessage(mainComponent);
            } else if (args.length == 1) {
                // The argument is screened with BungeeTools.isNumber before Integer.parseInt; a
                // rejected value gets the usage line and nothing is scheduled.
                if (!BungeeTools.isNumber(args[0])) {
                    sender.sendMessage(BungeeTools.color("&cUsage: /restartbungee [seconds]"));
                    return;
                }

                int seconds = Integer.parseInt(args[0]);
                TextComponent mainComponent = new TextComponent(BungeeTools.color(BungeeTools.messages.getString("restart-confirm")));
                mainComponent.setHoverEvent( new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Click here!").create() ));
                mainComponent.setClickEvent( new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rb " + seconds + " confirm") );
                sender.sendMessage(mainComponent);
            } else {
                // Two or more arguments only act when the second is confirm; any arguments after
                // it are ignored.
                if (args[1].equalsIgnoreCase("confirm")) {
                    if (!BungeeTools.isNumber(args[0])) {
                        sender.sendMessage(BungeeTools.color("&cUsage: /restartbungee [seconds]"));
                        return;
                    }
                    // The flag is raised before scheduling, so a second confirm during the
                    // countdown is turned away at the top of execute.
                    restart = true;
                    int seconds = Integer.parseInt(args[0]);
                    for (String msg : BungeeTools.messages.getStringList("restart-broadcast")) {
                        // Each broadcast line is coloured first, then its server name, server
                        // address and seconds placeholders are filled from the configuration.
                        ProxyServer.getInstance().broadcast(BungeeTools.color(msg).replaceAll("\\{SERVER_NAME}", BungeeTools.configuration.getString("server-name")).replaceAll("\\{SERVER_IP}", BungeeTools.configuration.getString("server-ip")).replaceAll("\\{SECONDS}", String.valueOf(seconds)));
                    }
                    // Each delay counts from the moment of confirmation, so for 60 seconds the
                    // warnings arrive at 50, 55, 56, 57, 58 and 59 seconds and the end command at
                    // 60.
                    ProxyServer.getInstance().getScheduler().schedule(BungeeTools.plugin, () -> {
                        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                            p.sendMessage(BungeeTools.color("&c" + BungeeTools.configuration.getString("server-name") + " is restarting in 10 seconds!"));
                        }
                    }, seconds-10, TimeUnit.SECONDS);
                    ProxyServer.getInstance().getScheduler().schedule(BungeeTools.plugin, () -> {
                        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                            p.sendMessage(BungeeTools.color("&c" + BungeeTools.configuration.getString("server-name") + " is restarting in 5 seconds!"));
                        }
                    }, seconds-5, TimeUnit.SECONDS);
                    ProxyServer.getInstance().getScheduler().schedule(BungeeTools.plugin, () -> {
                        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                            p.sendMessage(BungeeTools.color("&c" + BungeeTools.configuration.getString("server-name") + " is restarting in 4 seconds!"));
                        }
                    }, seconds-4, TimeUnit.SECONDS);
                    ProxyServer.getInstance().getScheduler().schedule(BungeeTools.plugin, () -> {
                        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                            p.sendMessage(BungeeTools.color("&c" + BungeeTools.configuration.getString("server-name") + " is restarting in 3 seconds!"));
                        }
                    }, seconds-3, TimeUnit.SECONDS);
                    ProxyServer.getInstance().getScheduler().schedule(BungeeTools.plugin, () -> {
                        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                            p.sendMessage(BungeeTools.color("&c" + BungeeTools.configuration.getString("server-name") + " is restarting in 2 seconds!"));
                        }
                    }, seconds-2, TimeUnit.SECONDS);
                    ProxyServer.getInstance().getScheduler().schedule(BungeeTools.plugin, () -> {
                        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                            p.sendMessage(BungeeTools.color("&c" + BungeeTools.configuration.getString("server-name") + " is restarting in 1 seconds!"));
                        }
                    }, seconds-1, TimeUnit.SECONDS);
                    // The end command is dispatched as the console rather than as the confirming
                    // sender, at exactly the chosen number of seconds.
                    ProxyServer.getInstance().getScheduler().schedule(BungeeTools.plugin, () -> ProxyServer.getInstance().getPluginManager().dispatchCommand(ProxyServer.getInstance().getConsole(), "end"), seconds, TimeUnit.SECONDS);
                } else {
                    sender.sendMessage(BungeeTools.color("&cUsage: /restartbungee [seconds]"));
                }
            }
        }

    }
