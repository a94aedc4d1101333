/*
 * Starts the teleport request system when teleport.tpa.enabled allows it, treating a missing key
 * as on: it initialises the request manager, then registers a listener kept in a field. Setup
 * errors become warnings; shutdown only logs.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.teleport.request.TpaListener;
import com.cyvivik.core.teleport.request.TpaManager;

/**
 * /tpa request system.
 */
public final class TeleportTpaSubsystem implements CoreSubsystem {
	private final BootstrapContext ctx;
	private TpaListener listener;

	public TeleportTpaSubsystem(BootstrapContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public void init() {
		try {
			if (CoreConfig.getBoolean("teleport.tpa.enabled", true)) {
				// If manager init throws, no listener is created or registered.
				TpaManager.init();
				this.listener = new TpaListener();
				ctx.getListenerRegistry().register(listener);
			}
			LogUtil.info("Initialized Teleport TPA subsystem");
		} catch (Throwable t) {
			LogUtil.warn("[Subsystem] Failed to initialize Teleport TPA: " + t.getMessage());
		}
	}

	@Override
	public void shutdown() {
		LogUtil.info("Shutdown Teleport TPA subsystem");
	}

	@Override
	public String getName() {
		return "TeleportTPA";
	}
}
