// Stand-in: Bukkit HumanEntity (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

/** A human-shaped living entity (players). */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    public HumanEntity(UUID id, EntityType type, Location location) {
        super(id, type, location);
    }

    @Override
    public PlayerInventory getInventory() { return inventoryForEquipment(); }
}
