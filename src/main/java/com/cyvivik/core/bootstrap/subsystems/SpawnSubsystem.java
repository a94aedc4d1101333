/*
 * Initialises the spawn manager at bootstrap, turning any failure into a warning rather than
 * halting startup; shutdown only logs and tears nothing down.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.teleport.core.SpawnManager;

/**
 * Owns SpawnManager lifecycle.
 */
public final class SpawnSubsystem implements CoreSubsystem {
	@Override
	public void init() {
		try {
			SpawnManager.init();
			LogUtil.info("Initialized Spawn subsystem");
		} catch (Throwable t) {
			LogUtil.warn("[Subsystem] Failed to initialize Spawn: " + t.getMessage());
		}
	}

	@Override
	public void shutdown() {
		LogUtil.info("Shutdown Spawn subsystem");
	}

	@Override
	public String getName() {
		return "Spawn";
	}
}
