/*
 * Checks world rules through a test server: the admin commands that load, add, list, inspect and
 * remove regions, and how rules are enforced on block breaking, explosions, PvP, PvE, fall damage,
 * death drops, experience and item pickup. Regions come from REGIONS, written to worldrules.yml in
 * the data folder and loaded with a reload command. The second test adds a global rule and
 * per-world rules through the start-up config, and a player rule through the rule manager by
 * reflection. It shows which scope wins where they meet. The fall helper fires a raw fall-damage
 * event and reports whether a listener cancelled it.
 */
package com.cyvivik.core.territory;

import static com.cyvivik.core.territory.ClaimsTest.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** World rules: the /worldrule commands and their enforcement in global, world, region and player scope. */
class WorldRulesTest {

    /**
     * Two regions written in two shapes, both of which the loader accepts ("Regions: 2"). spawn
     * nests its corners under bounds, lists its rules and is a safe zone covering -10..10 in x and
     * z. arena gives its corners at the top level and a map of rules. In that map,
     * disable_fall_damage: false turns the global fall rule off inside the arena.
     */
    private static final String REGIONS = String.join("\n", "regions:",
            "  spawn: {world: world, bounds: {minX: -10, minZ: -10, maxX: 10, maxZ: 10}, safe_zone: true,",
            "          rules: [no_building, disable_explosions]}",
            "  arena: {world: world, minX: 100, minZ: 100, maxX: 120, maxZ: 120,",
            "          rules: {disable_fall_damage: false, no_pve: true}}", "");

    /** Regions from worldrules.yml on /worldrulereload, and /worldrule add, list, info, check, remove and reload. */
    @Test
    void worldruleCommandsManageTheRegionsEnforced() throws Exception {
        try (TestServer server = TestServer.fresh()) {
            Player bob = server.join("Bob", false);
            Player cat = server.join("Cat", false);
            World world = bob.getWorld();
            // The file is written after the server has started, so it only takes effect through
            // the reload that follows.
            Files.writeString(new File(server.dataFolder(), "worldrules.yml").toPath(), REGIONS);
            assertHas(server.console("worldrulereload"), "Regions: 2");
            // Bob is an ordinary player, so the reload command is refused for him but accepted
            // from the console.
            assertHas(server.run(bob, "worldrulereload"), "You don't have permission");
            assertHas(server.console("worldrule list"), "spawn in world [-10,-10 -> 10,10] (safe) rules=2");
            assertHas(server.console("worldrule info spawn"), "Rules: DISABLE_EXPLOSIONS, NO_BUILDING");
            // The check finds no building enabled for Bob, so his join position lies inside spawn.
            // That is also why the break at (3, 63, 3) fails.
            assertHas(server.console("worldrule check Bob"), "no building (enabled)");
            assertFalse(Host.breakBlock(bob, world.getBlockAt(3, 63, 3)));
            assertHas(bob.getReceived(), "This action is restricted in this area.");
            Entity creeper = world.spawnEntity(new Location(world, 5, 64, 5), EntityType.CREEPER);
            // The creeper is inside spawn, where disable_explosions applies, and the test expects
            // -1 from Host.explode there.
            assertEquals(-1, Host.explode(creeper, 2));

            // The syntax is name, centre world,x,y,z, size, then rules. A size of 5 around x=50,
            // z=50 gives 50-5..50+5, that is [45,45 -> 55,55]. The unknown rule is reported, but
            // the region is still created with no_pvp.
            List<String> add = server.console("worldrule add pvp world,50,64,50 5 no_pvp bogus");
            assertHas(add, "Unknown rule 'bogus'");
            assertHas(add, "Bounds: world [45,45 -> 55,55]");
            assertHas(server.console("worldrule add bad nowhere,0,0,0 5 no_pvp"), "Unknown world 'nowhere'");
            // A size of 0 is rejected before any region is made.
            assertHas(server.console("worldrule add bad world,0,0,0 0 no_pvp"), "Invalid size");
            Host.move(bob, new Location(world, 50, 64, 50));
            Host.move(cat, new Location(world, 51, 64, 51));
            Host.damage(bob, 1, cat);
            // Both players stand inside the new pvp region, so Cat's hit must leave Bob at full
            // health.
            assertEquals(bob.getMaxHealth(), bob.getHealth());
            assertHas(server.console("worldrule remove pvp"), "Removed region 'pvp'");
            // Removing the same name a second time reports it as missing rather than succeeding
            // again.
            assertHas(server.console("worldrule remove pvp"), "Region 'pvp' not found");
            Host.damage(bob, 1, cat);
            // With the region gone, the same hit now hurts Bob.
            assertTrue(bob.getHealth() < bob.getMaxHealth());
            assertHas(server.console("worldrule reload"), "reloaded successfully");
            // After a reload the count is back to the two regions from the file.
            assertHas(server.console("worldrule status"), "Regions: 2");
        }
    }

    /** A region's rule beats the player's, the player's beats the world's and the global one; safe zones; content rules. */
    @Test
    void ruleScopes() throws Exception {
        // Fall damage is off everywhere by the global rule, while experience drops, death
        // penalties and elytra loot are disabled for the world named "world".
        try (TestServer server = TestServer.fresh(Map.of("worldrules.global.disable_fall_damage", true,
                "worldrules.mmo.no_xp_worlds", List.of("world"), "worldrules.mmo.no_death_penalty_worlds", List.of("world"),
                "worldrules.content_restrictions.disable_elytra_loot.enabled", true,
                "worldrules.content_restrictions.disable_elytra_loot.worlds", List.of("world")))) {
            Player bob = server.join("Bob", false);
            Player cat = server.join("Cat", false);
            World world = bob.getWorld();
            Files.writeString(new File(server.dataFolder(), "worldrules.yml").toPath(), REGIONS);
            server.console("worldrulereload");
            Host.move(bob, new Location(world, 50, 64, 50));
            // (50, 64, 50) lies in no region in this run, so the global rule cancels the fall.
            assertTrue(fall(bob));
            Host.move(bob, new Location(world, 110, 64, 110));
            // Inside the arena, its disable_fall_damage: false beats the global rule, so the fall
            // goes through.
            assertFalse(fall(bob));
            LivingEntity zombie = (LivingEntity) world.spawnEntity(new Location(world, 111, 64, 111), EntityType.ZOMBIE);
            Host.damage(zombie, 1, bob);
            // The arena's no_pve rule keeps Bob from hurting the zombie.
            assertEquals(zombie.getMaxHealth(), zombie.getHealth());

            Object rules = ClaimsTest.api(server, "getWorldRuleManager");
            // WorldRuleType is loaded through the manager's own class loader so that the enum
            // passed to setPlayerRule is the same class its signature expects.
            Class<?> type = rules.getClass().getClassLoader().loadClass("com.cyvivik.core.worldrules.WorldRuleType");
            Object noBuilding = type.getMethod("valueOf", String.class).invoke(null, "NO_BUILDING");
            rules.getClass().getMethod("setPlayerRule", UUID.class, type, boolean.class).invoke(rules, bob.getUniqueId(), noBuilding, true);
            Host.move(cat, new Location(world, 51, 64, 51));
            Host.move(bob, new Location(world, 50, 64, 50));
            assertFalse(Host.breakBlock(bob, world.getBlockAt(50, 63, 50)));
            // The player rule applies to Bob alone. Cat, standing one block away, may still break
            // blocks.
            assertTrue(Host.breakBlock(cat, world.getBlockAt(51, 63, 51)));
            Host.damage(bob, 1, cat);
            // Outside any region, PvP between the two works.
            assertTrue(bob.getHealth() < bob.getMaxHealth());
            Host.move(cat, new Location(world, 1, 64, 1));
            Host.damage(bob, 1, cat);
            // Cat now stands in the spawn safe zone while Bob does not, and the attacker in the
            // safe zone is still refused.
            assertHas(cat.getReceived(), "not allowed in safe zones");

            cat.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            Host.die(cat);
            // no_death_penalty_worlds lets Cat keep the three diamonds in hand through death.
            assertEquals(3, cat.getInventory().getItemInMainHand().getAmount());
            Host.die(zombie);
            // no_xp_worlds stops the zombie's death from dropping experience orbs.
            assertTrue(world.getEntities().stream().noneMatch(e -> e.getType() == EntityType.EXPERIENCE_ORB));
            EntityPickupItemEvent pickup = new EntityPickupItemEvent(cat, world.dropItem(cat.getLocation(), new ItemStack(Material.ELYTRA)), 0);
            Bukkit.getPluginManager().callEvent(pickup);
            // The pickup event is fired directly, and the elytra loot rule for this world cancels
            // it.
            assertTrue(pickup.isCancelled());
        }
    }

    /**
     * Sends a fall of 4 damage through the plugin manager, so every registered listener sees it.
     * Returns whether one of them cancelled it.
     */
    private static boolean fall(Player p) {
        EntityDamageEvent event = new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, 4);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
