/*
 * Drives the plug-in end to end through StandInProxy: each test joins players from a line of name,
 * protocol number, server, groups and permissions, types commands or chat as them, and then checks
 * the lines that players, the console or a backend received, along with the rows left in the
 * database. StandInTest resets each player's rows on join and quits everyone after each test, but
 * the proxy and the loaded plug-in are shared by all tests, so no test may rely on running order.
 * The expected lines carry no colour codes, so a check matches only the text of a message.
 */
package me.Obvinor.BungeeTools.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * One test a job of ../shared/JOBS.md, typed on the stand-in proxy as a player would.
 */
class JobsIT extends StandInTest {

    /**
     * Checks what the first start in StandInTest's static block left behind: both YAML files in
     * the data folder, every table, and every command, including lobby and hub from
     * server-commands. Table names are lower-cased first, as the tables may be reported in the
     * case they were created with, e.g. mutedServers.
     */
    @Test
    void startWritesFilesCreatesTablesAndRegisters() throws Exception {
        File folder = new File(PLUGINS, "BungeeTools");
        assertTrue(new File(folder, "config.yml").isFile());
        assertTrue(new File(folder, "messages.yml").isFile());
        assertTrue(sql("SHOW TABLES").stream().map(String::toLowerCase).toList()
                .containsAll(List.of("messages", "playtime", "reports", "ignored", "msgtoggle", "mutedservers")));
        List<String> commands = proxy.getPluginManager().getCommands().stream().map(Map.Entry::getKey).toList();
        assertTrue(commands.containsAll(List.of("broadcast", "ignore", "message", "msgtoggle", "mutechat", "playtime",
                "bungeetools", "reply", "report", "reports", "restartbungee", "staffchat", "staffchattoggle",
                "stafflist", "unignore", "versionlist", "lobby", "hub")), commands::toString);
    }

    /**
     * /alert is an alias of broadcast, and /a with no text must produce the usage line. The alert
     * reaches every player on every server and the console, including Bob, who has no permission.
     */
    @Test
    void broadcast() throws Exception {
        List<String> alice = join("Alice 47 lobby - bungeetools.broadcast");
        List<String> bob = join("Bob 47 survival - -");
        type("Alice", "/alert hello all", "/a");
        assertGot(alice, "[Alert] hello all", "Usage: /alert <message>");
        assertGot(bob, "[Alert] hello all");
        assertGot(proxy.console.received, "[Alert] hello all");
    }

    /**
     * The rank prefix appears only on the receiving side, /tell to an offline name is refused, and
     * each message records the other side as the partner in the messages table.
     */
    @Test
    void privateMessage() throws Exception {
        List<String> alice = join("Alice 47 lobby admin -");
        List<String> bob = join("Bob 47 survival - -");
        int statements = openStatements();
        type("Alice", "/msg Bob hi there", "/tell Nobody hi");
        proxy.handle("console msg Bob from console");
        // Equal counts before and after mean that every statement the three sends opened on the
        // plug-in's connection was closed again.
        assertEquals(statements, openStatements());
        assertGot(alice, "[me -> Bob] hi there", "That player is not online!");
        assertGot(bob, "[[Admin] Alice -> me] hi there", "[CONSOLE -> me] from console");
        assertEquals(List.of("Bob"), sql("SELECT TargetName FROM messages WHERE PlayerUUID = ?", uuid("Alice")));
        assertEquals(List.of("Alice"), sql("SELECT TargetName FROM messages WHERE PlayerUUID = ?", uuid("Bob")));
    }

    /**
     * Bob's first /r comes before anyone has written to him, so it must be refused; after Alice
     * writes, /reply reaches her, and once she quits, the next /r gets the offline notice.
     */
    @Test
    void reply() throws Exception {
        List<String> alice = join("Alice 47 lobby - -");
        List<String> bob = join("Bob 47 lobby - -");
        type("Bob", "/r anyone?");
        type("Alice", "/msg Bob hi");
        type("Bob", "/reply hello back");
        assertGot(alice, "[Bob -> me] hello back");
        proxy.handle("quit Alice");
        type("Bob", "/r still there?");
        assertGot(bob, "There's nobody that you can reply to!", "[me -> Alice] hello back", "Alice went offline!");
    }

    /**
     * The first /msgtoggle stores Toggled 0, and the second deletes the row instead of writing 1,
     * so the absence of a row means messages are on. The explicit off and on arguments end in the
     * same state, and while Bob's messages are off, Alice's message is refused and never
     * delivered.
     */
    @Test
    void messageToggle() throws Exception {
        List<String> alice = join("Alice 47 lobby - -");
        List<String> bob = join("Bob 47 lobby - -");
        type("Bob", "/msgtoggle");
        assertEquals(List.of("0"), sql("SELECT Toggled FROM msgtoggle WHERE PlayerUUID = ?", uuid("Bob")));
        type("Alice", "/msg Bob hi");
        type("Bob", "/msgtoggle");
        assertEquals(List.of(), sql("SELECT Toggled FROM msgtoggle WHERE PlayerUUID = ?", uuid("Bob")));
        type("Bob", "/msgtoggle off", "/msgtoggle on");
        assertEquals(List.of(), sql("SELECT Toggled FROM msgtoggle WHERE PlayerUUID = ?", uuid("Bob")));
        assertGot(alice, "That player has messages turned off!");
        assertGot(bob, "You will no longer receive any messages!", "You will now receive messages!");
        assertFalse(bob.contains("[Alice -> me] hi"));
    }

    /**
     * Carol quits before she is ignored, so she must be found while offline, and the reply echoes
     * the name as typed ('carol'). ORDER BY TargetUUID = ? puts the false row (Bob) before the
     * true one (Carol), which fixes the expected order without depending on the UUID values.
     */
    @Test
    void ignoreAndUnignore() throws Exception {
        List<String> alice = join("Alice 47 lobby - -");
        join("Bob 47 lobby - -");
        join("Carol 47 lobby - -");
        proxy.handle("quit Carol");
        int statements = openStatements();
        type("Alice", "/ignore Bob", "/ignore carol", "/ignore Nobody");
        assertEquals(statements, openStatements());
        assertEquals(List.of(uuid("Bob"), uuid("Carol")),
                sql("SELECT TargetUUID FROM ignored WHERE PlayerUUID = ? ORDER BY TargetUUID = ?", uuid("Alice"), uuid("Carol")));
        type("Alice", "/unignore Bob", "/unignore Carol", "/unignore Nobody");
        assertEquals(List.of(), sql("SELECT TargetUUID FROM ignored WHERE PlayerUUID = ?", uuid("Alice")));
        assertGot(alice, "You are now ignoring Bob!", "You are now ignoring carol!", "That is not a valid player!",
                "You are not ignoring Bob anymore!", "You are not ignoring Carol anymore!");
    }

    /**
     * Staff chat reaches permission holders on every server, with the sender's rank and server
     * filled in. Bob, who lacks the permission, gets only the denial and no [Staff] line, and '$5'
     * must come through as typed.
     */
    @Test
    void staffChat() throws Exception {
        List<String> alice = join("Alice 47 lobby admin bungeetools.staffchat");
        List<String> dave = join("Dave 47 survival - bungeetools.staffchat");
        List<String> bob = join("Bob 47 lobby - -");
        type("Alice", "/sc costs $5");
        type("Bob", "/staffchat let me in");
        assertGot(alice, "[Staff] [Admin] Alice (lobby): costs $5");
        assertGot(dave, "[Staff] [Admin] Alice (lobby): costs $5");
        assertGot(bob, "You do not have permission to execute this command!");
        assertFalse(bob.stream().anyMatch(line -> line.startsWith("[Staff]")));
    }

    /**
     * The backend log is cleared first so only this test's chat counts. With the toggle on, plain
     * chat goes to staff chat; after it is toggled off, chat reaches the lobby backend again,
     * while '#' with or without a following space still goes to staff chat.
     */
    @Test
    void staffChatToggleAndShortcuts() throws Exception {
        List<String> alice = join("Alice 47 lobby - bungeetools.staffchat");
        proxy.backend("lobby").received.clear();
        type("Alice", "/sctoggle on", "secret one", "/sctoggle", "public one", "#secret two", "# secret three");
        assertGot(alice, "Toggled on StaffChat", "[Staff] Alice (lobby): secret one", "Toggled off StaffChat",
                "[Staff] Alice (lobby): secret two", "[Staff] Alice (lobby): secret three");
        assertEquals(List.of("Alice: public one"), proxy.backend("lobby").received.stream()
                .filter(line -> line.startsWith("Alice:")).toList());
    }

    /**
     * A mute covers only the server of the player who set it: Bob on lobby is blocked and told so,
     * Mod still reaches the backend, and Eve on survival is neither blocked nor notified. /mc and
     * /mutechat flip the same state, and staff are told about both mute and unmute with the server
     * name.
     */
    @Test
    void muteChat() throws Exception {
        List<String> mod = join("Mod 47 lobby - bungeetools.mutechat,bungeetools.staff,bungeetools.staffchat");
        List<String> bob = join("Bob 47 lobby - -");
        List<String> eve = join("Eve 47 survival - -");
        type("Mod", "/mc");
        type("Bob", "anyone?");
        type("Mod", "staff may talk");
        type("Eve", "survival is open");
        type("Mod", "/mutechat");
        type("Bob", "thanks");
        assertGot(bob, "The chat has been muted by Mod", "The chat is currently muted!", "The chat has been unmuted by Mod");
        assertGot(mod, "[BungeeTools] Mod muted the chat on lobby", "[BungeeTools] Mod unmuted the chat on lobby");
        assertFalse(eve.contains("The chat has been muted by Mod"));
        assertTrue(proxy.backend("lobby").received.containsAll(List.of("Mod: staff may talk", "Bob: thanks")));
        assertFalse(proxy.backend("lobby").received.contains("Bob: anyone?"));
        assertTrue(proxy.backend("survival").received.contains("Eve: survival is open"));
    }

    /**
     * A report reaches staff on another server, is stored with its reason under the reported
     * player's UUID, and starts a cooldown that refuses the second report, leaving one row; \d+
     * allows for any remaining seconds.
     */
    @Test
    void report() throws Exception {
        List<String> alice = join("Alice 47 lobby - bungeetools.report");
        List<String> mod = join("Mod 47 survival - bungeetools.staff");
        join("Bob 47 lobby - -");
        type("Alice", "/report Bob speed hacking", "/report Bob again");
        assertGot(mod, "[BungeeTools] Alice reported Bob for speed hacking");
        assertTrue(alice.stream().anyMatch(line -> line.matches("You're on a cooldown of \\d+ seconds")), alice::toString);
        assertEquals(List.of("speed hacking"), sql("SELECT Reason FROM reports WHERE PlayerUUID = ?", uuid("Bob")));
    }

    /**
     * Rows are inserted directly, and the listing must follow insertion order, numbered from 1; a
     * player with no rows gets the empty notice. Comparing the whole list also proves nothing else
     * was sent.
     */
    @Test
    void reports() throws Exception {
        List<String> mod = join("Mod 47 lobby - bungeetools.reports");
        join("Bob 47 lobby - -");
        sql("INSERT INTO reports (PlayerUUID, Reason) VALUES (?, 'flying'), (?, 'spam')", uuid("Bob"), uuid("Bob"));
        type("Mod", "/reports Bob", "/reports Mod");
        assertEquals(List.of("[BungeeTools] Reports of Bob:", "[BungeeTools] 1. flying", "[BungeeTools] 2. spam",
                "That player has no reports!"), mod);
    }

    /**
     * A 50 ms session must be stored in milliseconds on quit. The rejoin goes straight to
     * proxy.handle, since join would delete the stored row, and the new player's list is read from
     * proxy.player. 50 ms plus the fresh session is under a second, so /pt shows zeros, and the
     * second command hits the cooldown.
     */
    @Test
    void playtime() throws Exception {
        join("Alice 47 lobby - bungeetools.playtime");
        Thread.sleep(50);
        proxy.handle("quit Alice");
        long stored = Long.parseLong(sql("SELECT Playtime FROM playtime WHERE PlayerUUID = ?", uuid("Alice")).get(0));
        assertTrue(stored >= 50, "stored " + stored);
        proxy.handle("join Alice 47 lobby - bungeetools.playtime");
        List<String> alice = proxy.player("Alice").received;
        type("Alice", "/pt", "/playtime");
        assertEquals("Your playtime: 0d 0h 0m 0s", alice.get(0));
        assertTrue(alice.get(1).matches("You're on a cooldown of \\d+ seconds"), alice::toString);
    }

    /**
     * Only players with bungeetools.staff are listed, grouped by server with a count and their
     * rank prefix, so Bob, who runs the command, is left out; sorting removes any dependence on
     * server order.
     */
    @Test
    void staffList() throws Exception {
        List<String> bob = join("Bob 47 lobby - bungeetools.stafflist");
        join("Alice 47 lobby admin bungeetools.staff");
        join("Mod 47 survival moderator bungeetools.staff");
        type("Bob", "/slist");
        assertEquals(List.of("[lobby] (1): [[Admin] Alice]", "[survival] (1): [[Mod] Mod]"), bob.stream().sorted().toList());
    }

    /**
     * Players are grouped under the version labels that their protocol numbers map to, in label
     * order rather than join order, and a protocol with no mapping falls under unknown.
     */
    @Test
    void versionList() throws Exception {
        List<String> alice = join("Alice 47 lobby admin bungeetools.versionlist");
        join("Bob 340 lobby - -");
        join("Carol 110 survival - -");
        join("Dan 770 lobby - -");
        type("Alice", "/vlist");
        assertEquals(List.of("[1.8] (1): [[Admin] Alice]", "[1.9] (1): [Carol]", "[1.12] (1): [Bob]", "[unknown] (1): [Dan]"), alice);
    }

    /**
     * Goes through the whole flow: no argument asks for confirmation with a clickable /rb 60
     * confirm, a non-number gets the usage line, a number with confirm starts the countdown, and a
     * second start is refused. The countdown stops the proxy, so the test waits for that and then
     * enables the plug-ins again, so later tests still find BungeeTools loaded.
     */
    @Test
    void restart() throws Exception {
        List<String> admin = join("Admin 47 lobby - bungeetools.restart");
        type("Admin", "/rb", "/rb soon", "/rb 1 confirm", "/rb 1 confirm");
        assertTrue(proxy.stopped.await(5, TimeUnit.SECONDS));
        proxy.getPluginManager().enablePlugins();
        assertGot(admin, "Click here to confirm the restart of the proxy! [click: /rb 60 confirm]",
                "Usage: /restartbungee [seconds]", "Network will restart in 1 seconds!", "Join again at play.example.com",
                "The server is already going to restart!", "Network is restarting in 10 seconds!", "Network is restarting in 1 seconds!");
    }

    /**
     * /hub, from server-commands, must move a player from survival to lobby.
     */
    @Test
    void serverCommands() throws Exception {
        join("Bob 47 survival - -");
        type("Bob", "/hub");
        assertEquals("lobby", proxy.player("Bob").getServer().getInfo().getName());
    }

    /**
     * messages.yml is changed on disk and reloaded, so the next alert must show the new text, and
     * the staff chat command and '#' shortcut must still work after everything is registered
     * again. The finally restores the file and reloads even if typing fails, so later tests see
     * the original messages.
     */
    @Test
    void reload() throws Exception {
        List<String> alice = join("Alice 47 lobby - bungeetools.reload,bungeetools.staffchat,bungeetools.broadcast");
        Path messages = PLUGINS.toPath().resolve("BungeeTools/messages.yml");
        String original = Files.readString(messages);
        try {
            Files.writeString(messages, original.replace("[&4Alert&8]", "[&4News&8]"));
            type("Alice", "/bt reload", "/a read again", "/sc once", "#twice?");
        } finally {
            Files.writeString(messages, original);
            type("Alice", "/bungeetools reload");
        }
        assertEquals(List.of("Reloaded successfully!", "[News] read again", "[Staff] Alice (lobby): once",
                "[Staff] Alice (lobby): twice?", "Reloaded successfully!"), alice);
    }

    /**
     * The join and switch notices are sent by scheduled tasks, so they are awaited, while the quit
     * notice is checked at once; Bob lacks bungeetools.staff and must receive nothing.
     */
    @Test
    void staffNotices() throws Exception {
        List<String> mod = join("Mod 47 lobby - bungeetools.staff");
        List<String> bob = join("Bob 47 lobby - -");
        join("Alice 47 lobby admin bungeetools.staff");
        awaitGot(mod, "[BungeeTools] [Admin] Alice joined the network on lobby");
        proxy.handle("switch Alice survival");
        awaitGot(mod, "[BungeeTools] [Admin] Alice switched from lobby to survival");
        proxy.handle("quit Alice");
        assertGot(mod, "[BungeeTools] [Admin] Alice left the network");
        assertEquals(List.of(), bob);
    }

    /**
     * Player-name arguments complete from online names without regard to case, so 'B' and 'b' both
     * give Bob and bea, in that order; the two toggles offer on and off.
     */
    @Test
    void tabCompletion() throws Exception {
        join("Alice 47 lobby - bungeetools.playtime,bungeetools.report,bungeetools.reports,bungeetools.staffchat");
        join("Bob 47 lobby - -");
        join("bea 47 lobby - -");
        for (String command : List.of("/ignore B", "/unignore b", "/msg b", "/playtime B", "/report b", "/reports b")) {
            assertEquals(List.of("Bob", "bea"), proxy.tab("Alice", command), command);
        }
        assertEquals(List.of("on", "off"), proxy.tab("Alice", "/msgtoggle "));
        assertEquals(List.of("on", "off"), proxy.tab("Alice", "/sctoggle "));
    }
}
