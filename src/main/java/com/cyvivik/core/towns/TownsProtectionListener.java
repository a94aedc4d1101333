/*
 * Guards claimed town chunks against block breaking, block placing, use of containers, redstone,
 * doors and buttons, and blast damage. Each handler finds the town owning the affected block's
 * chunk through the shared TownsManager. It returns early when there is no town or the matching
 * config switch is off, and cancels the event when the player lacks the required rank. Denial
 * messages go through a per-player throttle. Explosions are never cancelled; only protected blocks
 * are dropped from the blast list.
 */
package com.cyvivik.core.towns;

import com.cyvivik.core.messaging.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Basic town protection rules:
 * - Break/Place blocked unless actor has at least MEMBER rank in the town of the location.
 * - Interact with containers/redstone/doors/buttons similarly.
 * - Explosions remove protected blocks unless explosions protection is disabled.
 */
public final class TownsProtectionListener implements Listener {

    /**
     * Time in milliseconds of the last denial message shown to each player, keyed by UUID; read
     * and written only by deny.
     */
    private final Map<UUID, Long> lastMsg = new HashMap<>();

    /**
     * Resolves a block to the town claiming its chunk by world name and chunk X/Z. A null block, a
     * block with no world, or an absent or disabled manager gives null, which every handler treats
     * as unprotected land.
     */
    private Town getTownAt(Block b) {
        if (b == null || b.getWorld() == null) return null;
        Chunk c = b.getChunk();
        TownsManager mgr = TownsManager.get();
        if (mgr == null || !mgr.isEnabled()) return null;
        return mgr.getTownAt(c.getWorld().getName(), c.getX(), c.getZ());
    }

    /**
     * A missing manager counts as lacking the rank, so callers deny.
     */
    private boolean hasRank(Player p, Town t, TownRank min) {
        TownsManager mgr = TownsManager.get();
        return mgr != null && mgr.hasRank(p.getUniqueId(), t, min);
    }

    private void deny(Player p, String msg) {
        if (p == null) return;
        // Throttle window is 1500 ms: a denial at 10000 ms is shown, one at 11000 ms is dropped,
        // and one at 11600 ms is shown again. Dropped messages do not restart the window.
        long now = System.currentTimeMillis();
        Long last = lastMsg.get(p.getUniqueId());
        if (last != null && (now - last) < 1500L) return;
        lastMsg.put(p.getUniqueId(), now);
        if (msg == null || msg.isEmpty()) msg = "<red>You cannot do that here.</red>";
        Messages.sendError(p, Messages.parse(msg));
    }

    /**
     * HIGH priority with ignoreCancelled skips events already cancelled by earlier handlers. The
     * town lookup comes first because a non-null town means the manager was present, which the
     * getConfig call below relies on.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Town t = getTownAt(e.getBlock());
        if (t == null) return;
        Player p = e.getPlayer();

        TownsConfig cfg = TownsManager.get().getConfig();
        if (!cfg.protectBreak) return;

        if (!hasRank(p, t, TownRank.MEMBER)) {
            e.setCancelled(true);
            deny(p, "<red>You cannot break blocks here.</red>");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Town t = getTownAt(e.getBlock());
        if (t == null) return;
        Player p = e.getPlayer();

        TownsConfig cfg = TownsManager.get().getConfig();
        if (!cfg.protectPlace) return;

        if (!hasRank(p, t, TownRank.MEMBER)) {
            e.setCancelled(true);
            deny(p, "<red>You cannot place blocks here.</red>");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getClickedBlock() == null) return;
        Block b = e.getClickedBlock();
        Town t = getTownAt(b);
        if (t == null) return;
        Player p = e.getPlayer();

        TownsConfig cfg = TownsManager.get().getConfig();

        // Checks run as containers, then redstone, then doors and buttons, and the first failure
        // cancels and returns, so a block of several kinds shows only one message. Buttons and
        // pressure plates count as both redstone and button, so after passing the redstone
        // threshold they can still be denied by the MEMBER check below.
        boolean isContainer = b.getState() instanceof InventoryHolder;
        Material type = b.getType();
        boolean isDoor = Tag.DOORS.isTagged(type) || Tag.FENCE_GATES.isTagged(type) || Tag.TRAPDOORS.isTagged(type);
        boolean isButton = Tag.BUTTONS.isTagged(type) || Tag.PRESSURE_PLATES.isTagged(type);
        boolean isRedstone = isRedstoneInteractable(type);
        if (isContainer && cfg.protectContainers && !hasRank(p, t, cfg.containersThreshold)) {
            e.setCancelled(true);
            deny(p, "<red>You cannot access containers here.</red>");
            return;
        }
        if (isRedstone && cfg.protectRedstone && !hasRank(p, t, cfg.redstoneThreshold)) {
            e.setCancelled(true);
            deny(p, "<red>You cannot interact with redstone here.</red>");
            return;
        }
        // && binds tighter than ||, so doors are gated by protectDoors and buttons by
        // protectButtons; both need MEMBER rather than a configurable threshold.
        if ((isDoor && cfg.protectDoors || isButton && cfg.protectButtons) && !hasRank(p, t, TownRank.MEMBER)) {
            e.setCancelled(true);
            deny(p, "<red>You cannot use that here.</red>");
        }
    }

    /**
     * Blocks players toggle or tune by hand; buttons and pressure plates are included, so they
     * fall under the redstone rules too.
     */
    private boolean isRedstoneInteractable(Material type) {
        if (type == null) return false;
        return type == Material.LEVER
                || type == Material.REPEATER
                || type == Material.COMPARATOR
                || Tag.PRESSURE_PLATES.isTagged(type)
                || Tag.BUTTONS.isTagged(type)
                || type == Material.REDSTONE_TORCH
                || type == Material.REDSTONE_WALL_TORCH
                || type == Material.NOTE_BLOCK
                || type == Material.DAYLIGHT_DETECTOR
                || type == Material.TARGET;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        // The manager is checked here directly because no block lookup comes before the config
        // read.
        if (e.blockList().isEmpty()) return;
        TownsManager mgr = TownsManager.get();
        if (mgr == null || !mgr.isEnabled()) return;
        TownsConfig cfg = mgr.getConfig();
        if (!cfg.protectExplosions) return;
        // Remove blocks in town protection instead of cancelling the whole event
        e.blockList().removeIf(b -> getTownAt(b) != null);
    }
}
