/*
 * Runs teleport commands as players would: tpa requests, spawn and back, homes with warmups,
 * cooldowns, currency and claims, and the mana costs and the teleport gate. Teleports take place
 * only once the server is ticked, so each test ticks past the warmup before it reads a position.
 * at() builds points in "world" at height 64, and mana() picks the Mana line out of the stats
 * output. Unlike in the moderation tests, has() here asserts instead of returning a result.
 */
package com.cyvivik.core.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Teleport requests, spawn, back, homes, their mana costs and the teleport gate, run as players would. */
class TeleportTest {

    private static void has(List<String> lines, String part) {
        // The failure message lists every line, so the missing text can be found.
        assertTrue(lines.stream().anyMatch(l -> l.contains(part)), () -> "'" + part + "' not in " + lines);
    }

    private static Location at(double x, double z) {
        return new Location(Bukkit.getWorld("world"), x, 64, z);
    }

    private static double x(Player p) {
        return p.getLocation().getX();
    }

    private static String mana(TestServer s, Player p) {
        // Returns an empty string when stats has no Mana line, so an equality check then fails and
        // shows "".
        return s.run(p, "stats").stream().filter(l -> l.startsWith("Mana")).findFirst().orElse("");
    }

    @Test
    void tpaAcceptedTeleportsAfterTheWarmupAndCharges() {
        try (TestServer s = TestServer.fresh()) {
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            bob.teleport(at(100, 100));
            has(s.run(ann, "tpa Bob"), "Request sent to Bob.");
            has(bob.getReceived(), "Ann wants to teleport to you.");
            has(s.run(bob, "tpaccept"), "Request accepted.");
            // 40 ticks are 2 seconds, which is inside the 3-second warmup, so Ann is still at x
            // 0.5. After 30 more ticks (3.5 s in all) she is at Bob's x of 100.
            s.tick(40);
            assertEquals(0.5, x(ann), "the warmup of 3 seconds is still running");
            s.tick(30);
            assertEquals(100, x(ann));
            // The accepted tpa took 20 of Ann's 100 mana.
            assertEquals("Mana: 80/100", mana(s, ann));

            has(s.run(bob, "tpah Ann"), "Request sent to Ann.");
            has(s.run(ann, "tpdeny"), "Request denied.");
            // Bob sent a request just before, so tpahere hits his cooldown.
            has(s.run(bob, "tpahere Ann"), "On cooldown");
        }
    }

    @Test
    void tpaRulesSelfToggleLimitTimeoutCrossWorldAndQuit() {
        // The request timeout is 5 seconds, which is why tick(100) (5 s at 20 ticks a second)
        // expires the request below.
        try (TestServer s = TestServer.fresh(Map.of("teleport.tpa.request_timeout_seconds", 5,
                "teleport.tpa.allow_cross_world", false))) {
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            Player cy = s.join("Cy", false);
            has(s.run(ann, "tpa Ann"), "You cannot target yourself.");
            has(s.run(bob, "tptoggle"), "Teleport requests disabled.");
            has(s.run(ann, "tpa Bob"), "That player is not accepting teleport requests.");
            s.run(bob, "tptoggle");
            has(s.run(ann, "tpa Bob"), "Request sent to Bob.");
            // Ann already has an outgoing request to Bob, which blocks a second one. The next try
            // reports the 10s cooldown.
            has(s.run(ann, "tpahere Cy"), "You already have pending request(s).");
            has(s.run(ann, "tpa Cy"), "On cooldown: 10s");
            s.tick(100);
            has(ann.getReceived(), "Request expired.");
            has(s.run(bob, "tpaccept"), "No pending requests.");

            // Moving Cy into the nether puts the two players in different worlds, which the config
            // forbids for tpa.
            cy.teleport(Bukkit.getWorld("world_nether").getSpawnLocation());
            has(s.run(bob, "tpa Cy"), "Cross-world TPA is disabled.");
            has(s.run(bob, "tpahere Ann"), "Request sent to Ann.");
            has(s.run(bob, "tpacancel"), "Request cancelled.");
            has(s.run(ann, "tpaccept"), "No pending requests.");
            has(s.run(cy, "tpac"), "No outgoing requests.");
            // When Bob quits, the requests he sent go away, so Ann has nothing to accept.
            Host.quit(bob);
            has(s.run(ann, "tpaccept"), "No pending requests.");
        }
    }

    @Test
    void spawnSetspawnAndBackAfterTeleportAndDeath() {
        try (TestServer s = TestServer.fresh()) {
            Player ann = s.join("Ann", true);
            Player bob = s.join("Bob", false);
            has(s.run(bob, "spawn"), "Spawn has not been set.");
            // Bob is not an operator and gets "Unknown command" for setspawn.
            has(s.run(bob, "setspawn"), "Unknown command");
            ann.teleport(at(50, 50));
            has(s.run(ann, "setspawn"), "Spawn set.");
            bob.teleport(at(10, 10));
            s.run(bob, "spawn");
            // 61 ticks are just past the spawn warmup. Back is given 41 ticks below.
            s.tick(61);
            assertEquals(50, x(bob));
            s.run(bob, "back");
            s.tick(41);
            // back returns to the point the spawn teleport started from, x 10.
            assertEquals(10, x(bob), "back to where the spawn teleport started");

            Host.kill(bob, null);
            assertTrue(x(bob) != 10, "respawned elsewhere");
            s.run(bob, "back");
            s.tick(41);
            // After a death, back leads to the place of death, which here is still x 10.
            assertEquals(10, x(bob), "back to the place of death");

            has(s.console("spawn Nobody"), "No matching players for: Nobody");
            // @a selects both online players.
            has(s.run(ann, "spawn @a"), "Teleported 2 player(s) to spawn.");
            s.tick(61);
            assertEquals(50, x(bob));
        }
    }

    @Test
    void homeWarmupCancelOnMoveCooldownCurrencyAndClaims() {
        try (TestServer s = TestServer.fresh(Map.of("teleport.home.cooldown_seconds", 30,
                "teleport.home.currency_cost.enabled", true, "teleport.home.currency_cost.amount", 5,
                "claims.enabled", true))) {
            Player ann = s.join("Ann", true);
            Player bob = s.join("Bob", false);
            has(s.run(bob, "home"), "You don’t have a home set.");
            bob.teleport(at(30, 30));
            has(s.run(bob, "sethome"), "Home set.");
            bob.teleport(at(0, 0));
            // The home costs 5 and Bob's balance is still 0, so the teleport is refused before any
            // warmup.
            has(s.run(bob, "home"), "You cannot afford this teleport.");
            s.console("eco give Bob 100");
            s.run(bob, "home");
            // Moving one block during the warmup cancels the home teleport. Bob stays at x 1 and
            // keeps his 100.
            Host.move(bob, at(1, 0));
            has(bob.getReceived(), "Teleport cancelled: you moved.");
            s.tick(61);
            assertEquals(1, x(bob));
            has(s.run(bob, "balance"), "100.00");
            bob.teleport(at(1, 1));
            // The teleport here is not a home, and mana stays full, so the pending mana charge of
            // the cancelled home was dropped.
            assertEquals("Mana: 100/100", mana(s, bob), "the cancelled teleport's mana cost is not taken later");
            s.run(bob, "home");
            s.tick(61);
            assertEquals(30, x(bob));
            // The teleport that completed charged the configured 5, leaving 95.
            has(s.run(bob, "balance"), "95.00");
            has(s.run(bob, "home"), "Teleport on cooldown. (30s)");
            has(s.console("home tp Bob"), "Teleported 1 player(s) to their home.");

            // Ann marks the corners at 20,20 and 40,40 with a shovel named LandClaim. Bob's home
            // at 30,30 falls inside Ann's claim and not his own, so sethome and home are refused
            // while delhome still works.
            ann.getInventory().setItemInMainHand(named(org.bukkit.Material.IRON_SHOVEL, "LandClaim"));
            Host.click(ann, Bukkit.getWorld("world").getBlockAt(20, 63, 20), false);
            Host.click(ann, Bukkit.getWorld("world").getBlockAt(40, 63, 40), true);
            has(s.run(ann, "claim create"), "Claim created.");
            has(s.run(bob, "sethome"), "You can only set home inside your claim.");
            has(s.run(bob, "home"), "Your home must be inside one of your claims.");
            has(s.run(bob, "delhome"), "Home deleted.");
            has(s.run(bob, "delhome"), "You don’t have a home set.");
        }
    }

    /** A home in a world that is not loaded at a start stays in homes.yml over that run. */
    @Test
    void homeInAWorldNotLoadedAtStartIsKept() {
        java.io.File homes;
        String key;
        try (TestServer s = TestServer.fresh()) {
            Player bob = s.join("Bob", false);
            // The world "mine" is created only in this first run, so it is not loaded after the
            // restart below.
            org.bukkit.World mine = Bukkit.createWorld(new org.bukkit.WorldCreator("mine"));
            bob.teleport(new Location(mine, 30, 64, 30));
            has(s.run(bob, "sethome"), "Home set.");
            bob.teleport(at(0, 0));
            homes = new java.io.File(s.dataFolder(), "homes.yml");
            key = "homes." + bob.getUniqueId() + ".world";
        }
        try (TestServer s = TestServer.restart()) {
            s.join("Bob", false);
        }
        // homes.yml still names "mine" for Bob after a run in which that world was not loaded.
        assertEquals("mine", org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(homes).getString(key));
    }

    private static org.bukkit.inventory.ItemStack named(org.bukkit.Material m, String name) {
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(m);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        meta.displayName(net.kyori.adventure.text.Component.text(name));
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void manaCostsChargeAndRefuseAndTheGateRefuses() {
        // Max mana is 20 and regen is 0, so mana changes only through teleport costs.
        try (TestServer s = TestServer.fresh(Map.of("resources.mana.default_max", 20,
                "resources.mana.regen_per_second", 0))) {
            Player ann = s.join("Ann", true);
            Player bob = s.join("Bob", false);
            Player cy = s.join("Cy", false, "-runestonecore.gate.teleport");
            ann.teleport(at(50, 50));
            s.run(ann, "setspawn");
            bob.teleport(at(10, 10));
            s.run(bob, "spawn");
            s.run(ann, "spawn");
            s.tick(61);
            assertEquals(50, x(bob));
            // Spawn cost Bob 10 of his 20. Ann keeps all 20 because operators hold the bypass.
            assertEquals("Mana: 10/20", mana(s, bob));
            assertEquals("Mana: 20/20", mana(s, ann), "ops hold the cost bypass");
            // back needs 15 and Bob has 10, so it is refused, and the ticks that follow leave him
            // at x 50.
            has(s.run(bob, "back"), "You need 15 mana to teleport.");
            s.tick(41);
            assertEquals(50, x(bob));

            // Cy lacks the gate permission, so spawn and home are refused while sethome still
            // runs.
            has(s.run(cy, "spawn"), "You do not have permission.");
            s.run(cy, "sethome");
            has(s.run(cy, "home"), "You do not have permission.");
        }
    }
}
