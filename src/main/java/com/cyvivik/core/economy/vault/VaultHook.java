/*
 * Adapts the Vault Economy interface: each name-based overload resolves the player with
 * Bukkit.getOfflinePlayer and each world overload drops the world, so every call ends in an
 * OfflinePlayer method. Wallet changes check the amount, call the EconomyAPI with
 * BigDecimal.valueOf of the double, then read the balance back for the response and a VAULT_ log
 * entry. Bank calls first go through findBank, which also applies the bank-enabled setting, then
 * use the BankManager instance taken at construction; they write no economy log entry here.
 */
package com.cyvivik.core.economy.vault;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.BankAccount;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyAPI;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.bank.BankManager;
import com.cyvivik.core.economy.logging.EconomyLogEntry;
import com.cyvivik.core.economy.logging.EconomyLogManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Vault Economy over the project's own economy. Player wallets go through the given EconomyAPI in
 * the primary currency; banks go through the legacy bank facade, where a bank is its owner's bank
 * account, named by the owner's UUID, and holds the primary currency. The world argument is
 * ignored: one economy serves every world.
 */
public class VaultHook implements Economy {

    /**
     * Only checked for null and for its enabled state in isEnabled.
     */
    private final RunestoneCore plugin;
    private final EconomyAPI api;
    /**
     * Taken once when the hook is built; getBanks reads the static BankManager.getAll() instead.
     */
    private final BankManager banks = BankManager.getInstance();

    public VaultHook(RunestoneCore plugin, EconomyAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    @Override
    public boolean isEnabled() {
        // The api is dereferenced here, so it must not be null, while a null plugin just reports
        // disabled.
        return plugin != null && plugin.isEnabled() && api.isEnabled();
    }

    @Override
    public String getName() {
        return "RunestoneCore";
    }

    @Override
    public boolean hasBankSupport() {
        // Read from CoreConfig on every call with true passed as the fallback; every bank method
        // checks it, through findBank or directly in createBank.
        return CoreConfig.getBoolean("economy.bank.enabled", true);
    }

    @Override
    public int fractionalDigits() {
        Currency primary = CurrencyRegistry.getPrimary();
        // Two decimal places when no primary currency is registered.
        return primary != null ? primary.getDecimalPlaces() : 2;
    }

    @Override
    public String format(double amount) {
        // BigDecimal.valueOf takes the double's shortest decimal form, so 0.1 reaches the api as
        // exactly 0.1, not the long binary expansion new BigDecimal(0.1) would give.
        return api.format(BigDecimal.valueOf(amount));
    }

    /**
     * Currency display names are MiniMessage markup; Vault callers get the plain text.
     */
    @Override
    public String currencyNameSingular() {
        // Parsing and then serializing as plain text drops the tags, so "<gold>Coins</gold>"
        // becomes "Coins".
        return PlainTextComponentSerializer.plainText().serialize(MiniMessage.miniMessage().deserialize(api.getCurrencyName()));
    }

    /**
     * Currencies have a single display name, so it serves as the plural too.
     */
    @Override
    public String currencyNamePlural() {
        return currencyNameSingular();
    }

    /**
     * Every player has a wallet: the economy opens one, empty, on first use.
     */
    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Bukkit returns an OfflinePlayer for any name, known or not, so the name-based overloads
        // also answer true for names that never joined.
        return player != null && player.getUniqueId() != null;
    }

    @Override
    public boolean hasAccount(String playerName) {
        return hasAccount(Bukkit.getOfflinePlayer(playerName));
    }

    @Override
    public boolean hasAccount(String playerName, String worldName) {
        return hasAccount(playerName);
    }

    @Override
    public boolean hasAccount(OfflinePlayer player, String worldName) {
        return hasAccount(player);
    }

    /**
     * Nothing to create, as every player already has a wallet; true when the player has one.
     */
    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        return hasAccount(player);
    }

    @Override
    public boolean createPlayerAccount(String playerName) {
        return createPlayerAccount(Bukkit.getOfflinePlayer(playerName));
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(playerName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return createPlayerAccount(player);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        // The player must not be null; the BigDecimal balance is narrowed to a double for Vault.
        return api.getBalance(player.getUniqueId()).doubleValue();
    }

    @Override
    public double getBalance(String playerName) {
        return getBalance(Bukkit.getOfflinePlayer(playerName));
    }

    @Override
    public double getBalance(String playerName, String worldName) {
        return getBalance(playerName);
    }

    @Override
    public double getBalance(OfflinePlayer player, String worldName) {
        return getBalance(player);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // The finite check comes first because BigDecimal.valueOf throws NumberFormatException on
        // NaN or infinity; such amounts answer false, while negative finite amounts still go to
        // the api.
        return Double.isFinite(amount) && api.hasFunds(player.getUniqueId(), BigDecimal.valueOf(amount));
    }

    @Override
    public boolean has(String playerName, double amount) {
        return has(Bukkit.getOfflinePlayer(playerName), amount);
    }

    @Override
    public boolean has(String playerName, String worldName, double amount) {
        return has(playerName, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, String worldName, double amount) {
        return has(player, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // Validates before any BigDecimal conversion: zero, negatives, NaN and infinities fail
        // with 0 taken and the current balance, so withdrawing -5 from 40 answers FAILURE with 0
        // and 40.
        if (!Double.isFinite(amount) || amount <= 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Amount must be positive");
        }
        // Checked first so a short balance gets its own message; a false from api.withdraw after
        // this is reported as a generic failure.
        if (!has(player, amount)) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Insufficient funds");
        }
        if (!api.withdraw(player.getUniqueId(), BigDecimal.valueOf(amount))) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Withdrawal failed");
        }
        // Read back after the change rather than computed, and this same value goes both to the
        // log entry and to the response.
        double balance = getBalance(player);
        log(player.getUniqueId(), amount, balance, "VAULT_WITHDRAW");
        return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        return withdrawPlayer(Bukkit.getOfflinePlayer(playerName), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (!Double.isFinite(amount) || amount <= 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Amount must be positive");
        }
        // Unlike withdrawals there is no funds check; any false from the api is reported as
        // "Deposit failed".
        if (!api.deposit(player.getUniqueId(), BigDecimal.valueOf(amount))) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Deposit failed");
        }
        double balance = getBalance(player);
        log(player.getUniqueId(), amount, balance, "VAULT_DEPOSIT");
        return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, double amount) {
        return depositPlayer(Bukkit.getOfflinePlayer(playerName), amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return depositPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        return depositPlayer(player, amount);
    }

    /**
     * The bank names: the UUIDs of every player who has a bank account.
     */
    @Override
    public List<String> getBanks() {
        // The owner UUIDs become bank names through UUID.toString, the same string the other bank
        // methods take as the name.
        List<String> names = new ArrayList<>();
        for (UUID owner : BankManager.getAll().keySet()) {
            names.add(owner.toString());
        }
        return names;
    }

    /**
     * Opens the owner's bank account, which is then named by the owner's UUID whatever name is
     * asked for; an existing account is kept as it is.
     */
    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        // Short-circuits, so BankManager is not asked to create anything while banks are disabled.
        if (!hasBankSupport() || !banks.createBank(name, player.getUniqueId())) {
            return new EconomyResponse(0, 0, ResponseType.FAILURE, "Could not create bank");
        }
        // The balance is read under the owner's UUID string, not the requested name, since that is
        // the account's name; creating "Shop" for a player reads that player's UUID account.
        double balance = banks.getBankBalance(player.getUniqueId().toString()).doubleValue();
        return new EconomyResponse(0, balance, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse createBank(String name, String player) {
        return createBank(name, Bukkit.getOfflinePlayer(player));
    }

    /**
     * The account stays, with every balance set to zero.
     */
    @Override
    public EconomyResponse deleteBank(String name) {
        // findBank gives null both when banks are off and when no account matches, so both answer
        // "Bank not found" with zero amounts.
        if (findBank(name) == null) {
            return new EconomyResponse(0, 0, ResponseType.FAILURE, "Bank not found");
        }
        banks.deleteBank(name);
        return new EconomyResponse(0, 0, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        if (findBank(name) == null) {
            return new EconomyResponse(0, 0, ResponseType.FAILURE, "Bank not found");
        }
        // The balance travels in the response's balance field with 0 as the amount.
        return new EconomyResponse(0, banks.getBankBalance(name).doubleValue(), ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        if (findBank(name) == null) {
            return new EconomyResponse(0, 0, ResponseType.FAILURE, "Bank not found");
        }
        double balance = banks.getBankBalance(name).doubleValue();
        // A balance equal to the amount is enough: with 50 in the bank, asking for 50 succeeds and
        // 50.01 fails.
        if (balance < amount) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        }
        return new EconomyResponse(0, balance, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        if (findBank(name) == null) {
            return new EconomyResponse(0, 0, ResponseType.FAILURE, "Bank not found");
        }
        // The bank must exist before the amount is checked, so an unknown bank with a bad amount
        // reports "Bank not found".
        if (!Double.isFinite(amount) || amount <= 0) {
            return new EconomyResponse(0, banks.getBankBalance(name).doubleValue(), ResponseType.FAILURE, "Amount must be positive");
        }
        // Any false from withdrawFromBank is reported as insufficient funds; each response
        // re-reads the bank balance after the attempt.
        if (!banks.withdrawFromBank(name, BigDecimal.valueOf(amount))) {
            return new EconomyResponse(0, banks.getBankBalance(name).doubleValue(), ResponseType.FAILURE, "Insufficient funds");
        }
        return new EconomyResponse(amount, banks.getBankBalance(name).doubleValue(), ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        if (findBank(name) == null) {
            return new EconomyResponse(0, 0, ResponseType.FAILURE, "Bank not found");
        }
        if (!Double.isFinite(amount) || amount <= 0) {
            return new EconomyResponse(0, banks.getBankBalance(name).doubleValue(), ResponseType.FAILURE, "Amount must be positive");
        }
        // Same order as bankWithdraw: existence, then amount, then the deposit, with the balance
        // re-read for the response.
        if (!banks.depositToBank(name, BigDecimal.valueOf(amount))) {
            return new EconomyResponse(0, banks.getBankBalance(name).doubleValue(), ResponseType.FAILURE, "Deposit failed");
        }
        return new EconomyResponse(amount, banks.getBankBalance(name).doubleValue(), ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        BankAccount bank = findBank(name);
        // Needs banks enabled, the bank to exist and its owner to equal the player's UUID; the
        // player must not be null.
        if (bank == null || !bank.getOwner().equals(player.getUniqueId())) {
            return new EconomyResponse(0, 0, ResponseType.FAILURE, "Not the bank owner");
        }
        // This balance is taken from the account in the primary currency rather than through
        // getBankBalance.
        return new EconomyResponse(0, bank.getBalance(EconomyManager.getPrimaryCurrencyId()), ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse isBankOwner(String name, String playerName) {
        return isBankOwner(name, Bukkit.getOfflinePlayer(playerName));
    }

    /**
     * A bank's only member is its owner.
     */
    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        return isBankOwner(name, player);
    }

    @Override
    public EconomyResponse isBankMember(String name, String playerName) {
        return isBankMember(name, Bukkit.getOfflinePlayer(playerName));
    }

    /**
     * The bank named by its owner's UUID, or null when banks are off or there is no such bank.
     */
    private BankAccount findBank(String name) {
        // Every bank lookup but createBank's goes through here, so disabling banks makes those
        // methods fail without touching BankManager.
        return hasBankSupport() ? banks.getBank(name) : null;
    }

    private void log(UUID playerId, double amount, double balance, String type) {
        // No second party is recorded, the source is "vault", and the amount is logged positive in
        // both directions, the type telling withdrawals from deposits.
        EconomyLogManager.log(new EconomyLogEntry(playerId, null, EconomyManager.getPrimaryCurrencyId(),
                amount, balance, type, "vault"));
    }
}
