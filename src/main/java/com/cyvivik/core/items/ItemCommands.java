/*
 * Implements item subcommands for giving, listing, inspecting, reloading and test-building items,
 * each reporting its outcome through Messages and returning true only on success. Every method
 * fetches RunestoneItemManager.get() afresh and stops with an error message when the manager, or
 * where needed its registry, is absent. Giving goes through giveTo, which checks the id in the
 * registry, builds the stack with the manager's factory and adds it to the target's inventory.
 */
package com.cyvivik.core.items;

import com.cyvivik.core.items.api.RunestoneItemsAPI;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ItemCommands {

    public boolean give(CommandSender sender, String playerName, String itemId, int amount) {
        // Exact-name lookup finds only an online player whose full name matches.
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            Messages.sendError(sender, "<red>Player not found: </red>" + playerName);
            return false;
        }
        return giveTo(target, sender, itemId, amount);
    }

    public boolean getSelf(Player player, String itemId, int amount) {
        // Sender and target are the same player here, so giveTo sends only the success message.
        return giveTo(player, player, itemId, amount);
    }

    private boolean giveTo(Player target, CommandSender actor, String itemId, int amount) {
        RunestoneItemManager mgr = RunestoneItemManager.get();
        if (mgr == null || mgr.getRegistry() == null) {
            Messages.sendError(actor, "<red>Items subsystem is not initialized.</red>");
            return false;
        }
        if (!mgr.getRegistry().contains(itemId)) {
            Messages.sendError(actor, "<red>Unknown item id:</red> " + itemId);
            return false;
        }
        // Amount is raised to at least 1 for building; null is passed as the debug buffer since no
        // trace is wanted.
        ItemStack stack = mgr.getFactory().build(itemId, Math.max(1, amount), null);
        if (stack == null) {
            Messages.sendError(actor, "<red>Failed to build item:</red> " + itemId);
            return false;
        }
        target.getInventory().addItem(stack);
        Messages.sendSuccess(actor, "<green>Gave </green>" + amount + "x <yellow>" + itemId + "</yellow> to <gold>" + target.getName() + "</gold>.");
        // The target gets a separate notice only when someone else gave the item.
        if (!actor.equals(target)) {
            Messages.sendInfo(target, "<yellow>You received </yellow>" + amount + "x <yellow>" + itemId + "</yellow>.");
        }
        return true;
    }

    public boolean list(CommandSender sender, String filterRaw) {
        RunestoneItemManager mgr = RunestoneItemManager.get();
        if (mgr == null || mgr.getRegistry() == null) {
            Messages.sendError(sender, "<red>Items subsystem is not initialized.</red>");
            return false;
        }
        // A null filter becomes empty, which matches every item; matching is a case-insensitive
        // substring test, e.g. "SWORD" matches "iron_sword".
        String filter = filterRaw == null ? "" : filterRaw.toLowerCase(Locale.ROOT).trim();
        List<String> ids = new ArrayList<>();
        for (ItemDefinition d : mgr.getRegistry().allItems()) {
            if (filter.isEmpty() || d.id.toLowerCase(Locale.ROOT).contains(filter)) ids.add(d.id);
        }
        // Natural String order compares code points, so upper-case ids sort before lower-case
        // ones.
        ids.sort(String::compareTo);
        Messages.sendInfo(sender, "<gray>Items (" + ids.size() + "):</gray> " + String.join(", ", ids));
        return true;
    }

    public boolean inspect(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Id, rarity, stats and combat modifiers are read only once the API recognises the held
        // stack as a Runestone item.
        if (!RunestoneItemsAPI.isRunestoneItem(hand)) {
            Messages.sendError(player, "<red>Your held item is not a Runestone item.</red>");
            return false;
        }
        String id = RunestoneItemsAPI.getItemId(hand);
        Messages.sendInfo(player, "<gray>Item ID:</gray> <yellow>" + id + "</yellow>");
        Messages.sendInfo(player, "<gray>Rarity:</gray> <yellow>" + RunestoneItemsAPI.getRarityId(hand) + "</yellow>");
        Messages.sendInfo(player, "<gray>Stats:</gray> " + RunestoneItemsAPI.getStats(hand));
        Messages.sendInfo(player, "<gray>Combat:</gray> " + RunestoneItemsAPI.getCombatModifiers(hand));
        return true;
    }

    public boolean reload(CommandSender sender) {
        RunestoneItemManager mgr = RunestoneItemManager.get();
        if (mgr == null) {
            Messages.sendError(sender, "<red>Items subsystem is not initialized.</red>");
            return false;
        }
        // The command's result is the manager's reload result, so failures surface as false to the
        // caller.
        boolean ok = mgr.reload();
        if (ok) Messages.sendSuccess(sender, "<green>Reloaded items subsystem.</green>");
        else Messages.sendError(sender, "<red>Items reload failed.</red>");
        return ok;
    }

    public boolean debugBuild(CommandSender sender, String itemId) {
        RunestoneItemManager mgr = RunestoneItemManager.get();
        if (mgr == null) {
            Messages.sendError(sender, "<red>Items subsystem is not initialized.</red>");
            return false;
        }
        StringBuilder sb = new StringBuilder();
        // The StringBuilder collects the factory's trace tokens, which are shown only when the
        // build succeeds.
        ItemStack stack = mgr.getFactory().build(itemId, 1, sb);
        if (stack == null) {
            Messages.sendError(sender, "<red>Build failed for:</red> " + itemId);
            return false;
        }
        Messages.sendInfo(sender, "<gray>Build debug:</gray> " + sb.toString());
        return true;
    }
}
