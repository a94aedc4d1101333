// Stand-in: Bukkit Tag (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

import java.util.function.Predicate;

/** A named group of materials. */
public interface Tag<T> {
    Tag<Material> DOORS = of(m -> m.name().endsWith("_DOOR"));
    Tag<Material> TRAPDOORS = of(m -> m.name().endsWith("_TRAPDOOR"));
    Tag<Material> BUTTONS = of(m -> m.name().endsWith("_BUTTON"));
    Tag<Material> FENCE_GATES = of(m -> m.name().endsWith("_FENCE_GATE"));
    Tag<Material> PRESSURE_PLATES = of(m -> m.name().endsWith("_PRESSURE_PLATE"));
    Tag<Material> BEDS = of(m -> m.name().endsWith("_BED"));
    Tag<Material> SHULKER_BOXES = of(m -> m.name().endsWith("SHULKER_BOX"));

    boolean isTagged(T item);

    /**
     * Membership follows the material name suffix; Bukkit reads tags from the server's data.
     */
    private static Tag<Material> of(Predicate<Material> test) { return test::test; }
}
