/*
 * Registers the Vault bridge as the server's Economy service at startup. register() stops early
 * when the Vault plugin is absent or the integration is turned off in config, logging the active
 * provider before the config check and again when the integration is disabled. On success it logs
 * the provider Bukkit now returns and, if the debug flag is set, probes that provider with test
 * calls. Errors from constructing or registering the bridge are logged instead of thrown.
 */
package com.cyvivik.core.vault;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;

public class VaultRegistration {

	private VaultRegistration() {
	}

	public static void register(RunestoneCore plugin) {
		// Presence is checked by plugin name only. Without Vault, nothing is registered and no
		// provider is logged.
		boolean vaultPresent = plugin.getServer().getPluginManager().getPlugin("Vault") != null;

		if (!vaultPresent) {
			LogUtil.warn("Vault plugin not found - Vault integration disabled");
			return;
		}

		logCurrentVaultProvider(plugin, "Startup (pre-registration)");

		boolean vaultEnabled = ConfigManager.getBoolean("economy.vault_integration.enabled", true);

		if (!vaultEnabled) {
			LogUtil.info("Vault integration is disabled in configuration");
			logCurrentVaultProvider(plugin, "Startup (integration disabled)");
			return;
		}

		try {
			VaultEconomyBridge economyBridge = new VaultEconomyBridge();

			// ServicePriority.Highest ranks this registration above providers registered at lower
			// priorities, so getRegistration returns it ahead of them.
			plugin.getServer().getServicesManager().register(
					net.milkbowl.vault.economy.Economy.class,
					economyBridge,
					plugin,
					ServicePriority.Highest);

			LogUtil.info("Vault Economy Provider registered successfully (delegating to VaultHook)");
			LogUtil.info("RunestoneCore is now the default Vault economy provider");
			// Logged after registration so the log shows which provider is now returned, which may
			// still belong to another plugin.
			logCurrentVaultProvider(plugin, "Post-registration");
			runVaultDebugProbe(plugin);

		} catch (Exception e) {
			LogUtil.error("Failed to register Vault economy provider: " + e.getMessage());
			LogUtil.error("Vault integration will be unavailable");
		}
	}

	private static void logCurrentVaultProvider(RunestoneCore plugin, String context) {
		try {
			RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> rsp =
					plugin.getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
			if (rsp == null) {
				LogUtil.info("[Vault] (" + context + ") No Economy provider is currently registered");
				return;
			}
			net.milkbowl.vault.economy.Economy provider = rsp.getProvider();
			// safeProviderName guards getName(), so a provider that throws still produces a log
			// line.
			String name = safeProviderName(provider);
			String className = provider != null ? provider.getClass().getName() : "null";
			String owner = rsp.getPlugin() != null ? rsp.getPlugin().getName() : "unknown";
			LogUtil.info("[Vault] (" + context + ") Active Economy provider: '" + name + "' (" + className + ") from plugin '" + owner + "'");
		} catch (Exception e) {
			LogUtil.warn("[Vault] (" + context + ") Failed to query current Economy provider: " + e.getMessage());
		}
	}

	/**
	 * Runs only when economy.vault.debug is true. It calls has(CONSOLE, 0.0) and then
	 * depositPlayer(CONSOLE, 0.01) on whichever provider is registered, so the probe makes a real
	 * 0.01 deposit to that account. Each call has its own Throwable catch, so one failing does not
	 * skip the other.
	 */
	private static void runVaultDebugProbe(RunestoneCore plugin) {
		boolean debug = com.cyvivik.core.config.ConfigManager.getBoolean("economy.vault.debug", false);
		if (!debug) return;
		try {
			RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> rsp =
					plugin.getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
			if (rsp == null) {
				LogUtil.info("[Vault Debug] No Economy provider registered — probe skipped");
				return;
			}
			net.milkbowl.vault.economy.Economy econ = rsp.getProvider();
			if (econ == null) {
				LogUtil.info("[Vault Debug] Economy provider instance is null — probe skipped");
				return;
			}
			org.bukkit.OfflinePlayer console = org.bukkit.Bukkit.getOfflinePlayer("CONSOLE");
			boolean hasZero = false;
			try {
				hasZero = econ.has(console, 0.0D);
			} catch (Throwable t) {
				LogUtil.warn("[Vault Debug] has(CONSOLE, 0.0) threw: " + t.getClass().getSimpleName() + ": " + t.getMessage());
			}
			String providerName = safeProviderName(econ);
			LogUtil.info("[Vault Debug] Provider='" + providerName + "' has(CONSOLE, 0.0) -> " + hasZero);
			try {
				net.milkbowl.vault.economy.EconomyResponse resp = econ.depositPlayer(console, 0.01D);
				LogUtil.info("[Vault Debug] depositPlayer(CONSOLE, 0.01) -> " + resp.type + ", balance=" + resp.balance + (resp.errorMessage == null ? "" : ", msg='" + resp.errorMessage + "'"));
			} catch (Throwable t) {
				LogUtil.warn("[Vault Debug] depositPlayer(CONSOLE, 0.01) threw: " + t.getClass().getSimpleName() + ": " + t.getMessage());
			}
		} catch (Exception e) {
			LogUtil.warn("[Vault Debug] Probe failed: " + e.getMessage());
		}
	}

	/**
	 * Returns "null" for a null provider and "unknown" when getName() throws anything.
	 */
	private static String safeProviderName(net.milkbowl.vault.economy.Economy provider) {
		try {
			return provider != null ? provider.getName() : "null";
		} catch (Throwable t) {
			return "unknown";
		}
	}
}
