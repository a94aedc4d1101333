/*
 * Ties the UI bars API to the subsystem lifecycle: init and shutdown each delegate to it, and
 * errors from either are caught so startup and teardown continue, with init failures logged.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.ui.UiBarsAPI;

/**
 * Owns UI bars lifecycle.
 */
public final class UiBarsSubsystem implements CoreSubsystem {
	@Override
	public void init() {
		try {
			UiBarsAPI.init();
			LogUtil.info("Initialized UiBars subsystem");
		} catch (Throwable t) {
			LogUtil.warn("[Subsystem] Failed to initialize UiBars: " + t.getMessage());
		}
	}

	@Override
	public void shutdown() {
		try {
			UiBarsAPI.shutdown();
		} catch (Throwable ignored) {}
		LogUtil.info("Shutdown UiBars subsystem");
	}

	@Override
	public String getName() {
		return "UiBars";
	}
}
