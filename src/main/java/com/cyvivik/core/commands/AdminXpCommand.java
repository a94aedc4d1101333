/*
 * Admin command that shows or edits a player's skill progression, reached both through onCommand
 * and through the Brigadier entry points. Every path first checks the permission and that the core
 * API is available, then normalizes arguments and resolves the target: an online player first,
 * otherwise a cached or offline player who must have joined before. The work is queued: player
 * data is loaded asynchronously through PlayerDataManager, and the inspect or mutation then runs
 * on the main thread through the scheduler. Edits are level-based: the target level is clamped to
 * 1..max, converted to total XP with ProfessionXpCurve and written with setTotalXp. Changes to
 * combat also re-apply scaled attributes to an online target.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneXPService;
import com.cyvivik.core.api.SkillDef;
import com.cyvivik.core.api.SkillsRegistry;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.player.PlayerDataStorage;
import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AdminXpCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "runestonecore.admin.xp";
    private static final String BRANCH_INSPECT = "inspect";
    private static final String SKILL_COMBAT = "combat";

    /**
     * Only these branches are accepted on the mutation paths; BRANCHES, which adds inspect, is
     * used only to complete the first word.
     */
    private static final List<String> MUTATION_BRANCHES = List.of(SKILL_COMBAT, "skill", "all");
    private static final List<String> BRANCHES = List.of(SKILL_COMBAT, "skill", "all", BRANCH_INSPECT);
    private static final List<String> ACTIONS = List.of("add", "take", "set", "reset");
    private static final List<String> LEVEL_SUGGESTIONS = List.of("1", "5", "10");

    private final RunestoneCore plugin;

    public AdminXpCommand(RunestoneCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Returns true even when access is denied, so Bukkit does not print its own usage; the
        // reason has already been sent by hasExecutionAccess.
        if (!hasExecutionAccess(sender)) return true;

        if (args.length < 1) {
            sendUsage(sender, label);
            return true;
        }

        String branch = normalize(args[0]);
        if (BRANCH_INSPECT.equals(branch)) {
            if (args.length != 2) {
                sendUsage(sender, label);
                return true;
            }
            TargetPlayer target = resolveTarget(args[1], sender);
            if (target == null) return true;
            // queueInspect returns 1 once the load is queued, so this is true; the output arrives
            // later, after the player data has loaded.
            return queueInspect(sender, target) > 0;
        }

        // A mutation needs at least branch, action and player, e.g. "combat reset <player>" is
        // exactly three arguments.
        if (args.length < 3) {
            sendUsage(sender, label);
            return true;
        }

        String action = normalize(args[1]);
        if (!MUTATION_BRANCHES.contains(branch) || !ACTIONS.contains(action)) {
            sendUsage(sender, label);
            return true;
        }

        // The target is resolved before the amount is checked, so an unknown player is reported
        // ahead of a bad number.
        TargetPlayer target = resolveTarget(args[2], sender);
        if (target == null) return true;

        int value = 0;
        if (!"reset".equals(action)) {
            // The value position depends on the branch: "skill add <player> <skill> 5" has the
            // level at index 4, while "combat add <player> 5" has it at index 3.
            int valueIndex = "skill".equals(branch) ? 4 : 3;
            if (args.length <= valueIndex) {
                sendUsage(sender, label);
                return true;
            }
            // Zero, negative and non-numeric text all give null, so "take 0" is reported as an
            // error rather than treated as a no-op.
            Integer parsed = parsePositiveInt(args[valueIndex]);
            if (parsed == null) {
                Messages.sendError(sender, "<red>Amount/level must be a positive whole number.</red>");
                return true;
            }
            value = parsed;
        }

        String skillArg = null;
        if ("skill".equals(branch)) {
            // For add, take and set the value check above already guarantees at least five
            // arguments; this check matters for "skill reset", which carries no value.
            if (args.length < 4) {
                sendUsage(sender, label);
                return true;
            }
            skillArg = normalize(args[3]);
            if (skillArg.isBlank()) {
                Messages.sendError(sender, "<red>Please provide a valid skill id.</red>");
                return true;
            }
            // Combat may only be edited through its own branch, so the skill branch rejects it
            // here.
            if (SKILL_COMBAT.equals(skillArg)) {
                Messages.sendError(sender, "<red>Use /" + label + " combat ... for combat progression edits.</red>");
                return true;
            }
        }
        return queueMutation(sender, branch, action, target, skillArg, value) > 0;
    }

    /**
     * The Brigadier entry points return 1 on every path, errors included; the outcome is reported
     * only through messages.
     */
    public int executeUsageFromBrigadier(@NotNull CommandSender sender, @NotNull String label) {
        if (!hasExecutionAccess(sender)) return 1;
        sendUsage(sender, label);
        return 1;
    }

    public int executeInspectFromBrigadier(@NotNull CommandSender sender, @NotNull String targetName) {
        if (!hasExecutionAccess(sender)) return 1;
        TargetPlayer target = resolveTarget(targetName, sender);
        if (target == null) return 1;
        return queueInspect(sender, target);
    }

    public int executeMutationFromBrigadier(
            @NotNull CommandSender sender,
            @NotNull String label,
            @NotNull String branch,
            @NotNull String action,
            @NotNull String targetName,
            @Nullable String skillArg,
            @Nullable Integer value) {
        if (!hasExecutionAccess(sender)) return 1;

        String normalizedBranch = normalize(branch);
        String normalizedAction = normalize(action);
        if (!MUTATION_BRANCHES.contains(normalizedBranch) || !ACTIONS.contains(normalizedAction)) {
            sendUsage(sender, label);
            return 1;
        }

        TargetPlayer target = resolveTarget(targetName, sender);
        if (target == null) return 1;

        int normalizedValue = 0;
        if (!"reset".equals(normalizedAction)) {
            // The Brigadier value arrives already parsed and may be null, so the positivity rule
            // from parsePositiveInt is repeated here.
            if (value == null || value < 1) {
                Messages.sendError(sender, "<red>Amount/level must be a positive whole number.</red>");
                return 1;
            }
            normalizedValue = value;
        }

        String normalizedSkillArg = null;
        if ("skill".equals(normalizedBranch)) {
            // normalize turns a null skill argument into "", so a missing skill id is caught by
            // the blank check below.
            normalizedSkillArg = normalize(skillArg);
            if (normalizedSkillArg.isBlank()) {
                Messages.sendError(sender, "<red>Please provide a valid skill id.</red>");
                return 1;
            }
            if (SKILL_COMBAT.equals(normalizedSkillArg)) {
                Messages.sendError(sender, "<red>Use /" + label + " combat ... for combat progression edits.</red>");
                return 1;
            }
        }

        return queueMutation(sender, normalizedBranch, normalizedAction, target, normalizedSkillArg, normalizedValue);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // An empty list suppresses suggestions; returning null would make Bukkit fall back to
        // suggesting online player names.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }

        if (args.length == 1) {
            return filterStartsWith(BRANCHES, args[0]);
        }

        String branch = normalize(args[0]);
        if (args.length == 2) {
            if (BRANCH_INSPECT.equals(branch)) {
                return filterStartsWith(knownPlayerNames(), args[1]);
            }
            return filterStartsWith(ACTIONS, args[1]);
        }

        // inspect takes a single player argument, so nothing is suggested after it.
        if (BRANCH_INSPECT.equals(branch)) {
            return List.of();
        }

        if (args.length == 3) {
            return filterStartsWith(knownPlayerNames(), args[2]);
        }

        String action = normalize(args[1]);
        // Positions beyond the player name are completed only when both the branch and the action
        // are recognized.
        if (!MUTATION_BRANCHES.contains(branch) || !ACTIONS.contains(action)) {
            return List.of();
        }

        if ("skill".equals(branch) && args.length == 4) {
            return filterStartsWith(getMutableSkillIdsExcludingCombat(), args[3]);
        }

        // A skill reset has no level argument, so the fifth position gets no suggestions for it.
        if ("skill".equals(branch) && args.length == 5 && !"reset".equals(action)) {
            return filterStartsWith(LEVEL_SUGGESTIONS, args[4]);
        }

        if ((SKILL_COMBAT.equals(branch) || "all".equals(branch)) && args.length == 4 && !"reset".equals(action)) {
            return filterStartsWith(LEVEL_SUGGESTIONS, args[3]);
        }

        return List.of();
    }

    private void executeInspect(CommandSender sender, TargetPlayer target) {
        RunestoneXPService xpService = RunestoneCoreAPI.get().getXpService();
        SkillsRegistry registry = RunestoneCoreAPI.get().getSkillsRegistry();

        // Clamping keeps the display at level 1 or higher and XP at 0 or higher, whatever the
        // service returns.
        long combatXp = Math.max(0L, xpService.getTotalXp(target.uuid(), SKILL_COMBAT));
        int combatLevel = Math.max(1, xpService.getLevel(target.uuid(), SKILL_COMBAT));

        // Uses the same id pipeline as getMutableSkillIdsExcludingCombat (mutable skills only,
        // trimmed, lowercased, combat removed, deduplicated, sorted); each resulting id is then
        // passed to the XP service to read its level and total XP.
        List<SkillSnapshot> snapshots = registry.getAll().stream()
                .filter(def -> def != null && def.getSetTotalXpMutator() != null)
                .map(com.cyvivik.core.api.SkillDef::getId)
                .filter(id -> id != null && !id.isBlank())
                .map(String::trim)
                .map(id -> id.toLowerCase(Locale.ROOT))
                .filter(id -> !SKILL_COMBAT.equals(id))
                .distinct()
                .sorted()
                .map(id -> new SkillSnapshot(
                        id,
                        Math.max(1, xpService.getLevel(target.uuid(), id)),
                        Math.max(0L, xpService.getTotalXp(target.uuid(), id))))
                .collect(Collectors.toList());

        Messages.sendInfo(sender, "<yellow>Progression for <gold>" + target.displayName() + "</gold></yellow>");
        Messages.sendInfo(sender, "<gray>Combat: <white>Level " + formatNumber(combatLevel) + "</white> <dark_gray>|</dark_gray> <gray>Total XP: <white>" + formatNumber(combatXp) + "</white></gray>");

        if (snapshots.isEmpty()) {
            Messages.sendInfo(sender, "<gray>Skills:</gray> <yellow>No mutable registered skills.</yellow>");
            return;
        }

        Messages.sendInfo(sender, "<gray>Skills (" + formatNumber(snapshots.size()) + "):</gray>");
        for (SkillSnapshot snapshot : snapshots) {
            Messages.sendInfo(
                    sender,
                    "<gray>" + snapshot.skillId() + ":</gray> <white>Level " + formatNumber(snapshot.level()) + "</white> <dark_gray>|</dark_gray> <gray>Total XP: <white>" + formatNumber(snapshot.totalXp()) + "</white></gray>");
        }
        Messages.sendInfo(sender, "<dark_gray>Shown skills: " + formatNumber(snapshots.size()) + "</dark_gray>");
    }

    private void executeMutation(CommandSender sender, String branch, String action, TargetPlayer target, String skillArg, int value) {
        RunestoneXPService xpService = RunestoneCoreAPI.get().getXpService();
        SkillsRegistry registry = RunestoneCoreAPI.get().getSkillsRegistry();

        // Combat edits require combat to be registered with a total-XP mutator; otherwise nothing
        // is changed.
        if (SKILL_COMBAT.equals(branch)) {
            Optional<SkillDef> combatDef = getMutableSkill(registry, SKILL_COMBAT);
            if (combatDef.isEmpty()) {
                Messages.sendError(sender, "<red>Combat progression is currently unavailable.</red>");
                return;
            }
            applySingleSkillChange(sender, target, combatDef.get(), xpService, action, value);
            return;
        }

        if ("skill".equals(branch)) {
            Optional<SkillDef> skillDef = getMutableSkill(registry, skillArg);
            // Rejects a skill that is missing or has no mutator, and also combat, should the
            // registry resolve the given id to it.
            if (skillDef.isEmpty() || SKILL_COMBAT.equals(skillDef.get().getId())) {
                Messages.sendError(sender, "<red>Unknown or unsupported skill id: <white>" + skillArg + "</white>.</red>");
                return;
            }
            applySingleSkillChange(sender, target, skillDef.get(), xpService, action, value);
            return;
        }

        // Unlike the inspect list, the all branch keeps combat and uses the definitions' own ids,
        // ordered by id.
        List<SkillDef> mutableSkills = registry.getAll().stream()
                .filter(def -> def != null && def.getSetTotalXpMutator() != null)
                .sorted(Comparator.comparing(SkillDef::getId))
                .collect(Collectors.toList());
        if (mutableSkills.isEmpty()) {
            Messages.sendError(sender, "<red>No mutable skills are currently registered.</red>");
            return;
        }

        int success = 0;
        int unchanged = 0;
        int failed = 0;
        boolean combatTouched = false;

        for (SkillDef def : mutableSkills) {
            SkillMutationResult result = mutateSkillLevel(xpService, target.uuid(), def, action, value);
            // Unchanged results are also flagged as applied, so check them first
            if (result.unchanged()) {
                unchanged++;
            } else if (result.applied()) {
                success++;
                // combatTouched is set only when combat really changed level, so an unchanged or
                // failed combat edit does not refresh attributes.
                if (SKILL_COMBAT.equals(def.getId())) combatTouched = true;
            } else {
                failed++;
            }
        }

        // Attributes are refreshed at most once, after every skill has been processed.
        refreshOnlineTargetIfNeeded(target.uuid(), combatTouched);
        Messages.sendSuccess(sender, "<green>Updated all mutable skills for <gold>" + target.displayName() + "</gold>: <white>" + success + "</white> changed, <white>" + unchanged + "</white> unchanged, <white>" + failed + "</white> failed.</green>");
    }

    private void applySingleSkillChange(CommandSender sender, TargetPlayer target, SkillDef skillDef, RunestoneXPService xpService, String action, int value) {
        SkillMutationResult result = mutateSkillLevel(xpService, target.uuid(), skillDef, action, value);
        // It counts as a failure only when the write was attempted and rejected; an unchanged
        // result still falls through to the refresh and the info message.
        if (!result.applied() && !result.unchanged()) {
            Messages.sendError(sender, "<red>Failed to update <white>" + skillDef.getId() + "</white> for <gold>" + target.displayName() + "</gold>.</red>");
            return;
        }

        // For combat this refresh runs even when the level did not change.
        refreshOnlineTargetIfNeeded(target.uuid(), SKILL_COMBAT.equals(skillDef.getId()));
        if (result.unchanged()) {
            Messages.sendInfo(sender, "<yellow>No change needed for <gold>" + target.displayName() + "</gold> (<white>" + skillDef.getId() + "</white> remains level <white>" + result.newLevel() + "</white>).</yellow>");
            return;
        }

        Messages.sendSuccess(sender, "<green>Updated <gold>" + target.displayName() + "</gold> <white>" + skillDef.getId() + "</white>: level <white>" + result.oldLevel() + "</white> -> <white>" + result.newLevel() + "</white>.</green>");
    }

    private SkillMutationResult mutateSkillLevel(RunestoneXPService xpService, UUID playerId, SkillDef skillDef, String action, int value) {
        String skillId = skillDef.getId();
        // A max level of 0 or below is treated as 1, so the clamp range is never empty.
        int maxLevel = Math.max(1, skillDef.getMaxLevel());
        // The current level is clamped too: with max 50 and a stored level of 55, current becomes
        // 50, so "add 1" targets 50 and is reported unchanged without a write.
        int currentLevel = clampLevel(xpService.getLevel(playerId, skillId), maxLevel);
        int targetLevel;
        switch (action) {
            // With current 10 and max 50: "add 5" gives 15, "take 20" gives -10 clamped to 1, and
            // "set 80" gives 50.
            case "add" -> targetLevel = clampLevel(currentLevel + value, maxLevel);
            case "take" -> targetLevel = clampLevel(currentLevel - value, maxLevel);
            case "set" -> targetLevel = clampLevel(value, maxLevel);
            case "reset" -> targetLevel = 1;
            default -> targetLevel = currentLevel;
        }

        // An equal target returns applied and unchanged together and skips the write entirely.
        if (targetLevel == currentLevel) {
            return new SkillMutationResult(true, true, currentLevel, targetLevel);
        }

        // XP is set to the curve's total for the target level rather than shifted by a delta, so
        // the written amount depends only on that level.
        long targetTotalXp = ProfessionXpCurve.totalXpForLevel(targetLevel);
        // The reason string includes the action, e.g. "admin_command:radminxp:set".
        boolean applied = xpService.setTotalXp(playerId, skillId, targetTotalXp, "admin_command:radminxp:" + action);
        if (!applied) return new SkillMutationResult(false, false, currentLevel, currentLevel);

        // The new level is read back from the service rather than assumed to equal targetLevel, so
        // the report reflects what the service derived from the written XP.
        int newLevel = clampLevel(xpService.getLevel(playerId, skillId), maxLevel);
        return new SkillMutationResult(true, false, currentLevel, newLevel);
    }

    private Optional<SkillDef> getMutableSkill(SkillsRegistry registry, String skillId) {
        // A null registry or a null or blank id yields empty, as does a registered skill without a
        // total-XP mutator.
        if (registry == null || skillId == null || skillId.isBlank()) return Optional.empty();
        return registry.get(skillId)
                .filter(def -> def.getSetTotalXpMutator() != null);
    }

    public List<String> suggestKnownPlayerNames() {
        return knownPlayerNames();
    }

    public List<String> suggestMutableSkillIdsExcludingCombat() {
        return getMutableSkillIdsExcludingCombat();
    }

    private List<String> getMutableSkillIdsExcludingCombat() {
        // When the API is unavailable, no skill ids are suggested.
        if (!RunestoneCoreAPI.isAvailable()) return List.of();
        return getMutableSkillIdsExcludingCombat(RunestoneCoreAPI.get().getSkillsRegistry());
    }

    private List<String> getMutableSkillIdsExcludingCombat(SkillsRegistry registry) {
        Collection<SkillDef> skills = registry.getAll();
        return skills.stream()
                .filter(def -> def != null && def.getSetTotalXpMutator() != null)
                .map(com.cyvivik.core.api.SkillDef::getId)
                .filter(id -> id != null && !id.isBlank())
                .map(String::trim)
                .map(id -> id.toLowerCase(Locale.ROOT))
                .filter(id -> !SKILL_COMBAT.equals(id))
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Only combat edits trigger this; for an offline target nothing is done, and any error from
     * re-applying attributes is swallowed so the command still reports its result.
     */
    private void refreshOnlineTargetIfNeeded(UUID playerId, boolean combatTouched) {
        if (!combatTouched) return;

        Player online = Bukkit.getPlayer(playerId);
        if (online != null && online.isOnline()) {
            try {
                AttributeManager.applyScaledPlayerAttributes(online);
            } catch (Throwable ignored) {
            }
            return;
        }
    }

    /**
     * Returns 1 as soon as the load is queued; the inspect or the load-failure message follows
     * once PlayerDataManager completes.
     */
    private int queueInspect(CommandSender sender, TargetPlayer target) {
        withLoadedPlayer(
                target.uuid(),
                () -> executeInspect(sender, target),
                () -> Messages.sendError(sender, "<red>Failed to load player data for <white>" + target.displayName() + "</white>.</red>"));
        return 1;
    }

    private int queueMutation(CommandSender sender, String branch, String action, TargetPlayer target, String skillArg, int value) {
        withLoadedPlayer(
                target.uuid(),
                () -> executeMutation(sender, branch, action, target, skillArg, value),
                () -> Messages.sendError(sender, "<red>Failed to load player data for <white>" + target.displayName() + "</white>.</red>"));
        return 1;
    }

    private boolean hasExecutionAccess(CommandSender sender) {
        if (!sender.hasPermission(PERMISSION)) {
            Messages.sendError(sender, "<red>You do not have permission to use this command.</red>");
            return false;
        }
        if (!RunestoneCoreAPI.isAvailable()) {
            Messages.sendError(sender, "<red>Core API is not available right now.</red>");
            return false;
        }
        return true;
    }

    private void withLoadedPlayer(UUID playerId, Runnable onReady, Runnable onLoadFailed) {
        // The completion callback may run off the main thread, so the work is handed to the
        // scheduler before it touches players or sends messages. If the plugin is disabled by
        // then, neither callback runs and the sender gets no reply.
        PlayerDataManager.load(playerId).whenComplete((corePlayer, throwable) -> {
            if (plugin == null || !plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Success needs no exception, a non-null result and the player still being
                // reported as loaded when the task runs; otherwise the failure message is sent.
                if (throwable == null && corePlayer != null && PlayerDataManager.isLoaded(playerId)) {
                    onReady.run();
                    return;
                }
                onLoadFailed.run();
            });
        });
    }

    private void sendUsage(CommandSender sender, String label) {
        Messages.sendInfo(sender, "<yellow>Usage:</yellow>");
        sender.sendMessage("/" + label + " inspect <player>");
        sender.sendMessage("/" + label + " combat <add|take|set|reset> <player> <amount|level>");
        sender.sendMessage("/" + label + " skill <add|take|set|reset> <player> <skill> <amount|level>");
        sender.sendMessage("/" + label + " all <add|take|set|reset> <player> <amount|level>");
        sender.sendMessage("Note: inspect is read-only. add/take/set are level-based. reset sets level 1.");
    }

    /**
     * Matching is case-insensitive on trimmed text, but values are returned with their original
     * casing; an empty prefix keeps every value.
     */
    private static List<String> filterStartsWith(List<String> values, String prefix) {
        String needle = normalize(prefix);
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (normalize(value).startsWith(needle)) out.add(value);
        }
        return out;
    }

    private static List<String> knownPlayerNames() {
        // The case-insensitive ordering both sorts the names and collapses names that differ only
        // by case, so an online player is not listed twice.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        for (Player online : Bukkit.getOnlinePlayers()) {
            String name = online.getName();
            if (name != null && !name.isBlank()) names.add(name);
        }

        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline == null || offline.getUniqueId() == null) continue;
            String name = offline.getName();
            if (name == null || name.isBlank()) continue;

            // Same joined test as resolveTarget: the server's played flag, a first-played
            // timestamp, or stored player data.
            boolean joined = offline.hasPlayedBefore()
                    || offline.getFirstPlayed() > 0L
                    || PlayerDataStorage.exists(offline.getUniqueId());
            if (!joined) continue;

            names.add(name);
        }

        return new ArrayList<>(names);
    }

    private static String formatNumber(long value) {
        // Locale.US fixes comma grouping, e.g. 1234567 becomes "1,234,567".
        return String.format(java.util.Locale.US, "%,d", value);
    }

    private static int clampLevel(int level, int maxLevel) {
        // Examples: clampLevel(0, 50) is 1, clampLevel(75, 50) is 50, and a maxLevel of 0 behaves
        // as 1.
        return Math.max(1, Math.min(Math.max(1, maxLevel), level));
    }

    private static Integer parsePositiveInt(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            int parsed = Integer.parseInt(raw);
            // Integer.parseInt also accepts a leading plus sign, so "+5" parses as 5, while "5.0"
            // or "1e3" throw and return null.
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String normalize(String input) {
        if (input == null) return "";
        return input.trim().toLowerCase(Locale.ROOT);
    }

    private @Nullable static TargetPlayer resolveTarget(String rawName, CommandSender sender) {
        if (rawName == null || rawName.isBlank()) {
            Messages.sendError(sender, "<red>Please provide a valid player name.</red>");
            return null;
        }

        String name = rawName.trim();
        // A player who is online at the moment is taken first.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return new TargetPlayer(online.getUniqueId(), online.getName());
        }

        // The cache is checked first; getOfflinePlayer(name) is the fallback when the name is not
        // cached.
        OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(name);
        if (offline == null) offline = Bukkit.getOfflinePlayer(name);
        if (offline == null || offline.getUniqueId() == null) {
            Messages.sendError(sender, "<red>Unknown player: <white>" + name + "</white>.</red>");
            return null;
        }

        boolean joined = offline.hasPlayedBefore()
                || offline.getFirstPlayed() > 0L
                || PlayerDataStorage.exists(offline.getUniqueId());
        if (!joined) {
            Messages.sendError(sender, "<red>That player has never joined.</red>");
            return null;
        }

        // The stored name is preferred for display, so the output uses the player's own spelling
        // rather than the typed text.
        String display = offline.getName() != null ? offline.getName() : name;
        return new TargetPlayer(offline.getUniqueId(), display);
    }

    private record TargetPlayer(UUID uuid, String displayName) {
    }

    private record SkillSnapshot(String skillId, int level, long totalXp) {
    }

    /**
     * applied is also true for an unchanged result; a failed write has both flags false and
     * reports the current level as both old and new.
     */
    private record SkillMutationResult(boolean applied, boolean unchanged, int oldLevel, int newLevel) {
    }
}
