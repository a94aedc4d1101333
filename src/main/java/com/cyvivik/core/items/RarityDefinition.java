/*
 * Immutable holder for one rarity's values as parsed by ItemRegistry.loadRaritiesFrom; all fields
 * are public and final. ItemMetaApplier reads its id, nameColor and loreHeader.
 */
package com.cyvivik.core.items;

/**
 * Model for rarity definitions loaded from rarities.yml.
 */
public final class RarityDefinition {
    public final String id;
    public final int weight;
    public final String nameColor;
    public final boolean glow;
    public final String prefix;
    public final String loreHeader;
    public final String dropColor;

    /**
     * Stores the arguments as given with no checks; defaults come from the loader.
     */
    public RarityDefinition(String id,
                            int weight,
                            String nameColor,
                            boolean glow,
                            String prefix,
                            String loreHeader,
                            String dropColor) {
        this.id = id;
        this.weight = weight;
        this.nameColor = nameColor;
        this.glow = glow;
        this.prefix = prefix;
        this.loreHeader = loreHeader;
        this.dropColor = dropColor;
    }
}
