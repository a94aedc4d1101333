/*
 * Holds one item's configuration as a mutable data object with public fields, grouped into nested
 * classes for source, display, MMO identity and requirements. Every field starts with a non-null
 * default such as empty strings, empty collections, a VANILLA STONE source and common rarity, so
 * readers need no null checks unless something assigns null. The constructor copies the id into
 * mmo.itemId so both start equal.
 */
package com.cyvivik.core.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

public final class ItemDefinition {
    public String id;

    public enum SourceType { ORAXEN, VANILLA }

    public static final class Source {
        /**
         * The factory uses oraxenId for ORAXEN sources and material for VANILLA sources.
         */
        public SourceType type = SourceType.VANILLA;
        public String oraxenId = "";
        public Material material = Material.STONE;
    }

    /**
     * Passed as the key to the registry's rarity lookup when the item is built.
     */
    public String rarity = "common";

    public static final class Display {
        public String name = "";
        public List<String> lore = new ArrayList<>();
        public Set<String> flags = new HashSet<>();
        public boolean glow = false;
        public boolean unbreakable = false;
        public int customModelData = 0;
    }

    public static final class MmoIdentity {
        public String itemId = "";
        public int version = 1;
        public String bindType = "NONE";
        public List<String> tags = new ArrayList<>();
    }

    public static final class Requirements {
        public List<String> permissionsAny = new ArrayList<>();
        public int combatLevel = 0;
        public Map<String,Integer> skills = new HashMap<>();
        public List<String> questTagsAll = new ArrayList<>();
        public VillageReq village = new VillageReq();
    }

    public static final class VillageReq {
        public String requiredVillage = "";
        public Map<String,Integer> requiredBuildings = new HashMap<>();
    }

    public Source source = new Source();
    public Display display = new Display();
    public Map<String,Integer> enchants = new HashMap<>();
    public Map<String,Double> attributes = new HashMap<>();
    public Map<String,Double> stats = new HashMap<>();
    public Map<String,Double> combatModifiers = new HashMap<>();
    public MmoIdentity mmo = new MmoIdentity();
    public Requirements requirements = new Requirements();

    public ItemDefinition(String id) {
        this.id = id;
        // mmo.itemId is a separate field, so later changes to id do not update it.
        this.mmo.itemId = id;
    }
}
