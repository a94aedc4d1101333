/*
 * Keeps each player's resource values in an in-memory map keyed by UUID. The entry is built from
 * the CorePlayer record the first time any read or write touches that player, and every change is
 * copied back into CorePlayer. init schedules one repeating task that regenerates mana for online
 * players and purges expired teleport cost entries; shutdown cancels it and drops the cache, and
 * repeated calls to either are ignored. Spending pauses regeneration for a configured delay, and
 * fractional regen is carried between ticks in a per-player remainder.
 */
package com.cyvivik.core.resources;

import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.tasks.TaskRegistry;
import com.cyvivik.core.ui.ActionBarChannel;
import com.cyvivik.core.ui.UiBarsAPI;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Central manager for player resources (Mana).
 *
 * Regeneration runs in a single repeating task; the public API lets callers
 * read, set and spend resources without reaching into internal maps.
 */
public final class ResourceManager {

    /**
     * Filled only by getStates and emptied only by shutdown; nothing here removes a single
     * player's entry.
     */
    private static final Map<UUID, EnumMap<ResourceType, ResourceState>> states = new ConcurrentHashMap<>();
    private static volatile boolean initialized = false;

    /**
     * -1 means no regen task is scheduled.
     */
    private static int regenTaskId = -1;

    private ResourceManager() {}

    public static void init() {
        if (initialized) return;
        initialized = true;

        startRegenTask();
        LogUtil.info("Resources subsystem initialized (tick=" + ResourceConfig.getTickIntervalTicks() + ")");
    }

    public static void shutdown() {
        if (!initialized) return;
        initialized = false;

        if (regenTaskId != -1) {
            TaskRegistry.getInstance().cancel(regenTaskId);
            regenTaskId = -1;
        }

        // Cached values are dropped here, but they remain in CorePlayer because every write was
        // copied there.
        states.clear();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    // ---------------------------------------------------------------------
    // Task
    // ---------------------------------------------------------------------

    private static void startRegenTask() {
        // The period is read once here, so a new tick interval takes effect only after shutdown
        // and init.
        long interval = Math.max(1, ResourceConfig.getTickIntervalTicks());

        regenTaskId = TaskRegistry.getInstance().runTaskTimer(() -> {
            try {
                // Teleport cleanup failures are swallowed on their own, so they are never logged
                // as a regen error. Other tick failures are logged, and the runnable returns
                // normally.
                tickAll();

                // Periodic cleanup of expired teleport mana cost entries
                try { TeleportManaCostManager.cleanupExpired(); } catch (Throwable ignored) {}
            } catch (Throwable t) {
                LogUtil.warn("[Resources] Tick error: " + t.getMessage());
            }
        }, interval, interval);
    }

    // ---------------------------------------------------------------------
    // State management
    // ---------------------------------------------------------------------

    private static void ensureDefaults(UUID uuid) {
        CorePlayer cp = PlayerDataManager.get(uuid);
        // Locks the CorePlayer so concurrent loaders do not both seed defaults. A stored max of 0
        // or less is replaced by the config default, and a current of 0 or less is refilled to
        // max, so a player saved with empty mana loads full.
        synchronized (cp) {
            if (ResourceConfig.isManaEnabled()) {
                if (cp.getManaMax() <= 0) cp.setManaMax(ResourceConfig.manaDefaultMax());
                if (cp.getManaCurrent() <= 0) cp.setManaCurrent(cp.getManaMax());
            }
        }
    }

    private static EnumMap<ResourceType, ResourceState> getStates(UUID uuid) {
        EnumMap<ResourceType, ResourceState> map = states.get(uuid);
        if (map != null) return map;
        // Slow path: seed the defaults, then build a state from the CorePlayer values.
        // ResourceState raises any negative value to 0.
        ensureDefaults(uuid);

        CorePlayer cp = PlayerDataManager.get(uuid);
        EnumMap<ResourceType, ResourceState> created = new EnumMap<>(ResourceType.class);
        created.put(ResourceType.MANA, new ResourceState(cp.getManaCurrent(), cp.getManaMax()));

        // putIfAbsent makes racing callers share whichever map landed first; the other newly built
        // map is discarded.
        EnumMap<ResourceType, ResourceState> prev = states.putIfAbsent(uuid, created);
        return prev != null ? prev : created;
    }

    // ---------------------------------------------------------------------
    // Public read API
    // ---------------------------------------------------------------------

    public static int getCurrent(UUID uuid, ResourceType type) {
        return getStates(uuid).get(type).current;
    }

    public static int getMax(UUID uuid, ResourceType type) {
        return getStates(uuid).get(type).max;
    }

    public static int getCurrent(Player player, ResourceType type) {
        return getCurrent(player.getUniqueId(), type);
    }

    public static int getMax(Player player, ResourceType type) {
        return getMax(player.getUniqueId(), type);
    }

    public static boolean isRegenPaused(UUID uuid, ResourceType type) {
        EnumMap<ResourceType, ResourceState> m = getStates(uuid);
        ResourceState s = m.get(type);
        long now = System.currentTimeMillis();
        // Regen is paused strictly before the pause end and resumes at that exact millisecond.
        return s != null && now < s.regenPausedUntilMs;
    }

    public static boolean isRegenPaused(Player player, ResourceType type) {
        return player != null && isRegenPaused(player.getUniqueId(), type);
    }

    // ---------------------------------------------------------------------
    // Public write API
    // ---------------------------------------------------------------------

    public static void setCurrent(UUID uuid, ResourceType type, int value) {
        EnumMap<ResourceType, ResourceState> m = getStates(uuid);
        ResourceState s = m.get(type);

        // With a max of 100 and default config, 120 stores 100 and -5 stores 0.
        s.current = clampCurrent(value, s.max);

        CorePlayer cp = PlayerDataManager.get(uuid);
        cp.setManaCurrent(s.current);
    }

    public static void setMax(UUID uuid, ResourceType type, int value) {
        EnumMap<ResourceType, ResourceState> m = getStates(uuid);
        ResourceState s = m.get(type);

        // A negative maximum becomes 0. Current is pulled down to the new max only when over-max
        // is not allowed, so current 80 with a new max of 50 becomes 50.
        s.max = Math.max(0, value);
        if (!ResourceConfig.allowOverMax()) {
            s.current = Math.min(s.current, s.max);
        }

        CorePlayer cp = PlayerDataManager.get(uuid);
        cp.setManaMax(s.max);
        cp.setManaCurrent(s.current);
    }

    /**
     * Attempt to consume a resource.
     */
    public static boolean tryConsume(Player player, ResourceType type, int amount, String reason, boolean showMessage) {
        // A null player or a non-positive amount counts as a successful spend and nothing is
        // charged.
        if (player == null || amount <= 0) return true;

        UUID uuid = player.getUniqueId();
        EnumMap<ResourceType, ResourceState> m = getStates(uuid);
        ResourceState s = m.get(type);

        // Small costs are raised to the configured minimum: with min 5, a cost of 2 charges 5, and
        // the action bar shows 5.
        if (type == ResourceType.MANA && amount < ResourceConfig.manaMinToSpend()) {
            amount = ResourceConfig.manaMinToSpend();
        }

        // When negatives are allowed, the spend always succeeds and current may drop below zero.
        if (s.current < amount && !ResourceConfig.allowNegative()) {
            if (showMessage) sendInsufficient(player, type);
            return false;
        }

        int newVal = s.current - amount;
        if (!ResourceConfig.allowNegative()) newVal = Math.max(0, newVal);
        s.current = newVal;

        s.lastSpendMs = System.currentTimeMillis();
        long delay = ResourceConfig.manaRegenDelayAfterSpendMs();
        // The pause is only ever extended. If regen is paused until 5000 and a spend happens at
        // 2500 with a 2000 ms delay, the candidate is 4500, so 5000 is kept.
        s.regenPausedUntilMs = resolveRegenPauseUntilMs(s.regenPausedUntilMs, s.lastSpendMs, delay);

        CorePlayer cp = PlayerDataManager.get(uuid);
        cp.setManaCurrent(s.current);

        if (showMessage) {
            String raw = ResourceConfig.msgSpentManaActionbar();
            // Fills the <amount> and <reason> placeholders; a null reason becomes empty text.
            String msg = raw
                    .replace("<amount>", String.valueOf(amount))
                    .replace("<reason>", reason == null ? "" : reason);
            try {
                // Action bar errors are ignored because the spend is already committed.
                UiBarsAPI.sendActionBar(player, ActionBarChannel.RESOURCE, msg, 0);
            } catch (Throwable ignored) {
            }
        }

        return true;
    }

    /**
     * Refills the resource to its maximum.
     */
    public static void refill(Player player, ResourceType type) {
        UUID uuid = player.getUniqueId();
        EnumMap<ResourceType, ResourceState> m = getStates(uuid);
        ResourceState s = m.get(type);

        // Remainder and regen pause are left as they are, so a pending pause still delays the next
        // regen.
        s.current = s.max;

        CorePlayer cp = PlayerDataManager.get(uuid);
        cp.setManaCurrent(s.current);
    }

    // ---------------------------------------------------------------------
    // Regen tick
    // ---------------------------------------------------------------------

    private static void tickAll() {
        // The global switch stops only regeneration; reads, writes and spending still work.
        if (!ResourceConfig.isEnabled()) return;

        // The per-second rate is scaled to one task run. At 2.0 per second, a 20-tick interval
        // gives 2.0 per run and a 10-tick interval gives 1.0.
        double manaPerTick = ResourceConfig.manaRegenPerSecond() * ResourceConfig.getTickIntervalTicks() / 20.0;

        long now = System.currentTimeMillis();

        // Iterating the online players creates cached state for anyone not yet loaded.
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            EnumMap<ResourceType, ResourceState> m = getStates(id);

            if (ResourceConfig.isManaEnabled()) {
                regenOne(p, ResourceType.MANA, m.get(ResourceType.MANA), manaPerTick, now, ResourceConfig.manaRounding());
            }
        }
    }

    private static void regenOne(Player p, ResourceType type, ResourceState s, double amtPerTick, long now, ResourceConfig.RoundingMode rounding) {
        if (s == null) return;

        RegenTickComputation computation = computeRegenTick(
                s.current,
                s.max,
                s.remainder,
                amtPerTick,
                now,
                s.regenPausedUntilMs,
                rounding,
                ResourceConfig.allowOverMax(),
                ResourceConfig.allowNegative()
        );

        // The remainder is stored even when current is unchanged, so fractions keep adding up
        // across runs.
        s.remainder = computation.remainder();
        // CorePlayer is written only when the value actually changes.
        if (computation.current() != s.current) {
            s.current = computation.current();

            CorePlayer cp = PlayerDataManager.get(p.getUniqueId());
            cp.setManaCurrent(s.current);
        }
    }

    static long resolveRegenPauseUntilMs(long currentPauseUntilMs, long spendAtMs, long configuredDelayMs) {
        // A negative delay counts as 0, so the candidate is never earlier than the spend time.
        long safeDelay = Math.max(0L, configuredDelayMs);
        long candidatePauseUntil = spendAtMs + safeDelay;
        return Math.max(currentPauseUntilMs, candidatePauseUntil);
    }

    /**
     * Side-effect-free regen step that returns the new current and remainder. FLOOR with remainder
     * 0.4 and 0.5 per tick: 0.9 gives delta 0 and keeps 0.9, then 1.4 gives delta 1 and leaves
     * 0.4. CEIL with 0.5 per tick: delta 1 leaves -0.5, then 0.0 gives delta 0, so it grants one
     * point every other run.
     */
    static RegenTickComputation computeRegenTick(
            int current,
            int max,
            double remainder,
            double amountPerTick,
            long nowMs,
            long regenPausedUntilMs,
            ResourceConfig.RoundingMode rounding,
            boolean allowOverMax,
            boolean allowNegative
    ) {
        if (nowMs < regenPausedUntilMs) {
            return new RegenTickComputation(current, remainder);
        }

        // While current is at or above max, the remainder does not advance, so fractions do not
        // build up for use after a later spend.
        if (current >= max && !allowOverMax) {
            return new RegenTickComputation(current, remainder);
        }

        double nextRemainder = remainder + amountPerTick;
        // A null mode is treated as FLOOR.
        ResourceConfig.RoundingMode mode = rounding == null ? ResourceConfig.RoundingMode.FLOOR : rounding;

        int delta;
        switch (mode) {
            case CEIL -> delta = (int) Math.ceil(nextRemainder);
            case ROUND -> delta = (int) Math.round(nextRemainder);
            case FLOOR -> delta = (int) Math.floor(nextRemainder);
            default -> delta = (int) Math.floor(nextRemainder);
        }

        if (delta == 0) {
            return new RegenTickComputation(current, nextRemainder);
        }

        // The full delta is subtracted even when the max clamp below cuts the gain.
        nextRemainder -= delta;

        int nextCurrent = current + delta;
        if (!allowOverMax) {
            nextCurrent = Math.min(nextCurrent, max);
        }
        if (!allowNegative) {
            nextCurrent = Math.max(0, nextCurrent);
        }

        return new RegenTickComputation(nextCurrent, nextRemainder);
    }

    /**
     * Immutable pair holding the next current value and remainder that computeRegenTick returns.
     */
    static final class RegenTickComputation {
        private final int current;
        private final double remainder;

        RegenTickComputation(int current, double remainder) {
            this.current = current;
            this.remainder = remainder;
        }

        int current() {
            return current;
        }

        double remainder() {
            return remainder;
        }
    }

    private static int clampCurrent(int value, int max) {
        int v = value;
        if (!ResourceConfig.allowNegative()) v = Math.max(0, v);
        // A negative max is treated as 0 for the upper bound.
        if (!ResourceConfig.allowOverMax()) v = Math.min(v, Math.max(0, max));
        return v;
    }

    private static void sendInsufficient(Player p, ResourceType type) {
        // Failures while sending the message are ignored, so tryConsume still returns false
        // normally.
        try {
            String raw = ResourceConfig.msgInsufficientMana();
            UiBarsAPI.sendActionBar(p, ActionBarChannel.ERROR, raw, 0);
        } catch (Throwable ignored) {
        }
    }
}
