package com.cyvivik.core.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Drop tables (droptables.yml, /runestone drops ...) and head drops (head_drops.*), run on the stand-in. */
class DropsTest {

    @Test
    void playerKillsRollDropTables() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", true);
            Economy eco = Bukkit.getServicesManager().load(Economy.class);
            World w = ann.getWorld();
            // Thirty zombie kills give the random rolls enough tries that at least one gold award
            // and one bone_charm are expected.
            for (int i = 0; i < 30; i++) kill(w, EntityType.ZOMBIE, new Location(w, 10, 64, 10), ann);
            double gold = eco.getBalance(ann);
            // Each gold award is 5, so the balance is a positive multiple of 5.
            assertTrue(gold >= 5 && gold % 5 == 0, "gold " + gold);
            assertTrue(itemsAt(w, 10, "bone_charm") > 0);
            // A zombie with no killer, and a cow that has no table, are each killed at their own
            // x, so none of their drops mix with the zombie drops at x 10.
            kill(w, EntityType.ZOMBIE, new Location(w, 20, 64, 20), null);
            kill(w, EntityType.COW, new Location(w, 30, 64, 30), ann);
            // The ticks give any delayed award time to arrive before the balance is compared.
            server.tick(25);
            assertEquals(gold, eco.getBalance(ann), "no killer, or no table: no currency");
            assertEquals(0, itemsAt(w, 20, "bone_charm") + itemsAt(w, 30, "bone_charm"));
            assertTrue(ann.getReceived().stream().anyMatch(l -> l.contains("[Loot] +5 Gold")));

            assertTrue(server.console("runestone drops testmob zombie").get(0).contains("Mob ZOMBIE -> table: zombie"));
            assertTrue(server.console("runestone drops testmob cow").get(0).contains("table: null"));
            assertTrue(server.console("runestone drops testmob dragonx").get(0).contains("Unknown entity type: dragonx"));
            assertTrue(server.console("runestone drops roll zombie 0").get(0).contains("must not be less than 1"));
            // A roll from the console has no player to pay, so it reports zero currency awards.
            assertTrue(server.console("runestone drops roll skeleton 3").get(0).contains("currency_awards=0"), "console gets no currency");
        }
    }

    /** The zombie table's weights (gold 3, bone_charm 1) hold over many rolls: items and gold are rolled apart. */
    @Test
    void dropChancesAsConfigured() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", true);
            // With weights 3 to 1 and item and gold rolls made apart, 400 rolls should give about
            // 100 items and 300 currency awards.
            String reply = server.run(ann, "runestone drops roll zombie 400").get(0);
            Matcher m = Pattern.compile("items=(\\d+), currency_awards=(\\d+)").matcher(reply);
            assertTrue(m.find(), reply);
            int items = Integer.parseInt(m.group(1));
            int awards = Integer.parseInt(m.group(2));
            assertTrue(items > 60 && items < 140, "about 100 of 400: " + items);
            assertTrue(awards > 250 && awards < 350, "about 300 of 400: " + awards);
            // Every award pays Ann exactly 5 gold, so, for example, 300 awards give 1500.
            assertEquals(5.0 * awards, Bukkit.getServicesManager().load(Economy.class).getBalance(ann));
        }
    }

    @Test
    void headDrops() {
        // Both rates are set to 100 percent, so each qualifying kill drops a head.
        try (TestServer server = TestServer.fresh(Map.of("head_drops.player.rate_percent", 100.0,
                "head_drops.mobs.ZOMBIE.rate_percent", 100.0))) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            World w = ann.getWorld();
            kill(w, EntityType.ZOMBIE, new Location(w, 10, 64, 10), ann);
            kill(w, EntityType.ZOMBIE, new Location(w, 20, 64, 20), null);
            kill(w, EntityType.COW, new Location(w, 30, 64, 30), ann);
            // Only the zombie killed by Ann drops a head. The zombie with no killer and the cow
            // drop none.
            assertEquals(List.of(Material.ZOMBIE_HEAD), heads(w));
            // The location is taken before the kill, because the head must drop where Bob died.
            Location at = bob.getLocation();
            Host.kill(bob, ann);
            Item head = w.getEntitiesByClass(Item.class).stream()
                    .filter(i -> i.getItemStack().getType() == Material.PLAYER_HEAD).findFirst().orElseThrow();
            assertEquals(at.getBlockX(), head.getLocation().getBlockX());
            // The head records its owner's UUID in persistent data under the rv:head_owner key.
            assertEquals(bob.getUniqueId().toString(), head.getItemStack().getItemMeta().getPersistentDataContainer()
                    .get(new NamespacedKey("rv", "head_owner"), PersistentDataType.STRING));
        }
    }

    private static void kill(World w, EntityType type, Location at, Player killer) {
        // A null killer makes this a death with no player killer.
        LivingEntity mob = (LivingEntity) w.spawnEntity(at, type);
        Host.kill(mob, killer);
    }

    private static int itemsAt(World w, int x, String itemId) {
        int n = 0;
        for (Item i : w.getEntitiesByClass(Item.class)) {
            if (i.getLocation().getBlockX() == x && itemId.equals(ItemsTest.id(i.getItemStack()))) n += i.getItemStack().getAmount();
        }
        return n;
    }

    private static List<Material> heads(World w) {
        return w.getEntitiesByClass(Item.class).stream().map(i -> i.getItemStack().getType())
                .filter(t -> t.name().endsWith("_HEAD") || t.name().endsWith("_SKULL")).toList();
    }
}
