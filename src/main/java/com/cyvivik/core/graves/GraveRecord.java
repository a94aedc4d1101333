/*
 * Holds one grave as an immutable value: who owns it, where the player died, where a physical
 * marker sits if one was placed, lifecycle flags, stored items and a glow entity reference. A
 * Builder collects the values. Its per-coordinate set flags let build() tell explicitly given
 * death and marker coordinates apart from the older single world/x/y/z fields, which fill any gap.
 * fromSection and toSection map the record to and from a Bukkit configuration section, writing
 * both the legacy and the split keys. The unqualified location getters give the marker position
 * when a placed marker has a world, and the death position otherwise.
 */
package com.cyvivik.core.graves;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public final class GraveRecord {
    /**
     * May be null when loaded from a section without a parseable id.
     */
    private final UUID graveId;
    private final UUID ownerId;
    private final String ownerName;
    private final String deathWorld;
    private final int deathX;
    private final int deathY;
    private final int deathZ;
    private final String markerWorld;
    private final int markerX;
    private final int markerY;
    private final int markerZ;
    /**
     * fromSection fills this with the current milliseconds when the key is absent.
     */
    private final long createdAt;
    private final long expiresAt;
    private final boolean markerPlaced;
    private final boolean supportPlaced;
    private final boolean virtualOnly;
    private final boolean recovered;
    private final boolean expired;
    private final String supportMaterial;
    /**
     * Holds an unmodifiable copy made at build time, so later changes to the builder's list do not
     * reach the record.
     */
    private final List<ItemStack> contents;
    private final UUID glowEntityId;
    private final String glowEntityType;

    private GraveRecord(Builder builder) {
        this.graveId = builder.graveId;
        this.ownerId = builder.ownerId;
        this.ownerName = builder.ownerName;
        // Without an explicit death world the legacy world is used, and a missing legacy world
        // becomes "world".
        String legacyWorld = builder.world != null ? builder.world : "world";
        this.deathWorld = builder.deathWorldSet && builder.deathWorld != null ? builder.deathWorld : legacyWorld;
        // Example: a builder with only x(10) gives deathX 10; adding deathX(5) gives 5 whatever x
        // is.
        this.deathX = builder.deathXSet ? builder.deathX : builder.x;
        this.deathY = builder.deathYSet ? builder.deathY : builder.y;
        this.deathZ = builder.deathZSet ? builder.deathZ : builder.z;
        String markerWorldResolved = null;
        // The marker world comes from markerWorld when given, else from the legacy world only if a
        // marker was placed; otherwise it stays null and hasMarkerCoords() is false.
        if(builder.markerWorldSet && builder.markerWorld != null) {
            markerWorldResolved = builder.markerWorld;
        } else if(builder.markerPlaced && builder.world != null) {
            markerWorldResolved = builder.world;
        }
        this.markerWorld = markerWorldResolved;
        // Unset marker coordinates come from the legacy fields for a placed marker and copy the
        // death coordinates otherwise, so markerX always holds a usable number.
        this.markerX = builder.markerXSet ? builder.markerX : (builder.markerPlaced ? builder.x : this.deathX);
        this.markerY = builder.markerYSet ? builder.markerY : (builder.markerPlaced ? builder.y : this.deathY);
        this.markerZ = builder.markerZSet ? builder.markerZ : (builder.markerPlaced ? builder.z : this.deathZ);
        this.createdAt = builder.createdAt;
        this.expiresAt = builder.expiresAt;
        this.markerPlaced = builder.markerPlaced;
        this.supportPlaced = builder.supportPlaced;
        this.virtualOnly = builder.virtualOnly;
        this.recovered = builder.recovered;
        this.expired = builder.expired;
        this.supportMaterial = builder.supportMaterial;
        // List.copyOf makes the stored list unmodifiable and throws a NullPointerException on null
        // elements.
        this.contents = List.copyOf(builder.contents);
        this.glowEntityId = builder.glowEntityId;
        this.glowEntityType = builder.glowEntityType;
    }

    public UUID getGraveId() {
        return graveId;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * cleanupMarker and the legacy keys use these unqualified getters: marker position when
     * hasMarkerCoords(), else death position.
     */
    public String getWorld() {
        return hasMarkerCoords() ? markerWorld : deathWorld;
    }

    public int getX() {
        return hasMarkerCoords() ? markerX : deathX;
    }

    public int getY() {
        return hasMarkerCoords() ? markerY : deathY;
    }

    public int getZ() {
        return hasMarkerCoords() ? markerZ : deathZ;
    }

    public String getDeathWorld() {
        return deathWorld;
    }

    public int getDeathX() {
        return deathX;
    }

    public int getDeathY() {
        return deathY;
    }

    public int getDeathZ() {
        return deathZ;
    }

    /**
     * Returns null unless a marker was placed, even if a marker world was stored.
     */
    public String getMarkerWorld() {
        return markerPlaced ? markerWorld : null;
    }

    /**
     * Falls back to death coordinates only when no marker was placed; unlike getX, it does not
     * check whether a marker world exists.
     */
    public int getMarkerX() {
        return markerPlaced ? markerX : deathX;
    }

    public int getMarkerY() {
        return markerPlaced ? markerY : deathY;
    }

    public int getMarkerZ() {
        return markerPlaced ? markerZ : deathZ;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isMarkerPlaced() {
        return markerPlaced;
    }

    public boolean isSupportPlaced() {
        return supportPlaced;
    }

    public boolean isVirtualOnly() {
        return virtualOnly;
    }

    public boolean isRecovered() {
        return recovered;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getSupportMaterial() {
        return supportMaterial;
    }

    public List<ItemStack> getContents() {
        return contents;
    }

    public UUID getGlowEntityId() {
        return glowEntityId;
    }

    public String getGlowEntityType() {
        return glowEntityType;
    }

    /**
     * Every death and marker value goes through its explicit setter, so the copy has all set flags
     * on and leaves the legacy world/x/y/z empty; build() on it gives the same resolved values.
     * Contents gets a fresh mutable list, so edits on the builder do not touch this record.
     */
    public Builder toBuilder() {
        return new Builder()
            .graveId(graveId)
            .ownerId(ownerId)
            .ownerName(ownerName)
            .deathWorld(deathWorld)
            .deathX(deathX)
            .deathY(deathY)
            .deathZ(deathZ)
            .markerWorld(markerWorld)
            .markerX(markerX)
            .markerY(markerY)
            .markerZ(markerZ)
            .createdAt(createdAt)
            .expiresAt(expiresAt)
            .markerPlaced(markerPlaced)
            .supportPlaced(supportPlaced)
            .virtualOnly(virtualOnly)
            .recovered(recovered)
            .expired(expired)
            .supportMaterial(supportMaterial)
            .contents(new ArrayList<>(contents))
            .glowEntityId(glowEntityId)
            .glowEntityType(glowEntityType);
    }

    public static class Builder {
        private UUID graveId;
        private UUID ownerId;
        private String ownerName;
        /**
         * Legacy single location, used only for values whose death or marker counterpart was not
         * set.
         */
        private String world;
        private int x;
        private int y;
        private int z;
        private String deathWorld;
        private int deathX;
        private int deathY;
        private int deathZ;
        private String markerWorld;
        private int markerX;
        private int markerY;
        private int markerZ;
        /**
         * Set flags record whether a death or marker value was given explicitly, since 0 is a real
         * coordinate and cannot signal absence.
         */
        private boolean deathWorldSet;
        private boolean deathXSet;
        private boolean deathYSet;
        private boolean deathZSet;
        private boolean markerWorldSet;
        private boolean markerXSet;
        private boolean markerYSet;
        private boolean markerZSet;
        private boolean markerPlaced;
        private long createdAt;
        private long expiresAt;
        private boolean supportPlaced;
        private boolean virtualOnly;
        private boolean recovered;
        private boolean expired;
        private String supportMaterial;
        private List<ItemStack> contents = new ArrayList<>();
        private UUID glowEntityId;
        private String glowEntityType;

        public Builder graveId(UUID value) {
            this.graveId = value;
            return this;
        }

        public Builder ownerId(UUID value) {
            this.ownerId = value;
            return this;
        }

        public Builder ownerName(String value) {
            this.ownerName = value;
            return this;
        }

        public Builder world(String value) {
            this.world = value;
            return this;
        }

        public Builder x(int value) {
            this.x = value;
            return this;
        }

        public Builder y(int value) {
            this.y = value;
            return this;
        }

        public Builder z(int value) {
            this.z = value;
            return this;
        }

        public Builder deathWorld(String value) {
            this.deathWorld = value;
            this.deathWorldSet = true;
            return this;
        }

        public Builder deathX(int value) {
            this.deathX = value;
            this.deathXSet = true;
            return this;
        }

        public Builder deathY(int value) {
            this.deathY = value;
            this.deathYSet = true;
            return this;
        }

        public Builder deathZ(int value) {
            this.deathZ = value;
            this.deathZSet = true;
            return this;
        }

        public Builder markerWorld(String value) {
            this.markerWorld = value;
            this.markerWorldSet = true;
            return this;
        }

        public Builder markerX(int value) {
            this.markerX = value;
            this.markerXSet = true;
            return this;
        }

        public Builder markerY(int value) {
            this.markerY = value;
            this.markerYSet = true;
            return this;
        }

        public Builder markerZ(int value) {
            this.markerZ = value;
            this.markerZSet = true;
            return this;
        }

        public Builder createdAt(long value) {
            this.createdAt = value;
            return this;
        }

        public Builder expiresAt(long value) {
            this.expiresAt = value;
            return this;
        }

        public Builder markerPlaced(boolean value) {
            this.markerPlaced = value;
            return this;
        }

        public Builder supportPlaced(boolean value) {
            this.supportPlaced = value;
            return this;
        }

        public Builder virtualOnly(boolean value) {
            this.virtualOnly = value;
            return this;
        }

        public Builder recovered(boolean value) {
            this.recovered = value;
            return this;
        }

        public Builder expired(boolean value) {
            this.expired = value;
            return this;
        }

        public Builder supportMaterial(String value) {
            this.supportMaterial = value;
            return this;
        }

        public Builder contents(List<ItemStack> value) {
            // Null becomes an empty list; a non-null list is kept by reference until build()
            // copies it.
            this.contents = value == null ? new ArrayList<>() : value;
            return this;
        }

        public Builder glowEntityId(UUID value) {
            this.glowEntityId = value;
            return this;
        }

        public Builder glowEntityType(String value) {
            this.glowEntityType = value;
            return this;
        }

        public GraveRecord build() {
            return new GraveRecord(this);
        }
    }

    /**
     * Returns null for a null section. Missing or unparseable ids are left null rather than
     * failing the load.
     */
    public static GraveRecord fromSection(ConfigurationSection sec) {
        if(sec == null) {
            return null;
        }
        Builder builder = new Builder();
        try {
            builder.graveId(UUID.fromString(sec.getString("id")));
        } catch(Exception ignored) {}
        try {
            builder.ownerId(UUID.fromString(sec.getString("owner")));
        } catch(Exception ignored) {}
        builder.ownerName(sec.getString("owner_name", ""));
        // Legacy keys default to world "world" at 0, 64, 0. Split keys are applied only when
        // present, so older sections without them resolve wholly from the legacy values at build
        // time.
        String legacyWorld = sec.getString("world", "world");
        int legacyX = sec.getInt("x", 0);
        int legacyY = sec.getInt("y", 64);
        int legacyZ = sec.getInt("z", 0);
        String deathWorld = sec.getString("death_world", null);
        // contains() is checked first because getInt returns 0 for a missing key, which would look
        // like a real coordinate.
        Integer deathX = sec.contains("death_x") ? sec.getInt("death_x") : null;
        Integer deathY = sec.contains("death_y") ? sec.getInt("death_y") : null;
        Integer deathZ = sec.contains("death_z") ? sec.getInt("death_z") : null;
        String markerWorld = sec.getString("marker_world", null);
        Integer markerX = sec.contains("marker_x") ? sec.getInt("marker_x") : null;
        Integer markerY = sec.contains("marker_y") ? sec.getInt("marker_y") : null;
        Integer markerZ = sec.contains("marker_z") ? sec.getInt("marker_z") : null;
        if(deathWorld != null) builder.deathWorld(deathWorld);
        if(deathX != null) builder.deathX(deathX);
        if(deathY != null) builder.deathY(deathY);
        if(deathZ != null) builder.deathZ(deathZ);
        if(markerWorld != null) builder.markerWorld(markerWorld);
        if(markerX != null) builder.markerX(markerX);
        if(markerY != null) builder.markerY(markerY);
        if(markerZ != null) builder.markerZ(markerZ);
        builder.world(legacyWorld)
            .x(legacyX)
            .y(legacyY)
            .z(legacyZ);
        // A missing creation time becomes the load time, and a missing expiry becomes 0.
        builder.createdAt(sec.getLong("created_at", System.currentTimeMillis()));
        builder.expiresAt(sec.getLong("expires_at", 0L));
        builder.markerPlaced(sec.getBoolean("marker_placed", false));
        builder.supportPlaced(sec.getBoolean("support_placed", false));
        builder.virtualOnly(sec.getBoolean("virtual", false));
        builder.recovered(sec.getBoolean("recovered", false));
        builder.expired(sec.getBoolean("expired", false));
        // Without a stored support material the name defaults to STONE, and cleanupMarker compares
        // that name with the block under the marker.
        builder.supportMaterial(sec.getString("support_material", "STONE"));
        try {
            builder.glowEntityId(UUID.fromString(sec.getString("glow_entity_id")));
        } catch(Exception ignored) {}
        builder.glowEntityType(sec.getString("glow_entity_type", null));
        List<ItemStack> contents = new ArrayList<>();
        Object raw = sec.get("contents");
        // Items may arrive already deserialized as ItemStack or as raw maps. Maps are converted
        // with ItemStack.deserialize, and entries that fail or have any other type are dropped
        // silently.
        if(raw instanceof List<?> list) {
            for(Object o : list) {
                if(o instanceof ItemStack item) {
                    contents.add(item);
                } else if(o instanceof Map<?, ?> map) {
                    try {
                        contents.add(ItemStack.deserialize((Map<String, Object>) map));
                    } catch(Throwable ignored) {}
                }
            }
        }
        builder.contents(contents);
        return builder.build();
    }

    /**
     * Requires non-null graveId and ownerId, since both are written with toString().
     */
    public void toSection(ConfigurationSection sec) {
        sec.set("id", graveId.toString());
        sec.set("owner", ownerId.toString());
        sec.set("owner_name", ownerName == null ? "" : ownerName);
        // Legacy keys receive the resolved location, the same one getWorld and getX return.
        sec.set("world", hasMarkerCoords() ? markerWorld : deathWorld);
        sec.set("x", hasMarkerCoords() ? markerX : deathX);
        sec.set("y", hasMarkerCoords() ? markerY : deathY);
        sec.set("z", hasMarkerCoords() ? markerZ : deathZ);
        sec.set("death_world", deathWorld);
        sec.set("death_x", deathX);
        sec.set("death_y", deathY);
        sec.set("death_z", deathZ);
        // Without marker coordinates these keys are set to null, which removes them from a Bukkit
        // section, so a later fromSection sees them as absent.
        sec.set("marker_world", hasMarkerCoords() ? markerWorld : null);
        sec.set("marker_x", hasMarkerCoords() ? markerX : null);
        sec.set("marker_y", hasMarkerCoords() ? markerY : null);
        sec.set("marker_z", hasMarkerCoords() ? markerZ : null);
        sec.set("created_at", createdAt);
        sec.set("expires_at", expiresAt);
        sec.set("marker_placed", markerPlaced);
        sec.set("support_placed", supportPlaced);
        sec.set("virtual", virtualOnly);
        sec.set("recovered", recovered);
        sec.set("expired", expired);
        sec.set("support_material", supportMaterial);
        // Glow keys are written only when a value exists.
        if(glowEntityId != null) {
            sec.set("glow_entity_id", glowEntityId.toString());
        }
        if(glowEntityType != null && !glowEntityType.isEmpty()) {
            sec.set("glow_entity_type", glowEntityType);
        }
        // A copy of the list is stored, and Bukkit serializes the ItemStacks when the
        // configuration is saved.
        sec.set("contents", new ArrayList<>(contents));
    }

    /**
     * The marker location counts only when a marker was placed and a world is known; a placed
     * marker with no world falls back to the death coordinates.
     */
    private boolean hasMarkerCoords() {
        return markerPlaced && markerWorld != null;
    }
}
