package com.cyvivik.core.gates;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Context gates: per-context permissions deciding whether a player may perform an action such as
 * "teleport". The node of a context is "runestonecore.gate." + the context; plugin.yml grants the
 * known ones to everybody, so a gate only closes where a permissions plug-in denies the node.
 */
public final class ContextGateManager {

    private static final String PERMISSION_PREFIX = "runestonecore.gate.";

    private static volatile ContextGateManager instance;

    private ContextGateManager() {}

    /**
     * init replaces any instance made earlier by getInstance().
     */
    public static void init(RunestoneCore plugin) {
        instance = new ContextGateManager();
        LogUtil.info("Context gates initialized");
    }

    /**
     * Never null: callers use the result without checking, so an instance is created on first use
     * even if init was never reached.
     */
    public static ContextGateManager getInstance() {
        // Double-checked locking. The field is volatile so a thread reading it outside the lock
        // sees a fully built instance.
        ContextGateManager local = instance;
        if (local != null) return local;
        synchronized (ContextGateManager.class) {
            if (instance == null) {
                instance = new ContextGateManager();
            }
            return instance;
        }
    }

    /**
     * Checks the player's permission for the context.
     *
     * @param player  the acting player
     * @param context the action, e.g. "teleport"
     * @param target  the destination when known (not used by the permission check), or null
     * @return allowed, or refused with a message for the player
     */
    public GateResult evaluate(Player player, String context, Location target) {
        // A missing player or a blank context is allowed rather than refused.
        if (player == null || context == null || context.isBlank()) return GateResult.allow();
        // Trimmed and lowercased with Locale.ROOT, so " Teleport " checks
        // "runestonecore.gate.teleport" on any server locale.
        if (player.hasPermission(PERMISSION_PREFIX + context.trim().toLowerCase(Locale.ROOT))) return GateResult.allow();
        return GateResult.deny("<red>You do not have permission.</red>");
    }
}
