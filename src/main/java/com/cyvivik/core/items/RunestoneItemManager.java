/*
 * Builds and holds the item subsystem's objects: config, an item registry loaded from the data
 * folder, a bridge, a requirement engine, a factory and a gate listener registered through
 * ListenerRegistry. The constructor publishes itself as the static instance returned by get().
 * init must run, and must find items enabled, before the getters return non-null values. reload
 * rebuilds the registry, config, engine and factory and swaps the listener. shutdown unregisters
 * the listener and clears the static instance.
 */
package com.cyvivik.core.items;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.listeners.ListenerRegistry;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;

/**
 * Thin lifecycle holder for the items/oraxen subsystem.
 */
public final class RunestoneItemManager {

    /**
     * Each constructor call overwrites this, so the most recently built manager wins; it is null
     * before construction and after shutdown.
     */
    private static RunestoneItemManager INSTANCE;

    public static RunestoneItemManager get() {
        return INSTANCE;
    }

    private final RunestoneCore plugin;
    private final ListenerRegistry listenerRegistry;

    private RunestoneItemConfig config;
    private ItemRegistry registry;
    private OraxenBridge oraxen;
    private RequirementEngine engine;
    private ItemFactory factory;

    // Keep a reference so we can unregister on shutdown
    private ItemUseGateListener gateListener;

    public RunestoneItemManager(RunestoneCore plugin, ListenerRegistry listenerRegistry) {
        this.plugin = plugin;
        this.listenerRegistry = listenerRegistry;
        INSTANCE = this;
    }

    public boolean init() {
        this.config = new RunestoneItemConfig();
        // This still returns true, so callers see success while registry, engine, factory, bridge
        // and listener stay null and their getters return null.
        if (!config.enabled) {
            LogUtil.info("[Items] Subsystem is disabled in config.yml (items.enabled=false)");
            return true;
        }

        // Ensure default files exist
        saveDefault("items.yml");
        // saveDefault copies a bundled file only when it is absent, so edited files on disk are
        // kept.
        saveDefault("rarities.yml");

        // Load registry
        this.registry = new com.cyvivik.core.items.ItemRegistry();
        File data = plugin.getDataFolder();
        // Rarities are loaded before items, and reload keeps the same order.
        registry.loadRaritiesFrom(new File(data, "rarities.yml"));
        registry.loadItemsFrom(new File(data, "items.yml"));

        // Bridges & engines
        this.oraxen = new OraxenBridge();
        this.engine = new com.cyvivik.core.items.RequirementEngine(config);
        this.factory = new com.cyvivik.core.items.ItemFactory(registry, config, oraxen);

        // Listener for gating item usage
        this.gateListener = new ItemUseGateListener(engine, registry, config);
        // Use ListenerRegistry so lifecycle is centrally managed
        this.listenerRegistry.register(this.gateListener);

        LogUtil.info("[Items] Loaded " + registry.size() + " item definitions.");
        return true;
    }

    public boolean reload() {
        // Reload registry from disk
        if (this.registry == null) {
            this.registry = new com.cyvivik.core.items.ItemRegistry();
        } else {
            // Clearing in place keeps the same registry object that the current listener and
            // factory hold until they are replaced below.
            this.registry.clear();
        }
        File data = plugin.getDataFolder();
        registry.loadRaritiesFrom(new File(data, "rarities.yml"));
        registry.loadItemsFrom(new File(data, "items.yml"));

        // Re-init dependent helpers that cache config/bridges as needed
        this.config = new RunestoneItemConfig();
        this.engine = new com.cyvivik.core.items.RequirementEngine(config);
        // The listener is swapped only if init registered one. After an init that found items
        // disabled, reload fills the registry but adds no gate. The old listener is unregistered
        // before the new one is added, so two gates are never active together.
        if (this.gateListener != null) {
            this.listenerRegistry.unregister(this.gateListener);
            this.gateListener = new ItemUseGateListener(engine, registry, config);
            this.listenerRegistry.register(this.gateListener);
        }
        // The bridge from init is reused, because reload never builds a new one.
        this.factory = new com.cyvivik.core.items.ItemFactory(registry, new RunestoneItemConfig(), oraxen);

        LogUtil.info("[Items] Reloaded items and rarities. Count=" + registry.size());
        return true;
    }

    public void shutdown() {
        if (this.gateListener != null) {
            // Use ListenerRegistry for consistent cleanup
            this.listenerRegistry.unregister(this.gateListener);
            // Nulling the field makes a second shutdown skip the unregister call.
            this.gateListener = null;
        }
        // Clear the static reference so get() returns null after shutdown
        INSTANCE = null;
    }

    // ---------- Utilities ----------

    private void saveDefault(String name) {
        try {
            File f = new File(plugin.getDataFolder(), name);
            if (!f.exists()) {
                plugin.saveResource(name, false);
            }
        } catch (IllegalArgumentException ignored) {
            // Resource not packaged; custom files can still be provided
        }
    }

    // Getters
    public com.cyvivik.core.items.ItemRegistry getRegistry() { return registry; }
    /**
     * Returns null until init has run.
     */
    public com.cyvivik.core.items.RunestoneItemConfig getConfigObj() { return config; }
    public com.cyvivik.core.items.OraxenBridge getOraxen() { return oraxen; }
    public com.cyvivik.core.items.RequirementEngine getEngine() { return engine; }
    public com.cyvivik.core.items.ItemFactory getFactory() { return factory; }
}
