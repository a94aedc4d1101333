/*
 * Drives the playtime, permission-list, cooldown and reload commands through a TestServer and
 * compares the returned chat lines with exact text or prefixes. Ann joins with the flag set to
 * true and is expected to pass checks that Bob, joined with false, fails. Persistence is checked
 * by closing one server and opening TestServer.restart() in a second try block, so the later block
 * sees only what the first left behind. npcTitle observes a configuration value indirectly,
 * through the title of the menu an NPC opens.
 */
package com.cyvivik.core.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.io.IOException;
import java.util.List;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.Host;

/** /playtime, /perms, /cooldown and /runestone reload. */
class PlayerCommandsTest {

    @Test
    void playtimeOwnAndOthers() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", true);
            Player bob = server.join("Bob", false);
            server.settle();
            assertTrue(server.run(bob, "playtime").get(0).startsWith("[Info] Your playtime: "));
            assertTrue(server.run(bob, "pt").get(0).startsWith("[Info] Your playtime: "));
            // Bob may read his own playtime under either name but is refused when he names another
            // player.
            assertEquals(List.of("[Error] You don't have permission to view other players' playtime"), server.run(bob, "pt Ann"));
            assertTrue(server.run(ann, "playtime Bob").get(0).startsWith("[Info] Bob's playtime: "));
            assertEquals(List.of("[Error] Player not found: Nobody"), server.run(ann, "playtime Nobody"));
            // After Bob quits his playtime must still be readable; the reply may only come after
            // settle(), so just the lines Ann received since from are searched.
            Host.quit(bob);
            int from = ann.getReceived().size();
            server.run(ann, "pt Bob");
            server.settle(); // an offline player's data is loaded first
            assertTrue(ann.getReceived().subList(from, ann.getReceived().size()).stream()
                    .anyMatch(l -> l.startsWith("[Info] Bob's playtime: ")), ann.getReceived()::toString);
        }
    }

    @Test
    void playtimeOfAPlayerOnlineAtAStopIsKept() throws InterruptedException {
        try (TestServer server = TestServer.fresh()) {
            server.join("Bob", false);
            server.settle();
            // Sleeping just over a second lets Bob build up at least 1s of playtime while still
            // online when the server stops.
            Thread.sleep(1100);
        }
        try (TestServer server = TestServer.restart()) {
            Player bob = server.join("Bob", false);
            server.settle();
            String said = server.run(bob, "playtime").get(0);
            // The pattern accepts only 1 to 59 seconds: a reading of zero would mean the session
            // cut off by the stop was lost.
            assertTrue(said.matches("\\[Info] Your playtime: ([1-9]|[1-5][0-9])s"), said);
        }
    }

    @Test
    void permsPagesAndFilter() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            server.settle();
            List<String> first = server.run(ann, "perms");
            assertTrue(first.get(0).startsWith("[Info] RunestoneCore Permissions (page 1/"), first::toString);
            // The first page ends with a hint to page 2, so the full list is expected to span more
            // than one page.
            assertEquals("[Info] Use /perms page 2 for next page.", first.get(first.size() - 1));
            assertTrue(server.run(ann, "perms page 2").get(0).contains("(page 2/"));
            // An argument other than page acts as a filter; staffchat matches three nodes, so the
            // header reads page 1/1, total 3.
            assertEquals(List.of("[Info] RunestoneCore Permissions (page 1/1, total 3) | filter: staffchat",
                    "[Info]  • runestone.staffchat (OP) - Use and read the staff chat channel.",
                    "[Info]  • runestonecore.staffchat.see (OP) - Read staff chat.",
                    "[Info]  • runestonecore.staffchat.use (OP) - Write in staff chat."), server.run(ann, "perms staffchat"));
            assertEquals(List.of("[Info] No permissions match filter: zzz"), server.run(ann, "perms zzz"));
        }
    }

    @Test
    void cooldownShowsAPlayersCooldownsAndMana() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", true);
            Player bob = server.join("Bob", false);
            server.settle();
            // A freshly joined player shows full mana of 100/100 and nothing on cooldown, in
            // exactly these five lines.
            assertEquals(List.of("[Cooldowns] for Bob", "Mana: 100/100 (Regen paused: no)", "Built-ins on CD: none",
                    "Ability status: external (combat module required)", "- No active cooldowns"),
                    server.run(ann, "cooldown Bob"));
            assertEquals(List.of("You don't have permission to use this command."), server.run(bob, "cooldown Ann"));
            assertEquals(List.of("Usage: /cooldown <player>"), server.run(ann, "cooldown"));
        }
    }

    @Test
    void reloadRereadsTheConfiguration() throws IOException {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", true);
            Player bob = server.join("Bob", false);
            server.settle();
            // The edited config.yml is written to disk; the running server must keep the old NPC
            // title until an allowed reload.
            File file = new File(server.dataFolder(), "config.yml");
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            yaml.set("npc.dialogues.warden.title", "Night Watch");
            yaml.save(file);
            // Bob's reload reply is not checked; the unchanged title below shows his attempt did
            // not reread the file.
            server.run(bob, "rcr");
            assertEquals("Town Warden", npcTitle(server, ann));
            assertEquals(List.of("[Success] RunestoneCore configuration reloaded."), server.run(ann, "rcr"));
            assertEquals("Night Watch", npcTitle(server, ann));
        }
    }

    private static String npcTitle(TestServer server, Player player) {
        Bukkit.getPluginManager().callEvent(new NPCRightClickEvent(server.standIn().npc(1, null), player));
        server.standIn().flush();
        String title = PlainTextComponentSerializer.plainText().serialize(player.getOpenInventory().getTopInventory().title());
        player.closeInventory();
        return title;
    }
}
