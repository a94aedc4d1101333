/*
 * Passes every balance query and change straight to the shared CoreEconomy, the overloads without
 * a currency id going to CoreEconomy's matching overloads. Only transfer has logic of its own: it
 * refuses a self-transfer, moves the money as a withdrawal and then a deposit, refunds the sender
 * if the deposit fails, and writes the event, log and ledgers only after both sides succeed.
 */
package com.cyvivik.core.economy;

import com.cyvivik.core.economy.events.EconomyTransferEvent;
import com.cyvivik.core.economy.ledger.LedgerEntry;
import com.cyvivik.core.economy.ledger.LedgerManager;
import com.cyvivik.core.economy.logging.EconomyLogEntry;
import com.cyvivik.core.economy.logging.EconomyLogManager;
import com.cyvivik.core.logging.LogUtil;

import java.util.UUID;

/**
 * Default economy provider: every balance operation goes to CoreEconomy with its currency, and
 * transfers between two players work in any currency.
 */
public final class MultiCurrencyEconomy implements EconomyProvider {

    private final CoreEconomy core;
    /**
     * Only adds debug lines on failed transfers; a failed refund is logged as an error whatever
     * its value.
     */
    private final boolean debugMode;

    public MultiCurrencyEconomy(CoreEconomy core, boolean debugMode) {
        this.core = core;
        this.debugMode = debugMode;
    }

    @Override
    public double getBalance(UUID playerId) {
        return core.getBalance(playerId);
    }

    @Override
    public double getBalance(UUID playerId, String currencyId) {
        return core.getBalance(playerId, currencyId);
    }

    @Override
    public EconomyResponse deposit(UUID playerId, double amount) {
        return core.deposit(playerId, amount);
    }

    @Override
    public EconomyResponse deposit(UUID playerId, double amount, String currencyId) {
        return core.deposit(playerId, amount, currencyId);
    }

    @Override
    public EconomyResponse withdraw(UUID playerId, double amount) {
        return core.withdraw(playerId, amount);
    }

    @Override
    public EconomyResponse withdraw(UUID playerId, double amount, String currencyId) {
        return core.withdraw(playerId, amount, currencyId);
    }

    @Override
    public boolean has(UUID playerId, double amount) {
        return core.has(playerId, amount);
    }

    @Override
    public boolean has(UUID playerId, double amount, String currencyId) {
        return core.has(playerId, amount, currencyId);
    }

    @Override
    public boolean isEnabled() {
        return core.isEnabled();
    }

    /**
     * Transfer in the primary currency.
     */
    public EconomyResponse transfer(UUID from, UUID to, double amount, String source) {
        // The primary currency id is looked up on every call, not stored.
        return transfer(from, to, EconomyManager.getPrimaryCurrencyId(), amount, source);
    }

    /**
     * Withdraws from the sender, then deposits to the receiver; a failed deposit is refunded to the
     * sender. On success the response carries the sender's new balance, a transfer event is fired
     * and the transfer is logged and written to both ledgers.
     */
    public EconomyResponse transfer(UUID from, UUID to, String currencyId, double amount, String source) {
        // A null sender skips this check and goes on to the withdrawal.
        if (from != null && from.equals(to)) {
            return EconomyResponse.failure("Cannot transfer to yourself");
        }

        // The withdrawal comes first, so the receiver is never credited with money the sender
        // could not pay; its failure response is returned unchanged.
        EconomyResponse taken = core.withdraw(from, amount, currencyId);
        if (!taken.isSuccess()) {
            if (debugMode) {
                LogUtil.debug("Transfer from " + from + " failed: " + taken.getMessage());
            }
            return taken;
        }

        EconomyResponse given = core.deposit(to, amount, currencyId);
        if (!given.isSuccess()) {
            // Undoes the completed withdrawal: a sender at 100 sending 30 is left at 70, and this
            // deposit of the same 30 brings them back to 100.
            EconomyResponse refund = core.deposit(from, amount, currencyId);
            if (!refund.isSuccess()) {
                LogUtil.error("Could not refund " + amount + " " + currencyId + " to " + from
                        + " after failed transfer to " + to + ": " + refund.getMessage());
            }
            if (debugMode) {
                LogUtil.debug("Transfer to " + to + " failed and was refunded: " + given.getMessage());
            }
            // The caller gets the receiver's deposit failure, not the refund's outcome, even when
            // the refund itself failed.
            return given;
        }

        EconomyEventDispatcher.callEventSync(new EconomyTransferEvent(from, to, amount, source));
        EconomyLogManager.log(new EconomyLogEntry(from, to, currencyId, amount, taken.getBalanceAfter(),
                "TRANSFER", source));
        // The sender's ledger gets the negated amount and the receiver's the positive one, so a
        // transfer of 30 records -30 and +30 under the same type and source.
        LedgerManager.add(from, new LedgerEntry(currencyId, -amount, "TRANSFER", source));
        LedgerManager.add(to, new LedgerEntry(currencyId, amount, "TRANSFER", source));
        // The reported balance is the sender's after the withdrawal; the receiver's new balance is
        // not returned.
        return EconomyResponse.success(amount, taken.getBalanceAfter());
    }
}
