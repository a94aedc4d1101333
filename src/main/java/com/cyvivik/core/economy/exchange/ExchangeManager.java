/*
 * Converts a player's balance in one configured currency into another, using rates held in a
 * static map that is shared by every caller. init or reload reads the enable flag, rounding scale
 * and default fee, then rebuilds the map from the config, where each entry is either a structured
 * section or a plain number keyed "<from>_to_<to>" and is checked against the currency registry.
 * convert checks its inputs and the stored rate, confirms funds through the economy provider,
 * withdraws the source amount, deposits the rounded output and re-deposits the source if that
 * deposit fails. After a successful exchange it writes withdraw, deposit and fee entries to the
 * economy log.
 */
package com.cyvivik.core.economy.exchange;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.economy.logging.EconomyLogEntry;
import com.cyvivik.core.economy.logging.EconomyLogManager;
import com.cyvivik.core.logging.LogUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Config-driven currency exchange system.
 */
public class ExchangeManager {

    private static final String EXCHANGE_ROOT = "economy.exchange";
    private static final String EXCHANGE_ENABLED_PATH = EXCHANGE_ROOT + ".enabled";
    private static final String EXCHANGE_ROUNDING_PATH = EXCHANGE_ROOT + ".rounding";
    private static final String EXCHANGE_DEFAULT_FEE_PATH = EXCHANGE_ROOT + ".fee_percent";
    private static final String EXCHANGE_RATES_PATH = EXCHANGE_ROOT + ".rates";

    /**
     * Keyed by the lowercased config key, but lookups scan the values by currency pair. If two
     * keys define the same pair, whichever HashMap iteration reaches first wins.
     */
    private static final Map<String, ExchangeRate> rates = new HashMap<>();
    
    /**
     * These defaults apply only until reload overwrites them from the config.
     */
    private static boolean enabled = true;
    private static int roundingDecimalPlaces = 2;
    private static double defaultFeePercent = 0.0;

    private ExchangeManager() {
    }

    public static void init() {
        reload();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns a copy, so callers cannot add or remove entries. The ExchangeRate objects are
     * shared, but their fields are final.
     */
    public static Map<String, ExchangeRate> getAllRates() {
        return new HashMap<>(rates);
    }

    /**
     * Both IDs are normalised first, so the lookup ignores case and surrounding spaces. The match
     * is directional: a gold-to-silver rate does not serve silver to gold. Returns null when
     * either currency is unknown or no pair matches.
     */
    public static ExchangeRate findRate(String fromCurrency, String toCurrency) {
        String resolvedFrom = resolveCurrencyId(fromCurrency);
        String resolvedTo = resolveCurrencyId(toCurrency);
        if (resolvedFrom == null || resolvedTo == null) {
            return null;
        }

        for (ExchangeRate rate : rates.values()) {
            if (rate.matches(resolvedFrom, resolvedTo)) {
                return rate;
            }
        }
        return null;
    }

    public static boolean canExchange(String fromCurrency, String toCurrency) {
        return findRate(fromCurrency, toCurrency) != null;
    }

    /**
     * Returns the amount deposited in the target currency, or -1 for any rejection or failure. For
     * example, 100 units at rate 0.5 with a 2% fee give a raw output of 50, 49 after the fee and
     * 49.0 after rounding, and 1.0 is logged as the fee.
     */
    public static double convert(UUID playerId, String fromCurrency, String toCurrency, double amount) {
        if (!enabled) {
            LogUtil.warn("Exchange rejected: economy.exchange.enabled is false");
            return -1;
        }

        if (playerId == null) {
            LogUtil.warn("Exchange rejected due to null playerId");
            return -1;
        }

        if (!Double.isFinite(amount) || amount <= 0.0) {
            LogUtil.warn("Exchange rejected due to invalid amount: " + amount);
            return -1;
        }

        String resolvedFrom = resolveCurrencyId(fromCurrency);
        String resolvedTo = resolveCurrencyId(toCurrency);
        if (resolvedFrom == null || resolvedTo == null) {
            LogUtil.warn("Exchange rejected due to unknown currency IDs: from=" + fromCurrency + ", to=" + toCurrency);
            return -1;
        }

        // registerRate never stores a pair whose two sides are the same, so this case is rejected
        // here with its own message instead of a missing-rate one.
        if (resolvedFrom.equals(resolvedTo)) {
            LogUtil.warn("Exchange rejected because source and target currencies are identical: " + resolvedFrom);
            return -1;
        }

        ExchangeRate rate = findRate(resolvedFrom, resolvedTo);
        if (rate == null) {
            LogUtil.warn("Exchange rejected due to missing rate for " + resolvedFrom + " -> " + resolvedTo);
            return -1;
        }

        // The stored rate must be positive and finite, and its fee must lie between 0 and 100,
        // before any money moves.
        double configuredRate = rate.getRate();
        double configuredFeePercent = rate.getFeePercent();
        if (!Double.isFinite(configuredRate) || configuredRate <= 0.0) {
            LogUtil.warn("Exchange rejected due to invalid configured rate for " + resolvedFrom + " -> " + resolvedTo);
            return -1;
        }
        if (!Double.isFinite(configuredFeePercent) || configuredFeePercent < 0.0 || configuredFeePercent > 100.0) {
            LogUtil.warn("Exchange rejected due to invalid configured fee for " + resolvedFrom + " -> " + resolvedTo);
            return -1;
        }

        EconomyProvider provider = EconomyManager.getProvider();
        if (provider == null || !provider.isEnabled()) {
            LogUtil.error("Exchange failed: economy provider unavailable for " + playerId);
            return -1;
        }

        // Funds are checked in the resolved source currency before anything is withdrawn.
        boolean has = provider.has(playerId, amount, resolvedFrom);
        if (!has) {
            LogUtil.warn("Exchange rejected due to insufficient funds: player=" + playerId
                    + ", currency=" + resolvedFrom + ", required=" + amount);
            return -1;
        }

        double rawOutput = rate.calculateRawOutput(amount);
        // rawOutput is amount times rate. outputAfterFee removes the fee percentage, so a 100% fee
        // gives 0 and is rejected here.
        double outputAfterFee = rate.calculateFinalOutput(amount);
        if (!Double.isFinite(rawOutput) || rawOutput <= 0.0 || !Double.isFinite(outputAfterFee) || outputAfterFee <= 0.0) {
            LogUtil.warn("Exchange rejected due to invalid output calculation for player " + playerId);
            return -1;
        }

        // Rounds HALF_UP to roundingDecimalPlaces. A small exchange can round to zero: 0.004 at
        // two places becomes 0.00 and is rejected.
        double finalOutput = round(outputAfterFee);
        if (!Double.isFinite(finalOutput) || finalOutput <= 0.0) {
            LogUtil.warn("Exchange rejected due to non-positive final output after rounding for player " + playerId);
            return -1;
        }

        // The fee comes from the unrounded values, and max keeps floating-point noise from making
        // it negative.
        double feeAmount = Math.max(0.0, rawOutput - outputAfterFee);
        String sourceTag = "exchange:" + resolvedFrom + "_to_" + resolvedTo;

        // The source is withdrawn first, so the target is credited only after the funds have left.
        // The tag suffixes tell the withdraw, deposit and rollback entries apart.
        EconomyResponse wresp = provider.withdraw(playerId, resolvedFrom, amount, sourceTag + ":withdraw");
        if (!wresp.isSuccess()) {
            LogUtil.warn("Exchange failed during source withdrawal: player=" + playerId
                    + ", pair=" + resolvedFrom + "->" + resolvedTo);
            return -1;
        }

        // If the deposit fails, the original amount is deposited back into the source currency.
        // Failure is returned either way, and the log level shows whether that rollback succeeded.
        EconomyResponse dresp = provider.deposit(playerId, resolvedTo, finalOutput, sourceTag + ":deposit");
        if (!dresp.isSuccess()) {
            EconomyResponse rresp = provider.deposit(playerId, resolvedFrom, amount, sourceTag + ":rollback");
            if (rresp == null || !rresp.isSuccess()) {
                LogUtil.error("Exchange deposit failed and rollback failed for player "
                        + playerId + " (manual intervention may be required)");
            } else {
                LogUtil.warn("Exchange deposit failed; source withdrawal rolled back for player " + playerId);
            }
            return -1;
        }

        // The log is written only after both balance changes have succeeded.
        logExchange(playerId, resolvedFrom, resolvedTo, amount, finalOutput, feeAmount, configuredRate, configuredFeePercent);
        return finalOutput;
    }

    /**
     * Builds a fresh snapshot for display. Each rate is formatted to four decimals and its fee to
     * two.
     */
    public static Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("enabled", enabled);
        stats.put("rounding_decimal_places", roundingDecimalPlaces);
        stats.put("default_fee_percent", defaultFeePercent);
        stats.put("rate_count", rates.size());

        Map<String, String> rateDetails = new HashMap<>();
        for (Map.Entry<String, ExchangeRate> entry : rates.entrySet()) {
            ExchangeRate rate = entry.getValue();
            rateDetails.put(entry.getKey(), String.format("%.4f (%.2f%% fee)", rate.getRate(), rate.getFeePercent()));
        }
        stats.put("rates", rateDetails);
        return stats;
    }

    /**
     * The settings are read before the rates are cleared, and the clear happens even when exchange
     * is disabled, so disabling leaves no rates at all. A negative rounding value is raised to 0.
     * defaultFeePercent must be set before loadFromConfig, because both loaders fall back to it.
     */
    public static void reload() {
        enabled = ConfigManager.getBoolean(EXCHANGE_ENABLED_PATH, true);
        roundingDecimalPlaces = Math.max(0, ConfigManager.getInt(EXCHANGE_ROUNDING_PATH, 2));
        defaultFeePercent = clampFee(ConfigManager.getDouble(EXCHANGE_DEFAULT_FEE_PATH, 0.0));

        rates.clear();
        if (!enabled) {
            LogUtil.info("Exchange system is disabled");
            return;
        }

        loadFromConfig();
        LogUtil.info("Exchange configuration reloaded with " + rates.size() + " rate(s)");
    }

    /**
     * Each entry loads on its own: an exception in one is logged, and the rest still load.
     */
    private static void loadFromConfig() {
        if (ConfigManager.get() == null) {
            LogUtil.warn("Exchange configuration unavailable; no rates loaded");
            return;
        }

        ConfigurationSection ratesSection = ConfigManager.getSection(EXCHANGE_RATES_PATH);
        if (ratesSection == null || ratesSection.getKeys(false).isEmpty()) {
            LogUtil.warn("No exchange rates found at " + EXCHANGE_RATES_PATH);
            return;
        }

        for (String rateKey : ratesSection.getKeys(false)) {
            Object value = ratesSection.get(rateKey);
            try {
                // A section is read as from, to, rate and fee_percent. Any other value is taken as
                // a bare rate, with the currency pair encoded in the key.
                if (value instanceof ConfigurationSection) {
                    loadStructuredRate(rateKey, (ConfigurationSection) value);
                } else {
                    loadSimpleRate(rateKey, value);
                }
            } catch (Exception e) {
                LogUtil.error("Failed to load exchange rate '" + rateKey + "': " + e.getMessage(), e);
            }
        }

        if (rates.isEmpty()) {
            LogUtil.warn("No valid exchange rates loaded from " + EXCHANGE_RATES_PATH);
        }
    }

    private static void loadStructuredRate(String rateKey, ConfigurationSection rateConfig) {
        String from = resolveCurrencyId(rateConfig.getString("from"));
        String to = resolveCurrencyId(rateConfig.getString("to"));
        // A missing rate defaults to NaN, so registerRate rejects it. A missing fee falls back to
        // the configured default.
        double rate = rateConfig.getDouble("rate", Double.NaN);
        double feePercent = rateConfig.getDouble("fee_percent", defaultFeePercent);

        if (!registerRate(rateKey, from, to, rate, feePercent)) {
            LogUtil.warn("Skipping invalid structured exchange rate: " + rateKey);
        }
    }

    private static void loadSimpleRate(String rateKey, Object value) {
        double rate = parseDouble(value, Double.NaN);
        if (Double.isNaN(rate)) {
            LogUtil.warn("Skipping exchange rate '" + rateKey + "': value is not numeric");
            return;
        }

        // The key is lowercased before splitting, so "Gold_to_Silver" gives "gold" and "silver". A
        // key containing "_to_" more than once splits into more than two parts and is skipped, so
        // an ID with "_to_" inside cannot use this form.
        String[] pair = rateKey.toLowerCase(Locale.ROOT).split("_to_");
        if (pair.length != 2) {
            LogUtil.warn("Skipping exchange rate '" + rateKey + "': expected key format <from>_to_<to>");
            return;
        }

        String from = resolveCurrencyId(pair[0]);
        String to = resolveCurrencyId(pair[1]);
        if (!registerRate(rateKey, from, to, rate, defaultFeePercent)) {
            LogUtil.warn("Skipping invalid simple exchange rate: " + rateKey);
        }
    }

    /**
     * Returns false for any rejection. Only the registry checks log their own reason; callers log
     * a generic skip. A fee outside 0 to 100 is clamped rather than rejected, so 150 becomes 100.
     * Keys that differ only in case overwrite each other.
     */
    private static boolean registerRate(String rateKey, String from, String to, double rate, double feePercent) {
        if (from == null || to == null || from.equals(to)) {
            return false;
        }

        if (!Double.isFinite(rate) || rate <= 0) {
            return false;
        }

        if (!Double.isFinite(feePercent)) {
            return false;
        }

        if (CurrencyRegistry.get(from) == null) {
            LogUtil.warn("Skipping exchange rate '" + rateKey + "': unknown from currency '" + from + "'");
            return false;
        }

        if (CurrencyRegistry.get(to) == null) {
            LogUtil.warn("Skipping exchange rate '" + rateKey + "': unknown to currency '" + to + "'");
            return false;
        }

        ExchangeRate exchangeRate = new ExchangeRate(from, to, rate, clampFee(feePercent));
        rates.put(rateKey.toLowerCase(Locale.ROOT), exchangeRate);
        LogUtil.debug("Loaded exchange rate: " + exchangeRate);
        return true;
    }

    /**
     * The balances are read after the exchange, so both entries record post-exchange figures, or
     * NaN without a provider. The fee entry is booked in the target currency with its amount
     * rounded.
     */
    private static void logExchange(UUID playerId, String fromCurrency, String toCurrency,
                                    double inputAmount, double outputAmount, double feeAmount,
                                    double rate, double feePercent) {
        String source = "exchange:" + fromCurrency + "_to_" + toCurrency;

        EconomyProvider provider = EconomyManager.getProvider();
        double fromBalanceAfter = provider != null ? provider.getBalance(playerId, fromCurrency) : Double.NaN;
        double toBalanceAfter = provider != null ? provider.getBalance(playerId, toCurrency) : Double.NaN;

        EconomyLogManager.log(new EconomyLogEntry(
            playerId,
            null,
            fromCurrency,
            inputAmount,
            fromBalanceAfter,
            "EXCHANGE_WITHDRAW",
            source
        ));

        EconomyLogManager.log(new EconomyLogEntry(
            playerId,
            null,
            toCurrency,
            outputAmount,
            toBalanceAfter,
            "EXCHANGE_DEPOSIT",
            source + ":rate=" + formatNumber(rate)
        ));

        if (feeAmount > 0) {
            EconomyLogManager.log(new EconomyLogEntry(
                playerId,
                null,
                toCurrency,
                round(feeAmount),
                toBalanceAfter,
                "EXCHANGE_FEE",
                source + ":fee_percent=" + formatNumber(feePercent)
            ));
        }
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 2.675 rounds to 2.68 from its decimal
     * form. It throws NumberFormatException for NaN or infinity, which convert excludes before
     * calling.
     */
    private static double round(double value) {
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(roundingDecimalPlaces, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Tries the exact trimmed ID, then its lowercase form, then a case-insensitive scan of the
     * registry, and returns the registry's own spelling. For example, " GOLD " trims to "GOLD"; if
     * that is not registered, "gold" is tried. Null, blank or unknown input gives null.
     */
    private static String resolveCurrencyId(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        if (CurrencyRegistry.get(trimmed) != null) {
            return trimmed;
        }

        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (CurrencyRegistry.get(lower) != null) {
            return lower;
        }

        for (String currencyId : CurrencyRegistry.getAll().keySet()) {
            if (currencyId.equalsIgnoreCase(trimmed)) {
                return currencyId;
            }
        }

        return null;
    }

    /**
     * Accepts a Number or a trimmed numeric String, and anything else yields def. Non-finite
     * results also yield def, so the string "NaN" returns def rather than NaN.
     */
    private static double parseDouble(Object value, double def) {
        if (value instanceof Number) {
            double parsed = ((Number) value).doubleValue();
            return Double.isFinite(parsed) ? parsed : def;
        }
        if (value instanceof String) {
            try {
                double parsed = Double.parseDouble(((String) value).trim());
                return Double.isFinite(parsed) ? parsed : def;
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    /**
     * NaN or infinity becomes 0, and other values are clamped to 0 through 100, so -5 becomes 0.
     */
    private static double clampFee(double feePercent) {
        if (!Double.isFinite(feePercent)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(100.0, feePercent));
    }

    /**
     * Strips trailing zeros and avoids exponent notation: 10.0 gives "10" and 1.50 gives "1.5".
     * Non-finite values print as "0".
     */
    private static String formatNumber(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
