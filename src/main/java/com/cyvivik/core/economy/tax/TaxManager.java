package com.cyvivik.core.economy.tax;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.EconomyEventDispatcher;
import com.cyvivik.core.economy.events.EconomyDepositEvent;
import com.cyvivik.core.economy.ledger.LedgerEntry;
import com.cyvivik.core.economy.ledger.LedgerManager;
import com.cyvivik.core.economy.logging.EconomyLogEntry;
import com.cyvivik.core.economy.logging.EconomyLogManager;
import com.cyvivik.core.economy.treasury.TreasuryManager;
import com.cyvivik.core.logging.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Central manager for the tax system.
 * Handles tax rule registration, calculation, and collection.
 */
public class TaxManager {

    private static final Map<String, TaxRule> rules = new HashMap<>();
    private static boolean enabled = true;

    private TaxManager() {}

    /**
     * Initialize the tax system.
     */
    public static void init() {
        // The flag is read before any rules load; when disabled, the rule map keeps whatever it
        // held before.
        enabled = ConfigManager.getBoolean("economy.taxes.enabled", true);

        if (enabled) {
            // Load tax rules from config
            loadFromConfig();
            LogUtil.info("Tax System initialized with " + rules.size() + " rules");
        } else {
            LogUtil.info("Tax System is disabled");
        }
    }

    /**
     * Shutdown the tax system.
     */
    public static void shutdown() {
        rules.clear();
        LogUtil.info("Tax System shutdown.");
    }

    /**
     * Load tax rules from configuration.
     */
    private static void loadFromConfig() {
        // Clears first so a reload leaves exactly these four rules.
        rules.clear();

        // Load pay tax rule
        boolean payTaxEnabled = ConfigManager.getBoolean("economy.taxes.pay_tax_enabled", true);
        double payTaxPercent = ConfigManager.getDouble("economy.taxes.pay_tax_percent", 2.0);
        // Null currency makes each rule apply to every currency.
        rules.put("pay_tax", new TaxRule("pay_tax", payTaxEnabled, payTaxPercent, null));

        // Load bank interest tax rule
        boolean bankInterestTaxEnabled = ConfigManager.getBoolean("economy.taxes.bank_interest_tax_enabled", true);
        double bankInterestTaxPercent = ConfigManager.getDouble("economy.taxes.bank_interest_tax_percent", 10.0);
        rules.put("bank_interest_tax", new TaxRule("bank_interest_tax", bankInterestTaxEnabled, bankInterestTaxPercent, null));

        // Load auction tax rule
        boolean auctionTaxEnabled = ConfigManager.getBoolean("economy.taxes.auction_tax_enabled", false);
        double auctionTaxPercent = ConfigManager.getDouble("economy.taxes.auction_tax_percent", 5.0);
        rules.put("auction_tax", new TaxRule("auction_tax", auctionTaxEnabled, auctionTaxPercent, null));

        // Load shop tax rule
        boolean shopTaxEnabled = ConfigManager.getBoolean("economy.taxes.shop_tax_enabled", false);
        double shopTaxPercent = ConfigManager.getDouble("economy.taxes.shop_tax_percent", 3.0);
        rules.put("shop_tax", new TaxRule("shop_tax", shopTaxEnabled, shopTaxPercent, null));

        LogUtil.debug("Loaded tax rules: " + rules.keySet());
    }

    /**
     * Get a tax rule by ID.
     */
    public static TaxRule getRule(String ruleId) {
        return rules.get(ruleId);
    }

    /**
     * Check if the tax system is enabled.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Apply tax to an amount using a rule.
     * Returns the amount after tax is deducted.
     * Records tax in ledger and economy logs.
     * Routes tax to Treasury if configured.
     */
    public static double applyTax(String currencyId, double amount, String ruleId, UUID playerId, String source) {
        if (!enabled || amount <= 0) {
            return amount;
        }

        TaxRule rule = getRule(ruleId);
        if (rule == null || !rule.isEnabled() || !rule.appliesToCurrency(currencyId)) {
            return amount;
        }

        double taxAmount = rule.calculateTax(amount);
        // Zero tax, from a 0% rule or tiny amount, skips logging, ledger, treasury and event.
        if (taxAmount <= 0) {
            return amount;
        }

        // Apply tax collection (log to ledger/economy log)
        collectTax(currencyId, taxAmount, ruleId, playerId, source);

        // Example: amount 200 with the default 2% pay tax returns 196 and collects 4.
        return amount - taxAmount;
    }

    /**
     * Collect tax and record it in logs.
     * Routes tax to Treasury if configured.
     */
    public static void collectTax(String currencyId, double taxAmount, String ruleId, UUID playerId, String source) {
        // Log to economy log
        EconomyLogEntry logEntry = new EconomyLogEntry(
            playerId,
            null,
            currencyId,
            taxAmount,
            0.0,
            "TAX_COLLECTION",
            source + ":" + ruleId
        );
        EconomyLogManager.log(logEntry);

        // Record in ledger
        LedgerEntry ledgerEntry = new LedgerEntry(
            currencyId,
            -taxAmount,
            "TAX_PAID",
            ruleId + " via " + source
        );
        // Ledger amount is negative because the player is charged; this method records the tax but
        // never withdraws it.
        LedgerManager.add(playerId, ledgerEntry);

        // Route to Treasury if enabled
        if (TreasuryManager.getInstance() != null && CoreConfig.getBoolean("treasury.route_taxes_to_treasury", false)) {
            TreasuryManager.getInstance().getTreasury().deposit(currencyId, taxAmount, "TAX:" + ruleId);
        }

        // Fire deposit event
        EconomyDepositEvent event = new EconomyDepositEvent(null, taxAmount, 0.0, source + ":" + ruleId);
        EconomyEventDispatcher.callEventSync(event);

        LogUtil.debug(String.format("Collected %.2f %s tax from player %s via %s (%s)",
            taxAmount, currencyId, playerId, source, ruleId));
    }

    /**
     * Get all tax rules.
     */
    public static Map<String, TaxRule> getAllRules() {
        return new HashMap<>(rules);
    }

    /**
     * Get tax statistics.
     */
    public static Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("enabled", enabled);
        stats.put("rule_count", rules.size());

        Map<String, String> ruleDetails = new HashMap<>();
        for (Map.Entry<String, TaxRule> entry : rules.entrySet()) {
            TaxRule rule = entry.getValue();
            ruleDetails.put(entry.getKey(), String.format("%.2f%% (%s)",
                rule.getPercent(), rule.isEnabled() ? "enabled" : "disabled"));
        }
        stats.put("rules", ruleDetails);

        return stats;
    }

    /**
     * Reload tax configuration.
     */
    public static void reload() {
        // Unlike init, this loads rules without rereading the enabled flag.
        loadFromConfig();
        LogUtil.info("Tax configuration reloaded");
    }
}
