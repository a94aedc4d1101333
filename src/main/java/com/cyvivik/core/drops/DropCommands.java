/*
 * Runs two drop-table actions for a command sender against the shared DropTableManager, which is
 * fetched fresh on every call: rolling a table a given number of times and showing which table a
 * mob type maps to. Results and errors go back to the sender through Messages, and each method
 * returns false only when it stops early.
 */
package com.cyvivik.core.drops;

import com.cyvivik.core.messaging.Messages;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class DropCommands {
	/**
	 * A count below 1 is raised to 1 for rolling, but the message shows the raw count, so a count
	 * of 0 rolls once and prints x0. Currency is applied to any player sender whatever
	 * giveIfPlayer says; only item delivery depends on it. Console senders get items rolled and
	 * counted but not delivered.
	 */
	public boolean roll(CommandSender sender, String tableId, int count, boolean giveIfPlayer) {
		DropTableManager mgr = DropTableManager.get();
		if (mgr == null || !mgr.isEnabled()) {
			Messages.sendError(sender, "<red>Droptables subsystem is not enabled.</red>");
			return false;
		}
		List<ItemStack> items = mgr.rollToItems(tableId, Math.max(1, count));
		int currencyAwards = 0;
		if (sender instanceof Player p) {
			currencyAwards = mgr.rollAndApplyCurrency(p, tableId, Math.max(1, count));
		}
		if (sender instanceof Player p && giveIfPlayer) {
			for (ItemStack it : items) {
				p.getInventory().addItem(it);
			}
		}
		Messages.sendInfo(sender, "<gray>Rolled table</gray> <yellow>" + tableId + "</yellow> <gray>x" + count + ": items=" + items.size() + ", currency_awards=" + currencyAwards + "</gray>");
		return true;
	}
	/**
	 * Only checks that the manager exists, not that it is enabled, so the mapping can be inspected
	 * while drops are off; the name is upper-cased with Locale.ROOT so "zombie" matches ZOMBIE.
	 */
	public boolean testMob(CommandSender sender, String mobType) {
		DropTableManager mgr = DropTableManager.get();
		if (mgr == null) {
			Messages.sendError(sender, "<red>Droptables subsystem is not initialized.</red>");
			return false;
		}
		EntityType type;
		try {
			type = EntityType.valueOf(mobType.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ex) {
			Messages.sendError(sender, "<red>Unknown entity type:</red> " + mobType);
			return false;
		}
		String table = mgr.resolveTableForMob(type);
		Messages.sendInfo(sender, "<gray>Mob</gray> <yellow>" + type.name() + "</yellow> <gray>-> table:</gray> <yellow>" + table + "</yellow>");
		return true;
	}
}
