/*
 * Exposes the attribute system as static methods, most of which forward to AttributeManager and
 * AttributeConfig. The grouped getters fetch every attribute of an entity and keep those whose
 * type reports membership in one group, while the type-list getters return AttributeType's own
 * arrays. Entity overloads turn a Bukkit entity into its UUID and accept only living entities.
 * Three nested Bukkit events describe attribute changes, single removals and full clears, with the
 * removal and clear events holding copies of the attributes they report.
 */
package com.cyvivik.core.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class AttributeAPI {

    private AttributeAPI() {
    }

    /**
     * Both checks must pass: the config must be enabled and within its valid ranges, and the
     * manager must report that it has been initialised.
     */
    public static boolean isReady() {
        return AttributeConfig.isSystemReady() && AttributeManager.isInitialized();
    }

    /**
     * This overload records no source; the five-argument one passes the source UUID and name
     * through unchanged.
     */
    public static boolean setAttribute(UUID entityId, AttributeType type, double value) {
        return AttributeManager.setAttribute(entityId, type, value);
    }

    public static boolean setAttribute(UUID entityId, AttributeType type, double value, UUID sourceId, String sourceName) {
        return AttributeManager.setAttribute(entityId, type, value, sourceId, sourceName);
    }

    public static double getAttribute(UUID entityId, AttributeType type) {
        return AttributeManager.getAttribute(entityId, type);
    }

    public static Attribute getAttributeInstance(UUID entityId, AttributeType type) {
        return AttributeManager.getAttributeInstance(entityId, type);
    }

    public static Collection<Attribute> getAllAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId);
    }

    public static boolean modifyAttribute(UUID entityId, AttributeType type, AttributeOperation operation, double value) {
        return AttributeManager.modifyAttribute(entityId, type, operation, value);
    }

    /**
     * These four helpers only choose the AttributeOperation and pass the amount to
     * modifyAttribute; this layer does no checking of its own.
     */
    public static boolean addAttribute(UUID entityId, AttributeType type, double amount) {
        return modifyAttribute(entityId, type, AttributeOperation.ADD, amount);
    }

    public static boolean subtractAttribute(UUID entityId, AttributeType type, double amount) {
        return modifyAttribute(entityId, type, AttributeOperation.SUBTRACT, amount);
    }

    public static boolean multiplyAttribute(UUID entityId, AttributeType type, double factor) {
        return modifyAttribute(entityId, type, AttributeOperation.MULTIPLY, factor);
    }

    public static boolean divideAttribute(UUID entityId, AttributeType type, double divisor) {
        return modifyAttribute(entityId, type, AttributeOperation.DIVIDE, divisor);
    }

    public static boolean removeAttribute(UUID entityId, AttributeType type) {
        return AttributeManager.removeAttribute(entityId, type);
    }

    public static boolean clearAllAttributes(UUID entityId) {
        return AttributeManager.clearAllAttributes(entityId);
    }

    public static boolean hasAttribute(UUID entityId, AttributeType type) {
        return AttributeManager.hasAttribute(entityId, type);
    }

    public static Collection<Attribute> getAttributesByType(AttributeType type) {
        return AttributeManager.getAttributesByType(type);
    }

    /**
     * Each grouped getter scans all of the entity's attributes and filters by a predicate on the
     * type; Stream.toList returns an unmodifiable list, so callers cannot add to or remove from
     * the result.
     */
    public static Collection<Attribute> getHealthAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isHealthAttribute())
                .toList();
    }

    public static Collection<Attribute> getCombatAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isCombatAttribute())
                .toList();
    }

    public static Collection<Attribute> getMovementAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isMovementAttribute())
                .toList();
    }

    public static Collection<Attribute> getResourceAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isResourceAttribute())
                .toList();
    }

    public static Collection<Attribute> getExperienceAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isExperienceAttribute())
                .toList();
    }

    public static Collection<Attribute> getGatheringAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isGatheringAttribute())
                .toList();
    }

    public static Collection<Attribute> getCraftingAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isCraftingAttribute())
                .toList();
    }

    public static Collection<Attribute> getResistanceAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isResistanceAttribute())
                .toList();
    }

    public static Collection<Attribute> getSocialAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isSocialAttribute())
                .toList();
    }

    public static Collection<Attribute> getStealthAttributes(UUID entityId) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().isStealthAttribute())
                .toList();
    }

    /**
     * Adds the values of each returned attribute whose type equals typeFilter; with no match,
     * including a null filter, the sum is 0.0.
     */
    public static double calculateAttributeTotal(UUID entityId, AttributeType typeFilter) {
        return AttributeManager.getAllAttributes(entityId).stream()
                .filter(attr -> attr.getType().equals(typeFilter))
                .mapToDouble(Attribute::getValue)
                .sum();
    }

    /**
     * A null or non-living entity reads as the type's default value instead of a stored one.
     */
    public static double getAttribute(Entity entity, AttributeType type) {
        if (entity == null || !(entity instanceof LivingEntity)) {
            return type.getDefaultValue();
        }
        UUID entityId = entity.getUniqueId();
        return entityId != null ? getAttribute(entityId, type) : type.getDefaultValue();
    }

    /**
     * Matches getAttribute(Entity, ...): a null or non-living entity is refused with false and
     * nothing is stored.
     */
    public static boolean setAttribute(Entity entity, AttributeType type, double value) {
        if (entity == null || !(entity instanceof LivingEntity)) {
            return false;
        }
        UUID entityId = entity.getUniqueId();
        return entityId != null && setAttribute(entityId, type, value);
    }

    public static String getSystemStats() {
        return AttributeManager.getPerformanceInfo();
    }

    public static String getConfigurationSummary() {
        return AttributeConfig.getConfigurationSummary();
    }

    /**
     * A null type counts as invalid instead of throwing.
     */
    public static boolean isValidAttributeValue(AttributeType type, double value) {
        return type != null && type.isValidValue(value);
    }

    public static AttributeType findAttributeType(String key) {
        return AttributeType.fromKey(key);
    }

    public static AttributeType[] getAllAttributeTypes() {
        return AttributeType.values();
    }

    public static AttributeType[] getHealthAttributeTypes() {
        return AttributeType.getHealthAttributes();
    }

    public static AttributeType[] getCombatAttributeTypes() {
        return AttributeType.getCombatAttributes();
    }

    public static AttributeType[] getMovementAttributeTypes() {
        return AttributeType.getMovementAttributes();
    }

    public static AttributeType[] getResourceAttributeTypes() {
        return AttributeType.getResourceAttributes();
    }

    public static AttributeType[] getExperienceAttributeTypes() {
        return AttributeType.getExperienceAttributes();
    }

    public static AttributeType[] getGatheringAttributeTypes() {
        return AttributeType.getGatheringAttributes();
    }

    public static AttributeType[] getCraftingAttributeTypes() {
        return AttributeType.getCraftingAttributes();
    }

    public static AttributeType[] getResistanceAttributeTypes() {
        return AttributeType.getResistanceAttributes();
    }

    public static AttributeType[] getSocialAttributeTypes() {
        return AttributeType.getSocialAttributes();
    }

    public static AttributeType[] getStealthAttributeTypes() {
        return AttributeType.getStealthAttributes();
    }

    public static boolean isEnabled() {
        return AttributeConfig.isEnabled();
    }

    /**
     * Converts the configured tick interval to milliseconds at 50 ms per server tick, so the
     * default 6000 ticks gives 300000 ms, five minutes.
     */
    public static long getCleanupInterval() {
        return AttributeConfig.getCleanupIntervalTicks() * 50L;
    }

    /**
     * A null type falls back to Double.MAX_VALUE as the upper bound.
     */
    public static double getMaximumValue(AttributeType type) {
        return type != null ? type.getMaxValue() : Double.MAX_VALUE;
    }

    /**
     * For a null type this returns Double.MIN_VALUE, which is the smallest positive double, about
     * 4.9e-324.
     */
    public static double getMinimumValue(AttributeType type) {
        return type != null ? type.getMinValue() : Double.MIN_VALUE;
    }

    /**
     * Bukkit event carrying an attribute's new value and source; the static HANDLERS list together
     * with getHandlerList is the pattern Bukkit needs for listeners to register, and the
     * no-argument Event constructor makes it a synchronous event.
     */
    public static final class AttributeChangedEvent extends Event {

        private static final HandlerList HANDLERS = new HandlerList();

        private final UUID entityId;
        private final AttributeType attributeType;
        private final double newValue;
        /**
         * Held as a String here, unlike the UUID source id on Attribute, so a UUID source must be
         * turned into text before it is passed in.
         */
        private final String sourceId;
        private final String sourceName;

        public AttributeChangedEvent(UUID entityId, AttributeType attributeType, double newValue,
                                     String sourceId, String sourceName) {
            this.entityId = entityId;
            this.attributeType = attributeType;
            this.newValue = newValue;
            this.sourceId = sourceId;
            this.sourceName = sourceName;
        }

        public UUID getEntityId() {
            return entityId;
        }

        public AttributeType getAttributeType() {
            return attributeType;
        }

        public double getNewValue() {
            return newValue;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getSourceName() {
            return sourceName;
        }

        @Override
        public HandlerList getHandlers() {
            return HANDLERS;
        }

        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }

    /**
     * Bukkit event reporting one removed attribute, with the same handler-list and synchronous
     * setup as the changed event.
     */
    public static final class AttributeRemovedEvent extends Event {

        private static final HandlerList HANDLERS = new HandlerList();

        private final UUID entityId;
        private final AttributeType attributeType;
        private final Attribute removedAttribute;

        public AttributeRemovedEvent(UUID entityId, AttributeType attributeType, Attribute removedAttribute) {
            this.entityId = entityId;
            this.attributeType = attributeType;
            // Storing a copy means later setValue calls on the passed instance cannot alter what
            // listeners see; the copy has its own id and timestamp, and a null attribute stays
            // null.
            this.removedAttribute = removedAttribute != null ? removedAttribute.copy() : null;
        }

        public UUID getEntityId() {
            return entityId;
        }

        public AttributeType getAttributeType() {
            return attributeType;
        }

        public Attribute getRemovedAttribute() {
            return removedAttribute;
        }

        @Override
        public HandlerList getHandlers() {
            return HANDLERS;
        }

        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }

    /**
     * Bukkit event listing the attributes removed in one clear, set up like the other two events.
     */
    public static final class AttributesClearedEvent extends Event {

        private static final HandlerList HANDLERS = new HandlerList();

        private final UUID entityId;
        private final Collection<Attribute> clearedAttributes;

        public AttributesClearedEvent(UUID entityId, Collection<Attribute> clearedAttributes) {
            this.entityId = entityId;
            // Null or empty input becomes an immutable empty list, so getClearedAttributes never
            // returns null.
            if (clearedAttributes == null || clearedAttributes.isEmpty()) {
                this.clearedAttributes = Collections.emptyList();
            } else {
                // Snapshot: null entries are dropped and the rest copied, so three inputs with one
                // null give a two-element unmodifiable list that later changes to the originals or
                // to the passed collection cannot affect.
                List<Attribute> snapshot = new ArrayList<>(clearedAttributes.size());
                for (Attribute attribute : clearedAttributes) {
                    if (attribute != null) {
                        snapshot.add(attribute.copy());
                    }
                }
                this.clearedAttributes = Collections.unmodifiableList(snapshot);
            }
        }

        public UUID getEntityId() {
            return entityId;
        }

        public Collection<Attribute> getClearedAttributes() {
            return clearedAttributes;
        }

        @Override
        public HandlerList getHandlers() {
            return HANDLERS;
        }

        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }
}
