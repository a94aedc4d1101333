/*
 * Serves two commands from one executor: /stats prints the sender's combat level, health, mana,
 * attack, defense, crit, dodge and mob kills, while /scoreboard lists, forces, cycles or releases
 * per-player scoreboards through the ScoreboardManager. onCommand routes by command name or label,
 * then by the first argument, after checking the permission and that the scoreboard API and its
 * manager are present. A forced choice is mirrored into the player's CorePlayer preferences under
 * two keys and the profile is marked dirty. Toggle reads that saved choice back to decide which
 * scoreboard comes next, and auto removes it.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneXPService;
import com.cyvivik.core.api.combat.CombatStatsProvider;
import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.resources.ResourceConfig;
import com.cyvivik.core.scoreboard.ScoreboardAPI;
import com.cyvivik.core.scoreboard.ScoreboardManager;
import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Command to inspect and control the scoreboard system.
 * Usage:
 *  - /scoreboard list                -> show all loaded scoreboard ids
 *  - /scoreboard set <id>            -> force scoreboard id
 *  - /scoreboard toggle              -> advance to next scoreboard in cycle
 *  - /scoreboard auto                -> return to automatic scoreboard selection
 */
public final class ScoreboardCommand implements CommandExecutor, TabCompleter {
    /**
     * Both keys are written together in handleSet and removed together in handleAuto; handleToggle
     * reads this one first and falls back to the legacy key only when this one is absent.
     */
    private static final String PREF_KEY = "ui_scoreboard"; // preference key used to persist command choice
    private static final String LEGACY_PREF_KEY = "ui.scoreboard"; // legacy key for backwards compatability

    /**
     * The /stats branch runs before the permission and API checks, so it needs neither the
     * scoreboard permission nor a loaded scoreboard system. Every path returns true, so Bukkit
     * never prints the command's registered usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /stats is handled by this executor as well
        if ("stats".equalsIgnoreCase(command.getName()) || "stats".equalsIgnoreCase(label)) {
            return handleStats(sender);
        }
        if (!sender.hasPermission("runestonecore.scoreboard.use")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        ScoreboardAPI api = ScoreboardAPI.getInstance();
        if (api == null || !api.isAvailable()) {
            sender.sendMessage("§cScoreboard system is not available.");
            return true;
        }

        ScoreboardManager manager = api.getManager();
        if (manager == null) {
            sender.sendMessage("§cScoreboard manager is not available.");
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender, label);
            return true;
        }

        // Subcommand names are matched case-insensitively; an unknown name, like an empty argument
        // list, only prints usage.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "list":
                return handleList(sender, manager);
            case "set":
                return handleSet(sender, manager, args);
            case "toggle":
                return handleToggle(sender, manager);
            case "auto":
                return handleAuto(sender, manager);
            default:
                sendUsage(sender, label);
                return true;
        }
    }

    private boolean handleList(CommandSender sender, ScoreboardManager manager) {
        Map<String, ?> ids = manager.getScoreboards();
        if (ids == null || ids.isEmpty()) {
            sender.sendMessage("§eNo scoreboards are loaded.");
            return true;
        }

        // Ids are shown in the map's own iteration order, unlike toggle and tab completion, which
        // sort them.
        String list = String.join(", ", new ArrayList<>(ids.keySet()));
        sender.sendMessage("§aAvailable scoreboards: §e" + list);
        return true;
    }

    // /stats - show player overview for level, attributes, XP, and kills
    public boolean handleStats(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cPlayers only.");
            return true;
        }
        Player p = (Player) sender;

        // Gather XP info for combat skill
        RunestoneXPService xpSvc = RunestoneCoreAPI.isAvailable() ? RunestoneCoreAPI.get().getXpService() : null;
        int combatLevel = 1;
        int xpPctToNext = 0;
        if (xpSvc != null) {
            long totalXp = xpSvc.getTotalXp(p.getUniqueId(), "combat");
            combatLevel = xpSvc.getLevel(p.getUniqueId(), "combat");
            // The divisor is at least 1, so a zero or negative curve value cannot divide by zero.
            // Example: total 1250, level base 1000 and next 500 give inLevel 250 and 50%; a total
            // below the base clamps inLevel to 0, and the percent is always clamped to 0..100.
            long next = Math.max(1L, ProfessionXpCurve.xpToNextLevel(combatLevel));
            long base = ProfessionXpCurve.totalXpForLevel(combatLevel);
            long inLevel = Math.max(0L, totalXp - base);
            xpPctToNext = (int) Math.min(100, Math.max(0, Math.round((inLevel * 100.0) / next)));
        }

        // Mana and kills from CorePlayer cache
        CorePlayer cp = PlayerDataManager.get(p.getUniqueId());
        // Defaults used when the player has no cached CorePlayer.
        int manaCur = 0, manaMax = 100, kills = 0;
        if (cp != null) {
            // Reading under the CorePlayer's monitor takes the three values as one snapshot with
            // respect to other code that synchronizes on the same object; negative values are
            // shown as 0.
            synchronized (cp) {
                manaCur = Math.max(0, cp.getManaCurrent());
                manaMax = Math.max(0, cp.getManaMax());
                kills = Math.max(0, cp.getMobKills());
            }
        }

        // Pull resolved attributes from CombatStatsProvider; fall back to vanilla basics
        CombatStatsProvider stats = Bukkit.getServicesManager().load(CombatStatsProvider.class);
        // Defaults apply when no CombatStatsProvider is registered; the vanilla fallback below
        // only replaces health, attack and armor, so crit chance, crit damage and dodge keep these
        // values.
        double maxHp = 20.0;
        double atk = 1.0;
        double def = 0.0;
        double critChance = 0.0;
        double critDamage = 1.5;
        double dodgeChance = 0.0;
        if (stats != null) {
            maxHp = stats.getResolvedStat(p, AttributeType.HEALTH);
            atk = stats.getResolvedStat(p, AttributeType.ATTACK_DAMAGE);
            def = stats.getResolvedStat(p, AttributeType.DEFENSE);
            critChance = stats.getResolvedStat(p, AttributeType.CRITICAL_CHANCE);
            critDamage = stats.getResolvedStat(p, AttributeType.CRITICAL_DAMAGE);
            dodgeChance = stats.getResolvedStat(p, AttributeType.DODGE_CHANCE);
        } else {
            AttributeInstance ai = p.getAttribute(Attribute.MAX_HEALTH);
            if (ai != null) maxHp = ai.getValue();
            AttributeInstance aa = p.getAttribute(Attribute.ATTACK_DAMAGE);
            if (aa != null) atk = aa.getValue();
            AttributeInstance ad = p.getAttribute(Attribute.ARMOR);
            if (ad != null) def = ad.getValue();
        }
        // Current health is truncated toward zero while max health is rounded, so 19.6 of 20.0
        // shows as 19/20.
        int curHp = (int) Math.max(0.0, p.getHealth());

        // Render stats breakdown in a neutral, easy-to-read format
        sender.sendMessage("§8[§eYour Stats§8]");
        sender.sendMessage("§7Combat Level: §a" + combatLevel + " §8(" + xpPctToNext + "%)");
        sender.sendMessage("§7Health: §a" + curHp + "§7/§a" + (int)Math.round(maxHp));
        // Mana line: show when enabled; otherwise, neutral placeholder
        if (ResourceConfig.isManaEnabled()) {
            sender.sendMessage("§7Mana: §b" + manaCur + "§7/§b" + manaMax);
        } else {
            // With mana disabled the cached mana values are ignored and a dash is shown instead.
            sender.sendMessage("§7Mana: §7—");
        }
        sender.sendMessage("§7Attack: §f" + String.format(Locale.ROOT, "%.1f", atk));
        sender.sendMessage("§7Defense: §f" + String.format(Locale.ROOT, "%.1f", def));
        // Chances are fractions scaled to whole percents, e.g. 0.125 becomes 13%.
        sender.sendMessage("§7Crit Chance: §e" + (int)Math.round(critChance * 100) + "%");
        sender.sendMessage("§7Crit Damage: §e" + String.format(Locale.ROOT, "%.1fx", critDamage));
        sender.sendMessage("§7Dodge: §e" + (int)Math.round(dodgeChance * 100) + "%");
        sender.sendMessage("§7Mob Kills: §a" + kills);
        return true;
    }

    /**
     * Checks run in order: player sender, id argument present and non-blank, id known to the
     * manager, then the force itself; preferences are saved only after forceScoreboard reports
     * success.
     */
    private boolean handleSet(CommandSender sender, ScoreboardManager manager, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cPlayers only.");
            return true;
        }
        Player p = (Player) sender;
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /scoreboard set <id>");
            return true;
        }
        String id = args[1];
        if (id == null || id.trim().isEmpty()) {
            sender.sendMessage("§cPlease specify a valid scoreboard id. Use §e/scoreboard list§c.");
            return true;
        }
        if (manager.getScoreboard(id) == null) {
            sender.sendMessage("§cUnknown scoreboard '§e" + id + "§c'. Use §e/scoreboard list§c.");
            return true;
        }

        boolean ok = manager.forceScoreboard(p, id);
        if (!ok) {
            sender.sendMessage("§cFailed to set scoreboard '§e" + id + "§c'.");
            return true;
        }

        // Persist preference in player profile
        UUID uuid = p.getUniqueId();
        // Without a cached CorePlayer the scoreboard is still forced, but no preference is stored
        // or marked dirty.
        CorePlayer core = PlayerDataManager.get(uuid);
        if (core != null) {
            core.getPreferences().put(PREF_KEY, id);
            core.getPreferences().put(LEGACY_PREF_KEY, id);
            PlayerDataManager.markDirty(uuid);
        }
        sender.sendMessage("§aSet scoreboard to §e" + id + "§a.");
        return true;
    }

    private boolean handleToggle(CommandSender sender, ScoreboardManager manager) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cPlayers only.");
            return true;
        }
        Player p = (Player) sender;

        // Determine a toggle cycle. Use manual_cycle from config if present
        Plugin corePlugin = Bukkit.getPluginManager().getPlugin("RunestoneCore");
        // Bukkit's getStringList returns an empty list for a missing path, so an absent setting
        // and an empty one both fall through to the default sorted cycle.
        List<String> cycle = corePlugin != null ? corePlugin.getConfig().getStringList("scoreboard.manual_cycle") : Collections.emptyList();
        if (cycle == null || cycle.isEmpty()) {
            // Default: all loaded scoreboards sorted by key
            Map<String, ?> loaded = manager.getScoreboards();
            cycle = new ArrayList<>(loaded.keySet());
            cycle.sort(Comparator.naturalOrder());
        } else {
            // Keep only ones that are actually loaded
            Map<String, ?> loaded = manager.getScoreboards();
            // Configured ids that are not currently loaded are dropped while config order is kept;
            // if none remain, the sorted loaded ids are used instead.
            cycle = cycle.stream().filter(id -> id != null && loaded.containsKey(id)).collect(Collectors.toList());
            if (cycle.isEmpty()) {
                cycle = new ArrayList<>(loaded.keySet());
                cycle.sort(Comparator.naturalOrder());
            }
        }
        if (cycle.isEmpty()) {
            sender.sendMessage("§eNo scoreboards are loaded to toggle between.");
            return true;
        }

        UUID uuid = p.getUniqueId();
        CorePlayer core = PlayerDataManager.get(uuid);
        String current = null;
        if (core != null) {
            // The current position comes from saved preferences, not from what the manager is
            // actually displaying.
            current = core.getPreferences().getOrDefault(PREF_KEY, core.getPreferences().get(LEGACY_PREF_KEY));
        }

        // A missing or unlisted current id gives index -1, so the cycle starts at its first entry.
        // Example: cycle [a, b, c] with current b moves to c, and current c wraps to a.
        int idx = (current == null) ? -1 : cycle.indexOf(current);
        int nextIdx = (idx + 1) % cycle.size();
        String nextId = cycle.get(nextIdx);

        // Delegating to handleSet with synthetic arguments applies the same validation, force and
        // preference saving, which also records nextId as the position for the next toggle.
        return handleSet(sender, manager, new String[]{"set", nextId});
    }

    private boolean handleAuto(CommandSender sender, ScoreboardManager manager) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cPlayers only.");
            return true;
        }
        Player p = (Player) sender;
        // Preferences are cleared whether or not a forced scoreboard was released; the result only
        // picks the message.
        boolean ok = manager.releaseForcedScoreboard(p);
        if (!ok) {
            // Not a failure for UX; simply inform and clear prefs
            sender.sendMessage("§eScoreboard is now automatic (conditional).");
        } else {
            sender.sendMessage("§aReverted to automatic scoreboard switching.");
        }

        UUID uuid = p.getUniqueId();
        CorePlayer core = PlayerDataManager.get(uuid);
        if (core != null) {
            core.getPreferences().remove(PREF_KEY);
            core.getPreferences().remove(LEGACY_PREF_KEY);
            PlayerDataManager.markDirty(uuid);
        }
        return true;
    }

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage("§eUsage: /" + label + " [list|set|toggle|auto]");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion checks no permission, and the subcommand names are offered even when the
        // scoreboard system is unavailable.
        ScoreboardAPI api = ScoreboardAPI.getInstance();
        ScoreboardManager manager = api != null ? api.getManager() : null;

        if (args.length == 1) {
            List<String> subs = List.of("list", "set", "toggle", "auto");
            String prefix = args[0].toLowerCase();
            List<String> out = new ArrayList<>();
            for (String s : subs) {
                if (s.startsWith(prefix)) out.add(s);
            }
            return out;
        }

        if (args.length == 2) {
            if ("set".equalsIgnoreCase(args[0])) {
                if (manager == null) return Collections.emptyList();
                // Second-argument completion applies only to set: loaded ids are matched
                // case-insensitively by prefix and returned sorted.
                String prefix = args[1].toLowerCase();
                return manager.getScoreboards().keySet().stream()
                        .filter(id -> id.toLowerCase().startsWith(prefix))
                        .sorted()
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        return Collections.emptyList();
    }
}
