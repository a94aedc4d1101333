/*
 * Caches the economy settings read from the "economy" section via ConfigManager. The constructor
 * loads them at once, and reload re-reads and overwrites every field. When the section is missing,
 * reload uses fixed defaults. Values stay as cached until reload runs again.
 */
package com.cyvivik.core.economy;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;

import java.math.BigDecimal;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Configuration handler for economy settings
 */
public class EconomyConfig {

    private final RunestoneCore plugin;
    private boolean enabled;
    private String currencyName;
    private String currencySymbol;
    private BigDecimal startingBalance;
    private boolean logTransactions;
    private boolean keepHistory;
    private int historyLimitPerPlayer;

    /**
     * reload runs inside the constructor, so ConfigManager must be able to supply the section when
     * this object is built.
     */
    public EconomyConfig(RunestoneCore plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reload settings from the "economy" configuration section
     */
    public void reload() {
        ConfigurationSection economySection = ConfigManager.getSection("economy");

        if (economySection != null) {
            this.enabled = economySection.getBoolean("enabled", true);
            this.currencyName = economySection.getString("currency_name", "Gold");
            this.currencySymbol = economySection.getString("currency_symbol", "⛁");
            // BigDecimal.valueOf uses the double's shortest decimal form, so a configured 0.1
            // becomes exactly 0.1 rather than its binary expansion.
            this.startingBalance = BigDecimal.valueOf(economySection.getDouble("starting_balance", 0.0));
            this.logTransactions = economySection.getBoolean("log_transactions", true);
            this.keepHistory = economySection.getBoolean("keep_history", true);
            this.historyLimitPerPlayer = economySection.getInt("history_limit_per_player", 100);
        } else {
            // Default values if economy section is not found
            this.enabled = true;
            // These defaults match the per-key fallbacks above. A missing section and an empty one
            // therefore give the same settings, except that the starting balance here is
            // BigDecimal.ZERO rather than 0.0 with scale 1.
            this.currencyName = "Gold";
            this.currencySymbol = "⛁";
            this.startingBalance = BigDecimal.ZERO;
            this.logTransactions = true;
            this.keepHistory = true;
            this.historyLimitPerPlayer = 100;
        }
    }

    // Getters
    public boolean isEnabled() {
        return enabled;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public BigDecimal getStartingBalance() {
        return startingBalance;
    }

    public boolean isLogTransactions() {
        return logTransactions;
    }

    public boolean isKeepHistory() {
        return keepHistory;
    }

    public int getHistoryLimitPerPlayer() {
        return historyLimitPerPlayer;
    }

    public RunestoneCore getPlugin() {
        return plugin;
    }
}
