/*
 * Implements the economy provider over per-currency balances held in PlayerEconomyData from
 * EconomyManager, while mirroring the primary currency into PlayerDataManager's single balance.
 * Reads and writes first resolve the currency id. For the primary currency with no stored entry,
 * they then copy in the PlayerDataManager balance if it is finite and non-zero. Successful
 * deposits, withdrawals and transfers write the new balance and copy primary-currency values back
 * to PlayerDataManager. They then fire economy events through EconomyEventDispatcher and request
 * saves. transfer works only on the primary currency and reports failures only through log
 * messages.
 */
package com.cyvivik.core.economy;

import com.cyvivik.core.data.CurrencyDataStore;
import com.cyvivik.core.economy.events.EconomyDepositEvent;
import com.cyvivik.core.economy.events.EconomyTransferEvent;
import com.cyvivik.core.economy.events.EconomyWithdrawEvent;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.player.PlayerDataManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Core economy provider backed by per-player currency data, kept in sync
 * with the legacy primary balance in PlayerDataManager.
 */
public final class CoreEconomy implements EconomyProvider {

    @Override
    public double getBalance(UUID uuid) {
        if (uuid == null) {
            LogUtil.error("Cannot get balance for null UUID");
            return 0.0;
        }
        // The null check above runs before the primary id is looked up, so a null UUID is logged
        // and returns 0.0 without touching EconomyManager.
        return getBalance(uuid, EconomyManager.getPrimaryCurrencyId());
    }

    @Override
    public double getBalance(UUID uuid, String currencyId) {
        if (uuid == null) {
            LogUtil.error("Cannot get balance for null UUID");
            return 0.0;
        }

        // Blank, null or unregistered ids fall back to the primary currency, so an unknown id
        // reads the primary balance rather than failing.
        String resolvedCurrency = resolveCurrency(currencyId);
        PlayerEconomyData data = EconomyManager.getData(uuid);

        // Seeds the primary balance from PlayerDataManager when no per-currency entry exists. With
        // a legacy balance of 150.0 it stores 150.0 and returns it directly. A zero or non-finite
        // legacy value is not copied, and the stored balance is returned instead.
        if (isPrimaryCurrency(resolvedCurrency) && !data.hasBalance(resolvedCurrency)) {
            double legacyBalance = PlayerDataManager.getBalance(uuid);
            if (Double.isFinite(legacyBalance) && legacyBalance != 0.0) {
                data.setBalance(resolvedCurrency, legacyBalance);
                return legacyBalance;
            }
        }

        return data.getBalance(resolvedCurrency);
    }

    @Override
    public EconomyResponse deposit(UUID uuid, double amount) {
        return deposit(uuid, amount, EconomyManager.getPrimaryCurrencyId());
    }

    @Override
    public EconomyResponse deposit(UUID uuid, double amount, String currencyId) {
        if (uuid == null) {
            return EconomyResponse.failure("Player ID cannot be null");
        }
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return EconomyResponse.failure("Deposit amount must be positive");
        }

        String resolvedCurrency = resolveCurrency(currencyId);
        PlayerEconomyData data = EconomyManager.getData(uuid);

        // Seeds from the legacy balance before adding, so the sum starts from it: legacy 150 plus
        // a deposit of 10 gives 160.
        if (isPrimaryCurrency(resolvedCurrency) && !data.hasBalance(resolvedCurrency)) {
            double legacyBalance = PlayerDataManager.getBalance(uuid);
            if (Double.isFinite(legacyBalance) && legacyBalance != 0.0) {
                data.setBalance(resolvedCurrency, legacyBalance);
            }
        }

        double newBalance;
        try {
            newBalance = data.getBalance(resolvedCurrency) + amount;
            data.setBalance(resolvedCurrency, newBalance);
            // Only a primary-currency value reaches PlayerDataManager. An exception from any of
            // these writes is logged and returned as a failure, and then no event fires and no
            // save is requested.
            syncLegacyPrimaryBalance(uuid, resolvedCurrency, newBalance);
        } catch (Exception e) {
            LogUtil.error("Failed to deposit for " + uuid + ": " + e.getMessage());
            return EconomyResponse.failure("Failed to process deposit");
        }

        // The event carries the deposited amount and the resulting balance. The balance is already
        // written, so the dispatch result does not affect the returned success.
        EconomyDepositEvent event = new EconomyDepositEvent(uuid, amount, newBalance);
        EconomyEventDispatcher.callEventSync(event);

        triggerAsyncSave(uuid);
        return EconomyResponse.success(amount, newBalance);
    }

    @Override
    public EconomyResponse withdraw(UUID uuid, double amount) {
        return withdraw(uuid, amount, EconomyManager.getPrimaryCurrencyId());
    }

    @Override
    public EconomyResponse withdraw(UUID uuid, double amount, String currencyId) {
        if (uuid == null) {
            return EconomyResponse.failure("Player ID cannot be null");
        }
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return EconomyResponse.failure("Withdraw amount must be positive");
        }

        String resolvedCurrency = resolveCurrency(currencyId);
        PlayerEconomyData data = EconomyManager.getData(uuid);

        // The same legacy seeding as in deposit, so the funds check below sees the legacy amount
        // on first use.
        if (isPrimaryCurrency(resolvedCurrency) && !data.hasBalance(resolvedCurrency)) {
            double legacyBalance = PlayerDataManager.getBalance(uuid);
            if (Double.isFinite(legacyBalance) && legacyBalance != 0.0) {
                data.setBalance(resolvedCurrency, legacyBalance);
            }
        }

        // Checks funds before any write, so a refused withdrawal changes nothing: balance 30,
        // withdraw 50 gives "Insufficient funds".
        double currentBalance = data.getBalance(resolvedCurrency);
        if (currentBalance < amount) {
            return EconomyResponse.failure("Insufficient funds");
        }

        double newBalance;
        try {
            newBalance = currentBalance - amount;
            data.setBalance(resolvedCurrency, newBalance);
            syncLegacyPrimaryBalance(uuid, resolvedCurrency, newBalance);
        } catch (Exception e) {
            LogUtil.error("Failed to withdraw for " + uuid + ": " + e.getMessage());
            return EconomyResponse.failure("Failed to process withdrawal");
        }

        if (newBalance < 0) {
            data.setBalance(resolvedCurrency, currentBalance);
            syncLegacyPrimaryBalance(uuid, resolvedCurrency, currentBalance);
            return EconomyResponse.failure("Insufficient funds");
        }

        // Fired only after both writes succeed. The new balance is the current balance minus the
        // amount, for example 80 - 30 = 50.
        EconomyWithdrawEvent event = new EconomyWithdrawEvent(uuid, amount, newBalance);
        EconomyEventDispatcher.callEventSync(event);

        triggerAsyncSave(uuid);
        return EconomyResponse.success(amount, newBalance);
    }

    @Override
    public boolean has(UUID uuid, double amount) {
        return has(uuid, amount, EconomyManager.getPrimaryCurrencyId());
    }

    @Override
    public boolean has(UUID uuid, double amount, String currencyId) {
        // A negative or non-finite amount always answers false. An amount of 0 passes for any
        // balance of at least 0.
        if (uuid == null || !Double.isFinite(amount) || amount < 0.0) {
            return false;
        }
        // Goes through getBalance, so this check can also copy the legacy primary balance into the
        // per-currency data.
        return getBalance(uuid, currencyId) >= amount;
    }

    /**
     * Transfer between two players, blocks transfer to self
     */
    public void transfer(UUID senderId, UUID receiverId, double amount) {
        if (senderId == null || receiverId == null) {
            LogUtil.error("Transfer failed: sender or receiver UUID is null");
            return;
        }

        // Paying oneself is skipped with a warning, so no events fire for a transfer that would
        // leave the balance unchanged.
        if (senderId.equals(receiverId)) {
            LogUtil.warn("Transfer skipped: sender and receiver are the same player (" + senderId + ")");
            return;
        }

        if (!Double.isFinite(amount) || amount <= 0.0) {
            LogUtil.warn("Transfer skipped: invalid amount " + amount);
            return;
        }

        // Transfers always use the primary currency, so both sides are seeded from the legacy
        // balance without an isPrimaryCurrency check.
        String currencyId = EconomyManager.getPrimaryCurrencyId();
        PlayerEconomyData senderData = EconomyManager.getData(senderId);
        PlayerEconomyData receiverData = EconomyManager.getData(receiverId);

        if (!senderData.hasBalance(currencyId)) {
            double legacySenderBalance = PlayerDataManager.getBalance(senderId);
            if (Double.isFinite(legacySenderBalance) && legacySenderBalance != 0.0) {
                senderData.setBalance(currencyId, legacySenderBalance);
            }
        }

        if (!receiverData.hasBalance(currencyId)) {
            double legacyReceiverBalance = PlayerDataManager.getBalance(receiverId);
            if (Double.isFinite(legacyReceiverBalance) && legacyReceiverBalance != 0.0) {
                receiverData.setBalance(currencyId, legacyReceiverBalance);
            }
        }

        // A shortfall returns before any write, so neither player's balance changes.
        double senderBalance = senderData.getBalance(currencyId);
        if (senderBalance < amount) {
            LogUtil.debug("Transfer failed: insufficient funds for " + senderId);
            return;
        }

        double senderNewBalance = senderBalance - amount;
        if (senderNewBalance < 0) {
            LogUtil.debug("Transfer failed after debit due to negative balance for " + senderId);
            return;
        }

        // Both new balances are computed before any write. Sender 100 and receiver 20 with an
        // amount of 30 give 70 and 50.
        double receiverNewBalance = receiverData.getBalance(currencyId) + amount;

        // An exception in any of these writes is logged, and the method returns before any event
        // fires or any save is requested.
        try {
            senderData.setBalance(currencyId, senderNewBalance);
            receiverData.setBalance(currencyId, receiverNewBalance);

            syncLegacyPrimaryBalance(senderId, currencyId, senderNewBalance);
            syncLegacyPrimaryBalance(receiverId, currencyId, receiverNewBalance);
        } catch (Exception e) {
            LogUtil.error("Transfer failed while applying balance updates: " + e.getMessage());
            return;
        }

        // Also fires withdraw and deposit events tagged "transfer", so their listeners see
        // transfers. The order is withdraw, deposit, then the transfer event.
        EconomyEventDispatcher.callEventSync(new EconomyWithdrawEvent(senderId, amount, senderNewBalance, "transfer"));
        EconomyEventDispatcher.callEventSync(new EconomyDepositEvent(receiverId, amount, receiverNewBalance, "transfer"));

        EconomyTransferEvent event = new EconomyTransferEvent(senderId, receiverId, amount);
        EconomyEventDispatcher.callEventSync(event);

        // Async saves
        triggerAsyncSave(senderId);
        // Each player's data is saved separately, and a failed save for one does not stop the
        // other.
        triggerAsyncSave(receiverId);
    }

    /**
     * Maps any requested id to a registered id or the primary id, so callers never work with an
     * unregistered currency.
     */
    private String resolveCurrency(String currencyId) {
        if (currencyId == null || currencyId.isBlank()) {
            return EconomyManager.getPrimaryCurrencyId();
        }

        // Lowercases before the registry lookup. Registry keys are stored as written in config, so
        // only lowercase keys can match here, and any other id resolves to the primary currency.
        String normalized = currencyId.toLowerCase();
        if (CurrencyRegistry.exists(normalized)) {
            return normalized;
        }

        return EconomyManager.getPrimaryCurrencyId();
    }

    private boolean isPrimaryCurrency(String currencyId) {
        // Compares ignoring case, so a lowercased resolved id still matches a primary id written
        // with capitals.
        return EconomyManager.getPrimaryCurrencyId().equalsIgnoreCase(currencyId);
    }

    private void syncLegacyPrimaryBalance(UUID uuid, String currencyId, double balance) {
        // Other currencies live only in PlayerEconomyData. PlayerDataManager holds just the
        // primary balance.
        if (isPrimaryCurrency(currencyId)) {
            PlayerDataManager.setBalance(uuid, balance);
        }
    }

    private void triggerAsyncSave(UUID uuid) {
        // Starts the PlayerDataManager save without waiting for it. A failure is only logged from
        // the future's exceptionally handler.
        PlayerDataManager.saveNow(uuid).exceptionally(throwable -> {
            LogUtil.error("Failed to save wallet data for " + uuid + ": " + throwable.getMessage());
            return null;
        });

        // Runs the CurrencyDataStore save on the calling thread. Any Throwable is swallowed, so a
        // save error never reaches the economy caller.
        try {
            // Offline players' wallets are saved too, so what they receive meanwhile is kept.
            CurrencyDataStore.save(Bukkit.getOfflinePlayer(uuid));
        } catch (Throwable ignored) {
            // best effort: failures here are ignored
        }
    }
}
