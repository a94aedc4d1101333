/*
 * Drives the /hologram command on a TestServer and checks the results by reading the TextDisplay
 * entities in "world", grouped by block column. The first server builds a static hologram on
 * column 10 and a balance leaderboard on column 20. The second server is a restart over the same
 * data, and it expects both holograms to come back. waitFor ticks the server until the
 * asynchronous leaderboard refresh shows the wanted line.
 */
package com.cyvivik.core.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;
import standin.Host;

/** /hologram: static and leaderboard holograms, kept in holograms.yml across a restart, refreshed as ticks pass. */
class HologramsTest {

    @Test
    void hologramCommandsRestartAndLeaderboards() throws InterruptedException {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", true);
            Player bob = server.join("Bob", false);
            // Standing on 10,65,10 when the hologram is created puts "welcome" on the column that
            // texts(10) reads.
            Host.teleport(ann, new Location(ann.getWorld(), 10, 65, 10), org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.COMMAND);
            assertTrue(server.run(ann, "hologram create welcome static").get(0).contains("Created STATIC hologram 'welcome'"));
            server.run(ann, "hologram addline welcome <gold>Welcome</gold>");
            server.run(ann, "hologram addline welcome Second");
            // Index 1 is the second line, so "Second" becomes "Changed". Server.plain drops the
            // <gold> tags, which leaves Welcome, Changed.
            server.run(ann, "hologram setline welcome 1 Changed");
            assertTrue(server.run(ann, "hologram setline welcome x Bad").get(0).contains("Index must be a number."));
            assertTrue(server.run(ann, "hologram create welcome static").get(0).contains("already exists"));
            assertTrue(server.run(bob, "hologram create bobs static").get(0).contains("You do not have permission."));
            assertEquals(List.of("Welcome", "Changed"), texts(10));
            // Index 0 is the top line, because texts lists lines top first, so only "Changed" is
            // left.
            server.run(ann, "hologram removeline welcome 0");
            assertEquals(List.of("Changed"), texts(10));
            // Column 20 keeps the leaderboard's displays apart from welcome's, so each texts call
            // sees only one hologram.
            Host.teleport(ann, new Location(ann.getWorld(), 20, 65, 20), org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.COMMAND);
            server.run(ann, "hologram create rich leaderboard balance");
            server.run(ann, "hologram create gone static");
            assertTrue(server.run(ann, "hologram delete gone").get(0).contains("Deleted hologram."));
            assertTrue(server.run(ann, "hologram delete gone").get(0).contains("Hologram not found."));
            String list = server.console("hologram list").get(0);
            assertTrue(list.contains("welcome") && list.contains("rich") && !list.contains("gone"), list);
            server.console("eco give Bob 70");
            server.console("eco give Ann 30");
            // Bob's 70 outranks Ann's 30. The refresh runs off the main thread, so the test keeps
            // ticking until "#1 Bob 70" appears.
            waitFor(server, () -> texts(20).contains("#1 Bob 70"));
            assertEquals(List.of("Leaderboard", "(online only)", "#1 Bob 70", "#2 Ann 30"), texts(20));
        }
        try (TestServer server = TestServer.restart()) {
            // No command runs on the restarted server, so the single "Changed" line must come from
            // the data the first server kept.
            assertEquals(List.of("Changed"), texts(10));
            server.join("Cat", false);
            server.console("eco give Cat 5");
            // Only Cat is online after the restart, so under "(online only)" his 5 puts him first.
            waitFor(server, () -> texts(20).contains("#1 Cat 5"));
        }
    }

    /** The text displays standing on block column x (z = x), top line first. */
    private static List<String> texts(int x) {
        // The sort compares b with a, which puts the highest Y first. Displays at Y 66.0 and 65.75
        // come out in that order, matching top to bottom.
        return Bukkit.getWorld("world").getEntitiesByClass(TextDisplay.class).stream()
                .filter(t -> t.getLocation().getBlockX() == x && t.getLocation().getBlockZ() == x)
                .sorted((a, b) -> Double.compare(b.getLocation().getY(), a.getLocation().getY()))
                .map(t -> Server.plain(t.text())).toList();
    }

    /** Leaderboards are computed off the main thread, so ticks and a little real time pass until it holds. */
    static void waitFor(TestServer server, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // This allows at most 50 rounds of 40 ticks and a 20 ms sleep, about 2000 ticks and one
        // second, before the final assertion reports the failure.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            server.tick(40);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
