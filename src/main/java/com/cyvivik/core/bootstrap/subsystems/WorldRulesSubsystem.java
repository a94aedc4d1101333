/*
 * Starts world rules only when their config reports enabled, initialising the manager with the
 * plugin and marking the subsystem initialised in the bootstrap context. With no catch here,
 * exceptions from init or shutdown reach the caller.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.worldrules.WorldRuleConfig;
import com.cyvivik.core.worldrules.WorldRuleManager;

/**
 * Owns WorldRules lifecycle.
 */
public final class WorldRulesSubsystem implements CoreSubsystem {
	private final BootstrapContext ctx;

	public WorldRulesSubsystem(BootstrapContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public void init() {
		if (!WorldRuleConfig.isEnabled()) {
			LogUtil.info("WorldRules disabled; skipping registration");
			return;
		}
		WorldRuleManager.init(ctx.getPlugin());
		// Checked again after manager init, so the message reflects the config state at that
		// point.
		if (WorldRuleConfig.isEnabled()) {
			LogUtil.info("Loaded WorldRuleConfig: enabled=true");
		}
		LogUtil.info("Initialized WorldRules subsystem");
		ctx.markInitialized("WorldRules");
	}

	@Override
	public void shutdown() {
		// Skips teardown when no manager instance exists, such as when init returned early.
		if (WorldRuleManager.getInstance() != null) {
			WorldRuleManager.getInstance().shutdown();
		}
		LogUtil.info("Shutdown WorldRules subsystem");
	}

	@Override
	public String getName() {
		return "WorldRules";
	}
}
