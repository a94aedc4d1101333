package com.cyvivik.core.devflat;

import com.cyvivik.core.config.CoreConfig;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Dev-flat world manager: keeps players in Creative while in dev-flat, restores GM on exit,
 * and blocks fire.
 */
public final class DevFlatManager implements Listener {

    private static final NamespacedKey PDC_PREV_GM = new NamespacedKey("runestonecore", "devflat_prev_gamemode");

    // -------------------- Identity / Helpers --------------------

    /**
     * Retrieves the configured name for the development flat world from CoreConfig.
     *
     * @return the configured world name for the development flat world; defaults to "creative_flat" if missing
     */
    public static String devflatWorldName() {
        return CoreConfig.getString("devflat.world", "creative_flat");
    }

    /**
     * Retrieve the dev-flat world using the configured dev-flat world name.
     *
     * @return The `World` whose name matches the configured dev-flat world name, or `null` if no such world exists.
     */
    public static World getDevFlatWorld() {
        return Bukkit.getWorld(devflatWorldName());
    }

    /**
     * Determines whether the given world is the configured dev-flat world.
     *
     * @param w the world to check; may be `null`
     * @return `true` if `w` is non-null and its name equals the configured dev-flat world name, `false` otherwise.
     */
    public static boolean isInDevFlatWorld(World w) {
        return w != null && Objects.equals(w.getName(), devflatWorldName());
    }

    // -------------------- Mode enforcement --------------------

    /**
     * Put the player into Creative mode for use in the dev-flat area and save their previous game mode.
     *
     * Records the player's prior game mode in persistent data (only if not already recorded), sets the
     * player's game mode to Creative if necessary, and enables/flies the player if flight is supported.
     *
     * @param p the player to enter Creative mode; no action is taken if `p` is null
     */
    public static void enterDevFlat(Player p) {
        if (p == null) return;
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        // Only the first entry records a mode, so repeated calls (join, world change, quit) never
        // overwrite the original mode with Creative.
        if (!pdc.has(PDC_PREV_GM, PersistentDataType.INTEGER)) {
            GameMode gm = p.getGameMode();
            // Stored as the enum ordinal, so reordering GameMode constants would restore the wrong
            // mode; out-of-range values are ignored on restore.
            pdc.set(PDC_PREV_GM, PersistentDataType.INTEGER, gm.ordinal());
        }
        if (p.getGameMode() != GameMode.CREATIVE) {
            p.setGameMode(GameMode.CREATIVE);
        }
        // Nice-to-have: flying enabled.
        try {
            p.setAllowFlight(true);
            if (!p.isFlying()) p.setFlying(true);
        } catch (Throwable ignore) {}
    }

    /**
     * Restore the player's previously recorded game mode if one was stored.
     *
     * <p>If a previous game mode integer is stored in the player's persistent data container and
     * maps to a valid {@link GameMode}, the player's current game mode is updated to that value.
     * Any stored value is removed.</p>
     *
     * @param p the player whose previous game mode should be restored; no action is taken if {@code p} is null
     */
    private static void restoreIfRecorded(Player p) {
        if (p == null) return;
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        Integer prev = pdc.get(PDC_PREV_GM, PersistentDataType.INTEGER);
        if (prev != null) {
            GameMode[] all = GameMode.values();
            // An invalid stored ordinal leaves the current mode unchanged, but the entry is still
            // removed below.
            if (prev >= 0 && prev < all.length) {
                GameMode target = all[prev];
                if (p.getGameMode() != target) {
                    p.setGameMode(target);
                }
            }
            pdc.remove(PDC_PREV_GM);
        }
    }

    // -------------------- Lifecycle listeners --------------------

    /**
     * Ensure the joining player is placed into Creative mode when they join the dev-flat world.
     *
     * @param e the PlayerJoinEvent for the player joining
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        World w = p.getWorld();
        if (isInDevFlatWorld(w)) {
            enterDevFlat(p);
        } else {
            restoreIfRecorded(p);
        }
    }

    /**
     * Updates a player's Creative status when they change worlds: ensures Creative mode when entering the dev-flat world and restores the recorded game mode when leaving it.
     *
     * If the player is moving into the configured dev-flat world, their game mode is set to Creative. If the player is moving out of the dev-flat world into another world, any recorded previous game mode is restored.
     *
     * @param e the PlayerChangedWorldEvent containing the player and origin/destination worlds
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        World from = e.getFrom();
        World to = p.getWorld();

        // Entering is checked first; a move between two worlds that both match cannot happen since
        // only one name is configured, so at most one branch acts.
        if (isInDevFlatWorld(to)) {
            enterDevFlat(p);
        }

        // Restoring only when leaving keeps the recorded mode stored across moves within the
        // dev-flat world.
        if (isInDevFlatWorld(from) && !isInDevFlatWorld(to)) {
            restoreIfRecorded(p);
        }
    }

    /**
     * Ensure a player disconnecting while in the dev-flat world is left in Creative, so they rejoin in Creative there.
     *
     * @param e the PlayerQuitEvent for the player
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // The recorded mode is left in persistent data so it survives the quit and is restored
        // when the player later leaves the world.
        if (isInDevFlatWorld(p.getWorld())) {
            // Ensure Creative on disconnect, so they rejoin in Creative there.
            enterDevFlat(p);
        }
    }

    // -------------------- Fire prevention --------------------

    /**
     * Cancels fire creation that results from block spread in the dev-flat world.
     *
     * If the event occurs in the configured dev-flat world and the spreading block would become a fire (FIRE or SOUL_FIRE),
     * the event is cancelled to prevent natural fire spread.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onBlockSpread(BlockSpreadEvent e) {
        if (!isInDevFlatWorld(e.getBlock().getWorld())) return;

        Material newType = e.getNewState().getType();
        // Only fire results are cancelled; other spread such as grass or vines still happens.
        if (newType == Material.FIRE || newType == Material.SOUL_FIRE) {
            e.setCancelled(true);
        }
    }

    /**
     * Prevent fire ignition in the configured dev-flat world.
     *
     * @param e the BlockIgniteEvent triggered when a block is being ignited
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onIgnite(BlockIgniteEvent e) {
        if (!isInDevFlatWorld(e.getBlock().getWorld())) return;
        // Disallow all ignite reasons in dev-flat.
        e.setCancelled(true);
    }

}
