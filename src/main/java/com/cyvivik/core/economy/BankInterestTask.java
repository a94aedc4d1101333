/*
 * Periodically credits bank interest for each account and currency. The run method checks three
 * enable flags, reads the rate, minimum balance, cap and compound settings, then builds a
 * per-currency rate table from registered currencies, using config overrides where present and the
 * base rate otherwise. Each account's positive balance in each rated currency yields interest that
 * BankAccount.payInterest taxes and deposits. In simple (non-compound) mode the task remembers
 * interest already paid per owner and currency, so later cycles earn only on the balance minus
 * that amount. Failures in one account are logged and the loop moves on.
 */
package com.cyvivik.core.economy;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Bank interest task.
 *
 * Interest is paid per currency rate from "economy.bank.interest.rates".
 * If a currency has no explicit override, it falls back to
 * "economy.bank.interest.rate_percent". A rate of 0 disables interest for
 * that currency.
 */
public class BankInterestTask extends BukkitRunnable {

    private static final String ECONOMY_ENABLED_PATH = "economy.enabled";
    private static final String BANK_ENABLED_PATH = "economy.bank.enabled";
    private static final String INTEREST_ROOT = "economy.bank.interest";
    private static final String INTEREST_ENABLED_PATH = "economy.bank.interest.enabled";
    private static final String INTEREST_RATE_PERCENT_PATH = "economy.bank.interest.rate_percent";
    private static final String INTEREST_RATES_PATH = "economy.bank.interest.rates";
    private static final String INTEREST_MIN_BALANCE_PATH = "economy.bank.interest.min_balance";
    private static final String INTEREST_MAX_INTEREST_PATH = "economy.bank.interest.max_interest";
    private static final String INTEREST_COMPOUND_PATH = "economy.bank.interest.compound";
    private static final String INTEREST_LOGGING_ENABLED_PATH = "economy.logging.log_interest";

    /**
     * Only controls whether debug log lines are written; it has no effect on payouts.
     */
    private final boolean debugMode;
    /**
     * Owner to currency to total interest paid while simple mode is active; lives in this
     * instance, so it persists across repeated runs of the same task.
     */
    private final Map<UUID, Map<String, Double>> accruedSimpleInterest = new ConcurrentHashMap<>();

    public BankInterestTask(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public void run() {
        if (!CoreConfig.getBoolean(ECONOMY_ENABLED_PATH, true)
            || !CoreConfig.getBoolean(BANK_ENABLED_PATH, true)
            || !CoreConfig.getBoolean(INTEREST_ENABLED_PATH, true)) {
            return;
        }

        // Non-finite or negative settings become 0; for maxInterest, 0 means no cap because the
        // cap is only applied when it is above 0.
        double baseRatePercent = sanitizeNonNegative(CoreConfig.getDouble(INTEREST_RATE_PERCENT_PATH, 0.0));
        double minBalance = sanitizeNonNegative(CoreConfig.getDouble(INTEREST_MIN_BALANCE_PATH, 0.0));
        double maxInterest = sanitizeNonNegative(CoreConfig.getDouble(INTEREST_MAX_INTEREST_PATH, 0.0));
        boolean compoundEnabled = CoreConfig.getBoolean(INTEREST_COMPOUND_PATH, true);
        boolean logInterestEnabled = CoreConfig.getBoolean(INTEREST_LOGGING_ENABLED_PATH, true);
        // Compound mode ignores accrued interest, so it is dropped; if simple mode is turned on
        // again later, tracking starts from zero.
        if (compoundEnabled && !accruedSimpleInterest.isEmpty()) {
            accruedSimpleInterest.clear();
        }

        // Empty when no registered currency has a positive rate; the cycle then pays nothing and
        // leaves accrued state as it is.
        Map<String, Double> ratesByCurrency = resolveRatesByCurrency(baseRatePercent);
        if (ratesByCurrency.isEmpty()) {
            if (debugMode) {
                LogUtil.debug("[BankInterest] Skipping cycle because no positive interest rates are configured");
            }
            return;
        }

        // BankManager.getAll returns a copy, so accounts created during the cycle are not seen
        // until the next run.
        Map<UUID, BankAccount> accounts = BankManager.getAll();
        if (accounts == null || accounts.isEmpty()) {
            // With no accounts left there is no owner to keep simple-mode state for.
            if (!compoundEnabled && !accruedSimpleInterest.isEmpty()) {
                accruedSimpleInterest.clear();
            }
            if (debugMode) {
                LogUtil.debug("[BankInterest] Skipping cycle because there are no bank accounts");
            }
            return;
        }

        int accountsProcessed = 0;
        int payoutsApplied = 0;
        double totalInterest = 0.0;

        try {
            for (Map.Entry<UUID, BankAccount> accountEntry : accounts.entrySet()) {
                UUID ownerId = accountEntry.getKey();
                BankAccount account = accountEntry.getValue();
                if (account == null) {
                    continue;
                }

                accountsProcessed++;

                // Catching per account means one failing account does not stop payouts to the
                // rest.
                try {
                    for (Map.Entry<String, Double> rateEntry : ratesByCurrency.entrySet()) {
                        String currencyId = rateEntry.getKey();
                        double ratePercent = rateEntry.getValue();
                        if (!Double.isFinite(ratePercent) || ratePercent <= 0.0) {
                            continue;
                        }

                        double balance = account.getBalance(currencyId);
                        // An empty or invalid balance resets the accrued amount, so a refilled
                        // account starts earning on its full balance again.
                        if (!Double.isFinite(balance) || balance <= 0.0) {
                            if (!compoundEnabled) {
                                setAccruedSimpleInterest(ownerId, currencyId, 0.0);
                            }
                            continue;
                        }
                        // Below the minimum no interest is paid, but the accrued amount is capped
                        // at the balance; for example accrued 30 with balance 20 becomes 20.
                        if (balance < minBalance) {
                            if (!compoundEnabled) {
                                double accrued = Math.min(getAccruedSimpleInterest(ownerId, currencyId), balance);
                                setAccruedSimpleInterest(ownerId, currencyId, accrued);
                            }
                            continue;
                        }

                        // In simple mode the base excludes earlier interest: balance 1100 with
                        // accrued 100 gives base 1000; at 5% that pays 50, accrued becomes 150,
                        // and the next cycle's balance of 1150 again gives base 1000.
                        double interestBase = balance;
                        if (!compoundEnabled) {
                            double accrued = Math.min(getAccruedSimpleInterest(ownerId, currencyId), balance);
                            if (!Double.isFinite(accrued) || accrued < 0.0) {
                                accrued = 0.0;
                            }
                            setAccruedSimpleInterest(ownerId, currencyId, accrued);
                            interestBase = Math.max(0.0, balance - accrued);
                            if (interestBase <= 0.0) {
                                continue;
                            }
                        }

                        // Rate is a percent: base 1000 at 5 gives 1000 * 0.05 = 50; with
                        // maxInterest 20 the payout becomes 20.
                        double interest = interestBase * (ratePercent / 100.0);
                        if (maxInterest > 0.0) {
                            interest = Math.min(interest, maxInterest);
                        }
                        if (!Double.isFinite(interest) || interest <= 0.0) {
                            continue;
                        }

                        // The pre-tax amount is what is counted in the totals and added to the
                        // accrued amount, even though payInterest may deposit less after tax.
                        boolean applied = account.payInterest(currencyId, interest);
                        if (applied) {
                            payoutsApplied++;
                            totalInterest += interest;
                            if (!compoundEnabled) {
                                addAccruedSimpleInterest(ownerId, currencyId, interest);
                            }
                        } else if (debugMode) {
                            LogUtil.debug("[BankInterest] Failed interest payout for " + account.getOwner() + " " + currencyId);
                        }
                    }
                } catch (Exception accountError) {
                    LogUtil.error("[BankInterest] Account processing failed for " + account.getOwner() + ": " + accountError.getMessage(), accountError);
                }
            }

            // Drops accrued entries for owners whose accounts no longer exist in this snapshot.
            if (!compoundEnabled) {
                pruneSimpleInterestState(accounts.keySet());
            }

            // The cycle summary is logged at info level only when something was paid and interest
            // logging is on; otherwise it goes to debug if enabled.
            if (payoutsApplied > 0 && logInterestEnabled) {
                LogUtil.info("[BankInterest] Cycle complete: accounts=" + accountsProcessed + ", payouts=" + payoutsApplied + ", total=" + totalInterest);
            } else if (debugMode) {
                LogUtil.debug("[BankInterest] Cycle complete: accounts=" + accountsProcessed + ", payouts=" + payoutsApplied + ", total=" + totalInterest);
            }
        } catch (Exception e) {
            LogUtil.error("[BankInterest] Interest cycle failed: " + e.getMessage(), e);
        }
    }

    /**
     * For every non-blank registered currency id, takes its override or the base rate and keeps it
     * only if positive. An override of 0 therefore disables that currency even when the base is
     * positive: base 2 with an override of 0 for one currency leaves that currency out.
     */
    private Map<String, Double> resolveRatesByCurrency(double baseRatePercent) {
        Map<String, Double> resolvedRates = new HashMap<>();
        Map<String, Double> configuredOverrides = loadPerCurrencyOverrides();

        Map<String, Currency> currencies = CurrencyRegistry.getAll();
        if (currencies == null || currencies.isEmpty()) {
            if (debugMode) {
                LogUtil.debug("[BankInterest] No currencies are registered; skipping interest cycle");
            }
            return resolvedRates;
        }

        for (String currencyId : currencies.keySet()) {
            if (currencyId == null || currencyId.isBlank()) {
                continue;
            }

            double ratePercent = configuredOverrides.getOrDefault(currencyId, baseRatePercent);
            if (!Double.isFinite(ratePercent) || ratePercent <= 0.0) {
                continue;
            }

            resolvedRates.put(currencyId, ratePercent);
        }

        return resolvedRates;
    }

    /**
     * Returns an empty map when there is no config or no rates section. Keys that match no
     * registered currency and values that are negative or not numbers (read as NaN) are skipped,
     * so those currencies fall back to the base rate; a value of 0 is kept.
     */
    private Map<String, Double> loadPerCurrencyOverrides() {
        Map<String, Double> rates = new HashMap<>();

        if (ConfigManager.get() == null) {
            return rates;
        }

        ConfigurationSection ratesSection = ConfigManager.getSection(INTEREST_RATES_PATH);
        if (ratesSection == null) {
            return rates;
        }

        for (String key : ratesSection.getKeys(false)) {
            String currencyId = resolveCurrencyId(key);
            if (currencyId == null) {
                if (debugMode) {
                    LogUtil.debug("[BankInterest] Ignoring unknown currency in interest rates: '" + key + "'");
                }
                continue;
            }

            double ratePercent = ratesSection.getDouble(key, Double.NaN);
            if (!Double.isFinite(ratePercent) || ratePercent < 0.0) {
                if (debugMode) {
                    LogUtil.debug("[BankInterest] Ignoring invalid rate for currency '" + key + "'");
                }
                continue;
            }

            rates.put(currencyId, ratePercent);
        }

        return rates;
    }

    /**
     * Maps a config key to the registry's own id: first the trimmed key as written, then its
     * lower-case form, then a case-insensitive scan of all registered ids. For example " Gold " is
     * tried as "Gold", then "gold". Returns null for null, blank or unmatched keys.
     */
    private String resolveCurrencyId(String currencyId) {
        if (currencyId == null) {
            return null;
        }

        String trimmed = currencyId.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        if (CurrencyRegistry.get(trimmed) != null) {
            return trimmed;
        }

        String normalized = trimmed.toLowerCase(Locale.ROOT);
        if (CurrencyRegistry.get(normalized) != null) {
            return normalized;
        }

        for (String registeredId : CurrencyRegistry.getAll().keySet()) {
            if (registeredId.equalsIgnoreCase(trimmed)) {
                return registeredId;
            }
        }

        return null;
    }

    /**
     * Returns 0 when either id is null or nothing has been recorded yet.
     */
    private double getAccruedSimpleInterest(UUID ownerId, String currencyId) {
        if (ownerId == null || currencyId == null) {
            return 0.0;
        }

        Map<String, Double> accountRates = accruedSimpleInterest.get(ownerId);
        if (accountRates == null) {
            return 0.0;
        }

        return accountRates.getOrDefault(currencyId, 0.0);
    }

    /**
     * Non-positive or non-finite amounts are ignored, and a sum is stored only if it stays finite
     * and positive.
     */
    private void addAccruedSimpleInterest(UUID ownerId, String currencyId, double amount) {
        if (ownerId == null || currencyId == null || !Double.isFinite(amount) || amount <= 0.0) {
            return;
        }

        Map<String, Double> perCurrencyAccrued = accruedSimpleInterest.computeIfAbsent(
            ownerId,
            ignored -> new ConcurrentHashMap<>()
        );
        double current = perCurrencyAccrued.getOrDefault(currencyId, 0.0);
        double updated = current + amount;
        if (Double.isFinite(updated) && updated > 0.0) {
            perCurrencyAccrued.put(currencyId, updated);
        }
    }

    /**
     * A zero, negative or non-finite amount removes the entry instead of storing it, and an owner
     * map left empty is removed too, so no empty inner maps remain.
     */
    private void setAccruedSimpleInterest(UUID ownerId, String currencyId, double amount) {
        if (ownerId == null || currencyId == null) {
            return;
        }

        if (!Double.isFinite(amount) || amount <= 0.0) {
            Map<String, Double> perCurrencyAccrued = accruedSimpleInterest.get(ownerId);
            if (perCurrencyAccrued != null) {
                perCurrencyAccrued.remove(currencyId);
                if (perCurrencyAccrued.isEmpty()) {
                    accruedSimpleInterest.remove(ownerId);
                }
            }
            return;
        }

        Map<String, Double> perCurrencyAccrued = accruedSimpleInterest.computeIfAbsent(
            ownerId,
            ignored -> new ConcurrentHashMap<>()
        );
        perCurrencyAccrued.put(currencyId, amount);
    }

    /**
     * An empty or null set of active owners clears all state; otherwise any owner not in the set,
     * or a null key, is removed.
     */
    private void pruneSimpleInterestState(Set<UUID> activeOwners) {
        if (activeOwners == null || activeOwners.isEmpty()) {
            accruedSimpleInterest.clear();
            return;
        }
        accruedSimpleInterest.keySet().removeIf(ownerId -> ownerId == null || !activeOwners.contains(ownerId));
    }

    private double sanitizeNonNegative(double value) {
        if (!Double.isFinite(value) || value < 0.0) {
            return 0.0;
        }
        return value;
    }

    @Override
    public String toString() {
        return "BankInterestTask{" +
            "debugMode=" + debugMode +
            '}';
    }
}
