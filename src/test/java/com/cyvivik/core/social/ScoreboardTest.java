/*
 * Checks which sidebar layout a player sees, identified by its title, under commands, shortcuts,
 * world-based conditions, the configured default and a restart. sidebar() flattens the player's
 * SIDEBAR objective into the title followed by its lines, and title() keeps only the first entry.
 * The second test overrides configuration so that main applies only in world_nether and skills is
 * the default, giving three tiers to rank: forced, conditional, default.
 */
package com.cyvivik.core.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

/** /scoreboard, its shortcuts and /stats; the sidebar's layout choice and its refresh. */
class ScoreboardTest {

    /** The sidebar's title, then its lines top down, as plain text. */
    static List<String> sidebar(Player player) {
        // An empty result means no sidebar objective is shown; title() then returns an empty
        // string.
        Objective o = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        List<String> out = new ArrayList<>();
        if (o == null) return out;
        out.add(PlainTextComponentSerializer.plainText().serialize(o.displayName()));
        // Removes each § together with the one character after it, dropping legacy colour codes so
        // lines compare as plain text.
        o.sidebarLines().forEach(line -> out.add(line.replaceAll("§.", "")));
        return out;
    }

    private static String title(Player player) {
        List<String> s = sidebar(player);
        return s.isEmpty() ? "" : s.get(0);
    }

    @Test
    void commandsShortcutsStatsAndRefresh() throws InterruptedException {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            server.settle();
            // A new player gets the main layout, titled Runestone, with zero balances and an
            // online count of 1.
            assertEquals(List.of("Runestone", "Player: Ann", "Gold: 0.00", "Shards: 0.00", "Online: 1"), sidebar(ann));
            String list = server.run(ann, "scoreboard list").get(0);
            assertTrue(list.startsWith("Available scoreboards: ") && list.contains("main") && list.contains("skills")
                    && list.contains("combat"), list);

            // The shortcuts sc, ss and sm select combat, skills and main, recognised by the titles
            // Combat, Progress and Runestone.
            assertEquals(List.of("Set scoreboard to combat."), server.run(ann, "sc"));
            assertEquals("Combat", title(ann));
            server.run(ann, "ss");
            assertEquals("Progress", title(ann));
            // toggle walks the layouts in key order: skills -> combat
            assertEquals(List.of("Set scoreboard to combat."), server.run(ann, "scoreboard toggle"));
            server.run(ann, "sm");
            assertEquals("Runestone", title(ann));
            assertEquals(List.of("Unknown scoreboard 'nope'. Use /scoreboard list."), server.run(ann, "scoreboard set nope"));
            assertEquals(List.of("Reverted to automatic scoreboard switching."), server.run(ann, "scoreboard auto"));
            // stats must report the starting combat level 1 at 0%.
            assertTrue(server.run(ann, "stats").contains("Combat Level: 1 (0%)"));

            // Bob's join should raise the count to 2, but only once Ann's sidebar is redrawn.
            server.join("Bob", false);
            Thread.sleep(1100); // a layout is redrawn once its update interval (20 ticks) has passed
            server.tick(20);
            assertTrue(sidebar(ann).contains("Online: 2"), () -> sidebar(ann).toString());
        }
    }

    @Test
    void forcedLayoutBeatsConditionsWhichBeatTheDefaultAndIsKept() {
        try (TestServer server = TestServer.fresh(Map.of("scoreboard.default", "skills",
                "scoreboards.main.conditions.world", List.of("world_nether")))) {
            Player ann = server.join("Ann", false);
            server.settle();
            // With no forced layout and Ann outside world_nether, the default skills layout is
            // shown.
            assertEquals("Progress", title(ann));
            ann.teleport(Bukkit.getWorld("world_nether").getSpawnLocation());
            server.tick(5);
            // In world_nether the condition on main takes precedence over the default.
            assertEquals("Runestone", title(ann));
            server.run(ann, "scoreboard set combat");
            // A forced layout overrides the condition until /scoreboard auto hands control back.
            assertEquals("Combat", title(ann));
            server.run(ann, "scoreboard auto");
            assertEquals("Runestone", title(ann));
            ann.teleport(Bukkit.getWorld("world").getSpawnLocation());
            server.tick(5);
            assertEquals("Progress", title(ann));
            // Combat is forced just before the server stops; the restarted server must show it
            // again.
            server.run(ann, "scoreboard set combat");
        }
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            server.settle();
            assertEquals("Combat", title(ann));
        }
    }
}
