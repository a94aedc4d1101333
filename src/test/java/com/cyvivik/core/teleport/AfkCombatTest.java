/*
 * Runs four scenarios on fresh servers, some with configuration overrides: idle detection with
 * natural-spawn suppression near AFK players, combat XP together with damage and mob stats from
 * the combat rules, a level-up event, and the /adminxp console command. mob() spawns a living
 * entity at (x, 64, x) with a chosen spawn reason, and has() asserts that some line contains a
 * fragment. Plugin events are observed by resolving their class through the plugin's class loader
 * and registering a MONITOR listener.
 */
package com.cyvivik.core.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;
import standin.Host;

/** AFK marking and spawn suppression, combat XP, damage and mob attributes, and /adminxp. */
class AfkCombatTest {

    private static void has(List<String> lines, String part) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(part)), () -> "'" + part + "' not in " + lines);
    }

    /**
     * A suppressed spawn is expected to come back as null, which the first test asserts directly.
     */
    private static LivingEntity mob(World w, EntityType type, double x, SpawnReason reason) {
        return (LivingEntity) w.spawnEntity(new Location(w, x, 64, x), type, reason);
    }

    @Test
    void idlePlayerTurnsAfkActivityClearsItAndSpawnsNearAfkPlayersAreSuppressed() throws InterruptedException {
        // The overrides mark a player AFK after 5 idle seconds, with the check run every 20 ticks.
        try (TestServer s = TestServer.fresh(Map.of("core.performance.afk.idle_seconds_to_afk", 5,
                "core.performance.afk.check_interval_ticks", 20))) {
            World w = Bukkit.getWorld("world");
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            // Bob is moved 500 blocks away, so spawns at x = 10 are treated as near Ann and those
            // at x = 505 as near Bob.
            bob.teleport(new Location(w, 500, 64, 500));
            // 5.2 s passes the 5 s limit for both players; Bob then moves, so only Ann is idle
            // when the check runs during the next 20 ticks.
            Thread.sleep(5200);
            Host.move(bob, new Location(w, 501, 64, 500));
            s.tick(20);
            has(ann.getReceived(), "actionbar: You are now AFK.");
            assertTrue(bob.getReceived().stream().noneMatch(l -> l.contains("AFK")), bob.getReceived()::toString);

            assertNull(mob(w, EntityType.ZOMBIE, 10, SpawnReason.NATURAL), "a monster near an AFK player");
            assertNull(mob(w, EntityType.COW, 10, SpawnReason.NATURAL), "an animal near an AFK player");
            // Only natural spawns are suppressed: a spawner-egg zombie at the same spot is
            // allowed.
            assertNotNull(mob(w, EntityType.ZOMBIE, 10, SpawnReason.SPAWNER_EGG), "another spawn reason");
            assertNotNull(mob(w, EntityType.ZOMBIE, 505, SpawnReason.NATURAL), "near an active player");
            // Chatting counts as activity and clears Ann's AFK state, after which natural spawns
            // near her resume.
            Host.chat(ann, "back");
            has(ann.getReceived(), "actionbar: Welcome back! AFK disabled.");
            assertNotNull(mob(w, EntityType.ZOMBIE, 10, SpawnReason.NATURAL));
        }
    }

    @Test
    void killsGrantCombatXpByTheRulesOnceAndTheDamageRulesApply() {
        try (TestServer s = TestServer.fresh()) {
            World w = Bukkit.getWorld("world");
            Player bob = s.join("Bob", false);
            LivingEntity zombie = mob(w, EntityType.ZOMBIE, 5, SpawnReason.NATURAL);
            LivingEntity cow = mob(w, EntityType.COW, 6, SpawnReason.NATURAL);
            // Zombies get 24 health from the hostile rule in combat.yml, while a cow falls back to
            // the default 20.
            assertEquals(24, zombie.getHealth(), "combat.yml hostile ZOMBIE HEALTH");
            assertEquals(20, cow.getHealth(), "combat.yml default HEALTH");
            Host.damage(zombie, 3, bob);
            // Bob's own attack value of 1 replaces the event's 3, so 24 − 1 = 23.
            assertEquals(23, zombie.getHealth(), 0.01, "Bob's attack of 1 replaces the 3");
            Host.damage(bob, 5, zombie);
            // Bob starts at 100 and the zombie's attack damage of 4 replaces the 5, leaving 96.
            assertEquals(96, bob.getHealth(), 0.01, "the zombie's ATTACK_DAMAGE of 4");

            Host.kill(zombie, bob);
            Host.kill(cow, bob);
            Host.kill(mob(w, EntityType.SKELETON, 7, SpawnReason.NATURAL), bob);
            // This zombie dies with no killer, so only the three kills above earn XP messages,
            // together 32 XP.
            Host.kill(mob(w, EntityType.ZOMBIE, 8, SpawnReason.NATURAL), null);
            assertEquals(3, bob.getReceived().stream().filter(l -> l.contains("Combat XP")).count(), bob.getReceived()::toString);
            has(s.console("adminxp inspect Bob"), "Total XP: 32");
            // Killing a player, Ned, must not raise the mob kill count above 3.
            Host.kill(s.join("Ned", false), bob);
            has(s.run(bob, "stats"), "Mob Kills: 3");

            World nether = Bukkit.getWorld("world_nether");
            bob.teleport(nether.getSpawnLocation());
            LivingEntity hot = mob(nether, EntityType.ZOMBIE, 5, SpawnReason.NATURAL);
            // The nether_wastes difficulty of 1.5 scales zombie health to 24 × 1.5 = 36.
            assertEquals(36, hot.getHealth(), 0.01, "nether_wastes biome difficulty 1.5");
            double before = bob.getHealth();
            Host.damage(bob, 5, hot);
            // Damage becomes 4 × 1.5 × 1.25 = 7.5, and the event's 5 is ignored.
            assertEquals(7.5, before - bob.getHealth(), 0.05, "4 x 1.5 x the nether_wastes damage multiplier 1.25");
        }
        try (TestServer s = TestServer.restart()) {
            Player bob = s.join("Bob", false);
            s.settle();
            // The mob kill count must survive the restart.
            has(s.run(bob, "stats"), "Mob Kills: 3");
        }
    }

    @Test
    void levelUpFiresItsEventOnce() throws Exception {
        // The XP clamp lifts any kill's reward to at least 1000, enough for exactly one level-up
        // from level 1.
        try (TestServer s = TestServer.fresh(Map.of("combat.xp.clamp.min", 1000))) {
            Player bob = s.join("Bob", false);
            // The event type is resolved by name through the plugin's class loader and then
            // registered at MONITOR priority, collecting each fired event into ups.
            Class<? extends Event> type = Class.forName("com.cyvivik.core.api.events.CombatEvents$CombatLevelUpEvent",
                    true, s.standIn().plugin().getClass().getClassLoader()).asSubclass(Event.class);
            List<Event> ups = new ArrayList<>();
            Bukkit.getPluginManager().registerEvent(type, new Listener() {}, EventPriority.MONITOR, (l, e) -> ups.add(e),
                    s.standIn().plugin());
            Host.kill(mob(Bukkit.getWorld("world"), EntityType.ZOMBIE, 5, SpawnReason.NATURAL), bob);
            has(bob.getReceived(), "+1000 Combat XP");
            // The single kill must fire the level-up event once only.
            assertEquals(1, ups.size());
            has(s.run(bob, "stats"), "Combat Level: 2");
        }
    }

    @Test
    void adminXpChangesInspectsAndRefuses() {
        try (TestServer s = TestServer.fresh()) {
            Player bob = s.join("Bob", false);
            // Adding 5 levels moves combat from 1 to 6, which inspect then reports as 3,457 total
            // XP.
            has(s.console("adminxp combat add Bob 5"), "Updated Bob combat: level 1 -> 6.");
            has(s.run(bob, "stats"), "Combat Level: 6");
            has(s.console("adminxp inspect Bob"), "Combat: Level 6 | Total XP: 3,457");
            // A non-numeric amount, a player who never joined and an unsupported skill id are each
            // rejected with a message.
            has(s.console("adminxp combat set Bob zero"), "Amount/level must be a positive whole number.");
            has(s.console("adminxp all take Nobody 2"), "That player has never joined.");
            has(s.console("adminxp skill add Bob mining 3"), "Unknown or unsupported skill id: mining.");
            has(s.console("adminxp combat reset Bob"), "level 6 -> 1.");
            // The same inspect that works from the console is refused when Bob runs it.
            has(s.run(bob, "adminxp inspect Bob"), "You do not have permission to use this command.");
        }
    }
}
