/*
 * Reports a named player's active cooldowns to the sender after a permission check. The typed name
 * is resolved to an online player first and to an offline record otherwise, and its UUID is used
 * to fetch the active cooldown map from CooldownManager. For an online target it also prints mana
 * from ResourceManager and the cooldowns of three built-in combat abilities, looked up by
 * namespaced key in that same map. It then lists every entry, longest remaining first.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.cooldown.CooldownEntry;
import com.cyvivik.core.cooldown.CooldownManager;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.resources.ResourceManager;
import com.cyvivik.core.resources.ResourceType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Shows remaining cooldowns for a player. */
public final class CooldownCommand implements CommandExecutor {
    private static final String PERMISSION = "runestonecore.cooldown.view";

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before the argument count, so a sender without permission never
        // sees the usage line.
        if (!sender.hasPermission(PERMISSION)) { sender.sendMessage("\u00a7cYou don't have permission to use this command."); return true; }
        if (args.length < 1) { sender.sendMessage("\u00a7eUsage: /" + label + " <player>"); return true; }

        final String targetName = args[0];
        final Player online = Bukkit.getPlayerExact(targetName);
        // An online match is reused as the OfflinePlayer so both paths share one UUID; the offline
        // lookup runs only when no exact online name matches.
        final OfflinePlayer offline = (online != null) ? online : Bukkit.getOfflinePlayer(targetName);
        final UUID uuid = (offline != null) ? offline.getUniqueId() : null;
        // Prefers the server's stored name and falls back to the typed name when the offline
        // record has none.
        final String displayName = (online != null) ? online.getName() : (offline != null && offline.getName()!=null ? offline.getName() : targetName);

        if (uuid == null) { sender.sendMessage("\u00a7cPlayer not found: \u00a7f" + targetName); return true; }

        LogUtil.info("Cooldowns queried for " + displayName + " by " + sender.getName());

        Map<String, CooldownEntry> active = CooldownManager.getActiveCooldowns(uuid);

        sender.sendMessage("\u00a78[\u00a7eCooldowns\u00a78] for " + displayName);

        // Resource summary and built-in ability quick status for online player
        if (online != null && online.isOnline()) {
            try {
                int cur = ResourceManager.getCurrent(online, ResourceType.MANA);
                int max = ResourceManager.getMax(online, ResourceType.MANA);
                boolean paused = ResourceManager.isRegenPaused(online, ResourceType.MANA);
                sender.sendMessage("\u00a77Mana: \u00a7f" + cur + "/" + max + " \u00a78(Regen paused: " + (paused ? "\u00a7cyes" : "\u00a7ano") + "\u00a78)");

                // ids and labels are parallel arrays, so index i of one pairs with index i of the
                // other, and they must be edited together.
                String[] ids = new String[]{"heavy_strike","dash","guard"};
                String[] labels = new String[]{"Heavy Strike","Dash","Guard"};
                String onlyThisNs = "combat_ability";
                List<String> builtInOnCd = new ArrayList<>();
                long now2 = System.currentTimeMillis();
                for (int i=0;i<ids.length;i++){
                    // Builds keys such as "combat_ability:dash", the form the active map is looked
                    // up by.
                    String key = onlyThisNs + ":" + ids[i];
                    CooldownEntry ce = active.get(key);
                    if (ce!=null) {
                        long remainingMs2 = Math.max(0L, ce.getEndTime() - now2);
                        // Rounds up to whole seconds, so 1200 ms left shows as 2s, while an entry
                        // that has already ended gives 0 and is left out of the list.
                        long s = (long)Math.ceil(remainingMs2 / 1000.0);
                        if (s>0) builtInOnCd.add(labels[i] + " " + s + "s");
                    }
                }
                sender.sendMessage("\u00a77Built-ins on CD: \u00a7f" + (builtInOnCd.isEmpty()?"none":String.join(" \u00a78| \u00a7f", builtInOnCd)));
                sender.sendMessage("\u00a77Ability status: \u00a7fexternal (combat module required)");
            } catch (Throwable ignored) {}
        }

        if (active.isEmpty()) {
            sender.sendMessage("- \u00a77No active cooldowns");
            return true;
        }

        List<Map.Entry<String, CooldownEntry>> entries = new ArrayList<>(active.entrySet());
        // Orders by remaining seconds, longest first, and breaks ties by key in alphabetical
        // order.
        entries.sort(Comparator
            .comparingDouble((Map.Entry<String, CooldownEntry> e) -> e.getValue().getRemainingSeconds())
            .reversed()
            .thenComparing(Map.Entry::getKey));
        long now = System.currentTimeMillis();
        for (Map.Entry<String, CooldownEntry> e : entries) {
            CooldownEntry ce = e.getValue();
            if (ce == null) continue;
            long remainingMs = Math.max(0L, ce.getEndTime() - now);
            // Uses the same rounding up as the built-in list, but here an ended entry is still
            // printed, as 0s.
            long seconds = (long)Math.ceil(remainingMs / 1000.0);
            sender.sendMessage("- \u00a76" + e.getKey() + ": \u00a7f" + seconds + "s");
        }
        return true;
    }
}
