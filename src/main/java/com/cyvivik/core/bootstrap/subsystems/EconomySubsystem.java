/*
 * Starts the economy stack when economy.enabled is true. It loads currencies from the
 * economy.currencies section, initializes the economy managers in a fixed sequence, then schedules
 * a repeating bank interest task whose period comes from config. Shutdown first saves each online
 * player's currency data. It then shuts down treasury and dynamic pricing when they have
 * instances, followed by the log, economy, ledger and tax managers.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.BankInterestTask;
import com.cyvivik.core.economy.BankManager;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.exchange.ExchangeManager;
import com.cyvivik.core.economy.ledger.LedgerManager;
import com.cyvivik.core.economy.logging.EconomyLogManager;
import com.cyvivik.core.economy.pricing.DynamicPricingManager;
import com.cyvivik.core.economy.tax.TaxManager;
import com.cyvivik.core.economy.treasury.TreasuryManager;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.tasks.TaskRegistry;

/**
 * Bootstraps the economy: registers CurrencyRegistry, initializes EconomyManager,
 * and starts the periodic BankInterestTask if enabled in config.
 */
public final class EconomySubsystem implements CoreSubsystem {
    /**
     * The interest period is read from period_minutes first and falls back to the legacy
     * interval_minutes key only when the first is missing or not positive.
     */
    private static final String BANK_INTEREST_ENABLED_KEY = "economy.bank.interest.enabled";
    private static final String BANK_INTEREST_PERIOD_MINUTES_KEY = "economy.bank.interest.period_minutes";
    private static final String BANK_INTEREST_LEGACY_INTERVAL_MINUTES_KEY = "economy.bank.interest.interval_minutes";

    private final BootstrapContext ctx;

    public EconomySubsystem(BootstrapContext ctx) { this.ctx = ctx; }

    @Override
    public void init() {
        // Defaults to true, so a config without the key still starts the economy.
        if (!CoreConfig.getBoolean("economy.enabled", true)) {
            LogUtil.info("Economy disabled; skipping registration");
            return;
        }
        // Currencies are loaded before any manager is initialized, so the registry is already
        // filled when the managers below start.
        CurrencyRegistry.loadFromConfig(ConfigManager.getSection("economy.currencies"));
        LogUtil.info("Loaded CurrencyRegistry: " + CurrencyRegistry.size() + " currencies");
        LogUtil.info("Loaded EconomyConfig: enabled=" + CoreConfig.getBoolean("economy.enabled", true));
        EconomyManager.init();
        BankManager.init();
        EconomyLogManager.init();
        LedgerManager.init();
        TaxManager.init();
        ExchangeManager.init();
        TreasuryManager.init(ctx.getPlugin());
        DynamicPricingManager.init(ctx.getPlugin());
        LogUtil.info("Loaded Economy extensions: Treasury and DynamicPricing");

        boolean interestEnabled = CoreConfig.getBoolean(BANK_INTEREST_ENABLED_KEY, true);
        if (interestEnabled) {
            int periodMinutes = CoreConfig.getInt(BANK_INTEREST_PERIOD_MINUTES_KEY, 0);
            String periodSourceKey = BANK_INTEREST_PERIOD_MINUTES_KEY;

            // Example: period_minutes absent gives 0; interval_minutes 30 then makes periodMinutes
            // 30, with the legacy key recorded as the source. If both are 0 or negative, the check
            // below leaves the task unscheduled.
            if (periodMinutes <= 0) {
                int legacyIntervalMinutes = CoreConfig.getInt(BANK_INTEREST_LEGACY_INTERVAL_MINUTES_KEY, 0);
                if (legacyIntervalMinutes > 0) {
                    periodMinutes = legacyIntervalMinutes;
                    periodSourceKey = BANK_INTEREST_LEGACY_INTERVAL_MINUTES_KEY;
                    LogUtil.warn("Missing or invalid economy.bank.interest.period_minutes; using legacy economy.bank.interest.interval_minutes.");
                }
            }

            if (periodMinutes <= 0) {
                LogUtil.warn("Bank interest enabled, but economy.bank.interest.period_minutes must be > 0. Task not scheduled.");
            } else {
                // Converts minutes to server ticks at 60 seconds per minute and 20 ticks per
                // second, so 15 minutes gives 18000 ticks; the long literals keep the product in
                // long arithmetic. The same value is used as the initial delay and the period, so
                // the first run comes one full period after startup.
                long periodTicks = periodMinutes * 60L * 20L;
                boolean debugEnabled = CoreConfig.getBoolean("core.debug", false);
                BankInterestTask bankInterestTask = new BankInterestTask(debugEnabled);
                int bankInterestTaskId = TaskRegistry.getInstance().runTaskTimer(bankInterestTask, periodTicks, periodTicks);
                // A return of -1 is treated as a scheduling failure; any other value is logged as
                // the task id.
                if (bankInterestTaskId != -1) {
                    LogUtil.info("Bank interest task started: every " + periodMinutes + " minute(s) (" + periodTicks + " ticks), source=" + periodSourceKey + ", taskId=" + bankInterestTaskId);
                } else {
                    LogUtil.error("Failed to start BankInterestTask");
                }
            }
        } else {
            LogUtil.info("Bank interest task disabled in configuration");
        }
        LogUtil.info("Initialized Economy subsystem");
    }

    @Override
    public void shutdown() {
        // Save all online players' balances before shutdown
        try {
            for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                // Each save is wrapped on its own so one player's failure does not stop the others
                // being saved, and saving runs before any manager is shut down.
                try { com.cyvivik.core.data.CurrencyDataStore.save(p); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        if (TreasuryManager.getInstance() != null) {
            TreasuryManager.getInstance().shutdown();
        }
        if (DynamicPricingManager.getInstance() != null) {
            DynamicPricingManager.getInstance().shutdown();
        }

        EconomyLogManager.shutdown();
        EconomyManager.shutdown();
        LedgerManager.shutdown();
        TaxManager.shutdown();
        LogUtil.info("Shutdown Economy subsystem");
    }

    @Override
    public String getName() { return "Economy"; }
}
