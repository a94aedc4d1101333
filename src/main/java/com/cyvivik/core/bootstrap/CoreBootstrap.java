/*
 * Brings the Core's subsystems online and takes them down again through two static entry points,
 * init and shutdown, which share the stored plugin, the task and listener registries, and a set of
 * scheduler ids. init registers serializable models, then registers each subsystem in a fixed
 * order, skipping those whose config toggle is off. It then lets the subsystem manager start them
 * all, and afterwards prepares the creative_flat world, the gate manager and the public API.
 * Nested adapters carry the economy start-up, the Citizens NPC dialogue and quest menu driven by
 * YAML and reflection, and the command wiring with its shortcut bridges. shutdown does real work
 * only after an init that completed, and it undoes the start-up in reverse layers.
 */
package com.cyvivik.core.bootstrap;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneXPService;
import com.cyvivik.core.bootstrap.subsystems.AfkSubsystem;
import com.cyvivik.core.bootstrap.subsystems.AttributesSubsystem;
import com.cyvivik.core.bootstrap.subsystems.AuctionAndShopSubsystem;
import com.cyvivik.core.bootstrap.subsystems.BackSubsystem;
import com.cyvivik.core.bootstrap.subsystems.BootstrapContext;
import com.cyvivik.core.bootstrap.subsystems.ClaimsSubsystem;
import com.cyvivik.core.bootstrap.subsystems.CombatSubsystem;
import com.cyvivik.core.bootstrap.subsystems.ConfigurationSubsystem;
import com.cyvivik.core.bootstrap.subsystems.CooldownSubsystem;
import com.cyvivik.core.bootstrap.subsystems.DailyRewardsSubsystem;
import com.cyvivik.core.bootstrap.subsystems.DataMaintenanceSubsystem;
import com.cyvivik.core.bootstrap.subsystems.DropsSubsystem;
import com.cyvivik.core.bootstrap.subsystems.GravesSubsystem;
import com.cyvivik.core.bootstrap.subsystems.HeadDropsSubsystem;
import com.cyvivik.core.bootstrap.subsystems.HologramsSubsystem;
import com.cyvivik.core.bootstrap.subsystems.HomeSubsystem;
import com.cyvivik.core.bootstrap.subsystems.ItemsSubsystem;
import com.cyvivik.core.bootstrap.subsystems.LagControlSubsystem;
import com.cyvivik.core.bootstrap.subsystems.ListenersSubsystem;
import com.cyvivik.core.bootstrap.subsystems.LoggingSubsystem;
import com.cyvivik.core.bootstrap.subsystems.MenuFrameworkSubsystem;
import com.cyvivik.core.bootstrap.subsystems.MobHealthSubsystem;
import com.cyvivik.core.bootstrap.subsystems.ModerationSubsystem;
import com.cyvivik.core.bootstrap.subsystems.PerformanceSubsystem;
import com.cyvivik.core.bootstrap.subsystems.PlayerDataSubsystem;
import com.cyvivik.core.bootstrap.subsystems.ResourceHUDSubsystem;
import com.cyvivik.core.bootstrap.subsystems.ResourcesSubsystem;
import com.cyvivik.core.bootstrap.subsystems.ScoreboardSubsystem;
import com.cyvivik.core.bootstrap.subsystems.SleepSubsystem;
import com.cyvivik.core.bootstrap.subsystems.SpawnLimiterSubsystem;
import com.cyvivik.core.bootstrap.subsystems.SpawnSubsystem;
import com.cyvivik.core.bootstrap.subsystems.TeleportCostSubsystem;
import com.cyvivik.core.bootstrap.subsystems.TeleportTpaSubsystem;
import com.cyvivik.core.bootstrap.subsystems.TownsSubsystem;
import com.cyvivik.core.bootstrap.subsystems.UiBarsSubsystem;
import com.cyvivik.core.bootstrap.subsystems.UpdaterSubsystem;
import com.cyvivik.core.bootstrap.subsystems.WorldRulesSubsystem;
import com.cyvivik.core.commands.ClaimCommand;
import com.cyvivik.core.commands.CommandAPI;
import com.cyvivik.core.commands.CommandConfig;
import com.cyvivik.core.commands.SkillsCommand;
import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.cooldown.CooldownTask;
import com.cyvivik.core.data.CurrencyDataStore;
import com.cyvivik.core.economy.BankInterestTask;
import com.cyvivik.core.economy.BankManager;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.items.RunestoneItemManager;
import com.cyvivik.core.items.api.RunestoneItemsAPI;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.lifecycle.SubsystemManager;
import com.cyvivik.core.listeners.ListenerRegistry;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.menu.MenuAPI;
import com.cyvivik.core.menu.MenuItem;
import com.cyvivik.core.menu.MenuType;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.mobhealth.MobHealthTask;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.shop.PlayerShop;
import com.cyvivik.core.tasks.TaskRegistry;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Centralized initialization and shutdown for all Core-owned systems.
 *
 * <p>
 * This class is the single entry point for bringing all Core subsystems
 * online.
 *
 * <p>
 * Call {@link #init(RunestoneCore)} from your main plugin's onEnable().
 * <p>
 * Call {@link #shutdown()} from your main plugin's onDisable().
 */
public final class CoreBootstrap {
    /**
     * Set only after every step of init completes without throwing, and cleared at the end of a
     * shutdown that completes. init returns early while it is true, and shutdown returns early
     * while it is false, so a repeated call of either is a logged or silent no-op.
     */
    private static boolean initialized = false;
    /**
     * Switches the bank interest timer on. EconomySubsystem reads it with a default of true, so an
     * absent key still schedules the task as long as a positive period is found.
     */
    private static final String BANK_INTEREST_ENABLED_KEY = "economy.bank.interest.enabled";
    /**
     * Primary interest period in minutes. A value of zero or less, including the default 0 used
     * when the key is absent, makes EconomySubsystem consult the interval key below instead.
     */
    private static final String BANK_INTEREST_PERIOD_MINUTES_KEY = "economy.bank.interest.period_minutes";
    /**
     * Fallback period key, read only when the period key gives no positive number. If both are
     * non-positive, the interest task is not scheduled at all.
     */
    private static final String BANK_INTEREST_LEGACY_INTERVAL_MINUTES_KEY = "economy.bank.interest.interval_minutes";
    /**
     * Created fresh on each init. It receives every register call in the order written in init,
     * and it is what initAll and shutdownAll act on.
     */
    private static SubsystemManager subsystemManager;
    /**
     * Shared singletons bound to the plugin during init. The bank interest timer is scheduled
     * through taskRegistry, and shutdown clears both registries after the subsystems themselves
     * have shut down.
     */
    private static TaskRegistry taskRegistry;
    private static ListenerRegistry listenerRegistry;

    /**
     * Plugin handle stored by init and read by the nested adapters, the command bridges and the
     * creative_flat helper. None of them may run before init has stored it.
     */
    private static RunestoneCore plugin;

    // Names of subsystems that completed initialization
    private static final Set<String> initializedSubsystems = new HashSet<>();

    // Task trackers
    private static BankInterestTask bankInterestTask;
    /**
     * Scheduler ids use -1 to mean nothing is scheduled. shutdown cancels only ids that differ
     * from -1, and it puts the bank interest id back to -1 after cancelling it.
     */
    private static int bankInterestTaskId = -1;
    /**
     * Task objects are cancelled directly in shutdown when they are non-null, separately from the
     * cancellations by id.
     */
    private static MobHealthTask mobHealthTask;
    private static CooldownTask cooldownTask;
    private static int scoreboardTaskId = -1;
    private static int scoreboardProviderCleanupTaskId = -1;
    private static int scoreboardListenerCombatTaskId = -1;
    private static RunestoneItemManager itemsManager;

    /**
     * Private constructor: every member is static, so the class is used only through its static
     * methods.
     */
    private CoreBootstrap() {
        // Static accessor; no instance construction required.
    }

    /**
     * Registers the three Core models with ConfigurationSerialization. Each call has its own try,
     * so a failure for one class does not stop the others from being registered, and every failure
     * is swallowed without a log line.
     */
    private static void registerSerialization() {
        // Core-owned ConfigurationSerializable models must be registered once during
        // Core bootstrap.
        try {
            ConfigurationSerialization.registerClass(PlayerShop.class);
        } catch (Exception ignored) {
            // Already registered or API not ready.
        }
        try {
            ConfigurationSerialization.registerClass(com.cyvivik.core.shop.ShopListing.class);
        } catch (Exception ignored) {
            // Already registered or API not ready.
        }
        try {
            ConfigurationSerialization.registerClass(com.cyvivik.core.auction.AuctionItem.class);
        } catch (Exception ignored) {
            // Already registered or API not ready.
        }
    }

    /**
     * Initializes all Core subsystems. Should be called once from the main plugin.
     * Stores the plugin reference and performs one-time init tasks.
     */
    public static synchronized void init(RunestoneCore plugin) {
        // Runs the whole start-up under the class lock, so two threads cannot interleave
        // registrations. The order is fixed: serializable types, then the manager and both
        // registries, then subsystem registration, then initAll, then the world, gate and API
        // steps. An exception from the main path is logged and rethrown as a RuntimeException, and
        // initialized stays false.
        if (initialized) {
            LogUtil.warn("Attempted to initialize CoreBootstrap more than once");
            return;
        }

        // Stored before anything else, because the adapters and helpers created below read this
        // static field rather than taking the plugin as an argument.
        CoreBootstrap.plugin = plugin;
        // Logging goes through LogUtil from the first line. This message is written before
        // LoggingSubsystem is even registered.
        LogUtil.info("Starting Core subsystem initialization");

        try {
            // Register ConfigurationSerializable models before subsystem init
            registerSerialization();

            // The manager and both registries exist before any subsystem is constructed, since the
            // shared context and the bank interest scheduling depend on them.
            subsystemManager = new SubsystemManager();
            taskRegistry = TaskRegistry.getInstance();
            taskRegistry.init(plugin);
            listenerRegistry = ListenerRegistry.getInstance();
            listenerRegistry.init(plugin);

            // One context object is passed to every subsystem constructed with an argument. Those
            // constructed with no argument here do not receive it.
            BootstrapContext ctx = new BootstrapContext(plugin, listenerRegistry);

            // Subsystems reach the manager in the order of these calls: configuration and logging
            // first, listeners last. Moving a register call changes where that subsystem sits in
            // the sequence the manager is given.
            registerSubsystem(new ConfigurationSubsystem(ctx));
            registerSubsystem(new LoggingSubsystem(ctx));
            registerSubsystem(new UpdaterSubsystem(ctx));
            registerSubsystem(new PlayerDataSubsystem(ctx));
            registerSubsystem(new PerformanceSubsystem(ctx));
            // Feature toggles are read here at registration time, before initAll runs. A disabled
            // feature is never handed to the manager, so it gets neither init nor shutdown, and a
            // changed toggle takes effect only on the next init. A missing key counts as enabled.
            if (ConfigManager.getBoolean("core.performance.lag_control.enabled", true)) {
                registerSubsystem(new LagControlSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] LagControl disabled in config -> not registered");
            }
            if (ConfigManager.getBoolean("core.performance.spawn_limiter.enabled", true)) {
                registerSubsystem(new SpawnLimiterSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] SpawnLimiter disabled in config -> not registered");
            }
            if (ConfigManager.getBoolean("core.performance.afk.enabled", true)) {
                registerSubsystem(new AfkSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] AFK disabled in config -> not registered");
            }
            registerSubsystem(new DataMaintenanceSubsystem(ctx));
            registerSubsystem(new CooldownSubsystem(ctx));
            // The economy adapter is registered unconditionally. It checks economy.enabled inside
            // its own init, so a disabled economy still takes part in shutdown.
            registerSubsystem(new EconomySubsystem());
            registerSubsystem(new DailyRewardsSubsystem());
            registerSubsystem(new AttributesSubsystem(ctx));
            registerSubsystem(new CombatSubsystem(ctx));
            registerSubsystem(new MenuFrameworkSubsystem(ctx));
            // The NPC adapter is also registered unconditionally. Its init checks
            // npc.citizens.enabled and whether the Citizens plugin is present and enabled, and
            // returns quietly otherwise.
            registerSubsystem(new CitizensNpcSubsystem());
            if (CoreConfig.getBoolean("ui_bars.enabled", true)) {
                registerSubsystem(new UiBarsSubsystem());
            } else {
                LogUtil.info("[Subsystem] UiBars disabled in config -> not registered");
            }
            if (CoreConfig.getBoolean("resources.enabled", true)) {
                registerSubsystem(new ResourcesSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Resources disabled in config -> not registered");
            }
            if (CoreConfig.getBoolean("hud.resources.enabled", true)) {
                registerSubsystem(new ResourceHUDSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] HUD (resources) disabled in config -> not registered");
            }
            registerSubsystem(new MobHealthSubsystem(ctx));
            registerSubsystem(new WorldRulesSubsystem(ctx));

            // Items follow the world rules and precede the drops subsystem in registration order.
            // When items.enabled is false the item subsystem is not registered, but drops may
            // still be.
            if (CoreConfig.getBoolean("items.enabled", true)) {
                registerSubsystem(new ItemsSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Items disabled in config -> not registered");
            }
            // The drops toggle is read from droptables.yml in the data folder, not from the main
            // config. A missing file loads as an empty configuration, so the default of true
            // applies and DropsSubsystem is registered.
            File dropTablesFile = new File(plugin.getDataFolder(), "droptables.yml");
            FileConfiguration dropTablesCfg = YamlConfiguration.loadConfiguration(dropTablesFile);
            if (dropTablesCfg.getBoolean("droptables.enabled", true)) {
                registerSubsystem(new DropsSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Drops disabled in droptables.yml -> not registered");
            }
            registerSubsystem(new HeadDropsSubsystem(ctx));
            // Holograms, towns and moderation each follow the same pattern: register when the
            // CoreConfig flag is true or absent, otherwise log one line naming the skipped
            // subsystem.
            if (CoreConfig.getBoolean("holograms.enabled", true)) {
                registerSubsystem(new HologramsSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Holograms disabled in config -> not registered");
            }
            registerSubsystem(new ClaimsSubsystem(ctx));
            if (CoreConfig.getBoolean("towns.enabled", true)) {
                registerSubsystem(new TownsSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Towns disabled in config -> not registered");
            }
            if (CoreConfig.getBoolean("moderation.enabled", true)) {
                registerSubsystem(new ModerationSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Moderation disabled in config -> not registered");
            }
            // A ScoreboardConfig is built only to ask isEnabled against the current main
            // configuration. The probe is not kept once this check is done.
            com.cyvivik.core.scoreboard.ScoreboardConfig scoreboardConfigProbe = new com.cyvivik.core.scoreboard.ScoreboardConfig(
                    plugin, ConfigManager.get());
            if (scoreboardConfigProbe.isEnabled()) {
                registerSubsystem(new ScoreboardSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Scoreboard disabled in config -> not registered");
            }
            registerSubsystem(new CommandsSubsystem());
            registerSubsystem(new SleepSubsystem(ctx));
            // One combined subsystem serves both features. It is registered if either flag is on,
            // and skipped only when both auction.enabled and playershops.enabled are false.
            boolean auctionEnabledForRegistration = CoreConfig.getBoolean("auction.enabled", true);
            boolean playerShopsEnabledForRegistration = CoreConfig.getBoolean("playershops.enabled", true);
            if (auctionEnabledForRegistration || playerShopsEnabledForRegistration) {
                registerSubsystem(new AuctionAndShopSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] AuctionAndShop disabled in config -> not registered");
            }
            // The four teleport toggles are independent: costs, tpa, spawn and back can each be
            // switched off without affecting the others. Graves and homes follow later with their
            // own flags.
            if (CoreConfig.getBoolean("teleport_costs.enabled", true)) {
                registerSubsystem(new TeleportCostSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Teleport costs disabled in config -> not registered");
            }
            if (CoreConfig.getBoolean("teleport.tpa.enabled", true)) {
                registerSubsystem(new TeleportTpaSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Teleport TPA disabled in config -> not registered");
            }
            if (CoreConfig.getBoolean("teleport.spawn.enabled", true)) {
                registerSubsystem(new SpawnSubsystem());
            } else {
                LogUtil.info("[Subsystem] Teleport Spawn disabled in config -> not registered");
            }
            if (CoreConfig.getBoolean("teleport.back.enabled", true)) {
                registerSubsystem(new BackSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Teleport Back disabled in config -> not registered");
            }
            if (CoreConfig.getBoolean("graves.enabled", true)) {
                registerSubsystem(new GravesSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Graves disabled in config -> not registered");
            }
            if (CoreConfig.getBoolean("teleport.home.enabled", true)) {
                registerSubsystem(new HomeSubsystem(ctx));
            } else {
                LogUtil.info("[Subsystem] Teleport Home disabled in config -> not registered");
            }
            registerSubsystem(new ListenersSubsystem(ctx));
            // Subsystems start only here. An exception thrown out of initAll reaches the outer
            // catch and aborts the rest of init, including the world, gate and API steps.
            subsystemManager.initAll();

            // Ensure special creative_flat world exists and is configured
            try {
                // The world setup, the gate manager and the API bridge each catch Throwable on
                // their own. A failure in any of them becomes a warning and does not stop init
                // from completing.
                ensureCreativeFlatWorld();
            } catch (Throwable t) {
                LogUtil.warn("Failed to ensure creative_flat world: " + t.getMessage());
            }

            // Initialize ContextGate evaluation engine and periodic evaluator
            try {
                // The gate manager is initialized after all subsystems, so whatever it reads from
                // them during its init is already in place.
                com.cyvivik.core.gates.ContextGateManager.init(plugin);
            } catch (Throwable t) {
                LogUtil.warn("[Gates] Failed to initialize ContextGateManager: " + t.getMessage());
            }

            // Register public Core API bridge once subsystems are initialized
            if (!com.cyvivik.core.api.RunestoneCoreAPI.isAvailable()) {
                com.cyvivik.core.api.RunestoneCoreAPI.initialize(plugin);
            }

            // Set before the banner is printed. A failure while resolving the version only falls
            // back to a banner without the version and does not undo the flag.
            initialized = true;
            LogUtil.info("========================================");
            // Resolve the plugin version for the banner, falling back when metadata is
            // unavailable
            try {
                String version;
                try {
                    // The version comes from the plugin meta when it is non-blank. A blank or null
                    // value, or any throw during the lookup, goes to getVersionLegacy instead.
                    String v = (plugin != null) ? plugin.getPluginMeta().getVersion() : null;
                    version = (v != null && !v.isBlank()) ? v : getVersionLegacy(plugin);
                } catch (Throwable ignored) {
                    version = getVersionLegacy(plugin);
                }
                LogUtil.info("RunestoneCore " + version + " initialized successfully");
            } catch (Throwable t) {
                LogUtil.info("RunestoneCore initialized successfully");
            }
            LogUtil.info("========================================");
        } catch (Exception e) {
            // Wrapping in a RuntimeException hands the failure to the caller. initialized stays
            // false, so a later shutdown call returns at its first check.
            LogUtil.error("Failed to initialize Core subsystems: " + e.getMessage());
            throw new RuntimeException("CoreBootstrap initialization failed", e);
        }
    }

    /**
     * Shuts down all Core subsystems and cancels tasks. Should be called once from
     * the main plugin's onDisable().
     */
    public static synchronized void shutdown() {
        // Tears down in a fixed order under the class lock: the timers tracked by this class, then
        // the subsystems, then every listener and remaining task in the registries, then the
        // public API. The flag and the name set are cleared only if all of that finishes; an
        // exception is logged, not rethrown, and leaves initialized true.
        if (!initialized) {
            return;
        }

        LogUtil.info("Starting Core subsystem shutdown");

        // Each scoreboard-related id is cancelled through the Bukkit scheduler only when it is not
        // the -1 sentinel. Cancelling by id needs no task object.
        try {
            // Cancel tasks
            if (scoreboardListenerCombatTaskId != -1) {
                plugin.getServer().getScheduler().cancelTask(scoreboardListenerCombatTaskId);
                LogUtil.info("Cancelled ScoreboardListener combat cleanup task");
            }
            if (scoreboardProviderCleanupTaskId != -1) {
                plugin.getServer().getScheduler().cancelTask(scoreboardProviderCleanupTaskId);
                LogUtil.info("Cancelled ScoreboardProvider cleanup task");
            }
            if (scoreboardTaskId != -1) {
                plugin.getServer().getScheduler().cancelTask(scoreboardTaskId);
                LogUtil.info("Cancelled ScoreboardTask");
            }
            if (mobHealthTask != null) {
                mobHealthTask.cancel();
                LogUtil.info("Cancelled MobHealthTask");
            }
            if (cooldownTask != null) {
                cooldownTask.cancel();
                LogUtil.info("Cancelled CooldownTask");
            }
            // The bank interest id came from taskRegistry, so it is cancelled there when the
            // registry exists, with the Bukkit scheduler as fallback. Resetting it to -1 means a
            // second cancel cannot target an id the scheduler may have reused.
            if (bankInterestTaskId != -1) {
                if (taskRegistry != null) {
                    taskRegistry.cancel(bankInterestTaskId);
                } else if (plugin != null) {
                    plugin.getServer().getScheduler().cancelTask(bankInterestTaskId);
                }
                bankInterestTaskId = -1;
                LogUtil.info("Cancelled BankInterestTask");
            }

            // Only the reference is dropped here; the timer itself was already cancelled through
            // its id above.
            if (bankInterestTask != null) {
                bankInterestTask = null;
            }

            // Subsystems shut down while their listeners and registry tasks are still registered.
            // Those are removed only afterwards, in a single sweep.
            subsystemManager.shutdownAll();
            if (listenerRegistry != null) {
                listenerRegistry.unregisterAll();
            }
            if (taskRegistry != null) {
                taskRegistry.cancelAll();
            }
            // The public API is shut after everything that might still reach it during shutdown
            // has stopped.
            RunestoneCoreAPI.shutdown();
            // Clearing the flag and the name set lets init run again within the same server
            // session.
            initialized = false;
            initializedSubsystems.clear();

            LogUtil.info("All Core subsystems shut down successfully");

        } catch (Exception e) {
            LogUtil.error("Error during Core subsystem shutdown: " + e.getMessage());
        }
    }

    /**
     * Converts the meta version with String.valueOf, so a null version becomes the text null. A
     * null plugin, a null meta or any throw gives unknown.
     */
    private static String getVersionLegacy(RunestoneCore plugin) {
        try {
            return (plugin != null && plugin.getPluginMeta() != null) ? String.valueOf(plugin.getPluginMeta().getVersion()) : "unknown";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Reports whether the last init completed and no completed shutdown has cleared it since.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Thin pass-through to the current manager. It needs subsystemManager to be set, which holds
     * only inside init after the manager has been created.
     */
    private static void registerSubsystem(CoreSubsystem subsystem) {
        subsystemManager.register(subsystem);
    }

    /**
     * Dev helper to register a head drop provider from non-Core plugins.
     */
    public static boolean registerHeadProvider(org.bukkit.entity.EntityType type,
            java.util.function.BiFunction<org.bukkit.entity.LivingEntity, org.bukkit.entity.Player, org.bukkit.inventory.ItemStack> provider) {
        // Delegates to HeadDropsSubsystem's static registry and returns its result, so other
        // plugins can attach a provider per entity type. The provider takes a LivingEntity and a
        // Player and returns an ItemStack.
        return com.cyvivik.core.bootstrap.subsystems.HeadDropsSubsystem.registerProvider(type, provider);
    }

    // ===== Subsystem Adapters (private static nested) =====

    /**
     * Adapter: Wraps Economy initialization
     */
    private static class EconomySubsystem implements CoreSubsystem {
        /**
         * When economy.enabled is false, the interest fields are cleared and the method returns
         * before Economy is added to the initialized set. Otherwise currencies are loaded first.
         * The core, bank, logging, ledger, tax, exchange, treasury and pricing managers then start
         * in that order, and finally the interest timer is derived from config.
         */
        @Override
        public void init() {
            // The flag is read again here rather than at registration, which is why this adapter
            // is always registered.
            if (!CoreConfig.getBoolean("economy.enabled", true)) {
                LogUtil.info("Economy disabled; skipping registration");
                bankInterestTask = null;
                bankInterestTaskId = -1;
                return;
            }

            // Load configured currencies from economy.currencies if present
            CurrencyRegistry.loadFromConfig(ConfigManager.getSection("economy.currencies"));
            LogUtil.info("Loaded CurrencyRegistry: " + CurrencyRegistry.size() + " currencies");

            LogUtil.info("Loaded EconomyConfig: enabled=" + CoreConfig.getBoolean("economy.enabled", true));

            // All managers start after the currency registry has been filled from
            // economy.currencies. Treasury and pricing are the only two that receive the plugin.
            EconomyManager.init();
            BankManager.init();
            com.cyvivik.core.economy.logging.EconomyLogManager.init();
            com.cyvivik.core.economy.ledger.LedgerManager.init();
            com.cyvivik.core.economy.tax.TaxManager.init();
            com.cyvivik.core.economy.exchange.ExchangeManager.init();
            com.cyvivik.core.economy.treasury.TreasuryManager.init(plugin);
            com.cyvivik.core.economy.pricing.DynamicPricingManager.init(plugin);
            LogUtil.info("Loaded Economy extensions: Treasury and DynamicPricing");

            // Interest period resolution, traced. period_minutes 30 gives 30. period_minutes 0
            // with interval_minutes 15 gives 15, plus a warning naming the interval key. Both 0 or
            // absent leaves the task unscheduled, with a warning. The key actually used is kept
            // for the start-up log line.
            boolean interestEnabled = CoreConfig.getBoolean(BANK_INTEREST_ENABLED_KEY, true);
            if (!interestEnabled) {
                bankInterestTask = null;
                bankInterestTaskId = -1;
                LogUtil.info("Bank interest task disabled in configuration");
            } else {
                int periodMinutes = CoreConfig.getInt(BANK_INTEREST_PERIOD_MINUTES_KEY, 0);
                String periodSourceKey = BANK_INTEREST_PERIOD_MINUTES_KEY;

                if (periodMinutes <= 0) {
                    int legacyIntervalMinutes = CoreConfig.getInt(BANK_INTEREST_LEGACY_INTERVAL_MINUTES_KEY, 0);
                    if (legacyIntervalMinutes > 0) {
                        periodMinutes = legacyIntervalMinutes;
                        periodSourceKey = BANK_INTEREST_LEGACY_INTERVAL_MINUTES_KEY;
                        LogUtil.warn(
                                "Missing or invalid economy.bank.interest.period_minutes; using legacy economy.bank.interest.interval_minutes.");
                    }
                }

                if (periodMinutes <= 0) {
                    bankInterestTask = null;
                    bankInterestTaskId = -1;
                    LogUtil.warn(
                            "Bank interest enabled, but economy.bank.interest.period_minutes must be > 0. Task not scheduled.");
                } else {
                    // Converts minutes to server ticks at 20 ticks per second; the 60L literal
                    // makes the product a long. For example, 30 minutes gives 30 x 60 x 20 = 36000
                    // ticks. That value is both the first delay and the repeat period, so the
                    // first payout comes one full period after start-up.
                    long periodTicks = periodMinutes * 60L * 20L;
                    boolean debugEnabled = CoreConfig.getBoolean("core.debug", false);
                    // core.debug is read once here and passed to the task's constructor. Changing
                    // it later has no effect on this task.
                    bankInterestTask = new BankInterestTask(debugEnabled);
                    bankInterestTaskId = taskRegistry.runTaskTimer(bankInterestTask, periodTicks, periodTicks);
                    // A -1 result from runTaskTimer clears both task fields, so shutdown finds
                    // nothing to cancel and the failure is logged as an error.
                    if (bankInterestTaskId != -1) {
                        LogUtil.info("Bank interest task started: every " + periodMinutes + " minute(s) ("
                                + periodTicks + " ticks), source=" + periodSourceKey + ", taskId=" + bankInterestTaskId);
                    } else {
                        bankInterestTask = null;
                        bankInterestTaskId = -1;
                        LogUtil.error("Failed to start BankInterestTask");
                    }
                }
            }

            LogUtil.info("Initialized Economy subsystem");
            // Economy is recorded as initialized even when the interest timer could not be
            // scheduled.
            initializedSubsystems.add("Economy");
        }

        @Override
        public void shutdown() {
            // The outer try swallows a failure in listing online players. Treasury and pricing are
            // shut only when getInstance returns an instance. The economy log manager is always
            // shut last, even when economy was disabled at init.
            try {
                // Currency data and bank accounts are saved for each online player separately, so
                // one failure does not skip the others.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    try {
                        CurrencyDataStore.save(p);
                        BankManager.save(p.getUniqueId());
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
            if (com.cyvivik.core.economy.treasury.TreasuryManager.getInstance() != null) {
                com.cyvivik.core.economy.treasury.TreasuryManager.getInstance().shutdown();
            }
            if (com.cyvivik.core.economy.pricing.DynamicPricingManager.getInstance() != null) {
                com.cyvivik.core.economy.pricing.DynamicPricingManager.getInstance().shutdown();
            }
            com.cyvivik.core.economy.logging.EconomyLogManager.shutdown();
            LogUtil.info("Shutdown Economy subsystem");
        }

        @Override
        public String getName() {
            return "Economy";
        }
    }

    /**
     * Adapter: Wraps Citizens NPC dialogue subsystem initialization.
     */
    private static class CitizensNpcSubsystem implements CoreSubsystem {
        /**
         * Set only after both click handlers are registered. shutdown uses it solely to decide
         * whether to log.
         */
        private boolean hooked = false;

        @Override
        public void init() {
            // Hooks Citizens click events without compiling against its API: the event classes are
            // looked up by name and registered with an empty Listener and a lambda executor. The
            // final true argument tells Bukkit to skip cancelled events. A missing class ends in
            // the ClassNotFoundException branch, any other failure logs a warning, and in both
            // cases hooked stays false.
            try {
                // Respect config toggle
                boolean enabled = CoreConfig.getBoolean("npc.citizens.enabled", true);
                if (!enabled) {
                    LogUtil.info("Citizens NPC subsystem disabled by config");
                    return;
                }

                // Guards against running before init has stored the plugin field.
                if (plugin == null || plugin.getServer() == null) {
                    return;
                }
                // The plugin must be both present and enabled. A Citizens plugin that is installed
                // but disabled leaves the dialogue menus unavailable.
                org.bukkit.plugin.Plugin citizens = plugin.getServer().getPluginManager().getPlugin("Citizens");
                if (citizens == null || !citizens.isEnabled()) {
                    LogUtil.info("Citizens not present; NPC dialogue subsystem not initialized");
                    return;
                }

                // Use reflection to avoid hard dependency on Citizens API if absent
                Class<?> rightClickCls = Class.forName("net.citizensnpcs.api.event.NPCRightClickEvent");
                Class<?> leftClickCls = Class.forName("net.citizensnpcs.api.event.NPCLeftClickEvent");
                // An empty Listener is enough because the executors below do the work. Bukkit only
                // needs a Listener instance to own each registration.
                Listener l = new Listener() {
                };

                org.bukkit.plugin.PluginManager pm = plugin.getServer().getPluginManager();
                Class<? extends Event> rightClickEvent = rightClickCls.asSubclass(Event.class);
                // Right clicks are handled at NORMAL priority and left clicks at MONITOR. Every
                // throw from the handler is swallowed inside the executor, so a failing NPC event
                // does not propagate to the event call.
                pm.registerEvent(rightClickEvent, l, EventPriority.NORMAL,
                        (listener, event) -> {
                            try {
                                handleCitizenClick(event, false);
                            } catch (Throwable ignored) {
                            }
                        }, plugin, true);

                Class<? extends Event> leftClickEvent = leftClickCls.asSubclass(Event.class);
                pm.registerEvent(leftClickEvent, l, EventPriority.MONITOR,
                        (listener, event) -> {
                            try {
                                handleCitizenClick(event, true);
                            } catch (Throwable ignored) {
                            }
                        }, plugin, true);
                // hooked is set after both registrations succeed. If the second registration
                // throws, the first stays registered while hooked remains false.
                hooked = true;
                LogUtil.info("Initialized Citizens NPC subsystem (hooks registered)");
                initializedSubsystems.add("CitizensNPC");
            } catch (ClassNotFoundException cnf) {
                LogUtil.info("Citizens API not found on classpath; NPC subsystem skipped");
            } catch (Throwable t) {
                LogUtil.warn("Failed to initialize Citizens NPC subsystem: " + t.getMessage());
            }
        }

        @Override
        public void shutdown() {
            if (hooked) {
                LogUtil.info("Shutdown Citizens NPC subsystem");
            }
        }

        @Override
        public String getName() {
            return "CitizensNPC";
        }

        /**
         * Reads getNPC, getClicker and getId by reflection, and ignores the click unless the
         * clicker is a Player. The int cast unboxes the Integer that invoke returns. A right click
         * always opens the dialogue menu; a left click opens it only for holders of
         * runestonecore.npc.admin.
         */
        private void handleCitizenClick(Object citizensEvent, boolean leftClick) throws Exception {
            if (citizensEvent == null)
                return;
            Object npc = citizensEvent.getClass().getMethod("getNPC").invoke(citizensEvent);
            Object clicker = citizensEvent.getClass().getMethod("getClicker").invoke(citizensEvent);
            if (!(clicker instanceof Player))
                return;
            Player player = (Player) clicker;

            // Resolve npc id for bindings lookup
            int npcId = (int) npc.getClass().getMethod("getId").invoke(npc);

            if (!leftClick) {
                // Right-click: open the dialogue menu
                openDialogueMenu(player, npcId, npc);
            } else {
                // Left-click behavior: allow admins to open dialogue; otherwise no-op
                if (player.hasPermission("runestonecore.npc.admin")) {
                    openDialogueMenu(player, npcId, npc);
                }
            }
        }

        /**
         * Per-player paging position: which dialogue key and UI state the stored index belongs to,
         * plus the page count at the time it was stored. openDialogueMenu reuses the index only
         * when both the key and the state still match.
         */
        private static final class PageCtx {
            final String dialogueKey;
            final String uiState; // offer | active | ready_to_turn_in | completed | custom
            int index;
            int total;

            PageCtx(String d, String s, int i, int t) {
                this.dialogueKey = d;
                this.uiState = s;
                this.index = i;
                this.total = t;
            }
        }

        /**
         * Static concurrent map from player UUID to the last paging context. It is read on every
         * render and replaced on every open and every paging, accept or turn-in click, so it is
         * shared across all NPCs a player talks to.
         */
        private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, PageCtx> PAGE_CTX = new java.util.concurrent.ConcurrentHashMap<>();

        /** Opens a GUI showing NPC dialogue and quests. */
        @SuppressWarnings("unused")
        private void openDialogueMenu(Player player, int npcId, Object npc) {
            // Builds and opens the dialogue menu for one player and one NPC. It resolves the
            // binding, dialogue and quest keys, normalizes the stored quest state, may advance the
            // quest, picks a page, lays out panels and buttons by slot, and calls
            // MenuAPI.createMenu. Button handlers change state and then call this method again to
            // redraw. Any throw is logged as a warning and no menu opens.
            try {
                // Resolve bound dialogue/quest from config
                String base = "npc.bindings." + npcId;
                FileConfiguration cfg = ConfigManager.get();
                // Every NPC needs a section at npc.bindings.<id>; for NPC 12 that is
                // npc.bindings.12. Without it the method returns before any Citizens metadata is
                // consulted, so metadata alone cannot open a menu.
                boolean hasCfgSection = (cfg != null) && cfg.isConfigurationSection(base);
                // NPCs without a binding section in config get no dialogue menu
                if (!hasCfgSection) {
                    return;
                }

                NpcLightMeta metaForGate = null;

                // Key resolution order: values under npc.bindings.<id>, then
                // npc.binding_defaults.<binding> for a blank dialogue or quest, then non-blank
                // Citizens metadata, then defaults again. For example, binding smith with no
                // dialogue takes npc.binding_defaults.smith.dialogue, and a dialogue set in the
                // NPC metadata would then replace it.
                String binding = hasCfgSection ? cfg.getString(base + ".binding", "") : "";
                String dialogueKey = hasCfgSection ? cfg.getString(base + ".dialogue", "") : "";
                String questKey = hasCfgSection ? cfg.getString(base + ".quest", "") : "";
                if ((dialogueKey == null || dialogueKey.isBlank()) && binding != null && !binding.isBlank()
                        && cfg != null) {
                    dialogueKey = cfg.getString("npc.binding_defaults." + binding + ".dialogue", "");
                }
                if ((questKey == null || questKey.isBlank()) && binding != null && !binding.isBlank() && cfg != null) {
                    questKey = cfg.getString("npc.binding_defaults." + binding + ".quest", "");
                }

                // Override with Citizens NPC metadata. If present, it wins over YAML.
                try {
                    // Metadata values win only when non-blank. The second round of defaults runs
                    // only when metadata was found, and it uses whichever binding is current after
                    // the override.
                    NpcLightMeta meta = (metaForGate != null) ? metaForGate : resolveNpcLightMeta(npc);
                    if (meta != null) {
                        if (meta.binding != null && !meta.binding.isBlank())
                            binding = meta.binding;
                        if (meta.dialogue != null && !meta.dialogue.isBlank())
                            dialogueKey = meta.dialogue;
                        if (meta.quest != null && !meta.quest.isBlank())
                            questKey = meta.quest;

                        // If dialogue missing from meta/YAML but binding has a default dialogue, fill
                        // it in.
                        if ((dialogueKey == null || dialogueKey.isBlank()) && binding != null && !binding.isBlank()
                                && cfg != null) {
                            dialogueKey = cfg.getString("npc.binding_defaults." + binding + ".dialogue", "");
                        }
                        if ((questKey == null || questKey.isBlank()) && binding != null && !binding.isBlank()
                                && cfg != null) {
                            questKey = cfg.getString("npc.binding_defaults." + binding + ".quest", "");
                        }
                    }
                } catch (Throwable ignored) {
                }

                // Debug warnings (admins only): inform when dialogue key is missing or quest is
                // unknown
                try {
                    // Configuration hints go only to players with runestonecore.npc.admin. They
                    // report a blank dialogue key, or a quest key with neither a section nor a
                    // title under npc.quests.
                    if (player.hasPermission("runestonecore.npc.admin")) {
                        if (dialogueKey == null || dialogueKey.isBlank()) {
                            Messages.sendInfo(player,
                                    "<yellow>[NPC]</yellow> Dialogue key missing. Set <gray>npc.bindings." + npcId
                                            + ".dialogue</gray> or provide defaults for '<white>" + binding
                                            + "</white>'");
                        }
                        if (cfg != null && questKey != null && !questKey.isBlank()) {
                            boolean qExists = cfg.isConfigurationSection("npc.quests." + questKey)
                                    || cfg.get("npc.quests." + questKey + ".title") != null;
                            if (!qExists) {
                                Messages.sendInfo(player,
                                        "<yellow>[NPC]</yellow> Quest key '<white>" + questKey
                                                + "</white>' not found under <gray>npc.quests." + questKey + "</gray>");
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }

                // Load dialogue info
                String npcName;
                // The name falls back to NPC when the reflective getName fails. Only after that
                // can a dialogue-level npc_name replace it.
                try {
                    Object name = npc.getClass().getMethod("getName").invoke(npc);
                    npcName = String.valueOf(name);
                } catch (Throwable ignored) {
                    npcName = "NPC";
                }

                // Respect dialogue-specific NPC name override if present
                String overrideName = (dialogueKey != null && !dialogueKey.isBlank())
                        ? cfg.getString("npc.dialogues." + dialogueKey + ".npc_name")
                        : null;
                if (overrideName != null && !overrideName.isBlank()) {
                    npcName = overrideName;
                }

                // Define everything the click closures need up front
                final java.util.UUID pid = player.getUniqueId();
                CorePlayer cp = PlayerDataManager.get(pid);
                String stateKey = (questKey != null && !questKey.isBlank()) ? ("quest." + questKey + ".state") : null;
                // With no quest key, the state is treated as AVAILABLE and nothing is read from or
                // written to the preferences.
                String questState = (stateKey != null) ? normalizeQuestState(cp, stateKey) : "AVAILABLE";

                // Quest progress from open-state and state transitions
                // If this quest is INTERACT_NPC targeted at this NPC/binding, mark READY on
                // open.
                if (questKey != null && !questKey.isBlank() && stateKey != null
                        && ("ACTIVE".equalsIgnoreCase(questState))) {
                    try {
                        String qType = cfg.getString("npc.quests." + questKey + ".type", "");
                        String qTarget = cfg.getString("npc.quests." + questKey + ".target", "");
                        // Only an ACTIVE quest can be completed by opening the menu. Traced for
                        // NPC 12 with binding smith: npc:12 matches by id, binding:Smith matches
                        // the binding ignoring case, a bare 12 matches by id, and a bare smith
                        // fails the integer parse and matches by binding. A match stores progress
                        // equal to the amount, which is at least 1, and the state
                        // READY_TO_TURN_IN.
                        int req = Math.max(1, cfg.getInt("npc.quests." + questKey + ".amount", 1));
                        if (qType != null && qTarget != null && qType.equalsIgnoreCase("INTERACT_NPC")) {
                            boolean match = false;
                            String t = qTarget.trim();
                            if (!t.isEmpty()) {
                                String lower = t.toLowerCase(java.util.Locale.ROOT);
                                if (lower.startsWith("npc:")) {
                                    try {
                                        int want = Integer.parseInt(t.substring(t.indexOf(':') + 1).trim());
                                        match = (want == npcId);
                                    } catch (Exception ignored) {
                                    }
                                } else if (lower.startsWith("binding:")) {
                                    String want = t.substring(t.indexOf(':') + 1).trim();
                                    if (binding != null)
                                        match = binding.equalsIgnoreCase(want);
                                } else {
                                    try {
                                        int want = Integer.parseInt(t);
                                        match = (want == npcId);
                                    } catch (NumberFormatException ignored) {
                                        if (binding != null)
                                            match = binding.equalsIgnoreCase(t);
                                    }
                                }
                            }
                            if (match) {
                                // Preference writes are made under the CorePlayer's lock, as
                                // everywhere else in this class, and are followed by markDirty for
                                // the player.
                                synchronized (cp) {
                                    cp.getPreferences().put("quest." + questKey + ".progress", Integer.toString(req));
                                    cp.getPreferences().put(stateKey, "READY_TO_TURN_IN");
                                }
                                PlayerDataManager.markDirty(pid);
                                questState = "READY_TO_TURN_IN";
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // Reconcile/compute progress for generic quest types and persist canonical
                // state if changed
                Progress prog = null;
                // Progress is recomputed on every render. prog stays null without a quest. When
                // stateChanged is true, the new state is used for the rest of this render.
                if (questKey != null && !questKey.isBlank()) {
                    prog = computeAndUpdateProgress(player, cp, questKey, stateKey, questState, cfg);
                    if (prog != null && prog.stateChanged) {
                        questState = prog.canonicalState; // reflect transition in this frame
                        PlayerDataManager.markDirty(pid);
                    }
                }

                // Map to UI state (offer | active | ready_to_turn_in | completed)
                String uiState = mapUiState(questState);
                String yamlTitle = (dialogueKey != null && !dialogueKey.isBlank())
                        ? cfg.getString("npc.dialogues." + dialogueKey + ".title")
                        : null;
                // Only the defaults title has {npc} replaced with the name; a per-dialogue title
                // is used as written. The built-in fallback is the name in gold followed by a gray
                // speaks....
                String title;
                if (yamlTitle != null && !yamlTitle.isBlank()) {
                    title = yamlTitle;
                } else {
                    String defTitle = cfg.getString("npc.gui.defaults.title");
                    title = (defTitle != null && !defTitle.isBlank()) ? defTitle.replace("{npc}", npcName)
                            : ("<gold>" + npcName + "</gold> <gray>speaks...</gray>");
                }

                // Decide pagination (optional per dialogue state): lines can be split into
                // multiple pages
                PageCtx ctx = PAGE_CTX.get(player.getUniqueId());
                int pageIndex = 0;
                if (ctx != null && ctx.dialogueKey.equalsIgnoreCase(String.valueOf(dialogueKey))
                        && ctx.uiState.equalsIgnoreCase(uiState)) {
                    pageIndex = Math.max(0, ctx.index);
                }
                // A count of zero or less is raised to 1, so there is always at least one page to
                // show.
                int pageCount = getPageCount(cfg, dialogueKey, uiState);
                if (pageCount <= 0)
                    pageCount = 1;
                if (pageIndex >= pageCount)
                    pageIndex = pageCount - 1;
                PAGE_CTX.put(player.getUniqueId(),
                        new PageCtx(String.valueOf(dialogueKey), uiState, pageIndex, pageCount));

                // visuals always holds exactly one item, the conversation panel, so get(0) is the
                // panel placed in the dialogue slot.
                java.util.List<ItemStack> visuals = buildDialogueVisuals(npcName, dialogueKey, questKey, questState,
                        cfg, base, uiState, pageIndex, prog);
                java.util.List<MenuItem> items = new java.util.ArrayList<>();
                // Non-interactive panel shown in center
                items.add(MenuAPI.createCustomItem(" ", Material.PAPER, " ", visuals.get(0), p -> true));

                MenuItem accept = null;
                MenuItem close = null;

                String questKeyF = questKey;
                String dialogueKeyF = dialogueKey;
                int lastIndex = pageCount - 1;
                // Primary action
                if ("offer".equalsIgnoreCase(uiState)) {
                    String acceptLabel = resolveLabel(cfg, dialogueKey, "accept", "<green>Accept</green>");
                    Material acceptMat = resolveButtonMaterial(cfg, dialogueKey, "accept", Material.LIME_CONCRETE);
                    accept = MenuAPI.createCustomItem(
                            // label
                            acceptLabel,
                            // material
                            acceptMat,
                            // click text (plain)
                            stripTags(acceptLabel),
                            // ItemStack displayed
                            makeButton(acceptMat, acceptLabel, java.util.List.of("Click to accept")),
                            // handler
                            p -> {
                                if (stateKey != null) {
                                    synchronized (cp) {
                                        cp.getPreferences().put(stateKey, "ACTIVE");
                                    }
                                    com.cyvivik.core.player.PlayerDataManager.markDirty(pid);
                                }
                                PAGE_CTX.put(player.getUniqueId(), new PageCtx(String.valueOf(dialogueKeyF), "active",
                                        0, getPageCount(cfg, dialogueKeyF, "active")));
                                openDialogueMenu(player, npcId, npc);
                                return true;
                            });
                    items.add(accept);
                } else if ("ready_to_turn_in".equalsIgnoreCase(uiState)) {
                    String turnInLabel = resolveLabel(cfg, dialogueKey, "turn_in", "<yellow>Turn In</yellow>");
                    Material turnInMat = resolveButtonMaterial(cfg, dialogueKey, "turnin", Material.GOLD_BLOCK);
                    accept = MenuAPI.createCustomItem(
                            // label
                            turnInLabel,
                            // material
                            turnInMat,
                            // click text
                            stripTags(turnInLabel),
                            // displayed item
                            makeButton(turnInMat, turnInLabel, java.util.List.of("Receive rewards")),
                            // handler
                            p -> {
                                // Grant rewards once on turn-in
                                boolean ok = grantTurnInRewards(player, questKeyF);
                                if (ok && stateKey != null) {
                                    synchronized (cp) {
                                        cp.getPreferences().put(stateKey, "COMPLETED");
                                        cp.addQuestTag("quest." + questKeyF + ".completed");
                                    }
                                    com.cyvivik.core.player.PlayerDataManager.markDirty(pid);
                                    PAGE_CTX.put(player.getUniqueId(), new PageCtx(String.valueOf(dialogueKeyF),
                                            "completed", 0, getPageCount(cfg, dialogueKeyF, "completed")));
                                    openDialogueMenu(player, npcId, npc);
                                    return true;
                                }
                                // If failed to grant, keep state and simply close
                                MenuAPI.closeMenu(pid);
                                return true;
                            });
                    items.add(accept);
                }

                // Optional Decline button
                MenuItem decline = null;
                // Resolve decline visibility per state: offer (default true), active/READY
                // (default false)
                boolean showDecline;
                if ("offer".equalsIgnoreCase(uiState)) {
                    showDecline = cfg.getBoolean("npc.dialogues." + dialogueKey + ".states.offer.show_decline",
                            true);
                } else if ("active".equalsIgnoreCase(uiState)) {
                    showDecline = cfg.getBoolean("npc.dialogues." + dialogueKey + ".states.active.show_decline",
                            false);
                } else if ("ready_to_turn_in".equalsIgnoreCase(uiState)) {
                    showDecline = cfg.getBoolean(
                            "npc.dialogues." + dialogueKey + ".states.ready_to_turn_in.show_decline", false);
                } else if ("completed".equalsIgnoreCase(uiState)) {
                    showDecline = cfg.getBoolean("npc.dialogues." + dialogueKey + ".states.completed.show_decline",
                            false);
                } else {
                    showDecline = false;
                }
                if (showDecline) {
                    String declineLabel = resolveLabel(cfg, dialogueKey, "decline", "<red>Decline</red>");
                    Material declineMat = resolveButtonMaterial(cfg, dialogueKey, "decline", Material.RED_CONCRETE);
                    decline = MenuAPI.createCustomItem(
                            // label
                            declineLabel,
                            // material
                            declineMat,
                            // click text
                            stripTags(declineLabel),
                            // displayed item
                            makeButton(declineMat, declineLabel, java.util.List.of("Close without accepting")),
                            // handler
                            p -> {
                                MenuAPI.closeMenu(pid);
                                return true;
                            });
                    items.add(decline);
                }
                String closeLabel = resolveLabel(cfg, dialogueKey, "close", "<gray>Close</gray>");
                Material closeMat = resolveButtonMaterial(cfg, dialogueKey, "close", Material.BARRIER);
                close = MenuAPI.createCustomItem(
                        // label
                        closeLabel,
                        // material
                        closeMat,
                        // click text
                        stripTags(closeLabel),
                        // displayed item
                        makeButton(closeMat, closeLabel, java.util.List.of("Close this window")),
                        // handler
                        p -> {
                            MenuAPI.closeMenu(pid);
                            return true;
                        });
                items.add(close);

                // Add Next/Back paging buttons if multiple pages
                if (pageCount > 1) {
                    if (pageIndex > 0) {
                        String backLabel = resolveLabel(cfg, dialogueKey, "back", "<gray><< Back</gray>");
                        Material backMat = resolveButtonMaterial(cfg, dialogueKey, "back", Material.ARROW);
                        int prevIndex = pageIndex - 1;
                        items.add(MenuAPI.createCustomItem(
                                backLabel,
                                backMat,
                                stripTags(backLabel),
                                makeButton(backMat, backLabel, java.util.List.of("Previous page")),
                                p -> {
                                    PAGE_CTX.put(player.getUniqueId(), new PageCtx(String.valueOf(dialogueKeyF),
                                            uiState, prevIndex, getPageCount(cfg, dialogueKeyF, uiState)));
                                    openDialogueMenu(player, npcId, npc);
                                    return true;
                                }));
                    }
                    if (pageIndex < lastIndex) {
                        String nextLabel = resolveLabel(cfg, dialogueKey, "next", "<gray>Next >></gray>");
                        Material nextMat = resolveButtonMaterial(cfg, dialogueKey, "next", Material.ARROW);
                        int nextIndex = pageIndex + 1;
                        items.add(MenuAPI.createCustomItem(
                                nextLabel,
                                nextMat,
                                stripTags(nextLabel),
                                makeButton(nextMat, nextLabel, java.util.List.of("Next page")),
                                p -> {
                                    PAGE_CTX.put(player.getUniqueId(), new PageCtx(String.valueOf(dialogueKeyF),
                                            uiState, nextIndex, getPageCount(cfg, dialogueKeyF, uiState)));
                                    openDialogueMenu(player, npcId, npc);
                                    return true;
                                }));
                    }
                }

                // Build slotted layout
                java.util.List<MenuItem> slotted = new java.util.ArrayList<>();
                boolean[] used = new boolean[54];

                // NPC head icon (slot 10 by default)
                int npcIconSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.npc_icon", 10);
                used[Math.max(0, Math.min(53, npcIconSlot))] = true;
                ItemStack head = buildNpcHead(cfg, dialogueKey, npcName);
                // Display-only entries use a handler that returns true and does nothing else. The
                // prebuilt ItemStack and the target slot are the last two constructor arguments.
                slotted.add(new MenuItem(null, stripTags(npcName), Material.PLAYER_HEAD, " ", p -> true, null, null,
                        head, false, npcIconSlot));

                // Dialogue panel (center)
                int dialogueSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.dialogue", 13);
                used[Math.max(0, Math.min(53, dialogueSlot))] = true;
                slotted.add(new MenuItem(null, " ", Material.WRITABLE_BOOK, " ", p -> true, null, null, visuals.get(0),
                        false, dialogueSlot));

                // Objective card
                int objectiveSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.objective", 31);
                used[Math.max(0, Math.min(53, objectiveSlot))] = true;
                // The objective and rewards cards are null when no quest is bound, or, for
                // rewards, when no reward lines exist. Those slots are simply left empty.
                ItemStack objectiveItem = buildObjectiveItem(cfg, dialogueKey, questKey, questState, prog);
                if (objectiveItem != null) {
                    slotted.add(new MenuItem(null, "Objective", objectiveItem.getType(), " ", p -> true, null, null,
                            objectiveItem, false, objectiveSlot));
                }

                // Rewards card
                int rewardsSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.rewards", 33);
                used[Math.max(0, Math.min(53, rewardsSlot))] = true;
                ItemStack rewardsItem = buildRewardsItem(cfg, dialogueKey, questKey);
                if (rewardsItem != null) {
                    slotted.add(new MenuItem(null, "Rewards", rewardsItem.getType(), " ", p -> true, null, null,
                            rewardsItem, false, rewardsSlot));
                }

                // Resolve remaining control slots (bottom row by default)
                int backSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.back", 45);
                int declineSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.decline", 46);
                int acceptSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.accept", 49);
                // Turn-in defaults to whatever slot accept resolved to, since only one of the two
                // buttons is shown in any one state.
                int turninSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.turnin", acceptSlot);
                int nextSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.next", 53);
                int closeSlot = resolveSlot(cfg, dialogueKey, "npc.gui.layout.close", 50);
                used[closeSlot] = true;
                used[nextSlot] = true;
                used[turninSlot] = true;
                used[acceptSlot] = true;
                used[declineSlot] = true;
                used[backSlot] = true;

                // Back button
                if (pageCount > 1 && pageIndex > 0) {
                    String backLabel2 = resolveLabel(cfg, dialogueKey, "back", "<gray><< Back</gray>");
                    Material backMat2 = resolveButtonMaterial(cfg, dialogueKey, "back", Material.ARROW);
                    int prevIndex = pageIndex - 1;
                    slotted.add(new MenuItem(null, backLabel2, backMat2, stripTags(backLabel2), pp -> {
                        PAGE_CTX.put(player.getUniqueId(), new PageCtx(String.valueOf(dialogueKeyF), uiState,
                                prevIndex, getPageCount(cfg, dialogueKeyF, uiState)));
                        openDialogueMenu(player, npcId, npc);
                        return true;
                    }, null, null, null, false, backSlot));
                }

                // Decline button
                boolean showDeclineBottom;
                // Decline visibility per state: the dialogue's states.<state>.show_decline wins,
                // then npc.gui.defaults.states.<state>.show_decline, then true for offer and false
                // for every other state. Its handler only closes the menu, so declining leaves the
                // stored quest state unchanged.
                if ("offer".equalsIgnoreCase(uiState)) {
                    showDeclineBottom = cfg.getBoolean("npc.dialogues." + dialogueKey + ".states.offer.show_decline",
                            cfg.getBoolean("npc.gui.defaults.states.offer.show_decline", true));
                } else if ("active".equalsIgnoreCase(uiState)) {
                    showDeclineBottom = cfg.getBoolean("npc.dialogues." + dialogueKey + ".states.active.show_decline",
                            cfg.getBoolean("npc.gui.defaults.states.active.show_decline", false));
                } else if ("ready_to_turn_in".equalsIgnoreCase(uiState)) {
                    showDeclineBottom = cfg.getBoolean(
                            "npc.dialogues." + dialogueKey + ".states.ready_to_turn_in.show_decline",
                            cfg.getBoolean("npc.gui.defaults.states.ready_to_turn_in.show_decline", false));
                } else if ("completed".equalsIgnoreCase(uiState)) {
                    showDeclineBottom = cfg.getBoolean(
                            "npc.dialogues." + dialogueKey + ".states.completed.show_decline",
                            cfg.getBoolean("npc.gui.defaults.states.completed.show_decline", false));
                } else {
                    showDeclineBottom = false;
                }
                if (showDeclineBottom) {
                    String declineLabel2 = resolveLabel(cfg, dialogueKey, "decline", "<red>Decline</red>");
                    Material declineMat2 = resolveButtonMaterial(cfg, dialogueKey, "decline", Material.RED_CONCRETE);
                    slotted.add(new MenuItem(null, declineLabel2, declineMat2, stripTags(declineLabel2), pp -> {
                        MenuAPI.closeMenu(pid);
                        return true;
                    }, null, null, null, false, declineSlot));
                }

                // Accept/Turn In button
                if ("offer".equalsIgnoreCase(uiState)) {
                    String acceptLabel2 = resolveLabel(cfg, dialogueKey, "accept", "<green>Accept</green>");
                    Material acceptMat2 = resolveButtonMaterial(cfg, dialogueKey, "accept", Material.LIME_CONCRETE);
                    slotted.add(new MenuItem(null, acceptLabel2, acceptMat2, stripTags(acceptLabel2), pp -> {
                        if (stateKey != null) {
                            synchronized (cp) {
                                cp.getPreferences().put(stateKey, "ACTIVE");
                            }
                            com.cyvivik.core.player.PlayerDataManager.markDirty(pid);
                        }
                        PAGE_CTX.put(player.getUniqueId(), new PageCtx(String.valueOf(dialogueKeyF), "active", 0,
                                getPageCount(cfg, dialogueKeyF, "active")));
                        openDialogueMenu(player, npcId, npc);
                        return true;
                    }, null, null, null, false, acceptSlot));
                } else if ("ready_to_turn_in".equalsIgnoreCase(uiState)) {
                    // The turn-in button uses the label key turn_in and the material key turnin.
                    // Rewards are granted first, and only a true result sets COMPLETED and adds
                    // the quest.<key>.completed tag. On false the menu closes and the state stays
                    // READY_TO_TURN_IN, so the player can try again.
                    String turnInLabel2 = resolveLabel(cfg, dialogueKey, "turn_in", "<yellow>Turn In</yellow>");
                    Material turnInMat2 = resolveButtonMaterial(cfg, dialogueKey, "turnin", Material.GOLD_BLOCK);
                    slotted.add(new MenuItem(null, turnInLabel2, turnInMat2, stripTags(turnInLabel2), pp -> {
                        boolean ok = grantTurnInRewards(player, questKeyF);
                        if (ok && stateKey != null) {
                            synchronized (cp) {
                                cp.getPreferences().put(stateKey, "COMPLETED");
                                cp.addQuestTag("quest." + questKeyF + ".completed");
                            }
                            com.cyvivik.core.player.PlayerDataManager.markDirty(pid);
                            PAGE_CTX.put(player.getUniqueId(), new PageCtx(String.valueOf(dialogueKeyF), "completed",
                                    0, getPageCount(cfg, dialogueKeyF, "completed")));
                            openDialogueMenu(player, npcId, npc);
                            return true;
                        }
                        MenuAPI.closeMenu(pid);
                        return true;
                    }, null, null, null, false, turninSlot));
                }

                // Next button
                if (pageCount > 1 && pageIndex < lastIndex) {
                    String nextLabel2 = resolveLabel(cfg, dialogueKey, "next", "<gray>Next >></gray>");
                    Material nextMat2 = resolveButtonMaterial(cfg, dialogueKey, "next", Material.ARROW);
                    int nextIndex2 = pageIndex + 1;
                    // Next mirrors back and is shown only before the last page. The captured
                    // uiState keeps the player on the same state's pages while paging.
                    slotted.add(new MenuItem(null, nextLabel2, nextMat2, stripTags(nextLabel2), pp -> {
                        PAGE_CTX.put(player.getUniqueId(), new PageCtx(String.valueOf(dialogueKeyF), uiState,
                                nextIndex2, getPageCount(cfg, dialogueKeyF, uiState)));
                        openDialogueMenu(player, npcId, npc);
                        return true;
                    }, null, null, null, false, nextSlot));
                }

                // Close button
                String closeLabel2 = resolveLabel(cfg, dialogueKey, "close", "<gray>Close</gray>");
                Material closeMat2 = resolveButtonMaterial(cfg, dialogueKey, "close", Material.BARRIER);
                // Close is added in every state, and it only closes the player's menu through
                // MenuAPI.
                slotted.add(new MenuItem(null, closeLabel2, closeMat2, stripTags(closeLabel2), pp -> {
                    MenuAPI.closeMenu(pid);
                    return true;
                }, null, null, null, false, closeSlot));
                // The menu opens as MenuType.PLAYER_MAIN with the slotted entries. The title may
                // contain tag markup.
                MenuAPI.createMenu(pid, MenuType.PLAYER_MAIN, title, slotted.toArray(new MenuItem[0]));
            } catch (Throwable t) {
                LogUtil.warn("Failed to open NPC dialogue menu: " + t.getMessage());
            }
        }

        // ===== Citizens NPC Meta Resolver =====
        /**
         * Lightweight container for NPC-level runtime metadata sourced from Citizens.
         * These values are optional and fall back to YAML config when absent.
         */
        private static final class NpcLightMeta {
            /**
             * Each field stays null until a source supplies a value. The resolver returns null
             * instead of an object when no source supplied any.
             */
            String binding;
            String dialogue;
            String quest;
            Boolean questGiver;
        }

        /**
         * Attempts to read NPC-specific dialogue metadata from Citizens without hard
         * compile-time deps.
         * Preferred path: NPC traits exposing getDialogueKey(), getQuestKey(),
         * isQuestGiver(),
         * getBindingKey(). Secondary path: NPC data store with keys runestone.binding,
         * runestone.dialogue, runestone.quest, runestone.quest_giver.
         */
        private static NpcLightMeta resolveNpcLightMeta(Object npc) {
            // Works in two reflective passes. First, the traits from getTraits are scanned in
            // order: getters are tried, then declared fields with the listed names, and the scan
            // stops at the first trait that yields anything. Second, if the NPC has a no-argument
            // data method, its store overrides those values with any non-blank entry.
            if (npc == null)
                return null;
            NpcLightMeta out = new NpcLightMeta();

            // 1) Try traits: npc.getTraits() -> Iterable<?>; inspect for methods by
            // reflection
            try {
                java.lang.reflect.Method getTraits = null;
                // getTraits is found by scanning public methods for that name with no parameters,
                // so an NPC class without it simply skips the trait pass.
                for (java.lang.reflect.Method m : npc.getClass().getMethods()) {
                    if (m.getName().equals("getTraits") && m.getParameterCount() == 0) {
                        getTraits = m;
                        break;
                    }
                }
                if (getTraits != null) {
                    Object traitsObj = getTraits.invoke(npc);
                    if (traitsObj instanceof Iterable<?>) {
                        Iterable<?> it = (Iterable<?>) traitsObj;
                        for (Object trait : it) {
                            if (trait == null)
                                continue;
                            Class<?> tc = trait.getClass();
                            // Prefer getters
                            String b = tryGetString(trait, tc, "getBindingKey");
                            if (isNonEmpty(b))
                                out.binding = b;
                            String d = tryGetString(trait, tc, "getDialogueKey");
                            if (isNonEmpty(d))
                                out.dialogue = d;
                            String q = tryGetString(trait, tc, "getQuestKey");
                            if (isNonEmpty(q))
                                out.quest = q;
                            // isQuestGiver is tried first, with getQuestGiver as a second name for
                            // the same flag.
                            Boolean g = tryGetBoolean(trait, tc, "isQuestGiver");
                            if (g == null)
                                g = tryGetBoolean(trait, tc, "getQuestGiver");
                            if (g != null)
                                out.questGiver = g;
                            // Field fallbacks by common names
                            if (!isNonEmpty(out.binding))
                                out.binding = tryGetStringField(trait, tc, "binding");
                            // The field fallbacks see only fields declared directly on the trait's
                            // runtime class, since getDeclaredField does not search superclasses.
                            // setAccessible lets private fields be read.
                            if (!isNonEmpty(out.binding))
                                out.binding = tryGetStringField(trait, tc, "bindingKey");
                            if (!isNonEmpty(out.dialogue))
                                out.dialogue = tryGetStringField(trait, tc, "dialogue");
                            if (!isNonEmpty(out.dialogue))
                                out.dialogue = tryGetStringField(trait, tc, "dialogueKey");
                            if (!isNonEmpty(out.quest))
                                out.quest = tryGetStringField(trait, tc, "quest");
                            if (!isNonEmpty(out.quest))
                                out.quest = tryGetStringField(trait, tc, "questKey");
                            if (out.questGiver == null)
                                out.questGiver = tryGetBooleanField(trait, tc, "questGiver");
                            if (out.questGiver == null)
                                out.questGiver = tryGetBooleanField(trait, tc, "quest_giver");

                            // Stop scanning at the first trait that provided any value.
                            if (isNonEmpty(out.binding) || isNonEmpty(out.dialogue) || isNonEmpty(out.quest)
                                    || out.questGiver != null) {
                                // Any trait after the first useful one is never read, even if it
                                // carries different keys.
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // 2) Try NPC data store: npc.data().get("runestone.binding") etc
            try {
                // The data store has the final say: its entries replace trait values whenever they
                // are non-blank, or non-null for the flag. Its keys are runestone.binding,
                // runestone.dialogue, runestone.quest and runestone.quest_giver.
                Object data = null;
                for (java.lang.reflect.Method m : npc.getClass().getMethods()) {
                    if (m.getName().equals("data") && m.getParameterCount() == 0) {
                        data = m.invoke(npc);
                        break;
                    }
                }
                if (data != null) {
                    String b = tryGetStoreString(data, "runestone.binding");
                    String d = tryGetStoreString(data, "runestone.dialogue");
                    String q = tryGetStoreString(data, "runestone.quest");
                    Boolean g = tryGetStoreBoolean(data, "runestone.quest_giver");
                    if (isNonEmpty(b))
                        out.binding = b;
                    if (isNonEmpty(d))
                        out.dialogue = d;
                    if (isNonEmpty(q))
                        out.quest = q;
                    if (g != null)
                        out.questGiver = g;
                }
            } catch (Throwable ignored) {
            }

            // If nothing was found, return null; otherwise return whatever we found.
            if (isNonEmpty(out.binding) || isNonEmpty(out.dialogue) || isNonEmpty(out.quest) || out.questGiver != null) {
                // A result counts as found when any one of the four fields is set. A questGiver
                // flag alone is enough.
                return out;
            }
            return null;
        }

        private static boolean isNonEmpty(String s) {
            return s != null && !s.isBlank();
        }

        /**
         * Uses getMethod, so only public getters are found. A missing method, a failed invocation
         * and a null result all give null; any other result goes through String.valueOf.
         */
        private static String tryGetString(Object obj, Class<?> cls, String getter) {
            try {
                java.lang.reflect.Method m = cls.getMethod(getter);
                Object v = m.invoke(obj);
                return v != null ? String.valueOf(v) : null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * A Boolean result is returned as it is. Any other non-null value goes through
         * Boolean.parseBoolean, so only the text true, in any case, gives true.
         */
        private static Boolean tryGetBoolean(Object obj, Class<?> cls, String getter) {
            try {
                java.lang.reflect.Method m = cls.getMethod(getter);
                Object v = m.invoke(obj);
                if (v instanceof Boolean)
                    return (Boolean) v;
                if (v == null)
                    return null;
                return Boolean.parseBoolean(String.valueOf(v));
            } catch (Throwable ignored) {
                return null;
            }
        }

        private static String tryGetStringField(Object obj, Class<?> cls, String field) {
            try {
                java.lang.reflect.Field f = cls.getDeclaredField(field);
                f.setAccessible(true);
                Object v = f.get(obj);
                return v != null ? String.valueOf(v) : null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        private static Boolean tryGetBooleanField(Object obj, Class<?> cls, String field) {
            try {
                java.lang.reflect.Field f = cls.getDeclaredField(field);
                f.setAccessible(true);
                Object v = f.get(obj);
                if (v instanceof Boolean)
                    return (Boolean) v;
                if (v == null)
                    return null;
                return Boolean.parseBoolean(String.valueOf(v));
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Asks the store first with a String type hint and, if that gives null, again without one.
         */
        private static String tryGetStoreString(Object store, String key) {
            // Prefer get("runestone.binding") signature if available
            Object v = tryInvokeStoreGetter(store, key, String.class);
            if (v == null)
                v = tryInvokeStoreGetter(store, key, null);
            return v != null ? String.valueOf(v) : null;
        }

        private static Boolean tryGetStoreBoolean(Object store, String key) {
            // Same two-step probe with a Boolean hint; a non-Boolean value is parsed from its
            // text.
            Object v = tryInvokeStoreGetter(store, key, Boolean.class);
            if (v == null)
                v = tryInvokeStoreGetter(store, key, null);
            if (v instanceof Boolean)
                return (Boolean) v;
            if (v != null)
                return Boolean.parseBoolean(String.valueOf(v));
            return null;
        }

        /**
         * Probes four signatures in order and returns the first call that does not throw:
         * get(String), get(String, Class), get(String, Object) with a null default, then
         * getPersistent(String). Because get(String) is tried first, the preferred type matters
         * only when that signature is absent. A successful call that returns null still ends the
         * probing.
         */
        private static Object tryInvokeStoreGetter(Object store, String key, Class<?> preferredType) {
            try {
                java.lang.reflect.Method m = store.getClass().getMethod("get", String.class);
                return m.invoke(store, key);
            } catch (Throwable ignored) {
            }
            try {
                java.lang.reflect.Method m = store.getClass().getMethod("get", String.class, Class.class);
                return m.invoke(store, key, (preferredType != null) ? preferredType : Object.class);
            } catch (Throwable ignored) {
            }
            try {
                java.lang.reflect.Method m = store.getClass().getMethod("get", String.class, Object.class);
                return m.invoke(store, key, null);
            } catch (Throwable ignored) {
            }
            try {
                java.lang.reflect.Method m = store.getClass().getMethod("getPersistent", String.class);
                return m.invoke(store, key);
            } catch (Throwable ignored) {
            }
            return null;
        }

        /** Builds dialogue visuals (paged) and optionally shows quest details. */
        private java.util.List<ItemStack> buildDialogueVisuals(String npcName, String dialogueKey, String questKey,
                String questState, FileConfiguration cfg, String basePath, String uiState, int pageIndex, Progress prog) {
            // Build lore from dialogue lines
            java.util.List<String> lore = new java.util.ArrayList<>();

            // Text source order: the resolved page lines, then dialogue_text under the NPC's
            // bindings section, then the single line Hello, traveler. The lore always starts with
            // the NPC name in gold. With a quest it adds the title, summary, optional objective,
            // reward lines, progress when the required amount is positive, and the status, all in
            // one panel item.
            java.util.List<String> textLines = resolvePageLines(cfg, dialogueKey, uiState, pageIndex);
            if (textLines == null || textLines.isEmpty()) {
                textLines = cfg.getStringList(basePath + ".dialogue_text");
            }
            if (textLines == null || textLines.isEmpty())
                textLines = java.util.List.of("Hello, traveler.");
            lore.add("<gold>" + npcName + "</gold>");
            lore.addAll(textLines);

            // Quest section (static data from quests YAML)
            if (questKey != null && !questKey.isBlank()) {
                // The quest title falls back to the key itself. The summary falls back to
                // quest_summary under the bindings section, then to the fixed sentence.
                String questTitle = cfg.getString("npc.quests." + questKey + ".title");
                if (questTitle == null || questTitle.isBlank())
                    questTitle = questKey;
                java.util.List<String> summaryLines = cfg.getStringList("npc.quests." + questKey + ".summary");
                if (summaryLines == null || summaryLines.isEmpty()) {
                    String summary = cfg.getString(basePath + ".quest_summary", "Complete the objective.");
                    summaryLines = java.util.List.of(summary);
                }
                // Explicit rewards_preview lines win. Otherwise the preview is generated from the
                // rewards section by buildAutoRewardPreview.
                java.util.List<String> rewardLines = cfg.getStringList("npc.quests." + questKey + ".rewards_preview");
                if (rewardLines == null || rewardLines.isEmpty()) {
                    rewardLines = buildAutoRewardPreview(cfg, questKey);
                }
                String objective = cfg.getString("npc.quests." + questKey + ".objective");

                lore.add(" ");
                // Section labels come from resolveLabel, so each of quest, objective, rewards,
                // progress and status can be renamed per dialogue or globally.
                String questLbl = resolveLabel(cfg, dialogueKey, "quest", "<yellow>Quest:</yellow>");
                lore.add(questLbl + " <white>" + questTitle + "</white>");
                for (String s : summaryLines)
                    lore.add("<gray>" + s + "</gray>");
                if (objective != null && !objective.isBlank()) {
                    String objLbl = resolveLabel(cfg, dialogueKey, "objective", "<gray>Objective:</gray>");
                    lore.add(objLbl + " <white>" + objective + "</white>");
                }
                if (rewardLines != null && !rewardLines.isEmpty()) {
                    lore.add(" ");
                    String rewLbl = resolveLabel(cfg, dialogueKey, "rewards", "<yellow>Rewards:</yellow>");
                    lore.add(rewLbl);
                    for (String r : rewardLines)
                        lore.add("<gray>- " + r + "</gray>");
                }

                // Dynamic progress
                lore.add(" ");
                if (prog != null && prog.required > 0) {
                    String progLbl = resolveLabel(cfg, dialogueKey, "progress", "<gray>Progress:</gray>");
                    // Format with styled separators: <current> / <total>
                    lore.add(progLbl + " <white>" + prog.current + "</white> <dark_gray>/</dark_gray> <white>"
                            + prog.required + "</white>");
                }
                // The status shows the canonical state text, such as ACTIVE, not the lower-case UI
                // state.
                String statusLbl = resolveLabel(cfg, dialogueKey, "status", "<dark_gray>Status:</dark_gray>");
                lore.add(statusLbl + " <white>" + questState + "</white>");
            }

            // Single visual for dialogue
            // Customizable center panel title (icon name) with fallback to
            // defaults, then generic label
            String panelTitle = "<white>Conversation</white>";
            if (dialogueKey != null && !dialogueKey.isBlank()) {
                String yamlPanelTitle = cfg.getString("npc.dialogues." + dialogueKey + ".panel_title");
                if (yamlPanelTitle != null && !yamlPanelTitle.isBlank()) {
                    panelTitle = yamlPanelTitle;
                }
            }
            // The global panel title applies only while the title still equals the built-in
            // Conversation text, so a per-dialogue panel_title takes precedence over it.
            if (panelTitle.equals("<white>Conversation</white>")) {
                String defPanel = cfg.getString("npc.gui.defaults.panel_title");
                if (defPanel != null && !defPanel.isBlank())
                    panelTitle = defPanel;
            }
            ItemStack paper = makePanel(Material.WRITABLE_BOOK, panelTitle, lore);
            return java.util.List.of(paper);
        }

        /**
         * The name and each lore line are parsed by Messages.parse into components. A parse
         * failure leaves the meta as far as it got, and setItemMeta runs either way, so an item is
         * returned even if no text was set.
         */
        private ItemStack makePanel(Material mat, String name, java.util.List<String> lore) {
            ItemStack it = new ItemStack(mat, 1);
            ItemMeta meta = it.getItemMeta();
            try {
                // Parse display name and lore as MiniMessage
                Component dn = Messages.parse(name);
                meta.displayName(dn);
                if (lore != null && !lore.isEmpty()) {
                    java.util.List<Component> comps = new java.util.ArrayList<>();
                    for (String line : lore) {
                        comps.add(Messages.parse(line));
                    }
                    meta.lore(comps);
                }
            } catch (Throwable ignored) {
            }
            it.setItemMeta(meta);
            return it;
        }

        /**
         * Built the same way as makePanel, with the short hint lines shown under each button.
         */
        private ItemStack makeButton(Material mat, String name, java.util.List<String> lore) {
            ItemStack it = new ItemStack(mat, 1);
            ItemMeta meta = it.getItemMeta();
            try {
                Component dn = Messages.parse(name);
                meta.displayName(dn);
                if (lore != null && !lore.isEmpty()) {
                    java.util.List<Component> l = new java.util.ArrayList<>();
                    for (String line : lore)
                        l.add(Messages.parse(line));
                    meta.lore(l);
                }
            } catch (Throwable ignored) {
            }
            it.setItemMeta(meta);
            return it;
        }

        // ---- Layout helpers ----
        private int resolveSlot(FileConfiguration cfg, String path, int def) {
            // Reads a global layout key. Values outside 0 to 53 fall back to def. For example,
            // npc.gui.layout.close set to 60 gives 50 for close.
            int v = cfg.getInt(path, def);
            // out-of-range slots (outside 0..53) fall back to the default
            if (v < 0 || v >= 54) {
                return def;
            }
            return v;
        }

        /**
         * Resolves a layout slot with priority: per-dialogue override -> legacy global
         * path -> default.
         * Per-dialogue path: npc.dialogues.<dialogueKey>.layout.<name>
         */
        private int resolveSlot(FileConfiguration cfg, String dialogueKey, String defaultPath, int def) {
            // The last path segment names the slot, so npc.gui.layout.accept first looks up
            // npc.dialogues.<key>.layout.accept. Integer.MIN_VALUE marks that key as absent. A
            // present but out-of-range value logs a warning and returns the default without trying
            // the global path; for example, a dialogue layout.next of 54 gives 53 even if
            // npc.gui.layout.next is set.
            try {
                String name = (defaultPath == null) ? null : defaultPath.substring(defaultPath.lastIndexOf('.') + 1);
                if (dialogueKey != null && !dialogueKey.isBlank() && name != null && !name.isBlank()) {
                    int v = cfg.getInt("npc.dialogues." + dialogueKey + ".layout." + name, Integer.MIN_VALUE);
                    if (v != Integer.MIN_VALUE) {
                        if (v >= 0 && v < 54) {
                            return v;
                        }
                        com.cyvivik.core.logging.LogUtil
                                .warn("NPC GUI: invalid slot " + v + " for '" + name + "' in dialogue '" + dialogueKey
                                        + "' \u2014 using default " + def);
                        return def;
                    }
                }
                // fallback to legacy global path
            } catch (Throwable ignored) {
            }
            return resolveSlot(cfg, defaultPath, def);
        }

        /**
         * Names are trimmed and upper-cased, so compass and COMPASS resolve alike. Blank input
         * returns the default quietly; an unknown name returns it with a warning.
         */
        private Material resolveMaterial(String raw, Material def) {
            if (raw == null || raw.isBlank())
                return def;
            try {
                return Material.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                com.cyvivik.core.logging.LogUtil
                        .warn("NPC GUI: invalid material '" + raw + "' \u2014 using default '" + def + "'");
                return def;
            }
        }

        // Legacy minimal head builder (kept for reference)
        @SuppressWarnings("unused")
        private ItemStack buildNpcHead(String npcName, String title) {
            // Head builder taking only a name and an optional title, with a fixed Quest Giver lore
            // line.
            ItemStack head = new ItemStack(Material.PLAYER_HEAD, 1);
            org.bukkit.inventory.meta.SkullMeta meta = (org.bukkit.inventory.meta.SkullMeta) head.getItemMeta();
            try {
                meta.displayName(Messages.parse(title != null ? title : npcName));
                java.util.List<Component> lore = new java.util.ArrayList<>();
                lore.add(Messages.parse("<gray>Quest Giver</gray>"));
                meta.lore(lore);
            } catch (Throwable ignored) {
            }
            head.setItemMeta(meta);
            return head;
        }

        /**
         * Builds the NPC head icon using per-dialogue overrides when present, else
         * defaults.
         * YAML keys:
         * npc.dialogues.<dialogue>.npc_icon.title (string)
         * npc.dialogues.<dialogue>.npc_icon.lore (list)
         * npc.dialogues.<dialogue>.npc_icon_title (legacy string)
         * npc.gui.defaults.npc_icon.title (string)
         * npc.gui.defaults.npc_icon.lore (list)
         */
        private ItemStack buildNpcHead(FileConfiguration cfg, String dialogueKey, String npcName) {
            // Title lookup: the dialogue's npc_icon.title, then its flat npc_icon_title key, then
            // the defaults title, then the NPC name in gold. Lore lookup: the dialogue's
            // npc_icon.lore, then the defaults lore, then the single line Quest Giver. No owner is
            // set on the skull meta.
            String title = null;
            if (dialogueKey != null && !dialogueKey.isBlank()) {
                title = cfg.getString("npc.dialogues." + dialogueKey + ".npc_icon.title");
                if (title == null || title.isBlank()) {
                    title = cfg.getString("npc.dialogues." + dialogueKey + ".npc_icon_title");
                }
            }
            if (title == null || title.isBlank()) {
                title = cfg.getString("npc.gui.defaults.npc_icon.title", "<gold>" + npcName + "</gold>");
            }
            java.util.List<String> loreLines = java.util.Collections.emptyList();
            if (dialogueKey != null && !dialogueKey.isBlank()) {
                loreLines = cfg.getStringList("npc.dialogues." + dialogueKey + ".npc_icon.lore");
            }
            if (loreLines == null || loreLines.isEmpty()) {
                loreLines = cfg.getStringList("npc.gui.defaults.npc_icon.lore");
            }
            if (loreLines == null || loreLines.isEmpty()) {
                loreLines = java.util.List.of("<gray>Quest Giver</gray>");
            }

            ItemStack head = new ItemStack(Material.PLAYER_HEAD, 1);
            org.bukkit.inventory.meta.SkullMeta meta = (org.bukkit.inventory.meta.SkullMeta) head.getItemMeta();
            try {
                meta.displayName(Messages.parse(title));
                java.util.List<Component> comps = new java.util.ArrayList<>();
                for (String line : loreLines)
                    comps.add(Messages.parse(line));
                meta.lore(comps);
            } catch (Throwable ignored) {
            }
            head.setItemMeta(meta);
            return head;
        }

        /**
         * Returns null without a quest. Material, title and lore prefix each come from the
         * dialogue's objective section, then npc.gui.defaults.objective, with COMPASS, a gold
         * Objective and a gray prefix as last fallbacks. The lines are the quest objective in
         * white, each summary line after the prefix, progress when required is positive, then the
         * status.
         */
        private ItemStack buildObjectiveItem(FileConfiguration cfg, String dialogueKey, String questKey,
                String questState, Progress prog) {
            if (questKey == null || questKey.isBlank())
                return null;
            String matName = (dialogueKey != null && !dialogueKey.isBlank())
                    ? cfg.getString("npc.dialogues." + dialogueKey + ".objective.material")
                    : null;
            // An invalid material name in either place goes through resolveMaterial, which logs a
            // warning and falls back to COMPASS.
            Material mat = resolveMaterial(matName != null && !matName.isBlank() ? matName
                    : cfg.getString("npc.gui.defaults.objective.material", "COMPASS"), Material.COMPASS);
            String title = (dialogueKey != null && !dialogueKey.isBlank())
                    ? cfg.getString("npc.dialogues." + dialogueKey + ".objective.title")
                    : null;
            if (title == null || title.isBlank())
                title = cfg.getString("npc.gui.defaults.objective.title", "<gold>Objective</gold>");
            String lorePrefix = (dialogueKey != null && !dialogueKey.isBlank())
                    ? cfg.getString("npc.dialogues." + dialogueKey + ".objective.lore_prefix")
                    : null;
            if (lorePrefix == null || lorePrefix.isBlank())
                lorePrefix = cfg.getString("npc.gui.defaults.objective.lore_prefix", "<gray>");

            java.util.List<String> lines = new java.util.ArrayList<>();
            String objective = cfg.getString("npc.quests." + questKey + ".objective");
            if (objective != null && !objective.isBlank())
                lines.add("<white>" + objective + "</white>");
            java.util.List<String> summary = cfg.getStringList("npc.quests." + questKey + ".summary");
            if (summary != null) {
                for (String s : summary)
                    lines.add(lorePrefix + s + "</gray>");
            }
            if (prog != null && prog.required > 0) {
                String progLbl = resolveLabel(cfg, dialogueKey, "progress", "<gray>Progress:</gray>");
                lines.add(" ");
                // Format in item card with the dark gray '/'
                lines.add(progLbl + " <white>" + prog.current + "</white> <dark_gray>/</dark_gray> <white>"
                        + prog.required + "</white>");
            }
            String statusLbl = resolveLabel(cfg, dialogueKey, "status", "<dark_gray>Status:</dark_gray>");
            lines.add(statusLbl + " <white>" + questState + "</white>");
            return makePanel(mat, title, lines);
        }

        /**
         * Returns null when there is no quest or no reward lines at all. Otherwise it resolves
         * material, title and prefix like the objective card, with CHEST, a gold Rewards and a
         * gray dash as last fallbacks.
         */
        private ItemStack buildRewardsItem(FileConfiguration cfg, String dialogueKey, String questKey) {
            if (questKey == null || questKey.isBlank())
                return null;
            java.util.List<String> rewardLines = cfg.getStringList("npc.quests." + questKey + ".rewards_preview");
            if (rewardLines == null || rewardLines.isEmpty()) {
                rewardLines = buildAutoRewardPreview(cfg, questKey);
            }
            if (rewardLines == null || rewardLines.isEmpty())
                return null;
            String matName = (dialogueKey != null && !dialogueKey.isBlank())
                    ? cfg.getString("npc.dialogues." + dialogueKey + ".rewards.material")
                    : null;
            Material mat = resolveMaterial(matName != null && !matName.isBlank() ? matName
                    : cfg.getString("npc.gui.defaults.rewards.material", "CHEST"), Material.CHEST);
            String title = (dialogueKey != null && !dialogueKey.isBlank())
                    ? cfg.getString("npc.dialogues." + dialogueKey + ".rewards.title")
                    : null;
            if (title == null || title.isBlank())
                title = cfg.getString("npc.gui.defaults.rewards.title", "<gold>Rewards</gold>");
            String lorePrefix = (dialogueKey != null && !dialogueKey.isBlank())
                    ? cfg.getString("npc.dialogues." + dialogueKey + ".rewards.lore_prefix")
                    : null;
            if (lorePrefix == null || lorePrefix.isBlank())
                lorePrefix = cfg.getString("npc.gui.defaults.rewards.lore_prefix", "<gray>- ");
            java.util.List<String> lore = new java.util.ArrayList<>();
            for (String r : rewardLines)
                lore.add(lorePrefix + r + "</gray>");
            return makePanel(mat, title, lore);
        }

        /**
         * Maps each stored state, including the alternative names, onto the four UI states:
         * AVAILABLE or UNACCEPTED to offer, ACTIVE or IN_PROGRESS to active, READY_TO_TURN_IN or
         * COMPLETE to ready_to_turn_in, and COMPLETED or TURNED_IN to completed. Case is ignored.
         * Null or unknown values become offer, the same as a quest never started.
         */
        private String mapUiState(String questState) {
            if (questState == null)
                return "offer";
            String s = questState.toUpperCase(java.util.Locale.ROOT);
            switch (s) {
                case "AVAILABLE":
                case "UNACCEPTED":
                    return "offer";
                case "ACTIVE":
                case "IN_PROGRESS":
                    return "active";
                case "READY_TO_TURN_IN":
                case "COMPLETE":
                    return "ready_to_turn_in";
                case "COMPLETED":
                case "TURNED_IN":
                    return "completed";
                default:
                    return "offer";
            }
        }

        /**
         * Result of one progress check. current and required are already clamped to at least 0.
         * stateChanged tells the caller to adopt canonicalState and mark the player dirty.
         */
        private static final class Progress {
            final int current;
            final int required;
            final boolean stateChanged;
            final String canonicalState;

            Progress(int c, int r, boolean changed, String s) {
                this.current = c;
                this.required = r;
                this.stateChanged = changed;
                this.canonicalState = s;
            }
        }

        /**
         * Counts the direct child keys of the state's pages section, else of the dialogue's
         * top-level pages section, else returns 1. A blank key or missing config also gives 1. For
         * example, states.offer.pages with keys 1, 2 and 3 gives 3 for offer.
         */
        private int getPageCount(FileConfiguration cfg, String dialogueKey, String uiState) {
            if (dialogueKey == null || dialogueKey.isBlank() || cfg == null)
                return 1;
            org.bukkit.configuration.ConfigurationSection pages = cfg
                    .getConfigurationSection("npc.dialogues." + dialogueKey + ".states." + uiState + ".pages");
            if (pages != null) {
                java.util.Set<String> keys = pages.getKeys(false);
                // Every direct key counts, even one whose lines list is empty. That page then
                // shows text from the next fallback source in resolvePageLines.
                if (keys != null && !keys.isEmpty())
                    return keys.size();
            }
            org.bukkit.configuration.ConfigurationSection top = cfg
                    .getConfigurationSection("npc.dialogues." + dialogueKey + ".pages");
            if (top != null) {
                java.util.Set<String> keys = top.getKeys(false);
                if (keys != null && !keys.isEmpty())
                    return keys.size();
            }
            return 1;
        }

        /**
         * Four sources are tried in order: the page at pageIndex under states.<state>.pages, the
         * state's lines list, the page at pageIndex under the top-level pages, and finally the
         * dialogue's lines list, which may be empty. A page counts only when its lines list is
         * non-empty; otherwise the next source is tried.
         */
        private java.util.List<String> resolvePageLines(FileConfiguration cfg, String dialogueKey, String uiState,
                int pageIndex) {
            if (dialogueKey == null || dialogueKey.isBlank() || cfg == null)
                return java.util.Collections.emptyList();
            String base = "npc.dialogues." + dialogueKey + ".states." + uiState + ".pages";
            org.bukkit.configuration.ConfigurationSection sec = cfg.getConfigurationSection(base);
            if (sec != null) {
                java.util.List<String> keys = new java.util.ArrayList<>();
                keys = new java.util.ArrayList<>(sec.getKeys(false));
                // Keys sort numerically when both parse as integers and as strings otherwise, so
                // 1, 2 and 10 come out as 1, 2, 10 rather than 1, 10, 2. The page index is a
                // position in that sorted list, not a key value.
                keys.sort((a, b) -> {
                    try {
                        return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
                    } catch (NumberFormatException ex) {
                        return a.compareTo(b);
                    }
                });
                if (pageIndex >= 0 && pageIndex < keys.size()) {
                    String key = keys.get(pageIndex);
                    java.util.List<String> lines = cfg.getStringList(base + "." + key + ".lines");
                    if (lines != null && !lines.isEmpty())
                        return lines;
                }
            }
            java.util.List<String> lines = cfg
                    .getStringList("npc.dialogues." + dialogueKey + ".states." + uiState + ".lines");
            if (lines != null && !lines.isEmpty())
                return lines;
            String topBase = "npc.dialogues." + dialogueKey + ".pages";
            org.bukkit.configuration.ConfigurationSection top = cfg.getConfigurationSection(topBase);
            if (top != null) {
                java.util.List<String> keys = new java.util.ArrayList<>(top.getKeys(false));
                keys.sort((a, b) -> {
                    try {
                        return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
                    } catch (NumberFormatException ex) {
                        return a.compareTo(b);
                    }
                });
                if (pageIndex >= 0 && pageIndex < keys.size()) {
                    String key = keys.get(pageIndex);
                    java.util.List<String> l = cfg.getStringList(topBase + "." + key + ".lines");
                    if (l != null && !l.isEmpty())
                        return l;
                }
            }
            // The last fallback may return an empty list. buildDialogueVisuals then turns to its
            // own defaults.
            return cfg.getStringList("npc.dialogues." + dialogueKey + ".lines");
        }

        // Normalize stored quest state to a canonical set: AVAILABLE | ACTIVE |
        // READY_TO_TURN_IN | COMPLETED
        private String normalizeQuestState(CorePlayer cp, String stateKey) {
            // Maps the raw state onto AVAILABLE, ACTIVE, READY_TO_TURN_IN or COMPLETED; blanks and
            // unknown values become AVAILABLE. When the canonical form differs from what was
            // stored, including a missing value or a case-only difference such as active, it is
            // written back under the player's lock. For example, a stored COMPLETE is rewritten as
            // READY_TO_TURN_IN.
            String cur = cp.getPreferences().get(stateKey);
            String canon;
            if (cur == null || cur.isBlank()) {
                canon = "AVAILABLE";
            } else {
                String u = cur.toUpperCase(java.util.Locale.ROOT);
                switch (u) {
                    case "AVAILABLE":
                    case "ACTIVE":
                    case "READY_TO_TURN_IN":
                    case "COMPLETED":
                        canon = u;
                        break;
                    case "UNACCEPTED":
                        canon = "AVAILABLE";
                        break;
                    case "IN_PROGRESS":
                        canon = "ACTIVE";
                        break;
                    case "COMPLETE":
                        canon = "READY_TO_TURN_IN";
                        break;
                    case "TURNED_IN":
                        canon = "COMPLETED";
                        break;
                    default:
                        canon = "AVAILABLE";
                        break;
                }
            }
            if (!canon.equals(cur)) {
                synchronized (cp) {
                    cp.getPreferences().put(stateKey, canon);
                }
            }
            return canon;
        }

        /**
         * Derives current progress by quest type. An ACTIVE quest whose count reaches a positive
         * required amount is promoted to READY_TO_TURN_IN. Item quests count matching inventory
         * stacks, while kill and interact quests read the stored progress, and any known value is
         * written back as the stored progress. Unknown types keep current at -1, which skips the
         * writes and shows as 0. Any throw returns null.
         */
        private Progress computeAndUpdateProgress(Player player, CorePlayer cp, String questKey, String stateKey,
                String canonicalState, FileConfiguration cfg) {
            try {
                String type = cfg.getString("npc.quests." + questKey + ".type", "");
                String target = cfg.getString("npc.quests." + questKey + ".target", "");
                // Here the amount defaults to 0 and is not raised to 1. A quest without an amount
                // therefore reports required 0 and is never promoted by this method.
                int required = cfg.getInt("npc.quests." + questKey + ".amount", 0);
                if (type == null)
                    type = "";
                type = type.toUpperCase(java.util.Locale.ROOT);

                int current = -1; // -1 means unknown/not applicable
                if ("INVENTORY_ITEM".equals(type) || "DELIVER_ITEM".equals(type)) {
                    if (target != null && !target.isBlank() && required > 0) {
                        org.bukkit.Material mat = resolveMaterialForQuest(target);
                        if (mat != null) {
                            int count = 0;
                            // Example: stacks of 64, 64 and 10 of the target material give current
                            // 138, and with amount 100 an ACTIVE quest moves to READY_TO_TURN_IN.
                            // Items are only counted here, never removed.
                            for (org.bukkit.inventory.ItemStack is : player.getInventory().getContents()) {
                                if (is != null && is.getType() == mat)
                                    count += is.getAmount();
                            }
                            current = count;
                        }
                    }
                } else if ("KILL_MOB".equals(type)) {
                    // Kill mob: read stored progress if present
                    try {
                        // A stored progress value that is not an integer counts as 0.
                        current = Integer.parseInt(
                                cp.getPreferences().getOrDefault("quest." + questKey + ".progress", "0"));
                    } catch (NumberFormatException ignored) {
                        current = 0;
                    }
                } else if ("INTERACT_NPC".equals(type)) {
                    // Read stored progress
                    try {
                        current = Integer.parseInt(
                                cp.getPreferences().getOrDefault("quest." + questKey + ".progress", "0"));
                    } catch (NumberFormatException ignored) {
                        current = 0;
                    }
                }

                boolean changed = false;
                String newState = canonicalState;
                if (current >= 0) {
                    synchronized (cp) {
                        cp.getPreferences().put("quest." + questKey + ".progress", Integer.toString(current));
                    }
                    // Promotion happens only from ACTIVE. An AVAILABLE quest with enough items
                    // stays on offer until it is accepted.
                    if ("ACTIVE".equals(canonicalState) && required > 0 && current >= required) {
                        newState = "READY_TO_TURN_IN";
                        synchronized (cp) {
                            cp.getPreferences().put(stateKey, newState);
                        }
                        changed = true;
                    }
                }
                return new Progress(Math.max(0, current), Math.max(0, required), changed, newState);
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Label lookup: npc.dialogues.<key>.labels.<which>, then npc.gui.defaults.labels.<which>,
         * then the supplied default. Blank values count as absent.
         */
        private String resolveLabel(FileConfiguration cfg, String dialogueKey, String which, String def) {
            try {
                if (dialogueKey != null && !dialogueKey.isBlank()) {
                    String v = cfg.getString("npc.dialogues." + dialogueKey + ".labels." + which);
                    if (v != null && !v.isBlank())
                        return v;
                }
                String v = cfg.getString("npc.gui.defaults.labels." + which);
                return (v == null || v.isBlank()) ? def : v;
            } catch (Throwable ignored) {
                return def;
            }
        }

        // Resolve a Material for a button action, with optional per-dialogue override.
        // Config paths:
        // npc.dialogues.<dialogueKey>.buttons.<which>
        // npc.gui.defaults.buttons.<which>
        private Material resolveButtonMaterial(FileConfiguration cfg, String dialogueKey, String which, Material def) {
            // Same two-level lookup as labels, under buttons.<which>. An unknown material name
            // logs a warning and returns the supplied default.
            String name = null;
            try {
                if (dialogueKey != null && !dialogueKey.isBlank()) {
                    name = cfg.getString("npc.dialogues." + dialogueKey + ".buttons." + which);
                }
                if (name == null || name.isBlank()) {
                    name = cfg.getString("npc.gui.defaults.buttons." + which);
                }
            } catch (Throwable ignored) {
            }
            if (name != null && !name.isBlank()) {
                try {
                    return Material.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    LogUtil.warn("[NPC GUI] Invalid material '" + name + "' for button '" + which + "'. Using default "
                            + def);
                }
            }
            return def;
        }

        /**
         * Removes every run from < to the next >, so <green>Accept</green> becomes Accept. Null
         * becomes the empty string. The result is used as each button's plain click text.
         */
        private String stripTags(String label) {
            if (label == null)
                return "";
            return label.replaceAll("<[^>]+>", "");
        }

        /**
         * Checks completion again on the server before paying out, then grants currency, skill XP,
         * combat XP and items from npc.quests.<key>.rewards. Each reward is attempted on its own
         * and failures are logged. Returns true if anything was granted or DELIVER_ITEM items were
         * taken. An unmet requirement returns false before anything is granted.
         */
        private boolean grantTurnInRewards(Player player, String questKey) {
            if (questKey == null || questKey.isBlank())
                return false;
            FileConfiguration cfg = ConfigManager.get();
            if (cfg == null)
                return false;

            java.util.List<String> summary = new java.util.ArrayList<>();
            boolean anyGranted = false;

            try {
                // Enforce quest completion server-side before granting rewards.
                String qType = cfg.getString("npc.quests." + questKey + ".type", "");
                String qTarget = cfg.getString("npc.quests." + questKey + ".target", "");
                // The amount is at least 1 here, so a quest without amount needs one item or one
                // point of progress.
                int requiredAmt = Math.max(1, cfg.getInt("npc.quests." + questKey + ".amount", 1));
                boolean requirementsMet = true;
                if (qType != null) {
                    qType = qType.toUpperCase(java.util.Locale.ROOT);
                    CorePlayer cp = com.cyvivik.core.player.PlayerDataManager.get(player.getUniqueId());
                    // Item quests need the target to resolve to a Material; an unresolvable target
                    // returns false, so no reward is paid.
                    if ("INVENTORY_ITEM".equals(qType) || "DELIVER_ITEM".equals(qType)) {
                        org.bukkit.Material mat = resolveMaterialForQuest(qTarget);
                        if (mat == null)
                            return false;
                        int count = 0;
                        org.bukkit.inventory.PlayerInventory inv = player.getInventory();
                        for (org.bukkit.inventory.ItemStack is : inv.getContents()) {
                            if (is != null && is.getType() == mat)
                                count += is.getAmount();
                        }
                        requirementsMet = (count >= requiredAmt);
                        if (!requirementsMet)
                            return false;
                        // For DELIVER_ITEM, remove required items now
                        if ("DELIVER_ITEM".equals(qType)) {
                            // Removal walks the inventory slots in order. For example, required 10
                            // with 4 items in the first matching slot and 64 in a later one
                            // empties the first slot and leaves 58 in the later one. The whole
                            // array is then written back with setContents.
                            int toRemove = requiredAmt;
                            org.bukkit.inventory.ItemStack[] contents = inv.getContents();
                            for (int i = 0; i < contents.length && toRemove > 0; i++) {
                                org.bukkit.inventory.ItemStack is = contents[i];
                                if (is == null || is.getType() != mat)
                                    continue;
                                int take = Math.min(toRemove, is.getAmount());
                                int left = is.getAmount() - take;
                                if (left <= 0) {
                                    contents[i] = null;
                                } else {
                                    is.setAmount(left);
                                    contents[i] = is;
                                }
                                toRemove -= take;
                            }
                            inv.setContents(contents);
                            com.cyvivik.core.player.PlayerDataManager.markDirty(player.getUniqueId());
                            // The delivered items are gone, so the turn-in counts as done.
                            anyGranted = true;
                        }
                    } else if ("KILL_MOB".equals(qType) || "INTERACT_NPC".equals(qType)) {
                        // Require stored progress >= required
                        int progress = 0;
                        // Kill and interact quests compare the stored progress with the amount. A
                        // non-numeric value stays 0 and therefore fails.
                        try {
                            progress = Integer.parseInt(
                                    cp.getPreferences().getOrDefault("quest." + questKey + ".progress", "0"));
                        } catch (NumberFormatException ignored) {
                        }
                        requirementsMet = (progress >= requiredAmt);
                        if (!requirementsMet)
                            return false;
                    }
                }

                // Currencies
                String base = "npc.quests." + questKey + ".rewards";
                // Each child key of rewards.currency is a currency id with an amount, and
                // non-positive amounts are skipped. A MultiCurrencyEconomy provider gets a deposit
                // tagged quest_turnin:<key>. Any other provider gets deposit with the id as its
                // third argument.
                ConfigurationSection cur = cfg.getConfigurationSection(base + ".currency");
                com.cyvivik.core.economy.EconomyProvider eco = EconomyManager.getProvider();
                if (cur != null && eco != null && eco.isEnabled()) {
                    for (String cId : cur.getKeys(false)) {
                        double amount = cur.getDouble(cId, 0.0);
                        if (amount <= 0)
                            continue;
                        try {
                            com.cyvivik.core.economy.EconomyResponse resp;
                            if (eco instanceof com.cyvivik.core.economy.MultiCurrencyEconomy) {
                                resp = ((com.cyvivik.core.economy.MultiCurrencyEconomy) eco).deposit(
                                        player.getUniqueId(), cId, amount, "quest_turnin:" + questKey);
                            } else {
                                resp = eco.deposit(player.getUniqueId(), amount, cId);
                            }
                            // Only a response that reports success counts as granted. A failed or
                            // null response is logged with its message, or unknown.
                            if (resp != null && resp.isSuccess()) {
                                anyGranted = true;
                                summary.add("Currency " + cId + ": +" + amount);
                            } else {
                                String msg = (resp != null && resp.getMessage() != null) ? resp.getMessage()
                                        : "unknown";
                                com.cyvivik.core.logging.LogUtil
                                        .warn("[NPC Quest] Currency deposit failed: " + cId + " x" + amount + " -> "
                                                + msg);
                            }
                        } catch (Throwable t) {
                            com.cyvivik.core.logging.LogUtil
                                    .warn("[NPC Quest] Currency deposit error: " + cId + " x" + amount + ": "
                                            + t.getMessage());
                        }
                    }
                } else if (cur != null && (eco == null || !eco.isEnabled())) {
                    com.cyvivik.core.logging.LogUtil
                            .warn("[NPC Quest] Economy provider unavailable; skipping currency rewards for quest '"
                                    + questKey + "'");
                }

                // XP
                ConfigurationSection xpSec = cfg.getConfigurationSection(base + ".xp");
                // The XP service is fetched through the public API. Any throw leaves it null,
                // which skips both skill XP and combat XP.
                RunestoneXPService xpService = null;
                try {
                    xpService = RunestoneCoreAPI.get().getXpService();
                } catch (Throwable ignored) {
                }
                if (xpSec != null && xpService != null) {
                    for (String skill : xpSec.getKeys(false)) {
                        long amt = 0L;
                        // Values may be numbers or numeric strings. Negatives are clamped to 0 and
                        // then skipped, and unparsable text stays 0. For example, mining: '250'
                        // grants 250 mining XP.
                        Object v = xpSec.get(skill);
                        if (v instanceof Number)
                            amt = Math.max(0, ((Number) v).longValue());
                        else if (v != null) {
                            try {
                                amt = Math.max(0, Long.parseLong(String.valueOf(v)));
                            } catch (Exception ignored) {
                            }
                        }
                        if (amt <= 0)
                            continue;
                        boolean ok = false;
                        try {
                            ok = xpService.addXp(player.getUniqueId(), skill, amt, "quest_turnin:" + questKey);
                        } catch (Throwable t) {
                        }
                        // A grant counts only when addXp returns true. A throw from addXp leaves
                        // ok false and is logged like a refusal.
                        if (ok) {
                            anyGranted = true;
                            summary.add("XP " + skill + ": +" + amt);
                        } else {
                            com.cyvivik.core.logging.LogUtil
                                    .warn("[NPC Quest] XP grant failed: skill=" + skill + " amt=" + amt);
                        }
                    }
                }

                // Combat XP (schema: npc.quests.<id>.rewards.combat_xp: <long>)
                long combatXp = 0L;
                // combat_xp goes to the skill named combat through the same service and is parsed
                // the same way as the skill amounts.
                Object cxpObj = cfg.get(base + ".combat_xp");
                if (cxpObj instanceof Number)
                    combatXp = Math.max(0, ((Number) cxpObj).longValue());
                else if (cxpObj != null) {
                    try {
                        combatXp = Math.max(0, Long.parseLong(String.valueOf(cxpObj)));
                    } catch (Exception ignored) {
                    }
                }
                if (combatXp > 0) {
                    if (xpService != null) {
                        try {
                            boolean ok = xpService.addXp(player.getUniqueId(), "combat", combatXp,
                                    "quest_turnin:" + questKey);
                            if (ok) {
                                anyGranted = true;
                                summary.add("Combat XP: +" + combatXp);
                            } else {
                                com.cyvivik.core.logging.LogUtil
                                        .warn("[NPC Quest] Combat XP grant failed for quest '" + questKey + "'");
                            }
                        } catch (Throwable t) {
                            com.cyvivik.core.logging.LogUtil
                                    .warn("[NPC Quest] Combat XP grant error: " + t.getMessage());
                        }
                    } else {
                        com.cyvivik.core.logging.LogUtil
                                .warn("[NPC Quest] RunestoneXPService unavailable; skipping combat XP grant.");
                    }
                }

                // Items: prefer Runestone items via runestone_id; fallback to plain materials
                java.util.List<java.util.Map<?, ?>> items = cfg.getMapList(base + ".items");
                // Each map may carry runestone_id, or else id and material, where material wins
                // when both are present. amount defaults to 1 and is raised to 1 when lower. A
                // runestone id goes through RunestoneItemsAPI and a material through
                // resolveMaterialForQuest; one that cannot be resolved is logged and skipped.
                if (items != null) {
                    java.util.Iterator<java.util.Map<?, ?>> it = items.iterator();
                    while (it.hasNext()) {
                        java.util.Map<?, ?> m = it.next();
                        if (m == null)
                            continue;
                        String runestoneId = null;
                        String matId = null;
                        if (m.get("runestone_id") != null)
                            runestoneId = String.valueOf(m.get("runestone_id"));
                        Object idObj = m.get("id");
                        Object matObj = m.get("material");
                        if (runestoneId == null) {
                            if (idObj != null)
                                matId = String.valueOf(idObj);
                            if (matObj != null)
                                matId = String.valueOf(matObj);
                        }
                        int amount = 1;
                        Object amtObj = m.get("amount");
                        if (amtObj instanceof Number)
                            amount = Math.max(1, ((Number) amtObj).intValue());
                        else if (amtObj != null) {
                            try {
                                amount = Math.max(1, Integer.parseInt(String.valueOf(amtObj)));
                            } catch (Exception ignored) {
                            }
                        }
                        try {
                            org.bukkit.inventory.ItemStack stack = null;
                            if (runestoneId != null && !runestoneId.isBlank()) {
                                stack = RunestoneItemsAPI.getItemStack(runestoneId, amount);
                                if (stack == null) {
                                    com.cyvivik.core.logging.LogUtil
                                            .warn("[NPC Quest] Invalid runestone_id '" + runestoneId
                                                    + "' in quest rewards for '" + questKey + "'");
                                }
                            } else if (matId != null && !matId.isBlank()) {
                                org.bukkit.Material mat = resolveMaterialForQuest(matId);
                                if (mat == null) {
                                    com.cyvivik.core.logging.LogUtil
                                            .warn("[NPC Quest] Invalid material id '" + matId + "' in quest rewards for '"
                                                    + questKey + "'");
                                } else {
                                    stack = new org.bukkit.inventory.ItemStack(mat, amount);
                                }
                            }
                            if (stack != null) {
                                // addItem returns the stacks that did not fit, and each is dropped
                                // at the player's location. A full inventory therefore still
                                // receives the reward.
                                java.util.Map<Integer, org.bukkit.inventory.ItemStack> leftover = player.getInventory()
                                        .addItem(stack);
                                if (!leftover.isEmpty()) {
                                    // drop leftovers at player's feet
                                    java.util.Iterator<org.bukkit.inventory.ItemStack> dropIt = leftover.values()
                                            .iterator();
                                    while (dropIt.hasNext()) {
                                        org.bukkit.inventory.ItemStack is = dropIt.next();
                                        player.getWorld().dropItemNaturally(player.getLocation(), is);
                                    }
                                }
                                // An item counts as granted once its stack exists, whether it went
                                // into the inventory or was dropped.
                                anyGranted = true;
                                summary.add("Item: x" + amount);
                            }
                        } catch (Throwable t) {
                            com.cyvivik.core.logging.LogUtil
                                    .warn("[NPC Quest] Failed to grant item in quest rewards: " + t.getMessage());
                        }
                    }
                }
            } catch (Throwable t) {
                com.cyvivik.core.logging.LogUtil
                        .warn("[NPC Quest] Error granting rewards for quest '" + questKey + "': " + t.getMessage());
            }
            // Returns true if at least one reward was granted or the required items were
            // delivered. Any other quest with no configured rewards never completes through turn-in.
            return anyGranted;
        }

        /**
         * Build a human-readable auto preview for quest rewards when no explicit
         * rewards_preview is provided.
         * Supports currency.<id>, xp.<skillId>, combat_xp, and rewards.items[] with
         * runestone_id, id/material, amount.
         */
        private java.util.List<String> buildAutoRewardPreview(FileConfiguration cfg, String questKey) {
            // Builds preview lines from the same rewards schema that grantTurnInRewards pays out,
            // with the same amount parsing. Examples: currency gold 50 gives +50.0 gold, since
            // amounts are doubles; xp.mining 100 gives +100 mining XP; combat_xp 25 gives +25
            // Combat XP; material iron_ingot with amount 3 gives iron_ingot x3. A throw keeps the
            // lines built so far.
            java.util.List<String> out = new java.util.ArrayList<>();
            String base = "npc.quests." + questKey + ".rewards";
            try {
                // Currency
                ConfigurationSection cur = cfg.getConfigurationSection(base + ".currency");
                if (cur != null) {
                    for (String cId : cur.getKeys(false)) {
                        double amt = cur.getDouble(cId, 0.0);
                        if (amt > 0)
                            out.add("+" + amt + " " + cId);
                    }
                }
                // XP
                ConfigurationSection xpSec = cfg.getConfigurationSection(base + ".xp");
                if (xpSec != null) {
                    for (String skill : xpSec.getKeys(false)) {
                        Object v = xpSec.get(skill);
                        long amt = 0L;
                        if (v instanceof Number)
                            amt = Math.max(0, ((Number) v).longValue());
                        else if (v != null) {
                            try {
                                amt = Math.max(0, Long.parseLong(String.valueOf(v)));
                            } catch (Exception ignored) {
                            }
                        }
                        if (amt > 0)
                            out.add("+" + amt + " " + skill + " XP");
                    }
                }
                // Combat XP
                Object cxpObj = cfg.get(base + ".combat_xp");
                long combatXp = 0L;
                if (cxpObj instanceof Number)
                    combatXp = Math.max(0, ((Number) cxpObj).longValue());
                else if (cxpObj != null) {
                    try {
                        combatXp = Math.max(0, Long.parseLong(String.valueOf(cxpObj)));
                    } catch (Exception ignored) {
                    }
                }
                if (combatXp > 0)
                    out.add("+" + combatXp + " Combat XP");
                // Items
                java.util.List<java.util.Map<?, ?>> items = cfg.getMapList(base + ".items");
                if (items != null) {
                    for (java.util.Map<?, ?> m : items) {
                        if (m == null)
                            continue;
                        String label = null;
                        String runestoneId = (m.get("runestone_id") == null) ? null
                                : String.valueOf(m.get("runestone_id"));
                        String matId = null;
                        Object idObj = m.get("id");
                        Object matObj = m.get("material");
                        if (runestoneId == null) {
                            if (idObj != null)
                                matId = String.valueOf(idObj);
                            if (matObj != null)
                                matId = String.valueOf(matObj);
                        }
                        int amount = 1;
                        Object amtObj = m.get("amount");
                        if (amtObj instanceof Number)
                            amount = Math.max(1, ((Number) amtObj).intValue());
                        else if (amtObj != null) {
                            try {
                                amount = Math.max(1, Integer.parseInt(String.valueOf(amtObj)));
                            } catch (Exception ignored) {
                            }
                        }
                        // Item lines show the configured id text as written, not a resolved
                        // material or item name.
                        if (runestoneId != null && !runestoneId.isBlank()) {
                            label = runestoneId + " x" + amount;
                        } else if (matId != null && !matId.isBlank()) {
                            label = matId + " x" + amount;
                        }
                        if (label != null)
                            out.add(label);
                    }
                }
            } catch (Throwable ignored) {
            }
            return out;
        }

        /**
         * Resolve Bukkit Material for quest item IDs that may be short like "paper" or
         * namespaced like "minecraft:paper".
         */
        private org.bukkit.Material resolveMaterialForQuest(String id) {
            // Drops everything up to the first colon, then trims and upper-cases, so
            // minecraft:paper and paper both become PAPER. matchMaterial is tried first, then
            // Material.valueOf, and null is returned if neither finds a constant.
            if (id == null || id.isEmpty())
                return null;
            String key = id;
            int idx = id.indexOf(':');
            if (idx >= 0)
                key = id.substring(idx + 1);
            key = key.trim().toUpperCase(java.util.Locale.ROOT);
            org.bukkit.Material m = org.bukkit.Material.matchMaterial(key);
            if (m == null) {
                try {
                    m = org.bukkit.Material.valueOf(key);
                } catch (Exception ignored) {
                }
            }
            return m;
        }
    }

    /**
     * Wires the Core's Bukkit commands and the shortcut bridges during initAll. Each command is
     * set only when the plugin declares it, so an undeclared name is skipped without a message.
     */
    private static class CommandsSubsystem implements CoreSubsystem {
        /**
         * Per-thread set of bridge targets being forwarded right now. It catches a forward that
         * re-enters a bridge for the same target on the same thread.
         */
        private final ThreadLocal<Set<String>> bridgeForwardingGuard = ThreadLocal.withInitial(HashSet::new);

        /**
         * Turns a declared command into a shortcut that dispatches another command line as the
         * same sender, with the arguments appended. For example, /sm 2 dispatches scoreboard set
         * main 2. The target is trimmed and lower-cased; an empty target or a null sender makes
         * the shortcut do nothing.
         */
        private void wireBridgeCommand(String bukkitCommandName, String targetRoot) {
            PluginCommand cmd = plugin.getCommand(bukkitCommandName);
            if (cmd == null) {
                return;
            }

            final String normalizedTarget = targetRoot == null ? "" : targetRoot.trim().toLowerCase(Locale.ROOT);
            // Tab completion on every shortcut offers nothing, whatever the target command would
            // offer.
            cmd.setTabCompleter((sender, command, alias, args) -> Collections.emptyList());
            cmd.setExecutor((sender, command, label, args) -> {
                if (sender == null || normalizedTarget.isEmpty()) {
                    return true;
                }

                // Guard against recursive forwarding of the same target on this thread
                Set<String> activeForwards = bridgeForwardingGuard.get();
                // If the same target is already being forwarded on this thread, for example when
                // dispatching it lands on this bridge again, add returns false. The sender then
                // gets a message instead of the call recursing.
                if (!activeForwards.add(normalizedTarget)) {
                    sender.sendMessage("Unable to run that command right now. Please try again.");
                    return true;
                }

                try {
                    String joinedArgs = args == null || args.length == 0 ? "" : String.join(" ", args);
                    String forwarded = joinedArgs.isEmpty() ? normalizedTarget : normalizedTarget + " " + joinedArgs;
                    // dispatchCommand returning false means nothing handled the line. The sender
                    // is told the command is unavailable, and the executor still returns true, so
                    // Bukkit shows no usage text.
                    boolean ok = Bukkit.dispatchCommand(sender, forwarded);
                    if (!ok) {
                        sender.sendMessage("That command is currently unavailable.");
                    }
                    return true;
                } catch (Throwable ignored) {
                    sender.sendMessage("That command is currently unavailable.");
                    return true;
                } finally {
                    // The finally block always releases the target. Once the set is empty it is
                    // removed from the ThreadLocal, so an idle thread keeps no leftover set.
                    activeForwards.remove(normalizedTarget);
                    if (activeForwards.isEmpty()) {
                        bridgeForwardingGuard.remove();
                    }
                }
            });
        }

        @Override
        public void init() {
            // Command configuration and the command API are initialized before the Brigadier
            // registrar runs and before any executor is set.
            CommandConfig.initialize(plugin);
            CommandAPI.initialize(plugin);

            CoreBrigadierRegistrar.register(plugin);

            if (plugin.getCommand("skills") != null) {
                plugin.getCommand("skills").setExecutor(new SkillsCommand());
            }

            if (plugin.getCommand("hologram") != null) {
                plugin.getCommand("hologram").setExecutor(new com.cyvivik.core.holograms.HologramCommand());
            }

            if (plugin.getCommand("channel") != null) {
                com.cyvivik.core.commands.ChannelCommand channelCommand = new com.cyvivik.core.commands.ChannelCommand();
                plugin.getCommand("channel").setExecutor(channelCommand);
                plugin.getCommand("channel").setTabCompleter(channelCommand);
            }

            if (plugin.getCommand("auction") != null) {
                com.cyvivik.core.commands.AuctionCommand auctionCommand = new com.cyvivik.core.commands.AuctionCommand();
                plugin.getCommand("auction").setExecutor(auctionCommand);
                plugin.getCommand("auction").setTabCompleter(auctionCommand);
            }

            // One ScoreboardCommand instance serves both scoreboard and stats. stats is wired only
            // when scoreboard is declared as well.
            if (plugin.getCommand("scoreboard") != null) {
                com.cyvivik.core.commands.ScoreboardCommand cmd = new com.cyvivik.core.commands.ScoreboardCommand();
                plugin.getCommand("scoreboard").setExecutor(cmd);
                plugin.getCommand("scoreboard").setTabCompleter(cmd);
                if (plugin.getCommand("stats") != null) {
                    plugin.getCommand("stats").setExecutor(cmd);
                }
            }

            if (plugin.getCommand("perms") != null) {
                plugin.getCommand("perms").setExecutor(new com.cyvivik.core.commands.PermsCommand());
            }

            if (plugin.getCommand("cooldown") != null) {
                plugin.getCommand("cooldown").setExecutor(new com.cyvivik.core.commands.CooldownCommand());
            }

            wireBridgeCommand("sm", "scoreboard set main");
            wireBridgeCommand("ss", "scoreboard set skills");
            wireBridgeCommand("sc", "scoreboard set combat");

            // claims.enabled defaults to false here, unlike the toggles in init. When disabled,
            // /claim only replies that claims are disabled. When enabled,
            // ClaimsManager.getInstance runs first, and if it throws, the command replies that
            // claims are unavailable instead of using ClaimCommand.
            if (plugin.getCommand("claim") != null) {
                boolean claimsEnabled = CoreConfig.getBoolean("claims.enabled", false);
                if (!claimsEnabled) {
                    plugin.getCommand("claim").setExecutor(new CommandExecutor() {
                        @Override
                        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                            sender.sendMessage("Claims are disabled");
                            return true;
                        }
                    });
                } else {
                    try {
                        com.cyvivik.core.claims.ClaimsManager.getInstance();
                        ClaimCommand cmd = new ClaimCommand();
                        plugin.getCommand("claim").setExecutor(cmd);
                        plugin.getCommand("claim").setTabCompleter(cmd);
                    } catch (Throwable t) {
                        plugin.getCommand("claim").setExecutor(new CommandExecutor() {
                            @Override
                            public boolean onCommand(CommandSender sender, org.bukkit.command.Command command,
                                    String label, String[] args) {
                                sender.sendMessage("Claims are currently unavailable. Please try again later.");
                                return true;
                            }
                        });
                    }
                }
            }

            com.cyvivik.core.worldrules.WorldRuleManager worldRules = com.cyvivik.core.worldrules.WorldRuleManager.getInstance();
            // World rule commands are set only when the rule manager exists and both commands are
            // declared; otherwise neither is set.
            if (worldRules != null && plugin.getCommand("worldrule") != null && plugin.getCommand("worldrulereload") != null) {
                plugin.getCommand("worldrule").setExecutor(new com.cyvivik.core.worldrules.WorldRuleCommand(worldRules));
                plugin.getCommand("worldrulereload").setExecutor(new com.cyvivik.core.worldrules.WorldRuleReloadCommand(worldRules));
            }

            // One-word shortcuts forwarded as bridge commands.
            wireBridgeCommand("runestone", "runestone");
            wireBridgeCommand("home", "home");
            wireBridgeCommand("sethome", "sethome");
            wireBridgeCommand("delhome", "delhome");
            wireBridgeCommand("oi", "o inv");
            wireBridgeCommand("rnb", "rnpc bind");
            wireBridgeCommand("rnd", "rnpc dialogue");
            wireBridgeCommand("rnq", "rnpc quest");
            wireBridgeCommand("rndb", "rnpc debug");
            wireBridgeCommand("rnm", "rnpc meta");
            wireBridgeCommand("rno", "rnpc open");
            wireBridgeCommand("wc", "weather clear");
            wireBridgeCommand("wr", "weather rain");
            wireBridgeCommand("wt", "weather thunder");
            wireBridgeCommand("td", "time set day");
            wireBridgeCommand("tn", "time set night");
            wireBridgeCommand("ccr", "claim create");
            wireBridgeCommand("ccf", "claim confirm");
            wireBridgeCommand("cc", "claim cancel");
            wireBridgeCommand("ci", "claim info");
            wireBridgeCommand("cl", "claim list");
            wireBridgeCommand("ct", "claim trust");
            wireBridgeCommand("chg", "channel global");
            wireBridgeCommand("chl", "channel local");
            wireBridgeCommand("chp", "channel party");
            wireBridgeCommand("chs", "channel staff");
            wireBridgeCommand("dc", "daily claim");
            wireBridgeCommand("ds", "daily status");
            wireBridgeCommand("rcr", "runestone reload");
            wireBridgeCommand("df", "devflat");
            wireBridgeCommand("pt", "playtime");
            wireBridgeCommand("cf", "claim flag");
            wireBridgeCommand("cd", "claim delete");

            LogUtil.info("Initialized Commands subsystem");
            initializedSubsystems.add("Commands");
        }

        /**
         * Only the command API is shut down. Executors already set on the plugin's commands stay
         * in place.
         */
        @Override
        public void shutdown() {
            CommandAPI.shutdown();
            LogUtil.info("Shutdown Commands subsystem");
        }

        @Override
        public String getName() {
            return "Commands";
        }
    }

    // ===== Private Helper Methods =====

    /**
     * Ensures a default resource file exists in the plugin data folder.
     * If the file does not exist, it will be copied from the resources.
     *
     * @param resourcePath The path of the resource to save (e.g., "config.yml")
     */
    private static void saveDefaultResource(String resourcePath) {
        // Copies a bundled resource into the data folder only when the target file is absent and
        // the jar contains it. Replace is false, so an existing file is never overwritten, and
        // failures are silent.
        if (plugin == null || resourcePath == null) {
            return;
        }

        java.io.File file = new java.io.File(plugin.getDataFolder(), resourcePath);
        if (!file.exists()) {
            try {
                if (plugin.getResource(resourcePath) != null) {
                    plugin.saveResource(resourcePath, false);
                    LogUtil.info("<green>Created default " + resourcePath + " from resources</green>");
                }
            } catch (Exception e) {
                // Silent failure - file simply won't be created if resource doesn't exist in
                // JAR
            }
        }
    }

    /**
     * Ensure the canonical creative_flat world exists and is configured for an
     * empty, peaceful, non-natural environment. This loads the world if present,
     * or creates it if missing, applies safe game rules, and sets a sensible
     * spawn point.
     */
    private static void ensureCreativeFlatWorld() {
        // Loads or creates the creative_flat world, then applies its settings on every boot. Each
        // setting has its own try, so one unsupported call does not skip the rest.
        final String worldName = "creative_flat";

        org.bukkit.World world = org.bukkit.Bukkit.getWorld(worldName);
        // getWorld finds only loaded worlds. createWorld either loads creative_flat from disk or
        // generates it as a flat world without structures.
        if (world == null) {
            org.bukkit.WorldCreator creator = new org.bukkit.WorldCreator(worldName);
            try {
                // Flat terrain without generated structures
                creator.type(org.bukkit.WorldType.FLAT);
            } catch (Throwable ignored) {
            }
            creator.generateStructures(false);
            world = org.bukkit.Bukkit.createWorld(creator);
        }

        // createWorld can return null. The method then only warns, and the settings below are not
        // applied.
        if (world == null) {
            LogUtil.warn("creative_flat world could not be created/loaded");
            return;
        }

        // Enforce settings each boot to keep it deterministic and empty
        try {
            // Peaceful difficulty is reapplied each boot, so a manual change lasts only until the
            // next start.
            world.setDifficulty(org.bukkit.Difficulty.PEACEFUL);
        } catch (Throwable ignored) {
        }

        // No natural or monster spawns
        try {
            world.setGameRule(org.bukkit.GameRules.SPAWN_MOBS, false);
            world.setGameRule(org.bukkit.GameRules.SPAWN_MONSTERS, false);
        } catch (Throwable ignored) {
        }

        // Freeze time at daylight (1000 ticks) and disable weather cycle
        try {
            // With time advance off, the setTime call below holds the world at tick 1000.
            world.setGameRule(org.bukkit.GameRules.ADVANCE_TIME, false);
        } catch (Throwable ignored) {
        }
        try {
            world.setTime(1000L);
        } catch (Throwable ignored) {
        }
        try {
            world.setGameRule(org.bukkit.GameRules.ADVANCE_WEATHER, false);
        } catch (Throwable ignored) {
        }
        try {
            world.setStorm(false);
            world.setThundering(false);
            try {
                // 20,000,000 ticks at 20 per second is 1,000,000 seconds, about 11.6 days of clear
                // weather.
                world.setClearWeatherDuration(20000000);
            } catch (Throwable ignored2) {
            }
        } catch (Throwable ignored) {
        }

        // Disable any special spawning behaviors
        try {
            // Turns off both the monster and the animal spawn flags for this world.
            world.setSpawnFlags(false, false);
        } catch (Throwable ignored) {
        }

        // Optional: set a sensible central spawn at y=4 above origin
        try {
            // The 0.5 offsets centre the spawn on block 0, 0 horizontally.
            org.bukkit.Location spawn = new org.bukkit.Location(world, 0.5, 4, 0.5);
            world.setSpawnLocation(spawn);
        } catch (Throwable ignored) {
        }
    }

}
