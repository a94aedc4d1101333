/*
 * Exercises custom items through console and player commands on a TestServer, and drives clicks,
 * damage and crafts with Host to check that use and crafting are refused or allowed. Village
 * crafting is tested end to end, with setvillage and setbuilding followed by Host.craft. It is
 * also tested directly, against an ItemRegistry loaded from the test items.yml and a
 * VillageCraftManager built with null. slotOf and count scan the 36 main inventory slots and
 * recognise a stack only by the rv:item_id string that id reads.
 */
package com.cyvivik.core.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.villagecraft.VillageCraftManager;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Custom items (/runestone items ..., the use gate) and village crafting, run on the stand-in. */
class ItemsTest {

    @Test
    void itemCommandsAndUseGate() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", true);
            Player bob = server.join("Bob", false);
            // The list reply must name exactly the three ids defined for the tests.
            assertTrue(server.console("runestone items list").get(0).contains("Items (3): bone_charm, runed_blade, village_hammer"));
            assertTrue(server.console("runestone items give Bob bone_charm 3").get(0).contains("Gave 3x bone_charm to Bob"));
            assertEquals(3, count(bob, "bone_charm"));
            assertTrue(server.console("runestone items give Bob no_such_item 1").get(0).contains("Unknown item id: no_such_item"));
            // A count of -2 is refused by the argument check before anything is given.
            assertTrue(server.console("runestone items give Bob bone_charm -2").get(0).contains("must not be less than 1"));
            assertTrue(server.console("runestone items give Nobody bone_charm 1").get(0).contains("Player not found: Nobody"));
            // Bob's reply is the parser's "Incorrect argument", so the check is that the list
            // subcommand does not accept him.
            assertTrue(server.run(bob, "runestone items list").get(0).contains("Incorrect argument"), "admins only");

            server.run(ann, "runestone items get runed_blade");
            server.run(ann, "runestone items get bone_charm");
            // The blade has to be the held item for the inspect, the click and the hit that
            // follow.
            int blade = slotOf(ann, "runed_blade");
            Host.holdSlot(ann, blade);
            List<String> inspect = server.run(ann, "runestone items inspect");
            assertTrue(inspect.get(0).contains("Item ID: runed_blade") && inspect.get(1).contains("Rarity: rare"), inspect::toString);
            // runed_blade needs combat level 5: right-clicking with it and hitting with it are refused.
            int from = ann.getReceived().size();
            assertTrue(Host.click(ann, null, true).isCancelled());
            assertTrue(ann.getReceived().subList(from, ann.getReceived().size()).stream()
                    .anyMatch(l -> l.contains("You do not meet the requirements to use this item.")));
            org.bukkit.entity.LivingEntity zombie = (org.bukkit.entity.LivingEntity) ann.getWorld().spawnEntity(
                    ann.getLocation(), org.bukkit.entity.EntityType.ZOMBIE);
            // The health is compared unchanged after the hit, which is how a refused hit shows.
            double health = zombie.getHealth();
            Host.damage(zombie, 5, ann);
            assertEquals(health, zombie.getHealth());
            // bone_charm has no requirements.
            Host.holdSlot(ann, slotOf(ann, "bone_charm"));
            // It is the same zombie, now hit with the charm, so its health has to drop below the
            // recorded value.
            Host.damage(zombie, 5, ann);
            assertTrue(zombie.getHealth() < health);
            assertTrue(server.console("runestone items reload").get(0).contains("Reloaded items subsystem."));
        }
    }

    @Test
    void villageCraftingAndCommands() {
        try (TestServer server = TestServer.fresh()) {
            Player bob = server.join("Bob", false);
            server.console("runestone items give Bob village_hammer 1");
            server.console("runestone items give Bob bone_charm 1");
            ItemStack hammer = bob.getInventory().getItem(slotOf(bob, "village_hammer"));
            ItemStack charm = bob.getInventory().getItem(slotOf(bob, "bone_charm"));
            // Host.craft returns false when the craft is refused. Bob has no village yet, and the
            // hammer needs one.
            assertFalse(Host.craft(bob, hammer), "no village yet");
            assertTrue(bob.getReceived().get(bob.getReceived().size() - 1).contains("You do not meet the village requirements"));
            assertTrue(Host.craft(bob, charm), "no village requirement");
            server.console("runestone village setvillage Bob oakvale");
            // The building is given as "Smithy" here and as "smithy" below, yet info later shows
            // the single entry {smithy=2}, so both names reach the same key.
            server.console("runestone village setbuilding Bob Smithy 1");
            // Level 1 is below the hammer's required smithy 2.
            assertFalse(Host.craft(bob, hammer), "smithy 1 < 2");
            server.console("runestone village setbuilding Bob smithy 2");
            // A negative level is refused, so the level stays at 2 for the craft below.
            assertTrue(server.console("runestone village setbuilding Bob smithy -1").get(0).contains("must not be less than 0"));
            List<String> info = server.console("runestone village info Bob");
            assertTrue(info.get(0).contains("Village: oakvale") && info.get(1).contains("{smithy=2}"), info::toString);
            assertTrue(Host.craft(bob, hammer));
            // Two hammers are expected: the one given and the one just crafted.
            assertEquals(2, count(bob, "village_hammer"));
            assertTrue(server.console("runestone village info Nobody").get(0).contains("Player not found: Nobody"));
        }
    }

    /** A player's village and buildings are kept in playerdata.yml (the YAML store) over a restart. */
    @Test
    void villageSurvivesARestart() {
        try (TestServer server = TestServer.fresh()) {
            server.join("Bob", false);
            server.settle();
            server.console("runestone village setvillage Bob oakvale");
            server.console("runestone village setbuilding Bob smithy 2");
        }
        // The village commands are not repeated after the restart, so oakvale and smithy 2 must be
        // read back from the stored player data.
        try (TestServer server = TestServer.restart()) {
            server.join("Bob", false);
            server.settle();
            List<String> info = server.console("runestone village info Bob");
            assertTrue(info.get(0).contains("Village: oakvale") && info.get(1).contains("{smithy=2}"), info::toString);
        }
    }

    /** The rules village crafting rests on: items.yml's requirements.village and the manager's check. */
    @Test
    void villageRequirementRules() {
        ItemRegistry registry = new ItemRegistry();
        // The registry is fed the items.yml on the test classpath directly, with no server
        // running.
        registry.loadItemsFrom(new File(getClass().getClassLoader().getResource("items.yml").getFile()));
        ItemDefinition.VillageReq req = registry.get("village_hammer").requirements.village;
        // The village name keeps its case as written in items.yml.
        assertEquals("Oakvale", req.requiredVillage);
        assertEquals(Map.of("smithy", 2), req.requiredBuildings);
        // bone_charm, which has no village requirement, still has a VillageReq object, with an
        // empty village name.
        assertEquals("", registry.get("bone_charm").requirements.village.requiredVillage);

        VillageCraftManager manager = new VillageCraftManager(null);
        CorePlayer cp = new CorePlayer(UUID.randomUUID());
        // A new CorePlayer has no village set, so it fails.
        assertFalse(manager.meetsVillageRequirements(cp, req));
        // "OAKVALE" against "Oakvale": the pass at smithy 3 below shows that the village name is
        // matched regardless of case.
        cp.setVillageName("OAKVALE");
        cp.setBuildingLevel("smithy", 1);
        assertFalse(manager.meetsVillageRequirements(cp, req));
        cp.setBuildingLevel("smithy", 3);
        // Level 3 passes against a required 2, so the building level is a minimum and not an exact
        // match.
        assertTrue(manager.meetsVillageRequirements(cp, req));
        // The wrong village fails even though the building level still passes.
        cp.setVillageName("Elmford");
        assertFalse(manager.meetsVillageRequirements(cp, req));
        assertTrue(manager.meetsVillageRequirements(cp, registry.get("bone_charm").requirements.village));
        manager.shutdown();
    }

    private static int slotOf(Player p, String itemId) {
        // Slots 0 to 35 cover the hotbar and main inventory only. The method returns -1 when no
        // stack carries the id.
        for (int i = 0; i < 36; i++) {
            if (itemId.equals(id(p.getInventory().getItem(i)))) return i;
        }
        return -1;
    }

    private static int count(Player p, String itemId) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            // s cannot be null here, because id returns null for a null stack and
            // itemId.equals(null) is false.
            if (itemId.equals(id(s))) n += s.getAmount();
        }
        return n;
    }

    /** The rv:item_id mark of a stack (read by key, as the plug-in's classes are another loader's). */
    static String id(ItemStack s) {
        // The method returns null for an empty slot or a stack without meta, so callers can
        // compare with equals without their own null checks.
        if (s == null || !s.hasItemMeta()) return null;
        return s.getItemMeta().getPersistentDataContainer().get(new org.bukkit.NamespacedKey("rv", "item_id"),
                org.bukkit.persistence.PersistentDataType.STRING);
    }
}
