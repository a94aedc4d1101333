/*
 * Ties drop-table rolls to mob kills and tracks players picking up loot. On a death with a player
 * killer it rolls the mob's base table once for currency and items, then rolls any supplemental
 * currency tables the manager picks for the death location. Items dropped by a dead, player-killed
 * non-player mob are tagged through the manager, and when a player picks up a tagged item the
 * amount actually taken is queued back to it. All three handlers run at MONITOR priority, skip
 * cancelled events and return early when the manager is missing or disabled.
 */
package com.cyvivik.core.drops;

import com.cyvivik.core.logging.LogUtil;

import java.util.List;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;

public final class DropListener implements Listener {
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onMobDeath(EntityDeathEvent event) {
		if (event.getEntity() == null) {
			return;
		}
		// Skip armour stands explicitly
		if (event.getEntityType() == EntityType.ARMOR_STAND) {
			return;
		}
		Player killer = event.getEntity().getKiller();
		// Deaths with no player killer give nothing, not even supplemental currency.
		if (killer == null) {
			return;
		}
		DropTableManager mgr = DropTableManager.get();
		if (mgr == null || !mgr.isEnabled()) {
			return;
		}
		EntityType type = event.getEntityType();
		String tableId = mgr.resolveTableForMob(type);
		int baseCurrencyAwards = 0;
		int baseItemCount = 0;
		// With no table for this mob the base roll is skipped but supplemental currency below
		// still runs; base items are placed at the corpse location through dropAt, not added to
		// the event's own drop list.
		if (tableId != null) {
			baseCurrencyAwards = mgr.rollAndApplyCurrency(killer, tableId, 1);
			List<ItemStack> items = mgr.rollToItems(tableId, 1);
			baseItemCount = items.size();
			mgr.dropAt(event.getEntity().getLocation(), items);
		}
		int supplementalCurrencyAwards = 0;
		// Null or empty ids in the returned list are skipped; each remaining table is rolled once
		// and its award counts summed for the debug line.
		if (mgr.isEligibleForSupplementalHostileCurrency(event.getEntity())) {
			for (String supplementalTableId : mgr.resolveSupplementalHostileCurrencyMobDeathTables(event.getEntity().getLocation())) {
				if (supplementalTableId == null || supplementalTableId.isEmpty()) {
					continue;
				}
				supplementalCurrencyAwards += mgr.rollAndApplyCurrency(killer, supplementalTableId, 1);
			}
		}
		if (mgr.isDebugRollsEnabled()) {
			LogUtil.debug("[Drops] Rolled table=" + tableId + ", base_currency_awards=" + baseCurrencyAwards + ", supplemental_currency_awards=" + supplementalCurrencyAwards + ", items=" + baseItemCount);
		}
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onMobDropItem(EntityDropItemEvent event) {
		if (!(event.getEntity() instanceof LivingEntity living)) {
			return;
		}
		if (living instanceof Player) {
			return;
		}
		if (living.getType() == EntityType.ARMOR_STAND) {
			return;
		}
		// The dead and killer checks limit tagging to items dropped as part of a player kill.
		if (!living.isDead()) {
			return;
		}
		if (living.getKiller() == null) {
			return;
		}
		DropTableManager mgr = DropTableManager.get();
		if (mgr == null || !mgr.isEnabled()) {
			return;
		}
		mgr.tagLootPickupItemEntity(event.getItemDrop());
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onLootItemPickup(EntityPickupItemEvent event) {
		if (!(event.getEntity() instanceof Player player)) {
			return;
		}
		DropTableManager mgr = DropTableManager.get();
		if (mgr == null || !mgr.isEnabled()) {
			return;
		}
		Item itemEntity = event.getItem();
		if (!mgr.isTaggedLootPickupItemEntity(itemEntity)) {
			return;
		}
		ItemStack stack = itemEntity.getItemStack();
		if (stack == null || stack.getType().isAir()) {
			return;
		}
		// getRemaining is what is left on the ground after the pickup, so the taken amount is
		// stack minus remaining: a stack of 16 with 6 remaining queues 10, a full pickup queues
		// 16, and nothing taken returns early.
		int stackAmount = Math.max(0, stack.getAmount());
		int remaining = Math.max(0, event.getRemaining());
		int pickedAmount = stackAmount - remaining;
		if (pickedAmount <= 0) {
			return;
		}
		mgr.queuePickedUpLootItemPart(player, stack, pickedAmount);
	}
}
