// Stand-in: container block states (host API stand-in for RunestoneCore; not the real server).
package standin;

import java.util.HashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The state of a chest-like block: an inventory kept per block position. */
public class ContainerState extends BlockState implements InventoryHolder {
    private static final Map<Block, Inventory> INVENTORIES = new HashMap<>();

    private final Inventory inventory;

    ContainerState(Block block, Material type) {
        super(block, type);
        // All containers get 27 slots here; in Bukkit a hopper has 5 and a dispenser 9.
        this.inventory = block == null ? new Inventory(this, 27, Component.text(type.name()))
                : INVENTORIES.computeIfAbsent(block, b -> new Inventory(this, 27, Component.text(type.name())));
    }

    @Override
    public Inventory getInventory() { return inventory; }

    public static BlockState of(Block block) {
        Material type = block.getType();
        if (type.name().endsWith("SHULKER_BOX")) return new Shulker(block, type);
        if (type.isContainer()) return new ContainerState(block, type);
        return new BlockState(block, type);
    }

    /** A shulker box block. */
    static final class Shulker extends ContainerState implements ShulkerBox {
        Shulker(Block block, Material type) { super(block, type); }
    }
}
