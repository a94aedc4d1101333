// Stand-in: Bukkit EquipmentSlotGroup (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory;

/** Which slots an attribute modifier applies in. */
public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any");
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand");
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor");

    private final String name;

    private EquipmentSlotGroup(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
