// Stand-in: Bukkit AttributeModifier (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

/** A change to an attribute. */
public class AttributeModifier {
    /** How the amount applies. */
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slots;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slots) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
        this.slots = slots;
    }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
    public EquipmentSlotGroup getSlotGroup() { return slots; }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && m.key.equals(key) && m.amount == amount && m.operation == operation;
    }

    @Override
    public int hashCode() { return key.hashCode(); }
}
