package com.cyvivik.core.graves;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Makes a grave on a player's death and guards its marker: right-clicking the ender chest marker
 * recovers the grave instead of opening the ender chest, and the marker and its support block
 * cannot be broken or blown up while the grave is active.
 */
public final class GraveListener implements Listener {

    /**
     * HIGHEST, so keep-inventory and drop changes made by other handlers are settled before the
     * drops are captured and cleared.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        GravesManager.get().createFromDeath(event);
    }

    /**
     * Both hands' events are cancelled so the ender chest never opens, but only the main hand
     * attempts the recovery, so one click recovers once. tryRecover tells the player why a grave
     * cannot be recovered (not the owner, too far, ...).
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMarkerInteract(PlayerInteractEvent event) {
        // Left clicks and clicks in the air never touch graves.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        UUID graveId = GravesManager.get().readGraveIdFrom(event.getClickedBlock());
        // Clicks on blocks that are not grave markers are left alone.
        if (graveId == null) return;
        // Cancelled before the hand check so the off-hand event cannot open the ender chest
        // either.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;
        GravesManager.get().tryRecover(graveId, event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (isProtected(event.getBlock())) {
            event.setCancelled(true);
            // Legacy section-sign colour code, shown in red.
            event.getPlayer().sendMessage("§cThis block belongs to a grave and cannot be broken.");
        }
    }

    /**
     * Explosions keep destroying the blocks around a grave; only its marker and support are taken
     * out of the list.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // removeIf edits the event's own list, so only the grave blocks survive; everything else
        // still explodes.
        event.blockList().removeIf(this::isProtected);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::isProtected);
    }

    private boolean isProtected(Block block) {
        GravesManager manager = GravesManager.get();
        // A support block is protected only while its active record exists.
        return manager.isGraveMarker(block) || manager.getActiveSupportRecord(block) != null;
    }
}
