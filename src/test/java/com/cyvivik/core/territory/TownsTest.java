/*
 * Runs town features end to end against a test server started fresh with config overrides, then
 * restarted over the same data. Players join, commands run as players or from the console, and
 * each reply is checked for an expected substring. The first test follows one town's money and
 * chunks through a restart. The second edits config.yml between restarts to switch towns off and
 * on again. The third checks each refusal a town command can give.
 */
package com.cyvivik.core.territory;

import static com.cyvivik.core.territory.ClaimsTest.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Towns: founding with its cost, members and ranks, chunks, upgrades, the treasury, protection and a restart. */
class TownsTest {

    @Test
    void townFromFoundingToARestart() {
        // Overrides set founding at 500 and the tier 2 upgrade at 200, so the balances below can
        // be traced exactly.
        try (TestServer server = TestServer.fresh(Map.of("towns.creation.cost-tier-1", 500, "towns.tiers.2.upgrade-cost", 200))) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            Player cat = server.join("Cat", false);
            server.console("eco give Ann 1000");
            assertHas(server.run(ann, "town create Avalon"), "Town created: Avalon");
            // Ann had 1000 and paid the 500 founding cost.
            assertHas(server.run(ann, "balance"), "500.00");
            server.run(ann, "town invite Bob");
            assertHas(server.run(bob, "town accept"), "Joined town.");
            server.run(ann, "town invite Cat");
            server.run(cat, "town accept");
            assertHas(server.run(ann, "town promote Bob"), "Promoted Bob");
            // Cat is kicked but stays online as an outsider for the protection checks below.
            assertHas(server.run(ann, "town kick Cat"), "Kicked Cat");
            assertHas(server.run(ann, "town treasury deposit 300"), "Deposited.");
            assertHas(server.run(bob, "town treasury withdraw 50"), "Withdrew.");
            // Treasury goes from 0 to 300 on the deposit and down to 250 after Bob's withdrawal;
            // Bob started with nothing, so he now holds the 50. A promoted member may therefore
            // withdraw.
            assertHas(server.run(bob, "balance"), "50.00");
            assertHas(server.run(ann, "town upgrade info"), "Next tier: 2 Cost: 200");
            assertHas(server.run(ann, "town upgrade buy"), "Upgraded to tier 2.");
            // The 200 upgrade leaves 250 - 200 = 50 in the treasury.
            assertHas(server.run(ann, "town treasury balance"), "Treasury: 50");
            Host.move(ann, new Location(ann.getWorld(), 20, 64, 5));
            assertHas(server.run(ann, "town claim"), "Chunk claimed.");
            // Block x 20, z 5 lies in chunk 1,0, so the count is the heart chunk plus this one.
            assertHas(server.run(ann, "town info"), "Town: Avalon Tier 2, Claims 2");
            assertHas(server.run(ann, "town unclaim"), "Chunk unclaimed.");
            // Claiming again restores two chunks, so the count after the restart can be checked
            // against the same message.
            server.run(ann, "town claim");

            World world = ann.getWorld();
            cat.getInventory().setItemInMainHand(new ItemStack(Material.DIRT, 4));
            // Cat, no longer a member, cannot place in the claimed chunk 1,0 or break in the heart
            // chunk around 3,3.
            assertFalse(Host.placeBlock(cat, world.getBlockAt(20, 64, 5)));
            assertFalse(Host.breakBlock(cat, world.getBlockAt(3, 63, 3)));
            assertHas(cat.getReceived(), "You cannot place blocks here.");
            assertTrue(Host.breakBlock(bob, world.getBlockAt(3, 63, 3)));
        }
        // The restart reuses the data the fresh run wrote, so the town, its tier and its claims
        // must come back from disk.
        try (TestServer server = TestServer.restart()) {
            Player bob = server.join("Bob", false);
            Player cat = server.join("Cat", false);
            assertHas(server.run(bob, "town info"), "Town: Avalon Tier 2, Claims 2");
            // The claim on chunk 1,0 still blocks outsiders after the reload.
            assertFalse(Host.breakBlock(cat, cat.getWorld().getBlockAt(20, 63, 5)));
            assertHas(server.console("town disband Avalon"), "Disbanded town: Avalon");
            assertHas(server.run(bob, "town info"), "No town.");
        }
    }

    /** A run with towns switched off leaves towns.yml as it was: the town is back once towns are on again. */
    @Test
    void townsSurviveARunWithTownsOff() throws Exception {
        File config;
        try (TestServer server = TestServer.fresh(Map.of("towns.creation.cost-tier-1", 500))) {
            Player ann = server.join("Ann", false);
            server.console("eco give Ann 1000");
            assertHas(server.run(ann, "town create Avalon"), "Town created: Avalon");
            // The path is captured while the server is open; the file is edited only after close,
            // so the server cannot overwrite the edit.
            config = new File(server.dataFolder(), "config.yml");
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        yaml.set("towns.enabled", false);
        yaml.save(config);
        try (TestServer server = TestServer.restart()) {
            // Ann joins while towns are off, and that run must leave the stored town untouched.
            server.join("Ann", false);
        }
        yaml.set("towns.enabled", true);
        yaml.save(config);
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            assertHas(server.run(ann, "town info"), "Town: Avalon");
        }
    }

    /** Names, funds, ranks, reach and personal claims decide what a town may do. */
    @Test
    void townRules() {
        try (TestServer server = TestServer.fresh(Map.of("claims.enabled", true, "towns.creation.cost-tier-1", 500))) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            server.console("eco give Ann 600");
            server.console("eco give Bob 600");
            // The one-letter name is refused, and refusals like this are what the test checks.
            assertHas(server.run(ann, "town create A"), "Invalid town name");
            server.run(ann, "town create Avalon");
            assertHas(server.run(ann, "town create Other"), "already in a town");
            // The lowercase name still collides with Avalon, so the check ignores case.
            assertHas(server.run(bob, "town create avalon"), "already taken");
            assertHas(server.run(bob, "town accept"), "No pending invite");
            server.run(ann, "town invite Bob");
            server.run(bob, "town accept");
            assertHas(server.run(bob, "town invite Ann"), "No permission or invalid");
            assertHas(server.run(bob, "town unclaim"), "no_permission");
            assertHas(server.run(ann, "town leave"), "Leader must transfer first");
            // Ann has 600 - 500 = 100 left, so a 5000 deposit fails in the economy.
            assertHas(server.run(ann, "town treasury deposit 5000"), "economy error");
            // The treasury is empty, so no upgrade can be bought.
            assertHas(server.run(ann, "town upgrade buy"), "insufficient_treasury");
            Host.move(ann, new Location(ann.getWorld(), 100, 64, 100));
            // Block 100,100 is in chunk 6,6, beyond the allowed reach from the heart.
            assertHas(server.run(ann, "town claim"), "outside_radius");
            assertHas(server.run(ann, "town unclaim"), "not_claimed");
            Host.move(ann, new Location(ann.getWorld(), 0.5, 64, 0.5));
            // The chunk at 0,0 is the heart and cannot be released.
            assertHas(server.run(ann, "town unclaim"), "cannot_unclaim_heart");
            assertHas(server.run(ann, "town claim"), "already claims this chunk");
            ClaimsTest.select(bob, 2, 2, 5, 5);
            // The selection reaches into the heart chunk 0,0, which the town already controls.
            assertHas(server.run(bob, "claim create"), "Overlaps town-controlled territory.");
            ClaimsTest.select(bob, 16, 0, 20, 4);
            server.run(bob, "claim create");
            Host.move(ann, new Location(ann.getWorld(), 20, 64, 2));
            // Bob's claim from 16,0 to 20,4 lies in chunk 1,0, so the town cannot take that chunk.
            assertHas(server.run(ann, "town claim"), "overlaps_personal");
            // The last member leaving ends the town and frees its name.
            assertHas(server.run(bob, "town leave"), "You left your town.");
            // With Bob gone, the leader is the only member and may leave without a transfer.
            assertHas(server.run(ann, "town leave"), "You left your town.");
            assertHas(server.run(bob, "town create Avalon"), "Town created: Avalon");
        }
    }
}
