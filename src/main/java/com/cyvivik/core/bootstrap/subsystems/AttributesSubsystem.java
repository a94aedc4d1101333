/*
 * Boots the attribute system when attributes.enabled is true, which is the default. It first warns
 * once about obsolete keys under attributes in config.yml, then reloads AttributeConfig,
 * initializes AttributeManager and registers its listener. It logs the config summary and
 * validation result, marks itself initialized in the bootstrap context, and schedules two deferred
 * resyncs. Shutdown calls AttributeManager.shutdown whether or not init got past the gate.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.attributes.AttributeConfig;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Subsystem wrapper for Attributes system.
 */
public final class AttributesSubsystem implements CoreSubsystem {
    /**
     * These keys are only checked for presence so they can be reported as ignored; their values
     * are never read.
     */
    private static final String[] LEGACY_RUNTIME_KEYS = {
        "max_per_entity",
        "cleanup_interval_ticks",
        "allow_negative_health",
        "max_health_value",
        "persist_on_logout",
        "temporary_duration_ms",
        "auto_save_interval_ticks",
        "debug",
    };
    /**
     * Static, so the warning is logged at most once per loaded class even when the subsystem is
     * rebuilt; it is set only after a key is found, so a config without them leaves later checks
     * free to warn.
     */
    private static volatile boolean warnedLegacyRuntimeKeys;

    private final BootstrapContext ctx;

    public AttributesSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void init() {
        warnIfLegacyRuntimeKeysPresent();
        // The legacy check runs before this gate, so obsolete keys are reported even when
        // attributes are disabled.
        if (!CoreConfig.getBoolean("attributes.enabled", true)) {
            LogUtil.info("Attributes disabled; skipping registration");
            return;
        }

        // Load attribute config before the manager and listener start
        AttributeConfig.reloadConfiguration();

        AttributeManager.init(ctx.getPlugin());
        ctx.getListenerRegistry().register(new com.cyvivik.core.attributes.AttributeListener());

        // Log attribute config summary + validation
        if (AttributeConfig.isEnabled()) {
            LogUtil.info("Loaded AttributeConfig: " + AttributeConfig.getConfigurationSummary());
        }
        if (!AttributeConfig.isConfigurationValid()) {
            LogUtil.warn("AttributeConfig validation failed - using defaults");
        }

        LogUtil.info("Initialized Attributes subsystem");
        ctx.markInitialized("Attributes");

        // Deferred resync in two stages: online entities after 1 tick, full player resync after 2 ticks.
        com.cyvivik.core.tasks.TaskRegistry.getInstance().runTaskLater(
            () -> com.cyvivik.core.attributes.AttributeManager.resyncOnlineEntities(false), 1L);
        // Both resyncs go through TaskRegistry instead of running inline, so they run only after
        // this init returns; the larger delay keeps the full player pass after the entity pass.
        com.cyvivik.core.tasks.TaskRegistry.getInstance().runTaskLater(
            () -> com.cyvivik.core.attributes.AttributeManager.resyncOnlinePlayersFull(true), 2L);
    }

    @Override
    public void shutdown() {
        AttributeManager.shutdown();
        LogUtil.info("Shutdown Attributes subsystem");
    }

    @Override
    public String getName() {
        return "Attributes";
    }

    /**
     * Collects each legacy key present in the section as a full dotted path, e.g.
     * attributes.debug, and logs all of them in one warning; a missing section or no matches
     * returns without setting the flag.
     */
    private static void warnIfLegacyRuntimeKeysPresent() {
        if (warnedLegacyRuntimeKeys) {
            return;
        }
        org.bukkit.configuration.ConfigurationSection section = CoreConfig.getSection("attributes");
        if (section == null) {
            return;
        }
        java.util.List<String> foundLegacyKeys = new java.util.ArrayList<>();
        for (String key : LEGACY_RUNTIME_KEYS) {
            if (section.contains(key)) {
                foundLegacyKeys.add("attributes." + key);
            }
        }
        if (foundLegacyKeys.isEmpty()) {
            return;
        }
        warnedLegacyRuntimeKeys = true;
        LogUtil.warn("[Attributes] Legacy runtime keys in config.yml are ignored: "
            + String.join(", ", foundLegacyKeys)
            + ". Use attribute-config.yml as the authoritative runtime source.");
    }
}
