package com.cyvivik.core.gates;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Context gates: per-context rules deciding whether a player may perform an action such as
 * "teleport".
 * <p>
 * Rules are read from config.yml on every check, so a reload applies at once:
 * <pre>
 * gates:
 *   teleport:
 *     enabled: true
 *     permission: ""          # required permission, blank for none
 *     blocked_worlds: []      # worlds in which the action is refused
 *     deny_message: "&lt;red&gt;You cannot do that here.&lt;/red&gt;"
 * </pre>
 * A context without a section is always allowed.
 */
public final class ContextGateManager {

    private static final String ROOT = "gates.";
    private static final String DEFAULT_DENY = "<red>You cannot do that here.</red>";

    private static volatile ContextGateManager instance;

    private ContextGateManager() {}

    public static void init(RunestoneCore plugin) {
        instance = new ContextGateManager();
        LogUtil.info("Context gates initialized");
    }

    /**
     * Never null: callers use the result without checking, so an instance is created on first use
     * even if init was never reached.
     */
    public static ContextGateManager getInstance() {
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
     * Checks the player against the rules of the context.
     *
     * @param player  the acting player
     * @param context the action, e.g. "teleport"
     * @param target  the destination when known (its world is checked too), or null
     * @return allowed, or refused with the configured message
     */
    public GateResult evaluate(Player player, String context, Location target) {
        if (player == null || context == null || context.isBlank()) return GateResult.allow();
        String base = ROOT + context.trim().toLowerCase(Locale.ROOT);
        if (CoreConfig.getSection(base) == null || !CoreConfig.getBoolean(base + ".enabled", true)) {
            return GateResult.allow();
        }
        String deny = CoreConfig.getString(base + ".deny_message", DEFAULT_DENY);

        String permission = CoreConfig.getString(base + ".permission", "");
        if (permission != null && !permission.isBlank() && !player.hasPermission(permission.trim())) {
            return GateResult.deny(deny);
        }

        List<String> blocked = CoreConfig.getStringList(base + ".blocked_worlds", List.of());
        if (blocked != null && !blocked.isEmpty()) {
            if (isBlocked(blocked, player.getWorld())) return GateResult.deny(deny);
            if (target != null && isBlocked(blocked, target.getWorld())) return GateResult.deny(deny);
        }
        return GateResult.allow();
    }

    private static boolean isBlocked(List<String> blocked, World world) {
        if (world == null) return false;
        for (String name : blocked) {
            if (name != null && name.trim().equalsIgnoreCase(world.getName())) return true;
        }
        return false;
    }
}
