/*
 * Pins down the smaller rules behind the commands, using the same StandInTest helpers: the order
 * in which /msg refuses, when /reply is blocked, the usage and permission checks of staff chat,
 * how report, reports and playtime treat offline and unknown names, the edges of the version
 * buckets, and how a rank is chosen for a player in several groups. Where it can, each test
 * compares whole received lists, so an extra or missing line fails it.
 */
package me.Obvinor.BungeeTools.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on. Each cooldown test has players of its
 * own, as a cooldown outlives the test that started it.
 */
class RulesIT extends StandInTest {

    /**
     * Each /msg is sent after one more barrier is lifted: first Alice ignores Bob, then only Bob
     * ignores her, then only his toggle is off, then nothing blocks. The refusals must come in
     * that order, and Bob must be stored only once as Alice's partner; the filter drops the ignore
     * confirmations, which all contain 'gnoring Bob'.
     */
    @Test
    void messageChecksIgnoringThenIgnoredThenToggleAndStillRecordsPartners() throws Exception {
        List<String> alice = join("Alice 47 lobby - -");
        List<String> bob = join("Bob 47 lobby - -");
        type("Alice", "/ignore Bob");
        type("Bob", "/ignore Alice", "/msgtoggle off");
        type("Alice", "/msg Bob one", "/unignore Bob", "/msg Bob two");
        type("Bob", "/unignore Alice");
        type("Alice", "/msg Bob three");
        type("Bob", "/msgtoggle on");
        type("Alice", "/msg Bob four");
        assertEquals(List.of("You are ignoring that player!", "That player is ignoring you!",
                "That player has messages turned off!", "[me -> Bob] four"),
                alice.stream().filter(line -> !line.contains("gnoring Bob")).toList());
        assertEquals("[Alice -> me] four", bob.get(bob.size() - 1));
        assertEquals(List.of("Bob"), sql("SELECT TargetName FROM messages WHERE PlayerUUID = ?", uuid("Alice")));
    }

    /**
     * Alice turns her messages off after writing to Bob, so his reply is refused with its own
     * wording ('person', not 'player') and never delivered.
     */
    @Test
    void replyIsRefusedWhenThePartnerHasMessagesOff() throws Exception {
        join("Alice 47 lobby - -");
        List<String> bob = join("Bob 47 lobby - -");
        type("Alice", "/msg Bob hi", "/msgtoggle off");
        type("Bob", "/r hello?");
        assertGot(bob, "That person has messages turned off!");
        assertFalse(proxy.player("Alice").received.contains("[Bob -> me] hello?"));
    }

    /**
     * '#' alone and '# ' with only a space each get a usage line of their own, and turning the
     * toggle on twice reports the same line both times. Bob's '#' chat, without the permission,
     * reaches the backend unchanged, and he gets no reply.
     */
    @Test
    void staffChatShortcutsAndToggleNeedPermissionAndText() throws Exception {
        List<String> alice = join("Alice 47 lobby - bungeetools.staffchat");
        List<String> bob = join("Bob 47 lobby - -");
        proxy.backend("lobby").received.clear();
        type("Alice", "#", "# ", "/sc", "/sctoggle on", "/sctoggle on", "/sctoggle off", "back to normal");
        type("Bob", "#not staff");
        assertEquals(List.of("Usage: #<message>", "Usage: # <message>", "Usage: /staffchat <message>",
                "Toggled on StaffChat", "Toggled on StaffChat", "Toggled off StaffChat"), alice);
        assertEquals(List.of("Alice: back to normal", "Bob: #not staff"), proxy.backend("lobby").received);
        assertEquals(List.of(), bob);
    }

    /**
     * A report without a reason gets the usage line, an unknown name is rejected, and an offline
     * player typed in lower case is still found. The valid report sends Rita nothing, so her third
     * line is the cooldown from the fourth command, and only one row is stored.
     */
    @Test
    void reportResolvesOfflineNamesAndOnlyAValidReportStartsTheCooldown() throws Exception {
        List<String> rita = join("Rita 47 lobby - bungeetools.report");
        join("Carl 47 lobby - -");
        proxy.handle("quit Carl");
        type("Rita", "/report Carl", "/report Nobody griefing", "/report carl griefing", "/report Carl twice");
        assertEquals("Usage: /report <player> <reason>", rita.get(0));
        assertEquals("That is not a valid player!", rita.get(1));
        assertTrue(rita.get(2).matches("You're on a cooldown of \\d+ seconds"), rita::toString);
        assertEquals(List.of("griefing"), sql("SELECT Reason FROM reports WHERE PlayerUUID = ?", uuid("Carl")));
    }

    /**
     * The reason contains '$' and a backslash and must show as stored; the header repeats the name
     * as typed, and an unknown name is rejected afterwards.
     */
    @Test
    void reportsShowReasonsLiterallyForOfflinePlayers() throws Exception {
        List<String> mod = join("Mod 47 lobby - bungeetools.reports");
        join("Bob 47 lobby - -");
        proxy.handle("quit Bob");
        sql("INSERT INTO reports (PlayerUUID, Reason) VALUES (?, ?)", uuid("Bob"), "sells $5 \\o/ items");
        type("Mod", "/reports bob", "/reports Nobody");
        assertEquals(List.of("[BungeeTools] Reports of bob:", "[BungeeTools] 1. sells $5 \\o/ items",
                "That is not a valid player!"), mod);
    }

    /**
     * Olive may look up others; Quinn is online but has no stored row and so counts as not having
     * played; an unknown name is rejected; and Paul, without playtime.others, gets his own time
     * instead of Carl's.
     */
    @Test
    void playtimeOfOthersNeedsPermissionAndStoredTime() throws Exception {
        String others = " 47 lobby - bungeetools.playtime,bungeetools.playtime.others";
        List<String> olive = join("Olive" + others);
        List<String> owen = join("Owen" + others);
        List<String> oscar = join("Oscar" + others);
        List<String> paul = join("Paul 47 lobby - bungeetools.playtime");
        join("Quinn 47 lobby - -");
        join("Carl 47 lobby - -");
        proxy.handle("quit Carl");
        // Carl's row exists because his quit wrote it; 90061000 ms is 90061 s, which is 1 day plus
        // 3661 s, and 3661 s is 1 hour, 1 minute and 1 second.
        sql("UPDATE playtime SET Playtime = ? WHERE PlayerUUID = ?", 90061000, uuid("Carl"));
        type("Olive", "/pt carl");
        type("Owen", "/pt Quinn");
        type("Oscar", "/pt Nobody");
        type("Paul", "/pt Carl");
        assertEquals(List.of("Playtime of carl: 1d 1h 1m 1s"), olive);
        assertEquals(List.of("Quinn hasn't played here yet!"), owen);
        assertEquals(List.of("That is not a valid player!"), oscar);
        assertEquals(List.of("Your playtime: 0d 0h 0m 0s"), paul);
    }

    /**
     * Each boundary sits between two players: 47 still gets 1.8 and 48 already gets 1.9, while 756
     * still gets 1.17 and 757 falls under unknown.
     */
    @Test
    void versionBucketsEndAt47And756() throws Exception {
        List<String> alice = join("Alice 47 lobby - bungeetools.versionlist");
        join("Bob 48 lobby - -");
        join("Carol 756 lobby - -");
        join("Dan 757 lobby - -");
        type("Alice", "/versionlist");
        assertEquals(List.of("[1.8] (1): [Alice]", "[1.9] (1): [Bob]", "[1.17] (1): [Carol]", "[unknown] (1): [Dan]"), alice);
    }

    /**
     * Alice's groups list moderator first, yet the rank comes from admin, so the order of prefixes
     * in config.yml decides, not the order of her groups.
     */
    @Test
    void theFirstConfiguredGroupGivesTheRank() throws Exception {
        List<String> bob = join("Bob 47 lobby - bungeetools.stafflist");
        join("Alice 47 lobby moderator,admin bungeetools.staff");
        type("Bob", "/stafflist");
        assertEquals(List.of("[lobby] (1): [[Admin] Alice]"), bob);
    }
}
