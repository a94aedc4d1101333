/*
 * Holds one process-wide facade that Core modules and other plugins use to reach Core services;
 * initialize creates it and shutdown clears it. Construction builds the event bus and skill
 * registry, registers combat as a skill backed by CorePlayer data, and wraps the registry in an XP
 * service that posts level-up events on the bus. initialize then publishes the XP service and a
 * read-only skill list through Bukkit's services manager. Most getters return other managers'
 * singletons, while the combat and mob-kill helpers lock on the CorePlayer object and mark its
 * data dirty after each change.
 */
package com.cyvivik.core.api;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.api.claims.Claim;
import com.cyvivik.core.api.claims.ClaimFlag;
import com.cyvivik.core.api.events.RunestonePlayerLevelUpEvent;
import com.cyvivik.core.api.scoreboard.ScoreboardService;
import com.cyvivik.core.bootstrap.CoreBootstrap;
import com.cyvivik.core.claims.ClaimsManager;
import com.cyvivik.core.dailyrewards.DailyRewardsManager;
import com.cyvivik.core.dailyrewards.DailyRewardsService;
import com.cyvivik.core.events.DefaultRunestoneEventBus;
import com.cyvivik.core.listeners.ListenerRegistry;
import com.cyvivik.core.moderation.jail.JailManager;
import com.cyvivik.core.moderation.playercontrol.GodModeManager;
import com.cyvivik.core.moderation.playercontrol.VanishManager;
import com.cyvivik.core.moderation.server.AuditTrailManager;
import com.cyvivik.core.moderation.server.MaintenanceManager;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.scoreboard.ScoreboardAPI;
import com.cyvivik.core.tasks.TaskRegistry;
import com.cyvivik.core.worldrules.WorldRuleManager;
import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * Public facade exposing shared RunestoneCore services.
 */
public class RunestoneCoreAPI {

    /**
     * Set by initialize and reset to null by shutdown; get throws while it is null, so code that
     * may run before enable or after disable should check isAvailable first.
     */
    private static RunestoneCoreAPI instance;

    private final RunestoneCore plugin;
    private final RunestoneEventBus eventBus;
    private final RunestoneXPService xpService;
    private final SkillsRegistry skillsRegistry;
    private final ScoreboardService scoreboardService;
    /**
     * The default returns 1.0 for every location, so callers can multiply by it without a null
     * check; setDifficultyService restores this same default when given null.
     */
    private RunestoneDifficultyService difficultyService = loc -> 1.0D;

    /**
     * Private so initialize, which refuses to build a second instance, is the only way to create
     * the facade.
     */
    private RunestoneCoreAPI(RunestoneCore plugin) {
        this.plugin = plugin;
        this.eventBus = new DefaultRunestoneEventBus();
        this.skillsRegistry = new DefaultSkillsRegistry();
        // Combat progression is kept in Core's own player data, so Core registers it as the skill
        // "combat" that /stats, /adminxp, daily rewards and item requirements look up.
        this.skillsRegistry.register(new SkillDef("combat", "Combat", 99, RunestoneCoreAPI::readCombatTotalXp,
                (id, amount, reason) -> { addCombatXp(id, amount); return true; },
                (id, total, reason) -> { setCombatXp(id, total); return true; }));
        // The XP service keeps the registry reference and looks skills up on each call, so skills
        // registered later through getSkillsRegistry are reachable through it too.
        this.xpService = new RegistryBackedXpService(eventBus, skillsRegistry);
        // Captured once here, so getScoreboardService keeps returning whatever
        // ScoreboardAPI.getInstance gave at construction time.
        this.scoreboardService = ScoreboardAPI.getInstance();
    }

    /**
     * Obtain the singleton API facade. Throws if not initialised.
     */
    public static RunestoneCoreAPI get() {
        // Fails with a clear message instead of returning null when Core has not been enabled or
        // has already shut down.
        if (instance == null) {
            throw new IllegalStateException("RunestoneCoreAPI not available - core not initialized");
        }
        return instance;
    }

    /**
     * Initialise the API facade and register core services.
     */
    public static synchronized void initialize(RunestoneCore plugin) {
        // Only the first call creates and registers anything; a repeat call before shutdown does
        // nothing, so the services manager gets no duplicate registrations from here.
        if (instance == null) {
            instance = new RunestoneCoreAPI(plugin);
            plugin.getServer().getServicesManager().register(
                    RunestoneXPService.class,
                    instance.xpService,
                    plugin,
                    ServicePriority.Normal
            );
            // The lambda builds a new list on every getSkills call from the live registry, turning
            // each SkillDef into an id, display name and max level record in registration order.
            plugin.getServer().getServicesManager().register(
                    RunestoneSkillRegistry.class,
                    (RunestoneSkillRegistry) () -> instance.skillsRegistry.getAll().stream()
                            .map(def -> new RunestoneSkillRegistry.SkillInfo(def.getId(), def.getDisplayName(),
                                    def.getMaxLevel()))
                            .toList(),
                    plugin,
                    ServicePriority.Normal
            );
        }
    }

    /**
     * @return core plugin instance
     */
    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * @return task registry
     */
    public TaskRegistry getTaskRegistry() {
        // Looks up the registry's own singleton on every call rather than caching it in a field.
        return TaskRegistry.getInstance();
    }

    /**
     * @return listener registry for event wiring
     */
    public ListenerRegistry getListenerRegistry() {
        return ListenerRegistry.getInstance();
    }

    /**
     * @return live registry of registered skills
     */
    public SkillsRegistry getSkillsRegistry() {
        return skillsRegistry;
    }

    /**
     * @return shared event bus for RunestoneCore domain events
     */
    public RunestoneEventBus getEventBus() {
        return eventBus;
    }

    /**
     * @return shared XP adapter service
     */
    public RunestoneXPService getXpService() {
        return xpService;
    }

    /**
     * @return difficulty service (defaults to multiplier 1.0)
     */
    public RunestoneDifficultyService getDifficultyService() {
        return difficultyService;
    }

    /**
     * @return scoreboard service
     */
    public ScoreboardService getScoreboardService() {
        return scoreboardService;
    }

    /**
     * Override the difficulty service.
     *
     * @param service service implementation; {@code null} resets to default
     */
    public void setDifficultyService(RunestoneDifficultyService service) {
        this.difficultyService = service != null ? service : loc -> 1.0D;
    }

    /**
     * @return vanish manager for moderation/stealth state
     */
    public VanishManager getVanishManager() {
        return VanishManager.getInstance();
    }

    /**
     * @return godmode manager for invulnerability state
     */
    public GodModeManager getGodModeManager() {
        return GodModeManager.getInstance();
    }

    /**
     * @return maintenance manager
     */
    public MaintenanceManager getMaintenanceManager() {
        return MaintenanceManager.getInstance();
    }

    /**
     * @return audit trail manager for admin actions
     */
    public AuditTrailManager getAuditTrailManager() {
        return AuditTrailManager.getInstance();
    }

    /**
     * @return jail manager for jailing state
     */
    public JailManager getJailManager() {
        return JailManager.getInstance();
    }

    /**
     * Reads the current mob kill count for a player.
     *
     * @param uuid player identifier
     * @return mob kill count, or 0 if player data is unavailable
     */
    public int getMobKills(UUID uuid) {
        // A null id and a player with no loaded data both read as zero rather than throwing.
        if (uuid == null) return 0;
        CorePlayer player = PlayerDataManager.get(uuid);
        if (player == null) {
            return 0;
        }
        // Locking on the CorePlayer instance serialises this read with the increments and combat
        // XP writes in this class, which lock the same object.
        synchronized (player) {
            return player.getMobKills();
        }
    }

    /**
     * Increments the player's mob kill counter and marks the data dirty.
     *
     * @param uuid player identifier
     */
    public void incrementMobKills(UUID uuid) {
        if (uuid == null) return;
        CorePlayer player = PlayerDataManager.get(uuid);
        if (player == null) {
            return;
        }
        synchronized (player) {
            player.incrementMobKills();
        }
        // Runs outside the lock and only after an actual change, so data is queued for saving only
        // for a player who was loaded and updated.
        PlayerDataManager.markDirty(uuid);
    }

    /**
     * Reads combat XP from canonical Core player data.
     *
     * @param uuid player identifier
     * @return combat XP total, or 0 if unavailable
     */
    public long getCombatXp(UUID uuid) {
        // Uses the same read as the combat skill's provider, so this agrees with
        // getXpService().getTotalXp(uuid, "combat").
        return readCombatTotalXp(uuid);
    }

    /**
     * Adds combat XP to canonical Core player data.
     *
     * @param uuid player identifier
     * @param amount XP to add
     */
    public void addCombatXp(UUID uuid, long amount) {
        // Zero or negative amounts are ignored, so this method can only raise the total;
        // setCombatXp is the way to lower it.
        if (uuid == null || amount <= 0L) {
            return;
        }
        CorePlayer player = PlayerDataManager.get(uuid);
        if (player == null) {
            return;
        }
        synchronized (player) {
            // Read and write sit in one synchronized block so two concurrent adds cannot lose an
            // update; for example a stored 150 plus 50 stores 200.
            player.setCombatXp(player.getCombatXp() + amount);
        }
        PlayerDataManager.markDirty(uuid);
    }

    /**
     * Sets combat XP on canonical Core player data.
     *
     * @param uuid player identifier
     * @param totalXp total combat XP
     */
    public void setCombatXp(UUID uuid, long totalXp) {
        // Negative totals are rejected, while zero is accepted and resets the player's combat XP.
        if (uuid == null || totalXp < 0L) {
            return;
        }
        CorePlayer player = PlayerDataManager.get(uuid);
        if (player == null) {
            return;
        }
        synchronized (player) {
            player.setCombatXp(totalXp);
        }
        PlayerDataManager.markDirty(uuid);
    }

    /**
     * @return world rule manager
     */
    public WorldRuleManager getWorldRuleManager() {
        return WorldRuleManager.getInstance();
    }

    /**
     * @return claims service facade, or a no-op service when claims are disabled or unavailable
     */
    public ClaimsService getClaimsService() {
        // Any Throwable from the manager lookup or its config, as well as a disabled config,
        // yields the no-op service, so callers need neither a null check nor a catch.
        try {
            ClaimsManager mgr = ClaimsManager.getInstance();
            if (mgr.getConfig().isEnabled()) {
                return mgr;
            }
            return NOOP_CLAIMS_SERVICE;
        } catch (Throwable ignored) {
            return NOOP_CLAIMS_SERVICE;
        }
    }

    /**
     * @return daily rewards service
     */
    public DailyRewardsService getDailyRewardsService() {
        return DailyRewardsManager.getInstance();
    }

    /**
     * @return {@code true} if the singleton is initialised
     */
    public static boolean isAvailable() {
        // Lets callers test for the facade before calling get, which throws when it is absent.
        return instance != null;
    }

    /**
     * Returned when claims are off or unreachable: every read gives an empty result and every
     * write returns false, which callers treat as nothing changed.
     */
    private static final ClaimsService NOOP_CLAIMS_SERVICE = new ClaimsService() {
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Optional<Claim> getClaimAt(Location at) {
            return Optional.empty();
        }

        @Override
        public List<Claim> getClaims(UUID owner) {
            return Collections.emptyList();
        }

        @Override
        public Optional<Claim> createClaim(UUID owner, String world, int minX, int minZ, int maxX, int maxZ, Map<ClaimFlag, Boolean> initialFlags, Set<UUID> trusted) {
            return Optional.empty();
        }

        @Override
        public boolean deleteClaimAt(UUID actor, Location at, boolean adminOverride) {
            return false;
        }

        @Override
        public boolean setFlagAt(Location at, ClaimFlag flag, boolean value, UUID actor, boolean adminOverride) {
            return false;
        }

        @Override
        public boolean addTrustedAt(Location at, UUID trusted, UUID actor, boolean adminOverride) {
            return false;
        }

        @Override
        public boolean removeTrustedAt(Location at, UUID trusted, UUID actor, boolean adminOverride) {
            return false;
        }
    };

    /**
     * Registry-backed XP adapter that resolves skill providers/mutators on demand.
     */
    private static final class RegistryBackedXpService implements RunestoneXPService {

        /**
         * Level-up events from addXp and setTotalXp go to this bus, the same one getEventBus
         * exposes.
         */
        private final RunestoneEventBus eventBus;
        private final SkillsRegistry skillsRegistry;

        private RegistryBackedXpService(RunestoneEventBus eventBus, SkillsRegistry skillsRegistry) {
            this.eventBus = eventBus;
            this.skillsRegistry = skillsRegistry;
        }

        @Override
        public long getTotalXp(UUID playerId, String skillId) {
            // A null player or skill id, or an unregistered skill, reads as 0; negative totals
            // from a provider are clamped to 0 as well.
            if (playerId == null || skillId == null) {
                return 0L;
            }
            final String id = normalize(skillId);
            return skillsRegistry.get(id)
                    .map(def -> Math.max(0L, def.getProvider().getTotalXp(playerId)))
                    .orElse(0L);
        }

        @Override
        public int getLevel(UUID playerId, String skillId) {
            if (playerId == null || skillId == null) {
                // Null arguments and unknown skills report level 1 rather than 0.
                return 1;
            }
            final String id = normalize(skillId);
            // Reuses getTotalXp so the same clamping applies, then converts the total with
            // ProfessionXpCurve, capped at the skill's max level.
            return skillsRegistry.get(id)
                    .map(def -> ProfessionXpCurve.levelFromTotalXp(getTotalXp(playerId, id), def.getMaxLevel()))
                    .orElse(1);
        }

        @Override
        public boolean addXp(UUID playerId, String skillId, long amount, String reason) {
            // Only positive amounts are accepted; zero or a negative amount returns false without
            // calling the mutator.
            if (playerId == null || skillId == null || amount <= 0L) {
                return false;
            }
            final String id = normalize(skillId);
            return skillsRegistry.get(id)
                    .map(def -> {
                        SkillDef.AddXpMutator mut = def.getAddXpMutator();
                        // A skill registered without an add mutator is read-only, so the call
                        // reports false.
                        if (mut == null) {
                            return false;
                        }
                        // The old level is taken before the mutator runs so a level crossing can
                        // be detected afterwards.
                        final long oldTotal = Math.max(0L, def.getProvider().getTotalXp(playerId));
                        final int oldLevel = ProfessionXpCurve.levelFromTotalXp(oldTotal, def.getMaxLevel());

                        final boolean applied = mut.add(playerId, amount, reason);
                        if (!applied) {
                            return false;
                        }
                        // The new total is read back from the provider rather than computed as old
                        // total plus amount, so the level reflects whatever the mutator actually
                        // stored.
                        final long newTotal = Math.max(0L, def.getProvider().getTotalXp(playerId));
                        final int newLevel = ProfessionXpCurve.levelFromTotalXp(newTotal, def.getMaxLevel());
                        postLevelUpIfNeeded(playerId, id, oldLevel, newLevel, newTotal);
                        // True means the mutator applied the change, whether or not a level was
                        // gained.
                        return true;
                    })
                    .orElse(false);
        }

        @Override
        public boolean setTotalXp(UUID playerId, String skillId, long totalXp, String reason) {
            // Negative totals are rejected up front; zero is allowed and resets the skill.
            if (playerId == null || skillId == null || totalXp < 0L) {
                return false;
            }
            final String id = normalize(skillId);
            return skillsRegistry.get(id)
                    .map(def -> {
                        SkillDef.SetTotalXpMutator mut = def.getSetTotalXpMutator();
                        if (mut == null) {
                            return false;
                        }
                        final long clamped = Math.max(0L, totalXp);
                        final long oldTotal = Math.max(0L, def.getProvider().getTotalXp(playerId));
                        final int oldLevel = ProfessionXpCurve.levelFromTotalXp(oldTotal, def.getMaxLevel());

                        // Setting a lower total can drop the level, but only a rise posts an
                        // event, so a reset to 0 posts nothing.
                        final boolean applied = mut.set(playerId, clamped, reason);
                        if (!applied) {
                            return false;
                        }
                        final long newTotal = Math.max(0L, def.getProvider().getTotalXp(playerId));
                        final int newLevel = ProfessionXpCurve.levelFromTotalXp(newTotal, def.getMaxLevel());
                        postLevelUpIfNeeded(playerId, id, oldLevel, newLevel, newTotal);
                        return true;
                    })
                    .orElse(false);
        }

        private void postLevelUpIfNeeded(UUID playerId, String skillId, int oldLevel, int newLevel, long totalXp) {
            // One event covers the whole jump: going from level 4 to 6 in one call posts a single
            // event with old level 4 and new level 6.
            if (newLevel <= oldLevel) {
                return;
            }
            eventBus.post(new RunestonePlayerLevelUpEvent(playerId, skillId, oldLevel, newLevel, totalXp));
        }

        private static String normalize(String skillId) {
            // Callers null-check first; trimming and lowercasing with the root locale turns "
            // Combat " into "combat", the id registered in the constructor.
            return skillId.trim().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Reads combat XP from canonical Core storage.
     *
     * @param uuid player identifier
     * @return combat XP total, or 0 when unavailable
     */
    public static long readCombatTotalXp(UUID uuid) {
        // Static so the constructor can pass it as the combat skill's progress provider; a stored
        // negative value is reported as 0.
        if (uuid == null) {
            return 0L;
        }
        CorePlayer player = PlayerDataManager.get(uuid);
        if (player == null) {
            return 0L;
        }
        synchronized (player) {
            return Math.max(0L, player.getCombatXp());
        }
    }

    /**
     * Shutdown hook to unregister services and clear the instance.
     */
    public static void shutdown() {
        if (instance != null) {
            // unregisterAll drops every service this plugin registered with Bukkit, including both
            // registered in initialize; clearing the instance afterwards makes get throw and lets
            // a later initialize build a fresh facade with a new bus and registry.
            instance.plugin.getServer().getServicesManager().unregisterAll(instance.plugin);
        }
        instance = null;
    }

    /**
     * Register a custom head provider in CoreBootstrap.
     */
    public boolean registerHeadProvider(EntityType type, BiFunction<LivingEntity, Player, ItemStack> provider) {
        try {
            // Any Throwable from CoreBootstrap becomes false, so a failed registration never
            // reaches the caller as an exception.
            return CoreBootstrap.registerHeadProvider(type, provider);
        } catch (Throwable t) {
            return false;
        }
    }
}
