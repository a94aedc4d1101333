package com.cyvivik.core.items;

import com.cyvivik.core.items.api.RunestoneItemsAPI;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.ui.ActionBarChannel;
import com.cyvivik.core.ui.UiBarsAPI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Enforces the requirements of Runestone items (items.enforcement.*):
 * - use: interacting with or attacking while holding the item (block_use_if_requirements_fail)
 * - equip: putting the item on as armour (block_equip_if_requirements_fail)
 * - craft: crafting the item (block_craft_if_requirements_fail)
 * The requirement check itself is RequirementEngine.canUse.
 */
public final class ItemUseGateListener implements Listener {

    private final RequirementEngine engine;
    private final ItemRegistry registry;
    private final RunestoneItemConfig config;

    /**
     * Last denial time per player in epoch milliseconds, so repeated clicks give one message.
     */
    private final Map<UUID, Long> lastMsg = new ConcurrentHashMap<>();

    public ItemUseGateListener(RequirementEngine engine, ItemRegistry registry, RunestoneItemConfig config) {
        this.engine = engine;
        this.registry = registry;
        this.config = config;
    }

    /**
     * Not ignoreCancelled: clicks on air arrive already cancelled, yet the item is still used.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        // A right click with armour in hand equips it, so it counts as equipping.
        boolean gated = isArmor(item) ? (config.blockUse || config.blockEquip) : config.blockUse;
        if (!gated) return;
        if (!allowed(event.getPlayer(), item)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!config.blockUse) return;
        if (!(event.getDamager() instanceof Player p)) return;
        if (!allowed(p, p.getInventory().getItemInMainHand())) {
            event.setCancelled(true);
        }
    }

    /**
     * Placing the item in an armour slot, or shift-clicking it there from the player's own
     * inventory screen.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEquipClick(InventoryClickEvent event) {
        if (!config.blockEquip) return;
        if (!(event.getWhoClicked() instanceof Player p)) return;
        ItemStack item = null;
        if (event.getSlotType() == InventoryType.SlotType.ARMOR) {
            item = event.getCursor();
        } else if (event.isShiftClick() && event.getInventory().getType() == InventoryType.CRAFTING
                && isArmor(event.getCurrentItem())) {
            item = event.getCurrentItem();
        }
        if (item != null && !allowed(p, item)) {
            event.setCancelled(true);
        }
    }

    /**
     * Hides the result from a viewer who may not craft it; no message here, since the preview
     * updates on every change of the grid.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (!config.blockCraft) return;
        ItemStack result = event.getInventory().getResult();
        if (!RunestoneItemsAPI.isRunestoneItem(result)) return;
        if (event.getViewers().isEmpty()) return;
        HumanEntity he = event.getViewers().get(0);
        if (!(he instanceof Player p)) return;
        if (check(p, result) != null) {
            event.getInventory().setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!config.blockCraft) return;
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (!allowed(p, event.getCurrentItem())) {
            event.setCancelled(true);
        }
    }

    /**
     * True when the item is not a known Runestone item or the player meets its requirements;
     * otherwise the player is told (throttled) and false is returned.
     */
    private boolean allowed(Player p, ItemStack item) {
        String message = check(p, item);
        if (message == null) return true;
        notifyDenied(p, message);
        return false;
    }

    /**
     * Null when allowed, else the failure message.
     */
    private String check(Player p, ItemStack item) {
        if (p == null || !RunestoneItemsAPI.isRunestoneItem(item)) return null;
        ItemDefinition def = registry.get(RunestoneItemsAPI.getItemId(item));
        if (def == null) return null;
        RequirementEngine.Result result = engine.canUse(p, def);
        if (result.ok) return null;
        return result.message == null ? "" : result.message;
    }

    private void notifyDenied(Player p, String message) {
        if (message.isBlank()) return;
        long now = System.currentTimeMillis();
        Long last = lastMsg.get(p.getUniqueId());
        if (last != null && now - last < 1500L) return;
        lastMsg.put(p.getUniqueId(), now);
        if (config.msgActionbar) {
            UiBarsAPI.sendActionBar(p, ActionBarChannel.ERROR, message, 0);
        }
        if (config.msgChat) {
            Messages.sendError(p, message);
        }
    }

    private static boolean isArmor(ItemStack item) {
        if (item == null) return false;
        String name = item.getType().name();
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS") || name.equals("ELYTRA");
    }
}
