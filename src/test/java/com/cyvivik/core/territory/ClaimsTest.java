/*
 * Exercises personal land claims end to end on servers where configuration overrides enable them.
 * A named shovel marks two corners; /claim and its short aliases create, confirm, cancel, inspect
 * and edit claims; and block, combat, explosion, mob-grief and fire events inside a claim are
 * checked against its flags and trust list. The events list is shared by both server blocks of the
 * first test, so its size counts a create in the first run and then a delete after the restart.
 * Plugin types such as the claim events and RunestoneCoreAPI are reached by reflection through the
 * plugin's class loader.
 */
package com.cyvivik.core.territory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Personal claims: the claim tool and /claim with its shortcuts, the events and API, protection by flags and trust. */
class ClaimsTest {

    /** Tool selection, create and confirm with the cost, the subcommands and shortcuts, events and API, a restart. */
    @Test
    void claimFromTheToolToARestart() throws Exception {
        List<Event> events = new ArrayList<>();
        // Cost is 10 plus 0.5 per block: the 10 × 10 selection from 0,0 to 9,9 covers 100 blocks,
        // so confirming costs 10 + 50 = 60 and Ann's 100 gold drops to 40.00.
        try (TestServer server = TestServer.fresh(Map.of("claims.enabled", true, "claims.creation.require_confirm", true,
                "claims.cost.enabled", true, "claims.cost.base_cost", 10, "claims.cost.cost_per_block", 0.5))) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            server.console("eco give Ann 100");
            listen(server, "ClaimCreateEvent", events);
            select(ann, 0, 0, 9, 9);
            assertHas(ann.getReceived(), "Position 2 set at 9, 9");
            // With require_confirm on, create only proposes the claim; ccf confirms it and charges
            // the cost.
            assertHas(server.run(ann, "claim create"), "Claim proposed");
            assertHas(server.run(ann, "ccf"), "Claim created");
            assertHas(server.run(ann, "balance"), "40.00");
            // Exactly one ClaimCreateEvent for the confirmed claim.
            assertEquals(1, events.size());
            assertHas(server.run(ann, "ci"), "Bounds: [0,0]..[9,9]");
            assertHas(server.run(ann, "cl"), "You have 1 claim(s)");
            assertHas(server.run(ann, "ct add Bob"), "Trusted added");
            // Trusted players are listed by UUID, not by name.
            assertHas(server.run(ann, "claim trust list"), bob.getUniqueId().toString());
            assertHas(server.run(ann, "cf set pvp true"), "Flag updated");
            assertHas(server.run(ann, "claim message enter Welcome home"), "Enter message set");
            assertHas(server.run(ann, "claim help"), "Aliases: /ccr");
            Object service = api(server, "getClaimsService");
            Class<?> type = service.getClass().getClassLoader().loadClass("com.cyvivik.core.api.ClaimsService");
            World world = ann.getWorld();
            // Bounds are inclusive: x = 9 lies in the claim and x = 10 does not.
            assertTrue(((Optional<?>) type.getMethod("getClaimAt", Location.class).invoke(service, new Location(world, 9, 64, 9))).isPresent());
            assertFalse(((Optional<?>) type.getMethod("getClaimAt", Location.class).invoke(service, new Location(world, 10, 64, 9))).isPresent());
        }
        // Once the server has closed, the claims must be on disk at this path, relative to the
        // working directory.
        assertTrue(new File("plugins/RunestoneCore/data/claims/claims.yml").isFile());
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            // Only a delete listener is added on the restarted server, appending to the same list;
            // the flag, enter message and trust set before the stop must have been reloaded.
            listen(server, "ClaimDeleteEvent", events);
            assertHas(server.run(ann, "claim flag list"), "pvp: true");
            assertHas(server.run(ann, "claim message info"), "Enter: Welcome home");
            assertHas(server.run(ann, "claim trust remove Bob"), "Trusted removed");
            assertHas(server.run(ann, "claim message clear enter"), "Enter message cleared");
            assertHas(server.run(ann, "cd"), "Claim deleted");
            // One create plus one delete makes two events.
            assertEquals(2, events.size());
            assertHas(server.run(ann, "cl"), "You have 0 claim(s)");
        }
    }

    /** Overlap, size, count, funds and cancel are refused or undone; only the owner changes a claim. */
    @Test
    void creationRulesAndOwnership() throws Exception {
        // The limits are two claims per player and 400 blocks per claim, with a base cost of 10.
        try (TestServer server = TestServer.fresh(Map.of("claims.enabled", true, "claims.creation.require_confirm", true,
                "claims.limits.max_claims_per_player", 2, "claims.limits.max_blocks_per_claim", 400,
                "claims.cost.enabled", true, "claims.cost.base_cost", 10))) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            server.console("eco give Ann 100");
            select(ann, 0, 0, 9, 9);
            server.run(ann, "ccr");
            // A second proposal while one is pending is refused; cancelling clears it, so a
            // confirm right after finds nothing.
            assertHas(server.run(ann, "ccr"), "already have a pending claim");
            assertHas(server.run(ann, "cc"), "Pending claim cancelled");
            assertHas(server.run(ann, "ccf"), "No pending claim");
            server.run(ann, "ccr");
            server.run(ann, "ccf");
            select(ann, 5, 5, 12, 12);
            server.run(ann, "ccr");
            // 5..12 overlaps the confirmed 0..9 claim, so it is refused at confirm and then
            // cancelled to free the pending slot.
            assertHas(server.run(ann, "ccf"), "Overlaps an existing personal claim");
            server.run(ann, "cc");
            select(ann, 50, 50, 80, 80);
            // 50..80 inclusive is 31 × 31 = 961 blocks, over the 400 limit, so it is refused
            // already at proposal.
            assertHas(server.run(ann, "ccr"), "Selection too large: 961 blocks. Maximum is 400");
            select(ann, 20, 20, 25, 25);
            server.run(ann, "ccr");
            server.run(ann, "ccf");
            select(ann, 30, 30, 35, 35);
            server.run(ann, "ccr");
            // A third claim would exceed the limit of two.
            assertHas(server.run(ann, "ccf"), "maximum number of claims");
            // Each of the two created claims is expected to have cost 10: 100 − 20 = 80.00, with
            // nothing charged for the refused ones.
            assertHas(server.run(ann, "balance"), "80.00");
            select(bob, 40, 40, 45, 45);
            server.run(bob, "ccr");
            // Bob was given no gold, so his confirm reports 0.00 against the 10.00 needed.
            assertHas(server.run(bob, "ccf"), "Insufficient funds: need 10.00 gold, you have 0.00.");
            // Bob's owner-only changes are refused; below, Ann's trust of a name that never joined
            // and an unknown flag are rejected too.
            assertHas(server.run(bob, "claim delete"), "not the owner");
            assertHas(server.run(bob, "claim flag set break true"), "not the owner");
            assertHas(server.run(bob, "claim message enter Mine"), "You are not the claim owner");
            assertHas(server.run(ann, "claim trust add Nobody"), "never joined");
            assertHas(server.run(ann, "claim flag set fly true"), "Unknown flag");
        }
        // A server without the overrides has claims disabled.
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            assertHas(server.run(ann, "claim list"), "Claims are disabled");
        }
    }

    /** Owner and trusted players may do what the flags forbid to strangers; explosions, mobs and fire follow the flags. */
    @Test
    void protectionFollowsFlagsAndTrust() {
        // Ann owns 0..15 and trusts Bob; Cat is a stranger holding dirt to place.
        try (TestServer server = TestServer.fresh(Map.of("claims.enabled", true))) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            Player cat = server.join("Cat", false);
            World world = ann.getWorld();
            select(ann, 0, 0, 15, 15);
            server.run(ann, "claim create");
            server.run(ann, "claim trust add Bob");
            server.run(ann, "claim message leave See you");
            world.getBlockAt(2, 64, 2).setType(Material.CHEST);
            world.getBlockAt(4, 64, 4).setType(Material.LEVER);
            cat.getInventory().setItemInMainHand(new ItemStack(Material.DIRT, 4));

            // breakBlock and placeBlock return false when the action is blocked, and the stranger
            // also gets the denial message.
            assertFalse(Host.breakBlock(cat, world.getBlockAt(6, 63, 6)));
            assertHas(cat.getReceived(), "You cannot do that here.");
            assertFalse(Host.placeBlock(cat, world.getBlockAt(5, 64, 5)));
            // A stranger's right-click on the chest or the lever is cancelled.
            assertTrue(Host.click(cat, world.getBlockAt(2, 64, 2), true).isCancelled());
            assertTrue(Host.click(cat, world.getBlockAt(4, 64, 4), true).isCancelled());
            Host.damage(bob, 1, cat);
            // Cat's hit leaves Bob at full health, while Bob's hit on Cat below does damage.
            assertEquals(bob.getMaxHealth(), bob.getHealth());
            assertFalse(Host.click(bob, world.getBlockAt(2, 64, 2), true).isCancelled());
            assertTrue(Host.breakBlock(bob, world.getBlockAt(7, 63, 7)));
            assertTrue(Host.breakBlock(ann, world.getBlockAt(8, 63, 8)));
            Host.damage(cat, 1, bob);
            assertTrue(cat.getHealth() < cat.getMaxHealth());

            Entity inside = world.spawnEntity(new Location(world, 10, 64, 10), EntityType.CREEPER);
            Entity outside = world.spawnEntity(new Location(world, 30, 64, 30), EntityType.CREEPER);
            // A creeper inside the claim destroys no blocks while one outside does; mob block
            // changes and spreading fire inside are blocked, and fire outside is allowed.
            assertEquals(0, Host.explode(inside, 2));
            assertTrue(Host.explode(outside, 2) > 0);
            assertFalse(Host.mobChangesBlock(inside, world.getBlockAt(11, 63, 11)));
            assertFalse(Host.ignite(world.getBlockAt(12, 64, 12), BlockIgniteEvent.IgniteCause.SPREAD));
            assertTrue(Host.ignite(world.getBlockAt(40, 64, 40), BlockIgniteEvent.IgniteCause.SPREAD));
            // With the explosions and break flags on, the inside creeper destroys blocks and Cat
            // may now break one.
            server.run(ann, "claim flag set explosions true");
            server.run(ann, "claim flag set break true");
            assertTrue(Host.explode(inside, 1) > 0);
            assertTrue(Host.breakBlock(cat, world.getBlockAt(6, 63, 6)));

            // Moving out to 20,20 and back in must show the leave message set earlier and the
            // entry notice.
            Host.move(cat, new Location(world, 20, 64, 20));
            Host.move(cat, new Location(world, 3, 64, 3));
            assertHas(cat.getReceived(), "See you");
            assertHas(cat.getReceived(), "You entered Ann's claim.");
        }
    }

    /**
     * Puts a shovel named LandClaim in the main hand and clicks two blocks at y = 63 with it. The
     * clicks differ only in the boolean, and the first test expects Position 2 to be reported at
     * the second block, so the pair gives the two corners of the selection.
     */
    static void select(Player p, int x1, int z1, int x2, int z2) {
        ItemStack tool = new ItemStack(Material.IRON_SHOVEL);
        ItemMeta meta = tool.getItemMeta();
        meta.displayName(Component.text("LandClaim"));
        tool.setItemMeta(meta);
        p.getInventory().setItemInMainHand(tool);
        Host.click(p, p.getWorld().getBlockAt(x1, 63, z1), false);
        Host.click(p, p.getWorld().getBlockAt(x2, 63, z2), true);
    }

    /**
     * Resolves ClaimEvents$ plus the given name through the plugin's class loader and registers an
     * empty listener at MONITOR priority whose executor adds every fired event to into.
     */
    private static void listen(TestServer server, String event, List<Event> into) throws ClassNotFoundException {
        Class<? extends Event> type = server.standIn().plugin().getClass().getClassLoader()
                .loadClass("com.cyvivik.core.api.events.ClaimEvents$" + event).asSubclass(Event.class);
        Bukkit.getPluginManager().registerEvent(type, new Listener() { }, EventPriority.MONITOR, (l, e) -> into.add(e), server.standIn().plugin());
    }

    /**
     * Calls the static RunestoneCoreAPI.get() reflectively, then the named no-argument getter on
     * the returned instance.
     */
    static Object api(TestServer server, String getter) throws Exception {
        Class<?> api = server.standIn().plugin().getClass().getClassLoader().loadClass("com.cyvivik.core.api.RunestoneCoreAPI");
        Object instance = api.getMethod("get").invoke(null);
        return api.getMethod(getter).invoke(instance);
    }

    /**
     * Passes if any line contains text as a substring; on failure the message lists all the lines.
     */
    static void assertHas(List<String> lines, String text) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(text)), () -> "no '" + text + "' in " + lines);
    }
}
