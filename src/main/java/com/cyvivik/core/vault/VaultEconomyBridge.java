/*
 * Exposes the core economy to other plugins through Vault's Economy interface. The constructor
 * reads the vault_integration settings and builds an EconomyAPI adapter that converts BigDecimal
 * amounts to double and forwards each call to the current EconomyManager provider. It then wraps
 * that adapter in a VaultHook, and nearly every Economy method, including the world-scoped and
 * bank variants, is passed straight to that hook. Transfers are handled here instead: they call
 * the provider directly, validate first, refund the sender when the deposit half fails, and can
 * fire a transfer event.
 */
package com.cyvivik.core.vault;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.EconomyAPI;
import com.cyvivik.core.economy.EconomyEventDispatcher;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.economy.MultiCurrencyEconomy;
import com.cyvivik.core.economy.vault.VaultHook;
import com.cyvivik.core.logging.LogUtil;

import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class VaultEconomyBridge implements Economy {

	private final VaultHook hook;
	private final String primaryCurrencyId;
	private final boolean autoCreateAccounts;
	/**
	 * Controls whether transfer() dispatches an EconomyTransferEvent after a withdraw-and-deposit
	 * transfer.
	 */
	private final boolean fireEvents;

	public VaultEconomyBridge() {
		this.primaryCurrencyId = ConfigManager.getString("economy.vault_integration.primary_currency",
				"gold");
		this.autoCreateAccounts = ConfigManager.getBoolean("economy.vault_integration.auto_create_accounts",
				true);
		this.fireEvents = ConfigManager.getBoolean("economy.vault_integration.fire_events", true);

		// The adapter calls EconomyManager.getProvider() on every call rather than caching it, so
		// it always uses whatever provider is current at call time.
		EconomyAPI api = new EconomyAPI() {
			@Override public java.math.BigDecimal getBalance(UUID playerId) {
				return java.math.BigDecimal.valueOf(EconomyManager.getProvider().getBalance(playerId));
			}
			// Turns an absolute balance into a deposit or withdrawal of the difference. A balance
			// of 100 with a target of 75 gives a delta of -25 and withdraws 25. Differences below
			// 1e-9 count as already equal and return true without touching the provider.
			@Override public boolean setBalance(UUID playerId, java.math.BigDecimal amount) {
				double current = EconomyManager.getProvider().getBalance(playerId);
				double target = amount.doubleValue();
				double delta = target - current;
				if (Math.abs(delta) < 1e-9) return true;
				var provider = EconomyManager.getProvider();
				if (delta > 0) {
					return provider.deposit(playerId, delta).isSuccess();
				} else {
					return provider.withdraw(playerId, -delta).isSuccess();
				}
			}
			// Amounts are converted with BigDecimal.doubleValue, so values beyond double precision
			// are rounded before they reach the provider.
			@Override public boolean deposit(UUID playerId, java.math.BigDecimal amount) {
				return EconomyManager.getProvider().deposit(playerId, amount.doubleValue()).isSuccess();
			}
			@Override public boolean withdraw(UUID playerId, java.math.BigDecimal amount) {
				return EconomyManager.getProvider().withdraw(playerId, amount.doubleValue()).isSuccess();
			}
			// Checks funds before withdrawing, then deposits to the receiver. If that deposit
			// fails, the amount is deposited back to the sender and false is returned.
			@Override public boolean transfer(UUID fromId, UUID toId, java.math.BigDecimal amount) {
				var provider = EconomyManager.getProvider();
				double v = amount.doubleValue();
				if (!provider.has(fromId, v)) return false;
				if (!provider.withdraw(fromId, v).isSuccess()) return false;
				if (!provider.deposit(toId, v).isSuccess()) {
					provider.deposit(fromId, v); 
					return false;
				}
				return true;
			}
			@Override public boolean hasFunds(UUID playerId, java.math.BigDecimal amount) {
				return EconomyManager.getProvider().has(playerId, amount.doubleValue());
			}
			// The name and symbol come from the registry's primary currency, with fixed fallbacks
			// when none is registered.
			@Override public String getCurrencyName() {
				Currency prim = com.cyvivik.core.economy.CurrencyRegistry.getPrimary();
				return prim != null ? prim.getDisplayName() : "Gold";
			}
			@Override public String getCurrencySymbol() {
				Currency prim = com.cyvivik.core.economy.CurrencyRegistry.getPrimary();
				return prim != null ? prim.getSymbol() : "⛁";
			}
			@Override public String format(java.math.BigDecimal amount) {
				return MoneyFormatter.formatRaw(amount.doubleValue());
			}
			// Reports false when no provider is set, rather than failing on the null.
			@Override public boolean isEnabled() {
				return EconomyManager.getProvider() != null && EconomyManager.getProvider().isEnabled();
			}
		};
		// The hook is built from the plugin instance and this adapter, and every delegating method
		// below depends on it.
		this.hook = new VaultHook(RunestoneCore.getInstance(), api);

		LogUtil.info("Vault Economy Bridge initialized (delegating to VaultHook) with primary currency: " + primaryCurrencyId);
		LogUtil.info("Auto-create accounts: " + autoCreateAccounts);
		LogUtil.info("Fire events: " + fireEvents);
	}

	@Override
	public boolean hasBankSupport() {
		return hook.hasBankSupport();
	}

	@Override
	public boolean hasAccount(String playerName) {
		return hook.hasAccount(playerName);
	}

	@Override
	public boolean hasAccount(OfflinePlayer player) {
		return hook.hasAccount(player);
	}

	@Override
	public boolean createPlayerAccount(String playerName) {
		return hook.createPlayerAccount(playerName);
	}

	@Override
	public boolean createPlayerAccount(OfflinePlayer player) {
		return hook.createPlayerAccount(player);
	}

	@Override
	public double getBalance(String playerName) {
		return hook.getBalance(playerName);
	}

	@Override
	public double getBalance(OfflinePlayer player) {
		return hook.getBalance(player);
	}

	@Override
	public boolean has(String playerName, double amount) {
		return hook.has(playerName, amount);
	}

	@Override
	public boolean has(OfflinePlayer player, double amount) {
		return hook.has(player, amount);
	}

	@Override
	public EconomyResponse depositPlayer(String playerName, double amount) {
		return hook.depositPlayer(playerName, amount);
	}

	@Override
	public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
		return hook.depositPlayer(player, amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(String playerName, double amount) {
		return hook.withdrawPlayer(playerName, amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
		return hook.withdrawPlayer(player, amount);
	}

	/**
	 * Resolves both names through Bukkit.getOfflinePlayer and hands off to the UUID-based transfer
	 * below.
	 */
	public EconomyResponse transfer(String from, String to, double amount) {
		OfflinePlayer fromPlayer = Bukkit.getOfflinePlayer(from);
		OfflinePlayer toPlayer = Bukkit.getOfflinePlayer(to);
		return transfer(fromPlayer, toPlayer, amount);
	}

	/**
	 * Checks run in this order: both UUIDs present, amount above zero (0 and negatives are
	 * rejected), then enough funds via has(). Each failure returns a FAILURE response with amount
	 * 0. From the funds check onward, every response carries the sender's balance as read after
	 * the attempt.
	 */
	public EconomyResponse transfer(OfflinePlayer from, OfflinePlayer to, double amount) {
		if (from.getUniqueId() == null || to.getUniqueId() == null) {
			return new EconomyResponse(0, 0, ResponseType.FAILURE, "Invalid player(s)");
		}

		if (amount <= 0) {
			return new EconomyResponse(0, 0, ResponseType.FAILURE, "Amount must be positive");
		}

		if (!has(from, amount)) {
			return new EconomyResponse(0, getBalance(from), ResponseType.FAILURE, "Insufficient funds");
		}

		// The provider is fetched once so that both transfer halves and any refund use the same
		// instance.
		EconomyProvider provider = EconomyManager.getProvider();
		
		try {
			// Multi-currency providers do the transfer in one call; a failed response is reported
			// as a failure.
			if (provider instanceof MultiCurrencyEconomy) {
				MultiCurrencyEconomy multiProvider = (MultiCurrencyEconomy) provider;
				com.cyvivik.core.economy.EconomyResponse transferResponse =
					multiProvider.transfer(from.getUniqueId(), to.getUniqueId(), amount, "vault:transfer");
				if (!transferResponse.isSuccess()) {
					return new EconomyResponse(0, getBalance(from), ResponseType.FAILURE,
						"Transfer failed: " + transferResponse.getMessage());
				}
				// The success response reports the requested amount together with the sender's
				// balance after the transfer.
				return new EconomyResponse(amount, getBalance(from), ResponseType.SUCCESS, "Transfer successful");
			} else {
				// Withdrawing first stops a sender who cannot pay before the receiver is credited.
				com.cyvivik.core.economy.EconomyResponse withdrawResponse = 
					provider.withdraw(from.getUniqueId(), amount);
				
				if (!withdrawResponse.isSuccess()) {
					return new EconomyResponse(0, getBalance(from), ResponseType.FAILURE, 
						"Withdrawal failed: " + withdrawResponse.getMessage());
				}

				com.cyvivik.core.economy.EconomyResponse depositResponse = 
					provider.deposit(to.getUniqueId(), amount);
				
				if (!depositResponse.isSuccess()) {
					// Compensating refund after a failed deposit; a failed refund is logged.
					com.cyvivik.core.economy.EconomyResponse refundResponse =
						provider.deposit(from.getUniqueId(), amount);
					if (!refundResponse.isSuccess()) {
						LogUtil.error("Could not refund " + amount + " to " + from.getUniqueId()
							+ " after failed transfer: " + refundResponse.getMessage());
					}
					return new EconomyResponse(0, getBalance(from), ResponseType.FAILURE, 
						"Deposit failed: " + depositResponse.getMessage());
				}

				// The event is dispatched synchronously, and only after both halves have
				// succeeded.
				if (fireEvents) {
					com.cyvivik.core.economy.events.EconomyTransferEvent event = 
						new com.cyvivik.core.economy.events.EconomyTransferEvent(
							from.getUniqueId(), to.getUniqueId(), amount, "vault:transfer");
					EconomyEventDispatcher.callEventSync(event);
				}

				return new EconomyResponse(amount, getBalance(from), ResponseType.SUCCESS, "Transfer successful");
			}
		} catch (Exception e) {
			LogUtil.error("Failed to transfer funds from " + from.getName() + " to " + to.getName() + ": " + e.getMessage());
			return new EconomyResponse(0, getBalance(from), ResponseType.FAILURE, "Internal error");
		}
	}

	@Override
	public String currencyNameSingular() {
		return hook.currencyNameSingular();
	}

	@Override
	public String currencyNamePlural() {
		return hook.currencyNamePlural();
	}

	@Override
	public int fractionalDigits() {
		return hook.fractionalDigits();
	}

	@Override
	public String format(double amount) {
		return hook.format(amount);
	}

	@Override
	public String getName() {
		return hook.getName();
	}

	@Override
	public boolean isEnabled() {
		return hook.isEnabled();
	}

	/**
	 * World-scoped variants are passed to the hook along with the world name; whether the world
	 * changes the result is up to the hook.
	 */
	@Override
	public boolean hasAccount(String playerName, String worldName) {
		return hook.hasAccount(playerName, worldName);
	}

	@Override
	public boolean hasAccount(OfflinePlayer player, String worldName) {
		return hook.hasAccount(player, worldName);
	}

	@Override
	public boolean createPlayerAccount(String playerName, String worldName) {
		return hook.createPlayerAccount(playerName, worldName);
	}

	@Override
	public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
		return hook.createPlayerAccount(player, worldName);
	}

	@Override
	public double getBalance(String playerName, String worldName) {
		return hook.getBalance(playerName, worldName);
	}

	@Override
	public double getBalance(OfflinePlayer player, String worldName) {
		return hook.getBalance(player, worldName);
	}

	@Override
	public boolean has(String playerName, String worldName, double amount) {
		return hook.has(playerName, worldName, amount);
	}

	@Override
	public boolean has(OfflinePlayer player, String worldName, double amount) {
		return hook.has(player, worldName, amount);
	}

	@Override
	public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
		return hook.depositPlayer(playerName, worldName, amount);
	}

	@Override
	public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
		return hook.depositPlayer(player, worldName, amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
		return hook.withdrawPlayer(playerName, worldName, amount);
	}

	@Override
	public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
		return hook.withdrawPlayer(player, worldName, amount);
	}

	/**
	 * Bank calls are forwarded to the hook unchanged, so their results depend entirely on
	 * VaultHook.
	 */
	@Override
	public List<String> getBanks() {
		return hook.getBanks();
	}

	/**
	 * Answers false for every bank name without consulting the hook.
	 */
	public boolean bankExists(String name) {
		return false;
	}

	@Override
	public EconomyResponse isBankMember(String name, String playerName) {
		return hook.isBankMember(name, playerName);
	}

	@Override
	public EconomyResponse isBankOwner(String name, String playerName) {
		return hook.isBankOwner(name, playerName);
	}

	@Override
	public EconomyResponse isBankMember(String name, OfflinePlayer player) {
		return hook.isBankMember(name, player);
	}

	@Override
	public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
		return hook.isBankOwner(name, player);
	}

	@Override
	public EconomyResponse deleteBank(String name) {
		return hook.deleteBank(name);
	}

	@Override
	public EconomyResponse createBank(String name, String player) {
		return hook.createBank(name, player);
	}

	@Override
	public EconomyResponse createBank(String name, OfflinePlayer player) {
		return hook.createBank(name, player);
	}

	@Override
	public EconomyResponse bankDeposit(String name, double amount) {
		return hook.bankDeposit(name, amount);
	}

	@Override
	public EconomyResponse bankWithdraw(String name, double amount) {
		return hook.bankWithdraw(name, amount);
	}

	@Override
	public EconomyResponse bankBalance(String name) {
		return hook.bankBalance(name);
	}

	@Override
	public EconomyResponse bankHas(String name, double amount) {
		return hook.bankHas(name, amount);
	}
}
