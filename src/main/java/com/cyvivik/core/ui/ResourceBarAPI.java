package com.cyvivik.core.ui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * Centralised registry for resource bar contributors. Each contributor receives the player and returns
 * either a formatted segment (e.g. "<green>Mana: 120</green>") or {@code null} when it has nothing to display.
 * The UI layer composes non-null responses into a single action bar line.
 */
public final class ResourceBarAPI {
    /**
     * Insertion-ordered and synchronized, so segments appear in registration order; replacing an
     * id keeps its original position.
     */
    private static final Map<String, Function<Player, String>> contributors = Collections.synchronizedMap(new LinkedHashMap<>());

    private ResourceBarAPI() { }

    /**
     * Registers or replaces a contributor with the supplied identifier.
     *
     * @param id stable contributor identifier
     * @param contributor contributor function
     */
    public static void registerOrReplace(String id, Function<Player, String> contributor) {
        if (id == null || contributor == null) return;
        contributors.put(id, contributor);
    }

    /**
     * Legacy registration helper. Generates a derived identifier.
     *
     * @param contributor contributor function
     * @deprecated prefer {@link #registerOrReplace(String, Function)}
     */
    @Deprecated
    public static void registerContributor(Function<Player, String> contributor) {
        // The id comes from the function's hashCode, so registering the same instance twice
        // replaces it rather than duplicating it.
        registerOrReplace("legacy_" + contributor.hashCode(), contributor);
    }

    /**
     * Unregisters a previously registered contributor by identifier.
     *
     * @param id stable contributor identifier
     */
    public static void unregister(String id) {
        if (id == null) return;
        contributors.remove(id);
    }

    /**
     * Clears all registered contributors. Used primarily on plugin shutdown.
     */
    public static void clear() {
        contributors.clear();
    }

    /**
     * Returns an ordered snapshot of currently registered contributors.
     *
     * @return immutable list of contributor functions
     */
    public static List<Function<Player, String>> getContributors() {
        // Copies values into an immutable snapshot so callers can iterate without holding the map
        // lock; List.copyOf rejects null elements.
        return List.copyOf(contributors.values());
    }
}
