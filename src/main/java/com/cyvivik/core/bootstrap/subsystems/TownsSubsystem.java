/*
 * Starts towns with the plugin, then registers the protection listener only when the manager
 * exists and reports itself enabled, otherwise logging that towns are off. Shutdown always calls
 * the manager's shutdown, swallowing errors before logging.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.towns.TownsManager;
import com.cyvivik.core.towns.TownsProtectionListener;

/**
 * Owns Towns lifecycle and its protection listener.
 */
public final class TownsSubsystem implements CoreSubsystem {
	private final BootstrapContext ctx;

	public TownsSubsystem(BootstrapContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public void init() {
		try {
			TownsManager.init(ctx.getPlugin());
			// The null check keeps isEnabled from being called when init produced no manager.
			if (TownsManager.get() != null && TownsManager.get().isEnabled()) {
				ctx.getListenerRegistry().register(new TownsProtectionListener());
				LogUtil.info("Initialized Towns subsystem");
			} else {
				LogUtil.info("Towns disabled (config)");
			}
		} catch (Throwable t) {
			LogUtil.warn("[Subsystem] Failed to initialize Towns: " + t.getMessage());
		}
	}

	@Override
	public void shutdown() {
		try {
			TownsManager.shutdown();
		} catch (Throwable ignored) {}
		LogUtil.info("Shutdown Towns subsystem");
	}

	@Override
	public String getName() {
		return "Towns";
	}
}
