/*
 * Keeps one return location per player in a concurrent map keyed by UUID, filled by BackListener
 * from teleport, death and world-change events as the config flags allow, and read back by
 * getLastLocation for /back. Each read clones the stored point and passes the copy through
 * makeSafe. makeSafe clamps Y into the world's height range. If the spot is not air over a solid,
 * non-hazard block, it lifts the point above the highest block in that column. Settings are read
 * from CoreConfig on every call, so config changes take effect without a reload of this class.
 */
package com.cyvivik.core.teleport.core;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * BackManager — stores the most recent "return" location for a player.
 *
 * Settings are read from config.yml with built-in defaults.
 */
public final class BackManager {

    /**
     * Holds only the latest location per player; each new record replaces the previous one, and no
     * entry is removed in this class.
     */
    private static final Map<UUID, Location> lastLocation = new ConcurrentHashMap<>();

    private BackManager() {}

    public static void init() {
        LogUtil.info("BackManager initialized");
    }

    public static void setLastLocation(Player p, Location loc) {
        if (p == null || loc == null) return;
        // Stored as a copy so later changes to the event's or player's Location object do not move
        // the saved point.
        lastLocation.put(p.getUniqueId(), loc.clone());
    }

    public static Location getLastLocation(Player p) {
        if (p == null) return null;
        Location loc = lastLocation.get(p.getUniqueId());
        // makeSafe changes Y in place, so it works on a clone and the stored point stays as
        // recorded; safety is judged at lookup time, not when the teleport finally runs.
        return loc == null ? null : makeSafe(loc.clone());
    }

    // -------------------- Config-backed settings --------------------

    private static int warmupSeconds() {
        return Math.max(0, CoreConfig.getInt("teleport.back.warmup_seconds", 2));
    }

    /**
     * Cost key used for /back.
     * Example: teleport.back.cost_key = "back"
     */
    public static String costKey() {
        return CoreConfig.getString("teleport.back.cost_key", "back");
    }

    public static boolean trackOnDeath() {
        return CoreConfig.getBoolean("teleport.back.track_on_death", true);
    }

    public static boolean trackOnTeleport() {
        return CoreConfig.getBoolean("teleport.back.track_on_teleport", true);
    }

    public static boolean trackOnWorldChange() {
        return CoreConfig.getBoolean("teleport.back.track_on_world_change", false);
    }

    public static class BackListener implements Listener {
        /**
         * MONITOR priority with ignoreCancelled records only teleports that go ahead, after other
         * listeners have decided. The origin of a /back teleport is itself recorded, so running
         * /back twice returns to where the first one started.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onTeleport(PlayerTeleportEvent e) {
            if (!trackOnTeleport()) return;
            Player p = e.getPlayer();
            if (p == null) return;
            setLastLocation(p, e.getFrom());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onDeath(PlayerDeathEvent e) {
            if (!trackOnDeath()) return;
            Player p = e.getEntity();
            setLastLocation(p, p.getLocation());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onWorldChange(PlayerChangedWorldEvent e) {
            if (!trackOnWorldChange()) return;
            Player p = e.getPlayer();
            setLastLocation(p, p.getLocation());
        }
    }

    // -------------------- Safety helpers --------------------

    private static Location makeSafe(Location loc) {
        if (loc == null) return null;
        World w = loc.getWorld();
        if (w == null) return null;

        int minY = w.getMinHeight();
        int maxY = w.getMaxHeight() - 1;

        double y = loc.getY();
        // Out-of-range Y is pulled inside the bounds with one block of margin; for example, with
        // minY -64 a stored Y of -70 becomes -63.
        if (y < minY) y = minY + 1;
        if (y > maxY) y = maxY - 1;
        loc.setY(y);

        // Fallback when the feet block is not air, or the block below is non-solid or a hazard:
        // stand one above the highest block in the column, and one more if that spot is still
        // occupied.
        if (!isSafe(loc)) {
            int hy = w.getHighestBlockYAt(loc);
            if (hy <= minY) hy = minY + 1;
            loc.setY(hy + 1.0);
            if (!isAir(w.getBlockAt(loc))) {
                loc.setY(loc.getY() + 1.0);
            }
        }
        return loc;
    }

    private static boolean isSafe(Location loc) {
        World w = loc.getWorld();
        if (w == null) return false;
        Block feet = w.getBlockAt(loc);
        Block below = w.getBlockAt(loc.clone().add(0, -1, 0));
        return isAir(feet) && isSolidSafe(below);
    }

    private static boolean isAir(Block b) {
        return b != null && (b.isEmpty() || b.getType().isAir());
    }

    private static boolean isSolidSafe(Block b) {
        if (b == null) return false;
        Material m = b.getType();
        if (m == Material.LAVA || m == Material.MAGMA_BLOCK) return false;
        if (m == Material.CACTUS || m == Material.CAMPFIRE || m == Material.FIRE) return false;
        return m.isSolid();
    }
}
