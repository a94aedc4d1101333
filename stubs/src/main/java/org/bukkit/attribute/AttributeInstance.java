// Stand-in: Bukkit AttributeInstance (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** One attribute of one entity: base value plus modifiers. */
public class AttributeInstance {
    private final Attribute attribute;
    private final double defaultValue;
    private double base;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.defaultValue = base;
        this.base = base;
    }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double value) { base = value; }
    public double getDefaultValue() { return defaultValue; }
    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers); }
    public void addModifier(AttributeModifier modifier) { modifiers.add(modifier); }
    public void removeModifier(AttributeModifier modifier) { modifiers.remove(modifier); }

    /**
     * The result is not clamped to the attribute's allowed range, whereas the real server clamps
     * it, so large modifiers can push values such as max health past the server's limits here.
     */
    public double getValue() {
        double value = base;
        for (AttributeModifier m : modifiers) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
        }
        double scalar = 1.0;
        for (AttributeModifier m : modifiers) {
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        }
        value *= scalar;
        for (AttributeModifier m : modifiers) {
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) value *= 1.0 + m.getAmount();
        }
        return value;
    }
}
