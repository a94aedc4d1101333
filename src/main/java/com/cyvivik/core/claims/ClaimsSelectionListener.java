/*
 * Listens for block clicks made with an iron shovel whose plain display name is the tool name, and
 * stores the clicked block's location in the player's selection from ClaimsManager. A left click
 * sets position 1 and a right click sets position 2. Each stored position is reported to the
 * player by block X and Z, and the event is cancelled so the normal block interaction does not go
 * through. Clicks from the off hand, clicks on air and any other item pass through untouched.
 */
package com.cyvivik.core.claims;

import com.cyvivik.core.messaging.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Implements selection:
 * - Left-click with Iron Shovel named LandClaim -> Position 1
 * - Right-click with Iron Shovel named LandClaim -> Position 2
 */
public final class ClaimsSelectionListener implements Listener {

    /**
     * The comparison uses the plain-text serialization of the display name, so colors and
     * formatting are ignored but case and spacing must match exactly.
     */
    private static final String TOOL_NAME = "LandClaim";

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        // Only main hand
        if (e.getHand() != EquipmentSlot.HAND) return;
        // Clicks on air have no block and leave the selection unchanged.
        if (e.getClickedBlock() == null) return;

        ItemStack item = e.getItem();
        if (item == null || item.getType() != Material.IRON_SHOVEL) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        // Plain display name must be exactly "LandClaim"
        Component nameComp = meta.displayName();
        if (nameComp == null) return;
        String name = PlainTextComponentSerializer.plainText().serialize(nameComp);
        if (!TOOL_NAME.equals(name)) return;

        Player p = e.getPlayer();
        ClaimsManager.Selection sel = ClaimsManager.getInstance().getSelection(p.getUniqueId());

        if (e.getAction() == Action.LEFT_CLICK_BLOCK) {
            sel.pos1 = e.getClickedBlock().getLocation();
            // Only X and Z are reported, though the stored location also keeps Y and the world.
            Messages.sendSuccess(p, Messages.parse("<green>Position 1 set at <white>" + sel.pos1.getBlockX() + ", " + sel.pos1.getBlockZ() + "</white></green>"));
            e.setCancelled(true);
        } else if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            sel.pos2 = e.getClickedBlock().getLocation();
            Messages.sendSuccess(p, Messages.parse("<green>Position 2 set at <white>" + sel.pos2.getBlockX() + ", " + sel.pos2.getBlockZ() + "</white></green>"));
            e.setCancelled(true);
        }
    }
}
