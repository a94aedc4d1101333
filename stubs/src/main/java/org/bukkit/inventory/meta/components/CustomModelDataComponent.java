// Stand-in: Bukkit CustomModelDataComponent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory.meta.components;

import java.util.ArrayList;
import java.util.List;

/** Custom model data values of an item. */
public class CustomModelDataComponent {
    private List<Float> floats = new ArrayList<>();

    public List<Float> getFloats() { return new ArrayList<>(floats); }
    public void setFloats(List<Float> values) { floats = new ArrayList<>(values); }

    @Override public boolean equals(Object o) { return o instanceof CustomModelDataComponent c && c.floats.equals(floats); }
    @Override public int hashCode() { return floats.hashCode(); }
}
