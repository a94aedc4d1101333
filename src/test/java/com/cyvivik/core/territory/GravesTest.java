/*
 * Drives a test server through player deaths, checking that a death leaves an ender-chest grave
 * holding the items, that the grave outlives a restart, and that /grave and /grave recover report
 * and enforce their rules. Both tests use RECOVERY, which turns on paid recovery with a cooldown
 * and sets how often expired graves are cleaned up. Each test opens a fresh server, closes it,
 * then reopens it with TestServer.restart so the saved graves are read back. The second test edits
 * graves.yml between the two runs so every grave has already expired. The die helper places a
 * player and kills it.
 */
package com.cyvivik.core.territory;

import static com.cyvivik.core.territory.ClaimsTest.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Graves: a death keeps the items under a marker, /grave tells where, recovery has its rules, graves last and expire. */
class GravesTest {

    /**
     * Recovery costs 5 and is followed by a 30-second cooldown, which the tests expect as "You
     * need 5.0" and "You must wait 30s". Expired graves are swept every 20 ticks, which is why the
     * expiry check ticks the server exactly 20 times.
     */
    private static final Map<String, Object> RECOVERY = Map.of("graves.recovery.command.enabled", true,
            "graves.recovery.command.cost.enabled", true, "graves.recovery.command.cost.amount", 5,
            "graves.recovery.command.cooldown.enabled", true, "graves.recovery.command.cooldown.seconds", 30,
            "graves.expiration.cleanup_interval_ticks", 20);

    @Test
    void deathMakesAGraveThatSurvivesARestartAndIsRecovered() {
        try (TestServer server = TestServer.fresh(RECOVERY)) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            server.console("eco give Ann 20");
            ann.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
            // die moves Ann to y=64, so the grave and the messages name (20, 64, 20).
            die(ann, 20, 20);
            assertHas(ann.getReceived(), "Your items are protected at world (x=20, y=64, z=20)");
            assertEquals(Material.ENDER_CHEST, ann.getWorld().getBlockAt(20, 64, 20).getType());
            assertFalse(ann.getInventory().contains(Material.DIAMOND));
            // Bob is not the owner, so breaking Ann's grave block must be refused.
            assertFalse(Host.breakBlock(bob, ann.getWorld().getBlockAt(20, 64, 20)));
            assertHas(server.run(ann, "grave"), "Death: world @ (20,64,20)");
        }
        // Opening the server again must read the grave back from disk, or /grave would not count
        // it below.
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            assertHas(server.run(ann, "grave"), "Active graves: 1");
            // Ann stands one block from the grave, which is within the 3.0m radius the recovery
            // rule demands.
            Host.move(ann, new Location(ann.getWorld(), 20, 64, 21));
            assertHas(server.run(ann, "grave recover"), "Recovered your grave at: world @ (20,64,20)");
            assertTrue(ann.getInventory().contains(Material.DIAMOND, 3));
            // Ann was given 20 and recovery took the cost of 5, so 20 - 5 leaves 15.00.
            assertHas(server.run(ann, "balance"), "15.00");
            assertEquals(Material.AIR, ann.getWorld().getBlockAt(20, 64, 20).getType());
            assertHas(server.run(ann, "grave"), "You have no active graves.");
        }
    }

    /** Recovery needs a grave of one's own, nearby, the cost and no cooldown; an expired grave is gone. */
    @Test
    @SuppressWarnings("unchecked")
    void recoveryRulesAndExpiry() throws Exception {
        try (TestServer server = TestServer.fresh(RECOVERY)) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            World world = ann.getWorld();
            // Ann has not died yet, so there is nothing to recover.
            assertHas(server.run(ann, "grave recover"), "No grave to recover.");
            die(ann, 20, 20);
            // Ann has no money yet, so the cost check fails here. It is reported before the
            // distance check, which only shows up once she has been given 20.
            assertHas(server.run(ann, "grave recover"), "You need 5.0 to recover your grave.");
            server.console("eco give Ann 20");
            assertHas(server.run(ann, "grave recover"), "You must be near your grave to recover (3.0m).");
            // Bob right-clicks the grave, and the ownership check answers him directly.
            Host.click(bob, world.getBlockAt(20, 64, 20), true);
            assertHas(bob.getReceived(), "You do not own this grave.");
            Host.move(ann, new Location(world, 20, 64, 21));
            // This recovery succeeds and starts the 30-second cooldown that the next attempt runs
            // into.
            server.run(ann, "grave recover");
            die(ann, 30, 30);
            Host.move(ann, new Location(world, 30, 64, 31));
            // Ann is close enough to the second grave and can pay, so only the cooldown can block
            // this recovery.
            assertHas(server.run(ann, "grave recover"), "You must wait 30s");
            die(ann, 40, 40);
            // The grave at (30, 30) was never recovered, and the one at (40, 40) was just made,
            // which gives two.
            assertHas(server.run(ann, "grave"), "Active graves: 2");
        }
        // With the server closed, every saved grave has expires_at set to 1, a time long past. The
        // next start therefore treats all of them as expired.
        File file = new File("plugins/RunestoneCore/data/graves.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        List<Map<?, ?>> graves = yaml.getMapList("graves");
        // getMapList gives Map<?, ?>, hence the unchecked cast needed to write the new value.
        graves.forEach(g -> ((Map<String, Object>) g).put("expires_at", 1L));
        yaml.set("graves", graves);
        yaml.save(file);
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            // Twenty ticks match cleanup_interval_ticks, giving the cleanup task one chance to
            // remove the expired graves.
            server.tick(20);
            assertHas(server.run(ann, "grave"), "You have no active graves.");
            // Cleanup also clears the grave's block, not only the record.
            assertEquals(Material.AIR, ann.getWorld().getBlockAt(40, 64, 40).getType());
        }
    }

    /**
     * Gives the player a loaf so its inventory is never empty at death. It then moves the player
     * to (x, 64, z), so the grave lands at that column at height 64.
     */
    private static void die(Player p, int x, int z) {
        p.getInventory().addItem(new ItemStack(Material.BREAD));
        Host.move(p, new Location(p.getWorld(), x, 64, z));
        Host.die(p);
    }
}
