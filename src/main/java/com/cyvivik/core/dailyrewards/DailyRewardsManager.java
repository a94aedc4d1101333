/*
 * Grants once-per-calendar-day rewards to players on a Bukkit server. reloadFromConfig parses the
 * daily rewards YAML into in-memory reward maps and loot tables. claim moves the work onto the
 * main server thread when needed. doClaimOnMain then checks and advances the player's stored state
 * (last claim date, cycle day, day streak, completed weeks) while holding a lock on the
 * CorePlayer, and delivers rewards only after that lock is released. deliverReward pays currency,
 * XP, items and console commands from the shared RewardDef model, and getStatus reads the same
 * state without changing it. The feature stays disabled until reloadFromConfig has run and
 * succeeded.
 */
package com.cyvivik.core.dailyrewards;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneXPService;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.economy.MultiCurrencyEconomy;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.jetbrains.annotations.Nullable;

/**
 * Loads daily reward definitions from config and performs claim logic
 * (day rollover in the configured time zone, day streak, and weekly progress/bonuses),
 * backed by PlayerDataManager.
 */
public final class DailyRewardsManager implements DailyRewardsService {
    /**
     * Both writes and parses the stored last-claim string as yyyy-MM-dd, so the value round-trips
     * between claims.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Lazily created singleton. It is volatile so the double-checked lock in getInstance hands
     * other threads a fully constructed object.
     */
    private static volatile DailyRewardsManager instance;

    /**
     * Settings are volatile because reloadFromConfig writes them while status checks and claims,
     * possibly from other threads, read them.
     */
    private volatile boolean enabled;
    private volatile ZoneId zoneId;
    /**
     * reloadFromConfig keeps this at least 1. The claim of the last cycle day is the one that can
     * complete a week.
     */
    private volatile int cycleLength; // number of days in the cycle (e.g., 7)
    private volatile boolean requireConsecutive; // require consecutive days to keep streak
    /**
     * Gates all weekly completion rewards: completionBonus, weekLootTables and weekBonuses are
     * only filled, and only paid, while this is true.
     */
    private volatile boolean weekBonusEnabled;

    /**
     * Used only while dailyWeekLootTables is empty. In that case a claim fails when the current
     * cycle day has no entry here.
     */
    private final Map<Integer, RewardDef> dayRewards = new HashMap<>(); // keyed by cycle day (1..N)
    /**
     * Legacy weekly bonus, keyed by the exact completed-week count. It is paid only when
     * weekLootTables is empty.
     */
    private final Map<Integer, RewardDef> weekBonuses = new HashMap<>(); // keyed by week number (1..M)
    /**
     * Weekly completion loot keyed by 1-based week within cycleWeeks. Finishing week N reads key
     * ((N-1) mod cycleWeeks)+1, so with cycleWeeks 4 the fifth completed week uses table 1.
     */
    private final NavigableMap<Integer, LootTable> weekLootTables = new TreeMap<>();
    /**
     * Per-claim loot keyed by the active week. When it is non-empty it replaces dayRewards as the
     * source of every day's reward.
     */
    private final NavigableMap<Integer, LootTable> dailyWeekLootTables = new TreeMap<>();
    /**
     * One reward paid on each completed week. It stays null whenever a weekly loot table loaded.
     */
    private volatile RewardDef completionBonus;

    /**
     * Rotation length used to map completed-week counts onto loot-table keys. It is at least 1
     * after a reload.
     */
    private volatile int cycleWeeks = 4;
    /**
     * Combat XP given per experience bottle in an item grant. The bottle item itself is not handed
     * out.
     */
    private volatile int xpPerBottle = 75;

    /**
     * Private so the only instance is the one created by getInstance.
     */
    private DailyRewardsManager() {}

    public static DailyRewardsManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (DailyRewardsManager.class) {
                if (instance == null) {
                    instance = new DailyRewardsManager();
                }
            }
        }
        return instance;
    }

    /** Reload and parse daily_rewards.yml. */
    public void reloadFromConfig() {
        // When this is null the method returns before clearing anything, so the maps keep their
        // old contents but claims are refused because enabled is false.
        FileConfiguration cfg = ConfigManager.getDailyRewardsConfig();
        if (cfg == null) {
            this.enabled = false;
            LogUtil.warn("daily_rewards.yml missing or failed to load; Daily Rewards disabled.");
            return;
        }
        try {
            // The feature is on when the key is absent.
            this.enabled = cfg.getBoolean("daily_rewards.enabled", true);
            String tz = cfg.getString("daily_rewards.timezone", "America/New_York");
            try {
                // A malformed or unknown zone id makes ZoneId.of throw, and the same default zone
                // is used instead. The zone decides when "today" rolls over for every claim and
                // status check.
                this.zoneId = ZoneId.of(tz == null ? "America/New_York" : tz);
            } catch (Exception ex) {
                this.zoneId = ZoneId.of("America/New_York");
                LogUtil.warn("Invalid timezone '" + tz + "' in daily_rewards.yml; defaulting to America/New_York.");
            }
            // Clamped to at least 1. A configured 0 or -3 becomes a one-day cycle in which every
            // claim lands on the last day and can complete a week.
            this.cycleLength = Math.max(1, cfg.getInt("daily_rewards.cycle_length_days", 7));
            this.requireConsecutive = cfg.getBoolean("daily_rewards.require_consecutive_days", true);
            this.cycleWeeks = Math.max(1, cfg.getInt("daily_rewards.streak_weeks.cycle_weeks", 4));
            // Can be 0, in which case experience bottle grants turn into nothing.
            this.xpPerBottle = Math.max(0, cfg.getInt("daily_rewards.combat_xp.xp_per_bottle", 75));

            // Daily rewards
            dayRewards.clear();
            // Each child key is a day number, and only children with a grants subsection become
            // rewards. A key such as "day1" parses to -1 and is skipped.
            ConfigurationSection rewardsSec = cfg.getConfigurationSection("daily_rewards.rewards");
            if (rewardsSec != null) {
                for (String key : rewardsSec.getKeys(false)) {
                    int day = parseIntSafe(key);
                    if (day <= 0) continue;
                    ConfigurationSection grant = rewardsSec.getConfigurationSection(key + ".grants");
                    if (grant != null) {
                        dayRewards.put(day, parseReward(grant));
                    }
                }
            }

            // Week bonuses / week completion bonus
            weekBonuses.clear();
            // Weekly and daily loot state is cleared before reparsing so entries from an earlier
            // load cannot survive a section that was removed.
            weekLootTables.clear();
            dailyWeekLootTables.clear();
            completionBonus = null;
            weekBonusEnabled = cfg.getBoolean("daily_rewards.streak_weeks.enabled", false);
            if (weekBonusEnabled) {
                // New mode: weekly completion loot tables keyed by 1-based week (and also repeated mod cycle_weeks)
                ConfigurationSection ltRoot = cfg.getConfigurationSection("daily_rewards.streak_weeks.loot_tables");
                if (ltRoot != null) {
                    boolean hasAny = false;
                    // Each child is a positive week index holding rolls (at least 1) and a list of
                    // weighted entries.
                    for (String k : ltRoot.getKeys(false)) {
                        int weekIdx = parseIntSafe(k);
                        if (weekIdx <= 0) continue;
                        ConfigurationSection tSec = ltRoot.getConfigurationSection(k);
                        if (tSec == null) continue;
                        int rolls = Math.max(1, tSec.getInt("rolls", 1));
                        List<LootEntry> entries = new ArrayList<>();
                        List<Map<?, ?>> rawEntries = tSec.getMapList("entries");
                        if (rawEntries != null) {
                            for (Map<?, ?> e : rawEntries) {
                                if (e == null) continue;
                                int weight = 1;
                                Object wObj = e.get("weight");
                                // A weight may be a number or a numeric string. Values below 1
                                // become 1, and an unparsable weight keeps the default of 1.
                                if (wObj instanceof Number n) weight = Math.max(1, n.intValue());
                                else if (wObj != null) {
                                    try { weight = Math.max(1, Integer.parseInt(String.valueOf(wObj))); } catch (Exception ignored) {}
                                }
                                Object grantsObj = e.get("grants");
                                RewardDef rewardFromMap = null;
                                // Entries whose grants value is not a map are dropped, because
                                // parseRewardFromMap is only called on a map.
                                if (grantsObj instanceof Map<?, ?> gm) {
                                    rewardFromMap = parseRewardFromMap(gm);
                                }
                                if (rewardFromMap != null) {
                                    entries.add(new LootEntry(weight, rewardFromMap));
                                }
                            }
                        }
                        // A week whose entries all failed to parse gets no table and does not
                        // count toward hasAny.
                        if (!entries.isEmpty()) {
                            weekLootTables.put(weekIdx, new LootTable(rolls, entries));
                            hasAny = true;
                        }
                    }
                    if (hasAny) {
                        // When loot tables are enabled, ignore completion_bonus to avoid duplication.
                        ConfigurationSection completionSec = cfg.getConfigurationSection("daily_rewards.streak_weeks.completion_bonus.grants");
                        if (completionSec != null) {
                            LogUtil.warn("[DailyRewards] streak_weeks.loot_tables configured; ignoring completion_bonus to prevent double rewards.");
                        }
                        completionBonus = null;
                    } else {
                        // No valid loot tables; optionally read completion bonus
                        ConfigurationSection completionSec = cfg.getConfigurationSection("daily_rewards.streak_weeks.completion_bonus.grants");
                        // Reached only when a loot_tables section exists but produced no usable
                        // table, so the completion bonus is read as the alternative.
                        if (completionSec != null) completionBonus = parseReward(completionSec);
                    }
                } else {
                    // No loot_tables section; optionally read completion bonus
                    ConfigurationSection completionSec = cfg.getConfigurationSection("daily_rewards.streak_weeks.completion_bonus.grants");
                    if (completionSec != null) completionBonus = parseReward(completionSec);
                }

                // Legacy bonuses map; if loot_tables exist, ignore to avoid duplicate rewards.
                ConfigurationSection bonusRoot = cfg.getConfigurationSection("daily_rewards.streak_weeks.bonuses");
                // Legacy bonuses are loaded whether or not loot tables exist. The choice between
                // them happens at claim time, where weekLootTables takes precedence.
                if (bonusRoot != null) {
                    for (String key : bonusRoot.getKeys(false)) {
                        // The key is a completed-week count that must match exactly at claim time.
                        // Keys of 0, negative numbers or non-numbers are skipped.
                        int threshold = parseIntSafe(key);
                        if (threshold <= 0) continue;
                        ConfigurationSection grant = bonusRoot.getConfigurationSection(key + ".grants");
                        if (grant == null) continue;
                        weekBonuses.put(threshold, parseReward(grant));
                    }
                }
            }

            // Per-week daily loot tables
            ConfigurationSection dailyLtRoot = cfg.getConfigurationSection("daily_rewards.daily_loot_tables_by_week");
            // Read whether or not weekly bonuses are enabled. Entries follow the same weight and
            // grants rules as the weekly loot tables.
            if (dailyLtRoot != null) {
                boolean hasDailyLt = false;
                for (String k : dailyLtRoot.getKeys(false)) {
                    int weekIdx = parseIntSafe(k);
                    if (weekIdx <= 0) continue;
                    ConfigurationSection tSec = dailyLtRoot.getConfigurationSection(k);
                    if (tSec == null) continue;
                    int rolls = Math.max(1, tSec.getInt("rolls", 1));
                    List<LootEntry> entries = new ArrayList<>();
                    List<Map<?, ?>> rawEntries = tSec.getMapList("entries");
                    if (rawEntries != null) {
                        for (Map<?, ?> e : rawEntries) {
                            if (e == null) continue;
                            int weight = 1;
                            Object wObj = e.get("weight");
                            if (wObj instanceof Number n) weight = Math.max(1, n.intValue());
                            else if (wObj != null) {
                                try { weight = Math.max(1, Integer.parseInt(String.valueOf(wObj))); } catch (Exception ignored) {}
                            }
                            Object grantsObj = e.get("grants");
                            RewardDef rewardFromMap = null;
                            if (grantsObj instanceof Map<?, ?> gm) {
                                rewardFromMap = parseRewardFromMap(gm);
                            }
                            if (rewardFromMap != null) {
                                entries.add(new LootEntry(weight, rewardFromMap));
                            }
                        }
                    }
                    if (!entries.isEmpty()) {
                        dailyWeekLootTables.put(weekIdx, new LootTable(rolls, entries));
                        hasDailyLt = true;
                    }
                }
                // Day rewards stay loaded but are not delivered, because doClaimOnMain checks
                // dailyWeekLootTables first.
                if (hasDailyLt) {
                    if (!dayRewards.isEmpty()) {
                        LogUtil.warn("[DailyRewards] daily_loot_tables_by_week configured; ignoring rewards.<day>.grants (display is still used for UI).");
                    }
                }
            }
        } catch (Exception ex) {
            // Any unexpected failure disables the feature. Fields and maps assigned before the
            // failure keep their new values.
            this.enabled = false;
            LogUtil.error("Failed to parse daily_rewards.yml: " + ex.getMessage());
        }
    }

    /**
     * Returns -1 for null or non-numeric input. Callers treat that as invalid because they only
     * accept positive keys.
     */
    private static int parseIntSafe(String s) {
        try { return Integer.parseInt(s); } catch (Exception ignored) { return -1; }
    }

    /**
     * Numbers pass through longValue, so 12.9 becomes 12, and numeric strings are parsed.
     * Negatives clamp to 0, and null or unparsable input also gives 0, which callers read as
     * "skip".
     */
    private static long parseNonNegativeLong(Object value) {
        if (value instanceof Number n) {
            return Math.max(0L, n.longValue());
        }
        if (value != null) {
            try {
                return Math.max(0L, Long.parseLong(String.valueOf(value)));
            } catch (Exception ignored) {}
        }
        return 0L;
    }

    /**
     * Trims and lower-cases with the root locale, so " Mining " and "MINING" both become "mining".
     * Null yields an empty id, which callers skip.
     */
    private static String normalizeSkillId(Object skillId) {
        if (skillId == null) return "";
        return String.valueOf(skillId).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a RewardDef from a config section. Every part is optional, so an empty grants section
     * yields a reward that delivers nothing.
     */
    private RewardDef parseReward(ConfigurationSection grant) {
        RewardDef def = new RewardDef();
        // Currencies
        ConfigurationSection cur = grant.getConfigurationSection("currency");
        if (cur != null) {
            for (String cId : cur.getKeys(false)) {
                // Non-numeric values read as 0.0 here, and they are dropped together with zero and
                // negative amounts.
                double amt = cur.getDouble(cId, 0.0);
                if (amt > 0) {
                    def.currencies.put(cId, amt);
                }
            }
        }
        // Combat XP
        if (grant.isSet("combat_xp")) {
            try {
                // Parsed from the string form, so 100.5 fails Long.parseLong and adds nothing.
                // Negative values add 0.
                def.combatXp += Math.max(0, Long.parseLong(String.valueOf(grant.get("combat_xp"))));
            } catch (Exception ignored) {}
        }
        // Skill XP (canonical skill IDs -> XP amount)
        ConfigurationSection skillXp = grant.getConfigurationSection("skill_xp");
        if (skillXp != null) {
            for (String rawSkillId : skillXp.getKeys(false)) {
                String skillId = normalizeSkillId(rawSkillId);
                if (skillId.isEmpty()) continue;
                long amount = parseNonNegativeLong(skillXp.get(rawSkillId));
                if (amount <= 0L) continue;
                // merge sums amounts when two keys normalize to the same id: "Mining: 50" and
                // "mining: 25" give mining 75.
                def.skillXp.merge(skillId, amount, Long::sum);
            }
        }
        // Items
        List<Map<?, ?>> itemList = grant.getMapList("items");
        if (itemList != null) {
            for (Map<?, ?> m : itemList) {
                ItemGrant itemGrant = parseItemGrant(m);
                if (itemGrant != null) {
                    def.items.add(itemGrant);
                }
            }
        }
        // Commands
        List<String> cmds = grant.getStringList("commands");
        if (cmds != null) {
            // Commands are stored raw; placeholders are filled in per claim by applyPlaceholders.
            def.commands.addAll(cmds);
        }
        return def;
    }

    /**
     * Same fields as parseReward, but read from a plain map inside a loot-table entry, so every
     * value is type-checked as either a number or a string. Unlike parseReward, a numeric
     * combat_xp goes through longValue, so 100.5 gives 100. Returns null only for null input.
     */
    private RewardDef parseRewardFromMap(Map<?, ?> grants) {
        if (grants == null) return null;
        RewardDef def = new RewardDef();
        // currency
        Object curObj = grants.get("currency");
        if (curObj instanceof Map<?, ?> cm) {
            for (Map.Entry<?, ?> e : cm.entrySet()) {
                String cId = String.valueOf(e.getKey());
                double amt = 0.0;
                Object v = e.getValue();
                if (v instanceof Number n) amt = n.doubleValue();
                else if (v != null) {
                    // An unparsable currency string leaves the amount at 0, so the currency is
                    // dropped below.
                    try { amt = Double.parseDouble(String.valueOf(v)); } catch (Exception ignored) {}
                }
                if (amt > 0) def.currencies.put(cId, amt);
            }
        }
        // combat_xp
        Object cxpObj = grants.get("combat_xp");
        if (cxpObj instanceof Number nCxp) {
            def.combatXp += Math.max(0, nCxp.longValue());
        } else if (cxpObj != null) {
            try { def.combatXp += Math.max(0, Long.parseLong(String.valueOf(cxpObj))); } catch (Exception ignored) {}
        }
        // skill_xp
        Object skillXpObj = grants.get("skill_xp");
        if (skillXpObj instanceof Map<?, ?> sm) {
            for (Map.Entry<?, ?> e : sm.entrySet()) {
                String skillId = normalizeSkillId(e.getKey());
                if (skillId.isEmpty()) continue;
                long amount = parseNonNegativeLong(e.getValue());
                if (amount <= 0L) continue;
                def.skillXp.merge(skillId, amount, Long::sum);
            }
        }
        // items
        Object itemsObj = grants.get("items");
        if (itemsObj instanceof List<?> list) {
            for (Object o : list) {
                // Elements that are not maps are skipped.
                if (o instanceof Map<?, ?> m) {
                    ItemGrant itemGrant = parseItemGrant(m);
                    if (itemGrant != null) {
                        def.items.add(itemGrant);
                    }
                }
            }
        }
        // commands
        Object cmdsObj = grants.get("commands");
        if (cmdsObj instanceof List<?> l) {
            for (Object o : l) {
                // Null command entries are skipped; any other value is stored as its string form.
                if (o != null) def.commands.add(String.valueOf(o));
            }
        }
        return def;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public DailyRewardsStatus getStatus(UUID playerId) {
        // Each early exit returns a status with the first flag false and a reason string, plus
        // placeholder values, so callers can show why the status is unavailable.
        if (playerId == null) {
            return new DailyRewardsStatus(false, false, "Invalid player", cycleLength, 1, 0, 0, "", "");
        }
        if (!enabled) {
            return new DailyRewardsStatus(false, false, "Daily rewards disabled", cycleLength, 1, 0, 0, "", "");
        }
        if (!PlayerDataManager.isLoaded(playerId)) {
            return new DailyRewardsStatus(false, false, "Player data is loading; try again shortly", cycleLength, 1, 0, 0, "", "");
        }
        CorePlayer data = PlayerDataManager.get(playerId);
        if (data == null) {
            return new DailyRewardsStatus(false, false, "Player data not loaded", cycleLength, 1, 0, 0, "", "");
        }

        LocalDate today = LocalDate.now(zoneId);
        String lastIso;
        int cycleDay;
        int streak;
        int weeks;
        // Reads happen under the same lock that claims use for writes, so the four values come
        // from one consistent snapshot.
        synchronized (data) {
            lastIso = data.getDailyRewardsLastClaimDate();
            // Clamped the same way a claim does: a stored 9 with a 7-day cycle reads as 7, and 0
            // reads as 1.
            cycleDay = clampCycleDay(data.getDailyRewardsCurrentCycleDay());
            streak = Math.max(0, data.getDailyRewardsDayStreak());
            weeks = Math.max(0, data.getDailyRewardsStreakWeeks());
        }
        LocalDate last = parseIsoDate(lastIso);
        // A claim is allowed when no parseable last date exists or it differs from today. Missed
        // days never block claiming; they only affect streaks during the claim itself.
        boolean canClaim = (last == null) || !last.isEqual(today);
        String denyReason = canClaim ? "" : "Already claimed today";
        // The next eligible date is today when a claim is possible, otherwise tomorrow in the
        // configured zone.
        String nextEligible = canClaim ? ISO.format(today) : ISO.format(today.plusDays(1));

        return new DailyRewardsStatus(
                true,
                canClaim,
                denyReason,
                cycleLength,
                cycleDay,
                streak,
                weeks,
                lastIso == null ? "" : lastIso,
                nextEligible
        );
    }

    /**
     * Keeps a stored cycle day inside 1..cycleLength: 0 or less becomes 1, and anything above the
     * cycle length becomes the cycle length.
     */
    private int clampCycleDay(int v) {
        if (v <= 0) return 1;
        if (v > cycleLength) return cycleLength;
        return v;
    }

    @Override
    public ClaimResult claim(Player player) {
        if (player == null || !player.isOnline()) {
            return ClaimResult.failure("Player not online");
        }
        if (!enabled) {
            return ClaimResult.failure("Daily rewards are disabled");
        }

        // Off the main thread, the claim is scheduled onto the server thread so that inventory,
        // world and command calls in delivery run there. The caller blocks for the result.
        if (!Bukkit.isPrimaryThread()) {
            CountDownLatch latch = new CountDownLatch(1);
            // A one-element array carries the result out of the lambda. The latch countDown and
            // await pair makes the write visible to the waiting thread.
            ClaimResult[] ref = new ClaimResult[1];
            Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> {
                try {
                    ref[0] = doClaimOnMain(player);
                } catch (Throwable t) {
                    // Any throwable becomes a failure result, and the finally block still releases
                    // the latch so the caller is not left waiting the full timeout.
                    ref[0] = ClaimResult.failure("Internal error during claim");
                } finally {
                    latch.countDown();
                }
            });
            try {
                // Waits at most 2 seconds. A timeout or interruption returns a failure, and
                // interruption also restores the thread's interrupt flag.
                if (!latch.await(2, TimeUnit.SECONDS)) {
                    return ClaimResult.failure("Claim timed out; try again");
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return ClaimResult.failure("Claim interrupted; try again");
            }
            return ref[0] == null ? ClaimResult.failure("Internal error") : ref[0];
        } else {
            return doClaimOnMain(player);
        }
    }

    /**
     * The whole check-and-advance happens inside synchronized(data), so two claims for one player
     * on the same day cannot both pass the already-claimed test. Rewards are delivered after the
     * lock, using locals copied inside it.
     */
    private ClaimResult doClaimOnMain(Player player) {
        UUID uuid = player.getUniqueId();
        if (!PlayerDataManager.isLoaded(uuid)) {
            return ClaimResult.failure("Your player data is still loading; please try again in a moment");
        }
        CorePlayer data = PlayerDataManager.get(uuid);
        if (data == null) {
            return ClaimResult.failure("Player data not loaded; try again");
        }

        // Today and yesterday are taken in the configured zone. Yesterday separates a kept streak
        // from a missed day.
        final LocalDate today = LocalDate.now(zoneId);
        final LocalDate yesterday = today.minusDays(1);

        String lastDateIso;
        LocalDate last;
        int cycleDay;
        int streak;
        int weeks;
        int activeWeekForDaily;
        int awardedDay;
        int newCycleDay;

        // State checks and updates inside lock
        String lastDateIsoBefore;
        int weeksBefore;
        boolean weekBonusAwarded = false;
        synchronized (data) {
            lastDateIso = data.getDailyRewardsLastClaimDate();
            lastDateIsoBefore = lastDateIso == null ? "" : lastDateIso;
            last = parseIsoDate(lastDateIso);
            // A same-day claim is rejected before any stored value changes.
            if (last != null && last.isEqual(today)) {
                return ClaimResult.failure("You have already claimed today's reward");
            }

            // Stored values are sanitised before use: the cycle day is clamped into
            // 1..cycleLength, and the streak and week counts to at least 0.
            cycleDay = clampCycleDay(data.getDailyRewardsCurrentCycleDay());
            streak = Math.max(0, data.getDailyRewardsDayStreak());
            weeks = Math.max(0, data.getDailyRewardsStreakWeeks());
            weeksBefore = weeks;

            // Determine streak continuity
            if (last != null && !last.isEqual(yesterday) && !(last == null || last.isEqual(today))) {
                // missed at least one day
                if (requireConsecutive) {
                    // reset streak and cycle
                    streak = 0;
                    // When the last claim is neither today nor yesterday and consecutive days are
                    // required, the streak, week count and cycle restart. Example: last claim
                    // three days ago, streak 5, cycle day 6 gives streak 0, then 1 after this
                    // claim, and day 1 is awarded. With requireConsecutive false, a gap changes
                    // nothing, and a first-ever claim (no last date) is never treated as a gap.
                    weeks = 0;
                    cycleDay = 1;
                }
            }

            // Next day and streaks
            // For daily_loot_tables_by_week, compute the active week and ensure a table exists for that week
            activeWeekForDaily = (weeks % Math.max(1, cycleWeeks)) + 1;
            // The active week is the number of completed weeks, wrapped by cycleWeeks and made
            // 1-based: with cycleWeeks 4, 0 weeks gives week 1 and 5 gives week 2. A missing table
            // or day reward fails the claim before anything is written, so the player can still
            // claim today after the config is corrected.
            if (!dailyWeekLootTables.isEmpty()) {
                if (!dailyWeekLootTables.containsKey(activeWeekForDaily)) {
                    return ClaimResult.failure("Daily loot table not configured for Week " + activeWeekForDaily);
                }
            } else if (!dayRewards.containsKey(cycleDay)) {
                return ClaimResult.failure("Reward not configured for Day " + cycleDay);
            }
            // The day delivered is the cycle day before advancing; newCycleDay is what the next
            // claim will award.
            awardedDay = cycleDay;
            // increment streak
            streak++;
            // advance cycle day
            if (cycleDay < cycleLength) {
                // The cycle advances one day at a time; claiming the last day wraps the next claim
                // back to day 1.
                newCycleDay = cycleDay + 1;
            } else {
                // finished the cycle; the week counts if consecutive days were maintained
                newCycleDay = 1; // reset for next week
                // If requireConsecutive: consecutive continuity already ensured if streak was preserved
                boolean completedWithoutMiss = requireConsecutive && (streak >= cycleLength);
                // With consecutive days required, a week counts only when the streak covers the
                // whole cycle: cycleLength 7 and a streak of 6 before this claim gives 7, so weeks
                // goes up by one. Without that requirement, every claim of the last day counts.
                if (completedWithoutMiss || !requireConsecutive) {
                    weeks++;
                    // bonus delivered after reward for this day
                }
            }

            // Persist new state
            data.setDailyRewardsLastClaimDate(ISO.format(today));
            // State is written inside the lock before any reward goes out, so a racing second
            // claim sees today's date and is rejected. A failure during delivery does not roll
            // these values back.
            data.setDailyRewardsDayStreak(streak);
            data.setDailyRewardsCurrentCycleDay(newCycleDay);
            data.setDailyRewardsStreakWeeks(weeks);
            // The completion date is recorded only in consecutive mode, under the same test that
            // counted the week.
            if (awardedDay == cycleLength && requireConsecutive && streak >= cycleLength) {
                data.setDailyRewardsLastCycleCompletedDate(ISO.format(today));
            }

            // Note: delivery happens after this synchronized block
        }

        // Delivery (after state update)
        List<String> summary = new ArrayList<>();
        // Per-week daily loot tables take precedence. Otherwise the fixed reward for the awarded
        // cycle day is delivered.
        if (!dailyWeekLootTables.isEmpty()) {
            LootTable table = dailyWeekLootTables.get(activeWeekForDaily);
            if (table != null && table.rolls > 0 && table.entries != null && !table.entries.isEmpty()) {
                // Placeholder values come from locals captured under the lock, so they match the
                // state just written.
                Map<String, String> ctx = Map.of(
                        "player", player.getName(),
                        "uuid", player.getUniqueId().toString(),
                        "day", String.valueOf(awardedDay),
                        "cycle_day", String.valueOf(awardedDay),
                        "streak_days", String.valueOf(streak),
                        "streak_weeks", String.valueOf(weeks)
                );
                Random rnd = new Random();
                for (int i = 0; i < table.rolls; i++) {
                    // Weighted pick: sum the weights, draw r uniformly from 1..total, then walk
                    // the entries adding weights until r fits. With weights 3 and 1 the total is
                    // 4, r of 1 to 3 picks the first entry (75%) and r of 4 picks the second. Each
                    // roll is independent, so one entry can be chosen more than once.
                    int totalWeight = 0;
                    for (LootEntry le : table.entries) totalWeight += Math.max(1, le.weight);
                    if (totalWeight <= 0) break;
                    int r = rnd.nextInt(totalWeight) + 1;
                    int acc = 0;
                    LootEntry selected = null;
                    for (LootEntry le : table.entries) {
                        acc += Math.max(1, le.weight);
                        if (r <= acc) { selected = le; break; }
                    }
                    if (selected != null && selected.reward != null) {
                        // Each header line in the summary is followed by the lines of the reward
                        // delivered for that roll.
                        summary.add("Daily Loot (Week " + activeWeekForDaily + "): ");
                        deliverReward(player, selected.reward, summary, ctx);
                    }
                }
            }
        } else {
            deliverDayReward(player, awardedDay, summary);
        }

        // Same condition that incremented weeks inside the lock: the last cycle day was claimed,
        // with a full streak when consecutive days are required. The bonuses below use the already
        // incremented week count.
        boolean weekCompleted = (awardedDay == cycleLength) && (!requireConsecutive || streak >= cycleLength);
        if (weekBonusEnabled && weekCompleted) {
            Map<String, String> ctx = Map.of(
                    "player", player.getName(),
                    "uuid", player.getUniqueId().toString(),
                    "day", String.valueOf(awardedDay),
                    "cycle_day", String.valueOf(awardedDay),
                    "streak_days", String.valueOf(streak),
                    "streak_weeks", String.valueOf(weeks)
            );
            // completionBonus is only set when no weekly loot table loaded. It can therefore be
            // paid together with the legacy weekBonuses branch, but not with loot tables.
            if (completionBonus != null) {
                summary.add("Week Completion Bonus:");
                deliverReward(player, completionBonus, summary, ctx);
                weekBonusAwarded = true;
            }
            if (!weekLootTables.isEmpty()) {
                // Here weeks is at least 1, so completing the first week gives key 1. With
                // cycleWeeks 4, week 4 gives key 4 and week 5 wraps to key 1.
                int completionWeekKey = ((weeks - 1) % Math.max(1, cycleWeeks)) + 1;
                LootTable table = weekLootTables.get(completionWeekKey);
                if (table != null && table.rolls > 0 && table.entries != null && !table.entries.isEmpty()) {
                    Random rnd = new Random();
                    for (int i = 0; i < table.rolls; i++) {
                        int totalWeight = 0;
                        for (LootEntry le : table.entries) totalWeight += Math.max(1, le.weight);
                        if (totalWeight <= 0) break;
                        int r = rnd.nextInt(totalWeight) + 1;
                        int acc = 0;
                        LootEntry selected = null;
                        for (LootEntry le : table.entries) {
                            acc += Math.max(1, le.weight);
                            if (r <= acc) { selected = le; break; }
                        }
                        if (selected != null && selected.reward != null) {
                            summary.add("Weekly Completion Loot (Week " + completionWeekKey + "): ");
                            deliverReward(player, selected.reward, summary, ctx);
                            weekBonusAwarded = true;
                        }
                    }
                }
            } else if (!weekBonuses.isEmpty() && weekBonuses.containsKey(weeks)) {
                // Legacy bonuses pay only when the completed-week count equals a configured key
                // exactly, with no wrap by cycleWeeks. A key is reached again only after a missed
                // day resets weeks to 0.
                deliverReward(player, weekBonuses.get(weeks), summary, ctx);
                weekBonusAwarded = true;
            }
        }

        // Persist (mark dirty + saveNow for immediate consistency)
        PlayerDataManager.markDirty(uuid);
        // saveNow returns a future that this method does not wait on. A save failure is only
        // logged, and the claim still reports success.
        CompletableFuture<Void> saveFuture = PlayerDataManager.saveNow(uuid);
        saveFuture.exceptionally(t -> {
            LogUtil.error("Failed to save daily rewards state for " + uuid + ": " + t.getMessage());
            return null;
        });

        // The result reports the post-claim values together with every summary line gathered
        // during delivery.
        ClaimResult.Builder builder = ClaimResult.builder()
                .success(true)
                .message("Claimed Day " + awardedDay + " reward")
                .awardedCycleDay(awardedDay)
                .newCycleDay(newCycleDay)
                .dayStreak(streak)
                .streakWeeks(weeks)
                .awardedWeekBonus(weekBonusAwarded);
        for (String s : summary) builder.addLine(s);
        return builder.build();
    }

    /**
     * A missing definition only logs and delivers nothing. The streak values are re-read from
     * player data, which already holds the values written by doClaimOnMain.
     */
    private void deliverDayReward(Player player, int day, List<String> summary) {
        RewardDef def = dayRewards.get(day);
        if (def == null) {
            LogUtil.warn("No reward configured for day " + day + " in daily_rewards.yml");
            return;
        }
        Map<String, String> ctx = new HashMap<>();
        ctx.put("player", player.getName());
        ctx.put("uuid", player.getUniqueId().toString());
        ctx.put("day", String.valueOf(day));
        ctx.put("cycle_day", String.valueOf(day));
        // Streak values are read from the already-updated player data
        CorePlayer cp = PlayerDataManager.get(player.getUniqueId());
        int streak = 0, weeks = 0;
        if (cp != null) {
            synchronized (cp) {
                streak = Math.max(0, cp.getDailyRewardsDayStreak());
                weeks = Math.max(0, cp.getDailyRewardsStreakWeeks());
            }
        }
        ctx.put("streak_days", String.valueOf(Math.max(0, streak)));
        ctx.put("streak_weeks", String.valueOf(Math.max(0, weeks)));
        deliverReward(player, def, summary, ctx);
    }

    /**
     * Each part of a reward is delivered independently. A failing currency, XP, item or command
     * grant is noted in the summary or the log, and the remaining parts still run.
     */
    private void deliverReward(Player player, RewardDef def, List<String> summary, Map<String, String> ctx) {
        // Currencies
        if (!def.currencies.isEmpty()) {
            EconomyProvider eco = EconomyManager.getProvider();
            if (eco != null && eco.isEnabled()) {
                for (Map.Entry<String, Double> e : def.currencies.entrySet()) {
                    String currencyId = e.getKey();
                    double amount = e.getValue();
                    try {
                        EconomyResponse resp;
                        // Multi-currency providers receive the currency id and a "daily_rewards"
                        // reason. Other providers receive the currency id as their third argument.
                        if (eco instanceof MultiCurrencyEconomy mce) {
                            resp = mce.deposit(player.getUniqueId(), currencyId, amount, "daily_rewards");
                        } else {
                            resp = eco.deposit(player.getUniqueId(), amount, currencyId);
                        }
                        if (resp != null && resp.isSuccess()) {
                            summary.add("Currency " + currencyId + ": +" + amount);
                        } else {
                            String msg = resp == null || resp.getMessage() == null ? "unknown" : resp.getMessage();
                            summary.add("Currency " + currencyId + ": +" + amount + " (failed: " + msg + ")");
                        }
                    } catch (Throwable t) {
                        summary.add("Currency " + currencyId + ": +" + amount + " (error)");
                        LogUtil.warn("Currency deposit failed for daily reward: " + t.getMessage());
                    }
                }
            } else {
                // With no enabled economy provider, all currency grants in this reward are skipped
                // with a single warning and no summary lines.
                LogUtil.warn("Economy provider unavailable for daily rewards deposit");
            }
        }

        // Resolve shared XP service once for both combat and skill XP grants.
        RunestoneXPService xpService = null;
        // The XP service is looked up once per delivery. It stays null when the API is unavailable
        // or the lookup throws, and XP grants then produce "unavailable" summary lines.
        if (RunestoneCoreAPI.isAvailable()) {
            try {
                xpService = RunestoneCoreAPI.get().getXpService();
            } catch (Throwable ignored) {
                // Keep xpService null and apply safe fallbacks below.
            }
        }

        if (def.combatXp > 0) {
            if (xpService == null) {
                summary.add("Combat XP: unavailable (skipped)");
                LogUtil.warn("RunestoneXPService unavailable; skipping daily reward combat_xp grant.");
            } else {
                try {
                    // Combat XP is granted under the skill id "combat", the same id used for the
                    // bottle conversion below.
                    boolean ok = xpService.addXp(player.getUniqueId(), "combat", def.combatXp, "daily_rewards");
                    if (ok) {
                        summary.add("Combat XP: +" + def.combatXp);
                    } else {
                        summary.add("Combat XP: +" + def.combatXp + " (failed)");
                    }
                } catch (Throwable t) {
                    // A throw here is only logged; unlike a false return, it adds no summary line.
                    LogUtil.warn("Failed to grant combat XP for daily reward: " + t.getMessage());
                }
            }
        }
        if (!def.skillXp.isEmpty()) {
            if (xpService == null) {
                summary.add("Skill XP: unavailable (skipped)");
                LogUtil.warn("RunestoneXPService unavailable; skipping daily reward skill_xp grants.");
            } else {
                for (Map.Entry<String, Long> e : def.skillXp.entrySet()) {
                    String skillId = e.getKey();
                    long amount = Math.max(0L, e.getValue() == null ? 0L : e.getValue());
                    if (skillId == null || skillId.isBlank() || amount <= 0L) continue;
                    boolean applied = false;
                    try {
                        // A throw leaves applied false, so the grant is reported as skipped both
                        // in the summary and in the log.
                        applied = xpService.addXp(player.getUniqueId(), skillId, amount, "daily_rewards");
                    } catch (Throwable t) {
                        LogUtil.warn("Failed to grant skill XP for daily reward: skill=" + skillId + " amount=" + amount + " (" + t.getMessage() + ")");
                    }
                    if (applied) {
                        summary.add("Skill XP " + skillId + ": +" + amount);
                    } else {
                        summary.add("Skill XP " + skillId + ": +" + amount + " (skipped)");
                        LogUtil.warn("Skill XP grant skipped for daily reward: skill=" + skillId + " amount=" + amount);
                    }
                }
            }
        }

        // Items
        for (ItemGrant ig : def.items) {
            // Unresolvable ids are skipped per item with a warning, and the other items still get
            // delivered.
            Material mat = resolveMaterial(ig.id());
            if (mat == null) {
                LogUtil.warn("Invalid item id in daily_rewards.yml: '" + ig.id() + "'");
                continue;
            }
            if (mat == Material.EXPERIENCE_BOTTLE) {
                // Bottles are turned into combat XP and never placed in the inventory. The amount
                // is at least 1 and is widened to long before multiplying, so 3 bottles at 75 give
                // 225. With xpPerBottle 0 nothing is granted and no summary line is added.
                long converted = Math.max(0L, (long) Math.max(1, ig.amount()) * Math.max(0, xpPerBottle));
                if (converted > 0) {
                    if (xpService == null) {
                        summary.add("Combat XP: unavailable (skipped XP bottle conversion)");
                        continue;
                    }
                    try {
                        boolean ok = xpService.addXp(player.getUniqueId(), "combat", converted, "daily_rewards");
                        if (ok) {
                            summary.add("Combat XP: +" + converted + " (from XP bottles)");
                        } else {
                            summary.add("Combat XP: failed conversion from XP bottles");
                        }
                    } catch (Throwable t) {
                        LogUtil.warn("Failed converting XP bottles to combat XP: " + t.getMessage());
                    }
                }
                continue;
            }
            // The stack amount is at least 1, matching what parseItemGrant stored.
            ItemStack stack = new ItemStack(mat, Math.max(1, ig.amount()));
            if (ig.potion() != null) {
                // Potion data was checked at parse time and is checked again here against the live
                // item meta before being applied.
                if (!isPotionCapableMaterial(mat)) {
                    LogUtil.warn("Invalid daily reward potion metadata for non-potion item id '" + ig.id() + "'. Skipping entry.");
                    continue;
                }
                if (!(stack.getItemMeta() instanceof PotionMeta potionMeta)) {
                    LogUtil.warn("Failed to apply daily reward potion metadata for id '" + ig.id() + "'. Skipping entry.");
                    continue;
                }
                // The base type is combined with the upgraded or extended flag to pick the variant
                // type. A variant that does not exist skips the item.
                PotionType effectivePotionType = resolveEffectivePotionType(ig.potion());
                if (effectivePotionType == null) {
                    LogUtil.warn("Invalid daily reward potion metadata for id '" + ig.id() + "'. Skipping entry.");
                    continue;
                }
                try {
                    potionMeta.setBasePotionType(effectivePotionType);
                    stack.setItemMeta(potionMeta);
                } catch (Throwable t) {
                    LogUtil.warn("Invalid daily reward potion metadata for id '" + ig.id() + "': " + t.getMessage());
                    continue;
                }
            }
            // addItem returns the parts that did not fit; these are dropped at the player's
            // location so nothing is lost.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
            if (!leftover.isEmpty()) {
                for (ItemStack is : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), is);
                }
            }
            summary.add("Item: " + mat.name() + " x" + Math.max(1, ig.amount()));
        }

        // Commands (placeholders and console dispatch)
        for (String cmd : def.commands) {
            // Placeholders such as {player} or {streak_days} are filled from ctx before the
            // command runs.
            String processed = applyPlaceholders(cmd, ctx);
            try {
                // Commands run as the console sender. A false return from dispatchCommand is
                // reported as failed, but the remaining commands still run.
                boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processed);
                summary.add("Cmd: /" + processed + (ok ? "" : " (failed)"));
            } catch (Throwable t) {
                summary.add("Cmd: /" + processed + " (error)");
                LogUtil.warn("Daily reward command failed: /" + processed + ": " + t.getMessage());
            }
        }
    }

    /**
     * Each {key} is replaced literally with its value. Placeholders not present in ctx are left in
     * the text unchanged.
     */
    private static String applyPlaceholders(String s, Map<String, String> ctx) {
        String out = s;
        for (Map.Entry<String, String> e : ctx.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", e.getValue());
        }
        return out;
    }

    @Nullable
    private ItemGrant parseItemGrant(Map<?, ?> itemMap) {
        // Returns null when the id is missing or blank. The amount defaults to 1, accepts numbers
        // or numeric strings, and is clamped to at least 1.
        if (itemMap == null) return null;
        Object idO = itemMap.get("id");
        if (idO == null) return null;
        String id = String.valueOf(idO).trim();
        if (id.isEmpty()) return null;

        int amount = 1;
        Object amtO = itemMap.get("amount");
        if (amtO instanceof Number n) {
            amount = Math.max(1, n.intValue());
        } else if (amtO != null) {
            try {
                amount = Math.max(1, Integer.parseInt(String.valueOf(amtO)));
            } catch (Exception ignored) {}
        }

        PotionGrant potion = null;
        // containsKey means even "potion: null" goes through validation, which rejects it because
        // null is not a map, and that drops the item.
        if (itemMap.containsKey("potion")) {
            potion = parsePotionGrant(itemMap.get("potion"), id);
            if (potion == null) {
                // Invalid potion metadata drops the whole item at parse time.
                return null;
            }
        }
        return new ItemGrant(id, amount, potion);
    }

    /**
     * Checks run in order: potion value is a map, the item id resolves, the material can carry
     * potion data, a type is present and known, the flags are compatible, and the type supports
     * the chosen flag. The first failure logs its reason and returns null.
     */
    @Nullable
    private PotionGrant parsePotionGrant(Object rawPotion, String itemId) {
        if (!(rawPotion instanceof Map<?, ?> potionMap)) {
            LogUtil.warn("Invalid daily reward potion metadata for '" + itemId + "': potion must be a map.");
            return null;
        }
        // Because the id is resolved here, a mistyped id that carries potion data is dropped at
        // load, while one without potion data is only caught at delivery.
        Material material = resolveMaterial(itemId);
        if (material == null) {
            LogUtil.warn("Invalid daily reward potion metadata for '" + itemId + "': item id is not resolvable.");
            return null;
        }
        if (!isPotionCapableMaterial(material)) {
            LogUtil.warn("Invalid daily reward potion metadata for '" + itemId + "': item is not potion-capable.");
            return null;
        }
        Object typeObj = potionMap.get("type");
        if (typeObj == null || String.valueOf(typeObj).trim().isEmpty()) {
            LogUtil.warn("Invalid daily reward potion metadata for '" + itemId + "': potion.type is required.");
            return null;
        }
        PotionType potionType = resolvePotionType(String.valueOf(typeObj));
        if (potionType == null) {
            LogUtil.warn("Invalid daily reward potion metadata for '" + itemId + "': unsupported potion.type '" + typeObj + "'.");
            return null;
        }

        boolean upgraded = parseBooleanLike(potionMap.get("upgraded"), false);
        boolean extended = parseBooleanLike(potionMap.get("extended"), false);
        // The two flags are exclusive because the effective type is a single STRONG_ or LONG_
        // variant.
        if (upgraded && extended) {
            LogUtil.warn("Invalid daily reward potion metadata for '" + itemId + "': upgraded and extended cannot both be true.");
            return null;
        }
        // isUpgradeable and isExtendable come from Bukkit's PotionType for the resolved base type.
        if (upgraded && !potionType.isUpgradeable()) {
            LogUtil.warn("Invalid daily reward potion metadata for '" + itemId + "': potion.type '" + potionType.name() + "' is not upgradeable.");
            return null;
        }
        if (extended && !potionType.isExtendable()) {
            LogUtil.warn("Invalid daily reward potion metadata for '" + itemId + "': potion.type '" + potionType.name() + "' is not extendable.");
            return null;
        }
        return new PotionGrant(potionType, upgraded, extended);
    }

    @Nullable
    private static Material resolveMaterial(String id) {
        if (id == null || id.isEmpty()) return null;
        String key = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        key = key.trim().toUpperCase(Locale.ROOT);
        Material m = Material.matchMaterial(key);
        if (m == null) {
            try { m = Material.valueOf(key); } catch (Exception ignored) {}
        }
        return m;
    }

    @Nullable
    private static PotionType resolvePotionType(String rawType) {
        if (rawType == null || rawType.isBlank()) {
            return null;
        }
        String key = rawType.trim().toUpperCase(Locale.ROOT);
        if ("INSTANT_HEAL".equals(key)) {
            key = "HEALING";
        } else if ("INSTANT_DAMAGE".equals(key)) {
            key = "HARMING";
        }
        try {
            return PotionType.valueOf(key);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Accepts Booleans, numbers (non-zero means true) and the strings true/yes/1 or false/no/0,
     * without regard to case. Anything else, such as "on", returns the fallback.
     */
    private static boolean parseBooleanLike(Object value, boolean fallback) {
        if (value == null) return fallback;
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return n.intValue() != 0;
        String s = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return fallback;
        if ("true".equals(s) || "yes".equals(s) || "1".equals(s)) return true;
        if ("false".equals(s) || "no".equals(s) || "0".equals(s)) return false;
        return fallback;
    }

    /**
     * These are the only item materials for which potion data is accepted, both at parse time and
     * at delivery.
     */
    private static boolean isPotionCapableMaterial(Material material) {
        return material == Material.POTION
                || material == Material.SPLASH_POTION
                || material == Material.LINGERING_POTION
                || material == Material.TIPPED_ARROW;
    }

    @Nullable
    private static PotionType resolveEffectivePotionType(PotionGrant potionGrant) {
        if (potionGrant == null) return null;
        PotionType baseType = potionGrant.type();
        String baseName = baseType.name();
        if (potionGrant.upgraded()) {
            return resolvePotionType("STRONG_" + baseName);
        }
        if (potionGrant.extended()) {
            return resolvePotionType("LONG_" + baseName);
        }
        return baseType;
    }

    /**
     * Null, empty or malformed strings give null, so a corrupt stored date behaves like a player
     * who has never claimed.
     */
    private static LocalDate parseIsoDate(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        try {
            return LocalDate.parse(iso, ISO);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Models
    private static final class RewardDef {
        /**
         * Insertion-ordered maps keep the config order for delivery and summary lines. combatXp
         * starts at 0 and is only added to during parsing.
         */
        final Map<String, Double> currencies = new LinkedHashMap<>();
        final Map<String, Long> skillXp = new LinkedHashMap<>();
        final List<ItemGrant> items = new ArrayList<>();
        final List<String> commands = new ArrayList<>();
        long combatXp;
    }
    /**
     * A null potion means a plain item with no potion data.
     */
    private record ItemGrant(String id, int amount, @Nullable PotionGrant potion) {
        @Nullable
        public PotionGrant potion() {
            return potion;
        }
    }

    private record PotionGrant(PotionType type, boolean upgraded, boolean extended) {
    }

    /**
     * Weights are clamped to at least 1, so every entry keeps some chance in the weighted pick.
     */
    private static final class LootEntry {
        final int weight;
        final RewardDef reward;
        LootEntry(int weight, RewardDef reward) {
            this.weight = Math.max(1, weight);
            this.reward = reward;
        }
    }
    /**
     * Rolls are at least 1, and null entries become an empty list, which delivery treats as
     * nothing to roll.
     */
    private static final class LootTable {
        final int rolls;
        final List<LootEntry> entries;
        LootTable(int rolls, List<LootEntry> entries) {
            this.rolls = Math.max(1, rolls);
            this.entries = entries == null ? Collections.emptyList() : entries;
        }
    }
}
