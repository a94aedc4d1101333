/*
 * Enables teleport mana costs when the cost manager reports itself enabled, initialising it and
 * registering a listener that is kept in a field. The subsystem is then marked initialised in the
 * bootstrap context. Errors are logged, not thrown.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.resources.TeleportManaCostListener;
import com.cyvivik.core.resources.TeleportManaCostManager;

/**
 * Teleport mana costs.
 */
public final class TeleportCostSubsystem implements CoreSubsystem {
	private final BootstrapContext ctx;
	private TeleportManaCostListener listener;

	public TeleportCostSubsystem(BootstrapContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public void init() {
		try {
			if (TeleportManaCostManager.isEnabled()) {
				TeleportManaCostManager.init();
				this.listener = new TeleportManaCostListener();
				ctx.getListenerRegistry().register(listener);
			}
			LogUtil.info("Initialized Teleport Costs subsystem");
			// Reached even when costs are disabled, so the name is marked either way; a thrown
			// error skips it.
			ctx.markInitialized("TeleportCosts");
		} catch (Throwable t) {
			LogUtil.warn("[Subsystem] Failed to initialize Teleport Costs: " + t.getMessage());
		}
	}

	@Override
	public void shutdown() {
		LogUtil.info("Shutdown Teleport Costs subsystem");
	}

	@Override
	public String getName() {
		return "TeleportCosts";
	}
}
