/*
 * Checks mob health bars and mana on a fresh TestServer. Results are read from the text display
 * entities near a mob, from the lines each player received (boss bar texts are recorded as
 * "bossbar: ..."), and from command replies. bar builds the expected label from the mob's current
 * health, so the checks do not depend on fixed damage numbers.
 */
package com.cyvivik.core.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.util.List;
import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Mob health bars (mob-health-config.yml) and mana: regeneration, spending, the HUD and /runestone mana. */
class BarsTest {

    @Test
    void mobHealthBarFollowsDamage() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            LivingEntity zombie = (LivingEntity) ann.getWorld().spawnEntity(new Location(ann.getWorld(), 4, 64, 4), EntityType.ZOMBIE);
            ann.getWorld().spawnEntity(new Location(ann.getWorld(), 60, 64, 60), EntityType.SKELETON);
            server.tick(25);
            Host.damage(zombie, 4, ann);
            server.tick(1);
            // Exactly one display may sit within 4 blocks of the zombie, and its text must match
            // the zombie's current health.
            assertEquals(List.of(bar(zombie)), bars(zombie));
            Host.damage(zombie, 3, ann);
            server.tick(1);
            assertEquals(List.of(bar(zombie)), bars(zombie), "updated after the second hit");
            // The skeleton, about 80 blocks away and never hit, must have no display of its own.
            assertEquals(1, ann.getWorld().getEntitiesByClass(TextDisplay.class).size(), "the far skeleton has none");
            Host.kill(zombie, ann);
            server.tick(1);
            assertEquals(0, ann.getWorld().getEntitiesByClass(TextDisplay.class).size(), "gone with the mob");
        }
    }

    @Test
    void manaRegenSpendHudAndCommands() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", true);
            Player bob = server.join("Bob", false);
            server.tick(20);
            assertTrue(bob.getReceived().contains("bossbar: Mana 100/100"), bob.getReceived()::toString);
            assertTrue(server.console("runestone mana take Bob 60").get(0).contains("Took 60 Mana from Bob."));
            server.tick(20);
            // 100 − 60 leaves 40, and one second of regeneration at 2 a second gives 42.
            assertTrue(last(bob).contains("Mana 42/100"), "2 a second back: " + last(bob));
            assertTrue(server.console("runestone mana set Bob -5").get(0).contains("must not be less than 0"));
            assertTrue(server.console("runestone mana give Nobody 5").get(0).contains("Player not found."));
            // Bob joined without admin rights, so the command parser rejects the subcommand. The
            // console has the rights but is not a player.
            assertTrue(server.run(bob, "runestone mana refill").get(0).contains("Incorrect argument"), "admins only");
            assertTrue(server.console("runestone mana refill").get(0).contains("Only players can use this."));
            server.console("runestone mana give Bob 500");
            server.tick(10);
            // 42 + 500 would overflow the bar, so the value is held at the maximum of 100.
            assertTrue(last(bob).contains("Mana 100/100"), "clamped at the maximum");

            // A teleport with a mana cost (teleport_costs: /spawn 10) spends it.
            server.run(ann, "setspawn");
            Host.teleport(bob, new Location(bob.getWorld(), 50, 64, 50), org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.COMMAND);
            server.run(bob, "spawn");
            server.tick(70);
            assertTrue(bob.getReceived().stream().anyMatch(l -> l.contains("-10 Mana (/spawn)")), bob.getReceived()::toString);
            // 100 − 10 for the /spawn cost gives 90.
            assertTrue(last(bob).contains("Mana 90/100"), last(bob));

            assertTrue(server.run(bob, "runestone mana hud off").get(0).contains("Resources HUD disabled."));
            server.tick(10);
            assertTrue(bob.activeBossBars().isEmpty());
            assertTrue(server.run(bob, "runestone mana hud status").get(0).contains("Resources HUD: OFF"));
            assertTrue(server.run(bob, "runestone mana hud").get(0).contains("Resources HUD enabled."));
            server.tick(10);
            assertEquals(1, bob.activeBossBars().size());
        }
    }

    @Test
    void manaBarShownAgainAfterRejoin() {
        try (TestServer server = TestServer.fresh()) {
            Player bob = server.join("Bob", false);
            server.tick(20);
            assertEquals(1, bob.activeBossBars().size());
            Host.quit(bob);
            server.tick(20);
            bob = server.join("Bob", false);
            server.tick(20);
            assertEquals(1, bob.activeBossBars().size(), "a new session shows the bar again");
        }
    }

    /** The last boss bar text a player received. */
    private static String last(Player p) {
        List<String> r = p.getReceived();
        // The list is scanned from the end, so the latest mana text wins. An empty string is
        // returned when none was received, which makes the contains checks fail.
        for (int i = r.size() - 1; i >= 0; i--) if (r.get(i).startsWith("bossbar: Mana ")) return r.get(i);
        return "";
    }

    private static List<String> bars(LivingEntity mob) {
        return mob.getWorld().getEntitiesByClass(TextDisplay.class).stream()
                .filter(t -> t.getLocation().distance(mob.getLocation()) < 4).map(t -> Server.plain(t.text())).toList();
    }

    /** The bar as MobHealthBar writes it: name | health/max percent. */
    private static String bar(LivingEntity mob) {
        double max = mob.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
        // For example, a zombie at 16 of max 20 gives "Zombie | 16/20 80%".
        return "Zombie | " + num(mob.getHealth()) + "/" + num(max) + " " + Math.round(mob.getHealth() / max * 100) + "%";
    }

    private static String num(double v) {
        // Values within 0.05 of a whole number print with no decimals, so 16.02 gives "16" and
        // 16.5 gives "16.5". Locale.ROOT keeps the point as the decimal sign.
        return Math.abs(v - Math.rint(v)) < 0.05 ? String.format(Locale.ROOT, "%.0f", v) : String.format(Locale.ROOT, "%.1f", v);
    }
}
