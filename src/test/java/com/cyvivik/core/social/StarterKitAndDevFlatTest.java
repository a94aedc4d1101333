/*
 * Checks that the starter kit is given on a player's very first join only, through a quit, a
 * rejoin and a server restart, and that the creative_flat world exists from start-up and admits
 * only players holding its access permission. Item totals come from count, shared with
 * DailyRewardsTest.
 */
package com.cyvivik.core.social;

import static com.cyvivik.core.social.DailyRewardsTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The starter kit on the first join only; the creative_flat world and /devflat. */
class StarterKitAndDevFlatTest {
    /**
     * The presence of this exact line among a player's received messages is how each block tells
     * whether the kit was given.
     */
    private static final String KIT = "[Success] You received your starter kit.";

    @Test
    void starterKitOnTheFirstJoinOnly() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            server.settle();
            assertTrue(ann.getReceived().contains(KIT));
            // The kit is one recovery compass, one written book, one stone sword and eight bread.
            assertEquals(1, count(ann, Material.RECOVERY_COMPASS));
            assertEquals(1, count(ann, Material.WRITTEN_BOOK));
            assertEquals(1, count(ann, Material.STONE_SWORD));
            assertEquals(8, count(ann, Material.BREAD));
            Host.quit(ann);
            ann.getReceived().clear();
            server.join("Ann", false);
            server.settle();
            // Ann's received lines were cleared before the rejoin, so no new kit line and still a
            // single sword mean no second kit.
            assertFalse(ann.getReceived().contains(KIT));
            assertEquals(1, count(ann, Material.STONE_SWORD));
        }
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            server.settle();
            // The record of the first join must survive a restart as well.
            assertFalse(ann.getReceived().contains(KIT));
        }
    }

    @Test
    void devFlatTakesPermittedPlayersInCreativeAndKeepsOthersAndFireOut() {
        try (TestServer server = TestServer.fresh()) {
            World flat = Bukkit.getWorld("creative_flat");
            assertNotNull(flat, "created at start");
            // Only Ann is given the creative_flat access permission.
            Player ann = server.join("Ann", false, "runestonecore.world.creative_flat.access");
            Player bob = server.join("Bob", false);
            server.settle();

            // /devflat moves her into the flat world, in creative mode and flying.
            server.run(ann, "devflat");
            assertEquals(flat, ann.getWorld());
            assertEquals(GameMode.CREATIVE, ann.getGameMode());
            assertTrue(ann.isFlying());
            ann.teleport(Bukkit.getWorld("world").getSpawnLocation());
            // Teleporting back to world is expected to switch her to survival.
            assertEquals(GameMode.SURVIVAL, ann.getGameMode());

            // Bob is refused both by df and by a direct teleport, stays in world, and is told he
            // has no access.
            server.run(bob, "df");
            assertEquals("world", bob.getWorld().getName());
            bob.teleport(flat.getSpawnLocation());
            assertEquals("world", bob.getWorld().getName());
            assertTrue(bob.getReceived().contains("You do not have access to creative_flat."));

            Block block = flat.getBlockAt(3, 4, 3);
            BlockIgniteEvent ignite = new BlockIgniteEvent(block, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL);
            Bukkit.getPluginManager().callEvent(ignite);
            assertTrue(ignite.isCancelled());
            // Fire is kept out of the flat world: a flint-and-steel ignition and a fire spread to
            // the neighbouring block are both cancelled.
            BlockSpreadEvent spread = new BlockSpreadEvent(block, block.getRelative(1, 0, 0), new BlockState(block, Material.FIRE));
            Bukkit.getPluginManager().callEvent(spread);
            assertTrue(spread.isCancelled());
        }
    }
}
