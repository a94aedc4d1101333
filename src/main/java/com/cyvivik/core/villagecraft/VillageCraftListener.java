/*
 * Blocks crafting of runestone items whose definitions carry a village requirement that the
 * crafting player does not meet. The check runs twice: when the result preview is prepared, a
 * failing check clears the result slot, and when the result is actually taken, a failing check
 * cancels the craft. Both paths go through enforce, which looks the item up in the item registry,
 * loads the player's CorePlayer record, and leaves the decision to VillageCraftManager.
 */
package com.cyvivik.core.villagecraft;

import com.cyvivik.core.items.ItemDefinition;
import com.cyvivik.core.items.ItemRegistry;
import com.cyvivik.core.items.RunestoneItemManager;
import com.cyvivik.core.items.api.RunestoneItemsAPI;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;

public final class VillageCraftListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        ItemStack result = event.getInventory().getResult();
        if (!RunestoneItemsAPI.isRunestoneItem(result)) return;

        // We can only check a Player if one is present in the view
        if (event.getViewers().isEmpty()) return;
        // Only the first viewer is checked; any other viewers of the same inventory are ignored.
        HumanEntity he = event.getViewers().get(0);
        if (!(he instanceof Player p)) return;

        enforce(event, p, result);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        ItemStack result = event.getCurrentItem();
        if (!RunestoneItemsAPI.isRunestoneItem(result)) return;
        HumanEntity he = event.getWhoClicked();
        if (!(he instanceof Player p)) return;
        // No prepare event is passed here, because there is no preview to clear; cancelling the
        // craft is what blocks it.
        if (!enforce(null, p, result)) {
            event.setCancelled(true);
        }
    }

    private boolean enforce(PrepareItemCraftEvent prepareEvent, Player p, ItemStack result) {
        RunestoneItemManager mgr = RunestoneItemManager.get();
        if (mgr == null || mgr.getRegistry() == null) return true; // don't block if not ready

        String id = RunestoneItemsAPI.getItemId(result);
        ItemRegistry reg = mgr.getRegistry();
        ItemDefinition def = reg.get(id);
        // Items with no definition, no requirements or no village requirement pass unchecked.
        if (def == null || def.requirements == null || def.requirements.village == null) return true;

        CorePlayer cp = PlayerDataManager.get(p.getUniqueId());
        // Missing player data fails before any result clearing or message, so the preview stays
        // visible, but the craft itself is then cancelled with no message to the player.
        if (cp == null) return false;

        // With no manager instance, either before one is constructed or after shutdown, the
        // requirement is treated as met.
        boolean ok = VillageCraftManager.get() == null
                ? true
                : VillageCraftManager.get().meetsVillageRequirements(cp, def.requirements.village);
        if (!ok && prepareEvent != null) {
            // If not allowed, prevent result from rendering
            prepareEvent.getInventory().setResult(null);
        }
        if (!ok) {
            Messages.sendError(p, "<red>You do not meet the village requirements to craft this item.</red>");
        }
        return ok;
    }
}
