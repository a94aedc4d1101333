package com.cyvivik.core.social;

import static com.cyvivik.core.social.DailyRewardsTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.util.Map;
import net.citizensnpcs.api.event.NPCLeftClickEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** NPCs bound in npc.bindings: dialogue menu, accept, objective (KILL_MOB, INVENTORY_ITEM), turn-in rewards. */
class NpcQuestTest {
    /**
     * The slot where the quest menu puts its accept or turn-in button.
     */
    private static final int ACTION_SLOT = 49;

    /** Right-clicks an NPC and returns the open menu's title with its action button's material. */
    private static String open(TestServer server, Player player, int npc) {
        Bukkit.getPluginManager().callEvent(new NPCRightClickEvent(server.standIn().npc(npc, null), player));
        server.standIn().flush();
        // An empty string marks that no menu opened, as happens with an NPC that has no binding.
        if (!player.hasOpenInventory()) return "";
        ItemStack action = player.getOpenInventory().getTopInventory().getItem(ACTION_SLOT);
        // An empty action slot is reported as "-", which the tests read as a menu with no button.
        return PlainTextComponentSerializer.plainText().serialize(player.getOpenInventory().getTopInventory().title())
                + " " + (action == null ? "-" : action.getType());
    }

    private static String balance(TestServer server, Player player, String currency) {
        // Returns the first balance line naming the currency, or an empty string when there is
        // none.
        return server.run(player, "balance").stream().filter(l -> l.contains(currency)).findFirst().orElse("");
    }

    @Test
    void acceptMeetObjectiveAndTurnIn() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            server.settle();
            // NPC 1 offers its quest, so the menu shows the LIME_CONCRETE accept button.
            assertEquals("Town Warden LIME_CONCRETE", open(server, ann, 1));
            Host.clickSlot(ann, ACTION_SLOT, ClickType.LEFT);
            // Once the quest is accepted, the menu has no button until the objective is met.
            assertEquals("Town Warden -", open(server, ann, 1));
            // Three zombies killed by Ann meet the KILL_MOB objective.
            for (int i = 0; i < 3; i++) {
                LivingEntity zombie = (LivingEntity) ann.getWorld().spawnEntity(ann.getLocation(), EntityType.ZOMBIE);
                Host.kill(zombie, ann);
            }
            assertEquals("Town Warden GOLD_BLOCK", open(server, ann, 1));
            String goldBefore = balance(server, ann, "Gold");
            int bread = count(ann, Material.BREAD);
            Host.clickSlot(ann, ACTION_SLOT, ClickType.LEFT);
            assertEquals(bread + 4, count(ann, Material.BREAD));
            // Only a change in the Gold line is checked; on failure, the message shows the old
            // balance.
            assertTrue(!goldBefore.equals(balance(server, ann, "Gold")), goldBefore);
            assertEquals("Town Warden -", open(server, ann, 1));

            open(server, ann, 2);
            Host.clickSlot(ann, ACTION_SLOT, ClickType.LEFT);
            // Holding five wheat meets the INVENTORY_ITEM objective without any delivery step.
            ann.getInventory().addItem(new ItemStack(Material.WHEAT, 5));
            assertEquals("Miller GOLD_BLOCK", open(server, ann, 2));
            Host.clickSlot(ann, ACTION_SLOT, ClickType.LEFT);
            assertTrue(balance(server, ann, "Runic Shards").contains("3.00"));
            // The Miller's rewards are checked here: 3 Runic Shards and one bone.
            assertEquals(1, count(ann, Material.BONE));
        }
    }

    @Test
    void deliveryWithoutRewardsCompletesAndTakesTheItemsOnce() {
        // The overrides turn the Miller's quest into DELIVER_ITEM and give it an empty rewards
        // map.
        try (TestServer server = TestServer.fresh(Map.of("npc.quests.wheat_for_the_mill.type", "DELIVER_ITEM",
                "npc.quests.wheat_for_the_mill.rewards", Map.of()))) {
            Player ann = server.join("Ann", false);
            server.settle();
            open(server, ann, 2);
            Host.clickSlot(ann, ACTION_SLOT, ClickType.LEFT);
            ann.getInventory().addItem(new ItemStack(Material.WHEAT, 5));
            assertEquals("Miller GOLD_BLOCK", open(server, ann, 2));
            Host.clickSlot(ann, ACTION_SLOT, ClickType.LEFT);
            // Turning in the quest takes all five wheat.
            assertEquals(0, count(ann, Material.WHEAT));
            ann.getInventory().addItem(new ItemStack(Material.WHEAT, 5));
            // New wheat does not make the quest ready again, so the delivery happens only once.
            assertEquals("Miller -", open(server, ann, 2));
        }
    }

    @Test
    void unboundNpcsAndPlayersLeftClicksOpenNothing() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            Player op = server.join("Op", true);
            server.settle();
            // NPC 3 has no binding, so right-clicking it opens no menu.
            assertEquals("", open(server, ann, 3));
            Bukkit.getPluginManager().callEvent(new NPCLeftClickEvent(server.standIn().npc(1, null), ann));
            // Ann's left-click opens nothing, but the same left-click by Op does open a menu.
            assertFalse(ann.hasOpenInventory());
            Bukkit.getPluginManager().callEvent(new NPCLeftClickEvent(server.standIn().npc(1, null), op));
            assertTrue(op.hasOpenInventory());
        }
    }
}
