/*
 * Brings up the mob spawn limiter by initialising its manager with the plugin and then registering
 * its spawn listener through the context's registry. Shutdown stops the manager only if an
 * instance exists. Errors in either are caught, so other subsystems still start and stop.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.performance.spawn.MobSpawnLimitListener;
import com.cyvivik.core.performance.spawn.MobSpawnLimiterManager;

/**
 * Owns the mob spawn limiter lifecycle and its spawn listener.
 */
public final class SpawnLimiterSubsystem implements CoreSubsystem {
	private final BootstrapContext ctx;

	public SpawnLimiterSubsystem(BootstrapContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public void init() {
		try {
			// Manager init comes first; if it throws, the catch skips listener registration and
			// only a warning is logged.
			MobSpawnLimiterManager.init(ctx.getPlugin());
			ctx.getListenerRegistry().register(new MobSpawnLimitListener());
			LogUtil.info("Initialized SpawnLimiter subsystem");
		} catch (Throwable t) {
			LogUtil.warn("[Subsystem] Failed to initialize SpawnLimiter: " + t.getMessage());
		}
	}

	@Override
	public void shutdown() {
		try {
			if (MobSpawnLimiterManager.getInstance() != null) MobSpawnLimiterManager.getInstance().shutdown();
		} catch (Throwable ignored) {}
		LogUtil.info("Shutdown SpawnLimiter subsystem");
	}

	@Override
	public String getName() {
		return "SpawnLimiter";
	}
}
