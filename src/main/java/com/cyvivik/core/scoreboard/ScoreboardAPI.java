package com.cyvivik.core.scoreboard;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.api.scoreboard.ScoreboardService;

import org.bukkit.entity.Player;

/**
 * Public entry point to the scoreboard system: a singleton over the running ScoreboardManager,
 * and the ScoreboardService the core API hands to other plugins.
 */
public final class ScoreboardAPI implements ScoreboardService {

    /**
     * volatile, so getInstance(), which is not synchronized, sees the value last written by
     * initialize() or shutdown().
     */
    private static volatile ScoreboardAPI instance;

    private final ScoreboardManager manager;

    private ScoreboardAPI(ScoreboardManager manager) {
        this.manager = manager;
    }

    /**
     * The plugin and provider are those the manager was built with; the API works through the
     * manager only.
     *
     * @throws IllegalStateException when already initialized (shutdown() clears it)
     */
    public static synchronized void initialize(RunestoneCore plugin, ScoreboardManager manager, ScoreboardProvider provider) {
        // Checked before the null manager, so a second call is reported as already initialized
        // even when its manager is null.
        if (instance != null) {
            throw new IllegalStateException("ScoreboardAPI is already initialized");
        }
        if (manager == null) {
            throw new IllegalArgumentException("manager cannot be null");
        }
        instance = new ScoreboardAPI(manager);
    }

    /**
     * Null before initialize() and after shutdown().
     */
    public static ScoreboardAPI getInstance() {
        return instance;
    }

    /**
     * Safe to call when never initialized.
     */
    public static synchronized void shutdown() {
        instance = null;
    }

    /**
     * True while this is the current instance and its manager is running.
     */
    public boolean isAvailable() {
        // An API kept after shutdown(), or replaced by a later initialize(), reports unavailable
        // even while its manager still runs.
        return instance == this && manager.isRunning();
    }

    public ScoreboardManager getManager() {
        return manager;
    }

    // --- ScoreboardService, delegated to the manager ---

    @Override
    public void setInCombat(Player player, boolean inCombat) {
        // None of the delegating methods check isAvailable(); they reach the manager even after
        // shutdown().
        manager.setInCombat(player, inCombat);
    }

    @Override
    public void setCombatTimeout(Player player, long timeoutEndMillis) {
        manager.setCombatTimeout(player, timeoutEndMillis);
    }

    @Override
    public void setCombatTarget(Player player, String targetName) {
        manager.setCombatTarget(player, targetName);
    }

    @Override
    public void setCombatTargetHealth(Player player, double current, double max) {
        manager.setCombatTargetHealth(player, current, max);
    }

    @Override
    public void setInMenu(Player player, boolean inMenu) {
        manager.setInMenu(player, inMenu);
    }
}
